/*
 * Speaks the ADB wire protocol over a plain TCP socket. connect opens the socket and runs
 * handshake, which sends CNXN, answers the first AUTH token by offering a freshly generated RSA
 * public key, and waits for the service's own CNXN. After that, shell opens one stream per
 * command, collects WRTE payloads until CLSE and returns the text. Every message goes out through
 * encode and send and comes back through read, which all share the one socket and its current read
 * timeout.
 */
package solradex;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;

/**
 * A minimal ADB client that connects to the device's own ADB service, authenticates with a
 * fresh RSA key and runs shell commands.
 */
public final class SelfAdb implements Closeable {

    public interface Listener {
        void waitingForApproval();
    }

    private static final int CNXN = 0x4e584e43; // "CNXN"
    private static final int AUTH = 0x48545541; // "AUTH"
    private static final int OPEN = 0x4e45504f; // "OPEN"
    private static final int OKAY = 0x59414b4f; // "OKAY"
    private static final int CLSE = 0x45534c43; // "CLSE"
    private static final int WRTE = 0x45545257; // "WRTE"
    private static final int STLS = 0x534c5453; // "STLS" - we won't accept this

    private static final int VERSION = 0x01000000;
    /**
     * Largest payload this client announces in its CNXN message.
     */
    private static final int MAX_DATA = 4096;
    /**
     * Cap on the bytes kept from one command's output; bytes past it are still read and
     * acknowledged, but discarded.
     */
    private static final int MAX_OUTPUT = 64 * 1024;

    /**
     * Values of arg0 in AUTH messages: the service sends a token request, and this client replies
     * with a public key.
     */
    private static final int AUTH_TOKEN = 1;
    private static final int AUTH_PUBLIC_KEY = 3;

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    /**
     * Local stream id for the next shell call; it starts at 1 and grows by one per command.
     */
    private int nextId = 1;

    private SelfAdb(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
    }

