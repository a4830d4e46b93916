/*
 * Downloads songs off the UI thread through AsyncTask. onPreExecute shows the dialog;
 * doInBackground walks the list and calls download() for each song; download() streams the HTTP
 * body into a file and publishes percentages; and onProgressUpdate and onPostExecute update and
 * close the dialog on the UI thread. Only the first list passed to execute() is used.
 */
package de.quataro.lattoflex.lattoflex.music;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.quataro.lattoflex.lattoflex.data.InternalStorage;
import de.quataro.lattoflex.lattoflex.data.model.MusicItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads the given songs into the app's files directory, one after the other, and stores
 * each file's path with {@link InternalStorage#saveSongDownloadLocation}. The progress dialog is
 * shown while it runs and shows the overall progress in percent. A song that fails is skipped;
 * cancel(true) stops after the current chunk and removes the unfinished file.
 */
public class DownloadTask extends AsyncTask<List<MusicItem>, Integer, Integer> {

    private static final String LOG_TAG = DownloadTask.class.getName();

    /** Told when all songs are done (not when the task was cancelled). */
    public DownloadTaskInterface delegate;

    private final Context context;
    private final ProgressDialog progressDialog;

    public DownloadTask(Context context, ProgressDialog progressDialog) {
        this.context = context;
        this.progressDialog = progressDialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.show();
    }

    /**
     * @return the number of songs downloaded
     */
    @Override
    protected Integer doInBackground(List<MusicItem>... params) {
        List<MusicItem> items = params[0];
        int downloaded = 0;
        // isCancelled() is checked before each song, and download() checks it between chunks, so a
        // cancel stops both the current copy and the loop.
        for (int ii = 0; ii < items.size() && !isCancelled(); ii++) {
            MusicItem item = items.get(ii);
            // The name depends only on the song's uid, so downloading the same song again
            // overwrites its earlier file.
            File file = new File(context.getFilesDir(), "song_" + item.uid);
            try {
                download(item.link, file, ii, items.size());
                // A download stopped by cancel returns normally, so this check deletes the partial
                // file instead of storing its path.
                if (isCancelled()) {
                    file.delete();
                } else {
                    InternalStorage.saveSongDownloadLocation(file.getAbsolutePath(), item);
                    downloaded++;
                }
            } catch (IOException e) {
                // A failed song loses its partial file, is not counted, and the loop goes on with
                // the next song.
                Log.e(LOG_TAG, "Download of " + item.link + " failed: " + e.getMessage());
                file.delete();
            }
        }
        return downloaded;
    }

    /**
     * Copies the song at link into file, publishing the overall progress of song index of count.
     */
    private void download(String link, File file, int index, int count) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server answered " + connection.getResponseCode());
            }
            // -1 when the server sends no Content-Length.
            int length = connection.getContentLength();
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(file);
            try {
                byte[] buf = new byte[4096];
                long total = 0;
                int len;
                while ((len = input.read(buf)) != -1 && !isCancelled()) {
                    output.write(buf, 0, len);
                    total += len;
                    // A song without a length counts only when it is done.
                    int songPercent = length > 0 ? (int) (total * 100 / length) : 0;
                    // The overall percent adds this song's share to the finished ones: song index
                    // 2 of 4 at 50% gives (200 + 50) / 4 = 62.
                    publishProgress((index * 100 + songPercent) / count);
                }
            } finally {
                // The finally block closes both streams even when a read or write throws.
                output.close();
                input.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // A dialog that started indeterminate becomes a 0 to 100 bar on the first update.
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Integer downloaded) {
        Log.d(LOG_TAG, downloaded + " songs downloaded");
        progressDialog.dismiss();
        delegate.downloadCompleted();
    }

    public interface DownloadTaskInterface {
        public void downloadCompleted();
    }
}
