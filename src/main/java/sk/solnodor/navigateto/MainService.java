/*
 * Runs as a bound and started Android service that keeps GPS and network location listeners
 * active, sends throttled location snapshots to the bound client, and runs HTTP jobs the client
 * requests through Messenger messages. InHandler receives each message, records its replyTo as the
 * current client, and starts one of three AsyncTask types. Each task reports back through
 * call_client using the same function code it was started with. Preferences read in onCreate
 * decide whether the service goes foreground, disables the keyguard and later turns wifi off, and
 * onDestroy undoes these steps and unregisters every receiver, listener and pending timer
 * callback. The callback task retries itself through timerHandler with growing timeouts and
 * delays.
 */
package sk.solnodor.navigateto;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

public class MainService extends Service {

	private KeyguardManager keyguardMgr;
	private KeyguardManager.KeyguardLock keyguardLock;
	private PendingIntent pIntent;
	private NotificationCompat.Builder notifyBuilder;
	private String gAccount;
	private Messenger mMessenger;
	private Messenger clientMessenger;
	private WifiManager wifiMgr;
	private LocationManager locationMgr;

	private Location location;
	private Location coarseLocation;

	private LocationListener locationListener;
	private LocationListener coarseLocationListener;
	private Handler timerHandler;
	/**
	 * Holds only the most recently started GetFileTask, so FN_CANCEL_GETFILE can cancel only that
	 * one.
	 */
	private AsyncTask<?, ?, ?> currentTask;
	private BroadcastReceiver bcastRcv;
	private BroadcastReceiver killRcv;

	private SharedPreferences prefs;
	private Intent appIntent;

	/**
	 * Message codes shared with the client; GENERIC, CALLBACK and GETFILE are both received and
	 * echoed back as replies, CANCEL_GETFILE is only received, and the last two are only sent by
	 * the service.
	 */
	public final static int FN_HTTP_GENERIC = 2;
	public final static int FN_HTTP_CALLBACK = 3;
	public final static int FN_HTTP_GETFILE = 4;
	public final static int FN_CANCEL_GETFILE = 5;
	public final static int FN_OFFER_LOCATION_UPDATE = 6;
	public final static int FN_SPEED_AUTONAVIGATE = 7;
	private boolean pref_speedAutoNavigate;
	private int pref_speedAutoNavigateLimit;

	/**
	 * Set only when wifiOff actually switched wifi off, so onDestroy re-enables wifi only if this
	 * service disabled it.
	 */
	private boolean toggleWifi = false;
	private boolean keyguardDisabled = false;
	/**
	 * One-shot latch: once the speed trigger fires it stays false for the life of this service
	 * instance.
	 */
	private boolean speedAutoNavigate_once = true;

	// timestamp of last offerLocationUpdate call
	private long loc_offer_timestamp = 0; 

