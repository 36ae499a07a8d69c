/*
 * Times each call to the next link in the chain with nanoTime and returns the response untouched.
 */
package app.files;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Application interceptor of the web service client: passes each request on unchanged and logs
 * its method, host and path (not the query, which can carry the session id), answer code and
 * duration at debug level.
 */
public class RequestInterceptor implements Interceptor {
    private static final String TAG = "RequestInterceptor";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.nanoTime();
        // Exceptions from proceed pass straight through, so failed calls are never logged.
        Response response = chain.proceed(request);
        // Integer division truncates to whole milliseconds: 1,999,999 ns is logged as 1 ms.
        long elapsedMs = (System.nanoTime() - start) / 1000000L;
        Log.d(TAG, String.format("%s %s -> %d (%d ms)", request.method(),
                request.url().host() + request.url().encodedPath(), response.code(), elapsedMs));
        return response;
    }
}
