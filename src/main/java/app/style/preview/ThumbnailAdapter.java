/*
 * Builds the rows of the page-browsing grid for a notebook. Each row shows the page's date and
 * number, plus a rounded thumbnail made of a shared paper background with the page's own image
 * drawn over it. The row also gets a rotation matching the screen orientation, a selected state
 * for the last viewed page and an optional loading indicator. Page-change callbacks are posted to
 * a handler as RunnableTask kind 0, which sets the page again in the list so that the row is
 * redrawn. The paper background is built on the first getView and reused while thumbnailBitmap
 * stays set, and rotationMatrix is one shared object rewritten on every getView.
 */
package app.style.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.graphics.ThumbDrawable;
import com.renreria.bamboopapertab.view.BrowsePagesThumbnailView;

import app.adapter.ObservableListAdapter;
import app.torvelia.TorveLia;
import app.torvelia.Paper;
import app.torvelia.StyleManager;
import app.device.BitmapSaver;
import app.device.ResourceUtils;
import app.drawing.StrokeRenderer2.Orientation;
import app.ink.Notebook;
import app.ink.Page;
import app.listeners.BrowsePagesPresenter;
import app.pageanim.ContiguousListChecker;
import app.storage.PageListener;

import observable.ObservableArrayList;

import java.util.Date;
import java.util.HashMap;

/**
 * Adapter for image thumbnails in the page list UI
 */
public final class ThumbnailAdapter extends ObservableListAdapter<Page> implements PageListener {

