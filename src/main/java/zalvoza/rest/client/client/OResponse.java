/*
 * Adapts an engine HttpResponse to the JAX-RS Response API. It either wraps an existing response
 * or builds one from a status, an entity rendered as UTF-8 text, and headers converted to strings.
 * The status, entity and header accessors read through to that one wrapped response, and each of
 * them first calls ReflectionUtils.checkWcuUser. Only byte[] and String can be read as entities.
 * Most other members return fixed empty, null, false or -1 values, and readEntity(GenericType)
 * throws.
 */
package zalvoza.rest.client.client;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status.Family;

import zalvoza.rest.client.httpEngine.HttpResponse;

/**
 * Implementation of the JAX-RS Response class.
 * Wraps the HttpResponse from the httpEngine.
 */
public class OResponse extends Response {

    /**
     * The only state. Every accessor reads it again on each call, so nothing is cached here.
     */
    private final HttpResponse engineResponse;

    public OResponse(Object engineResponse) {
        oracle.zalvoza.security.ReflectionUtils.checkWcuUser();
        // An argument that is not an HttpResponse fails here with ClassCastException.
        this.engineResponse = (HttpResponse) engineResponse;
    }

    // Builds a response from a status, an entity and headers
    public OResponse(int status, Object entity, Map<String, java.util.List<Object>> headers) {
        oracle.zalvoza.security.ReflectionUtils.checkWcuUser();

        // Prepare the body for the Engine
        byte[] body = null;
        if (entity != null) {
            // The entity's toString is encoded as UTF-8, so Integer 42 becomes the two bytes of
            // "42". The reason phrase is always the empty string in this constructor.
            body = entity.toString().getBytes(StandardCharsets.UTF_8);
            // Re-create the HttpResponse adapter
            this.engineResponse = new HttpResponse(status, "", convertMapToStringLists(headers), body);
        } else {
            this.engineResponse = new HttpResponse(status, "", convertMapToStringLists(headers), null);
        }
    }

    /**
     * Helper to convert headers with Object values
     * to HttpResponse headers with String values
     */
    private Map<String, java.util.List<String>> convertMapToStringLists(Map<String, java.util.List<Object>> input) {
        // A null header map is passed on to HttpResponse as null, not as an empty map.
        if (input == null) return null;
        Map<String, java.util.List<String>> result = new java.util.HashMap<>();

        for (Map.Entry<String, java.util.List<Object>> entry : input.entrySet()) {
            java.util.List<String> stringList = new java.util.ArrayList<>();
            // A null value list becomes an empty list. Null elements stay null, and all others are
            // converted with toString.
            if(entry.getValue() != null) {
                for(Object obj : entry.getValue()) {
                    stringList.add(obj != null ? obj.toString() : null);
                }
            }
            result.put(entry.getKey(), stringList);
        }
        return result;
    }

    @Override
    public int getStatus() {
        oracle.zalvoza.security.ReflectionUtils.checkWcuUser();
        return engineResponse.getStatusCode();
    }

    @Override
    public StatusType getStatusInfo() {
        oracle.zalvoza.security.ReflectionUtils.checkWcuUser();
        // The anonymous StatusType reads the engine on each call rather than taking a snapshot.
        // familyOf maps the code to its class, e.g. 404 gives CLIENT_ERROR.
        return new StatusType() {
            @Override public int getStatusCode() { return engineResponse.getStatusCode(); }
            @Override public Family getFamily() { return Family.familyOf(engineResponse.getStatusCode()); }
            @Override public String getReasonPhrase() { return engineResponse.getReasonPhrase(); }
        };
    }

    @Override
    public Object getEntity() {
        oracle.zalvoza.security.ReflectionUtils.checkWcuUser();
        // Returns the raw byte[] body, or null if there is none, never a converted object.
        return engineResponse.getBody();
    }

    /**
     * Reads the body as a byte array or as a UTF-8 String.
     */
    @Override
    public <T> T readEntity(Class<T> entityType) {
        oracle.zalvoza.security.ReflectionUtils.checkWcuUser();

        // 1. Support for byte arrays
        if (entityType == byte[].class) {
            // The engine's array is returned as given by getBody, and may be null.
            return entityType.cast(engineResponse.getBody());
        }

        // 2. Support for String
        if (entityType == String.class) {
            // The body is always decoded as UTF-8, whatever charset Content-Type names. No body
            // gives null.
            return engineResponse.getBody() == null ? null
                    : entityType.cast(new String(engineResponse.getBody(), java.nio.charset.StandardCharsets.UTF_8));
        }

        // 3. For any other type (Pojo, InputStream, etc.), use OInvocation
        throw new IllegalStateException("Use OInvocation readEntityAs for advanced types.");
    }

