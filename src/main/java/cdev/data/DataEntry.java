package cdev.data;

/**
 * One tagged value of a Data object: an int, a double, a String or a String array. Each accessor
 * converts the value to the type it asks for.
 */
public class DataEntry {

    private final int key;
    private final Object value;

    private DataEntry(int key, Object value) {
        this.key = key;
        this.value = value;
    }

    public DataEntry(int key, String value) {
        this(key, (Object)value);
    }

    public DataEntry(int key, double value) {
        this(key, (Object)value);
    }

    public DataEntry(int key, int value) {
        this(key, (Object)value);
    }

    public DataEntry(int key, String[] value) {
        this(key, (Object)value);
    }

    /** @return the key, as given by Data.convertKey */
    public int getKey() {
        return key;
    }

    /** @return the value as held: an Integer, a Double, a String or a String[] */
    public Object getValue() {
        return value;
    }

    /** A String array gives its elements joined by spaces. */
    public String stringValue() {
        if (value instanceof String[]) {
            return String.join(" ", (String[])value);
        }
        return String.valueOf(value);
    }

    public double doubleValue() {
        if (value instanceof Number) {
            return ((Number)value).doubleValue();
        }
        return Double.parseDouble(stringValue());
    }

    /** A double or a String is truncated, e.g. "2.7" gives 2. */
    public int intValue() {
        if (value instanceof Integer) {
            return (Integer)value;
        }
        return (int)doubleValue();
    }

    /** A single value gives an array of one String. */
    public String[] stringArray() {
        if (value instanceof String[]) {
            return (String[])value;
        }
        return new String[] {stringValue()};
    }
}
