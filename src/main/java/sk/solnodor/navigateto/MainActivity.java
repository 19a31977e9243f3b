/*
 * Runs the main screen of a navigation launcher: a three-page pager of favourites, searchable
 * destinations and history, with stacked fragments above it for editing an entry, picking a point
 * on a Google map, choosing an icon and showing details. Lists are filled by parsing XML files
 * that a bound background service downloads. Requests go to the service as Messages, queued until
 * it connects, and replies come back to OutHandler, which reloads lists, records history and
 * launches navigation. Each download request is kept in a numbered slot and may carry a timestamp,
 * so only the newest timestamped result is applied. The lists and the latest locations live in
 * static fields shared by the fragments, favourites and history are serialized to app files on
 * pause, and a countdown, a Bluetooth connection or a speed message can navigate to the top
 * destination until the user touches the screen.
 */
package sk.solnodor.navigateto;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Hosts every screen and owns all shared state; nested fragments and listeners reach back into its
 * fields and methods, so most of them must not outlive it.
 */
public class MainActivity extends FragmentActivity {

	/**
	 * Modes for EditFragment's is_action. FAV_ADD ticks add-to-favourites and clears navigate,
	 * FAV_EDIT shows the edit, copy and delete radio group, and FAV_NAV keeps the plain new-entry
	 * form. FAV_EDIT is also sent as arg1 of a delete request, so its reply reloads the lists.
	 */
	public static final int FAV_ADD = 0;
	public static final int FAV_EDIT = 1;
	public static final int FAV_NAV = 2;

	/**
	 * Passed to touchDismiss. Only the explicit value, from a touch or typed text, is logged; both
	 * values stop auto-navigation.
	 */
	public static final boolean DISMISS_IMPLICIT = true;
	public static final boolean DISMISS_EXPLICIT = false;

	/**
	 * FAV_PUBLICPOI and FAV_DONT_CARE share the value false, so an editor opened with
	 * FAV_DONT_CARE behaves like one for a non-favourite.
	 */
	public static final boolean FAV_FAVORITE = true;
	public static final boolean FAV_PUBLICPOI = false;
	public static final boolean FAV_DONT_CARE = false;

	/**
	 * Values for do_priv. A private navigation is sent with do_priv=1 and is never added to
	 * history.
	 */
	public static final boolean NAV_PRIVATE = true;
	public static final boolean NAV_NONPRIVATE = false;

	/**
	 * Named boolean arguments for loadDestinations and call_GetFileTask: icon source, overwrite,
	 * text3 handling and timestamping. FLAG_CLEAR_TEXT3 is true and FLAG_SHOW_TEXT3 is false.
	 */
	private static final boolean FLAG_FROM_NET = true;
	private static final boolean FLAG_FROM_CACHE = false;
	private static final boolean FLAG_OVERWRITE = true;
	private static final boolean FLAG_NO_OVERWRITE = false;
	private static final boolean FLAG_SHOW_TEXT3 = false;
	private static final boolean FLAG_CLEAR_TEXT3 = true;
	private static final boolean FLAG_TIMESTAMPING = true;
	private static final boolean FLAG_NO_TIMESTAMPING = false;

	/**
	 * Maximum number of destinations shown, read from pref_numitems in onCreate. It is also passed
	 * as the limit for destination downloads, where it sizes the first icon batch.
	 */
	private static int pref_limit = 0;
	/**
	 * Filler for int arguments whose value the receiver ignores. As a loadDestinations limit, 0
	 * means the whole list.
	 */
	private static final int DONT_CARE = 0;

	/**
	 * Set to the activity in onCreate, so the timer Runnable, OutHandler and static helpers can
	 * show toasts and launch navigation.
	 */
	private static Context context;
	
	private SharedPreferences preference;
	
	private FragmentManager fragmentMgr;
	private FragmentTransaction ftxn;
	private LocationManager locationMgr;
	private InputMethodManager keyboardMgr;
	/**
	 * Latest GPS and network fixes offered by the service through FN_OFFER_LOCATION_UPDATE;
	 * betterLocation tries them first.
	 */
	private static Location location;
	private static Location coarseLocation;
	/**
	 * Drives the one-second auto-navigation countdown. touchDismiss clears all of its callbacks.
	 */
	private Handler timerHandler;
	/**
	 * Read from the first_blood preference and cleared on the first onPause. While it is set,
	 * every URL carries the imported home and work coordinates, and onResume offers the favourites
	 * import.
	 */
	static boolean first_blood = false;

	/**
	 * Messages sent while msgService is null wait here and go out in order once the connection
	 * completes.
	 */
	private LinkedList<Message> serviceQueue;
	private ServiceConnection serviceConn;
	/**
	 * msgClient is the replyTo of every request and delivers replies to OutHandler. msgService is
	 * non-null only while connected.
	 */
	private static Messenger msgClient;
	private static Messenger msgService;
	private boolean serviceBound = false;
	private Intent serviceIntent;

	/**
	 * Time of the newest timestamped download request. Replies stamped with any other value are
	 * dropped in loadDestinations.
	 */
	private long globalStamp;
	/**
	 * Pending download requests keyed by the slot number sent as arg1. The reply's arg1 finds the
	 * parameters again and frees the slot.
	 */
	private SparseArray<GetFileParams> getFileParams;
	/**
	 * Number of import replies still expected. When it reaches zero, the favourites are downloaded
	 * once more.
	 */
	private int waze_migrate_counter;

	/**
	 * Name of the first com.google account on the device, or "unknown"; sent as uid in every URL.
	 */
	private static String gAccount;
	/**
	 * Current search text, used to prefill the name of a new entry.
	 */
	private String suggestedName;

	private ViewPager vp;
	private PagerFragment pagerFrag;

	/**
	 * The pager is built on the first onStart only, because pagerFrag's view exists by then and
	 * later starts must keep the same adapter and fragments.
	 */
	private boolean init_pager_once = true;

	/**
	 * Entries read by waze_obtain, with the home and work items already taken off; null when the
	 * source file could not be read.
	 */
	private static ArrayList<HashMap<String, String>> waze_migrate = null;

	/**
	 * Seconds left on the timed and Bluetooth countdowns. Both drop by one per tick, whatever the
	 * mode, and may go below zero.
	 */
	private int timerCountdown;
	private int btTimerCountdown;
	private int pref_btAutoNavigateTimer;
	private int pref_autoNavigateTimer;
	
	/**
	 * Auto-navigation modes, read once in onCreate; a change in settings takes effect on the next
	 * creation.
	 */
	private boolean pref_btAutoNavigate;
	private boolean pref_timedAutoNavigate;
	private boolean pref_speedAutoNavigate;

	/**
	 * True until the first touchDismiss. While it is true, auto-navigation may still fire.
	 */
	private boolean touch_dismiss_once = true;
	/**
	 * Ensures the Bluetooth icon replaces the countdown text only once.
	 */
	private boolean show_btIcon_once = true;
	/**
	 * btConnected is set by the ACL_CONNECTED broadcast and speedReached by FN_SPEED_AUTONAVIGATE;
	 * each unlocks its own auto-navigation path.
	 */
	private boolean btConnected = false;
	private boolean speedReached = false;

	/**
	 * Paths in the app files directory of the downloaded favourites and destinations XML, set in
	 * onCreate.
	 */
	private String xmlFavorites;
	private String xmlDestinations;

	/**
	 * Static, so they outlive a recreated activity in the same process. onCreate rebuilds them
	 * unless saved state says the adapters are ready. Each list owns its adapter, reached with
	 * getAdapter().
	 */
	private static MyArrayList<HashMap<String, String>> destinationList = null;
	private static MyArrayList<HashMap<String, String>> favoriteList = null;
	private static MyArrayList<HashMap<String, String>> historyList = null;
	private static MyArrayList<HashMap<String, String>> detailList = null;
	private static MyArrayList<HashMap<String, String>> iconList = null;

	private SectionsPagerAdapter spa;

	private BroadcastReceiver bcastRcv;
	private BroadcastReceiver btReceiver;
	private IntentFilter btFilter;

	private AttributeBinder attributeBinder;

