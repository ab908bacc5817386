/*
 * Stand-in for the REST service that the client calls; it is not part of the library. It listens
 * on 127.0.0.1 at the port given as its one argument (java stubs/EchoServer.java 8080) and answers
 * every request with status 200, or N when the query holds status=N, Content-Type text/plain, and
 * a body that lists the method, the path with its query, each request header and the request body.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EchoServer {

    private static final Pattern STATUS = Pattern.compile("(?:^|&)status=(\\d{3})(?:&|$)");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            StringBuilder echo = new StringBuilder();
            echo.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI()).append('\n');
            exchange.getRequestHeaders().forEach((name, values) ->
                    echo.append(name).append(": ").append(String.join(", ", values)).append('\n'));
            echo.append('\n').append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));

            String query = exchange.getRequestURI().getRawQuery();
            Matcher status = STATUS.matcher(query == null ? "" : query);
            byte[] body = echo.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(status.find() ? Integer.parseInt(status.group(1)) : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("EchoServer listening on http://127.0.0.1:" + args[0]);
    }
}
