package EldaVan;

import java.lang.reflect.Method;
import java.util.List;

/**
 * This class wraps a cryptographic service provider. It uses
 * reflection to avoid compile time dependencies to an imported
 * CSP provider library.
 */
class ReflectiveCryptoProvider extends CryptoProvider
{
	/** Name of CSP. */
	private String name = "";

	/** CSP instance. */
	private Object instance = null;

	/**
	 * Invokes a method on an object with parameters given in an object array.
	 * 
	 * @param obj the object of the method
	 * @param name the name of the method
	 * @param params the parameters of the method
	 * @return the result of the method
	 * @throws CryptoException
	 */
	private static Object invokeMethod(Object obj, String name, Object[] params) throws CryptoException
	{
		try
		{
			// Null params looks up a method that takes no parameters.
			Class[] paramsClass = new Class[0];

			if (params != null)
			{
				paramsClass = new Class[params.length];
				
				for (int i = 0; i < params.length; i++)
				{
					// Types come from the arguments' runtime classes, and getMethod matches
					// declared types exactly. A method declared with a supertype or primitive
					// parameter is therefore not found.
					paramsClass[i] = params[i].getClass();
				}
			}
			
			Method method = obj.getClass().getMethod(name, paramsClass);
			
			return method.invoke(obj, params);
		}
		catch (Exception ex)
		{
			// Every failure lands here, including one thrown by the invoked method itself.
			throw new CryptoException(
				"Could not call method \"" + name + "\": method does not exist.");
		}
	}

	/**
	 * Invokes a method that takes a single name string.
	 * 
	 * @param obj the object to invoke the method on
	 * @param name the name of the method
	 * @param messageName the name passed to the method
	 * @param label the name of the service
	 * @return the resulting value
	 * @throws CryptoException
	 */
	private static Object invokeWithArgument(Object obj, String name, String messageName, String label) throws CryptoException
	{
		try
		{
			// Any CryptoException is rewrapped with the service label and the requested name.
			return invokeMethod(obj, name, new Object[] { messageName });
		}
		catch (Exception ex)
		{
			throw new CryptoException(
				"Could not create instance of " + label + " \"" + messageName + "\": "
					+ ApiException.messageOf(ex));
		}
	}

	/**
	 * Creates a new instance of given class.
	 * 
	 * @param type class to create instance of
	 * @return instance of type
	 * @throws Exception
	 */
	private static Object createInstance(Class type) throws Exception
	{
		// Requires a public no-argument constructor on the loaded class.
		return type.newInstance();
	}

	/**
	 * Constructs a new CSP wrapper.
	 * 
	 * @param classpath class path name
	 * @throws Exception any exception
	 */
	public ReflectiveCryptoProvider(String classpath)
		throws Exception
	{
		// Class loading or construction failures propagate unchanged. name is set only after the
		// instance exists.
		this.instance = createInstance(Class.forName(classpath));
		this.name = classpath;
	}

	/**
	 * Returns the name of the interface.
	 * 
	 * @return the name
	 */
	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * Returns an array of all asymmetric encryption algorithms supported by the
	 * current CSP.
	 * 
	 * @return the list of supported asymmetric algorithms
	 * @throws CryptoException
	 */
	@Override
	public List getAsymmetricAlgorithms() throws CryptoException
	{
		// Null arguments select the no-parameter method on the loaded provider.
		return (List) invokeMethod(
			this.instance, "getAsymmetricAlgorithms", null);
	}

	/**
	 * Returns the asymmetric algorithm matching a given name.
	 * 
	 * @param name name of asymmetric algorithm
	 * @return the asymmetric algorithm
	 * @throws CryptoException
	 */
	@Override
	public AsymmetricAlgorithm getAsymmetricAlgorithm(String name) throws CryptoException
	{
		return (AsymmetricAlgorithm) invokeWithArgument(
			this.instance, "getAsymmetricAlgorithm", name,
			"asymmetric algorithm");
	}

	/**
	 * Returns the hash algorithm matching a given name.
	 * 
	 * @param name name of hash algorithm
	 * @return the hash algorithm
	 * @throws CryptoException
	 */
	@Override
	public HashAlgorithm getHashAlgorithm(String name) throws CryptoException
	{
		return (HashAlgorithm) invokeWithArgument(
			this.instance, "getHashAlgorithm", name, "hash algorithm");
	}

	/**
	 * Returns the keyed hash algorithm matching a given name.
	 * 
	 * @param name name of keyed hash algorithm
	 * @return the keyed hash algorithm
	 * @throws CryptoException
	 */
	@Override
	public KeyedHashAlgorithm getKeyedHashAlgorithm(String name) throws CryptoException
	{
		return (KeyedHashAlgorithm) invokeWithArgument(
			this.instance, "getKeyedHashAlgorithm", name,
			"keyed hash algorithm");
	}

	/**
	 * Returns the random number generator matching a given name.
	 * 
	 * @param name name of random number generator
	 * @return the random number generator
	 * @throws CryptoException
	 */
	@Override
	public RandomNumberGenerator getRandomGenerator(String name) throws CryptoException
	{
		// The loaded provider must expose getRandomNumberGenerator, a name that differs from this
		// method's.
		return (RandomNumberGenerator) invokeWithArgument(
			this.instance, "getRandomNumberGenerator", name,
			"random number generator");
	}

	/**
	 * Returns the symmetric algorithm matching a given name.
	 * 
	 * @param name name of symmetric algorithm
	 * @return the symmetric algorithm
	 * @throws CryptoException
	 */
	@Override
	public SymmetricAlgorithm getSymmetricAlgorithm(String name) throws CryptoException
	{
		return (SymmetricAlgorithm) invokeWithArgument(
			this.instance, "getSymmetricAlgorithm", name,
			"symmetric algorithm");
	}

}
