package cdev.dir.gateway;

import cdev.Device;
import cdev.DeviceError;
import cdev.data.Data;
import cdev.dir.BadConnectionException;
import cdev.dir.BadQueryException;
import cdev.dir.BitPatternDefinition;
import cdev.dir.DeviceClass;
import cdev.dir.DeviceData;
import cdev.dir.DeviceList;
import cdev.dir.DeviceMessage;
import cdev.dir.DeviceProperty;
import cdev.dir.DirectoryService;
import cdev.dir.NoSuchDataException;
import cdev.dir.TooManyValuesException;

import java.io.IOException;
import java.util.StringTokenizer;

/** This is a directory service implementation 
 * using only Java platform and CDEV classes.
 */
public class GatewayDirService extends DirectoryService {
    /**
     * Created by the first getService call and reused afterwards, so all requests share its
     * directory device.
     */
    private static GatewayDirService singleton = null;
    private Device directory;

    /**
     * Opening the "cdevDirectory" device may throw IOException, which getService wraps as
     * BadConnectionException.
     */
    protected GatewayDirService()
		throws IOException { directory = new Device("cdevDirectory"); }

    public BitPatternDefinition getBitPatternDefinition(
			String deviceListName)
	    throws BadConnectionException, NoSuchDataException, 
				TooManyValuesException
			{ throw new NoSuchDataException("not implemented"); }

    public DeviceProperty getCommonProperty(
			String propertyName, String[] deviceNames)
	    throws BadConnectionException, NoSuchDataException
			{ throw new NoSuchDataException("not implemented"); }

    public DeviceClass getDeviceClass(String className)
		throws BadConnectionException, NoSuchDataException, 
			TooManyValuesException
	{
		// No lookup is made, so any name, even an unknown class, yields a proxy. Failures show
		// only when its property names are queried.
		return new GatewayDeviceClass(directory, className);
	}

	/**
	 *	Gets class names matching class name: any class.
	 *	@return		array of class names
     */
    public String[] getDeviceClassNames()
	    throws BadConnectionException, NoSuchDataException
	{
		try {
			// An empty pattern asks for every class. The no-argument form cannot declare
			// BadQueryException, so one is reported as BadConnectionException.
			return getDeviceClassNames("");
		} catch (BadQueryException ex) {
			throw new BadConnectionException(ex.toString());
		}
	}

	public String[] getDeviceClassNames(String className)
	    throws BadConnectionException, NoSuchDataException,
			BadQueryException
	{
		Data request = new Data();
		Data reply = new Data();

		try {
			request.insert("class", className);
			DeviceError error = directory.send("queryClasses", 
							request, reply);
			if (error == null) {
				return reply.getDataEntry("value").stringArray();
			} else
				throw new NoSuchDataException(error.toString());
		} catch (IOException e) {
			throw new BadConnectionException(e.toString());
		} catch (NoSuchDataException e) {
			throw e;
		} catch (Exception e) {
			throw new NoSuchDataException(e.toString());
		}
	}

    public DeviceData getDeviceData(String deviceName)
		throws NoSuchDataException
		{ throw new NoSuchDataException(deviceName); }

    /**
	 * Gets a device list by name; not implemented by this service.
	 * @param deviceListName device list name
	 * @throws NoSuchDataException always.
     */
    public DeviceList getDeviceListByName(
			String deviceListName)
	    throws BadConnectionException, NoSuchDataException, 
				TooManyValuesException 
			{ throw new NoSuchDataException("not implemented"); }

	/**
     *	Gets deviceList data for a query; not implemented by this service.
	 *	@param query			a list of device names
     */
    public DeviceList getDeviceListByQuery(
			String query)
	    throws BadConnectionException, NoSuchDataException, 
				BadQueryException 
			{ throw new NoSuchDataException("not implemented"); }

    /**
	 * Device list names are not provided by this service.
	 * @return always <code>null</code>.
     */
    public String[] getDeviceListNames()
	    throws BadConnectionException, NoSuchDataException { return null; }

    public String[] getDeviceListNames(String deviceListName)
	    throws BadConnectionException, NoSuchDataException, 
				BadQueryException { return null; }

    public DeviceMessage getDeviceMessage(
			int level, int message, String category)
	    throws BadConnectionException, NoSuchDataException, 
				TooManyValuesException 
			{ throw new NoSuchDataException("not implemented"); }

    /**
	 *	Gets array of names of devices that match query.
	 *	@param query			query string
     */
    public String[] getDeviceNames(String query)
	    throws BadConnectionException, NoSuchDataException,
			BadQueryException
	{
		try {
			// Parsing runs inside the try. A query ending right after "class" or "device", or a
			// null query, therefore ends as NoSuchDataException naming the failure rather than
			// escaping unchecked.
			Data request = parse(query);
			Data reply = new Data();
			DeviceError error = directory.send("query", request, reply);
			if (error == null) {
				return reply.getDataEntry("value").stringArray();
			} else
				throw new NoSuchDataException(error.toString());
		} catch (IOException e) {
			throw new BadConnectionException(e.toString());
		} catch (NoSuchDataException e) {
			throw e;
		} catch (Exception e) {
			throw new NoSuchDataException(e.toString());
		}
	}

    /**
	 * Gets a piece of data corresponding to attributeName property for
	 * device designated by deviceName; not implemented by this service.
	 * @param deviceName device name.
	 * @param attributeName attribute name.
	 * @throws NoSuchDataException always.
     */
    public DeviceProperty getDeviceProperty(
			String deviceName, String attributeName)
	    throws BadConnectionException, NoSuchDataException, 
				TooManyValuesException 
			{ throw new NoSuchDataException("not implemented"); }

    
	public static DirectoryService getService()
		throws BadConnectionException
	{
		try {
			// A failed construction leaves singleton null, so the next call tries to connect
			// again.
			if (singleton == null) singleton = new GatewayDirService();
			return singleton;
		} catch (Exception e) {
			throw new BadConnectionException(e.toString());
		}
	}

	public int getSymbolValue(String className, String symbolName)
	    throws BadConnectionException, NoSuchDataException, 
				TooManyValuesException
		{ throw new NoSuchDataException("not implemented"); }

	/**
	 * Builds a request from "class=..." and "device=..." pairs in the
	 * query; a query with neither is sent as a device name.
	 */
	private Data parse (String query) {
		String className = null;
		String deviceName = null;
		Data data = new Data();
		// '=' comes back as its own token, and spaces, tabs or line breaks split the pairs:
		// "class=X device=Y" gives class "X" and device "Y".
		StringTokenizer tokenizer 
			= new StringTokenizer(query, " \t\n\r=", true);
		while (tokenizer.hasMoreElements()) {
			String next = tokenizer.nextToken();
			if (next.equals("class")) {
				// A token other than "=" after the keyword is consumed and ignored. If a keyword
				// repeats, the last value wins.
				if (tokenizer.nextToken().equals("="))
					className = tokenizer.nextToken();
			} else if (next.equals("device")) {
				if (tokenizer.nextToken().equals("="))
					deviceName = tokenizer.nextToken();
			}
		}
		// With no pair found, the whole query goes out unchanged as a device name, e.g. "X" is
		// sent as device "X".
		if (className == null && deviceName == null) {
			data.insert("device", query);
		} else {
			if (className != null) data.insert("class", className);
			if (deviceName != null) data.insert("device", deviceName);
		}
		return data;
	}
}
