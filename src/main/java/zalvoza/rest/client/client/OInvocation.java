/*
 * Carries out one HTTP call described by a method, a URI, headers and an optional entity, using
 * the filters, readers, writers and engine of the owning OClient. Each call builds a fresh request
 * context and runs the request filters on it. It then encodes the entity through the first
 * matching writer, sends through the engine, wraps the reply in an OResponse and runs the response
 * filters over a context with status, headers and body. A status of 400 or above ends in a
 * WebApplicationException, either thrown or put into the future. The typed submit variants run the
 * untyped submit on a new thread, wait for it, then convert the body with a reader.
 */
package zalvoza.rest.client.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.InvocationCallback;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import zalvoza.rest.client.client.filters.OClientRequestContext;
import zalvoza.rest.client.client.filters.OClientRequestFilter;
import zalvoza.rest.client.client.filters.OClientResponseContext;
import zalvoza.rest.client.client.filters.OClientResponseFilter;
import zalvoza.rest.client.client.providers.MessageBodyReader;
import zalvoza.rest.client.client.providers.MessageBodyWriter;
import zalvoza.rest.client.httpEngine.HttpRequest;
import zalvoza.rest.client.httpEngine.HttpResponse;

/**
 * Tam akış: 
 * 1) Filter (range)
 * 2) entity -> Writer
 * 3) Gönder
 * 4) response Filter
 * 5) entity -> Reader 
 */
public class OInvocation implements Invocation {

    private final String method;
    private final URI uri;
    private final OMultivaluedMap<String, Object> headers; // client'ın verdiği
    private final Entity<?> entity;
    private final OClient client;
    /**
     * Values set through property are copied into every request context as it is created, so a
     * filter that changes the context's properties does not affect later calls.
     */
    private final Map<String, Object> properties = new HashMap<>();

    public OInvocation(String method, URI uri,
                       OMultivaluedMap<String, Object> headers,
                       Entity<?> entity,
                       OClient client) {
        this.method = method;
        this.uri = uri;
        // Copies each header list, so later changes to the caller's map do not alter this
        // invocation; the value objects themselves are shared.
        this.headers = cloneHeaders(headers);
        this.entity = entity;
        this.client = client;
    }

    private OMultivaluedMap<String, Object> cloneHeaders(OMultivaluedMap<String, Object> original) {
        OMultivaluedMap<String, Object> copy = new OMultivaluedMap<>();
        for (Map.Entry<String, List<Object>> en : original.entrySet()) {
            copy.put(en.getKey(), new ArrayList<>(en.getValue()));
        }
        return copy;
    }

    @Override
    public Invocation property(String name, Object value) {
        properties.put(name, value);
        return this;
    }

    // ------------------------- SYNC INVOKE ----------------------------

   @Override
public Response invoke() {
    // 1) RequestContext 
    OClientRequestContext reqCtx = createRequestContext();

    // 2) Request Filter chain
    for (OClientRequestFilter f : client.getRequestFilters()) {
        // Filters run in registration order on one shared context, so each sees the changes of
        // earlier ones. The body is encoded only afterward, so a filter can replace the entity or
        // its Content-Type.
        f.filter(reqCtx);
    }

    // 3) Entity -> Body
    byte[] bodyBytes = prepareRequestBody(reqCtx);

    // 4) HTTP request 
    HttpResponse engineResp = sendRequest(bodyBytes, reqCtx);

    // 5) OResponse oluştur
    OResponse oResp = new OResponse(engineResp);

    // 6) ResponseContext ve Response Filter chain
    OClientResponseContext respCtx = createResponseContext(oResp, engineResp);
    for (OClientResponseFilter f : client.getResponseFilters()) {
        // Response filters receive both contexts and run before the status check, so they also see
        // error replies.
        f.filter(reqCtx, respCtx);
    }

    // 7) Hatalı status ise WebApplicationException 
    int st = oResp.getStatus();
    if (st >= 400) {
        // For a 404 the message is HTTP 404 followed by the reason phrase OResponse reports, and
        // no Response reaches the caller.
        throw new WebApplicationException("HTTP " + st + " " + oResp.getStatusInfo().getReasonPhrase(), st);
    }

    // 8) Geri dön
    return oResp;
}

    @Override
    public <T> T invoke(Class<T> responseType) {
        // invoke has already thrown for error statuses, so only successful responses reach the
        // reader, and the response is closed even when reading fails.
        Response r = invoke();
        try {
            return readEntityAs(r, responseType);
        } finally {
            r.close();
        }
    }

