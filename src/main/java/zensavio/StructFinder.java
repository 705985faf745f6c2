/*
 * Parses an XML template from a stream into a StructModel, runs it over the whole text, and
 * flattens the top level of the resulting tree into Sections. Text lying directly under the top
 * element becomes a section named "root", and each child element becomes a section named after it.
 * A template that fails to parse, or null text, yields an empty list.
 */
package zensavio;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;

public class StructFinder {

  public ArrayList<Section> execute(
      String wholeFile, InputStream templateContent
    ) {

    ArrayList<Section> foundSections = new ArrayList<Section>();
    String templateFileName = null;

    StructModel template = null;

    SAXBuilder parser = new SAXBuilder();
    // templates must not pull in external entities
    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    try {
      template = new StructModel(parser.build(templateContent));
    } catch (JDOMException | IOException e) {
      System.err.println("Error parsing template file " +
          templateFileName + ": " + e);
    }

    if ((template == null) || (wholeFile == null)) {
      return foundSections;
    }

    Element e = template.process(wholeFile);

    for (Object el: e.getContent()) {
      // Exact class comparison keeps only plain Text and Element nodes; any other content,
      // including subclasses of Text, is skipped.
      if (el.getClass().equals(Text.class)) {
        Section sct = new Section("root", ((Text)el).getText());
        foundSections.add(sct);
      } else if (el.getClass().equals(Element.class)) {
        Element foundElement = (Element)el;
        Section sct = new Section(foundElement.getName(), foundElement.getText());
        foundSections.add(sct);
      }
    }

    return foundSections;
  }
}
