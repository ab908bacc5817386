/*
 * Implements the JAX-RS AsyncInvoker by passing every verb to the OInvocationBuilder it was given.
 * Each method asks the builder for a new invocation of that method, adding the entity where one is
 * passed, and returns what that invocation's matching submit overload gives. Plain calls give a
 * Future of the Response, and a Class or GenericType sets the body type. The callback overloads
 * hand the outcome to the callback. GET, PUT, POST and DELETE use the builder's own build methods,
 * while HEAD, OPTIONS, TRACE and the generic method calls go through build with the method name as
 * a string.
 */
package zalvoza.rest.client.client;

import java.util.concurrent.Future;

import javax.ws.rs.client.AsyncInvoker;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.InvocationCallback;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

/**
 * Builds each invocation on its builder and submits it, so every call takes OInvocation's async
 * path.
 */
public class OAsyncInvoker implements AsyncInvoker {

    /**
     * Every call builds a new invocation from this same builder, so no invocation is reused
     * between calls.
     */
    private final OInvocationBuilder builder;

    public OAsyncInvoker(OInvocationBuilder builder) {
        this.builder = builder;
    }

    @Override
    public Future<Response> get() {
        return builder.buildGet().submit();
    }

    @Override
    public <T> Future<T> get(Class<T> responseType) {
        return builder.buildGet().submit(responseType);
    }

    @Override
    public <T> Future<T> get(GenericType<T> responseType) {
        return builder.buildGet().submit(responseType);
    }

    @Override
    public <T> Future<T> get(InvocationCallback<T> callback) {
        // As OClientTest shows, an error status reaches the callback's failed method rather than
        // completed, with a WebApplicationException among the causes.
        return builder.buildGet().submit(callback);
    }

    @Override
    public Future<Response> put(Entity<?> entity) {
        return builder.buildPut(entity).submit();
    }

    @Override
    public <T> Future<T> put(Entity<?> entity, Class<T> responseType) {
        return builder.buildPut(entity).submit(responseType);
    }

    @Override
    public <T> Future<T> put(Entity<?> entity, GenericType<T> responseType) {
        return builder.buildPut(entity).submit(responseType);
    }

    @Override
    public <T> Future<T> put(Entity<?> entity, InvocationCallback<T> callback) {
        return builder.buildPut(entity).submit(callback);
    }

    @Override
    public Future<Response> post(Entity<?> entity) {
        return builder.buildPost(entity).submit();
    }

    @Override
    public <T> Future<T> post(Entity<?> entity, Class<T> responseType) {
        return builder.buildPost(entity).submit(responseType);
    }

    @Override
    public <T> Future<T> post(Entity<?> entity, GenericType<T> responseType) {
        return builder.buildPost(entity).submit(responseType);
    }

    @Override
    public <T> Future<T> post(Entity<?> entity, InvocationCallback<T> callback) {
        return builder.buildPost(entity).submit(callback);
    }

    @Override
    public Future<Response> delete() {
        return builder.buildDelete().submit();
    }

    @Override
    public <T> Future<T> delete(Class<T> responseType) {
        return builder.buildDelete().submit(responseType);
    }

    @Override
    public <T> Future<T> delete(GenericType<T> responseType) {
        return builder.buildDelete().submit(responseType);
    }

    @Override
    public <T> Future<T> delete(InvocationCallback<T> callback) {
        return builder.buildDelete().submit(callback);
    }

    @Override
    public Future<Response> head() {
        // AsyncInvoker has no Class or GenericType overload for HEAD, since its answer has no
        // body, so the callback is typed to Response.
        return builder.build("HEAD").submit();
    }

    @Override
    public Future<Response> head(InvocationCallback<Response> callback) {
        return builder.build("HEAD").submit(callback);
    }

    @Override
    public Future<Response> options() {
        return builder.build("OPTIONS").submit();
    }

    @Override
    public <T> Future<T> options(Class<T> responseType) {
        return builder.build("OPTIONS").submit(responseType);
    }

    @Override
    public <T> Future<T> options(GenericType<T> responseType) {
        return builder.build("OPTIONS").submit(responseType);
    }

    @Override
    public <T> Future<T> options(InvocationCallback<T> callback) {
        return builder.build("OPTIONS").submit(callback);
    }

    @Override
    public Future<Response> trace() {
        return builder.build("TRACE").submit();
    }

    @Override
    public <T> Future<T> trace(Class<T> responseType) {
        return builder.build("TRACE").submit(responseType);
    }

    @Override
    public <T> Future<T> trace(GenericType<T> responseType) {
        return builder.build("TRACE").submit(responseType);
    }

    @Override
    public <T> Future<T> trace(InvocationCallback<T> callback) {
        return builder.build("TRACE").submit(callback);
    }

    @Override
    public Future<Response> method(String name) {
        // The name goes to the builder as given, with no check here.
        return builder.build(name).submit();
    }

    @Override
    public <T> Future<T> method(String name, Class<T> responseType) {
        return builder.build(name).submit(responseType);
    }

    @Override
    public <T> Future<T> method(String name, GenericType<T> responseType) {
        return builder.build(name).submit(responseType);
    }

    @Override
    public <T> Future<T> method(String name, InvocationCallback<T> callback) {
        return builder.build(name).submit(callback);
    }

    @Override
    public Future<Response> method(String name, Entity<?> entity) {
        // These entity variants let any method carry a body; OClientTest sends a DELETE that has
        // one.
        return builder.build(name, entity).submit();
    }

    @Override
    public <T> Future<T> method(String name, Entity<?> entity, Class<T> responseType) {
        return builder.build(name, entity).submit(responseType);
    }

    @Override
    public <T> Future<T> method(String name, Entity<?> entity, GenericType<T> responseType) {
        return builder.build(name, entity).submit(responseType);
    }

    @Override
    public <T> Future<T> method(String name, Entity<?> entity, InvocationCallback<T> callback) {
        return builder.build(name, entity).submit(callback);
    }
}
