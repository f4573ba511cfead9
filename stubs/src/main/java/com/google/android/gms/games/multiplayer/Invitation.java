// Stand-in for Google Play Games services (com.google.android.gms.games.multiplayer.Invitation): an
// invitation to a room of the in-process matchmaking (RealTimeMultiplayer.invite), as the
// invitation inbox hands it back under Multiplayer.EXTRA_INVITATION.
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

public final class Invitation implements Parcelable {
    private final String invitationId;

    public Invitation(String invitationId) {
        this.invitationId = invitationId;
    }

    public String getInvitationId() {
        return invitationId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(invitationId);
    }
}
