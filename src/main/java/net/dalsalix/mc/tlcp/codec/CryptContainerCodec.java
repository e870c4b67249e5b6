/*
 * Reads and writes crypt containers on the wire: a version, a flag byte, a key-reference header,
 * an IV, a body and, when signed, a keyed hash. The certificate store maps the header bytes to a
 * symmetric key, which supplies the cipher, the hash algorithm and the key reference. Decoding
 * copies every consumed byte aside so the hash is checked over exactly the bytes received, and it
 * verifies before it decrypts. Encoding builds the whole container in memory, hashes that buffer,
 * and copies it out only after every step has succeeded.
 */
package net.dalsalix.mc.tlcp.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import net.dalsalix.crypt.CipherAlgorithm;
import net.dalsalix.crypt.CryptoException;
import net.dalsalix.crypt.CryptoTransform;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.crypt.CryptoAlgorithms;
import net.dalsalix.mc.utils.SniffingInputStream;
import net.dalsalix.nfc.Utils;

public class CryptContainerCodec extends Codec<CryptContainer>
{
    private static final int FLAG_1 = (1 << 0);
    /**
     * Bits of the flag byte; a container that uses a key reference and is both signed and
     * encrypted has flags 0x02 | 0x04 | 0x08 = 0x0E.
     */
    private static final int FLAG_KEY_REF = (1 << 1);
    private static final int FLAG_ENCRYPTED = (1 << 2);
    private static final int FLAG_SIGNED = (1 << 3);
    private static final int FLAG_NONCE = (1 << 4);
    private static final int FLAG_CLIENT_RANDOM = (1 << 5);
    private static final int FLAG_SERVER_RANDOM = (1 << 6);

    /**
     * Used only when encoding, to choose where the nonce goes; decoding ignores it.
     */
    private final int protocolVersion;
    private final CertificateStore certificateStore;

    public CryptContainerCodec(CertificateStore certificateStore, int protocolVersion)
    {
        this.certificateStore = certificateStore;
        this.protocolVersion = protocolVersion;
    }

    @Override
    public CryptContainer decode(InputStream input) throws ProtocolException
    {
        try
        {
            ByteArrayOutputStream sniffedBytes = new ByteArrayOutputStream();

            // sniffedBytes is what the hash check receives once the body is read, so it must
            // collect every byte taken through sniffedInput.
            SniffingInputStream sniffedInput = new SniffingInputStream(input, sniffedBytes, true);

            MessageReader r = new MessageReader(sniffedInput);

            // Read version
            byte version = r.readSignedByte();

            // Any other version fails with error 27; a version too large for one byte fails
            // earlier inside readVarBytes and becomes error 28.
            if (version != 0x01)
                throw new ProtocolException(27, "Unsupported symmetric key version " + version);

            int flags = r.readUnsignedByte();

            boolean hasKeyRef = !((flags & FLAG_KEY_REF) == 0);
            boolean isSigned = !((flags & FLAG_SIGNED) == 0);
            boolean includesNonce = !((flags & FLAG_NONCE) == 0);
            boolean isEncrypted = !((flags & FLAG_ENCRYPTED) == 0);
            boolean containsClientRandomValue = !((flags & FLAG_CLIENT_RANDOM) == 0);
            boolean containsServerRandomValue = !((flags & FLAG_SERVER_RANDOM) == 0);

            if (!isSigned && !isEncrypted && !containsClientRandomValue)
                throw new ProtocolException(29, "A crpyt container must be used for signature, encryption or message digest.");

            // Past these checks only containers with a key reference that are signed and/or
            // encrypted remain; the other cases throw UnsupportedOperationException, which is
            // unchecked and so escapes the IOException handler below.
            if (includesNonce)
                throw new UnsupportedOperationException();

            if (containsClientRandomValue)
                throw new UnsupportedOperationException();

            if (containsServerRandomValue)
                throw new UnsupportedOperationException();

            if (!isSigned && !isEncrypted)
                throw new UnsupportedOperationException();

            if (!hasKeyRef)
                throw new UnsupportedOperationException();

            return verifyAndDecrypt(r, sniffedBytes, isSigned, isEncrypted);
        }
        catch (IOException e)
        {
            throw new ProtocolException(28);
        }

    }

