/*
 * Implements WebTarget as a URI builder paired with its owning OClient. Each method that changes
 * the URI clones the builder, applies the change to the clone and wraps the result in a new
 * target, so the receiving target's URI stays as it was. getUri and getUriBuilder also work on
 * clones. request() builds the current URI into a new OInvocationBuilder. Property and register
 * calls go to the client and return this same target.
 */
package zalvoza.rest.client.client;

import java.net.URI;
import java.util.Map;

import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

/**
 * An immutable target: every call that changes the URI returns a new target over a clone of this
 * one's builder. Registrations go to the client, so they reach every target of that client.
 */
public class OWebTarget implements WebTarget {

    private final OClient client;
    /**
     * This builder is never handed out or changed in place; every read goes through clone(), which
     * keeps this target's URI fixed after construction.
     */
    private final UriBuilder uriBuilder;

    public OWebTarget(OClient client, URI uri) {
        // Wraps the URI in an OUriBuilder, which path and the other URI methods then clone from.
        this(client, new OUriBuilder(uri));
    }

    private OWebTarget(OClient client, UriBuilder uriBuilder) {
        this.client = client;
        this.uriBuilder = uriBuilder;
    }

    @Override
    public URI getUri() {
        return uriBuilder.clone().build();
    }

    @Override
    public UriBuilder getUriBuilder() {
        return uriBuilder.clone();
    }

    @Override
    public WebTarget path(String path) {
        return new OWebTarget(client, getUriBuilder().path(path));
    }

    @Override
    public WebTarget resolveTemplate(String name, Object value) {
        return new OWebTarget(client, getUriBuilder().resolveTemplate(name, value));
    }

    @Override
    public WebTarget resolveTemplate(String name, Object value, boolean encodeSlashInPath) {
        return new OWebTarget(client, getUriBuilder().resolveTemplate(name, value, encodeSlashInPath));
    }

    @Override
    public WebTarget resolveTemplateFromEncoded(String name, Object value) {
        return new OWebTarget(client, getUriBuilder().resolveTemplateFromEncoded(name, value));
    }

    @Override
    public WebTarget resolveTemplates(Map<String, Object> templateValues) {
        return new OWebTarget(client, getUriBuilder().resolveTemplates(templateValues));
    }

    @Override
    public WebTarget resolveTemplates(Map<String, Object> templateValues, boolean encodeSlashInPath) {
        return new OWebTarget(client, getUriBuilder().resolveTemplates(templateValues, encodeSlashInPath));
    }

    @Override
    public WebTarget resolveTemplatesFromEncoded(Map<String, Object> templateValues) {
        return new OWebTarget(client, getUriBuilder().resolveTemplatesFromEncoded(templateValues));
    }

    @Override
    public WebTarget matrixParam(String name, Object... values) {
        return new OWebTarget(client, getUriBuilder().matrixParam(name, values));
    }

    @Override
    public WebTarget queryParam(String name, Object... values) {
        return new OWebTarget(client, getUriBuilder().queryParam(name, values));
    }

    @Override
    public Invocation.Builder request() {
        // The URI is built at this moment, so the request keeps it whatever happens to targets
        // derived later.
        return new OInvocationBuilder(client, getUri(), null);
    }

    @Override
    public Invocation.Builder request(String... acceptedResponseTypes) {
        // Both accept overloads start from a plain request() and add the Accept types to it;
        // Example uses this for text/plain.
        return request().accept(acceptedResponseTypes);
    }

    @Override
    public Invocation.Builder request(MediaType... acceptedResponseTypes) {
        return request().accept(acceptedResponseTypes);
    }

    @Override
    public Configuration getConfiguration() {
        // This is the client's configuration, so a target has no settings of its own.
        return client.getConfiguration();
    }

    @Override
    public WebTarget property(String name, Object value) {
        client.property(name, value);
        // Unlike the URI methods, this returns the same target, since nothing stored in the target
        // changes.
        return this;
    }

    @Override
    public WebTarget register(Class<?> componentClass) {
        // OClientTest registers a response filter here and sees it run for a request made from a
        // different target.
        client.register(componentClass);
        return this;
    }

    @Override
    public WebTarget register(Class<?> componentClass, int priority) {
        client.register(componentClass, priority);
        return this;
    }

    @Override
    public WebTarget register(Class<?> componentClass, Class<?>... contracts) {
        client.register(componentClass, contracts);
        return this;
    }

    @Override
    public WebTarget register(Class<?> componentClass, Map<Class<?>, Integer> contracts) {
        client.register(componentClass, contracts);
        return this;
    }

    @Override
    public WebTarget register(Object component) {
        client.register(component);
        return this;
    }

    @Override
    public WebTarget register(Object component, int priority) {
        client.register(component, priority);
        return this;
    }

    @Override
    public WebTarget register(Object component, Class<?>... contracts) {
        client.register(component, contracts);
        return this;
    }

    @Override
    public WebTarget register(Object component, Map<Class<?>, Integer> contracts) {
        client.register(component, contracts);
        return this;
    }
}
