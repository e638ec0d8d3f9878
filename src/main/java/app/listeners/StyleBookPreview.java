/*
 * Prepares a style preview presenter for one TorveLia, starting from its default cover and paper.
 * It fills the base presenter's size fields from resources and the current display size: the
 * cover, the open book, one padding spec shared by both orientations, and the wrap around the
 * cover. Restoring state is passed straight to the base class, and saving is passed on only when a
 * bundle is present.
 */
package app.listeners;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;

import app.torvelia.TorveLia;
import app.device.ResourceUtils;
import app.preview.StylePreviewPanel;
import app.host.HostActivity;
import com.renreria.bamboopapertab.R;

/**
 * Presenter set up from a TorveLia's default cover and paper, with every preview size worked out
 * once, in pixels, when it is constructed.
 */
public final class StyleBookPreview extends StylePreviewPresenter {
    public StyleBookPreview(HostActivity hostActivity, TorveLia torveLia) {
        super(hostActivity);
        int i7 = torveLia.defaultCoverId;
        int i8 = torveLia.defaultPaperId;
        this.styleModel = torveLia;
        this.coverIndex = i7;
        this.paperIndex = i8;
        Resources resources = this.context.getResources();
        resources.getDimension(R.dimen.cover_corner_radius);
        float f = resources.getDisplayMetrics().density;
        Point point = new Point();
        ResourceUtils.updateDisplaySize(this.context, point, false);
        Context context = this.context;
        // Every later size is built on the cover width and height from the store preview size
        // helper.
        Point storePreviewSize = ResourceUtils.getStorePreviewSize(context, R.id.store_style_preview_book_size_fraction);
        this.coverWidth = storePreviewSize.x;
        this.coverHeight = storePreviewSize.y;
        float fraction = resources.getFraction(R.fraction.style_preview_book, 1, 1);
        int min = Math.min(point.x, point.y);
        float f10 = min;
        float f11 = (f10 * fraction) + 0.5f;
        int dimensionPixelSize = resources.getDimensionPixelSize(R.dimen.style_preview_open_book_compensation_width);
        // The open book adds a compensation, scaled by the cover width relative to the book
        // fraction of the display's short side. For example, a short side of 1200 with fraction
        // 0.5 gives f11 = 600.5. A cover width of 600 and compensation of 40 then add
        // (int)(600/600.5*40+0.5) = 40, so openBookWidth is 640.
        this.openBookWidth = this.coverWidth + ((int) ((this.coverWidth / f11) * dimensionPixelSize + 0.5f));
        this.openBookHeight = this.coverHeight;
        int dimensionPixelSize2 = resources.getDimensionPixelSize(R.dimen.style_preview_cover_margin_left);
        int dimensionPixelSize3 = resources.getDimensionPixelSize(R.dimen.style_preview_cover_margin_top);
        int dimensionPixelSize4 = resources.getDimensionPixelSize(R.dimen.style_preview_cover_margin_right);
        int dimensionPixelSize5 = resources.getDimensionPixelSize(R.dimen.style_preview_cover_margin_bottom);
        // The left and right margins are summed once and added to both the cover width and the
        // open-book width. The top and bottom margins are added to the cover height.
        int i10 = dimensionPixelSize2 + dimensionPixelSize4;
        int i11 = i10 + this.coverWidth;
        int i12 = i10 + this.openBookWidth;
        int i13 = (dimensionPixelSize3 + dimensionPixelSize5) + this.coverHeight;
        this.portraitSpec = new StylePreviewPanel.PreviewPadding(i11, i12, i13);
        int dimensionPixelSize6 = resources.getDimensionPixelSize(R.dimen.store_styles_options_paper_label_margin_top);
        StylePreviewPanel.PreviewPadding previewPadding = this.portraitSpec;
        previewPadding.tabletMargins = new StylePreviewPanel.PreviewPadding.Spacing(0, dimensionPixelSize6, 0, 0);
        int dimensionPixelSize7 = resources.getDimensionPixelSize(R.dimen.store_styles_options_container_margin_top);
        StylePreviewPanel.PreviewPadding previewPadding2 = this.portraitSpec;
        previewPadding2.compactMargins = new StylePreviewPanel.PreviewPadding.Spacing(0, dimensionPixelSize7, 0, 0);
        // landscapeSpec is the same object as portraitSpec. Both orientations therefore use the
        // margins set above, and a change to one is a change to the other.
        this.landscapeSpec = this.portraitSpec;
        int dimensionPixelSize8 = resources.getDimensionPixelSize(R.dimen.book_cover_wrap_offset);
        // The wrap width is the cover plus the wrap offset on each side. For example, a cover of
        // 600 with an offset of 12 gives 624.
        int i14 = (dimensionPixelSize8 * 2) + this.coverWidth;
        Point point2 = new Point();
        ResourceUtils.updateDisplaySize(this.context, point2, false);
        Resources resources2 = this.context.getResources();
        // The ratio is the long side over the short side, so 2000×1200 gives about 1.67. A ratio
        // below the square threshold picks the square fraction, below the long threshold the
        // normal fraction, and otherwise the long fraction.
        float max = (float) Math.max(point2.x, point2.y) / Math.min(point2.x, point2.y);
        int i15 = R.fraction.device_aspect_ratio_threshold_square;
        float readFloatResource = ResourceUtils.readFloatResource(resources2, i15);
        int i16 = R.fraction.device_aspect_ratio_threshold_long;
        // The wrap height fraction depends on how elongated the display is.
        float f12 = max < readFloatResource ? resources2.getFraction(R.fraction.store_style_preview_book_wrap_fraction_square, 1, 1) : max < ResourceUtils.readFloatResource(resources2, i16) ? resources2.getFraction(R.fraction.store_style_preview_book_wrap_fraction_normal, 1, 1) : resources2.getFraction(R.fraction.store_style_preview_book_wrap_fraction_long, 1, 1);
        // The wrap height is the cover height times the chosen fraction, rounded to the nearest
        // pixel. For example, 800 × 0.9 gives 720.
        int i17 = (int) ((this.coverHeight * f12) + 0.5f);
        int dimensionPixelSize9 = resources.getDimensionPixelSize(R.dimen.style_preview_cover_wrap_margin_top);
        StylePreviewPanel.PreviewSize previewSize = new StylePreviewPanel.PreviewSize(i14, i17);
        this.wrapSpec = previewSize;
        // The wrap's right margin is the cover's right margin minus the wrap offset, and its top
        // margin is the dedicated wrap margin.
        previewSize.margins = new StylePreviewPanel.PreviewPadding.Spacing(0, dimensionPixelSize9, dimensionPixelSize4 - dimensionPixelSize8, 0);
    }

    @Override // app.listeners.StylePreviewPresenter, app.ui.BookPreferencesCallback
    public final void onRestoreState(Bundle bundle) {
        super.onRestoreState(bundle);
    }

    @Override // app.listeners.StylePreviewPresenter, app.ui.BookPreferencesCallback
    public final void onSaveState(Bundle bundle) {
        if (bundle != null) {
            super.onSaveState(bundle);
        }
    }
}
