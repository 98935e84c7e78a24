/*
 * Abstract lookup of a provider's algorithms by name, where every lookup may fail with the checked
 * CryptoException.
 */
package EldaVan;

import java.util.List;

/**
 * A cryptographic service provider: its algorithms by name.
 */
abstract class CryptoProvider
{
	public abstract String getName();

	/**
	 * Returns a raw List, so this declaration does not fix the type of its elements.
	 */
	public abstract List getAsymmetricAlgorithms() throws CryptoException;

	public abstract AsymmetricAlgorithm getAsymmetricAlgorithm(String name) throws CryptoException;

	public abstract HashAlgorithm getHashAlgorithm(String name) throws CryptoException;

	public abstract KeyedHashAlgorithm getKeyedHashAlgorithm(String name) throws CryptoException;

	public abstract RandomNumberGenerator getRandomGenerator(String name) throws CryptoException;

	public abstract SymmetricAlgorithm getSymmetricAlgorithm(String name) throws CryptoException;
}
