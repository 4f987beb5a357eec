package cdev;

import cdev.clip.ClipIOService;
import cdev.dir.DirectoryService;
import cdev.io.IOService;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the services that devices use, as the system properties name them.
 */
public class Config {

    private static final Map<String, IOService> ioServices = new HashMap<String, IOService>();

    /**
     * One connected ClipIOService per host and port, shared by the devices; the host is the
     * system property cdev.io.host (default localhost), the port cdev.io.port. A failed
     * connection is not kept, so the next call tries again.
     */
    static synchronized IOService getIOService(Device device) throws Exception {
        String host = System.getProperty("cdev.io.host", "localhost");
        int port = Integer.parseInt(System.getProperty("cdev.io.port"));
        String key = host + ":" + port;
        IOService service = ioServices.get(key);
        if (service == null) {
            service = new ClipIOService();
            service.connect(host, port);
            ioServices.put(key, service);
        }
        return service;
    }

    /**
     * @return the DirectoryService of the class named by the system property cdev.dir.service,
     *     got through its static getService(), or null where the property is unset
     */
    public static DirectoryService getDirectoryService() throws Exception {
        String className = System.getProperty("cdev.dir.service");
        if (className == null) {
            return null;
        }
        return (DirectoryService)Class.forName(className).getMethod("getService").invoke(null);
    }
}
