package cdev;

import cdev.dir.DataNotFoundException;
import cdev.dir.DeviceClass;
import cdev.dir.DeviceData;
import cdev.dir.DeviceList;
import cdev.dir.DirectoryService;

import java.io.IOException;

  /** 
   * This class represents an array of devices
   */
public class DeviceArray  extends Device {

   /**
    * The number of components, from the names or the directory list. Every loop below runs to
    * size, not to the length of the fetched array.
    */
   private int size;
    private DeviceList deviceList; 
    private DeviceData[] deviceDataArray; 
    private String[] compNames;
    private Device[] components;

    /** 
        Create a DeviceArray object representing array of named devices 
        @param aName String that uniquely identifies an array of device 
        @exception cdev.dir.DataNotFoundException 
        @exception java.io.IOException 
    */
    public DeviceArray(String aName) throws DataNotFoundException, IOException {
        this(aName, (ControlSystem) null);
    }

    /** 
        Create a DeviceArray object representing array of named devices 
        within ControlSystem parent
        @param name String that uniquely identifies an array of devices 
        @exception cdev.dir.DataNotFoundException is thrown if the directory service
             can't be obtained
        @exception java.io.IOException 
    */
    public DeviceArray(String name, ControlSystem parent) throws DataNotFoundException, IOException {
        // The array name goes to Device as well, so getName() returns the array's name.
        super(name, parent); 
        DirectoryService s;
        try {
           s = Config.getDirectoryService();
        } catch (Exception e) {
           throw new DataNotFoundException("Cannot find the list " + name + ": " + e);
        }   
        // The named list is kept and resolved to device data only when first needed.
        deviceList = s.getDeviceListByName(name);    
        size = deviceList.getDeviceCount();
    }
    /** 
        Create a DeviceArray object representing array of named devices 
        @param name String 
        @param devNames String array with names of devices that would be 
             send commands to( in the same order ).
             Array must only contain names with the same DeviceClass
        @exception cdev.dir.DataNotFoundException 
        @exception java.io.IOException 
    */
    public DeviceArray(String name, String[] devNames) throws DataNotFoundException, IOException {
        this(name, devNames, null);
    }
    /** 
        Create a DeviceArray object representing array of named devices 
        within ControlSystem parent
        @param name String that uniquely identifies an array of devices 
        @param devNames String array with names of devices that would be  
             send commands to( in the same order ). If this array contain devices 
             with different DeviceClasses getDeviceClass would fail
        @exception cdev.dir.DataNotFoundException 
        @exception java.io.IOException 
        @exception IllegalArgumentException this is rised when array size is zero
    */
    public DeviceArray(String name, String[] devNames, ControlSystem parent) throws DataNotFoundException, IOException {
        super(name, parent);
        // Runs after super(), so the parent constructor has finished by the time an empty array is
        // rejected. A null devNames fails here with NullPointerException.
        if (devNames.length == 0) {
            throw new IllegalArgumentException(name + " empty array of device names");
        }
        size = devNames.length;
        // The caller's array is kept, not copied, and getNames() returns that same array.
        compNames = devNames;
    }
    /** 
      Method return DeviceClass for this device 
      @return DeviceClass shared by all components 
      @exception cdev.dir.DataNotFoundException if type of device isn't the same for 
                   all elements of the array 
    */
    public DeviceClass getDeviceClass() throws DataNotFoundException {
        // All components are compared with equals against the first one's class. The first
        // mismatch is reported as DataNotFoundException naming both classes.
        DeviceData dd[] = getDeviceDatas();
        DeviceClass dc = dd[0].getDeviceClass();
        for (int i=1;i<size; i++) {
             if (!dc.equals(dd[i].getDeviceClass())) {   
                 throw new DataNotFoundException(getName() + " components of different classes: " + dc.getName() + " and " + dd[i].getDeviceClass().getName());
             }
        }
        return dc;
    }
    /**
          Method return array of DeviceData objects for this array; 
      @return array with DeviceData of the components 
      @exception cdev.dir.DataNotFoundException 
    */
    public DeviceData[] getDeviceDatas()throws DataNotFoundException {
        // The first result is cached for the object's life. A directory list takes precedence over
        // explicit names.
        if (deviceDataArray != null) return deviceDataArray; 
        if (deviceList != null) {
            deviceDataArray = deviceList.getDeviceData(); 
            return deviceDataArray;
        }
        if (compNames != null) {
             DirectoryService s;
             try {
                s = Config.getDirectoryService();
             } catch (Exception e) {
                 throw new DataNotFoundException("Cannot get the components's DeviceData of " + getName() + ": " + e);
             }   
             // Each name is looked up on its own, in the given order, so index i matches
             // compNames[i]. The array is kept only once every lookup has succeeded.
             DeviceData[] dd = new DeviceData[size];
             for(int i=0; i<size; i++) {   
                 dd[i] = s.getDeviceData(compNames[i]);
             }
             deviceDataArray = dd;
             return deviceDataArray;
         }
        throw new DataNotFoundException("Cannot find DeviceData for components of " + getName());
    }
    /**
          Method returns array of devices that composes this array 
      @return array of component devices 
      @exception cdev.dir.DataNotFoundException gives access to DeviceData by name  
                 fails, or DeviceData does not exist for at least one component 
      @exception java.io.IOException for components initialization
    */
    public final Device[] getDevices() throws DataNotFoundException,IOException {
        // Components are built once, with the array's control system and the same DeviceContext
        // object the array holds at that moment. A later setContext on the array does not reach
        // existing components. They are kept only once all of them are built.
        if(components == null) {
            Device[] devs = new Device[size];
            ControlSystem parent = getControlSystem();
            DeviceData[] dd = getDeviceDatas();
            for(int i=0; i<size; i++) {
                Device newDev = new Device(dd[i].getName(), parent);
                newDev.setContext(getContext());
                devs[i] = newDev;
            }
            components = devs;
        }
        return components;
    }
    /**
          Method returns array of device names that composes this array 
      @return array with names of devices 
      @exception cdev.dir.DataNotFoundException gives access to DeviceData by name  
                 fails, or DeviceData does not exist for at least one component 
    */
    public String[] getNames() throws DataNotFoundException{
        // Names come from the directory only when none were passed in.
        if(compNames == null) {
             DeviceData[] dd = getDeviceDatas();
             compNames = new String[size];
             for(int i=0; i<size; i++) {
                 compNames[i] = dd[i].getName();
             }
        }
        return compNames;
    }

    /**
    * Application make this call when it needs to know if context would
    * have to include part called cycleType 
    * @return true if any component device requires cycleType
    */
    public boolean needCycleType() throws DataNotFoundException {
         // True as soon as any component needs cycleType, e.g. one out of three is enough.
         DeviceData[] dd = getDeviceDatas();
         for (int i=0;i<size; i++) {
              if (dd[i].needCycleType()) {
                 return true;
              } 
        }   
        return false;
    }
    /** 
        size of this array object 
        @return int number of devices in this collection
    */
    public final int size() {
        return size;
    }
}
