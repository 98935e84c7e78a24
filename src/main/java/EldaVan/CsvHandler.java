/*
 * CsvParser's callback: each field found, then each row end.
 */
package EldaVan;

/**
 * Receives the fields and row ends that CsvParser finds.
 */
public interface CsvHandler
{
	public void onField(String value);

	public void onRowEnd();
}
