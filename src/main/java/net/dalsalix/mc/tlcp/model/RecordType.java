package net.dalsalix.mc.tlcp.model;

/**
 * Type of a TLCP record. The ordinal is the type byte on the wire (TapkeyMessageCodec), so
 * reordering or inserting constants changes the format. The order
 * is: 0 Message (a nested message), 1 Command, 2 Response, 3 CryptContainer,
 * 4 AuthRef, 5 ControlEvent, 6 PublicState (PublicStateCodec payload, sent in the lock's hello),
 * 7 SessionNonce (the raw nonce bytes, sent in the hello and whenever the lock renews its nonce),
 * 8 PassThrough (a payload for the backend, forwarded unchanged).
 */
public enum RecordType
{
    Message,
    Command,
    Response,
    CryptContainer,
    AuthRef,
    ControlEvent,
    PublicState,
    SessionNonce,
    PassThrough
}
