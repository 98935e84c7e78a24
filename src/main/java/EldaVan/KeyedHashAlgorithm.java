package EldaVan;

/**
 * A keyed hash (MAC) algorithm of a cryptographic service provider.
 */
public interface KeyedHashAlgorithm
{
}