	@Override
	public void onCreate() {

		// get google account
		Account[] accounts = AccountManager.get(this).getAccountsByType(
				"com.google");
		// The first Google account name becomes the uid sent by GetRequestTask; without one the
		// literal "unknown" is sent.
		if (accounts != null && accounts.length > 0) {
			gAccount = accounts[0].name;
		} else {
			gAccount = "unknown";
		}

		// define app intent (used in notifications)
		appIntent = new Intent(this, MainActivity.class);
		pIntent = PendingIntent
				.getActivity(this, 0, appIntent, 0);
		notifyBuilder = new NotificationCompat.Builder(this);

		// create messenger for client
		mMessenger = new Messenger(
				new InHandler(this));
		// Stays null until the first client message arrives; call_client drops everything until
		// then.
		clientMessenger = null;

		// java builtin handler (for scheduling tasks)
		timerHandler = new Handler();

		// create and register broadcast listener
		// this broadcast receive activity intent
		// and tell service, what to show in notification title
		bcastRcv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// foreground reuses notification id 1, so each broadcast replaces the running
				// notification's title rather than adding a notification.
				String ntfTitle = intent.getStringExtra("sk.solnodor.navigateto.EXTRA_STRING");
				foreground(ntfTitle);
			}
		};
		
		// this broadcast receiver catch stop intent
		// and stops the service
		killRcv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Does not stop the service itself. It only rebroadcasts the INTERCOM intent that
				// undocking sends.
				Intent intercom = new Intent("sk.solnodor.navigateto.INTERCOM");
				intercom.putExtra("sk.solnodor.navigateto.EXTRA_ACTION", Intent.EXTRA_DOCK_STATE_UNDOCKED);
				sendBroadcast(intercom);
			}
		};

		IntentFilter fil = new IntentFilter(
				"sk.solnodor.navigateto.NOTIFY_UPDATE");
		registerReceiver(bcastRcv, fil);
		fil = new IntentFilter(
				"sk.solnodor.navigateto.STOP");
		registerReceiver(killRcv, fil);
		
		// pref_wifiToggle and pref_notifyServiceFG are read again later, but the speed settings
		// below are read only here, so changes to them take effect on the next service start.
		prefs = getSharedPreferences("sk.solnodor.navigateto_preferences",
				MODE_MULTI_PROCESS);
		keyguardMgr = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		keyguardLock = keyguardMgr
				.newKeyguardLock("sk.solnodor.navigateto");


		pref_speedAutoNavigate = prefs.getBoolean("pref_speedAutoNavigate", false);
		// A stored value that is not an integer string makes parseInt throw, which aborts
		// onCreate.
		pref_speedAutoNavigateLimit =
				Integer.parseInt(prefs.getString("pref_speedAutoNavigateLimit",
						getString(R.string.default_pref_speedAutoNavigateLimit)));
		
		// if user wants to be on the dock, disable keyguard
		if (prefs.getBoolean("pref_dockunlock", false)) {
			// Paired with reenableKeyguard in onDestroy, even if the preference is turned off
			// meanwhile.
			keyguardLock.disableKeyguard();
			keyguardDisabled = true;
		}

		// if user wants wifi toggle
		wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		// start fine location manager for gps coordinates
		locationMgr = (LocationManager) getSystemService(LOCATION_SERVICE);
		location = null;
		coarseLocation = null;

		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location locx) {
				location = locx;

				// Both listeners share one 5 second throttle, so a GPS fix may be reported
				// together with an older network fix or a null one.
				offerLocationUpdate();
				
				if(pref_speedAutoNavigate && location.hasSpeed() && speedAutoNavigate_once) {
					// Converts m/s to km/h and truncates, e.g. 13.9 m/s gives 50.04, cast to 50,
					// which triggers with a limit of 50.
					int speed = (int) (location.getSpeed() * 3.6);
					if(speed>=pref_speedAutoNavigateLimit) {
						speedAutoNavigate_once = false;
						call_client(FN_SPEED_AUTONAVIGATE, null);
					}
				}
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}
		};
		// GPS updates are requested at most every 100 ms and 1 m; network updates at 5000 ms and
		// 10 m.
		locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100,
				1, locationListener);

		// start coarse location (network location) manager for coordinates
		
		coarseLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location locx) {
				coarseLocation = locx;

				offerLocationUpdate();
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}
		};
		locationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
				5000, 10, coarseLocationListener);
	}

	@Override
	public void onDestroy() {

		// re-enable wifi
		if (prefs.getBoolean("pref_wifiToggle", false)) {
			// Wifi is restored only if the preference is still on and this service turned wifi
			// off.
			if (toggleWifi) {
				wifiMgr.setWifiEnabled(true);
			}
		}
		// stop service from being foreground
		// destroy notification
		if(prefs.getBoolean("pref_notifyServiceFG", true)) {
			stopForeground(true);
		}
		
		// unregister broadcast receivers
		unregisterReceiver(bcastRcv);
		unregisterReceiver(killRcv);
		
		// stop getting location
		locationMgr.removeUpdates(locationListener);
		locationMgr.removeUpdates(coarseLocationListener);
		
		// Drops queued GetCallbackTask retries so no new request starts after destruction; tasks
		// already running still finish.
		timerHandler.removeCallbacksAndMessages(null);
		
		// reenable keyguard
		if (keyguardDisabled) {
			keyguardLock.reenableKeyguard();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		foreground("NavigateTo... running");
		// The system will not restart the service after killing it; bound clients keep it alive
		// through onBind.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients talk to the service only through this Messenger, whose InHandler runs on the
		// main thread.
		return mMessenger.getBinder();
	}

	private void foreground(String title) {
		// Uses the current preference value, so the notification title updates stop when the
		// preference is off; the builder is reused, so earlier settings carry over.
		if(prefs.getBoolean("pref_notifyServiceFG", true)) {
			Notification notify = notifyBuilder.setContentTitle(title).setSmallIcon(R.drawable.ic_launcher)
					.setContentIntent(pIntent).build();
			startForeground(1, notify);
		}
	}

	private void call_client(int fn, int arg1, int arg2, Bundle bun) {
		// Messages are silently dropped when no client is known or the client's process has gone
		// away.
		if (clientMessenger != null) {
			Message msg = Message.obtain(null, fn);
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			msg.setData(bun);
			try {
				clientMessenger.send(msg);
			} catch (RemoteException e) {
			}
		}
	}

	private void call_client(int fn, Bundle bun) {
		call_client(fn, 0, 0, bun);
	}

	/**
	 * timeout_base is in seconds and applies separately to connecting and to each read; an HTTP
	 * error status surfaces as an IOException from getInputStream, and the caller must close the
	 * returned stream.
	 */
	private InputStream downloadUrl(String urlstring, int timeout_base)
			throws IOException {
		if (urlstring == null) {
			return null;
		}
		ActivityLog.log("downloadUrl " + urlstring);
		URL url = new URL(urlstring);
		HttpURLConnection urlConnection = (HttpURLConnection) url
				.openConnection();
		urlConnection.setReadTimeout(timeout_base * 1000);
		urlConnection.setConnectTimeout(timeout_base * 1000);
		urlConnection.setRequestMethod("GET");
		urlConnection.setDoInput(true);
		urlConnection.connect();

		return urlConnection.getInputStream();
	}

	private InputStream downloadUrl(String urlstring) throws IOException {
		return downloadUrl(urlstring, 8);
	}

	/**
	 * A null value omits the parameter entirely; otherwise it is form-encoded, e.g. ("cmd", "go
	 * home") gives "&cmd=go+home".
	 */
	private String addParam(String param, String value) {
		String result;
		try {
			if (value == null) {
				result = "";
			} else {
				result = "&" + param + "=" + URLEncoder.encode(value, "utf-8");
			}
		} catch (UnsupportedEncodingException e) {
			result = "&" + param + "=";
		}

		return result;
	}

	private String cacheFilePath(String filename) {
		return getCacheDir() + File.separator + filename;
	}

	/**
	 * Zero-length files count as missing, so GetFileTask downloads them again even without
	 * overwrite.
	 */
	private boolean fileExists(File f) {
		return (f.exists() && f.length() > 0);
	}

	private void offerLocationUpdate() {
		// We should not send locationUpdates every second, so lets set up
		// some time limit for this.
		long current_time = System.currentTimeMillis();
		// Updates inside the window are dropped, not queued, so the client sees the latest fix
		// only when a later fix arrives after the window.
		if (current_time - loc_offer_timestamp > 5000L) {
			loc_offer_timestamp = current_time;

			Bundle bun = new Bundle();
			bun.putParcelable("gps", location);
			bun.putParcelable("net", coarseLocation);
			call_client(FN_OFFER_LOCATION_UPDATE, bun);
		}
	}

	private void wifiOff() {
		if (prefs.getBoolean("pref_wifiToggle", false)) {
			// Only switches wifi off if it is currently on, which is what lets onDestroy tell
			// whether to restore it.
			if (wifiMgr.isWifiEnabled()) {
				toggleWifi = true;
				wifiMgr.setWifiEnabled(false);
			}
		}
	}

	/**
	 * Fetches a short server reply and retries itself on timeout or I/O failure, carrying
	 * restartCount forward so both the timeout and the delay grow.
	 */
	public class GetCallbackTask extends AsyncTask<String, Void, String> {

		private String sourceURL;
		private int restartCount = 0;
		private boolean pure_nav;
		private Serializable selectedDest;

		// 4kB buffer for file stuff
		private static final int IO_BUFFER_SIZE = 4 * 1024;

		public GetCallbackTask(boolean pure, int cb_restart,
				Serializable selectedDest) {
			this.selectedDest = selectedDest;
			pure_nav = pure;
			restartCount = cb_restart;
		}

		@Override
		protected String doInBackground(String... params) {
			InputStream istream = null;
			byte[] buffer = new byte[IO_BUFFER_SIZE];

			try {
				sourceURL = params[0];

				String ofile = cacheFilePath("tempcb.tmp");
				File tfile = new File(ofile);
				tfile.createNewFile();
				// Timeout is 4 * 2^min(restartCount, 5) seconds: 4 s at first, 8 s on the first
				// retry, capping at 128 s from the fifth retry on.
				istream = downloadUrl(params[0],
						(int) (4 * (Math.round(Math.pow(2,
								Math.min(restartCount, 5))))));
				if (istream == null) {
					return null;
				}
				int l = 0, n;
				// Reads until the body ends or 4096 bytes have come, however many packets bring
				// them, decoded with the platform default charset. An empty body becomes "-2".
				while (l < buffer.length && (n = istream.read(buffer, l, buffer.length - l)) != -1)
					l += n;
				if (l > 0) {
					return new String(buffer, 0, l);
				} else {
					throw new IOException();
				}

			} catch (SocketTimeoutException tt) {
				return "-1";
			} catch (IOException io) {
				return "-2";
			} finally {
				// A return here runs only if close throws, and then replaces any value returned
				// above.
				try {
					if (istream != null) {
						istream.close();
					}
				} catch (SocketTimeoutException tt) {
					return "-1";
				} catch (IOException io) {
					return "-2";
				}
			}
		}

		@Override
		protected void onPostExecute(String newId) {
			// A null result means the URL was null; a real reply that happens to start with "-1"
			// or "-2" is also treated as a failure and retried.
			if (newId == null) {
				return;
			} else if (newId.startsWith("-1")) {
				// Timed out
				// Lets sleep few seconds and try again
				ActivityLog.log("SocketTimeout, restart_count: "
						+ Integer.toString(restartCount));
				// Timeouts retry after a fixed 4 s because the connection timeout itself grows;
				// there is no retry limit.
				timerHandler.postDelayed(new Runnable() {
					public void run() {
						new GetCallbackTask(pure_nav, restartCount + 1,
								selectedDest).execute(sourceURL);
					}
				}, 4000);
				return;
			} else if (newId.startsWith("-2")) {
				// IOException

				ActivityLog.log("IOException, " + newId + " restart_count: "
						+ Integer.toString(restartCount));
				// Delay is 4000 * 2^min(restartCount, 5) ms: 4 s, 8 s, 16 s, 32 s, 64 s, then 128
				// s for every later retry.
				timerHandler.postDelayed(
						new Runnable() {
							public void run() {
								new GetCallbackTask(pure_nav, restartCount + 1,
										selectedDest).execute(sourceURL);
							}
						},
						(int) (4000 * (Math.round(Math.pow(2,
								Math.min(restartCount, 5))))));
			} else if (newId.startsWith("-3")) {
				return;
			} else if (pure_nav) {
				return;
			} else {
				// OK, we got the parameters
				// set the proper message and send it back to UI
				// if we are not in PURE mode

				Bundle bun = new Bundle();
				bun.putString("newId", newId);
				// selectedDest is passed back unchanged so the client can match the reply to its
				// request.
				bun.putSerializable("selectedDest", selectedDest);
				call_client(FN_HTTP_CALLBACK, bun);
			}
		}
	}

	/**
	 * Downloads each URL to a .tmp file and renames it only when non-empty, so a failed or empty
	 * download never replaces an existing file under its final name.
	 */
	private class GetFileTask extends
			AsyncTask<ArrayList<String>, Void, Boolean> {
		private boolean mOverwrite;
		private int paramId;
		private boolean lastRequest;

		// 4k buffer for file stuff
		private static final int IO_BUFFER_SIZE = 4096;

		public GetFileTask(int paramId, boolean overwrite, boolean last) {
			this.paramId = paramId;
			this.mOverwrite = overwrite;
			this.lastRequest = last;
		}

		@Override
		protected Boolean doInBackground(ArrayList<String>... params) {
			InputStream istream = null;
			FileOutputStream ostream = null;
			byte[] buffer = new byte[IO_BUFFER_SIZE];

			// params[0] has url
			// params[1] has file names

			try {
				if (params[0].size() == 0) {
					return false;
				}

				Iterator<String> fniter = params[1].iterator();
				for (String sourceURL : params[0]) {
					String destFilename = fniter.next();
					File ofile = new File(destFilename);
					File tfile = new File(destFilename + ".tmp");
					// Existing non-empty files are skipped unless overwrite was requested.
					if (!fileExists(ofile) || mOverwrite) {
						tfile.createNewFile();
						istream = downloadUrl(sourceURL);
						// Happens only for a null URL entry and aborts the rest of the list.
						if (istream == null) {
							return false;
						}

						// loop through file
						ostream = new FileOutputStream(tfile);
						int l = 0;
						while ((l = istream.read(buffer)) != -1) {
							ostream.write(buffer, 0, l);
						}
						if (istream != null) {
							istream.close();
						}
						if (ostream != null) {
							ostream.close();
						}

						if (tfile.length() > 0) {
							tfile.renameTo(ofile);
						} else {
							tfile.delete();
						}

					}
				}
			} catch (SocketTimeoutException tt) {
				// A failure stops at that URL; files already renamed earlier in the loop stay in
				// place.
				return false;
			} catch (IOException io) {
				return false;
			} finally {
				try {
					if (istream != null) {
						istream.close();
					}
					if (ostream != null) {
						ostream.close();
					}
				} catch (SocketTimeoutException tt) {
					return false;
				} catch (IOException io) {
					return false;
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// if there are no more GetFileTasks running we should try to
			// turn off wifi
			if(lastRequest) {
				// Runs whether or not the downloads succeeded.
				wifiOff();
			}
			
			// if everything is OK, send gotdata = true to client
			// otherwise it's false
			ActivityLog.log("onPostExecute" + success.toString());
			// Echoes paramId in arg1 so the client knows which request finished; arg2 is 1 for
			// success and 0 for failure.
			call_client(FN_HTTP_GETFILE, paramId, success ? 1 : 0, null);
		}

	}

	/**
	 * Sends a command to the server; the response body is ignored, so success means only that the
	 * connection opened and returned a stream.
	 */
	public class GetRequestTask extends AsyncTask<Void, Void, Boolean> {
		private String sourceURL;
		private boolean notify;

		public GetRequestTask(boolean nf, String cmd, String param1) {
			notify = nf;

			try {
				sourceURL = getString(R.string.url_command) + "?uid="
						+ URLEncoder.encode(gAccount, "utf-8");
				sourceURL += addParam("cmd", cmd);
				sourceURL += addParam("param1", param1);
			} catch (UnsupportedEncodingException e) {
				// A null URL makes downloadUrl return null, so doInBackground reports failure.
				sourceURL = null;
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			InputStream istream = null;

			try {
				istream = downloadUrl(sourceURL);

				if (istream == null) {
					return false;
				}
			} catch (SocketTimeoutException tt) {
				return false;
			} catch (IOException io) {
				return false;
			} finally {
				try {
					if (istream != null) {
						istream.close();
					}
				} catch (SocketTimeoutException tt) {
					return false;
				} catch (IOException io) {
					return false;
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean status) {
			if (notify) {
				// arg1 carries 1 for success and 0 for failure.
				call_client(FN_HTTP_GENERIC, status ? 1 : 0, 0, null);
			}
		}
	}

	/**
	 * Handler of incoming messages from clients.
	 */
	public static class InHandler extends Handler {

		private MainService service;

		/**
		 * Holds a strong reference to the service so it can reach its fields and start its inner
		 * tasks.
		 */
		public InHandler(MainService service) {
			this.service = service;
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle rdata = new Bundle();
			Bundle sdata = msg.getData();

			boolean do_reply = false;
			int arg1 = 0;
			int arg2 = 0;

			ActivityLog.log("Service handle call fn:" + Integer.toString(msg.what));
			// Every message replaces the client, even with a null replyTo, so replies go to the
			// last sender or nowhere.
			service.clientMessenger = msg.replyTo;

			switch (msg.what) {
			case FN_HTTP_GENERIC:
				if (sdata != null) {
					// arg1 nonzero asks for an FN_HTTP_GENERIC reply when the request finishes.
					service.new GetRequestTask(msg.arg1 != 0,
							sdata.getString("cmd"), sdata.getString("param1"))
							.execute();
				}
				break;
			case FN_HTTP_CALLBACK:
				if (sdata != null) {
					// arg1 nonzero selects pure mode; the retry count starts at 0.
					service.new GetCallbackTask(msg.arg1 != 0,
							0, sdata.getSerializable("selectedDest")).execute(sdata.getString("url"));
				}
				break;
			case FN_HTTP_GETFILE:
				if (sdata != null) {
					// arg1 is the request id echoed in the reply and arg2 nonzero means overwrite;
					// this replaces any earlier currentTask reference.
					service.currentTask = service.new GetFileTask(msg.arg1,
							msg.arg2 != 0,
							sdata.getBoolean("lastRequest")).execute(
							sdata.getStringArrayList("urls"),
							sdata.getStringArrayList("files"));
				}
				break;
			case FN_CANCEL_GETFILE:
				if (service.currentTask != null) {
					// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no
					// FN_HTTP_GETFILE reply is sent and wifiOff is not run.
					service.currentTask.cancel(true);
				}
				break;
			// Unknown codes, including the ones the service only sends, go to the default Handler
			// and skip the reply step.
			default:
				super.handleMessage(msg);
				return;
			}
			if (do_reply) {
				service.call_client(msg.what, arg1, arg2, rdata);
			}
		}
	}
}
