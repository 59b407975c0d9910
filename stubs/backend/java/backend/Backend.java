/*
 * Stand-in for the app's backend server (the real one can't be had): a small working replacement,
 * used by the tests and by the start command. This file: the HTTPS server, its routing registry
 * and the list of endpoint areas.
 */
package backend;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The server. {@link #start()} binds HTTPS on backend.ip (default 127.0.0.1) and backend.port
 * (default 443) with the PKCS12 key store at backend.keystore (password backend.storepass,
 * default "changeit"). Requests are routed by URL path only; the host name is ignored.
 *
 * Endpoints are registered with {@link #route(String, Endpoint)}. A path ending in "*" matches
 * every path with that prefix (the longest prefix wins); any other path matches exactly.
 * Requests are handled one at a time under the {@link Store} lock, so endpoints may read and
 * change the state freely.
 */
public final class Backend {

    /**
     * Endpoint areas: classes of this package, each with a public static register() that adds its
     * routes. One name per area; an area whose class is not there yet is skipped with a log line.
     */
    private static final String[] AREAS = {
        "CoreEndpoints",
        "AccountEndpoints",
        "PurchaseEndpoints",
        "MemberEndpoints",
        "PetFleetEndpoints",
        "Transactions",
        "CodeImages",
        "StripeApi",
        "WashBays",
        "Nayax",
        "CodesEndpoints",
    };

    public static final String JSON_TYPE = "application/json; charset=utf-8";

    /** Key of a JVM-wide mark (in the System properties) set once a server runs. */
    private static final String RUNNING_MARK = "backend.running.mark";

    private static final Map<String, Endpoint> ROUTES = new LinkedHashMap<>();
    private static HttpsServer server;

    private Backend() {
    }

    /**
     * Starts the server once; later calls do nothing. This holds for the whole JVM: when a copy
     * of this class in another class loader (e.g. a Robolectric sandbox) has already started it,
     * that server goes on answering and this call only logs.
     */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        synchronized (System.getProperties()) {
            String running = System.getProperty(RUNNING_MARK);
            if (running != null) {
                if (!running.equals(thisCopy())) {
                    log("already running in this JVM, started from another class loader");
                }
                return;
            }
            startServer();
            System.setProperty(RUNNING_MARK, thisCopy());
        }
    }

    /** Names this copy of the class (one per class loader). */
    private static String thisCopy() {
        return Backend.class.getName() + "@" + Integer.toHexString(System.identityHashCode(Backend.class));
    }

    private static void startServer() {
        System.setProperty("java.awt.headless", "true");
        try {
            Store.load();
            for (String area : AREAS) {
                registerArea(area);
            }
            String ip = System.getProperty("backend.ip", "127.0.0.1");
            int port = Integer.getInteger("backend.port", 443);
            HttpsServer created = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(ip), port), 50);
            created.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            created.setExecutor(threadPool());
            created.createContext("/", Backend::dispatch);
            // The server's own threads inherit the daemon flag of the thread that starts them:
            // started from a daemon thread, they never keep a test JVM alive.
            Thread starter = new Thread(created::start, "backend-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = created;
            log("listening on https://" + ip + ":" + port + " (" + ROUTES.size() + " routes)");
        }
        catch (Exception e) {
            throw new IllegalStateException("backend could not start: " + e, e);
        }
    }

    /** The start command: starts the server and keeps the JVM running. */
    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    /** Adds (or replaces) the endpoint for a path, e.g. "/ws/mobile/getappcontent.php" or "/images/*". */
    public static synchronized void route(String path, Endpoint endpoint) {
        ROUTES.put(path, endpoint);
    }

    /** One line on standard output, prefixed "backend:". */
    public static void log(String message) {
        System.out.println("backend: " + message);
    }

    private static void registerArea(String area) throws Exception {
        Class<?> type;
        try {
            type = Class.forName(Backend.class.getPackage().getName() + "." + area);
        }
        catch (ClassNotFoundException e) {
            log("area " + area + " not present, skipped");
            return;
        }
        type.getMethod("register").invoke(null);
    }

    private static SSLContext sslContext() throws Exception {
        String file = System.getProperty("backend.keystore");
        if (file == null || file.isEmpty()) {
            throw new IllegalStateException("system property backend.keystore is not set");
        }
        char[] password = System.getProperty("backend.storepass", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static ExecutorService threadPool() {
        return Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "backend-worker");
            thread.setDaemon(true);
            return thread;
        });
    }

    private static synchronized Endpoint find(String path) {
        Endpoint exact = ROUTES.get(path);
        if (exact != null) {
            return exact;
        }
        Endpoint best = null;
        int bestLength = -1;
        for (Map.Entry<String, Endpoint> e : ROUTES.entrySet()) {
            String key = e.getKey();
            if (key.endsWith("*")) {
                String prefix = key.substring(0, key.length() - 1);
                if (path.startsWith(prefix) && prefix.length() > bestLength) {
                    best = e.getValue();
                    bestLength = prefix.length();
                }
            }
        }
        return best;
    }

    private static void dispatch(HttpExchange exchange) {
        Response response;
        String shown = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        try {
            Request request = read(exchange);
            shown = request.toString();
            Endpoint endpoint = find(request.path());
            if (endpoint == null) {
                log("404 no route for " + shown);
                response = Response.json(404, new JSONObject().put("error", true).put("errorMessage", "Not found: " + request.path()));
            }
            else {
                Object result;
                synchronized (Store.lock()) {
                    result = endpoint.handle(request);
                }
                response = toResponse(result);
                log(response.status + " " + shown);
            }
        }
        catch (Exception e) {
            log("500 " + shown + " failed: " + e);
            e.printStackTrace(System.out);
            response = Response.text(500, "Internal error: " + e);
        }
        write(exchange, response);
    }

    private static Request read(HttpExchange exchange) throws Exception {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
            if (!e.getValue().isEmpty()) {
                headers.put(e.getKey(), e.getValue().get(0));
            }
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        return new Request(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(), host,
                exchange.getRequestURI().getRawQuery(), headers, body);
    }

    private static Response toResponse(Object result) {
        if (result instanceof Response) {
            return (Response) result;
        }
        if (result instanceof JSONObject || result instanceof JSONArray) {
            return Response.json(200, result);
        }
        if (result instanceof byte[]) {
            return new Response(200, "application/octet-stream", (byte[]) result);
        }
        if (result instanceof String) {
            return Response.text(200, (String) result);
        }
        throw new IllegalStateException("endpoint returned " + (result == null ? "null" : result.getClass().getName()));
    }

    private static void write(HttpExchange exchange, Response response) {
        try {
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
            exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
            if (response.body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(response.body);
                }
            }
        }
        catch (Exception e) {
            log("could not send the response: " + e);
        }
        finally {
            exchange.close();
        }
    }
}
