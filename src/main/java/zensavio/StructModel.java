/*
 * Turns an XML template into a tree of ModelParts and uses it to cut plain text into a matching
 * element tree. A part with a "pattern" attribute is a regex leaf whose captured groups become
 * child elements. Any other part is a heading found by its name or "alt" names, and it owns the
 * text up to the next match at its level, which it splits further with its own children. At each
 * level, matches from all child parts are merged in position order, and the text between them is
 * kept as text. StructOptions carries prefix, suffix, regex flags and list settings from parent to
 * child, and with lists on, addText also splits plain text into numbered list and item elements.
 */
package zensavio;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;

public class StructModel {
    
    /**
     * Built from the root's first child only; the root element itself supplies just the base
     * options.
     */
    ModelPart topPart = null;
    
    /**
     * Compiled once from the root's options, so list-marker syntax is fixed for the whole model,
     * while each part's own findLists flag decides whether it is used.
     */
    Pattern itemPat;
    Pattern itemEndPat;
    Pattern itemEnd2Pat;

    StructOptions rootStructOptions = null;

    public StructModel(Document doc) {
        Element root = doc.getRootElement();
        
        rootStructOptions = new StructOptions(root, null);

        itemPat = rootStructOptions.createListPattern();
        itemEndPat = Pattern.compile("$", Pattern.MULTILINE);
        // In MULTILINE mode "$^$" holds only at a position that is both just before and just after
        // a line terminator, i.e. inside an empty line; addText uses it to end the last item of a
        // list.
        itemEnd2Pat = Pattern.compile("$^$", Pattern.MULTILINE);
        
        // A root element with no child elements makes get(0) throw here.
        topPart = new ModelPart((Element) root.getChildren().get(0), this, rootStructOptions);
    }
    
    public Element process(String s) {
        if (null != topPart) {
            // Covers the whole string, 0 to length; s must not be null.
            return topPart.process(s, 0, s.length());
        } else {
            return null;
        }
    }
    
    /**
     * Returns markers in the order the matcher finds them, so they are ascending and
     * non-overlapping. Group 1 is the prefix, group 2 the number, group 3 the suffix; e.g. in "see
     * 1) apples" the default pattern matches " 1) " with groups " ", "1", ") ". A number that does
     * not parse as an Integer, such as one too large for an int, drops that marker.
     */
    ArrayList<ItemMarker> findItemMarkers(String s) {
        ArrayList<ItemMarker> r = new ArrayList<ItemMarker>();
        Matcher m = itemPat.matcher(s);
        while (m.find()) {
            try {
                Integer i = new Integer(m.group(2));
                r.add(new ItemMarker(m.start(), m.end(), i, m.group(1), m.group(3)));
            } catch (NumberFormatException nfe) {
                // not a number: skip this marker
            }
        }
        return r;
    }


    
    public String toString() {
        StringBuffer sb = new StringBuffer("<StructModel");
        sb.append(" prefix=\"").append(rootStructOptions.prefix).append("\"");
        sb.append(" suffix=\"").append(rootStructOptions.suffix).append("\"");
        sb.append(" flags=").append(rootStructOptions.patternFlags);
        sb.append(">");
        return sb.toString();
    }
    
    /**
     * One numbered list marker; start and end span the prefix, the number and the suffix together.
     */
    class ItemMarker implements Comparable {
        Integer num;
        int start, end;
        String pre, post;
        ItemMarker(int start, int end, Integer num, String pre, String post) {
            this.num = num;
            this.start = start;
            this.end = end;
            this.pre = pre;
            this.post = post;
        }
        /**
         * Orders by start, then by end; anything that is not an ItemMarker is reported as greater,
         * since this returns -1.
         */
        public int compareTo (Object o) {
            if (! (o instanceof ItemMarker)) {
                return -1;
            }
            ItemMarker other = (ItemMarker) o;
            if (start < other.start) {
                return -1;
            } else if (start > other.start) {
                return 1;
            } else if (end < other.end) {
                return -1;
            } else if (end > other.end) {
                return 1;
            } else {
                return 0;
            }
        }

        public String toString() {
            StringBuffer sb = new StringBuffer("<LFR ");
            sb.append(num);
            sb.append(": ");
            sb.append(start);
            sb.append("-");
            sb.append(end);
            sb.append("[");
            sb.append(pre);
            sb.append("][");
            sb.append(post);
            sb.append("]>");
            return sb.toString();
        }
    }
    
