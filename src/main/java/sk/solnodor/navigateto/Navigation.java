/*
 * Starts a navigation or map app for a coordinate pair or a free-text search. It picks Google
 * navigation, Waze or a generic geo URI from the "pref_navigation" shared preference. Each launch
 * builds a VIEW intent for that choice and asks the package manager whether any activity matches
 * it. If none does, it throws NavigationException with an install hint instead of starting an
 * activity. isAvailable runs the same check with placeholder coordinates to probe one app type.
 */
package sk.solnodor.navigateto;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class Navigation {
    
    public final static String NAV_PREF_DEFAULT="default";
    public final static String NAV_PREF_GOOGLE="google";
    public final static String NAV_PREF_WAZE="waze";
    
    public final static String NAV_FULL_DEFAULT="System default";
    public final static String NAV_FULL_GOOGLE="Google navigation";
    public final static String NAV_FULL_WAZE="Waze";
    
    /**
     * Both intent builders treat any type other than NAV_GOOGLE and NAV_WAZE as the generic geo:
     * URI, so this value is handled there by falling through.
     */
    public final static int NAV_DEFAULT=3;
    public final static int NAV_GOOGLE=1;
    public final static int NAV_WAZE=2;
    
    public final static String NAV_DEF_LATITUDE="48.132155";
    public final static String NAV_DEF_LONGITUDE="17.111849";
    
    public static class NavigationException extends Exception {
        private static final long serialVersionUID = 0L;
        
        public NavigationException(String detail) {
            super(detail);
        }
    }
    
    /**
     * A null intent, which the search builder returns if encoding fails, counts as not handled;
     * otherwise at least one activity must match with the default category.
     */
    private boolean canHandleIntent(Context context, Intent intent) {
        if (intent != null) {
            final PackageManager manager = context.getPackageManager();
            List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if (infos.size() > 0) {
              return true;
            } else {
              return false;
            }
        }
        return false;
    }
    
    private Intent getIntent(int type, String latitude, String longitude) {
        return new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(String.format(type==NAV_GOOGLE ? "google.navigation:ll=%s,%s" :
                                            type==NAV_WAZE ? "waze://?ll=%s,%s&navigate=yes" :
                                            "geo:%s,%s",
                                            latitude,
                                            longitude)));
    }
    
    private Intent getIntent(int type, String searchText) {
        Intent intent=null;
        try {
            // Form-encodes the text, so spaces become '+' and reserved characters are
            // percent-escaped, e.g. "Main St 5" becomes "Main+St+5".
            String n=URLEncoder.encode(searchText,"utf-8");
            intent=
                new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(String.format(type==NAV_GOOGLE ? "google.navigation:q=%s" :
                                                    type==NAV_WAZE ? "waze://?q=%s" :
                                                        "geo:0,0?q=%s",
                                                    n)));
        } catch (UnsupportedEncodingException e) {
            // impossible
        }
        return intent;
    }
    
    private String getErrorMessage(int type) {
        return "Please install "+
                (type==NAV_GOOGLE ? NAV_FULL_GOOGLE :
                    type==NAV_WAZE ? NAV_FULL_WAZE : "some Navigation");
    }
    
    public boolean isAvailable(Context context, int type) {
        // Only the URI scheme decides which activities match, so placeholder coordinates are
        // enough to test whether the app is installed.
        return canHandleIntent(context,getIntent(type,"0","0"));
    }
    
    private int getPreferredNav(Context context) {
        String ps=PreferenceManager.getDefaultSharedPreferences(context).getString("pref_navigation", NAV_PREF_DEFAULT);
        // An unset preference gives "default", and any unrecognised string also maps to
        // NAV_DEFAULT.
        return ps.equals(NAV_PREF_WAZE) ? NAV_WAZE : ps.equals(NAV_PREF_GOOGLE) ? NAV_GOOGLE : NAV_DEFAULT;
    }
    
    public void launch(Context context, String latitude, String longitude) throws NavigationException {
        int preferredNav=getPreferredNav(context);
        Intent navIntent=getIntent(preferredNav,latitude,longitude);
        if (!canHandleIntent(context,navIntent))
            throw new NavigationException(getErrorMessage(preferredNav));
        context.startActivity(navIntent);
    }

    public void launch(Context context, String searchText) throws NavigationException {
        int preferredNav=getPreferredNav(context);
        Intent navIntent=getIntent(preferredNav,searchText);
        if (!canHandleIntent(context,navIntent))
            throw new NavigationException(getErrorMessage(preferredNav));
        context.startActivity(navIntent);
    }
    
    /**
     * A missing key yields null, which String.format writes as the text "null", so an intent is
     * still built and checked.
     */
    public void launch(Context context, Map<String,String> coords) throws NavigationException {
        String lat=coords.get("latitude");
        String lon=coords.get("longitude");
        launch(context, lat,lon);
    }

}
