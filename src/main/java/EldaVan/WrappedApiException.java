/*
 * Wraps a throwable in a RuntimeException and copies its message, so the wrapper reports the same
 * text; a null cause leaves the message null.
 */
package EldaVan;

/**
 * Unchecked wrapper that carries another error through callers that declare none.
 */
public class WrappedApiException extends RuntimeException
{
	public WrappedApiException(Throwable cause)
	{
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