    /**
     * One node of the template tree, matched inside the text range handed to it by its parent.
     */
    class ModelPart {
        /**
         * Search patterns for the part's name and for each alt name; tryMatch reads them only when
         * pattern is null.
         */
        ArrayList<Pattern> beg = new ArrayList<Pattern>();
        String name = null;
        Pattern pattern = null;
        /**
         * Element names for capture groups, in order: the first name goes to group 1, the second
         * to group 2, and so on.
         */
        String[] bindings = null;
        StructOptions opts;
        
        /**
         * Stays null for a part without child elements, which is why process checks it before
         * looping.
         */
        ArrayList<ModelPart> parts = null;
        StructModel context = null;

        
        
        /**
         * Options are the parent's options overridden by this element's attributes, and children
         * inherit this part's options in turn. With prefix "^" and suffix ":", the name
         * "Chief_Complaint" gives the search pattern "^Chief\s+Complaint:".
         */
        ModelPart(Element e, StructModel model, StructOptions defaultOpts) {
            context = model;
            name = e.getName();
            opts = new StructOptions(e, defaultOpts);
            
            beg.add(opts.createSearchPattern(name));
            
            String patternString = e.getAttributeValue("pattern");
            if (null != patternString) {
                pattern = Pattern.compile(patternString, opts.patternFlags);
            }                

            String attrsString = e.getAttributeValue("attrs");
            if (null != attrsString) {
                bindings = U.split(attrsString, ",");
            }
            
            String altString = e.getAttributeValue("alt");
            if (null != altString) {
                String[] altNames = U.split(altString, ",");
                for (String altName: altNames) {
                    beg.add(opts.createSearchPattern(altName));
                }
            }

            
            List<Element> ch;
            
            ch = e.getChildren();
            // Children exist exactly when the list is allocated, so the loop below never adds to a
            // null list.
            if (ch.size() > 0) {
                parts = new ArrayList<ModelPart>(ch.size());
            }
            
            for(Object po: e.getChildren()) {
                Element se = (Element) po;
                parts.add(new ModelPart(se, model, opts));               
                
           }
        }
        
        boolean isPattern() {
            if (null != pattern) {
                return true;
            } else {
                return false;
            }
        }
        
        public String toString() {
            StringBuffer sb = new StringBuffer("<SM ");
            sb.append(name);
            if (null != pattern) {
                sb.append(" pattern=\"");
                sb.append(pattern);
                sb.append("\"");
            }
            for (Pattern p: beg) {
                sb.append(" beg=\"");
                sb.append(p);
                sb.append("\"");
            }
            if (null != parts) {
                sb.append(" #");
                sb.append(parts.size());
            }
            sb.append(">");
            return sb.toString();
        }
        
        /**
         * Gathers every child part's matches in [start, end) into a TreeSet ordered by start and
         * then end. Two matches with the same span compare equal, so only the first one added is
         * kept, and that one comes from the earlier child in template order.
         */
        Element process(String s, int start, int end) {
            Element result = new Element(this.name);
            
            
            TreeSet<Match> matches = new TreeSet<Match>();
            if (null != this.parts) for (ModelPart part: this.parts) {
                ArrayList<Match> results = part.tryMatch(s, start, end);
                for (Match m: results) {
                    matches.add(m);
                }                                        
            }
            
            Iterator<Match> it = matches.iterator();

            Match next = null;
            
            if (it.hasNext()) {
                // some matches found.
                
                next = it.next();
                Match curr = null;
                // Position up to which the text has been placed into result.
                int used = start;
                do {
                    // One match of look-ahead is kept because a heading's body runs up to the
                    // start of the following match.
                    curr = next; next = (it.hasNext()) ? it.next() : null;
                    if (used < curr.start) {
                        addText(result, s, used, curr.start);
                        used = curr.start;
                    } else if (used > curr.start) {
                        // An overlap is only reported; the match is still processed from its own
                        // bounds.
                        System.err.println("Overlapped matches among parts of " + name + ": " + used + " vs. " + curr.start);
                    }

                    ModelPart mod = curr.matched;

                    // With named bindings, each bound group becomes a child element. A single
                    // unnamed group (-1) is added as the element's text. A pattern with no groups
                    // gives an empty element, because the matched text itself is not stored.
                    if (curr.matched.isPattern()) {
                        // pattern match yields different behavior.
                        
                        Element patElt = new Element(mod.name);
                        
                        int nb = curr.numBindings();
                        if (nb >= 0) {
                            for (int i = 0; i < nb; i++) {
                                patElt.addContent(curr.bindingToXML(i));
                            }
                        } else {
                            patElt.addContent(curr.vals.get(0));
                        }
                        
                        result.addContent(patElt);
                        
                        used = curr.end;                        
                        
                    } else {
                        // just keep the XML bubbling up.
                        used = curr.end;
                        // The heading text from curr.start to curr.end is dropped, and the body
                        // runs to the next match or to end. For headings at [10,20) and [50,58),
                        // the first body is s[20,50), processed by the heading part's own
                        // children.
                        int thisEnd = (next == null) ? end : next.start;
                        
                        result.addContent(mod.process(s, used, thisEnd));
                        used = thisEnd;                        
                    }
                } while (next != null);
                // Text after the last match.
                if (used < end) {
                    addText(result, s, used, end);
                }
                return result;
            } else {
                // no matches: dump the text into the XML element.
                addText(result, s, start, end);
                return result;
            }            
        }
        
