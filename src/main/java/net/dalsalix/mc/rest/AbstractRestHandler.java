package net.dalsalix.mc.rest;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.model.TkErrorDescriptor;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.utils.Log;

/**
 * One REST call: builds the request, lets the subclass add the body and Accept headers, runs it
 * on the given executor and parses a 2xx body into the requested type. Any other status rejects
 * with a TkException carrying the backend's TkErrorDescriptor when the body is one (a JSON object
 * with an errorCode), else the code "ServerSideError" and the message "HTTP status &lt;code&gt;".
 */
public abstract class AbstractRestHandler {

    private static final String TAG = AbstractRestHandler.class.getSimpleName();

    protected abstract <TIn> void addSpecificRequestData(HttpRequest.Builder builder, TIn body);

    protected abstract <TOut> TOut parseContent(byte[] content, Type contentType);

    /**
     * @param method       HTTP method, e.g. "GET" or "POST".
     * @param body         request body, or null for none.
     * @param responseType type of the response body, or null (or Void) to drop the body.
     */
    public <TIn, TOut> Promise<TOut> executeAsync(AsyncHttpRequestExecutor executor, String method, String uri,
                                                  TIn body, Type responseType, CancellationToken cancellationToken) {
        return Async.firstAsync(() -> {
            HttpRequest.Builder builder = new HttpRequest.Builder()
                    .setMethod(method)
                    .setUri(uri);
            addSpecificRequestData(builder, body);
            return executor.executeRequestAsync(builder.build(), cancellationToken);
        }).continueOnUi(response -> {
            int statusCode = response.getStatusCode();
            byte[] content = response.getContent();
            if (statusCode < 200 || statusCode >= 300) {
                throw new TkException(parseErrorDescriptor(statusCode, content));
            }
            if (responseType == null || responseType == Void.class || content == null || content.length == 0) {
                return null;
            }
            return this.<TOut>parseContent(content, responseType);
        });
    }

    private static TkErrorDescriptor parseErrorDescriptor(int statusCode, byte[] content) {
        if (content != null && content.length > 0) {
            try {
                TkErrorDescriptor descriptor = GsonUtils.fromJson(new String(content, StandardCharsets.UTF_8), TkErrorDescriptor.class);
                if (descriptor != null && descriptor.getErrorCode() != null) {
                    return descriptor;
                }
            } catch (Exception e) {
                Log.d(TAG, "Error body is no error descriptor.", e);
            }
        }
        return new TkErrorDescriptor(ValidityError.ServerSideError.toString(), "HTTP status " + statusCode, null);
    }
}
