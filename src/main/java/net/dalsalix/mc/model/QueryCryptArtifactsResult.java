package net.dalsalix.mc.model;

/**
 * Answer to a key request: the artifacts to use, and whether they are the cached ones because
 * the backend had nothing newer.
 */
public class QueryCryptArtifactsResult
{
    private final CryptArtifacts cryptArtifacts;
    private final boolean fromCache;

    public QueryCryptArtifactsResult(CryptArtifacts cryptArtifacts, boolean fromCache)
    {
        this.cryptArtifacts = cryptArtifacts;
        this.fromCache = fromCache;
    }

    public CryptArtifacts getCryptArtifacts()
    {
        return cryptArtifacts;
    }

    public boolean isFromCache()
    {
        return fromCache;
    }
}
