package cdev.dir;

/**
 *	A list of Controls System devices designated by name or pattern.
 */
public interface DeviceList extends DirectoryItem {
	/**
     *	Gets a list of class names which devices in the list belong to.
	 *	@return		array of class names
     */
    public String[] getClassNames();

	/**
     *	Gets a list of class names which devices in the list belong to,
	 *	excluding objects belonging to specific group.
	 *	The group membership is denoted by zero-based numerial group 
	 *	identifier specified as the argument.
	 *	@param 	groupNo		index of excluded group membership
	 *	@return		array of class names
     */
    public String[] getClassNames(int groupNo) 
	    throws BadQueryException;

	/**
     *	Gets the number of devices in the device list.
	 *	@return		number of devices
     */
    public int getDeviceCount();

	/**
     *	Gets the number of devices in the device list,
	 *	excluding objects belonging to specific group.
	 *	The group membership is denoted by zero-based numeric group 
	 *	identifier specified as the argument.
	 *	@param groupNo		index of excluded group membership
	 *	@return		number of devices
     */
    public int getDeviceCount(int groupNo) 
	    throws BadQueryException;

	/**
     *	Gets all device data from the device list.
	 *	@return		array of data for all devices in the list
     */
    public DeviceData[] getDeviceData();

	/**
     *	Gets device data for individual devices in the device list.
	 *	The group membership is denoted by zero-based numerial group 
	 *	identifier specified as the argument.
	 *	@param groupNo		index of excluded group membership
	 *	@return		array of data for the devices in the list
     */
    public DeviceData[] getDeviceData(int groupNo) 
	    throws BadQueryException;

	/**
     *	Gets a list of all device names in the device list.
	 *	@return		array of device names
     */
    public String[] getDeviceNames();

	/**
     *	Gets a list of all device names in the device list 
	 *	excluding names belonging to specific group.
	 *	The group membership is denoted by zero-based numerial group 
	 *	identifier specified as the argument.
	 *	@param groupNo		index of excluded group membership
	 *	@return		array of device names
     */
    public String[] getDeviceNames(int groupNo) 
	    throws BadQueryException;

	/**
     *	Gets the number of groups in the device list.
	 *	Does not count the default group for devices not belonging to
	 * 	any specific group.
	 *	@return		number of groups
     */
    public int getGroupCount();

}
