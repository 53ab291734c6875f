// Stand-in for the scanner's HTTP API, serving only what VinesClient calls. The scanning engine is
// not rebuilt: a scan reports the findings the stand-in holds when the scan is started.
package scanner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Usage: ScannerStandIn port token critical high medium maxCvss [finalState] */
public final class ScannerStandIn {
    private static final Pattern TARGET = Pattern.compile("\"target\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern ROUTE = Pattern.compile("/api/v1/(scan|report)/([^/]+)(|/status|/kpi|/pdf)");

    private final HttpServer server;
    private final String token;
    private final Map<String, Scan> scans = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();
    /** The findings and final state of the scans started from now on. */
    public volatile int critical, high, medium;
    public volatile double maxCvss;
    public volatile String finalState = "finished";

    private static final class Scan {
        final String id, target, finalState;
        final int critical, high, medium;
        final double maxCvss;
        volatile String status = "running";

        Scan(String id, String target, ScannerStandIn s) {
            this.id = id; this.target = target; this.finalState = s.finalState;
            critical = s.critical; high = s.high; medium = s.medium; maxCvss = s.maxCvss;
        }

        String counts() {
            return "\"critical\":" + critical + ",\"high\":" + high + ",\"medium\":" + medium;
        }
    }

    public static ScannerStandIn start(int port, String token, int critical, int high, int medium, double maxCvss)
            throws IOException {
        ScannerStandIn s = new ScannerStandIn(port, token);
        s.critical = critical; s.high = high; s.medium = medium; s.maxCvss = maxCvss;
        s.server.start();
        return s;
    }

    private ScannerStandIn(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public int port() { return server.getAddress().getPort(); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            json(ex, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        if (ex.getRequestMethod().equals("POST") && path.equals("/api/v1/scans")) {
            Matcher t = TARGET.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!t.find()) {
                json(ex, 400, "{\"error\":\"target required\"}");
                return;
            }
            Scan s = new Scan(String.valueOf(lastId.incrementAndGet()), t.group(1).replaceAll("\\\\(.)", "$1"), this);
            scans.put(s.id, s);
            json(ex, 201, "{\"scan_id\":\"" + s.id + "\"}");
            return;
        }
        Matcher m = ROUTE.matcher(path);
        Scan s = m.matches() && ex.getRequestMethod().equals("GET") ? scans.get(m.group(2)) : null;
        switch (s == null ? "" : m.group(1) + m.group(3)) {
            case "scan/status" -> {
                String now = s.status;
                s.status = s.finalState; // the first poll sees "running", later ones the final state
                json(ex, 200, "{\"status\":" + quote(now) + "}");
            }
            case "scan/kpi" -> json(ex, 200, "{\"risk_scores\":{\"summary\":{" + s.counts() + "}},\"cvss\":{\"max\":"
                    + s.maxCvss + "}}");
            case "scan" -> json(ex, 200, "{\"id\":" + quote(s.id) + ",\"target\":" + quote(s.target) + ",\"status\":"
                    + quote(s.status) + "," + s.counts() + ",\"max_cvss\":" + s.maxCvss + "}");
            case "report/pdf" -> send(ex, 200, "application/pdf", pdf("Scan " + s.id + " of " + s.target + ": critical="
                    + s.critical + ", high=" + s.high + ", medium=" + s.medium + ", max CVSS=" + s.maxCvss));
            default -> json(ex, 404, "{\"error\":\"not found\"}");
        }
    }

    private static void json(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (!head) os.write(body);
        }
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }

    /** A one-page PDF showing one line of text, with its cross-reference table. */
    static byte[] pdf(String text) {
        String content = "BT /F1 11 Tf 40 760 Td (" + text.replaceAll("[\\\\()]", "\\\\$0") + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
                    + " /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", b.length()));
            b.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = b.length();
        b.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    public static void main(String[] args) throws IOException {
        ScannerStandIn s = start(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]),
                Integer.parseInt(args[3]), Integer.parseInt(args[4]), Double.parseDouble(args[5]));
        if (args.length > 6) s.finalState = args[6];
        System.out.println("Scanner stand-in on http://127.0.0.1:" + s.port());
    }
}
