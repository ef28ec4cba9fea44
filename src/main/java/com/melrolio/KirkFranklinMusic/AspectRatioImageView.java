/*
 * ImageView that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * flags that pick the driving dimension, plus an optional ancestor id and width and height ratios.
 * onMeasure takes the spec sizes minus padding as the available box and may cap that box to a
 * fraction of the ancestor. It then derives the other dimension from the drawable and passes
 * EXACTLY specs to ImageView. It falls back to the incoming specs when there is no drawable, no
 * usable intrinsic size, or no driving flag.
 */
package com.melrolio.KirkFranklinMusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean widthDriven;
    private final boolean heightDriven;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);

        int drivenBy = typedArray.getInt(R.styleable.AspectRatioImageView_drivenBy, 0);
        // drivenBy is a bit set: 1 means width, 2 means height, and 3 means both. The default 0
        // sets neither flag, so ImageView measures normally.
        widthDriven = ((drivenBy & 1) == 1);
        heightDriven = ((drivenBy & 2) == 2);

        // -1 means no ancestor limit.
        parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);

        // Both ratios default to 1.0. The ancestor cap only runs when at least one of them differs
        // from 1.0.
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);

        int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        int specHeight = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // The mode is ignored here. Under an UNSPECIFIED spec the size can be 0, and the derived
        // dimension then ends up as just the padding.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // Limit the size by a fraction of the given ancestor's size
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // The walk climbs through View parents and stops at the first parent that is not a
            // View, such as the view root.
            for (View parent = (View) getParent(); parent != null;
                    parent = parent.getParent() instanceof View ? (View) parent.getParent() : null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout-param size is preferred; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so the last measured size is used instead. For example, a
                        // 1000 px wide ancestor with widthRatio 0.5 and 20 px padding gives maxW
                        // 480.
                        int width = layoutParams.width > 0 ? layoutParams.width : parent.getMeasuredWidth();
                        double maxW = width * widthRatio - horizontalPadding;

                        int height = layoutParams.height > 0 ? layoutParams.height : parent.getMeasuredHeight();
                        double maxH = height * heightRatio - verticalPadding;

                        // The cap only shrinks the box, and a non-positive cap is ignored.
                        if (maxW > 0 && maxWidth > maxW)
                            maxWidth = maxW;
                        if (maxH > 0 && maxHeight > maxH)
                            maxHeight = maxH;
                    }
                    // Only the first matching ancestor counts. If no ancestor has the id, the box
                    // stays uncapped.
                    break;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (widthDriven && heightDriven) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableWidth > 0 && drawableHeight > 0) {
                    // These locals shadow the fields. Taking the minimum fits the image inside
                    // both limits: a 400x300 box and a 200x100 drawable give ratios 2 and 3, so
                    // the scale is 2 and the result is 400x200 plus padding.
                    double widthRatio = Math.abs(maxWidth / drawableWidth);
                    double heightRatio = Math.abs(maxHeight / drawableHeight);
                    double ratio = Math.min(widthRatio, heightRatio);

                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    int width = (int) (drawableWidth * ratio + 0.5) + horizontalPadding;
                    int height = (int) (drawableHeight * ratio + 0.5) + verticalPadding;

                    width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    super.onMeasure(width, height);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (widthDriven) {
                double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0) {
                    // For example, a maxWidth of 300 with a 200x100 drawable gives a height of 150
                    // plus padding. The width spec passes through unchanged, so any ancestor cap
                    // affects only the height.
                    int height = (int) (0.5 + (maxWidth * drawable.getIntrinsicHeight() / drawableWidth)) + verticalPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (heightDriven) {
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    // This mirrors the width-driven case: the width follows the height, and the
                    // height spec passes through unchanged.
                    int width = (int) (0.5 + (maxHeight * drawable.getIntrinsicWidth() / drawableHeight)) + horizontalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
