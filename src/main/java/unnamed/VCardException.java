package unnamed;

public final class VCardException extends Exception
{
    public VCardException(String message)
    {
        super(message);
    }

    /**
     * Keeps only the cause's message; the cause itself is not chained.
     */
    public VCardException(Throwable cause)
    {
        super(cause.getMessage());
    }
}
