/*
 * A single callback contract; the combo box passes itself as the source, so one listener can serve
 * several combo boxes.
 */
package EldaVan;

/**
 * Told when the user picks an item of a combo box; the source is the combo box.
 */
public interface SelectionListener
{
	void selectionChanged(Object source);
}
