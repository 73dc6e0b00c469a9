/*
 * Shows a single-choice dialog for picking an item priority and reports the pick to whichever
 * caller implements Callbacks. The starting value comes from the fragment arguments, or from saved
 * state after recreation. Each radio button is drawn with a theme icon tinted by the colour stored
 * for its priority. The group is checked from that value before the change listener is attached.
 * Any later change sends the matching number from -1 to 3 to the caller and dismisses the dialog.
 */
package com.dg.android.soda.ui.fragment.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dg.android.soda.R;
import com.dg.android.soda.graphics.TintableDrawable;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.data.accessor.dao.BoardDao;
import com.dg.soda.entity.board.BoardListCriteria;
import com.dg.soda.model.enums.Priority;

import java.util.HashMap;
import java.util.Map;

public class PriorityDialogFragment extends DialogFragment {

    /**
     * Implemented by the target fragment or by the host activity; getCallback checks them in that
     * order.
     */
    public interface Callbacks {
        public void onPriorityClicked(int prio);
    }

    private static final String ARG_PRIO = "ARG_PRIO";
    public static final String TAG = "PriorityDialogFragment";
    private RadioGroup mPriority;
    private RadioButton mPriorityTop;
    private RadioButton mPriorityHigh;
    private RadioButton mPriorityMed;
    private RadioButton mPriorityLow;
    private RadioButton mPriorityNegative;
    /**
     * Holds the priority on the -1 to 3 scale used by bindPriority, or Integer.MIN_VALUE when none
     * was given.
     */
    private int mPrio;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param prio Priority of the item.
     * @return A new instance of fragment PriorityDialogFragment.
     */
    public static PriorityDialogFragment newInstance(Integer prio) {
        PriorityDialogFragment fragment = new PriorityDialogFragment();
        Bundle args = new Bundle();
        // A null priority stores no key, so onCreate falls back to Integer.MIN_VALUE and no button
        // starts checked.
        if (prio != null) {
            args.putInt(ARG_PRIO, prio);
        }
        fragment.setArguments(args);
        return fragment;
    }

    public PriorityDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments after recreation, and both use the same key.
        if (savedInstanceState == null) {
            mPrio = getArguments().getInt(ARG_PRIO, Integer.MIN_VALUE);
        } else {
            mPrio = savedInstanceState.getInt(ARG_PRIO, Integer.MIN_VALUE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.dialog_priority, container);
        getDialog().setTitle(R.string.priority);
        mPriority = (RadioGroup) root.findViewById(R.id.priority);
        mPriorityTop = (RadioButton) root.findViewById(R.id.priorityTop);
        mPriorityHigh = (RadioButton) root.findViewById(R.id.priorityHigh);
        mPriorityMed = (RadioButton) root.findViewById(R.id.priorityMed);
        mPriorityLow = (RadioButton) root.findViewById(R.id.priorityLow);
        mPriorityNegative = (RadioButton) root.findViewById(R.id.priorityNegative);
        setPrioIcons();
        return root;
    }

