/*
 * Measures a spacer whose width or height can be a fraction of the display size instead of a
 * normal layout dimension. The constructor reads each fraction and a code naming the screen axis
 * it is based on. onMeasure then replaces the standard measurement for each dimension that has a
 * fraction. A dimension without a fraction stays NaN and keeps the platform measurement.
 */
package com.renreria.bamboopapertab.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import com.renreria.bamboopapertab.R;
import enums.ChangeKind;

/*
 * Used as a spacing View. Allows to set its width / height as a fraction of screen width / height.
 */
public class FractionalSpacerView extends View
{
    private static int INVALID_TYPE = 0;
    private static int TYPE_WIDTH = 1;
    private static int TYPE_HEIGHT = 2;

    public float widthFraction;
    public float heightFraction;
    public int widthType;
    public int heightType;
    public Point screenSize;
    {
        screenSize = new Point();
        widthType = TYPE_WIDTH;
        heightType = TYPE_HEIGHT;
    }

    public FractionalSpacerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FractionalSpacerView);
        // NaN marks a dimension with no fraction set.
        widthFraction = heightFraction = Float.NaN;

        int count = a.getIndexCount();
        for (int i = 0; i < count; i++)
        {
            int attr = a.getIndex(i);

            // Attribute indices: 0 is the height axis code, 1 the height fraction, 2 the width
            // axis code and 3 the width fraction. Axis code 0 means screen width, 1 means screen
            // height, and any other code is invalid.
            switch (attr) {
                case 0:
                {
                    int heightTypeCode = a.getInteger(attr, ChangeKind.ordinal(heightType));
                    int heightType;
                    switch (heightTypeCode) {
                        case 0 : heightType = TYPE_WIDTH; break;
                        case 1 : heightType = TYPE_HEIGHT; break;
                        default : heightType = INVALID_TYPE;
                    }
                    this.heightType = heightType;
                    break;
                }
                case 1:
                {
                    // With base and pbase both 1, the fraction comes back unscaled, so 25% is read
                    // as 0.25.
                    heightFraction = a.getFraction(attr, 1, 1, Float.NaN);
                    break;
                }
                case 2:
                {
                    int widthTypeCode = a.getInteger(attr, ChangeKind.ordinal(widthType));
                    int widthType;
                    switch (widthTypeCode) {
                        case 0 : widthType = TYPE_WIDTH; break;
                        case 1 : widthType = TYPE_HEIGHT; break;
                        default : widthType = INVALID_TYPE;
                    }
                    this.widthType = widthType;
                    break;
                }
                case 3:
                {
                    widthFraction = a.getFraction(attr, 1, 1, Float.NaN);
                    break;
                }
            }
        }

        a.recycle();
    }

    /**
     * Scales the chosen screen axis by the fraction and rounds to nearest. Example: 0.25 of a
     * 1280-wide screen gives 320.5, which becomes 320. The invalid type 0 throws; any other
     * unknown type yields 0.
     */
    public static int computeSize(float skew, int skewType, Point screen)
    {
        switch (skewType) {
            case 0 : throw null;
            case 1 : return (int) (screen.x * (skew / 1) + 0.5f);
            case 2 : return (int) (screen.y * (skew / 1) + 0.5f);
        }
        return 0;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With neither fraction set, the platform measurement stands.
        if (Float.isNaN(widthFraction) && Float.isNaN(heightFraction)) {
            return;
        }
        WindowManager window = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        window.getDefaultDisplay().getSize(screenSize);
        // Each axis uses its own type, so a width can follow screen height or the reverse.
        int measuredWidth = Float.isNaN(widthFraction) ? getMeasuredWidth() : computeSize(widthFraction, widthType, screenSize);
        int measuredHeight = Float.isNaN(heightFraction) ? getMeasuredHeight() : computeSize(heightFraction, heightType, screenSize);
        setMeasuredDimension(measuredWidth, measuredHeight);

        // Makes the computed height the view's minimum height as well.
        setMinimumHeight(getMeasuredHeight());
    }
}
