package cdev;

import cdev.data.Data;

public class DeviceError extends Exception{

    protected DeviceEvent event;
    protected int code;
    protected String message;
    protected String name;
    protected String category;
    protected Data context;

    public  DeviceError(DeviceEvent event, int code, String  message) {
        // The Throwable message joins event and message text with no separator. getMessage() below
        // returns only the message argument.
        super("DeviceError: " + event + message);
        this.event = event; 
        this.code = code; 
        this.message = message; 
        // A code of -1 gives the name "Err#-1".
        name = "Err#" + code;
        category = "I/O";
    }
    /** 
         return category of exception
         @return String error category
    */
    public String getCategory() {
        return category; 
    }
    /** 
         return error code
         @return int exception code
    */
    public int getCode() {
        return code;
    }
    /**
         return Data object with all necessary info to explain communication error
         @return a Data objects that contains info that relates to exception
    */
    public Data getContext() {
        // Not assigned in this class, so null unless a subclass sets it.
        return context;
    }

    public DeviceEvent getEvent() {
        return event;
    }
    /** 
         return message
         @return String exception message
     */
    public String getMessage() {
        return message;
    }
    /**
         getName returns name of exception
         @return exception name
     */
    public String getName() {
        return name;
    }
    /** 
     * return string value of this exception in format:
     * category " error " name ": " event ", " message
     */
    public String toString() {
        return category + " error " + name + ": " + event + ", " + message; 
    }
}
