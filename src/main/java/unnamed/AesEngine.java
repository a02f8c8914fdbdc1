/*
 * Adapts the JDK's AES to the BlockCipher interface so CbcModeCipher can chain it; each call
 * encrypts or decrypts exactly one block, in ECB form and without padding.
 */
package unnamed;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES on one 16-byte block at a time; the key (KeyBytes) has 16, 24 or 32 bytes. The JDK's AES
 * does the block work.
 */
public class AesEngine
    implements BlockCipher
{
    private static final int BLOCK_SIZE = 16;

    /**
     * Null until init, so init must come before processBlock.
     */
    private Cipher cipher;

    public void init(boolean forEncryption, CipherParameters params)
    {
        if (!(params instanceof KeyBytes))
        {
            throw new IllegalArgumentException("AES needs KeyBytes");
        }
        try
        {
            // ECB without padding makes each doFinal one independent block, so the same Cipher
            // serves every block.
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(((KeyBytes)params).getKey(), "AES"));
        }
        catch (GeneralSecurityException e)
        {
            // A key of the wrong length, such as 20 bytes, ends here as an
            // IllegalArgumentException.
            throw new IllegalArgumentException("AES key rejected: " + e.getMessage(), e);
        }
    }

    public int getBlockSize()
    {
        return BLOCK_SIZE;
    }

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
    {
        try
        {
            // Reads 16 bytes from inOff and writes 16 at outOff; an output array that is too short
            // surfaces as a CipherException.
            return cipher.doFinal(in, inOff, BLOCK_SIZE, out, outOff);
        }
        catch (GeneralSecurityException e)
        {
            throw new CipherException(e.getMessage());
        }
    }

    public void reset()
    {
    }
}
