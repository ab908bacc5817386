/*
 * Matches slash-separated paths against a template whose segments are fixed text or a single
 * "{name}" placeholder, collecting placeholder values by name. The constructor splits the template
 * once; match splits each path the same way, requires equal segment counts, compares literals
 * exactly and stores each placeholder's text in the caller's map.
 */
package zalvoza.rest.client.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OUriTemplate {

    private final String rawTemplate;
    private final List<Segment> segments;

    /**
     * Exactly one of literal and placeholder is non-null.
     */
    private static class Segment {
        final String literal;
        final String placeholder;

        Segment(String literal, String placeholder) {
            this.literal = literal;
            this.placeholder = placeholder;
        }

        boolean isPlaceholder() {
            return placeholder != null;
        }
    }

    public OUriTemplate(String template) {
        this.rawTemplate = template;
        this.segments = parse(template);
    }

    private List<Segment> parse(String template) {
        List<Segment> segs = new ArrayList<>();

        if (template == null) template = "";
        template = removeLeadingSlash(template);

        // Trailing empty pieces are dropped, so "a/b/" gives two segments, while "a//b" keeps an
        // empty literal between them.
        String[] rawSegs = template.split("/");
        for (String raw : rawSegs) {
            // Only a whole segment in braces counts: "{id}" becomes "id", while "x{id}" and "{}"
            // stay literal.
            if (raw.startsWith("{") && raw.endsWith("}") && raw.length() > 2) {
                String name = raw.substring(1, raw.length() - 1).trim();
                segs.add(new Segment(null, name));
            } else {
                segs.add(new Segment(raw, null));
            }
        }
        return segs;
    }

    /**
     * Values are written as segments are compared, so a later literal mismatch returns false with
     * earlier placeholders already in the map.
     */
    public boolean match(String path, Map<String, String> variables) {
        if (path == null) path = "";
        path = removeLeadingSlash(path);

        String[] pathSegs = path.split("/");

        // Accepts an empty path for a template made only of a blank placeholder such as "{ }".
        if (path.isEmpty() && segments.size() == 1 &&
                segments.get(0).literal == null && segments.get(0).placeholder.isEmpty()) {
            return true;
        }

        if (pathSegs.length != segments.size()) {
            return false;
        }

        for (int i = 0; i < segments.size(); i++) {
            Segment s = segments.get(i);
            if (s.isPlaceholder()) {
                variables.put(s.placeholder, pathSegs[i]);
            } else {
                if (!s.literal.equals(pathSegs[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    private String removeLeadingSlash(String s) {
        if (s.startsWith("/")) return s.substring(1);
        return s;
    }
}
