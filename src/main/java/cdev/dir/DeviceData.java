package cdev.dir;

/**
 *	Directory data of one Controls System device.
 */
public interface DeviceData extends DirectoryItem {
	/**
     *	Gets the class the device belongs to.
	 *	@return		device class object
     */
    public DeviceClass getDeviceClass();

	/**
     *	Checks if requests to the device must name a cycle type.
	 *	@return		<code>true</code> if the device needs a cycle type
     */
    public boolean needCycleType();
}
