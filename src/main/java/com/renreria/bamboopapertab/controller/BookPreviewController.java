/*
 * Drives the book properties preview: it sizes the cover and title layout from the display, fills
 * a StylePreviewPanel with the book's title, page count and touch handlers, and writes edits back
 * to storage. The constructor loads the book, its style and a TitleChangeHandler only for a
 * positive id, then computes the preview sizes and margins from resources. Title editing is
 * tracked by the editing flag together with the panel's spanCount, where 10 marks an active edit;
 * onFocusChange sets both, touchListener clears them, and onSaveState resets spanCount before the
 * superclass saves. commitTitle and TitleChangeHandler each make the title unique through
 * DuplicateNames and save asynchronously, reporting change flags to the listener.
 */
package com.renreria.bamboopapertab.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.res.ResourcesCompat;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.view.BookTitleView;

import app.torvelia.TorveLia;
import app.torvelia.StyleManager;
import app.device.DuplicateNames;
import app.device.ResourceUtils;
import app.ink.Notebook;
import app.listeners.ControllerClickListener;
import app.listeners.ControllerTouchListener;
import app.listeners.StylePreviewPresenter;
import observable.FlagUtils;
import app.preview.StylePreviewPanel;
import app.preview.TitleFocusRunnable;
import app.storage.DataPersistence;
import app.storage.ResultCallback;

/**
 * Controller for StylePreviewPanel
 */
public final class BookPreviewController extends StylePreviewPresenter implements View.OnFocusChangeListener {

    /**
     * Marker type with no methods; commitTitle and TitleChangeHandler cast it to
     * LibraryController.PreviewCallback before reporting a change, so any listener stored here
     * must also be of that type.
     */
    public interface PreviewListener {
    }

    public DataPersistence persistenceManager;
    /**
     * Title kept across focus changes and restored state; while it is null, onBookUpdated shows
     * the stored book title instead.
     */
    public String title;
    public PreviewListener listener;
    /**
     * Loaded with its pages in the constructor and again in onRestoreState; it stays null when the
     * constructor gets an id of 0 or below.
     */
    public Notebook book;
    public boolean initialized = true;
    /**
     * True while the title is being edited: set on focus gain or when a panel is bound with
     * spanCount 10, and cleared by touchListener on a touch release.
     */
    public boolean editing = false;

    /**
     * Created only together with book in the constructor, and attached to the title view each time
     * it gains focus.
     */
    public TitleChangeHandler titleHandler;

