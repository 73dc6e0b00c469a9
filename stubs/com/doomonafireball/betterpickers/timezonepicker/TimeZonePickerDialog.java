/*
 * Stand-in for the betterpickers library's TimeZonePickerDialog (the fork built on the framework
 * DialogFragment): a dialog listing the TimeZoneData zones in a ListView, narrowed by what is typed in
 * a search field; the tapped zone is handed to an OnTimeZoneSetListener.
 * Arguments: "bundle_event_start_time" (the time at which offsets are shown) and
 * "bundle_event_time_zone" (the zone picked now, shown checked).
 */
package com.doomonafireball.betterpickers.timezonepicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TimeZonePickerDialog extends DialogFragment {

    public interface OnTimeZoneSetListener {
        void onTimeZoneSet(TimeZoneInfo timeZoneInfo);
    }

    private static final String BUNDLE_START_TIME_MILLIS = "bundle_event_start_time";
    private static final String BUNDLE_TIME_ZONE = "bundle_event_time_zone";

    private static final String KEY_FILTER = "filter";

    private OnTimeZoneSetListener mListener;
    private TimeZoneData mTimeZoneData;
    private String mCheckedTimeZoneId;
    private EditText mFilter;
    private ZoneAdapter mAdapter;

    public void setOnTimeZoneSetListener(OnTimeZoneSetListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        long time = args.getLong(BUNDLE_START_TIME_MILLIS, System.currentTimeMillis());
        mCheckedTimeZoneId = args.getString(BUNDLE_TIME_ZONE, java.util.TimeZone.getDefault().getID());
        mTimeZoneData = new TimeZoneData(context, mCheckedTimeZoneId, time);

        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        mFilter = new EditText(context);
        mFilter.setHint(android.R.string.search_go);
        mFilter.setSingleLine(true);
        mFilter.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
        LinearLayout.LayoutParams filterParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        filterParams.setMargins(padding, padding / 2, padding, 0);
        layout.addView(mFilter, filterParams);

        ListView list = new ListView(context);
        mAdapter = new ZoneAdapter(context);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OnTimeZoneSetListener listener = getListener();
                if (listener != null) {
                    listener.onTimeZoneSet(mAdapter.getItem(position));
                }
                dismiss();
            }
        });
        layout.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        mFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mAdapter.filter(s.toString());
            }
        });
        if (savedInstanceState != null) {
            mFilter.setText(savedInstanceState.getString(KEY_FILTER));
        }
        mAdapter.filter(mFilter.getText().toString());
        int checked = mAdapter.indexOf(mCheckedTimeZoneId);
        if (checked >= 0) {
            list.setSelection(checked);
        }

        return new AlertDialog.Builder(context)
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mFilter != null) {
            outState.putString(KEY_FILTER, mFilter.getText().toString());
        }
    }

    /**
     * The listener given in code, or after a re-creation (which loses it) the target fragment or the
     * activity when they listen.
     */
    private OnTimeZoneSetListener getListener() {
        if (mListener != null) {
            return mListener;
        }
        Fragment target = getTargetFragment();
        if (target instanceof OnTimeZoneSetListener) {
            return (OnTimeZoneSetListener) target;
        }
        Activity activity = getActivity();
        if (activity instanceof OnTimeZoneSetListener) {
            return (OnTimeZoneSetListener) activity;
        }
        return null;
    }

    /**
     * The zones whose id, name, country or GMT offset contain every word typed.
     */
    private class ZoneAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;
        private final List<TimeZoneInfo> mShown = new ArrayList<TimeZoneInfo>();

        ZoneAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Matching is only a substring test of each typed word against one joined text per zone,
         * and no recently picked zones are listed above the results, both unlike the library's
         * picker.
         */
        void filter(String text) {
            String[] words = text.trim().toLowerCase(Locale.getDefault()).split("\\s+");
            mShown.clear();
            for (int i = 0; i < mTimeZoneData.size(); i++) {
                TimeZoneInfo info = mTimeZoneData.get(i);
                String haystack = (info.mTzId.replace('_', ' ') + " " + info.mDisplayName + " "
                        + (info.mCountry != null ? info.mCountry : "") + " " + info.getGmtDisplayName())
                        .toLowerCase(Locale.getDefault());
                boolean matches = true;
                for (String word : words) {
                    if (!haystack.contains(word)) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    mShown.add(info);
                }
            }
            notifyDataSetChanged();
        }

        int indexOf(String timeZoneId) {
            for (int i = 0; i < mShown.size(); i++) {
                if (mShown.get(i).mTzId.equals(timeZoneId)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getCount() {
            return mShown.size();
        }

        @Override
        public TimeZoneInfo getItem(int position) {
            return mShown.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            TimeZoneInfo info = getItem(position);
            TextView title = (TextView) view.findViewById(android.R.id.text1);
            TextView subtitle = (TextView) view.findViewById(android.R.id.text2);

            String city = info.mTzId.substring(info.mTzId.lastIndexOf('/') + 1).replace('_', ' ');
            title.setText(info.mCountry != null ? city + ", " + info.mCountry : city);
            StringBuilder sb = new StringBuilder(info.mDisplayName);
            sb.append("  ").append(info.getGmtDisplayName());
            if (info.mUsesDst) {
                sb.append(' ').append(TimeZonePickerUtils.getDstSymbol());
            }
            subtitle.setText(sb);
            // the zone picked now is shown in bold
            title.setTypeface(null, info.mTzId.equals(mCheckedTimeZoneId) ? Typeface.BOLD : Typeface.NORMAL);
            return view;
        }
    }
}
