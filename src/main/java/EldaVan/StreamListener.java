/*
 * Listener contract receiving text, labels and titles per step, plus raw byte data.
 */
package EldaVan;

public interface StreamListener extends BaseListener
{
    void setText(int step, String streamData);

    void setLabel(int step, String streamData);

    void setTitle(int step, String streamData);

    void setData(byte[] streamData);

    void setBytes(byte[] streamData);
}
