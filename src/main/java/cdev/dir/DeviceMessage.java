package cdev.dir;

/**
 *	A Control System message.
 */
public interface DeviceMessage extends DirectoryItem {
	/**
     *	Gets category name for this device message.
	 *	This is a string that appears in major containment context
	 *	for the message.
	 *	For example, a "warning" message category may be named "WARN".
	 *	@return		category name
     */
    public String getCategory();

	/**
     *	Gets label for this device message.
	 *	This is a minor containment context for the message, which identifies
	 *	the originator of the message.
	 *	@return		label
     */
    public String getLabel();

	/**
     *	Gets containment level of this device message. 
	 *	@return		containment level
     */
    public int getLevel();

	/**
     *	Gets a numeric code of this device message, as returned in the
	 *	device reply packet.
	 * 	@return		message number
     */
    public int getNumber();

	/**
     *	Gets long info string for this device message.
	 *	The information may be very long and completely describe
	 *	a device error onset and any potential causes.
	 *	If no long message exists, NoSuchDataException is thrown.
	 *	@return		long info for device message
     */
    public String getLongMessage()
	    throws NoSuchDataException;

	/**
     *	Gets short text message for this device message.
	 *	@return		short info for device message
     */
    public String getShortMessage();

	/**
     *	Checks if a long info string exists for this device message.
	 *	@return		<code>true</code> if long message exists
     */
    public boolean isLongMessage();
}
