// Stand-in for the skin camera device (the Wi-Fi camera the app reaches through native-lib / Dllipcsdk).
// It speaks the small protocol of our own stubs/c/native-lib.c, not the vendor's.
//
// Protocol (TCP, one request per connection):
//   client -> server: one text line  "CMD user pwd\n" | "VIDEO user pwd channel stream\n" | "IMAGE user pwd type\n"
//   server -> client: one text line  "OK\n" or "DENIED\n" (wrong user/password; then the server closes)
//   then binary messages, each a 4-byte big-endian length followed by that many bytes:
//   CMD   - 8-byte command frames whenever a button is pressed, until either side closes;
//           buttons {0xAA, 5, 0, 0, 0, value, code, 0}, moisture {0xAA, 0x86, 0, 0, 0, 0, raw, 0}
//   VIDEO - placeholder H.264 Annex-B access units (SPS, PPS, IDR) every ~100 ms, until closed
//   IMAGE - one message: a JPEG for type 1/2/4, length 0 for commands (0, 7, 11, 12 light, 10 power off,
//           13 moisture check); then the server closes.
// User and password must not contain spaces.
//
// Run: java stubs/servers/standin/SkinCamera.java [port] [user] [password]   (default 90 admin admin)
// stdin: burst | freeze | whole | poweroff | light N | moisture N | quit
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class SkinCamera {
    // 按键码，bData[6]
    public static final int CODE_LIGHT = 1, CODE_BURST = 2, CODE_WHOLE = 3, CODE_FREEZE = 4, CODE_POWER_OFF = 5;

    private static final byte[] H264_UNIT = {
            0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e, (byte) 0x95, (byte) 0xa8, 0x28, 0x0f, 0x64,   // SPS
            0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80,                                // PPS
            0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x00, 0x33, (byte) 0xff, 0x10, 0x20   // IDR
    };

    private final String host;
    private final int port;
    private final String user;
    private final String pwd;
    private ServerSocket server;
    private final List<Integer> requests = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<OutputStream> cmdClients = new CopyOnWriteArrayList<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final AtomicInteger videoClients = new AtomicInteger();
    private volatile int light = 1;          // 0 off, 1 white, 2 UV, 4 polarised
    private volatile boolean poweredOff;
    private volatile int moisture = 52;      // raw x, the app shows 20 + (x - 16) / 6

    public SkinCamera(int port, String user, String pwd) {
        this(null, port, user, pwd);
    }

    /** host null = all interfaces; port 0 = any free port (see getPort()). */
    public SkinCamera(String host, int port, String user, String pwd) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.pwd = pwd;
    }

    /** Returns once the port is listening. */
    public synchronized SkinCamera start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(host == null ? new InetSocketAddress(port) : new InetSocketAddress(host, port));
        final ServerSocket ss = server;
        daemon("skincamera-accept", () -> {
            while (!ss.isClosed()) {
                try {
                    final Socket s = ss.accept();
                    sockets.add(s);
                    if (ss.isClosed()) closeQuietly(s);   // raced with stop()
                    daemon("skincamera-conn", () -> serve(s));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return this;
    }

    public synchronized void stop() {
        if (server != null) closeQuietly(server);
        for (Socket s : sockets) closeQuietly(s);
    }

    public int getPort() { return server.getLocalPort(); }
    /** Every IMAGE request type received so far, in order. */
    public List<Integer> requests() { synchronized (requests) { return new ArrayList<>(requests); } }
    public int commandClients() { return cmdClients.size(); }
    public int videoClients() { return videoClients.get(); }
    public int light() { return light; }
    public boolean poweredOff() { return poweredOff; }
    public int moisture() { return moisture; }
    public void setMoisture(int raw) { moisture = raw; }

    // 设备按键
    public void pressBurst() { sendButton(CODE_BURST, 0); }
    public void pressFreeze() { sendButton(CODE_FREEZE, 0); }
    public void pressWholePhoto() { sendButton(CODE_WHOLE, 0); }
    public void pressLight(int value) { light = value; sendButton(CODE_LIGHT, value); }
    public void pressPowerOff() { poweredOff = true; sendButton(CODE_POWER_OFF, 0); }
    public void sendMoisture(int raw) { moisture = raw; sendFrame(new byte[]{(byte) 0xAA, (byte) 0x86, 0, 0, 0, 0, (byte) raw, 0}); }

    public void sendButton(int code, int value) {
        sendFrame(new byte[]{(byte) 0xAA, 5, 0, 0, 0, (byte) value, (byte) code, 0});
    }

    /** Sends a raw command frame to every open command connection. */
    public void sendFrame(byte[] frame) {
        for (OutputStream out : cmdClients) {
            try {
                writeMessage(out, frame);
            } catch (IOException e) {
                cmdClients.remove(out);
            }
        }
    }

    private void serve(Socket s) {
        try {
            s.setSoTimeout(5000);
            String[] req = readLine(s.getInputStream()).split(" ", -1);
            OutputStream out = s.getOutputStream();
            if (req.length < 3 || !req[1].equals(user) || !req[2].equals(pwd)) {
                if (!req[0].isEmpty()) System.out.println("SkinCamera: refused " + req[0] + " login");
                out.write("DENIED\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("OK\n".getBytes(StandardCharsets.US_ASCII));
            s.setSoTimeout(0);
            if (req[0].equals("CMD")) {
                cmdClients.add(out);
                try {
                    while (s.getInputStream().read() != -1) ;   // nothing expected; wait for the close
                } finally {
                    cmdClients.remove(out);
                }
            } else if (req[0].equals("VIDEO")) {
                videoClients.incrementAndGet();
                try {
                    while (true) {
                        writeMessage(out, H264_UNIT);
                        Thread.sleep(100);
                    }
                } finally {
                    videoClients.decrementAndGet();
                }
            } else if (req[0].equals("IMAGE") && req.length >= 4) {
                writeMessage(out, handleImage(Integer.parseInt(req[3].trim())));
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            // connection closed or bad request
        } finally {
            sockets.remove(s);
            closeQuietly(s);
        }
    }

    private byte[] handleImage(int type) throws IOException {
        requests.add(type);
        System.out.println("SkinCamera: request " + type);
        switch (type) {
            case 1: return jpeg(Color.WHITE);
            case 2: return jpeg(new Color(0x8A2BE2));   // violet
            case 4: return jpeg(new Color(0xFFBF00));   // amber
            case 0: light = 0; break;
            case 7: light = 1; break;
            case 11: light = 2; break;
            case 12: light = 4; break;
            case 10: poweredOff = true; break;
            case 13: sendMoisture(moisture); break;
        }
        return new byte[0];
    }

    private static byte[] jpeg(Color c) throws IOException {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", bos);
        return bos.toByteArray();
    }

    private static void writeMessage(OutputStream out, byte[] data) throws IOException {
        synchronized (out) {   // one write per message: length (big-endian) + bytes
            out.write(ByteBuffer.allocate(4 + data.length).putInt(data.length).put(data).array());
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n' && sb.length() < 1024) sb.append((char) c);
        return sb.toString().trim();
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 90;
        SkinCamera cam = new SkinCamera(port, args.length > 1 ? args[1] : "admin", args.length > 2 ? args[2] : "admin").start();
        System.out.println("SkinCamera listening on " + cam.getPort()
                + "; commands: burst, freeze, whole, poweroff, light N, moisture N, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            try {
                switch (w[0]) {
                    case "burst": cam.pressBurst(); break;
                    case "freeze": cam.pressFreeze(); break;
                    case "whole": cam.pressWholePhoto(); break;
                    case "poweroff": cam.pressPowerOff(); break;
                    case "light": cam.pressLight(Integer.parseInt(w[1])); break;
                    case "moisture": cam.sendMoisture(Integer.parseInt(w[1])); break;
                    case "quit": cam.stop(); return;
                    case "": continue;
                    default: System.out.println("unknown command: " + line); continue;
                }
                System.out.println("sent " + line.trim() + " to " + cam.commandClients() + " command connection(s)");
            } catch (RuntimeException e) {
                System.out.println("bad command: " + line);
            }
        }
        // stdin closed (e.g. started in the background): keep serving until killed
        Thread.currentThread().join();
    }
}
