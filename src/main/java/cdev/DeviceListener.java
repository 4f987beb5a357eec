package cdev;

import java.util.EventListener;

/**
 * Receives the result of an asynchronous device operation, or each update of a monitor.
 */
public interface DeviceListener extends EventListener {
    void deviceChanged(DeviceEvent ev);
}
