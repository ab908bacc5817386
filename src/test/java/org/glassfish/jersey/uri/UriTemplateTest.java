/*
 * Checks UriTemplate.match against paths. A matching path fills the map with each variable's
 * value. A path with a different literal segment does not match, and neither does one with an
 * extra trailing segment.
 */
package org.glassfish.jersey.uri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class UriTemplateTest {

    @Test
    public void matchesWholeSegmentsAndNamesTheirVariables() {
        Map<String, String> variables = new HashMap<>();
        assertTrue(new UriTemplate("users/{id}/items/{item}").match("/users/7/items/a", variables));
        assertEquals("7", variables.get("id"));
        assertEquals("a", variables.get("item"));

        assertFalse(new UriTemplate("users/{id}").match("/groups/7", new HashMap<>()));
        assertFalse(new UriTemplate("users/{id}").match("/users/7/items", new HashMap<>()));
    }
}
