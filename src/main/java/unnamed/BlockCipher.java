/*
 * The common interface of AesEngine and CbcModeCipher; it lets the CBC wrapper chain any cipher of
 * fixed block size.
 */
package unnamed;

public interface BlockCipher
{
    void init(boolean forEncryption, CipherParameters params);

    int getBlockSize();

    /**
     * Processes one block from in at inOff into out at outOff and returns the block size.
     */
    int processBlock(byte[] in, int inOff, byte[] out, int outOff);

    void reset();
}
