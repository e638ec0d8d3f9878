/*
 * Holds and drives the views of a style preview screen: a closed book tile, an open book view, and
 * two horizontal option lists for covers and paper types. bindViews must run first. It finds the
 * views, reading the title and info text only when editableTitle is already set, and gives each
 * option list a divider, a spacing decoration and a spring edge effect built on that decoration.
 * showCover and showOpenBook then switch which book view is visible, either at once or through
 * crossFadePreview. crossFadePreview fades the two views against each other and keeps isAnimating
 * true while the fade runs. The nested classes carry preview sizes and margins.
 */
package app.preview;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.view.BookTitleView;

import tooltip.TooltipUtils;

public final class StylePreviewPanel {

    public View rootView;

    public View bookItem;
    public FrameLayout bookWrap;

    public BookTitleView titleView;
    public TextView infoText;

    public ImageView coverImage;

    public View openBookItem;
    public ImageView openCoverImage;
    public ImageView openImage;

    public RecyclerView coverOptionsList;
    public RecyclerView paperTypeOptionsList;

    public int spanCount = 1;
    public boolean isTablet;
    public boolean isCompact;

    /**
     * Set by the crossFadePreview listener when a fade starts, and cleared when it ends.
     */
    public boolean isAnimating = false;
    /**
     * Must be set before bindViews; when it is false, titleView and infoText stay null.
     */
    public boolean editableTitle;
    /**
     * When true, bindViews hides both option labels instead of filling in their text.
     */
    public boolean hideOptionsLabel;

    /**
     * Ids not found under rootView are skipped silently; rootView must already be set by
     * bindViews.
     */
    public final void bindTouchListener(int viewId, View.OnTouchListener listener) {
        View view = this.rootView.findViewById(viewId);
        if (view != null) {
            view.setOnTouchListener(listener);
        }
    }

    /**
     * Copies all four sides from spacing into the view's margin params, creating MATCH_PARENT by
     * WRAP_CONTENT params if the view has none. A null spacing leaves the view untouched, and
     * existing params must be MarginLayoutParams for the cast.
     */
    public static void applyMargins(View view, PreviewPadding.Spacing spacing) {
        ViewGroup.MarginLayoutParams params;
        if (spacing != null) {
            params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            params.leftMargin = spacing.left;
            params.topMargin = spacing.top;
            params.rightMargin = spacing.right;
            params.bottomMargin = spacing.bottom;
            view.setLayoutParams(params);
        }
    }

