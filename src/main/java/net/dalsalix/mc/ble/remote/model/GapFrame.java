package net.dalsalix.mc.ble.remote.model;

/**
 * A frame between the phone (central) and the remote Bluetooth gateway, sent as JSON text over a
 * web socket. Sender and receiver are Bluetooth addresses; the connection handle names one
 * connection to a device.
 */
public abstract class GapFrame
{
    private final String sender;
    private final String receiver;
    private final String connectionHandle;

    protected GapFrame(String sender, String receiver, String connectionHandle)
    {
        this.sender = sender;
        this.receiver = receiver;
        this.connectionHandle = connectionHandle;
    }

    public String getSender()
    {
        return sender;
    }

    public String getReceiver()
    {
        return receiver;
    }

    public String getConnectionHandle()
    {
        return connectionHandle;
    }
}
