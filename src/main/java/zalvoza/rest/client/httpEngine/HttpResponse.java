/*
 * Holds what HttpClient.send reads from a finished connection: status code, reason phrase, headers
 * without the status-line entry, and the whole body.
 */
package zalvoza.rest.client.httpEngine;

import java.util.List;
import java.util.Map;

/**
 * What the server answered: status line, headers under the names the server sent, and body.
 */
public class HttpResponse {

    private final int statusCode;
    private final String reasonPhrase;
    private final Map<String, List<String>> headers;
    private final byte[] body;

    public HttpResponse(int statusCode, String reasonPhrase, Map<String, List<String>> headers, byte[] body) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
        // The map and the array are stored and returned as given, not copied, so changing them
        // through a getter changes this response.
        this.headers = headers;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    /**
     * When send builds the response this is never null; an error answer with no stream gives an
     * empty array.
     */
    public byte[] getBody() {
        return body;
    }
}
