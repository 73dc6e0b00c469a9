package com.dg.soda.data.accessor.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class ProviderContract {

    /**
     * Holds the most recently built base URI for all nested classes; it is replaced whenever a
     * call passes an authority different from the cached one, so callers that alternate
     * authorities rebuild it on each switch.
     */
    private static Uri base_content_uri;

    /**
     * Private path segments are reachable only through the builders below; the public ones further
     * down are also visible to code outside this class.
     */
    private static final  String PATH_TASK = "task";
    private static final  String PATH_NOTE = "note";
    private static final  String PATH_NOTEBOOK = "notebook";
    private static final  String PATH_ASSIGNEE = "assignee";
    private static final  String PATH_STATUS = "status";
    private static final String PATH_FOLDER = "folder";
    private static final  String PATH_CONTEXT = "context";
    private static final  String PATH_TAG = "tag";
    private static final  String PATH_GOAL = "goal";
    private static final  String PATH_REMINDER = "reminder";
    private static final  String PATH_TEMPLATE = "template";
    private static final String PATH_TEMPLATE_FIELD = "template_field";
    private static final String PATH_BOARD = "board";
    /**
     * Serves two roles: the first segment of BoardListCriteria URIs, and the second segment of
     * Task board-list URIs, so "board_list/7" and "task/board_list/7" differ only by their leading
     * segment.
     */
    public static final String PATH_BOARD_LIST_CRITERIA = "board_list";
    private static final String PATH_SORT_CRITERIA = "sort_criteria";
    public static final String PATH_CHILDREN = "children";
    public static final String PATH_RECURSIVE_CHILDREN = "recursive-children";
    public static final String PATH_POSITION_RANGE = "position-range";

    public static Uri getBaseContentUri(String authority)
    {

        Uri uri = base_content_uri;
        // The cache hit is decided by comparing the whole URI string, not the authority alone.
        // Callers only ever call buildUpon on the returned value, which starts a new builder, so
        // the cached Uri itself is not altered by them.
        if (uri == null || !uri.toString().equals("content://" + authority))
        {
            uri = Uri.parse("content://" + authority);
            base_content_uri = uri;
        }

        return uri;
    }

    /**
     * Besides the plain collection and entity URIs, Task offers sub-path URIs for board lists,
     * direct children, recursive children and position ranges, all nested under the "task"
     * segment.
     */
    public static class Task implements BaseColumns
    {

        public static Uri getContentUri(String authority)
        {
            return ProviderContract.getBaseContentUri(authority)
                    .buildUpon()
                    .appendPath(PATH_TASK)
                    .build();
        }

        /**
         * Follows the Android convention where vnd.android.cursor.dir marks a multi-row result and
         * vnd.android.cursor.item marks a single row.
         */
        public static final String CONTENT_DIR_TYPE =
                "vnd.android.cursor.dir/vnd.dg.soda.task";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.dg.soda.task";

        public static Uri getContentUriForBoardList(String authority, Long boardId)
        {
            return ProviderContract.getBaseContentUri(authority)
                    .buildUpon()
                    .appendPath(PATH_TASK)
                    .appendPath(PATH_BOARD_LIST_CRITERIA)
                    .appendPath(boardId.toString())
                    .build();
        }

        public static Uri getContentUriForChildrenList(String authority, Long parentId)
        {
            return ProviderContract.getBaseContentUri(authority)
                    .buildUpon()
                    .appendPath(PATH_TASK)
                    .appendPath(PATH_CHILDREN)
                    .appendPath(parentId.toString())
                    .build();
        }

        public static Uri getContentUriForRecursiveChildrenList(String authority, Long parentId)
        {
            return ProviderContract.getBaseContentUri(authority)
                    .buildUpon()
                    .appendPath(PATH_TASK)
                    .appendPath(PATH_RECURSIVE_CHILDREN)
                    .appendPath(parentId.toString())
                    .build();
        }

        public static Uri getContentUriForPositionRangeList(String authority)
        {
            return ProviderContract.getBaseContentUri(authority)
                    .buildUpon()
                    .appendPath(PATH_TASK)
                    .appendPath(PATH_POSITION_RANGE)
                    .build();
        }

        public static Uri buildEntityUri(String id, String authority)
        {
            return getContentUri(authority).buildUpon().appendPath(id).build();
        }
    }

    public static class Note implements BaseColumns
    {

        /**
         * The id is appended after the collection URI from getContentUri, so both forms share the
         * same authority cache.
         */
        public static Uri buildEntityUri(String id, String authority)
        {
            return getContentUri(authority).buildUpon().appendPath(id).build();
        }

        public static Uri getContentUri(String authority)
        {
            return ProviderContract.getBaseContentUri(authority)
                    .buildUpon().appendPath(PATH_NOTE).build();
        }

        public static final String CONTENT_DIR_TYPE =
                "vnd.android.cursor.dir/vnd.dg.soda.note";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.dg.soda.note";
    }

    /**
     * Addresses notebooks under the "notebook" segment, with the same id-after-collection layout
     * as Note.
     */
    public static class Notebook implements BaseColumns
    {

        public static Uri buildEntityUri(String id, String authority)
        {
            return  getContentUri(authority).buildUpon().appendPath(id).build();
        }

        public static Uri getContentUri(String authority)
        {
            return  ProviderContract.getBaseContentUri(authority)
                    .buildUpon().appendPath(PATH_NOTEBOOK).build();
        }

        public static final String CONTENT_DIR_TYPE =
                "vnd.android.cursor.dir/vnd.dg.soda.notebook";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.dg.soda.notebook";
    }

    public static class Status implements BaseColumns
    {

        public static Uri buildEntityUri(String id, String authority)
        {
            return  getContentUri(authority).buildUpon().appendPath(id).build();
        }

        public static Uri getContentUri(String authority)
        {
            return  ProviderContract.getBaseContentUri(authority)
                    .buildUpon().appendPath(PATH_STATUS).build();
        }

        public static final String CONTENT_DIR_TYPE =
                "vnd.android.cursor.dir/vnd.dg.soda.status";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.dg.soda.status";
    }

    public static class Assignee implements BaseColumns
    {

        public static Uri buildEntityUri(String id, String authority)
        {
            return  getContentUri(authority).buildUpon().appendPath(id).build();
        }

        public static Uri getContentUri(String authority)
        {
            return  ProviderContract.getBaseContentUri(authority)
                    .buildUpon().appendPath(PATH_ASSIGNEE).build();
        }

        public static final String CONTENT_DIR_TYPE =
                "vnd.android.cursor.dir/vnd.dg.soda.assignee";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.dg.soda.assignee";
    }

    /**
     * Addresses folders under the "folder" segment, using the shared base URI from
     * getBaseContentUri.
     */
    public static class Folder implements BaseColumns
    {

        public static Uri buildEntityUri(String id, String authority)
        {
            return  getContentUri(authority).buildUpon().appendPath(id).build();
        }

        public static Uri getContentUri(String authority)
        {
            return  ProviderContract.getBaseContentUri(authority)
                    .buildUpon().appendPath(PATH_FOLDER).build();
        }

        public static final String CONTENT_DIR_TYPE =
                "vnd.android.cursor.dir/vnd.dg.soda.folder";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.dg.soda.folder";
    }

    /**
     * Addresses records under the "context" segment. Its simple name matches
     * android.content.Context, so a file that uses both must qualify one of them, e.g.
     * ProviderContract.Context.
     */
    public static class Context implements BaseColumns
    {

        public static Uri buildEntityUri(String id, String authority)
        {
            return  getContentUri(authority).buildUpon().appendPath(id).build();
        }

        public static Uri getContentUri(String authority)
        {
            return  ProviderContract.getBaseContentUri(authority)
                    .buildUpon().appendPath(PATH_CONTEXT).build();
        }

        public static final String CONTENT_DIR_TYPE =
                "vnd.android.cursor.dir/vnd.dg.soda.context";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.dg.soda.context";
    }

    public static class Tag implements BaseColumns
    {

        public static Uri buildEntityUri(String id, String authority)
        {
            return  getContentUri(authority).buildUpon().appendPath(id).build();
        }

        public static Uri getContentUri(String authority)
        {
            return  ProviderContract.getBaseContentUri(authority)
                    .buildUpon().appendPath(PATH_TAG).build();
        }

        public static final String CONTENT_DIR_TYPE =
                "vnd.android.cursor.dir/vnd.dg.soda.tag";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.dg.soda.tag";
    }

    /**
     * Addresses goals under the "goal" segment, following the same pattern as the other nested
     * classes.
     */
    public static class Goal implements BaseColumns
    {

        public static Uri buildEntityUri(String id, String authority)
        {
            return  getContentUri(authority).buildUpon().appendPath(id).build();
        }

        public static Uri getContentUri(String authority)
        {
            return  ProviderContract.getBaseContentUri(authority)
                    .buildUpon().appendPath(PATH_GOAL).build();
        }

        public static final String CONTENT_DIR_TYPE =
                "vnd.android.cursor.dir/vnd.dg.soda.goal";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.dg.soda.goal";
    }

    public static class Reminder implements BaseColumns
    {

        public static Uri buildEntityUri(String id, String authority)
        {
            return  getContentUri(authority).buildUpon().appendPath(id).build();
        }

        public static Uri getContentUri(String authority)
        {
            return  ProviderContract.getBaseContentUri(authority)
                    .buildUpon().appendPath(PATH_REMINDER).build();
        }

        public static final String CONTENT_DIR_TYPE =
                "vnd.android.cursor.dir/vnd.dg.soda.reminder";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.dg.soda.reminder";
    }

    /**
     * The path segment is "template" while the MIME types end in "task.template", so URI and type
     * strings do not share the same wording.
     */
    public static class TaskTemplate implements BaseColumns
    {

        public static Uri buildEntityUri(String id, String authority)
        {
            return  getContentUri(authority).buildUpon().appendPath(id).build();
        }

        public static Uri getContentUri(String authority)
        {
            return  ProviderContract.getBaseContentUri(authority)
                    .buildUpon().appendPath(PATH_TEMPLATE).build();
        }

        public static final String CONTENT_DIR_TYPE =
                "vnd.android.cursor.dir/vnd.dg.soda.task.template";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.dg.soda.task.template";
    }

    public static class TaskTemplateField implements BaseColumns
    {

        public static Uri buildEntityUri(String id, String authority)
        {
            return  getContentUri(authority).buildUpon().appendPath(id).build();
        }

        public static Uri getContentUri(String authority)
        {
            return  ProviderContract.getBaseContentUri(authority)
                    .buildUpon().appendPath(PATH_TEMPLATE_FIELD).build();
        }

        public static final String CONTENT_DIR_TYPE =
                "vnd.android.cursor.dir/vnd.dg.soda.task.template.field";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.dg.soda.task.template.field";
    }

    /**
     * Addresses boards under the "board" segment, which is distinct from the "board_list" segment
     * used by BoardListCriteria.
     */
    public static class Board implements BaseColumns
    {

        public static Uri buildEntityUri(String id, String authority)
        {
            return  getContentUri(authority).buildUpon().appendPath(id).build();
        }

        public static Uri getContentUri(String authority)
        {
            return  ProviderContract.getBaseContentUri(authority)
                    .buildUpon().appendPath(PATH_BOARD).build();
        }

        public static final String CONTENT_DIR_TYPE =
                "vnd.android.cursor.dir/vnd.dg.soda.board";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.dg.soda.board";
    }

    public static class BoardListCriteria implements BaseColumns
    {

        public static Uri buildEntityUri(String id, String authority)
        {
            return getContentUri(authority).buildUpon().appendPath(id).build();
        }

        public static Uri getContentUri(String authority)
        {
            return ProviderContract.getBaseContentUri(authority)
                    .buildUpon().appendPath(PATH_BOARD_LIST_CRITERIA).build();
        }

        public static final String CONTENT_DIR_TYPE =
                "vnd.android.cursor.dir/vnd.dg.soda.boardListCriteria";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.dg.soda.boardListCriteria";
    }

    public static class SortCriteria implements BaseColumns
    {

        public static Uri buildEntityUri(String id, String authority)
        {
            return getContentUri(authority).buildUpon().appendPath(id).build();
        }

        public static Uri getContentUri(String authority)
        {
            return ProviderContract.getBaseContentUri(authority)
                    .buildUpon().appendPath(PATH_SORT_CRITERIA).build();
        }
        public static final String CONTENT_DIR_TYPE =
                "vnd.android.cursor.dir/vnd.dg.soda.sort";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.dg.soda.sort";
    }


}
