/*
 * Sentinel object that prints as "null" and counts as equal to both null and itself.
 */
package unnamed;

final class NullValue
{
    private NullValue(byte b)
    {
    }

    public final boolean equals(Object o)
    {
        return o == null || o == this;
    }

    public final String toString()
    {
        return "null";
    }

    NullValue()
    {
        this((byte) 0);
    }
}
