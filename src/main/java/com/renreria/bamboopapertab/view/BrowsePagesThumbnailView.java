/*
 * Builds one page-thumbnail cell: both constructors inflate its layout into this ConstraintLayout
 * and keep references to the date, number, progress and image children. The setters push data into
 * those children. The date and number setters do nothing when their view is missing, while the
 * others expect theirs to exist. toString identifies the cell by identity hash and its thumbnail
 * tag.
 */
package com.renreria.bamboopapertab.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renreria.bamboopapertab.R;

public class BrowsePagesThumbnailView extends ConstraintLayout
{
    public TextView dateText;
    public TextView numberText;
    public ProgressBar loadingIndicator;
    public ImageView thumbnailImage;

    public BrowsePagesThumbnailView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        inflateViews(context);
    }

    public BrowsePagesThumbnailView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        inflateViews(context);
    }

    public void setDate(CharSequence date)
    {
        // findViewById yields null when the inflated layout has no view with this id, and the
        // check makes the setter a no-op then.
        if (dateText != null) dateText.setText(date);
    }
    public void setLoadingIndicatorVisible(boolean visible)
    {
        // GONE takes the spinner out of layout entirely rather than just hiding it.
        loadingIndicator.setVisibility(visible ? VISIBLE : GONE);
    }
    public void setPageNumber(int number)
    {
        if (numberText != null)
        {
            numberText.setText(String.valueOf(number));
        }
    }
    public void setThumbnailOutlineProvider(ViewOutlineProvider outlineProvider)
    {
        thumbnailImage.setOutlineProvider(outlineProvider);
    }

    public final void inflateViews(Context context)
    {
        // Inflate layout
        View.inflate(context, R.layout.browse_pages_thumbnail_layout, this);

        // Get subviews
        dateText = findViewById(R.id.browse_pages_thumbnail_text_view_date);
        numberText = findViewById(R.id.browse_pages_thumbnail_text_view_number);

        loadingIndicator = findViewById(R.id.browse_pages_thumbnail_progress_indicator);

        thumbnailImage = findViewById(R.id.browse_pages_thumbnail_image_view);
        // With MATRIX the bitmap is drawn through the view's image matrix instead of being fitted
        // automatically, so the caller controls scaling and position.
        thumbnailImage.setScaleType(ImageView.ScaleType.MATRIX);
    }

    @Override
    public final String toString()
    {
        // For example "{1a2b3c # 5}"; the tag part reads "null" when no tag_browse_pages_thumb tag
        // is set.
        return "{" + Integer.toHexString(System.identityHashCode(this)) + " # " + getTag(R.id.tag_browse_pages_thumb) + "}";
    }
}
