// Stand-in for BaseGameUtils' GameHelper (com.google.example.games.basegameutils): signs the one
// local player of the Play Games stand-in in and out through a GoogleApiClient of its own.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

public class GameHelper {
    public static final int CLIENT_GAMES = 0x01;

    private static boolean refuseNext;

    private GameHelperListener listener;
    private Client client;
    private boolean connectOnStart = true;
    private int maxAutoSignInAttempts = 3;
    private int refusedSignIns;

    /**
     * Both arguments are ignored here; the BaseGameUtils helper keeps the activity and builds the
     * requested clients.
     */
    public GameHelper(Activity activity, int clientsToUse) {
    }

    /** For tests: the next connection is refused, as when the player declines to sign in. */
    public static void refuseNextSignIn() {
        refuseNext = true;
    }

    public void setMaxAutoSignInAttempts(int max) {
        maxAutoSignInAttempts = max;
    }

    public void setConnectOnStart(boolean connectOnStart) {
        this.connectOnStart = connectOnStart;
    }

    public void setup(GameHelperListener listener) {
        this.listener = listener;
        client = new Client();
    }

    public GoogleApiClient getApiClient() {
        return client;
    }

    public boolean isSignedIn() {
        return client != null && client.isConnected();
    }

    public void onStart(Activity activity) {
        // Refusals are counted in memory only; the BaseGameUtils helper keeps its count in
        // SharedPreferences, so it outlives a restart.
        if (connectOnStart && refusedSignIns < maxAutoSignInAttempts)
            client.connect();
    }

    public void onStop() {
        client.disconnect();
    }

    public void beginUserInitiatedSignIn() {
        // No sign-in screen is shown; this only connects, answered on the main looper.
        client.connect();
    }

    public void signOut() {
        connectOnStart = false;
        client.disconnect();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No sign-in screen is shown by the stand-in, so no result comes back to it.
    }

    // The answer to a connection, on the main looper: refused when a test asked so, else signed in.
    private void answer() {
        if (refuseNext) {
            refuseNext = false;
            refusedSignIns++;
            listener.onSignInFailed();
            return;
        }
        client.connected = true;
        connectOnStart = true;
        refusedSignIns = 0;
        Games.recordSession();
        listener.onSignInSucceeded();
    }

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private final class Client extends GoogleApiClient {
        boolean connected;
        boolean connecting;

        @Override
        public void connect() {
            if (connected || connecting)
                return;
            connecting = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!connecting)
                    return;
                connecting = false;
                answer();
            });
        }

        @Override
        public void disconnect() {
            connected = false;
            connecting = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return connecting;
        }

        @Override
        public void reconnect() {
            disconnect();
            connect();
        }

        @Override
        public ConnectionResult blockingConnect() { throw new UnsupportedOperationException(); }

        @Override
        public ConnectionResult blockingConnect(long time, TimeUnit unit) { throw new UnsupportedOperationException(); }

        @Override
        public ConnectionResult getConnectionResult(Api<?> api) { throw new UnsupportedOperationException(); }

        @Override
        public PendingResult<Status> clearDefaultAccountAndReconnect() { throw new UnsupportedOperationException(); }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }

        @Override
        public void registerConnectionCallbacks(ConnectionCallbacks callbacks) { throw new UnsupportedOperationException(); }

        @Override
        public void registerConnectionFailedListener(OnConnectionFailedListener listener) { throw new UnsupportedOperationException(); }

        @Override
        public void stopAutoManage(FragmentActivity activity) { throw new UnsupportedOperationException(); }

        @Override
        public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) { throw new UnsupportedOperationException(); }

        @Override
        public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) { throw new UnsupportedOperationException(); }

        @Override
        public boolean hasConnectedApi(Api<?> api) { return connected; }

        @Override
        public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) { return false; }

        @Override
        public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) { return false; }
    }
}
