/*
 * Drives the style tab of the store pager. One StylePagerAdapter, built on first use, lists the
 * styles named in a resource array. It pairs each style with a description and with a
 * StyleBookPreview cached by page position. Preview state is saved as one Bundle per position,
 * keyed by the position's decimal string. restoreState keeps that Bundle, and bindItem uses each
 * entry once when its page is bound again. The root view gets a RestoreOnLayoutListener and each
 * bound page a PreviewLayoutListener, and both make previews refresh when their view moves off
 * screen.
 */
package app.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.view.StorePageView;

import java.util.ArrayList;

import app.torvelia.TorveLia;
import app.torvelia.StyleManager;
import app.device.ResourceUtils;
import app.host.HostActivity;
import app.listeners.StyleBookPreview;
import app.preview.StylePreviewPanel;
import app.store2.ProductCatalog;
import product.Product;

public class StyleStoreFragment extends StorePagerFragment {
    public static final int DEFAULT_INDEX = 0;
    public StyleStoreFragment.StylePagerAdapter styleAdapter;

    public StyleStoreFragment() {
    }

    @Override
    public final void onPageSelected(int position) {
        super.onPageSelected(position);
    }

    @Override
    public final StyleStoreFragment.StylePagerAdapter createAdapter() {
        // Built only on the first call, so the item list, descriptions and preview cache belong to
        // this single adapter.
        if(this.styleAdapter == null) {
            this.styleAdapter = new StyleStoreFragment.StylePagerAdapter((HostActivity)this.getActivity());
        }

        return this.styleAdapter;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only when the fragment is re-created from saved state, a one-time pre-draw listener
        // removes itself and returns false, which cancels the first draw pass.
        if(savedInstanceState != null) {
            this.getView().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public final boolean onPreDraw() {
                    StyleStoreFragment.this.getView().getViewTreeObserver().removeOnPreDrawListener(this);
                    return false;
                }
            });
        }

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Lets the adapter be restored from an empty state whenever the root view moves off
        // screen.
        view.addOnLayoutChangeListener(new RestoreOnLayoutListener(this, view));
        return view;
    }

    public static final class StylePagerAdapter extends StorePagerFragment.StorePagerAdapter {
        public SparseArray<String> descriptions;
        public SparseArray<StyleBookPreview> previews;
        public Bundle savedState;

        public StylePagerAdapter(HostActivity activity) {
            super(activity);
            int[] styleResourceKeys = ResourceUtils.getResourceIdArray(this.context.getResources(), R.array.store_style_resource_keys);
            this.items = new ArrayList();
            StyleManager styleManager = StyleManager.getInstance(this.context);

            for(int styleId : styleResourceKeys) {
                TorveLia style = styleManager.getStyle(styleId, false);
                // Ids that the StyleManager does not resolve are skipped, so item positions can
                // differ from positions in the resource array.
                if(style != null) {
                    this.items.add(style);
                }
            }

            Resources resources = this.context.getResources();
            int[] styleDescriptionMapping = ResourceUtils.getResourceIdArray(resources, R.array.store_style_description_mapping);
            // The first two ids of the mapping array are passed to the builder, and the result is
            // later read by style id.
            this.descriptions = ResourceUtils.buildStringSparseArray(resources, styleDescriptionMapping[0], styleDescriptionMapping[1], true);
            // The size is only a capacity hint. Previews are created in bindItem and keyed by page
            // position, not by style id.
            this.previews = new SparseArray(styleResourceKeys.length);
            // Starts empty, so bindItem finds no saved entry until a state has been restored.
            this.savedState = new Bundle();
        }

        @Override
        public final void restoreState(Parcelable state, ClassLoader loader) {
            // Replaces any pending saved state. The cast expects the Bundle produced by saveState.
            this.savedState = (Bundle)state;

            for(int i = 0; i < this.previews.size(); ++i) {
                String key = Integer.toString(this.previews.keyAt(i));
                // Previews with no saved entry refresh now. Those that have one are restored when
                // their page is bound again.
                if(!this.savedState.containsKey(key)) {
                    this.previews.valueAt(i).refreshIfChanged();
                }
            }

        }

        @Override
        public final Parcelable saveState() {
            Bundle state = new Bundle();

            // Each preview writes into its own Bundle under its position, so the preview at
            // position 2 is stored under the key "2".
            for(int i = 0; i < this.previews.size(); ++i) {
                Bundle bookState = new Bundle();
                this.previews.valueAt(i).onSaveState(bookState);
                state.putBundle(Integer.toString(this.previews.keyAt(i)), bookState);
            }

            return state;
        }

        @Override
        public final Product getProduct(Object item) {
            TorveLia torveLia = (TorveLia)item;
            ProductCatalog catalog = this.viewModel.productCatalog;
            return catalog.findProductById(torveLia.styleId);
        }

        @Override
        public final int getItemId(Object item) {
            return ((TorveLia)item).identifier;
        }

        @Override
        public final Object bindItem(StorePageView pageView, int position) {
            // Clipping is turned off on the page and its description container so that content
            // placed by the margins set below is not cut at their bounds.
            pageView.setClipChildren(false);
            pageView.setClipToPadding(false);
            pageView.getDescriptionContainer().setClipChildren(false);
            pageView.getDescriptionContainer().setClipToPadding(false);
            TorveLia torveLia = (TorveLia)this.items.get(position);
            pageView.inflateDescription(R.layout.store_styles_description_view, pageView.getResources().getString(torveLia.nameResId), this.descriptions.get(torveLia.styleId));
            View preview = pageView.inflatePreview(R.layout.store_styles_preview_view);

            Resources resources = this.context.getResources();
            int coverNegativeRight = resources.getDimensionPixelSize(R.dimen.style_preview_negative_cover_margin_right);
            int coverNegativeTop = resources.getDimensionPixelSize(R.dimen.style_preview_negative_cover_margin_top);
            int coverNegativeLeft = resources.getDimensionPixelSize(R.dimen.style_preview_negative_cover_margin_left);
            int coverNegativeBottom = resources.getDimensionPixelSize(R.dimen.style_preview_negative_cover_margin_bottom);
            ViewGroup.MarginLayoutParams currentParams = (ViewGroup.MarginLayoutParams)pageView.previewContainer.getLayoutParams();

            // Reuses the container's existing margin params when present. Otherwise it starts from
            // wrap_content (-2) for both width and height.
            ViewGroup.MarginLayoutParams layoutParams = currentParams != null?currentParams:new ViewGroup.MarginLayoutParams(-2, -2);
            layoutParams.leftMargin = coverNegativeRight;
            layoutParams.topMargin = coverNegativeTop;
            layoutParams.rightMargin = coverNegativeLeft;
            layoutParams.bottomMargin = coverNegativeBottom;
            pageView.previewContainer.setLayoutParams(layoutParams);
            StylePreviewPanel stylePreviewPanel = new StylePreviewPanel();
            stylePreviewPanel.bindViews(pageView);
            // Previews are cached by position. On a rebind, the existing preview is reset to the
            // style's default cover and paper instead of being recreated.
            StyleBookPreview previewController = this.previews.get(position);
            if(previewController == null) {
                previewController = new StyleBookPreview(this.context, torveLia);
                this.previews.put(position, previewController);
            } else {
                int coverId = torveLia.defaultCoverId;
                int paperId = torveLia.defaultPaperId;
                previewController.styleModel = torveLia;
                previewController.coverIndex = coverId;
                previewController.paperIndex = paperId;
            }

            // A saved entry for this position is applied once and then removed, so a later rebind
            // does not restore it again.
            if(this.savedState != null) {
                Bundle b = this.savedState.getBundle(Integer.toString(position));
                if(b != null) {
                    previewController.onRestoreState(b);
                    this.savedState.remove(Integer.toString(position));
                }
            }

            // Draws the book into the panel for the current orientation, after any restore has
            // been applied.
            previewController.onBookUpdated(stylePreviewPanel, this.context.getResources().getConfiguration().orientation);
            // Lets the preview refresh itself once this page scrolls off screen.
            pageView.addOnLayoutChangeListener(new PreviewLayoutListener(pageView, previewController));

            FrameLayout bookWrapContainer = (FrameLayout)preview.findViewById(R.id.style_preview_book_wrap);

            ImageView bookWrap = (ImageView)bookWrapContainer.findViewById(R.id.style_book_wrap);

            bookWrap.setImageDrawable(resources.getDrawable(torveLia.bookWrapResId));
            // 0 is View.VISIBLE, so the wrap is shown for compact panels. Otherwise it keeps the
            // visibility set in the layout.
            if(stylePreviewPanel.isCompact) {
                bookWrapContainer.setVisibility(0);
            }

            return torveLia;
        }
    }
}
