/*
 * Wraps a block cipher so input of any length can be processed with padding. processBytes feeds
 * data through a one-block buffer and processes every full block except the last, which it holds
 * back. doFinal then pads and processes that block when encrypting, or processes it and strips the
 * padding when decrypting. init must run first: it sets the direction, resets the buffer, and
 * hands the key and any random source to the cipher and the padding. Every doFinal ends with
 * reset, and SecretStore passes a second value through the same instance without a new init.
 */
package unnamed;

public class PaddedBufferedCipher
	extends BufferedCipher
{
    /**
     * The padding scheme; DefaultPadding is used when none is given.
     */
    CipherPadding	padding;

    /**
     * Create a buffered block cipher with default padding.
     *
     * @param cipher the underlying block cipher this buffering object wraps.
     */
    public PaddedBufferedCipher(
        BlockCipher cipher)
    {
        this(cipher, new DefaultPadding());
    }

    /**
     * Create a buffered block cipher with the desired padding.
     *
     * @param cipher the underlying block cipher this buffering object wraps.
     * @param padding the padding type.
     */
    public PaddedBufferedCipher(
        BlockCipher cipher,
        CipherPadding padding)
    {
    	this.cipher = cipher;
    	this.padding = padding;
        // The buffer is exactly one block long, and bufOffset counts the bytes held in it.
        this.buffer = new byte[cipher.getBlockSize()];
        this.bufOffset = 0;
    }

    /**
     * Return the number of output bytes a call to processBytes with the given
     * input length can produce. A full last block is held back for doFinal.
     *
     * @param length the length of the input.
     *
     * @return the space processBytes needs in the output buffer.
     */
    @Override
    public int getOutputSize(
        int length)
    {
        // With 16-byte blocks, 5 bytes held and 27 added, the total is 32 with no leftover, so 16
        // is returned because the last full block is held. Adding 30 instead gives a total of 35,
        // a leftover of 3, and 32.
        int total       = length + bufOffset;
        int leftOver    = total % buffer.length;

        if (leftOver == 0)
        {
            return total - buffer.length;
        }

        return total - leftOver;
    }

    /**
     * process the contents of the buffer using the padding mechanism.
     *
     * @param out the space for any output that might be produced.
     * @param outOff the offset from which the output will be copied.
     * @return the number of output bytes copied to out.
     * @exception CipherException if there is insufficient space in out for
     * the output, or the last block is incomplete on decryption.
     */
    @Override
    public int doFinal(
        byte[]  out,
        int     outOff)
    {
        int blockSize = cipher.getBlockSize();
        int resultLen = 0;

        if (forEncryption)
        {
            // When encrypting, a full held block is processed first. Padding then fills the
            // now-empty buffer into one whole extra block, so output always grows by 1 to
            // blockSize bytes: 16 bytes in 16-byte blocks give 32. The 2*blockSize check covers
            // both blocks.
            if (bufOffset == blockSize)
            {
                if ((outOff + 2 * blockSize) > out.length)
                {
                    reset();
                    throw new CipherException("output buffer too short");
                }

                resultLen = cipher.processBlock(buffer, 0, out, outOff);
                bufOffset = 0;
            }

            padding.addPadding(buffer, bufOffset);

            resultLen += cipher.processBlock(buffer, 0, out, outOff + resultLen);
        }
        else
        {
            // Decryption needs exactly one full held block. A partial block, or empty input, means
            // the ciphertext was not a whole number of blocks.
            if (bufOffset == blockSize)
            {
                resultLen = cipher.processBlock(buffer, 0, buffer, 0);
                bufOffset = 0;
            }
            else
            {
                reset();
                throw new CipherException("last block incomplete in decryption");
            }

            try
            {
                // The pad length padCount reads from the decrypted block is dropped. Whatever
                // padCount throws is rethrown after reset.
                resultLen -= padding.padCount(buffer);

                System.arraycopy(buffer, 0, out, outOff, resultLen);
            }
            catch (Throwable e)
            {
                reset();
                throw e;
            }
        }

        // Runs on success too, so the next message starts with an empty buffer.
        reset();

        return resultLen;
    }

    /**
     * Process the input, writing out every complete block except the last one,
     * which stays buffered for doFinal.
     */
    @Override
    public int processBytes(
        byte[]  in,
        int     inOff,
        int     len,
        byte[]  out,
        int     outOff)
    {
        if (len < 0)
        {
            throw new IllegalArgumentException("Can't have a negative input length!");
        }

        int blockSize   = getBlockSize();
        // Output size is worked out first, so a short out buffer is refused before any state
        // changes.
        int outLen      = getOutputSize(len);

        if (outLen > 0)
        {
            if ((outOff + outLen) > out.length)
            {
                throw new CipherException("output buffer too short");
            }
        }

        int resultLen   = 0;
        int gapLen      = buffer.length - bufOffset;

        // The test is strictly greater, so input that exactly fills the gap stays buffered for
        // doFinal. On an empty buffer, 16 bytes in 16-byte blocks produce nothing yet.
        if (len > gapLen)
        {
            System.arraycopy(in, inOff, buffer, bufOffset, gapLen);

            resultLen += cipher.processBlock(buffer, 0, out, outOff);

            bufOffset = 0;
            len -= gapLen;
            inOff += gapLen;

            // 40 bytes into an empty 16-byte buffer: the gap block takes 16 bytes, the remaining
            // 24 exceed one block so the loop processes 16 more, and 8 are left buffered. That
            // gives 32 bytes of output, matching getOutputSize.
            while (len > buffer.length)
            {
                resultLen += cipher.processBlock(in, inOff, out, outOff + resultLen);

                len -= blockSize;
                inOff += blockSize;
            }
        }

        System.arraycopy(in, inOff, buffer, bufOffset, len);

        bufOffset += len;

        return resultLen;
    }

	@Override
    public void init(
        boolean             forEncryption,
        CipherParameters    params)
    {
        this.forEncryption = forEncryption;

        reset();

        // ParametersWithRandom is unwrapped so the padding gets the random source and the cipher
        // gets the inner parameters. Otherwise the padding gets null.
        if (params instanceof ParametersWithRandom)
        {
            ParametersWithRandom p = (ParametersWithRandom)params;

            padding.init(p.getRandom());

            cipher.init(forEncryption, p.getParameters());
        }
        else
        {
            padding.init(null);

            cipher.init(forEncryption, params);
        }
    }
	
    /**
     * Return the size of the output buffer required to process an input of len
     * bytes and finish with doFinal. On encryption room for the padding block is
     * included.
     *
     * @param length the length of the input.
     * @return the space required to hold the whole output.
     */
    @Override
    public int getUpdateOutputSize(
        int length)
    {
        // With 16-byte blocks and nothing held, encrypting 32 bytes needs 48 and 20 bytes need 32,
        // while decrypting 32 needs 32. SecretStore sizes its output arrays with this.
        int total = length + bufOffset;
        int leftOver = total % buffer.length;
        return leftOver == 0 ? (forEncryption ? total + buffer.length : total) : total - leftOver + buffer.length;
    }
}
