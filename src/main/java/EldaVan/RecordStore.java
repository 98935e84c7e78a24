/*
 * Declares reading and writing string values by key, including access by position within a key,
 * per-key counts, name and value listings, copying from another store, a boolean flag, and bulk
 * get and set as a HashMap or Vector.
 */
package EldaVan;

import java.util.HashMap;
import java.util.Vector;

/**
 * An interface to read and write named values in a store.
 */
public interface RecordStore
{
    String getValue(String key) throws ConfigException;
    String getValueAt(String key, int pos) throws ConfigException;
    int getCount(String key) throws ConfigException;
    String[] listNames();
    String[] listValues(String key);
    void setValue(String key, String value) throws ConfigException;
    void setValueAt(String key, String value, int pos) throws ConfigException;
    void removeValue(String key) throws ConfigException;
    /**
     * Takes any RecordStore, so copying can cross implementations.
     */
    void copyFrom(RecordStore other) throws ConfigException;
    void setFlag(boolean b);
    boolean isFlag();
    HashMap getMap() throws ConfigException;
    void setMap(HashMap map) throws ConfigException;
    Vector getList() throws ConfigException;
    void setList(Vector vector) throws ConfigException;
    void addValue(String s, String s2) throws ConfigException;
    void setValues(String key, Vector values) throws ConfigException;
    String getNameAt(int i) throws ConfigException;
}
