/*
 * Tests each Device operation against the control server started from stubs/devices.properties:
 * the blocking, no-block, listener and callback forms of get, set, send and references, plus
 * shared monitors, context attributes and server errors. The expected values are the ones that
 * server reports for each device. Each test first points cdev.io.port at that server, so Config
 * connects the devices to it.
 */
package cdev;

import static org.junit.Assert.*;

import cdev.data.Data;
import cdev.stub.ControlServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each Device I/O job through Device -> ControlSystem -> ClipIOService -> the stand-in server. */
public class DeviceIOTest {

    private static String serverPort;

    @BeforeClass
    public static void startServer() throws Exception {
        // The properties file and the port go to the server as its two arguments.
        serverPort = String.valueOf(Servers.start(p -> ControlServer.main(new String[] {"stubs/devices.properties", p})));
    }

    @Before
    public void useServer() {
        System.setProperty("cdev.io.port", serverPort);
    }

    static Data value(int v) {
        Data d = new Data();
        d.insert("value", v);
        return d;
    }

    /**
     * Fails the test where no event comes within five seconds, instead of passing null on.
     */
    static DeviceEvent next(BlockingQueue<DeviceEvent> q) throws InterruptedException {
        DeviceEvent ev = q.poll(5, TimeUnit.SECONDS);
        assertNotNull("no event", ev);
        return ev;
    }

    @Test
    public void blockingSetThenGet() throws Exception {
        Device d = new Device("BPM2");
        assertNull(d.set("y", value(7)));
        Data back = new Data();
        assertNull(d.get("y", back));
        assertEquals(7.0, back.getDataEntry("value").doubleValue(), 0);
    }

    @Test
    public void getWithListener() throws Exception {
        Device d = new Device("BPM1");
        BlockingQueue<DeviceEvent> q = new LinkedBlockingQueue<>();
        d.get("y", q::add);
        DeviceEvent ev = next(q);
        assertSame(d, ev.getDevice());
        assertEquals("y", ev.getProperty());
        assertNull(ev.getError());
        assertEquals(0.5, ev.getValue().doubleValue(), 0);
        // A DeviceEvent built with no device fixes the text form: class name, device, opcode name,
        // property.
        assertEquals("cdev.DeviceEvent[null,get,y]", new DeviceEvent(null, ev.getOpcode(), "y", null, null).toString());
    }

