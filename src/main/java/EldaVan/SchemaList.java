/*
 * Holder whose public, mutable list callers fill with SchemaEntry items directly.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * The schemas a metadata result lists rows for.
 */
public class SchemaList
{
	public final List<SchemaEntry> items = new ArrayList<SchemaEntry>();
}