    /**
     * Connects to an ADB service and completes the handshake.
     *
     * @param approvalTimeoutMs How long to wait for the key to be approved on the TV.
     * @throws Blocked The connection was dropped before the service answered at all.
     */
    public static SelfAdb connect(String host, int port, int connectTimeoutMs, int approvalTimeoutMs, Listener listener) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), connectTimeoutMs);
            // Ten-second read timeout for the first replies; handshake raises it to the approval
            // timeout once the key is offered, then restores it.
            socket.setSoTimeout(10000);
            SelfAdb adb = new SelfAdb(socket);
            adb.handshake(approvalTimeoutMs, listener);
            return adb;
        } catch (Throwable e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    private void handshake(int approvalTimeoutMs, Listener listener) throws IOException {
        // The payload "host::\0" is 7 bytes, so this first message is 31 bytes long with checksum
        // 562.
        send(CNXN, VERSION, MAX_DATA, "host::\0".getBytes(StandardCharsets.UTF_8));

        boolean asked = false;
        // Reads at most 20 messages. AUTH tokens after the first are ignored, since the key is
        // offered only once, and the loop simply keeps waiting for the CNXN that follows approval.
        for (int i = 0; i < 20; i++) {
            Message message;
            try {
                message = read();
            } catch (EOFException | SocketException e) {
                // Dropped before any reply: the service refuses connections from this device.
                if (i == 0) throw new Blocked();
                // A drop after the first reply, such as one during the approval wait, propagates
                // as it is. A read timeout is a SocketTimeoutException, which neither caught type
                // covers, so it propagates as well.
                throw e;
            }

            if (message.command == CNXN) {
                // Restores the normal timeout, which the approval wait may have changed.
                socket.setSoTimeout(10000);
                return;
            }
            if (message.command == STLS) {
                throw new Unsupported("This TV only accepts encrypted (wireless) debugging.");
            }
            if (message.command == AUTH && message.arg0 == AUTH_TOKEN && !asked) {
                asked = true;
                // The token is not signed. Sending the public key instead leads to approval on the
                // TV, which may take up to approvalTimeoutMs.
                send(AUTH, AUTH_PUBLIC_KEY, 0, newPublicKey("solradex"));
                socket.setSoTimeout(approvalTimeoutMs);
                if (listener != null) listener.waitingForApproval();
            }
        }
        throw new IOException("The TV's ADB service didn't accept the connection.");
    }

    /** @return What the command printed, up to {@link #MAX_OUTPUT} bytes, trimmed. */
    public String shell(String command) throws IOException {
        int id = nextId++;
        send(OPEN, id, 0, ("shell:" + command + "\0").getBytes(StandardCharsets.UTF_8));

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int i = 0; i < 10000; i++) {
            Message message = read();
            // Skips messages for other streams; each skipped message still counts toward the
            // 10000-message limit.
            if (message.arg1 != id) continue;
            if (message.command == WRTE) {
                if (output.size() < MAX_OUTPUT) {
                    // Copies only what fits under the cap, e.g. with 65000 bytes kept and a
                    // 4096-byte payload, min(4096, 536) keeps 536.
                    output.write(message.data, 0, Math.min(message.data.length, MAX_OUTPUT - output.size()));
                }
                // Acknowledges every WRTE, even a discarded one, using our id and the remote id
                // taken from arg0, so the service keeps sending.
                send(OKAY, id, message.arg0, new byte[0]);
            } else if (message.command == CLSE) {
                // Answers the close with the same id pair before returning the collected text.
                send(CLSE, id, message.arg0, new byte[0]);
                return new String(output.toByteArray(), StandardCharsets.UTF_8).trim();
            }
        }
        throw new IOException("The command printed too much.");
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    // -- The wire --

    static byte[] encode(int command, int arg0, int arg1, byte[] data) {
        int checksum = 0;
        // Sums the bytes read as unsigned values, e.g. 562 for "host::\0".
        for (byte b : data) checksum += b & 0xff;
        ByteBuffer buffer = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(command);
        buffer.putInt(arg0);
        buffer.putInt(arg1);
        buffer.putInt(data.length);
        buffer.putInt(checksum);
        // The magic field is the bitwise complement of the command, and read checks it.
        buffer.putInt(~command);
        buffer.put(data);
        return buffer.array();
    }

    private void send(int command, int arg0, int arg1, byte[] data) throws IOException {
        out.write(encode(command, arg0, arg1, data));
        out.flush();
    }

    private Message read() throws IOException {
        byte[] header = new byte[24];
        // readFully blocks until all 24 bytes arrive, or throws EOFException if the stream ends
        // first; handshake treats that on its first read as a refusal.
        in.readFully(header);
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        Message message = new Message();
        message.command = buffer.getInt();
        message.arg0 = buffer.getInt();
        message.arg1 = buffer.getInt();
        int size = buffer.getInt();
        buffer.getInt(); // Checksum, not verified.
        int magic = buffer.getInt();
        if (magic != ~message.command) throw new IOException("Not an ADB service.");
        // Rejects a negative size or one over 1 MiB before allocating the payload buffer.
        if (size < 0 || size > 1024 * 1024) throw new IOException("ADB message too large.");
        message.data = new byte[size];
        in.readFully(message.data);
        return message;
    }

    // -- The key ADB uses, which is not the key everyone else uses --

    static byte[] newPublicKey(String name) throws IOException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // Generates a new 2048-bit key on every call; only the public half is used, and the
            // private key is dropped.
            generator.initialize(2048);
            RSAPublicKey key = (RSAPublicKey) generator.generateKeyPair().getPublic();
            return adbFormat(key, name);
        } catch (GeneralSecurityException e) {
            throw new IOException("Couldn't make a key.", e);
        }
    }

    static byte[] adbFormat(RSAPublicKey key, String name) {
        BigInteger n = key.getModulus();
        BigInteger two32 = BigInteger.ONE.shiftLeft(32);
        // The Montgomery constant -n^-1 mod 2^32; the inverse exists because an RSA modulus is
        // odd.
        BigInteger n0inv = n.mod(two32).modInverse(two32).negate().mod(two32);
        // R^2 mod n, where R = 2^2048.
        BigInteger rr = BigInteger.ONE.shiftLeft(2048 * 2).mod(n);

        // Holds 524 bytes: the word count 64, n0inv, 64 modulus words, 64 rr words and the
        // exponent (4 + 4 + 256 + 256 + 4).
        ByteBuffer buffer = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(2048 / 32);
        buffer.putInt(n0inv.intValue());
        putWords(buffer, n, 64);
        putWords(buffer, rr, 64);
        buffer.putInt(key.getPublicExponent().intValue());

        String encoded = Base64.getEncoder().encodeToString(buffer.array());
        // The result is the Base64 text, a space, the name and then a trailing NUL byte.
        byte[] message = (encoded + " " + name).getBytes(StandardCharsets.US_ASCII);
        return Arrays.copyOf(message, message.length + 1); // Null-terminated.
    }

    /**
     * Writes the low `words` 32-bit words of value, least significant first, each as a
     * little-endian int; any bits above 32 * words are dropped.
     */
    private static void putWords(ByteBuffer buffer, BigInteger value, int words) {
        BigInteger mask = BigInteger.valueOf(0xffffffffL);
        for (int i = 0; i < words; i++) {
            buffer.putInt(value.shiftRight(32 * i).and(mask).intValue());
        }
    }

    /**
     * A decoded message holding the command, both arguments and the payload; read does not keep
     * the checksum or the magic.
     */
    static final class Message {
        int command;
        int arg0;
        int arg1;
        byte[] data;
    }

    /**
     * Thrown by handshake when the very first read finds the connection closed.
     */
    public static final class Blocked extends IOException {
        Blocked() {
            super("This TV doesn't accept ADB connections from its own apps.");
        }
    }

    /**
     * Thrown when the service answers the handshake with STLS.
     */
    public static final class Unsupported extends IOException {
        Unsupported(String message) {
            super(message);
        }
    }
}
