/*
 * The stand-in TV's ADB daemon (part of the stand-in TV, see Tv): the device side of the ADB wire
 * protocol on 127.0.0.1:5555. A new connection's CNXN is answered with an AUTH token of 20 random
 * bytes; a signature of it is checked against the public keys the TV trusts, and a key offered
 * with AUTH RSAPUBLICKEY is trusted from then on, as if the person ticked "Always allow" and chose
 * OK. Once signed in, each OPEN "shell:" runs its command line through Tv.shell and sends the
 * output in WRTE messages, each waiting for OKAY, then CLSE.
 */
package tv;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class Adbd implements Closeable {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f,
            OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    static final int AUTH_TOKEN = 1, AUTH_SIGNATURE = 2, AUTH_RSAPUBLICKEY = 3;
    static final int MAX_DATA = 4096;
    // ASN.1 DigestInfo prefix for SHA-1: the signed block is this prefix followed by the token.
    static final byte[] SHA1_PREFIX = {
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 };

    final Tv tv;
    final ServerSocket server;
    /** Trusted keys, each {modulus, exponent}. */
    final List<BigInteger[]> keys = new CopyOnWriteArrayList<>();
    final SecureRandom random = new SecureRandom();

    Adbd(Tv tv) throws IOException {
        this.tv = tv;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 5555));
        daemon(() -> { for (;;) { Socket s = server.accept(); daemon(() -> serve(s)); } });
    }

    interface Loop { void run() throws Exception; }

    static void daemon(Loop loop) {
        Thread t = new Thread(() -> { try { loop.run(); } catch (Exception closed) {} }, "adbd");
        t.setDaemon(true);
        t.start();
    }

    @Override public void close() throws IOException { server.close(); }

    void serve(Socket s) throws Exception {
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
            OutputStream out = sock.getOutputStream();
            byte[] token = null;
            boolean signedIn = false;
            int nextId = 1;
            for (;;) {
                int[] h = new int[4];
                byte[] data = read(in, h);
                int cmd = h[0];
                if (cmd == CNXN || (cmd == AUTH && h[1] == AUTH_SIGNATURE && !signedIn)) {
                    if (cmd == AUTH && verify(data, token)) { signedIn = true; connected(out); continue; }
                    token = new byte[20];
                    random.nextBytes(token);
                    send(out, AUTH, AUTH_TOKEN, 0, token);
                } else if (cmd == AUTH && h[1] == AUTH_RSAPUBLICKEY) {
                    keys.add(publicKey(data)); // "Always allow", then OK
                    signedIn = true;
                    connected(out);
                } else if (cmd == OPEN && signedIn) {
                    int local = h[1], id = nextId++;
                    String service = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                    send(out, OKAY, id, local, new byte[0]);
                    byte[] output = service.startsWith("shell:")
                            ? tv.shell(service.substring(6)).getBytes(StandardCharsets.UTF_8)
                            : ("unknown service " + service).getBytes(StandardCharsets.UTF_8);
                    for (int at = 0; at < output.length; at += MAX_DATA) {
                        send(out, WRTE, id, local, Arrays.copyOfRange(output, at, Math.min(output.length, at + MAX_DATA)));
                        do read(in, h); while (h[0] != OKAY || h[2] != id); // the host has taken it
                    }
                    send(out, CLSE, id, local, new byte[0]);
                } // the host's CLSE and anything else before signing in are ignored
            }
        }
    }

    void connected(OutputStream out) throws IOException {
        send(out, CNXN, 0x01000001, MAX_DATA, "device::ro.product.name=standin_tv;\0".getBytes(StandardCharsets.UTF_8));
    }

    /** Reads one message: fills h with command, arg0, arg1, and returns the payload. */
    static byte[] read(DataInputStream in, int[] h) throws IOException {
        byte[] head = new byte[24];
        in.readFully(head);
        ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        h[0] = b.getInt(); h[1] = b.getInt(); h[2] = b.getInt();
        int len = b.getInt(), sum = b.getInt(), magic = b.getInt();
        if (magic != ~h[0] || len < 0 || len > 256 * 1024) throw new IOException("bad adb header");
        byte[] data = new byte[len];
        in.readFully(data);
        for (byte d : data) sum -= d & 0xff;
        if (sum != 0) throw new IOException("bad adb checksum");
        return data;
    }

    static void send(OutputStream out, int cmd, int arg0, int arg1, byte[] data) throws IOException {
        int sum = 0; for (byte d : data) sum += d & 0xff;
        ByteBuffer b = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~cmd).put(data);
        out.write(b.array());
        out.flush();
    }

    /** True when signature, raised to a trusted key's exponent, is the PKCS#1 v1.5 block of the token. */
    boolean verify(byte[] signature, byte[] token) {
        if (token == null) return false;
        for (BigInteger[] key : keys) {
            int size = (key[0].bitLength() + 7) / 8;
            byte[] block = new byte[size];
            Arrays.fill(block, (byte) 0xff);
            block[0] = 0; block[1] = 1;
            int at = size - SHA1_PREFIX.length - token.length;
            block[at - 1] = 0;
            System.arraycopy(SHA1_PREFIX, 0, block, at, SHA1_PREFIX.length);
            System.arraycopy(token, 0, block, at + SHA1_PREFIX.length, token.length);
            if (new BigInteger(1, signature).modPow(key[1], key[0]).equals(new BigInteger(1, block))) return true;
        }
        return false;
    }

    /** Reads the android_pubkey blob (base64, then a label): word count, n0inv, modulus, R², exponent. */
    static BigInteger[] publicKey(byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8).split("[ \0]")[0];
        ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(text)).order(ByteOrder.LITTLE_ENDIAN);
        int words = b.getInt();
        b.getInt(); // n0inv
        BigInteger n = BigInteger.ZERO;
        for (int i = 0; i < words; i++)
            n = n.or(BigInteger.valueOf(b.getInt() & 0xffffffffL).shiftLeft(32 * i));
        b.position(b.position() + 4 * words); // R² mod n
        return new BigInteger[]{n, BigInteger.valueOf(b.getInt() & 0xffffffffL)};
    }
}
