package EldaVan;

/**
 * <p>Description: <br>
 * A DataReceiver is used to process dataset or set-of-records deliveries.
 * </p>
 */

public interface DataReceiver
{
    /**
     * Lines and records carry a channel id. Raw bytes arrive without one.
     */
    public void onLine(int chid, String line);
    public void onBytes(byte[] data);
    public void onRecord(int chid, String fieldName,  int nullMask, 
                      String src, String srcKey, 
                       String time, int cp);

}
