package net.dalsalix.mc.tlcp.model;

/**
 * Binds the lock anew; the lock answers with its signature and endpoint certificate.
 */
public class RebindCommand extends Command
{
    public RebindCommand(Integer requestId)
    {
        super(requestId);
    }

    /**
     * Extra data of the answer (response type 2).
     */
    public static class ResponseData
    {
        private final byte[] tamSignature;
        private final byte[] endpointCertificate;

        public ResponseData(byte[] tamSignature, byte[] endpointCertificate)
        {
            this.tamSignature = tamSignature;
            this.endpointCertificate = endpointCertificate;
        }

        public byte[] getTamSignature()
        {
            return tamSignature;
        }

        public byte[] getEndpointCertificate()
        {
            return endpointCertificate;
        }
    }
}
