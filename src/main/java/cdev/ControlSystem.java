package cdev;

import cdev.data.DataEntry;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Posts device transactions to their I/O services and hands each reply to its caller. One
 * TransactionManager holds the transactions of every control system; each control system has its
 * own fifo of replies and a dispatch thread that processes it.
 */
public class ControlSystem implements TransactionResponseListener {

    private static final TransactionManager manager = new TransactionManager();
    private static ControlSystem defaultSystem;
    private final Fifo replies = new Fifo();

    public ControlSystem() {
        Thread dispatcher = new Thread(this::dispatch, "cdev dispatch");
        dispatcher.setDaemon(true);
        dispatcher.start();
    }

    public static synchronized ControlSystem getDefault() {
        if (defaultSystem == null) {
            defaultSystem = new ControlSystem();
        }
        return defaultSystem;
    }

    /** @return the name under which the default DeviceContext is kept */
    public static String getDefaultName() {
        return "cdev";
    }

    /** @return the table of live transactions, which I/O services search by transaction number */
    public static TransactionManager getTransactionManager() {
        return manager;
    }

    /** Numbers the transaction and sends it through its device's I/O service. */
    public void post(DeviceTransaction tx) throws IOException {
        manager.add(tx);
        try {
            tx.getDevice().getIOService().post(tx);
        } catch (IOException e) {
            manager.removeTrans(tx);
            throw e;
        }
    }

    /**
     * Waits until the transaction is COMPLETE. Where the device context holds timeOut (seconds),
     * waits no longer and then drops the transaction and throws IOException.
     */
    public void pend(DeviceTransaction tx) throws IOException {
        DataEntry timeOut = tx.getDevice().getContext().data.getDataEntry("timeOut");
        long end = timeOut == null ? 0 : System.currentTimeMillis() + (long)(timeOut.doubleValue() * 1000);
        synchronized (tx) {
            while (tx.state != DeviceTransaction.COMPLETE) {
                long left = end - System.currentTimeMillis();
                if (timeOut != null && left <= 0) {
                    manager.removeTrans(tx);
                    throw new IOException("time-out after " + timeOut.doubleValue() + " s: " + tx);
                }
                try {
                    tx.wait(timeOut == null ? 0 : left);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException(tx.toString());
                }
            }
        }
    }

    /** Joins the property's monitor transaction where there is one, else posts a new one. */
    public void postMonitorOn(Device device, String property, DeviceListener l) throws IOException {
        if (!manager.addListener(device.getName(), property, device.getContext().getSequenceNumber(), l)) {
            post(new DeviceTransaction(device, DeviceTransaction.MONITORON, property, null, l));
        }
    }

    /** Drops the listener; once the monitor has none left, tells the server to stop it. */
    public void postMonitorOff(Device device, String property, DeviceListener l) throws IOException {
        DeviceTransaction tx =
            manager.removeListener(device.getName(), property, device.getContext().getSequenceNumber(), l);
        if (tx != null) {
            tx.state = DeviceTransaction.CANCELLED;
            device.getIOService().cancel(tx);
        }
    }

    /** Queues a transaction whose reply has arrived for the dispatch thread. */
    public void handleResponse(DeviceTransaction tx) {
        synchronized (replies) {
            if (tx.state < DeviceTransaction.RECEIVED) {
                tx.state = DeviceTransaction.RECEIVED;
            }
            replies.add(tx);
            replies.notify();
        }
    }

    private void dispatch() {
        while (true) {
            synchronized (replies) {
                while (replies.isEmpty()) {
                    try {
                        replies.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            try {
                manager.process(replies);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
