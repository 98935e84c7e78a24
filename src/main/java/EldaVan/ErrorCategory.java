package EldaVan;

/**
 * The part of the program an error comes from.
 */
public enum ErrorCategory
{
	RSB, CORE, DATA_SOURCE, SQL, STMT, TCP, TLS, OAUTH, HTTP, STORAGE
}
