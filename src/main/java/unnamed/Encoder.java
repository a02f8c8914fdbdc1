/*
 * Byte-to-text codec that writes to a stream: encode reads length bytes from inOff, and decode
 * reads a string.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public interface Encoder
{
    public int encode(byte[] in, int inOff, int length, OutputStream out) throws IOException;
    public int decode(String in, OutputStream out) throws IOException;
}
