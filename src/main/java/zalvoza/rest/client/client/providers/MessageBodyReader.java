package zalvoza.rest.client.client.providers;

import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.core.MediaType;

/**
 * Reads a response body as a type. The first registered reader that accepts the type and the
 * response's media type is used.
 */
public interface MessageBodyReader<T> {

    boolean isReadable(Class<?> type, MediaType mediaType);

    T readFrom(Class<T> type, MediaType mediaType, InputStream entityStream) throws IOException;
}
