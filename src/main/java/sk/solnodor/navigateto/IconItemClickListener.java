/*
 * Handles a tap in the icon picker by giving the chosen icon name to the edit fragment, signalling
 * a change and closing the picker.
 */
package sk.solnodor.navigateto;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

class IconItemClickListener implements AdapterView.OnItemClickListener {
    final MainActivity.IconPickerFragment fragment;
    IconItemClickListener(MainActivity.IconPickerFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
        // Each adapter row is a map whose icon key holds the icon name.
        String selectedFavIcon = ((HashMap <String, String>)parent.getItemAtPosition(position)).get("icon");
        FragmentManager mgr = fragment.getActivity().getSupportFragmentManager();
        MainActivity.EditFragment f = (MainActivity.EditFragment) mgr.findFragmentByTag("edit");
        if (f!=null) {
            f.setIcon(selectedFavIcon);
        }
        MainActivity.changeWatcher.onTextChanged(null, 0, 0, 0);
        // The inclusive pop also removes the transaction named state_icons, returning to the
        // screen beneath the picker.
        mgr.popBackStack("state_icons", FragmentManager.POP_BACK_STACK_INCLUSIVE);

    }
}