        /**
         * Collects every match of this part in [start, end). With Java's default anchoring bounds,
         * ^ and $ also match at the region edges.
         */
        ArrayList<Match> tryMatch(String s, int start, int end) {
            ArrayList<Match> alm = new ArrayList<Match>();
            if (isPattern()) {
                Matcher m = pattern.matcher(s);
                m.region(start, end);
                while (m.find()) {
                    Match mtch = new Match(m.start(), m.end(), this);

                    if (null != bindings) {
                        // Extra groups beyond the attrs names, or extra names beyond the groups,
                        // are ignored.
                        int gc = Math.min(m.groupCount(), bindings.length);
                        for (int i = 1; i <= gc; i++) {
                            mtch.bind(bindings[i-1], m.group(i));
                        }                        
                    } else if (m.groupCount() > 0) {
                        // With no attrs, only group 1 is kept, under a null key, which numBindings
                        // reports as -1.
                        mtch.bind(null, m.group(1));
                    }
                    alm.add(mtch);
                }
                return alm;
            }
            // Every match of every name or alt pattern is added, so these can overlap; identical
            // spans collapse later in the TreeSet.
            for (Pattern p: beg) {
                Matcher m = p.matcher(s);
                m.region(start, end);
                while (m.find()) {
                    Match mtch = new Match(m.start(), m.end(), this);
                    alm.add(mtch);
                }
            }
            return alm;
        }
        
