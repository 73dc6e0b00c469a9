/*
 * Serializes the app's SQLite database into one JSON document written to a caller-supplied Writer.
 * performBackup opens a readable database and writes the version number. It then writes one named
 * array per table in a fixed order, optionally an array of shared-preference file contents, and
 * finally closes the object and the writer. Entity tables are read through a cursor: each row is
 * turned into a model by a Mapper and serialized with Gson. Association tables are written column
 * by column. db and jsonWriter are assigned only in performBackup, so write and the helpers depend
 * on it having started.
 */
package com.dg.android.soda.backup;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dg.soda.android.commons.AppDataHelper;
import com.dg.soda.commons.util.gson.GsonCollectionAdapter;
import com.dg.soda.commons.util.gson.GsonInterfaceAdapter;
import com.dg.soda.commons.util.gson.GsonStringTypeAdapter;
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
import com.dg.soda.data.accessor.util.Prefs;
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
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

public class SqliteBackupImpl {

	private SQLiteDatabase db;
	private JsonWriter jsonWriter;
	private Context context;
	private Writer writer;
	private int version;
	/**
	 * String and every Collection subtype use the project's adapters. HTML escaping is off, so
	 * characters such as < and & are written unchanged.
	 */
	private Gson gson = new GsonBuilder()
	.registerTypeAdapter(String.class, new GsonStringTypeAdapter())
	.registerTypeHierarchyAdapter(Collection.class, new GsonCollectionAdapter())
	.disableHtmlEscaping().create();
	/**
	 * A separate Gson with an adapter for Query.Filter; only backupBoardList uses it.
	 */
	private Gson gsonBoardlist = new GsonBuilder()
	.registerTypeAdapter(Query.Filter.class, new GsonInterfaceAdapter())
	.disableHtmlEscaping().create();

	public SqliteBackupImpl(Context context, Writer fileNameOrWriter,
			int version) {
		this.context = context;
		// The writer is closed through the JsonWriter at the end of performBackup.
		this.writer = fileNameOrWriter;
		this.version = version;
	}

	public void performBackup(boolean backupPreferences) throws IOException {

		db = SodaDatabase.getHelper(context).getReadableDatabase();

		jsonWriter = new JsonWriter(writer).beginObject();
		jsonWriter.setIndent("\t");

		// The version is the first key, ahead of every table array.
		jsonWriter.name("version").value(version);

		// A table's key appears only when the table has at least one row, so a reader must treat
		// every table key as optional.
		backupBoard();
		backupBoardList();
		backupSortCriteria();

		backupTaskTemplate();

		backupTaskTemplateFields();

		backupTask();
		backupNotebook();

		backupNote();
		backupReminder();

		backupAssociationTables();
		
		if(backupPreferences) {
			backupPreferences();
		}

		// Closing the JsonWriter also closes the Writer passed to the constructor.
		jsonWriter.endObject().close();

	}

	private void backupBoard() throws IOException {
		writeEntity("board", new Mapper() {

			@Override
			public Class getTypeOfSource() {
				return Board.class;
			}

			@Override
			public Board toModel(Cursor cursor) {
				return BoardBinding.toModel(cursor);
			}

		}, gson);
	}
	
	private void backupBoardList() throws IOException {
		writeEntity("board_list", new Mapper() {

			@Override
			public Class getTypeOfSource() {
				return BoardListCriteria.class;
			}

			@Override
			public BoardListCriteria toModel(Cursor cursor) {
				return BoardListBinding.toModel(cursor);
			}

		}, gsonBoardlist);
	}

	private void backupSortCriteria() throws IOException {
		writeEntity("sort_criteria", new Mapper() {

			@Override
			public Class getTypeOfSource() {
				return SortCriteria.class;
			}

			@Override
			public SortCriteria toModel(Cursor cursor) {
				return SortMapper.toModel(cursor);
			}

		}, gson);
	}

	private void backupTaskTemplate() throws IOException {
		writeEntity("template", new Mapper() {

			@Override
			public Class getTypeOfSource() {
				return TaskTemplate.class;
			}

			@Override
			public TaskTemplate toModel(Cursor cursor) {
				return TaskTemplateDao.toModel(cursor);
			}

		}, gson);
	}

	private void backupTaskTemplateFields() throws IOException {
		writeEntity("template_field", new Mapper() {

			@Override
			public Class getTypeOfSource() {
				return TaskTemplateField.class;
			}

			@Override
			public TaskTemplateField toModel(Cursor cursor) {
				return TaskTemplateFieldDao.toModel(cursor);
			}

		}, gson);
	}

	private void backupReminder() throws IOException {

		writeEntity("reminder", new Mapper() {

			@Override
			public Class getTypeOfSource() {
				return Reminder.class;
			}

			@Override
			public Reminder toModel(Cursor cursor) {
				return ReminderBinding.toModel(cursor, new Reminder());
			}

		});

	}

