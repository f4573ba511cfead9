/*
 * Keeps one signed-in Google Play Games player's tournament standing in sync with an HTTP server.
 * The constructor merges the player's id, name and image URL with saved values, and the public
 * methods start requests that each run on their own one-shot Timer thread. Every request registers
 * a TournamentListener under a random id, and onCompleteRequest calls it and then drops it.
 * Results land in shared fields (mUser, the current and previous tournament JSON, the pending
 * reward) that callers read after onSuccess. Score changes are written to a SharedPreferences
 * cache before being posted, cleared on a 200 reply, and replayed by the next loadScore if the
 * tournament id still matches.
 */
package com.galsatix.tournaments;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.galsatix.ratings.ImageDownloadListener;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Tournament extends ImageDownloader {
        static final boolean isDebug = true;

        /**
         * Base address for every endpoint here and for UserImageDownloader's image URLs; each URI
         * method concatenates it on every call, so assigning it changes all requests built
         * afterwards.
         */
        public static  String ROOT_URL = "http://203.0.113.15";

        static final String TAG = "Tournament";
        static final String PREF_NAME = "TOURNAMENT_PREF_NAME";

        /**
         * Base64 text of the player's avatar, set only when downloadImage reports a newly saved
         * file; null until then, and sent by updateInfo as the image field.
         */
        private String mBase64Bitmap;

        /**
         * Raw response bodies of the last successful tournament loads; overwritten by whichever
         * load finishes last, and read through the getters after the listener's onSuccess.
         */
        private String mCurrentTournamentJson;
        private String mPreviousTournamentJson;
        /**
         * Reward place and tournament id from the last reward reply; the getters hand each out
         * once and reset it to 0.
         */
        private int mWaitedReward;
        private int mWaitedID;
        /**
         * Epoch time in seconds at which the next reward becomes due, computed in rewardRequest.
         */
        public long mNextRewardTime;

        private String mGoogleUUID;
        private String mGoogleName;
        private String mImageHref;

        /**
         * Player's standing from the server; null until loadScore succeeds, which is why several
         * methods fall back to defaults or fail early.
         */
        private Card mUser;
        /**
         * Set to true only after a 200 reply in loadScore, and only after that request's listener
         * has already run.
         */
        private boolean initialized = false;

        /**
         * Prefix for the pending-score keys in SharedPreferences; it is the player id, so each
         * player has a separate cache in the same preferences file.
         */
        private String cacheKey;

        static final int defaultScore = 1000;

        /**
         * Maps request id to listener; synchronized because entries are added on the caller's
         * thread and removed on timer threads.
         */
        Map<Long, TournamentListener> mListeners;
        Context mContext;

        private URI updateGamerURI() {
            return URI.create(ROOT_URL+"/tournaments/gamer/update/");
        }

        private URI checkRewardURI() {
            return URI.create(ROOT_URL+"/tournaments/gamer/reward/");
        }


        private URI getSetScoreURI() {
            return URI.create(ROOT_URL+"/tournaments/score/set/");
        }

        /**
         * With page 3 this yields .../tournaments/current/get/?page=3/; page 0 or below leaves the
         * query off, so no page is requested.
         */
        private URI getCurrentTournamentURI(int page) {
            String url = ROOT_URL+"/tournaments/current/get/";
            if (page > 0) {
                url += "?page="+page+"/";
            }
            return URI.create(url);
        }
        private URI getCurrentTournamentItemURI(String uuid) {
            return URI.create(ROOT_URL+"/tournaments/current/item/"+uuid+"/");
        }

        private URI getPreviousTournamentURI() {
            return URI.create(ROOT_URL+"/tournaments/previous/get/");
        }

        /**
         * Overload by id; loadPreviousTournament picks it for ids above 0 and the no-argument form
         * otherwise.
         */
        private URI getPreviousTournamentURI(int id) {
            return URI.create(ROOT_URL+"/tournaments/previous/"+id+"/");
        }

        private URI getCurrentTournamentNearURI(String uuid) {
            return URI.create(ROOT_URL+"/tournaments/current/get/near/"+uuid+"/");
        }

        private URI getCurrentTournamentBeforeURI(String uuid) {
            return URI.create(ROOT_URL+"/tournaments/current/get/before/"+uuid+"/");
        }

        private URI getCurrentTournamentAfterURI(String uuid) {
            return URI.create(ROOT_URL+"/tournaments/current/get/after/"+uuid+"/");
        }

        /**
         * Merges the saved player id, name and image URL with the current Play Games player: each
         * non-null value that differs replaces the saved one, and if any changed all three are
         * written back and updateInfo posts them to the server. An exception anywhere in the try
         * skips the remaining steps, but the finally block still creates the listener map and sets
         * cacheKey so later requests can register.
         */
        public Tournament(Context context, GoogleApiClient mGoogleApiClient) {
            try {
                mContext = context;
                mBase64Bitmap = null;
                mCurrentTournamentJson = null;
                mPreviousTournamentJson = null;
                mWaitedReward = 0;
                mWaitedID = 0;
                mNextRewardTime = 0L;
                SharedPreferences shp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                mGoogleUUID = shp.getString("uuid", "");
                mGoogleName = shp.getString("name", "");
                mImageHref = shp.getString("mImageHref", "");
                String tUuid = Games.Players.getCurrentPlayer(mGoogleApiClient).getPlayerId();
                String tName = Games.Players.getCurrentPlayer(mGoogleApiClient).getDisplayName();
                String tImageHref = Games.Players.getCurrentPlayer(mGoogleApiClient).getHiResImageUrl();

                boolean isChanged = false;
                if (tUuid != null && !tUuid.equals(mGoogleUUID)) {
                    mGoogleUUID = tUuid;
                    isChanged = true;
                }
                if (tName != null && !tName.equals(mGoogleName)) {
                    mGoogleName = tName;
                    isChanged = true;
                }
                if (tImageHref != null && !tImageHref.equals(mImageHref)) {
                    mImageHref = tImageHref;
                    isChanged = true;
                }
                if (isChanged) {
                    SharedPreferences.Editor editor = shp.edit();
                    editor.putString("uuid", mGoogleUUID);
                    editor.putString("name", mGoogleName);
                    editor.putString("mImageHref", mImageHref);
                    editor.commit();
                    // mBase64Bitmap is still null at this point, so this upload carries no image.
                    updateInfo();
                }
            }catch (Exception e) {

            } finally {
                // Created in finally so setListener works even when the Play Games lookup threw.
                mListeners = Collections.synchronizedMap(new HashMap<>());
                cacheKey = mGoogleUUID;
            }
        }

        /**
         * Fetches the player's hi-res image in the background through a separate ImageDownloader
         * keyed by the player id. Only when the download succeeds and produced a new file does it
         * store the Base64 text and re-post the profile via updateInfo; the caller's listener is
         * told the result in every completed case. If mImageHref is null nothing is started and
         * the listener is never called.
         */
        public void downloadImage(final ImageDownloadListener listener)  {
            if (isDebug) Log.i(TAG, "downloadImage");
            if (mImageHref != null)
            {
                if (isDebug) Log.i(TAG, "downloadImage:"+mImageHref);
                ImageDownloader downloader = new ImageDownloader();
                downloader.setContext(mContext);
                downloader.setUUID(mGoogleUUID);
                downloader.setDownloaderListener(new Base64ImageDownloadListener() {
                    @Override
                    public void onCompleted(String base64, boolean result, boolean isNewFile) {
                        if (result) {
                            if (isNewFile) {
                                mBase64Bitmap = base64;
                                if (isDebug) Log.d(TAG, mBase64Bitmap);
                                updateInfo();
                            }
                        }
                        listener.onCompleted(result);
                    }
                });
                downloader.execute(mImageHref);
            } else if (isDebug) Log.i(TAG, "mImageHref null"+mImageHref);
        }

        public String getGoogleApiKey() {
            return mGoogleUUID;
        }

        /**
         * Returns defaultScore (1000) until loadScore has filled mUser.
         */
        public int getUserScore() {
            if (mUser == null) return defaultScore;
            if (isDebug) Log.i(TAG, "getUserScore:"+mUser.score);
            return mUser.score;
        }

        public boolean isInited() {
            return initialized;
        }

        /**
         * Reads mUser directly, so it needs a prior successful loadScore.
         */
        public int getUserPlace() {
            return mUser.place;
        }



        /**
         * Refreshes mUser from the server; the listener hears the outcome of loadScore.
         */
        public void  update(TournamentListener listener) {
            loadScore(setListener(listener));
        }

        /**
         * Derives loss as |win - 1|: win 1 gives loss 0 and win 0 gives loss 1; both are added to
         * the totals as increments, not set.
         */
        public void update(int newScore, int win, TournamentListener listener) {
            int loss = Math.abs(win - 1);
            updateScore(newScore, win, loss, listener);
        }

        public void updateScoreAsWinner(int newScore, TournamentListener listener) {
            updateScore(newScore, 1, 0, listener);
        }
        public void updateScoreAsLoser(int newScore, TournamentListener listener) {
            updateScore(newScore, 0, 1, listener);
        }
        /**
         * Sets the score without counting a win or a loss.
         */
        public void updateScore(int newScore, TournamentListener listener) {
            updateScore(newScore, 0, 0, listener);
        }

        /**
         * Chooses the leaderboard slice: id -1 requests the near/<player id> slice, otherwise
         * direction 1 requests the slice after the given id and any other direction the slice
         * before it. For example (listener, 1, 42) requests .../current/get/after/42/. All three
         * write mCurrentTournamentJson.
         */
        public void getTournament(TournamentListener listener, int direction, int currentTournamentID)  {
            long request_id = setListener(listener);
            if (isDebug) Log.d(TAG, "Try load tournament"+direction+" "+currentTournamentID);
            if (currentTournamentID == -1) {
                loadCurrentTournament(request_id,
                        getCurrentTournamentNearURI(mGoogleUUID));
            } else {
                if (direction == 1) {
                    loadCurrentTournament(request_id,
                            getCurrentTournamentAfterURI(""+currentTournamentID));
                } else {
                    loadCurrentTournament(request_id,
                            getCurrentTournamentBeforeURI(""+currentTournamentID));
                }
            }
        }

        /**
         * Same as direction 0 with id -1, the near slice for this player.
         */
        public void getTournament(TournamentListener listener)  {
            getTournament(listener, 0, -1);
        }

        public void getTournament(TournamentListener listener, int page)  {
            long request_id = setListener(listener);
            if (isDebug) Log.d(TAG, "Try load tournament page="+page);
            loadCurrentTournament(request_id, page);
        }

        /**
         * An id above 0 loads that tournament, anything else the default previous one.
         */
        public void getPreviousTournament(TournamentListener listener, int tournamentId)  {
            long request_id = setListener(listener);
            if (isDebug) Log.d(TAG, "Try load previous tournament");

            loadPreviousTournament(request_id, tournamentId);
        }

        /**
         * On success the reward place, tournament id and next reward time are available from the
         * getters.
         */
        public void getReward(TournamentListener listener)  {
            long request_id = setListener(listener);
            if (isDebug) Log.d(TAG, "Try to get reward");
            rewardRequest(request_id);
        }

        /**
         * Read-once: a positive pending place is returned and reset to 0, so a second call returns
         * 0; a zero or negative value also gives 0.
         */
        public int getRewardedPlace()  {
            if (mWaitedReward > 0) {
                int value = mWaitedReward;
                mWaitedReward = 0;
                return value;
            }
            return 0;
        }

        /**
         * Read-once in the same way as getRewardedPlace.
         */
        public int getRewardedTournamentID() {
            if (mWaitedID > 0) {
                int value = mWaitedID;
                mWaitedID = 0;
                return value;
            }
            return 0;
        }

        public String getCurrentTournamentJson() {
            return mCurrentTournamentJson;
        }

        public String getPreviousTournamentJson() {
            return mPreviousTournamentJson;
        }

        /**
         * Builds the player's row as JSON; before mUser is loaded, reading its fields throws and
         * the catch turns that into a null return.
         */
        public String getUserJson() {
            JSONObject json =new JSONObject();
            try {
                json.put("uuid", mGoogleUUID);
                json.put("name", mGoogleName);
                json.put("score", mUser.score);
                json.put("win", mUser.win);
                json.put("loss", mUser.loss);
                json.put("place", mUser.place);
            } catch (Exception e) {
                return null;
            }
            return json.toString();
        }

        /**
         * Applies the change locally first (score replaced, win and loss incremented), saves it to
         * the cache, then posts it. If the post fails the cache stays, and the next loadScore
         * replays it for the same tournament. setCache overwrites rather than adds, so only the
         * latest unsent change is kept. With no mUser the listener is failed at once on the
         * calling thread and nothing is cached.
         */
        private void updateScore(int newScore, int addToWin, int addToLoss, TournamentListener listener) {
            if (isDebug) Log.i(TAG, "updateScore:"+newScore);
            long request_id = setListener(listener);
            if (mUser == null) {
                onCompleteRequest(request_id, false);
                return;
            }
            mUser.score = newScore;
            mUser.win += addToWin;
            mUser.loss += addToLoss;
            setCache(newScore, addToWin, addToLoss, mUser.tournamentID);
            sendScore(request_id, newScore, addToWin, addToLoss, mUser.tournamentID);
        }


        /**
         * Registers the listener under a fresh random id; every request method calls this first
         * and passes the id to its background task.
         */
        long setListener(TournamentListener listener) {
            long request_id = generateRequestId();
            mListeners.put(request_id, listener);
            return request_id;
        }

        void removeListenerById(long request_id) {
            if (mListeners.containsKey(request_id)) {
                mListeners.remove(request_id);
            }
        }

        TournamentListener getListener(long request_id) {
            if (mListeners.containsKey(request_id)) {
                return mListeners.get(request_id);
            }
            return null;
        }

        long generateRequestId() {
            Random random = new Random();
            return random.nextLong();
        }

        /**
         * Single exit point for every request: calls onSuccess or onFailure, then removes the
         * entry so the listener fires at most once per id. It runs on the timer thread (or the
         * caller's thread for an early failure), so listeners that touch views must switch to the
         * main thread themselves.
         */
        void onCompleteRequest(long request_id, boolean result) {
            if (isDebug) Log.d(TAG, ""+result);
            TournamentListener listener = getListener(request_id);
            if (listener != null) {
                if (result) {
                    listener.onSuccess();
                } else {
                    listener.onFailure();
                }
                removeListenerById(request_id);
            }

        }

        /**
         * Fetches this player's row in the current tournament on a one-shot Timer thread. A 200
         * with a body goes through obtainScore, which may replay a cached change, then reports
         * success and marks the object initialized. A 404 is handled as an unknown player: the
         * profile is posted through updateInfo and the request fails. Any other status or an
         * exception fails.
         */
        void loadScore(final long request_id) {
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    HttpClient httpclient = new DefaultHttpClient();
                    try {
                        if (isDebug) Log.i(TAG, "Connection to server");
                        if (isDebug) Log.d(TAG, String.valueOf(getCurrentTournamentItemURI(mGoogleUUID)));
                        HttpResponse response = httpclient.execute(new HttpGet(getCurrentTournamentItemURI(mGoogleUUID)));
                        HttpEntity entity = response.getEntity();
                        if (entity != null && response.getStatusLine().getStatusCode()== 200) {
                            String text = EntityUtils.toString(entity);
                            if (isDebug) Log.d(TAG, text);
                            // obtainScore catches its own JSON errors, so a malformed body still
                            // leads to success below with mUser unchanged.
                            obtainScore(request_id, text);
                            onCompleteRequest(request_id, true);
                            // Set after the listener ran, so isInited() is still false inside that
                            // onSuccess on the first load.
                            initialized = true;
                        } else if (response.getStatusLine().getStatusCode() == 404) {
                            if (isDebug) Log.d(TAG, "User empty");
                            updateInfo();
                            onCompleteRequest(request_id, false);
                        } else {
                            if (isDebug) Log.e(TAG, "Error at obtained self rating from server");
                            onCompleteRequest(request_id, false);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        onCompleteRequest(request_id, false);
                    } finally {
                        // Shutting down the connection manager frees this request's client, and
                        // cancelling the timer ends its thread; every request method repeats this
                        // because each creates its own client and timer.
                        httpclient.getConnectionManager().shutdown();
                        timer.cancel();
                    }
                }
            };
            // Delay 0 runs the task immediately on the Timer's own thread, keeping network I/O off
            // the caller's thread.
            timer.schedule(task, 0L);
        }

        /**
         * Posts the player's uuid, name and Base64 image as JSON with no listener; the status is
         * only logged. Android's JSONObject.put drops a key whose value is null, so before an
         * image is downloaded the body has no image field.
         */
        void updateInfo() {
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    HttpClient httpclient = new DefaultHttpClient();
                    try {
                        if (isDebug && mBase64Bitmap != null) Log.i(TAG, "updateInfo"+mBase64Bitmap.length());
                        if (isDebug) Log.d(TAG, String.valueOf(updateGamerURI()));
                        HttpPost request = new HttpPost(updateGamerURI());
                        JSONObject json =new JSONObject();
                        json.put("uuid", mGoogleUUID);
                        json.put("name", mGoogleName);
                        json.put("image", mBase64Bitmap);
                        StringEntity se = new StringEntity( json.toString(), "UTF-8");
                        se.setContentType("application/json");
                        request.setEntity(se);

                        HttpResponse response = httpclient.execute(request);

                        if (response.getStatusLine().getStatusCode() == 200) {
                            if (isDebug) Log.d(TAG, "updateInfo response:"+Integer.toString(response.getStatusLine().getStatusCode()));
                        } else if (isDebug){
                            Log.d(TAG, "updateInfo response:"+Integer.toString(response.getStatusLine().getStatusCode()));
                        }

                    } catch(Exception e) {
                        e.printStackTrace();
                    } finally {
                        httpclient.getConnectionManager().shutdown();
                        timer.cancel();
                    }
                }
            };
            timer.schedule(task, 0L);
        }

        /**
         * Asks the server for a pending reward and on 200 reads reward, tournament_id and end_in
         * from the reply. A missing key throws JSONException, which is caught and reported as
         * failure, though fields assigned before the throw keep their new values.
         */
        void rewardRequest(final long request_id) {
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    HttpClient httpclient = new DefaultHttpClient();
                    try {
                        HttpPost request = new HttpPost(checkRewardURI());

                        JSONObject json =new JSONObject();
                        json.put("uuid", mGoogleUUID);

                        StringEntity se = new StringEntity( json.toString(), "UTF-8");
                        se.setContentType("application/json");
                        request.setEntity(se);
                        HttpResponse response = httpclient.execute(request);

                        if (response.getStatusLine().getStatusCode() == 200) {
                            String text = EntityUtils.toString(response.getEntity());
                            JSONObject answer = new JSONObject(text);
                            mWaitedReward = answer.getInt("reward");
                            mWaitedID = answer.getInt("tournament_id");
                            // end_in counts seconds from now, so end_in 3600 puts the next reward
                            // time one hour past the current epoch second.
                            long currentTime = System.currentTimeMillis() / 1000L;
                            mNextRewardTime = currentTime + answer.getInt("end_in");
                            if (isDebug) Log.d(TAG, "rewards:" + answer.toString());
                            if (isDebug) Log.i(TAG, "Time until next reward:"+answer.getInt("end_in"));
                            onCompleteRequest(request_id, true);
                        } else {
                            if (isDebug) Log.d(TAG, Integer.toString(response.getStatusLine().getStatusCode()));
                            onCompleteRequest(request_id, false);
                        }

                    } catch(Exception e) {
                        e.printStackTrace();
                        onCompleteRequest(request_id, false);
                    } finally {
                        httpclient.getConnectionManager().shutdown();
                        timer.cancel();
                    }
                }
            };
            timer.schedule(task, 0L);
        }

        /**
         * Posts the score together with win and loss as increments (not totals) and the tournament
         * id. Only a 200 clears the pending cache, after the listener has run; any other status or
         * exception leaves it for the next loadScore to replay.
         */
        private void sendScore(final long request_id, final int score, final int win, final int loss, final int tournament_id) {
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    HttpClient httpclient = new DefaultHttpClient();
                    try {
                        HttpPost request = new HttpPost(getSetScoreURI());

                        JSONObject json =new JSONObject();
                        json.put("uuid", mGoogleUUID);
                        json.put("score", score);
                        json.put("win", win);
                        json.put("loss", loss);
                        json.put("tournament_id", tournament_id);

                        StringEntity se = new StringEntity( json.toString(), "UTF-8");
                        se.setContentType("application/json");
                        request.setEntity(se);
                        if (isDebug) Log.i(TAG, "sendScore:"+json.toString());
                        HttpResponse response = httpclient.execute(request);
                        response.getEntity();

                        if (response.getStatusLine().getStatusCode() == 200) {
                            onCompleteRequest(request_id, true);
                            clearCache();
                        } else {
                            if (isDebug) Log.d(TAG, Integer.toString(response.getStatusLine().getStatusCode()));
                            onCompleteRequest(request_id, false);
                        }

                    } catch(Exception e) {
                        e.printStackTrace();
                        onCompleteRequest(request_id, false);
                    } finally {
                        httpclient.getConnectionManager().shutdown();
                        timer.cancel();
                    }
                }
            };
            timer.schedule(task, 0L);
        }

        /**
         * Loads one leaderboard slice from the URI chosen by getTournament; on 200 with a body the
         * text replaces mCurrentTournamentJson, otherwise the old value stays and the request
         * fails.
         */
        void loadCurrentTournament(final long request_id, final URI uri) {
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    HttpClient httpclient = new DefaultHttpClient();
                    try {
                        if (isDebug) Log.i(TAG, "Connection to server");
                        HttpResponse response = httpclient.execute(new HttpGet(uri));
                        HttpEntity entity = response.getEntity();
                        if (entity != null && response.getStatusLine().getStatusCode() == 200) {
                            mCurrentTournamentJson = EntityUtils.toString(entity);
                            onCompleteRequest(request_id, true);
                        } else {
                            if (isDebug) Log.e(TAG, "Error at loading:"+response.getStatusLine().getStatusCode());
                            onCompleteRequest(request_id, false);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        onCompleteRequest(request_id, false);
                    } finally {
                        httpclient.getConnectionManager().shutdown();
                        timer.cancel();
                    }
                }
            };
            timer.schedule(task, 0L);
        }

        /**
         * Paged form of the same load; it shares mCurrentTournamentJson, so concurrent loads
         * overwrite each other and the last reply wins.
         */
        void loadCurrentTournament(final long request_id, final int page) {
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    HttpClient httpclient = new DefaultHttpClient();
                    try {
                        Log.e(TAG, "Connection to server");
                        HttpResponse response;
                        response = httpclient.execute(new HttpGet(getCurrentTournamentURI(page)));
                        HttpEntity entity = response.getEntity();
                        if (entity != null && response.getStatusLine().getStatusCode() == 200) {
                            mCurrentTournamentJson = EntityUtils.toString(entity);
                            if (isDebug) Log.i(TAG, mCurrentTournamentJson.toString());
                            onCompleteRequest(request_id, true);
                        } else {
                            if (isDebug) Log.e(TAG, "Error at obtained self rating from server");
                            onCompleteRequest(request_id, false);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        onCompleteRequest(request_id, false);
                    } finally {
                        httpclient.getConnectionManager().shutdown();
                        timer.cancel();
                    }
                }
            };
            timer.schedule(task, 0L);
        }

        /**
         * A 204 counts as success with no data: mPreviousTournamentJson becomes null, so callers
         * must check for null after onSuccess. Other non-200 statuses also clear it, while an
         * exception leaves the earlier value.
         */
        void loadPreviousTournament(final long request_id, final int tournamentId) {
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    HttpClient httpclient = new DefaultHttpClient();
                    try {
                        Log.e(TAG, "Connection to server");
                        HttpResponse response;
                        if (tournamentId > 0) {
                            response = httpclient.execute(new HttpGet(getPreviousTournamentURI(tournamentId)));
                        } else {
                            response = httpclient.execute(new HttpGet(getPreviousTournamentURI()));
                        }
                        HttpEntity entity = response.getEntity();
                        if (entity != null && response.getStatusLine().getStatusCode() == 200) {
                            mPreviousTournamentJson = EntityUtils.toString(entity);
                            if (isDebug) Log.i(TAG, "previous result:"+mPreviousTournamentJson);
                            onCompleteRequest(request_id, true);
                        } else if (response.getStatusLine().getStatusCode() == 204) {
                            mPreviousTournamentJson = null;
                            onCompleteRequest(request_id, true);
                        } else {
                            mPreviousTournamentJson = null;
                            if (isDebug) Log.e(TAG, "Error at obtained self rating from server");
                            onCompleteRequest(request_id, false);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        onCompleteRequest(request_id, false);
                    } finally {
                        httpclient.getConnectionManager().shutdown();
                        timer.cancel();
                    }
                }
            };
            timer.schedule(task, 0L);
        }

    /**
     * Replaces mUser with the parsed row, then reconciles the cache: a cache from another
     * tournament id is discarded, while one from this tournament overrides the server's score,
     * adds its win and loss to the totals, and is re-posted. Example: the server says 1200 with 5
     * wins and the cache holds 1230 with 1 win, so mUser becomes 1230 with 6 wins and 1230 plus
     * one win is sent again.
     */
    private void obtainScore(long request_id, String jsonData) {
        try {
            if (isDebug) Log.d(TAG, jsonData);
            mUser = Card.getCardFromJSON(new JSONObject(jsonData));
            if (checkCache()) {
                if (mUser.tournamentID != getCacheTournamentID()) {
                    if (isDebug) Log.d(TAG, "Cache from previous tournament");
                    clearCache();
                } else {
                    if (isDebug) Log.d(TAG, "Cache is not empty");
                    mUser.score = getCache();
                    mUser.win += getCacheWin();
                    mUser.loss += getCacheLoss();
                    // The replay reuses loadScore's request id, so whichever of the two completes
                    // first is the one the listener hears; the other finds no entry.
                    sendScore(request_id, mUser.score, getCacheWin(), getCacheLoss(), mUser.tournamentID);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Stores a score with one loss in the pending cache without sending it or changing mUser,
     * replacing any pending change. Unless clearPenaltyCache removes it, the next loadScore in the
     * same tournament applies and posts it as a loss.
     */
    public void setPenaltyCache(int score) {
        if (isDebug) Log.d(TAG, "Set score penalty");
        if (mUser == null) return;
        setCache(score, 0, 1, mUser.tournamentID);
    }

    /**
     * Clears the whole pending cache, including an unsent updateScore change, not just a penalty.
     */
    public void clearPenaltyCache() {
        if (isDebug) Log.d(TAG, "Clear penalty cache");
        if (checkCache()) clearCache();
    }

    /**
     * commit blocks until the four keys are saved, so the cache exists before sendScore's thread
     * can clear it.
     */
    void setCache(int score, int win, int loss, int tournament_id) {
        if (isDebug) Log.i(TAG, "setCache:"+score+","+win+","+loss+","+tournament_id);
        SharedPreferences shp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shp.edit();
        editor.putInt(cacheKey, score);
        editor.putInt(cacheKey+"_win", win);
        editor.putInt(cacheKey+"_loss", loss);
        editor.putInt(cacheKey+"_tournamentID", tournament_id);
        editor.commit();
    }


    /**
     * Presence of the score key alone marks a pending change; the other three keys are read with
     * defaults.
     */
    boolean checkCache() {
        SharedPreferences shp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return shp.contains(cacheKey);
    }

    /**
     * -1 is only the default for a missing key; obtainScore checks checkCache before reading.
     */
    int getCache() {
        SharedPreferences shp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return shp.getInt(cacheKey, -1);
    }

    int getCacheWin() {
        SharedPreferences shp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return shp.getInt(cacheKey+"_win", 0);
    }

    int getCacheLoss() {
        SharedPreferences shp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return shp.getInt(cacheKey+"_loss", 0);
    }
    int getCacheTournamentID() {
        SharedPreferences shp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return shp.getInt(cacheKey+"_tournamentID", 0);
    }

    /**
     * Removes all four keys so checkCache turns false.
     */
    void clearCache() {
        if (isDebug) Log.i(TAG, "clearCache");
        SharedPreferences shp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shp.edit();
        editor.remove(cacheKey);
        editor.remove(cacheKey+"_win");
        editor.remove(cacheKey+"_loss");
        editor.remove(cacheKey+"_tournamentID");
        editor.commit();
    }

    /**
     * Returns 0 until loadScore has filled mUser.
     */
    public int getTournamentID() {
        if (mUser == null) return 0;
        return mUser.tournamentID;
    }




}
