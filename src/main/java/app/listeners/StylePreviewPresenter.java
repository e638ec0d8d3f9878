/*
 * Presents a book-style preview. It holds the selected cover and paper ids, builds the cover and
 * paper option lists, renders cover and paper bitmaps through transformations backed by a shared
 * BitmapCache, and sizes and styles a StylePreviewPanel. onBookUpdated attaches the panel and must
 * run before refresh, refreshIfChanged or onSaveState, which all read previewView. The panel's
 * spanCount records whether the closed cover (1) or the open book (2) is shown. The selection
 * listeners switch it, and save and restore carry it in a Bundle with the two ids.
 */
package app.listeners;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.bitmap.BitmapCache;
import app.torvelia.BookCover;
import app.torvelia.TorveLia;
import app.torvelia.Paper;
import app.torvelia.StyleOption;
import app.covers.CoverTransformation;
import app.covers.StylePreviewTransformation;
import app.preview.CoverOptionsScroller;
import app.preview.PaperTypeScroller;
import app.preview.StylePreviewPanel;
import app.style.preview.SelectionListener;
import app.style.preview.StylePreviewAdapter;
import app.ui.BookPreferencesCallback;

import com.renreria.bamboopapertab.R;

public class StylePreviewPresenter implements BookPreferencesCallback {
    public int coverHeight;
    public CoverTransformation coverBitmapFactory;
    public int coverIndex;
    public int coverWidth;
    public Context context;
    public StylePreviewPanel.PreviewPadding landscapeSpec;
    public float pageScale;
    public int paperIndex;
    public int openBookHeight;
    public int openBookWidth;
    public StylePreviewPanel.PreviewPadding portraitSpec;
    public StylePreviewPanel previewView;
    /**
     * A value of -1 means no span was restored; onBookUpdated copies any other value into the
     * panel's spanCount.
     */
    public int savedState = -1;
    public TorveLia styleModel;
    public StylePreviewPanel.PreviewSize wrapSpec;
    public int optionsListPadding;
    public float titleTextSize;
    public Typeface titleTypeface;
    public StylePreviewAdapter<BookCover> coverAdapter;
    public StylePreviewAdapter<Paper> paperAdapter;
    public BitmapCache bitmapCacheManager;
    public StylePreviewTransformation paperBitmapFactory;
    /**
     * Ignored while the panel animates. A cover pick stores the cover id and swaps in a new cover
     * bitmap, releasing the old one to the pool. It then applies the cover's title, info-text and
     * dash-line colors, each only when the title is editable. Finally it scrolls the list to the
     * picked position at the next pre-draw and sets the span to 1, the closed cover.
     */
    public SelectionListener<BookCover> coverListener = new SelectionListener<BookCover>() {
        @Override // app.style.preview.SelectionListener
        public final void onItemSelected(int i7, StyleOption styleOption) {
            BookCover bookCover = (BookCover) styleOption;
            StylePreviewPresenter presenter = StylePreviewPresenter.this;
            StylePreviewPanel stylePreviewPanel = presenter.previewView;
            if (!stylePreviewPanel.isAnimating) {
                presenter.coverIndex = bookCover.coverId;
                Drawable drawable = stylePreviewPanel.coverImage.getDrawable();
                stylePreviewPanel.showCover(presenter.createCoverDrawable(drawable, presenter.coverWidth, presenter.coverHeight), true);
                StylePreviewPanel stylePreviewPanel2 = presenter.previewView;
                // Each color is looked up again by the new coverIndex, so findCover must resolve
                // every id the cover adapter offers.
                int titleColor = presenter.styleModel.findCover(presenter.coverIndex).titleColor;
                if (stylePreviewPanel2.editableTitle) {
                    stylePreviewPanel2.titleView.setTextColor(titleColor);
                }
                StylePreviewPanel stylePreviewPanel3 = presenter.previewView;
                int infoTextColor = presenter.styleModel.findCover(presenter.coverIndex).infoTextColor;
                if (stylePreviewPanel3.editableTitle) {
                    stylePreviewPanel3.infoText.setTextColor(infoTextColor);
                }
                StylePreviewPanel stylePreviewPanel4 = presenter.previewView;
                int dashLineColor = presenter.styleModel.findCover(presenter.coverIndex).dashLineColor;
                if (stylePreviewPanel4.editableTitle) {
                    stylePreviewPanel4.titleView.setDashLineColor(dashLineColor);
                }
                StylePreviewPanel stylePreviewPanel5 = presenter.previewView;
                stylePreviewPanel5.coverOptionsList.getViewTreeObserver().addOnPreDrawListener(new CoverOptionsScroller(stylePreviewPanel5, i7));
                presenter.previewView.spanCount = 1;
            }
        }
    };
    /**
     * Ignored while the panel animates. A paper pick stores the paper id and redraws the open book
     * with a new paper bitmap and a fresh cover bitmap, both animated. It then scrolls the paper
     * list at the next pre-draw and sets the span to 2, the open book.
     */
    public SelectionListener<Paper> paperListener = new SelectionListener<Paper>() {
        @Override // app.style.preview.SelectionListener
        public final void onItemSelected(int i7, StyleOption styleOption) {
            Paper paper = (Paper) styleOption;
            StylePreviewPresenter presenter = StylePreviewPresenter.this;
            StylePreviewPanel stylePreviewPanel = presenter.previewView;
            if (!stylePreviewPanel.isAnimating) {
                presenter.paperIndex = paper.id;
                BitmapDrawable paperDrawable = presenter.createPaperDrawable(stylePreviewPanel.openImage.getDrawable());
                Drawable coverDrawable = presenter.previewView.openCoverImage.getDrawable();
                stylePreviewPanel.showOpenBook(paperDrawable, presenter.createCoverDrawable(coverDrawable, presenter.coverWidth, presenter.coverHeight), true);
                StylePreviewPanel stylePreviewPanel2 = presenter.previewView;
                stylePreviewPanel2.paperTypeOptionsList.getViewTreeObserver().addOnPreDrawListener(new PaperTypeScroller(stylePreviewPanel2, i7));
                presenter.previewView.spanCount = 2;
            }
        }
    };
    public final ConsumeTouchListener touchBlocker = new ConsumeTouchListener();

