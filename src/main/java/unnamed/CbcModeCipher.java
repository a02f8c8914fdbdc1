/*
 * Wraps a block cipher in CBC: each ciphertext block is XORed into the next plaintext, and
 * decryption undoes this. chain holds the last ciphertext block and starts from iv. init fixes the
 * direction and the IV, and reset rewinds chain to the IV so a new message can start.
 */
package unnamed;

import java.util.Arrays;

/**
 * Cipher block chaining over another block cipher. An IV shorter than the block is right-aligned
 * with zeros in front (FIPS PUB 81).
 */
public class CbcModeCipher
    implements BlockCipher
{
    private final BlockCipher cipher;
    private final int blockSize;
    private final byte[] iv;
    private final byte[] chain;
    private final byte[] nextChain;
    private boolean forEncryption;

    public CbcModeCipher(BlockCipher cipher)
    {
        this.cipher = cipher;
        this.blockSize = cipher.getBlockSize();
        this.iv = new byte[blockSize];
        this.chain = new byte[blockSize];
        this.nextChain = new byte[blockSize];
    }

    public void init(boolean forEncryption, CipherParameters params)
    {
        this.forEncryption = forEncryption;
        Arrays.fill(iv, (byte)0);
        if (params instanceof ParametersWithIv)
        {
            ParametersWithIv p = (ParametersWithIv)params;
            byte[] given = p.getIv();
            // An 8-byte IV in a 16-byte block lands at positions 8 to 15 and leaves 0 to 7 zero;
            // with no ParametersWithIv the IV stays all zero.
            System.arraycopy(given, 0, iv, blockSize - given.length, given.length);
            params = p.getParameters();
        }
        reset();
        cipher.init(forEncryption, params);
    }

    public int getBlockSize()
    {
        return blockSize;
    }

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
    {
        if (forEncryption)
        {
            for (int i = 0; i < blockSize; i++)
            {
                // XORs the plaintext into chain, which then holds the block to encrypt; the
                // resulting ciphertext becomes the next chain.
                chain[i] ^= in[inOff + i];
            }
            cipher.processBlock(chain, 0, out, outOff);
            System.arraycopy(out, outOff, chain, 0, blockSize);
        }
        else
        {
            // Saves the ciphertext first: when in and out are the same array, it would be
            // overwritten before it could become the next chain.
            System.arraycopy(in, inOff, nextChain, 0, blockSize);
            cipher.processBlock(in, inOff, out, outOff);
            for (int i = 0; i < blockSize; i++)
            {
                out[outOff + i] ^= chain[i];
            }
            System.arraycopy(nextChain, 0, chain, 0, blockSize);
        }
        return blockSize;
    }

    public void reset()
    {
        System.arraycopy(iv, 0, chain, 0, blockSize);
        cipher.reset();
    }
}
