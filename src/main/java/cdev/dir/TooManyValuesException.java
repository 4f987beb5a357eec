package cdev.dir;

/** Indicates that a directory lookup has failed because a piece
 *  of information that was requested is not unique.
 */
public class TooManyValuesException extends DataNotFoundException {
	/** Creates an exception with default message.
	 */
	public TooManyValuesException()
		{ }

	/** Creates an exception with specified message.
	 *	@param msg	detail message
	 */
	public TooManyValuesException(String msg)
		{ super(msg); }
}