	/**
	 * Binds one string to a view. For a TextView a leading '#' sets the text colour and a leading
	 * '$' the background colour, both from hex; anything else is shown as text. For an ImageView
	 * the string names a drawable or a cached PNG.
	 */
	private static class AttributeBinder implements LimitAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View v, Object data, String text) {

			if (v instanceof TextView) {
				if (text.startsWith("#")) {
					// Six hex digits carry no alpha. "#ff0000" gives 0xff0000; minus 0x1000000
					// that is -0x10000, which cast to int is 0xffff0000, opaque red. Eight digits
					// keep their own alpha through the int cast.
					long color = Long.parseLong(text.replace("#", ""), 16);
					if (color <= 0xffffff)
						color = color - 0x1000000; // prepend alpha=0xff
					
					((TextView) v).setTextColor((int) color);
				} else
					if (text.startsWith("$")) {
					long color = Long.parseLong(text.replace("$", ""), 16);

					if (color <= 0xffffff)
						color = color - 0x1000000; // prepend alpha=0xff
					
					((TextView) v).setBackgroundColor((int) color);
				} else
					((TextView) v).setText(text);

				return true;
			} else
				if (v instanceof ImageView) {
				// Bundled drawables are tried first. Otherwise the icon must already be downloaded
				// as <name>.png into the cache directory, and false is returned when it is not.
				Context ctx = v.getContext();
				int id = ctx.getResources().getIdentifier(
						"drawable/" + text, null, ctx.getPackageName());
				if (id == 0) {

					File ifile = new File(cacheFilePath(ctx, text + ".png"));
					if (ifile.exists()) {
						Bitmap myBitmap = BitmapFactory.decodeFile(ifile
								.getAbsolutePath());
						((ImageView) v).setImageBitmap(myBitmap);
					} else
						return false;
				} else
					((ImageView) v).setImageResource(id);

				return true;
			} else
			{
				return false;
			}
		}
	}

	private static AppSectionFragment.FilterTextWatcher filterTextWatcher = null;
	static EditFragment.ChangeWatcher changeWatcher = null;
	private GMapClickListener gMapClickListener;

	/**
	 * Holds only the pager layout; onStart looks up the ViewPager inside its view.
	 */
	public static class PagerFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.main_pager, container,
					false);

			return rootView;
		}
	}

	/**
	 * Builds one pager page from its section_number argument: 0 favourites, 1 destinations with
	 * search box and countdown, 2 history. Any other number shows that number as placeholder text.
	 */
	@SuppressLint("ValidFragment")
	public class AppSectionFragment extends Fragment {

		public static final String ARG_SECTION_NUMBER = "section_number";
		private ClickListener clickListener;

		public AppSectionFragment() {

		}

		/**
		 * Filters the destination list as the user types and records the text for new-entry names.
		 */
		public class FilterTextWatcher implements TextWatcher {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				ActivityLog.log("onTextChanged s:" + s + " start:" + start
						+ " before:" + before + " count:" + count);
				// commitEdit calls this with all three counts 0 just to refilter, and that path
				// skips dismissal. Any real edit stops auto-navigation.
				if (start != 0 || before != 0 || count != 0)
					touchDismiss(DISMISS_EXPLICIT);
				suggestedName = s.toString();
				destinationList.getAdapter().getFilter().filter(s);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View rootView;

			Bundle args = getArguments();
			int tab = args.getInt(ARG_SECTION_NUMBER);

			ActivityLog.log("onCreateView " + String.valueOf(tab));
			
			switch (tab) {
			case 0:
				// The favourites page uses the paged drag-and-drop grid, and its adapter is given
				// the grid as parent before it is attached.
				clickListener = new ClickListener(favoriteList);
				
				rootView = inflater.inflate(R.layout.frag_favorites, container, false);
				PagedDragDropGrid pgw = (PagedDragDropGrid) rootView.findViewById(R.id.pGridView1);
				MyPagedAdapter adapt = (MyPagedAdapter) favoriteList.getAdapter();
				adapt.setParentView(pgw);
				pgw.setAdapter(adapt);
				pgw.setItemClickListener(clickListener);
				pgw.setItemLongClickListener(clickListener);
				break;

			case 1:
				clickListener = new ClickListener(destinationList);

				rootView = inflater.inflate(
						R.layout.frag_destinations, container, false);
				// Without a hardware menu key, an on-screen button gives access to the settings.
				if (must_show_menu_key) rootView.findViewById(R.id.imageButton2).setVisibility(View.VISIBLE);

				GridView gw = (GridView) rootView.findViewById(R.id.gridView2);
				gw.setAdapter(destinationList.getAdapter());
				gw.setOnItemClickListener(clickListener);
				gw.setOnItemLongClickListener(clickListener);

				EditText et1 = (EditText) rootView.findViewById(R.id.ed_search1);
				
				filterTextWatcher = new FilterTextWatcher();
				et1.addTextChangedListener(filterTextWatcher);
				// The keyboard search action hands the raw text to the navigation app's own search
				// instead of filtering the list.
				et1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							String newText = v.getText().toString();
							navigateTo(newText);
							handled = true;
						}

						return handled;
					}
				});

				// Any touch on the grid ends the auto-navigation countdown.
				gw.setOnTouchListener(new TouchListener());

				// Shows the starting countdown value, in blue for Bluetooth mode, only while
				// auto-navigation has not been dismissed.
				if (pref_btAutoNavigate || pref_timedAutoNavigate)
					if (touch_dismiss_once)
					{
						TextView countdown = (TextView) rootView.findViewById(R.id.progressAutoNav);
						View progressBar = rootView.findViewById(R.id.progressBar1);
						countdown.setText(Integer.toString(pref_btAutoNavigate ? btTimerCountdown : timerCountdown));
						
						if (pref_btAutoNavigate) 
							countdown.setTextColor(0xff3030ff);
						
						countdown.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.VISIBLE);
					}
				break;

			case 2:
				clickListener = new ClickListener(historyList);
				
				rootView = inflater.inflate(
						R.layout.frag_history, container, false);

				GridView gw1 = (GridView) rootView
						.findViewById(R.id.gridView1);
				gw1.setAdapter(historyList.getAdapter());
				gw1.setOnItemClickListener(clickListener);
				gw1.setOnItemLongClickListener(clickListener);
				break;

			default:
				rootView = inflater.inflate(R.layout.frag_dummy, container, false);
				TextView tv = (TextView) rootView.findViewById(R.id.tv1);
				tv.setText(Integer.toString(tab));
				break;
			}

			return rootView;
		}
	}

	/**
	 * Creates the three section fragments once, in order, and getItem returns those same
	 * instances, so spa.getItem(1) elsewhere reaches the destinations page and its views.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		private static final int defFragCount = 3;
		
		protected final List<Fragment> fragments = new ArrayList<Fragment>(defFragCount);
		
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			for (int i = 0; i < defFragCount; i++)
			{
				Fragment frag = new AppSectionFragment();
				Bundle args = new Bundle();
				args.putInt(AppSectionFragment.ARG_SECTION_NUMBER, i);
				frag.setArguments(args);
				fragments.add(frag);
			}
			
		}

		@Override
		public Fragment getItem(int position) {
			return (fragments.get(position));
		}

		@Override
		public int getCount() {
			return defFragCount;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Order matters. Preferences are read before the lists are built, the lists exist before
	 * loadDestinations fills destinations from the cached XML, the pager fragment is committed
	 * synchronously so onStart finds its view, and serviceConn and msgClient exist before onResume
	 * binds the service.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null); // Don't allow fragment state restore

		// must_show_menu_key is read later, when the destinations page is built.
		must_show_menu_key = !hasHWMenuKey();

		setContentView(R.layout.main);
		
		setPreferredNavigation();
				
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		
		// Uncaught exceptions go to MyExceptionHandler with the external files path, only when
		// external storage is available.
		File efd = getExternalFilesDir(null);
		if (efd != null) Thread.setDefaultUncaughtExceptionHandler(
			new MyExceptionHandler(efd.getAbsolutePath()));

		ActivityLog.log("onCreate");

		// Starting the service, not just binding it, keeps it running across the unbind in
		// onPause. It is stopped in onDestroy and on the exit paths.
		serviceIntent = new Intent(this, MainService.class);
		startService(serviceIntent);
		ActivityLog.log("start service");

		context = this;

		fragmentMgr = getSupportFragmentManager();
		locationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		keyboardMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		timerHandler = new Handler();

		// Opened in multi-process mode, like the PreferenceManager in SettingsActivity, so values
		// saved there are read here.
		preference = getSharedPreferences("sk.solnodor.navigateto_preferences",
				MODE_MULTI_PROCESS);
		
		getFileParams = new SparseArray<GetFileParams>();

		serviceQueue = new LinkedList<Message>();
		
		gMapFragment = null;
		gMapClickListener = new GMapClickListener();
		gMapMarker = null;

		// The first account's name identifies the user in requests; with no account, "unknown" is
		// sent.
		AccountManager am = AccountManager.get(context);
		Account[] accounts = am.getAccountsByType("com.google");
		if (accounts != null && accounts.length > 0) {
			gAccount = accounts[0].name;
		} else {
			gAccount = "unknown";
		}

		// The EditTextPreferences store numbers as strings, and SettingsActivity replaces
		// non-integers with defaults, so parseInt gets a number here.
		pref_limit = Integer.parseInt(preference.getString(
				"pref_numitems",
				getString(R.string.default_pref_numitems)));

		pref_histLimit = Integer.parseInt(preference.getString(
				"pref_numhistoryitems",
				getString(R.string.default_pref_numhistoryitems)));

		pref_btAutoNavigate = preference.getBoolean("pref_btAutoNavigate", false);
		pref_timedAutoNavigate = preference.getBoolean("pref_timedAutoNavigate", false);
		pref_speedAutoNavigate = preference.getBoolean("pref_speedAutoNavigate", false);
		
		pref_btAutoNavigateTimer = Integer.parseInt(preference.getString("pref_btAutoNavigateTimer", getString(R.string.default_pref_btAutoNavigateTimer)));
		pref_autoNavigateTimer = Integer.parseInt(preference.getString("pref_autoNavigateTimer", getString(R.string.default_pref_autoNavigateTimer)));

		first_blood = preference.getBoolean("first_blood", true);

		// waze_obtain puts home and work at indices 0 and 1. Removing index 0 twice takes them off
		// in that order, either may be null, and the remaining items are the ones to import.
		waze_migrate = waze_obtain();

		if (waze_migrate != null)
		{
			waze_migrate_home = waze_migrate.remove(0);
			waze_migrate_work = waze_migrate.remove(0);
		}		

		// True on a fresh start or when saved state lacks adapter_ready. Only then are existing
		// static lists rebuilt; otherwise the ones still in memory are reused.
		final boolean recreate = (savedInstanceState == null
				|| !savedInstanceState.getBoolean("adapter_ready", false));

		filterTextWatcher = null;
		suggestedName = "";

		attributeBinder = new AttributeBinder();

		if (iconList == null || recreate) {
			iconList = new MyArrayList<HashMap<String, String>>();
			LimitAdapter newAdapter;
			newAdapter = new LimitAdapter(this, iconList,
					R.layout.icon_small, new String[] { "icon" },
					new int[] { R.id.dest_icon3 }, null);
			newAdapter.setViewBinder(attributeBinder);
			iconList.setAdapter(newAdapter);
		}

		if (destinationList == null || recreate) {
			destinationList = new MyArrayList<HashMap<String, String>>();
			destinationList.name = "destinations";
			LimitAdapter newAdapter;
			// Keys and view ids pair by position. The text keys fill the four text views, and
			// colorN and bgcolorN bind to those same views, where AttributeBinder's '#' and '$'
			// prefixes turn them into text and background colours.
			newAdapter = new LimitAdapter(this, destinationList,
					R.layout.icon_detailed, new String[] {
							"name", "icon", "text2", "text3", "text4", "color1", "color2", "color3", "color4", "bgcolor1", "bgcolor2", "bgcolor3", "bgcolor4" },
					new int[] { R.id.dest_name, R.id.dest_icon,
							R.id.dest_description, R.id.textView3,
							R.id.textView4,
							R.id.dest_name, R.id.dest_description, R.id.textView3,
							R.id.textView4,
							R.id.dest_name, R.id.dest_description, R.id.textView3,
							R.id.textView4}, "keywords");
			newAdapter.setViewBinder(attributeBinder);
			newAdapter.setLimit(pref_limit);
			newAdapter.setFilterCallback(new MyFilterCallback());
			destinationList.setAdapter(newAdapter);
		}

		if (favoriteList == null || recreate) {
			favoriteList = loadList("favorite_list.obj");
			if (favoriteList == null)
				favoriteList = new MyArrayList<HashMap<String, String>>();
			favoriteList.name = "favorite";
			LimitAdapter newAdapter;
			newAdapter = new MyPagedAdapter(this, favoriteList,
					R.layout.icon_large, new String[] { "name", "icon" },
					new int[] { R.id.dest_name, R.id.dest_icon2 }, null);
			newAdapter.setViewBinder(attributeBinder);
			((MyPagedAdapter)newAdapter).setOnCommit(new MyPagedAdapter.CommitCallback() {

				@Override
				public void commitSwap(String cl) {
					
					// Reordering or deleting favourites in the grid is sent to the server as a
					// generic command. DONT_CARE in arg1 means no list reload follows the reply.
					Bundle b = new Bundle();
					b.putString("cmd", "reorder_favorites");
					b.putString("param1", cl);
					call_service(MainService.FN_HTTP_GENERIC, DONT_CARE, DONT_CARE, b);
				}

				@Override
				public void commitDelete(String id) {
					Bundle b = new Bundle();
					b.putString("cmd", "rm_favorite");
					b.putString("param1", id);
					call_service(MainService.FN_HTTP_GENERIC, DONT_CARE, DONT_CARE, b);
				}
				
			});
			favoriteList.setAdapter(newAdapter);
		}
		xmlFavorites = homeFilePath(getString(R.string.file_favorites));

		// The history list limits its own length, set from pref_numhistoryitems.
		if (historyList == null || recreate) {
			historyList = loadList("history_list.obj");
			if (historyList == null)
				historyList = new MyArrayList<HashMap<String, String>>();
			historyList.setLimit(pref_histLimit);
			historyList.name = "history";
			LimitAdapter newAdapter;
			newAdapter = new LimitAdapter(this, historyList,
					R.layout.icon_large, new String[] { "name", "icon" },
					new int[] { R.id.dest_name, R.id.dest_icon2 }, null);
			newAdapter.setViewBinder(attributeBinder);
			historyList.setAdapter(newAdapter);
		}

		if (detailList == null || recreate) {
			detailList = new MyArrayList<HashMap<String, String>>();
			detailList.name = "detail";
			LimitAdapter newAdapter;
			newAdapter = new LimitAdapter(this, detailList,
					R.layout.icon_detailed, new String[] {
							"name", "icon", "text2", "text3", "text4", "color1", "color2", "color3", "color4", "bgcolor1", "bgcolor2", "bgcolor3", "bgcolor4" },
					new int[] { R.id.dest_name, R.id.dest_icon,
							R.id.dest_description, R.id.textView3,
							R.id.textView4,
							R.id.dest_name, R.id.dest_description, R.id.textView3,
							R.id.textView4,
							R.id.dest_name, R.id.dest_description, R.id.textView3,
							R.id.textView4}, null);
			newAdapter.setViewBinder(attributeBinder);
			detailList.setAdapter(newAdapter);
		}
		
		xmlDestinations = homeFilePath(getString(R.string.file_destinations));		
		// Fills destinations at once from the cached file, without waiting for the network. It
		// runs with no icon download and with text3 cleared.
		loadDestinations(destinationList, DONT_CARE, FLAG_FROM_CACHE, xmlDestinations, 0, FLAG_CLEAR_TEXT3);
		
		// executePendingTransactions makes pagerFrag's view exist before onStart looks up the
		// ViewPager.
		pagerFrag = new PagerFragment();
		ftxn = fragmentMgr.beginTransaction();
		ftxn.add(R.id.baseframe, pagerFrag, "pagerFrag");
		ftxn.commit();
		fragmentMgr.executePendingTransactions();

		// The launching intent goes through the same dock-state handling as later ones.
		onNewIntent(getIntent());

		// Receives the app's INTERCOM broadcast. On the undocked action it binds, requests fresh
		// lists, then stops the service and closes the activity.
		bcastRcv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int action = intent.getIntExtra("sk.solnodor.navigateto.EXTRA_ACTION", -1);
				ActivityLog.log("RECEIVED ACTION " + Integer.toString(action));

				switch (action)
				{
				case Intent.EXTRA_DOCK_STATE_UNDOCKED:
					serviceBound = bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
					reload_lists();
					
					stopService(serviceIntent);
					finish();
					break;
				}
			}
		};
		IntentFilter filter = new IntentFilter("sk.solnodor.navigateto.INTERCOM");
		registerReceiver(bcastRcv, filter);

		// Registered only in Bluetooth mode. If the Bluetooth countdown has already run out, the
		// connection navigates at once; otherwise the timer does when it reaches zero.
		btReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				btConnected = true;

				if (btTimerCountdown <= 0)
					autoNavigate(ctx, "bluetooth");
			}
		};
		btFilter = new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED");

		// The timer runs only for the Bluetooth or timed modes. Speed alone relies on the
		// FN_SPEED_AUTONAVIGATE message in OutHandler.
		if (pref_btAutoNavigate || pref_timedAutoNavigate)
		{
			if (pref_btAutoNavigate)
				registerReceiver(btReceiver, btFilter);

			btTimerCountdown = pref_btAutoNavigateTimer;
			timerCountdown = pref_autoNavigateTimer;

			// Ticks once a second. The checks run in order: Bluetooth once its countdown ended and
			// a connection exists, the plain timer, then timer plus speed. The first that holds
			// navigates and stops ticking; otherwise it reposts while an enabled countdown is
			// still positive. Example: timed mode only, 5 s: after the fifth tick timerCountdown
			// is 0 and autoNavigate runs. With timer and speed but no speed yet, ticking stops at
			// zero unless the Bluetooth countdown is still running, and FN_SPEED_AUTONAVIGATE
			// navigates later.
			timerHandler.postDelayed(new Runnable() {
				public void run() {
					timerCountdown--;
					btTimerCountdown--;

					updateCountdown();

					if (btTimerCountdown <= 0 && pref_btAutoNavigate && btConnected)
						autoNavigate(context, "bluetooth");
					else
					if (timerCountdown <= 0 && pref_timedAutoNavigate && !pref_speedAutoNavigate)
						autoNavigate(context, "timer");
					else
					if (timerCountdown <= 0 && pref_timedAutoNavigate && pref_speedAutoNavigate && speedReached)
						autoNavigate(context, "speed");
					else
					if ((timerCountdown > 0 && pref_timedAutoNavigate)
						|| (btTimerCountdown > 0 && pref_btAutoNavigate))
						timerHandler.postDelayed(this, 1000);
				}
			},
			1000);
		}

		// On connect, queued requests are sent first in FIFO order; a send that fails is logged
		// and dropped.
		serviceConn = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				msgService = new Messenger(binder);
				serviceBound = true;
				
				ActivityLog.log("Service connected, polling queue");

				Message msg;
				while ((msg = serviceQueue.poll()) != null)
				{
					try {
						ActivityLog.log("call_service fn:" + Integer.toString(msg.what));
						msgService.send(msg);
					} catch (RemoteException e) {
						ActivityLog.log("call_service failed! fn:" + Integer.toString(msg.what));
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				msgService = null;
				serviceBound = false;
			}
		};

		// The Handler is created on the main thread, so replies from the service are handled
		// there.
		msgClient = new Messenger(new OutHandler());
	}

	/**
	 * Navigates to the first destination, using a copy so the list item does not get do_* flags.
	 * Nothing happens once the countdown has been dismissed or when the list is empty.
	 */
	public void autoNavigate(Context ctxt, String tag)
	{
		if (touch_dismiss_once)
		{
			ActivityLog.log("autoNavigate " + tag);
			if (spa.getItem(1) != null && destinationList.size() > 0)
			{
				HashMap<String, String> newItem = new HashMap<String, String>();
				newItem.putAll(destinationList.get(0));
				navigateTo(newItem, NAV_NONPRIVATE);
			}
		}
	}

	private boolean must_show_menu_key = false;

	/**
	 * Before API 10 a menu key is assumed, from API 10 through 13 it is not, and from API 14 on
	 * ViewConfiguration reports the real key.
	 */
	@SuppressLint("NewApi")
	private boolean hasHWMenuKey() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			return true;
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			return false;
		} else {
			return ViewConfiguration.get(this).hasPermanentMenuKey();
		}
	}

	/**
	 * Picks NAV_PREF_WAZE when Navigation reports NAV_WAZE available, else NAV_PREF_DEFAULT,
	 * without touching a choice the user already made.
	 */
	private void setPreferredNavigation() {
		Navigation nav = new Navigation();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A default is written only when no choice exists yet.
		if (!prefs.contains("pref_navigation"))
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (nav.isAvailable(this, Navigation.NAV_WAZE))
				ed.putString("pref_navigation", Navigation.NAV_PREF_WAZE);
			else
				ed.putString("pref_navigation", Navigation.NAV_PREF_DEFAULT);
			ed.commit();
		}
	}

	/**
	 * Wraps one string as a one-element list, because a download request takes lists of URLs and
	 * files.
	 */
	private static ArrayList<String> stringToArray(String s) {
		ArrayList<String> tmp = new ArrayList<String>();
		tmp.add(s);
		return tmp;
	}

	private int pref_histLimit;
	private SupportMapFragment gMapFragment;
	private Marker gMapMarker;

	/**
	 * Parses an XML file into mList and rebinds the adapter. A non-zero localStamp must equal
	 * globalStamp, or a newer request has superseded this one and nothing changes. A missing or
	 * unparsable file also leaves the list unchanged.
	 */
	private synchronized void loadDestinations(
			MyArrayList<HashMap<String, String>> mList, int limit,
			boolean iconSource, String xmlSource, long localStamp, boolean clear_text3) {
		ItemXmlParser xp = new ItemXmlParser();

		List<Entry> list = null;
		ArrayList<Timezone> zonelist = null;

		FileInputStream fis = null;

		ActivityLog.log("loadDestinations lim:" + Integer.toString(limit)
				+ "; isrc:" + Boolean.toString(iconSource) + "; xsrc:"
				+ xmlSource + "; secondrefresh:" + secondrefresh);

		if (localStamp != 0) {
			if (localStamp != globalStamp) {
				ActivityLog.log("Timestamp invalid");
				return;
			}
		}

		if (xmlSource == null)
			return;

		try {
			fis = new FileInputStream(new File(xmlSource));
		} catch (FileNotFoundException e1) {

		}
		if (fis != null)
			try {
				try {
					xp.parse(fis);
					list = xp.entries;
					zonelist = xp.timezones;
				} finally {
					fis.close();
				}
			} catch (IOException e) {
				return;
			} catch (XmlPullParserException e) {
				return;
			}

		if (list == null)
			return;

		Timezone zone;
		zone = Timezone.getZone(zonelist);

		if (zone == null)
			ActivityLog.log("No time zone available");
		else
			ActivityLog.log("Using time zone "
					+ Integer.toString(zone.tm_from / 1440) + ": "
					+ Integer.toString(zone.tm_from % 1440));

		// When the file names a time zone, its id list fixes the display order. The list starts
		// with one null slot per id, entries whose id findId places fill that slot, and the rest
		// are appended. Example: two ids, entries 3 and 9, and findId giving slot 1 for 3 and -1
		// for 9: the list becomes [null, e3, e9], and the cleanup below leaves [e3, e9].
		mList.clear();
		// Prepare list;
		if (zone != null)
			for (int i = 0; i < zone.idlist.size(); i++)
				mList.add(null);

		ArrayList<String> iconListURL = new ArrayList<String>();
		ArrayList<String> iconListDest = new ArrayList<String>();
		ArrayList<String> iconListOtherURL = new ArrayList<String>();
		ArrayList<String> iconListOtherDest = new ArrayList<String>();
		int foundId = -1;
		int count = 0;

		// A limit of 0 puts every entry in the first icon batch.
		if (limit == 0)
			limit = list.size();
		// Icons missing both as drawable and as a non-empty cached PNG are queued for download:
		// the first limit entries in one batch and the rest in a second batch marked as the last
		// request. Until then the entry shows "star".
		for (Entry entry : list) {
			// download icon if it doesn't exist
			int ic = getResources().getIdentifier("drawable/" + entry.icon,
					null, getPackageName());
			if (ic == 0) {

				String iname = entry.icon + ".png";
				File ifile = new File(cacheFilePath(iname));
				if (!fileExists(ifile)) {
					if (count < limit)
					{
						iconListURL.add(getString(R.string.url_icons) + iname);
						iconListDest.add(cacheFilePath(iname));
					} else
					{
						iconListOtherURL.add(getString(R.string.url_icons) + iname);
						iconListOtherDest.add(cacheFilePath(iname));
					}
					entry.icon = "star";
				}
			}
			// onCreate's cache load passes FLAG_CLEAR_TEXT3 and blanks the third text line;
			// download replies and the filter reset keep it.
			if (clear_text3) entry.text[2] = "";
			if (zone != null)
				foundId = zone.findId(entry.id);
			if (foundId != -1) {
				mList.replace(foundId, createItem(entry));
			} else {
				mList.add(createItem(entry));
			}
			count++;
		}
		// Walks backwards so removing an empty slot does not shift the ones still to check. Only
		// the first idlist.size() positions can hold nulls.
		if (zone != null)
			for (int i = Math.min(mList.size(), zone.idlist.size()) - 1; i >= 0; i--)
				if (mList.get(i) == null)
					mList.remove(i);

		// The icon requests pass no timestamp and iconSource false, so their replies re-parse
		// xmlSource with the new icons without starting another round of downloads.
		if (iconSource) {
			call_GetFileTask(mList, 0, false, FLAG_NO_OVERWRITE, xmlSource,
					false, iconListURL, iconListDest, false);
			call_GetFileTask(mList, 0, false, FLAG_NO_OVERWRITE, xmlSource,
					false, iconListOtherURL, iconListOtherDest, true);
		}

		mList.getAdapter().setData(mList);

		// Hides the progress spinner once a location-based refresh is settled, which is when
		// secondrefresh is non-zero: -1 from betterLocation or 2 from the location update.
		if (secondrefresh != 0) {
			Fragment tmp = spa.getItem(1);
			if (tmp != null) {
				View tmpv = tmp.getView();
				if (tmpv != null) {
					View tmpv1 = tmpv.findViewById(R.id.progressBar1);
					if (tmpv1 != null)
						tmpv1.setVisibility(View.GONE);
				}}}
	}

	public abstract class DownloadCallback {
		abstract void callback();
	}

	/**
	 * Serializes the whole list only when it is marked dirty. If the file cannot be opened or
	 * written, dirty stays set, so the next pause tries again.
	 */
	private void saveList(MyArrayList<HashMap<String, String>> list, String fname) {

		FileOutputStream fo;
		ObjectOutputStream s;

		if (!list.dirty) return;

		File f = new File(homeFilePath(fname));
		ActivityLog.log("saveList " + list.name);

		try {
			fo = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			return;
		}

		try {
			s = new ObjectOutputStream(fo);
			s.writeObject(list);
			s.close();
			list.dirty = false;
		} catch (IOException e) {
		} finally {
			try {
				fo.close();
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Reads a list written by saveList. It returns null when the file is missing or cannot be read
	 * back as this list type, and the caller then starts with an empty list.
	 */
	@SuppressWarnings("unchecked")
	private MyArrayList<HashMap<String, String>> loadList(String fname) {
		FileInputStream fi;
		ObjectInputStream s;

		File f = new File(homeFilePath(fname));
		MyArrayList<HashMap<String, String>> list = null;
		ActivityLog.log("loadList " + fname);

		try {
			fi = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			return list; // file doesn't exist, don't complain
		}

		try {
			s = new ObjectInputStream(fi);
			list = (MyArrayList<HashMap<String, String>>) s.readObject();
			s.close();
		} catch (InvalidClassException e) {
			return null; // class version change
		} catch (IOException e) {
			return null;
		} catch (ClassNotFoundException e) {
			return null;
		} catch (ClassCastException e)
		{
			return null;
		} finally {
			try {
				fi.close();
			} catch (IOException e) {
			}
		}

		list.dirty = false;

		return list;
	}

	/**
	 * The static form serves static nested fragments, which have no activity instance.
	 */
	private String cacheFilePath(String file) {
		return cacheFilePath(this, file);
	}

	private static String cacheFilePath(Context ctx, String file) {
		return ctx.getCacheDir() + File.separator + file;
	}

	private String homeFilePath(String file) {
		return getFilesDir() + File.separator + file;
	}

	/**
	 * A zero-length file counts as missing, so it is downloaded again.
	 */
	private boolean fileExists(File file) {
		return file.exists() && file.length() > 0;
	}

	/**
	 * Returns "&name=value" with the value URL-encoded as UTF-8, or "" for a null value so absent
	 * fields are left out. Example: ("key", "a b") gives "&key=a+b".
	 */
	private static String addParam(String name, String value) {
		String s;

		try {
			if (value == null) s = "";
			else s = "&" + name + "=" + URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			s = "&" + name + "=";
		}

		return s;
	}

	/**
	 * Builds a GET URL on a base URL from a string resource. Every URL carries uid, local time and
	 * the best known position; the other parts are added only when their argument or map value is
	 * non-null. Returns null if UTF-8 encoding is unsupported.
	 */
	private String makeURL(int resource, CharSequence s, HashMap<String, String> destItem, String hash, String idList) {

		String tmp;
		Location curLoc = betterLocation();

		Time teraz = new Time(Time.getCurrentTimezone());
		teraz.setToNow();

		try {
			tmp = getString(resource) + "?uid="
					+ URLEncoder.encode(gAccount, "utf-8");

			tmp += addParam("ts",
					teraz.format("%Y-%m-%d %H:%M:%S"));

			if (s != null) {
				tmp += addParam("key", s.toString());
			}

			if (destItem != null)
			{
				tmp += addParam("loc_id", destItem.get("id"));
				tmp += addParam("text1", destItem.get("name"));
				tmp += addParam("text2", destItem.get("text2"));				
				tmp += addParam("icon", destItem.get("icon"));
				tmp += addParam("destlat", destItem.get("latitude"));
				tmp += addParam("destlon", destItem.get("longitude"));
				tmp += addParam("keywords", destItem.get("keywords"));
				tmp += addParam("do_addfav", destItem.get("do_addfav"));
				tmp += addParam("do_addpoi", destItem.get("do_addpoi"));
				tmp += addParam("do_copyfav", destItem.get("do_copyfav"));
				tmp += addParam("do_nav", destItem.get("do_nav"));
				tmp += addParam("do_priv", destItem.get("do_priv"));
				tmp += addParam("do_update", destItem.get("do_update"));
				tmp += addParam("do_update_fav", destItem.get("do_update_fav"));
				tmp += addParam("do_migrate", destItem.get("do_migrate"));
			}
			if (hash != null) {
				tmp += addParam("hash", hash);
			}
			if (idList != null) {
				tmp += addParam("idlist", idList);
			}
			// Locale.US keeps a dot as the decimal separator whatever the device locale, and
			// 48.142341 becomes "48.14234".
			tmp += addParam("srclat", String.format(Locale.US, "%.5f", curLoc.getLatitude()));
			tmp += addParam("srclon", String.format(Locale.US, "%.5f", curLoc.getLongitude()));
			// Until the first pause, the imported home and work coordinates are added to every
			// request.
			if (first_blood)
			{
				if (waze_migrate_home != null) {
					tmp += addParam("waze_home_lat", waze_migrate_home.get("latitude"));
					tmp += addParam("waze_home_lon", waze_migrate_home.get("longitude"));
				}
				if (waze_migrate_work != null) {
					tmp += addParam("waze_work_lat", waze_migrate_work.get("latitude"));
					tmp += addParam("waze_work_lon", waze_migrate_work.get("longitude"));
				}
			}
			
		} catch (UnsupportedEncodingException e) {
			tmp = null;
		}

		return tmp;
	}

	/**
	 * Search URLs: the key is the typed text, and idList the ids of the rows already shown.
	 */
	private String makeURL(CharSequence s) {
		return makeURL(R.string.url_search, s, null, null, null);
	}

	private String makeURL(CharSequence s, String idList) {
		return makeURL(R.string.url_search, s, null, null, idList);
	}

	/**
	 * The static form lets static nested classes such as SettingsActivity show a toast.
	 */
	private static void toast(Context ctx, CharSequence text) {
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}

	private void toast(CharSequence text) {
		toast(this, text);
	}

	/**
	 * MD5 over the six identifying fields of every item, in list order, as 32 lowercase hex
	 * digits; it is sent with the favourites request. Missing fields are skipped, and on an error
	 * the result is "".
	 */
	private String getHash(MyArrayList<HashMap<String, String>> list) {
		String[] keys = { "id", "name", "icon", "latitude", "longitude", "ispublic" };
		String s = "";
		
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			for (HashMap<String, String> item : list)
			{
				for (String key : keys) {
					String ik = item.get(key);
					if (ik != null)
						digest.update(ik.getBytes("UTF-8"));
				}
			}
			byte[] hash = digest.digest();
			StringBuilder sb = new StringBuilder();
			// Formatter treats a byte as unsigned for %x, so -1 prints as "ff" and every byte
			// gives exactly two digits.
			for (byte b : hash)
			{
				sb.append(String.format("%02x", b));
			}
			s = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			s = "";
		} catch (UnsupportedEncodingException e)
		{
			s = "";
		}
		
		return s;
	}

	/**
	 * Every message carries msgClient as replyTo, so the answer reaches OutHandler. While not
	 * connected the message is queued and sent by onServiceConnected; a failed send is only
	 * logged.
	 */
	private void call_service(int fn, int arg1, int arg2, Bundle data) {
	    Message msg = Message.obtain(null, fn);
	    msg.arg1 = arg1;
	    msg.arg2 = arg2;
	    msg.setData(data);
	    msg.replyTo = msgClient;
	    if (msgService != null) {
	    	try {
		    	ActivityLog.log("call_service fn:" + Integer.toString(fn));
	    		msgService.send(msg);
	    	} catch (RemoteException e) {
		    	ActivityLog.log("call_service failed! fn:" + Integer.toString(fn));
	    	}
	    } else
	    {
	    	ActivityLog.log("call_service request queued");
	    	serviceQueue.add(msg);
	    }
	}
	
	/**
	 * Short form with both int arguments unused.
	 */
	private void call_service(int fn, Bundle data) {
		 call_service(fn, DONT_CARE, DONT_CARE, data);
	}
	
	/**
	 * Stores the request's parameters in the lowest free slot of getFileParams and asks the
	 * service to download urls to files, passing the slot as arg1 and overwrite as arg2. With
	 * timestamping the request also becomes the newest, so an older timestamped reply still in
	 * flight is ignored.
	 */
	private void call_GetFileTask(MyArrayList<HashMap<String, String>> list,
			int limit, boolean iconSource, boolean overwrite, String xmlSource,
			boolean timestamping, ArrayList<String> urls,
			ArrayList<String> files, boolean lastRequest) {
		
		long localStamp = 0;
		
		if (timestamping) {
			localStamp = System.currentTimeMillis();
			globalStamp = localStamp;
		}
		
		// find the first free request slot
		int i;
		// Linear scan for the lowest unused key. OutHandler frees a slot when its reply arrives,
		// so numbers are reused.
		for (i = 0; (getFileParams.get(i) != null); i++)
			;

		getFileParams.put(i, new GetFileParams(list, limit, iconSource, xmlSource, timestamping, localStamp));
		
	    Bundle b = new Bundle();
	    b.putStringArrayList("urls", urls);
	    b.putStringArrayList("files", files);
	    b.putBoolean("lastRequest", lastRequest);
	    call_service(MainService.FN_HTTP_GETFILE, i, (overwrite ? 1 : 0), b);
	}

	private GoogleMap gMap;

	/**
	 * Reads favourites from a history file on external storage. Only lines whose first field is F
	 * are used, with the name in field 5, coordinates in fields 6 and 7 and an address built from
	 * fields 2, 1 and 3. Returns Home and Work at the first two positions, null when absent,
	 * followed by the others, or returns null when the file cannot be read.
	 */
	private ArrayList<HashMap<String, String>> waze_obtain()
	{
		File whist = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/waze/history"); 
		String line;
		BufferedReader br;
		ArrayList<HashMap<String, String>> favs = new ArrayList<HashMap<String,String>>();
		Entry ehome = null, ework = null;

		try {
			Entry enew;
			
			br = new BufferedReader(new InputStreamReader(new FileInputStream(whist)));
			while ((line = br.readLine()) != null) {
				if (line.length() == 0) continue;

				// A limit of 9 keeps any commas after the eighth inside the last field.
				String[] arr = line.split(",", 9);
				if (arr[0].equals("F"))
				{
					enew = new Entry();
					enew.text[0] = arr[5];
					// coordinates are stored without a decimal point, 6 decimal places
					StringBuilder tmp = new StringBuilder();
					// The last six digits become the fraction: "17098490" becomes "17" + "." +
					// "098490" = "17.098490".
					tmp.append(arr[6].substring(0, arr[6].length() - 6));
					tmp.append(".");
					tmp.append(arr[6].substring(arr[6].length() - 6));
					enew.latitude = tmp.toString();
					tmp = new StringBuilder();
					tmp.append(arr[7].substring(0, arr[7].length() - 6));
					tmp.append(".");
					tmp.append(arr[7].substring(arr[7].length() - 6));
					enew.longitude = tmp.toString();
					tmp = new StringBuilder();
					tmp.append(arr[2]).append(" ").append(arr[1]).append(" ").append(arr[3]);
					enew.text[1] = tmp.toString(); 

					if (arr[5].equals("Home")) {
						ehome = enew;
					} else
					if (arr[5].equals("Work")) {
						ework = enew;
					} else
					{
						favs.add(createItem(enew));
					}
				}
			}
			br.close();
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}

		// Inserted at 0 and 1 so onCreate can take them off with remove(0) twice.
		favs.add(0, createItem(ehome));
		favs.add(1, createItem(ework));
			
		return favs;
	}
	
	private HashMap<String, String> waze_migrate_home = null;
	private HashMap<String, String> waze_migrate_work = null;

	/**
	 * On yes, every remaining import item is sent as an add-favourite request marked do_migrate.
	 * The counter lets OutHandler reload favourites once, after the last reply.
	 */
	private void ask_migrate_waze()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Import Favorites");
		alert.setMessage("Do you want to import Favorites from Waze?");

		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				waze_migrate_counter = waze_migrate.size();
				for (HashMap<String, String> i: waze_migrate)
					navigateTo(i, false, true, false, NAV_NONPRIVATE, false, false, true, false);
			}
		});

		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		alert.show();		
	}

	/**
	 * Requests both lists. Favourites go with the hash of the current list and no timestamp;
	 * destinations go with a timestamp, so this replaces any pending destination request. The
	 * search box is emptied once the destinations page has a view.
	 */
	private void reload_lists()
	{
		call_GetFileTask(favoriteList, DONT_CARE, FLAG_FROM_NET,
				FLAG_OVERWRITE, xmlFavorites, FLAG_NO_TIMESTAMPING,
				stringToArray(makeURL(R.string.url_favorites, null, null, getHash(favoriteList), null)),
				stringToArray(xmlFavorites), false);

		call_GetFileTask(destinationList, pref_limit, FLAG_FROM_NET,
				FLAG_OVERWRITE, xmlDestinations, FLAG_TIMESTAMPING,
				stringToArray(makeURL(null)),
				stringToArray(xmlDestinations), false);

		Fragment mf = spa.getItem(1);
		EditText et = null;
		if (mf != null && mf.getView() != null)
			et = (EditText)mf.getView().findViewById(R.id.ed_search1);
		if (et != null)
			et.setText("");		
	}

	/**
	 * Only the undocked action has an effect: it stops the service and closes the activity. The
	 * car dock action and any other value do nothing.
	 */
	@Override
	protected void onNewIntent(Intent newIntent) {
		ActivityLog.log("onNewIntent()");
		int action = newIntent.getIntExtra("sk.solnodor.navigateto.EXTRA_ACTION", -1);
		ActivityLog.log("intent extra " + Integer.toString(action));
		
		switch (action) {
			case Intent.EXTRA_DOCK_STATE_UNDOCKED:
				stopService(serviceIntent);
				finish();
				break;

			case Intent.EXTRA_DOCK_STATE_CAR:
				break;
				
			default:
				ActivityLog.log("normal start from menu");
				break;			
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		ActivityLog.log("onStart");
		// Runs once. pagerFrag's view exists only after onCreate's synchronous commit, and
		// building the adapter again would create new section fragments.
		if (init_pager_once) {
			spa = new SectionsPagerAdapter(fragmentMgr);

			// Set up the ViewPager with the sections adapter.
			vp = (ViewPager) pagerFrag.getView().findViewById(
					R.id.pager);
			vp.setAdapter(spa);
			// Opens on the destinations page.
			vp.setCurrentItem(1);
			vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(final int page) {
					// Waits 500 ms after a page is selected, then shows the keyboard on the
					// destinations page or hides it on the others.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							switch (page) {
							case 1:
								Fragment f = spa.getItem(1);
								if (f != null) {
									View v = f.getView();
									if (v != null) {
										EditText et = (EditText) v
												.findViewById(R.id.ed_search1);
										et.requestFocus();
										keyboardMgr.showSoftInput(et, 0);
									}
								}
								break;

							case 0:
							case 2:
								keyboardMgr.hideSoftInputFromWindow(
										vp.getWindowToken(), 0);
								break;

							}
						}
					}, 500);

				}
			});
			init_pager_once = false;
		}
	}

	/**
	 * Stops auto-navigation, saves changed favourites and history, stores the current position as
	 * the fallback for the next start, clears first_blood after the first pause, then unbinds.
	 */
	@Override
	protected void onPause() {
		ActivityLog.log("onPause");
		touchDismiss(DISMISS_IMPLICIT);
		
		saveList(favoriteList, "favorite_list.obj");
		saveList(historyList, "history_list.obj");
		
		Location curLoc = betterLocation();
		
		SharedPreferences.Editor ed = preference.edit();
		ed.putFloat("pref_oldLatitude", (float) curLoc.getLatitude());
		ed.putFloat("pref_oldLongitude", (float) curLoc.getLongitude());

		if (first_blood)
		{
			ed.putBoolean("first_blood", false);
			first_blood = false;
		}

		ed.commit();

		if (serviceBound)
		{
			ActivityLog.log("unbind service");
			unbindService(serviceConn);
			// unbindService does not call onServiceDisconnected, so it is called here to null
			// msgService; later requests then queue until the next bind.
			serviceConn.onServiceDisconnected(null);
		}
		super.onPause();
	}

	private int secondrefresh = 0;

	@Override
	protected void onResume() {
		super.onResume();
		
		ActivityLog.log("onResume");

		// Reset before reload_lists, whose makeURL call runs betterLocation and sets it to -1 when
		// a live fix is already good enough.
		secondrefresh = 0;

		ActivityLog.log("bind service");
		// Requests made by reload_lists right after this are queued until the connection
		// completes. serviceBound is set now, so a pause before then still unbinds.
		serviceBound = bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
		
		reload_lists();
		if (first_blood)
		{
			
			if (waze_migrate != null)
				ask_migrate_waze();
		}
		
		// Applies a map type that may have changed in settings.
		if (gMap != null)
			gMap.setMapType(getGMapType());
	}

	/**
	 * touchDismiss does nothing here if onPause already ran it.
	 */
	@Override
	protected void onDestroy() {
		ActivityLog.log("onDestroy");
		touchDismiss(DISMISS_IMPLICIT);
		unregisterReceiver(bcastRcv);
		// bound by the intercom broadcast after the last pause
		if (serviceBound)
			unbindService(serviceConn);
		stopService(serviceIntent);
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		ActivityLog.log("onRestart");
	}

	/**
	 * Marks that the static lists and adapters exist, so a recreated activity in the same process
	 * keeps them.
	 */
	@Override
	protected void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		icicle.putBoolean("adapter_ready", true);
	}

	@Override
	public void onBackPressed() {
		
		// Back first closes the top stacked screen; only when none is left does it stop the
		// service and finish.
		if (fragmentMgr.popBackStackImmediate() == false)
		{
			stopService(serviceIntent);
			finish();
		}	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.mainmenu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		String versionName;
		String versionShow;

		// About shows the version name. If the package lookup fails, the item is reported as
		// unhandled.
		switch (item.getItemId()) {
		case R.id.action_about:
			try {
			    versionName = getPackageManager()
			            .getPackageInfo(getPackageName(), 0).versionName;
			    versionShow = getString(R.string.app_name) + " version " + versionName;
			    Toast.makeText(this, versionShow, Toast.LENGTH_LONG).show();
			} catch (PackageManager.NameNotFoundException e) {
			    handled = false;
			}
			break;

		// Same as the add button: opens the new-entry form in add mode.
		case R.id.action_addfav:
			addDestClick(null);
			break;

		case R.id.action_settings:
			Intent i = new Intent(this, SettingsActivity.class);
			startActivityForResult(i, 0);
			break;
			
		default:
			handled =  super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	/**
	 * Opens the map screen for the edit form on top. The caption gets the entry name, the camera
	 * centres on the form's coordinates at zoom 15, and a single marker marks them. A toast and
	 * log entry report the case where a map screen is already open or no edit form exists.
	 */
	public void mapShowClick(View v)
	{
		ActivityLog.log("mapShowClick()");
		Fragment gmf = fragmentMgr.findFragmentByTag("mapfragment");
		if (gmf == null)
		{
			EditFragment favdlg;
			EditText tmp;
			String favname = "";

			favdlg = (EditFragment)fragmentMgr.findFragmentByTag("edit");
			if (favdlg != null)
			{
				tmp = (EditText) favdlg.getView().findViewById(R.id.ed_favname);
				favname = tmp.getText().toString();
			}

			ftxn = fragmentMgr.beginTransaction();
			ftxn.add(R.id.baseframe, new GoogleMapFragment(favname), "mapfragment").addToBackStack("state_map");
			ftxn.commit();

			// Executes the commit so the map fragment inside screen_map can be found by id.
			fragmentMgr.executePendingTransactions();

			gMapFragment = (SupportMapFragment) fragmentMgr.findFragmentById(R.id.google_map);
			gMap = gMapFragment.getMap();

			if (favdlg != null)
			{
				if (gMap != null) {

					gMap.setOnMapClickListener(gMapClickListener);
					gMap.setOnMarkerClickListener(gMapClickListener);
					gMap.setMapType(getGMapType());

		        	LatLng newPos = favdlg.getItem().getLatLng();

		        	if (newPos != null) { 
		        		gMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(newPos, 15, 0, 0)));

		        		if (gMapMarker != null) gMapMarker.remove();
		        		gMapMarker = gMap.addMarker(new MarkerOptions().position(newPos));
		        	}
				}
			} else
			{
				Toast.makeText(this, "Bug: Report bug #101", Toast.LENGTH_LONG).show();
				ActivityLog.log("Bug #101: Destination edit fragment should be alive");
			}
		} else
		{
			Toast.makeText(this, "Bug: Report bug #100", Toast.LENGTH_LONG).show();
			ActivityLog.log("Bug #100: GoogleMap fragment should not be alive");
		}
	}

	public void addDestClick(View v) {
		newDestClick(FAV_ADD);
	}
	
	public void navDestClick(View v) {
		newDestClick(FAV_NAV);
	}

	public void showMainMenu(View v)
	{
		Intent toSettings = new Intent(this, SettingsActivity.class);
		startActivityForResult(toSettings, 0);
	}

	/**
	 * Preference screen started for result with request code 0. Its result intent collects each
	 * changed numeric value for onActivityResult.
	 */
	public static class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		private PreferenceManager pm;

		@SuppressWarnings("deprecation")
		@Override
		public void onCreate (Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
	    	pm = getPreferenceManager();

			pm.setSharedPreferencesMode(MODE_MULTI_PROCESS);
	        addPreferencesFromResource(R.xml.preferences);

	        navigation = new Navigation();

	        ArrayList<String> navs = new ArrayList<String>();	        
	        ArrayList<String> navs2 = new ArrayList<String>();	        

	        // Only installed navigation apps are offered, and the default entry is always last.
	        // Labels and values are built as two parallel lists.
	        if (navigation.isAvailable(this, Navigation.NAV_WAZE))
	        {
	        	navs.add(Navigation.NAV_FULL_WAZE);
	        	navs2.add(Navigation.NAV_PREF_WAZE);
	        }
	        if (navigation.isAvailable(this, Navigation.NAV_GOOGLE))
	        {
	        	navs.add(Navigation.NAV_FULL_GOOGLE);
	        	navs2.add(Navigation.NAV_PREF_GOOGLE);
	        }
	        navs.add(Navigation.NAV_FULL_DEFAULT);
        	navs2.add(Navigation.NAV_PREF_DEFAULT);

	        ListPreference navlist = (ListPreference) findPreference("pref_navigation");
	        
	        String k[] = new String[navs.size()];
	        String v[] = new String[navs2.size()];
	        
	        navs.toArray(k);
	        navs2.toArray(v);
	        
	        navlist.setEntries(k);
	        navlist.setEntryValues(v);

	        // Summaries show current values, and onSharedPreferenceChanged keeps them current.
	        navlist.setSummary(navlist.getEntry());

	        EditTextPreference numitems;
	        numitems = (EditTextPreference) findPreference("pref_numitems");
	        numitems.setSummary(numitems.getText());

	        numitems = (EditTextPreference) findPreference("pref_numhistoryitems");
	        numitems.setSummary(numitems.getText());

	        numitems = (EditTextPreference) findPreference("pref_autoNavigateTimer");
	        numitems.setSummary(numitems.getText());

	        numitems = (EditTextPreference) findPreference("pref_btAutoNavigateTimer");
	        numitems.setSummary(numitems.getText());

	        numitems = (EditTextPreference) findPreference("pref_speedAutoNavigateLimit");
	        numitems.setSummary(numitems.getText());

	        ListPreference maptype = (ListPreference) findPreference("pref_gMapType");
	        maptype.setSummary(maptype.getEntry());

	        Preference migrate = findPreference("pref_migrate_waze");
	        // The import entry is disabled when there is nothing to import.
	        if (waze_migrate == null)
	        	migrate.setEnabled(false);
	        migrate.setOnPreferenceClickListener(new FirstBloodPreferenceClickListener(this));
		}

		/**
		 * A non-integer value is replaced by the matching default_<key> string resource, because
		 * MainActivity parses these values with Integer.parseInt. Each change is added to the one
		 * result intent, so every changed numeric key reaches onActivityResult.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			Preference preference = findPreference(key);

			if (key.equals("pref_navigation") || key.equals("pref_gMapType"))
			{
				preference.setSummary(((ListPreference) preference).getEntry());
			} else
			if ( key.equals("pref_numitems")
					|| key.equals("pref_numhistoryitems")
					|| key.equals("pref_autoNavigateTimer")
					|| key.equals("pref_btAutoNavigateTimer")
					|| key.equals("pref_speedAutoNavigateLimit")
					)
			{
				String newValue = ((EditTextPreference) preference).getText();
				String defValue = getString(getResources().getIdentifier("string/default_" + key, null, getPackageName()));

				try
				{
					Integer.parseInt(newValue);
				} catch (NumberFormatException e)
				{
					SharedPreferences.Editor pe = prefs.edit();
					pe.putString(key, defValue);
					pe.commit();
					toast(this, "Value must be an integer!");
					newValue = defValue;
				}
				
				preference.setSummary(newValue);

				result.putExtra(key, newValue);
				setResult(RESULT_OK, result);
			}
		}

		/**
		 * The change listener is registered only while the screen is visible.
		 */
		@Override
		public void onResume() {
			super.onResume();
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(
				this);
		}

		@Override
		public void onPause()
		{
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(
					this);

			super.onPause();
		}
		private Navigation navigation;
		private Intent result = new Intent();
	}

	/**
	 * Maps the pref_gMapType string to a GoogleMap constant, with HYBRID when the key is unset; an
	 * unknown string gives MAP_TYPE_NONE.
	 */
	private int getGMapType()
	{
		String type = preference.getString("pref_gMapType", "HYBRID");

		if (type.equals("NORMAL"))
		{
			return (GoogleMap.MAP_TYPE_NORMAL);
		} else
		if (type.equals("SATELLITE"))
		{
			return (GoogleMap.MAP_TYPE_SATELLITE);
		} else
		if (type.equals("TERRAIN"))
		{
			return (GoogleMap.MAP_TYPE_TERRAIN);
		} else
		if (type.equals("HYBRID"))
		{
			return (GoogleMap.MAP_TYPE_HYBRID);
		}
		
		return GoogleMap.MAP_TYPE_NONE;
	}
	
	/**
	 * Map screen whose caption gets " for <name>" appended when a name is given; "Home" adds " for
	 * Home".
	 */
	@SuppressLint("ValidFragment")
	public class GoogleMapFragment extends Fragment {

		private String favname = "";
		
		public GoogleMapFragment() {
			this.favname = "";
		}
		
		public GoogleMapFragment(String favname) {
			if (favname.length() > 0)
				this.favname = " for " + favname;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View rootView;
			TextView tmp;
			
			rootView = inflater.inflate(R.layout.screen_map, container, false);

			tmp = (TextView) rootView.findViewById(R.id.lb_map_caption);
			tmp.setText(tmp.getText().toString() + favname);
			
			return rootView;
		}

		/**
		 * When this screen is removed, removes the map fragment that its layout created, so the
		 * next map screen starts with a new one.
		 */
		@Override
		public void onDestroyView() {
			super.onDestroyView();
			SupportMapFragment f = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.google_map);
			if (f != null && isRemoving())
			getFragmentManager().beginTransaction().remove(f).commit();
		}

		@Override
		public void onStart() {
			super.onStart();
			
			// Hides the keyboard the search box may have left open.
			keyboardMgr.hideSoftInputFromWindow(
					vp.getWindowToken(), 0);

		}
	}

	public static class IconPickerFragment extends Fragment {
		
		/**
		 * Fills iconList only when it is empty: every drawable field name except those starting
		 * with common_signin, then each cached file PngFileFilter accepts, cut at its last dot
		 * ("abc.png" becomes "abc").
		 */
		private void populateOnce(Context ctx) {
			if (iconList.size() <= 0)
			{
				Field[] drawables = R.drawable.class.getFields();
					for( Field f : drawables) {
					HashMap<String, String> x = new HashMap<String,String>();				
					if (!f.getName().startsWith("common_signin"))
					{
						x.put("icon",  f.getName());
						iconList.add(x);
					}
			    }
	
				File cdir = new File(cacheFilePath(ctx, ""));
				File[] images = cdir.listFiles(new PngFileFilter(this));
				for (File f : images)
				{ 
					HashMap<String, String> x = new HashMap<String,String>();
					x.put("icon", f.getName().substring(0, f.getName().lastIndexOf(".")));
					iconList.add(x);
				}
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView;
			
			rootView = inflater.inflate(R.layout.screen_icons, container, false);
			final GridView gw = (GridView) rootView.findViewById(R.id.gv_icons);

			populateOnce(rootView.getContext());
			gw.setAdapter(iconList.getAdapter());
			
			gw.setOnItemClickListener(new IconItemClickListener(this));
		
			return rootView;
		}
	}
	
	/**
	 * Form for one Entry: name, address, coordinates, keywords and icon. is_action chooses the
	 * visible controls, and getItem copies the fields back into the Entry.
	 */
	@SuppressLint("ValidFragment")
	public static class EditFragment extends Fragment {

		private Entry mItem;
		private int is_action;
		private boolean is_favorite;
		private Context context;

		public EditFragment(Entry item, int is_action, boolean is_favorite) {
			// A null item becomes a blank entry with the star icon at latitude 48, longitude 17.
			if (item == null) mItem = new Entry("", "star", "48", "17");
			else mItem = item;
			this.is_action = is_action;
			this.is_favorite = is_favorite;
		}	
	
		public EditFragment() {
			this(null, FAV_NAV, FAV_DONT_CARE);
		}

		public void setIcon(String newIcon, ImageButton button)
		{
			mItem.icon = newIcon;
			
			int ic = context.getResources().getIdentifier("drawable/" + newIcon, null, context.getPackageName());
			if (ic == 0) {
				File ifile = new File(cacheFilePath(context, newIcon + ".png"));
				if (ifile.exists()) {
					Bitmap myBitmap = BitmapFactory.decodeFile(ifile
							.getAbsolutePath());
					button.setImageBitmap(myBitmap);
				}
			} else
			   button.setImageResource(ic);
		}

		public void setIcon(String newIcon)
		{
			ImageButton button = (ImageButton) getView().findViewById(R.id.bt_iconSelect);
			setIcon(newIcon, button);
		}
		
		public Entry getItem()
		{
			EditText tmp = (EditText)getView().findViewById(R.id.ed_favname);
			mItem.text[0] = tmp.getText().toString();
			EditText tmp1 = (EditText)getView().findViewById(R.id.ed_latitude);
			mItem.latitude = tmp1.getText().toString();
			EditText tmp2 = (EditText)getView().findViewById(R.id.ed_longitude);
			mItem.longitude = tmp2.getText().toString();
			EditText tmp3 = (EditText)getView().findViewById(R.id.ed_favaddress);
			mItem.text[1] = tmp3.getText().toString();
			EditText tmp4 = (EditText)getView().findViewById(R.id.ed_keywords);
			// Keywords are one per line, and \r?\n accepts both line-ending styles.
			mItem.setKeywords(tmp4.getText().toString(), "\\r?\\n");
			
			return mItem;
		}

		/**
		 * Ticks the implicit-update checkbox on any edit, so commitEdit treats the change as an
		 * update.
		 */
		public class ChangeWatcher implements TextWatcher	{
			private CheckBox cbox;

			public ChangeWatcher(CheckBox cbox) {
				this.cbox = cbox;
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				cbox.setChecked(true);
			}				
		}

		public void setLatLng(LatLng point)	{		
			EditText tmp;
			mItem.latitude = String.format(Locale.US, "%.5f", point.latitude);
			mItem.longitude = String.format(Locale.US, "%.5f", point.longitude);

			tmp = (EditText)getView().findViewById(R.id.ed_latitude);
			tmp.setText(mItem.latitude);
			
			tmp = (EditText)getView().findViewById(R.id.ed_longitude);
			tmp.setText(mItem.longitude);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			context = container.getContext();
			View rootView = inflater.inflate(R.layout.screen_edit_destination, container, false);

			changeWatcher = new ChangeWatcher(
				(CheckBox) rootView.findViewById(R.id.cb_update_implicit));
			
			EditText tmp;

			tmp = (EditText) rootView.findViewById(R.id.ed_latitude);
			tmp.setText(mItem.latitude);
			// Each listener is added after setText, so filling the form does not tick the
			// checkbox.
			tmp.addTextChangedListener(changeWatcher);

			tmp = (EditText) rootView.findViewById(R.id.ed_longitude);
			tmp.setText(mItem.longitude);
			tmp.addTextChangedListener(changeWatcher);

			tmp = (EditText) rootView.findViewById(R.id.ed_favname);
			tmp.setText(mItem.text[0]);
			tmp.addTextChangedListener(changeWatcher);

			tmp = (EditText) rootView.findViewById(R.id.ed_favaddress);
			tmp.setText(mItem.text[1]);
			tmp.addTextChangedListener(changeWatcher);

			tmp = (EditText) rootView.findViewById(R.id.ed_keywords);
			tmp.setText(mItem.getKeywords("\n"));
			tmp.addTextChangedListener(changeWatcher);

			ImageButton tmp1 = (ImageButton) rootView.findViewById(R.id.bt_iconSelect);
			setIcon(mItem.icon, tmp1);

			// FAV_EDIT hides the add-entry box and shows the edit radios, minus copy-to-favourites
			// for a favourite and minus delete otherwise. Other modes hide the radios.
			if (is_action == FAV_EDIT)
			{
				rootView.findViewById(R.id.ll_add_entry).setVisibility(View.GONE);
				if (is_favorite)
					rootView.findViewById(R.id.rb_addfav).setVisibility(View.GONE);
				else
					rootView.findViewById(R.id.rb_delete).setVisibility(View.GONE);
			} else {
				rootView.findViewById(R.id.rg_edit_entry).setVisibility(View.GONE);
			}

			// FAV_ADD starts with navigate off and add-to-favourites on.
			if (is_action == FAV_ADD)
			{
				CheckBox cb = (CheckBox) rootView.findViewById(R.id.cb_navigate);
					cb.setChecked(false);
				cb = (CheckBox) rootView.findViewById(R.id.cb_addfav);
					cb.setChecked(true);
			}

			return rootView;
		}
	}

	/**
	 * Map taps and marker taps both move the single marker, copy the point into the open edit form
	 * and return to that form.
	 */
	public class GMapClickListener implements GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {
				
		@Override
		public void onMapClick(LatLng point) {
			
			if (gMapMarker != null) gMapMarker.remove();
			if (gMap != null)
				gMapMarker = gMap.addMarker(new MarkerOptions().position(point));

			EditFragment favdlg;
			
			favdlg = (EditFragment)fragmentMgr.findFragmentByTag("edit");
			if (favdlg != null) favdlg.setLatLng(point);
			// Flag 0 pops everything above the state_edit entry but keeps that entry, so the form
			// stays visible.
			fragmentMgr.popBackStack("state_edit", 0);
		}

		@Override
		public boolean onMarkerClick(Marker marker) {
			onMapClick(marker.getPosition());
			return true;
		}
	}

 	/**
 	 * Opens the new-entry form, prefilled with the capitalised search text and the best known
 	 * position, and stacks the map above it. Example: search text "home" gives the name "Home". If
 	 * no map is available, a tap at 48, 17 is simulated, which fills those coordinates and returns
 	 * to the form.
 	 */
 	public void newDestClick(int is_action) {

		ActivityLog.log("newDestClick()");

		EditFragment favdlg;
		Location curLoc = betterLocation();

		StringBuilder sb = new StringBuilder(suggestedName);
		if (suggestedName.length() > 0) {
			sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
		}

		Entry initEntry = new Entry(
				sb.toString(),
				"star",
				String.format(Locale.US, "%.5f", curLoc.getLatitude()),
				String.format(Locale.US, "%.5f", curLoc.getLongitude()));
		
		favdlg = new EditFragment(
				initEntry,
				is_action, FAV_DONT_CARE);
		
		ftxn = fragmentMgr.beginTransaction();
		ftxn.add(R.id.baseframe, favdlg, "edit").addToBackStack("state_edit");
		ftxn.commit();

		Fragment gmf = fragmentMgr.findFragmentByTag("mapfragment");
		if (gmf == null)
		{
			ftxn = fragmentMgr.beginTransaction();
			ftxn.add(R.id.baseframe, new GoogleMapFragment(), "mapfragment").addToBackStack("state_map");
			ftxn.commit();

			// Runs both commits now, so the form's view exists for getItem and the map fragment
			// can be found by id.
			fragmentMgr.executePendingTransactions();

			gMapFragment = (SupportMapFragment) fragmentMgr.findFragmentById(R.id.google_map);

			gMap = gMapFragment.getMap();

			if (gMap != null) {

				gMap.setOnMapClickListener(gMapClickListener);
				gMap.setOnMarkerClickListener(gMapClickListener);
				gMap.setMapType(getGMapType());

	        	LatLng newPos = favdlg.getItem().getLatLng();
	        	
	        	if (newPos != null) {
	        		gMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(newPos, 15, 0, 0)));
	
	        		if (gMapMarker != null) gMapMarker.remove();
	        		gMapMarker = gMap.addMarker(new MarkerOptions().position(newPos));
	        	}
			} else {

				gMapClickListener.onMapClick(new LatLng(48.0, 17.0));
			}
		} else {

			Toast.makeText(this, "Bug: Report bug #100", Toast.LENGTH_LONG).show();
			ActivityLog.log("Bug #100: GoogleMap fragment should not be alive");
		}
	}

	public void iconSelectClick(View v) {
		ftxn = fragmentMgr.beginTransaction();
		ftxn.add(R.id.baseframe, new IconPickerFragment(), "icons").addToBackStack("state_icons");
		ftxn.commit();
	}

	/**
	 * Editing a favourite that is a public POI copy asks for confirmation first; deletion and
	 * every other case commit at once.
	 */
	public void editDlgContinueClick(View v) {

		EditFragment dlg = (EditFragment) fragmentMgr.findFragmentByTag("edit");

		boolean delete = false;
		
		if (dlg != null) {

			delete = ((RadioButton)dlg.getView().findViewById(R.id.rb_delete)).isChecked();
			
			// getItem also copies the form fields into the entry before isPublic is read.
			if ((dlg.is_action == FAV_EDIT) && dlg.getItem().isPublic && dlg.is_favorite && !delete)
			{

				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setTitle("Edit Favorite");
				alert.setMessage("This Favorite is a copy of Public POI. Changes will affect only YOUR Favorite. Continue?");

				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						commitEdit();
					}
				});

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

				alert.show();
			} else {
				commitEdit();
			}
		}
	}

	/**
	 * Turns the form state into one request. Edit mode reads copy, update (explicit radio or
	 * implicit checkbox) and delete; the other modes read navigate, add favourite and add POI.
	 * update_fav stays true unless a non-favourite is edited.
	 */
	public void commitEdit() {
		
		boolean navigate = false;
		boolean addfav = false;
		boolean copyfav = false;
		boolean addpoi = false;
		boolean update = false;
		boolean delete = false;
		boolean update_fav = true;

		int backToScreen = -1;

		EditFragment dlg = (EditFragment) fragmentMgr.findFragmentByTag("edit");
		DestDetailFragment detFrag = (DestDetailFragment) fragmentMgr.findFragmentByTag("destdetailfragment");
		View rootView;
		
		if (dlg != null) {
			rootView = dlg.getView();

			if (dlg.is_action == FAV_EDIT)
			{
				copyfav = ((RadioButton)rootView.findViewById(R.id.rb_addfav)).isChecked();
				update = ((RadioButton)rootView.findViewById(R.id.rb_update)).isChecked();
				update |= ((CheckBox)rootView.findViewById(R.id.cb_update_implicit)).isChecked();
				delete = ((RadioButton)rootView.findViewById(R.id.rb_delete)).isChecked();
				update_fav = dlg.is_favorite;
			} else {
				navigate = ((CheckBox)rootView.findViewById(R.id.cb_navigate)).isChecked();
				addfav = ((CheckBox)rootView.findViewById(R.id.cb_addfav)).isChecked();
				addpoi = ((CheckBox)rootView.findViewById(R.id.cb_addpoi)).isChecked();
			}

			HashMap<String, String> newItem = createItem(dlg.getItem());

			// After adding or copying a favourite, the pager moves to the favourites page.
			if (addfav || copyfav) backToScreen = 0;

			navigateTo(newItem, navigate, addfav, addpoi, NAV_NONPRIVATE, update, copyfav, false, update_fav);

			Fragment mf = spa.getItem(1);
			EditText et = null;

			if (mf != null)
				et = (EditText) mf.getView().findViewById(R.id.ed_search1);

			// Refilters with the current text and zero counts, which does not dismiss
			// auto-navigation.
			if ((addfav || addpoi) && et != null)
				if (filterTextWatcher != null)
					filterTextWatcher.onTextChanged(et.getText().toString(), 0, 0, 0);

			if (update) {
				if (et != null) et.setText("");
				if (detFrag != null)
					detFrag.refresh_item(newItem);
			}

			if (delete) {
				Bundle b = new Bundle();
				b.putString("cmd", "rm_favorite");
				b.putString("param1", newItem.get("id"));
				// arg1 FAV_EDIT makes the service's FN_HTTP_GENERIC reply trigger reload_lists.
				call_service(MainService.FN_HTTP_GENERIC, FAV_EDIT, DONT_CARE, b);
			}

			// Pops the top two back-stack entries.
			fragmentMgr.popBackStack();
			fragmentMgr.popBackStack();
			if (backToScreen > -1) vp.setCurrentItem(backToScreen);
		}
	}

	/**
	 * Request 0 is the settings screen, and only keys present in the result changed. The
	 * destination limit goes to its adapter, the history limit to the list itself.
	 */
	@Override
	public void onActivityResult(int request, int result, Intent data)
	{
		if (request == 0 && result == RESULT_OK)
		{
			String newItems = data.getStringExtra("pref_numitems");
			if (newItems != null)
			{
				// SettingsActivity sends only integer strings here.
				destinationList.getAdapter().setLimit(Integer.parseInt(newItems));
			}
			
			newItems = data.getStringExtra("pref_numhistoryitems");
			if (newItems != null)
			{
				historyList.setLimit(Integer.parseInt(newItems));
				historyList.getAdapter().notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Copy of the item without the do_* request flags, as stored in history.
	 */
	private static HashMap<String, String> cleanItem(HashMap<String, String> item) {
		HashMap<String, String> newItem = new HashMap<String, String>();
		newItem.putAll(item);
		newItem.remove("do_nav");
		newItem.remove("do_addfav");
		newItem.remove("do_copyfav");
		newItem.remove("do_addpoi");
		newItem.remove("do_priv");
		newItem.remove("do_update");
		newItem.remove("do_update_fav");
		newItem.remove("do_migrate");
		return newItem;
	}
	
	/**
	 * Flattens an Entry into the string map the adapters bind, with keywords joined by ";". A null
	 * entry gives null.
	 */
	private static HashMap<String, String> createItem(Entry entry) {
		HashMap<String, String> item;

		if (entry == null) return null;

		item = new HashMap<String, String>();
			item.put("id", entry.getId());
			item.put("name", entry.text[0]);
			item.put("icon", entry.icon);
			item.put("latitude", entry.latitude);
			item.put("longitude", entry.longitude);
			item.put("loctype", Integer.toString(entry.loctype));
			item.put("locsubtype", Integer.toString(entry.locsubtype));
			item.put("text2", entry.text[1]);
			item.put("text3", entry.text[2]);
			item.put("text4", entry.text[3]);
			item.put("color1", entry.getColor(0));
			item.put("color2", entry.getColor(1));
			item.put("color3", entry.getColor(2));
			item.put("color4", entry.getColor(3));
			item.put("bgcolor1", entry.getBgcolor(0));
			item.put("bgcolor2", entry.getBgcolor(1));
			item.put("bgcolor3", entry.getBgcolor(2));
			item.put("bgcolor4", entry.getBgcolor(3));
			item.put("ispublic", (entry.isPublic ? "1" : "0"));
			item.put("keywords", entry.getKeywords(";"));

		return item;
	}
	
	/**
	 * Inverse of createItem, splitting keywords on ";" again.
	 */
	private static Entry createEntry(HashMap<String, String> item)
	{
		Entry entry = new Entry();
		entry.setId(item.get("id"));
		entry.text[0] = item.get("name");
		entry.text[1] = item.get("text2");
		entry.text[2] = item.get("text3");
		entry.text[3] = item.get("text4");
		entry.icon = item.get("icon");
		entry.latitude = item.get("latitude");
		entry.longitude = item.get("longitude");
		entry.setType(item.get("loctype"), item.get("locsubtype"));
		entry.setColor(0, item.get("color1"));
		entry.setColor(1, item.get("color2"));
		entry.setColor(2, item.get("color3"));
		entry.setColor(3, item.get("color4"));
		entry.setBgcolor(0, item.get("bgcolor1"));
		entry.setBgcolor(1, item.get("bgcolor2"));
		entry.setBgcolor(2, item.get("bgcolor3"));
		entry.setBgcolor(3, item.get("bgcolor4"));
		entry.setIsPublic(item.get("ispublic"));
		entry.setKeywords(item.get("keywords"), ";");
		
		return entry;
	}
	
	/**
	 * Returns the first of five sources with accuracy of at most 200 m: the service's GPS fix, its
	 * network fix, the system's last GPS and network locations, then the position saved at the
	 * last pause or a built-in default. The saved one has accuracy 0, so it is used when the
	 * others are missing or coarser. Using a live source sets secondrefresh to -1, which skips the
	 * later one-time refresh.
	 */
	private Location betterLocation() {

		Location old = new Location("local");
		old.setLatitude(preference.getFloat("pref_oldLatitude", 48.14234f));
		old.setLongitude(preference.getFloat("pref_oldLongitude", 17.09849f));
		old.setAccuracy(0.0f);
		Location[] loc;
		String[] lname;
		
		loc = new Location[5];
		lname = new String[5];
		loc[0] = location;
			lname[0] = "GPS fix";
		loc[1] = coarseLocation;
			lname[1] = "Network fix";
		loc[2] = locationMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			lname[2] = "Last known system GPS";
		loc[3] = locationMgr
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			lname[3] = "Last known system Net";
		loc[4] = old;
			lname[4] = "Last known application cached";

		int i;
		for (i = 0; i < 5; i++)
			if (loc[i] != null) {
				ActivityLog.log("request location: " + lname[i]
						+ " loc[i].getAccuracy(): " + loc[i].getAccuracy());
				if (loc[i].getAccuracy() > 200) {
					ActivityLog.log("location " + lname[i] + " inaccurate: "
							+ Float.toString(loc[i].getAccuracy()));
				} else
				{
					ActivityLog.log("using location: " + lname[i]);
					if (i != 4) secondrefresh = -1;
					return loc[i];
				}
			}
		
		return loc[4];
	}
	
	/**
	 * One-shot: stops countdown ticks, unregisters the Bluetooth receiver and hides the countdown,
	 * icon and spinner. The whole body runs only on the first call, so the receiver, registered
	 * only in Bluetooth mode, is unregistered at most once.
	 */
	private void touchDismiss(boolean implicit)
	{
		if (touch_dismiss_once)
		{
			if (implicit == DISMISS_EXPLICIT)
				ActivityLog.log("touchDismiss autoNavigate");

			if (pref_timedAutoNavigate || pref_btAutoNavigate || pref_speedAutoNavigate)
				timerHandler.removeCallbacksAndMessages(null);

			if (pref_btAutoNavigate)
				unregisterReceiver(btReceiver);

			touch_dismiss_once = false;

			// spa is null until the first onStart, so an earlier dismissal only stops the timer.
			if (spa != null) {
				Fragment tmp = spa.getItem(1);
				if (tmp != null) {
					View tmpv = tmp.getView();
					if (tmpv != null) {
						View tmpv1 = tmpv.findViewById(R.id.progressAutoNav);
						if (tmpv1 != null)
							tmpv1.setVisibility(View.GONE);
						tmpv1 = tmpv.findViewById(R.id.progressbtAutoNav);
						if (tmpv1 != null)
							tmpv1.setVisibility(View.GONE);
						tmpv1 = tmpv.findViewById(R.id.progressBar1);
						if (tmpv1 != null)
							tmpv1.setVisibility(View.GONE);
					}}}
		}
	}

	/**
	 * Shows the Bluetooth countdown in blue in Bluetooth mode, falling back to the timed countdown
	 * in grey once the Bluetooth one is below zero, and clamps at 0. Example: Bluetooth 10 s and
	 * timer 30 s; after 12 ticks the Bluetooth value is -2, so "18s" is shown in grey. At 0 the
	 * spinner is hidden and the text reads auto.
	 */
	private void updateCountdown()
	{
		TextView countdown = null;
		ImageView btIcon = null;
		View progressBar = null;
		View searchBox = null;
		int t = timerCountdown, c = 0xff444444;		

		if (pref_btAutoNavigate) { t = btTimerCountdown;c = 0xff3030ff; }
		if (t < 0) { t = timerCountdown;c = 0xff444444; };
		if (t < 0) t = 0;
		// Nothing on screen is updated before the pager exists.
		if (spa != null) {
			Fragment tmp = spa.getItem(1);
			if (tmp != null)
			{
				countdown = (TextView) tmp.getView().findViewById(R.id.progressAutoNav);
				btIcon = (ImageView) tmp.getView().findViewById(R.id.progressbtAutoNav);
				progressBar = tmp.getView().findViewById(R.id.progressBar1);
				searchBox = tmp.getView().findViewById(R.id.ed_search1);
			}
			// In Bluetooth-only mode, once its countdown ends the text gives way to the Bluetooth
			// icon and the search box is laid out to its right.
			if (!pref_timedAutoNavigate && pref_btAutoNavigate && btTimerCountdown <= 0 && show_btIcon_once)
			{
				show_btIcon_once = false;
				if (tmp != null) {
					RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) searchBox.getLayoutParams();
					param.addRule(RelativeLayout.RIGHT_OF, R.id.progressbtAutoNav);
					countdown.setVisibility(View.GONE);
					btIcon.setVisibility(View.VISIBLE);
				}
			}
			if (tmp != null) {
				countdown.setText(Integer.toString(t) + "s");
				countdown.setTextColor(c);
			}
			if (t == 0)
			{
				progressBar.setVisibility(View.GONE);
				countdown.setText("auto");
			}
		}
	}
	
	/**
	 * Writes every do_* flag into the map it is given, as "1" or "0". OutHandler's FN_HTTP_CALLBACK
	 * case reads each of these keys back with equals("1"), so all of them must be set before the
	 * request goes out. Because the map is changed in place, callers pass a copy whenever the map
	 * belongs to a list. Nothing is sent unless the map is non-null and at least one of navigate,
	 * add favourite, add POI, update or copy is requested; do_migrate or do_update_fav on their
	 * own send nothing.
	 */
	public void navigateTo(
			HashMap<String, String> selectedDest, boolean do_nav, boolean do_addfav,
			boolean do_addpoi, boolean do_priv, boolean do_update, boolean do_copyfav,
			boolean do_migrate, boolean do_update_fav) {

		// pure_nav means navigation is the only action. It is sent as arg1=1, and history and the
		// navigation app are handled here without waiting for the reply.
		boolean pure_nav = ((do_nav) && !do_update && !do_addfav && !do_addpoi && !do_copyfav);
		
		if ((do_nav || do_addfav || do_addpoi || do_update || do_copyfav) && (selectedDest != null)) {

			if (do_addfav) {
				selectedDest.put("do_addfav", "1");
			} else {
				selectedDest.put("do_addfav", "0");
			}

			if (do_copyfav) {
				selectedDest.put("do_copyfav", "1");
			} else {
				selectedDest.put("do_copyfav", "0");
			}

			if (do_addpoi) {
				selectedDest.put("do_addpoi", "1");
			} else {
				selectedDest.put("do_addpoi", "0");
			}

			if (do_nav) {
				selectedDest.put("do_nav", "1");
				if (preference.getBoolean("pref_notifyNavigate", false))
					if (do_priv)
						Toast.makeText(this, "Private nav. to: " + selectedDest.get("name"), Toast.LENGTH_LONG).show();
					else
						Toast.makeText(this, "Navigating to: " + selectedDest.get("name"), Toast.LENGTH_LONG).show();
			} else
				selectedDest.put("do_nav", "0");

			if (do_priv) {
				selectedDest.put("do_priv", "1");
			} else {
				selectedDest.put("do_priv", "0");
			}

			if (do_update) {
				selectedDest.put("do_update", "1");
			} else {
				selectedDest.put("do_update", "0");
			}
			
			if (do_update_fav) {
				selectedDest.put("do_update_fav", "1");
			} else {
				selectedDest.put("do_update_fav", "0");
			}
			
			if (do_migrate) {
				selectedDest.put("do_migrate", "1");
			} else {
				selectedDest.put("do_migrate", "0");
			}
			
			// send the navigation request to the service immediately
		    Bundle b = new Bundle();
		    // The flagged map travels with the request, and OutHandler reads the same key back
		    // from the reply.
		    b.putSerializable("selectedDest", selectedDest);
		    b.putString("url", makeURL(R.string.url_navigated, null, selectedDest, null, null));
		    call_service(MainService.FN_HTTP_CALLBACK, (pure_nav ? 1 : 0), DONT_CARE, b);

		    // launch Navigation.launch() immediately for purely navigate frontend requests
			if (pure_nav) 
				try {
					// Private trips are not recorded in history.
					if (!do_priv) {
						historyList.prepend(cleanItem(selectedDest));
						historyList.getAdapter().notifyDataSetChanged();
					}
					(new Navigation()).launch(this, selectedDest);
				} catch (Navigation.NavigationException ne) {
					toast(context,ne.getMessage());
				}
		}
	}
	
	/**
	 * Navigation only, with no other actions.
	 */
	public void navigateTo(HashMap<String, String> selectedDest, boolean do_priv) {
		navigateTo(selectedDest, true, false, false, do_priv, false, false, false, false);
	}

	/**
	 * Passes free text to the navigation app's search. A failure shows a short toast.
	 */
	public void navigateTo(String searchText) {
		try {
			(new Navigation()).launch(this, searchText);
		} catch (Navigation.NavigationException e) {
			toast("Search not available");
		}
	}
	
	/**
	 * Returns false, so the grid still handles the touch itself.
	 */
	private class TouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			ActivityLog.log("onTouch");
			touchDismiss(DISMISS_EXPLICIT);
			return false;
		}
	}

	/**
	 * Arguments for the loadDestinations call made when the download reply comes back.
	 */
	private class GetFileParams {
		
		public MyArrayList<HashMap<String, String>> list;
		public int limit;
		public boolean iconSource;
		public String xmlSource;
		public boolean timestamping;
		public long localStamp;
		
		public GetFileParams(MyArrayList<HashMap<String, String>> list, int limit,
				boolean iconSource, String xmlSource, boolean timestamping, long localStamp)
		{
			this.list = list;
			this.limit = limit;
			this.iconSource = iconSource;
			this.xmlSource = xmlSource;
			this.timestamping = timestamping;
			this.localStamp = localStamp;
		}
	}
	
	/**
	 * Click handling shared by all grids, with behaviour chosen by the list's name.
	 */
	private class ClickListener implements
			AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

		private MyArrayList<HashMap<String, String>> mList;
		
		public ClickListener(MyArrayList<HashMap<String, String>> list) {
			mList = list;
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean onItemLongClick(final AdapterView<?> parent, View v,
				int position, long id) {
			// Works on a copy of the row, so the flags navigateTo writes never reach the list
			// item.
			final HashMap<String, String> selectedDest = new HashMap<String, String>();

			ActivityLog.log("onItemLongClick " + mList.name);
			
			// With a null parent the row is read from mList by position.
			if (parent == null) selectedDest.putAll(mList.get(position));							
			else selectedDest.putAll((HashMap<String, String>) parent
					.getItemAtPosition(position));

			boolean is_favorite = mList.name.equals("favorite");

			// Destinations and favourites open the detail screen; any other list, such as history
			// or detail, offers deletion.
			if (mList.name.equals("destinations") || mList.name.equals("favorite"))
			{
				ftxn = fragmentMgr.beginTransaction();
				ftxn.add(R.id.baseframe, new DestDetailFragment(selectedDest, is_favorite),
						"destdetailfragment").addToBackStack("state_destdetailfragment");
				ftxn.commit();
			} else
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(parent.getContext());
	
				alert.setTitle("Delete entry");
				alert.setMessage("Do you want to delete this entry?");
	
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mList.remove(selectedDest);
						mList.getAdapter().notifyDataSetChanged();
						
						// Only history and favourite deletions reach the server, as rm_history or
						// rm_favorite.
						if (mList.name.equals("history") || mList.name.equals("favorite"))
						{
							Bundle b = new Bundle();
							b.putString("cmd", "rm_" + mList.name);
							b.putString("param1", selectedDest.get("id"));
							call_service(MainService.FN_HTTP_GENERIC, DONT_CARE, DONT_CARE, b);
						}
					}
				});
	
				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});
	
				alert.show();
			}
	
			return true;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			
			HashMap<String, String> selectedDest = new HashMap<String, String>();
			
			ActivityLog.log("onItemClick " + mList.name);

			if (parent == null) selectedDest.putAll(mList.get(position));							
			else selectedDest.putAll((HashMap<String, String>) parent.getItemAtPosition(position));

			// Items with loctype "2" open the editor at the current position and then the map; all
			// other items navigate at once.
			if (selectedDest.get("loctype").equals("2")) 
			{
				Location loc = betterLocation();
				selectedDest.put("latitude", String.format(Locale.US, "%.5f", loc.getLatitude()));
				selectedDest.put("longitude", String.format(Locale.US, "%.5f", loc.getLongitude()));

				ftxn = fragmentMgr.beginTransaction();
				ftxn.add(R.id.baseframe, new EditFragment(createEntry(selectedDest),
						FAV_EDIT, FAV_FAVORITE), "edit").addToBackStack("state_edit");
				ftxn.commit();
				// Executes the commit so mapShowClick finds the edit form by tag.
				fragmentMgr.executePendingTransactions();

				mapShowClick(null);
			} else
			{
				navigateTo(selectedDest, NAV_NONPRIVATE);
			}
		}
	}

	/**
	 * Detail screen of one item. It shows the item's fields, navigates normally or privately on
	 * tap, opens the editor, and downloads the item's detail list into detailList.
	 */
	@SuppressLint("ValidFragment")
	public class DestDetailFragment extends Fragment {

		private HashMap<String, String> mItem;
		private boolean is_favorite;
		private AttributeBinder binder;

		public DestDetailFragment(HashMap<String, String> item, boolean is_favorite) {
			this.mItem = item;
			this.is_favorite = is_favorite;
			this.binder = new AttributeBinder();
		}

		public DestDetailFragment() {
			this(null, false);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View rootView = inflater.inflate(R.layout.screen_destination_detail,
					container, false);

			View big_detail = rootView.findViewById(R.id.dest_detail);
			big_detail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HashMap<String, String> newItem = new HashMap<String, String>();
					newItem.putAll(mItem);

					navigateTo(newItem, NAV_NONPRIVATE);
				}
			});

			View bt_privnav = rootView.findViewById(R.id.bt_privnavigate);
			bt_privnav.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HashMap<String, String> newItem = new HashMap<String, String>();
					newItem.putAll(mItem);

					navigateTo(newItem, NAV_PRIVATE);
				}
			});

			View bt_favedit = rootView.findViewById(R.id.bt_favedit);
			bt_favedit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ftxn = fragmentMgr.beginTransaction();
					ftxn.add(R.id.baseframe, new EditFragment(createEntry(mItem),
							FAV_EDIT, is_favorite), "edit").addToBackStack("state_edit");
					ftxn.commit();
				}
			});

			if (mItem != null) {

				refresh_item(mItem, rootView);

				// Each item has its own cached detail file, named detail_<id>.xml.
				String xmlDetails = cacheFilePath("detail_" + mItem.get("id")
						+ ".xml");

				call_GetFileTask(detailList, pref_limit, FLAG_FROM_NET,
						FLAG_OVERWRITE, xmlDetails, FLAG_TIMESTAMPING,
						stringToArray(makeURL(R.string.url_details, null, mItem, null, null)),
						stringToArray(xmlDetails), false);
			}

			GridView gw = (GridView) rootView.findViewById(R.id.gridView3);
			gw.setAdapter(detailList.getAdapter());
			gw.setOnItemClickListener(new ClickListener(detailList));

			return rootView;
		}

		/**
		 * The strings go through AttributeBinder, so textView3 and textView4 first get their text
		 * and then their colour from color3 and color4.
		 */
		public void refresh_item(HashMap<String, String> mItem, View rootView) {
			binder.setViewValue(rootView.findViewById(R.id.dest_name_det), null, mItem.get("name"));
			binder.setViewValue(rootView.findViewById(R.id.dest_description_det), null, mItem.get("text2"));
			binder.setViewValue(rootView.findViewById(R.id.textView3_det), null, mItem.get("text3"));
			binder.setViewValue(rootView.findViewById(R.id.textView4_det), null, mItem.get("text4"));
			binder.setViewValue(rootView.findViewById(R.id.textView3_det), null, mItem.get("color3"));
			binder.setViewValue(rootView.findViewById(R.id.textView4_det), null, mItem.get("color4"));
			binder.setViewValue(rootView.findViewById(R.id.dest_icon_det), null, mItem.get("icon"));
		}

		public void refresh_item(HashMap<String, String> mItem) {
			refresh_item(mItem, getView());
		}

		@Override
		public void onStart() {
			super.onStart();
			
			keyboardMgr.hideSoftInputFromWindow(
					vp.getWindowToken(), 0);

		}
	}

	/**
	 * After each local filter, decides whether to search online. charsToOnline 0 means no online
	 * search is active; it is set to the query length when fewer rows than the limit remain, or
	 * the limit is 0. Shorter text later cancels the search and restores the cached list, and any
	 * other text sends a new search. Example: limit 10, "ba" leaves 3 rows, so charsToOnline is 2
	 * and a search is sent; "bar" sends another; deleting back to "b" cancels and refilters the
	 * cached list.
	 */
	public class MyFilterCallback implements LimitAdapter.FilterCallback {

		private int charsToOnline = 0;
		
		@Override
		@SuppressLint("NewApi")
		public void onFiltered(CharSequence s) {
			
			LimitAdapter adapter = destinationList.getAdapter();
			
			ActivityLog.log("onFiltered s:" + s + "; cho:" + Integer.toString(charsToOnline));
			if (charsToOnline == 0)
			{
				if ( (adapter.getLimit() > adapter.getCount()) || adapter.getLimit() == 0)
				{
					charsToOnline = s.length();
					
				// The request sends the ids already shown, from getItemIdList, and the results are
				// written to search.xml in the cache.
				call_GetFileTask(destinationList, pref_limit, FLAG_FROM_NET,
						FLAG_OVERWRITE, cacheFilePath("search.xml"),
						FLAG_TIMESTAMPING,
						stringToArray(makeURL(s,
								destinationList.getAdapter()
										.getItemIdList())),
						stringToArray(cacheFilePath("search.xml")), false);
				}
			} else
				if (s.length() < charsToOnline)
			{
				charsToOnline = 0;
				
				globalStamp = System.currentTimeMillis(); // cancel online search

				call_service(MainService.FN_CANCEL_GETFILE, null);							
				loadDestinations(destinationList, DONT_CARE,
						FLAG_FROM_CACHE, xmlDestinations, 0,
						FLAG_SHOW_TEXT3);
				if (s.length() > 0) adapter.getFilter().filter(s);						
			} else
			{
				call_GetFileTask(destinationList, pref_limit, FLAG_FROM_NET,
						FLAG_OVERWRITE, cacheFilePath("search.xml"),
						FLAG_TIMESTAMPING,
						stringToArray(makeURL(s,
								destinationList.getAdapter()
										.getItemIdList())),
						stringToArray(cacheFilePath("search.xml")), false);
			}
		}
	}

	/**
	 * Handles service replies on the main thread, one case per request type.
	 */
	@SuppressLint("HandlerLeak")
	public class OutHandler extends Handler {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
		    Bundle inBundle = msg.getData();

		    switch (msg.what) {
		    case MainService.FN_HTTP_CALLBACK:
		    	boolean do_nav, do_priv, do_addfav;
		    	boolean do_addpoi, do_migrate;
		    	boolean do_copyfav, do_update;

		    	// The flags written by navigateTo come back with the reply, and each of these keys
		    	// must be present.
		    	HashMap<String, String> selectedDest = (HashMap<String, String>) inBundle.getSerializable("selectedDest");
		    	
				do_nav = selectedDest.get("do_nav").equals("1");
				do_priv = selectedDest.get("do_priv").equals("1");
				do_addfav = selectedDest.get("do_addfav").equals("1");
				do_addpoi = selectedDest.get("do_addpoi").equals("1");
				do_copyfav = selectedDest.get("do_copyfav").equals("1");
				do_update = selectedDest.get("do_update").equals("1");
				do_migrate = selectedDest.get("do_migrate").equals("1");
				
				String newId = inBundle.getString("newId");
				
			    // A newId other than "0" is the server's id for a new entry and replaces the id
			    // stored in history.
			    if (newId == null) newId = "0";

			    HashMap<String, String> newDest = cleanItem(selectedDest);
				if (!newId.equals("0"))
					newDest.put("id", newId);				    

				// Import replies only count down, and the favourites are reloaded once, after the
				// last one.
				if (do_addfav && do_migrate)
				{
					waze_migrate_counter--;
					if (waze_migrate_counter == 0)
						call_GetFileTask(favoriteList, DONT_CARE, FLAG_FROM_NET,
								FLAG_OVERWRITE, xmlFavorites,
								FLAG_NO_TIMESTAMPING,
								stringToArray(makeURL(R.string.url_favorites, null, null, getHash(favoriteList), null)),
								stringToArray(xmlFavorites), false);
				} 
				// Any change to stored entries, apart from import, refreshes both lists at once.
				if ((do_addfav && !do_migrate) || do_copyfav || do_update || do_addpoi)
				{
					// immediately refresh lists after addfav/update
					reload_lists();
				}
				// For navigation combined with other actions, history and launch happen here,
				// after the server has answered.
				if (do_nav)
				{
					try {
						if (!do_priv) {
							historyList.prepend(newDest);
							historyList.getAdapter().notifyDataSetChanged();
						}
						
						(new Navigation()).launch(context, selectedDest);
					} catch (Navigation.NavigationException ne) {
						toast(context,ne.getMessage());
					}
				}

		        break;

		    case MainService.FN_HTTP_GENERIC:
		    	if (msg.arg1 == FAV_EDIT) reload_lists();
		    	break;
		    	
		    case MainService.FN_HTTP_GETFILE:

		    	// Only a reply with non-zero arg2 reloads the list from the downloaded file.
		    	// Timestamped requests pass their stamp, so outdated results are dropped.
		    	if (msg.arg2 != 0)
		    	{
		    		GetFileParams p = getFileParams.get(msg.arg1);
		    		if (p != null)
		    		{
		    			if (p.timestamping)
		    				loadDestinations(p.list, p.limit, p.iconSource, p.xmlSource,
		    											p.localStamp, false);
		    			else
		    				loadDestinations(p.list, p.limit, p.iconSource, p.xmlSource, 0, false);
		    		}
		    	}
		    	// Each request gets one reply, so its slot is free again.
		    	getFileParams.remove(msg.arg1);
		    	break;

		    // Stores the new fixes and toasts when one first appears, if enabled. Once per resume,
		    // when a GPS fix or a network fix under 200 m exists, it reloads the lists with the
		    // better position; secondrefresh 2 blocks a repeat until onResume resets it.
		    case MainService.FN_OFFER_LOCATION_UPDATE:
		    	
		    	Location oldgps = location;
		    	Location oldnet = coarseLocation;
		    	
		    	location = inBundle.getParcelable("gps");
		    	coarseLocation = inBundle.getParcelable("net");

		    	if (oldgps == null && location != null && preference.getBoolean("pref_notifyGPSLocation", false))
		    		toast("GPS Location available");
		    	
		    	if (oldnet == null && coarseLocation != null && preference.getBoolean("pref_notifyLocation", false))
		    		toast("Location available");
		    	
		    	if (secondrefresh == 0 &&
		    		(	location != null
		    		||	(coarseLocation != null && coarseLocation.getAccuracy() < 200)
		    		))
		    	{
		    	    secondrefresh = 2;
		    	    ActivityLog.log("secondrefresh (http)");
		    		reload_lists();
		    	}
		    	break;

		    // Navigates now unless timed mode is still counting; in that case speedReached is set
		    // and the timer navigates when it reaches zero.
		    case MainService.FN_SPEED_AUTONAVIGATE:
		    	
		    	speedReached = true;
		    	if (!pref_timedAutoNavigate || (pref_timedAutoNavigate && timerCountdown <= 0)) autoNavigate(context, "speed");
		    	
		    	break;
		    	
		    default:
		        super.handleMessage(msg);
		    }
		}
	}
}
