/*
 * Implements the JAX-RS request builder for one target URI: header setters collect values in a
 * single multivalued map, build methods wrap the HTTP method, URI, that map, an entity and the
 * client into an OInvocation, and the terminal methods invoke it. Accept, language, encoding and
 * cookie calls append values, while header and cacheControl replace them, and headers(...) resets
 * the whole map. An entity given to entity(Object) is the fallback body for POST, PUT and
 * build(method, entity) when they receive null. The typed variants invoke the request, read the
 * body into the requested type and close the response.
 */
package zalvoza.rest.client.client;

import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.AsyncInvoker;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

public class OInvocationBuilder implements Invocation.Builder {

    /**
     * Handed unchanged to every OInvocation built here.
     */
    private final OClient client;
    private final URI uri;
    /**
     * The one map that all setters write to, passed by reference to each OInvocation built from
     * this builder, so headers set before a build call go with it.
     */
    private final OMultivaluedMap<String, Object> headers;

    // Default entity set via entity(Object)
    private Entity<?> defaultEntity;

    public OInvocationBuilder(OClient client, URI uri, OMultivaluedMap<String, Object> headers) {
        this.client = client;
        this.uri = uri;
        // A null argument gets a fresh empty map, so the setters and build methods never work on a
        // null map.
        this.headers = headers != null ? headers : new OMultivaluedMap<>();
    }

    // Replaces any existing values of the header
    private void setOrOverwriteHeader(String name, Object value) {
        // putSingle drops earlier values: header("X-Id", 1) then header("X-Id", 2) leaves only 2.
        headers.putSingle(name, value);
    }

    // Appends a value to the header
    private void addHeader(String name, Object value) {
        // add keeps earlier values: accept("text/plain", "application/json") gives two Accept
        // values in that order.
        headers.add(name, value);
    }

    // --- Header Setters ---

    @Override
    public OInvocationBuilder accept(String... mediaTypes) {
        // A null array adds nothing and still returns the builder, so a call chain keeps going.
        if (mediaTypes != null) {
            for (String type : mediaTypes) {
                addHeader(HttpHeaders.ACCEPT, type);
            }
        }
        return this;
    }

    @Override
    public OInvocationBuilder accept(javax.ws.rs.core.MediaType... mediaTypes) {
        if (mediaTypes != null) {
            for (javax.ws.rs.core.MediaType mt : mediaTypes) {
                // The media type's text form is stored, e.g. "application/json", not the MediaType
                // object.
                addHeader(HttpHeaders.ACCEPT, mt.toString());
            }
        }
        return this;
    }

    @Override
    public OInvocationBuilder acceptLanguage(java.util.Locale... locales) {
        if (locales != null) {
            for (java.util.Locale loc : locales) {
                // toLanguageTag gives the hyphenated BCP 47 form, e.g. Locale.CANADA_FRENCH
                // becomes "fr-CA".
                addHeader(HttpHeaders.ACCEPT_LANGUAGE, loc.toLanguageTag());
            }
        }
        return this;
    }

    @Override
    public OInvocationBuilder acceptLanguage(String... languages) {
        if (languages != null) {
            for (String lang : languages) {
                addHeader(HttpHeaders.ACCEPT_LANGUAGE, lang);
            }
        }
        return this;
    }

    @Override
    public OInvocationBuilder acceptEncoding(String... encodings) {
        if (encodings != null) {
            for (String enc : encodings) {
                addHeader(HttpHeaders.ACCEPT_ENCODING, enc);
            }
        }
        return this;
    }

    @Override
    public OInvocationBuilder header(String name, Object value) {
        setOrOverwriteHeader(name, value);  // Overwrites existing
        return this;
    }