    @Test
    public void sendForms() throws Exception {
        Device d = new Device("BPM1");
        Data control = new Data();
        control.insert("mode", "fast");
        Data reply = new Data();
        assertNull(d.send("calibrate", control, reply));
        assertEquals("fast", reply.getDataEntry("mode").stringValue());

        Data later = new Data();
        d.sendNoBlock("calibrate", control, later);
        // sendNoBlock returns before the reply, whose entries are expected to land in later. This
        // loop polls up to 100 times at 50 ms, five seconds in all.
        for (int i = 0; i < 100 && later.getDataEntry("mode") == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("fast", later.getDataEntry("mode").stringValue());

        BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        // The callback gets status 0, the device, the message and the reply Data, joined here into
        // one string.
        d.send("calibrate", control, (status, dev, message, data) ->
            calls.add(status + " " + dev.getName() + " " + message + " " + data.getDataEntry("mode").stringValue()));
        assertEquals("0 BPM1 calibrate fast", calls.poll(5, TimeUnit.SECONDS));

        Device other = new Device("BPM2");
        BlockingQueue<DeviceEvent> q = new LinkedBlockingQueue<>();
        DeviceListener l = q::add;
        // Monitors can also be driven by send messages. The first event carries x's current value,
        // and each later set brings one more.
        other.send("monitorOn x", null, l);
        assertEquals(1.5, next(q).getValue().doubleValue(), 0);
        other.set("x", value(8));
        assertEquals(8, next(q).getValue().intValue());
        other.send("monitorOff x", null, l);
        other.set("x", value(9));
        // After monitorOff, a set must give no event within 300 ms.
        assertNull(q.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void secondMonitorJoinsFirstAndEachTurnsOff() throws Exception {
        Device d = new Device("MAG1");
        BlockingQueue<DeviceEvent> q1 = new LinkedBlockingQueue<>();
        BlockingQueue<DeviceEvent> q2 = new LinkedBlockingQueue<>();
        DeviceListener l1 = q1::add;
        DeviceListener l2 = q2::add;
        d.monitorOn("currentRead", l1);
        DeviceEvent first = next(q1);
        d.monitorOn("currentRead", l2);
        // The second listener joins the existing monitor transaction rather than starting a new
        // one, and is expected to get the very event the first listener received.
        assertSame(first, next(q2));

        d.set("currentRead", value(3));
        assertEquals(3, next(q1).getValue().intValue());
        assertEquals(3, next(q2).getValue().intValue());

        // l2 still listens, so the monitor is expected to stay on, with no MONITOROFF sent to the
        // server.
        d.monitorOff("currentRead", l1);
        d.set("currentRead", value(4));
        assertEquals(4, next(q2).getValue().intValue());
        assertNull(q1.poll(300, TimeUnit.MILLISECONDS));

        // With the last listener gone, the transaction is marked CANCELLED and a MONITOROFF with
        // its number is sent, so the set to 5 reaches no one.
        d.monitorOff("currentRead", l2);
        d.set("currentRead", value(5));
        assertNull(q2.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void referencesInBothForms() throws Exception {
        Device d = new Device("BPM1");
        Data ref = new Data();
        assertNull(d.getReference("y", ref));
        Data again = new Data();
        d.getReference("y", again);
        assertEquals(ref.getDataEntry("value").intValue(), again.getDataEntry("value").intValue());

        assertNull(d.setReference("y", value(42)));
        BlockingQueue<DeviceEvent> q = new LinkedBlockingQueue<>();
        d.getReference("y", q::add);
        assertEquals(42, next(q).getValue().intValue());
        d.setReference("y", value(43), q::add);
        assertNull(next(q).getError());
        // Reusing ref works because an entry with the same key replaces the value left by the
        // first getReference.
        assertNull(d.getReference("y", ref));
        assertEquals(43, ref.getDataEntry("value").intValue());
    }

    @Test
    public void contextSelectsAttributesAndCycleType() throws Exception {
        Device d = new Device("BPM1");
        d.setContext(Device.CONTROL_CTX);
        Data back = new Data();
        assertNull(d.get("x", back));
        assertEquals(2, back.getDataEntry("alarmHigh").intValue());
        assertEquals(4, back.getDataEntry("controlHigh").intValue());
        d.setContext(Device.MONITOR_CTX);
        // A fresh Data is needed: reply entries are added into the given Data, so a reused one
        // would still hold controlHigh from the control context.
        back = new Data();
        d.get("x", back);
        assertEquals(5, back.getDataEntry("displayHigh").intValue());
        assertNull(back.getDataEntry("controlHigh"));

        DeviceContext c = new DeviceContext();
        // The cycle type is expected to travel with the context Data sent in each request and to
        // come back on the event.
        c.setCycleType("PULSE");
        d.setContext(c);
        BlockingQueue<DeviceEvent> q = new LinkedBlockingQueue<>();
        d.get("x", q::add);
        assertEquals("PULSE", next(q).getCycleType());
    }

    @Test
    public void unknownDevicePropertyOrCommandGivesServerMessage() throws Exception {
        // A non-zero status in the reply becomes a DeviceError with that code and with the reply
        // text as its message.
        DeviceError e = new Device("NOPE").get("x", new Data());
        assertEquals(1, e.getCode());
        assertEquals("unknown device NOPE", e.getMessage());
        assertEquals("unknown property z of BPM1", new Device("BPM1").get("z", new Data()).getMessage());
        assertEquals("unknown command explode of BPM1", new Device("BPM1").send("explode", new Data(), new Data()).getMessage());
    }
}
