package cdev.dir;

/**
 *	Abstract superclass for Controls System directory service.
 *	A directory service implementation must subclass from this class
 *	and override all abstract methods, which are described below.
 */
public abstract class DirectoryService {
	/**
     *	Protected constructor. 
     */
    protected DirectoryService()
		{ }

	/**
     *	Gets definition of status bit pattern for a device class.
	 *	@param className		device class name
	 *	@return					bit pattern definition object
	 *	@throws BadConnectionException		connection error has occured
	 *	@throws NoSuchDataException			no such data exists
	 *	@throws TooManyValuesException		data not unique
     */
    public abstract BitPatternDefinition getBitPatternDefinition(
		String className)
		throws BadConnectionException, NoSuchDataException, 
			TooManyValuesException;

	/**
     *	Gets device property attribute values from multiple devices.
	 *	Devices are designated by their names.
	 *	@param attribute		attribute name
	 *	@param devices			names of devices
	 *	@return					device property object
	 *	@throws BadConnectionException		connection error has occured
	 *	@throws NoSuchDataException			no such data exists
     */
    public abstract DeviceProperty getCommonProperty(
		String attribute, String[] devices)
	    throws BadConnectionException, NoSuchDataException;

	/** 
     *	Gets information for a device class.
 	 *	@param className		device class name
	 *	@return					device class object
	 *	@throws BadConnectionException		connection error has occured
	 *	@throws NoSuchDataException			no such data exists
	 *	@throws TooManyValuesException		data not unique
     */
    public abstract DeviceClass getDeviceClass(String className)
		throws BadConnectionException, NoSuchDataException, 
			TooManyValuesException;

	/**
	 *	Gets names of all device classes served by this directory service.
	 *	@return					array of class names
	 *	@throws BadConnectionException		connection error has occured
	 *	@throws NoSuchDataException			no such data exists
     */
    public abstract String[] getDeviceClassNames()
		throws BadConnectionException, NoSuchDataException;

	/**
	 *	Gets names of classes that match query pattern.
	 *	@param className		device class query pattern
	 *	@return					array of class names
	 *	@throws BadConnectionException		connection error has occured
	 *	@throws NoSuchDataException			no such data exists
	 *	@throws BadQueryException			query has syntax error
     */
    public abstract String[] getDeviceClassNames(String className)
		throws BadConnectionException, NoSuchDataException, BadQueryException;

	/**
     *	Gets data for a device specified by device name.
	 *	@param name				device name
	 *	@return					device data object
     */
    public abstract DeviceData getDeviceData(String name)
		throws BadConnectionException, NoSuchDataException, 
				TooManyValuesException;

	/**
     *	Gets a device list designated by its name.
	 * 	@param name				device list name
	 *	@return					device list object
     */
    public abstract DeviceList getDeviceListByName(String name)
	    throws BadConnectionException, NoSuchDataException, 
				TooManyValuesException;
 
	/**
     *	Gets device list object for a query.
	 *	The device list contains names of devices selected by the query.
	 *	@param query			a list of device names in groups
	 *	@return					device list object
     */
    public abstract DeviceList getDeviceListByQuery(String query)
	    throws BadConnectionException, NoSuchDataException, BadQueryException;
 
	/**
     *	Gets names of device lists served by this directory
	 *	service without specifying query.
	 *	@return		array of device list names
     */
    public abstract String[] getDeviceListNames()
	    throws BadConnectionException, NoSuchDataException;

	/**
	 *	Gets names of all device lists that match query pattern.
	 *	@param pattern		query string
	 *	@return		array of device list names
     */
    public abstract String[] getDeviceListNames(String pattern)
	    throws BadConnectionException, NoSuchDataException, BadQueryException;

	/**
     *	Gets a message object for level, number, and label provided as 
	 *	arguments.
	 *	@param level		message level (integer)
	 *	@param number		message number
	 *	@param label		message label
	 *	@return				device message object
	 *	@throws BadConnectionException		connection error has occured
	 *	@throws NoSuchDataException			no such data exists
	 *	@throws TooManyValuesException		data not unique
     */
    public abstract DeviceMessage getDeviceMessage (
		int level, int number, String label)
	    throws BadConnectionException, NoSuchDataException, 
				TooManyValuesException;

	/**
     *	Gets array of names of devices that match query.
	 *	@param query			query string
	 *	@return					array of device names
	 *	@throws BadConnectionException		connection error has occured
	 *	@throws NoSuchDataException			no such data exists
	 *	@throws BadQueryException			query has syntax error
     */
    public abstract String[] getDeviceNames(String query)
	    throws BadConnectionException, NoSuchDataException, 
				BadQueryException;

	/**
     *	Gets a property definition for a device.
	 *	@param deviceName			device name
	 *	@param propertyName			device property name
	 *	@return					device property object
     */
    public abstract DeviceProperty getDeviceProperty(
			String deviceName, String propertyName)
	    throws BadConnectionException, NoSuchDataException, 
				TooManyValuesException;

	/**
	 *	Gets an instance of a DirectoryService class.
	 *	The get directory service mechanism is specific to a particular
	 *	implementation; this base version returns <code>null</code>.
     */
	public static DirectoryService getService() 
		throws BadConnectionException
	{
		// Static methods are hidden, not overridden, so this call always returns null, even when a
		// subclass defines its own getService. Callers must name the implementing class, as in
		// GatewayDirService.getService(), and must check for null when calling through this class.
		return null;
	}

	/**
	 *	Returns value of symbol for symbolic values specific to class.
	 *	@param 	className		class to which symbol is related
	 *	@param 	symbolName		requested symbol name
	 *	@return	symbol value
	 *	@throws	NoSuchDataException		symbol not defined for the class
	 *	@throws BadConnectionException	connection error
	 *	@throws TooManyValuesException	symbol not unique
	 */

	 public abstract int getSymbolValue(String className, String symbolName)
		throws BadConnectionException, NoSuchDataException, 
				TooManyValuesException;
}
