// Stand-in for the three servers the app calls: the customer lookup (getUserInfo.do), the skin
// report upload (saveSkinReport.do) and the upgrade file server (apkUpgradeFile plus the APK).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Routes by path only, so the app can reach it through the skin.server setting. Binds to
 * 127.0.0.1 unless a host is given; port 0 picks a free port (see port()).
 */
public class SkinServer {

    public static final String USER_INFO_PATH = "/public/app/getUserInfo.do";
    public static final String REPORT_PATH = "/public/app/saveSkinReport.do";
    public static final String UPGRADE_PATH = "/app/apkUpgradeFile";
    public static final String APK_PATH = "/app/Skin.apk";
    public static final String DEFAULT_CUSTOMERS = "stubs/servers/standin/customers.properties";
    public static final String DEFAULT_VERSION = "1.0.1";
    public static final String DEFAULT_DESCRIBE = "1. 优化皮肤检测速度\n2. 修复已知问题";
    public static final int UNKNOWN_CODE = 1001;
    private static final String[] REPORT_FIELDS = {"customerId", "dryness", "moisture", "createTime"};

    private final String host;
    private final Map<String, String[]> customers = new LinkedHashMap<>();
    private final String apkVersion;
    private final String upgradeDescribe;
    private final File apkFile;
    private final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private ExecutorService executor;

    public SkinServer(int port, File customersFile, String apkVersion, File apkFile) throws IOException {
        this("127.0.0.1", port, customersFile, apkVersion, null, apkFile);
    }

    /** Null arguments take the defaults: loopback, customers.properties in stubs, 1.0.1, no APK. */
    public SkinServer(String host, int port, File customersFile, String apkVersion, String upgradeDescribe,
                      File apkFile) throws IOException {
        this.host = host == null ? "127.0.0.1" : host;
        this.apkVersion = apkVersion == null ? DEFAULT_VERSION : apkVersion;
        this.upgradeDescribe = upgradeDescribe == null ? DEFAULT_DESCRIBE : upgradeDescribe;
        this.apkFile = apkFile;
        File file = customersFile == null ? new File(DEFAULT_CUSTOMERS) : customersFile;
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            props.load(reader);
        }
        for (String code : props.stringPropertyNames()) {
            customers.put(code, props.getProperty(code).split("\\|", -1));
        }
        server = HttpServer.create(new InetSocketAddress(this.host, port), 0);
        server.createContext("/", this::handle);
    }

    public SkinServer start() {
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Base URL such as http://127.0.0.1:8089, the value for the skin.server setting. */
    public String baseUrl() {
        return "http://" + host + ":" + port();
    }

    /** Copies of the reports received so far, oldest first. */
    public List<Map<String, String>> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (USER_INFO_PATH.equals(path)) {
                userInfo(ex);
            } else if (REPORT_PATH.equals(path)) {
                report(ex);
            } else if (UPGRADE_PATH.equals(path)) {
                String hostHeader = ex.getRequestHeaders().getFirst("Host");
                String base = hostHeader == null || hostHeader.isEmpty() ? host + ":" + port() : hostHeader;
                send(ex, 200, "{\"newApkUrl\":" + str("http://" + base + APK_PATH)
                        + ",\"newApkVersion\":" + str(apkVersion)
                        + ",\"upgradeDescribe\":" + str(upgradeDescribe) + "}");
            } else if (APK_PATH.equals(path) && apkFile != null && apkFile.isFile()) {
                ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                boolean head = "HEAD".equals(ex.getRequestMethod());
                ex.sendResponseHeaders(200, head ? -1 : apkFile.length());
                if (!head) {
                    try (OutputStream out = ex.getResponseBody()) {
                        Files.copy(apkFile.toPath(), out);
                    }
                }
            } else {
                send(ex, 404, "{\"responeCode\":404,\"message\":" + str("not found: " + path) + "}");
            }
        } finally {
            ex.close();
        }
    }

    private void userInfo(HttpExchange ex) throws IOException {
        String code = form(ex).get("code");
        String[] c = code == null ? null : customers.get(code.trim());
        if (c == null) {
            send(ex, 200, "{\"responeCode\":" + UNKNOWN_CODE + ",\"requestId\":" + str(requestId())
                    + ",\"message\":" + str("unknown code") + "}");
            return;
        }
        int sex;
        try {
            sex = Integer.parseInt(field(c, 3).trim());
        } catch (NumberFormatException e) {
            sex = 0;
        }
        send(ex, 200, "{\"responeCode\":0,\"requestId\":" + str(requestId()) + ",\"data\":{\"sex\":" + sex
                + ",\"customerId\":" + str(field(c, 0)) + ",\"name\":" + str(field(c, 1))
                + ",\"mobile\":" + str(field(c, 2)) + ",\"headerUrl\":\"\"}}");
    }

    private void report(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        Map<String, String> report = new LinkedHashMap<>();
        for (String name : REPORT_FIELDS) {
            String value = form.get(name);
            if (value == null || value.isEmpty()) {
                send(ex, 400, "{\"responeCode\":400,\"message\":" + str("missing field: " + name) + "}");
                return;
            }
            report.put(name, value);
        }
        // Like the customer lookup, an unknown customer is answered 200 with a failure code.
        if (customers.values().stream().noneMatch(c -> field(c, 0).equals(report.get("customerId")))) {
            send(ex, 200, "{\"responeCode\":" + UNKNOWN_CODE + ",\"message\":" + str("unknown customer") + "}");
            return;
        }
        reports.add(Collections.unmodifiableMap(report));
        System.out.println("report " + report);
        send(ex, 200, "{\"responeCode\":0,\"message\":\"ok\"}");
    }

    /** Query parameters, then the urlencoded body (whatever Content-Type says), the body winning. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), params);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(body);
        }
        parse(new String(body.toByteArray(), StandardCharsets.UTF_8), params);
        return params;
    }

    private static void parse(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (!name.isEmpty()) {
                into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    private static String field(String[] values, int i) {
        return i < values.length ? values[i] : "";
    }

    private String requestId() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** A JSON string literal: quotes, backslashes and control characters escaped. */
    static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch == '\n') {
                sb.append("\\n");
            } else if (ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** java stubs/servers/standin/SkinServer.java PORT [apkVersion apkFile [host]] */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/servers/standin/SkinServer.java PORT [apkVersion apkFile [host]]");
            System.exit(2);
        }
        String customers = System.getProperty("skin.customers");
        SkinServer s = new SkinServer(args.length > 3 ? args[3] : null, Integer.parseInt(args[0]),
                customers == null ? null : new File(customers), args.length > 1 ? args[1] : null, null,
                args.length > 2 ? new File(args[2]) : null).start();
        System.out.println("SkinServer listening on " + s.baseUrl() + " (skin.server=" + s.baseUrl() + ")");
    }
}
