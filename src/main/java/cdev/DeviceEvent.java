package cdev;

import cdev.data.Data;
import cdev.data.DataEntry;

import java.util.EventObject;

/** 
 * An instance of this class represents the change in device state 
 */

public class DeviceEvent extends EventObject {

    protected Device device; 
    protected int opcode;
    protected String arg;
    protected Data data;
    protected DeviceError error;
    protected int state; 


    /**
         The constructor for the event object given the device, integer opcode, 
         property/command, data and DeviceError object.
         @param  device  a Device object for which event was issued
         @param opcode   a event code for the event. 
         @param arg  a String with the property or command of the operation.
         @param data  a Data object containing results of the operation
         @param e DeviceError object or null if there was no error
      */

   public DeviceEvent(Device device, int opcode, String arg, Data data, DeviceError e) {
        // EventObject rejects a null source, so the class object serves as the source until
        // setSource replaces it.
        super(DeviceEvent.class);

        this.device = device;
        this.opcode = opcode;
        this.arg = arg;
        this.data = data;
        this.error = e;
    }

    /**  
     * Method used to return cycle stamp, 0 if unknown
     */
    public int getCycleStamp() {
        if (data != null) {
            // Returns 0 when there is no data or no cycleStamp entry.
            DataEntry e = data.getDataEntry("cycleStamp");
            if (e != null) {
                return e.intValue();
            }
        }
        return 0;
    }

    /**  
     * Method used to return cycle type
     */
    public String getCycleType() {
        if (data != null) {
            DataEntry e = data.getDataEntry("cycleType");
            if (e != null) {
                return e.stringValue();
            }
        }
        return null;
    }
    /**  
         Used to return a Data object containing results of the operation 
         @return Data object containing results of the operation
    */
    public final Data getData() {
        return data;
    }
    /** Used to return a device object whose state is changed.
         @return device object whose state is changed*/
    public Device getDevice() {
        return device;
    }
    /**  
         Used to return the name of a device that changed state 
         @return String containing device name. 
    */

    public String getDeviceName() {
        if (device != null) {
            return device.getName();
        } else {
            return null;
        }
    }
    /**  
         Used to return the name list of a device that changed state 
         @return String containing device name or names ( if device is
         array ). 
    */

    public String[] getDeviceNames() {
        if (device != null) {
            if (device instanceof DeviceArray) {
                // Stays null when the array's names cannot be resolved.
                String names[] = null;
                try {
                    names = ((DeviceArray)device).getNames();
                } catch (Exception e ) {
                    ; // already null
                }
                return names; 
            } else {
                String[] names = new String[1];
                names[0] = device.getName();
                return names;
            }
        } else {
            return null;
        }
    }


    /**  
         Used to report synchronous or asynchronous error during communication 
         with device. Method may return null if there was no error 
         @return DeviceError contatining reason if an error happen.
    */
    public final DeviceError getError() {
        return error;
    }
    /** Used to return message associated with the DeviceEvent object,
        message set by one of the send() methods
        @return String  Returns the message for the send operation, return null 
                            for all other opcodes.
     */
    public String getMessage() {
        // For send the arg is the command text. getProperty returns null in exactly the same case.
        if (opcode == DeviceTransaction.SEND) {
            return arg; 
        } else {
            return null;
        }
    }
    /**
         Used to return integer that identifies  type of change  
         @return operationType integer for event
    */
    public final int getOpcode() {
        return opcode;
    }
    /* 
         Used to return  a String property that identifies 
            the device property of the operation.
         @return String containing name of a property or null if this is a send operation
    */
    public String getProperty() {
        if (opcode == DeviceTransaction.SEND) {
            return null;
        }
        return arg; 
    }
    /**  
         Method used to return DataEntry containing value as main payload  
         @return DataEntry  generic payload carrying entry 
    */
    public DataEntry getValue() {
        // Returns null when there is no data, like getCycleType.
        return data != null ? data.getDataEntry("value") : null;
    }
    /**
         Checks if communication operation has completed 
         @return true if communication operation has completed for that event
    */
    public final boolean isComplete() {
        return state == DeviceTransaction.COMPLETE;
    }
    /** 
     * Returns a String representing DeviceEvent object fields.  
     * Used for debugging only.
     * @return String of the parameters of the object for debugging.
          Three values are separated by ,:  deviceName,opcode,property
     */
    protected String paramString() {
        // With a null device the name shows as "null".
        StringBuffer sb = new StringBuffer(String.valueOf(getDeviceName()));
        switch(opcode) {
            case DeviceTransaction.GET: sb.append(",get"); break;
            case DeviceTransaction.SET: sb.append(",set"); break;
            case DeviceTransaction.MONITORON: sb.append(",monitorOn"); break;
            case DeviceTransaction.MONITOROFF: sb.append(",monitorOff"); break;
            case DeviceTransaction.SEND: sb.append(",send"); break;
            case DeviceTransaction.GETREFERENCE: sb.append(",getReference"); break;
            case DeviceTransaction.SETREFERENCE: sb.append(",setReference"); break;
            default:    sb.append(",unknown opcode ").append(opcode); break;
        }
        sb.append(",").append(arg);
        return sb.toString();
    }
    /**
         Make the content of EventObject source settable
         @param source Object set object field source to source parameter
    */
    
    public void setSource(Object source) {
        // Writes EventObject's protected source field, which the constructor set to the class
        // object.
        this.source = source;
    }
    
    /** 
     * Returns a String representing DeviceEvent object   
     * Used for debugging only.
     * @return String of the DeviceEvent object.
          The string is format is className[paramString]
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(getClass().getName());
        sb.append("[").append(paramString()).append("]");
        return sb.toString();
    }
}
