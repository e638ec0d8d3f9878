/*
 * Handles a view click in one of three ways chosen by actionType: closing an InfoActivity, adding
 * a basic-style book through a LibraryController, or passing the clicked view to an
 * AboutFragment's openLink. target must match the branch's cast type.
 */
package app.ui2;

import android.view.View;

import com.renreria.bamboopapertab.InfoActivity;
import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.controller.LibraryController;

import app.ui.AboutFragment;

public final class MultiActionClickListener implements View.OnClickListener {
    public final int actionType;
    public final Object target;

    public MultiActionClickListener(Object obj, int i) {
        this.actionType = i;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        switch (this.actionType) {
            case 0:
                InfoActivity infoActivity = (InfoActivity) this.target;
                int i = InfoActivity.DEFAULT_TAB_INDEX;
                infoActivity.finish();
                return;
            case 1:
                ((LibraryController) this.target).addBookOfType(R.id.style_basic);
                return;
            default:
                ((AboutFragment) this.target).openLink(view);
                return;
        }
    }
}
