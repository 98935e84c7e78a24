/*
 * Carries a numeric code with its message through ApiException; the second constructor also
 * records the cause, set with initCause after construction.
 */
package EldaVan;

/**
 * Unchecked error of the EDI translator, with a numeric code.
 */
public class EdiException extends ApiException
{
    public EdiException(int code, String message)
    {
        super(code, message);
    }

    public EdiException(Throwable cause, int code, String message)
    {
        super(code, message);
        initCause(cause);
    }
}
