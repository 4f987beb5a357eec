package cdev;

/**
 * Takes a transaction whose reply has been read by an I/O service.
 */
public interface TransactionResponseListener {
    void handleResponse(DeviceTransaction tx);
}
