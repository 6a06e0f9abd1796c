/*
 * Device stand-in: a virtual Rutoken token (S, Lite or ECP) in the vpcd virtual reader of pcscd.
 * It connects to vpcd on localhost, answers with the ATR of its kind, keeps a file system in
 * memory while it runs (MF 3F00 holding the folders 1000 and 1000/1003) and answers the commands
 * of the token classes: SELECT, CREATE FILE, DELETE FILE, UPDATE BINARY, READ BINARY, VERIFY,
 * logout and GET DATA, numbers in the byte orders of its kind.
 * Settings (system properties): vtoken.kind S, LITE or ECP (default LITE), vtoken.port (default
 * 35963), vtoken.pin (default 12345678), vtoken.serial (default 0x10000001).
 * Start: java -cp stubs.jar device.VirtualRutoken
 */
package device;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class VirtualRutoken implements Runnable {
    private static final ByteOrder LE = ByteOrder.LITTLE_ENDIAN, BE = ByteOrder.BIG_ENDIAN;

    /** ATR and byte orders: commands and answers, file ID in select answers, descriptor, file ID in create, size */
    public enum Kind {
        S("3B6F00FF00567275546F6B6E73302000009000", LE, LE, LE, LE, LE),
        LITE("3B8B015275746F6B656E6C697465C2", BE, LE, LE, BE, BE),
        ECP("3B8B015275746F6B656E20445320C1", BE, LE, LE, BE, BE);

        final byte[] atr;
        final ByteOrder main, selectId, descriptor, createId, size;

        Kind(String atr, ByteOrder main, ByteOrder selectId, ByteOrder descriptor, ByteOrder createId, ByteOrder size) {
            this.atr = new byte[atr.length() / 2];
            for (int i = 0; i < this.atr.length; i++)
                this.atr[i] = (byte) Integer.parseInt(atr.substring(2 * i, 2 * i + 2), 16);
            this.main = main;
            this.selectId = selectId;
            this.descriptor = descriptor;
            this.createId = createId;
            this.size = size;
        }
    }

    private static final int FOLDER = 0x38, FILE = 0x01, MEMORY = 32768, FILE_OVERHEAD = 16, PIN_TRIES = 10;

    private static final class Node {
        final int id;
        final boolean folder;
        final byte[] rights;
        final byte[] data;
        final Node parent;
        final TreeMap<Integer, Node> children = new TreeMap<>();

        Node(Node parent, int id, boolean folder, byte[] rights, int size) {
            this.parent = parent;
            this.id = id;
            this.folder = folder;
            this.rights = rights;
            data = new byte[size];
            if (parent != null)
                parent.children.put(id, this);
        }

        int memory() {
            int memory = data.length + FILE_OVERHEAD;
            for (Node child : children.values())
                memory += child.memory();
            return memory;
        }
    }

    private final Kind kind;
    private final int port, serial;
    private final String pin;
    /**
     * Files live only in this object, so they are lost when the process ends, unlike a real token,
     * which keeps its files across power loss. A power cycle here clears only the login and the
     * current folder and file.
     */
    private final Node root = new Node(null, 0x3F00, true, new byte[15], 0);
    private Node currentFolder = root, currentFile;
    private boolean loggedIn;
    private int tries = PIN_TRIES, free;

    public VirtualRutoken(Kind kind, int port, String pin, int serial) {
        this.kind = kind;
        this.port = port;
        this.pin = pin;
        this.serial = serial;
        new Node(new Node(root, 0x1000, true, new byte[15], 0), 0x1003, true, new byte[15], 0);
        free = MEMORY - root.memory();
    }

    public static void main(String[] args) {
        new VirtualRutoken(Kind.valueOf(System.getProperty("vtoken.kind", "LITE")),
                Integer.getInteger("vtoken.port", 35963), System.getProperty("vtoken.pin", "12345678"),
                Long.decode(System.getProperty("vtoken.serial", "0x10000001")).intValue()).run();
    }

    /** Serves vpcd until it closes the connection: messages are a 2-byte length, then the bytes */
    public void run() {
        try (Socket socket = new Socket("localhost", port)) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] message = new byte[in.readUnsignedShort()];
                in.readFully(message);
                byte[] answer;
                if (message.length == 1 && message[0] == 0x04) {
                    answer = kind.atr;
                } else if (message.length == 1) {
                    // power off, power on, reset
                    loggedIn = false;
                    currentFolder = root;
                    currentFile = null;
                    continue;
                } else {
                    answer = process(message);
                }
                out.writeShort(answer.length);
                out.write(answer);
                out.flush();
            }
        } catch (IOException e) {
            System.err.println("Virtual token on port " + port + ": " + e);
        }
    }

    synchronized byte[] process(byte[] apdu) {
        int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        int offset = (p1 & 0x7F) << 8 | p2;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        if ((ins == 0xE0 || ins == 0xE4 || ins == 0xD6) && !loggedIn)
            return status(0x6982);
        switch (ins) {
            case 0xA4:
                return select(p1, p2, data);
            case 0xE0:
                return create(data);
            case 0xE4:
                return delete(number(data, 0, kind.main));
            case 0xD6:
                if (currentFile == null || offset + data.length > currentFile.data.length)
                    return status(0x6B00);
                System.arraycopy(data, 0, currentFile.data, offset, data.length);
                return status(0x9000);
            case 0xB0:
                if (currentFile == null || offset > currentFile.data.length)
                    return status(0x6B00);
                if ((currentFile.rights[0] & 0x01) != 0 && !loggedIn)
                    return status(0x6982);
                int length = Math.min(apdu[4] & 0xFF, currentFile.data.length - offset);
                return answer(Arrays.copyOfRange(currentFile.data, offset, offset + length));
            case 0x20:
                if (tries == 0)
                    return status(0x6983);
                loggedIn = pin.equals(new String(data, StandardCharsets.ISO_8859_1));
                tries = loggedIn ? PIN_TRIES : tries - 1;
                return status(loggedIn ? 0x9000 : 0x63C0 | tries);
            case 0x40:
                loggedIn = false;
                return status(0x9000);
            case 0xCA:
                if (p2 == 0x8A || p2 == 0x81) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int value = p2 == 0x8A ? free : serial;
                    put(out, kind.main == BE ? value >>> 16 : value, kind.main);
                    put(out, kind.main == BE ? value : value >>> 16, kind.main);
                    return answer(out.toByteArray());
                }
                return status(0x6A88);
            default:
                return status(0x6D00);
        }
    }

    private byte[] select(int p1, int p2, byte[] data) {
        Node found = null;
        if (p1 == 0x08) {
            found = root;
            for (int i = 0; found != null && i + 1 < data.length; i += 2)
                found = found.folder ? found.children.get(number(data, i, kind.main)) : null;
        } else if (p1 == 0x03) {
            found = currentFolder.parent;
        } else if (p2 == 0x06) {
            Map.Entry<Integer, Node> next = currentFolder.children.higherEntry(number(data, 0, kind.main));
            found = next == null ? null : next.getValue();
        } else if (data.length == 0) {
            found = currentFolder.children.isEmpty() ? null : currentFolder.children.firstEntry().getValue();
        } else {
            int id = number(data, 0, kind.main);
            found = id == root.id ? root : currentFolder.children.get(id);
        }
        if (found == null)
            return status(0x6A82);
        makeCurrent(found);
        ByteArrayOutputStream fcp = new ByteArrayOutputStream();
        fcp.write(0x62);
        fcp.write(14 + found.rights.length);
        putTag(fcp, 0x80, found.data.length, kind.size);
        putTag(fcp, 0x82, found.folder ? FOLDER : FILE, kind.descriptor);
        putTag(fcp, 0x83, found.id, kind.selectId);
        fcp.write(0x86);
        fcp.write(found.rights.length);
        fcp.write(found.rights, 0, found.rights.length);
        return answer(fcp.toByteArray());
    }

    private byte[] create(byte[] fcp) {
        int size = 0, descriptor = FILE, id = -1;
        byte[] rights = new byte[1];
        for (int i = 2; i + 1 < fcp.length; i += 2 + (fcp[i + 1] & 0xFF)) {
            int tag = fcp[i] & 0xFF;
            if (tag == 0x80)
                size = number(fcp, i + 2, kind.size);
            else if (tag == 0x82)
                descriptor = number(fcp, i + 2, kind.descriptor);
            else if (tag == 0x83)
                id = number(fcp, i + 2, kind.createId);
            else if (tag == 0x86)
                rights = Arrays.copyOfRange(fcp, i + 2, i + 2 + (fcp[i + 1] & 0xFF));
        }
        if (fcp.length < 2 || fcp[0] != 0x62 || id < 0)
            return status(0x6A80);
        if (currentFolder.children.containsKey(id))
            return status(0x6A89);
        if (size + FILE_OVERHEAD > free)
            return status(0x6A84);
        Node node = new Node(currentFolder, id, descriptor == FOLDER, rights, size);
        free -= node.memory();
        // the created file becomes the current one
        makeCurrent(node);
        return status(0x9000);
    }

    /** A folder becomes the current folder; a file the current file, in its folder */
    private void makeCurrent(Node node) {
        currentFolder = node.folder ? node : node.parent;
        currentFile = node.folder ? null : node;
    }

    private byte[] delete(int id) {
        Node node = currentFolder.children.remove(id);
        if (node == null)
            return status(0x6A82);
        free += node.memory();
        for (Node file = currentFile; file != null; file = file.parent)
            if (file == node)
                currentFile = null;
        return status(0x9000);
    }

    private static int number(byte[] bytes, int offset, ByteOrder order) {
        int first = bytes[offset] & 0xFF, second = bytes[offset + 1] & 0xFF;
        return order == BE ? first << 8 | second : second << 8 | first;
    }

    private static void put(ByteArrayOutputStream out, int value, ByteOrder order) {
        out.write(order == BE ? value >> 8 : value);
        out.write(order == BE ? value : value >> 8);
    }

    private static void putTag(ByteArrayOutputStream out, int tag, int value, ByteOrder order) {
        out.write(tag);
        out.write(2);
        put(out, value, order);
    }

    private static byte[] status(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] answer(byte[] data) {
        byte[] result = Arrays.copyOf(data, data.length + 2);
        result[data.length] = (byte) 0x90;
        return result;
    }
}