    public final void bindViews(View rootView) {
        this.rootView = rootView;
        bookItem = rootView.findViewById(R.id.style_preview_book_item);
        openBookItem = rootView.findViewById(R.id.style_preview_open_book_item);

        bookWrap = (FrameLayout) rootView.findViewById(R.id.style_preview_book_wrap);

        coverImage = bookItem.findViewById(R.id.book_item_cover_image);
        if (editableTitle) {
            titleView = (BookTitleView) bookItem.findViewById(R.id.book_title_editable_title);
            infoText = (TextView) bookItem.findViewById(R.id.book_title_info);
        }
        openCoverImage = openBookItem.findViewById(R.id.open_book_item_cover_image);
        openImage = openBookItem.findViewById(R.id.open_book_item_image);

        // Both preference sections use the same child ids for their label and list, so each lookup
        // is scoped to its own section view.
        View coverPrefs = rootView.findViewById(R.id.style_preview_cover_preferences);
        TextView coverOptionsLabel;
        if (!hideOptionsLabel) {
            String fontLabelText = rootView.getResources().getString(R.string.style_preview_cover_preferences_text);
            coverOptionsLabel = (TextView) coverPrefs.findViewById(R.id.style_preview_options_label);
            coverOptionsLabel.setText(fontLabelText);
        } else {
            coverPrefs.findViewById(R.id.style_preview_options_label).setVisibility(View.GONE);
        }
        this.coverOptionsList = (RecyclerView) coverPrefs.findViewById(R.id.style_preview_options_list);
        Context context = rootView.getContext();
        DividerItemDecoration decor = new DividerItemDecoration(context, DividerItemDecoration.HORIZONTAL);
        // Each list gets its own DividerItemDecoration and drawable instance.
        Drawable drawable = rootView.getResources().getDrawable(R.drawable.style_preview_options_divider);
        if (drawable == null) {
            throw new IllegalArgumentException("Drawable cannot be null.");
        }
        decor.setDrawable(drawable);

        // With no item animator, item changes apply without change animations.
        coverOptionsList.setItemAnimator(null);
        coverOptionsList.addItemDecoration(decor);
        rootView.getContext();
        coverOptionsList.setLayoutManager(new HorizontalLayoutManager());

        // EdgeEffect
        final float overScrollDistance = rootView.getResources().getDimensionPixelSize(R.dimen.stl_options_overscroll);
        RecyclerView recyclerView = this.coverOptionsList;
        // The same decoration instance is added to the list and passed to the edge effect factory,
        // together with the overscroll distance in pixels.
        final SpacingItemDecoration SpacingItemDecoration = new SpacingItemDecoration(recyclerView);
        recyclerView.addItemDecoration(SpacingItemDecoration);
        recyclerView.setEdgeEffectFactory(new SpringEdgeEffectFactory(overScrollDistance, SpacingItemDecoration));

        // The paper type section repeats the cover section's setup: label text or hidden label,
        // divider, no item animator, horizontal layout, spacing decoration and spring edge effect.
        View paperTypePrefs = rootView.findViewById(R.id.style_preview_paper_type_preferences);
        TextView paperTypeLabel;
        if (!hideOptionsLabel) {
            String paperTypeText = rootView.getResources().getString(R.string.style_preview_paper_type_preferences_text);
            paperTypeLabel = (TextView)paperTypePrefs.findViewById(R.id.style_preview_options_label);
            paperTypeLabel.setText(paperTypeText);
        } else {
            paperTypePrefs.findViewById(R.id.style_preview_options_label).setVisibility(View.GONE);
        }
        this.paperTypeOptionsList = (RecyclerView) paperTypePrefs.findViewById(R.id.style_preview_options_list);
        Context context2 = rootView.getContext();
        DividerItemDecoration paperDecor = new DividerItemDecoration(context2, DividerItemDecoration.HORIZONTAL);
        Drawable drawable2 = rootView.getResources().getDrawable(R.drawable.style_preview_options_divider);
        if (drawable2 == null) {
            throw new IllegalArgumentException("Drawable cannot be null.");
        }
        paperDecor.setDrawable(drawable2);

        paperTypeOptionsList.addItemDecoration(paperDecor);
        paperTypeOptionsList.setItemAnimator(null);
        paperTypeOptionsList.setLayoutManager(new HorizontalLayoutManager());

        // EdgeEffect
        final float overScrollDistance2 = rootView.getResources().getDimensionPixelSize(R.dimen.stl_options_overscroll);
        RecyclerView recyclerView2 = this.paperTypeOptionsList;
        final SpacingItemDecoration SpacingItemDecoration2 = new SpacingItemDecoration(recyclerView2);
        recyclerView2.addItemDecoration(SpacingItemDecoration2);
        recyclerView2.setEdgeEffectFactory(new SpringEdgeEffectFactory(overScrollDistance2, SpacingItemDecoration2));

        View doneButton = rootView.findViewById(R.id.book_properties_done_button);
        TooltipUtils.setTooltip(doneButton, R.string.tooltip_go_to_library);
    }

