/*
 * The kinds of table access a statement performs; UNPARSED marks a statement that was not parsed.
 */
package EldaVan;

/**
 * What a statement does to a table.
 */
public enum CrudAction
{
	SELECT, INSERT, UPDATE, UPSERT, DELETE, UNPARSED
}
