package EldaVan;

/**
 * A random number generator of a cryptographic service provider.
 */
public interface RandomNumberGenerator
{
}
