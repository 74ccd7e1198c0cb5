package com.fennorex.mihrajanatalfaynwsb3;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An <see cref="ImageView"/> that tints its image from a color state list
 */
public class TintableImageView extends ImageView
{
    /**
     * The list of colors, to apply to the image based on the available state
     */
    private ColorStateList tintList;

    /**
     * The mode that indicates how the tint will be applied
     */
    private PorterDuff.Mode tintMode;

    /**
     * Passes 0 for defStyleAttr, so no default style attribute is applied.
     */
    public TintableImageView(Context context, AttributeSet attrs)
    {
        // Make the call to the base constructor
        super(context, attrs);

        // Set before loadAttributes, because applyTint passes tintMode to setColorFilter.
        tintMode = PorterDuff.Mode.SRC_IN;

        // Load the attributes assigned to the view, if present
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        // Make the call to the base constructor
        super(context, attrs, defStyleAttr);

        tintMode = PorterDuff.Mode.SRC_IN;

        // Load the attributes assigned to the view, if present
        loadAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Applies the tint to the image, based on the current drawable state
     */
    private void applyTint()
    {
        if (tintList != null)
        {
            // A state with no match yields color 0, fully transparent; with SRC_IN that makes the
            // image transparent.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    /**
     * Loads all attributes from the inflation pipeline
     *
     * @param context      The context the view is created in
     * @param attrs        A list of XML attributes defined for this instance
     * @param defStyleAttr The default style attribute
     */
    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr)
    {
        // If a resource is missing, the assignment and applyTint below do not run; tintList keeps
        // its prior value, null when constructing.
        try
        {
            // Skip attribute loading when there is no context
            if (context != null)
            {
                // Load all standard attributes
                TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, StyleableResources.Styleable.TintableImageView, defStyleAttr, 0);

                // Check for an assigned tint list
                int tintResourceId = array.getResourceId(R.styleable.TintableImageView_tint, 0);

                // 0 means the attribute is not a resource reference; the fallback below reads it
                // as an inline color and yields null when it is absent.
                if (tintResourceId != 0)
                {
                    // Apply the tint from a color state list resource
                    tintList = AppCompatResources.getColorStateList(context, tintResourceId);
                }
                else
                {
                    // Apply the tint from the attribute's color value, if present
                    tintList = array.getColorStateList(R.styleable.TintableImageView_tint);
                }

                // When finished reading attributes, clean up
                array.recycle();

                // Apply the tint from the tint list, if it was found
                applyTint();
            }
        }
        catch (Resources.NotFoundException ignored)
        {
            // Missing resources are ignored
        }
    }

    /**
     * Provides a way to set the color tint to apply to this image programmatically
     *
     * @param tintList The list of colors to apply on this control, when requested
     * @param tintMode The mode that indicates how the tint will be applied
     */
    public final void setTintList(ColorStateList tintList, PorterDuff.Mode tintMode)
    {
        this.tintList = tintList;
        this.tintMode = tintMode;

        if (tintList != null)
        {
            // Applies the color for the current state right away instead of waiting for the next
            // state change.
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);

            // Invalidate this image in order to see the tint right away
            invalidate();
        }
        else
        {
            // A null list removes any existing filter; drawableStateChanged then stops tinting.
            super.clearColorFilter();
        }
    }

    /**
     * Performs actions when the state of this object has changed,
     * tinting the image according to the current tint list
     */
    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        // The null check also covers calls made from the base constructor, before tintList is
        // assigned. A non-stateful list gives the same color in every state, so it is not
        // reapplied.
        if (tintList != null && tintList.isStateful())
        {
            // Apply the required tint from the list, based on the specific drawable state
            applyTint();
        }
    }
}
