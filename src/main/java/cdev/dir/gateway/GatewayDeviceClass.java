package cdev.dir.gateway;

import cdev.Device;
import cdev.DeviceError;
import cdev.data.Data;
import cdev.dir.BadConnectionException;
import cdev.dir.DeviceClass;
import cdev.dir.DeviceProperty;
import cdev.dir.NoSuchDataException;
import cdev.dir.TooManyValuesException;

import java.io.IOException;

/** This is a proxy object for a device class
 * using only Java platform and CDEV classes.
 */
class GatewayDeviceClass implements DeviceClass {
	/**
	 * The connection is owned by the creating GatewayDirService and shared by every proxy it hands
	 * out.
	 */
	Device		directory;
	String		className;

    GatewayDeviceClass(Device directory, String className) {
		this.directory = directory;
		this.className = className;
	}

    public String getDescription()
		{ return "DeviceClass " + className; }

    /**
     * Always fails, with the property name as the message.
     */
    public DeviceProperty getDeviceProperty(String name)
	    throws NoSuchDataException, BadConnectionException, 
			TooManyValuesException { throw new NoSuchDataException(name); }

    public String getInfo(boolean diversity)
		{ return getDescription(); }

    public int getInfoLines()
		{ return 1; }

    public int getInfoWidth()
		{ return 40; }

    public String getName()
		{ return className; }

    /**
     * Returns null, not an empty array.
     */
    public String[] getPropertyListNames()
	    throws NoSuchDataException, BadConnectionException
		{ return null; }

    public String[] getPropertyNames()
	    throws NoSuchDataException, BadConnectionException
	{
		Data request = new Data();
		Data reply = new Data();

		try {
			request.insert("class", className);
			DeviceError error = directory.send("queryAttributes", 
							request, reply);
			if (error == null) {
				return reply.getDataEntry("value").stringArray();
			} else
				throw new NoSuchDataException(error.toString());
		} catch (IOException e) {
			// The NoSuchDataException thrown inside the try keeps the server's error. Any other
			// failure in the try becomes a NoSuchDataException that names it.
			throw new BadConnectionException(e.toString());
		} catch (NoSuchDataException e) {
			throw e;
		} catch (Exception e) {
			throw new NoSuchDataException(e.toString());
		}
	}

    public String[] getPropertyNames(String name)
	    throws NoSuchDataException, BadConnectionException
		{ throw new NoSuchDataException("not implemented"); }

    public String getServiceName()
		{ return "cdevDirectory (gateway)"; }

	/**
     * @return  this deviceClass name string.
     */
    public String toString()
		{ return className; }
}
