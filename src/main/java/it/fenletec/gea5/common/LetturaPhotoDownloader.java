/*
 * Downloads one numbered photo of a reading from the REST server in the background and hands the
 * decoded bitmap to a listener on the UI thread. doInBackground builds the photo URL from the
 * reading id and photo index and sends the token as a Bearer header. It returns null on a non-200
 * response or an I/O error, and onPostExecute passes that result, null included, to the listener.
 */
package it.fenletec.gea5.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import it.fenletec.gea5.application.GeaApplication;
import it.fenletec.gea5.db.entities.Lettura;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class LetturaPhotoDownloader extends AsyncTask<Void, Void, Bitmap> {

    public LetturaPhotoDownloader(Lettura lettura, int index, String authenticationToken, PhotoDownloadedListener listener) {
        this.lettura = lettura;
        this.index = index;
        this.authenticationToken = authenticationToken;
        this.listener = listener;
    }

    private Lettura lettura;
    private int index;
    private String authenticationToken;
    private PhotoDownloadedListener listener;

    @Override
    protected Bitmap doInBackground(Void... voids) {

        try {
            // For lettura_id 42 and index 1 this is api/mobile/v2/letture/42/photos/1, appended
            // directly to the REST base address with no separator added.
            String endPoint = "api/mobile/v2/letture/" + lettura.lettura_id + "/photos/" + index;
            String address = ServerAddress.Rest.getServerAddress() + endPoint;

            URL url = new URL(address);
            // The connection is wrapped by Firebase Performance so the request is traced like any
            // other instrumented HTTP call.
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            conn.setRequestProperty("Authorization", "Bearer " + authenticationToken);
            conn.setDoInput(true);
            conn.connect();

            int responseCode = conn.getResponseCode();
            if(responseCode == HttpURLConnection.HTTP_OK) {
                // BitmapFactory.decodeStream yields null when the body is not a decodable image,
                // so a 200 can still produce a null result.
                return BitmapFactory.decodeStream(conn.getInputStream());
            }
            else {
                GeaApplication.log.warn("PHOTO DOWNLOAD FAILED url=" + address + " responseCode="+responseCode);
                return null;
            }

        } catch (IOException e) {
            GeaApplication.log.warn("PHOTO DOWNLOAD ERROR lettura=" + lettura.lettura_id + " index="+index, e);
            return null;
        }
    }

    /**
     * Runs on the UI thread after the download, so the listener may touch views directly.
     */
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        if(listener != null)
            listener.onPhotoDownloaded(bitmap);
    }

    public interface PhotoDownloadedListener {
        void onPhotoDownloaded(Bitmap bitmap);
    }
}