    @SuppressLint({"WrongConstant"})
    public StylePreviewPresenter(Context context) {
        this.context = context;
        // The BitmapCache is looked up as the application context's system service named
        // "bitmapCacheManager". Both transformations and the two create methods share this one
        // cache.
        BitmapCache bitmapCache = (BitmapCache) context.getApplicationContext().getSystemService("bitmapCacheManager");
        this.bitmapCacheManager = bitmapCache;
        this.coverBitmapFactory = new CoverTransformation(bitmapCache);
        this.paperBitmapFactory = new StylePreviewTransformation(bitmapCache);
        // pageScale is read once here and applied in onBookUpdated only for orientation 2.
        this.pageScale = context.getResources().getFraction(R.fraction.style_preview_book_additional_scale_land, 1, 1);
    }

    /**
     * Each call builds a new cover adapter and selects coverIndex in it. When z7 is true, the
     * scroll to the selected position waits for the list's next pre-draw. When it is false, the
     * list scrolls at once.
     */
    public final void setupCoverList(boolean z7) {
        StylePreviewAdapter<BookCover> stylePreviewAdapter = new StylePreviewAdapter<>(this.styleModel.covers, false, this.coverListener);
        this.coverAdapter = stylePreviewAdapter;
        stylePreviewAdapter.selectItem(this.coverIndex);
        StylePreviewPanel stylePreviewPanel = this.previewView;
        StylePreviewAdapter<BookCover> stylePreviewAdapter2 = this.coverAdapter;
        stylePreviewPanel.coverOptionsList.setAdapter(stylePreviewAdapter2);
        int i7 = stylePreviewAdapter2.selectedPosition;
        if (z7) {
            stylePreviewPanel.coverOptionsList.getViewTreeObserver().addOnPreDrawListener(new CoverOptionsScroller(stylePreviewPanel, i7));
        } else {
            stylePreviewPanel.coverOptionsList.scrollToPosition(i7);
        }
    }

