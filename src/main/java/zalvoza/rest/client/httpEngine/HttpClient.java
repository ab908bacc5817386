package zalvoza.rest.client.httpEngine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Sends requests over java.net.HttpURLConnection. A 4xx or 5xx answer is returned as a response;
 * only a failure to talk to the server is an IOException.
 */
public class HttpClient {

    public HttpResponse send(HttpRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) request.url.openConnection();
        // HttpURLConnection takes only the standard methods; any other name is a ProtocolException.
        connection.setRequestMethod(request.method);
        for (Map.Entry<String, String> header : request.headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (request.body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.body);
            }
        }
        int status = connection.getResponseCode();
        Map<String, List<String>> headers = new LinkedHashMap<>(connection.getHeaderFields());
        // HttpURLConnection lists the status line under a null key.
        headers.remove(null);
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        return new HttpResponse(status, connection.getResponseMessage(), headers, readAll(in));
    }

    /**
     * Sends on another thread. The future completes with what send gives, or exceptionally with what
     * it throws, such as its IOException.
     */
    public Future<HttpResponse> sendAsync(HttpRequest request) {
        CompletableFuture<HttpResponse> future = new CompletableFuture<>();
        CompletableFuture.runAsync(() -> {
            try {
                future.complete(send(request));
            } catch (IOException | RuntimeException e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    /**
     * A missing stream, as for an error answer without a body, gives an empty array.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[8192];
                for (int n; (n = stream.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
        }
        return bytes.toByteArray();
    }
}
