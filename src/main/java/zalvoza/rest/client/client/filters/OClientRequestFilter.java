package zalvoza.rest.client.client.filters;

/**
 * Runs before the request body is written, and may change the request context.
 */
public interface OClientRequestFilter {

    void filter(OClientRequestContext requestContext);
}
