/*
 * Loads the data file once, on the first getService call, and keeps that instance for all later
 * calls; a failed load throws BadConnectionException and caches nothing, so the next call tries
 * again. Lookups read keys of the form device.NAME, list.NAME and class.NAME, where list and class
 * entries hold names separated by single spaces. getDeviceProperty goes from the device to its
 * cached class and then to a new FileProperty. Each characteristic value of that property is read
 * again on every call from class.CLASS.PROPERTY.CHARACTERISTIC. A value with a leading @ resolves
 * to another property of the same class, and any other text is handed to ControlServer.entry.
 */
package cdev.stub;

import cdev.dir.BadConnectionException;
import cdev.dir.BadQueryException;
import cdev.dir.BitPatternDefinition;
import cdev.dir.DeviceClass;
import cdev.dir.DeviceData;
import cdev.dir.DeviceList;
import cdev.dir.DeviceMessage;
import cdev.dir.DeviceProperty;
import cdev.dir.DirectoryItem;
import cdev.dir.DirectoryService;
import cdev.dir.NoSuchDataException;
import cdev.dir.TooManyValuesException;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A stand-in directory service, reading the stand-in server's data file (the system property
 * cdev.dir.file, default stubs/devices.properties): devices, classes (one shared object each),
 * properties with their characteristics and cycle-type flags, and device lists. Choose it with
 * -Dcdev.dir.service=cdev.stub.FileDirService. Members that nothing calls throw
 * NoSuchDataException("not implemented"), or UnsupportedOperationException where they declare none.
 */
public class FileDirService extends DirectoryService {

    private static FileDirService service;
    private final Properties file = new Properties();
    private final Map<String, FileClass> classes = new HashMap<>();

    public static synchronized DirectoryService getService() throws BadConnectionException {
        if (service == null) {
            FileDirService s = new FileDirService();
            try (Reader r = new FileReader(System.getProperty("cdev.dir.file", "stubs/devices.properties"))) {
                s.file.load(r);
            } catch (IOException e) {
                throw new BadConnectionException(e.toString());
            }
            service = s;
        }
        return service;
    }

    public DeviceData getDeviceData(String name) throws NoSuchDataException {
        String className = file.getProperty("device." + name);
        if (className == null) {
            throw new NoSuchDataException("unknown device " + name);
        }
        return new FileDevice(name, getDeviceClass(className));
    }

    public DeviceList getDeviceListByName(String name) throws NoSuchDataException {
        String list = file.getProperty("list." + name);
        if (list == null) {
            throw new NoSuchDataException("unknown list " + name);
        }
        String[] names = list.split(" ");
        DeviceData[] devices = new DeviceData[names.length];
        for (int i = 0; i < names.length; i++) {
            devices[i] = getDeviceData(names[i]);
        }
        return new FileList(name, devices);
    }

    public synchronized DeviceClass getDeviceClass(String name) throws NoSuchDataException {
        FileClass c = classes.get(name);
        if (c == null) {
            String properties = file.getProperty("class." + name);
            if (properties == null) {
                throw new NoSuchDataException("unknown class " + name);
            }
            c = new FileClass(name, properties.split(" "));
            classes.put(name, c);
        }
        return c;
    }

    public DeviceProperty getDeviceProperty(String deviceName, String propertyName)
            throws BadConnectionException, NoSuchDataException, TooManyValuesException {
        return getDeviceData(deviceName).getDeviceClass().getDeviceProperty(propertyName);
    }

    private static NoSuchDataException notImplemented() {
        return new NoSuchDataException("not implemented");
    }

    public BitPatternDefinition getBitPatternDefinition(String className) throws NoSuchDataException {
        throw notImplemented();
    }

    public DeviceProperty getCommonProperty(String attribute, String[] devices) throws NoSuchDataException {
        throw notImplemented();
    }

    public String[] getDeviceClassNames() throws NoSuchDataException {
        throw notImplemented();
    }

    public String[] getDeviceClassNames(String className) throws NoSuchDataException {
        throw notImplemented();
    }

