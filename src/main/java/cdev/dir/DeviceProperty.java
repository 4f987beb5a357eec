package cdev.dir;

/**
 *	A property of a device class and its characteristics.
 */
public interface DeviceProperty extends DirectoryItem {
	/**
     *	Gets a characteristic of this property: a constant, as a
	 *	cdev.data.DataEntry, or another property that holds it, as a
	 *	DeviceProperty.
	 *	@param name		characteristic name
	 *	@return		DataEntry or DeviceProperty
     */
    public Object getCharacteristicValue(String name)
	    throws NoSuchDataException;

	/**
     *	Checks if requests for this property must name a cycle type.
	 *	@return		<code>true</code> if the property needs a cycle type
     */
    public boolean needCycleType();
}
