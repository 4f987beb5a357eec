package cdev.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A set of DataEntry objects keyed by int. Tag names map to keys through convertKey; one table
 * serves every Data object, so a tag has the same key everywhere.
 */
public class Data {

    private static final Map<String, Integer> keys = new HashMap<String, Integer>();
    private static final List<String> tags = new ArrayList<String>();
    private final Map<Integer, DataEntry> entries = new LinkedHashMap<Integer, DataEntry>();

    public Data() {
    }

    /** Copies the entries of d; entries are immutable, so the copy is independent of d. */
    public Data(Data d) {
        for (DataEntry e : d.getDataEntries()) {
            addDataEntry(e);
        }
    }

    /** Returns the key of a tag name, giving a new tag the next free key. */
    public static synchronized int convertKey(String tag) {
        Integer key = keys.get(tag);
        if (key == null) {
            key = tags.size();
            keys.put(tag, key);
            tags.add(tag);
        }
        return key;
    }

    /** Returns the tag name of a key made by convertKey. */
    public static synchronized String tagName(int key) {
        return tags.get(key);
    }

    public void insert(String tag, int value) {
        addDataEntry(new DataEntry(convertKey(tag), value));
    }

    public void insert(String tag, String value) {
        addDataEntry(new DataEntry(convertKey(tag), value));
    }

    /** Adds an entry, replacing the one with the same key. */
    public synchronized void addDataEntry(DataEntry e) {
        entries.put(e.getKey(), e);
    }

    public DataEntry getDataEntry(String tag) {
        return getDataEntry(convertKey(tag));
    }

    public synchronized DataEntry getDataEntry(int key) {
        return entries.get(key);
    }

    /** @return the entries, in the order they were first added */
    public synchronized DataEntry[] getDataEntries() {
        return entries.values().toArray(new DataEntry[0]);
    }
}
