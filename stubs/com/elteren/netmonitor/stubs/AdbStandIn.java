/*
 * Stand-in for a TV's own ADB service (adbd on 127.0.0.1:5555), which this machine doesn't have.
 * It answers the handshake as a device does: CNXN from the client, an AUTH token back, and once the
 * client offers its public key, approval with the device's CNXN. Each "shell:" stream the client
 * opens runs its command through the handler its user gives, and what the handler prints goes back
 * as WRTE, then CLSE.
 */
package com.elteren.netmonitor.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.function.Function;

public final class AdbStandIn {

    private static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f;
    private static final int OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    private static final int AUTH_TOKEN = 1, AUTH_PUBLIC_KEY = 3;

    private final ServerSocket server;
    private final Function<String, String> shell;

    /** Listens on 127.0.0.1:port; shell gets each command and returns what it prints. */
    public AdbStandIn(int port, Function<String, String> shell) throws IOException {
        this.shell = shell;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> serve(s), "adb-stand-in");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "adb-stand-in-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int nextId = 1;
            for (;;) {
                int[] head = new int[3];
                byte[] data = read(in, head);
                int command = head[0], remote = head[1];
                if (command == CNXN) {
                    byte[] token = new byte[20];
                    new SecureRandom().nextBytes(token);
                    send(out, AUTH, AUTH_TOKEN, 0, token);
                } else if (command == AUTH && head[1] == AUTH_PUBLIC_KEY) {
                    // A key offered is a key approved: someone chose Allow on the TV.
                    send(out, CNXN, 0x01000000, 4096, "device::\0".getBytes(StandardCharsets.UTF_8));
                } else if (command == OPEN) {
                    String service = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                    int local = nextId++;
                    send(out, OKAY, local, remote, new byte[0]);
                    if (service.startsWith("shell:")) {
                        String printed = shell.apply(service.substring(6));
                        send(out, WRTE, local, remote, printed.getBytes(StandardCharsets.UTF_8));
                        read(in, head);                          // the client's OKAY
                    }
                    send(out, CLSE, local, remote, new byte[0]);
                }
                // OKAY and CLSE from the client need no answer.
            }
        } catch (IOException closed) {
            // The client is done.
        }
    }

    private static byte[] read(DataInputStream in, int[] head) throws IOException {
        byte[] header = new byte[24];
        in.readFully(header);
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        head[0] = b.getInt();
        head[1] = b.getInt();
        head[2] = b.getInt();
        byte[] data = new byte[b.getInt()];
        in.readFully(data);
        return data;
    }

    private static void send(OutputStream out, int command, int arg0, int arg1, byte[] data) throws IOException {
        int sum = 0;
        for (byte x : data) sum += x & 0xff;
        ByteBuffer b = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~command).put(data);
        out.write(b.array());
        out.flush();
    }
}