    /**
     * The context must return a DataPersistence for the service name dataPersistenceManager. All
     * layout sizes are computed once here from the display size.
     */
    @SuppressLint("WrongConstant")
    public BookPreviewController(Context context, long bookId, LibraryController.PreviewCallback listener) {
        super(context);

        this.listener = listener;
        this.persistenceManager = (DataPersistence) context.getSystemService("dataPersistenceManager");

        if (bookId > 0) {

            // Only a positive id loads a book, its style and the title handler; with 0 or below
            // these fields stay unset.
            book = persistenceManager.getBookWithPages(bookId);

            TorveLia style = StyleManager.getInstance(this.context).getStyle(book.bookId, true);
            // The book's width and height fields supply the cover and paper indexes for the
            // preview, and commitTitle writes the indexes back to the same fields.
            int cover = book.width;
            int paper = book.height;

            styleModel = style;
            coverIndex = cover;
            paperIndex = paper;

            titleHandler = new TitleChangeHandler(this.context, book, listener);
        }

        Resources res = this.context.getResources();
        float coverCornerRadius = res.getDimension(R.dimen.cover_corner_radius);
        float density = res.getDisplayMetrics().density;

        Point displaySize = new Point();
        ResourceUtils.updateDisplaySize(this.context, displaySize, true);

        float coverFraction = res.getFraction(R.fraction.style_preview_book, 1, 1);

        // Adding 0.5 before the int cast rounds to the nearest pixel: a display 1201 pixels wide
        // with a fraction of 0.5 gives 600.5, plus 0.5 is 601.
        coverWidth = (int) (0.5f + displaySize.x * coverFraction);
        coverHeight= (int) (0.5f + displaySize.y * coverFraction);

        int openBookCompensationWidth = res.getDimensionPixelSize(R.dimen.style_preview_open_book_compensation_width);
        // The open book is wider than the closed cover by a fixed compensation but keeps the same
        // height.
        openBookWidth = coverWidth + openBookCompensationWidth;
        openBookHeight = coverHeight;

        int coverMargin0 = res.getDimensionPixelSize(R.dimen.style_preview_cover_margin_left);
        int coverMargin1 = res.getDimensionPixelSize(R.dimen.style_preview_cover_margin_top);
        int coverMargin2 = res.getDimensionPixelSize(R.dimen.style_preview_cover_margin_right);
        int coverMargin3 = res.getDimensionPixelSize(R.dimen.style_preview_cover_margin_bottom);

        int coverMarginX = coverMargin0 + coverMargin2;
        float optionsMarginTopFraction = res.getFraction(R.fraction.style_preview_options_margin_top, 1, 1);
        // The options sit at a fraction of the display height less the bottom cover margin, for
        // example 2000 × 0.1 − 40 = 160.
        int optionsMarginTop = (int) (displaySize.y * optionsMarginTopFraction) - coverMargin3;

        int previewWidth = coverWidth + coverMarginX;
        // This local shadows the field and adds the left and right cover margins, while the field
        // keeps the width without margins.
        int openBookWidth = this.openBookWidth + coverMarginX;
        int previewHeight = coverHeight + coverMargin1 + coverMargin3;

        boolean isSmartphone = res.getBoolean(R.bool.is_smartphone);

        if (isSmartphone) {
            // On smartphones the padding centers the cover: a display 1080 wide with a 540 cover
            // gives (1080 − 540) / 2 = 270, less the left margin.
            optionsListPadding = (displaySize.x - coverWidth) / 2 - coverMargin0;
        } else {
            optionsListPadding = 0;
        }

        // Each size passed here includes the cover margins: preview width, open book width and
        // preview height.
        portraitSpec = new StylePreviewPanel.PreviewPadding(previewWidth, openBookWidth, previewHeight);

        portraitSpec.landscapeMargins = new StylePreviewPanel.PreviewPadding.Spacing(0, optionsMarginTop, 0, 0);
        portraitSpec.tabletMargins = new StylePreviewPanel.PreviewPadding.Spacing(0, optionsMarginTop, 0, 0);
        // Compact spacing starts with the left cover margin on smartphones and with
        // optionsMarginTop otherwise.
        portraitSpec.compactMargins = new StylePreviewPanel.PreviewPadding.Spacing(isSmartphone ? coverMargin0 : optionsMarginTop, 0, 0, 0);

        // landscapeSpec is built from portraitSpec and then gets its own landscape, tablet and
        // compact spacing, which differs from the portrait values set above.
        landscapeSpec = new StylePreviewPanel.PreviewPadding(portraitSpec);

        landscapeSpec.landscapeMargins = new StylePreviewPanel.PreviewPadding.Spacing(coverMargin0, optionsMarginTop, 0, 0);
        landscapeSpec.tabletMargins = new StylePreviewPanel.PreviewPadding.Spacing(coverMargin0, optionsMarginTop, 0, 0);
        landscapeSpec.compactMargins = new StylePreviewPanel.PreviewPadding.Spacing(optionsMarginTop, 0, 0, 0);


        Resources resources = this.context.getResources();
        float scale = resources.getDisplayMetrics().density;

        titleTypeface = ResourcesCompat.getFont(this.context, R.font.roboto_light);

        float titleSideMargin = resources.getFraction(R.fraction.style_preview_title_side_margin, 1, 1);
        // Each title side margin is the cover margin plus a fraction of the display width; the
        // bottom margin adds a fraction of the display height instead.
        int stylePreviewTitleMargin0 = (int) (coverMargin0 + (displaySize.x * titleSideMargin));
        int stylePreviewTitleMargin2 = (int) (coverMargin2 + (displaySize.x * titleSideMargin));
        float titleBottomMargin = resources.getFraction(R.fraction.style_preview_title_bottom_margin, 1, 1);
        int stylePreviewTitleMargin3 = (int) (coverMargin3 + (displaySize.y * titleBottomMargin));

        float titleFraction = resources.getFraction(R.fraction.style_preview_title_font_size, 1, 1);
        int integer = resources.getInteger(R.integer.style_preview_font_size_scale_coef);
        // Dividing by density turns the pixel width into density-independent units before the
        // fraction and coefficient apply: 1600 px at density 2 with 0.05 and coefficient 2 gives
        // 800 × 0.05 / 2 = 20.
        titleTextSize = displaySize.x / scale * titleFraction / integer;

        // Both specs receive identical title margins.
        portraitSpec.portraitMargins = new StylePreviewPanel.PreviewPadding.Spacing(stylePreviewTitleMargin0, 0, stylePreviewTitleMargin2, stylePreviewTitleMargin3);
        landscapeSpec.portraitMargins = new StylePreviewPanel.PreviewPadding.Spacing(stylePreviewTitleMargin0, 0, stylePreviewTitleMargin2, stylePreviewTitleMargin3);
    }

