/*
 * Declares a sink that writes bytes, a string or a pair of ints to a given target.
 */
package unnamed;

public interface Output
{
    void writeBytes(final Object target, final byte[] data, final int offset, final int length);
    
    void writeString(final Object target, final String text);
    
    void writeInts(final Object target, final int first, final int second);
}
