/*
 * Declares the operations to post, cancel and list device transactions, and to register or
 * unregister an IOService.
 */
package cdev;

import cdev.io.IOService;

import java.util.Enumeration;

public interface TransactionListener {

	void cancel(DeviceTransaction tx);

	Enumeration getTransactions();

	void post(DeviceTransaction tx);

	void registerIOService(IOService ioService);

	void unregisterIOService(IOService ioService);

}
