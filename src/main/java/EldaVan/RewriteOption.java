/*
 * Names the alias-replacement rewrites; RewriteOptions keeps a set of these to switch each one on
 * or off.
 */
package EldaVan;

/**
 * A rewrite SqlParser.rewrite can apply: replacing the aliases of the select list that GROUP BY,
 * ORDER BY or HAVING use by the items they name.
 */
public enum RewriteOption
{
	ReplaceAliasInGroupBy, ReplaceAliasInOrderBy, ReplaceAliasInHaving
}
