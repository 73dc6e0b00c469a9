/*
 * Builds a tabbed picker of backup files in code and reports the clicked file to a receiver. The
 * local list is filled at once from the backup folder. The cloud tab is added only when the cloud
 * service setting is not blank; it starts empty with a waiting message and is filled by an
 * asynchronous callback that keeps only names passing the same filter as local files. Both lists
 * sort by title in descending order. A click reports the item's metadata with TYPE_LOCAL or
 * TYPE_CLOUD and then closes the dialog.
 */
package com.dg.android.soda.ui.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.backup.CloudBackupManager;
import com.dg.android.soda.backup.SqliteBackupRestoreManager;
import com.dg.cloud.backup.FileMetadata;
import com.dg.cloud.backup.RetrieveFileListCallback;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.util.PrefsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the backup files to restore from: the local tab shows the files in the backup storage
 * path, the cloud tab (only with a cloud service set) the files of the cloud service. A click
 * reports the file and its type (local or cloud) to the target fragment.
 */
public class RestoreDialogFragment extends DialogFragment {

    static final String TAG = RestoreDialogFragment.class.getSimpleName();

    /** The type reported for a local file. */
    private static final int TYPE_LOCAL = 121;
    /** The type reported for a cloud file. */
    private static final int TYPE_CLOUD = 122;

    /**
     * Tags that identify the two tabs in the TabHost.
     */
    private static final String TAB_LOCAL = "local";
    private static final String TAB_CLOUD = "cloud";

    /**
     * Created only when a cloud service is set. The asynchronous callback fills this adapter and
     * changes the empty view's text, so both are kept as fields.
     */
    private ArrayAdapter<FileMetadataItem> mCloudAdapter;
    private TextView mCloudEmpty;

    public interface Callbacks {
        void onRestoreItemClick(int type, FileMetadata fileMetadata);
    }

    public static RestoreDialogFragment newInstance() {
        return new RestoreDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cloud tab below is added only when this setting is not blank.
        final String cloudService = PrefsHelper.getSettings(getActivity())
                .getString(getString(R.string.key_pref_backup_cloud_service), "");

        TabHost tabHost = new TabHost(getActivity());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        TabWidget tabWidget = new TabWidget(getActivity());
        // TabHost.setup() finds its tab widget and content frame by these framework ids and fails
        // without them. Both views must be added before setup is called.
        tabWidget.setId(android.R.id.tabs);
        layout.addView(tabWidget);
        FrameLayout tabContent = new FrameLayout(getActivity());
        tabContent.setId(android.R.id.tabcontent);
        layout.addView(tabContent);
        tabHost.addView(layout);
        tabHost.setup();

        // Local files pass a null empty view, so they get the default empty-list text.
        addTab(tabHost, TAB_LOCAL, R.string.local, createList(TYPE_LOCAL,
                new ArrayAdapter<FileMetadataItem>(getActivity(), android.R.layout.simple_list_item_1, localFiles()), null));

        if (StringUtils.isNotBlank(cloudService)) {
            mCloudAdapter = new ArrayAdapter<FileMetadataItem>(getActivity(),
                    android.R.layout.simple_list_item_1, new ArrayList<FileMetadataItem>());
            mCloudEmpty = new TextView(getActivity());
            mCloudEmpty.setText(R.string.msg_receiving_data_from_cloud);
            addTab(tabHost, TAB_CLOUD, R.string.cloud, createList(TYPE_CLOUD, mCloudAdapter, mCloudEmpty));
            // Started only after the tab exists, because the callback writes into mCloudAdapter
            // and mCloudEmpty.
            retrieveCloudFiles(cloudService);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.action_restore)
                .setView(tabHost)
                .setNegativeButton(R.string.action_cancel_operation, null)
                .create();
    }

    /**
     * The factory returns the same prebuilt view every time the tab asks for its content.
     */
    private void addTab(TabHost tabHost, String tabTag, int labelId, final View content) {
        tabHost.addTab(tabHost.newTabSpec(tabTag).setIndicator(getString(labelId))
                .setContent(new TabHost.TabContentFactory() {
                    @Override
                    public View createTabContent(String tag) {
                        return content;
                    }
                }));
    }

