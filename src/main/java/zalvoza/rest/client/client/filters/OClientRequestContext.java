/*
 * Mutable holder for one outgoing request. Request filters read and change it, and response
 * filters get it beside the response. The getters return the stored objects themselves, so a
 * filter that edits the header map changes the request in place, as OClientTest's merge does.
 */
package zalvoza.rest.client.client.filters;

import java.net.URI;
import java.util.Map;

/**
 * The request as filters see it. Each header holds one value; several values are joined with ", ".
 */
public class OClientRequestContext {

    private String method;
    private URI uri;
    /**
     * Each name maps to one string, so adding to a header means concatenating onto the existing
     * value or replacing it.
     */
    private Map<String, String> headers;
    private Object entity;
    private Map<String, Object> properties;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public URI getUri() {
        return uri;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public Object getEntity() {
        return entity;
    }

    public void setEntity(Object entity) {
        this.entity = entity;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }
}