    /**
     * Rebinds the panel after the superclass update: shows the title and page count, wires touch
     * and click handlers, and when spanCount is 10 restores the editing state.
     */
    @Override
    public final void onBookUpdated(StylePreviewPanel container, int pageCount) {
        super.onBookUpdated(container, pageCount);

        // A title held by this controller, from restored state or a lost focus, wins over the
        // stored book title.
        String bookTitle = this.title;
        if (bookTitle == null) {
            bookTitle = book.title;
        }

        // With hideOptionsLabel set the title is not focusable and gets no focus listener, so
        // onFocusChange never runs for it.
        View.OnFocusChangeListener focusListener = container.hideOptionsLabel ? null : this;

        if (container.titleView != null) {

            container.titleView.setFocusable(!container.hideOptionsLabel);
            container.titleView.setFocusableInTouchMode(!container.hideOptionsLabel);
            container.titleView.setInEditMode(!container.hideOptionsLabel);
            container.titleView.setEditInPreferance(!container.hideOptionsLabel);
            if (!container.hideOptionsLabel) {
                container.titleView.beginEditing();
            }
            container.titleView.setOnFocusChangeListener(focusListener);
        }

        if (container.titleView != null) {
            container.titleView.setText(bookTitle);
        }

        int pages = book.pageCount();
        Resources res = context.getResources();

        String pageInfo;
        // Exactly one page uses the singular string; 0 and every other count take the plural one.
        if (pages == 1)
            pageInfo = res.getString(R.string.book_page, pages);
        else
            pageInfo = res.getString(R.string.book_pages, pages);

        if (container.infoText != null) {
            container.infoText.setText(pageInfo);
        }


        // The closed cover gets touchListener, which ends an edit on release; the open book and
        // the area under it get the superclass's touchBlocker.
        container.bindTouchListener(R.id.style_preview_book_item, touchListener);
        container.bindTouchListener(R.id.style_preview_open_book_item, touchBlocker);
        container.bindTouchListener(R.id.style_preview_under_book_container, touchBlocker);
        container.bindTouchListener(R.id.book_properties_container, new ControllerTouchListener(this));

        ControllerClickListener controllerClickListener = new ControllerClickListener(this);

        View doneButton = container.rootView.findViewById(R.id.book_properties_done_button);
        if(doneButton != null){
            doneButton.setOnClickListener(controllerClickListener);
        }

        // span count 10 marks that the title is being edited
        if (container.spanCount == 10) {

            // The cover is rebuilt at the computed cover size from the drawable currently shown in
            // the cover image.
            Drawable oldCoverImage = container.coverImage.getDrawable();
            container.showCover(createCoverDrawable(oldCoverImage, coverWidth, coverHeight), false);

            InputMethodManager inputMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

            // Focus is requested through a runnable posted to the title view, and only when the
            // title is editable and the options label is shown.
            if (container.editableTitle && !container.hideOptionsLabel)
                container.titleView.post(new TitleFocusRunnable(container, ((Activity) context)));
            editing = true;
        }
    }

