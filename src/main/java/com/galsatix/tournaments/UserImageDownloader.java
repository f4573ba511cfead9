/*
 * Downloads a player's PNG from the server's media path in the background and saves it to
 * app-private storage. The id passed to execute names both the remote file and the local
 * userImage_<id>.png, and setContext must be called first because saving needs the Context.
 * onPostExecute then hands the result and id to the listener on the UI thread.
 */
package com.galsatix.tournaments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class UserImageDownloader extends AsyncTask<String, Void, Boolean> {
    public static final String DOWNLOAD_IMAGE_URL = "/media/tournaments/";
    Context mContext;
    UserImageDownloadListener mListener;
    String mId;
    public void setContext(Context context) {
        mContext = context;
    }

    public void setUserImageDownloadListener(UserImageDownloadListener listener) {
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            Bitmap bitmap;
            mId  = params[0];
            // For id abc this is ROOT_URL + /media/tournaments/abc.png.
            URL url = new URL(Tournament.ROOT_URL+DOWNLOAD_IMAGE_URL+mId+".png");
            Log.d("UserImageDownloader", url.toString());
            URLConnection connection = url.openConnection();
            try (InputStream in = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            // A body that does not decode as an image returns false without creating a file.
            if (bitmap == null) return false;
            String filename = "userImage_"+mId+".png";
            try (FileOutputStream fos = mContext.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Re-encodes as PNG; the quality 100 is ignored for this lossless format.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }

        } catch (Exception e) {
            Log.d("ImageDownloader", "Catch block error");
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (mListener != null) {
            mListener.onCompleted(result, mId);
        }
    }
}
