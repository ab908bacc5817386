/*
 * Builds java.net.URI values for a REST client by keeping each URI component in its own field and
 * assembling them only when a build method runs. Setters and path methods change this one instance
 * and return it for chaining. Query parameters are kept as an ordered list of entries, each a name
 * with a list of values. Brace placeholders are filled either by name (resolveTemplate and the map
 * builds) or by position (build), in both cases by plain text replacement written back into the
 * stored path and query values. buildFromState then joins the parts into a string and parses it.
 */
package zalvoza.rest.client.client;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Path;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriBuilderException;

import oracle.zalvoza.security.ReflectionUtils;

/**
 * A simplified version of UriBuilder.
 */
public class OUriBuilder extends UriBuilder {

    private String scheme;
    private String userInfo;
    private String host;
    /**
     * -1 means no port; buildFromState emits the port only when it is above zero, so 0 is dropped
     * too.
     */
    private int port = -1;
    /**
     * Null and the empty string both mean no path.
     */
    private String path;
    private String fragment;

    /**
     * Kept in insertion order with one entry per add, so a name may appear in several entries and
     * all of them are emitted.
     */
    private final List<QueryParam> queryParams = new ArrayList<>();

    /**
     * One query name with its values; each value becomes its own name=value pair when built.
     */
    private static class QueryParam {
        String name;
        List<Object> values = new ArrayList<>();

        QueryParam(String name, Object[] values) {
            this.name = name;
            // A null array gives an entry with no values, for which buildQueryString emits
            // nothing.
            if (values != null) {
                this.values.addAll(Arrays.asList(values));
            }
        }
    }

    public OUriBuilder() {
        ReflectionUtils.checkWcuUser();
    }

    public OUriBuilder(URI uri) {
        uri(uri);
    }

