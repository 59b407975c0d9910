/*
 * Stand-in for the app's backend server (the real one can't be had): a small working replacement,
 * used by the tests and by the start command. This file: the interface of one endpoint.
 */
package backend;

/**
 * One server endpoint, registered with {@link Backend#route(String, Endpoint)}.
 *
 * The value returned becomes the HTTP response:
 * a JSONObject or JSONArray is sent as JSON (200, application/json; charset=utf-8);
 * a String as text/plain; a byte[] as application/octet-stream;
 * a {@link Response} as it says (status, content type, bytes).
 * An exception thrown gives a 500 and a log line.
 */
public interface Endpoint {
    Object handle(Request request) throws Exception;
}
