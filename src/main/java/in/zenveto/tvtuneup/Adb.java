/*
 * Speaks the ADB wire protocol over a plain TCP socket to run shell commands on a device. connect
 * loads or creates an RSA key pair in a directory, opens a socket and tries signIn. If the device
 * refuses the signature, connect offers the public key, runs the caller's callback, and keeps
 * opening fresh connections every two seconds until one signs in. All traffic goes through send
 * and read, which write and parse a 24-byte little-endian header followed by a payload. exec then
 * opens one stream per command on the signed-in connection, with ids taken from a shared counter.
 */
package in.zenveto.tvtuneup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/** Minimal pure-Java ADB host client (plaintext framing, RSA public-key auth). Enough for `shell:`. */
final class Adb implements Closeable {
    private static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f,
            OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    private static final int AUTH_TOKEN = 1, AUTH_SIGNATURE = 2, AUTH_RSAPUBLICKEY = 3;
    /**
     * The same bound is advertised in the connect message and enforced on every incoming payload
     * length in read.
     */
    private static final int MAX_PAYLOAD = 256 * 1024;
    // ASN.1 DigestInfo prefix for SHA-1 (what ADB signs over the 20-byte token).
    private static final byte[] SHA1_PREFIX = {
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 };

    private final Socket sock;
    private final DataInputStream in;
    private final OutputStream out;
    /**
     * Starts at 1 and rises by one per exec, so each command's replies can be matched through
     * arg1.
     */
    private int nextId = 1;

    private Adb(String host, int port) throws IOException {
        sock = new Socket(host, port); sock.setTcpNoDelay(true);
        in = new DataInputStream(new BufferedInputStream(sock.getInputStream())); out = new BufferedOutputStream(sock.getOutputStream());
    }

    /**
     * needsAuth runs once, just before the public key is offered. The first connection stays open
     * through the retry loop and is closed in the finally block, whether a retry succeeds or an
     * exception or interrupt escapes; a connection whose handshake throws is closed at once.
     */
    static Adb connect(File keyDir, String host, int port, Runnable needsAuth) throws Exception {
        KeyPair kp = loadOrCreateKey(keyDir);
        Adb adb = new Adb(host, port);
        try {
            if (adb.signIn(kp)) return adb;
            needsAuth.run(); // approve the dialog on the TV; we retry below
            adb.send(AUTH, AUTH_RSAPUBLICKEY, 0, publicKey((RSAPublicKey) kp.getPublic()));
        } catch (Exception e) { adb.close(); throw e; }
        try {
            for (;;) {
                Thread.sleep(2000);
                Adb retry = new Adb(host, port);
                try { if (retry.signIn(kp)) return retry; } catch (Exception e) { retry.close(); throw e; }
                retry.close();
            }
        } finally { adb.close(); }
    }

    /**
     * Returns true as soon as a CNXN reply arrives, either at once or after answering one token
     * with a signature. A second token means the key was not accepted, and any other message
     * throws through expectToken.
     */
    private boolean signIn(KeyPair kp) throws Exception {
        send(CNXN, 0x01000001, MAX_PAYLOAD, "host::\0".getBytes(StandardCharsets.UTF_8));
        Msg m = read();
        if (m.cmd == CNXN) return true;
        expectToken(m);
        send(AUTH, AUTH_SIGNATURE, 0, sign(kp.getPrivate(), m.data));
        m = read();
        if (m.cmd == CNXN) return true;
        expectToken(m);
        return false; // still unapproved (or rejected)
    }

    private static void expectToken(Msg m) throws IOException {
        if (m.cmd != AUTH || m.arg0 != AUTH_TOKEN)
            throw new IOException("unexpected adb message " + Integer.toHexString(m.cmd));
    }

