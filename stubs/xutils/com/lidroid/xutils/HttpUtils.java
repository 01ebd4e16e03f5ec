/*
 * Stand-in for xUtils 2's HttpUtils (com.lidroid.xutils), which no registry reachable here serves:
 * plain HTTP through HttpURLConnection on a background thread, every callback delivered on the main
 * looper; a non-2xx answer or an I/O error goes to onFailure.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Answers the body as a UTF-8 string. */
    public HttpHandler send(HttpRequest.HttpMethod method, String url, RequestCallBack<String> callBack) {
        return start(method, url, null, callBack);
    }

    /** Writes the whole answer to target (this stand-in neither resumes nor renames). */
    public HttpHandler download(String url, String target, boolean autoResume, boolean autoRename,
            RequestCallBack<File> callBack) {
        return start(HttpRequest.HttpMethod.GET, url, new File(target), callBack);
    }

    private <T> HttpHandler start(final HttpRequest.HttpMethod method, final String url, final File target,
            final RequestCallBack<T> callBack) {
        final HttpHandler handler = new HttpHandler();
        mainHandler.post(new Runnable() {
            public void run() {
                callBack.onStart();
            }
        });
        new Thread(new Runnable() {
            @SuppressWarnings("unchecked")
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod(method.name());
                    int code = conn.getResponseCode();
                    if (code < 200 || code >= 300) {
                        fail(handler, callBack, code + " " + conn.getResponseMessage());
                        return;
                    }
                    final long total = conn.getContentLengthLong();
                    long current = 0;
                    byte[] buffer = new byte[8192];
                    InputStream in = conn.getInputStream();
                    OutputStream out = target == null ? new ByteArrayOutputStream() : new FileOutputStream(target);
                    try {
                        for (int n; (n = in.read(buffer)) != -1;) {
                            if (handler.isCancelled()) {
                                return;
                            }
                            out.write(buffer, 0, n);
                            current += n;
                            final long loaded = current;
                            // Progress is posted for every buffer read, up to 8 KB each time;
                            // xUtils 2 limits these onLoading calls to the callback's rate, by
                            // default one per second.
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    callBack.onLoading(total, loaded, false);
                                }
                            });
                        }
                    } finally {
                        in.close();
                        out.close();
                    }
                    final T result = (T) (target == null
                            ? new String(((ByteArrayOutputStream) out).toByteArray(), "UTF-8") : target);
                    mainHandler.post(new Runnable() {
                        public void run() {
                            if (!handler.isCancelled()) {
                                callBack.onSuccess(new ResponseInfo<T>(result));
                            }
                        }
                    });
                } catch (IOException e) {
                    fail(handler, callBack, e.toString());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
        return handler;
    }

    private void fail(final HttpHandler handler, final RequestCallBack<?> callBack, final String msg) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (!handler.isCancelled()) {
                    callBack.onFailure(new HttpException(msg), msg);
                }
            }
        });
    }
}
