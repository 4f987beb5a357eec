/*
 * Runs a magnet device through a blocking set and get, then a monitor, then a send, and prints
 * each value read back along with any error passed to report. The monitor stays on while a second
 * set changes the current. The program waits on a latch for the monitor's updates before turning
 * it off.
 */
import cdev.Device;
import cdev.DeviceError;
import cdev.DeviceListener;
import cdev.data.Data;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sets a magnet's current and reads it back, monitors it while another set changes it, and sends
 * a command. Run it against the stand-in server, as the README says.
 */
public class DeviceExample {
    public static void main(String[] args) throws Exception {
        Device magnet = new Device("MAG1");
        Data value = new Data();
        value.insert("value", 12);
        report("set current", magnet.set("current", value));
        Data back = new Data();
        report("get current", magnet.get("current", back));
        System.out.println("current = " + back.getDataEntry("value").doubleValue());

        // Two counts: the update expected when the monitor starts, and the one caused by the set
        // to 15. The wait below ends after both or after five seconds, and its result is not
        // checked.
        CountDownLatch updates = new CountDownLatch(2);
        DeviceListener monitor = ev -> {
            System.out.println("monitor: current = " + ev.getValue().doubleValue());
            updates.countDown();
        };
        magnet.monitorOn("current", monitor);
        value.insert("value", 15);
        report("set current", magnet.set("current", value));
        updates.await(5, TimeUnit.SECONDS);
        magnet.monitorOff("current", monitor);

        Data command = new Data();
        command.insert("mode", "standby");
        Data reply = new Data();
        report("send reset", magnet.send("reset", command, reply));
        System.out.println("reset replied mode = " + reply.getDataEntry("mode").stringValue());
    }

    /**
     * A null DeviceError means success, so only failures print.
     */
    private static void report(String what, DeviceError error) {
        if (error != null) {
            System.out.println(what + " failed: " + error.getMessage());
        }
    }
}
