/*
 * Checks that the builder joins each URI part, fills placeholders from build arguments by
 * position, and leaves them unfilled in toTemplate.
 */
package zalvoza.rest.client.client;

import static org.junit.Assert.assertEquals;

import java.net.URI;

import org.junit.Test;

public class OUriBuilderTest {

    @Test
    public void buildsEachPartAndFillsTemplatesInOrder() {
        URI built = new OUriBuilder().scheme("http").host("h").port(8080).path("a").path("{x}")
                .queryParam("q", "{y}", "z").fragment("f").build("1", "2");
        // {x} takes "1" and {y} takes "2"; the literal value z becomes a second q pair.
        assertEquals("http://h:8080/a/1?q=2&q=z#f", built.toString());
    }

    @Test
    public void aRepeatedNameTakesOneValue() {
        URI built = new OUriBuilder(URI.create("http://h/")).path("{a}/{a}/{b}").build("x", "y");
        // Both {a} take "x", so {b} gets the second argument "y".
        assertEquals("http://h/x/x/y", built.toString());
    }

    @Test
    public void toTemplateKeepsUnresolvedPlaceholders() {
        String template = new OUriBuilder().scheme("http").host("h").path("{x}").queryParam("q", "{y}").toTemplate();
        assertEquals("http://h/{x}?q={y}", template);
    }
}
