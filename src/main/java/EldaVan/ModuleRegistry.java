/*
 * Collects system modules by name in registration order. createTables lets each module add its
 * tables to the database and their names to a shared list, which it returns.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The system modules of a remoting provider, by name; together they give the tables of a system
 * database.
 */
public class ModuleRegistry
{
	/**
	 * LinkedHashMap keeps registration order; registering a name again replaces the module but
	 * keeps its first position.
	 */
	private final Map<String, SystemModule> modules = new LinkedHashMap<String, SystemModule>();

	public synchronized void register(String name, SystemModule module)
	{
		modules.put(name, module);
	}

	/**
	 * Registers a module under its class name.
	 */
	public void register(SystemModule module)
	{
		// Two modules with the same simple class name replace each other.
		register(module.getClass().getSimpleName(), module);
	}

	/**
	 * The names of the tables the modules give the database.
	 */
	public synchronized List<String> createTables(Database database) throws Exception
	{
		List<String> tables = new ArrayList<String>();
		for (SystemModule module : modules.values())
		{
			module.addTables(database, tables);
		}
		return tables;
	}
}