    /**
     * Splits a raw query on '&' and each pair on the first '=' only, so "a=b=c" gives name "a"
     * with value "b=c", and a bare "flag" gets the value "". Entries are appended, so callers
     * clear queryParams first when replacing.
     */
    private void parseQuery(String query) {
        ReflectionUtils.checkWcuUser();

        if (query == null || query.isEmpty())
            return;
        // String.split drops trailing empty pieces, so "a=1&" gives one entry, while an inner "&&"
        // yields an entry with an empty name.
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            String[] nv = pair.split("=", 2);
            if (nv.length == 2) {
                queryParams.add(new QueryParam(nv[0], new Object[]{nv[1]}));
            } else {
                queryParams.add(new QueryParam(nv[0], new Object[]{""}));
            }
        }
    }

    /**
     * Values go in through toString without encoding; name "a" with values [1, 2] gives "a=1&a=2".
     */
    private String buildQueryString() {
        ReflectionUtils.checkWcuUser();

        StringBuilder q = new StringBuilder();
        for (QueryParam qp : queryParams) {
            for (Object val : qp.values) {
                if (q.length() > 0) q.append("&");
                q.append(qp.name).append("=").append(val);
            }
        }
        return q.toString();
    }

    private URI buildFromState() {
        ReflectionUtils.checkWcuUser();

        try {
            StringBuilder sb = new StringBuilder();

            if (scheme != null) {
                sb.append(scheme).append("://");
            }

            if (userInfo != null && !userInfo.isEmpty()) {
                sb.append(userInfo).append("@");
            }

            if (host != null) {
                sb.append(host);
            }

            if (port > 0) {
                sb.append(":").append(port);
            }

            if (path != null && !path.isEmpty()) {
                // A path without a leading slash would otherwise run into the host or port, as in
                // "h:8080api".
                if (host != null && !path.startsWith("/")) {
                    sb.append("/");
                }
                sb.append(path);
            }

            String query = buildQueryString();
            if (!query.isEmpty()) {
                sb.append("?").append(query);
            }

            if (fragment != null && !fragment.isEmpty()) {
                sb.append("#").append(fragment);
            }


            // Parsing rejects text that is not a legal URI, such as unresolved braces or spaces,
            // and that failure surfaces as IllegalArgumentException with the URISyntaxException as
            // its cause.
            return new URI(sb.toString());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid URI: " + e.getMessage(), e);
        }
    }

    /**
     * Each query entry is rebuilt with its own value list, so adding or replacing values on the
     * copy leaves this builder's lists unchanged; the value objects themselves are shared.
     */
    @Override
    public UriBuilder clone() {
        ReflectionUtils.checkWcuUser();

        OUriBuilder copy = new OUriBuilder();
        copy.scheme = this.scheme;
        copy.userInfo = this.userInfo;
        copy.host = this.host;
        copy.port = this.port;
        copy.path = this.path;
        copy.fragment = this.fragment;

        for (QueryParam qp : queryParams) {
            copy.queryParams.add(new QueryParam(qp.name, qp.values.toArray()));
        }

        return copy;
    }

    /**
     * Replaces every component, including the query. Escaped characters stay escaped; absent parts
     * come back as null, and the port as -1.
     */
    @Override
    public UriBuilder uri(URI uri) {
        ReflectionUtils.checkWcuUser();

        if (uri == null) throw new IllegalArgumentException("uri must not be null");
        this.scheme = uri.getScheme();
        this.userInfo = uri.getRawUserInfo();
        this.host = uri.getHost();
        this.port = uri.getPort();
        this.path = uri.getRawPath();
        this.fragment = uri.getRawFragment();
        queryParams.clear();
        parseQuery(uri.getRawQuery());
        return this;
    }

    @Override
    public UriBuilder uri(String uriTemplate) {
        ReflectionUtils.checkWcuUser();

        if (uriTemplate == null) throw new IllegalArgumentException("uriTemplate must not be null");
        try {
            // java.net.URI rejects characters such as '{' and '}', so a string that still holds
            // template placeholders fails here with IllegalArgumentException.
            return uri(new URI(uriTemplate));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid URI string: " + uriTemplate, e);
        }
    }

    @Override
    public UriBuilder scheme(String scheme) {
        ReflectionUtils.checkWcuUser();

        this.scheme = scheme;
        return this;
    }

    /**
     * The scheme is kept in both branches, and a non-null part leaves the fragment as it was.
     */
    @Override
    public UriBuilder schemeSpecificPart(String ssp) {
        ReflectionUtils.checkWcuUser();

        // Null clears every component except the scheme.
        if (ssp == null) {
            this.userInfo = null;
            this.host = null;
            this.port = -1;
            this.path = null;
            this.queryParams.clear();
            this.fragment = null;
            return this;
        }

        try {
            // A placeholder scheme lets URI parse the scheme-specific part into its components
            URI uri = new URI(
                    "dummy",
                    ssp,
                    null
            );

            // Decoded getters are used here, unlike the raw ones in uri(URI). Only the
            // hierarchical form yields components: "//h:80/p?q=1" gives host h, port 80, path /p
            // and query q=1, while a part without "//" such as "x" parses as opaque and leaves
            // host, path and query null.
            this.userInfo = uri.getUserInfo();
            this.host = uri.getHost();
            this.port = uri.getPort();
            this.path = uri.getPath();

            this.queryParams.clear();
            parseQuery(uri.getQuery());

            return this;
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid schemeSpecificPart: " + ssp, e);
        }
    }

    @Override
    public UriBuilder userInfo(String ui) {
        this.userInfo = ui;
        return this;
    }

    @Override
    public UriBuilder host(String host) {
        ReflectionUtils.checkWcuUser();

        // Null is refused rather than clearing the host.
        if (host == null) throw new IllegalArgumentException("host cannot be null");
        this.host = host;
        return this;
    }

    @Override
    public UriBuilder port(int port) {
        ReflectionUtils.checkWcuUser();

        // Not range-checked; values of 0 or below are stored but left out of the built URI.
        this.port = port;
        return this;
    }

    @Override
    public UriBuilder replacePath(String path) {
        // Null becomes "", which buildFromState treats as no path.
        this.path = (path == null) ? "" : path;
        return this;
    }

    /**
     * Appends with exactly one slash at the join: "/a" plus "b" and "/a/" plus "/b" both give
     * "/a/b". Only one leading slash is stripped from the segment, and slashes inside it are kept
     * and not escaped.
     */
    @Override
    public UriBuilder path(String segment) {
        if (segment == null || segment.isEmpty()) return this;
        if (this.path == null || this.path.isEmpty()) {
            // On an empty path a leading slash is added, so "b" becomes "/b".
            this.path = segment.startsWith("/") ? segment : "/" + segment;
        } else {
            if (!this.path.endsWith("/")) this.path += "/";
            this.path += segment.startsWith("/") ? segment.substring(1) : segment;
        }
        return this;
    }

    @Override
    public UriBuilder path(Class resource) {
        if (resource == null) {
            throw new IllegalArgumentException("resource class cannot be null");
        }
        // A class without @Path leaves the path unchanged.
        Path pathAnnotation = (Path) resource.getAnnotation(Path.class);
        if (pathAnnotation != null) {
            this.path(pathAnnotation.value());
        }
        return this;
    }

    @Override
    public UriBuilder path(Class resource, String methodName) {
        if (resource == null || methodName == null) {
            throw new IllegalArgumentException("resource and methodName cannot be null");
        }
        try {
            // getMethods covers public methods, inherited ones included, and returns them in no
            // set order, so with overloads the one chosen is not fixed; no match leaves the
            // builder unchanged.
            for (Method m : resource.getMethods()) {
                if (m.getName().equals(methodName)) {
                    return path(m);
                }
            }
        } catch (Exception e) {
            // Reflection failures such as a SecurityException are wrapped in UriBuilderException.
            throw new UriBuilderException(e);
        }
        return this;
    }

    @Override
    public UriBuilder path(Method method) {
        if (method == null) {
            throw new IllegalArgumentException("method cannot be null");
        }
        Path pathAnnotation = method.getAnnotation(Path.class);
        if (pathAnnotation != null) {
            this.path(pathAnnotation.value());
        }
        return this;
    }

    @Override
    public UriBuilder segment(String... segments) {
        if (segments == null || segments.length == 0) {
            return this;
        }
        for (String seg : segments) {
            // Each remaining entry goes through path(String), so "a", "b" on an empty path give
            // "/a/b".
            if (seg == null || seg.isEmpty()) continue;
            this.path(seg);
        }
        return this;
    }

    @Override
    public UriBuilder replaceMatrix(String matrix) {
        throw new UnsupportedOperationException("replaceMatrix() not implemented in this example");
    }

    @Override
    public UriBuilder matrixParam(String name, Object... values) {
        throw new UnsupportedOperationException("Matrix parameters not implemented in this example");
    }

    @Override
    public UriBuilder replaceMatrixParam(String name, Object... values) {
        throw new UnsupportedOperationException("Matrix parameters not implemented in this example");
    }

    @Override
    public UriBuilder queryParam(String name, Object... values) {
        if (name == null) {
            throw new IllegalArgumentException("Query param name cannot be null");
        }
        // Appends even when the name already exists, so both entries are emitted; queryParam("a",
        // 1, 2) gives "a=1&a=2".
        queryParams.add(new QueryParam(name, values));
        return this;
    }

    @Override
    public UriBuilder replaceQueryParam(String name, Object... values) {
        if (name == null) {
            throw new IllegalArgumentException("Query param name cannot be null");
        }
        // Removes every entry with this name, including ones parsed from a query string; with null
        // or no values the call only removes.
        queryParams.removeIf(qp -> qp.name.equals(name));
        if (values != null && values.length > 0) {
            queryParams.add(new QueryParam(name, values));
        }
        return this;
    }

    @Override
    public UriBuilder replaceQuery(String query) {
        ReflectionUtils.checkWcuUser();

        // A null or empty query leaves no parameters.
        queryParams.clear();
        parseQuery(query);
        return this;
    }

    @Override
    public UriBuilder fragment(String fragment) {
        this.fragment = fragment;
        return this;
    }

    @Override
    public UriBuilder resolveTemplate(String name, Object value) {
        return resolveTemplate(name, value, false);
    }

    /**
     * Replaces the literal text "{name}" in the path and in every query value, but not in query
     * names; a null value inserts nothing. The flag is not read, so a '/' in the value goes into
     * the path as is. All query values become Strings, and null ones become "".
     */
    @Override
    public UriBuilder resolveTemplate(String name, Object value, boolean encodeSlashInPath) {
        ReflectionUtils.checkWcuUser();

        String placeholder = "{" + name + "}";
        String replacement = value == null ? "" : value.toString();

        if (path != null) {
            path = path.replace(placeholder, replacement);
        }

        for (QueryParam qp : queryParams) {
            List<Object> newValues = new ArrayList<>();
            for (Object v : qp.values) {
                if (v != null) {
                    String vs = v.toString();
                    vs = vs.replace(placeholder, replacement);
                    newValues.add(vs);
                } else {
                    newValues.add("");
                }
            }
            qp.values = newValues;
        }
        return this;
    }

    @Override
    public UriBuilder resolveTemplateFromEncoded(String name, Object value) {
        return resolveTemplate(name, value, false);
    }

    @Override
    public UriBuilder resolveTemplates(Map<String, Object> templateValues) {
        return resolveTemplates(templateValues, false);
    }

    /**
     * Each replacement writes into the stored text, so a value that itself contains "{b}" is
     * filled by a later "b" entry; the map's iteration order therefore matters. A null map does
     * nothing.
     */
    @Override
    public UriBuilder resolveTemplates(Map<String, Object> templateValues, boolean encodeSlashInPath) throws IllegalArgumentException {
        if (templateValues == null) return this;
        for (Map.Entry<String, Object> e : templateValues.entrySet()) {
            resolveTemplate(e.getKey(), e.getValue(), encodeSlashInPath);
        }
        return this;
    }

    @Override
    public UriBuilder resolveTemplatesFromEncoded(Map<String, Object> templateValues) {
        return resolveTemplates(templateValues, false);
    }

    /**
     * Placeholders are replaced in the builder's own fields, so after this call they are gone and
     * a second build on the same builder sees the filled text.
     */
    @Override
    public URI build(Object... values) {
        replacePlaceholdersInOrder(values, false);
        return buildFromState();
    }

    @Override
    public URI build(Object[] values, boolean encodeSlashInPath) {
        replacePlaceholdersInOrder(values, encodeSlashInPath);
        return buildFromState();
    }

    /**
     * Takes the same steps as build, with slashes left unencoded.
     */
    @Override
    public URI buildFromEncoded(Object... values) {
        replacePlaceholdersInOrder(values, false);
        return buildFromState();
    }

    /**
     * Keys are matched by name: keys without a placeholder have no effect, and placeholders with
     * no key stay in place, which makes buildFromState fail on the braces.
     */
    @Override
    public URI buildFromMap(Map<String, ?> values) {
        if (values == null) return buildFromState();
        for (Map.Entry<String, ?> e : values.entrySet()) {
            resolveTemplate(e.getKey(), e.getValue());
        }

        return buildFromState();
    }

    @Override
    public URI buildFromMap(Map<String, ?> values, boolean encodeSlashInPath) throws IllegalArgumentException, UriBuilderException {
        if (values == null) return buildFromState();
        for (Map.Entry<String, ?> e : values.entrySet()) {
            resolveTemplate(e.getKey(), e.getValue(), encodeSlashInPath);
        }
        return buildFromState();
    }

    @Override
    public URI buildFromEncodedMap(Map<String, ? extends Object> map) {
        if (map == null) return buildFromState();
        for (Map.Entry<String, ? extends Object> e : map.entrySet()) {
            resolveTemplateFromEncoded(e.getKey(), e.getValue());
        }
        return buildFromState();
    }

    /**
     * Goes through buildFromState. A template with unresolved braces is no URI, so its text is
     * taken from the parse failure.
     */
    @Override
    public String toTemplate() {
        try {
            return buildFromState().toString();
        } catch (IllegalArgumentException e) {
            return ((URISyntaxException) e.getCause()).getInput();
        }
    }

    // Fills placeholders positionally: path placeholders first, then those in query values
    private void replacePlaceholdersInOrder(Object[] values, boolean encodeSlashInPath) {
        if (values == null || values.length == 0) {
            return;
        }

        // Each name takes one value, at its first position, and it replaces every occurrence:
        // "/{a}/{a}/{b}" with ("x", "y") gives "/x/x/y". Surplus values are ignored, and missing
        // ones leave their placeholders in place.
        List<String> pathPlaceholders = findAllPlaceholders(path);
        // Query-value placeholders are collected into the same list after the path ones, so with
        // path "/{a}", query "q={b}" and values (1, 2), a gets 1 and b gets 2.
        for (QueryParam qp : queryParams) {
            pathPlaceholders.addAll(findAllPlaceholdersInQueryParams(qp.values));
        }

        int index = 0;
        // LinkedHashSet drops repeats but keeps first-seen order, which is what gives each name a
        // single position.
        for (String placeholder : new LinkedHashSet<>(pathPlaceholders)) {
            if (index >= values.length) break;
            Object val = values[index++];
            replaceTemplateInPath(placeholder, val, encodeSlashInPath);
            // A name is filled in path and query with the same value, but the slash encoding
            // applies only to the path.
            replaceTemplateInQueryParams(placeholder, val, encodeSlashInPath);
        }
    }

    /**
     * Pairs each '{' with the next '}' after it: "{a}x{b}" gives "{a}" and "{b}", "{a{b}" gives
     * the single text "{a{b}", and an unmatched '{' ends the scan.
     */
    private List<String> findAllPlaceholders(String text) {
        List<String> placeholders = new ArrayList<>();
        if (text == null) return placeholders;
        int start = 0;
        while ((start = text.indexOf('{', start)) != -1) {
            int end = text.indexOf('}', start);
            if (end > start) {
                String ph = text.substring(start, end + 1);
                placeholders.add(ph);
                start = end + 1;
            } else {
                break;
            }
        }
        return placeholders;
    }

    private List<String> findAllPlaceholdersInQueryParams(List<Object> vals) {
        List<String> placeholders = new ArrayList<>();
        for (Object val : vals) {
            if (val != null) {
                placeholders.addAll(findAllPlaceholders(val.toString()));
            }
        }
        return placeholders;
    }

    private void replaceTemplateInPath(String placeholder, Object value, boolean encodeSlashInPath) {
        if (path != null && path.contains(placeholder)) {
            String valStr = value == null ? "" : value.toString();
            if (encodeSlashInPath) {
                // With the flag set, "a/b" goes in as "a%2Fb" and so stays one path segment.
                valStr = valStr.replace("/", "%2F");
            }
            path = path.replace(placeholder, valStr);
        }
    }

    /**
     * Every value list is rebuilt, turning all values into Strings and null values into "" even
     * when no placeholder matched.
     */
    private void replaceTemplateInQueryParams(String placeholder, Object value, boolean encodeSlashInPath) {
        for (QueryParam qp : queryParams) {
            List<Object> newVals = new ArrayList<>();
            for (Object v : qp.values) {
                if (v != null) {
                    String vs = v.toString();
                    if (vs.contains(placeholder)) {
                        String valStr = value == null ? "" : value.toString();
                        vs = vs.replace(placeholder, valStr);
                    }
                    newVals.add(vs);
                } else {
                    newVals.add("");
                }
            }
            qp.values = newVals;
        }
    }
}
