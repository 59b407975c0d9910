/*
 * Stand-in for the app's backend server (the real one can't be had): a small working replacement,
 * used by the tests and by the start command. This file: an explicit HTTP response an endpoint may return.
 */
package backend;

import java.nio.charset.StandardCharsets;

/** An HTTP response with its own status and content type. */
public final class Response {
    public final int status;
    public final String contentType;
    public final byte[] body;

    public Response(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body == null ? new byte[0] : body;
    }

    public static Response png(byte[] bytes) {
        return new Response(200, "image/png", bytes);
    }

    public static Response text(int status, String text) {
        return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static Response json(int status, Object json) {
        return new Response(status, Backend.JSON_TYPE, json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
