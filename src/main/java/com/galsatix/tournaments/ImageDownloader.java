/*
 * Downloads an image in the background, saves it as a private PNG, compares it with the previously
 * saved copy, and uploads it to the server when it differs. doInBackground does the network and
 * file work off the UI thread, and onPostExecute hands the results to the listener. The listener
 * and context must be set before execute, since both are used without checks. The saved file
 * "selfGoogleImg.png" links the previous run, the comparison and the upload.
 */
package com.galsatix.tournaments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageDownloader extends AsyncTask<String, Void, Boolean> {

    /**
     * Appended to Tournament.ROOT_URL, then the user UUID and a trailing slash, to form the upload
     * address.
     */
    public static final String UPLOAD_IMAGE_URL = "/tournaments/gamer/picture/";
    Base64ImageDownloadListener mImageDownloadListener;
    Context mContext;
    /**
     * Used in the upload URL unless setUUID is called first.
     */
    String userUUID = "zzz";
    /**
     * Set only after a successful download; it stays null when the download fails.
     */
    String base64Image = null;
    boolean imageChangedFlag = false;

    public void setDownloaderListener(Base64ImageDownloadListener downloadListener) {
        mImageDownloadListener = downloadListener;
    }

    public void setContext(Context ctx) {
        mContext = ctx;
    }

    public void setUUID(String uuid) {
        userUUID = uuid;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Log.d("ImageDownloader", "starting");
        // Must be read before the new image overwrites the saved file, otherwise it would be
        // compared with itself.
        Bitmap last = getLastBitmap();
        Bitmap current;

        //download image as Bitmap
        try {
            // params[0] is the image URL.
            URL url = new URL(params[0]);
            Log.d("ImageDownloader", "loading:" + url.toString());
            try (InputStream in = url.openConnection().getInputStream()) {
                // A stream that can't be decoded gives null here, so the compress call below
                // throws and the task returns false.
                current = BitmapFactory.decodeStream(in);
            }

            // Overwrites the same private file that getLastBitmap reads and uploadImage sends.
            try (FileOutputStream out = mContext.openFileOutput("selfGoogleImg.png", Context.MODE_PRIVATE)) {
                current.compress(Bitmap.CompressFormat.PNG, 100, out);
            }

            // Encodes a 50x50 thumbnail, not the full image that was saved.
            base64Image = getBase64Image(current);

            Log.d("ImageDownloader", "success");

        } catch (Exception e) {
            Log.d("ImageDownloader", "Catch block error");
            return false;
        }

        //compare previous and current bitmaps
        if (last != null) {
            // Only the pixel at (10, 10) is compared, so images that differ elsewhere count as
            // unchanged.
            if (last.getPixel(10, 10) != current.getPixel(10, 10)) {
                imageChangedFlag = true;
                Log.d("ImageDownloader", "Pixels not equals");
            }
        } else {
            Log.d("ImageDownloader", "Previous = null");
            imageChangedFlag = true;
        }

        //upload new image to the server
        if (imageChangedFlag) {
            // Upload errors are only logged; the task still reports success.
            uploadImage();
        }

        return true;
    }

    /**
     * Returns null if the file is missing or unreadable, which getLastBitmap logs as an error.
     */
    private Bitmap getLastBitmap() {
        Bitmap last = null;
        try {
            InputStream in = mContext.openFileInput("selfGoogleImg.png");
            last = BitmapFactory.decodeStream(in);
            in.close();
            Log.e("ImageDownloader", "getLastBitmap success");
        } catch (Exception e) {
            Log.e("ImageDownloader", e.toString());
        }

        return last;
    }

    private String getBase64Image(Bitmap bMap) {
        // Scales to exactly 50x50 without filtering, ignoring the aspect ratio; Base64.DEFAULT
        // also inserts line breaks into the output.
        bMap = Bitmap.createScaledBitmap(bMap, 50, 50, false);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bMap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    private void uploadImage() {
        HttpClient client;
        HttpPost post;
        client = new DefaultHttpClient();

        // For example, UUID "abc" gives ROOT_URL + "/tournaments/gamer/picture/abc/".
        post = new HttpPost(Tournament.ROOT_URL + UPLOAD_IMAGE_URL + userUUID + "/");
        Log.d("ImageDownloader", "Send picture to " + Tournament.ROOT_URL + UPLOAD_IMAGE_URL + userUUID + "/");

        try {
            MultipartEntity mpe = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            // Sends the saved full-size PNG under the part name "image".
            InputStream in = mContext.openFileInput("selfGoogleImg.png");

            ContentBody imageBody = new InputStreamBody(in, "image");
            mpe.addPart("image", imageBody);

            post.setEntity(mpe);

            //server response status
            HttpResponse response = client.execute(post);
            response.getEntity();
            // Only status 201 is logged; any other status passes silently.
            if (response.getStatusLine().getStatusCode() == 201) {
                Log.d("ImageDownloader", "image upload to server status 201");
            }
        } catch (Exception e) {
            Log.d("ImageDownloader", e.toString());
        } finally {
            // Releases the client's connections whether or not the request succeeded.
            client.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the UI thread once doInBackground has returned.
        mImageDownloadListener.onCompleted(base64Image, result, imageChangedFlag);
    }
}
