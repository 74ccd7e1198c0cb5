/*
 * Turns theme attributes into colours for the music controls. resolveThemeResource, themedContext
 * and primaryColor or secondaryColor form a chain: a theme attribute gives a style, the style
 * gives a wrapped context, and that context gives its text colours. Both resolve helpers return 0
 * when the theme doesn't set the attribute.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours the music controls take from the toolbar theme.
 */
public final class ThemeColors {
    private ThemeColors() {
    }

    /**
     * The resource a theme attribute refers to, e.g. the style of R.attr.toolbar_theme.
     * @return the resource id, or 0 when the theme doesn't set the attribute
     */
    public static int resolveThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows references, so an attribute that points at another attribute
        // or resource ends at its final value.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context seen through the given theme, e.g. the toolbar's. */
    public static Context themedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The active icon colour of a themed context: its primary text colour. */
    public static int primaryColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The inactive icon colour of a themed context: its secondary text colour.
     * @param fallback the colour to use when the theme has none
     */
    public static int secondaryColor(Context themed, int fallback) {
        int color = resolveColor(themed, android.R.attr.textColorSecondary);
        // A resolved colour of exactly 0 (transparent black) can't be told apart from a missing
        // one, so it also gives the fallback.
        return color != 0 ? color : fallback;
    }

    /**
     * The colour a theme attribute gives, taking the default colour of a colour state list.
     * @return the colour, or 0 when the theme doesn't set the attribute
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A colour written as a literal value arrives directly in data.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // A colour resource, such as a selector, is loaded as a ColorStateList and its default
        // colour is used. Anything else gives 0.
        return value.resourceId != 0
            ? ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor() : 0;
    }
}