    @Override
    public <T> T invoke(GenericType<T> responseType) {
        Response r = invoke();
        try {
            return readEntityAs(r, responseType);
        } finally {
            r.close();
        }
    }

    // ------------------------- ASYNC SUBMIT ----------------------------

    @Override
    public Future<Response> submit() {
        // Request filters and body encoding run on the calling thread before anything is sent, so
        // exceptions from them are thrown by submit itself rather than stored in the future.
        CompletableFuture<Response> future = new CompletableFuture<>();

        // 1) RequestContext
        OClientRequestContext reqCtx = createRequestContext();
        // Request filter chain, as in invoke()
        for (OClientRequestFilter f : client.getRequestFilters()) {
            f.filter(reqCtx);
        }
        // 2) Entity -> body
        byte[] bodyBytes = prepareRequestBody(reqCtx);
        // 3) httpEngine (async)
        HttpRequest httpRequest = buildHttpRequest(reqCtx, bodyBytes);

        CompletableFuture<HttpResponse> engineFuture;
        try {
            // The cast expects sendAsync to return a CompletableFuture. Any failure here,
            // including a ClassCastException, completes the future exceptionally instead of being
            // thrown.
            engineFuture = (CompletableFuture<HttpResponse>) client.getHttpEngine().sendAsync(httpRequest);
        } catch (Exception e) {
            future.completeExceptionally(new ProcessingException("Async send failed", e));
            return future;
        }

        // 4) Sonuç gelince
        engineFuture.handle((engineResp, ex) -> {
            if (ex != null) {
                future.completeExceptionally(new ProcessingException("Async request failed", ex));
            } else {
                try {
                    OResponse oResp = new OResponse(engineResp);

                    OClientResponseContext respCtx = createResponseContext(oResp, engineResp);
                    for (OClientResponseFilter f : client.getResponseFilters()) {
                        f.filter(reqCtx, respCtx);
                    }
                    int st = oResp.getStatus();
                    // Unlike invoke, this message has no reason phrase, for example HTTP error
                    // 500.
                    if (st >= 400) {
                        future.completeExceptionally(
                            new WebApplicationException("HTTP error " + st, st)
                        );
                    } else {
                        future.complete(oResp);
                    }
                } catch (Exception err) {
                    // Exceptions from building the OResponse or from a filter complete the future
                    // instead of escaping the handler.
                    future.completeExceptionally(err);
                }
            }
            return null;
        });

        return future;
    }

    @Override
    public <T> Future<T> submit(Class<T> responseType) {
        CompletableFuture<T> future = new CompletableFuture<>();
        // basit senaryoda "submit().get()" su an synchronous bekliyoruz. İstenen " gerçek CompletableFuture chain" optimize edebilirsin.
        new Thread(() -> {
            try {
                // get wraps failures of the inner future, including the WebApplicationException
                // for an error status, in an ExecutionException, and the outer catch stores that
                // wrapper as this future's failure.
                Response resp = submit().get();
                try {
                    T entity = readEntityAs(resp, responseType);
                    future.complete(entity);
                } catch (Exception err) {
                    future.completeExceptionally(err);
                } finally {
                    if (resp != null) {
                        resp.close();
                    }
                }
            } catch (Exception ex) {
                future.completeExceptionally(ex);
            }
        }).start();
        return future;
    }

    @Override
    public <T> Future<T> submit(GenericType<T> responseType) {
        CompletableFuture<T> future = new CompletableFuture<>();
        // Works the same as the Class variant, except that readEntityAs reduces the generic type
        // to its raw class.
        new Thread(() -> {
            try {
                Response resp = submit().get();
                try {
                    T entity = readEntityAs(resp, responseType);
                    future.complete(entity);
                } catch (Exception err) {
                    future.completeExceptionally(err);
                } finally {
                    if (resp != null) {
                        resp.close();
                    }
                }
            } catch (Exception ex) {
                future.completeExceptionally(ex);
            }
        }).start();
        return future;
    }

