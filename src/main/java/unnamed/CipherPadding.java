/*
 * Pluggable padding for the last block: addPadding fills it on encryption, and padCount tells
 * decryption how many trailing bytes to drop.
 */
package unnamed;

import java.security.SecureRandom;

public interface CipherPadding
{
    /**
     * random may be null when the padding needs none.
     */
    void init(SecureRandom random);

    /**
     * Pads the block in from inOff to its end and returns the number of bytes added.
     */
    int addPadding(byte[] in, int inOff);

    /**
     * Returns the number of pad bytes at the end of the block, or throws CipherException when the
     * padding is corrupt.
     */
    int padCount(byte[] in);
}
