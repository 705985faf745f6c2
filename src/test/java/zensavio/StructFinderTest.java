/*
 * Checks StructFinder.execute with a template whose headings must begin a line: text before the
 * first heading comes back as a "root" section, only doc's direct children are listed, and bad
 * input gives an empty list rather than an exception.
 */
package zensavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.junit.Test;

public class StructFinderTest {

    static final String TEMPLATE =
        "<t prefix='^' multiline='yes'><doc><intro/><chapter><section/></chapter></doc></t>";

    static InputStream stream(String s) {
        // Encodes with the platform charset, which is harmless for these ASCII strings.
        return new ByteArrayInputStream(s.getBytes());
    }

    @Test
    public void findsTopLevelSections() {
        ArrayList<Section> found = new StructFinder().execute(
            "Preface\nintro hello\nchapter one\nsection s1", stream(TEMPLATE));
        // Three, not four: the nested section is neither listed nor kept in its chapter's text.
        assertEquals(3, found.size());
        assertEquals("root", found.get(0).getName());
        assertEquals("Preface", found.get(0).getText());
        assertEquals("intro", found.get(1).getName());
        assertEquals("hello", found.get(1).getText());
        assertEquals("chapter", found.get(2).getName());
        assertEquals("one", found.get(2).getText());
    }

    @Test
    public void unparsableTemplateOrNullTextGivesEmptyList() {
        assertTrue(new StructFinder().execute("intro hello", stream("<t><doc>")).isEmpty());
        assertTrue(new StructFinder().execute(null, stream(TEMPLATE)).isEmpty());
        // Fails on every read, covering the I/O error path.
        InputStream unreadable = new InputStream() {
            public int read() throws IOException {
                throw new IOException("unreadable");
            }
        };
        assertTrue(new StructFinder().execute("intro hello", unreadable).isEmpty());
    }
}
