/*
 * Library screen container that wires up its child views once inflation finishes and drives their
 * enabling, selection, tooltips and fade animations. The layout decides which branches run: a
 * drawer_layout makes hasNavigationDrawer true and changes how selectControl and
 * setControlsEnabled behave, and the floating add menu is optional. Each constructor builds one
 * ProgressLabelUpdater dialog that showDialog fills in and shows and dismissDialog closes.
 * animateOut disables the view and fades out the toolbar, the floating menu and the unselected
 * books. animateIn fades them back in and can re-enable the view when its toolbar fade ends.
 */
package com.renreria.bamboopapertab.view;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.renreria.bamboopapertab.R;

import app.device.DeviceUtils;
import app.device.ResourceUtils;

import app.preview.BookItemAnimatorFactory;
import app.preview.ConsumingTouchListener;
import app.preview.LibraryHideAnimatorListener;
import app.preview.LibraryTouchListener;
import app.preview.AnimationEndCallback;

import app.ui2.DeferredTask;

import app.style.preview.DrawerListAdapter;

import app.adapter.ObservableListAdapter;

import app.ink.Notebook;

import animation.easing.ViewPropertyAnimatorListener;

import tooltip.TooltipUtils;

import dialog.ProgressLabelUpdater;

public class LibraryView extends FrameLayout {

    public ViewGroup toolbar;

    public View infoButton;

    public View addBookButton;

    public View preferencesButton;

    public View exportButton;

    public View deleteButton;

    public View storeButton;

    public CloudStatefulButton cloudButton;

    public View overflowButton;

    public FloatingActionsMenu floatActionMenu;

    /**
     * The four buttons whose selected state selectControl sets. The array is filled only at the
     * end of onFinishInflate, so selectControl relies on inflation having finished.
     */
    public View[] controlButtons;

    public ExtendedListView bookList;

    public DrawerLayout navigationDrawer;

    public ListView drawerList;

    public ProgressDialog progressIndicator;

    /**
     * One dialog, created in the constructor and reused by every showDialog call. A title or
     * button set by an earlier call stays in place unless a later call overwrites it. For example,
     * passing -1 as the title id keeps the previous title.
     */
    public ProgressLabelUpdater alertDialog;

    /**
     * True when the inflated layout contains a drawer_layout. Such layouts skip selectControl and
     * enable the toolbar and floating menu as wholes.
     */
    public boolean hasNavigationDrawer;

    public HorizontalScrollView scrollView;

