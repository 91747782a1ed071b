/*
 * Builds a GET request with create and addHeader, then runs it lazily: asClass returns an
 * Observable that, on each subscription, opens the connection on the io scheduler, sends the
 * headers and parses the body with Gson into the requested type. Any IOException, including one
 * for an HTTP error status, reaches the subscriber as onError. target chooses the URL actually
 * opened.
 */
package http;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * A GET request whose JSON answer is parsed with Gson. The answer is delivered off the main
 * thread, on RxJava's io scheduler.
 *
 * The system property "api.host" (such as http://127.0.0.1:8080), when set, replaces the scheme
 * and host of the URL, so that the API can be served from this machine.
 */
public class HttpRequest {

    private final String url;
    /**
     * Headers are sent in the order added; adding a name twice keeps its last value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    private HttpRequest(String url) {
        this.url = url;
    }

    public static HttpRequest create(String url) {
        return new HttpRequest(url);
    }

    public HttpRequest addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public <T> Observable<T> asClass(Class<T> type) {
        // Nothing is sent until subscription, and each subscription sends its own request; a null
        // from Gson, as for an empty body, becomes a NullPointerException error in RxJava 3.
        return Observable.fromCallable(() -> get(type)).subscribeOn(Schedulers.io());
    }

    private <T> T get(Class<T> type) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(target()).openConnection();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // getInputStream throws for a status of 400 or more, so an error answer never reaches
        // Gson; the body is read as UTF-8 whatever the server declares.
        try (Reader body = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(body, type);
        } finally {
            connection.disconnect();
        }
    }

    private String target() {
        String host = System.getProperty("api.host");
        if (host == null || host.isEmpty()) {
            return url;
        }
        URI uri = URI.create(url);
        // Only the raw path and query of the original URL survive, keeping their percent-encoding;
        // its scheme, host, port and fragment are dropped. Trailing slashes of the host are
        // stripped so the path's leading slash joins it once: a host ending in ":8080//" with path
        // "/a" and query "b=1" gives ":8080/a?b=1".
        return host.replaceAll("/+$", "") + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }
}
