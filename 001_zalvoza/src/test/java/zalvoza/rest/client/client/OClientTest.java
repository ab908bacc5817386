package zalvoza.rest.client.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ServerSocket;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.junit.Rule;
import org.junit.Test;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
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
        for (int i = 0; i < 7; i++) {
            // A HEAD answer carries no body.
            server.enqueue(new MockResponse().setResponseCode(200 + i % 4).setHeader("X-Reply", "r" + i)
                    .setBody(i == 4 ? "" : "body" + i));
        }
        Invocation.Builder request = target().request().header("X-Test", "t");
        Response[] responses = {request.get(), request.post(Entity.text("p")), request.put(Entity.text("u")),
            request.delete(), request.head(), request.options(), request.method("DELETE", Entity.text("m"))};
        String[] sent = {"GET ", "POST p", "PUT u", "DELETE ", "HEAD ", "OPTIONS ", "DELETE m"};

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
            target().request().get();
            fail();
        } catch (WebApplicationException e) {
            assertEquals(404, e.getResponse().getStatus());
        }

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            client.target("http://" + server.getHostName() + ":" + closedPort + "/").request().get();
            fail();
        } catch (ProcessingException expected) {
        }
    }
}
