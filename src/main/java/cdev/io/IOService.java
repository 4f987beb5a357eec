package cdev.io;

import cdev.DeviceTransaction;

import java.io.IOException;

/**
 * The interface for a Controls System I/O service.
 */
public interface IOService {
	/**
	 * Cancels a queued transaction.
	 */
	public void cancel (DeviceTransaction transaction) throws IOException;

	/**
	 * Connects to a service provider.
	 */
	public void connect (String service, int port) throws Exception;

	/**
	 * Closes a connection to a service provider.
	 */
	public void disconnect ();

	/**
	 * Flushes the connector output buffers.
	 */
	public void flush () throws IOException;

	/**
	 * Gets service host name.
	 */
	 public String getHostName ();

	/**
	 * Gets service port number.
	 */
	 public int getPort ();

	 /**
	 * Checks connection status.
	 */
	public boolean isConnected ();

	/**
	 * Posts a transaction.
	 */
	public void post (DeviceTransaction transaction) throws IOException;

	/**
	 * Reconnects to the same service provider.
	 */
	public void reconnect () throws Exception;

}
