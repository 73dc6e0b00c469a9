/*
 * Loads typefaces on first use and keeps each one in a static field for the rest of the process,
 * so later calls return the same object. The bold condensed, light, bold and thin getters use
 * built-in system font families on newer API levels and fall back to bundled asset files on older
 * ones. getTypeface turns a font key into a system family name plus a style, and sends any key
 * containing "medium" to the bundled medium font.
 */
package com.dg.android.soda.util;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

public final class FontUtils {

    private FontUtils()
    {
    }

    private static Typeface clockMono;
    public static Typeface getClockMono(Context context)
    {
        // The context is used only on the first call, to open the asset. Later calls return the
        // cached typeface whatever context is passed.
        if (clockMono == null)
        {
            clockMono = Typeface.createFromAsset(context.getAssets(),
                    "fonts/AndroidClockMono-Thin.ttf");
        }
        return clockMono;
    }

    private static Typeface robotoCondensed;
    public static Typeface getRobotoCondensedBold(Context context)
    {
        if (robotoCondensed == null)
        {
            // Above ICE_CREAM_SANDWICH_MR1 the system family "sans-serif-condensed" is used in
            // bold; older devices load the bundled file.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            {
                robotoCondensed = getTypeface(context, "sans_serif_condensed_bold");
            }
            else
            {
                robotoCondensed = Typeface.createFromAsset(context.getAssets(),
                        "fonts/RobotoCondensed-Bold.ttf");
            }
        }
        return robotoCondensed;
    }

    private static Typeface robotoThin;
    public static Typeface getRobotoThin(Context context)
    {
        if (robotoThin == null)
        {
            // The thin family is used from the system only above JELLY_BEAN, one level later than
            // the other families.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
            {
                robotoThin = getTypeface(context, "sans_serif_thin");
            }
            else
            {
                robotoThin = Typeface.createFromAsset(context.getAssets(),
                        "fonts/Roboto-Thin.ttf");
            }
        }

        return robotoThin;
    }

    private static Typeface robotoLight;
    public static Typeface getRobotoLight(Context context)
    {
        if (robotoLight == null)
        {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            {
                robotoLight = getTypeface(context, "sans_serif_light");
            }
            else
            {
                robotoLight = Typeface.createFromAsset(context.getAssets(),
                        "fonts/Roboto-Light.ttf");
            }
        }

        return robotoLight;
    }

    private static Typeface robotoMedium;
    public static Typeface getRobotoMedium(Context context)
    {
        if (robotoMedium == null)
        {
            // Always loaded from assets on every API level. This is also where getTypeface ends up
            // for any key containing "medium".
            robotoMedium = Typeface.createFromAsset(context.getAssets(),
                    "fonts/Roboto-Medium.ttf");
        }

        return robotoMedium;
    }

    private static Typeface robotoBold;
    public static Typeface getRobotoBold(Context context)
    {
        if (robotoBold == null)
        {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            {
                robotoBold = getTypeface(context, "sans_serif_bold");
            }
            else
            {
                robotoBold = Typeface.createFromAsset(context.getAssets(),
                        "fonts/Roboto-Bold.ttf");
            }
        }

        return robotoBold;
    }


    private static String getFontLabel(Context context, String fontName)
    {
        // Strips "_bold" and turns underscores into hyphens. For example,
        // "sans_serif_condensed_bold" becomes "sans-serif-condensed".
        return fontName.replace("_bold", "").replace("_", "-");
    }

    public static Typeface getTypeface(Context context, String fontName)
    {
        if (fontName.contains("medium"))
        {
            return getRobotoMedium(context);
        }

        // The style comes from the "_bold" suffix: "sans_serif_bold" gives family "sans-serif"
        // with BOLD, and "sans_serif_light" gives "sans-serif-light" with NORMAL.
        boolean bold = fontName.contains("_bold");
        return Typeface.create(getFontLabel(context, fontName), bold ? Typeface.BOLD : Typeface.NORMAL);
    }
}
