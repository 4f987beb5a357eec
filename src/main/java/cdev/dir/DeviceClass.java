package cdev.dir;

/**
 *	A class of Controls System devices and its properties.
 */
public interface DeviceClass extends DirectoryItem {
	/**
     *	Gets a property of this class by name.
	 *	@param name		property name
	 *	@return		device property object
     */
    public DeviceProperty getDeviceProperty(String name)
	    throws NoSuchDataException, BadConnectionException,
			TooManyValuesException;

	/**
     *	Gets the names of all properties of this class.
	 *	@return		array of property names
     */
    public String[] getPropertyNames()
	    throws NoSuchDataException, BadConnectionException;
}
