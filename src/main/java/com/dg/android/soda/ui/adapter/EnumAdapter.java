package com.dg.android.soda.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dg.soda.data.accessor.util.ResourceHelper;

public class EnumAdapter<E> extends ArrayAdapter<E> {

    /**
     * View resource used by this adapter
     */
    private int mResource;

    /**
     * Layout inflater used to load View resources
     */
    private LayoutInflater mInflater;

    /**
     * Drop down resource used by this adapter
     */
    private int mDropDownResource;

    /**
     * Resource id of a TextView to display instead of the default view resource.
     */
    private int mFieldId = 0;

    private Context mContext;

    /**
     * Constructor
     * 
     * @param context
     *            The current context.
     * @param resource
     *            The resource ID for a layout file containing a TextView to use
     *            when instantiating views.
     * @param enums
     *            Array of Enum
     */
    public EnumAdapter(Context context, int resource, E[] enums) {
        super(context, resource, enums);

        init(context, resource);
    }

    /**
     * Initializes resources of source adapter.
     */
    private void init(Context context, int resource) {
        mContext = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDropDownResource = mResource = resource;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDropDownViewResource(int resource) {
        super.setDropDownViewResource(resource);
        this.mDropDownResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, mResource);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent,
                mDropDownResource);
    }

    private View createViewFromResource(int position, View convertView,
            ViewGroup parent, int resource) {
        View view;
        TextView text;

        if (convertView == null) {
            view = mInflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        try {
            // If no custom field is assigned, assume the whole resource is a
            // TextView
            if (mFieldId == 0) {
                text = (TextView) view;
            } else {
                // Otherwise, find the TextView field within the layout
                text = (TextView) view.findViewById(mFieldId);
            }
        } catch (ClassCastException e) {
            Log.e("ArrayAdapter",
                    "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }

        E item = getItem(position);
        text.setText(ResourceHelper.getStringFromKey(mContext,
                item.toString()));

        return text;
    }
}