    /**
     * Same as setupCoverList, but for the style's supported papers and paperIndex.
     */
    public final void setupPaperList(boolean z7) {
        TorveLia torveLia = this.styleModel;
        StylePreviewAdapter<Paper> stylePreviewAdapter = new StylePreviewAdapter<>(torveLia.supportedPapers, torveLia.nameResId == R.string.style_name_basic || torveLia.identifier == 7, this.paperListener);
        this.paperAdapter = stylePreviewAdapter;
        stylePreviewAdapter.selectItem(this.paperIndex);
        StylePreviewPanel stylePreviewPanel = this.previewView;
        StylePreviewAdapter<Paper> stylePreviewAdapter2 = this.paperAdapter;
        stylePreviewPanel.paperTypeOptionsList.setAdapter(stylePreviewAdapter2);
        int i7 = stylePreviewAdapter2.selectedPosition;
        if (z7) {
            stylePreviewPanel.paperTypeOptionsList.getViewTreeObserver().addOnPreDrawListener(new PaperTypeScroller(stylePreviewPanel, i7));
        } else {
            stylePreviewPanel.paperTypeOptionsList.scrollToPosition(i7);
        }
    }

    @Override // app.ui.BookPreferencesCallback
    public void onBookUpdated(StylePreviewPanel stylePreviewPanel, int i7) {
        this.previewView = stylePreviewPanel;
        // Orientation 2 picks landscapeSpec and any other value picks portraitSpec. A null spec
        // skips every margin and size step below.
        StylePreviewPanel.PreviewPadding previewPadding = i7 == 2 ? this.landscapeSpec : this.portraitSpec;
        // The restored span is applied before the visibility choice below, so a compact panel
        // shows the options list that matches the restored cover or open-book view.
        if (this.savedState != -1) {
            stylePreviewPanel.spanCount = this.savedState;
        }
        int padding = this.optionsListPadding;
        ViewGroup optionsContainer = (ViewGroup) stylePreviewPanel.rootView.findViewById(R.id.style_preview_options_container);
        optionsContainer.setOnTouchListener(this.touchBlocker);
        if (previewPadding != null) {
            StylePreviewPanel.applyMargins(optionsContainer, previewPadding.compactMargins);
            ViewGroup coverPreferences = (ViewGroup) stylePreviewPanel.rootView.findViewById(R.id.style_preview_cover_preferences);
            StylePreviewPanel.applyMargins(coverPreferences, previewPadding.portraitMargins);
            // Compact panels show one options list at a time: cover preferences when spanCount is
            // not 2, and paper preferences when it is 2. Non-compact panels keep both visibilities
            // unchanged.
            if (stylePreviewPanel.isCompact) {
                coverPreferences.findViewById(R.id.style_preview_options_list).setPadding(padding, 0, 0, 0);
                coverPreferences.setVisibility(stylePreviewPanel.spanCount != 2 ? View.VISIBLE : View.INVISIBLE);
            }
            ViewGroup paperPreferences = (ViewGroup) stylePreviewPanel.rootView.findViewById(R.id.style_preview_paper_type_preferences);
            StylePreviewPanel.applyMargins(paperPreferences, previewPadding.tabletMargins);
            if (stylePreviewPanel.isCompact) {
                paperPreferences.findViewById(R.id.style_preview_options_list).setPadding(padding, 0, 0, 0);
                paperPreferences.setVisibility(stylePreviewPanel.spanCount == 2 ? View.VISIBLE : View.INVISIBLE);
            }
        }
        // These build the adapters here, and refresh(true) at the end of the method builds them
        // again.
        setupCoverList(true);
        setupPaperList(true);
        // Title styling applies only to an editable title. The text size uses unit 1, which is
        // dip. A missing titleView skips the typeface, size and color but not the info-text color.
        if (stylePreviewPanel.editableTitle) {
            Typeface typeface = this.titleTypeface;
            float textSize = this.titleTextSize;
            int titleColor = this.styleModel.findCover(this.coverIndex).titleColor;
            TextView titleView = stylePreviewPanel.titleView;
            if (titleView != null) {
                titleView.setTypeface(typeface);
                stylePreviewPanel.titleView.setTextSize(1, textSize);
                stylePreviewPanel.titleView.setTextColor(titleColor);
            }
            int i10 = this.styleModel.findCover(this.coverIndex).infoTextColor;
            if (stylePreviewPanel.editableTitle) {
                stylePreviewPanel.infoText.setTextColor(i10);
            }
            int i11 = this.styleModel.findCover(this.coverIndex).dashLineColor;
            if (stylePreviewPanel.editableTitle) {
                stylePreviewPanel.titleView.setDashLineColor(i11);
            }
        }
        // Orientation 2 scales both book views by pageScale. Any other orientation resets the
        // scale to 1, so an earlier landscape scale does not carry over.
        if (i7 == 2) {
            stylePreviewPanel.bookItem.setScaleX(this.pageScale);
            stylePreviewPanel.bookItem.setScaleY(this.pageScale);
            stylePreviewPanel.openBookItem.setScaleX(this.pageScale);
            stylePreviewPanel.openBookItem.setScaleY(this.pageScale);
        } else {
            stylePreviewPanel.bookItem.setScaleX(1.0f);
            stylePreviewPanel.bookItem.setScaleY(1.0f);
            stylePreviewPanel.openBookItem.setScaleX(1.0f);
            stylePreviewPanel.openBookItem.setScaleY(1.0f);
        }
        // The closed book view takes its width from the spec's top value and its height from its
        // right value. Its existing layout params are reused, or new ones are made when it has
        // none.
        if (previewPadding != null) {
            ViewGroup.LayoutParams layoutParams = stylePreviewPanel.bookItem.getLayoutParams();
            int i12 = previewPadding.top;
            int i13 = previewPadding.right;
            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(i12, i13);
            } else {
                layoutParams.width = i12;
                layoutParams.height = i13;
            }
            stylePreviewPanel.bookItem.setLayoutParams(layoutParams);
        }
        if (previewPadding != null) {
            // The open book view takes its width from the spec's left value and its height from
            // its right value, reusing or creating layout params in the same way.
            ViewGroup.LayoutParams layoutParams2 = stylePreviewPanel.openBookItem.getLayoutParams();
            int i14 = previewPadding.left;
            int i15 = previewPadding.right;
            if (layoutParams2 == null) {
                layoutParams2 = new ViewGroup.LayoutParams(i14, i15);
            } else {
                layoutParams2.width = i14;
                layoutParams2.height = i15;
            }
            stylePreviewPanel.openBookItem.setLayoutParams(layoutParams2);
        }
        // The title margins reuse the spec's portraitMargins, and nothing is applied when either
        // the spec or the title view is missing.
        StylePreviewPanel.PreviewPadding.Spacing titleMargins = previewPadding != null ? previewPadding.portraitMargins : null;
        View titleItem = stylePreviewPanel.bookItem.findViewById(R.id.book_item_title);
        if (titleItem != null && titleMargins != null) {
            StylePreviewPanel.applyMargins(titleItem, titleMargins);
        }
        // The base constructor leaves wrapSpec null, so the wrap is resized and given margins only
        // after something such as StyleBookPreview has set it.
        if (this.wrapSpec != null) {
            ViewGroup.LayoutParams layoutParams3 = stylePreviewPanel.bookWrap.getLayoutParams();
            StylePreviewPanel.PreviewSize previewSize = this.wrapSpec;
            int i16 = previewSize.width;
            int i17 = previewSize.height;
            if (layoutParams3 == null) {
                layoutParams3 = new ViewGroup.LayoutParams(i16, i17);
            } else {
                layoutParams3.width = i16;
                layoutParams3.height = i17;
            }
            stylePreviewPanel.bookWrap.setLayoutParams(layoutParams3);
            StylePreviewPanel.applyMargins(stylePreviewPanel.bookWrap, this.wrapSpec.margins);
        }
        // The argument true only defers the list scrolls to pre-draw. refresh always shows the
        // preview images without animation.
        refresh(true);
    }

    @Override // app.ui.BookPreferencesCallback
    public void onRestoreState(Bundle bundle) {
        if (bundle != null) {
            this.savedState = bundle.getInt("book.state.key", -1);
            this.coverIndex = bundle.getInt("book.cover.key", this.styleModel.defaultCoverId);
            this.paperIndex = bundle.getInt("book.paper.key", this.styleModel.defaultPaperId);
        }
    }

    @Override // app.ui.BookPreferencesCallback
    public void onSaveState(Bundle bundle) {
        if (bundle != null) {
            bundle.putInt("book.state.key", this.previewView.spanCount);
            bundle.putInt("book.cover.key", this.coverIndex);
            bundle.putInt("book.paper.key", this.paperIndex);
        }
    }

    /**
     * Renders the current coverIndex's cover resource at the given size. The passed drawable must
     * be a BitmapDrawable or null. Its bitmap goes back to the pool first, so the caller must
     * replace that drawable with the returned one. The new bitmap is stored in the cache under a
     * URI built from the resource id and size, unless that URI is already cached.
     */
    public final BitmapDrawable createCoverDrawable(Drawable drawable, int i7, int i8) {
        int i10 = this.styleModel.findCover(this.coverIndex).coverResId;
        Uri buildUri = this.bitmapCacheManager.buildUri(i10, i7, i8);
        if (drawable != null) {
            this.bitmapCacheManager.getBitmapPool().releaseBitmap(((BitmapDrawable) drawable).getBitmap());
        }
        Bitmap bitmap = this.coverBitmapFactory.getBitmap(this.context, i10, i7, i8);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(this.context.getResources(), bitmap);
        if (!this.bitmapCacheManager.contains(buildUri)) {
            this.bitmapCacheManager.store(buildUri, bitmap, false);
        }
        return bitmapDrawable;
    }

    public final BitmapDrawable createPaperDrawable(Drawable drawable) {
        TorveLia torveLia = this.styleModel;
        Paper findPaper = torveLia.findPaper(this.paperIndex);
        // Unsupported papers fall back to the style's default paper.
        if (!findPaper.supported) {
            findPaper = torveLia.findPaper(torveLia.defaultPaperId);
        }
        int i7 = findPaper.previewResId;
        // Paper bitmaps are always sized to the open book, openBookWidth × openBookHeight. Their
        // cache URI uses that size with the paper's preview resource.
        Uri buildUri = this.bitmapCacheManager.buildUri(i7, this.openBookWidth, this.openBookHeight);
        if (drawable != null) {
            this.bitmapCacheManager.getBitmapPool().releaseBitmap(((BitmapDrawable) drawable).getBitmap());
        }
        Bitmap bitmap = this.paperBitmapFactory.getBitmap(this.context, i7, this.openBookWidth, this.openBookHeight);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(this.context.getResources(), bitmap);
        if (!this.bitmapCacheManager.contains(buildUri)) {
            this.bitmapCacheManager.store(buildUri, bitmap, false);
        }
        return bitmapDrawable;
    }

    /**
     * Rebuilds both option lists, then redraws only the view that matches spanCount, without
     * animation. Span 2 shows the open book with new paper and cover bitmaps. Span 1 marks the
     * panel compact and shows the cover. Any other span redraws no image.
     */
    public final void refresh(boolean z7) {
        setupCoverList(z7);
        setupPaperList(z7);
        StylePreviewPanel stylePreviewPanel = this.previewView;
        if (stylePreviewPanel.spanCount == 2) {
            stylePreviewPanel.showOpenBook(createPaperDrawable(stylePreviewPanel.openImage.getDrawable()), createCoverDrawable(this.previewView.openCoverImage.getDrawable(), this.coverWidth, this.coverHeight), false);
        } else if (stylePreviewPanel.spanCount == 1) {
            stylePreviewPanel.isCompact = true;
            stylePreviewPanel.showCover(createCoverDrawable(stylePreviewPanel.coverImage.getDrawable(), this.coverWidth, this.coverHeight), false);
        }
    }

    /**
     * Resets to the style's default cover, default paper and span 1, and skips all work when those
     * three values already hold. After a reset it refreshes with immediate list scrolls, so no
     * pre-draw listeners are added.
     */
    public final void refreshIfChanged() {
        int i7 = this.coverIndex;
        TorveLia torveLia = this.styleModel;
        int i8 = torveLia.defaultCoverId;
        if (i7 == i8 && this.paperIndex == torveLia.defaultPaperId && this.previewView.spanCount == 1) {
            return;
        }
        this.coverIndex = i8;
        this.paperIndex = torveLia.defaultPaperId;
        this.previewView.spanCount = 1;
        refresh(false);
    }

    /** Consumes every touch so it does not reach the views below the options container. */
    public static final class ConsumeTouchListener implements View.OnTouchListener {
        @Override // android.view.View.OnTouchListener
        public final boolean onTouch(View view, MotionEvent motionEvent) {
            return true;
        }
    }
}
