// Part of the stand-in for Google Play services' Drive API: where the stand-in Drive keeps an
// account's files. Each account has a folder under the app's files dir ("local-drive/<account>"); a
// DriveId's resource id is a path inside it.
package local.drive;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocalDriveStore {

    private LocalDriveStore() {
    }

    public static File accountFolder(Context context, String accountName) {
        if (accountName == null || accountName.isEmpty()) {
            throw new IllegalStateException("No account");
        }
        return new File(new File(context.getFilesDir(), "local-drive"), accountName.replaceAll("[^A-Za-z0-9@._-]", "_"));
    }

    public static File accountFolder(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return accountFolder(client.getContext(), client.getAccountName());
    }

    /** The file or folder at the given resource path of the client's account. */
    public static File resolve(GoogleApiClient client, String resourceId) {
        File root = accountFolder(client);
        return resourceId.isEmpty() ? root : new File(root, resourceId);
    }

    /** Resource paths of all files (not folders) of the account, sorted. */
    public static List<String> allFiles(GoogleApiClient client) {
        List<String> paths = new ArrayList<>();
        collect(accountFolder(client), "", false, paths);
        Collections.sort(paths);
        return paths;
    }

    /** Resource paths of all folders of the account, the root ("") first. */
    public static List<String> allFolders(Context context, String accountName) {
        List<String> paths = new ArrayList<>();
        paths.add("");
        collect(accountFolder(context, accountName), "", true, paths);
        Collections.sort(paths);
        return paths;
    }

    private static void collect(File folder, String prefix, boolean folders, List<String> out) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String path = prefix.isEmpty() ? child.getName() : prefix + "/" + child.getName();
            if (child.isDirectory()) {
                if (folders) {
                    out.add(path);
                }
                collect(child, path, folders, out);
            } else if (!folders && !child.getName().startsWith(".")) {
                out.add(path);
            }
        }
    }
}
