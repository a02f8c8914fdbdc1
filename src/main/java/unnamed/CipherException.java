/*
 * Thrown by AesEngine and DefaultPadding in place of checked crypto exceptions.
 */
package unnamed;

/**
 * Unchecked: a cipher was misused or its data is corrupt.
 */
public class CipherException
    extends RuntimeException
{
    public CipherException(String message)
    {
        super(message);
    }
}
