/*
 * Seeds an SQLite database with the default boards, their lists, task templates, sort criteria and
 * sample tasks. Each board method inserts one board row and keeps the row id that insert returns.
 * It then inserts board_list rows whose board_id points at that board. A list can carry a JSON
 * query in sql_query_json and a Gson-serialized BoardMetadata. The static methods share no state:
 * the caller passes the database, the board's position and a created timestamp. Inside a method,
 * one ContentValues and one metadata object are reused across rows, so a key or flag that is not
 * overwritten or removed carries into the next insert.
 */
package com.dg.soda.data.accessor.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.R;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.data.accessor.util.PositionUtil;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.data.accessor.util.ResourceHelper;
import com.dg.soda.datastore.Query.SortDirection;
import com.dg.soda.datastore.Query.SortableTaskField;
import com.dg.soda.datastore.TableColumn.BoardBaseColumns;
import com.dg.soda.datastore.TableColumn.BoardColumns;
import com.dg.soda.datastore.TableColumn.BoardListColumns;
import com.dg.soda.datastore.TableColumn.SearchColumns;
import com.dg.soda.datastore.TableColumn.SortColumns;
import com.dg.soda.datastore.TableColumn.TaskColumns;
import com.dg.soda.datastore.TableColumn.TemplateColumns;
import com.dg.soda.datastore.TableColumn.TemplateFieldColumns;
import com.dg.soda.model.BoardMetadata;
import com.dg.soda.model.enums.SortEntityTypeEnum;
import com.dg.soda.model.enums.TaskType;
import com.google.gson.Gson;

import java.util.UUID;

/**
 * A holder of static seeding routines with no instance state, apart from two string constants.
 * Each init method writes one kind of default data. Nothing here checks whether rows with the same
 * uuid already exist, so calling a method twice inserts its rows twice.
 */
public class SodaTableInit {

    /**
     * Edit-mode strings shared by the board methods. Folder, Context, Goal, Tag, Assignee and
     * Status pass EDIT_MODE_1010. DueDate, StartDate, UrgentImportant and Custom pass
     * EDIT_MODE_1011, and initMain writes the same "1011" text as a literal. The list rows set
     * their own three-character modes such as "100" and "101" directly.
     */
    public static final String EDIT_MODE_1010 = "1010";
    public static final String EDIT_MODE_1011 = "1011";


    /**
     * Builds the visible Main board and its eleven built-in lists, from AllTasks to Completed. The
     * board row is inserted first, so its id can be stored in every list's board_id. After that,
     * one ContentValues and one BoardMetadata are mutated list by list. Each list overwrites
     * position, title_res_key, uuid and usually sql_query_json and metadata, while created,
     * modified, visible, indentation and board_id carry over unchanged.
     */
    public static void initMain(final SQLiteDatabase database, int position, long created) {
        BoardMetadata metadata = new BoardMetadata();
        ContentValues values = new ContentValues();
        // Both timestamps take the caller's created value, so a freshly seeded board starts out
        // unmodified.
        values.put(BoardBaseColumns.created.name(), created);
        values.put(BoardBaseColumns.modified.name(), created);
        values.put(BoardBaseColumns.visible.name(), 1);
        values.put(BoardBaseColumns.position.name(), position);
        values.put(BoardBaseColumns.title_res_key.name(), "Main");
        // values.get returns the stored title key, so the uuid becomes "init-Main". Because the
        // uuid comes from fixed text and not from UUID.randomUUID, it is the same on every device
        // that runs this seeding.
        values.put(BoardBaseColumns.uuid.name(), "init-" + values.get(BoardBaseColumns.title_res_key.name()));
        // The prefix "init-Main-" is kept in a local because values is replaced before the lists
        // are built. Each list's uuid is this prefix plus its title key, for example
        // "init-Main-AllTasks" or "init-Main-Hotlist".
        String uuidPrefix = values.getAsString(BoardBaseColumns.uuid.name()) + "-";

        values.put(BoardColumns.expanded.name(), 1);
        values.put(BoardColumns.expanded.name(), 1);
        metadata.setMarkerType("000100");
        metadata.setMarkerTypeForChildren("000100");
        metadata.setEditMode("1011");
        metadata.setIconKey("ic_main");
        // The metadata object is serialized to JSON at this moment. Later setter calls on the same
        // object do not change the stored text unless toJson is called and put again.
        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        // SQLiteDatabase.insert returns the new row id, or -1 on error. That id is the board_id
        // for every list below. If this insert fails, the lists are still inserted with board_id
        // -1.
        final long main = database.insert("board", null, values);
        values.remove(BoardBaseColumns.metadata.name());
        values.remove(BoardColumns.expanded.name());

        // board lists
        values = new ContentValues();
        // A fresh ContentValues drops the board-only keys such as expanded and the board metadata.
        // The list rows therefore start from only the keys set here.
        values.put(BoardBaseColumns.created.name(), created);
        values.put(BoardBaseColumns.modified.name(), created);
        values.put(BoardBaseColumns.visible.name(), 1);
        values.put(BoardListColumns.indentation.name(), 0);
        // Links every Main list to the board row inserted above. This key is never overwritten
        // later, so all eleven lists share it.
        values.put(BoardListColumns.board_id.name(), main);
        // The first argument stays at 13 for every Main list, while the second counts up from 1.
        // The relative order of these values is what places AllTasks before Hotlist and the rest.
        values.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(13, 1));
        values.put(BoardBaseColumns.title_res_key.name(), "AllTasks");
        values.put(BoardBaseColumns.uuid.name(), uuidPrefix + values.get(BoardBaseColumns.title_res_key.name()));
        // Only AllTasks gets selected = 1. The key is removed before the next insert, so no other
        // Main list inherits it.
        values.put(BoardListColumns.selected.name(), 1);
        // This single metadata object is shared by all eleven lists. The badge flags set here stay
        // true for Hotlist through ActiveAlarms and the two following lists, until
        // RecentlyCompleted switches them.
        metadata = new BoardMetadata();
        metadata.setEditMode("100");
        metadata.setMarkerType("000100");
        metadata.setIconKey("ic_sc_all");
        metadata.setActiveBadgeCount(true);
        metadata.setOverdueBadgeCount(true);
        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        // AllTasks is inserted with no sql_query_json key, unlike every later Main list.
        database.insert("board_list", null, values);