    /**
     * Reads back what onSaveState wrote under the same two keys; a missing id gives 0, and a
     * missing or null title falls back to the loaded book's title.
     */
    @Override
    public final void onRestoreState(Bundle savedState) {
        if (savedState != null) {
            super.onRestoreState(savedState);

            Bundle bundle = savedState;

            long bookId = bundle.getLong("book.id.key", 0);
            book = persistenceManager.getBookWithPages(bookId);
            title = bundle.getString("book.title.key", book.title);
        }
    }

    @Override
    public final void onSaveState(Bundle savedState) {
        if (savedState != null) {

            // Turning 10 into 1 keeps the editing marker out of what the superclass saves.
            if (previewView.spanCount == 10) {
                previewView.spanCount = 1;
            }

            super.onSaveState(savedState);

            Bundle bundle = savedState;

            bundle.putLong("book.id.key", book.id);
            // The live, trimmed text of the title view is saved rather than the title field; with
            // no title view a null title is stored, which onRestoreState replaces with the book
            // title.
            String title = null;

            if (previewView.titleView != null) {
                Editable text = previewView.titleView.getEditableText();
                title = text.toString().trim();
            }

            bundle.putString("book.title.key", title);
        }
    }

    /**
     * Handles only BookTitleView sources; onBookUpdated registers this listener only when the
     * options label is shown.
     */
    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        final InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (v instanceof BookTitleView) {
            BookTitleView tv = (BookTitleView) v;

            if (hasFocus) {

                // Gaining focus attaches titleHandler so the view can report title changes, and
                // marks the edit through editing and spanCount 10.
                tv.setTitleChangesListener(titleHandler);
                Editable editable = tv.getEditableText();
                editable.toString();

                if (previewView.editableTitle && !previewView.hideOptionsLabel)
                    previewView.titleView.post(new TitleFocusRunnable(previewView, ((Activity) context)));

                editing = true;
                previewView.spanCount = 10;

            } else {

                Editable editable = tv.getEditableText();
                String tt = editable.toString().trim();
                // Losing focus keeps the trimmed text as the title that later onBookUpdated calls
                // show.
                title = tt;

                // an emptied title falls back to a unique name based on the style's title
                if (tt.equals("") && !previewView.isTablet) {
                    TorveLia style = titleHandler.libraryCache.getStyle(titleHandler.book.bookId, true);
                    String newTitle = DuplicateNames.makeUniqueNameFromMetadata(titleHandler.persistenceManager, style.title, titleHandler.book.title);
                    tv.setText(newTitle);
                    title = newTitle;
                }

                // isTablet suppresses the empty-title fallback for one focus loss only, since it
                // is cleared here every time.
                previewView.isTablet = false;

                // The soft keyboard is hidden using the title view's window token.
                inputManager.hideSoftInputFromWindow(tv.getWindowToken(), 0);
            }
        }
    }

    /**
     * Copies the chosen paper, cover and title onto the book, merges a flag for each part that
     * differs (4 paper, 2 cover, 1 title) and saves asynchronously; a new cover and title with the
     * same paper merge flags 2 and 1 only.
     */
    public final void commitTitle() {
        int bookChangeFlags = 0;
        boolean paperChanged = book.height != this.paperIndex;
        if (paperChanged) {
            book.height = this.paperIndex;
            bookChangeFlags = FlagUtils.mergeFlags(bookChangeFlags, 4, true);
        }

        boolean coverChanged = book.width != coverIndex;
        if (coverChanged) {
            book.width = coverIndex;
            bookChangeFlags = FlagUtils.mergeFlags(bookChangeFlags, 2, true);
        }

        String oldTitle = null;
        if (previewView.titleView != null) {
            previewView.titleView.finishEditing();
            oldTitle = previewView.titleView.getEditableText().toString().trim();
        }
        title = oldTitle;

        // The trimmed text goes through DuplicateNames before the comparison, and only a result
        // that differs from the stored title sets flag 1.
        String newTitle = DuplicateNames.makeUniqueNameFromMetadata(titleHandler.persistenceManager, title, titleHandler.book.title);

        if (!book.title.equals(newTitle)) {
            book.title = newTitle;
            bookChangeFlags = FlagUtils.mergeFlags(bookChangeFlags, 1, true);
        }

        // A final copy lets the anonymous callback read the flags after this method has returned.
        final int changeFlags = bookChangeFlags;
        persistenceManager.saveBookAsync(book, new ResultCallback() {
            @Override
            public final void onResult(Object result, boolean success) {
                Notebook param = (Notebook) result;
                // The callback passes on the saved Notebook and the success flag; with a null
                // listener nothing is reported.
                if (BookPreviewController.this.listener != null) {
                    ((LibraryController.PreviewCallback) BookPreviewController.this.listener).onBookChanged(changeFlags, param, success);
                }
            }
        });
    }

    /**
     * Consumes every touch. On release during an edit it clears the title's focus, which reaches
     * onFocusChange when that listener is registered, and resets both editing markers.
     */
    public final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (BookPreviewController.this.previewView.spanCount == 10 && editing) {
                    BookPreviewController.this.previewView.titleView.clearFocus();
                    editing = false;
                    previewView.spanCount = 1;
                }
            }
            return true;
        }
    };

    /**
     * Attached to the title view while it has focus; fitTitle shortens and de-duplicates the title
     * and saves each accepted version with change flag 1.
     */
    public static final class TitleChangeHandler implements BookTitleView.TitleChangesListener {

        public DataPersistence persistenceManager;
        public StyleManager libraryCache;
        public Notebook book;
        public PreviewListener callback;

        @SuppressLint("WrongConstant")
        public TitleChangeHandler(Context context, Notebook book, PreviewListener listener) {
            this.persistenceManager = (DataPersistence) context.getSystemService("dataPersistenceManager");
            this.libraryCache = StyleManager.getInstance(context);
            this.book = book;
            this.callback = listener;
        }

        /**
         * Loops until the text fits in getMaxTitleLines and the unique name equals the stored
         * title. Each pass drops one trailing character while too many lines show, makes the
         * result unique, and when that leaves it unchanged stores and saves it, which lets the
         * equality check pass. A title that wraps past the limit thus loses one character per pass
         * until it fits.
         */
        @Override
        public final void fitTitle(BookTitleView titleView, String title) {

            String newTitle = DuplicateNames.makeUniqueNameFromMetadata(persistenceManager, title, book.title);

            titleView.setText(newTitle);

            while (titleView.getLineCount() > titleView.getMaxTitleLines() || !newTitle.equals(book.title)) {

                String oldTitle = titleView.getEditableText().toString().trim();
                // A title of a single character is never shortened.
                if (titleView.getLineCount() > titleView.getMaxTitleLines() && oldTitle.length() > 1) {
                    oldTitle = oldTitle.substring(0, oldTitle.length() - 1).trim();
                }
                newTitle = DuplicateNames.makeUniqueNameFromMetadata(persistenceManager, oldTitle, book.title);

                if (newTitle.equals(oldTitle)) {
                    book.title = newTitle;
                    // Every accepted pass saves at once, so one call can start several saves.
                    persistenceManager.saveBookAsync(book, new ResultCallback() {
                        @Override
                        public final void onResult(Object result, boolean success) {
                            Notebook param = (Notebook) result;

                            if (callback != null) {
                                ((LibraryController.PreviewCallback) callback).onBookChanged(1, param, success);
                            }
                        }
                    });
                }

                titleView.setText(newTitle);
            }
        }
    }
}
