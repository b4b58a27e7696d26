package it.fenletec.gea5.common;

import android.content.Context;
import android.os.AsyncTask;

import it.fenletec.gea5.application.GeaApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a file on a background thread and hands the outcome (true only for a 200
 * response written in full) to the listener on the UI thread.
 */
public class FileDownloaderAsyncTask extends AsyncTask<Void, Void, Boolean> {

    public interface OnDownloadFinishedListener {
        void onFinished(Boolean result);
    }

    private final String address;
    private final File destination;
    private final OnDownloadFinishedListener listener;

    public FileDownloaderAsyncTask(Context context, String address, File destination, OnDownloadFinishedListener listener) {
        this.address = address;
        this.destination = destination;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setDoInput(true);
            conn.connect();

            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                GeaApplication.log.warn("FILE DOWNLOAD FAILED url=" + address + " responseCode=" + responseCode);
                return false;
            }

            File parent = destination.getParentFile();
            if (parent != null && !parent.exists())
                parent.mkdirs();

            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            GeaApplication.log.warn("FILE DOWNLOAD ERROR url=" + address, e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (listener != null)
            listener.onFinished(result);
    }
}
