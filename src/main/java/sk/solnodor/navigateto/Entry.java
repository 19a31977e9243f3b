/*
 * Holds one destination: four text lines with per-line foreground and background colors, an icon
 * name, coordinates kept as strings, type codes, a public flag and search keywords. String setters
 * parse their input and fall back to defaults on bad values, and getLatLng converts the stored
 * coordinates for the map.
 */
package sk.solnodor.navigateto;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class Entry {
    public static final int ID_NONE=0;
    public static final int ID_HOME=1;
    public static final int ID_WORK=2;
    public int id=ID_NONE;
    /**
     * Indexed 0 to 3; the no-arg constructor gives index 1 a grey foreground and the others black.
     */
    public String text[] = new String[4];
    private String color[] = new String[4];
    private String bgcolor[] = new String[4];
    public String icon;
    public String latitude;
    public String longitude;
    public int loctype;
    public int locsubtype;
    public boolean isPublic;
    public ArrayList<String> keywords;
    
    public Entry() {
        for (int i=0;i<4;i++) {
            text[i]="";
            setColor(i, "#000000");
            setBgcolor(i, "#00FFFFFF");
        }
        setColor(1, "#AFAFAF");
        icon="star";
        //center of Bratislava
        latitude=Navigation.NAV_DEF_LATITUDE;
        longitude=Navigation.NAV_DEF_LONGITUDE;
        loctype = 0;
        locsubtype = 0;
        isPublic = false;
        keywords = new ArrayList<String>();
    }
    /**
     * Both convenience constructors run the no-arg one first, so colors and keywords exist before
     * fields are overridden.
     */
    public Entry (String text1, String icon1, String latitude1, String longitude1) {
        this();
        this.icon = icon1;
        text[0] = text1;
        this.latitude = latitude1;
        this.longitude = longitude1;
    }
    public Entry (String text1, String icon1) {
        this();
        text[0] = text1;
        this.icon = icon1;
    }
    
    public String getId() {
        return (Integer.toString(id));
    }
    
    /**
     * A non-numeric string such as "abc" resets the id to ID_NONE instead of throwing.
     */
    public void setId(String id) {
        try {
            this.id = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            this.id = ID_NONE;
        }
    }
    
    /**
     * If either value fails to parse, both become 0, even when type alone had already parsed and
     * been stored.
     */
    public void setType(String type, String subtype) {
        try {
            this.loctype = Integer.parseInt(type);
            this.locsubtype = Integer.parseInt(subtype);
        } catch (NumberFormatException e) {
            this.loctype = 0;
            this.locsubtype = 0;
        }
    }
    
    public void setIsPublic(String ispublic) {
        this.isPublic = ispublic.equals("1");
    }
    
    public void setBgcolor(int which, String bgc) {
        // Stored with # replaced by $, so "#00FFFFFF" comes back from getBgcolor as "$00FFFFFF";
        // foreground colors are kept unchanged.
        bgcolor[which] = bgc.replace("#", "$");
    }
    
    public String getBgcolor(int which) {
        return bgcolor[which];
    }
    
    public void setColor(int which, String c) {
        color[which] = c;
    }
    
    public String getColor(int which) {
        return color[which];
    }
    
    public void setKeywords(String keywords, String separator) {
        this.keywords.clear();
        // String.split treats the separator as a regular expression; empty pieces, such as those
        // between two adjacent separators, are dropped.
        for (String kw:keywords.split(separator)) {
            if (kw!=null && kw.length()>0) {
                this.keywords.add(kw);
            }
        }
    }
    
    public String getKeywords(String separator) {
        String listString ="";
        for (String s:keywords) {
            listString += s + separator;
        }
        //remove last separator
        int len = listString.length();
        // Strips the trailing separator the loop added: keywords a and b with separator ", " give
        // "a, b", and an empty list yields an empty string.
        if (len>0) {
            listString = listString.substring(0, len-separator.length());
        }
        return listString;
    }
    
    /**
     * Returns null when either coordinate is not a parseable number.
     */
    public LatLng getLatLng() {
        LatLng l = null;
        try {
            l = new LatLng(Double.parseDouble(latitude),Double.parseDouble(longitude));
        } catch (NumberFormatException e) {
                        
        }
        return l;
    }
}
