// Stand-in for Google Play Games services (com.google.android.gms.games.event.Events): adds to a
// count per event id and loads those counts.
package com.google.android.gms.games.event;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface Events {
    void increment(GoogleApiClient client, String eventId, int incrementAmount);

    PendingResult<LoadEventsResult> load(GoogleApiClient client, boolean forceReload);

    interface LoadEventsResult extends Result {
        EventBuffer getEvents();
    }
}
