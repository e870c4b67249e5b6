package net.dalsalix.mc.manager;

import net.dalsalix.mc.rest.HttpRequestInterceptor;

/**
 * Authenticates backend requests.
 */
public interface HttpAuthenticationProvider {

    /**
     * An interceptor adding the authorisation of the given context (a user id; null for the
     * logged-in user) to each request.
     */
    HttpRequestInterceptor getAuthenticationInterceptor(String contextKey);
}
