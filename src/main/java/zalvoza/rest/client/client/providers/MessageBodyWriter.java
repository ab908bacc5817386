package zalvoza.rest.client.client.providers;

import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.core.MediaType;

/**
 * Writes a request entity as a body. The first registered writer that accepts the entity's class
 * and the request's Content-Type is used.
 */
public interface MessageBodyWriter<T> {

    boolean isWriteable(Class<?> type, MediaType mediaType);

    void writeTo(T entity, MediaType mediaType, OutputStream entityStream) throws IOException;
}
