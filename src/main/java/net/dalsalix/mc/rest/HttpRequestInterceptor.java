package net.dalsalix.mc.rest;

/**
 * Rewrites a request before it is executed, e.g. to add headers. Returns the request to use,
 * which may be the given one.
 */
public interface HttpRequestInterceptor {

    HttpRequest intercept(HttpRequest request);
}
