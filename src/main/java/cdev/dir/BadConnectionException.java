package cdev.dir;

/** Indicates that a directory lookup has failed due to a
 *  connection error.
 */
public class BadConnectionException extends DataNotFoundException {
	/** Creates an exception with default message.
	 */
	public BadConnectionException()
		{ }

	/** Creates an exception with specified message.
	 *	@param msg	detail message
	 */
	public BadConnectionException(String msg)
		{ super(msg); }
}
