package EldaVan;

/**
 * A symmetric encryption algorithm of a cryptographic service provider.
 */
public interface SymmetricAlgorithm
{
}
