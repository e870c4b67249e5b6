package net.dalsalix.mc.tlcp.model;

/**
 * A lock's answer to a command (layout: net.dalsalix.mc.tlcp.codec.ResponseCodec). Codes: 1 OK,
 * 9 session nonce expired (send again, built on the renewed nonce); others see
 * CommandResult.UserCommandResult.UserCommandResultCode.
 */
public class Response extends Entity
{
    private final byte responseCode;
    private final byte[] apduData;
    private final Object extraData;

    public Response(byte responseCode, byte[] apduData, Object extraData)
    {
        this.responseCode = responseCode;
        this.apduData = apduData;
        this.extraData = extraData;
    }

    public byte getResponseCode()
    {
        return responseCode;
    }

    public byte[] getApduData()
    {
        return apduData;
    }

    /**
     * Typed by the response type: e.g. PublicState, TriggerLockCommand.ResponseData; raw bytes or
     * null for types without a parser.
     */
    public Object getExtraData()
    {
        return extraData;
    }
}