        // Removing selected here, rather than after the loop of lists, is what keeps the Hotlist
        // row and every later list from being stored as selected too.
        values.remove(BoardListColumns.selected.name());
        values.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(13, 2));
        values.put(BoardBaseColumns.title_res_key.name(), "Hotlist");
        values.put(BoardBaseColumns.uuid.name(), uuidPrefix + values.get(BoardBaseColumns.title_res_key.name()));
        // The Hotlist query has three filters. It requires due_date to be set, due_date to be less
        // than or equal to the token +:0:D, and completed to be not set, all joined with AND.
        // Results sort by due_date ascending, then priority descending, then starred descending.
        // The token text is stored as written and is not evaluated here.
        values.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"SET\",\"propertyName\":\"due_date\",\"value\":[\"+:0:D\"]}},{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"logicalOperator\":\"AND\",\"operator\":\"LESS_THAN_OR_EQUAL\",\"propertyName\":\"due_date\",\"value\":[\"+:0:D\"]}},{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"logicalOperator\":\"AND\",\"operator\":\"NOT_SET\",\"propertyName\":\"completed\",\"value\":[\"+:0:D\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[{\"direction\":\"ASC\",\"propertyName\":\"due_date\"},{\"direction\":\"DESC\",\"propertyName\":\"priority\"},{\"direction\":\"DESC\",\"propertyName\":\"starred\"}]}");
        // Only the edit mode and icon change. The marker type and both badge flags come from the
        // AllTasks setup because the metadata object is reused.
        metadata.setEditMode("101");
        metadata.setIconKey("ic_sc_hotlist");
        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        database.insert("board_list", null, values);

        values.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(13, 3));
        values.put(BoardBaseColumns.title_res_key.name(), "Starred");
        values.put(BoardBaseColumns.uuid.name(), uuidPrefix + values.get(BoardBaseColumns.title_res_key.name()));
        // The Starred query requires starred to be set and completed to be not set, with no sort
        // predicates. This JSON replaces the Hotlist query under the same key before the insert.
        values.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"SET\",\"propertyName\":\"starred\",\"value\":[\"0\"]}},{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"logicalOperator\":\"AND\",\"operator\":\"NOT_SET\",\"propertyName\":\"completed\",\"value\":[\"+:0:D\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}");
        metadata.setEditMode("101");
        metadata.setIconKey("ic_sc_starred");
        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        database.insert("board_list", null, values);


        values.remove(BoardListColumns.sql_query_json.name());
        values.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(13, 4));
        values.put(BoardBaseColumns.title_res_key.name(), "Inbox");
        values.put(BoardBaseColumns.uuid.name(), uuidPrefix + values.get(BoardBaseColumns.title_res_key.name()));
        // The Inbox query ANDs nine conditions. Start date, due date, status, completed and
        // parent_id must be not set, and folder, context, tag and goal must be null through LEFT
        // JOINs on their link tables. The joins list also adds reminder and status joins. Results
        // sort by title ascending.
        values.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"NOT_SET\",\"propertyName\":\"start_date\",\"value\":[\"+:0:D\"]}},{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"logicalOperator\":\"AND\",\"operator\":\"NOT_SET\",\"propertyName\":\"due_date\",\"value\":[\"-:0:D\"]}},{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"logicalOperator\":\"AND\",\"operator\":\"NOT_SET\",\"propertyName\":\"status\",\"value\":[\"0\"]}},{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"logicalOperator\":\"AND\",\"operator\":\"IS_NULL\",\"propertyName\":\"folder\",\"value\":[\"0\"]}},{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"logicalOperator\":\"AND\",\"operator\":\"IS_NULL\",\"propertyName\":\"context\",\"value\":[\"0\"]}},{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"logicalOperator\":\"AND\",\"operator\":\"IS_NULL\",\"propertyName\":\"tag\",\"value\":[\"0\"]}},{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"logicalOperator\":\"AND\",\"operator\":\"IS_NULL\",\"propertyName\":\"goal\",\"value\":[\"0\"]}},{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"logicalOperator\":\"AND\",\"operator\":\"NOT_SET\",\"propertyName\":\"completed\",\"value\":[\"+:0:D\"]}},{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"logicalOperator\":\"AND\",\"operator\":\"NOT_SET\",\"propertyName\":\"parent_id\",\"value\":[\"0\"]}}],\"joins\":[\"LEFT JOIN task_folder ON task._id = task_folder.strong_entity_id\",\"LEFT JOIN task_context ON task._id = task_context.strong_entity_id\",\"LEFT JOIN task_tag ON task._id = task_tag.strong_entity_id\",\"LEFT JOIN task_goal ON task._id = task_goal.strong_entity_id\",\"LEFT JOIN reminder ON task._id = reminder.task_id\",\"LEFT JOIN status ON task.status = status._id\"],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[{\"direction\":\"ASC\",\"propertyName\":\"title\"}]}");
        metadata.setEditMode("101");
        metadata.setIconKey("ic_sc_inbox");
        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        database.insert("board_list", null, values);

        values.remove(BoardListColumns.sql_query_json.name());
        values.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(13, 5));
        values.put(BoardBaseColumns.title_res_key.name(), "Projects");
        values.put(BoardBaseColumns.uuid.name(), uuidPrefix + values.get(BoardBaseColumns.title_res_key.name()));
        // The Projects query matches tasks whose type equals the string "1" and sorts them by
        // title ascending.
        values.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"EQUAL\",\"propertyName\":\"type\",\"value\":[\"1\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[{\"direction\":\"ASC\",\"propertyName\":\"title\"}]}");
        metadata.setEditMode("101");
        metadata.setIconKey("ic_sc_project");
        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        database.insert("board_list", null, values);

        values.remove(BoardListColumns.sql_query_json.name());
        values.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(13, 6));
        values.put(BoardBaseColumns.title_res_key.name(), "Checklists");
        values.put(BoardBaseColumns.uuid.name(), uuidPrefix + values.get(BoardBaseColumns.title_res_key.name()));
        // The Checklists query has the same shape as Projects but compares type with "2".
        values.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"EQUAL\",\"propertyName\":\"type\",\"value\":[\"2\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[{\"direction\":\"ASC\",\"propertyName\":\"title\"}]}");
        metadata.setEditMode("101");
        metadata.setIconKey("ic_sc_checklist");
        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        database.insert("board_list", null, values);

        values.remove(BoardListColumns.sql_query_json.name());
        values.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(13, 7));
        values.put(BoardBaseColumns.title_res_key.name(), "ActiveAlarms");
        values.put(BoardBaseColumns.uuid.name(), uuidPrefix + values.get(BoardBaseColumns.title_res_key.name()));
        // The ActiveAlarms query joins reminder twice under the aliases LJ01 and LJ02. It combines
        // an ALARM_ACTIVE filter with an ALARM_SNOOZED filter on reminder through OR. Results sort
        // by reminder ascending. The first join adds conditions on LJ01.status and task.completed
        // inside its ON clause.
        values.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"ALARM_ACTIVE\",\"propertyName\":\"reminder\",\"value\":[\"0\"]}},{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"logicalOperator\":\"OR\",\"operator\":\"ALARM_SNOOZED\",\"propertyName\":\"reminder\",\"value\":[\"1\"]}}],\"joins\":[\"LEFT JOIN reminder LJ01 ON task._id = LJ01.task_id AND LJ01.status = 0 AND task.completed = 0\",\"LEFT JOIN reminder LJ02 ON task._id = LJ02.task_id\"],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[{\"direction\":\"ASC\",\"propertyName\":\"reminder\"}]}");
        // Edit mode goes back to "100" here, matching AllTasks and Completed. All the other Main
        // lists use "101".
        metadata.setEditMode("100");
        metadata.setIconKey("ic_sc_alarm");
        metadata.setShowReminderTime(true);  // Manual Set Show Reminder Time Flag
        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        database.insert("board_list", null, values);

        values.remove(BoardListColumns.sql_query_json.name());
        // The metadata object is reused, so without this reset the flag would also be serialized
        // into RecentlyAdded and every later Main list.
        metadata.setShowReminderTime(false); // Manual Clear Show Reminder Time Flag


        values.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(13, 8));
        values.put(BoardBaseColumns.title_res_key.name(), "RecentlyAdded");
        values.put(BoardBaseColumns.uuid.name(), uuidPrefix + values.get(BoardBaseColumns.title_res_key.name()));
        // The RecentlyAdded query matches tasks whose created value is greater than the token
        // -:3:D. Results sort by created descending.
        values.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"GREATER_THAN\",\"propertyName\":\"created\",\"value\":[\"-:3:D\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[{\"direction\":\"DESC\",\"propertyName\":\"created\"}]}");
        metadata.setEditMode("101");
        metadata.setIconKey("ic_sc_recent");
        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        database.insert("board_list", null, values);

        values.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(13, 9));
        values.put(BoardBaseColumns.title_res_key.name(), "RecentlyModified");
        values.put(BoardBaseColumns.uuid.name(), uuidPrefix + values.get(BoardBaseColumns.title_res_key.name()));
        // RecentlyModified mirrors RecentlyAdded but filters and sorts on modified.
        values.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"GREATER_THAN\",\"propertyName\":\"modified\",\"value\":[\"-:3:D\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[{\"direction\":\"DESC\",\"propertyName\":\"modified\"}]}");
        metadata.setEditMode("101");
        metadata.setIconKey("ic_sc_recent");
        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        database.insert("board_list", null, values);

        values.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(13, 10));
        values.put(BoardBaseColumns.title_res_key.name(), "RecentlyCompleted");
        values.put(BoardBaseColumns.uuid.name(), uuidPrefix + values.get(BoardBaseColumns.title_res_key.name()));
        // RecentlyCompleted filters and sorts on completed, in the same pattern as the two lists
        // before it.
        values.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"GREATER_THAN\",\"propertyName\":\"completed\",\"value\":[\"-:3:D\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[{\"direction\":\"DESC\",\"propertyName\":\"completed\"}]}");
        metadata.setEditMode("101");
        metadata.setIconKey("ic_sc_recent");
        // From this list on, the badges switch from active and overdue counts to a completed
        // count. Completed repeats the same three calls, so its metadata matches even if this
        // block is reordered.
        metadata.setActiveBadgeCount(false);
        metadata.setOverdueBadgeCount(false);
        metadata.setCompletedBadgeCount(true);
        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        database.insert("board_list", null, values);

        values.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(13, 11));
        values.put(BoardBaseColumns.title_res_key.name(), "Completed");
        values.put(BoardBaseColumns.uuid.name(), uuidPrefix + values.get(BoardBaseColumns.title_res_key.name()));
        // The Completed query requires completed to be set and sorts by completed descending.
        values.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"SET\",\"propertyName\":\"completed\",\"value\":[\"0\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[{\"direction\":\"DESC\",\"propertyName\":\"completed\"}]}");
        metadata.setEditMode("100");
        metadata.setIconKey("ic_sc_complete");
        metadata.setActiveBadgeCount(false);
        metadata.setOverdueBadgeCount(false);
        metadata.setCompletedBadgeCount(true);
        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        database.insert("board_list", null, values);

        // This removes sql_query_json from the local values just before the method returns.
        values.remove(BoardListColumns.sql_query_json.name());
    }

    /**
     * Builds the hidden Assignee board, with visible = 0, and three lists: AllTasks, AnyAssignee
     * and NoAssignee. Its board metadata names "assignee" as the reference entity. The lists share
     * one metadata JSON, written once with both badge flags, because metadata is put only before
     * the first insert.
     */
    public static void initAssignee(final SQLiteDatabase database, int position, long created) {
        BoardMetadata metadata = new BoardMetadata();
        ContentValues values = new ContentValues();
        values.put(BoardBaseColumns.created.name(), created);
        values.put(BoardBaseColumns.modified.name(), created);
        // Unlike Main, Folder, Context, Tag and Custom, this board is inserted hidden.
        values.put(BoardBaseColumns.visible.name(), 0);
        values.put(BoardBaseColumns.position.name(), position);
        values.put(BoardBaseColumns.title_res_key.name(), "Assignee");
        values.put(BoardBaseColumns.uuid.name(), "init-" + values.get(BoardBaseColumns.title_res_key.name()));
        String uuidPrefix = values.getAsString(BoardBaseColumns.uuid.name()) + "-";
        metadata.setMarkerType("000100");
        metadata.setEditMode(EDIT_MODE_1010);
        metadata.setIconKey("ic_users");
        metadata.setReferenceEntity("assignee");
        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));

        final long user = database.insert("board", null, values);
        values.remove(BoardBaseColumns.metadata.name());

        // board lists
        values = new ContentValues();
        // One list metadata is serialized once, and that JSON stays in values for all three lists.
        // Later changes to the object would not reach the rows.
        metadata = new BoardMetadata();
        metadata.setActiveBadgeCount(true);
        metadata.setOverdueBadgeCount(true);

        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        values.put(BoardBaseColumns.created.name(), created);
        values.put(BoardBaseColumns.modified.name(), created);
        values.put(BoardBaseColumns.visible.name(), 1);
        values.put(BoardListColumns.indentation.name(), 0);
        values.put(BoardListColumns.board_id.name(), user);
        // Here the first argument is 3, matching the three lists this board creates.
        values.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(3, 1));
        values.put(BoardBaseColumns.title_res_key.name(), "AllTasks");
        values.put(BoardBaseColumns.uuid.name(), uuidPrefix + values.get(BoardBaseColumns.title_res_key.name()));
        // AllTasks carries no sql_query_json. The next two lists each put their own query before
        // inserting.
        database.insert("board_list", null, values);

        values.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(3, 2));
        values.put(BoardBaseColumns.title_res_key.name(), "AnyAssignee");
        values.put(BoardBaseColumns.uuid.name(), uuidPrefix + values.get(BoardBaseColumns.title_res_key.name()));
        // AnyAssignee LEFT JOINs task_assignee on strong_entity_id and requires assignee to be
        // SET.
        values.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"SET\",\"propertyName\":\"assignee\",\"value\":[\"0\"]}}],\"joins\":[\"LEFT JOIN task_assignee ON task._id = task_assignee.strong_entity_id\"],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}");
        database.insert("board_list", null, values);

        values.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(3, 3));
        values.put(BoardBaseColumns.title_res_key.name(), "NoAssignee");
        values.put(BoardBaseColumns.uuid.name(), uuidPrefix + values.get(BoardBaseColumns.title_res_key.name()));
        // NoAssignee uses the same join as AnyAssignee but requires assignee to be IS_NULL. This
        // overwrites the previous query under the same key.
        values.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"IS_NULL\",\"propertyName\":\"assignee\",\"value\":[\"0\"]}}],\"joins\":[\"LEFT JOIN task_assignee ON task._id = task_assignee.strong_entity_id\"],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}");
        database.insert("board_list", null, values);
    }

    /**
     * Builds the visible Folder board with AllTasks, AnyFolder and NoFolder lists. The structure
     * matches initAssignee, except that the board is visible and its metadata also sets a marker
     * type for children. The reference entity is "folder", and each filter joins task_folder.
     */
    public static void initFolder(final SQLiteDatabase database, int position, long created) {
        BoardMetadata metadata = new BoardMetadata();
        ContentValues values = new ContentValues();
        values.put(BoardBaseColumns.created.name(), created);
        values.put(BoardBaseColumns.modified.name(), created);
        values.put(BoardBaseColumns.visible.name(), 1);
        values.put(BoardBaseColumns.position.name(), position);
        values.put(BoardBaseColumns.title_res_key.name(), "Folder");
        values.put(BoardBaseColumns.uuid.name(), "init-" + values.get(BoardBaseColumns.title_res_key.name()));
        String uuidPrefix = values.getAsString(BoardBaseColumns.uuid.name()) + "-";
        metadata.setMarkerType("000100");
        metadata.setIconKey("ic_folder");
        metadata.setEditMode(EDIT_MODE_1010);
        // The children marker "111000" is stored as opaque text. Folder, Context, Goal and Tag all
        // use this same value.
        metadata.setMarkerTypeForChildren("111000");
        metadata.setReferenceEntity("folder");
        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        final long folder = database.insert("board", null, values);
        values.remove(BoardBaseColumns.metadata.name());

        // board lists
        values = new ContentValues();
        metadata = new BoardMetadata();
        metadata.setActiveBadgeCount(true);
        metadata.setOverdueBadgeCount(true);

        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        values.put(BoardBaseColumns.created.name(), created);
        values.put(BoardBaseColumns.modified.name(), created);
        values.put(BoardBaseColumns.visible.name(), 1);
        values.put(BoardListColumns.indentation.name(), 0);
        values.put(BoardListColumns.board_id.name(), folder);
        values.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(3, 1));
        values.put(BoardBaseColumns.title_res_key.name(), "AllTasks");
        values.put(BoardBaseColumns.uuid.name(), uuidPrefix + values.get(BoardBaseColumns.title_res_key.name()));
        database.insert("board_list", null, values);

        values.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(3, 2));
        values.put(BoardBaseColumns.title_res_key.name(), "AnyFolder");
        values.put(BoardBaseColumns.uuid.name(), uuidPrefix + values.get(BoardBaseColumns.title_res_key.name()));
        // AnyFolder requires folder to be SET through a LEFT JOIN on task_folder.
        values.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"SET\",\"propertyName\":\"folder\",\"value\":[\"0\"]}}],\"joins\":[\"LEFT JOIN task_folder ON task._id = task_folder.strong_entity_id\"],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}");
        database.insert("board_list", null, values);

        values.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(3, 3));
        values.put(BoardBaseColumns.title_res_key.name(), "NoFolder");
        values.put(BoardBaseColumns.uuid.name(), uuidPrefix + values.get(BoardBaseColumns.title_res_key.name()));
        // NoFolder keeps the same join but tests folder with IS_NULL.
        values.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"IS_NULL\",\"propertyName\":\"folder\",\"value\":[\"0\"]}}],\"joins\":[\"LEFT JOIN task_folder ON task._id = task_folder.strong_entity_id\"],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}");
        database.insert("board_list", null, values);
    }

    /**
     * Builds the visible Context board with AllTasks, AnyContext and NoContext lists. It follows
     * the same pattern as initFolder, with "context" as the reference entity and task_context as
     * the joined table.
     */
    public static void initContext(final SQLiteDatabase database, int position, long created) {
        BoardMetadata metadata = new BoardMetadata();
        ContentValues values = new ContentValues();
        values.put(BoardBaseColumns.created.name(), created);
        values.put(BoardBaseColumns.modified.name(), created);
        values.put(BoardBaseColumns.visible.name(), 1);
        values.put(BoardBaseColumns.position.name(), position);
        values.put(BoardBaseColumns.title_res_key.name(), "Context");
        values.put(BoardBaseColumns.uuid.name(), "init-" + values.get(BoardBaseColumns.title_res_key.name()));
        String uuidPrefix = values.getAsString(BoardBaseColumns.uuid.name()) + "-";
        metadata.setMarkerType("000100");
        metadata.setIconKey("ic_context");
        metadata.setEditMode(EDIT_MODE_1010);
        metadata.setMarkerTypeForChildren("111000");
        metadata.setReferenceEntity("context");
        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        final long context = database.insert("board", null, values);
        values.remove(BoardBaseColumns.metadata.name());

        // board lists
        values = new ContentValues();
        // A new ContentValues starts the list rows, so none of the board's keys are inherited.
        values.put(BoardBaseColumns.created.name(), created);
        values.put(BoardBaseColumns.modified.name(), created);
        values.put(BoardBaseColumns.visible.name(), 1);
        values.put(BoardListColumns.indentation.name(), 0);
        values.put(BoardListColumns.board_id.name(), context);
        values.remove(BoardBaseColumns.title.name());
        values.remove(BoardBaseColumns.metadata.name());
        values.remove(BoardListColumns.reference_entity.name());

        metadata = new BoardMetadata();
        metadata.setActiveBadgeCount(true);
        metadata.setOverdueBadgeCount(true);

        // Metadata is put here after the shared columns, which is a different order from the other
        // board methods. Only the set of keys matters to the insert, not their order.
        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        values.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(3, 1));
        values.put(BoardBaseColumns.title_res_key.name(), "AllTasks");
        values.put(BoardBaseColumns.uuid.name(), uuidPrefix + values.get(BoardBaseColumns.title_res_key.name()));
        database.insert("board_list", null, values);

        values.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(3, 2));
        values.put(BoardBaseColumns.title_res_key.name(), "AnyContext");
        values.put(BoardBaseColumns.uuid.name(), uuidPrefix + values.get(BoardBaseColumns.title_res_key.name()));
        // AnyContext requires context to be SET through a LEFT JOIN on task_context.
        values.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"SET\",\"propertyName\":\"context\",\"value\":[\"0\"]}}],\"joins\":[\"LEFT JOIN task_context ON task._id = task_context.strong_entity_id\"],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}");
        database.insert("board_list", null, values);

        values.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(3, 3));
        values.put(BoardBaseColumns.title_res_key.name(), "NoContext");
        values.put(BoardBaseColumns.uuid.name(), uuidPrefix + values.get(BoardBaseColumns.title_res_key.name()));
        // NoContext keeps the join and tests context with IS_NULL.
        values.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"IS_NULL\",\"propertyName\":\"context\",\"value\":[\"0\"]}}],\"joins\":[\"LEFT JOIN task_context ON task._id = task_context.strong_entity_id\"],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}");
        database.insert("board_list", null, values);
    }

    /**
     * Builds the hidden Goal board with AllTasks, AnyGoal and NoGoal lists. It follows the same
     * pattern as Folder, with "goal" as the reference entity and task_goal as the joined table.
     */
    public static void initGoal(final SQLiteDatabase database, int position, long created) {
        BoardMetadata metadata = new BoardMetadata();
        ContentValues values = new ContentValues();
        values.put(BoardBaseColumns.created.name(), created);
        values.put(BoardBaseColumns.modified.name(), created);
        values.put(BoardBaseColumns.visible.name(), 0);
        values.put(BoardBaseColumns.position.name(), position);
        values.put(BoardBaseColumns.title_res_key.name(), "Goal");
        values.put(BoardBaseColumns.uuid.name(), "init-" + values.get(BoardBaseColumns.title_res_key.name()));
        String uuidPrefix = values.getAsString(BoardBaseColumns.uuid.name()) + "-";
        metadata.setMarkerType("000100");
        metadata.setIconKey("ic_goal");
        metadata.setEditMode(EDIT_MODE_1010);
        metadata.setMarkerTypeForChildren("111000");
        metadata.setReferenceEntity("goal");
        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        final long goal = database.insert("board", null, values);
        values.remove(BoardBaseColumns.metadata.name());

        // board lists
        values = new ContentValues();
        metadata = new BoardMetadata();
        metadata.setActiveBadgeCount(true);
        metadata.setOverdueBadgeCount(true);

        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        values.put(BoardBaseColumns.created.name(), created);
        values.put(BoardBaseColumns.modified.name(), created);
        values.put(BoardBaseColumns.visible.name(), 1);
        values.put(BoardListColumns.indentation.name(), 0);
        values.put(BoardListColumns.board_id.name(), goal);
        values.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(3, 1));
        values.put(BoardBaseColumns.title_res_key.name(), "AllTasks");
        values.put(BoardBaseColumns.uuid.name(), uuidPrefix + values.get(BoardBaseColumns.title_res_key.name()));
        database.insert("board_list", null, values);

        values.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(3, 2));
        values.put(BoardBaseColumns.title_res_key.name(), "AnyGoal");
        values.put(BoardBaseColumns.uuid.name(), uuidPrefix + values.get(BoardBaseColumns.title_res_key.name()));
        // AnyGoal requires goal to be SET through a LEFT JOIN on task_goal.
        values.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"SET\",\"propertyName\":\"goal\",\"value\":[\"0\"]}}],\"joins\":[\"LEFT JOIN task_goal ON task._id = task_goal.strong_entity_id\"],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}");
        database.insert("board_list", null, values);

        values.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(3, 3));
        values.put(BoardBaseColumns.title_res_key.name(), "NoGoal");
        values.put(BoardBaseColumns.uuid.name(), uuidPrefix + values.get(BoardBaseColumns.title_res_key.name()));
        // NoGoal keeps the join and tests goal with IS_NULL.
        values.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"IS_NULL\",\"propertyName\":\"goal\",\"value\":[\"0\"]}}],\"joins\":[\"LEFT JOIN task_goal ON task._id = task_goal.strong_entity_id\"],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}");
        database.insert("board_list", null, values);
    }

    /**
     * Builds the hidden DueDate board and ten lists that bucket tasks by due_date. The lists go
     * from AllTasks through Overdue and Today to NoDueDate. Board and lists use separate
     * ContentValues objects. A single list metadata object is re-serialized only when its edit
     * mode changes.
     */
    public static void initDueDate(final SQLiteDatabase database, int position, long created) {
        BoardMetadata metadata = new BoardMetadata();
        ContentValues values = new ContentValues();
        values.put(BoardBaseColumns.created.name(), created);
        values.put(BoardBaseColumns.modified.name(), created);
        values.put(BoardBaseColumns.visible.name(), 0);
        values.put(BoardBaseColumns.position.name(), position);
        values.put(BoardBaseColumns.title_res_key.name(), "DueDate");
        values.put(BoardBaseColumns.uuid.name(), "init-" + values.get(BoardBaseColumns.title_res_key.name()));
        String uuidPrefix = values.getAsString(BoardBaseColumns.uuid.name()) + "-";
        metadata.setMarkerType("000100");
        metadata.setEditMode(EDIT_MODE_1011);
        metadata.setIconKey("ic_due_date_2");
        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        // The board id returned here becomes board_id for all ten lists. A failed insert gives -1.
        final long board = database.insert("board", null, values);
        values.remove(BoardBaseColumns.metadata.name());

        metadata = new BoardMetadata();
        metadata.setActiveBadgeCount(true);
        metadata.setOverdueBadgeCount(true);

        // board lists
        ContentValues listValues = new ContentValues();
        // listValues is a separate object, so the board's position and title key never reach the
        // list rows.
        listValues.put(BoardBaseColumns.created.name(), created);
        listValues.put(BoardBaseColumns.modified.name(), created);
        listValues.put(BoardBaseColumns.visible.name(), 1);
        listValues.put(BoardListColumns.indentation.name(), 0);
        listValues.put(BoardListColumns.board_id.name(), board);
        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(10, 1));
        listValues.put(BoardBaseColumns.title_res_key.name(), "AllTasks");
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        // AllTasks gets metadata with no edit mode. The mode is set only afterwards, so AllTasks
        // is the one DueDate list without "101".
        listValues.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        database.insert("board_list", null, listValues);

        // The edit mode is set once and the JSON is put once. That JSON stays in listValues for
        // Overdue and every later DueDate list.
        metadata.setEditMode("101");
        listValues.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(10, 2));
        listValues.put(BoardBaseColumns.title_res_key.name(), "Overdue");
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        // Overdue requires due_date to be SET and LESS_THAN the token +:0:N. It sorts by due_date
        // ascending.
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"SET\",\"propertyName\":\"due_date\",\"value\":[\"+:0:D\"]}},{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"logicalOperator\":\"AND\",\"operator\":\"LESS_THAN\",\"propertyName\":\"due_date\",\"value\":[\"+:0:N\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[{\"direction\":\"ASC\",\"propertyName\":\"due_date\"}]}");
        database.insert("board_list", null, listValues);

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(10, 3));
        listValues.put(BoardBaseColumns.title_res_key.name(), "Today");
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        // Today uses DATE_EQUAL with a two-element value array, where both elements are +:0:D.
        // Tomorrow below has the same shape with +:1:D.
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"DATE_EQUAL\",\"propertyName\":\"due_date\",\"value\":[\"+:0:D\",\"+:0:D\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[{\"direction\":\"ASC\",\"propertyName\":\"due_date\"}]}");
        database.insert("board_list", null, listValues);

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(10, 4));
        listValues.put(BoardBaseColumns.title_res_key.name(), "Tomorrow");
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"DATE_EQUAL\",\"propertyName\":\"due_date\",\"value\":[\"+:1:D\",\"+:1:D\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[{\"direction\":\"ASC\",\"propertyName\":\"due_date\"}]}");
        database.insert("board_list", null, listValues);

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(10, 5));
        listValues.put(BoardBaseColumns.title_res_key.name(), "Next7Days");
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        // Next7Days uses BETWEEN on due_date with the tokens +:1:D and +:7:D. The later range
        // lists change only these two tokens.
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"BETWEEN\",\"propertyName\":\"due_date\",\"value\":[\"+:1:D\",\"+:7:D\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[{\"direction\":\"ASC\",\"propertyName\":\"due_date\"}]}");
        database.insert("board_list", null, listValues);

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(10, 6));
        listValues.put(BoardBaseColumns.title_res_key.name(), "From7To14Days");
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"BETWEEN\",\"propertyName\":\"due_date\",\"value\":[\"+:7:D\",\"+:14:D\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[{\"direction\":\"ASC\",\"propertyName\":\"due_date\"}]}");
        database.insert("board_list", null, listValues);

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(10, 7));
        listValues.put(BoardBaseColumns.title_res_key.name(), "From15To30Days");
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"BETWEEN\",\"propertyName\":\"due_date\",\"value\":[\"+:15:D\",\"+:30:D\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[{\"direction\":\"ASC\",\"propertyName\":\"due_date\"}]}");
        database.insert("board_list", null, listValues);

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(10, 8));
        listValues.put(BoardBaseColumns.title_res_key.name(), "Next30Days");
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        // Next30Days pairs a day token for its lower bound with the month token +:1:M for its
        // upper bound. Over30Days reuses that month token.
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"BETWEEN\",\"propertyName\":\"due_date\",\"value\":[\"+:1:D\",\"+:1:M\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[{\"direction\":\"ASC\",\"propertyName\":\"due_date\"}]}");
        database.insert("board_list", null, listValues);

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(10, 9));
        listValues.put(BoardBaseColumns.title_res_key.name(), "Over30Days");
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        // Over30Days uses GREATER_THAN against +:1:M and sorts by due_date ascending.
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"GREATER_THAN\",\"propertyName\":\"due_date\",\"value\":[\"+:1:M\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[{\"direction\":\"ASC\",\"propertyName\":\"due_date\"}]}");
        database.insert("board_list", null, listValues);

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(10, 10));
        listValues.put(BoardBaseColumns.title_res_key.name(), "NoDueDate");
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        // NoDueDate tests due_date with NOT_SET and has no sort predicates.
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"NOT_SET\",\"propertyName\":\"due_date\",\"value\":[\"+:0:D\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}");
        database.insert("board_list", null, listValues);
    }

    /**
     * Builds the hidden StartDate board, in parallel with initDueDate but on start_date. It
     * creates nine lists, from AllTasks to NoStartDate, and has no From15To30Days list. The second
     * position argument runs 1 to 9 with 10 as the first argument. AllTasks gets metadata without
     * an edit mode, and every later list gets "101".
     */
    public static void initStartDate(final SQLiteDatabase database, int position, long created) {
        BoardMetadata metadata = new BoardMetadata();
        ContentValues values = new ContentValues();
        values.put(BoardBaseColumns.created.name(), created);
        values.put(BoardBaseColumns.modified.name(), created);
        values.put(BoardBaseColumns.visible.name(), 0);
        values.put(BoardBaseColumns.position.name(), position);
        values.put(BoardBaseColumns.title_res_key.name(), "StartDate");
        values.put(BoardBaseColumns.uuid.name(), "init-" + values.get(BoardBaseColumns.title_res_key.name()));
        String uuidPrefix = values.getAsString(BoardBaseColumns.uuid.name()) + "-";
        metadata.setMarkerType("000100");
        metadata.setEditMode(EDIT_MODE_1011);
        metadata.setIconKey("ic_start_date_3");
        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        final long board = database.insert("board", null, values);
        values.remove(BoardBaseColumns.metadata.name());

        // board lists
        ContentValues listValues = new ContentValues();

        metadata = new BoardMetadata();
        metadata.setActiveBadgeCount(true);
        metadata.setOverdueBadgeCount(true);

        listValues.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        listValues.put(BoardBaseColumns.created.name(), created);
        listValues.put(BoardBaseColumns.modified.name(), created);
        listValues.put(BoardBaseColumns.visible.name(), 1);
        listValues.put(BoardListColumns.indentation.name(), 0);
        listValues.put(BoardListColumns.board_id.name(), board);
        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(10, 1));
        listValues.put(BoardBaseColumns.title_res_key.name(), "AllTasks");
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        database.insert("board_list", null, listValues);

        // From here on, every StartDate list reuses this one serialized metadata string.
        metadata.setEditMode("101");
        listValues.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(10, 2));
        listValues.put(BoardBaseColumns.title_res_key.name(), "Started");
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        // Started requires start_date to be SET and LESS_THAN +:0:N, and sorts by start_date
        // ascending.
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"SET\",\"propertyName\":\"start_date\",\"value\":[\"+:0:D\"]}},{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"logicalOperator\":\"AND\",\"operator\":\"LESS_THAN\",\"propertyName\":\"start_date\",\"value\":[\"+:0:N\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[{\"direction\":\"ASC\",\"propertyName\":\"start_date\"}]}");
        database.insert("board_list", null, listValues);

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(10, 3));
        listValues.put(BoardBaseColumns.title_res_key.name(), "Today");
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"DATE_EQUAL\",\"propertyName\":\"start_date\",\"value\":[\"+:0:D\",\"+:0:D\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[{\"direction\":\"ASC\",\"propertyName\":\"start_date\"}]}");
        database.insert("board_list", null, listValues);

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(10, 4));
        listValues.put(BoardBaseColumns.title_res_key.name(), "Tomorrow");
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"DATE_EQUAL\",\"propertyName\":\"start_date\",\"value\":[\"+:1:D\",\"+:1:D\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[{\"direction\":\"ASC\",\"propertyName\":\"start_date\"}]}");
        database.insert("board_list", null, listValues);

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(10, 5));
        listValues.put(BoardBaseColumns.title_res_key.name(), "Next7Days");
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        // Next7Days uses BETWEEN on start_date from +:1:D to +:7:D.
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"BETWEEN\",\"propertyName\":\"start_date\",\"value\":[\"+:1:D\",\"+:7:D\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[{\"direction\":\"ASC\",\"propertyName\":\"start_date\"}]}");
        database.insert("board_list", null, listValues);

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(10, 6));
        listValues.put(BoardBaseColumns.title_res_key.name(), "From7To14Days");
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"BETWEEN\",\"propertyName\":\"start_date\",\"value\":[\"+:7:D\",\"+:14:D\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[{\"direction\":\"ASC\",\"propertyName\":\"start_date\"}]}");
        database.insert("board_list", null, listValues);

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(10, 7));
        listValues.put(BoardBaseColumns.title_res_key.name(), "Next30Days");
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        // Next30Days spans from the day token +:1:D to the month token +:1:M.
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"BETWEEN\",\"propertyName\":\"start_date\",\"value\":[\"+:1:D\",\"+:1:M\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[{\"direction\":\"ASC\",\"propertyName\":\"start_date\"}]}");
        database.insert("board_list", null, listValues);

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(10, 8));
        listValues.put(BoardBaseColumns.title_res_key.name(), "Over30Days");
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"GREATER_THAN\",\"propertyName\":\"start_date\",\"value\":[\"+:1:M\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[{\"direction\":\"ASC\",\"propertyName\":\"start_date\"}]}");
        database.insert("board_list", null, listValues);

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(10, 9));
        listValues.put(BoardBaseColumns.title_res_key.name(), "NoStartDate");
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        // NoStartDate tests start_date with NOT_SET and has no sort.
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"NOT_SET\",\"propertyName\":\"start_date\",\"value\":[\"+:0:D\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}");
        database.insert("board_list", null, listValues);
    }

    /**
     * Builds the hidden Priority board with six lists: AllTasks sorted by priority, then one list
     * for each priority value 3, 2, 1, 0 and -1. Title keys come from ResourceHelper constants.
     * The board metadata sets no edit mode. From the second list on, the shared list metadata gets
     * a new marker type and a new background color before each insert.
     */
    public static void initPriority(final SQLiteDatabase database, int position, long created) {
        BoardMetadata metadata = new BoardMetadata();
        ContentValues values = new ContentValues();
        values.put(BoardBaseColumns.created.name(), created);
        values.put(BoardBaseColumns.modified.name(), created);
        values.put(BoardBaseColumns.visible.name(), 0);
        values.put(BoardBaseColumns.position.name(), position);
        values.put(BoardBaseColumns.title_res_key.name(), "Priority");
        values.put(BoardBaseColumns.uuid.name(), "init-" + values.get(BoardBaseColumns.title_res_key.name()));
        String uuidPrefix = values.getAsString(BoardBaseColumns.uuid.name()) + "-";
        metadata.setMarkerType("000100");
        metadata.setIconKey("ic_priority");
        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        final long board = database.insert("board", null, values);
        values.remove(BoardBaseColumns.metadata.name());

        // board lists
        ContentValues listValues = new ContentValues();

        metadata = new BoardMetadata();
        metadata.setActiveBadgeCount(true);
        metadata.setOverdueBadgeCount(true);

        listValues.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        listValues.put(BoardBaseColumns.created.name(), created);
        listValues.put(BoardBaseColumns.modified.name(), created);
        listValues.put(BoardBaseColumns.visible.name(), 1);
        listValues.put(BoardListColumns.indentation.name(), 0);
        listValues.put(BoardListColumns.board_id.name(), board);
        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(6, 1));
        listValues.put(BoardBaseColumns.title_res_key.name(), "AllTasks");
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        // AllTasks has an empty filter array but sorts by priority descending. Unlike AllTasks on
        // the other boards, it therefore carries a sql_query_json.
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[{\"direction\":\"DESC\",\"propertyName\":\"priority\"}]}");
        database.insert("board_list", null, listValues);

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(6, 2));
        // The Top list matches priority EQUAL "3". The four lists after it step the value down
        // through "2", "1", "0" and "-1".
        listValues.put(BoardBaseColumns.title_res_key.name(), ResourceHelper.TITLE_RES_KEY_TOP);
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"EQUAL\",\"propertyName\":\"priority\",\"value\":[\"3\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}");
        // The marker type change happens only here but stays on the shared object, so High,
        // Medium, Low and Negative serialize "000010" as well.
        metadata.setMarkerType("000010");
        metadata.setBgColor("FFFF0000");
        // The default background is copied from the background just set. Each priority list
        // therefore stores both color fields with the same value, and every later list repeats
        // this copy.
        metadata.setDefaultBgColor(metadata.getBgColor());
        listValues.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        // The metadata JSON is rebuilt just before each of these inserts. That is why each list
        // gets its own color, even though the metadata object is shared.
        database.insert("board_list", null, listValues);

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(6, 3));
        listValues.put(BoardBaseColumns.title_res_key.name(), ResourceHelper.TITLE_RES_KEY_HIGH);
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"EQUAL\",\"propertyName\":\"priority\",\"value\":[\"2\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}");
        metadata.setBgColor("FFFF9900");
        metadata.setDefaultBgColor(metadata.getBgColor());
        listValues.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        database.insert("board_list", null, listValues);

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(6, 4));
        listValues.put(BoardBaseColumns.title_res_key.name(), ResourceHelper.TITLE_RES_KEY_MEDIUM);
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"EQUAL\",\"propertyName\":\"priority\",\"value\":[\"1\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}");
        metadata.setBgColor("FFF4F245");
        metadata.setDefaultBgColor(metadata.getBgColor());
        listValues.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        database.insert("board_list", null, listValues);

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(6, 5));
        listValues.put(BoardBaseColumns.title_res_key.name(), ResourceHelper.TITLE_RES_KEY_LOW);
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"EQUAL\",\"propertyName\":\"priority\",\"value\":[\"0\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}");
        metadata.setBgColor("FF3366CC");
        metadata.setDefaultBgColor(metadata.getBgColor());
        listValues.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        database.insert("board_list", null, listValues);

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(6, 6));
        listValues.put(BoardBaseColumns.title_res_key.name(), ResourceHelper.TITLE_RES_KEY_NEGATIVE);
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        // The Negative list matches priority EQUAL "-1", the lowest of the five priority values
        // used here.
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"EQUAL\",\"propertyName\":\"priority\",\"value\":[\"-1\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}");
        metadata.setBgColor("FFABABAB");
        metadata.setDefaultBgColor(metadata.getBgColor());
        listValues.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        database.insert("board_list", null, listValues);
    }

    /**
     * Builds the hidden UrgentImportant board and four quadrant lists. Each list compares urgency
     * and importance against the threshold 5. For example, a task with urgency 7 and importance 3
     * passes only UrgentNotImportant: it satisfies urgency >= 5 and importance < 5, and fails the
     * importance >= 5 test of the first list.
     */
    public static void initUrgentImportant(final SQLiteDatabase database, int position, long created) {
        BoardMetadata metadata = new BoardMetadata();
        ContentValues values = new ContentValues();
        values.put(BoardBaseColumns.created.name(), created);
        values.put(BoardBaseColumns.modified.name(), created);
        values.put(BoardBaseColumns.visible.name(), 0);
        values.put(BoardBaseColumns.position.name(), position);
        values.put(BoardBaseColumns.title_res_key.name(), "UrgentImportantMatrix");
        values.put(BoardBaseColumns.uuid.name(), "init-" + values.get(BoardBaseColumns.title_res_key.name()));
        String uuidPrefix = values.getAsString(BoardBaseColumns.uuid.name()) + "-";
        // Only this board sets the note column. The other init methods leave it absent.
        values.put(BoardBaseColumns.note.name(), "(Eisenhower Matrix)");
        metadata.setMarkerType("000100");
        metadata.setMarkerTypeForChildren("000010");
        metadata.setIconKey("ic_eisenhower_matrix");
        metadata.setEditMode(EDIT_MODE_1011);
        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        final long board = database.insert("board", null, values);
        values.remove(BoardBaseColumns.metadata.name());

        // board lists
        ContentValues listValues = new ContentValues();
        // All four lists share this metadata. Only the background and default background change
        // between them, while edit mode "101", the marker type and both badge flags carry through.
        metadata = new BoardMetadata();
        metadata.setEditMode("101");
        metadata.setMarkerType("000010");
        metadata.setBgColor("FFBA1B1B");
        metadata.setDefaultBgColor(metadata.getBgColor());
        metadata.setActiveBadgeCount(true);
        metadata.setOverdueBadgeCount(true);

        listValues.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        // The same JSON is put twice under one key. ContentValues keeps a single value per key, so
        // the row stores it once.
        listValues.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        listValues.put(BoardBaseColumns.created.name(), created);
        listValues.put(BoardBaseColumns.modified.name(), created);
        listValues.put(BoardBaseColumns.visible.name(), 1);
        listValues.put(BoardListColumns.indentation.name(), 0);
        listValues.put(BoardListColumns.board_id.name(), board);
        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(4, 1));
        listValues.put(BoardBaseColumns.title_res_key.name(), "UrgentImportant");
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        // UrgentImportant ANDs urgency >= 5 with importance >= 5.
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"GREATER_THAN_OR_EQUAL\",\"propertyName\":\"urgency\",\"value\":[\"5\"]}},{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"logicalOperator\":\"AND\",\"operator\":\"GREATER_THAN_OR_EQUAL\",\"propertyName\":\"importance\",\"value\":[\"5\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}");
        database.insert("board_list", null, listValues);

        // The colors must be reset and re-serialized before each put, because otherwise the next
        // list would store the previous list's background.
        metadata.setBgColor("FFFA6E39");
        metadata.setDefaultBgColor(metadata.getBgColor());
        listValues.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(4, 2));
        listValues.put(BoardBaseColumns.title_res_key.name(), "UrgentNotImportant");
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        // UrgentNotImportant ANDs urgency >= 5 with importance < 5.
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"GREATER_THAN_OR_EQUAL\",\"propertyName\":\"urgency\",\"value\":[\"5\"]}},{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"logicalOperator\":\"AND\",\"operator\":\"LESS_THAN\",\"propertyName\":\"importance\",\"value\":[\"5\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}");
        database.insert("board_list", null, listValues);

        metadata.setBgColor("FF46B5CF");
        metadata.setDefaultBgColor(metadata.getBgColor());
        listValues.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(4, 3));
        listValues.put(BoardBaseColumns.title_res_key.name(), "NotUrgentImportant");
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        // NotUrgentImportant ANDs urgency < 5 with importance >= 5.
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"LESS_THAN\",\"propertyName\":\"urgency\",\"value\":[\"5\"]}},{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"logicalOperator\":\"AND\",\"operator\":\"GREATER_THAN_OR_EQUAL\",\"propertyName\":\"importance\",\"value\":[\"5\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}");
        database.insert("board_list", null, listValues);

        metadata.setBgColor("FF82CF45");
        metadata.setDefaultBgColor(metadata.getBgColor());
        listValues.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(4, 4));
        listValues.put(BoardBaseColumns.title_res_key.name(), "NotUrgentNotImportant");
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        // NotUrgentNotImportant uses two CompositeFilters joined by OR. The first is urgency
        // BETWEEN 1 and 4 AND importance < 5. The second is importance BETWEEN 1 and 4 AND urgency
        // < 5. For example, urgency 2 and importance 3 satisfy the first group, and urgency 0 with
        // importance 2 satisfy the second group.
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$CompositeFilter\",\"data\":{\"subFilters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"BETWEEN\",\"propertyName\":\"urgency\",\"value\":[\"1\",\"4\"]}},{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"logicalOperator\":\"AND\",\"operator\":\"LESS_THAN\",\"propertyName\":\"importance\",\"value\":[\"5\"]}}]}},{\"type\":\"com.dg.soda.datastore.Query$CompositeFilter\",\"data\":{\"logicalOperator\":\"OR\",\"subFilters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"BETWEEN\",\"propertyName\":\"importance\",\"value\":[\"1\",\"4\"]}},{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"logicalOperator\":\"AND\",\"operator\":\"LESS_THAN\",\"propertyName\":\"urgency\",\"value\":[\"5\"]}}]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}");
        database.insert("board_list", null, listValues);
    }

    /**
     * Builds the visible Tag board with AllTasks, AnyTag and NoTag lists. It follows the same
     * pattern as Folder, with "tag" as the reference entity and task_tag as the joined table.
     */
    public static void initTag(final SQLiteDatabase database, int position, long created) {
        BoardMetadata metadata = new BoardMetadata();
        ContentValues values = new ContentValues();
        values.put(BoardBaseColumns.created.name(), created);
        values.put(BoardBaseColumns.modified.name(), created);
        values.put(BoardBaseColumns.visible.name(), 1);
        values.put(BoardBaseColumns.position.name(), position);
        values.put(BoardBaseColumns.title_res_key.name(), "Tag");
        values.put(BoardBaseColumns.uuid.name(), "init-" + values.get(BoardBaseColumns.title_res_key.name()));
        String uuidPrefix = values.getAsString(BoardBaseColumns.uuid.name()) + "-";
        metadata.setMarkerType("000100");
        metadata.setIconKey("ic_tags");
        metadata.setEditMode(EDIT_MODE_1010);
        metadata.setMarkerTypeForChildren("111000");
        metadata.setReferenceEntity("tag");
        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        final long tag = database.insert("board", null, values);
        values.remove(BoardBaseColumns.metadata.name());

        // board lists
        values = new ContentValues();
        metadata = new BoardMetadata();
        metadata.setActiveBadgeCount(true);
        metadata.setOverdueBadgeCount(true);

        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        values.put(BoardBaseColumns.created.name(), created);
        values.put(BoardBaseColumns.modified.name(), created);
        values.put(BoardBaseColumns.visible.name(), 1);
        values.put(BoardListColumns.indentation.name(), 0);
        values.put(BoardListColumns.board_id.name(), tag);
        values.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(3, 1));
        values.put(BoardBaseColumns.title_res_key.name(), "AllTasks");
        values.put(BoardBaseColumns.uuid.name(), uuidPrefix + values.get(BoardBaseColumns.title_res_key.name()));
        database.insert("board_list", null, values);

        values.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(3, 2));
        values.put(BoardBaseColumns.title_res_key.name(), "AnyTag");
        values.put(BoardBaseColumns.uuid.name(), uuidPrefix + values.get(BoardBaseColumns.title_res_key.name()));
        // AnyTag requires tag to be SET through a LEFT JOIN on task_tag.
        values.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"SET\",\"propertyName\":\"tag\",\"value\":[\"0\"]}}],\"joins\":[\"LEFT JOIN task_tag ON task._id = task_tag.strong_entity_id\"],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}");
        database.insert("board_list", null, values);

        values.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(3, 3));
        values.put(BoardBaseColumns.title_res_key.name(), "NoTag");
        values.put(BoardBaseColumns.uuid.name(), uuidPrefix + values.get(BoardBaseColumns.title_res_key.name()));
        // NoTag keeps the join and tests tag with IS_NULL.
        values.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"IS_NULL\",\"propertyName\":\"tag\",\"value\":[\"0\"]}}],\"joins\":[\"LEFT JOIN task_tag ON task._id = task_tag.strong_entity_id\"],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}");
        database.insert("board_list", null, values);
    }

    /**
     * Builds the hidden Calendar board with one list that is also titled "Calendar". That list has
     * no metadata and no sql_query_json key.
     */
    public static void initCalendar(final SQLiteDatabase database, int position, long created) {
        BoardMetadata metadata = new BoardMetadata();
        ContentValues values = new ContentValues();
        values.put(BoardBaseColumns.created.name(), created);
        values.put(BoardBaseColumns.modified.name(), created);
        values.put(BoardBaseColumns.visible.name(), 0);
        values.put(BoardBaseColumns.position.name(), position);
        values.put(BoardBaseColumns.title_res_key.name(), "Calendar");
        values.put(BoardBaseColumns.uuid.name(), "init-" + values.get(BoardBaseColumns.title_res_key.name()));
        String uuidPrefix = values.getAsString(BoardBaseColumns.uuid.name()) + "-";
        metadata.setMarkerType("000100");
        metadata.setIconKey("ic_calendar");
        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        final long board = database.insert("board", null, values);
        values.remove(BoardBaseColumns.metadata.name());

        // board lists
        ContentValues listValues = new ContentValues();
        listValues.put(BoardBaseColumns.created.name(), created);
        listValues.put(BoardBaseColumns.modified.name(), created);
        listValues.put(BoardBaseColumns.visible.name(), 1);
        listValues.put(BoardListColumns.indentation.name(), 0);
        listValues.put(BoardListColumns.board_id.name(), board);
        // With one list, the position pair is (1, 1).
        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(1, 1));
        listValues.put(BoardBaseColumns.title_res_key.name(), "Calendar");
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + listValues.get(BoardBaseColumns.title_res_key.name()));
        database.insert("board_list", null, listValues);
    }

    /**
     * Builds the visible Custom board with two lists, HideUntil and Floating. Their uuids are
     * fixed strings, "init-HideUntil" and "init-Floating", not built from the board's uuid prefix,
     * so they do not start with "init-Custom-".
     */
    public static void initCustom(final SQLiteDatabase database, int position, long created) {
        BoardMetadata metadata = new BoardMetadata();
        ContentValues values = new ContentValues();
        values.put(BoardBaseColumns.created.name(), created);
        values.put(BoardBaseColumns.modified.name(), created);
        values.put(BoardBaseColumns.visible.name(), 1);
        values.put(BoardBaseColumns.position.name(), position);
        values.put(BoardBaseColumns.title_res_key.name(), "Custom");
        values.put(BoardBaseColumns.uuid.name(), "init-" + values.get(BoardBaseColumns.title_res_key.name()));
        // This reads the board uuid but does not keep the result, so no uuid prefix exists for the
        // Custom lists.
        values.getAsString(BoardBaseColumns.uuid.name());

        metadata.setMarkerType("000100");
        metadata.setMarkerTypeForChildren("000110");
        metadata.setIconKey("ic_custom");
        metadata.setEditMode(EDIT_MODE_1011);
        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        final long board = database.insert("board", null, values);
        values.remove(BoardBaseColumns.metadata.name());

        // board lists
        ContentValues listValues = new ContentValues();
        // The uuid is set directly. Changing the board's title key does not change this list's
        // uuid.
        listValues.put(BoardBaseColumns.uuid.name(), "init-HideUntil");
        listValues.put(BoardBaseColumns.created.name(), created);
        listValues.put(BoardBaseColumns.modified.name(), created);
        listValues.put(BoardBaseColumns.visible.name(), 1);
        listValues.put(BoardListColumns.indentation.name(), 0);
        listValues.put(BoardListColumns.board_id.name(), board);
        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(2, 1));
        listValues.put(BoardBaseColumns.title_res_key.name(), "HideUntil");
        // HideUntil ANDs three conditions: completed NOT_SET, due_date SET, and due_date less than
        // or equal to +:3:D. It sorts by due_date ascending, then priority descending, then
        // starred descending.
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"NOT_SET\",\"propertyName\":\"completed\",\"value\":[\"+:0:D\"]}},{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"logicalOperator\":\"AND\",\"operator\":\"SET\",\"propertyName\":\"due_date\",\"value\":[\"+:0:D\"]}},{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"logicalOperator\":\"AND\",\"operator\":\"LESS_THAN_OR_EQUAL\",\"propertyName\":\"due_date\",\"value\":[\"+:3:D\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[{\"direction\":\"ASC\",\"propertyName\":\"due_date\"},{\"direction\":\"DESC\",\"propertyName\":\"priority\"},{\"direction\":\"DESC\",\"propertyName\":\"starred\"}]}");
        // This metadata, with edit mode "111", marker "000010" and both badges, is serialized once
        // before the HideUntil insert.
        metadata = new BoardMetadata();
        metadata.setEditMode("111");
        metadata.setMarkerType("000010");
        metadata.setActiveBadgeCount(true);
        metadata.setOverdueBadgeCount(true);

        listValues.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        database.insert("board_list", null, listValues);

        // Floating changes only the uuid, position, title key and query. It reuses HideUntil's
        // metadata JSON and all the other keys.
        listValues.put(BoardBaseColumns.uuid.name(), "init-Floating");
        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(2, 2));
        listValues.put(BoardBaseColumns.title_res_key.name(), "Floating");
        // The Floating filter compares due_date_modifier with EQUAL against "4". The predicate
        // data also carries an id field, which is stored as written.
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"value\":[\"4\"],\"operator\":\"EQUAL\",\"propertyName\":\"due_date_modifier\",\"id\":29}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[{\"direction\":\"ASC\",\"propertyName\":\"due_date\"}]}");
        database.insert("board_list", null, listValues);
    }

    /**
     * Builds the hidden Status board and ten status lists from NextAction to Reference, then
     * AllTasks, AnyStatus and NoStatus. Each status list takes its title from the Context's string
     * resources and has an ASCII search copy. Each status list is inserted first, and its row id
     * is then written back into its own query, so its filter matches tasks whose status equals
     * that list's _id.
     */
    public static void initStatus(Context context, final SQLiteDatabase database, int position, long created) {
        BoardMetadata metadata = new BoardMetadata();
        ContentValues values = new ContentValues();
        values.put(BoardBaseColumns.created.name(), created);
        values.put(BoardBaseColumns.modified.name(), created);
        values.put(BoardBaseColumns.visible.name(), 0);
        values.put(BoardBaseColumns.position.name(), position);
        values.put(BoardBaseColumns.title_res_key.name(), "Status");
        values.put(BoardBaseColumns.uuid.name(), "init-" + values.get(BoardBaseColumns.title_res_key.name()));
        String uuidPrefix = values.getAsString(BoardBaseColumns.uuid.name()) + "-";
        metadata.setMarkerType("000100");
        metadata.setIconKey("ic_status");
        metadata.setEditMode(EDIT_MODE_1010);
        // The children marker "111001" matches the marker type each status list stores in its
        // metadata.
        metadata.setMarkerTypeForChildren("111001");
        metadata.setReferenceEntity("status");
        values.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        final long board = database.insert("board", null, values);
        values.remove(BoardBaseColumns.metadata.name());

        // board lists
        ContentValues updateValues = new ContentValues();
        // listValues is reused for all thirteen lists. updateValues holds only sql_query_json,
        // which is rewritten for each status list.
        ContentValues listValues = new ContentValues();
        listValues.put(BoardBaseColumns.created.name(), created);
        listValues.put(BoardBaseColumns.modified.name(), created);
        listValues.put(BoardBaseColumns.visible.name(), 1);
        listValues.put(BoardListColumns.board_id.name(), board);
        // Every status list is marked with reference entity "status". Later removal of this key
        // keeps it off the three special lists.
        listValues.put(BoardListColumns.reference_entity.name(), "status");
        // The localized title is stored in title, not title_res_key. The status lists therefore
        // display the device-language string captured when this runs.
        listValues.put(BoardBaseColumns.title.name(), context.getString(R.string.NextAction));
        // title_ascii stores the upper-cased title with accents stripped by
        // StringUtils.stripAccents. Upper-casing happens first, so the accent stripping acts on
        // the already upper-cased text.
        listValues.put(SearchColumns.title_ascii.name(), StringUtils.stripAccents(context.getString(R.string.NextAction).toUpperCase()));
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + "NextAction");
        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(13, 1));
        // This object is serialized only when Planning is inserted. NextAction and Active store
        // the literal JSON strings written out below instead.
        BoardMetadata listMetadata = new BoardMetadata();
        listMetadata.setEditMode("100");
        listMetadata.setMarkerType("111001");
        listMetadata.setActiveBadgeCount(true);
        listMetadata.setOverdueBadgeCount(true);
        // The literal JSON includes fgColor and flagTaskFg, which no setter call in this method
        // touches.
        listValues.put(BoardBaseColumns.metadata.name(), "{\"activeBadgeCount\":true,\"editMode\":\"100\",\"fgColor\":\"ff19ff00\",\"flagTaskFg\":true,\"markerType\":\"111001\",\"overdueBadgeCount\":true}");
        // The new row id is needed before the query can be written, because the filter value is
        // that same id.
        final long next = database.insert("board_list", null, listValues);
        // update
        updateValues.put(BoardListColumns.sql_query_json.name(), String.format("{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"EQUAL\",\"propertyName\":\"status\",\"value\":[\"%s\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}", next));
        // The query is filled in after the insert because it needs the row's own id. For example,
        // if NextAction is stored with _id 42, String.format writes a status EQUAL "42" filter
        // into that row's sql_query_json, matched through "_id = ?".
        database.update("board_list", updateValues, "_id = ?", Converter.selectionArgs(next));

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(13, 2));
        listValues.put(BoardBaseColumns.title.name(), context.getString(R.string.Active));
        listValues.put(SearchColumns.title_ascii.name(), StringUtils.stripAccents(context.getString(R.string.Active).toUpperCase()));
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + "Active");
        // Active stores its own literal metadata, which differs from NextAction's only in fgColor.
        listValues.put(BoardBaseColumns.metadata.name(), "{\"activeBadgeCount\":true,\"editMode\":\"100\",\"fgColor\":\"cafff91c\",\"flagTaskFg\":true,\"markerType\":\"111001\",\"overdueBadgeCount\":true}");
        // Each status list repeats the same pattern as NextAction: insert, keep the id, then
        // update that row with its own status filter.
        final long active = database.insert("board_list", null, listValues);
        updateValues.put(BoardListColumns.sql_query_json.name(), String.format("{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"EQUAL\",\"propertyName\":\"status\",\"value\":[\"%s\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}", active));
        database.update("board_list", updateValues, "_id = ?", Converter.selectionArgs(active));

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(13, 3));
        listValues.put(BoardBaseColumns.title.name(), context.getString(R.string.Planning));
        listValues.put(SearchColumns.title_ascii.name(), StringUtils.stripAccents(context.getString(R.string.Planning).toUpperCase()));
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + "Planning");
        // Planning stores the serialized listMetadata. Delegated and every later status list put
        // no metadata of their own, so they inherit this same string.
        listValues.put(BoardBaseColumns.metadata.name(), new Gson().toJson(listMetadata));
        final long planning = database.insert("board_list", null, listValues);
        updateValues.put(BoardListColumns.sql_query_json.name(), String.format("{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"EQUAL\",\"propertyName\":\"status\",\"value\":[\"%s\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}", planning));
        database.update("board_list", updateValues, "_id = ?", Converter.selectionArgs(planning));

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(13, 4));
        listValues.put(BoardBaseColumns.title.name(), context.getString(R.string.Delegated));
        listValues.put(SearchColumns.title_ascii.name(), StringUtils.stripAccents(context.getString(R.string.Delegated).toUpperCase()));
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + "Delegated");
        // Only position, title, title_ascii and uuid change for Delegated. reference_entity and
        // metadata carry over from Planning.
        final long delegated = database.insert("board_list", null, listValues);
        updateValues.put(BoardListColumns.sql_query_json.name(), String.format("{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"EQUAL\",\"propertyName\":\"status\",\"value\":[\"%s\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}", delegated));
        database.update("board_list", updateValues, "_id = ?", Converter.selectionArgs(delegated));

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(13, 5));
        listValues.put(BoardBaseColumns.title.name(), context.getString(R.string.Waiting));
        listValues.put(SearchColumns.title_ascii.name(), StringUtils.stripAccents(context.getString(R.string.Waiting).toUpperCase()));
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + "Waiting");
        // Waiting follows the same pattern as Delegated.
        final long waiting = database.insert("board_list", null, listValues);
        updateValues.put(BoardListColumns.sql_query_json.name(), String.format("{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"EQUAL\",\"propertyName\":\"status\",\"value\":[\"%s\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}", waiting));
        database.update("board_list", updateValues, "_id = ?", Converter.selectionArgs(waiting));

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(13, 6));
        listValues.put(BoardBaseColumns.title.name(), context.getString(R.string.Hold));
        listValues.put(SearchColumns.title_ascii.name(), StringUtils.stripAccents(context.getString(R.string.Hold).toUpperCase()));
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + "Hold");
        final long hold = database.insert("board_list", null, listValues);
        updateValues.put(BoardListColumns.sql_query_json.name(), String.format("{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"EQUAL\",\"propertyName\":\"status\",\"value\":[\"%s\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}", hold));
        database.update("board_list", updateValues, "_id = ?", Converter.selectionArgs(hold));

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(13, 7));
        listValues.put(BoardBaseColumns.title.name(), context.getString(R.string.Postponed));
        listValues.put(SearchColumns.title_ascii.name(), StringUtils.stripAccents(context.getString(R.string.Postponed).toUpperCase()));
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + "Postponed");
        final long postponed = database.insert("board_list", null, listValues);
        updateValues.put(BoardListColumns.sql_query_json.name(), String.format("{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"EQUAL\",\"propertyName\":\"status\",\"value\":[\"%s\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}", postponed));
        database.update("board_list", updateValues, "_id = ?", Converter.selectionArgs(postponed));

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(13, 8));
        listValues.put(BoardBaseColumns.title.name(), context.getString(R.string.Someday));
        listValues.put(SearchColumns.title_ascii.name(), StringUtils.stripAccents(context.getString(R.string.Someday).toUpperCase()));
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + "Someday");
        final long someday = database.insert("board_list", null, listValues);
        updateValues.put(BoardListColumns.sql_query_json.name(), String.format("{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"EQUAL\",\"propertyName\":\"status\",\"value\":[\"%s\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}", someday));
        database.update("board_list", updateValues, "_id = ?", Converter.selectionArgs(someday));

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(13, 9));
        listValues.put(BoardBaseColumns.title.name(), context.getString(R.string.Canceled));
        listValues.put(SearchColumns.title_ascii.name(), StringUtils.stripAccents(context.getString(R.string.Canceled).toUpperCase()));
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + "Canceled");
        final long canceled = database.insert("board_list", null, listValues);
        updateValues.put(BoardListColumns.sql_query_json.name(), String.format("{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"EQUAL\",\"propertyName\":\"status\",\"value\":[\"%s\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}", canceled));
        database.update("board_list", updateValues, "_id = ?", Converter.selectionArgs(canceled));

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(13, 10));
        listValues.put(BoardBaseColumns.title.name(), context.getString(R.string.Reference));
        listValues.put(SearchColumns.title_ascii.name(), StringUtils.stripAccents(context.getString(R.string.Reference).toUpperCase()));
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + "Reference");
        // Reference is the last of the ten status lists and fills position 10 of 13.
        final long reference = database.insert("board_list", null, listValues);
        updateValues.put(BoardListColumns.sql_query_json.name(), String.format("{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"EQUAL\",\"propertyName\":\"status\",\"value\":[\"%s\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}", reference));
        database.update("board_list", updateValues, "_id = ?", Converter.selectionArgs(reference));

        // These removals strip the status-specific title, search copy, metadata and reference
        // entity, so that the special lists below do not inherit them.
        listValues.remove(BoardBaseColumns.title.name());
        listValues.remove(SearchColumns.title_ascii.name());
        listValues.remove(BoardBaseColumns.metadata.name());
        listValues.remove(BoardListColumns.reference_entity.name());
        listValues.remove(BoardListColumns.sql_query_json.name());

        // The special lists get fresh metadata with only the two badge flags, instead of the
        // status lists' marker type and colors.
        metadata = new BoardMetadata();
        metadata.setActiveBadgeCount(true);
        metadata.setOverdueBadgeCount(true);

        // special lists
        listValues.put(BoardBaseColumns.metadata.name(), new Gson().toJson(metadata));
        // The special lists continue the same 13-slot sequence at 11, 12 and 13, after the ten
        // status lists.
        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(13, 11));
        listValues.put(BoardBaseColumns.title_res_key.name(), "AllTasks");
        // Here the uuid suffix is written as text, not read back from title_res_key, but the
        // result has the same "init-Status-AllTasks" form.
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + "AllTasks");
        database.insert("board_list", null, listValues);

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(13, 12));
        listValues.put(BoardBaseColumns.title_res_key.name(), "AnyStatus");
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + "AnyStatus");
        // AnyStatus requires status to be SET and sorts by status_position ascending, then title
        // ascending.
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"SET\",\"propertyName\":\"status\",\"value\":[\"0\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[{\"direction\":\"ASC\",\"propertyName\":\"status_position\"},{\"direction\":\"ASC\",\"propertyName\":\"title\"}]}");
        database.insert("board_list", null, listValues);

        listValues.put(BoardBaseColumns.position.name(),  PositionUtil.getPosition(13, 13));
        listValues.put(BoardBaseColumns.title_res_key.name(), "NoStatus");
        listValues.put(BoardBaseColumns.uuid.name(), uuidPrefix + "NoStatus");
        // NoStatus tests status with NOT_SET and has no sort.
        listValues.put(BoardListColumns.sql_query_json.name(), "{\"distinct\":true,\"filters\":[{\"type\":\"com.dg.soda.datastore.Query$FilterPredicate\",\"data\":{\"operator\":\"NOT_SET\",\"propertyName\":\"status\",\"value\":[\"0\"]}}],\"joins\":[],\"kind\":\"task\",\"projectionSet\":[],\"sortPredicates\":[]}");
        database.insert("board_list", null, listValues);
    }

    /**
     * Inserts 40 sample task rows with titles and notes built from a zero-padded index. Rows are
     * written in index order, and each gets created and modified from the clock at its own insert.
     */
    public static void initTaskSample(SQLiteDatabase database) {
        ContentValues values = new ContentValues();
        // The loop header has no update clause. Instead ++index runs inside the body before use,
        // so the values used are 1 through 40, and the loop ends after index 40 is inserted.
        for (int index = 0; index < 40; ) {
            // The same two-digit key appears in both the title and the note of a row.
            String key = Converter.leadingZeroes(++index, 2);
            values.put(TaskColumns.title.name(), "Task " + key);
            values.put(TaskColumns.note.name(), "Note for task " + key);
            // created and modified come from two separate clock reads, so on one row they can
            // differ by a millisecond.
            values.put(BoardBaseColumns.created.name(), System.currentTimeMillis());
            values.put(BoardBaseColumns.modified.name(), System.currentTimeMillis());
            // Positions use 40 as the fixed first argument and the 1-based index as the second,
            // giving the same count-and-index pattern as the board lists.
            values.put(BoardBaseColumns.position.name(), PositionUtil.getPosition(40, index));
            database.insert("task", null, values);
        }
    }

    /**
     * Creates eight task-type templates, from Task to Location, each followed by its
     * template_field rows through initTaskTypeTemplate. It then records the Task template's id as
     * the quick-add template in the navigation preferences. One ContentValues is reused for all
     * eight. created, modified, action_bar and quick_add are set only for Task and carry over to
     * the other seven.
     */
    public static void initTaskTemplate(final Context context, SQLiteDatabase database) {
        ContentValues values = new ContentValues();
        TaskType type = TaskType.Task;
        // TemplateColumns.uuid and BoardBaseColumns.uuid both name the key "uuid". The later put
        // of "init-template-Task" therefore replaces this random value, and the stored uuid is the
        // fixed string.
        values.put(TemplateColumns.uuid.name(), UUID.randomUUID().toString());
        values.put(TemplateColumns.created.name(), System.currentTimeMillis());
        // Both enum constants are named created, so this reads back the value just stored. The
        // template starts with modified equal to created.
        values.put(TemplateColumns.modified.name(), values.getAsLong(TemplateColumns.created.name()));
        values.put(TemplateColumns.position.name(), PositionUtil.getPosition(8, 1));
        values.put(TemplateColumns.title.name(), type.name());
        // These two flags are set once here and remain in values, so all eight templates are
        // stored with action_bar and quick_add set to 1.
        values.put(TemplateColumns.action_bar.name(), 1);
        values.put(TemplateColumns.quick_add.name(), 1);
        values.put(TemplateColumns.icon_res_key.name(), type.getIconResKey());
        values.put(BoardBaseColumns.uuid.name(), "init-template-" + type.name());
        // The new id is kept in a local because it is needed twice: for the template fields and
        // for the preference below.
        final long taskId = database.insert("template", null, values);
        initTaskTypeTemplate(database, taskId, type.name());
        // commit writes the preference synchronously and returns whether it succeeded. The result
        // is ignored here. If the insert failed, the stored id is -1.
        PrefsHelper.getNavigation(context).edit().putLong(PrefKeys.quick_add_template_id.name(), taskId).commit();

        type = TaskType.Project;
        values.put(TemplateColumns.uuid.name(), UUID.randomUUID().toString());
        values.put(TemplateColumns.title.name(), type.name());
        values.put(TemplateColumns.icon_res_key.name(), type.getIconResKey());
        values.put(TemplateColumns.position.name(), PositionUtil.getPosition(8, 2));
        values.put(BoardBaseColumns.uuid.name(), "init-template-" + type.name());
        // For the other templates, the insert result goes straight into initTaskTypeTemplate. Each
        // template row must exist before its fields, because the fields store its id.
        initTaskTypeTemplate(database, database.insert("template", null, values), type.name());

        type = TaskType.Checklist;
        values.put(TemplateColumns.uuid.name(), UUID.randomUUID().toString());
        values.put(TemplateColumns.title.name(), type.name());
        values.put(TemplateColumns.icon_res_key.name(), type.getIconResKey());
        values.put(TemplateColumns.position.name(), PositionUtil.getPosition(8, 3));
        values.put(BoardBaseColumns.uuid.name(), "init-template-" + type.name());
        initTaskTypeTemplate(database, database.insert("template", null, values), type.name());

        type = TaskType.Call;
        values.put(TemplateColumns.uuid.name(), UUID.randomUUID().toString());
        values.put(TemplateColumns.title.name(), type.name());
        values.put(TemplateColumns.icon_res_key.name(), type.getIconResKey());
        values.put(TemplateColumns.position.name(), PositionUtil.getPosition(8, 4));
        values.put(BoardBaseColumns.uuid.name(), "init-template-" + type.name());
        initTaskTypeTemplate(database, database.insert("template", null, values), type.name());

        type = TaskType.ReturnCall;
        values.put(TemplateColumns.uuid.name(), UUID.randomUUID().toString());
        // The title "Return call" differs from the enum name. The template_field row still stores
        // type.name() as the value.
        values.put(TemplateColumns.title.name(), "Return call");
        values.put(TemplateColumns.icon_res_key.name(), type.getIconResKey());
        values.put(TemplateColumns.position.name(), PositionUtil.getPosition(8, 5));
        values.put(BoardBaseColumns.uuid.name(), "init-template-" + type.name());
        initTaskTypeTemplate(database, database.insert("template", null, values), type.name());

        type = TaskType.Email;
        values.put(TemplateColumns.uuid.name(), UUID.randomUUID().toString());
        values.put(TemplateColumns.title.name(), type.name());
        values.put(TemplateColumns.icon_res_key.name(), type.getIconResKey());
        values.put(TemplateColumns.position.name(), PositionUtil.getPosition(8, 6));
        values.put(BoardBaseColumns.uuid.name(), "init-template-" + type.name());
        initTaskTypeTemplate(database, database.insert("template", null, values), type.name());

        type = TaskType.Sms;
        values.put(TemplateColumns.uuid.name(), UUID.randomUUID().toString());
        // The stored title is "SMS", while the uuid suffix and the field value come from the enum
        // name.
        values.put(TemplateColumns.title.name(), "SMS");
        values.put(TemplateColumns.icon_res_key.name(), type.getIconResKey());
        values.put(TemplateColumns.position.name(), PositionUtil.getPosition(8, 7));
        values.put(BoardBaseColumns.uuid.name(), "init-template-" + type.name());
        initTaskTypeTemplate(database, database.insert("template", null, values), type.name());

        type = TaskType.Location;
        values.put(TemplateColumns.uuid.name(), UUID.randomUUID().toString());
        values.put(TemplateColumns.title.name(), type.name());
        values.put(TemplateColumns.icon_res_key.name(), type.getIconResKey());
        values.put(TemplateColumns.position.name(), PositionUtil.getPosition(8, 8));
        values.put(BoardBaseColumns.uuid.name(), "init-template-" + type.name());
        initTaskTypeTemplate(database, database.insert("template", null, values), type.name());
    }

    /**
     * Inserts five task sort criteria, by folder, context, tag, due date and start date. Each gets
     * a localized title and a comma-separated predicate built from SortableTaskField and
     * SortDirection names. One ContentValues and one StringBuilder are reused, so type, visible
     * and every other key not rewritten carry over between rows.
     */
    public static void initSort(final Context context, SQLiteDatabase database) {
        StringBuilder sortPredicate = new StringBuilder();
        ContentValues values = new ContentValues();
        values.put(SortColumns.uuid.name(), UUID.randomUUID().toString());
        values.put(SortColumns.created.name(), System.currentTimeMillis());
        // The key read here is "created", the same key SortColumns.created writes, so each row
        // starts with modified equal to created.
        values.put(SortColumns.modified.name(), values.getAsLong(TemplateColumns.created.name()));
        values.put(SortColumns.visible.name(), 1);
        values.put(SortColumns.position.name(), PositionUtil.getPosition(5, 1));
        // The entity type is set only for the first row and is inherited by the other four.
        values.put(SortColumns.type.name(), SortEntityTypeEnum.Task.value());
        values.put(SortColumns.title.name(), context.getString(R.string.sortByFolder));
        // This put replaces the random uuid under the same "uuid" key, leaving the fixed
        // "init-sort-sortByFolder".
        values.put(BoardBaseColumns.uuid.name(), "init-sort-sortByFolder");
        // Clearing the builder before each row is required. Without it, each predicate would be
        // appended to the previous row's text.
        sortPredicate.setLength(0);
        // Enum name() returns the constant's identifier, so the predicate reads "folder
        // ASC,due_date ASC,starred DESC,priority DESC", with no spaces after the commas.
        sortPredicate.append(SortableTaskField.folder.name()).append(" ").append(SortDirection.ASC.name()).append(",")
                .append(SortableTaskField.due_date.name()).append(" ").append(SortDirection.ASC.name()).append(",")
                .append(SortableTaskField.starred.name()).append(" ").append(SortDirection.DESC.name()).append(",")
                .append(SortableTaskField.priority.name()).append(" ").append(SortDirection.DESC.name());
        values.put(SortColumns.sort_predicate.name(), sortPredicate.toString());
        database.insert("sort_criteria", null, values);

        values.put(SortColumns.uuid.name(), UUID.randomUUID().toString());
        values.put(SortColumns.created.name(), System.currentTimeMillis());
        values.put(SortColumns.modified.name(), values.getAsLong(TemplateColumns.created.name()));
        values.put(SortColumns.visible.name(), 1);
        values.put(SortColumns.position.name(), PositionUtil.getPosition(5, 2));
        values.put(SortColumns.title.name(), context.getString(R.string.sortByContext));
        values.put(BoardBaseColumns.uuid.name(), "init-sort-sortByContext");
        sortPredicate.setLength(0);
        sortPredicate.append(SortableTaskField.context.name()).append(" ").append(SortDirection.ASC.name()).append(",")
                .append(SortableTaskField.due_date.name()).append(" ").append(SortDirection.ASC.name()).append(",")
                .append(SortableTaskField.starred.name()).append(" ").append(SortDirection.DESC.name()).append(",")
                .append(SortableTaskField.priority.name()).append(" ").append(SortDirection.DESC.name());
        values.put(SortColumns.sort_predicate.name(), sortPredicate.toString());
        database.insert("sort_criteria", null, values);

        values.put(SortColumns.uuid.name(), UUID.randomUUID().toString());
        values.put(SortColumns.created.name(), System.currentTimeMillis());
        values.put(SortColumns.modified.name(), values.getAsLong(TemplateColumns.created.name()));
        values.put(SortColumns.visible.name(), 1);
        values.put(SortColumns.position.name(), PositionUtil.getPosition(5, 3));
        values.put(SortColumns.title.name(), context.getString(R.string.sortByTag));
        values.put(BoardBaseColumns.uuid.name(), "init-sort-sortByTag");
        sortPredicate.setLength(0);
        sortPredicate.append(SortableTaskField.tag.name()).append(" ").append(SortDirection.ASC.name()).append(",")
                .append(SortableTaskField.due_date.name()).append(" ").append(SortDirection.ASC.name()).append(",")
                .append(SortableTaskField.starred.name()).append(" ").append(SortDirection.DESC.name()).append(",")
                .append(SortableTaskField.priority.name()).append(" ").append(SortDirection.DESC.name());
        values.put(SortColumns.sort_predicate.name(), sortPredicate.toString());
        database.insert("sort_criteria", null, values);

        values.put(SortColumns.uuid.name(), UUID.randomUUID().toString());
        values.put(SortColumns.created.name(), System.currentTimeMillis());
        values.put(SortColumns.modified.name(), values.getAsLong(TemplateColumns.created.name()));
        values.put(SortColumns.visible.name(), 1);
        values.put(SortColumns.position.name(), PositionUtil.getPosition(5, 4));
        values.put(SortColumns.title.name(), context.getString(R.string.sortByDueDate));
        values.put(BoardBaseColumns.uuid.name(), "init-sort-sortByDueDate");
        sortPredicate.setLength(0);
        // The due-date sort leads with due_date itself and omits the separate due_date step the
        // other criteria add. It has three terms instead of four.
        sortPredicate.append(SortableTaskField.due_date.name()).append(" ").append(SortDirection.ASC.name()).append(",")
                .append(SortableTaskField.starred.name()).append(" ").append(SortDirection.DESC.name()).append(",")
                .append(SortableTaskField.priority.name()).append(" ").append(SortDirection.DESC.name());
        values.put(SortColumns.sort_predicate.name(), sortPredicate.toString());
        database.insert("sort_criteria", null, values);

        values.put(SortColumns.uuid.name(), UUID.randomUUID().toString());
        values.put(SortColumns.created.name(), System.currentTimeMillis());
        values.put(SortColumns.modified.name(), values.getAsLong(TemplateColumns.created.name()));
        values.put(SortColumns.visible.name(), 1);
        values.put(SortColumns.position.name(), PositionUtil.getPosition(5, 5));
        values.put(SortColumns.title.name(), context.getString(R.string.sortByStartDate));
        values.put(BoardBaseColumns.uuid.name(), "init-sort-sortByStartDate");
        sortPredicate.setLength(0);
        // The start-date sort puts start_date first, ahead of the due_date, starred and priority
        // terms shared with the folder, context and tag sorts.
        sortPredicate.append(SortableTaskField.start_date.name()).append(" ").append(SortDirection.ASC.name()).append(",")
                .append(SortableTaskField.due_date.name()).append(" ").append(SortDirection.ASC.name()).append(",")
                .append(SortableTaskField.starred.name()).append(" ").append(SortDirection.DESC.name()).append(",")
                .append(SortableTaskField.priority.name()).append(" ").append(SortDirection.DESC.name());
        values.put(SortColumns.sort_predicate.name(), sortPredicate.toString());
        database.insert("sort_criteria", null, values);
    }

    /**
     * Writes four template_field rows for one template. The first stores the task type string in
     * the type column. The other three are reference fields for folder, context and tag, each with
     * inheritance 1. templateId must be the id of an existing template row, and passing -1 from a
     * failed insert still writes the fields with that value.
     */
    public static void initTaskTypeTemplate(final SQLiteDatabase database, final long templateId, final String taskType) {
        ContentValues values = new ContentValues();

        // Template Fields
        values.put(TemplateFieldColumns.created.name(), System.currentTimeMillis());
        // The key read back is "created", so modified starts equal to created. These timestamps
        // carry over to the other three rows.
        values.put(TemplateFieldColumns.modified.name(), values.getAsLong(TemplateColumns.created.name()));
        values.put(TemplateFieldColumns.task_column_name.name(), TaskColumns.type.name());
        // Only the first field row carries a value, which is the task type name passed in, for
        // example "Task" or "ReturnCall".
        values.put(TemplateFieldColumns.value.name(), taskType);
        values.put(TemplateFieldColumns.template_id.name(), templateId);
        database.insert("template_field", null, values);

        // value is removed so the folder, context and tag rows are not stored with the task type
        // string.
        values.remove(TemplateFieldColumns.value.name());
        values.put(TemplateFieldColumns.task_column_name.name(), "folder");
        // The reference entity is copied from the column name just set, so both read "folder". The
        // context and tag rows repeat this copy.
        values.put(TemplateFieldColumns.reference_entity.name(), values.getAsString(TemplateFieldColumns.task_column_name.name()));
        values.put(TemplateFieldColumns.inheritance.name(), 1);
        // floating is set only for the folder row but remains in values, so the context and tag
        // rows are also stored with floating = 0.
        values.put(TemplateFieldColumns.floating.name(), 0);
        values.put(TemplateFieldColumns.template_id.name(), templateId);
        database.insert("template_field", null, values);

        // Only the column name and reference entity change here. inheritance and template_id are
        // put again with the same values they already hold.
        values.put(TemplateFieldColumns.task_column_name.name(), "context");
        values.put(TemplateFieldColumns.reference_entity.name(), values.getAsString(TemplateFieldColumns.task_column_name.name()));
        values.put(TemplateFieldColumns.inheritance.name(), 1);
        values.put(TemplateFieldColumns.template_id.name(), templateId);
        database.insert("template_field", null, values);

        // The tag row is the last of the four and reuses every other key from the context row.
        values.put(TemplateFieldColumns.task_column_name.name(), "tag");
        values.put(TemplateFieldColumns.reference_entity.name(), values.getAsString(TemplateFieldColumns.task_column_name.name()));
        values.put(TemplateFieldColumns.inheritance.name(), 1);
        values.put(TemplateFieldColumns.template_id.name(), templateId);
        database.insert("template_field", null, values);
    }

}
