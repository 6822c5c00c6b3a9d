/*
 * Streams the body of a request to a url into a caller-supplied output stream on a background
 * task, then reports the outcome to a listener. start() must run before cancel(), which acts on
 * the task that start() stores. The background step copies bytes through 8 KB buffers and closes
 * the connection and both streams whether or not the copy succeeds. On an IOException the
 * listener's finish callback receives null instead of a stream.
 */
package com.bravatro.thanks.touch.task;

import com.bravatro.thanks.touch.log.Debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask {
    /**
     * Weak, so a pending download does not keep the listener alive; once it has been collected,
     * both callbacks are skipped.
     */
    private final WeakReference<OnDownloadTaskListener> mOnDownloadTaskListener;
    private final String mUrl;
    private final OutputStream mOutputStream;
    private static final int IO_BUFFER_SIZE = 8 * 1024;
    private Task mTask;

    /**
     * Downloads the given url into an output stream in the background.
     *
     * @param listener
     *            listener notified when the download finishes or is canceled
     * @param url
     *            url to download
     */
    public DownloadTask(final OnDownloadTaskListener listener, final String url, OutputStream outputStream) {
        mOnDownloadTaskListener = new WeakReference<OnDownloadTaskListener>(listener);
        mUrl = url;
        mOutputStream = outputStream;
    }

    public void start() {
        // Keeps the running task so that cancel() can reach it later.
        mTask = (Task)new Task().execute();

        Debug.log("request :" + mUrl);
    }

    public void cancel() {
        mTask.cancel(true);
    }

    public class Task extends AsyncTask<Void, Void, BufferedOutputStream> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public BufferedOutputStream doInBackground(Void... params) {
            Debug.log("doInBackground :" + mUrl);

            HttpURLConnection urlConnection = null;
            BufferedOutputStream out = null;
            BufferedInputStream in = null;

            Integer data;

            try {
                final URL url = new URL(mUrl);
                urlConnection = (HttpURLConnection)url.openConnection();
                in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE);
                out = new BufferedOutputStream(mOutputStream, IO_BUFFER_SIZE);

                // read() returns each byte as a value from 0 to 255 and returns -1 only at the end
                // of the stream, so the loop stops exactly at the end of the body.
                while ((data = in.read()) != -1) {
                    out.write(data);
                }

                return out;

            } catch (final IOException e) {
                Debug.exception("Error in DownloadTask, e:" + e.getMessage());
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                // Closing the buffered wrapper flushes it and also closes the caller's output
                // stream underneath it.
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (final IOException e) {
                    Debug.exception("doInBackground:" + e.getMessage());
                }
            }
            // Reached only after an IOException, so in that case onPostExecute hands the listener
            // null together with the url.
            return null;
        }

        @Override
        public void onPostExecute(BufferedOutputStream out) {
            if (mOnDownloadTaskListener.get() != null) {
                mOnDownloadTaskListener.get().onDownloadTaskDidFinished(out, mUrl);
            }
        }

        @Override
        public void onCancelled() {
            // Reports only the url, because a cancelled download has no stream to hand over.
            if (mOnDownloadTaskListener.get() != null) {
                mOnDownloadTaskListener.get().onDownloadTaskCanceled(mUrl);
            }
        }
    }

    public interface OnDownloadTaskListener {
        public void onDownloadTaskDidFinished(BufferedOutputStream out, String url);

        public void onDownloadTaskCanceled(String url);
    }
}
