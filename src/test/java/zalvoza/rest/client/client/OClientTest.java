/*
 * Tests OClient end to end against an OkHttp MockWebServer that the JUnit rule starts for each
 * test. The tests cover verbs, error handling, URI building, headers, filters, body providers and
 * the async paths. Each test queues one canned answer per request, sends its requests, then reads
 * the recorded requests with takeRequest in the order they arrived. JUnit makes a new instance for
 * each test method, so every test gets a fresh client and registrations never carry over between
 * tests.
 */
package zalvoza.rest.client.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.InvocationCallback;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.junit.Rule;
import org.junit.Test;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import zalvoza.rest.client.client.filters.OClientRequestContext;
import zalvoza.rest.client.client.filters.OClientRequestFilter;
import zalvoza.rest.client.client.filters.OClientResponseFilter;
import zalvoza.rest.client.client.providers.MessageBodyReader;
import zalvoza.rest.client.client.providers.MessageBodyWriter;
import zalvoza.rest.client.httpEngine.HttpClient;

public class OClientTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    private final OClient client = new OClient(new HttpClient());

    private WebTarget target() {
        return client.target(server.url("/").toString());
    }

    @Test
    public void eachVerbReachesTheServerAndReturnsItsAnswer() throws Exception {
        // Seven answers for the seven calls below. The status cycles 200, 201, 202, 203 through i
        // % 4, so call 4 (HEAD) gets 200 and call 6 gets 202.
        for (int i = 0; i < 7; i++) {
            // A HEAD answer carries no body.
            server.enqueue(new MockResponse().setResponseCode(200 + i % 4).setHeader("X-Reply", "r" + i)
                    .setBody(i == 4 ? "" : "body" + i));
        }
        // One builder serves all seven calls, so the X-Test header set once must reach every
        // request.
        Invocation.Builder request = target().request().header("X-Test", "t");
        Response[] responses = {request.get(), request.post(Entity.text("p")), request.put(Entity.text("u")),
            request.delete(), request.head(), request.options(), request.method("DELETE", Entity.text("m"))};
        // Each entry is the method, a space and the body the server recorded, which is empty for
        // the verbs that send none.
        String[] sent = {"GET ", "POST p", "PUT u", "DELETE ", "HEAD ", "OPTIONS ", "DELETE m"};

        // The calls above are synchronous and takeRequest keeps arrival order, so index i pairs
        // each recorded request with the response from the same call.
        for (int i = 0; i < 7; i++) {
            RecordedRequest recorded = server.takeRequest();
            assertEquals(sent[i], recorded.getMethod() + " " + recorded.getBody().readUtf8());
            assertEquals("t", recorded.getHeader("X-Test"));
            assertEquals(200 + i % 4, responses[i].getStatus());
            assertEquals("r" + i, responses[i].getHeaderString("X-Reply"));
            assertEquals(i == 4 ? "" : "body" + i, responses[i].readEntity(String.class));
        }
    }

    @Test
    public void errorStatusesAndUnreachableServersFail() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        try {
            // A 404 is not returned from get(); it is thrown as a WebApplicationException that
            // still carries the response.
            target().request().get();
            fail();
        } catch (WebApplicationException e) {
            assertEquals(404, e.getResponse().getStatus());
        }

        int closedPort;
        // Opening a socket on port 0 and closing it again gives a local port that was just free,
        // and the request below targets that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            // A failure to connect, unlike an error status, comes out as a ProcessingException.
            client.target("http://" + server.getHostName() + ":" + closedPort + "/").request().get();
            fail();
        } catch (ProcessingException expected) {
        }

        // Once the client is closed, creating a target already throws, before any request is made.
        client.close();
        try {
            client.target("http://" + server.getHostName() + "/");
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void targetsBuildTheirUriAndStayUnchanged() throws Exception {
        server.enqueue(new MockResponse());
        WebTarget base = target();
        // Four derived targets are made from base, and base is then checked to show none of them
        // changed it.
        base.path("users").path("{id}").resolveTemplate("id", 7).queryParam("q", "a").request().get();
        assertEquals("/users/7?q=a", server.takeRequest().getPath());
        assertEquals(server.url("/").uri(), base.getUri());

        // Escaped characters stay escaped: the space in the path and the '&' in the query value.
        server.enqueue(new MockResponse());
        client.target(server.url("/a%20b?q=x%26y").toString()).request().get();
        assertEquals("/a%20b?q=x%26y", server.takeRequest().getPath());
    }

    @Test
    public void headersReplacesEveryEarlierHeaderAndNullClearsThem() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        OMultivaluedMap<String, Object> headers = new OMultivaluedMap<>();
        headers.add("X-New", "n");
        // headers(map) drops X-Old and the earlier X-New value "m", leaving only the map's "n"; on
        // the second request headers(null) leaves no custom header at all.
        target().request().header("X-Old", "o").header("X-New", "m").headers(headers).get();
        target().request().header("X-Old", "o").headers(null).get();

        RecordedRequest replaced = server.takeRequest();
        assertEquals("n", replaced.getHeader("X-New"));
        assertNull(replaced.getHeader("X-Old"));
        assertNull(server.takeRequest().getHeader("X-Old"));
    }

    /**
     * Merges with String::concat, so each run appends one "f" to whatever X-Filtered already
     * holds: two runs give "ff".
     */
    public static class AppendingFilter implements OClientRequestFilter {
        @Override
        public void filter(OClientRequestContext requestContext) {
            requestContext.getHeaders().merge("X-Filtered", "f", String::concat);
        }
    }

    @Test
    public void filtersChangeRequestsAndSeeResponses() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(202).setHeader("X-Reply", "r").setBody("seen"));
        List<String> seen = new ArrayList<>();
        // The filter is registered once as an instance and once by class, so it runs twice on the
        // same request.
        client.register(new AppendingFilter()).register(AppendingFilter.class);
        // Registered through one target, this response filter still runs for the request sent from
        // the fresh target below.
        target().register((OClientResponseFilter) (request, response) -> seen.add(response.getStatus() + " "
                + response.getHeaders().get("X-Reply") + " " + new String(response.getBody(), UTF_8)));

        target().request().get();
        assertEquals("ff", server.takeRequest().getHeader("X-Filtered"));
        assertEquals(Collections.singletonList("202 r seen"), seen);
    }

    @Test
    public void writersAndReadersAreChosenByMediaType() throws Exception {
        // Accepts any entity class but only the application/json type, and writes the entity as
        // {"v":entity}, so Entity.json(5) is sent as {"v":5}.
        client.register(new MessageBodyWriter<Object>() {
            @Override
            public boolean isWriteable(Class<?> type, MediaType mediaType) {
                return mediaType.equals(MediaType.APPLICATION_JSON_TYPE);
            }

            @Override
            public void writeTo(Object entity, MediaType mediaType, OutputStream out) throws IOException {
                out.write(("{\"v\":" + entity + "}").getBytes(UTF_8));
            }
        });
        // Reads only Integer under application/x-number, so the Long read below finds no reader
        // and fails with ProcessingException.
        client.register(new MessageBodyReader<Integer>() {
            @Override
            public boolean isReadable(Class<?> type, MediaType mediaType) {
                return type == Integer.class && mediaType.toString().equals("application/x-number");
            }

            @Override
            public Integer readFrom(Class<Integer> type, MediaType mediaType, InputStream in) {
                return new Scanner(in).nextInt();
            }
        });
        // Four answers for four calls: two posts whose answers are ignored, then two GETs whose
        // body is 42 under application/x-number.
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/x-number").setBody("42"));
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/x-number").setBody("42"));

        target().request().post(Entity.json(5));
        RecordedRequest json = server.takeRequest();
        assertEquals("application/json", json.getHeader("Content-Type"));
        assertEquals("{\"v\":5}", json.getBody().readUtf8());

        // The builder's default entity stands in for a null one, tagged application/octet-stream.
        ((OInvocationBuilder) target().request()).entity("d").post(null);
        RecordedRequest fallback = server.takeRequest();
        assertEquals("application/octet-stream d", fallback.getHeader("Content-Type") + " " + fallback.getBody().readUtf8());

        // invoke(Integer.class) picks the registered reader from the answer's Content-Type and
        // parses "42".
        assertEquals(Integer.valueOf(42), target().request().buildGet().invoke(Integer.class));
        try {
            target().request().buildGet().invoke(Long.class);
            fail();
        } catch (ProcessingException expected) {
        }
    }

    @Test
    public void asyncRequestsCompleteAndRunTheFilters() throws Exception {
        server.enqueue(new MockResponse().setBody("got"));
        server.enqueue(new MockResponse().setBody("posted"));
        // A request filter can also replace the URI: resolving "filtered" against the base path /
        // sends to /filtered. It runs on the async path for both requests below, though only the
        // first one's path is checked.
        client.register((OClientRequestFilter) request -> {
            request.getHeaders().put("X-Filtered", "f");
            request.setUri(request.getUri().resolve("filtered"));
        });

        // The five-second bound stops a request that never finishes from hanging the test.
        Response response = target().request().async().get().get(5, SECONDS);
        assertEquals("got", response.readEntity(String.class));
        RecordedRequest filtered = server.takeRequest();
        assertEquals("/filtered f", filtered.getPath() + " " + filtered.getHeader("X-Filtered"));

        // The Future from the Class overload gives the body already read as a String.
        assertEquals("posted", target().request().async().post(Entity.text("x"), String.class).get(5, SECONDS));
        RecordedRequest posted = server.takeRequest();
        assertEquals("POST x", posted.getMethod() + " " + posted.getBody().readUtf8());
    }

    @Test
    public void asyncCallbacksGetTheirTypeOrTheFailure() throws Exception {
        // Four answers: a 201 and a text body for the two successful callbacks, then two 404s for
        // the callback and Future failure paths.
        server.enqueue(new MockResponse().setResponseCode(201));
        server.enqueue(new MockResponse().setBody("text"));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(404));
        BlockingQueue<Object> seen = new LinkedBlockingQueue<>();
        // This callback is reused for two requests. Both of its methods put their value on the
        // queue, so each poll below takes the next outcome in order.
        InvocationCallback<String> strings = new InvocationCallback<String>() {
            @Override
            public void completed(String body) {
                seen.add(body);
            }

            @Override
            public void failed(Throwable throwable) {
                seen.add(throwable);
            }
        };

        target().request().async().get(new InvocationCallback<Response>() {
            @Override
            public void completed(Response response) {
                seen.add(response.getStatus());
            }

            @Override
            public void failed(Throwable throwable) {
                seen.add(throwable);
            }
        });
        // poll waits up to five seconds for the callback, which runs on another thread; on timeout
        // it gives null and the assertion fails.
        assertEquals(201, seen.poll(5, SECONDS));
        target().request().async().get(strings);
        assertEquals("text", seen.poll(5, SECONDS));

        target().request().async().get(strings);
        // An error status goes to failed, not completed, and the WebApplicationException may be
        // wrapped, so the helper searches the cause chain.
        assertEquals(404, statusOfWebApplicationException((Throwable) seen.poll(5, SECONDS)));
        try {
            target().request().async().get().get(5, SECONDS);
            fail();
        } catch (ExecutionException e) {
            // Through a plain Future the same 404 arrives as an ExecutionException, with the
            // WebApplicationException somewhere in its cause chain.
            assertEquals(404, statusOfWebApplicationException(e));
        }
    }

    /**
     * Walks from failure inward through its causes and returns the status of the first
     * WebApplicationException; if there is none, the test fails with the given failure attached.
     */
    private static int statusOfWebApplicationException(Throwable failure) {
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof WebApplicationException) {
                return ((WebApplicationException) cause).getResponse().getStatus();
            }
        }
        throw new AssertionError("no WebApplicationException among the causes", failure);
    }
}
