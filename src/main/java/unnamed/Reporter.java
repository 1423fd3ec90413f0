/*
 * Declares a callback that reports a name and value pair through an Output.
 */
package unnamed;

public interface Reporter
{
    void report(final Output output, final String name, final String value, final Object context);
}
