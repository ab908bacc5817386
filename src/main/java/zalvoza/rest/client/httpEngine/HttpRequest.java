package zalvoza.rest.client.httpEngine;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request for HttpClient: a method, a URL, headers in the order they were added, and an
 * optional body.
 */
public class HttpRequest {

    final String method;
    final URL url;
    final Map<String, String> headers;
    /**
     * Null means no body is written.
     */
    final byte[] body;

    private HttpRequest(Builder builder) {
        this.method = builder.method;
        this.url = builder.url;
        this.headers = new LinkedHashMap<>(builder.headers);
        this.body = builder.body;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String method = "GET";
        private URL url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private byte[] body;

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder url(String url) throws MalformedURLException {
            this.url = new URL(url);
            return this;
        }

        public Builder body(byte[] body) {
            this.body = body;
            return this;
        }

        /**
         * A second value for the same name replaces the first.
         */
        public Builder addHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
