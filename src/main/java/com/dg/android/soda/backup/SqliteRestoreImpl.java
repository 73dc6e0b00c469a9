/*
 * Restores the app's data from a JSON backup stream into the SQLite database, inside one
 * transaction. performRestore opens the writable database and creates the schema. It then reads a
 * single top-level object whose keys name tables, and dispatches each key to a restore method.
 * Most restore methods pass a Mapper to persistEntity, which walks the key's array and inserts one
 * row per element. The "version" value switches how elements are decoded: below 11, each element
 * is a JSON string parsed on its own; otherwise it is read in place from the shared jsonReader.
 * Boards are cached in boardMap so that later board_list entries can use their board's metadata.
 */
package com.dg.android.soda.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dg.soda.android.commons.AppDataHelper;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.commons.util.gson.GsonInterfaceAdapter;
import com.dg.soda.data.accessor.binding.BoardBinding;
import com.dg.soda.data.accessor.binding.BoardListBinding;
import com.dg.soda.data.accessor.binding.NoteMapper;
import com.dg.soda.data.accessor.binding.NotebookMapper;
import com.dg.soda.data.accessor.binding.ReminderBinding;
import com.dg.soda.data.accessor.binding.SortMapper;
import com.dg.soda.data.accessor.binding.TaskBinding;
import com.dg.soda.data.accessor.dao.TaskTemplateDao;
import com.dg.soda.data.accessor.dao.TaskTemplateFieldDao;
import com.dg.soda.data.accessor.provider.SodaDatabase;
import com.dg.soda.datastore.Query;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.board.Board;
import com.dg.soda.entity.board.BoardListCriteria;
import com.dg.soda.entity.notebook.Notebook;
import com.dg.soda.entity.sort.SortCriteria;
import com.dg.soda.entity.task.Note;
import com.dg.soda.entity.task.Reminder;
import com.dg.soda.entity.task.Task;
import com.dg.soda.entity.template.TaskTemplate;
import com.dg.soda.entity.template.TaskTemplateField;
import com.dg.soda.model.BoardMetadata;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class SqliteRestoreImpl {

    /**
     * Query.Filter is an interface, so Gson needs the registered adapter to deserialize filter
     * fields found inside the restored entities.
     */
    private Gson gson = new GsonBuilder()
            .registerTypeAdapter(Query.Filter.class, new GsonInterfaceAdapter<Query.Filter>())
            .disableHtmlEscaping()
            .create();
    /**
     * Filled by restoreBoard and read by restoreBoardList, so boards must appear earlier in the
     * stream than the board lists that depend on them.
     */
    private Map<Long, Board> boardMap = new HashMap<>();

    /**
     * data is the element's JSON text when version is below 11 and null otherwise; in the null
     * case the implementation must consume exactly one element from jsonReader itself.
     */
    private interface Mapper {
        ContentValues toValues(String data) throws IOException;
    }

    private Context context;
    private Reader reader;
    private JsonReader jsonReader;

    private SQLiteDatabase db;
    /**
     * Stays 0 until the "version" key is read, so any table that comes before that key is decoded
     * with the older string-per-element format.
     */
    private int version = 0;

    public SqliteRestoreImpl(Context context, Reader reader) {
        this.context = context;
        this.reader = reader;
    }

    /**
     * setTransactionSuccessful is reached only if the whole stream parses, so any exception thrown
     * midway lets endTransaction roll back every insert made so far.
     */
    public void performRestore(boolean includePreferences) throws IOException {
        db = SodaDatabase.getHelper(context).getWritableDatabase();
        db.beginTransaction();

        try {
            // Runs inside the transaction just opened, so it is part of the same unit of work as
            // the inserts.
            SodaDatabase.getHelper(context).createSchema(db);
            jsonReader = new JsonReader(reader);
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                if ("version".equals(name)) {
                    version = jsonReader.nextInt();
                } else if ("board".equals(name)) {
                    restoreBoard();
                } else if ("board_list".equals(name)) {
                    restoreBoardList();
                } else if ("sort_criteria".equals(name)) {
                    restoreSortCriteria();
                } else if ("template".equals(name)) {
                    restoreTaskTemplate();
                } else if ("template_field".equals(name)) {
                    restoreTaskTemplateField();
                } else if ("task".equals(name)) {
                    restoreTask();
                } else if ("notebook".equals(name)) {
                    restoreNotebook();

                }else if ("note".equals(name)) {
                    restoreNote();
                } else if ("reminder".equals(name)) {
                    restoreReminder();
                } else if ("task_dependency".equals(name) || "task_folder".equals(name)
                        || "task_context".equals(name) || "task_tag".equals(name)
                        || "task_goal".equals(name) || "task_assignee".equals(name) || "notebook_folder".equals(name)) {
                    // These keys share one generic row format, and the key itself is used as the
                    // table name.
                    restoreAssociationTables(name);
                } else if ("Preferences".equals(name)) {
                    // When preferences are excluded, the value still has to be skipped so the
                    // reader is positioned at the next key.
                    if (includePreferences)
                        restorePreferences();
                    else
                        jsonReader.skipValue();
                } else {
                    jsonReader.skipValue();//未知的表名
                }
            }
            jsonReader.endObject();
            // Closing the JsonReader also closes the Reader passed to the constructor.
            jsonReader.close();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Decodes a board, renames the "Collaboration" title key to "Assignee", then overwrites the
     * edit mode according to the title key.
     */
    private void restoreBoard() throws IOException {
        persistEntity("board", new Mapper() {
            @Override
            public ContentValues toValues(String data) throws IOException {
                Board board = (version < 11)
                        ? gson.fromJson(data, Board.class)
                        : gson.fromJson(jsonReader, Board.class);
                // 这里将所有的Collaboration 替换成 Assignee;
                if ("Collaboration".equals(board.getTitleResKey()))
                    board.setTitleResKey("Assignee");

                // Title keys not listed here keep whatever edit mode the backup carried; for
                // example, "Tag" gets "1010", while "Priority" has its edit mode cleared to null.
                switch (board.getTitleResKey()) {
                    case "Folder":
                    case "Assignee":
                    case "Context":
                    case "Tag":
                    case "Goal":
                    case "Status":
                        board.getMetadata().setEditMode("1010");
                        break;
                    case "Main":
                    case "DueDate":
                    case "StartDate":
                    case "UrgentImportantMatrix":
                    case "Custom":
                        board.getMetadata().setEditMode("1011");
                        break;
                    case "Priority":
                    case "Calendar":
                        board.getMetadata().setEditMode(null);
                        break;
                }

                // Cached before returning so that board lists restored later can read this board's
                // metadata.
                boardMap.put(board.getId(), board);
                return BoardBinding.toValues(board);
            }
        });
    }

    /**
     * Edit mode for board lists is chosen from the title key, or derived from the owning board
     * when the title key is blank.
     */
    private void restoreBoardList() throws IOException {
        persistEntity("board_list", new Mapper() {
            @Override
            public ContentValues toValues(String data) throws IOException {
                BoardListCriteria boardList = (version < 11)
                        ? gson.fromJson(data, BoardListCriteria.class)
                        : gson.fromJson(jsonReader, BoardListCriteria.class);
                if (StringUtils.isNotBlank(boardList.getTitleResKey())){
                    // The checks run in order: "HideUntil" gives "111"; a key such as
                    // "NotImportant" ends with "Important" and gives "101"; "NoDueDate" or
                    // "AnyTime" gives "100"; "NotStarted" starts with "Not", so it keeps its
                    // backed-up edit mode.
                    if("HideUntil".equals(boardList.getTitleResKey()) || "Floating".equals(boardList.getTitleResKey()))
                        boardList.getMetadata().setEditMode("111");
                    else if (boardList.getTitleResKey().endsWith("Important"))
                        boardList.getMetadata().setEditMode("101");
                    else if(!boardList.getTitleResKey().startsWith("Not") && (boardList.getTitleResKey().equals("AllTasks") || boardList.getTitleResKey().startsWith("Any") || boardList.getTitleResKey().startsWith("No")))
                        boardList.getMetadata().setEditMode("100");
                }
                else if (StringUtils.isBlank(boardList.getTitleResKey()))  {
                    // Blank title keys get a mode built by BoardMetadata from the parent board's
                    // isNewBoardListQueryEditableAllowed flag, which requires boardMap to already
                    // hold that board id.
                    String editMode = BoardMetadata.newBoardListEditMode(true, true, boardMap.get(boardList.getBoardId()).getMetadata().isNewBoardListQueryEditableAllowed());
                    boardList.getMetadata().setEditMode(editMode);
                }
                return BoardListBinding.toValues(boardList);
            }
        });
    }

    /**
     * Sort criteria, templates, template fields, reminders, notes, tasks and notebooks all follow
     * the same pattern: decode by version, then convert with the matching binding.
     */
    private void restoreSortCriteria() throws IOException {
        persistEntity("sort_criteria", new Mapper() {
            @Override
            public ContentValues toValues(String data) throws IOException {
                SortCriteria sortCriteria = (version < 11)
                        ? gson.fromJson(data, SortCriteria.class)
                        : gson.fromJson(jsonReader, SortCriteria.class);
                return SortMapper.toValues(sortCriteria);
            }
        });
    }

    private void restoreTaskTemplate() throws IOException {
        persistEntity("template", new Mapper() {
            @Override
            public ContentValues toValues(String data) throws IOException {
                TaskTemplate tmpl = (version < 11)
                        ? gson.fromJson(data, TaskTemplate.class)
                        : gson.fromJson(jsonReader, TaskTemplate.class);
                return TaskTemplateDao.toValues(tmpl);
            }
        });
    }

    private void restoreTaskTemplateField() throws IOException {
        persistEntity("template_field", new Mapper() {
            @Override
            public ContentValues toValues(String data) throws IOException {
                TaskTemplateField field = (version < 11)
                        ? gson.fromJson(data, TaskTemplateField.class)
                        : gson.fromJson(jsonReader, TaskTemplateField.class);
                return TaskTemplateFieldDao.toValues(field);
            }
        });
    }

    private void restoreReminder() throws IOException {
        persistEntity("reminder", new Mapper() {
            @Override
            public ContentValues toValues(String data) throws IOException {
                Reminder val = (version < 11)
                        ? gson.fromJson(data, Reminder.class)
                        : gson.fromJson(jsonReader, Reminder.class);
                return ReminderBinding.toValues(val);
            }
        });
    }

    private void restoreNote() throws IOException {
        persistEntity("note", new Mapper() {
            @Override
            public ContentValues toValues(String data) throws IOException {
                Note val = (version < 11)
                        ? gson.fromJson(data, Note.class)
                        : gson.fromJson(jsonReader, Note.class);
                return NoteMapper.toValues(val);
            }
        });
    }

    private void restoreTask() throws IOException {
        persistEntity("task", new Mapper() {
            @Override
            public ContentValues toValues(String data) throws IOException {
                Task task = (version < 11)
                        ? gson.fromJson(data, Task.class)
                        : gson.fromJson(jsonReader, Task.class);
                return TaskBinding.toValues(task);
            }
        });
    }

    private void restoreNotebook() throws IOException {
        persistEntity("notebook", new Mapper() {
            @Override
            public ContentValues toValues(String data) throws IOException {
                Notebook val = (version < 11)
                        ? gson.fromJson(data, Notebook.class)
                        : gson.fromJson(jsonReader, Notebook.class);
                return NotebookMapper.toValues(val);
            }
        });
    }

    /**
     * Association tables carry only id pairs and a timestamp, so they skip entity decoding and use
     * the column-copying persistEntity.
     */
    private void restoreAssociationTables(String tableName) throws IOException {
        persistEntity(tableName);
    }

    /**
     * Expects the current token to be an array; each loop pass must consume exactly one element,
     * or hasNext and the inserts fall out of step.
     */
    private void persistEntity(String tableName, Mapper mapper) throws IOException {
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            if (version < 11) {
                // In the old format each element is a string token holding an entity's JSON, so
                // nextString fails if an element is a raw object.
                String value = jsonReader.nextString();
                db.insert(tableName, null, mapper.toValues(value));
            }else{
                // In the newer format the mapper reads the element object straight from
                // jsonReader, which is why no string is passed.
                db.insert(tableName, null, mapper.toValues(null));
            }

        }

        jsonReader.endArray();
    }

    /**
     * Copies only strong_entity_id, weak_entity_id and created from each array object; any other
     * field is skipped, and its value is consumed so parsing can continue.
     */
    private void persistEntity(String tableName) throws IOException {
        // One ContentValues is reused for every row of the array.
        ContentValues val = new ContentValues();

        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            jsonReader.beginObject();
            // Clearing keeps columns from the previous row from leaking into a row that lacks
            // them.
            val.clear();

            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                if (name.equals(TableColumn.AssociationEntityColumns.strong_entity_id.name()))
                    val.put(TableColumn.AssociationEntityColumns.strong_entity_id.name(), jsonReader.nextLong());
                else if (name.equals(TableColumn.AssociationEntityColumns.weak_entity_id.name()))
                    val.put(TableColumn.AssociationEntityColumns.weak_entity_id.name(), jsonReader.nextLong());
                else if (name.equals(TableColumn.AssociationEntityColumns.created.name()))
                    val.put(TableColumn.AssociationEntityColumns.created.name(), jsonReader.nextLong());
                else
                    jsonReader.skipValue();
            }

            // The insert happens after the inner loop has consumed all fields of the object, so
            // endObject finds the reader at the object's end.
            db.insert(tableName, null, val);
            jsonReader.endObject();
        }
        jsonReader.endArray();
    }

    /**
     * Preferences arrive as an array of single-pair objects, each mapping a name to a string value
     * that AppDataHelper writes out.
     */
    private void restorePreferences() throws IOException {
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            jsonReader.beginObject();
            AppDataHelper.writeSharedPreferenceStringToFile(context, jsonReader.nextName(), jsonReader.nextString());
            // Each object must hold exactly one name/string pair; a second pair leaves the reader
            // mid-object, and endObject throws.
            jsonReader.endObject();
        }
        jsonReader.endArray();
    }
}
