package cdev;

import cdev.data.Data;
import cdev.data.DataEntry;
import cdev.dir.DataNotFoundException;
import cdev.dir.DeviceClass;
import cdev.dir.DeviceData;
import cdev.dir.DeviceProperty;
import cdev.dir.DirectoryService;
import cdev.io.IOService;

import java.io.IOException;
import java.util.StringTokenizer;

/** 
 * A representation of a hardware device. 
 * An object of this class represents a hardware device. 
 * The Device class defines control system independent methods 
 * for communicating with hardware: get, set, send, monitorOn, monitorOff
 * and their reference and characteristic variants.
 */
public class Device {

    /** Default Data object for control context */
    public static Data CONTROL_CTX = new Data();
    /** Default Data object for monitor context */
    public static Data MONITOR_CTX = new Data();
    /** Default Data object for value context */
    public static Data VALUE_CTX = new Data();
    static {
        // CONTROL_CTX alone also selects controlHigh and controlLow; the monitor and value
        // contexts stop at the warning limits. All three are public mutable statics shared by
        // every caller.
        CONTROL_CTX.insert("value", 1);
        CONTROL_CTX.insert("displayHigh", 1);
        CONTROL_CTX.insert("displayLow", 1);
        CONTROL_CTX.insert("alarmHigh", 1);
        CONTROL_CTX.insert("alarmLow", 1);
        CONTROL_CTX.insert("warningHigh", 1);
        CONTROL_CTX.insert("warningLow", 1);
        CONTROL_CTX.insert("controlHigh", 1);
        CONTROL_CTX.insert("controlLow", 1);

        MONITOR_CTX.insert("value", 1);
        MONITOR_CTX.insert("displayHigh", 1);
        MONITOR_CTX.insert("displayLow", 1);
        MONITOR_CTX.insert("alarmHigh", 1);
        MONITOR_CTX.insert("alarmLow", 1);
        MONITOR_CTX.insert("warningHigh", 1);
        MONITOR_CTX.insert("warningLow", 1);

        VALUE_CTX.insert("value", 1);
        VALUE_CTX.insert("displayHigh", 1);
        VALUE_CTX.insert("displayLow", 1);
        VALUE_CTX.insert("alarmHigh", 1);
        VALUE_CTX.insert("alarmLow", 1);
        VALUE_CTX.insert("warningHigh", 1);
        VALUE_CTX.insert("warningLow", 1);

    }
    /**
     * Directory data and the I/O service are not fetched by the constructors. They load on first
     * use and are cached here.
     */
    private ControlSystem parentSys;
    private String deviceName;
    private DeviceContext context;
    private IOService IOservice;
    private Object serviceData;
    private DeviceData deviceData;

    /** 
         Create a Device object representing a named device 
         @param name String that uniquely identifies device
         @exception java.io.IOException 
    */
    public Device(String name) throws IOException {
        // No directory or I/O lookup happens here, so an unknown name is not detected until the
        // first call that needs device data.
        deviceName = name;
        parentSys = ControlSystem.getDefault();
        context = DeviceContext.getDefault();
    }

    /** 
         Create a Device object representing a named device 
         within ControlSystem parent
         @param name String that uniquely identifies device
         @param parent ControlSystem that is parent of this object,
             the default ControlSystem is used if null
         @exception java.io.IOException 
    */
    public Device(String name, ControlSystem parent) throws IOException {
        deviceName = name;
        parentSys = parent;
        if (parentSys == null) {
            parentSys = ControlSystem.getDefault();
        }
        context = DeviceContext.getDefault();
    }

    /**
         get value of property with given name
         @param property String representing one of device properties 
         @param l DeviceListener callback listener for the this method call
         @exception java.io.IOException
         @see cdev.Device#get(String,Data)
    */
    public void get(String property, DeviceListener l) throws IOException {
        // Asynchronous form. It returns once the transaction is posted, and the result reaches the
        // listener later.
        DeviceTransaction dt =
            new DeviceTransaction(
                this,
                DeviceTransaction.GET,
                property,
                null,
                l);
        parentSys.post(dt);

    }

