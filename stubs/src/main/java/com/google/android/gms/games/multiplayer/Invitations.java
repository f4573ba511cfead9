// Stand-in for Google Play Games services (com.google.android.gms.games.multiplayer.Invitations):
// answers the Intent of the invitation inbox; the screen is the test, which returns the
// invitation it picks under Multiplayer.EXTRA_INVITATION.
package com.google.android.gms.games.multiplayer;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Invitations {
    Intent getInvitationInboxIntent(GoogleApiClient client);
}
