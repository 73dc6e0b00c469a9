// Stand-in for Dropbox's API servers (api.dropboxapi.com / content.dropboxapi.com), which cannot be
// reached from here. It is a com.dropbox.core.http.HttpRequestor, the Dropbox SDK's own transport
// extension point, that answers the API v2 endpoints the app calls (users/get_current_account,
// files/list_folder, files/upload, files/download) from a folder on this machine, with the JSON the
// SDK parses. Every access token gets its own account folder.
package local.dropbox;

import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.v2.common.UserRootInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.Name;
import com.dropbox.core.v2.userscommon.AccountType;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocalDropboxServer extends HttpRequestor {

    private final File rootFolder;

    /**
     * Keeps the accounts' files under the folder named by the system property "local.dropbox.root", by
     * default "local-dropbox" in the temporary directory (on Android, the app's cache dir).
     */
    public LocalDropboxServer() {
        rootFolder = new File(System.getProperty("local.dropbox.root",
                new File(System.getProperty("java.io.tmpdir"), "local-dropbox").getPath()));
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) {
        return error(400, "Error in call to API function: only POST requests are supported");
    }

    @Override
    public Uploader startPost(final String url, final Iterable<Header> headers) {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        return new Uploader() {
            private boolean aborted;

            @Override
            public OutputStream getBody() {
                return body;
            }

            @Override
            public void close() {
            }

            @Override
            public void abort() {
                aborted = true;
            }

            @Override
            public Response finish() throws IOException {
                if (aborted) {
                    throw new IOException("Request aborted");
                }
                synchronized (LocalDropboxServer.this) {
                    return handle(url, headers, body.toByteArray());
                }
            }
        };
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) {
        return startPost(url, headers);
    }

    private Response handle(String url, Iterable<Header> headers, byte[] body) throws IOException {
        String token = null;
        String apiArg = null;
        for (Header header : headers) {
            if (header.getKey().equalsIgnoreCase("Authorization") && header.getValue().startsWith("Bearer ")) {
                token = header.getValue().substring("Bearer ".length()).trim();
            } else if (header.getKey().equalsIgnoreCase("Dropbox-API-Arg")) {
                apiArg = header.getValue();
            }
        }
        if (token == null || token.isEmpty()) {
            return authError();
        }
        // Any non-empty bearer token is accepted: the SHA-1 hex of the token picks the account
        // folder (its first 16 digits) and the account, whereas Dropbox answers 401 for a token it
        // did not issue.
        String accountKey = sha1(token);
        File accountFolder = new File(rootFolder, accountKey.substring(0, 16));

        String endpoint = url.substring(url.indexOf("/2/") + 3);
        int query = endpoint.indexOf('?');
        if (query >= 0) {
            endpoint = endpoint.substring(0, query);
        }
        switch (endpoint) {
            case "users/get_current_account":
                return json(currentAccount(accountKey).toString());
            case "files/list_folder":
                return listFolder(accountFolder, parse(new String(body, StandardCharsets.UTF_8)));
            case "files/upload":
                return upload(accountFolder, parse(apiArg), body);
            case "files/download":
                return download(accountFolder, parse(apiArg));
            default:
                return error(400, "Unknown API function: \"" + endpoint + "\"");
        }
    }

    private static FullAccount currentAccount(String accountKey) {
        String shortKey = accountKey.substring(0, 8);
        Name name = new Name("Local", "User " + shortKey, "Local", "Local User " + shortKey, "LU");
        String namespace = String.valueOf(accountKey.hashCode() & 0x7fffffff);
        // The account id, names and email are built from the token hash, and the other fields are
        // fixed values; none of them come from a real profile.
        return new FullAccount("dbid:" + accountKey.substring(0, 35), name, "user-" + shortKey + "@localhost",
                true, false, "en", "http://localhost/referral", false, AccountType.BASIC,
                new UserRootInfo(namespace, namespace));
    }

    private Response listFolder(File accountFolder, Map<String, Object> arg) {
        String path = stringArg(arg, "path");
        if (path == null) {
            return error(400, "Error in call to API function \"files/list_folder\": missing \"path\"");
        }
        if (path.isEmpty()) {
            accountFolder.mkdirs();
        }
        File folder = resolve(accountFolder, path);
        if (folder == null || !folder.isDirectory()) {
            return routeError("path/not_found/", "{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}");
        }
        List<Metadata> entries = new ArrayList<>();
        File[] children = folder.listFiles();
        if (children != null) {
            List<File> sorted = new ArrayList<>();
            Collections.addAll(sorted, children);
            Collections.sort(sorted);
            for (File child : sorted) {
                // Names starting with a dot are not listed, which also hides the temporary upload
                // files, whereas Dropbox lists such files.
                if (!child.getName().startsWith(".")) {
                    entries.add(metadata(accountFolder, child));
                }
            }
        }
        // Every entry comes in one page with has_more false, and a "recursive" argument is
        // ignored, whereas Dropbox can page and can list subfolders recursively; the cursor is a
        // hash of the path and modification time, and no files/list_folder/continue handler here
        // accepts it.
        return json(new ListFolderResult(entries, sha1(folder.getPath() + folder.lastModified()), false).toString());
    }

    private Response upload(File accountFolder, Map<String, Object> arg, byte[] content) throws IOException {
        String path = stringArg(arg, "path");
        if (path == null || !path.startsWith("/") || path.endsWith("/")) {
            return error(400, "Error in call to API function \"files/upload\": invalid \"path\": " + path);
        }
        String mode = stringArg(arg, "mode");
        File target = resolve(accountFolder, path);
        if (target == null) {
            target = new File(accountFolder, path.substring(1));
        }
        // Any mode other than "overwrite", "update" included, refuses an existing file, whereas
        // Dropbox's update mode replaces the file when the given rev matches; autorename is
        // ignored too, so a clash is always a conflict.
        if (target.isDirectory() || (target.exists() && !"overwrite".equals(mode))) {
            return routeError("path/conflict/file/",
                    "{\".tag\":\"path\",\"reason\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"file\"}},"
                            + "\"upload_session_id\":\"" + sha1(path) + "\"}");
        }
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        File temp = new File(parent, "." + target.getName() + ".upload");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(content);
        }
        if ((target.exists() && !target.delete()) || !temp.renameTo(target)) {
            temp.delete();
            throw new IOException("Cannot store " + target);
        }
        return json(metadata(accountFolder, target).toString());
    }

    private Response download(File accountFolder, Map<String, Object> arg) throws IOException {
        String path = stringArg(arg, "path");
        File file = path == null ? null : resolve(accountFolder, path);
        if (file == null || !file.exists()) {
            return routeError("path/not_found/", "{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}");
        }
        if (file.isDirectory()) {
            return routeError("path/not_file/", "{\".tag\":\"path\",\"path\":{\".tag\":\"not_file\"}}");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
        }
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("Dropbox-API-Result", Collections.singletonList(metadata(accountFolder, file).toString()));
        headers.put("Content-Type", Collections.singletonList("application/octet-stream"));
        return new Response(200, new ByteArrayInputStream(bytes.toByteArray()), headers);
    }

    private static Metadata metadata(File accountFolder, File file) {
        String display = "/" + accountFolder.toURI().relativize(file.toURI()).getPath();
        if (display.endsWith("/")) {
            display = display.substring(0, display.length() - 1);
        }
        String lower = display.toLowerCase(Locale.ROOT);
        String id = "id:" + sha1(lower).substring(0, 22);
        if (file.isDirectory()) {
            return FolderMetadata.newBuilder(file.getName(), id).withPathLower(lower).withPathDisplay(display).build();
        }
        Date modified = new Date(file.lastModified() / 1000 * 1000);
        String rev = String.format(Locale.ROOT, "%015x", file.lastModified());
        // File metadata carries no content hash, which Dropbox sends for each file; the rev is the
        // modification time in milliseconds as 15 hex digits.
        return FileMetadata.newBuilder(file.getName(), id, modified, modified, rev, file.length())
                .withPathLower(lower).withPathDisplay(display).build();
    }

    /** The file at a Dropbox path ("" or "/a/b"), matching names case-insensitively as Dropbox does; null if absent. */
    private static File resolve(File accountFolder, String path) {
        File current = accountFolder;
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            if (part.equals(".") || part.equals("..")) {
                return null;
            }
            File exact = new File(current, part);
            if (exact.exists()) {
                current = exact;
                continue;
            }
            File match = null;
            File[] children = current.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.getName().equalsIgnoreCase(part)) {
                        match = child;
                        break;
                    }
                }
            }
            if (match == null) {
                return null;
            }
            current = match;
        }
        return current;
    }

    private static Response json(String body) {
        return response(200, "application/json", body);
    }

    private static Response routeError(String summary, String errorJson) {
        return response(409, "application/json", "{\"error_summary\":\"" + summary + "\",\"error\":" + errorJson + "}");
    }

    private static Response authError() {
        return response(401, "application/json",
                "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
    }

    private static Response error(int status, String message) {
        return response(status, "text/plain; charset=utf-8", message);
    }

    private static Response response(int status, String contentType, String body) {
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("Content-Type", Collections.singletonList(contentType));
        return new Response(status, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), headers);
    }

    private static String stringArg(Map<String, Object> arg, String key) {
        Object value = arg.get(key);
        if (value instanceof Map) {
            // a union value written as an object: {".tag": "..."}
            value = ((Map<?, ?>) value).get(".tag");
        }
        return value instanceof String ? (String) value : null;
    }

    /** Reads the fields of a JSON object; nested objects become maps, arrays are skipped. "null" gives an empty map. */
    private static Map<String, Object> parse(String json) throws IOException {
        Map<String, Object> result = new HashMap<>();
        if (json == null) {
            return result;
        }
        try (JsonParser parser = new JsonFactory().createParser(json)) {
            if (parser.nextToken() == JsonToken.START_OBJECT) {
                readObject(parser, result);
            }
        }
        return result;
    }

    private static void readObject(JsonParser parser, Map<String, Object> into) throws IOException {
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
            String field = parser.getCurrentName();
            JsonToken token = parser.nextToken();
            if (token == JsonToken.START_OBJECT) {
                Map<String, Object> nested = new HashMap<>();
                readObject(parser, nested);
                into.put(field, nested);
            } else if (token == JsonToken.START_ARRAY) {
                parser.skipChildren();
            } else if (token == JsonToken.VALUE_STRING) {
                into.put(field, parser.getText());
            } else if (token == JsonToken.VALUE_TRUE || token == JsonToken.VALUE_FALSE) {
                into.put(field, parser.getBooleanValue());
            } else if (token == JsonToken.VALUE_NUMBER_INT || token == JsonToken.VALUE_NUMBER_FLOAT) {
                into.put(field, parser.getNumberValue());
            }
        }
    }

    private static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.ROOT, "%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
