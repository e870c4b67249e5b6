package net.dalsalix.mc.rest;

import android.net.Uri;

/**
 * Mutable URI builder: every append changes this builder and returns it. Path segments and query
 * parameters are percent-encoded (a "$" segment becomes "%24"); query parameters keep the order
 * in which they were appended, whatever path is appended later.
 */
public class UriBuilder {

    private final Uri.Builder builder;

    public UriBuilder(String baseUri) {
        this.builder = Uri.parse(baseUri).buildUpon();
    }

    public UriBuilder appendPath(String segment) {
        builder.appendPath(segment);
        return this;
    }

    /**
     * The segment must already be percent-encoded.
     */
    public UriBuilder appendEncodedPath(String encodedSegment) {
        builder.appendEncodedPath(encodedSegment);
        return this;
    }

    public UriBuilder appendQueryParameter(String name, String value) {
        builder.appendQueryParameter(name, value);
        return this;
    }

    @Override
    public String toString() {
        return builder.build().toString();
    }
}
