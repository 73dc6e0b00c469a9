/*
 * Binds list data with SimpleAdapter and applies one color filter, chosen at construction, to
 * every image resource: none, the default icon tint or greyscale.
 */
package com.dg.android.soda.ui.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.dg.android.soda.util.UIUtils;

import java.util.List;
import java.util.Map;

public class ResourceAdapter extends SimpleAdapter {

    public static final int COLOR_FILTER_NONE = 0;
    public static final int COLOR_FILTER_DEFAULT_TINT = 1;
    public static final int COLOR_FILTER_GREYSCALE = 2;

    private int mColorFilter;

    public ResourceAdapter(Context context,
	    List<? extends Map<String, ?>> data, int resource, String[] from,
	    int[] to, int colorFilter) {
	super(context, data, resource, from, to);
	mColorFilter = colorFilter;
    }

    @Override
    public void setViewImage(ImageView v, int value) {
	v.setImageResource(value);

	switch (mColorFilter) {
	case COLOR_FILTER_DEFAULT_TINT:
	    v.setColorFilter(UIUtils.getIconTintDefaultColor(v
		    .getContext()));
	    break;
	case COLOR_FILTER_GREYSCALE:
	    v.setColorFilter(UIUtils.getGreyscaleFilter());
	    break;
	default:
	case COLOR_FILTER_NONE:
	    // do nothing
	    break;
	}
    }
}
