package EldaVan;

/**
 * Unchecked: the user stopped the archive work; passed on as it is.
 */
public class AbortedException extends RuntimeException {
}
