package zalvoza.rest.client.client.filters;

import java.util.Map;

/**
 * The response as filters see it: the status, the first value of each header, and the body.
 */
public class OClientResponseContext {

    private int status;
    private Map<String, String> headers;
    private byte[] body;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }
}