    /**
     * Builds a checked and an unchecked background for each priority that BoardDao reports. Each
     * icon is tinted with that priority's background colour, and the radio button's own indicator
     * is then hidden.
     */
    private void setPrioIcons() {
        // Index 0 of each pair is the checked icon and index 1 is the unchecked one, both resolved
        // from the current theme.
        Map<Priority, int[]> prioIcons = new HashMap<Priority, int[]>();
        prioIcons.put(Priority.Top, new int[] {
                UIUtils.getThemeResourceId(getActivity(), R.attr.ic_prio_4_checked),
                UIUtils.getThemeResourceId(getActivity(), R.attr.ic_prio_4) });
        prioIcons.put(Priority.High, new int[] {
                UIUtils.getThemeResourceId(getActivity(), R.attr.ic_prio_3_checked),
                UIUtils.getThemeResourceId(getActivity(), R.attr.ic_prio_3) });
        prioIcons.put(Priority.Medium, new int[] {
                UIUtils.getThemeResourceId(getActivity(), R.attr.ic_prio_2_checked),
                UIUtils.getThemeResourceId(getActivity(), R.attr.ic_prio_2) });
        prioIcons.put(Priority.Low, new int[] {
                UIUtils.getThemeResourceId(getActivity(), R.attr.ic_prio_1_checked),
                UIUtils.getThemeResourceId(getActivity(), R.attr.ic_prio_1) });
        prioIcons.put(Priority.Negative, new int[] {
                UIUtils.getThemeResourceId(getActivity(), R.attr.ic_prio_0_checked),
                UIUtils.getThemeResourceId(getActivity(), R.attr.ic_prio_0) });

        // A StateListDrawable whose only state holds a null drawable, shared by all buttons, so
        // the standard radio circle is not drawn and only the background icon shows.
        StateListDrawable defaultDrawable = new StateListDrawable();
        defaultDrawable.addState(new int[] {}, null);

        RadioButton tmp = null;
        for (BoardListCriteria boardList : BoardDao.getPriorities(getActivity())) {
            // The list's title resource key must equal a Priority constant name, since valueOf
            // throws on any other string.
            Priority prio = Priority.valueOf(boardList.getTitleResKey());
            StateListDrawable d = new StateListDrawable();
            // A missing or unparsable colour falls back to Color.TRANSPARENT.
            int color = UIUtils.parseColor(boardList.getMetadata().getBgColor(), Color.TRANSPARENT);

            int[] res = prioIcons.get(prio);
            Drawable dr;
            Bitmap icon;

            icon = (Bitmap)BitmapFactory.decodeResource(getActivity().getResources(), res[0]);
            dr = new TintableDrawable(getActivity().getResources(), icon, color);
            // The checked state has to be added before the empty state set. A StateListDrawable
            // uses the first entry that matches, and an empty set matches every state.
            d.addState(new int[] { android.R.attr.state_checked }, dr);

            icon = (Bitmap) BitmapFactory.decodeResource(getActivity().getResources(), res[1]);
            dr = new TintableDrawable(getActivity().getResources(), icon, color);
            d.addState(new int[] {}, dr);

            switch (prio) {
                case Top:
                    tmp = mPriorityTop;
                    break;
                case High:
                    tmp = mPriorityHigh;
                    break;
                case Medium:
                    tmp = mPriorityMed;
                    break;
                case Low:
                    tmp = mPriorityLow;
                    break;
                case Negative:
                    tmp = mPriorityNegative;
                    break;
                default:
                    break;
            }
            final RadioButton btn = tmp;

            // setBackground exists only from Jelly Bean, so older releases use the deprecated
            // setBackgroundDrawable.
            if (UIUtils.isJellyBean()) {
                btn.setBackground(d);
            } else {
                btn.setBackgroundDrawable(d);
            }

            btn.setButtonDrawable(defaultDrawable);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindPriority(view);
        registerListeners(view);
    }

    private void bindPriority(View view) {
        // Maps -1 to Negative, 0 to Low, 1 to Medium, 2 to High and 3 to Top. Any other value,
        // such as Integer.MIN_VALUE, leaves the group unchecked.
        if (mPrio == -1) {
            mPriority.check(R.id.priorityNegative);
        } else if (mPrio == 0) {
            mPriority.check(R.id.priorityLow);
        } else if (mPrio == 1) {
            mPriority.check(R.id.priorityMed);
        } else if (mPrio == 2) {
            mPriority.check(R.id.priorityHigh);
        } else if (mPrio == 3) {
            mPriority.check(R.id.priorityTop);
        }
    }

    private void registerListeners(View view) {
        // This runs after bindPriority, so the initial check does not reach the callback or close
        // the dialog.
        mPriority.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Uses the reverse of bindPriority's mapping. For example, checking priorityHigh
                // sends 2.
                switch (checkedId) {
                    case R.id.priorityNegative:
                        getCallback().onPriorityClicked(-1);
                        break;
                    case R.id.priorityLow:
                        getCallback().onPriorityClicked(0);
                        break;
                    case R.id.priorityMed:
                        getCallback().onPriorityClicked(1);
                        break;
                    case R.id.priorityHigh:
                        getCallback().onPriorityClicked(2);
                        break;
                    case R.id.priorityTop:
                        getCallback().onPriorityClicked(3);
                        break;
                }
                (getDialog()).dismiss();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the priority the dialog was opened with, which onCreate reads back after
        // recreation.
        outState.putInt(ARG_PRIO, mPrio);
        super.onSaveInstanceState(outState);
    }

    /**
     * When a target fragment is set but does not implement Callbacks, the activity is not
     * consulted and null is returned.
     */
    private Callbacks getCallback() {
        Activity activity = getActivity();
        Fragment f = getTargetFragment();
        if (f != null) {
            if (f instanceof Callbacks) {
                return (Callbacks) f;
            }
        } else if (activity instanceof Callbacks) {
            return (Callbacks) activity;
        }
        return null;
    }
}
