package EldaVan;

/**
 * An asymmetric encryption algorithm of a cryptographic service provider.
 */
public interface AsymmetricAlgorithm
{
}
