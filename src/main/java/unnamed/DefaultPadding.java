/*
 * Fills the free tail of the last block on encryption and checks that tail again on decryption.
 */
package unnamed;

import java.security.SecureRandom;

/**
 * PKCS7: every pad byte holds the number of pad bytes.
 */
public class DefaultPadding
    implements CipherPadding
{
    public void init(SecureRandom random)
    {
    }

    public int addPadding(byte[] in, int inOff)
    {
        // A 16-byte block whose data ends at offset 13 gets three bytes of 0x03, and the method
        // returns 3.
        byte code = (byte)(in.length - inOff);
        for (int i = inOff; i < in.length; i++)
        {
            in[i] = code;
        }
        return code;
    }

    public int padCount(byte[] in)
    {
        // The mask reads the byte as 0 to 255; a count of zero, or one above the block length, is
        // rejected before the scan.
        int count = in[in.length - 1] & 0xff;
        if (count < 1 || count > in.length)
        {
            throw new CipherException("pad block corrupted");
        }
        for (int i = in.length - count; i < in.length; i++)
        {
            if (in[i] != (byte)count)
            {
                throw new CipherException("pad block corrupted");
            }
        }
        return count;
    }
}
