package cdev;

/** 
 * 
 * Interface describes an array of DeviceError objects
*/
public interface DeviceErrorArray {
    /**
     * Errors collected for a group of devices; size() reports how many.
     */
    public DeviceError[] getErrors();
    int size();
}
