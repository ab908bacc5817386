/*
 * Holds the HTTP engine plus the registered filters, readers and writers, and each invocation
 * built from this client reads them back through the getters. target turns a string or URI into an
 * OWebTarget bound to this client, after checking that the client has not been closed. register
 * sorts each component into every list whose type it implements. The other register overloads
 * reduce to the one-argument forms, and close only sets a flag that later target calls check.
 */
package zalvoza.rest.client.client;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.UriBuilder;

import zalvoza.rest.client.client.filters.OClientRequestFilter;
import zalvoza.rest.client.client.filters.OClientResponseFilter;
import zalvoza.rest.client.client.providers.MessageBodyReader;
import zalvoza.rest.client.client.providers.MessageBodyWriter;
import zalvoza.rest.client.httpEngine.HttpClient;

/**
 * Basit bir Client implementasyonu.
 * 1) Filter -> (RequestContext) -> entity + headers -> MessageBodyWriter -> Body post
 * 2) Gelen response sonrasında -> OClientResponseFilter -> 
 * 3) Response entity okuma -> MessageBodyReader
 */
public class OClient implements Client {

    /**
     * The engine that sends every request made from this client, through blocking send for invoke
     * and sendAsync for the untyped submit.
     */
    private final HttpClient httpEngine;
    /**
     * Set by close and checked through ensureOpen only by target(String) and target(URI).
     */
    private boolean closed = false;

    // Kullanıcının ya da container'ın eklediği provider + filter register'ları
    private final List<OClientRequestFilter> requestFilters = new ArrayList<>();
    /**
     * Response filters run after the engine returns and before the status check, in the order they
     * were registered.
     */
    private final List<OClientResponseFilter> responseFilters = new ArrayList<>();
    /**
     * These lists keep registration order, and OInvocation picks the first reader or writer that
     * accepts a given class and media type, so earlier registrations take precedence.
     */
    private final List<MessageBodyReader<?>> readers = new ArrayList<>();
    private final List<MessageBodyWriter<?>> writers = new ArrayList<>();

    public OClient(HttpClient httpEngine) {
        this.httpEngine = httpEngine;
    }

    // Provider/Filter getter
    public HttpClient getHttpEngine() {
        return httpEngine;
    }
    /**
     * These getters return the live lists, so adding to them directly has the same effect as
     * register.
     */
    public List<OClientRequestFilter> getRequestFilters() {
        return requestFilters;
    }
    public List<OClientResponseFilter> getResponseFilters() {
        return responseFilters;
    }
    public List<MessageBodyReader<?>> getReaders() {
        return readers;
    }
    public List<MessageBodyWriter<?>> getWriters() {
        return writers;
    }

    @Override
    public WebTarget target(String uri) {
        ensureOpen();
        // URI.create throws IllegalArgumentException for a string that is not a valid URI, for
        // example one containing a space.
        return new OWebTarget(this, URI.create(uri));
    }

    @Override
    public WebTarget target(URI uri) {
        ensureOpen();
        return new OWebTarget(this, uri);
    }

    @Override
    public WebTarget target(UriBuilder uriBuilder) {
        // Geliştirmeye açık
        return null;
    }

    @Override
    public WebTarget target(Link link) {
        // Geliştirmeye açık
        return null;
    }

    @Override
    public Invocation.Builder invocation(Link link) {
        // Geliştirmeye açık
        return null;
    }

    @Override
    public SSLContext getSslContext() {
        // Geliştirmeye açık
        return null;
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return null;
    }

    @Override
    public void close() {
        this.closed = true;
        // Burada istersen httpEngine vs de kapatılabilir
    }

    /**
     * Throws IllegalStateException once close has been called, so a closed client hands out no new
     * targets.
     */
    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("Client is already closed.");
        }
    }

    // Client register
    @Override
    public Client register(Object component) {
        // The checks are separate ifs rather than else-ifs, so a component that implements several
        // contracts lands in each matching list. A component that implements none of them is
        // ignored, and the client is still returned.
        if (component instanceof OClientRequestFilter) {
            requestFilters.add((OClientRequestFilter) component);
        }
        if (component instanceof OClientResponseFilter) {
            responseFilters.add((OClientResponseFilter) component);
        }
        if (component instanceof MessageBodyReader) {
            readers.add((MessageBodyReader<?>) component);
        }
        if (component instanceof MessageBodyWriter) {
            writers.add((MessageBodyWriter<?>) component);
        }
        return this;
    }

    @Override
    public Client register(Class<?> componentClass) {
        // Basitçe new edip register
        try {
            // Needs an accessible no-argument constructor. Any failure, including a checked
            // reflective one, is wrapped in a RuntimeException that names the class.
            Object instance = componentClass.newInstance();
            return register(instance);
        } catch (Exception e) {
            throw new RuntimeException("Could not instantiate " + componentClass, e);
        }
    }

    @Override
    public Client register(Class<?> componentClass, int priority) {
        // Delegates to register(Class), so the new instance goes at the end of each list whatever
        // the priority value.
        return register(componentClass);
    }

    @Override
    public Client register(Object component, int priority) {
        return register(component);
    }

    @Override
    public Client register(Class<?> componentClass, Class<?>... contracts) {
        return register(componentClass);
    }

    @Override
    public Client register(Object component, Class<?>... contracts) {
        return register(component);
    }

    @Override
    public Client register(Class<?> componentClass, Map<Class<?>, Integer> contractsAndPriorities) {
        return register(componentClass);
    }

    @Override
    public Client register(Object component, Map<Class<?>, Integer> contractsAndPriorities) {
        return register(component);
    }

    @Override
    public Configuration getConfiguration() {
        // Geliştirmeye açık
        throw new UnsupportedOperationException();
    }

    @Override
    public Client property(String name, Object value) {
        // Geliştirmeye açık
        throw new UnsupportedOperationException();
    }
}