    /**
     * Puts the list and its empty view in one frame, so the ListView shows the empty view in its
     * place while the adapter has no items. A null emptyView gets a default empty-list text. The
     * click handler reads the item from the given adapter and passes type through unchanged. It
     * dismisses the dialog even when no receiver is found.
     */
    private View createList(final int type, final ArrayAdapter<FileMetadataItem> adapter, TextView emptyView) {
        FrameLayout container = new FrameLayout(getActivity());
        ListView list = new ListView(getActivity());
        container.addView(list);
        if (emptyView == null) {
            emptyView = new TextView(getActivity());
            emptyView.setText(R.string.empty_list);
        }
        container.addView(emptyView);
        list.setEmptyView(emptyView);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Callbacks callbacks = getCallback();
                if (callbacks != null) {
                    callbacks.onRestoreItemClick(type, adapter.getItem(position).mFileMetadata);
                }
                dismiss();
            }
        });
        return container;
    }

    /**
     * The backup files of the local storage path, newest (by name) first.
     */
    private List<FileMetadataItem> localFiles() {
        List<FileMetadataItem> items = new ArrayList<FileMetadataItem>();
        // listFiles returns null when the path is not a readable directory, which leaves the list
        // empty.
        File[] files = new File(SqliteBackupRestoreManager.getAbsoluteStoragePath())
                .listFiles(SqliteBackupRestoreManager.getFileFilter());
        if (files != null) {
            for (File file : files) {
                // A local file's title is its name, and its second metadata value is its absolute
                // path.
                items.add(new FileMetadataItem(new FileMetadata(file.getName(), file.getAbsolutePath())));
            }
        }
        sort(items);
        return items;
    }

    private void retrieveCloudFiles(String cloudService) {
        CloudBackupManager.retrieveFileList(getActivity(), cloudService, new RetrieveFileListCallback() {

            @Override
            public void onDataLoaded(String[] fileNames) {
                // Name-only results become metadata whose title and second value are both the
                // name. They then take the same path as full metadata.
                List<FileMetadata> fileMetadata = new ArrayList<FileMetadata>();
                for (String fileName : fileNames) {
                    fileMetadata.add(new FileMetadata(fileName, fileName));
                }
                onDataLoaded(fileMetadata);
            }

            @Override
            public void onDataLoaded(List<FileMetadata> fileMetadata) {
                // The result can arrive after the dialog is gone. With no activity, the views are
                // left untouched.
                if (getActivity() == null) {
                    return;
                }
                List<FileMetadataItem> items = new ArrayList<FileMetadataItem>();
                for (FileMetadata metadata : fileMetadata) {
                    // The filter is called with a null directory, so only the title decides
                    // whether a cloud file is listed.
                    if (SqliteBackupRestoreManager.getFileFilter().accept(null, metadata.getTitle())) {
                        items.add(new FileMetadataItem(metadata));
                    }
                }
                sort(items);
                // Replaces any earlier results. After filling, the empty view switches from the
                // waiting message to the empty-list text, which shows only if no name passed the
                // filter.
                mCloudAdapter.clear();
                mCloudAdapter.addAll(items);
                mCloudEmpty.setText(R.string.empty_list);
            }

            @Override
            public void onError(Exception e) {
                // The error is logged even when detached. The failure message is set only while
                // the fragment still has an activity.
                Log.e(TAG, "retrieveFileList", e);
                if (getActivity() == null) {
                    return;
                }
                mCloudEmpty.setText(R.string.msg_cloud_operation_failure);
            }
        });
    }

    /**
     * Sorts titles in descending string order: "b" comes before "a", and "9" before "10", because
     * characters are compared and not numbers.
     */
    private static void sort(List<FileMetadataItem> items) {
        Collections.sort(items, new Comparator<FileMetadataItem>() {
            @Override
            public int compare(FileMetadataItem lhs, FileMetadataItem rhs) {
                return rhs.toString().compareTo(lhs.toString());
            }
        });
    }

    /**
     * A set target fragment wins, and if it does not implement Callbacks the result is null. The
     * activity is tried only when no target is set.
     */
    private Callbacks getCallback() {
        Activity activity = getActivity();
        Fragment fragment = getTargetFragment();

        if (fragment != null) {
            if (fragment instanceof Callbacks) {
                return (Callbacks) fragment;
            }
        } else {
            if (activity instanceof Callbacks) {
                return (Callbacks) activity;
            }
        }

        return null;
    }

    /**
     * List item showing the file's title.
     */
    private static class FileMetadataItem {
        private final FileMetadata mFileMetadata;

        FileMetadataItem(FileMetadata fileMetadata) {
            mFileMetadata = fileMetadata;
        }

        @Override
        public String toString() {
            return mFileMetadata.getTitle();
        }
    }
}
