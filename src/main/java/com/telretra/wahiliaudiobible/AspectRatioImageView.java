/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, using flags, an optional ancestor
 * id and two ratios read from XML attributes. onMeasure takes the offered size less padding and
 * may cap it at a fraction of that ancestor's size. It then replaces one or both measure specs
 * with EXACTLY specs computed from the drawable and passes them to ImageView.onMeasure. With no
 * drawable, no positive intrinsic size or no flag set, the offered specs pass through unchanged.
 */
package com.telretra.wahiliaudiobible;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * Bit 1 of adjust: when it is set alone, onMeasure derives the height from the width.
     */
    private final boolean useWidthRatio;
    /**
     * Bit 2 of adjust: when it is set alone, the width is derived from the height. With both bits
     * set, the image is fitted inside the available box instead.
     */
    private final boolean useHeightRatio;
    private final int parentId;
    /**
     * Fractions of the ancestor's size used as a cap, both defaulting to 1.0. When both are 1.0,
     * the ancestor is not looked up even if parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The adjust attribute holds bit flags: 1 = height follows width, 2 = width follows height
        useWidthRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        useHeightRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // NO_ID means no ancestor cap, and the ancestor search in onMeasure is skipped.
        parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, NO_ID);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        typedArray.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
        double imgWidthLimit = 0.0, imgHeightLimit = 0.0;
        // Content size inside the padding, taken whatever the spec mode; it is negative when the
        // padding exceeds the offered size.
        double imgWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double imgHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        if (parentId != NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View p = getParent() instanceof View ? (View)getParent() : null;
            while (p != null) {
                // Only the nearest ancestor with the matching id is used, and the loop stops there
                // even when that ancestor has no layout params.
                if (p.getId() == parentId) {
                    ViewGroup.LayoutParams params = p.getLayoutParams();
                    if (params != null) {
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead. Example: width 600, ratio 0.5 and padding 20 give a limit of
                        // 280.
                        if (params.width > 0) {
                            imgWidthLimit = (params.width * widthRatio) - paddingWidth;
                        } else {
                            imgWidthLimit = (p.getMeasuredWidth() * widthRatio) - paddingWidth;
                        }
                        if (params.height > 0) {
                            imgHeightLimit = (params.height * heightRatio) - paddingHeight;
                        } else {
                            imgHeightLimit = (p.getMeasuredHeight() * heightRatio) - paddingHeight;
                        }

                        // A limit can only shrink the size; a limit of 0 or below, as from an
                        // ancestor not yet measured, is ignored.
                        if (imgWidthLimit > 0 && imgWidth > imgWidthLimit)
                            imgWidth = imgWidthLimit;
                        if (imgHeightLimit > 0 && imgHeight > imgHeightLimit)
                            imgHeight = imgHeightLimit;
                    }
                    break;
                }
                // The root's parent is the window's, which is no View: the walk ends there.
                p = p.getParent() instanceof View ? (View)p.getParent() : null;
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (useWidthRatio && useHeightRatio) {
                double imgWf = d.getIntrinsicWidth();
                double imgHf = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, which leaves the specs as
                // offered.
                if (imgWf > 0 && imgHf > 0) {
                    double scaleW = Math.abs(imgWidth / imgWf);
                    double scaleH = Math.abs(imgHeight / imgHf);
                    // The smaller scale fits the whole image inside the box. Example: box 400x300
                    // and drawable 200x100 give scaleW 2, scaleH 3 and scale 2, so the result is
                    // 400x200 before padding.
                    double scale = Math.min(scaleW, scaleH);
                    double scaledW = imgWf * scale;
                    double scaledH = imgHf * scale;

                    // Adding 0.5 before the cast rounds to the nearest pixel, and padding is added
                    // back so the spec covers the whole view.
                    int finalW = (int) ((scaledW) + 0.5) + paddingWidth;
                    int finalH = (int) ((scaledH) + 0.5) + paddingHeight;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(finalW, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(finalH, MeasureSpec.EXACTLY);
                }
            } else if (useWidthRatio) {
                double imgWf = d.getIntrinsicWidth();

                if (imgWf > 0) {
                    double imgHf = d.getIntrinsicHeight();
                    // Height follows the content width whatever height was offered. Example: width
                    // 300 and a 200x100 drawable give 150.
                    double scaledH = imgWidth * imgHf / imgWf;

                    int finalH = (int) ((scaledH) + 0.5) + paddingHeight;
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(finalH, MeasureSpec.EXACTLY);
                }
            } else if (useHeightRatio) {
                double imgHf = d.getIntrinsicHeight();

                if (imgHf > 0) {
                    double imgWf = d.getIntrinsicWidth();
                    // Width follows the content height. Example: height 240 and a 100x200 drawable
                    // give 120.
                    double scaledW = imgHeight * imgWf / imgHf;

                    int finalW = (int) ((scaledW) + 0.5) + paddingWidth;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(finalW, MeasureSpec.EXACTLY);
                }
            } // otherwise not enabled
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
