/*
 * Stand-in for the app's top-up server (the real backend is not available).
 * It keeps per-client state in memory and answers every call the app makes.
 * The SMS gateway and the top-up carrier are NOT rebuilt: verification codes are
 * printed on the console ("SMS to +53...: code 1234"), and a top-up "fails" only
 * when the number's last digit is 0.
 *
 * Start:  java stubs/server/Server.java [port]      (default port 8080)
 * Tests:  Server s = Server.start(port); ... s.stop();
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Server {

    static final String TOKEN_HEADER = "X-Recargadobleacuba-Token";
    static final String E164 = "^\\+[1-9]\\d{6,14}$";
    static final String CUBAN = "^\\+535\\d{7}$";
    static final Set<String> PATHS = Set.of("init", "notification/read", "notification/dismiss", "push",
            "code/request", "code/validate", "progress", "impression", "video/request", "video/visited",
            "recharges", "products", "recharge/validate", "recharge", "activation", "settings");

    /** One catalogue entry; amount and hours stay server-side. */
    record Product(int id, String name, String value, String received, String operator, String operatorName,
                   double amount, int hours) {
        Map<String, Object> json() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("name", name);
            m.put("value", value);
            m.put("received", received);
            m.put("operator", operator);
            m.put("operator_name", operatorName);
            return m;
        }
    }

    static final List<Product> CATALOGUE = List.of(
            new Product(1, "Recarga", "10 CUC", "20 CUC", "cubacel", "Cubacel", 10, 0),
            new Product(2, "Recarga", "20 CUC", "40 CUC", "cubacel", "Cubacel", 20, 0),
            new Product(3, "Nauta", "5 CUC", "10 horas", "nauta", "Nauta", 5, 10),
            new Product(4, "Nauta", "10 CUC", "20 horas", "nauta", "Nauta", 10, 20));

    /** Per-client state. */
    static class Client {
        String token, identifierForVendor, name = "", mobile = "", pushToken = "";
        int saldoSms = 10, progress = 0, impressions = 0;
        final Map<String, String> codes = new HashMap<>();
        final List<Map<String, Object>> recharges = new ArrayList<>(); // newest first
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Client> byToken = new HashMap<>();
    private final Map<String, Client> byVendor = new HashMap<>();
    private int nextRechargeId = 1;

    private Server(HttpServer http) {
        this.http = http;
    }

    /** Binds on all interfaces at {@code port} (0 = any free port) and starts serving, with fresh state. */
    public static Server start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        Server server = new Server(http);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    /** The port actually bound (useful after {@code start(0)}). */
    public int port() {
        return http.getAddress().getPort();
    }

    /** Stops at once. */
    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Server server = start(port);
        System.out.println("Top-up stand-in server listening on http://0.0.0.0:" + server.port() + "/");
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Map<String, String> fields = parseForm(readAll(ex.getRequestBody()));
            String token = ex.getRequestHeaders().getFirst(TOKEN_HEADER);
            Object answer;
            synchronized (this) {
                try {
                    answer = dispatch(path, token, fields);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    answer = error("Error interno del servidor");
                }
            }
            String json = Json.write(answer);
            System.out.println(ex.getRequestMethod() + " /" + path + logFields(path, token, fields) + " -> " + json);
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.getResponseHeaders().set("Connection", "close");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } finally {
            ex.close();
        }
    }

    private static String logFields(String path, String token, Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        if (token != null && !path.equals("init")) {
            sb.append(" token=").append(token, 0, Math.min(4, token.length())).append("..");
        }
        boolean hideCredentials = path.equals("code/validate");
        for (Map.Entry<String, String> e : fields.entrySet()) {
            String k = e.getKey();
            if (hideCredentials && !k.equals("mobile") && !k.equals("code")) {
                sb.append(' ').append(k);
            } else {
                sb.append(' ').append(k).append('=').append(e.getValue());
            }
        }
        return sb.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        return buf.toString(StandardCharsets.UTF_8);
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return fields;
    }

    // ---------------------------------------------------------------- endpoints

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> error(String msg) {
        return obj("error", msg);
    }

    private static String field(Map<String, String> f, String k) {
        String v = f.get(k);
        return v == null ? "" : v.trim();
    }

    private Object dispatch(String path, String token, Map<String, String> f) {
        if (path.equals("init")) return init(f);
        if (!PATHS.contains(path)) return error("Ruta desconocida");
        Client c = token == null ? null : byToken.get(token);
        if (c == null) return error("Sesión no válida, reinicia la aplicación");
        switch (path) {
            case "notification/read":
            case "notification/dismiss":
            case "activation":
                return obj();
            case "push":
                c.pushToken = field(f, "token");
                return obj();
            case "code/request":
                return codeRequest(c, field(f, "mobile"));
            case "code/validate":
                return codeValidate(c, f);
            case "progress":
                return obj("progress", c.progress);
            case "impression":
                c.impressions++;
                return obj();
            case "video/request":
                return c.progress >= 100 ? error("Ya completaste tu recarga gratis, envíala antes de ver más videos.") : obj();
            case "video/visited":
                return videoVisited(c, f);
            case "recharges":
                return new ArrayList<>(c.recharges);
            case "products":
                return products(field(f, "mobile"));
            case "recharge/validate": {
                String err = rechargeError(c, f);
                return err == null ? obj("result", true) : obj("result", false, "error", err);
            }
            case "recharge":
                return recharge(c, f);
            case "settings": {
                String name = field(f, "name");
                if (name.isEmpty()) return error("Escribe tu nombre.");
                c.name = name;
                return obj("name", name);
            }
            default:
                return error("Ruta desconocida");
        }
    }

    private Object init(Map<String, String> f) {
        String vendor = field(f, "identifier_for_vendor");
        Client c = vendor.isEmpty() ? null : byVendor.get(vendor);
        if (c == null) {
            c = new Client();
            c.token = newToken();
            c.identifierForVendor = vendor;
            byToken.put(c.token, c);
            if (!vendor.isEmpty()) byVendor.put(vendor, c);
        }
        Map<String, Object> m = obj("token", c.token, "name", c.name, "mobile", c.mobile, "saldo_sms", c.saldoSms,
                "like_required", 0, "send_balance", "cu");
        if (!c.mobile.isEmpty()) m.put("user", obj("sms", c.saldoSms, "name", c.name, "mobile", c.mobile));
        return m;
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private Object codeRequest(Client c, String mobile) {
        if (!mobile.matches(E164)) return error("El número " + mobile + " no es válido. Escríbelo con + y el código del país.");
        String code = String.format("%04d", random.nextInt(10000));
        c.codes.put(mobile, code);
        System.out.println("SMS to " + mobile + ": code " + code);
        return obj("msg", "Te enviamos un código por SMS al " + mobile + ".");
    }

    private Object codeValidate(Client c, Map<String, String> f) {
        String mobile = field(f, "mobile");
        if (!mobile.matches(E164)) return error("El número " + mobile + " no es válido.");
        String code = field(f, "code");
        if (!code.isEmpty()) {
            String sent = c.codes.get(mobile);
            if (sent == null) return error("Primero pide un código para el " + mobile + ".");
            if (!sent.equals(code)) return error("El código no es correcto.");
        } else {
            boolean any = false;
            for (Map.Entry<String, String> e : f.entrySet()) {
                if (!e.getKey().equals("mobile") && !e.getKey().equals("code") && !e.getValue().trim().isEmpty()) any = true;
            }
            if (!any) return error("Escribe el código que te enviamos.");
        }
        c.mobile = mobile;
        c.codes.remove(mobile);
        return obj("saldo_sms", c.saldoSms, "msg", "Tu móvil " + mobile + " está activado.");
    }

    private Object videoVisited(Client c, Map<String, String> f) {
        int before = c.progress;
        if ("true".equals(field(f, "completed"))) c.progress = Math.min(100, c.progress + 25);
        Map<String, Object> m = obj("progress", c.progress);
        if (before < 100 && c.progress == 100) m.put("msg", "¡Completaste el 100%! Ya puedes enviar tu recarga gratis.");
        return m;
    }

    private Object products(String mobile) {
        if (!mobile.matches(CUBAN)) return error("El número " + mobile + " no es un móvil cubano.");
        List<Object> list = new ArrayList<>();
        for (Product p : CATALOGUE) list.add(p.json());
        return list;
    }

    private static Product product(String id) {
        for (Product p : CATALOGUE) if (String.valueOf(p.id).equals(id)) return p;
        return null;
    }

    /** Checks shared by recharge/validate and recharge, in this order: mobile, product, progress. */
    private static String rechargeError(Client c, Map<String, String> f) {
        String mobile = field(f, "mobile");
        if (!mobile.matches(CUBAN)) return "El número " + mobile + " no es un móvil cubano.";
        if (product(field(f, "top_up_value")) == null) return "Esa recarga no existe. Elige otra.";
        if (c.progress < 100) return "Aún no completaste la barra. Mira más videos para llegar al 100%.";
        return null;
    }

    private Object recharge(Client c, Map<String, String> f) {
        String err = rechargeError(c, f);
        if (err != null) return error(err);
        String mobile = field(f, "mobile");
        Product p = product(field(f, "top_up_value"));
        boolean nauta = p.operator.equals("nauta");
        int id = nextRechargeId++;
        Map<String, Object> r = obj("id", id,
                "creation_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),
                "number", mobile, "name", field(f, "name"), "cupon", null,
                "result", mobile.endsWith("0") ? "0" : "1", // carrier stand-in refuses numbers ending in 0
                "nauta", nauta, "value", p.amount, "currency", "CUC",
                "horas", nauta ? p.amount / p.hours : 1);
        c.recharges.add(0, r);
        c.progress = 0;
        return obj("success", true, "id", id);
    }

    // ---------------------------------------------------------------- JSON writer

    static final class Json {
        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(sb, v);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object v) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof String s) {
                string(sb, s);
            } else if (v instanceof Boolean || v instanceof Integer || v instanceof Long) {
                sb.append(v);
            } else if (v instanceof Number n) {
                double d = n.doubleValue();
                if (Double.isNaN(d) || Double.isInfinite(d)) sb.append("null");
                else if (d == Math.rint(d) && Math.abs(d) < 1e15) sb.append((long) d);
                else sb.append(d);
            } else if (v instanceof Map<?, ?> m) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    string(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (v instanceof List<?> l) {
                sb.append('[');
                for (int i = 0; i < l.size(); i++) {
                    if (i > 0) sb.append(',');
                    write(sb, l.get(i));
                }
                sb.append(']');
            } else {
                string(sb, v.toString());
            }
        }

        private static void string(StringBuilder sb, String s) {
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                switch (ch) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    case '\b': sb.append("\\b"); break;
                    case '\f': sb.append("\\f"); break;
                    default:
                        if (ch < 0x20 || ch == '\u2028' || ch == '\u2029') sb.append(String.format("\\u%04x", (int) ch));
                        else sb.append(ch);
                }
            }
            sb.append('"');
        }
    }
}
