/*
 * Converts bytes to hex text and back through a stream, behind the Encoder interface.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Hex: lowercase on encoding, either case on decoding.
 */
public class HexEncoder
    implements Encoder
{
    private static final char[] digits = "0123456789abcdef".toCharArray();

    public int encode(byte[] in, int inOff, int length, OutputStream out) throws IOException
    {
        for (int i = inOff; i < inOff + length; i++)
        {
            // The mask drops sign extension: byte 0xF3 is -13, (-13 >> 4) & 15 gives 15, and the
            // pair written is 'f' then '3'.
            out.write(digits[(in[i] >> 4) & 0x0f]);
            out.write(digits[in[i] & 0x0f]);
        }
        return length * 2;
    }

    public int decode(String in, OutputStream out) throws IOException
    {
        int count = 0;
        int high = -1;
        for (int i = 0; i < in.length(); i++)
        {
            char c = in.charAt(i);
            // The ASCII check keeps out other Unicode digits that Character.digit would accept.
            int value = c < 128 ? Character.digit(c, 16) : -1;
            if (value < 0)
            {
                throw new IOException("invalid characters encountered in Hex data");
            }
            // Characters pair up, so "0A" writes 10; on odd input, the bytes before the last digit
            // are already written when the exception is thrown.
            if (high < 0)
            {
                high = value;
            }
            else
            {
                out.write((high << 4) | value);
                high = -1;
                count++;
            }
        }
        if (high >= 0)
        {
            throw new IOException("odd number of characters in Hex data");
        }
        return count;
    }
}