    public DeviceList getDeviceListByQuery(String query) throws NoSuchDataException {
        throw notImplemented();
    }

    public String[] getDeviceListNames() throws NoSuchDataException {
        throw notImplemented();
    }

    public String[] getDeviceListNames(String pattern) throws NoSuchDataException {
        throw notImplemented();
    }

    public DeviceMessage getDeviceMessage(int level, int number, String label) throws NoSuchDataException {
        throw notImplemented();
    }

    public String[] getDeviceNames(String query) throws NoSuchDataException {
        throw notImplemented();
    }

    public int getSymbolValue(String className, String symbolName) throws NoSuchDataException {
        throw notImplemented();
    }

    /** What every item of this directory shares: a name and a one-line description. */
    private abstract static class Item implements DirectoryItem {
        final String name;

        Item(String name) {
            this.name = name;
        }

        public String getDescription() {
            return getClass().getSimpleName() + " " + name;
        }

        public int getInfoLines() {
            return 1;
        }

        public int getInfoWidth() {
            return 40;
        }

        public String getInfo(boolean diversity) {
            return getDescription();
        }

        public String getName() {
            return name;
        }

        public String getServiceName() {
            return "stand-in file directory";
        }

        public String toString() {
            return name;
        }
    }

    private class FileClass extends Item implements DeviceClass {
        private final String[] properties;

        FileClass(String name, String[] properties) {
            super(name);
            this.properties = properties;
        }

        public DeviceProperty getDeviceProperty(String property) throws NoSuchDataException {
            if (!Arrays.asList(properties).contains(property)) {
                throw new NoSuchDataException("unknown property " + property + " of class " + name);
            }
            return new FileProperty(property, this);
        }

        public String[] getPropertyNames() {
            return properties;
        }
    }

    private class FileProperty extends Item implements DeviceProperty {
        private final FileClass deviceClass;

        FileProperty(String name, FileClass deviceClass) {
            super(name);
            this.deviceClass = deviceClass;
        }

        /** @return the constant, or the property that "@PROPERTY" names */
        public Object getCharacteristicValue(String characteristic) throws NoSuchDataException {
            String value = file.getProperty("class." + deviceClass.name + "." + name + "." + characteristic);
            if (value == null) {
                throw new NoSuchDataException("no characteristic " + characteristic + " of " + name);
            }
            if (value.startsWith("@")) {
                return deviceClass.getDeviceProperty(value.substring(1));
            }
            return ControlServer.entry(characteristic, value);
        }

        public boolean needCycleType() {
            return "yes".equals(file.getProperty("class." + deviceClass.name + "." + name + ".cycleType"));
        }
    }

    private class FileDevice extends Item implements DeviceData {
        private final DeviceClass deviceClass;

        FileDevice(String name, DeviceClass deviceClass) {
            super(name);
            this.deviceClass = deviceClass;
        }

        public DeviceClass getDeviceClass() {
            return deviceClass;
        }

        public boolean needCycleType() {
            return "yes".equals(file.getProperty("cycleType." + name));
        }
    }

    private static class FileList extends Item implements DeviceList {
        private final DeviceData[] devices;

        FileList(String name, DeviceData[] devices) {
            super(name);
            this.devices = devices;
        }

        public DeviceData[] getDeviceData() {
            return devices;
        }

        public int getDeviceCount() {
            return devices.length;
        }

        public String[] getDeviceNames() {
            throw new UnsupportedOperationException("not implemented");
        }

        public String[] getClassNames() {
            throw new UnsupportedOperationException("not implemented");
        }

        public int getGroupCount() {
            throw new UnsupportedOperationException("not implemented");
        }

        public String[] getClassNames(int groupNo) throws BadQueryException {
            throw new BadQueryException("not implemented");
        }

        public int getDeviceCount(int groupNo) throws BadQueryException {
            throw new BadQueryException("not implemented");
        }

        public DeviceData[] getDeviceData(int groupNo) throws BadQueryException {
            throw new BadQueryException("not implemented");
        }

        public String[] getDeviceNames(int groupNo) throws BadQueryException {
            throw new BadQueryException("not implemented");
        }
    }
}
