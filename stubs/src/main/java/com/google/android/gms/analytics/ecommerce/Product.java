// Stand-in for Google Analytics v4 (com.google.android.gms.analytics.ecommerce.Product): a product
// of an e-commerce hit, as the GA parameters &prNid, &prNnm, &prNpr, &prNqt.
package com.google.android.gms.analytics.ecommerce;

import java.util.LinkedHashMap;
import java.util.Map;

public class Product {
    private final Map<String, String> fields = new LinkedHashMap<>();

    public Product setId(String id) {
        fields.put("id", id);
        return this;
    }

    public Product setName(String name) {
        fields.put("nm", name);
        return this;
    }

    public Product setPrice(double price) {
        fields.put("pr", Double.toString(price));
        return this;
    }

    public Product setQuantity(int quantity) {
        fields.put("qt", Integer.toString(quantity));
        return this;
    }

    /** The hit parameters of this product under a prefix such as "&pr1". */
    public Map<String, String> build(String prefix) {
        Map<String, String> params = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : fields.entrySet())
            params.put(prefix + e.getKey(), e.getValue());
        return params;
    }
}
