/*
 * A base for ciphers that accept input of any length; subclasses allocate buffer, track bufOffset
 * and handle the last block in doFinal.
 */
package unnamed;

/**
 * A block cipher fed with bytes of any length: whole blocks go through cipher, the rest waits in
 * buffer.
 */
public abstract class BufferedCipher
{
    protected BlockCipher cipher;
    protected byte[] buffer;
    /**
     * The count of bytes waiting in buffer; it is zero after reset.
     */
    protected int bufOffset;
    protected boolean forEncryption;

    public abstract void init(boolean forEncryption, CipherParameters params);

    public abstract int getOutputSize(int length);

    public abstract int getUpdateOutputSize(int length);

    public abstract int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff);

    public abstract int doFinal(byte[] out, int outOff);

    public int getBlockSize()
    {
        return cipher.getBlockSize();
    }

    /**
     * Clears the buffer and resets the underlying cipher.
     */
    public void reset()
    {
        // Overwrites leftover bytes rather than only rewinding the offset; buffer must exist
        // before reset is called.
        for (int i = 0; i < buffer.length; i++)
        {
            buffer[i] = 0;
        }
        bufOffset = 0;
        cipher.reset();
    }
}
