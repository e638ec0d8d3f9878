/*
 * Sizes and fills the library's book tiles. The constructor works out a cover size once, from the
 * display size and a resource fraction. It shrinks that size to fit the height left after two
 * toolbar heights, and scales the title margins and font size by the same factor. bindBookItem
 * builds or reuses a tile view and resolves the notebook's style and cover. It reloads the cover
 * bitmap and colours only when the view is new or its cover changed, and it refreshes page count,
 * title and sync badge on every call. Child views are cached as tags on the tile, so a reused view
 * must come from an earlier bindBookItem call.
 */
package app.preview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.bitmap.BitmapCache;
import app.torvelia.BookCover;
import app.torvelia.TorveLia;
import app.torvelia.StyleManager;
import app.covers.CoverTransformation;
import app.covers.RoundedBitmapDrawable;
import app.device.ResourceUtils;
import app.ink.Notebook;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.view.BookItemView;
import com.renreria.bamboopapertab.view.BookTitleView;

public final class BookItemRenderer {

    /**
     * Title size in dip units, because bindBookItem passes it with unit 1.
     */
    public float titleTextSize;
    public int titleBottomMargin;
    public int titleRightMargin;
    public int titleLeftMargin;
    /**
     * Cover size in pixels; a tile's layout size is this plus horizontalSpacing and
     * verticalSpacing.
     */
    public int coverHeight;
    public int coverWidth;
    public int verticalSpacing;
    public int horizontalSpacing;
    public float cornerRadius;

    public CoverTransformation coverLoader;
    public BitmapCache bitmapCache;
    /**
     * Passed to ResourceUtils.updateDisplaySize in the constructor; every cover and title size
     * below scales from its x and y.
     */
    public Point screenSize;

    public BookItemRenderer(Context context) {
        Resources resources = context.getResources();
        screenSize = new Point();
        ResourceUtils.updateDisplaySize(context, screenSize, false);
        // getFraction with base and parent base 1 yields the raw fraction, the share of the screen
        // each cover takes.
        float coverCoef = resources.getFraction(R.fraction.library_view_cover_selected_book, 1, 1);
        float toolbarSize = (float) resources.getDimensionPixelSize(R.dimen.library_toolbar_height);
        cornerRadius = resources.getDimension(R.dimen.cover_corner_radius);
        // Height available to a cover is the display height minus two toolbar heights, rounded by
        // adding 0.5 before truncation, e.g. 1920 - 2*100 = 1720.
        int screenHeight = (int)(context.getResources().getDisplayMetrics().heightPixels - toolbarSize * 2f + 0.5f);
        int marginLeft = resources.getDimensionPixelSize(R.dimen.library_view_cover_margin_left);
        int marginRight = resources.getDimensionPixelSize(R.dimen.library_view_cover_margin_right);
        int marginBottom = resources.getDimensionPixelSize(R.dimen.library_view_cover_margin_bottom);
        int marginTop = resources.getDimensionPixelSize(R.dimen.library_view_cover_margin_top);
        horizontalSpacing = marginLeft + marginRight;
        verticalSpacing = marginTop + marginBottom;
        // The cover starts as the screen scaled by coverCoef, e.g. 1200x1920 at 0.5 gives 600x960.
        coverWidth = (int)(screenSize.x * coverCoef + 0.5f);
        coverHeight = (int)(screenSize.y * coverCoef + 0.5f);
        // Records how much the cover was shrunk, so the title margins and font size shrink with
        // it; it stays 1 when the cover fits.
        float coefficient = 1f;
        // When the cover is too tall, its height is clamped and its width is recomputed from the
        // screen's aspect ratio. E.g. at coverCoef 0.95, 1140x1824 exceeds 1720, giving a
        // coefficient of about 0.943 and a cover of 1075x1720 (1720/1920*1200 + 0.5, truncated).
        if (coverHeight > screenHeight) {
            coefficient = (float)screenHeight / (float)coverHeight;
            coverHeight = screenHeight;
            coverWidth = (int)((float)screenHeight / (float)screenSize.y * (float)screenSize.x + 0.5f);
        }
        float topDistCoef = resources.getFraction(R.fraction.style_preview_title_side_margin, 1, 1);
        float bottomDistCoef = resources.getFraction(R.fraction.style_preview_title_bottom_margin, 1, 1);
        // One side inset, a fraction of the scaled screen width, is added to the outer margin on
        // each side.
        float titleLeftMarginValue = topDistCoef * (float)screenSize.x * coefficient;
        titleLeftMargin = (int)((float)marginLeft + titleLeftMarginValue);
        titleRightMargin = (int)(titleLeftMarginValue + (float)marginRight);
        titleBottomMargin = (int)(bottomDistCoef * (float)screenSize.y * coefficient + (float)marginBottom);
        float metricsDensity = resources.getDisplayMetrics().density;
        float baseFontSize = resources.getFraction(R.fraction.book_title_font_size_fraction, 1, 1);
        int fontScale = resources.getInteger(R.integer.font_size_scale_coef);
        // Screen width in dp times the font fraction and shrink factor, divided by an integer
        // scale, e.g. 1200 px at density 2 with fraction 0.1, coefficient 1 and scale 2 gives
        // 600*0.1/2 = 30.
        titleTextSize = screenSize.x / metricsDensity * baseFontSize * coefficient / (float)fontScale;
        // Looked up through the application context under a custom service name; the cover loader
        // is built on the same cache.
        this.bitmapCache = (BitmapCache) context.getApplicationContext().getSystemService("bitmapCacheManager");
        this.coverLoader = new CoverTransformation(bitmapCache);
    }

