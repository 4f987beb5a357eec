package cdev.stub;

import cdev.DeviceTransaction;
import cdev.clip.ClipIOService.Packet;
import cdev.data.Data;
import cdev.data.DataEntry;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * A stand-in for the control system's front-end server and its hardware, which this project does
 * not hold. It keeps the devices of a plain data file (see devices.properties) in memory and
 * answers clip packets on the loopback address, one thread per client: get, set, send, monitorOn
 * and its cancel, getReference and setReference, and the directory device cdevDirectory. A
 * request naming several devices is done on each in order. An unknown device, property or command gets status 1 and a message.
 * Usage: ControlServer DATAFILE PORT
 */
public class ControlServer {

    /** The data file; set changes its values, and the handles are kept in it as "ref." keys. */
    private final Properties file = new Properties();
    private final List<Monitor> monitors = new ArrayList<>();
    private int handles;

    private record Monitor(Packet request, Socket client) {
    }

    public static void main(String[] args) throws IOException {
        ControlServer server = new ControlServer();
        try (Reader r = new FileReader(args[0])) {
            server.file.load(r);
        }
        ServerSocket listener = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getLoopbackAddress());
        while (true) {
            Socket client = listener.accept();
            new Thread(() -> server.serve(client)).start();
        }
    }

    private void serve(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
            for (Packet p; (p = Packet.read(in)) != null; ) {
                answer(p, client);
            }
        } catch (IOException e) {
        }
        synchronized (this) {
            monitors.removeIf(m -> m.client == client);
        }
    }

    private synchronized void answer(Packet p, Socket client) throws IOException {
        if (p.opcode == DeviceTransaction.MONITOROFF) {
            monitors.removeIf(m -> m.client == client && m.request.txNum == p.txNum);
            return;
        }
        Packet reply;
        try {
            reply = new Packet(p.txNum, p.opcode, 0, p.text, p.names, perform(p, client), null);
        } catch (IllegalArgumentException e) {
            reply = new Packet(p.txNum, p.opcode, 1, e.getMessage(), p.names, null, null);
        }
        reply.write(client.getOutputStream());
        if (p.opcode == DeviceTransaction.SET && reply.status == 0) {
            for (Monitor m : monitors) {
                if (m.request.text.equals(p.text) && !Collections.disjoint(Arrays.asList(m.request.names), Arrays.asList(p.names))) {
                    Packet q = m.request;
                    try {
                        new Packet(q.txNum, q.opcode, 0, q.text, q.names, read(keys(q, ""), q.context), null)
                            .write(m.client.getOutputStream());
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    private Data perform(Packet p, Socket client) {
        if (p.opcode == DeviceTransaction.SEND) {
            if (p.names[0].equals("cdevDirectory")) {
                return directory(p.text, p.data);
            }
            for (String name : p.names) {
                if (!words("commands." + classOf(name)).contains(p.text)) {
                    throw new IllegalArgumentException("unknown command " + p.text + " of " + name);
                }
            }
            return p.data;
        }
        boolean reference = p.opcode == DeviceTransaction.GETREFERENCE || p.opcode == DeviceTransaction.SETREFERENCE;
        String[] keys = keys(p, reference ? "ref." : "");
        switch (p.opcode) {
            case DeviceTransaction.SET:
            case DeviceTransaction.SETREFERENCE:
                DataEntry value = p.data.getDataEntry("value");
                if (value == null) {
                    throw new IllegalArgumentException("no value to set for " + p.text);
                }
                String[] values = value.stringArray();
                for (int i = 0; i < keys.length; i++) {
                    file.setProperty(keys[i], values.length == keys.length ? values[i] : value.stringValue());
                }
                break;
            case DeviceTransaction.GETREFERENCE:
                for (String key : keys) {
                    if (!file.containsKey(key)) {
                        file.setProperty(key, String.valueOf(++handles));
                    }
                }
                break;
            case DeviceTransaction.MONITORON:
                monitors.add(new Monitor(p, client));
                break;
            case DeviceTransaction.GET:
                break;
            default:
                throw new IllegalArgumentException("unknown operation " + p.opcode);
        }
        return read(keys, p.context);
    }

    /**
     * Answers the directory device: queryClasses {class: pattern, "" for all}, query {device
     * and/or class} and queryAttributes {class}, each with a "value" String array. A pattern may
     * hold '*' for any text.
     */
    private Data directory(String command, Data request) {
        DataEntry c = request.getDataEntry("class");
        DataEntry d = request.getDataEntry("device");
        String className = c == null ? "" : c.stringValue();
        String device = d == null ? "" : d.stringValue();
        String[] found;
        if (command.equals("queryClasses")) {
            found = names("class.", className);
        } else if (command.equals("query")) {
            found = Arrays.stream(names("device.", device))
                .filter(n -> c == null || className.equals(file.getProperty("device." + n)))
                .toArray(String[]::new);
        } else if (command.equals("queryAttributes")) {
            String properties = file.getProperty("class." + className);
            found = properties == null ? new String[0] : properties.split(" ");
        } else {
            throw new IllegalArgumentException("unknown command " + command + " of cdevDirectory");
        }
        if (found.length == 0) {
            throw new IllegalArgumentException(command + " found nothing for class=" + className + " device=" + device);
        }
        Data reply = new Data();
        reply.addDataEntry(new DataEntry(Data.convertKey("value"), found));
        return reply;
    }

    /** @return the sorted names of the keys "prefix.NAME" whose NAME matches the pattern */
    private String[] names(String prefix, String pattern) {
        return file.stringPropertyNames().stream()
            .filter(k -> k.startsWith(prefix) && k.indexOf('.', prefix.length()) < 0)
            .map(k -> k.substring(prefix.length()))
            .filter(n -> pattern.isEmpty() || n.matches(pattern.replace("*", ".*")))
            .sorted()
            .toArray(String[]::new);
    }

    /** @return the keys of the property of each device named, after the prefix */
    private String[] keys(Packet p, String prefix) {
        String[] keys = new String[p.names.length];
        for (int i = 0; i < keys.length; i++) {
            if (!words("class." + classOf(p.names[i])).contains(p.text)) {
                throw new IllegalArgumentException("unknown property " + p.text + " of " + p.names[i]);
            }
            keys[i] = prefix + p.names[i] + "." + p.text;
        }
        return keys;
    }

    /**
     * @return "value", each attribute that the context selects and the file defines for a single
     *     device, and the context's cycleType
     */
    private Data read(String[] keys, Data context) {
        Data d = new Data();
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values[i] = file.getProperty(keys[i]);
        }
        d.addDataEntry(entry("value", values));
        for (DataEntry e : context == null ? new DataEntry[0] : context.getDataEntries()) {
            String tag = Data.tagName(e.getKey());
            String attribute = file.getProperty(keys[0] + "." + tag);
            if (keys.length == 1 && attribute != null) {
                d.addDataEntry(entry(tag, attribute));
            } else if (tag.equals("cycleType")) {
                d.addDataEntry(e);
            }
        }
        return d;
    }

    /** @return a String array for several values; a double, else a String, for one */
    static DataEntry entry(String tag, String... values) {
        int key = Data.convertKey(tag);
        if (values.length != 1) {
            return new DataEntry(key, values);
        }
        try {
            return new DataEntry(key, Double.parseDouble(values[0]));
        } catch (NumberFormatException e) {
            return new DataEntry(key, values[0]);
        }
    }

    private String classOf(String device) {
        String c = file.getProperty("device." + device);
        if (c == null) {
            throw new IllegalArgumentException("unknown device " + device);
        }
        return c;
    }

    private List<String> words(String key) {
        return Arrays.asList(file.getProperty(key, "").split(" "));
    }
}
