// Stand-in for the User Messaging Platform (com.google.android.ump.ConsentForm): a form that asks
// for consent in an AlertDialog (UserMessagingPlatform implements it).
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
    void show(Activity activity, OnConsentFormDismissedListener onConsentFormDismissedListener);

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
