/*
 * Pairs a section's name with its text; StructFinder.execute returns a list of these.
 */
package zensavio;

/**
 * One section found by StructFinder: its name and its text.
 */
public class Section {

    String name;
    String text;

    public Section(String name, String text) {
        this.name = name;
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }
}