    /**
         get value of property with given name and wait for completion
         @param property String representing one of device properties 
         @param d Data object where new value would be stored
         @return DeviceError for the transaction or null if there was no error
         @exception java.io.IOException
         @exception IllegalArgumentException if data object is null
         @see cdev.Device#get(String,DeviceListener)
    */
    public DeviceError get(String property, Data d) throws IOException {
        // Rejected before posting, so a bad call never queues a transaction.
        if (d == null) {
            throw new IllegalArgumentException(
                "Data object parameter can't be null");
        }
        DeviceTransaction dt =
            new DeviceTransaction(
                this,
                DeviceTransaction.GET,
                property,
                null,
                d);
        parentSys.post(dt);
        // Blocks until the control system finishes the transaction, then hands back its error, or
        // null.
        return pend(dt);
    }

    /**
         get value of a characteristic of a property
         @param property String representing one of device properties 
         @param chr String representing one of device property characteristics
         @param l DeviceListener callback listener for the get method call
         @exception java.io.IOException
    */
    public void getCharacteristic(
        String property,
        String chr,
        DeviceListener l)
        throws IOException {
        // Any failure in the lookup chain is caught and reported to the listener, not thrown. This
        // includes getDeviceClass returning null when no directory service is configured.
        Object o;
        try {
            o = getDeviceClass().getDeviceProperty(property).getCharacteristicValue(
                    chr);
        } catch (Exception e) {
            // The event name joins property and characteristic, e.g. "current" and "max" give
            // "current_max".
            String ename = property.concat("_").concat(chr);
            DeviceEvent em =
                new DeviceEvent(
                    this,
                    DeviceTransaction.GET,
                    ename,
                    null,
                    null);
            // Code -1 marks a lookup failure raised here, before any I/O.
            em.error = new DeviceError(em, -1, e.getMessage());

            l.deviceChanged(em);
            return;
        }
        // A DataEntry characteristic is a constant, delivered on the caller's thread before this
        // method returns. A DeviceProperty characteristic is fetched through an ordinary
        // asynchronous get.
        if (o instanceof DataEntry) {
            Data data = new Data();
            data.addDataEntry((DataEntry)o); 
            String ename = property.concat("_").concat(chr);
            DeviceEvent em =
                new DeviceEvent(
                    this,
                    DeviceTransaction.GET,
                    ename,
                    data,
                    null);

            l.deviceChanged(em);
        } else if (o instanceof DeviceProperty) {
            get(((DeviceProperty)o).getName(), l);
        } else {
            // Unlike lookup failures, an unexpected result type is thrown to the caller, and the
            // listener is not called.
            throw new ClassCastException(
                "no valid class returned by getCharacteristicValue");
        }
    }

    /**
         get value of a characteristic of a property
         @param property String representing one of device properties 
         @param chr String representing one of device property characteristics
         @param d Data that would receive response DataEntry
         @return DeviceError for the request or null if there was no error
         @exception java.io.IOException
    */
    public DeviceError getCharacteristic(String property, String chr, Data d) throws IOException {
        // Same resolution as the listener variant, but a lookup failure comes back as the returned
        // DeviceError.
        Object o;
        try {
             o = getDeviceClass().getDeviceProperty(property).getCharacteristicValue(chr);
        } catch (Exception e) {
            String ename = property.concat("_").concat(chr);
            DeviceEvent em =
                new DeviceEvent(
                    this,
                    DeviceTransaction.GET,
                    ename,
                    null,
                    null);
            // The event exists only to carry the failed name inside the error; it is never
            // delivered.
            DeviceError err = new DeviceError(em, -1, e.getMessage());
            em.error = err;
            return err; 
        }

        if (o instanceof DataEntry) {
            // The null check runs only on this branch. The DeviceProperty branch gets the same
            // check from get(String, Data), and a lookup failure returns before d is examined.
            if (d == null) {
                throw new IllegalArgumentException(
                    "Data object parameter can't be null");
            }
            d.addDataEntry((DataEntry)o);
            return null;
        } else if (o instanceof DeviceProperty) {
            return get(((DeviceProperty)o).getName(), d);
        } else {
            throw new ClassCastException(
                "no valid class returned by getCharacteristicValue");
        }
    }

