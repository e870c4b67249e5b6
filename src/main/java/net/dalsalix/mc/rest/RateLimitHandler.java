/*
 * Wraps an executor so that a 429 response makes it wait for the seconds given in the Retry-After
 * header and then send the same request again. Async.loopAsync repeats the call while each
 * response is 429 and carries a parseable header. The first response with any other status ends
 * the loop and becomes the result. A 429 without a usable header fails the promise with a
 * TkException carrying "RateLimitExceeded".
 */
package net.dalsalix.mc.rest;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.model.TkErrorDescriptor;

import java.util.List;

import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.Log;

public class RateLimitHandler {

    private static final String RetryAfterHeader = "Retry-After";
    private static final String TAG = RateLimitHandler.class.getSimpleName();

    public static AsyncHttpRequestExecutor applyRetryOnRateLimit(AsyncHttpRequestExecutor innerRequestExecutor) {

        return (request, cancellationToken) -> {

            // Created once per request, because the loop body only yields LoopResult values. This
            // holder carries the final response out of the loop, and the last continuation reads
            // it.
            Holder<HttpResponse> response = new Holder<>();

            return Async.loopAsync(() -> {

                return innerRequestExecutor
                        .executeRequestAsync(request, cancellationToken)
                        .continueAsyncOnUi(resp -> {
                            // Every status other than 429, error statuses included, is returned to
                            // the caller without a retry.
                            if (resp.getStatusCode() != 429) {
                                response.value = resp;
                                return Async.PromiseFromResult(LoopResult.Break);
                            }

                            // Handle rate limit error
                            Integer retryAfterSeconds = parseRetryAfter(resp);
                            // Null covers a missing header, an empty value list and a value that
                            // is not an integer. Otherwise, a value of "5" waits 5 * 1000 = 5000
                            // ms on the same cancellation token, and Continue sends the request
                            // again.
                            if (retryAfterSeconds == null) {
                                // An error occurred while parsing the retry age.
                                // The retry after header is no longer present or has an invalid value
                                throw new TkException(new TkErrorDescriptor(
                                        "RateLimitExceeded",
                                        "Rate limit exceeded. Retry later",
                                        null));
                            }
                            else {
                                // Wait for desired time before retrying
                                return Async.delayAsync(retryAfterSeconds * 1000, cancellationToken).asConst(LoopResult.Continue);
                            }
                        });
            }).continueOnUi(v -> response.value);
        };
    }

    /**
     * Reads only the first value of the header as whole seconds. Anything Integer.parseInt
     * rejects, such as an HTTP-date, gives null.
     */
    private static Integer parseRetryAfter(HttpResponse response) {

        if (response.getResponseHeader() != null && response.getResponseHeader().containsKey(RetryAfterHeader)) {
            List<String> retryAfter = response.getResponseHeader().get(RetryAfterHeader);
            if (retryAfter != null && retryAfter.size() > 0) {
                try {
                    // Parse the value in seconds
                    return Integer.parseInt(retryAfter.get(0));
                } catch (Exception ex) {
                    // The parse error is logged and not thrown, so the method falls through to
                    // return null.
                    Log.e(TAG, "Failed to parse retryAfterHeader");
                }
            }
        }

        return null;
    }
}
