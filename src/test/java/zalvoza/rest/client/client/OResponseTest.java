/*
 * Checks that a 204 response with no entity reads as a null String.
 */
package zalvoza.rest.client.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class OResponseTest {

    @Test
    public void aResponseWithoutEntityReadsAsNoBody() throws Exception {
        OResponse response = new OResponse(204, null, null);
        assertNull(response.readEntity(String.class));
        // read() returning -1 means the stream exists but is already empty.
        assertEquals(-1, response.readEntityStream().read());
    }
}