    @Override
    public <T> Future<T> submit(InvocationCallback<T> callback) {
        CompletableFuture<T> future = new CompletableFuture<>();
        new Thread(() -> {
            try {
                Response resp = submit().get();
                // The result type comes from the callback class's first directly implemented
                // generic interface. The callback must therefore be a class that lists a
                // parameterized InvocationCallback first; otherwise the cast or the index fails
                // and the outer catch calls failed.
                T result = null;
                // The callback's type argument: InvocationCallback<String> gives String.class.
                Type type = ((ParameterizedType) callback.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];
                //Beklenen tür T ise direkt resp belirlenebilir.
                if (Response.class.equals(type)) {
                    // When the callback asks for Response, the open response goes to the callback
                    // and to the future without being closed, so closing it is left to them.
                    result = (T) resp;
                    callback.completed(result);
                    future.complete(result);
                    return;
                }
                // Other types, for example String from InvocationCallback<String>, go through the
                // raw-class reader lookup, and the response is closed afterward whichever way
                // reading ends.
                try {
                    // Normaldce readEntityAs ile olur. (resp'den entity oku)
                    result = readEntityAs(resp, new GenericType<T>(type));
                    callback.completed(result);
                    future.complete(result);
                } catch (Exception err) {
                    callback.failed(err);
                    future.completeExceptionally(err);
                } finally {
                    if (resp != null) {
                        resp.close();
                    }
                }
            } catch (Exception ex) {
                // Also reached for errors from the request itself, such as an error status, which
                // arrive wrapped in an ExecutionException.
                callback.failed(ex);
                future.completeExceptionally(ex);
            }
        }).start();
        return future;
    }

    // ------------------------- INTERNAL HELPER ----------------------------

    private OClientRequestContext createRequestContext() {
        OClientRequestContext reqCtx = new OClientRequestContext();
        reqCtx.setMethod(method);
        reqCtx.setUri(uri);
        // JAX-RS Client side'da multivaluedheaders var
        // basitlestirme: coklu degerler virgulle birlestirilip tek value yapilir
        LinkedHashMap<String, String> singleValueHeaders = new LinkedHashMap<>();
        // For example, Accept with the values text/plain and application/json becomes the single
        // value text/plain, application/json.
        for (Map.Entry<String, List<Object>> en : headers.entrySet()) {
            String key = en.getKey();
            String combined = combineHeaderValues(en.getValue());
            singleValueHeaders.put(key, combined);
        }
        // The entity's media type is the Content-Type, unless the caller set that header.
        if (entity != null) {
            // The key match is exact and case-sensitive, so a caller header named content-type in
            // lower case does not stop this one from being added.
            singleValueHeaders.putIfAbsent("Content-Type", entity.getMediaType().toString());
        }
        reqCtx.setHeaders(singleValueHeaders);
        // The context holds the payload object rather than the Entity wrapper, so filters can
        // inspect or replace the payload itself.
        reqCtx.setEntity(entity != null ? entity.getEntity() : null);
        // propları map'e kopyala
        reqCtx.setProperties(new HashMap<>(properties));
        return reqCtx;
    }

    private String combineHeaderValues(List<Object> values) {
        // An empty value list still yields the header, with an empty string as its value.
        if (values.isEmpty()) {
            return "";
        }
        if (values.size() == 1) {
            return String.valueOf(values.get(0));
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(values.get(i));
        }
        return sb.toString();
    }

