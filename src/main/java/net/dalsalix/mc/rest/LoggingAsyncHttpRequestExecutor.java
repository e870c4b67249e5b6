/*
 * Wraps another AsyncHttpRequestExecutor and passes each request to it unchanged, writing a debug
 * line when the request starts and another when it finishes. The finishing line holds either the
 * status code or the exception message, plus the elapsed milliseconds. It is written in a
 * continueOnUiWithAsyncResult callback, and the callback hands the inner result or failure back to
 * the caller as is.
 */
package net.dalsalix.mc.rest;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import net.dalsalix.mc.utils.Log;

public class LoggingAsyncHttpRequestExecutor implements AsyncHttpRequestExecutor {

    final private String TAG = LoggingAsyncHttpRequestExecutor.class.getSimpleName();

    final private AsyncHttpRequestExecutor inner;

    public LoggingAsyncHttpRequestExecutor(AsyncHttpRequestExecutor executor) {

        inner = executor;
    }

    @Override
    public Promise<HttpResponse> executeRequestAsync(final HttpRequest httpRequest,
                                                     CancellationToken cancellationToken) {

        // Taken before the inner call, so the elapsed time covers the whole inner execution,
        // including any delay before the callback runs.
        final long start = System.currentTimeMillis();

        Log.d(TAG, String.format("Request %s '%s' started.", httpRequest.getMethod(), httpRequest.getUri()));

        return inner.executeRequestAsync(httpRequest, cancellationToken).continueOnUiWithAsyncResult(result -> {

            try {
                // get() either returns the inner response or throws the inner promise's failure,
                // which sends control to the catch branch below.
                HttpResponse resp = result.get();

                long timeElapsed = System.currentTimeMillis() - start;

                Log.d(TAG, String.format(
                        "Request %s '%s' completed with code %s after %sms.",
                        httpRequest.getMethod(),
                        httpRequest.getUri(),
                        resp.getStatusCode(),
                        timeElapsed));

                return resp;
            }
            catch (Exception e) {
                long timeElapsed = System.currentTimeMillis() - start;

                Log.d(TAG, String.format(
                        "Request %s '%s' completed with exception '%s' after %sms.",
                        httpRequest.getMethod(),
                        httpRequest.getUri(),
                        e.getMessage(),
                        timeElapsed));

                // Rethrown after logging, so callers see the same failure they would see without
                // this wrapper.
                throw e;
            }
        });
    }
}