    public LibraryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The dialog is built here rather than in onFinishInflate, so it exists before any child
        // view is looked up.
        initDialog();
    }

    public LibraryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDialog();
    }

    public final void dismissDialog() {
        alertDialog.dismiss();
    }

    public View getAddBookButton() {
        return addBookButton;
    }

    public ListView getDrawerList() {
        return drawerList;
    }

    public AdapterView getBookList() {
        return bookList;
    }

    public CloudStatefulButton getCloudButton() {
        return cloudButton;
    }

    public View getDeleteButton() {
        return deleteButton;
    }

    public View getExportButton() {
        return exportButton;
    }

    public FloatingActionsMenu getFloatActionMenu() {
        return floatActionMenu;
    }

    public DrawerLayout getNavigationDrawer() {
        return navigationDrawer;
    }

    public View getOverflowButton() {
        return overflowButton;
    }

    public View getPreferencesButton() {
        return preferencesButton;
    }

    /**
     * Built on the first call and returned unchanged on later calls. It has a transparent window
     * background, the small progress style, and cannot be cancelled by the user.
     */
    public ProgressDialog getProgressIndicator() {
        if (progressIndicator == null) {
            progressIndicator = new ProgressDialog(getContext(), R.style.LibraryProgressIndicator);
            final Window progressWindow = progressIndicator.getWindow();
            final Drawable draw = new ColorDrawable(Color.TRANSPARENT);
            progressWindow.setBackgroundDrawable(draw);
            progressIndicator.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            progressIndicator.setCancelable(false);
        }
        return progressIndicator;
    }

    public Object getSelectedItem() {
        return bookList.getSelectedItem();
    }

    /**
     * Falls back to the first visible row when nothing is selected. For example, with no selection
     * and rows 4 onward on screen, the result is 4.
     */
    public int getSelectedItemPosition() {
        final int selection = bookList.getSelectedItemPosition();
        if (selection != AdapterView.INVALID_POSITION) {
            return selection;
        }
        else {
            return bookList.getFirstVisiblePosition();
        }
    }

    public Toolbar getToolbar() {
        return (Toolbar) toolbar;
    }

    /**
     * Marks as selected only the control whose id matches the given button and clears all the
     * others. A null button leaves selectedId at -1, which matches no control found by id, so all
     * four are cleared. Layouts with a navigation drawer leave the controls untouched.
     */
    public final void selectControl(View button) {

        if (hasNavigationDrawer) {
            return;
        }

        int selectedId = -1;
        if (button != null) {
            selectedId = button.getId();
        }

        for (View control : controlButtons) {
            control.setSelected(control.getId() == selectedId);
        }
    }

    /**
     * Child views can be looked up only after inflation, so all lookups and wiring happen here.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final void onFinishInflate() {

        super.onFinishInflate();

        toolbar = (ViewGroup) findViewById(R.id.library_toolbar);
        infoButton = findViewById(R.id.library_toolbar_btn_info);
        addBookButton = findViewById(R.id.library_toolbar_btn_add);
        preferencesButton = findViewById(R.id.library_toolbar_btn_preferences);
        exportButton = findViewById(R.id.library_toolbar_btn_export);
        deleteButton = findViewById(R.id.library_toolbar_btn_delete);
        storeButton = findViewById(R.id.library_toolbar_btn_store);
        cloudButton = (CloudStatefulButton) findViewById(R.id.library_toolbar_btn_inkspace);
        overflowButton = findViewById(R.id.toolbar_overflow_button);

        floatActionMenu = (FloatingActionsMenu) findViewById(R.id.fa_add_new_book_menu);
        scrollView = (HorizontalScrollView) findViewById(R.id.fa_add_new_book_scrollview);
        // Only layouts with the floating add menu get the scroll view wiring. The DeferredTask is
        // posted, so it runs later on the UI thread instead of during inflation.
        if (floatActionMenu != null) {
            floatActionMenu.setScrollView(scrollView);
            DeferredTask scrollTask = new DeferredTask(this, 3);
            scrollView.post(scrollTask);
            scrollView.setOnTouchListener(new LibraryTouchListener(this));
        }

        bookList = (ExtendedListView) findViewById(R.id.libraray_book_list);
        // Both fractions come from resources and configure how the list's animator factory shrinks
        // and dims the books that are not selected.
        float vDimLevel = ResourceUtils.readFloatResource(getResources(), R.fraction.library_view_cover_unselected_book_dim_level);
        float vUnselectedScaleFactor = ResourceUtils.readFloatResource(getResources(), R.fraction.library_view_cover_unselected_book_scale_factor);
        bookList.setSelectionAnimatorProvider(new BookItemAnimatorFactory(vUnselectedScaleFactor, vDimLevel));

        navigationDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.drawer_list);
        hasNavigationDrawer = navigationDrawer != null;
        // The drawer list starts in single-choice mode with its first row checked.
        if (hasNavigationDrawer) {
            drawerList.setAdapter(new DrawerListAdapter(getContext()));
            drawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            drawerList.setItemChecked(0, true);

            /* Ensure that no touches pass through the drawer image to views below */
            View imageView = navigationDrawer.findViewById(R.id.drawer_list_image);
            imageView.setOnTouchListener(new ConsumingTouchListener());
        }

        TooltipUtils.setTooltip(infoButton, R.string.tooltip_library_about);
        TooltipUtils.setTooltip(cloudButton, R.string.tooltip_library_inkspace);
        TooltipUtils.setTooltip(preferencesButton, R.string.tooltip_library_book_preferences);
        TooltipUtils.setTooltip(storeButton, R.string.tooltip_library_store);

        String shortCut = getResources().getString(R.string.shortcut_add);
        TooltipUtils.setTooltip(addBookButton, R.string.tooltip_library_add_book, shortCut);

        // The delete shortcut label depends on whether the device reports the PC feature.
        // setDeleteTooltip makes the same choice.
        shortCut = DeviceUtils.hasPcFeature(getContext()) ? getResources().getString(R.string.shortcut_delete_chromeos) : getResources().getString(R.string.shortcut_delete);
        TooltipUtils.setTooltip(deleteButton, R.string.tooltip_library_delete_book, shortCut);

        shortCut = getResources().getString(R.string.shortcut_share);
        TooltipUtils.setTooltip(exportButton, R.string.tooltip_library_export_book, shortCut);

        if (floatActionMenu != null) {
            shortCut = getResources().getString(R.string.shortcut_add);
            TooltipUtils.setTooltip(floatActionMenu.getAddButton(), R.string.tooltip_library_add_book, shortCut);
        }
        // The info, store and cloud buttons are left out, so selectControl never changes their
        // selected state.
        controlButtons = new View[] {preferencesButton, exportButton, deleteButton, addBookButton};
    }

    /**
     * Animates only the list's child views that currently exist, skipping the selected one. Rows
     * that have not been created yet are not touched. vFadeOut picks a target alpha of 0,
     * otherwise 1.
     */
    public final void fadeBookItems(long vDuration, boolean vFadeOut) {
        View selected = bookList.getSelectedView();
        int vItemCount = bookList.getChildCount();
        for (int i = 0; i < vItemCount; ++i) {
            View child = bookList.getChildAt(i);
            if (selected != child) {
                child.animate().setDuration(vDuration).alpha(vFadeOut ? 0 : 1);
            }
        }
    }

    /**
     * The book list fades in through an animator inflated from resources. When present, the
     * floating menu fades to alpha 1, and when that fade ends the menu, the cloud button and the
     * overflow button are made visible.
     */
    public final void fadeInControls(int duration) {
        Animator fadeIn = AnimatorInflater.loadAnimator(getContext(), R.animator.preferences_fade_in_anim);
        fadeIn.setTarget(bookList);
        fadeIn.start();

        if (floatActionMenu != null) {
            ViewPropertyAnimator propertyAnimator = floatActionMenu.animate();
            propertyAnimator.setListener(new ViewPropertyAnimatorListener(propertyAnimator) {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    floatActionMenu.setVisibility(View.VISIBLE);
                    cloudButton.setVisibility(VISIBLE);
                    overflowButton.setVisibility(VISIBLE);
                }
            }).setDuration(duration).alpha(1);
        }
    }

    /**
     * Sets up the shared dialog so it cannot be cancelled and does not close on outside touches.
     * Like the message in showDialog, the indeterminate flag goes to the progress bar when that
     * view exists and otherwise to the dialog's field.
     */
    public final void initDialog() {
        alertDialog = new ProgressLabelUpdater(getContext());
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        if (alertDialog.progressBar != null) {
            alertDialog.progressBar.setIndeterminate(false);
        } else {
            alertDialog.indeterminate = false;
        }
        // reset a field of the dialog's underlying alert controller
        alertDialog.setView(null);
    }

    /**
     * Layouts with a toolbar and no drawer have each toolbar button enabled or disabled one by
     * one, together with its focusability, so disabled buttons also leave keyboard focus
     * traversal. The store button is optional. All other layouts toggle the toolbar and the
     * floating menu as wholes.
     */
    public void setControlsEnabled(final boolean enabled) {
        super.setEnabled(enabled);

        final boolean isNormalLibrary = toolbar != null && navigationDrawer == null;

        if (isNormalLibrary) {
            infoButton.setEnabled(enabled);
            infoButton.setFocusable(enabled);

            addBookButton.setEnabled(enabled);
            addBookButton.setFocusable(enabled);

            preferencesButton.setEnabled(enabled);
            preferencesButton.setFocusable(enabled);

            exportButton.setEnabled(enabled);
            exportButton.setFocusable(enabled);

            deleteButton.setEnabled(enabled);
            deleteButton.setFocusable(enabled);

            if (storeButton != null) {
                storeButton.setEnabled(enabled);
                storeButton.setFocusable(enabled);
            }

            cloudButton.setEnabled(enabled);
            cloudButton.setFocusable(enabled);
        } else {
            toolbar.setEnabled(enabled);
            toolbar.setFocusable(enabled);

            floatActionMenu.setEnabled(enabled);
            floatActionMenu.setFocusable(enabled);
        }
    }

    public void setDataChangeAnimationListener(final ExtendedListView.DataChangeAnimationListener listener) {
        bookList.setDataChangeAnimationListener(listener);
    }

    public void setDeleteTooltip(int resID) {
        String shortCut = DeviceUtils.hasPcFeature(getContext()) ? getResources().getString(R.string.shortcut_delete_chromeos) : getResources().getString(R.string.shortcut_delete);
        TooltipUtils.setTooltip(deleteButton, resID, shortCut);
    }

    /**
     * Also passes the state on to the controls and the book list. animateOut calls this with false
     * before fading out, and animateIn's end listener calls it with true.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setControlsEnabled(enabled);
        bookList.setEnabled(enabled);
    }

    public void setFloatingActionsMenuAdapter(Adapter vAdapter) {
        if (floatActionMenu != null) {
            floatActionMenu.setAdapter(vAdapter);
        }
    }

    public void setListAdapter(ObservableListAdapter<Notebook> adapter) {
        ((AdapterView) bookList).setAdapter((Adapter) adapter);
    }

    public void setOnItemClickListener(ListView.OnItemClickListener listener) {
        bookList.setOnItemClickListener(listener);
    }

    /**
     * Smartphone configurations ignore the listener, so long-pressing a book does nothing there.
     */
    public void setOnItemLongClickListener(ListView.OnItemLongClickListener listener) {
        if(!getResources().getBoolean(R.bool.is_smartphone)) {
            bookList.setOnItemLongClickListener(listener);
        }
    }

    public void setSelectedBook(int position) {
        bookList.setSelection(position);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
        bookList.setOnItemSelectedListener(onItemSelectedListener);
    }

    public void setStoreButtonVisible(boolean visible) {
        if (storeButton != null) {
            // GONE instead of INVISIBLE, so a hidden store button takes up no toolbar space.
            storeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * vFileName is the format argument for both the title and the message strings. A vTitleId of
     * -1 skips setting the title. On larger devices, vListener is attached to a Cancel negative
     * button. On smartphones no button is added; instead, the show listener installs a cancel
     * listener that reports a cancel to vListener as BUTTON_NEGATIVE, so the same listener code
     * handles both layouts.
     */
    public final void showDialog(final int vLayoutId, DialogInterface.OnClickListener vListener, int vTitleId, int vMessageId, final String vFileName) {
        if (vTitleId != -1) {
            final String vTitle = getResources().getString(vTitleId, vFileName);
            alertDialog.setTitle(vTitle);
        }

        final String vText = getResources().getString(vMessageId, vFileName);
        if (alertDialog.progressBar != null) {
            alertDialog.messageView.setText(vText);
        } else {
            alertDialog.message = vText;
        }
        alertDialog.setLayoutId(vLayoutId);

        final Resources resources = getResources();
        final boolean isSmartPhone = resources.getBoolean(R.bool.is_smartphone);
        if (!isSmartPhone) {
            final androidx.appcompat.app.AlertDialog dialog = alertDialog;
            final String vCancel = getResources().getString(R.string.alert_dialog_cancel);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, vCancel, vListener);
        } else {
            alertDialog.setOnShowListener(new DialogShowListener(this, vListener));
        }
        alertDialog.show();
    }

    /**
     * Fades the book items, the toolbar and, when present, the floating menu back to full opacity
     * over duration milliseconds. Only when updatePreviewDescription is true does the toolbar
     * fade's end make the toolbar and menu visible and call setEnabled(true). Otherwise, a view
     * disabled by animateOut stays disabled.
     */
    public final void animateIn(int duration, boolean updatePreviewDescription) {
        fadeBookItems(duration, false);
        final ViewPropertyAnimator propertyAnimator = toolbar.animate();
        if (updatePreviewDescription) {
            propertyAnimator.setListener(new ViewPropertyAnimatorListener(propertyAnimator) {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (toolbar != null) {
                        toolbar.setVisibility(View.VISIBLE);
                    }
                    if (floatActionMenu != null) {
                        floatActionMenu.setVisibility(View.VISIBLE);
                    }
                    setEnabled(true);
                }
            });
        }
        propertyAnimator.setDuration(duration).alpha(1);

        if (floatActionMenu != null) {
            ViewPropertyAnimator navAnimator = floatActionMenu.animate();
            navAnimator.setDuration(duration).alpha(1);
        }
    }

    /**
     * Disables the view first so no input arrives while the controls fade out. The toolbar fade
     * reports to vListener. The floating menu gets a LibraryHideAnimatorListener with vCallback
     * only when vListener is null and the menu exists. In every other case vCallback runs at once,
     * before the fades finish.
     */
    public final void animateOut(final AnimatorListenerAdapter vListener, final int vAnimationDuration,
            final AnimationEndCallback vCallback) {

        this.setEnabled(false);
        fadeBookItems(vAnimationDuration, true);
        final ViewPropertyAnimator propertyAnimator = toolbar.animate();
        propertyAnimator.setListener(new ViewPropertyAnimatorListener(propertyAnimator, vListener));
        propertyAnimator.setDuration(vAnimationDuration).alpha(0);

        if (vListener == null && floatActionMenu != null) {
            ViewPropertyAnimator navAnimator = floatActionMenu.animate();
            navAnimator.setListener(new LibraryHideAnimatorListener(this, propertyAnimator, vCallback))
                    .setDuration(vAnimationDuration).alpha(0);
        } else {
            if (vCallback != null) {
                vCallback.onEnd();
            }
        }
    }
}
