/*
 * Groups several Tournament leaderboards behind one object for the signed-in Google Play Games
 * player. The constructor reads the player's id, name and hi-res image URL, and builds one
 * Tournament for each leaderboard id, keyed by the id's decimal string. Every per-board method
 * looks up its Tournament by that string and delegates to it. The player's image is fetched
 * through ImageDownloader, whose callback reports to an optional listener; when the image has
 * changed, the callback uploads the stored image file to the ratings server on a timer thread.
 */
package com.galsatix.ratings;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.galsatix.mahjongvillage.MyActivity;
import com.galsatix.tournaments.ImageDownloader;
import com.galsatix.tournaments.Tournament;
import com.galsatix.tournaments.TournamentListener;

import java.io.FileInputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class ManyLeaderboardAdapter implements ImageDownloadListener, ImageChangedListener {
	
	private String mGoogleApiKey, mGoogleName;
    public static final String TAG = ManyLeaderboardAdapter.class.getSimpleName();
    private String mImageHref;
    /**
     * Set by downloadImage. Until then it is null, and download results are only logged.
     */
    ImageDownloadListener mImageListener;
    Map <String, Tournament> leaderBoardsDictionary;
    private Context mContext;
    private String mFirstLeaderboardId;

    /**
     * leaderboard_ids must hold at least one entry, because entry 0 names the board used in the
     * image upload URI. A repeated id replaces the Tournament built for it earlier.
     */
    public ManyLeaderboardAdapter( Context context, GoogleApiClient googleApiClient, int[] leaderboard_ids) {
		mContext = context;
        mGoogleApiKey = Games.Players.getCurrentPlayer(googleApiClient).getPlayerId();
		mGoogleName = Games.Players.getCurrentPlayer(googleApiClient).getDisplayName();
		mImageHref = Games.Players.getCurrentPlayer(googleApiClient).getHiResImageUrl();
        mFirstLeaderboardId = Integer.toString(leaderboard_ids[0]);

        leaderBoardsDictionary = new HashMap <String, Tournament>();
        for(Integer leaderboard_id : leaderboard_ids) {
            Log.d(TAG, "init leaderboard with id = " + Integer.toString(leaderboard_id));
            Tournament leaderBoard
                    = new Tournament(mContext, googleApiClient);
            leaderBoardsDictionary.put(Integer.toString(leaderboard_id), leaderBoard);
        }
    }
        
    /**
     * Does nothing when the player has no image URL, and in that case no listener callback is
     * made.
     */
    private void downloadUserImage() {
    	if(mImageHref != null) {
    		ImageDownloader imageLoader = new ImageDownloader();
    		imageLoader.setContext(mContext);
    		imageLoader.setUUID(mGoogleApiKey);
    		// isSuccess is passed to onCompleted for the listener. When isChanged is true, the
    		// upload runs so the server copy follows the new image.
    		imageLoader.setDownloaderListener((base64Image, isSuccess, isChanged) -> {
    			onCompleted(isSuccess);
    			if (isChanged) onChangedImage();
    		});

    		imageLoader.execute(mImageHref);   		
    	}
    }

    public String getGoogleApiKey() {
        return mGoogleApiKey;
    }

    /**
     * Forwards the result to the listener set by downloadImage, if there is one, before logging
     * it.
     */
    @Override
	public void onCompleted(boolean finishedSuccessfully) {
        if(mImageListener!=null) {
			mImageListener.onCompleted(finishedSuccessfully);
		}
    	if(finishedSuccessfully) {
    		Log.d(TAG, "self image downloaded" );
    	} else {
    		Log.d(TAG, "self image not downloaded" );
    	}
    }
    
    @Override
	public void onChangedImage() {
		Log.d(TAG, "update image invoke and send on server!" );
		// code invoking ratings server!
        uploadImage();
	}

	/**
	 * The listener is stored before the download starts so the callback can reach it. Each call
	 * replaces the previous listener.
	 */
	public void downloadImage(ImageDownloadListener listener) {
    	mImageListener = listener;
    	downloadUserImage();
    }
    
    /**
     * Returns true only when every Tournament reports isInited.
     */
    public boolean leaderboardsInited()
    {
        for(Tournament leaderBoard : leaderBoardsDictionary.values())
        {
            if(leaderBoard.isInited() == false)
                return false;
        }
        return true;
    }
    
    public String getGoogleName()
    {
    	return mGoogleName;
    }
    
    public String getUserName()
    {
        return mGoogleName;
    }

    //Для получения позиции из КОНКРЕТНОГО лидерборда требуется передать его лидербордИД
    public int getPlace(int leaderboard_id) {
        // An id that was not passed to the constructor has no entry, so get returns null and this
        // call throws NullPointerException. The same holds for every per-board method below.
        return leaderBoardsDictionary.get(Integer.toString(leaderboard_id)).getUserPlace();
    }

    //это берет текущие очки активити
    public int getUserScore(int leaderboard_id) {
         return MyActivity.getActivity().tournament.getUserScore();
    }

    public void update(int leaderboard_id, TournamentListener listener) {
        leaderBoardsDictionary.get(Integer.toString(leaderboard_id)).update(listener);
    }
    
    public void updateScoreAsWinner(int leaderboard_id, int score, TournamentListener listener)
    {
        leaderBoardsDictionary.get(Integer.toString(leaderboard_id)).updateScoreAsWinner(score, listener);
    }

    public void updateScoreAsLoser(int leaderboard_id, int score, TournamentListener listener)
    {
        leaderBoardsDictionary.get(Integer.toString(leaderboard_id)).updateScoreAsLoser(score, listener);
    }

    public void getPartialLeaderBoard(int leaderboard_id, TournamentListener listener, int offset)
    {
        leaderBoardsDictionary.get(Integer.toString(leaderboard_id)).getTournament(listener, offset);
    }

    public String getLeaderBoardJson(int leaderboard_id)
    {
        return leaderBoardsDictionary.get(Integer.toString(leaderboard_id)).getCurrentTournamentJson();
    }

    public String getUserJson(int leaderboard_id)
    {
        return leaderBoardsDictionary.get(Integer.toString(leaderboard_id)).getUserJson();
    }

    public void setPenaltyCache(int leaderboard_id, int score)
    {
        leaderBoardsDictionary.get(Integer.toString(leaderboard_id)).setPenaltyCache(score);
    }

    public void clearPenaltyCache(int leaderboard_id)
    {
        leaderBoardsDictionary.get(Integer.toString(leaderboard_id)).clearPenaltyCache();
    }

    public URI getUploadImageURI()
    {
        // With a first leaderboard id of 5 and a player id of abc, this gives ROOT_URL followed by
        // /leaders/image/set/leaderboard=5/user=abc/.
        return URI.create(Tournament.ROOT_URL + "/leaders/image/set/leaderboard=" + mFirstLeaderboardId + "/user=" + mGoogleApiKey + "/");
    }

    /**
     * Runs the upload on a Timer thread scheduled with no delay, so the network request stays off
     * the calling thread.
     */
    void uploadImage() {
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Log.d(ManyLeaderboardAdapter.TAG, "prepare");
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(getUploadImageURI());
                Log.d(ManyLeaderboardAdapter.TAG, "prepare before try");
                try {
                    MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                    // Reads selfGoogleImg.png from the app's private files directory. A missing
                    // file throws and is handled by the catch below.
                    FileInputStream fileInputStream = mContext.openFileInput("selfGoogleImg.png");
                    // The stream is sent as the multipart part named image, with the file name
                    // image.
                    entity.addPart("image", new InputStreamBody(fileInputStream, "image"));
                    httpPost.setEntity(entity);
                    HttpResponse response = httpclient.execute(httpPost);
                    response.getEntity();
                    // Only status 201 is logged; any other status passes without a message.
                    if (response.getStatusLine().getStatusCode() == 201) {
                        Log.d(ManyLeaderboardAdapter.TAG, "image upload to server status 201");
                    }
                } catch (Exception e) {
                    // File and network errors are logged and not rethrown.
                    Log.d(ManyLeaderboardAdapter.TAG, e.toString());
                } finally {
                    // Shutting down the connection manager frees the client's connections. Each
                    // upload creates its own Timer, and cancelling it ends that timer's thread
                    // once this task returns.
                    httpclient.getConnectionManager().shutdown();
                    timer.cancel();
                }
            };
        };
        timer.schedule(task, 0l);
    }
}
