/*
 * Callback contract that JsonReader.flush drives in document order: structure start, then nested
 * element start, text and end, then structure end, or onError on failure.
 */
package EldaVan;

/**
 * Receives the events of a JsonReader: the start and end of the document, of each element (an
 * object member by its name, an array item with the empty name, the root as "json"), the text of
 * each value, and errors.
 */
public interface JsonListener
{
	void onStructureStart();

	void onStructureEnd();

	void onElementStart(String name);

	void onElementEnd(String name);

	void onText(String text);

	void onError(int position, String message);

	/**
	 * JsonReader calls this with a member's name just before that member's onElementStart.
	 */
	void onKey(String key);

	void onComment(String comment);
}