    @Override
    public Invocation.Builder headers(MultivaluedMap<String, Object> headers) {
        // Replaces every existing header, and null leaves none. A key mapped to a null list throws
        // NullPointerException in the inner loop.
        this.headers.clear();
        if (headers == null) return this;

        // Values are copied one at a time through add, keeping their order under each name. Names
        // the caller did not pass do not survive, because the map was cleared above.
        for (Map.Entry<String, List<Object>> entry : headers.entrySet()) {
            String headerName = entry.getKey();
            List<Object> values = entry.getValue();
            for (Object val : values) {
                this.headers.add(headerName, val);
            }
        }
        return this;
    }

    @Override
    public OInvocationBuilder cookie(javax.ws.rs.core.Cookie cookie) {
        if (cookie != null) {
            // Each cookie becomes a separate Cookie header value built from Cookie.toString.
            // Values are not merged into one header line.
            addHeader(HttpHeaders.COOKIE, cookie.toString());
        }
        return this;
    }

    @Override
    public Invocation.Builder cookie(String name, String value) {
        // If either part is null, nothing is added. cookie("sid", "abc") appends "sid=abc" with no
        // quoting or escaping.
        if (name != null && value != null) {
            addHeader(HttpHeaders.COOKIE, name + "=" + value);
        }
        return this;
    }

    @Override
    public OInvocationBuilder cacheControl(javax.ws.rs.core.CacheControl cacheControl) {
        if (cacheControl != null) {
            // Only one Cache-Control value is kept, and a later call replaces it.
            setOrOverwriteHeader(HttpHeaders.CACHE_CONTROL, cacheControl.toString());  // Overwrite
        }
        return this;
    }

    @Override
    public OInvocationBuilder property(String name, Object value) {
        // Properties are ignored
        return this;
    }

    // --- Entity Setters / Defaults ---

    /**
     * Implementation-specific way to set a default entity body.
     * @param entity The object to be wrapped as application/octet-stream
     * @return The builder instance
     */
    public Invocation.Builder entity(Object entity) {
        // A null argument keeps any earlier default, and a non-null one replaces it. Any object is
        // tagged application/octet-stream: entity("x") followed by post(null) sends "x" as
        // octet-stream.
        if (entity != null) {
            this.defaultEntity = Entity.entity(entity, MediaType.APPLICATION_OCTET_STREAM_TYPE);
        }
        return this;
    }

    // --- Build Methods (Creates Invocation) ---

    @Override
    public Invocation buildGet() {
        // GET never uses defaultEntity, even when one has been set.
        return new OInvocation("GET", uri, this.headers, null, client); // No entity for GET
    }

    @Override
    public Invocation buildPost(Entity<?> entity) {
        // An explicit entity takes precedence. A null entity falls back to defaultEntity, which
        // may itself be null and then means no body.
        return new OInvocation("POST", uri, this.headers, entity != null ? entity : defaultEntity, client);
    }

    @Override
    public Invocation buildPut(Entity<?> entity) {
        return new OInvocation("PUT", uri, this.headers, entity != null ? entity : defaultEntity, client);
    }

    @Override
    public Invocation buildDelete() {
        return new OInvocation("DELETE", uri, this.headers, null, client); // No entity for DELETE
    }

    @Override
    public Invocation build(String method) {
        // The default entity is never attached here, so head, options, trace and method(name)
        // always go without a body.
        return new OInvocation(method, uri, this.headers, null, client);
    }

    @Override
    public Invocation build(String method, Entity<?> entity) {
        return new OInvocation(method, uri, this.headers, entity != null ? entity : defaultEntity, client);
    }

    // --- Synchronous Clauses (Terminating Operations) ---

    @Override
    public Response get() {
        // Each terminal call builds a new OInvocation and invokes it at once, so the builder can
        // be reused for several requests.
        return buildGet().invoke();
    }

    @Override
    public Response post(Entity<?> entity) {
        return buildPost(entity).invoke();
    }

    @Override
    public Response put(Entity<?> entity) {
        return buildPut(entity).invoke();
    }

    @Override
    public Response delete() {
        return buildDelete().invoke();
    }

    @Override
    public Response head() {
        return build("HEAD").invoke();
    }

