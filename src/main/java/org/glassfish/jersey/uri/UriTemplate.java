/*
 * Wraps a template in a delegate built once at construction, forwards path matching to it, and
 * returns the raw path unchanged from createURI.
 */
package org.glassfish.jersey.uri;

import java.util.Map;

import zalvoza.rest.client.client.OUriTemplate;

public class UriTemplate {
    private final OUriTemplate delegate;

    public UriTemplate(final String template) {
        this.delegate = new OUriTemplate(template);
    }

    public boolean match(final CharSequence path, final Map<String, String> variables) {
        // A null path throws NullPointerException at toString, before the delegate is reached.
        return delegate.match(path.toString(), variables);
    }

    public static String createURI(final String rawPath) {
        return rawPath;
    }
}
