package net.dalsalix.mc.model;

/**
 * Outcome of a relayed lock operation; the name is used as the error code of a TkErrorDescriptor.
 */
public enum ValidityError
{
    Ok,
    Generic,
    TransportProtocolError,
    LockCommunicationError,
    NetworkRelatedError,
    ServerSideError
}
