/*
 * Saves the sync preferences when this switch changes, then sends a local broadcast announcing
 * that sync status changed. The preferences pair is rebuilt from two values: the switch state
 * passed in goes in the second slot, and switchView's current state goes in the first.
 */
package app.ui2;

import android.content.Intent;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.renreria.bamboopapertab.InkSpaceSettingsActivity;

import app.broadcast.LocalBroadcasts;
import app.state.SyncPreferences;

public final class SyncSwitchAltListener implements CompoundButton.OnCheckedChangeListener {
    public final InkSpaceSettingsActivity activity;
    public final SwitchCompat switchView;

    public SyncSwitchAltListener(InkSpaceSettingsActivity inkSpaceSettingsActivity, SwitchCompat switchCompat) {
        this.activity = inkSpaceSettingsActivity;
        this.switchView = switchCompat;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        InkSpaceSettingsActivity inkSpaceSettingsActivity = this.activity;
        CompoundButton compoundButton2 = this.switchView;
        int i = InkSpaceSettingsActivity.DEFAULT_STATE;
        inkSpaceSettingsActivity.getClass();
        // The new state z goes in the second SyncPreferences field and switchView's state in the
        // first, the reverse of SyncSwitchListener.
        inkSpaceSettingsActivity.syncManager.updateSyncPreferences(new SyncPreferences(compoundButton2.isChecked(), z));
        // The broadcast goes out after the preferences are updated, so receivers read the new
        // values.
        LocalBroadcasts.getInstance(inkSpaceSettingsActivity).sendBroadcast(new Intent("com.renreria.bamboopapertab.sync.status.changed"));
    }
}
