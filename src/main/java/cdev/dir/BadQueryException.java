package cdev.dir;

/** Indicates that a directory lookup has failed due to a
 *  syntax error in the query.
 */
public class BadQueryException extends DataNotFoundException {
	/** Creates an exception with default message.
	 */
	public BadQueryException()
		{ }

	/** Creates an exception with specified message.
	 *	@param msg	detail message
	 */
	public BadQueryException(String msg)
		{ super(msg); }
}
