package cdev.dir;

/** Indicates that a directory lookup has failed because a 
 *  requested piece of information does not exist.
 */
public class DataNotFoundException extends Exception {
	/** Creates an exception with default message.
	 */
	public DataNotFoundException()
		{ }

	/** Creates an exception with specified message.
	 *	@param msg	detail message
	 */
	public DataNotFoundException(String msg)
		{ super(msg); }
}
