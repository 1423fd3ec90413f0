/*
 * Declares a callback that takes two HashedBytes values to compare.
 */
package unnamed;

public interface Comparer
{
    void compare(final HashedBytes first, final HashedBytes second);
}
