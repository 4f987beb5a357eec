/*
 * Tests directory lookups through GatewayDirService, which sends queryClasses, query and
 * queryAttributes to the cdevDirectory device of a ControlServer, and tests Device and
 * DeviceArray, which take classes, characteristics, cycle-type flags and device lists from
 * FileDirService. startServer runs once before all tests and loads the same data file that
 * FileDirService reads by default, so the server and the directory agree on devices and classes.
 */
package cdev;

import static org.junit.Assert.*;

import cdev.data.Data;
import cdev.dir.DataNotFoundException;
import cdev.dir.DirectoryService;
import cdev.dir.NoSuchDataException;
import cdev.dir.gateway.GatewayDirService;
import cdev.stub.ControlServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The directory jobs, against the stand-in server and the stand-in directory service. */
public class DirectoryTest {

    private static String serverPort;

    @BeforeClass
    public static void startServer() throws Exception {
        // Servers.start returns only after a connection to the new port succeeds, so no test races
        // the server's listener.
        serverPort = String.valueOf(Servers.start(p -> ControlServer.main(new String[] {"stubs/devices.properties", p})));
        // The directory service is chosen by class name through this JVM-wide property.
        System.setProperty("cdev.dir.service", "cdev.stub.FileDirService");
    }

    @Before
    public void useServer() {
        // System properties are shared by the whole JVM, so each test sets the port again rather
        // than relying on the value left by startServer.
        System.setProperty("cdev.io.port", serverPort);
    }

    @Test
    public void gatewayQueries() throws Exception {
        DirectoryService dir = GatewayDirService.getService();
        // The server returns class names sorted, and "B*" becomes the regular expression "B.*".
        assertArrayEquals(new String[] {"BPM", "Magnet"}, dir.getDeviceClassNames());
        assertArrayEquals(new String[] {"BPM"}, dir.getDeviceClassNames("B*"));
        assertArrayEquals(new String[] {"MAG1"}, dir.getDeviceNames("MAG1"));
        // A query with only a class lists every device and then keeps those of that class.
        assertArrayEquals(new String[] {"BPM1", "BPM2"}, dir.getDeviceNames("class=BPM"));
        assertArrayEquals(new String[] {"BPM2"}, dir.getDeviceNames("class=BPM device=BPM2"));
        assertArrayEquals(new String[] {"x", "y"}, dir.getDeviceClass("BPM").getPropertyNames());
    }

    @Test
    public void gatewayFailuresCarryTheServerMessage() throws Exception {
        DirectoryService dir = GatewayDirService.getService();
        NoSuchDataException e = assertThrows(NoSuchDataException.class, () -> dir.getDeviceClassNames("Nope"));
        // Only the end of the message is checked: it is the message that the server's directory
        // method builds after it finds nothing.
        assertTrue(e.getMessage(), e.getMessage().endsWith("queryClasses found nothing for class=Nope device="));
        e = assertThrows(NoSuchDataException.class, () -> dir.getDeviceNames("NOPE"));
        assertTrue(e.getMessage(), e.getMessage().endsWith("query found nothing for class= device=NOPE"));
        e = assertThrows(NoSuchDataException.class, () -> dir.getDeviceClass("Nope").getPropertyNames());
        assertTrue(e.getMessage(), e.getMessage().endsWith("queryAttributes found nothing for class=Nope device="));
    }

    @Test
    public void characteristicsInBothForms() throws Exception {
        Device mag = new Device("MAG1");
        Data d = new Data();
        // This form fills the Data passed in and returns null on success; an undefined
        // characteristic, such as voltage units, gives an error with code -1.
        assertNull(mag.getCharacteristic("current", "units", d));
        assertEquals("A", d.getDataEntry("units").stringValue());
        assertNull(mag.getCharacteristic("current", "readback", d));
        assertEquals(9.9, d.getDataEntry("value").doubleValue(), 0);
        assertEquals(-1, mag.getCharacteristic("voltage", "units", d).getCode());

        // This form delivers each answer as a DeviceEvent to the callback, and the queue collects
        // those events for the test to take in order.
        BlockingQueue<DeviceEvent> q = new LinkedBlockingQueue<>();
        mag.getCharacteristic("current", "units", q::add);
        DeviceEvent ev = DeviceIOTest.next(q);
        assertEquals("current_units", ev.getProperty());
        assertEquals("A", ev.getData().getDataEntry("units").stringValue());
        mag.getCharacteristic("current", "readback", q::add);
        assertEquals(9.9, DeviceIOTest.next(q).getValue().doubleValue(), 0);
        mag.getCharacteristic("current", "max", q::add);
        assertEquals(-1, DeviceIOTest.next(q).getError().getCode());
    }

    @Test
    public void deviceClassAndCycleTypes() throws Exception {
        Device mag = new Device("MAG1");
        assertEquals("Magnet", mag.getDeviceClass().getName());
        assertTrue(mag.needCycleType());
        assertTrue(mag.needCycleType("current"));
        assertFalse(mag.needCycleType("currentRead"));
        Device bpm = new Device("BPM1");
        assertFalse(bpm.needCycleType());
        // FileDirService keeps one class object per class name, so devices of the same class share
        // it.
        assertSame(bpm.getDeviceClass(), new Device("BPM2").getDeviceClass());
    }

    @Test
    public void arrayFromDirectoryList() throws Exception {
        // The components come from the list "arc" in the data file.
        DeviceArray arc = new DeviceArray("arc");
        assertEquals(2, arc.size());
        assertArrayEquals(new String[] {"BPM1", "BPM2"}, arc.getNames());
        Device[] parts = arc.getDevices();
        assertEquals("BPM2", parts[1].getName());
        assertSame(arc.getControlSystem(), parts[1].getControlSystem());
        assertSame(arc.getContext(), parts[1].getContext());
        assertEquals("BPM", arc.getDeviceClass().getName());
        assertFalse(arc.needCycleType());
        Data x = new Data();
        // Several components give several values, so "value" holds a String array with one entry
        // per device, in list order.
        assertNull(arc.get("x", x));
        assertArrayEquals(new String[] {"0.25", "1.5"}, x.getDataEntry("value").stringArray());
    }

    @Test
    public void arrayFromNames() throws Exception {
        DeviceArray mixed = new DeviceArray("mixed", new String[] {"BPM2", "MAG1"});
        assertEquals("MAG1", mixed.getDeviceDatas()[1].getName());
        // This is true because MAG1 needs a cycle type, even though BPM2 does not.
        assertTrue(mixed.needCycleType());
        DataNotFoundException e = assertThrows(DataNotFoundException.class, mixed::getDeviceClass);
        assertEquals("mixed components of different classes: BPM and Magnet", e.getMessage());
        DeviceArray unknown = new DeviceArray("unknown", new String[] {"BPM1", "NOPE"});
        assertThrows(NoSuchDataException.class, unknown::getDevices);
        // A second call throws again, so a failed lookup leaves no partial device array behind.
        assertThrows(NoSuchDataException.class, unknown::getDevices);

        DeviceArray bpms = new DeviceArray("bpms", new String[] {"BPM1", "BPM2"});
        // When a set carries one value for two devices, the server writes that value to each
        // device's key, so both devices then read 6.
        assertNull(bpms.set("y", DeviceIOTest.value(6)));
        Data y = new Data();
        assertNull(bpms.getDevices()[1].get("y", y));
        assertEquals(6, y.getDataEntry("value").intValue());
        assertNull(bpms.get("y", y));
        assertArrayEquals(new String[] {"6", "6"}, y.getDataEntry("value").stringArray());
    }
}