    private byte[] prepareRequestBody(OClientRequestContext reqCtx) {
        Object requestEntity = reqCtx.getEntity();
        // With no entity the body is null, and it is passed to the engine as null.
        if (requestEntity == null) {
            return null;
        }
        // Content-Type
        String contentTypeHeader = reqCtx.getHeaders().get("Content-Type");
        // The lookup uses the exact key Content-Type. If a filter removed that header, text/plain
        // is used, and an unparseable value makes MediaType.valueOf throw
        // IllegalArgumentException.
        MediaType mt = contentTypeHeader != null ? MediaType.valueOf(contentTypeHeader)
                                                 : MediaType.TEXT_PLAIN_TYPE;

        // Bulunan writer
        Class<?> entityClass = requestEntity.getClass();
        // Writers are matched on the entity's runtime class, and the first one that accepts it
        // wins.
        MessageBodyWriter writer = findWriter(entityClass, mt);
        if (writer != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                writer.writeTo(requestEntity, mt, bos);
            } catch (IOException e) {
                throw new ProcessingException("Error writing entity", e);
            }
            return bos.toByteArray();
        } else {
            // Hic writer yoksa toString ile basit
            return requestEntity.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    private HttpResponse sendRequest(byte[] bodyBytes, OClientRequestContext reqCtx) {
        HttpRequest.Builder hrb;
        try {
            // The body is set even when null, because this builder always calls body.
            hrb = HttpRequest.newBuilder()
                .method(reqCtx.getMethod())
                .url(reqCtx.getUri().toString())
                .body(bodyBytes);
        } catch (MalformedURLException e) {
            throw new ProcessingException("Malformed URL " + reqCtx.getUri(), e);
        }

        // headers
        for (Map.Entry<String, String> h : reqCtx.getHeaders().entrySet()) {
            // Headers are taken from the filtered context, so filter changes reach the engine.
            hrb.addHeader(h.getKey(), h.getValue());
        }
        // istersen cookies, query param'lar vs de eklenebilir
        try {
            // The checked IOException is rethrown as the unchecked ProcessingException that JAX-RS
            // callers expect.
            return client.getHttpEngine().send(hrb.build());
        } catch (IOException e) {
            throw new ProcessingException("I/O error during send", e);
        }
    }

    private OClientResponseContext createResponseContext(OResponse oResp, HttpResponse engineResp) {
        OClientResponseContext respCtx = new OClientResponseContext();
        respCtx.setStatus(oResp.getStatus());

        // engineResp'ten headers
        Map<String, String> rh = new HashMap<>();
        // Only the first value of each header is kept, and names with no values are dropped; for
        // example, with two Set-Cookie values the context sees only the first.
        for (Map.Entry<String, List<String>> en : engineResp.getHeaders().entrySet()) {
            if (!en.getValue().isEmpty()) {
                rh.put(en.getKey(), en.getValue().get(0));
            }
        }
        respCtx.setHeaders(rh);

        // body
        respCtx.setBody(engineResp.getBody());
        return respCtx;
    }

    /**
     * Used only by the untyped submit, and it sets the body only when there is one.
     */
    private HttpRequest buildHttpRequest(OClientRequestContext reqCtx, byte[] bodyBytes) {
        HttpRequest.Builder builder;
        try {
            builder = HttpRequest.newBuilder()
                .method(reqCtx.getMethod())
                .url(reqCtx.getUri().toString());
        } catch (MalformedURLException e) {
            throw new ProcessingException("Malformed URL in async build", e);
        }
        for (Map.Entry<String, String> h : reqCtx.getHeaders().entrySet()) {
            builder.addHeader(h.getKey(), h.getValue());
        }
        if (bodyBytes != null) {
            builder.body(bodyBytes);
        }
        return builder.build();
    }

    // --------------------- ENTITY OKUMA --------------------------

    private <T> T readEntityAs(Response response, Class<T> responseType) {
        // Response'unz'u direkt gönderebilir miyiz?
        if (responseType == Response.class) {
            // Asking for Response returns the response object itself instead of reading the body.
            return (T) response;
        }
        // Normalde "response" ab -> content type
        MediaType mt = response.getMediaType();
        // A response without a media type is treated as text/plain for the reader lookup.
        if (mt == null) {
            mt = MediaType.TEXT_PLAIN_TYPE;
        }
        MessageBodyReader<T> reader = findReader(responseType, mt);
        // The whole body is read into a byte array first, then given to the reader through an
        // in-memory stream.
        if (reader != null) {
            // readFrom ile
            byte[] body = response.readEntity(byte[].class);
            try (ByteArrayInputStream bais = new ByteArrayInputStream(body)) {
                return reader.readFrom(responseType, mt, bais);
            } catch (IOException e) {
                throw new ProcessingException("Error reading entity as " + responseType.getName(), e);
            }
        } else {      
            //-- > Eger responseType == String ise basitce.
            if (responseType == String.class) {
                //responseType casting (T)
                return (T) response.readEntity(String.class);
            }
            // Without a matching reader only String is supported, through the response's own
            // readEntity; any other type fails with a message that names both the type and the
            // media type.
            throw new ProcessingException("No suitable reader for " + responseType.getName() + " & " + mt);
        }
    }

    private <T> T readEntityAs(Response response, GenericType<T> gType) {
        //  TypeToken vs. yok, basite geçmek için gType.getRawType() over.
        @SuppressWarnings("unchecked")
        Class<T> castType = (Class<T>) gType.getRawType();
        return readEntityAs(response, castType);
    }

    private MessageBodyWriter findWriter(Class<?> type, MediaType mt) {
        for (MessageBodyWriter<?> w : client.getWriters()) {
            // The first writer in registration order that accepts the class and media type is
            // used.
            if (w.isWriteable(type, mt)) {
                return w;
            }
        }
        return null;
    }

    private <T> MessageBodyReader<T> findReader(Class<T> type, MediaType mt) {
        for (MessageBodyReader<?> r : client.getReaders()) {
            // The first reader in registration order that accepts the class and media type is
            // used.
            if (r.isReadable(type, mt)) {
                @SuppressWarnings("unchecked")
                MessageBodyReader<T> cast = (MessageBodyReader<T>) r;
                return cast;
            }
        }
        return null;
    }
}
