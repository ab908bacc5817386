package zalvoza.rest.client.client;

import javax.ws.rs.core.MultivaluedHashMap;

/**
 * The header map of builders and invocations.
 */
public class OMultivaluedMap<K, V> extends MultivaluedHashMap<K, V> {
}