	private void backupNote() throws IOException {

		writeEntity("note", new Mapper() {

			@Override
			public Class getTypeOfSource() {
				return Note.class;
			}

			@Override
			public Note toModel(Cursor cursor) {
				return NoteMapper.toModel(cursor, new Note());
			}

		});

	}

	private void backupTask() throws IOException {
		writeEntity("task", new Mapper() {

			@Override
			public Class getTypeOfSource() {
				return Task.class;
			}

			@Override
			public Task toModel(Cursor cursor) {
				return TaskBinding.toModel(cursor);
			}

		});

	}

	private void backupNotebook() throws IOException {
		writeEntity("notebook", new Mapper() {

			@Override
			public Class getTypeOfSource() {
				return Notebook.class;
			}

			@Override
			public Notebook toModel(Cursor cursor) {
				return NotebookMapper.toModel(cursor);
			}
		});
	}

	private void backupAssociationTables() throws IOException {
		writeEntity("task_dependency");
		writeEntity("task_folder");
		writeEntity("task_context");
		writeEntity("task_tag");
		writeEntity("task_goal");
		writeEntity("task_assignee");
		writeEntity("notebook_folder");

	}

	/**
	 * Used for board, board_list, sort_criteria, template and template_field. It selects every row
	 * with no deleted filter and serializes with the Gson passed in.
	 */
	private void writeEntity(String table, Mapper mapper, Gson gson)
			throws IOException {
		Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s", table),
				null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					// The array is opened only after moveToFirst succeeds, so an empty table
					// writes neither a name nor an empty array.
					jsonWriter.name(table).beginArray();
					while (!cursor.isAfterLast()) {
						Object model = mapper.toModel(cursor);
						// Serializing against getTypeOfSource rather than the runtime class makes
						// Gson pick the declared type's adapters.
						gson.toJson(model, mapper.getTypeOfSource(), jsonWriter);
						cursor.moveToNext();
					}
					jsonWriter.endArray();
				}
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Same loop as above, but it keeps only rows whose deleted column is 0 and always uses the
	 * general gson field.
	 */
	private void writeEntity(String table, Mapper mapper) throws IOException {
		Cursor cursor = db.rawQuery(String.format(
				"SELECT * FROM %s WHERE deleted = 0", table), null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					jsonWriter.name(table).beginArray();
					while (!cursor.isAfterLast()) {
						Object model = mapper.toModel(cursor);
						gson.toJson(model, mapper.getTypeOfSource(), jsonWriter);
						cursor.moveToNext();
					}
					jsonWriter.endArray();
				}
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Each association row becomes an object with strong_entity_id, weak_entity_id and created
	 * read as longs by column name, for example
	 * {"strong_entity_id":3,"weak_entity_id":7,"created":...}. Only rows with deleted = 0 are
	 * included.
	 */
	private void writeEntity(String table) throws IOException {
		Cursor cursor = db.rawQuery(String.format(
				"SELECT * FROM %s WHERE deleted = 0", table), null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					jsonWriter.name(table).beginArray();
					while (!cursor.isAfterLast()) {
						jsonWriter
								.beginObject()
								.name(TableColumn.AssociationEntityColumns.strong_entity_id
										.name())
								.value(cursor
										.getLong(cursor
												.getColumnIndex(TableColumn.AssociationEntityColumns.strong_entity_id
														.name())))
								.name(TableColumn.AssociationEntityColumns.weak_entity_id
										.name())
								.value(cursor
										.getLong(cursor
												.getColumnIndex(TableColumn.AssociationEntityColumns.weak_entity_id
														.name())))
								.name(TableColumn.AssociationEntityColumns.created
										.name())
								.value(cursor
										.getLong(cursor
												.getColumnIndex(TableColumn.AssociationEntityColumns.created
														.name()))).endObject();
						cursor.moveToNext();
					}
					jsonWriter.endArray();
				}
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Lets writeEntity stay generic: one method gives the type Gson serializes against, the other
	 * converts the cursor's current row.
	 */
	private interface Mapper {
		Class getTypeOfSource();

		Object toModel(Cursor cursor);
	}

	/**
	 * Writes a bare string value at the writer's current position, so it is valid only while a
	 * backup is open and the writer expects a value.
	 */
	public void write(String value) throws IOException {
		jsonWriter.value(value);
	}

	private void backupPreferences() throws IOException {
		// Unlike the table arrays, this array is written even when no preference file qualifies.
		jsonWriter.name("Preferences").beginArray();
		for(Prefs pref : Prefs.values()) {
			// Only preferences flagged for backup are included, and a file that does not exist is
			// skipped.
			if(pref.backup) {
				File file = AppDataHelper.getSharedPreferencesFile(context, pref.fileName);
				if(file.exists()) {
					String content = AppDataHelper.readFile(file);
					// Each entry is an object keyed by the preference file name, holding the
					// file's whole text as one string.
					jsonWriter
					.beginObject()
					.name(pref.fileName)
					.value(content)
					.endObject();
				}
			}
		}
		jsonWriter.endArray();
	}
}
