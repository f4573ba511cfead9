// Stand-in for Google Play Games services (com.google.android.gms.games.event.EventBuffer): the
// event counts one Events.load answered, as a buffer the caller closes.
package com.google.android.gms.games.event;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventBuffer {
    private final Map<String, Long> counts;

    public EventBuffer(Map<String, Long> counts) {
        this.counts = new LinkedHashMap<>(counts);
    }

    public int getCount() {
        return counts.size();
    }

    public void close() {
        counts.clear();
    }
}
