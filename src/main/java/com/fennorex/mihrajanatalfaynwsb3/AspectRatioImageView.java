package com.fennorex.mihrajanatalfaynwsb3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio. The size can be capped by a fraction
 * of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int ratioViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context con, AttributeSet attrs) {
        this(con, attrs, 0);
    }

    public AspectRatioImageView(Context con, AttributeSet attrs, int defStyle) {
        super(con, attrs, defStyle);

        TypedArray styled = con.obtainStyledAttributes(attrs, StyleableResources.Styleable.AspectRatioImageView, defStyle, 0);
        // The fit attribute is a bit set: bit 1 fits width and bit 2 fits height, so a value of 3 sets
        // both.
        this.fitWidth = (styled.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        this.fitHeight = (styled.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        // View.NO_ID means no ancestor cap. Both ratios default to 1.0, and the cap is applied only when
        // at least one ratio differs from 1.0.
        this.ratioViewId = styled.getResourceId(R.styleable.AspectRatioImageView_ratioView, View.NO_ID);
        this.widthRatio = styled.getFloat(R.styleable.AspectRatioImageView_ratioWidth, 1.0F);
        this.heightRatio = styled.getFloat(R.styleable.AspectRatioImageView_ratioHeight, 1.0F);
        styled.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double viewWidth, viewHeight;

        // Do not have to take into account padding in the image dimensions; padding is part of
        // the view and must not be used to determine whether the image can be scaled up.
        // So, we remove padding from the computation of the view dimensions, while always adding
        // it at the end with all calls to super.onMeasure().
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        // Dimensions of the view minus paddings
        viewWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        viewHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // If we have a ratioViewId and at least one ratio != 1, we must adjust viewWidth or viewHeight to
        // account for the ratios. Do not take view padding into account in the limits, since
        // it is a property of the view.
        if (ratioViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up the parents to the first view whose id is ratioViewId. If none matches, the
            // limits stay unchanged. The walk ends at the window's root, whose parent is no View.
            for (View v = (View) getParent(); v != null;
                    v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.getId() == ratioViewId) {
                    ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                    if (layoutParams != null) {
                        // Max width
                        double maxWidth = 0;
                        // A fixed layout size takes priority; match_parent and wrap_content (<= 0)
                        // fall back to the measured size. E.g. width 400, widthRatio 0.5 and
                        // padding 20 give maxWidth 180.
                        if (layoutParams.width > 0) {
                            maxWidth = (layoutParams.width * widthRatio) - hPadding;
                        } else {
                            // Use measured width
                            maxWidth = (v.getMeasuredWidth() * widthRatio) - hPadding;
                        }

                        // Max height
                        double maxHeight = 0;
                        if (layoutParams.height > 0) {
                            maxHeight = (layoutParams.height * heightRatio) - vPadding;
                        } else {
                            // Use measured height
                            maxHeight = (v.getMeasuredHeight() * heightRatio) - vPadding;
                        }

                        // A non-positive limit is treated as unknown and never caps.
                        if (maxHeight > 0 && viewHeight > maxHeight) {
                            viewHeight = maxHeight;
                        }

                        if (maxWidth > 0 && viewWidth > maxWidth) {
                            viewWidth = maxWidth;
                        }
                    }
                    break;
                }
            }
        }

        Drawable image = getDrawable();
        if (image != null) {
            // With both flags set, the image is scaled uniformly by the smaller factor so it fits
            // both limits. E.g. a 200x100 image in 300x300 gives scale 1.5 and measures 300x150
            // plus padding.
            if (fitWidth && fitHeight) {
                double imageWidth = (double) image.getIntrinsicWidth();     // Dimensions of the image so we can use floating-point
                double imageHeight = (double) image.getIntrinsicHeight();   //     division to determine the scale factor

                // getIntrinsicWidth/Height return -1 for drawables with no natural size, such as
                // plain colours. Falling back here avoids dividing by zero or a negative size.
                if (imageWidth <= 0.0 || imageHeight <= 0.0) {
                    // Image dimensions aren't valid, so just call base class method.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    double widthScale = Math.abs(viewWidth/imageWidth);
                    double heightScale = Math.abs(viewHeight/imageHeight);

                    double scale =  Math.min(widthScale, heightScale);

                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    int scaledWidth = (int)((imageWidth * scale) + 0.5);
                    int scaledHeight = (int)((imageHeight * scale) + 0.5);

                    // Add horizontal and vertical padding back to the dimensions we pass in to the
                    // super-class method.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(scaledWidth + hPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(scaledHeight + vPadding, MeasureSpec.EXACTLY));
                }
            } else if (fitWidth) {
                double imageWidth = (double) image.getIntrinsicWidth();     // Dimensions of the image so we can use floating-point

                if (imageWidth <= 0.0) {
                    // Image dimensions aren't valid, so just call base class method.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    double imageHeight = (double) image.getIntrinsicHeight();   //     division to determine the scale factor
                    // Width is kept and height follows the image ratio. E.g. viewWidth 300 on a
                    // 200x100 image gives 150.
                    int scaledHeight = (int)((viewWidth * imageHeight / imageWidth) + 0.5);

                    // Use measured dimension from super class for width. Pass up scaled height
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(scaledHeight + vPadding, MeasureSpec.EXACTLY));
                }
            } else if (fitHeight) {
                double imageHeight = (double) image.getIntrinsicHeight();   // Dimensions of the image so we can use floating-point

                if (imageHeight <= 0.0) {
                    // Image dimensions aren't valid, so just call base class method.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    double imageWidth = (double) image.getIntrinsicWidth();     //     division to determine the scale factor
                    // Height is kept and width follows the image ratio. E.g. viewHeight 300 on a
                    // 200x100 image gives 600.
                    int scaledWidth = (int)((imageWidth * viewHeight / imageHeight) + 0.5);

                    // Use measured dimension from super class for height. Pass up scaled width
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(scaledWidth + hPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