    @Override
    public boolean hasEntity() {
        oracle.zalvoza.security.ReflectionUtils.checkWcuUser();
        byte[] body = engineResponse.getBody();
        // An empty array counts as no entity, just like null.
        return body != null && body.length > 0;
    }

    public InputStream readEntityStream() {
        oracle.zalvoza.security.ReflectionUtils.checkWcuUser();
        byte[] body = engineResponse.getBody();
        // A null body gives an empty stream, so callers never get null back.
        return new java.io.ByteArrayInputStream(body != null ? body : new byte[0]);
    }

    // --- Remaining methods return defaults or null ---

    @Override public MultivaluedMap<String, Object> getMetadata() { return null; }

    @Override
    public MultivaluedMap<String, String> getStringHeaders() {
        oracle.zalvoza.security.ReflectionUtils.checkWcuUser();

        // Entries go into a new MultivaluedHashMap, but each value list is put as is, not copied.
        MultivaluedMap<String, String> mm = new javax.ws.rs.core.MultivaluedHashMap<>();
        // HttpResponse uses Map<String, List<String>>, we transfer it
        Map<String, java.util.List<String>> src = engineResponse.getHeaders();
        for(Map.Entry<String, java.util.List<String>> e : src.entrySet()) {
            mm.put(e.getKey(), e.getValue());
        }
        return mm;
    }

    @Override
    public String getHeaderString(String name) {
        oracle.zalvoza.security.ReflectionUtils.checkWcuUser();

        java.util.List<String> vals = engineResponse.getHeaders().get(name);
        if (vals == null || vals.isEmpty()) {
            // The lookup is case-sensitive
            return null;
        }
        // Multiple values are joined with commas, e.g. ["gzip", "br"] gives "gzip,br".
        return String.join(",", vals);
    }

    @Override public javax.ws.rs.core.MediaType getMediaType() {
        oracle.zalvoza.security.ReflectionUtils.checkWcuUser();

        java.util.List<String> ct = engineResponse.getHeaders().get("Content-Type");
        // Only these two exact spellings are tried, so a key stored as "CONTENT-TYPE" gives null.
        if (ct == null) ct = engineResponse.getHeaders().get("content-type");

        if (ct != null && !ct.isEmpty()) {
            // Only the first value is parsed. MediaType.valueOf throws IllegalArgumentException if
            // that text is malformed.
            return javax.ws.rs.core.MediaType.valueOf(ct.get(0));
        }
        return null;
    }
    /**
     * Nothing is released, so the body stays readable after close.
     */
    @Override public void close() {  }
    @Override public <T> T readEntity(GenericType<T> gt) { throw new UnsupportedOperationException(); }
    @Override public <T> T readEntity(Class<T> c, java.lang.annotation.Annotation[] a) { return null; }
    @Override public <T> T readEntity(GenericType<T> gt, java.lang.annotation.Annotation[] a) { return null; }
    @Override public boolean bufferEntity() { return false; }
    @Override public java.util.Set<String> getAllowedMethods() { return java.util.Collections.emptySet(); }
    @Override public java.util.Map<String, javax.ws.rs.core.NewCookie> getCookies() { return java.util.Collections.emptyMap(); }
    @Override public javax.ws.rs.core.EntityTag getEntityTag() { return null; }
    @Override public java.util.Date getDate() { return null; }
    @Override public java.util.Locale getLanguage() { return null; }
    /**
     * In JAX-RS, -1 means the length is unknown.
     */
    @Override public int getLength() { return -1; }
    @Override public java.util.Date getLastModified() { return null; }
    @Override public java.net.URI getLocation() { return null; }
    @Override public java.util.Set<javax.ws.rs.core.Link> getLinks() { return java.util.Collections.emptySet(); }
    @Override public boolean hasLink(String s) { return false; }
    @Override public javax.ws.rs.core.Link getLink(String s) { return null; }
    @Override public javax.ws.rs.core.Link.Builder getLinkBuilder(String s) { return null; }
}