    /**
     * Returns a tile for the notebook, creating one when existingView is null and rebinding
     * existingView otherwise. existingView must be a view this method returned before, since its
     * child views and last cover id are read back from its tags, and the cover id tag is unboxed.
     */
    public final View bindBookItem(Context context, Notebook notebook, View existingView) {
        StyleManager styleManager = StyleManager.getInstance(context);
        TorveLia style = styleManager.getStyle(notebook.bookId, true);
        // For an unknown style the default style is used, and its identifier and default cover and
        // paper ids are written back into the notebook, so findCover and later binds use them.
        if (style == null) {
            style = styleManager.defaultStyle;
            notebook.bookId = style.identifier;
            notebook.width = style.defaultCoverId;
            notebook.height = style.defaultPaperId;
        }
        // notebook.width is the value that selects the cover within the style.
        BookCover bookCover = style.findCover(notebook.width);
        View bookItem;
        TextView infoText = null;
        TextView editableTitle = null;
        // Set when the cover image and colours must be applied: always for a new view, and for a
        // reused one only when its cover resource changed.
        boolean updateVisuals = false;
        if (existingView == null) {
            bookItem = new BookItemView(context);
            bookItem.setFocusable(false);
            bookItem.setFocusableInTouchMode(false);
            View bookTitle = bookItem.findViewById(R.id.book_item_title);
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) bookTitle.getLayoutParams();

            // A freshly created tile may not yet have layout params on its title.
            if (marginParams == null) {
                marginParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            marginParams.bottomMargin = titleBottomMargin;
            marginParams.leftMargin = titleLeftMargin;
            marginParams.rightMargin = titleRightMargin;
            bookTitle.setLayoutParams(marginParams);

            infoText = bookItem.findViewById(R.id.book_title_info);
            editableTitle = bookItem.findViewById(R.id.book_title_editable_title);
            // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, matching the dp-based size computed in the
            // constructor.
            editableTitle.setTextSize(1, titleTextSize);

            // Child views are stored as tags keyed by their own ids, so reused tiles skip
            // findViewById; the else branch and the visual update below read them back.
            bookItem.setTag(R.id.book_item_cover_image, bookItem.findViewById(R.id.book_item_cover_image));
            bookItem.setTag(R.id.book_title_editable_title, editableTitle);
            bookItem.setTag(R.id.book_title_info, infoText);
            bookItem.setTag(R.id.book_sync_status, bookItem.findViewById(R.id.book_sync_status));
            updateVisuals = true;
        } else {
            bookItem = existingView;
            infoText = (TextView)existingView.getTag(R.id.book_title_info);
            editableTitle = (TextView)existingView.getTag(R.id.book_title_editable_title);
            int previousCoverId = (Integer) existingView.getTag(R.id.library_book_item_style);
            if (bookCover.coverResId != previousCoverId) {
                updateVisuals = true;
            }
        }

        // Size is reapplied on every bind: the cover size plus the combined margins.
        ViewGroup.LayoutParams viewParams = bookItem.getLayoutParams();
        if (viewParams == null) {
            viewParams = new ViewGroup.LayoutParams(coverWidth + horizontalSpacing, coverHeight + verticalSpacing);
        } else {
            viewParams.width = coverWidth + horizontalSpacing;
            viewParams.height = coverHeight + verticalSpacing;
        }
        bookItem.setLayoutParams(viewParams);
        // Records which cover this tile shows, for the comparison when the tile is next reused.
        bookItem.setTag(R.id.library_book_item_style, bookCover.coverResId);

        if (updateVisuals) {
            ImageView coverImage = (ImageView) bookItem.getTag(R.id.book_item_cover_image);
            RoundedBitmapDrawable drawable = (RoundedBitmapDrawable) coverImage.getDrawable();
            // The key includes the resource id and the exact size, so the same cover at another
            // size is a separate entry.
            Uri cacheKey = bitmapCache.buildUri(bookCover.coverResId, coverWidth, coverHeight);
            Bitmap bitmap = coverLoader.getBitmap(context, bookCover.coverResId, coverWidth, coverHeight);
            // An existing drawable is reused and only its bitmap is swapped; the cast expects any
            // drawable already set to be a RoundedBitmapDrawable.
            if (drawable == null) {
                drawable = new RoundedBitmapDrawable(bitmap, coverWidth, coverHeight, cornerRadius);
            } else {
                drawable.setBitmap(bitmap);
            }
            bitmapCache.putBitmap(bitmap, cacheKey);
            coverImage.setImageDrawable(drawable);
            editableTitle.setTextColor(bookCover.titleColor);
            infoText.setTextColor(bookCover.infoTextColor);
            ((BookTitleView)editableTitle).setDashLineColor(bookCover.dashLineColor);
        }

        int pageCount = notebook.pageCount();
        Resources resources = context.getResources();
        // The singular string is used only for exactly one page; zero pages and more than one use
        // the plural.
        String pageText = pageCount == 1
                ? resources.getString(R.string.book_page, notebook.pageCount())
                : resources.getString(R.string.book_pages, notebook.pageCount());
        infoText.setText(pageText);
        editableTitle.setText(notebook.title);

        // The sync badge shows only for notebooks whose image cache is not generated.
        if (notebook.imageCacheGenerated) {
            ((View)bookItem.getTag(R.id.book_sync_status)).setVisibility(View.GONE);
        } else {
            ((View)bookItem.getTag(R.id.book_sync_status)).setVisibility(View.VISIBLE);
        }

        return bookItem;
    }
}
