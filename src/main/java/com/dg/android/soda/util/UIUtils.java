/*
 * Static helpers for theming and drawing in the Android UI. getTheme and getDialogTheme read the
 * theme choice from shared preferences, and the primary, secondary and tertiary text colors are
 * cached under the theme style id that getTheme returns, until init() empties those caches. The
 * drawable helpers turn theme attributes into resource ids with getThemeResourceId, load the
 * drawable, mutate it and tint it with an SRC_ATOP color filter. The bitmap helpers scale, convert
 * and recolor images. The rest converts units, sizes a ListView to its rows, formats durations and
 * shows a simple dialog.
 */
package com.dg.android.soda.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.graphics.TintableDrawable;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.entity.template.TaskTemplate;
import com.dg.soda.model.DurationBean;

import java.util.Arrays;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

public class UIUtils {

    /**
     * Fallback attribute name that resolveTaskTypeIconResKey uses when a template has no icon key.
     * It is looked up as an "attr" resource, not as a drawable.
     */
    public static final String DEFAULT_ICON_RES_KEY = "ic_task_type_normal";

    public static final String ADD_ICON_RES_KEY = "ic_action_new";
    public static final String INBOX_ICON_RES_KEY = "ic_action_inbox";
    public static final String QUCK_ADD_ICON_RES_KEY = "ic_quick_add";

    /**
     * Caches keyed by the style id from getTheme, so the light and dark themes each get their own
     * entry. The getters fill them lazily.
     */
    private static SparseArray<ColorStateList> primaryTextColor = new SparseArray<>(2);
    private static SparseArray<ColorStateList> secondaryTextColor = new SparseArray<>(2);
    private static SparseArray<ColorStateList> tertiaryTextColor = new SparseArray<>(2);

    /**
     * Swaps in empty caches so the next getter call resolves the text colors again from the theme.
     * It does not reset sBlue or greyscaleFilter.
     */
    public static void init() {
        primaryTextColor = new SparseArray<>(2);
        secondaryTextColor = new SparseArray<>(2);
        tertiaryTextColor = new SparseArray<>(2);
    }

    /**
     * A null string gives the default color in ARGB form, and a string without a leading '#' gets
     * one. For example, "FF8800" becomes "#FF8800". A string that already starts with '#' is
     * returned unchanged.
     */
    public static String getARGB(String colorString, int defaultColor) {
        if (colorString == null) {
            return ColorPickerPreference.convertToARGB(defaultColor);
        }
        if (!colorString.startsWith("#")) {
            return "#" + colorString;
        }
        return colorString;
    }

    /**
     * Color.parseColor throws IllegalArgumentException if the string from getARGB is not a color
     * it can parse.
     */
    public static int parseColor(String colorString, int defaultColor) {
        return Color.parseColor(getARGB(colorString, defaultColor));
    }

    /**
     * On a cache miss, the textColorPrimary attribute is resolved in the context's theme to a
     * resource id, and that ColorStateList is stored under the preference-based theme id. getTheme
     * reads the preferences on each of its three calls here.
     */
    public static ColorStateList getPrimaryTextColor(Context context) {
        if (primaryTextColor.get(getTheme(context)) == null) {
            primaryTextColor.put(getTheme(context),
                    context.getResources().getColorStateList(getThemeResourceId(context, android.R.attr.textColorPrimary)));
        }
        return primaryTextColor.get(getTheme(context));
    }

    /**
     * Same lazy, per-theme caching as getPrimaryTextColor, but for textColorSecondary.
     */
    public static ColorStateList getSecondaryTextColor(Context context) {
        if (secondaryTextColor.get(getTheme(context)) == null) {
            secondaryTextColor.put(getTheme(context),
                    context.getResources().getColorStateList(getThemeResourceId(context, android.R.attr.textColorSecondary)));
        }
        return secondaryTextColor.get(getTheme(context));
    }

    /**
     * Same lazy, per-theme caching as getPrimaryTextColor, but for textColorTertiary.
     */
    public static ColorStateList getTertiaryTextColor(Context context) {
        if (tertiaryTextColor.get(getTheme(context)) == null) {
            tertiaryTextColor.put(getTheme(context),
                    context.getResources().getColorStateList(getThemeResourceId(context, android.R.attr.textColorTertiary)));
        }
        return tertiaryTextColor.get(getTheme(context));
    }

    /**
     * -1 marks the color as not yet resolved. Once set, it is kept for the whole process and is
     * not keyed by theme. Because -1 is also opaque white (0xFFFFFFFF), a white result is looked
     * up again on every call.
     */
    private static int sBlue = -1;
    public static int getBlue(Context context) {
        if (sBlue == -1) {
            sBlue = context.getResources().getColor(getThemeResourceId(context, R.attr.ic_master_color));
        }
        return sBlue;
    }

