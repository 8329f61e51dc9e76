package devicestandin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;

/**
 * A plain stand-in for the weighing device (load-cell transmitter), for tests and local runs. It
 * speaks the app's command protocol over TCP on 127.0.0.1 or over any stream pair; every reply is
 * computed from its state, no canned answers.
 *
 * <p>Protocol: commands and replies end in a carriage return (0x0D); a '\n' is ignored, so is an
 * empty command. Replies: "OK"/"ERR" for every write and OP&lt;address&gt;; ID "D:1210" (id padded to
 * 4 digits); IV "V:123" (padded to 3 digits, so the reply is always longer than 5 chars); GN, GG,
 * GA, GT, GS as one letter (N, G, A, T, S) plus a sign and the value zero-padded to the display
 * width with a point DP places from the right, always present (trailing when DP is 0, like the
 * all-nines marker), e.g. "N+0012.5", "N+00012." (DP 0), "G-0.0350" (DP 4); width 7 incl. sign,
 * 8 for LDU69, LDM88 and DAD141 ids. A value too large for the width gets more digits, not
 * clamped. Parameter reads are the name and plain digits ("FL3", "TL175", "CE1", "CG10000").
 *
 * <p>Model (weights in display units): raw = 1.5 + 0.8 * load; gross = (raw - zero) * gain;
 * net = gross - tare; each rounded (half away from zero) to display increments of 10^-DP. Default zero and
 * gain make gross equal the load. TL and CG&lt;n&gt; are in display increments (TL175 at DP 1 is
 * 17.5). ST tares the present gross, RT clears it. CE&lt;n&gt; opens calibration when n equals the
 * counter; while open CZ sets zero = raw(present load) and CG&lt;n&gt; sets gain so the present load
 * reads n increments; CS closes it and steps the counter. GA, SA, TL, SD, MT need a GA device;
 * GP-1 a GP device; RW, TT an RW device (as ComDeviceService's DeviceSupports* tables); else ERR.
 *
 * <p>Streams: SN, SG, SA and GP-1 start a stream on that connection and get no direct reply. The
 * next command (at its return) stops the stream, and is then answered as usual; no stream byte
 * follows that reply. Sample k of a stream is taken at t0 + k * streamIntervalMs (default 5 ms,
 * ~200 lines/s) and written at that wall-clock time. The item timeline starts (t = 0) with the
 * device's first stream and runs on in real time, so a later stream (SN after the SA marker, as
 * the app sends it) goes on where the item is, not from a fresh cycle. The streamed load: resting
 * load for 20% of itemPeriodMs, linear rise to load + itemWeight over 10%, held 40%, falls over
 * 10%, rest 20%, repeating. A trigger machine (one per connection, so it goes on from SA into the
 * SN that follows) runs on the streamed net: a rising crossing of TL gives status 2 for SD ms
 * (skipped when SD is 0), then 4 for MT ms, then 0; a rising crossing within RW ms after such an
 * end is a re-trigger: status 3 for TT ms, then 0 (no window follows it). The
 * mean load over the last measure time is what GA then reports (until setLoad). SN: "N..." net
 * lines, SG: "G..." gross lines, SA: net lines where the sample at each (non re-)trigger is
 * replaced by the all-nines marker "N+9999.9" (for DP 1) that CalcAverageStartString expects.
 * GP-1: 9-byte packets 'P', b1 = status | 0x80 (short layout) | 0x20 (over) | 0x10 (under), b2 =
 * last digit (layout 0), b3 = b4 = 0, b5 = sign bit 7 + first digit, b6 and b7 two BCD digits
 * each, 0x0D. Layout 0 carries 6 digits of net increments, the short layout 5. No data byte can be
 * 0x0D: digits are BCD (low nibble at most 9) and b1 never has bit 3 set. If a stream falls
 * behind (a pause), it catches up with a burst, so sample k always stands for k * interval.
 *
 * <p>Threads are daemons. serve() starts its own thread and returns at once; close() closes both
 * streams (the peer reads EOF), but a reader blocked on a java.io.PipedInputStream only wakes
 * when its writer writes or closes, so that thread may linger (daemon, harmless).
 */