    /**
     * Returns the header exactly as it was on the wire, prefixes included: two sized blocks, a
     * length-prefixed block and 4 trailing bytes. These bytes are the lookup key passed to the
     * certificate store.
     */
    private static byte[] readHeader(MessageReader r) throws IOException
    {
        return Utils.concatBytes(
                readSizedBlock(r),
                readSizedBlock(r),
                readLengthPrefixed(r),
                r.readBytes(4)
        );
    }

    /**
     * The 2-byte prefix is kept in the result. A prefix of 0x05 0x01 gives a length of 5 + (1 <<
     * 8) = 261, so 263 bytes are returned.
     */
    private static byte[] readLengthPrefixed(MessageReader r) throws IOException
    {
        byte[] lengthPrefix = r.readBytes(2);

        // Little-endian unsigned 16-bit length
        return Utils.concatBytes(
                lengthPrefix,
                r.readBytes((lengthPrefix[0] & 0xFF) + ((lengthPrefix[1] & 0xFF) << 8)));
    }

    /**
     * Reads every field of the container before it checks for an unknown key, so a null return
     * still leaves the stream past this container.
     */
    private CryptContainer verifyAndDecrypt(MessageReader r, ByteArrayOutputStream sniffedBytes, boolean isSigned, boolean isEncrypted) throws IOException, ProtocolException
    {
        byte[] header = readHeader(r);

        SymmetricKey symmetricKey = certificateStore.readSymmetricKey(header);

        byte[] iv = r.readShortPrefixed();
        byte[] encryptedBody = r.readShortPrefixed();
        byte[] body = encryptedBody;

        byte[] dataToVerify = null;
        byte[] verificationHash = null;

        if (isSigned)
        {
            // The snapshot is taken after the body and before the hash, so the signed data is
            // version, flags, header, IV and body with their prefixes, and excludes the hash.
            // Taken after the next read, it would include the hash bytes and every check would
            // fail.
            dataToVerify = sniffedBytes.toByteArray();
            verificationHash = r.readShortPrefixed();
        }

        if (symmetricKey == null)
            return null;

        CipherAlgorithm cipher = createCipher(symmetricKey, iv);

        // Decode therefore yields only containers that are both signed and encrypted, and both
        // branches below always run past this point.
        if (!isSigned || !isEncrypted)
        {
            throw new ProtocolException(0, "Must sign AND encrypt.");
        }

        if (isSigned)
        {
            // Keyed with the symmetric key and the received IV; no nonce takes part, since decode
            // rejects the nonce flag.
            byte[] ourVerificationHash =
                    CryptoAlgorithms.getHashFunction(symmetricKey.getHashAlgorithm())
                            .computeHash(
                                    symmetricKey,
                                    dataToVerify,
                                    iv,
                                    null);

            // Checked before decrypting, so a body failing the check is never decrypted. The
            // comparison takes the same time wherever the hashes differ. A missing hash also fails,
            // because MessageDigest.isEqual is false when only one side is null.
            if (!MessageDigest.isEqual(verificationHash, ourVerificationHash))
                throw new ProtocolException(2, "Signature invalid.");
        }

        if (isEncrypted)
        {
            CryptoTransform decrypter;

            try
            {
                decrypter = cipher.createDecrypter();
            }
            catch (CryptoException e)
            {
                throw new IOException(e);
            }

            try
            {
                body = decrypter.doFinal(encryptedBody, 0, encryptedBody.length);
            }
            catch (CryptoException e)
            {
                throw new IOException(e);
            }
        }

        // The header kept is the raw wire header, so passing this container back to encode looks
        // up the same key.
        return new CryptContainer(isSigned, isEncrypted, header, body, /*nonce=*/null);
    }

