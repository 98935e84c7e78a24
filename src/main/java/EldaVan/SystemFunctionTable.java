/*
 * Function registry subclass with no members; behavior comes from FunctionRegistry.
 */
package EldaVan;

class SystemFunctionTable extends FunctionRegistry {

  
}
