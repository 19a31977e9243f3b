/*
 * Reads a destinations XML document into a list of Entry objects and a list of Timezone objects.
 * The root must be destinations, holding an items element followed by a timezones element. parse
 * walks these in that order through one pull parser kept in a field, which each helper advances in
 * turn. Unknown children are skipped whole, and the input stream is closed whether parsing
 * succeeds or fails.
 */
package sk.solnodor.navigateto;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ItemXmlParser {
    
    /**
     * A null namespace lets each require call match an element in any namespace.
     */
    private static final String ns = null;
    /**
     * Public results; repeated parse calls append to these lists rather than replacing them.
     */
    public ArrayList<Entry> entries = new ArrayList<Entry>();
    public ArrayList<Timezone> timezones = new ArrayList<Timezone>();
    private XmlPullParser parser;
    

    public void parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the document.
            parser.setInput(in, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, ns, "destinations");
            // nextTag() passes over whitespace, so an indented file reads as well.
            parser.nextTag();
            readItems();
            // The same holds between </items> and <timezones>.
            parser.nextTag();
            readTimezones();
        } finally {
            in.close();
        }
        
    }
    
    private void readItems() throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "items");
        
        // Loops until the end tag of items; text and other non-start events between children are
        // passed over.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("item")) {
                entries.add(readItem());
            } else {
                skip();
            }
        }
    }
    
    private void readTimezones() throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "timezones");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("timezone")) {
                timezones.add(readTimezone());
            } else {
                skip();
            }
        }
    }
    
    
    private Entry readItem() throws XmlPullParserException, IOException{
        parser.require(XmlPullParser.START_TAG, ns, "item");
        Entry e = new Entry();
        try {
            // A missing or non-numeric id, type or subtype makes parseInt throw, and this is
            // reported as a parse error for the whole document.
            e.id = Integer.parseInt(parser.getAttributeValue(null, "id"));
            e.loctype = Integer.parseInt(parser.getAttributeValue(null, "type"));
            e.locsubtype = Integer.parseInt(parser.getAttributeValue(null, "subtype"));
            e.isPublic = parser.getAttributeValue(null,"public").equals("1");
        } catch (NumberFormatException ex) {
            throw new XmlPullParserException("item attributes must be numeric");
        }
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("text")) {
                String text[] = readText();
                // Text ids 1 to 4 map to slots 0 to 3; a text without an id gets "0" from
                // readText, becomes -1 here and is dropped.
                int id = Integer.parseInt(text[0])-1;
                if (id>=0 && id<=3) {
                    e.text[id] = text[1];
                    e.setColor(id, text[2]);
                    e.setBgcolor(id, text[3]);
                }
            } else {
                // Any other element has its content read, but only icon, latitude, longitude and
                // search are kept, and each search element adds one keyword.
                String elem = readElem(name);
                if (name.equals("icon")) {
                    e.icon = elem;
                }
                if (name.equals("latitude")) {
                    e.latitude = elem;
                }
                if (name.equals("longitude")) {
                    e.longitude = elem;
                }
                if (name.equals("search")) {
                    e.keywords.add(elem);
                }
            }
        }
        return e;
    }
    
    private Timezone readTimezone() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "timezone");
        String day = parser.getAttributeValue(null, "day");
        String tm_from = parser.getAttributeValue(null, "from");
        String tm_to = parser.getAttributeValue(null, "to");
        // Reads the element text and moves to its end tag, which the require below checks.
        String text = readContent();
        Timezone t = new Timezone(day,tm_from,tm_to);
        t.putIds(text);
        parser.require(XmlPullParser.END_TAG, ns, "timezone");
        return t;
    }

    private String readElem(String name) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, name);
        String content = readContent();
        parser.require(XmlPullParser.END_TAG, ns, name);
        return content;
    }

    private String[] readText() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "text");
        String color = parser.getAttributeValue(null, "color");
        String bgcolor = parser.getAttributeValue(null, "bgcolor");
        String id = parser.getAttributeValue(null, "id");
        if (id==null) {
            id="0";
        }
        //apply defaults depending on text id
        if (color==null) {
            // For example, a text with id 2 and no color attribute gets #AFAFAF; a non-numeric id
            // throws NumberFormatException here.
            switch (Integer.parseInt(id)) {
            case 1:
                color = "#000000";
                break;
            case 2:
                color = "#AFAFAF";
                break;
            case 3:
                color = "#3F3F3F";
                break;
            case 4:
                color = "#3F3F3F";
                break;
            default:
                color = "#000000";
            }
        }
        if (bgcolor==null) {
            bgcolor="#00FFFFFF";
        }                        
        String content = readContent();
        parser.require(XmlPullParser.END_TAG, ns, "text");

        return new String[] {id, content, color, bgcolor};
    }
    
    /**
     * If the next event is text, that text is returned and the parser moves on to the end tag. For
     * an empty element the next event is already the end tag, and an empty result is returned.
     */
    private String readContent() throws IOException, XmlPullParserException {
        String result="";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag(); //read element end
        }
        return result;
    }

    private void skip() throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts nesting so the whole subtree is consumed: for <a><b/></a> depth goes 1, 2, 1, 0
        // and the loop stops on </a>.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }
}
