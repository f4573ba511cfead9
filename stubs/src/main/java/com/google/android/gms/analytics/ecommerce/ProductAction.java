// Stand-in for Google Analytics v4 (com.google.android.gms.analytics.ecommerce.ProductAction): the
// action of an e-commerce hit, as the GA parameters &pa and &ti.
package com.google.android.gms.analytics.ecommerce;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProductAction {
    private final Map<String, String> params = new LinkedHashMap<>();

    public ProductAction(String action) {
        params.put("&pa", action);
    }

    public ProductAction setTransactionId(String transactionId) {
        params.put("&ti", transactionId);
        return this;
    }

    /** The hit parameters of this action. */
    public Map<String, String> build() {
        return new LinkedHashMap<>(params);
    }
}