    /**
     * With resolveRefs set to true, references are followed to the final value. resourceId stays 0
     * if the attribute is missing or resolves to a literal value instead of a resource.
     */
    public static int getThemeResourceId (Context context, int id) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(id, typedValue, true);
        return typedValue.resourceId;
    }

    /**
     * Only the value at position 0 of pref_theme_values selects the light style. A stored value at
     * position 1, or one missing from the array (indexOf gives -1), selects the dark style.
     */
    public static int getTheme(Context context) {
        SharedPreferences prefs = PrefsHelper.getSettings(context);

        int theme = R.style.SodaThemeLight;
        String themeString = prefs.getString(context.getString(R.string.key_pref_theme), context.getString(R.string.pref_theme_default));
        String[] values = context.getResources().getStringArray(R.array.pref_theme_values);
        int pos = Arrays.asList(values).indexOf(themeString);
        if ( pos != 0 ) {
            theme = R.style.SodaThemeDark;
        }
        return theme;
    }

    /**
     * Uses the same position rule as getTheme, but returns the dialog style pair. isDarkTheme
     * relies on this method.
     */
    public static int getDialogTheme(Context context) {
        SharedPreferences prefs = PrefsHelper.getSettings(context);

        int theme = R.style.SodaThemeDialogLight;
        String themeString = prefs.getString(context.getString(R.string.key_pref_theme), context.getString(R.string.pref_theme_default));
        String[] values = context.getResources().getStringArray(R.array.pref_theme_values);
        int pos = Arrays.asList(values).indexOf(themeString);
        if ( pos != 0 ) {
            theme = R.style.SodaThemeDialogDark;
        }
        return theme;
    }

    public static boolean isDarkTheme(Context context) {
        return getDialogTheme(context) == R.style.SodaThemeDialogDark;
    }

    /**
     * key is the string resource holding the preference name, and defaultKey is an integer
     * resource used when the preference is unset. The stored number is applied in sp, so it scales
     * with the user's font setting.
     */
    public static void setFontSize(Context context, SharedPreferences prefs, TextView field, int key, int defaultKey) {
        int pref = prefs.getInt(context.getString(key), context.getResources().getInteger(defaultKey));
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, pref);
    }

    public static int getResId(Context context, String name, String resourceType) {
        // getIdentifier returns 0 when no resource of that name and type exists in this package.
        return  context.getResources().getIdentifier(name, resourceType, context.getPackageName());
    }

    /**
     * Checks if the JellyBean or newer.
     * @return true, if is jelly bean
     */
    public static boolean isJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /* Resolves Drawable Id */
    public static Drawable resolveDrawableIcon (Context context, int id) {
        return context.getResources().getDrawable(id);
    }

    /**
     * id is a theme attribute and is resolved to a drawable resource first. The result is not
     * mutated or tinted.
     */
    public static Drawable resolveDrawableIconAttr (Context context, int id) {
        int resId = getThemeResourceId(context, id);
        return context.getResources().getDrawable(resId);
    }

    public static Drawable resolveDrawableIcon (Context context, int idDrawable, int idTint) {
        // mutate() gives this drawable its own state, so the color filter does not spread to other
        // drawables loaded from the same resource. SRC_ATOP keeps the icon's alpha and paints its
        // visible pixels in the tint color.
        Drawable d = context.getResources().getDrawable(idDrawable).mutate();
        d.setColorFilter(context.getResources().getColor(idTint), PorterDuff.Mode.SRC_ATOP);
        return d;
    }

    public static Drawable resolveDrawableIconResKey (Context context, int idDrawable, int idTint) {
        // Both arguments are theme attributes, and each is resolved to a resource id before the
        // drawable and color are loaded.
        return resolveDrawableIcon(context, UIUtils.getThemeResourceId(context, idDrawable), UIUtils.getThemeResourceId(context, idTint));
    }

    public static Drawable resolveTaskTypeIconResKey (Context context, TaskTemplate taskType) {
        return resolveTaskTypeIconResKey(context, taskType.getIconResKey(), taskType.getIconTint());
    }

    /**
     * iconRes names a theme attribute, looked up by name with type "attr". The key passes through
     * StringUtils.emptyToDefault with DEFAULT_ICON_RES_KEY as the fallback. iconTint follows the
     * getARGB rules, so a null tint falls back to the theme's iconTintColor.
     */
    public static Drawable resolveTaskTypeIconResKey (Context context, String iconRes, String iconTint) {
        int idDrawable = UIUtils.getResId(context, StringUtils.emptyToDefault(iconRes, DEFAULT_ICON_RES_KEY), "attr");
        Drawable d = context.getResources().getDrawable(getThemeResourceId(context, idDrawable)).mutate();
        d.setColorFilter(parseColor(iconTint, getIconTintDefaultColor(context)), PorterDuff.Mode.SRC_ATOP);
        return d;
    }

    public static Drawable resolveIconResKeyWithDefaultTint (Context context, String iconRes) {
        // Unlike resolveTaskTypeIconResKey, iconRes here is a drawable resource name, and the tint
        // is always the theme default.
        int idDrawable = UIUtils.getResId(context, iconRes, "drawable");
        Drawable d = context.getResources().getDrawable(idDrawable).mutate();
        d.setColorFilter(getIconTintDefaultColor(context), PorterDuff.Mode.SRC_ATOP);
        return d;
    }

    public static Drawable resolveDrawableIconEnabled (Context context, int idDrawable) {
        Drawable drawable = resolveDrawableIconAttr(context, idDrawable);
        drawable = drawable.mutate();
        // The state set {state_enabled} picks the enabled color from the primary text
        // ColorStateList. If no state matches, the fallback is 0, which is fully transparent.
        drawable.setColorFilter(getPrimaryTextColor(context).getColorForState(new int[]{android.R.attr.state_enabled}, 0),
                PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    public static Drawable resolveDrawableIconDisabled (Context context, int idDrawable) {
        Drawable drawable = resolveDrawableIconAttr(context, idDrawable);
        drawable = drawable.mutate();
        // The negated attribute selects the disabled-state color, so the icon matches disabled
        // primary text.
        drawable.setColorFilter(getPrimaryTextColor(context).getColorForState(new int[]{-android.R.attr.state_enabled}, 0),
                PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    public static Drawable getSizedIcon (Context context, int iconResId, int width, int height, int tint) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inMutable = true;

        // decodeResource returns null for resources it cannot decode as a bitmap.
        // R.drawable.untitled is then used in its place.
        Bitmap b = BitmapFactory.decodeResource(context.getResources(), iconResId);
        b = b != null ? b : BitmapFactory.decodeResource(context.getResources(), R.drawable.untitled);
        b = Bitmap.createScaledBitmap(b, width, height, true);
        BitmapDrawable bd = new BitmapDrawable(context.getResources(), b);
        Drawable d = bd.mutate();
        // Bounds are set here so the drawable can be drawn at width × height without the caller
        // sizing it. tint is a color value, not a resource id.
        d.setBounds(0, 0, width, height);
        d.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
        return d;
    }

    public static int getIconTintDefaultColor(Context context) {
        return context.getResources().getColor(getThemeResourceId(context, R.attr.iconTintColor));
    }

    private static ColorMatrixColorFilter greyscaleFilter;
    public static ColorMatrixColorFilter getGreyscaleFilter() {
        // Built on first use and then shared by all callers.
        if (greyscaleFilter == null) {
            ColorMatrix matrix = new ColorMatrix();
            // Each of R, G and B becomes 0.3R + 0.59G + 0.11B, and alpha is kept. For example,
            // pure red (255, 0, 0) becomes about (76, 76, 76).
            matrix.set(new float[] {
                .3f, .59f, .11f, 0, 0,
                .3f, .59f, .11f, 0, 0,
                .3f, .59f, .11f, 0, 0,
                0, 0, 0, 1, 0
            });
            greyscaleFilter = new ColorMatrixColorFilter(matrix);
        }
        return greyscaleFilter;
    }

    /**
     * Format duration as ___ days, ___ hours, ___ minutes
     */
    public static String renderDuration(Context context, DurationBean db) {
        StringBuilder text = new StringBuilder();
        // Only positive fields are written, joined with ", ". For example, days=1, hours=0,
        // minutes=5 gives "1 " + days_short + ", 5 " + minutes_short. If all fields are zero or
        // less, the result is "0".
        if (db.days > 0) {
            text.append(db.days);
            text.append(" ");
            text.append(context.getString(R.string.days_short));

        }
        if (db.hours > 0) {
            if (text.length() > 0) text.append(", ");
            text.append(db.hours);
            text.append(" ");
            text.append(context.getString(R.string.hours_short));
        }
        if (db.minutes > 0) {
            if (text.length() > 0) text.append(", ");
            text.append(db.minutes);
            text.append(" ");
            text.append(context.getString(R.string.minutes_short));
        }
        if (text.length() > 0) {
            return text.toString();
        } else {
            return "0";
        }
    }

    /**
     * A StateListDrawable uses the first entry whose state set matches, so the entries run from
     * the most specific to the least. Checked-and-pressed must come before checked-only, or a
     * pressed star would show the plain checked image.
     */
    public static StateListDrawable starredTintedDrawable(Context context) {
        Resources res = context.getResources();
        StateListDrawable stateListDrawable = new StateListDrawable();

        /* ************** State Checked, Pressed ******************* */
        Bitmap pressedChecked = BitmapFactory.decodeResource(res, getThemeResourceId(context, R.attr.ic_action_important_pressed));
        BitmapDrawable pressedCheckedBD = new BitmapDrawable(res, pressedChecked);
        stateListDrawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_pressed}, pressedCheckedBD);

        /* ************** State Checked, Disabled ******************* */
        Bitmap checkedDisabled = BitmapFactory.decodeResource(res, getThemeResourceId(context, R.attr.ic_action_important));
        // When checked and disabled, the star is tinted with the disabled primary text color, like
        // resolveDrawableIconDisabled.
        TintableDrawable checkedDisabledBD = new TintableDrawable(res, checkedDisabled, getPrimaryTextColor(context).getColorForState(new int[]{-android.R.attr.state_enabled}, 0));
        stateListDrawable.addState(new int[]{ android.R.attr.state_checked, -android.R.attr.state_enabled}, checkedDisabledBD);

        /* ************** State Checked ******************* */
        Bitmap checkedBitmap = BitmapFactory.decodeResource(res, getThemeResourceId(context, R.attr.ic_action_important));
        // Checked, enabled and not pressed falls through to this entry, tinted with the theme's
        // star_color.
        TintableDrawable checkedBD = new TintableDrawable(res, checkedBitmap, res.getColor(getThemeResourceId(context, R.attr.star_color)));
        stateListDrawable.addState(new int[]{ android.R.attr.state_checked }, checkedBD);

        /* ************** State not Checked, Pressed ******************* */
        Bitmap pressedBitmap = BitmapFactory.decodeResource(res, getThemeResourceId(context, R.attr.ic_action_not_important_pressed));
        TintableDrawable pressedBD = new TintableDrawable(res, pressedBitmap, res.getColor(getThemeResourceId(context, R.attr.star_color)));
        stateListDrawable.addState(new int[]{ -android.R.attr.state_checked, android.R.attr.state_pressed }, pressedBD);

        /* ************** State not Checked, Disabled ******************* */
        Bitmap poor_burst = BitmapFactory.decodeResource(res, getThemeResourceId(context, R.attr.ic_action_not_important));
        TintableDrawable normalBD = new TintableDrawable(res, poor_burst, getPrimaryTextColor(context).getColorForState(new int[]{-android.R.attr.state_enabled}, 0));
        stateListDrawable.addState(new int[]{ -android.R.attr.state_checked, -android.R.attr.state_enabled}, normalBD);

        /* ************** Default State not Checked ******************* */
        Bitmap poor_burst_checked = BitmapFactory.decodeResource(res, getThemeResourceId(context, R.attr.ic_action_not_important));
        BitmapDrawable normalBD_checked = new BitmapDrawable(res, poor_burst_checked);
        // Last entry: any state that is unchecked, not pressed and not disabled gets the untinted
        // outline icon.
        stateListDrawable.addState(new int[]{ -android.R.attr.state_checked }, normalBD_checked);

        return stateListDrawable;
    }

    /**
     * Converts SP value to PX value
     */
    public static int spToPx(Context context, int spValue) {
        // The cast truncates. For example, 15.9 px becomes 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue,
                context.getResources().getDisplayMetrics());
    }

    public static int dipToPx(Context context, int dipValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Unlike dipToPx, this rounds to the nearest pixel. At density 1.5, 3 dp is 4.5 px, which
     * gives 5 here but 4 from dipToPx.
     */
    public static int dipToPixel(Context context, int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dp * scale + 0.5f);
    }

    public static int pixelToDip(Context context, int pixel) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest dp. At density 1.5, 5 px is about 3.33 dp, which gives 3.
        return (int) (pixel / scale + 0.5f);
    }

    /**
     * A one-element attribute array, so index 0 in the TypedArray is actionBarSize.
     */
    private static final int[] RES_IDS_ACTION_BAR_SIZE = { android.R.attr.actionBarSize };
    /**
     * Returns 0 when there is no context, no theme or no styled attributes, and getDimension also
     * defaults to 0. The TypedArray is recycled after reading because the system pools these
     * arrays.
     */
    public static int calculateActionBarSize(Context context) {
        if (context == null) {
            return 0;
        }

        Resources.Theme curTheme = context.getTheme();
        if (curTheme == null) {
            return 0;
        }

        TypedArray att = curTheme.obtainStyledAttributes(RES_IDS_ACTION_BAR_SIZE);
        if (att == null) {
            return 0;
        }

        float size = att.getDimension(0, 0);
        att.recycle();
        return (int) size;
    }

    public static Drawable getScaledDrawable(Context context, int iconResId, int size, int tint) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inMutable = true;
        // size is the pixel edge of the square result.
        opt.inSampleSize = size;

        Bitmap b = BitmapFactory.decodeResource(context.getResources(), iconResId);
        b = b != null ? b : BitmapFactory.decodeResource(context.getResources(), R.drawable.untitled);
        b = Bitmap.createScaledBitmap(b, size, size, true);
        BitmapDrawable bd = new BitmapDrawable(context.getResources(), b);
        Drawable d = bd.mutate();
        d.setBounds(0, 0, size, size);
        // Here tint is a color resource id, not a color value, and 0 or a negative value leaves
        // the icon untinted.
        if (tint > 0) {
            d.setColorFilter(context.getResources().getColor(tint), PorterDuff.Mode.SRC_ATOP);
        }
        return d;
    }

    public static Drawable getBreadcrumbIcon(Context context) {
        Resources res = context.getResources();
        // The icon comes from the ic_filter_projects theme attribute. It is scaled to the
        // breadcrumb icon dimension and gets matching bounds.
        int size = (int) res.getDimension(R.dimen.breadcrumb_task_type_icon_size);
        Bitmap b = BitmapFactory.decodeResource(res, getThemeResourceId(context, R.attr.ic_filter_projects));
        b = Bitmap.createScaledBitmap(b, size, size, true);
        BitmapDrawable bd = new BitmapDrawable(res, b);
        Drawable d = bd.mutate();
        d.setBounds(0, 0, size, size);
        return d;
    }

    /**
     * Sets the list's height to the sum of its rows, so it can sit inside a scrolling parent
     * without scrolling itself. For example, three rows of 40 px, 8 px padding top and bottom, and
     * a 1 px divider give 16 + 120 + 2 = 138.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Each row is created fresh from the adapter, with no recycled view, just to measure
            // it.
            view = listAdapter.getView(i, null, listView);

            if (view instanceof ViewGroup) {
                // Rows built outside the list have no layout params, so group rows get
                // WRAP_CONTENT list params before they are measured.
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // A measure spec of 0 means UNSPECIFIED, so each row reports its natural height.
            view.measure(0,0);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit between rows only, hence count minus one.
        params.height = totalHeight + ((listView.getDividerHeight()) * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    public static Bitmap drawableToBitmap (Drawable drawable) {
        Bitmap bitmap = null;

        // The drawable's own bitmap is returned, not a new one.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        // The current bounds are used when set; otherwise the intrinsic size is used. Drawables
        // without an intrinsic size report -1, and the checks below raise that to 1 so
        // createBitmap accepts it.
        int width = !drawable.getBounds().isEmpty() ? drawable.getBounds().width() : drawable.getIntrinsicWidth();
        int height = !drawable.getBounds().isEmpty() ? drawable.getBounds().height() : drawable.getIntrinsicHeight();

        if (width <= 0) {
            width = 1;
        }
        if (height <= 0) {
            height = 1;
        }

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable is drawn at the bitmap size, and its old bounds are put back so the
        // caller's layout is not changed.
        Rect oldBounds = drawable.copyBounds();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        drawable.setBounds(oldBounds);

        return bitmap;
    }

    public static Bitmap changeBitmapColor(Bitmap sourceBitmap, int color) {
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(),
                sourceBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        Paint p = new Paint();
        // Each color channel is multiplied by the matching channel of color divided by 255, and
        // the add value of 1 adds 1 to blue only. For example, white with color 0xFF3366 becomes
        // (255, 51, 103). Alpha is unchanged.
        LightingColorFilter filter = new LightingColorFilter(color, 1);
        p.setColorFilter(filter);

        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(sourceBitmap, 0, 0, p);
        return resultBitmap;
    }

    /**
     * title and body are string resource ids. The close button's listener is empty because
     * AlertDialog dismisses itself when a button is clicked.
     */
    public static void showDialog(Context context, int title, int body) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(body)
                .setNegativeButton(R.string.action_close,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
    }
}
