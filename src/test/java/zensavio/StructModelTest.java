/*
 * Checks StructModel.process by serialising its result in JDOM's raw format, so the expected
 * strings compare text and newlines exactly; each test turns one template and text into the tree
 * they must give.
 */
package zensavio;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.junit.Test;

public class StructModelTest {

    static String process(String template, String text) throws Exception {
        StructModel model = new StructModel(new SAXBuilder().build(new StringReader(template)));
        return new XMLOutputter(Format.getRawFormat().setLineSeparator("\n")).outputString(model.process(text));
    }

    @Test
    public void turnsTextIntoTree() throws Exception {
        // Text before the first heading stays in doc, and a second chapter heading closes the
        // first chapter and its section.
        assertEquals("<doc>Preface<chapter>one<section>s1</section></chapter><chapter>two</chapter></doc>",
            process("<t prefix='^' multiline='yes'><doc><chapter><section/></chapter></doc></t>",
                "Preface\nchapter one\nsection s1\nchapter two"));
    }

    @Test
    public void headingNames() throws Exception {
        // prefix "^" keeps a heading at a line start, "_" is white space, alt adds a name
        assertEquals("<doc>x table of contents<table_of_contents>a</table_of_contents><table_of_contents>b</table_of_contents></doc>",
            process("<t prefix='^' multiline='yes'><doc><table_of_contents alt='toc'/></doc></t>",
                "x table of contents\ntable  of\tcontents a\ntoc b"));
        // case_insensitive is inherited by a child and turned off in another
        assertEquals("<doc><part>a<sub>b\nOTHER c</sub></part><other>d</other></doc>",
            process("<t case_insensitive='yes' prefix='^' multiline='yes'>"
                + "<doc><part><sub/></part><other case_insensitive='no'/></doc></t>",
                "PART a\nSUB b\nOTHER c\nother d"));
    }

    @Test
    public void patternParts() throws Exception {
        // Groups go into children named by attrs; without attrs the one group is the content, and
        // a pattern with no group gives an empty element.
        assertEquals("<doc>a<date><year>2020</year><month>05</month></date>b<num>42</num>c<mark />d</doc>",
            process("<t><doc><date pattern='(\\d+)-(\\d+)' attrs='year, month'/>"
                + "<num pattern='#(\\d+)'/><mark pattern='!!'/></doc></t>",
                "a 2020-05 b #42 c !! d"));
    }

    @Test
    public void numberedLists() throws Exception {
        // Only the next number continues a list: 3. b stays as item text and 1. d starts a new
        // list.
        assertEquals("<doc>x<list><item number=\"1\">a\n3. b</item><item number=\"2\">c</item></list>"
            + "<list><item number=\"1\">d</item><item number=\"2\">e\n</item></list>\nafter</doc>",
            process("<t lists='yes'><doc/></t>", "x 1. a\n3. b\n2. c\n1. d\n2. e\n\nafter"));
    }
}
