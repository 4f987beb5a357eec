/*
 * Tests the clip I/O path against an echo server, against no server and against a silent one, and
 * tests TransactionManager directly. Config picks the I/O service by the system property
 * cdev.io.port, so before each test that property is pointed at the echo server. Tests that need
 * another port set it themselves, and the next test's setup restores it.
 */
package cdev;

import static org.junit.Assert.*;

import cdev.clip.ClipEchoServer;
import cdev.data.Data;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Device -> ControlSystem -> ClipIOService -> ClipEchoServer, which answers each request with itself. */
public class ClipIOServiceTest {

    private static String echoPort;

    @BeforeClass
    public static void startEcho() throws Exception {
        // The port from Servers.start is kept as text because system properties hold strings.
        echoPort = String.valueOf(Servers.start(p -> ClipEchoServer.main(new String[] {p})));
    }

    @Before
    public void useEcho() {
        System.setProperty("cdev.io.port", echoPort);
    }

    private static Data control() {
        Data d = new Data();
        d.insert("mode", "standby");
        d.insert("level", 3);
        return d;
    }

    @Test
    public void blockingSendGetsItsControlDataBack() throws Exception {
        Data reply = new Data();
        // The echo returns the request's status 0, so the reader sets no error and send returns
        // null. The reply entries are the control Data that was written as the request's data.
        assertNull(new Device("PS1").send("reset", control(), reply));
        assertEquals("standby", reply.getDataEntry("mode").stringValue());
        assertEquals(3, reply.getDataEntry("level").intValue());
    }

    @Test
    public void listenerAndCallbackFormsGetTheReply() throws Exception {
        Device d = new Device("PS1");
        BlockingQueue<DeviceEvent> events = new LinkedBlockingQueue<>();
        d.send("reset", control(), events::add);
        DeviceEvent ev = events.poll(5, TimeUnit.SECONDS);
        // For a send the packet text is the message, and for a set it is the property, so the
        // echoed event carries back reset here and current below.
        assertEquals("reset", ev.getMessage());
        assertEquals("standby", ev.getData().getDataEntry("mode").stringValue());

        Data value = new Data();
        value.insert("value", 7);
        d.set("current", value, events::add);
        ev = events.poll(5, TimeUnit.SECONDS);
        assertEquals("current", ev.getProperty());
        assertEquals(7, ev.getValue().intValue());

        BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
        d.send("reset", control(), (status, dev, msg, data) -> calls.add(new Object[] {status, dev, msg, data}));
        Object[] call = calls.poll(5, TimeUnit.SECONDS);
        assertEquals(0, call[0]);
        assertSame(d, call[1]);
        assertEquals("reset", call[2]);
        assertEquals(3, ((Data)call[3]).getDataEntry("level").intValue());
    }

    @Test
    public void noServerGivesIOException() throws Exception {
        int port;
        // The port was just free and its socket is closed again, so nothing is expected to listen
        // there and connecting should fail.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("cdev.io.port", String.valueOf(port));
        try {
            new Device("PS1").send("reset", control(), new Data());
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot obtain an I/O service for PS1"));
        }
    }

    @Test
    public void contextTimeOutEndsBlockingCall() throws Exception {
        // Connections can queue on this socket, but nothing ever replies. Only the context
        // time-out can end the get: pend waits 0.3 s, drops the transaction and throws.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("cdev.io.port", String.valueOf(silent.getLocalPort()));
            Device d = new Device("PS1");
            DeviceContext c = new DeviceContext();
            c.setTimeOut(0.3);
            d.setContext(c);
            long start = System.currentTimeMillis();
            try {
                d.get("current", new Data());
                fail();
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("time-out"));
            }
            // The bound catches a wait that ignored the time-out.
            assertTrue(System.currentTimeMillis() - start < 3000);
        }
    }

    @Test
    public void resumeIOTouchesOnlyItsControlSystem() throws Exception {
        TransactionManager tm = new TransactionManager();
        ControlSystem mine = new ControlSystem();
        DeviceTransaction own = new DeviceTransaction(new Device("PS1", mine), DeviceTransaction.GET, "current", null, new Data());
        DeviceTransaction other = new DeviceTransaction(new Device("PS2", new ControlSystem()), DeviceTransaction.GET, "current", null, new Data());
        tm.add(own);
        tm.add(other);
        own.state = DeviceTransaction.COMPLETE;
        other.state = DeviceTransaction.COMPLETE;
        // Only the transaction of the control system passed in is expected to go back to PENDING.
        tm.resumeIO(mine);
        assertEquals(DeviceTransaction.PENDING, own.state);
        assertEquals(DeviceTransaction.COMPLETE, other.state);
    }

    @Test
    public void concurrentAddsTakeEachItsOwnSlot() throws Exception {
        Device d = new Device("PS1", new ControlSystem());
        for (int round = 0; round < 20; round++) {
            TransactionManager tm = new TransactionManager();
            DeviceTransaction[] txs = new DeviceTransaction[20000];
            for (int i = 0; i < txs.length; i++) {
                txs[i] = new DeviceTransaction(d, DeviceTransaction.GET, "current", null, new Data());
            }
            // This thread adds the odd indices and the main thread the even ones, so 20000 adds
            // run in two threads for 20 rounds. Every transaction must then be found by its own
            // number, with none lost.
            Thread other = new Thread(() -> { for (int i = 1; i < txs.length; i += 2) tm.add(txs[i]); });
            other.start();
            for (int i = 0; i < txs.length; i += 2) tm.add(txs[i]);
            other.join();
            for (DeviceTransaction tx : txs) {
                assertSame(tx, tm.findTransaction(tx.getTransactionNumber()));
            }
            assertEquals(txs.length, tm.getActiveCnt());
        }
    }

    @Test
    public void echoServerClosesOnNegativeLength() throws Exception {
        int port = Servers.start(p -> ClipEchoServer.main(new String[] {p}));
        try (Socket s = new Socket("localhost", port)) {
            // The time-out turns a server that never closes into an exception rather than a hang.
            s.setSoTimeout(3000);
            // Eight bytes with every bit set read as transaction number -1 and length -1. A
            // negative length ends the connection, so read should see end of stream.
            new DataOutputStream(s.getOutputStream()).writeLong(-1L);
            assertEquals(-1, s.getInputStream().read());
        }
    }
}