    /** Runs a shell command and returns its combined output. */
    String exec(String command) throws IOException {
        int id = nextId++;
        send(OPEN, id, 0, ("shell:" + command + "\0").getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int remote = 0;
        // Each WRTE is acknowledged with OKAY before the next read, because the device waits for
        // that before sending more output.
        for (;;) {
            Msg m = read();
            // Replies addressed to other local ids are skipped.
            if (m.arg1 != id) continue;
            // OKAY's arg0 is the device's id for this stream, which is kept for the closing CLSE.
            if (m.cmd == OKAY) remote = m.arg0;
            else if (m.cmd == WRTE) { buf.write(m.data); send(OKAY, id, m.arg0, new byte[0]); }
            else if (m.cmd == CLSE) break;
        }
        // remote stays 0 if CLSE arrived before any OKAY, and then no CLSE is sent back.
        if (remote != 0) send(CLSE, id, remote, new byte[0]);
        // The chunks are joined before decoding, so a multi-byte UTF-8 character split across two
        // WRTE payloads stays intact.
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override public void close() throws IOException { sock.close(); }

    // ---- framing ----
    private static final class Msg { int cmd, arg0, arg1; byte[] data; }

    private Msg read() throws IOException {
        byte[] h = new byte[24];
        // readFully blocks until all 24 bytes arrive and throws EOFException if the stream ends
        // first.
        in.readFully(h);
        ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
        Msg m = new Msg();
        m.cmd = b.getInt(); m.arg0 = b.getInt(); m.arg1 = b.getInt();
        int len = b.getInt(); // checksum and magic are not verified
        // The length is read as a signed int, so a header value above Integer.MAX_VALUE shows up
        // here as negative.
        if (len < 0 || len > MAX_PAYLOAD)
            throw new IOException("adb payload length out of range: " + len);
        m.data = new byte[len];
        in.readFully(m.data);
        return m;
    }

    private void send(int cmd, int arg0, int arg1, byte[] data) throws IOException {
        // Sums the payload bytes as unsigned values. For example, bytes 0xFF and 0x01 give 256,
        // not 0.
        int sum = 0; for (byte d : data) sum += d & 0xff;
        ByteBuffer b = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(cmd ^ 0xffffffff);
        out.write(b.array()); out.write(data); out.flush();
    }

    // ---- keys ----
    private static KeyPair loadOrCreateKey(File dir) throws Exception {
        // Keys are stored as raw DER: PKCS#8 for the private key and X.509 for the public key. If
        // only one file exists, a new pair is generated and both files are overwritten.
        File priv = new File(dir, "adbkey"), pub = new File(dir, "adbkey.pub");
        KeyFactory kf = KeyFactory.getInstance("RSA");
        if (priv.exists() && pub.exists()) {
            PublicKey p = kf.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(pub.toPath())));
            PrivateKey k = kf.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(priv.toPath())));
            return new KeyPair(p, k);
        }
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA"); g.initialize(2048);
        KeyPair kp = g.generateKeyPair();
        Files.write(priv.toPath(), kp.getPrivate().getEncoded());
        Files.write(pub.toPath(), kp.getPublic().getEncoded());
        return kp;
    }

    /**
     * PKCS#1 v1.5 encryption with the private key yields a raw signature over the prefix followed
     * by the token. The token therefore stands in for the SHA-1 hash without being hashed again.
     */
    private static byte[] sign(PrivateKey k, byte[] token) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, k);
        c.update(SHA1_PREFIX);
        return c.doFinal(token);
    }

    // ---- ADB public-key blob: the android_pubkey struct (base64) + host label ----
    static byte[] publicKey(RSAPublicKey key) {
        BigInteger n = key.getModulus();
        BigInteger R = BigInteger.ONE.shiftLeft(32);
        int words = n.bitLength() / 32; // 64 for 2048-bit
        // Layout: word count, n0inv, modulus words, R² words and the exponent. For 64 words that
        // is 64*8+12 = 524 bytes.
        ByteBuffer b = ByteBuffer.allocate(words * 8 + 8 + 4).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(words);
        // -n⁻¹ mod 2^32, the Montgomery constant. intValue keeps its low 32 bits.
        b.putInt(n.mod(R).modInverse(R).negate().intValue());     // n0inv
        for (int i = 0; i < words; i++) b.putInt(n.shiftRight(32 * i).intValue()); // modulus (LE words)
        // Here R is 2^(32*words), not the 2^32 used above.
        BigInteger rr = BigInteger.ONE.shiftLeft(64 * words).mod(n);            // R^2 mod n
        for (int i = 0; i < words; i++) b.putInt(rr.shiftRight(32 * i).intValue());
        b.putInt(key.getPublicExponent().intValue());              // exponent
        // The key text is followed by a space, the host label and a terminating NUL.
        String s = Base64.getEncoder().encodeToString(b.array()) + " tvtuneup\0";
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