    @Override
    public void encode(OutputStream dataStream, CryptContainer message) throws ProtocolException
    {
        // The key is found from the container's header, but the bytes written after the flags are
        // the key's own key reference, not that header.
        SymmetricKey symmetricKey = certificateStore.readSymmetricKey(message.getHeader());

        if (symmetricKey == null)
            throw new ProtocolException(0);

        // Everything goes to this buffer first: writePayload takes the hash over its contents, and
        // nothing reaches dataStream if any step throws.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        MessageWriter w = new MessageWriter(buffer);

        int flags = 0;

        flags |= FLAG_KEY_REF;
        flags |= (message.isEncrypted() ? FLAG_ENCRYPTED : 0);
        flags |= (message.isSigned() ? FLAG_SIGNED : 0);
        flags |= (message.getNonce() != null ? FLAG_NONCE : 0);

        try
        {
            // In variable-length form 0x01 is the single byte 0x01, which is what decode reads
            // with readSignedByte.
            w.writeVarByte((byte)0x01);
            w.writeByte((byte)flags);
            w.writeRaw(symmetricKey.getKeyRef());

            writePayload(message, symmetricKey, buffer, w);

            buffer.writeTo(dataStream);
        }
        catch (IOException e)
        {
            throw new ProtocolException(28, e);
        }
    }

    private void writePayload(
            CryptContainer message,
            SymmetricKey symmetricKey,
            ByteArrayOutputStream buffer, MessageWriter w) throws ProtocolException,
            IOException
    {
        // A fresh IV is made on each call. The encrypter is created even for unencrypted messages,
        // so a cipher that cannot be set up fails with error 0 in every case.
        byte[] iv = CryptoAlgorithms.generateIv(symmetricKey.getCipherAlgorithm());
        CryptoTransform encrypter = null;

        CipherAlgorithm cipher = createCipher(symmetricKey, iv);

        try
        {
            encrypter = cipher.createEncrypter();
        }
        catch (CryptoException e)
        {
            throw new ProtocolException(0, e);
        }

        w.writeUInt16Prefixed(iv);

        byte[] nonce;

        // From version 7 the nonce is sent after the IV, and the buffer-based hash covers it.
        // Below 7 it is not sent and is passed to computeHash as a separate argument instead.
        if (protocolVersion >= 7)
        {
            nonce = null;

            if (message.getNonce() != null)
                w.writeUInt16Prefixed(message.getNonce());
        }
        else
        {
            nonce = message.getNonce();
        }

        byte[] unencryptedMessage = message.getPayload();

        byte[] encryptedMessage = unencryptedMessage;

        // Unencrypted messages are written as the plain payload; any exception from the cipher,
        // not just CryptoException, becomes error 28.
        if (message.isEncrypted())
        {
            try
            {
                encryptedMessage = encrypter.doFinal(
                        unencryptedMessage,
                        0,
                        unencryptedMessage.length);
            }
            catch (Exception e)
            {
                throw new ProtocolException(28, e);
            }
        }

        w.writeUInt16Prefixed(encryptedMessage);

        if (message.isSigned())
        {
            // DataOutputStream passes each write straight to buffer, so this snapshot holds
            // version, flags, key reference, IV, optional nonce and body, and the hash is appended
            // after it.
            byte[] dataToHash = buffer.toByteArray();

            byte[] computedHash =
                            CryptoAlgorithms
                                    .getHashFunction(symmetricKey.getHashAlgorithm())
                                    .computeHash(
                                            symmetricKey,
                                            dataToHash,
                                            iv,
                                            nonce);

            w.writeUInt16Prefixed(computedHash);
        }
    }

    /**
     * A length-prefixed block (prefix kept) followed by 4 fixed bytes; a prefix of 0x03 0x00
     * yields 2 + 3 + 4 = 9 bytes.
     */
    private static byte[] readSizedBlock(MessageReader r) throws IOException
    {
        return Utils.concatBytes(
                        readLengthPrefixed(r),
                        r.readBytes(4)
                );
    }

    private CipherAlgorithm createCipher(SymmetricKey key, byte[] iv) throws ProtocolException
    {
        CipherAlgorithm c = CryptoAlgorithms.createCipherAlgorithm(key.getCipherAlgorithm());
        c.setKey(key.getKey());
        c.setIv(iv);
        return c;
    }
}
