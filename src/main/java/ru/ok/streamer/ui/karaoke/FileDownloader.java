/*
 * Downloads one URL to a file on a background AsyncTask and reports to a single DownloadListener.
 * startDownload stores the listener and runs a DownloadTask. Its download copies the stream in 1
 * KB chunks, publishes a percent when the length is known, and returns 1 or 3. onProgressUpdate
 * and onPostExecute, on the main thread, turn these into onProgress, onFinished or onFailed. The
 * listener is a field of the outer object, so every task started from it reports to the most
 * recently set listener.
 */
package ru.ok.streamer.ui.karaoke;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader {

    public interface DownloadListener{
        public void onProgress(int progress);
        public void onFinished();
        public void onCancelled();
        public void onFailed();
    }
    private DownloadListener listener;
    DownloadTask downloadTask;

    public void startDownload(String url, String fName, String folderPath, DownloadListener l){
        listener = l;
        downloadTask = new DownloadTask();
        // Parameters go in as url, folder, file name, which is the order download reads from
        // params[0], [1] and [2], not the order of this method's arguments.
        downloadTask.execute(url, folderPath, fName);
    }

    /**
     * cancel(false) does not interrupt the copy loop. onCancelled fires at once, and AsyncTask
     * then skips onPostExecute. This requires a prior startDownload, which sets the listener.
     */
    public void cancel(){
        if(downloadTask != null){
            downloadTask.cancel(false);
            listener.onCancelled();
        }
    }

    private class DownloadTask extends AsyncTask<String, String, Integer>{

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.e("ON CANCEL", "ON CANCELLED");
        }

        // Returns 1 on success, 3 on an I/O error
        protected Integer download(String... params) {
            // The path joins folder and name with a slash; if the folder does not exist,
            // FileOutputStream throws an IOException and the result is 3.
            File file = new File(params[1] + "/" + params[2]);
            InputStream input = null;
            OutputStream output = null;

            try {
                URL url = new URL(params[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // Detect the file length
                int fileLength = connection.getContentLength();

                // Download the file
                input = new BufferedInputStream(url.openStream());

                // Save the downloaded file
                output = new FileOutputStream(file);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Publish the progress
                    if (fileLength > 0) {
                        // total is a long so total * 100 cannot overflow for large files; at
                        // 512000 of 1024000 bytes this publishes "50". getContentLength gives -1
                        // when the length is unknown, which skips this. A percent is sent per
                        // chunk, so the same value often repeats.
                        publishProgress("" + (int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
                // Close connection
                output.flush();
                output.close();
                input.close();
            } catch (IOException e) {
                closeQuietly(output);
                closeQuietly(input);
                // On any I/O failure both streams are closed and the partial file removed, so no
                // truncated file is left behind.
                file.delete();
                e.printStackTrace();
                return 3;
            }
            return 1;
        }

        private void closeQuietly(Closeable c) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            return download(params);
        }

        protected void handleProgress(String... progress) {
            listener.onProgress(Integer.parseInt(progress[0]));
        }

        protected void handleResult(Integer result) {
            // Both 3 and any other code end in onFailed; only 1 counts as success.
            switch (result){
                case 1 :
                    listener.onFinished();
                    break;
                case 3 :
                    listener.onFailed();
                    break;
                default :
                    listener.onFailed();
                    break;
            }

        }

        @Override
        protected void onPostExecute(Integer result) {
            handleResult(result);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            handleProgress(values);
        }
    }

}
