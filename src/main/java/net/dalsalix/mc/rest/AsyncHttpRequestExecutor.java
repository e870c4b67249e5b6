package net.dalsalix.mc.rest;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

/**
 * Executes one HTTP request. Every status code resolves the promise with the response; only
 * transport failures and cancellation reject it.
 */
public interface AsyncHttpRequestExecutor {

    Promise<HttpResponse> executeRequestAsync(HttpRequest request, CancellationToken cancellationToken);
}
