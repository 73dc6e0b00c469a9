// Part of the stand-in for Google Play services' Drive API: the folder picker that
// OpenFileActivityBuilder starts. It lists the folders of the account's local folder, can create a new
// one, and returns the picked folder's DriveId in OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID.
// UI built in code.
package local.drive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.OpenFileActivityBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderPickerActivity extends Activity {

    public static final String EXTRA_ACCOUNT_NAME = "local.drive.extra.ACCOUNT_NAME";

    private String accountName;
    private List<String> folders = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountName = getIntent().getStringExtra(EXTRA_ACCOUNT_NAME);
        setTitle(accountName);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout newFolderRow = new LinearLayout(this);
        final EditText newFolderName = new EditText(this);
        newFolderName.setHint("New folder");
        newFolderName.setSingleLine(true);
        Button create = new Button(this);
        create.setText("+");
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = newFolderName.getText().toString().trim();
                if (name.isEmpty() || name.contains("/") || name.startsWith(".")) {
                    return;
                }
                new File(LocalDriveStore.accountFolder(FolderPickerActivity.this, accountName), name).mkdirs();
                newFolderName.setText("");
                reload();
            }
        });
        newFolderRow.addView(newFolderName, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        newFolderRow.addView(create);
        root.addView(newFolderRow);

        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The picked folder's DriveId is built from its path inside the account folder,
                // with "" for the root, rather than from an id issued by Drive's servers.
                data.putExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID,
                        DriveId.decodeFromString("DriveId:" + folders.get(position)));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
        reload();
    }

    private void reload() {
        LocalDriveStore.accountFolder(this, accountName).mkdirs();
        folders = LocalDriveStore.allFolders(this, accountName);
        adapter.clear();
        for (String folder : folders) {
            adapter.add("/" + folder);
        }
    }
}
