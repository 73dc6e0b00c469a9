/*
 * Each test reads a fresh Robolectric application's database through its content resolver, so it
 * sees exactly the rows written at creation. The column helper gathers one column as strings, and
 * its List.toString form ("[a, b]") is what most assertions compare. The second test walks every
 * board list, checks its stored query with Query.validate and runs the task query the list stands
 * for.
 */
package com.dg.soda.data.accessor.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dg.android.soda.provider.SodaProvider;
import com.dg.soda.data.accessor.binding.BoardListBinding;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.datastore.Query;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * A new database, read back through the provider's URIs: its schema and the default boards, lists,
 * statuses, sort criteria and templates that SodaTableInit writes.
 */
@RunWith(RobolectricTestRunner.class)
public class SodaDatabaseTest {

    /**
     * Without this rule, the second test would reuse the database singleton opened for the first
     * test's application.
     */
    @Rule
    public final FreshDatabase freshDatabase = new FreshDatabase();

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Test
    public void newDatabaseHoldsTheDefaultBoardsListsSortsAndTemplates() {
        // Sorting by position makes the order part of the check, so reordering the boards breaks
        // this string.
        assertEquals("[Main, StartDate, DueDate, Calendar, Priority, UrgentImportantMatrix, Folder, Context, Tag, Goal, "
                + "Status, Assignee, Custom]", column(SodaProvider.getBoardUri(), "title_res_key", null, "position").toString());
        // There is no selection, so this counts the lists of all boards together.
        assertEquals(71, column(SodaProvider.getBoardListUri(), "_id", null, null).size());
        // Exactly one default list is marked selected.
        assertEquals("[AllTasks]", column(SodaProvider.getBoardListUri(), "title_res_key", "selected = 1", null).toString());

        assertEquals("[NEXT ACTION, ACTIVE, PLANNING, DELEGATED, WAITING, HOLD, POSTPONED, SOMEDAY, CANCELED, REFERENCE]",
                column(SodaProvider.getStatusUri(), "title_ascii", null, "position").toString());
        // No folders are written at creation.
        assertEquals(0, column(SodaProvider.getFolderUri(), "_id", null, null).size());

        // Each predicate itself contains commas, so entries are told apart only by the ", " that
        // List.toString adds. Only sorts of type 1 are compared.
        assertEquals("[folder ASC,due_date ASC,starred DESC,priority DESC, context ASC,due_date ASC,starred DESC,priority DESC, "
                + "tag ASC,due_date ASC,starred DESC,priority DESC, due_date ASC,starred DESC,priority DESC, "
                + "start_date ASC,due_date ASC,starred DESC,priority DESC]",
                column(SodaProvider.getSortUri(), "sort_predicate", "type = 1", "position").toString());

        List<String> templates = column(SodaProvider.getTemplateUri(), "title", null, "position");
        assertEquals("[Task, Project, Checklist, Call, Return call, Email, SMS, Location]", templates.toString());
        // This URI is built from the authority string, not through SodaProvider.
        assertEquals(32, column(ProviderContract.TaskTemplateField.getContentUri("com.dg.soda"), "_id", null, null).size());
        // get(0) throws if no template is titled "Task", which fails the test before the
        // preference check.
        String taskTemplateId = column(SodaProvider.getTemplateUri(), "_id", "title = 'Task'", null).get(0);
        // The default of -1 makes a missing preference fail the comparison.
        assertEquals(Long.parseLong(taskTemplateId),
                PrefsHelper.getNavigation(context).getLong(PrefKeys.quick_add_template_id.name(), -1));
    }

    @Test
    public void everyDefaultListHoldsAWellFormedQueryThatRuns() {
        Cursor lists = resolver.query(SodaProvider.getBoardListUri(), new String[] {"_id", "sql_query_json"}, null, null, null);
        while (lists.moveToNext()) {
            String json = lists.getString(1);
            // A list may store no query. validate returns null when the query is well formed, and
            // the JSON is passed as the message so a failure shows which list broke.
            if (json != null) {
                assertNull(json, BoardListBinding.GSON.fromJson(json, Query.class).validate());
            }
            Cursor tasks = resolver.query(SodaProvider.getTaskUriForBoardList(lists.getLong(0)), null, null, null, null);
            // No task has been saved, so every list's query must run and return no rows.
            assertEquals(0, tasks.getCount());
            tasks.close();
        }
        lists.close();
    }

    /**
     * Selections take no arguments, so values must be written inline, as in "title = 'Task'".
     * getString also returns numeric columns such as _id as text.
     */
    private List<String> column(Uri uri, String column, String selection, String sortOrder) {
        List<String> values = new ArrayList<>();
        Cursor cursor = resolver.query(uri, new String[] {column}, selection, null, sortOrder);
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }
}