    @Override
    public Response options() {
        return build("OPTIONS").invoke();
    }

    @Override
    public Response trace() {
        return build("TRACE").invoke();
    }

    @Override
    public Response method(String name) {
        return build(name).invoke();
    }

    @Override
    public Response method(String name, Entity<?> entity) {
        return build(name, entity).invoke();
    }

    // --- Synchronous Clauses returning specific types ---

    @Override
    public <T> T get(Class<T> responseType) {
        // The finally block closes the response after reading, even if readEntity throws, so the
        // caller gets only the converted value. Every typed variant below follows this pattern.
        Response r = get();
        try {
            return r.readEntity(responseType);
        } finally {
            r.close();
        }
    }

    @Override
    public <T> T get(GenericType<T> responseType) {
        Response r = get();
        try {
            return r.readEntity(responseType);
        } finally {
            r.close();
        }
    }

    @Override
    public <T> T post(Entity<?> entity, Class<T> responseType) {
        Response r = post(entity);
        try {
            return r.readEntity(responseType);
        } finally {
            r.close();
        }
    }

    @Override
    public <T> T post(Entity<?> entity, GenericType<T> responseType) {
        Response r = post(entity);
        try {
            return r.readEntity(responseType);
        } finally {
            r.close();
        }
    }

    @Override
    public <T> T put(Entity<?> entity, Class<T> responseType) {
        Response r = put(entity);
        try {
            return r.readEntity(responseType);
        } finally {
            r.close();
        }
    }

    @Override
    public <T> T put(Entity<?> entity, GenericType<T> responseType) {
        Response r = put(entity);
        try {
            return r.readEntity(responseType);
        } finally {
            r.close();
        }
    }

    @Override
    public <T> T delete(Class<T> responseType) {
        Response r = delete();
        try {
            return r.readEntity(responseType);
        } finally {
            r.close();
        }
    }

    @Override
    public <T> T delete(GenericType<T> responseType) {
        Response r = delete();
        try {
            return r.readEntity(responseType);
        } finally {
            r.close();
        }
    }

    @Override
    public <T> T options(Class<T> responseType) {
        Response r = options();
        try {
            return r.readEntity(responseType);
        } finally {
            r.close();
        }
    }

    @Override
    public <T> T options(GenericType<T> responseType) {
        Response r = options();
        try {
            return r.readEntity(responseType);
        } finally {
            r.close();
        }
    }

    @Override
    public <T> T trace(Class<T> responseType) {
        Response r = trace();
        try {
            return r.readEntity(responseType);
        } finally {
            r.close();
        }
    }

    @Override
    public <T> T trace(GenericType<T> responseType) {
        Response r = trace();
        try {
            return r.readEntity(responseType);
        } finally {
            r.close();
        }
    }

    @Override
    public <T> T method(String name, Class<T> responseType) {
        // This goes through build(name) with no entity, so the default entity is not sent.
        Response r = method(name);
        try {
            return r.readEntity(responseType);
        } finally {
            r.close();
        }
    }

    @Override
    public <T> T method(String name, GenericType<T> responseType) {
        Response r = method(name);
        try {
            return r.readEntity(responseType);
        } finally {
            r.close();
        }
    }

    @Override
    public <T> T method(String name, Entity<?> entity, Class<T> responseType) {
        // A null entity here does pick up defaultEntity, because build(name, entity) applies the
        // fallback.
        Response r = method(name, entity);
        try {
            return r.readEntity(responseType);
        } finally {
            r.close();
        }
    }

    @Override
    public <T> T method(String name, Entity<?> entity, GenericType<T> responseType) {
        // Same read-then-close pattern, with a GenericType for parameterised results such as
        // List<String>.
        Response r = method(name, entity);
        try {
            return r.readEntity(responseType);
        } finally {
            r.close();
        }
    }

    // --- Asynchronous Invocation ---

    @Override
    public AsyncInvoker async() {
        // Returns the asynchronous invoker implementation
        return new OAsyncInvoker(this);
    }
}
