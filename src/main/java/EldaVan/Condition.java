package EldaVan;

/**
 * Expression that is true or false: comparisons, AND/OR, NOT and EXISTS.
 */
public abstract class Condition extends Expression
{
}