public class DeviceStandIn implements Closeable {
    static final double RAW_OFFSET = 1.5, RAW_SENS = 0.8;
    /** name -> {min, max, default}; read with get(name), preset with set(name, value). */
    private static final Map<String, int[]> PARAMS = new LinkedHashMap<>();
    static {
        int[][] t = {{0, 5, 1}, {0, 9, 2}, {0, 99, 2}, {0, 9999, 10}, {0, 3, 0}, {0, 7, 0},
                {0, 999999, 175}, {0, 65535, 50}, {0, 65535, 300}, {0, 65535, 0}, {0, 65535, 100},
                {0, 65535, 1}, {1, 999999, 10000}};
        String[] n = {"DP", "FL", "NR", "NT", "FM", "UR", "TL", "SD", "MT", "RW", "TT", "CE", "CG"};
        for (int i = 0; i < n.length; i++) PARAMS.put(n[i], t[i]);
    }

    public final int id;
    public volatile int version = 123;
    public volatile double load, zero = RAW_OFFSET, gain = 1 / RAW_SENS, tare;
    public volatile double itemWeight = 10.0, lastAverageLoad = Double.NaN;
    public volatile int itemPeriodMs = 1000, streamIntervalMs = 5, saves;
    public volatile boolean calOpen, gpShortLayout;
    /** OP&lt;address&gt; answers OK for this address only; null accepts any address. */
    public volatile String subAddress;
    /** Every command received, without its return, in arrival order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, Integer> values = new ConcurrentHashMap<>();
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private final List<ServerSocket> servers = Collections.synchronizedList(new ArrayList<>());
    private long epoch = -1; // System.nanoTime() of the first stream: t = 0 of the item timeline

    public DeviceStandIn() { this(1210, 12.5); }
    public DeviceStandIn(int id) { this(id, 12.5); }
    public DeviceStandIn(int id, double load) {
        this.id = id;
        this.load = load;
        PARAMS.forEach((k, v) -> values.put(k, v[2]));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4001;
        DeviceStandIn d = new DeviceStandIn(args.length > 1 ? Integer.parseInt(args[1]) : 1210,
                args.length > 2 ? Double.parseDouble(args[2]) : 12.5);
        System.out.println("DeviceStandIn id " + d.id + " listening on 127.0.0.1:" + d.startTcp(port));
        new CountDownLatch(1).await();
    }

    // ---- public surface -------------------------------------------------------------------

    /** Listens on 127.0.0.1 (0 = a free port); each connection is served on its own thread. */
    public int startTcp(int port) throws IOException {
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        servers.add(ss);
        daemon("standin-accept-" + ss.getLocalPort(), () -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    s.setTcpNoDelay(true);
                    serve(s.getInputStream(), s.getOutputStream(), s);
                } catch (IOException e) {
                    // closed, or a failed accept: the loop test decides
                }
            }
        });
        return ss.getLocalPort();
    }

    /** Serves one stream pair on a new daemon thread and returns at once; ends at EOF or close(). */
    public void serve(InputStream in, OutputStream out) { serve(in, out, null); }

    /** Stops listening and drops every open connection (streams closed, so the peer sees EOF). */
    @Override
    public void close() {
        synchronized (servers) {
            for (ServerSocket ss : servers) quiet(ss);
            servers.clear();
        }
        for (Conn c : conns) c.shut();
    }

    public void setLoad(double newLoad) {
        load = newLoad;
        lastAverageLoad = Double.NaN;
    }

    /** A parameter: DP FL NR NT FM UR TL SD MT RW TT CE (counter) CG (span value). */
    public int get(String name) {
        Integer v = values.get(name);
        if (v == null) throw new IllegalArgumentException("no parameter " + name);
        return v;
    }

    public void set(String name, int value) {
        if (!PARAMS.containsKey(name)) throw new IllegalArgumentException("no parameter " + name);
        values.put(name, value);
    }

    /** Display width incl. sign, as GetDeviceInitDisp: 8 for LDU69, LDM88, DAD141 ids, else 7. */
    public int width() {
        switch (id) {
            case 6910: case 8813: case 8814: case 8815: case 1410: case 1414: return 8;
            default: return 7;
        }
    }
    public boolean hasGA() { return id == 1210 || id == 1410 || id == 7210 || id == 7813 || id == 8813 || id == 6810; }
    public boolean hasGP() { return id == 1210 || id == 1410 || id == 7813 || id == 8813; }
    public boolean hasRW() { return id == 1210 || id == 7813 || id == 8813; }

    // ---- model ----------------------------------------------------------------------------

    private double scale() { return Math.pow(10, get("DP")); }
    /** Display increments, rounded half away from zero (the epsilon absorbs binary fractions). */
    private long counts(double weight) {
        long c = Math.round(Math.abs(weight) * scale() + 1e-9);
        return weight < 0 ? -c : c;
    }
    private static double raw(double l) { return RAW_OFFSET + l * RAW_SENS; }
    long grossCounts(double l) { return counts((raw(l) - zero) * gain); }
    long netCounts(double l) { return grossCounts(l) - counts(tare); }

    /** Letter, sign, digits padded to width-2 with the point DP places from the right. */
    String format(char letter, long c) {
        int dp = get("DP");
        StringBuilder s = new StringBuilder(Long.toString(Math.abs(c)));
        while (s.length() < width() - 2) s.insert(0, '0');
        s.insert(s.length() - dp, '.');
        return letter + (c < 0 ? "-" : "+") + s;
    }

    String marker() { return format('N', (long) Math.pow(10, width() - 2) - 1); }

    /** The streamed load at t ms after the stream start: an item passing, see the class doc. */
    double loadAt(double tMs) {
        double p = (tMs % Math.max(1, itemPeriodMs)) / Math.max(1, itemPeriodMs), f;
        if (p < 0.2 || p >= 0.8) f = 0;
        else if (p < 0.3) f = (p - 0.2) / 0.1;
        else if (p < 0.7) f = 1;
        else f = (0.8 - p) / 0.1;
        return load + itemWeight * f;
    }

    /** Trigger machine on the streamed net; status as the GP packets carry it. */
    final class Checker {
        int status;
        boolean triggered;
        private long prev = Long.MAX_VALUE;
        private double since, windowEnd = -1, sum;
        private int n;

        int step(double t, double l) {
            long net = netCounts(l), tl = get("TL");
            boolean rise = prev < tl && net >= tl;
            prev = net;
            triggered = false;
            if (status == 2 && t - since >= get("SD")) { status = 4; since = t; sum = 0; n = 0; }
            if (status == 4 && t - since >= get("MT")) {
                status = 0; since = t;
                windowEnd = hasRW() ? t + get("RW") : -1;
                if (n > 0) lastAverageLoad = sum / n;
            }
            if (status == 3 && t - since >= get("TT")) status = 0;
            if (status == 0 && rise) {
                since = t;
                if (t < windowEnd) { status = 3; windowEnd = -1; }
                else { status = get("SD") > 0 ? 2 : 4; triggered = true; sum = 0; n = 0; }
            }
            if (status == 4) { sum += l; n++; }
            return status;
        }
    }

    byte[] gpPacket(double l, int status) {
        long c = netCounts(l), a = Math.abs(c);
        int digits = gpShortLayout ? 5 : 6, b1 = status & 7;
        long max = (long) Math.pow(10, digits) - 1;
        if (a > max) { a = max; b1 |= c < 0 ? 0x10 : 0x20; }
        int[] v = new int[digits];
        for (int i = digits - 1; i >= 0; i--, a /= 10) v[i] = (int) (a % 10);
        if (gpShortLayout) b1 |= 0x80;
        return new byte[] {'P', (byte) b1, (byte) (gpShortLayout ? 0 : v[5]), 0, 0,
                (byte) ((c < 0 ? 0x80 : 0) | v[0]), (byte) (v[1] << 4 | v[2]), (byte) (v[3] << 4 | v[4]), 0x0D};
    }

    // ---- commands -------------------------------------------------------------------------

    /** Handles one command; returns the reply without its return, or null when a stream started. */
    synchronized String command(Conn c, String cmd) {
        received.add(cmd);
        long dpScale = Math.round(scale());
        switch (cmd) {
            case "ID": return "D:" + String.format("%04d", id);
            case "IV": return "V:" + String.format("%03d", version);
            case "GN": return format('N', netCounts(load));
            case "GG": return format('G', grossCounts(load));
            case "GT": return format('T', counts(tare));
            case "GS": return format('S', counts(raw(load)));
            case "GA":
                if (!hasGA()) return "ERR";
                return format('A', netCounts(Double.isNaN(lastAverageLoad) ? load : lastAverageLoad));
            case "ST": tare = (double) grossCounts(load) / dpScale; return "OK";
            case "RT": tare = 0; return "OK";
            case "WP": saves++; return "OK";
            case "CZ":
                if (!calOpen) return "ERR";
                zero = raw(load);
                lastAverageLoad = Double.NaN;
                return "OK";
            case "CS":
                if (!calOpen) return "ERR";
                calOpen = false;
                values.merge("CE", 1, Integer::sum);
                return "OK";
            case "OP": return "OP" + (subAddress == null ? "0" : subAddress);
            case "SN": case "SG": c.startStream(cmd.charAt(1)); return null;
            case "SA": if (!hasGA()) return "ERR"; c.startStream('A'); return null;
            case "GP-1": if (!hasGP()) return "ERR"; c.startStream('P'); return null;
            default: break;
        }
        if (cmd.startsWith("OP")) return subAddress == null || subAddress.equals(cmd.substring(2)) ? "OK" : "ERR";
        String name = cmd.length() >= 2 ? cmd.substring(0, 2) : cmd, arg = cmd.substring(name.length());
        int[] range = PARAMS.get(name);
        if (range == null) return "ERR";
        if ((name.equals("TL") || name.equals("SD") || name.equals("MT")) && !hasGA()) return "ERR";
        if ((name.equals("RW") || name.equals("TT")) && !hasRW()) return "ERR";
        if (arg.isEmpty()) return name + get(name);
        if (!arg.matches("[0-9]{1,9}")) return "ERR";
        int v = Integer.parseInt(arg);
        switch (name) {
            case "CE":
                if (v != get("CE")) return "ERR";
                calOpen = true;
                return "OK";
            case "CG": {
                double span = raw(load) - zero;
                if (!calOpen || v < range[0] || v > range[1] || Math.abs(span) < 1e-9) return "ERR";
                gain = (double) v / dpScale / span;
                values.put("CG", v);
                lastAverageLoad = Double.NaN;
                return "OK";
            }
            default:
                if (v < range[0] || v > range[1]) return "ERR";
                values.put(name, v);
                return "OK";
        }
    }

    // ---- transport ------------------------------------------------------------------------

    private void serve(InputStream in, OutputStream out, Socket socket) {
        Conn c = new Conn(in, out, socket);
        conns.add(c);
        daemon("standin-conn", c::run);
    }

    final class Conn {
        final InputStream in;
        final OutputStream out;
        final Socket socket;
        volatile boolean open = true, streaming;
        private volatile Thread streamer;
        private final Checker ck = new Checker(); // kept across this connection's streams

        Conn(InputStream in, OutputStream out, Socket socket) { this.in = in; this.out = out; this.socket = socket; }

        void run() {
            StringBuilder line = new StringBuilder();
            byte[] buf = new byte[1024];
            try {
                for (int n; open && (n = in.read(buf)) != -1; ) {
                    for (int i = 0; i < n; i++) {
                        char ch = (char) (buf[i] & 0xFF);
                        if (ch == '\r') {
                            String cmd = line.toString().trim();
                            line.setLength(0);
                            if (cmd.isEmpty()) continue;
                            stopStream();
                            String reply = command(this, cmd);
                            if (reply != null) send((reply + "\r").getBytes(StandardCharsets.ISO_8859_1));
                        } else if (ch != '\n' && line.length() < 256) {
                            line.append(ch);
                        }
                    }
                }
            } catch (IOException e) {
                // dropped link or close(): fall through to shut
            } finally {
                shut();
            }
        }

        void send(byte[] b) throws IOException {
            synchronized (out) {
                out.write(b);
                out.flush();
            }
        }

        void startStream(char kind) {
            streaming = true;
            streamer = daemon("standin-stream-" + kind, () -> stream(kind));
        }

        void stopStream() {
            Thread t = streamer;
            streaming = false;
            if (t != null && t != Thread.currentThread()) {
                LockSupport.unpark(t);
                try { t.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
            streamer = null;
        }

        private void stream(char kind) {
            long deadline = System.nanoTime();
            double t;
            synchronized (DeviceStandIn.this) {
                if (epoch < 0) epoch = deadline;
                t = Math.round((deadline - epoch) / 1e6);
            }
            try {
                while (streaming && open) {
                    double l = loadAt(t);
                    int status = ck.step(t, l);
                    String text = kind == 'G' ? format('G', grossCounts(l))
                            : kind == 'A' && ck.triggered ? marker() : format('N', netCounts(l));
                    send(kind == 'P' ? gpPacket(l, status) : (text + "\r").getBytes(StandardCharsets.ISO_8859_1));
                    int iv = Math.max(1, streamIntervalMs);
                    t += iv;
                    deadline += iv * 1_000_000L;
                    for (long w; streaming && open && (w = deadline - System.nanoTime()) > 0; ) LockSupport.parkNanos(w);
                }
            } catch (IOException e) {
                // the link went away; the reader thread ends the connection
            }
        }

        void shut() {
            open = false;
            streaming = false;
            conns.remove(this);
            quiet(socket);
            quiet(in);
            quiet(out);
            Thread t = streamer;
            if (t != null) LockSupport.unpark(t);
        }
    }

    private static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void quiet(Closeable c) {
        try { if (c != null) c.close(); } catch (IOException e) { /* already gone */ }
    }
}
