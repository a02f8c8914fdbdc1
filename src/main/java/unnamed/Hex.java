/*
 * Static hex conversion through one shared HexEncoder. Output is collected in an in-memory stream.
 * The encoder's IOException is rethrown as RuntimeException. encode returns the hex characters as
 * bytes, and callers turn them into a String.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Hex
{
    /*
     * encode the input data producing a Hex encoded byte array.
     */
    public static byte[] encode(
        byte[]  data)
    {
        return encode(data, 0, data.length);
    }

    /*
     * encode the input data producing a Hex encoded byte array.
     */
    public static byte[] encode(
        byte[]  data,
        int     off,
        int     length)
    {
        // Sized for two hex characters per input byte.
        ByteArrayOutputStream   bOut = new ByteArrayOutputStream(length * 2);

        try
        {
            encoder.encode(data, off, length, bOut);
        }
        catch (IOException e)
        {
            throw new RuntimeException("exception encoding Hex string: " + e);
        }

        return bOut.toByteArray();
    }

    /**
     * decode the Hex encoded input data.
     */
    public static byte[] decode(
        String  data)
    {
        // Sized for one byte per two characters. A null input changes only this capacity; the
        // encoder decides what happens next.
        ByteArrayOutputStream bOut = new ByteArrayOutputStream((data != null) ? data.length() / 2 : 32);

        try
        {
            encoder.decode(data, bOut);
        }
        catch (IOException e)
        {
            throw new RuntimeException("exception decoding Hex string: " + e);
        }

        return bOut.toByteArray();
    }

     /**
      * A single encoder instance is used by every call.
      */
     private static final Encoder encoder = new HexEncoder();
}
