package zalvoza.rest.client.client.filters;

/**
 * Runs once the response has come, for error statuses too.
 */
public interface OClientResponseFilter {

    void filter(OClientRequestContext requestContext, OClientResponseContext responseContext);
}
