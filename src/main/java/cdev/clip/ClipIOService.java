package cdev.clip;

import cdev.ControlSystem;
import cdev.DeviceError;
import cdev.DeviceTransaction;
import cdev.data.Data;
import cdev.data.DataEntry;
import cdev.io.IOService;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * An I/O service that speaks clip framing over one socket: each packet is an 8-byte big-endian
 * header (transaction number, body length) and a body, as ClipEchoServer reads them. A reader
 * thread completes the transaction that each reply names.
 */
public class ClipIOService implements IOService, Runnable {

    private String host;
    private int port;
    private Socket socket;
    private OutputStream out;

    public synchronized void connect(String service, int port) throws Exception {
        host = service;
        this.port = port;
        socket = new Socket(service, port);
        out = socket.getOutputStream();
        Thread reader = new Thread(this, "clip reader " + service + ":" + port);
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends a negative length, which ends the connection at the server, and closes it. */
    public synchronized void disconnect() {
        if (socket == null) {
            return;
        }
        try {
            synchronized (out) {
                new DataOutputStream(out).writeLong(-1L);
            }
            socket.close();
        } catch (IOException e) {
        }
        socket = null;
    }

    public void flush() throws IOException {
        out.flush();
    }

    public String getHostName() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public synchronized boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    public void post(DeviceTransaction tx) throws IOException {
        Packet.of(tx, tx.getOpcode(), tx.getOutboundData(), tx.getDevice().getContext().getData()).write(out);
    }

    /** Tells the server to stop the transaction, e.g. a monitor, by a MONITOROFF with its number. */
    public void cancel(DeviceTransaction tx) throws IOException {
        Packet.of(tx, DeviceTransaction.MONITOROFF, null, null).write(out);
    }

    public void reconnect() throws Exception {
        disconnect();
        connect(host, port);
    }

    /**
     * Reads replies until the connection ends. Each sets the error and adds its entries into the
     * transaction's Data (a new one where it has none), then goes to the device's control system.
     */
    public void run() {
        Socket s = socket;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            Packet p;
            while ((p = Packet.read(in)) != null) {
                DeviceTransaction tx = ControlSystem.getTransactionManager().findTransaction(p.txNum);
                if (tx == null) {
                    continue;
                }
                tx.setError(p.status == 0 ? null : new DeviceError(tx, p.status, p.text));
                Data d = tx.getData();
                if (d == null) {
                    d = new Data();
                    tx.setData(d);
                }
                for (DataEntry e : p.data.getDataEntries()) {
                    d.addDataEntry(e);
                }
                tx.getDevice().getControlSystem().handleResponse(tx);
            }
        } catch (IOException e) {
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * One packet. Request and reply share the body: opcode, status (0 in a request, the error
     * code in a reply), the property or command (the error message in a failed reply), the
     * device names, the Data, and in a request the device context's Data. Each Data goes as a
     * count and its entries: tag name, type, value.
     */
    public static class Packet {
        private static final int INT = 0, DOUBLE = 1, STRING = 2, STRINGS = 3;

        public final int txNum;
        public final int opcode;
        public final int status;
        public final String text;
        public final String[] names;
        public final Data data;
        public final Data context;

        public Packet(int txNum, int opcode, int status, String text, String[] names, Data data, Data context) {
            this.txNum = txNum;
            this.opcode = opcode;
            this.status = status;
            this.text = text;
            this.names = names;
            this.data = data == null ? new Data() : data;
            this.context = context;
        }

        static Packet of(DeviceTransaction tx, int opcode, Data data, Data context) throws IOException {
            String[] names = tx.getDeviceNames();
            if (names == null) {
                throw new IOException("no device names for " + tx);
            }
            String text = opcode == DeviceTransaction.SEND ? tx.getMessage() : tx.getProperty();
            return new Packet(tx.getTransactionNumber(), opcode, 0, text, names, data, context);
        }

        /** @return the next packet, or null where its length is negative */
        public static Packet read(DataInputStream in) throws IOException {
            int txNum = in.readInt();
            int length = in.readInt();
            if (length < 0) {
                return null;
            }
            byte[] body = new byte[length];
            in.readFully(body);
            DataInputStream b = new DataInputStream(new ByteArrayInputStream(body));
            int opcode = b.readInt();
            int status = b.readInt();
            String text = b.readUTF();
            String[] names = new String[b.readInt()];
            for (int i = 0; i < names.length; i++) {
                names[i] = b.readUTF();
            }
            Data data = readData(b);
            return new Packet(txNum, opcode, status, text, names, data, b.available() > 0 ? readData(b) : null);
        }

        /** Writes the whole packet at once, so that threads sharing the stream don't interleave. */
        public void write(OutputStream os) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream b = new DataOutputStream(bytes);
            b.writeInt(txNum);
            b.writeInt(0);
            b.writeInt(opcode);
            b.writeInt(status);
            b.writeUTF(text);
            b.writeInt(names.length);
            for (String name : names) {
                b.writeUTF(name);
            }
            writeData(b, data);
            if (context != null) {
                writeData(b, context);
            }
            byte[] packet = bytes.toByteArray();
            int length = packet.length - 8;
            for (int i = 0; i < 4; i++) {
                packet[4 + i] = (byte)(length >> (24 - 8 * i));
            }
            synchronized (os) {
                os.write(packet);
                os.flush();
            }
        }

        private static void writeData(DataOutputStream b, Data d) throws IOException {
            DataEntry[] entries = d.getDataEntries();
            b.writeInt(entries.length);
            for (DataEntry e : entries) {
                b.writeUTF(Data.tagName(e.getKey()));
                Object v = e.getValue();
                if (v instanceof Integer) {
                    b.writeByte(INT);
                    b.writeInt((Integer)v);
                } else if (v instanceof Double) {
                    b.writeByte(DOUBLE);
                    b.writeDouble((Double)v);
                } else if (v instanceof String[]) {
                    b.writeByte(STRINGS);
                    b.writeInt(((String[])v).length);
                    for (String s : (String[])v) {
                        b.writeUTF(s);
                    }
                } else {
                    b.writeByte(STRING);
                    b.writeUTF((String)v);
                }
            }
        }

        private static Data readData(DataInputStream b) throws IOException {
            Data d = new Data();
            for (int n = b.readInt(); n > 0; n--) {
                int key = Data.convertKey(b.readUTF());
                int type = b.readByte();
                if (type == INT) {
                    d.addDataEntry(new DataEntry(key, b.readInt()));
                } else if (type == DOUBLE) {
                    d.addDataEntry(new DataEntry(key, b.readDouble()));
                } else if (type == STRINGS) {
                    String[] s = new String[b.readInt()];
                    for (int i = 0; i < s.length; i++) {
                        s[i] = b.readUTF();
                    }
                    d.addDataEntry(new DataEntry(key, s));
                } else {
                    d.addDataEntry(new DataEntry(key, b.readUTF()));
                }
            }
            return d;
        }
    }
}
