/*
 * Represents a weekly time window, counted in minutes from the start of the week, built from a day
 * number and two "H:MM" times, with a list of integer ids attached. getZone returns the first
 * window in a list that holds the current local time, or else the first entry. findId gives an
 * id's position in that window's list.
 */
package sk.solnodor.navigateto;

import android.text.format.Time;

import java.util.ArrayList;

public class Timezone {
    public int tm_from;
    public int tm_to;
    public ArrayList<Integer> idlist;
    
    public Timezone(String day, String tm_from, String tm_to) {
        int iday,tm1,tm2;
        try {
            iday=Integer.parseInt(day)*1440;
            tm1=parseTm(tm_from);
            tm2=parseTm(tm_to);
            // A window that ends earlier than it starts crosses midnight, e.g. 22:00 to 02:00 on
            // day 0 gives 1320 to 1560.
            if (tm2<tm1)
                tm2+=24*60;
        } catch (NumberFormatException e) {
            return;
        }
        tm1+=iday;
        tm2+=iday;
        this.tm_from=tm1;
        this.tm_to=tm2;
        this.idlist=new ArrayList<Integer>();
    }
    
    public void putIds(String idlist) {
        try
        {
            for (String s:idlist.split(" ")) {
                if (s.length()!=0)
                    this.idlist.add(Integer.parseInt(s));
            }
        } catch (NumberFormatException e) {
            return;
        }
    }
    
    private int parseTm(String tm) throws NumberFormatException {
        String[] s=tm.split(":");
        if (s.length<2) throw new NumberFormatException();
        return Integer.parseInt(s[0])*60+Integer.parseInt(s[1]);
    }
    
    public static Timezone getZone(ArrayList<Timezone> list) {
        if (list==null || list.size()==0) return null;
        Time t=new Time();
        t.setToNow();
        int ts=t.weekDay*24*60+t.hour*60+t.minute;
        ActivityLog.log("TS now: "+Integer.toString(ts));
        for (Timezone z:list) {
            // A window that runs past the week's end also holds the first hours of the next week.
            if ((ts>=z.tm_from && ts<z.tm_to) || ts+7*24*60<z.tm_to) {
                return z;
            }
        }
        return list.get(0);
    }
    
    public int findId(int id) {
        return idlist.indexOf(id);
    }
}
