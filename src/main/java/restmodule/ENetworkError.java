/*
 * Exception for a failed OkHttp request that keeps the URL, the failure kind, the HTTP status code
 * and the response body. Instances come only from the static factories, which fill the fields by
 * kind. HTTP sets code and body and has no cause, while NETWORK and UNEXPECTED keep the cause, use
 * 0 as the code and null as the body.
 */
package restmodule;

import java.io.IOException;

/**
 * A failed direct request (one made with OkHttp outside Retrofit), of the same kinds as a
 * RetrofitError: NETWORK (no answer), HTTP (an answer other than 2xx) or UNEXPECTED.
 */
public class ENetworkError extends Exception {

    public enum Kind {NETWORK, HTTP, UNEXPECTED}

    private final String url;
    private final Kind kind;
    private final int code;
    private final String body;

    private ENetworkError(String message, String url, Kind kind, int code, String body, Throwable cause) {
        super(message, cause);
        this.url = url;
        this.kind = kind;
        this.code = code;
        this.body = body;
    }

    public static ENetworkError httpError(String url, int code, String body) {
        // The message joins code and body, so 404 with "not found" gives "404 not found", and a
        // null body gives "404 null".
        return new ENetworkError(code + " " + body, url, Kind.HTTP, code, body, null);
    }

    public static ENetworkError httpError(String url, com.squareup.okhttp.Response response) {
        String body = null;
        try {
            // The body is read once here; if reading fails, the error still carries the status
            // code, with a null body.
            body = response.body().string();
        } catch (IOException ignored) {
        }
        return httpError(url, response.code(), body);
    }

    public static ENetworkError networkError(String url, IOException exception) {
        return new ENetworkError(exception.getMessage(), url, Kind.NETWORK, 0, null, exception);
    }

    public static ENetworkError unexpectedError(String url, Throwable exception) {
        return new ENetworkError(exception.getMessage(), url, Kind.UNEXPECTED, 0, null, exception);
    }

    public Kind getKind() {
        return kind;
    }

    public String getUrl() {
        return url;
    }

    public int getCode() {
        return code;
    }

    public String getBody() {
        return body;
    }
}
