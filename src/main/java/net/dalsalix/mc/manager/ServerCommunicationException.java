package net.dalsalix.mc.manager;

/**
 * The backend could not be reached or answered with an error; reported as ServerCommunicationError.
 */
public class ServerCommunicationException extends Exception
{
    public ServerCommunicationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
