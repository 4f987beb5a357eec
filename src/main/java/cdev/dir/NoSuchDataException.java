package cdev.dir;

/** Indicates that a directory lookup has failed because a
 *  requested piece of information does not exist.
 */
public class NoSuchDataException extends DataNotFoundException {
	/** Creates an exception with default message.
	 */
	public NoSuchDataException()
		{ }

	/** Creates an exception with specified message.
	 *	@param msg	detail message
	 */
	public NoSuchDataException(String msg)
		{ super(msg); }
}
