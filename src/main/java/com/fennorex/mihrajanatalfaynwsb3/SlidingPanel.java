package com.fennorex.mihrajanatalfaynwsb3;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A <see cref="LinearLayout"/> panel with a configurable duration and a fade animation
 */
public class SlidingPanel extends LinearLayout
{
    /**
     * The duration read from the layout attributes
     */
    private int duration = 300;

    /**
     * Whether or not the panel is collapsed
     */
    private boolean collapsed = false;

    /**
     * The fade animation loaded from resources
     */
    private Animation fadeAnimation = null;

    /**
     * Reads the duration from the animationDuration attribute and keeps 300 when the attribute is
     * absent, matching the field's initial value.
     */
    public SlidingPanel(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        // Load all standard attributes
        TypedArray array = context.obtainStyledAttributes(attributeSet, StyleableResources.Styleable.SlidingPanel, 0, 0);

        // Read the duration property from the control, if present
        duration = array.getInt(R.styleable.SlidingPanel_animationDuration, 300);

        // When finished reading attributes, clean up
        array.recycle();

        // The animation is loaded once per panel, after the attributes are read and recycled.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * A listener that hides the panel when an animation finishes
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        @Override
        public final void onAnimationStart(Animation animation)
        {
        }

        @Override
        public final void onAnimationRepeat(Animation animation)
        {
        }

        // GONE rather than INVISIBLE, so the hidden panel also stops taking layout space.
        @Override
        public final void onAnimationEnd(Animation animation)
        {
            // Hide the panel once the animation completes
            setVisibility(View.GONE);
        }
    };

    /**
     * Holds the saved instance state of a <see cref="SlidingPanel"/> instance
     */
    static class SavedState extends BaseSavedState
    {
        /**
         * The standard CREATOR object for Parcelable, used for instantiating an instance from a parcel
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            /**
             * Instantiate a new SavedState from a parcel
             *
             * @param source The parcel to read from
             * @return The new SavedState read from the parcel
             */
            @Override
            public SavedState createFromParcel(Parcel source)
            {
                return new SavedState(source);
            }

            /**
             * Initialize a new array of SavedStates
             *
             * @param size The size of the array to create
             * @return The new, empty array of SavedState objects
             */
            @Override
            public SavedState[] newArray(int size)
            {
                // Parcelable contract: an array of the requested size, every slot null.
                return new SavedState[size];
            }
        };

        /**
         * The saved integer state value
         */
        int value;

        /**
         * Initialize a new SavedState from a parcel
         *
         * @param source The incoming parcel
         */
        private SavedState(Parcel source)
        {
            // Reads must follow the order writeToParcel writes: the base state first, then value.
            super(source);

            value = source.readInt();
        }

        /**
         * Writes this SavedState to a parcel
         *
         * @param destination  The parcel to write to
         * @param writeOptions Additional flags about how the object should be written
         */
        @Override
        public void writeToParcel(Parcel destination, int writeOptions)
        {
            super.writeToParcel(destination, writeOptions);

            // Written after the base state; the parcel constructor reads it back in this same
            // position.
            destination.writeInt(value);
        }
    }
}
