/*
 * Runs both parsers on one text: args[0] is the template file, args[1] the text, and
 * StructFinder's sections are printed before StructModel's tree.
 */
package zensavio;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Prints the sections StructFinder finds in a text, then the tree StructModel makes of it.
 * Usage: java Example.java template.xml text.txt
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // Decoded as UTF-8 whatever the platform default.
        String text = new String(Files.readAllBytes(new File(args[1]).toPath()), "UTF-8");

        for (Section s: new StructFinder().execute(text, new FileInputStream(args[0]))) {
            System.out.println(s.getName() + ": [" + s.getText() + "]");
        }

        // StructModel needs a parsed JDOM document, so the template file is read again.
        StructModel model = new StructModel(new SAXBuilder().build(new File(args[0])));
        XMLOutputter out = new XMLOutputter(Format.getRawFormat().setLineSeparator("\n"));
        System.out.println(out.outputString(model.process(text)));
    }
}
