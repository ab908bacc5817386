/*
 * Sends three requests through an OClient over HttpClient to the base URL given as the only
 * argument: a GET with a query parameter and a text/plain Accept header, a text POST, and a GET
 * with status=404 in its query. The first two answers are printed as status, headers and body. The
 * third call shows that an error status comes out of get() as a WebApplicationException that
 * carries the response.
 */
package zalvoza.rest.client.example;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import zalvoza.rest.client.client.OClient;
import zalvoza.rest.client.httpEngine.HttpClient;

/**
 * Sends a GET, a POST and a failing GET to the base URL given as the one argument, for example
 * the stand-in stubs/EchoServer.java.
 */
public class Example {

    public static void main(String[] args) {
        Client client = new OClient(new HttpClient());
        // With no argument this throws ArrayIndexOutOfBoundsException before any request is sent.
        WebTarget target = client.target(args[0]);

        // queryParam returns a new target, so target itself keeps the bare base URL for the next
        // two calls.
        print("GET", target.queryParam("name", "zalvoza").request(MediaType.TEXT_PLAIN).get());
        print("POST", target.request().post(Entity.text("hello from the example")));
        try {
            // Only the exception path prints anything; if this answer is not an error status, it
            // is dropped unread.
            target.queryParam("status", 404).request().get();
        } catch (WebApplicationException e) {
            System.out.println("GET ?status=404 -> WebApplicationException, status " + e.getResponse().getStatus());
        }
        // After close, even creating a target throws IllegalStateException, as OClientTest checks.
        client.close();
    }

    /**
     * Prints the status, then each header with its string values, then the body read as a String.
     */
    private static void print(String label, Response response) {
        System.out.println(label + " -> " + response.getStatus());
        System.out.println("headers: " + response.getStringHeaders());
        System.out.println(response.readEntity(String.class));
    }
}
