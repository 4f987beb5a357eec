package cdev.dir;

/**
 *	An object in the Controls System directory.
 */
public interface DirectoryItem {
	/**
     *	Gets description string for a directory item.
	 *	@return		description string
     */
    public String getDescription();

	/**
     *	Gets number of information lines directory item.
	 *	@return		number of lines for this directory item
     */
    public int getInfoLines();

	/**
     *	Gets info character width for a directory item.
	 *	@return		number of characters per line for info
     */
    public int getInfoWidth();

	/**
     *	Gets brief description info string for a directory item.
	 *	@param		diversity level of description
	 *	@return		info string
     */
    public String getInfo(boolean diversity);

	/**
     *	Gets directory item's name string.
	 *	@return		item name
     */
    public String getName();

	/**
     *	Gets directory service that a directory item came from.
	 *	@return		directory service identifier
     */
    public String getServiceName();
	
	/**
     *	Gets brief description info string for a directory item.
	 *	@return		short info string
     */
    public String toString();
}
