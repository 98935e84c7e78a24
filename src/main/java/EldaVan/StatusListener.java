/*
 * Declares a single callback that receives a status number and text.
 */
package EldaVan;

public interface StatusListener
{
  public void onStatus(int number, String text);
}
