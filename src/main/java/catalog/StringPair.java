/*
 * Holds two immutable strings as one value.
 */
package catalog;

public final class StringPair
{
    public final String first;
    public final String second;


    public StringPair(String first, String second)
    {
        this.first = first;
        this.second = second;
    }
}
