/*
 * Stand-in for the color picker library's ColorPickerPreference: a preference keeping a color as an
 * int, picked in a ColorPickerDialog and shown as a swatch; also the conversions between color ints
 * and "#AARRGGBB" / "#RRGGBB" strings.
 */
package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

public class ColorPickerPreference extends Preference {

    private int mValue = Color.BLACK;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        String value = a.getString(index);
        if (value != null && value.startsWith("#")) {
            return convertToColorInt(value);
        }
        return a.getInt(index, Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            mValue = getPersistedInt(mValue);
        } else {
            mValue = (Integer) defaultValue;
            persistInt(mValue);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup widgetFrame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        if (widgetFrame == null) {
            return;
        }
        int size = Math.round(32 * getContext().getResources().getDisplayMetrics().density);
        widgetFrame.removeAllViews();
        View swatch = new View(getContext());
        swatch.setBackgroundColor(mValue);
        widgetFrame.addView(swatch, new ViewGroup.LayoutParams(size, size));
        widgetFrame.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onClick() {
        ColorPickerDialog dialog = new ColorPickerDialog(getContext(), mValue);
        dialog.setTitle(getTitle());
        dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                if (callChangeListener(color)) {
                    mValue = color;
                    persistInt(color);
                    notifyChanged();
                }
            }
        });
        dialog.setHexValueEnabled(true);
        dialog.show();
    }

    /**
     * @return the color as "#AARRGGBB"
     */
    public static String convertToARGB(int color) {
        return String.format(Locale.US, "#%02X%02X%02X%02X", Color.alpha(color), Color.red(color),
                Color.green(color), Color.blue(color));
    }

    /**
     * @return the color without its alpha as "#RRGGBB"
     */
    public static String convertToRGB(int color) {
        return String.format(Locale.US, "#%02X%02X%02X", Color.red(color), Color.green(color),
                Color.blue(color));
    }

    /**
     * Reads "AARRGGBB" or "RRGGBB", with or without a leading '#'; without alpha the color is opaque.
     *
     * @throws IllegalArgumentException when it is no such color
     */
    public static int convertToColorInt(String argb) {
        return Color.parseColor(argb.startsWith("#") ? argb : "#" + argb);
    }
}
