/*
 * Bundles two deferred jobs into one Runnable whose kind picks the job and whose target and two
 * arguments are cast per kind. Kind 0 saves the page shown in the current store tab, switches the
 * outer pager to the tab whose type string matches, then moves that tab's inner pager to the given
 * item without animation. Any other kind adjusts a drawing surface's translation when the screen
 * orientation changes from the first configuration to the second.
 */
package app.ui2;

import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renreria.bamboopapertab.StoreActivity;
import com.renreria.bamboopapertab.StoreActivity.NavigationReceiver;
import com.renreria.bamboopapertab.controller.CreationModeController;
import com.renreria.bamboopapertab.view.BookEditView;

import app.drawing.StrokeRenderer2.Orientation;
import listeners.ScreenConfiguration;

public final class DeferredTaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object firstArg;
    public final Object secondArg;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:

                NavigationReceiver receiver = (NavigationReceiver) target;
                String storeTabId = (String) firstArg;
                Object index = (Object) secondArg;
                int tabIndex = receiver.storeActivity.viewPager.getCurrentItem();
                // Each tab's inner ViewPager is found by the tab's tag, and its current page is
                // saved per tab index in pagePositions before the outer pager moves away.
                int pageIndex = ((ViewPager) receiver.storeActivity.viewPager.findViewWithTag(receiver.storeActivity.tabs.get(tabIndex).tag)).getCurrentItem();
                receiver.storeActivity.pagePositions.put(tabIndex, pageIndex);
                // Linear search of TAB_TYPES; if no entry equals storeTabId the outer pager stays
                // where it is, while the inner-pager lookup below still uses storeTabId as a tag.
                int i = 0;
                while (true) {
                    String[] strArr = StoreActivity.TAB_TYPES;
                    if (i >= strArr.length) {
                        break;
                    } else if (strArr[i].equals(storeTabId)) {
                        receiver.storeActivity.viewPager.setCurrentItem(i);
                        break;
                    } else {
                        i++;
                    }
                }

                ViewPager viewPager = (ViewPager) receiver.storeActivity.viewPager.findViewWithTag(storeTabId);
                PagerAdapter adapter2 = viewPager.getAdapter();
                // The adapter maps the given item object to a page index, and passing false to
                // setCurrentItem jumps there without a scroll animation.
                int index2 = adapter2.getItemPosition(index);
                viewPager.setCurrentItem(index2, false);
                return;
            default:
                final CreationModeController controller = (CreationModeController) this.target;
                ScreenConfiguration currentScreenCfg = (ScreenConfiguration) this.firstArg;
                ScreenConfiguration newScreenCfg = (ScreenConfiguration) this.secondArg;

                final BookEditView bookEditView = controller.bookEditView;
                Orientation currentOrientation = Orientation.REVERSE_LANDSCAPE;
                Orientation currentOrientation2 = Orientation.REVERSE_PORTRAIT;
                Orientation currentOrientation3 = Orientation.LANDSCAPE;
                Orientation currentOrientation4 = currentScreenCfg.orientation;
                Orientation newOrientation = newScreenCfg.orientation;

                View drawingSurface = bookEditView.getDrawingSurface();
                float xTranslation = drawingSurface.getTranslationX();
                float yTranslation = drawingSurface.getTranslationY();
                Orientation currentOrientationCopy1 = currentOrientation4;
                Orientation orientationCopy2 = Orientation.PORTRAIT;
                // Carry the surface translation over to the new orientation, depending on the direction of the rotation.
                if (currentOrientationCopy1 == orientationCopy2 && newOrientation == currentOrientation3 || currentOrientationCopy1 == currentOrientation3 && newOrientation == currentOrientation2 || currentOrientationCopy1 == currentOrientation2 && newOrientation == currentOrientation || currentOrientationCopy1 == currentOrientation && newOrientation == orientationCopy2) {
                    // First branch: one step forward in the cycle PORTRAIT, LANDSCAPE,
                    // REVERSE_PORTRAIT, REVERSE_LANDSCAPE, PORTRAIT; the old Y offset becomes X,
                    // and Y is mirrored against the scaled overflow. With height 1000, scaleX 2,
                    // translationX -300 and translationY -200, x becomes -200 and y becomes -1000
                    // * (2 - 1) + 300 = -700.
                    xTranslation = drawingSurface.getTranslationY();
                    yTranslation = ((-newScreenCfg.height) * (drawingSurface.getScaleX() - 1.0f)) - drawingSurface.getTranslationX();
                } else if (currentOrientationCopy1 == orientationCopy2 && newOrientation == currentOrientation || currentOrientationCopy1 == currentOrientation3 && newOrientation == orientationCopy2 || currentOrientationCopy1 == currentOrientation2 && newOrientation == currentOrientation3 || currentOrientationCopy1 == currentOrientation && newOrientation == currentOrientation2) {
                    // Second branch: one step backward in that cycle, such as LANDSCAPE to
                    // PORTRAIT; the axes swap the other way, with X mirrored against the new width
                    // times the scaled overflow.
                    xTranslation = ((-newScreenCfg.width) * (drawingSurface.getScaleY() - 1.0f)) - drawingSurface.getTranslationY();
                    yTranslation = drawingSurface.getTranslationX();
                } else if (currentOrientationCopy1 == orientationCopy2 && newOrientation == currentOrientation2 || currentOrientationCopy1 == currentOrientation3 && newOrientation == currentOrientation || currentOrientationCopy1 == currentOrientation2 && newOrientation == orientationCopy2 || currentOrientationCopy1 == currentOrientation && newOrientation == currentOrientation3) {
                    // Third branch: two steps apart in that cycle, such as PORTRAIT and
                    // REVERSE_PORTRAIT; both axes are mirrored in place without swapping.
                    xTranslation = ((-newScreenCfg.width) * (drawingSurface.getScaleX() - 1.0f)) - drawingSurface.getTranslationX();
                    yTranslation = ((-newScreenCfg.height) * (drawingSurface.getScaleY() - 1.0f)) - drawingSurface.getTranslationY();
                }

                // If the orientation is unchanged or no branch matched, the translation read above
                // is written back as it was.
                drawingSurface.setTranslationX(xTranslation);
                drawingSurface.setTranslationY(yTranslation);

                return;
        }
    }

    public DeferredTaskRunnable(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.target = obj;
        this.firstArg = obj2;
        this.secondArg = obj3;
    }
}