        /**
         * Adds s[start, end) to elt, as trimmed text or, with lists on, split into list elements;
         * a reversed range gives empty text.
         */
        void addText(Element elt, String s, int start, int end) {
            String content = null;
            try {
                if (start > end)
                {
                    end = start;
                }
                content = s.substring(start,end); 
            } catch (Exception e) {
                System.out.println(String.valueOf(start));
                System.out.println(String.valueOf(end));
                System.out.println(s.length());
                e.printStackTrace();               
            }
            // Marker syntax comes from the root options, through itemPat, while the on/off switch
            // comes from this part's options. Text is added untrimmed on this path, even when no
            // markers are found.
            if (opts.findLists) {            
                ArrayList<ItemMarker> r = StructModel.this.findItemMarkers(content);

                ItemMarker last = null;
                ItemMarker curr = null;
                Iterator<ItemMarker> it = r.iterator();

                // A marker numbered 1 is always accepted and opens a new list; any other number
                // must equal this value, or it is ignored and stays inside the current item's
                // text. For example, in "1) a 3) b 2) c" the 3 is ignored, so item 1 runs on to
                // the 2.
                int nextItemNum = 1;

                // Offset in content up to which text has been placed.
                int used = 0;
                Element currList = null;

                while(true) {
                    // note: curr = null means last item of list.
                    // this will always happen after at least one non-null
                    // item is processed.
                    if ((curr == null) && !it.hasNext()) {
                        break;
                    }

                    last = curr;
                    curr = it.hasNext() ? it.next() : null;

                    // Because nextItemNum starts at 1, the first accepted marker is always a 1, so
                    // currList already exists whenever last is non-null.
                    if ((null != curr) && (curr.num != nextItemNum) && (curr.num != 1)) {
                        System.err.println("Mistaken number " + curr.num + " should be " + nextItemNum);
                        // no change
                        curr = last;
                    } else {
                        // Trace for "Meds: 1) aspirin 2) statin\n\nDone": marker 1 spans [5,9) and
                        // marker 2 spans [16,20). First "Meds:" goes before a new list. Item 1
                        // gets [9,16) "aspirin". Item 2 is last, so it stops at the blank line at
                        // 27 and gets "statin\n". Then "\nDone" follows the list as text.
                        if (last != null) {
                            // add text from last to curr
                            // (start of item item)
                            Element item = new Element("item");
                            item.setAttribute("number", last.num.toString());
                            currList.addContent(item);

                            int itemEnd = content.length();
                            if (curr != null) {
                                itemEnd = curr.start;
                            }

                            int itemBreak = itemEnd;

                            // The list closes on the last marker, or when the next marker restarts
                            // at 1.
                            if ((curr == null) || (curr.num == 1)) {
                                currList = null;

                                Matcher mLineBreak = itemEnd2Pat.matcher(content);
                                // The search starts after the item's marker; a blank line found
                                // past itemEnd is cut off by the min.
                                if (mLineBreak.find(last.end)) {
                                    itemBreak = Math.min(itemEnd, mLineBreak.start());
                                }
                            }
                            item.addContent(content.substring(last.end, itemBreak));

                            used = itemBreak;
                            // Text after the blank line that ends a list belongs to the parent
                            // element, not to the item.
                            if (itemBreak < itemEnd) {
                                elt.addContent(content.substring(itemBreak, itemEnd));
                                used = itemEnd;
                            }
                        } else {
                            // add text from used to curr (beginning of list)
                            elt.addContent(content.substring(used, curr.start));
                            used = curr.start;
                        }
                        if ((null != curr) && (curr.num == 1)) {
                            // item 1 starts a new <list>
                            currList = new Element("list");
                            elt.addContent(currList);
                            nextItemNum = 2;
                        } else {
                            // After the last marker curr is null, and this increment has no
                            // further effect.
                            nextItemNum++;
                        }

                     } // if (item numbering is ok)
                } // while more lst items

                // Text after the last item, or the whole content when no marker was found.
                if (used < content.length()) {
                    elt.addContent(content.substring(used));
                }
            } else {
                // don't look for <list> items
                elt.addContent(content.trim());
            } // if opts.findLists
        }
    }
    
    /**
     * One match of a child part: its span in the text plus any captured group values with their
     * keys.
     */
    class Match implements Comparable {
        int start = 0;
        int end = 0;
        ModelPart matched;
        /**
         * Null means nothing was bound; bind creates both lists on first use.
         */
        ArrayList<String> keys = null;
        ArrayList<String> vals = new ArrayList<String>();
        
        Match(int s, int e, ModelPart modelMatched) {
            start = s;
            end = e;
            matched = modelMatched;
        }
               
        void bind(String key, String val) {
            if (keys == null) {
                keys = new ArrayList<String>();
                vals = new ArrayList<String>();
            }
            keys.add(key);
            vals.add(val);
        }
        
        /**
         * Returns 0 with no bindings, -1 when the first key is null (the single unnamed group),
         * and the number of named bindings otherwise.
         */
        int numBindings() {
            if (null == keys) {
                return 0;
            } else if (null == keys.get(0)) {
                return -1;
            } else {
                return keys.size();
            }
        }
        
        Element bindingToXML(int i) {
            Element e = new Element(keys.get(i));
            e.addContent(vals.get(i));
            return e;
        }
        
        /**
         * Same order as ItemMarker: by start, then by end. Equal spans give 0, which is what makes
         * the TreeSet in process drop duplicates.
         */
        public int compareTo(Object o) {
            if (o instanceof Match) {
                Match other = (Match) o;
                if (start < other.start) {
                    return -1;
                } else if (start > other.start) {
                    return 1;
                } else if (end < other.end) {
                    return -1;
                } else if (end > other.end) {
                    return 1;
                } else {
                    return 0;
                }                
            } else {
                return -1;
            }
        }
    }
    
    /**
     * Per-element settings. A child starts from a copy of its parent's options and then applies
     * only the attributes present on its own element.
     */
    class StructOptions {
        String prefix = "";
        String suffix = "";
        
