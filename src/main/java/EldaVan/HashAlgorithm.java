package EldaVan;

/**
 * A hash algorithm of a cryptographic service provider.
 */
public interface HashAlgorithm
{
}
