/*
 * Sends POST requests on AsyncTasks and reports each outcome by calling native d. enqueue moves to
 * the main thread, where it either fails the request at once after cancelAll has run or starts an
 * UploadTask and records it. cancelAll marks the queue released and cancels the recorded tasks. A
 * task stores its success flag, status code and body in doInBackground and reports them from
 * onPostExecute unless it was cancelled. Both paths lock the queue object, so release and task
 * start cannot interleave.
 */
package com.solrarel.net;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HttpRequestQueue {

    private static final String TAG = HttpRequestQueue.class.getSimpleName();

    /**
     * Entries are removed only by cancelAll; finished tasks stay here until then.
     */
    private List<UploadTask> tasks = new ArrayList<>();
    /**
     * Nothing resets this, so after cancelAll every enqueue reports d(requestId, false, 0, null).
     */
    private boolean released = false;
    private Handler handler = new Handler(Looper.getMainLooper());

    public void enqueue(final int requestId, final String url,
                        final String contentType, final byte[] body) {
        // UI 스레드에서 돌게 만든다.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // cancelAll may run on another thread at the same time.
                synchronized (HttpRequestQueue.this) {
                    if (released) {
                        d(requestId, false, 0, null);
                    } else {
                        UploadTask task = new UploadTask(requestId, contentType, body);
                        tasks.add(task);
                        // AsyncTask.execute must be called on the UI thread, which the posted
                        // runnable provides.
                        task.execute(url);
                    }
                }
            }
        });
    }

    public synchronized void cancelAll() {
        released = true;
        for (UploadTask task : tasks) {
            // cancel(false) does not interrupt a request in progress. The read loop and
            // onPostExecute check isCancelled, so a cancelled task never calls d.
            task.cancel(false);
        }
        tasks.clear();
    }

    private static final class UploadTask extends AsyncTask<String, Void, Void> {
        int requestId;
        String contentType;
        byte[] body;
        boolean succeeded;
        int responseCode;
        byte[] responseBody;

        UploadTask(int requestId, String contentType, byte[] body) {
            this.requestId = requestId;
            this.contentType = contentType;
            this.body = body;
            succeeded = false;
            responseCode = 0;
            responseBody = null;
        }

        /**
         * An early return leaves succeeded false and responseCode 0, so a malformed URL or a
         * failed open is reported as (false, 0, null).
         */
        @Override
        protected final Void doInBackground(String... params) {
            String urlString = params[0];

            URL url;
            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }

            HttpURLConnection urlConnection;
            try {
                urlConnection = (HttpURLConnection)url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            try {
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);

                // A null or empty content type sends no Content-Type header.
                if (contentType != null && contentType.length() != 0) {
                    urlConnection.setRequestProperty("Content-Type", contentType);
                }

                OutputStream stream = urlConnection.getOutputStream();
                try {
                    stream.write(body);
                } finally {
                    stream.close();
                }

                // Stored before the body is read, so a failure while reading still reports this
                // code, with succeeded false.
                responseCode = urlConnection.getResponseCode();

                // Codes of 400 and above read the error stream, so an error reply still counts as
                // success. For example, a 404 with a body reports (true, 404, body).
                InputStream in = (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) ?
                        urlConnection.getInputStream() : urlConnection.getErrorStream();

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int bytesRead;
                // Reads in 1024-byte chunks and checks for cancellation between chunks.
                byte[] data = new byte[1024];
                while ((bytesRead = in.read(data)) != -1) {
                    if (isCancelled()) {
                        // 취소된 경우엔 콜백을 하지 않는다.
                        return null;
                    }
                    buffer.write(data, 0, bytesRead);
                }
                responseBody = buffer.toByteArray();

                succeeded = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every exit from the try, including the cancellation return.
                urlConnection.disconnect();
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Void param) {
            if (!isCancelled()) {
                d(requestId, succeeded, responseCode, responseBody);
            }
        }
    }

    private static native void d(int requestId, boolean success, int code, byte[] body);
}
