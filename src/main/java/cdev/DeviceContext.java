package cdev;

import cdev.data.Data;
import cdev.data.DataEntry;

import java.util.Hashtable;
import java.util.Properties;

/** 
 * An implementation of DeviceContext class which contains optional information
 * used in communication with devices
 */
public class DeviceContext {

    private final static int HASHTABLESIZE = 20;
    /**
     * A load factor of 0.25 makes the table grow once it is a quarter full.
     */
    private final static float HASHLOAD = 0.25f;
    private static Hashtable deviceContextTable = new Hashtable(HASHTABLESIZE, HASHLOAD);
    /**
     * One counter is shared by all contexts. Each construction or effective change takes the next
     * number, so getSequenceNumber() changes whenever content may have changed.
     */
    private static int nextVersion = 1;
    Data data;
    int contextVersion;

    /** Construct new runtime context. */
    public DeviceContext() {
        data = getDefaultData(); 
        contextVersion = nextVersion++;
    }

    /** Construct new runtime context from a Data object.
     * @param d Data as context info, defaults are used if null.
     */
    public DeviceContext(Data d) {
        if (d == null) {
          data = getDefaultData(); 
        } else {
          // Copied so later changes to d leave this context unaffected.
          data = new Data(d);
        }
        contextVersion = nextVersion++;
    }

    /**
         get a copy of the Data object associated with the context
         @return Data for this context
    */
    public Data getData() {
        // Returns a copy; editing it changes neither this context nor its sequence number.
        return new Data(data);
    }

    /**
     * Each API must provide access to a default runtime context.
     * @return default runtime context.
     */
    public static DeviceContext getDefault() {
        return getDefault(getDefaultName());
    }

    /**
     * Each API must provide access to a default runtime context.
     * @return default runtime context.
     */
    public static DeviceContext getDefault(String name) {
        if (name == null) {
            name = getDefaultName();
        }
        DeviceContext context =
            (DeviceContext)deviceContextTable.get(name);
        // The first request for a name creates and registers its default, and later calls return
        // that same object.
        if (context == null) {
            context = new DeviceContext();
            deviceContextTable.put(name, context);
        }
        return context;
    }

    private Data getDefaultData() {
        Data d = new Data();
        try {
            // System properties cdev.context.cycleType and cdev.context.onChange seed the
            // defaults. Any exception reading them is ignored, leaving those entries out.
            Properties p = System.getProperties();
            String val = p.getProperty("cdev.context.cycleType");
            if (val != null) {
               d.insert("cycleType", val); 
           }
            val = p.getProperty("cdev.context.onChange");
            if (val != null) {
               d.insert("onChange", val); 
           }
        } catch ( Exception e ) {
        }
        return d;
    }

    static String getDefaultName() {
        return ControlSystem.getDefaultName();
    }

    public int getSequenceNumber() {
        return contextVersion;
    }

    /**
         set cycle type
         @param cycleType cycle type selection
     */
    public void setCycleType(String cycleType) {
        this.setStringSelection(Data.convertKey("cycleType"),cycleType);
    }

    /**
         set Data object associated with the context
         @param d Data for this context
    */
    public void setData(Data d) {
        contextVersion = nextVersion++;
        data = new Data(d);
    }

    /**
     * Set the default runtime context.
     * @param context new default runtime context.
     */
    public static void setDefault(DeviceContext context) {
        setDefault(getDefaultName(),context);
    }

    /**
     * Set the default runtime context for a name.
     * @param name name of the default context
     * @param context new default runtime context.
     */
    public static void setDefault(String name, DeviceContext context) {
        if (context == null) {
            context = new DeviceContext();
        }
        if (name == null) {
            name = getDefaultName();
        }
        // Replaces any existing default for the name. Devices already holding the old context keep
        // it.
        deviceContextTable.remove(name);
        deviceContextTable.put(name,context);
    }

    public void setReferenceKey(String refKey) {
        setStringSelection(Data.convertKey("referenceKey"), refKey); 
    }

    private void setStringSelection(int key, String stringValue) {
        DataEntry de = data.getDataEntry(key);
        // Setting an unchanged value leaves the sequence number as it is.
        if (de != null && de.stringValue().equals(stringValue)) {
            return;
        }
        data.addDataEntry(new DataEntry(key,stringValue)); 
        contextVersion = nextVersion++;
    }

    public void setTimeOut(double d) {
        int key = Data.convertKey("timeOut");
        DataEntry de = data.getDataEntry(key);
        // Exact double comparison: only an identical value skips the update.
        if (de != null && de.doubleValue() == d) {
            return;
        }
        data.addDataEntry(new DataEntry(key,d));
        contextVersion = nextVersion++;
    }

    /** Specifies device timing event. */
    public void setTimingEvent(String timingEvent) {
        setStringSelection(Data.convertKey("timingEvent"), timingEvent); 
    }
}