    public final ContiguousListChecker selectionModel;
    public final StyleManager resourceLoader;
    public final Notebook notebook;
    public final Handler handler;
    /**
     * Maps a page to a Boolean: true shows the loading indicator, while false hides it once and is
     * then removed by getView.
     */
    public final HashMap loadingStates;
    /**
     * The same list as notebook.pages and as the one given to the superclass, so its positions
     * match getItem.
     */
    public final ObservableArrayList pageList;
    public final BrowsePagesPresenter presenter;
    public final int thumbWidth;
    public final int thumbHeight;
    public final int cornerRadius;
    /**
     * Shared by every row and rewritten in each getView before it is applied.
     */
    public Matrix rotationMatrix;
    public Orientation orientation;
    /**
     * Paper background shared by all rows; it is null until the first getView builds it.
     */
    public Bitmap thumbnailBitmap;
    /**
     * Clips each thumbnail to a rounded rectangle of the view's current size, using cornerRadius.
     */
    public ViewOutlineProvider outlineProvider = new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ThumbnailAdapter.this.cornerRadius);
        }
    };

    public ThumbnailAdapter(
            Context context,
            Notebook notebook,
            StyleManager resourceLoader,
            BrowsePagesPresenter presenter,
            ContiguousListChecker selectionModel,
            Orientation orientation) {
        super(context, notebook.pages);

        this.pageList = notebook.pages;
        this.selectionModel = selectionModel;
        this.notebook = notebook;
        this.presenter = presenter;
        this.thumbWidth = ResourceUtils.getThumbnailWidth(context);
        this.thumbHeight = ResourceUtils.getThumbnailHeight(context);
        this.cornerRadius = (int) context.getResources().getDimension(R.dimen.browse_pages_thumbnail_corner_radius);

        // Created on the constructing thread, so posted RunnableTasks run on that thread's looper.
        handler = new Handler();
        loadingStates = new HashMap();

        this.resourceLoader = resourceLoader;
        this.orientation = orientation;
        rotationMatrix = new Matrix();
    }

    @Override
    public void onPagesReloaded() {
        // not implemented
    }

    @Override
    public void onPageUpdated(final Page page) {
        // not implemented
    }

    @Override
    public void onPageChanged(final Page page, boolean contentChanged) {
        // Posting moves the list update onto the handler's thread, whichever thread reported the
        // change; contentChanged is not used.
        handler.post(new RunnableTask(0, this, page));
    }

    /**
     * Searches the adapter items one by one using equals, and returns -1 when the page is absent.
     */
    public int indexOf2(Page page) {
        for (int i = 0; i < getCount(); i++)
            if (getItem(i).equals(page)) {
                return i;
            }

        return -1;
    }

    @Override
    public long getItemId(int position) {
        return ((Page) (pageList.get(position))).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        Page page = getItem(position);
        final Context context = viewGroup.getContext();
        final boolean isPhone = context.getResources().getBoolean(R.bool.is_smartphone);
        BrowsePagesThumbnailView browsePagesThumbnailView = null;
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            browsePagesThumbnailView =
                    (BrowsePagesThumbnailView) layoutInflater.inflate(R.layout.browse_pages_thumbnail, viewGroup, false);
        } else {
            browsePagesThumbnailView = (BrowsePagesThumbnailView) convertView;
        }

        browsePagesThumbnailView.setDate(
                DateFormat.getDateFormat(context).format(new Date(page.creationTime)));
        browsePagesThumbnailView.setPageNumber(page.number);

        int w = thumbWidth;
        int h = thumbHeight;
        // On tablets in either landscape orientation the box is swapped, so 150×200 becomes
        // 200×150; phones keep the portrait size.
        if (!isPhone) {
            if (orientation == Orientation.LANDSCAPE || orientation == Orientation.REVERSE_LANDSCAPE) {
                w = thumbHeight;
                h = thumbWidth;
            }
        }

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) browsePagesThumbnailView
            .thumbnailImage.getLayoutParams();

        layoutParams.width = w;
        layoutParams.height = h;

        // Each non-zero ordinal rotates about the origin and then translates the result back into
        // positive coordinates. Rotating by -90 maps x in 0..thumbWidth to y in -thumbWidth..0, so
        // translating by thumbWidth brings it back to 0..thumbWidth. The 180 case needs both
        // sizes, and the 90 case needs thumbHeight along x.
        switch (orientation.ordinal()) {
            case 0:
                rotationMatrix.reset();
                break;
            case 1:
                rotationMatrix.setRotate(-90);
                rotationMatrix.postTranslate(0, thumbWidth);
                break;
            case 2:
                rotationMatrix.setRotate(180);
                rotationMatrix.postTranslate(thumbWidth, thumbHeight);
                break;
            case 3:
                rotationMatrix.setRotate(90, 0, 0);
                rotationMatrix.postTranslate(thumbHeight, 0);
                break;
        }

        BrowsePagesPresenter browsePagesPresenter = (BrowsePagesPresenter) presenter;

        Bitmap bitmap = null;
        // The page image is taken from the memory cache first; on a miss it is loaded from storage
        // only when removeImage returns true, otherwise it stays null and only the paper is drawn.
        final Uri backgroundUri = page.thumbUri;
        if (backgroundUri != null) {
            bitmap = browsePagesPresenter.bitmapCacheManager.get(backgroundUri);
            if (bitmap == null) {
                if (browsePagesPresenter.filePersistence.removeImage(backgroundUri)) {
                    bitmap = browsePagesPresenter.filePersistence.loadBitmap(backgroundUri);
                }
            }
        }

        // The paper is built once for the notebook's style at the portrait thumbnail size, and
        // later calls reuse it in any orientation.
        if (thumbnailBitmap == null) {
            final int thumbnailWidth = ResourceUtils.getThumbnailWidth(context);
            final int thumbnailHeight = ResourceUtils.getThumbnailHeight(context);

            TorveLia style = resourceLoader.getStyle(notebook.bookId, true);
            BitmapFactory.Options options = new BitmapFactory.Options();
            Paper paper = style.findPaper(notebook.height);
            // An unsupported paper falls back to the style's default paper.
            if (!paper.supported) {
                paper = style.findPaper(style.defaultPaperId);
            }
            int resId = paper.paperThumbResId;
            Bitmap paperThumbnail;

            if (resId != 0) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(context.getResources(), resId, options);

                final int targetWidth = thumbnailWidth;
                final int targetHeight = thumbnailHeight;
                final int height = options.outHeight;
                final int width = options.outWidth;
                int inSampleSize = 1;

                // Double the sample size while both sides still exceed the target, then step back once.
                while ((height / inSampleSize) > targetHeight && (width / inSampleSize) > targetWidth) {
                    inSampleSize *= 2;
                }
                // Example: a 2048×1536 resource with a 256×192 target doubles the sample size up
                // to 8, where 256 is no longer above 256, then steps back to 4 and decodes 512×384
                // before the exact scale below. A resource already at or under the target gives
                // 1/2 = 0, which the decoder treats as 1.
                options.inSampleSize = inSampleSize / 2;
                options.inJustDecodeBounds = false;

                Bitmap paperBitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
                if (paperBitmap.getWidth() != thumbnailWidth || paperBitmap.getHeight() != thumbnailHeight) {
                    paperBitmap = Bitmap.createScaledBitmap(paperBitmap, thumbnailWidth, thumbnailHeight, true);
                }

                paperThumbnail = paperBitmap;
            } else {
                // Without a thumbnail resource, the full paper image is decoded unscaled and then
                // rendered down to the thumbnail size.
                int paperResId = resourceLoader.getStyle(notebook.bookId, true).getPaperResId(notebook.height);

                options.inDither = true;
                options.inScaled = false;
                Bitmap paperImage = BitmapFactory
                        .decodeResource(this.context.getResources(), paperResId, options);

                DisplayMetrics currentMetrics = this.context.getResources().getDisplayMetrics();
                BitmapSaver.TransformParams transformParams = null;
                // Phones scale by the notebook's scale times the screen density; other devices
                // scale by densityDpi/160, so 320 dpi gives 2.
                if (this.context.getResources().getBoolean(R.bool.is_smartphone)) {
                    float desiredScale = page.notebook.scale * this.context.getResources().getDisplayMetrics().density;
                    transformParams = BitmapSaver.TransformParams
                            .create(paperImage, desiredScale, new Rect(0, 0, currentMetrics.widthPixels, currentMetrics.heightPixels));
                } else {
                    Rect xform = new Rect(0, 0, currentMetrics.widthPixels, currentMetrics.heightPixels);
                    transformParams = BitmapSaver.TransformParams.create(paperImage, 1f / 160f * currentMetrics.densityDpi, xform);
                }

                paperThumbnail = BitmapSaver.render(transformParams, thumbnailWidth, thumbnailHeight);
            }
            thumbnailBitmap = paperThumbnail;
        }

        Bitmap thumbnail = thumbnailBitmap;
        // Each row gets a new drawable that pairs the shared paper bitmap with this page's image.
        final ThumbDrawable thumbDrawable = new ThumbDrawable(cornerRadius, thumbnail);
        thumbDrawable.bitmap2 = bitmap;
        thumbDrawable.shader = null;

        // When there is a page image, a clamped shader at full alpha draws it through paint2;
        // without one the shader stays null.
        if (thumbDrawable.bitmap2 != null) {
            thumbDrawable.shader = new BitmapShader(thumbDrawable.bitmap2, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            thumbDrawable.paint2.setShader(thumbDrawable.shader);
            thumbDrawable.paint2.setAlpha(255);
        } else {
            thumbDrawable.shader = null;
        }

        Matrix matrix = rotationMatrix;

        browsePagesThumbnailView.thumbnailImage.setImageDrawable(thumbDrawable);
        browsePagesThumbnailView.thumbnailImage.setImageMatrix(matrix);
        browsePagesThumbnailView.setThumbnailOutlineProvider(outlineProvider);

        // Only the last viewed page is marked, and it is marked both activated and selected.
        final boolean selected = page.equals(selectionModel.items.lastViewedPage);
        browsePagesThumbnailView.setActivated(selected);
        browsePagesThumbnailView.setSelected(selected);

        // A false entry is removed once it has hidden the indicator, so the next rebind treats the
        // page as having no entry. A true entry stays until something sets it to false, such as
        // the kind-0 task.
        Boolean isLoading = (Boolean) loadingStates.get(page);
        if (isLoading != null) {
            if (Boolean.FALSE.equals(isLoading)) {
                loadingStates.remove(page);
            }
            browsePagesThumbnailView.setLoadingIndicatorVisible(isLoading);
        } else {
            browsePagesThumbnailView.setLoadingIndicatorVisible(false);
        }

        return (View) (browsePagesThumbnailView);
    }
}
