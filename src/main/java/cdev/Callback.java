package cdev;

import cdev.data.Data;

/**
 * Receives the result of a send: status 0 for success, else the DeviceError code.
 */
public interface Callback {
    void execute(int status, Device device, String message, Data data);
}
