/*
 * Reacts to dock-state broadcasts by logging the state. Unless the pref_docklaunch setting is off
 * (it defaults to on) or the broadcast is the initial sticky one, a car dock launches MainActivity
 * and an undock sends the app's internal INTERCOM broadcast.
 */
package sk.solnodor.navigateto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DockReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        
        int state = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
        ActivityLog.log("ACTION_DOCK_EVENT "+Integer.toString(state));
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (!settings.getBoolean("pref_docklaunch", true)) {
            ActivityLog.log("Dock launching is disabled in settings");
            return;
        }
        // A sticky dock broadcast replayed at registration reports an earlier state rather than a
        // fresh dock event, so acting on it would relaunch the activity.
        if (isInitialStickyBroadcast()) {
            ActivityLog.log("ignored initial sticky broadcast");
            return;
        }
        if (state == Intent.EXTRA_DOCK_STATE_CAR) {
            //start mainactivity
            Intent launch = new Intent(context, MainActivity.class);
            // Needed because the receiver's context is not an Activity.
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launch.putExtra("sk.solnodor.navigateto.EXTRA_ACTION", state);
            context.startActivity(launch);
        } else
        if (state == Intent.EXTRA_DOCK_STATE_UNDOCKED) {
            Intent intercom = new Intent("sk.solnodor.navigateto.INTERCOM");
            intercom.putExtra("sk.solnodor.navigateto.EXTRA_ACTION", Intent.EXTRA_DOCK_STATE_UNDOCKED);
            context.sendBroadcast(intercom);
            
        }
    }
}
