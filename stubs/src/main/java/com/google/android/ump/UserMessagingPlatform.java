// Stand-in for the User Messaging Platform (com.google.android.ump.UserMessagingPlatform): consent
// state in the default SharedPreferences, asked for by an AlertDialog with two choices.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

public final class UserMessagingPlatform {
    private static final String TAG = "UMP";
    private static final String STATUS_KEY = "UMP_consentStatus";
    private static final String PURPOSE_CONSENTS_KEY = "IABTCF_PurposeConsents";
    private static final int PURPOSES = 11;

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new StoredConsentInformation(context.getApplicationContext());
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       OnConsentFormLoadFailureListener onFailure) {
        // The failure listener is never called here; UMP's form load can fail.
        new Handler(Looper.getMainLooper()).post(() -> onSuccess.onConsentFormLoadSuccess(new DialogConsentForm()));
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private static final class StoredConsentInformation implements ConsentInformation {
        private final Context context;

        StoredConsentInformation(Context context) {
            this.context = context;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            Log.i(TAG, "Consent info update, tagForUnderAgeOfConsent: " + params.tagForUnderAgeOfConsent
                    + ", status: " + getConsentStatus());
            // This always succeeds without any network request, and onFailure is ignored.
            new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
        }

        @Override
        public int getConsentStatus() {
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getInt(STATUS_KEY, ConsentStatus.REQUIRED);
        }

        @Override
        public boolean isConsentFormAvailable() {
            // Always true here; UMP reports whether a form is available for the user.
            return true;
        }
    }

    private static final class DialogConsentForm implements ConsentForm {
        @Override
        public void show(Activity activity, OnConsentFormDismissedListener listener) {
            new AlertDialog.Builder(activity)
                    .setTitle("Your privacy")
                    .setMessage("This app and its partners use data for ads and measurement.")
                    .setCancelable(false)
                    .setPositiveButton("Consent", (dialog, which) -> choose(activity, true, listener))
                    .setNegativeButton("Do not consent", (dialog, which) -> choose(activity, false, listener))
                    .show();
        }

        private static void choose(Context context, boolean consent, OnConsentFormDismissedListener listener) {
            String purposes = (consent ? "1" : "0").repeat(PURPOSES);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit()
                    .putInt(STATUS_KEY, ConsentInformation.ConsentStatus.OBTAINED)
                    .putString(PURPOSE_CONSENTS_KEY, purposes)
                    .apply();
            Log.i(TAG, "Consent form dismissed, " + PURPOSE_CONSENTS_KEY + ": " + purposes);
            listener.onConsentFormDismissed(null);
        }
    }
}