    /** 
         return context that is used by get, set, send and monitor methods
         @return DeviceContext that is in effect for this device
     */
    public DeviceContext getContext() {
        return context;
    }

    /**
         get ControlSystem object responsible for making initial 
         connections to the device
         @return ControlSystem
    */
    public ControlSystem getControlSystem() { 
        return parentSys;
    }
    /**
     * return device class object
     * @return DeviceClass for this device
     * @exception cdev.dir.DataNotFoundException is thrown if device data can't be read
         */
     public DeviceClass getDeviceClass() throws DataNotFoundException {
        // Returns null when no directory service is available, since getDeviceData then leaves
        // deviceData unset.
        if (deviceData == null) { 
             getDeviceData();
        }
        if (deviceData != null) { 
            return deviceData.getDeviceClass();
        }
        return null;
    }

    private DeviceData getDeviceData() throws DataNotFoundException {
        // The result is cached only once a lookup yields a value. A missing service leaves the
        // field null, and every later call retries.
        if (deviceData == null) {
            try {
                DirectoryService s = Config.getDirectoryService();
                if (s != null) {
                    deviceData = s.getDeviceData(deviceName);
                }
            } catch (Exception e) {
                // Any directory failure is rethrown as DataNotFoundException with the device name
                // and cause text.
                throw new DataNotFoundException(
                    "Cannot get DeviceData for " + deviceName + ": " + e);
            }
        }
        return deviceData; 
    }
    /** Get IOService. First call to this function would initialize
        IOservice for this Device object.
        @return IOService that services I/O for this device.
        @exception java.io.IOException if no suitable service is found.
    */
    IOService getIOService() throws IOException {
        // Created on first use. A failure is not cached, so the next call tries Config again.
        if (IOservice == null) {
            try {
                IOservice = Config.getIOService(this);
            } catch (Exception e) {
                throw new IOException(
                    "Cannot obtain an I/O service for " + getName() + ": " + e);
            }
        }
        return IOservice;
    }
    /** return name of this device */
    public String getName() {
        return deviceName;
    }
    /** 
         Get reference object for the device property. 
         Reference object is a handle for the purpose of monitoring and another
         access of a property. Concrete type of handle is determined by type of ControlSystem
         abstraction. This version keeps it as Object
         @param property String representing property name
         @param l DeviceListener whose deviceChanged method would be called
         with reference as a handle in Data object parameter.
     */
    public void getReference(String property, DeviceListener l)
        throws IOException {
        DeviceTransaction dt =
            new DeviceTransaction(
                this,
                DeviceTransaction.GETREFERENCE,
                property,
                null,
                l);
        parentSys.post(dt);
    }
    /** 
         Get reference object for the device property. 
         Reference object is a handle for the purpose of monitoring and another
         access of a property. Concrete type of handle is determined by type of ControlSystem
         abstraction. This version keeps it as Object
         @param property String representing property name
         @param d Data object where reference as a handle would be set.
     */
    public DeviceError getReference(String property, Data d) throws IOException {
        if (d == null) {
            throw new IllegalArgumentException(
                "Data object parameter can't be null");
        }
        DeviceTransaction dt =
            new DeviceTransaction(this, DeviceTransaction.GETREFERENCE, property, null, d);
        parentSys.post(dt);
        return pend(dt);
    }
    /** getServiceData method returns private data that might be needed
        by low level service
    */
    public Object getServiceData() {
        return serviceData;
    }
    /** 
         Turn device property monitoring in callback mode off 
         @param property String representing property name
         @param l DeviceListener that had been registered by monitorOn
         @see cdev.Device#monitorOn 
     */
    public void monitorOff(String property, DeviceListener l)
        throws IOException {
        // Monitoring is handed to the control system directly, with no DeviceTransaction and no
        // wait.
        parentSys.postMonitorOff(this, property, l);
    }
    /**
         Turn device property monitoring in callback mode on
         @param property String representing property
         @param l DeviceListener - each time device value changes
         deviceChanged method of the listener is called
         with DeviceEvent that describes the change.    
         @see cdev.Device#monitorOff 
     */
    public void monitorOn(String property, DeviceListener l) throws IOException {
        parentSys.postMonitorOn(this, property, l);
    }
    /** return true if device cycleType is on */
    public boolean needCycleType() throws DataNotFoundException {
        // Reports false when no device data can be obtained.
        if (deviceData == null) { 
             getDeviceData();
        }
        if (deviceData != null) {
            return deviceData.needCycleType();
        }
        return false; 
    }
    /** 
     * return true if device DeviceClass property cycleType is on 
     * @param property String that represent name an entry in DeviceClass 
     * @return true if device needs cycleType for this property
     */
   public boolean needCycleType(String property) throws DataNotFoundException {
       // The device-wide flag gates the per-property flag. needCycleType() is overridden in
       // DeviceArray, so for an array this asks whether any component needs it.
       if (!needCycleType()) { 
           return false;
       }
       DeviceClass deviceClass = getDeviceClass();
       if (deviceClass != null) { 
           DeviceProperty deviceProperty = deviceClass.getDeviceProperty(property);    
           return deviceProperty.needCycleType();
       }
       return false;
    }
    /* 
         wait for the end of transaction t. 
         End of transaction means that deviceChange has been called
         ( method call for async transaction ) and has finished it's
         execution 
         @param t DeviceTransaction
         @return DeviceError for the transaction t or null if there was no error
      */
    private DeviceError pend(DeviceTransaction t) throws IOException {
        // After this returns, the transaction's error field holds the final status.
        parentSys.pend(t);
        return t.error;
    }
    /** 
         Perform operation on the device that doesn't affect any property value 
         @param property String representing name of a sending command
         @param data Data object for control context
         @param cb a callback to call with results upon completion
         @exception IOException if synchronous error happens
     */
    public void send(String property, Data data, Callback cb) throws IOException {
        // Wraps the Callback so the listener-based send below does all the work, including the
        // monitorOn and monitorOff forwarding.
        CallbackAdaptor a = new CallbackAdaptor();
        a.setCallback(cb);
        send(property, data, a);
    }
    /** 
     * Perform operation on the device that doesn't affect any property value.
     * Commands "monitorOn property" and "monitorOff property" are
     * forwarded to monitorOn and monitorOff.
     * @param property String representing name of a sending command
     * @param data Data object for control context 
     * @param l  DeviceListener callback to call with results upon completion
    */
    public void send(String property, Data data, DeviceListener l)
        throws IOException {
        // The first space-separated token picks the action. An empty or all-blank command, or
        // "monitorOn" with no property after it, throws NoSuchElementException.
        StringTokenizer st = new StringTokenizer(property, " ");
        String c = st.nextToken();
        if (c.equals("monitorOn")) {
            // For monitor commands the data argument is not used.
            monitorOn(st.nextToken(), l);
        } else if (c.equals("monitorOff")) {
            monitorOff(st.nextToken(), l);
        } else {
            // The whole command string is posted with the send opcode, not only its first token.
            DeviceTransaction dt =
                new DeviceTransaction(this, DeviceTransaction.SEND, property, data, l);
            parentSys.post(dt);
        }
    }
    /** 
     * Perform operation on the device that doesn't affect any property value
     * and wait for completion
     * @param cmnd String representing name of a sending command
     * @param cdata Data object for control context 
     * @param data Data that receives information returned by the command
     * @return DeviceError for the transaction or null if there was no error
     * @exception java.io.IOException 
    */
    public DeviceError send(String cmnd, Data cdata, Data data)
        throws IOException {
        // This blocking form does not forward "monitorOn" or "monitorOff"; such strings are posted
        // as ordinary send commands.
        DeviceTransaction dt =
            new DeviceTransaction(this, DeviceTransaction.SEND, cmnd, cdata, data);
        parentSys.post(dt);
        return pend(dt);
    }
    /** 
     * Perform operation on the device that doesn't affect any property value
     * without waiting for completion
     * @param cmnd String representing name of a sending command
     * @param cdata Data object for control context 
     * @param data Data that receives information returned by the command
     * @exception java.io.IOException 
    */
    public void sendNoBlock(String cmnd, Data cdata, Data data)
        throws IOException {
        DeviceTransaction dt =
            new DeviceTransaction(
                this,
                DeviceTransaction.SEND,
                cmnd,
                cdata,
                data);
        parentSys.post(dt);
    }
    /**
         Set device property value and wait for completion. 
         @param property String representing property name
         @param value Data object with the new value 
         @return DeviceError for the transaction or null if there was no error
         @exception java.io.IOException
    */
    public DeviceError set(String property, Data value) throws IOException {
        // No listener, so the outcome is seen only through the returned error.
        DeviceTransaction dt =
            new DeviceTransaction(
                this,
                DeviceTransaction.SET,
                property,
                value,
                (DeviceListener)null);
        parentSys.post(dt);
        return pend(dt);
    }
    /**
         Set device property value. 
         @param property String representing property name
         @param value Data object with the new value 
         @param l DeviceListener callback for the set() - where property change is reported 
         @exception java.io.IOException
    */
    public void set(String property, Data value, DeviceListener l)
        throws IOException {
        DeviceTransaction dt =
            new DeviceTransaction(
                this,
                DeviceTransaction.SET,
                property,
                value,
                l);
        parentSys.post(dt);
    }
    /**
         Set context for this Device
         @param c DeviceContext, a new default-initialized context is used if null
    */
    public void setContext(DeviceContext c) {
        // A null argument gets a fresh private context, not the shared default returned by
        // DeviceContext.getDefault().
        context = c;
        if (c == null) {
            context = new DeviceContext();
        }
    }
    /**
         Set context for this Device
         @param d Data for a new DeviceContext
    */
    public void setContext(Data d) {
        // The DeviceContext constructor copies d, so later changes to d do not affect this device;
        // null yields default data.
        context = new DeviceContext(d);
    }
    /**
         Set reference object for the device property and wait for completion. 
         Reference object is a handle for the purpose of monitoring and another
         access of a property. Concrete type of handle is determined by type of ControlSystem
         abstraction. This version keeps it as Object
         @param property String representing property name
         @param ref Data holding the reference
         @return DeviceError for the transaction or null if there was no error
     */
    public DeviceError setReference(String property, Data ref)
        throws IOException {
        DeviceTransaction dt =
            new DeviceTransaction(
                this,
                DeviceTransaction.SETREFERENCE,
                property,
                ref,
                (DeviceListener)null);
        parentSys.post(dt);
        return pend(dt);
    }
    /**
         Set reference object for the device property. 
         Reference object is a handle for the purpose of monitoring and another
         access of a property. Concrete type of handle is determined by type of ControlSystem
         abstraction. This version keeps it as Object
         @param property String representing property name
         @param ref Data holding the reference
         @param l DeviceListener whose deviceChanged method would be called.
     */
    public void setReference(String property, Data ref, DeviceListener l)
            throws IOException {
        DeviceTransaction dt =
            new DeviceTransaction(
                this,
                DeviceTransaction.SETREFERENCE,
                property,
                ref,
                l);
        parentSys.post(dt);
    }
    /** setServiceData is used to set implementation specific data 
        @param d Object to set 
    */
    public void setServiceData(Object d) {
        serviceData = d;
    }
    /** This class is used to translate DeviceListener method call
        into cdev Callback execute method call.
    */
    private class CallbackAdaptor implements DeviceListener {
        /**
         * Must be set through setCallback before deviceChanged is called.
         */
        private Callback c;

        /** callback that calls execute */
        public void deviceChanged(DeviceEvent ev) {
            DeviceError err = ev.getError();
            // Status 0 means success; otherwise the DeviceError code is passed on, e.g. -1 for a
            // failed characteristic lookup.
            int stat = 0;
            if (err != null) {
                stat = err.getCode();
            }
            c.execute(stat, ev.getDevice(), ev.getMessage(), ev.getData());
        }

        public void setCallback(Callback c) {
            this.c = c;
        }
    }
}