    /**
     * When showBookItem is true, the closed book tile fades in and the open book fades out; false
     * does the reverse.
     */
    public final void crossFadePreview(final boolean showBookItem) {
        View nextView;
        if (showBookItem) {
            nextView = bookItem;
        } else {
            nextView = openBookItem;
        }
        View currentView;
        if (showBookItem) {
            currentView = openBookItem;
        } else {
            currentView = bookItem;
        }

        final ObjectAnimator fadeInAnim = (ObjectAnimator) AnimatorInflater.loadAnimator(rootView.getContext(), R.animator.preferences_fade_in_anim);
        fadeInAnim.setTarget(nextView);
        final ObjectAnimator fadeOutAnim = (ObjectAnimator) AnimatorInflater.loadAnimator(rootView.getContext(), R.animator.preferences_fade_out_anim);
        fadeOutAnim.setTarget(currentView);

        // When bookWrap exists, it replaces the tile as the fade target, so the wrapper fades in
        // when showBookItem is true and fades out otherwise.
        if (this.bookWrap != null) {
            if (showBookItem) {
                fadeInAnim.setTarget(this.bookWrap);
            } else {
                fadeOutAnim.setTarget(this.bookWrap);
            }
        }
        AnimatorSet animatorSet = new AnimatorSet();
        // Both fades run together; their timing comes from the animator resources.
        animatorSet.playTogether(fadeOutAnim, fadeInAnim);

        final View finalCurrentView = currentView;
        final View finalNextView = nextView;
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationStart(Animator animator) {
                // The incoming view must be visible before its fade-in starts, and bookWrap too
                // when the tile is coming back.
                finalNextView.setVisibility(View.VISIBLE);
                if (bookWrap != null) {
                    if (showBookItem) {
                        bookWrap.setVisibility(View.VISIBLE);
                    }
                }
                isAnimating = true;
            }

            @Override
            public final void onAnimationEnd(Animator animator) {
                // The outgoing view is hidden and its alpha reset to 1, so the next fade or direct
                // show starts from full opacity.
                finalCurrentView.setVisibility(View.INVISIBLE);
                finalCurrentView.setAlpha(1);
                if (bookWrap != null) {
                    if (!showBookItem) {
                        bookWrap.setVisibility(View.INVISIBLE);
                        bookWrap.setAlpha(1);
                    }
                }
                isAnimating = false;

                finalNextView.postInvalidate();
                finalNextView.requestLayout();
            }
        });
        animatorSet.start();
    }

    /**
     * Sets the cover image, then shows the tile at once if it is already visible or animate is
     * false; otherwise it cross-fades, e.g. with the open book showing and animate true this calls
     * crossFadePreview(true).
     */
    public final void showCover(BitmapDrawable drawable, boolean animate) {
        this.coverImage.setImageDrawable(drawable);
        if (bookItem.getVisibility() == View.VISIBLE || !animate) {
            bookItem.setVisibility(View.VISIBLE);
            if (this.bookWrap != null) {
                bookWrap.setVisibility(View.VISIBLE);
            }
            this.openBookItem.setVisibility(View.INVISIBLE);
        } else {
            crossFadePreview(true);
        }
    }

    public final void showOpenBook(BitmapDrawable image, BitmapDrawable coverImage, boolean animate) {
        this.openImage.setImageDrawable(image);
        // The first time the open book is shown, while the paper list is still GONE, the paper
        // list becomes visible and the cover list becomes INVISIBLE, so it keeps its layout space.
        if (paperTypeOptionsList.getVisibility() == View.GONE) {
            paperTypeOptionsList.setVisibility(View.VISIBLE);
            coverOptionsList.setVisibility(View.INVISIBLE);
        }
        openCoverImage.setImageDrawable(coverImage);
        // The immediate switch hides the tile as INVISIBLE but the wrapper as GONE; the animated
        // path goes through crossFadePreview(false), whose end sets the wrapper INVISIBLE.
        if (openBookItem.getVisibility() == View.VISIBLE || !animate) {
            this.bookItem.setVisibility(View.INVISIBLE);
            if (this.bookWrap != null) {
                this.bookWrap.setVisibility(View.GONE);
            }
            this.openBookItem.setVisibility(View.VISIBLE);
        } else {
            crossFadePreview(false);
        }
    }

    /**
     * Width and height paired with optional margins; the constructor does not set margins, so they
     * stay null until assigned.
     */
    public static final class PreviewSize {

        public int width;
        public int height;
        public PreviewPadding.Spacing margins;

        public PreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Top, left and right padding, plus optional margin sets for four layouts: portrait,
     * landscape, compact and tablet.
     */
    public static final class PreviewPadding {

        public int top;
        public int left;
        public int right;

        public PreviewPadding.Spacing portraitMargins;
        public PreviewPadding.Spacing landscapeMargins;
        public PreviewPadding.Spacing compactMargins;
        public PreviewPadding.Spacing tabletMargins;

        public PreviewPadding(int top, int left, int right) {
            this.top = top;
            this.left = left;
            this.right = right;
        }

        /**
         * Copies only top, left and right; the four margin sets stay null, and a null argument
         * leaves all fields at zero.
         */
        public PreviewPadding(PreviewPadding other) {
            if (other != null) {
                top = other.top;
                left = other.left;
                right = other.right;
            }
        }

        public static final class Spacing {
            public int top;
            public int bottom;
            public int right;
            public int left;

            /**
             * Arguments come in the order left, top, right, bottom, which differs from the field
             * order.
             */
            public Spacing(int left, int top, int right, int bottom) {
                this.left = left;
                this.top = top;
                this.right = right;
                this.bottom = bottom;
            }
        }
    }
}
