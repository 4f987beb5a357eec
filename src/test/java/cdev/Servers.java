package cdev;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/** Starts a server's main on a free loopback port and points the devices at it. */
class Servers {

    interface Main {
        void run(String port) throws Exception;
    }

    /** Runs main in a daemon thread, waits until it accepts, and sets cdev.io.port to its port. */
    static int start(Main main) throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        String p = String.valueOf(port);
        Thread t = new Thread(() -> {
            try {
                main.run(p);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        t.setDaemon(true);
        t.start();
        for (int i = 0; ; i++) {
            try {
                new Socket("localhost", port).close();
                System.setProperty("cdev.io.port", p);
                return port;
            } catch (IOException e) {
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }
}