        boolean findLists = false;
        /**
         * The default marker prefix is whitespace, line start, or whitespace followed by "(" and
         * whitespace. The default suffix is ")", ":" or "." followed by whitespace, or whitespace
         * followed by ")".
         */
        String listPrefix = "\\s|^|\\s\\(\\s";
        String listPat = "\\d+";
        String listSuffix = "[):\\.]\\s|\\s\\)";

        /**
         * Bit set of java.util.regex.Pattern flags, used when compiling the name, alt and
         * "pattern" regexes.
         */
        int patternFlags = 0;        
        
        private StructOptions() {            
        }
        
        private StructOptions(Element e) {
            this(e, null);
        }
        
        private StructOptions(Element e, StructOptions so) {
            this();
            
            if (null != so) {
                copyFrom(so);
            }
            
            String v;
            
            v = e.getAttributeValue("prefix");
            if (null != v) {
                prefix = v;
            }

            v = e.getAttributeValue("suffix");
            if (null != v) {
                suffix = v;
            }

            // Each yes/no attribute sets its flag on "yes", in any case, and clears it on any
            // other value, so a child can switch off a flag its parent turned on.
            v = e.getAttributeValue("case_insensitive");
            if (null != v) {
                if (v.equalsIgnoreCase("yes")) {
                    patternFlags |= Pattern.CASE_INSENSITIVE;
                } else {
                    patternFlags &= ~Pattern.CASE_INSENSITIVE;
                }
            }
            
            v = e.getAttributeValue("canon_eq");
            if (null != v) {
                if (v.equalsIgnoreCase("yes")) {
                    patternFlags |= Pattern.CANON_EQ;
                } else {
                    patternFlags &= ~Pattern.CANON_EQ;
                }
            }

            v = e.getAttributeValue("comments");
            if (null != v) {
                if (v.equalsIgnoreCase("yes")) {
                    patternFlags |= Pattern.COMMENTS;
                } else {
                    patternFlags &= ~Pattern.COMMENTS;
                }
            }

            v = e.getAttributeValue("dotall");
            if (null != v) {
                if (v.equalsIgnoreCase("yes")) {
                    patternFlags |= Pattern.DOTALL;
                } else {
                    patternFlags &= ~Pattern.DOTALL;
                }
            }
            
            v = e.getAttributeValue("multiline");
            if (null != v) {
                if (v.equalsIgnoreCase("yes")) {
                    patternFlags |= Pattern.MULTILINE;
                } else {
                    patternFlags &= ~Pattern.MULTILINE;
                }
            }

            v = e.getAttributeValue("unix_lines");
            if (null != v) {
                if (v.equalsIgnoreCase("yes")) {
                    patternFlags |= Pattern.UNIX_LINES;
                } else {
                    patternFlags &= ~Pattern.UNIX_LINES;
                }
            }

            // Only "yes" turns list detection on; any other value turns it off.
            v = e.getAttributeValue("lists");
            if (null != v) {
                if (v.equalsIgnoreCase("yes")) {
                    findLists = true;
                } else {
                    findLists = false;
                }
            }

            v = e.getAttributeValue("listPat");
            if (null != v) {
                listPat = v;
            }
            
            v = e.getAttributeValue("listPrefix");
            if (null != v) {
                listPrefix = v;
            }
            
            v = e.getAttributeValue("listSuffix");
            if (null != v) {
                listSuffix = v;
            }
        }
        
        /**
         * Copies every field, so a child with no attributes of its own behaves exactly like its
         * parent.
         */
        void copyFrom(StructOptions so) {
            prefix = so.prefix;
            suffix = so.suffix;

            findLists = so.findLists;            
            listPrefix  = so.listPrefix;
            listPat = so.listPat;
            listSuffix = so.listSuffix;

            patternFlags = so.patternFlags;
        }
        
        private Pattern createSearchPattern(String name) {
            // The replacement string is \\s+, whose escaped backslash yields a literal \s+, so
            // each underscore matches one or more whitespace characters; e.g. "Past_History"
            // becomes "Past\s+History".
            String pat = name.replaceAll("_", "\\\\s+");
            return Pattern.compile(prefix + pat + suffix, patternFlags);
        }
        
        private Pattern createListPattern() {
            // Always MULTILINE and ignores patternFlags, so "^" in the prefix matches at every
            // line start. The three groups are read by findItemMarkers as the prefix, the number
            // and the suffix.
            return Pattern.compile ( "(" + listPrefix + ")(" + listPat + ")(" + listSuffix + ")" , Pattern.MULTILINE);
        }
    }
    
}
