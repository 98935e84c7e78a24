/*
 * Declares event callbacks that deliver numbers, strings, byte arrays and flag arrays to an
 * implementer. Every method returns void.
 */
package EldaVan;

public interface ResponseListener
{
  public void onNotice(int number, String text);
  public void onNamed(String text, int number, String data);
  public void onWarning(int number, String text);
  public void onError(int number, String text);
  public void onCount(String text, int number);
  public void onDetail(int number, String text, String data);
  /**
   * The three onRecord overloads share their first five parameters and differ only in what
   * follows, and an implementer must supply all three.
   */
  public void onRecord(String text, int number, String text1, int number1, String text2, int[] numbers);
  public void onRecord(String text, int number, String text1, int number1, String text2);
  public void onRecord(String text, int number, String text1, int number1, String text2, int number2, int number3);
  public void onData(byte[] bytes, String text, String text1, String text2, boolean[] booleans);
  public void onText(String text);
}
