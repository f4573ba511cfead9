/*
 * Callback pair; Tournament calls one of them, at most once per request.
 */
package com.galsatix.tournaments;

public interface TournamentListener {
    void onSuccess();
    void onFailure();
}
