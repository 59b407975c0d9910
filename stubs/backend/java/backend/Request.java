/*
 * Stand-in for the app's backend server (the real one can't be had): a small working replacement,
 * used by the tests and by the start command. This file: one incoming request, as endpoints see it.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Method, path, query parameters and JSON body of a request.
 *
 * The app builds most query strings by plain concatenation (no URL-encoding), a few with
 * Uri.encode or URLEncoder. Values are decoded here: %xx sequences as UTF-8, '+' as a space;
 * a malformed % sequence is kept as it is. Bodies are JSON objects whose values are strings
 * (the app builds them with new JSONObject(Map&lt;String,String&gt;)); a JSON null counts as absent.
 * A form body (application/x-www-form-urlencoded, as Stripe's SDK sends) is read into the same
 * object, e.g. body("card[number]").
 */
public final class Request {
    private final String method;
    private final String path;
    private final String host;
    private final String rawQuery;
    private final Map<String, String> query;
    private final String bodyText;
    private final JSONObject body;
    private final Map<String, String> headers;

    public Request(String method, String path, String host, String rawQuery, Map<String, String> headers, byte[] bodyBytes) {
        this.method = method;
        this.path = path;
        this.host = host == null ? "" : host;
        this.rawQuery = rawQuery == null ? "" : rawQuery;
        this.query = Collections.unmodifiableMap(parseQuery(this.rawQuery));
        this.headers = headers;
        this.bodyText = bodyBytes == null ? "" : new String(bodyBytes, StandardCharsets.UTF_8);
        this.body = header("Content-Type").startsWith("application/x-www-form-urlencoded")
                ? new JSONObject(parseQuery(bodyText)) : parseBody(bodyText);
    }

    public String method() { return method; }

    /** The URL path, e.g. "/ws/mobile/getappcontent.php". */
    public String path() { return path; }

    /** The Host header (not used for routing: all the app's host names reach this server). */
    public String host() { return host; }

    public String rawQuery() { return rawQuery; }

    /** All decoded query parameters (first value wins when a name repeats). */
    public Map<String, String> queryMap() { return query; }

    /** A decoded query parameter, or "" when absent. */
    public String query(String name) {
        String value = query.get(name);
        return value == null ? "" : value;
    }

    /** The body as sent (may be ""). */
    public String bodyText() { return bodyText; }

    /** The body parsed as a JSON object (empty when there was no body or it was not a JSON object). */
    public JSONObject json() { return body; }

    /** A body field as a string, or "" when absent or JSON null. */
    public String body(String name) {
        if (!body.has(name) || body.isNull(name)) {
            return "";
        }
        return body.optString(name);
    }

    /** A body field when present, otherwise the query parameter of that name, otherwise "". */
    public String param(String name) {
        if (body.has(name) && !body.isNull(name)) {
            return body.optString(name);
        }
        return query(name);
    }

    /** True when the body or the query holds a non-null value of that name. */
    public boolean has(String name) {
        return (body.has(name) && !body.isNull(name)) || query.containsKey(name);
    }

    /** A request header (name in any case), or "". */
    public String header(String name) {
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return "";
    }

    @Override
    public String toString() {
        String text = method + " " + path + (rawQuery.isEmpty() ? "" : "?" + rawQuery);
        return bodyText.isEmpty() ? text : text + " " + bodyText;
    }

    private static JSONObject parseBody(String text) {
        String trimmed = text.trim();
        if (trimmed.startsWith("{")) {
            try {
                return new JSONObject(trimmed);
            }
            catch (Exception e) {
                Backend.log("body is not valid JSON: " + e.getMessage());
            }
        }
        return new JSONObject();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            map.putIfAbsent(name, value);
        }
        return map;
    }

    /** Decodes %xx (as UTF-8 bytes) and '+'; a malformed % sequence stays as it is. */
    public static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < in.length; i++) {
            byte c = in[i];
            if (c == '+') {
                out.write(' ');
            }
            else if (c == '%' && i + 2 < in.length && hex(in[i + 1]) >= 0 && hex(in[i + 2]) >= 0) {
                out.write(hex(in[i + 1]) * 16 + hex(in[i + 2]));
                i += 2;
            }
            else {
                out.write(c);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(byte c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }
}
