/*
 * Tests save tasks with one location reminder through TaskManager and let the main looper run the
 * fence registration. They then read back, by the reminder's uuid, what the location service
 * holds. A transition is delivered by sending GeofencingHelper's own registered PendingIntent with
 * the extras the location service would add, and the resulting notification is checked by id,
 * title and text. The helper's static PendingIntent is cleared by reflection before each test and
 * its fences are removed after it, so each test registers from scratch. Other cases cover a
 * completed task, a denied fine-location permission, and an add that fails because too many
 * PendingIntents are held.
 */
package com.dg.android.soda.geofancing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.helper.GeofencingHelper;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.provider.FreshDatabase;
import com.dg.soda.entity.task.Reminder;
import com.dg.soda.entity.task.SodaPlace;
import com.dg.soda.entity.task.Task;
import com.dg.soda.model.enums.ReminderTypeEnum;
import com.dg.soda.model.enums.WeakEntityEnum.EntityState;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A location reminder's geofence is registered when its task is saved, and a transition
 * delivered to GeofenceBroadcastReceiver notifies the reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceJobsTest {
    /**
     * Authority passed to every TaskManager call.
     */
    private static final String AUTHORITY = "com.dg.soda";

    @Rule
    public final FreshDatabase freshDatabase = new FreshDatabase();

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The helper keeps its PendingIntent for the life of the process; each test is a new process. */
    @Before
    public void newProcess() throws Exception {
        // Clearing the field makes the helper build and register a new PendingIntent in this test.
        helperPendingIntent().set(null, null);
    }

    @After
    public void leave() throws Exception {
        PendingIntent pendingIntent = (PendingIntent) helperPendingIntent().get(null);
        if (pendingIntent != null) {
            // Removes the fences registered under the helper's PendingIntent so they do not stay
            // with the location service into the next test.
            LocationServices.getGeofencingClient(app).removeGeofences(pendingIntent);
        }
    }

    @Test
    public void enteringThePlaceNotifiesTheReminder() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Reminder reminder = saveTaskWithPlace("Buy bread");
        shadowOf(Looper.getMainLooper()).idle();
        // The fence text holds the place's latitude and longitude to six decimals and its 150 m
        // radius, as set in saveTaskWithPlace.
        assertTrue(registeredFence(reminder).toString().contains("48.208200, 16.373800 150m"));

        // the location service sends the registered PendingIntent with the transition
        PendingIntent registered = (PendingIntent) helperPendingIntent().get(null);
        // The transition intent fills in extras of the registered PendingIntent; idling lets the
        // receiver run and post the notification.
        registered.send(app, 0, transition(reminder.getUuid(), Geofence.GEOFENCE_TRANSITION_ENTER));
        shadowOf(Looper.getMainLooper()).idle();

        // The notification id is the hash code of the reminder's uuid.
        Notification notification = shadowOf(notificationManager).getNotification(reminder.getUuid().hashCode());
        assertNotNull(notification);
        assertEquals("Buy bread", notification.extras.getString(Notification.EXTRA_TITLE));
        // The text is the entering word in parentheses, followed by the place name and address
        // joined by a comma.
        assertEquals("(" + app.getString(R.string.entering) + ") Bakery, Main Street 1",
                notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aCompletedTasksFenceGoesWhileTheOthersStay() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Reminder bread = saveTaskWithPlace("Buy bread");
        Reminder stamps = saveTaskWithPlace("Buy stamps");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(registeredFence(bread).toString().contains("48.208200"));

        // TaskManager.save takes the changed task plus a second, unchanged copy loaded from the
        // database as the old state.
        Task done = TaskManager.findById(app, AUTHORITY, bread.getTaskId(), true, false);
        done.setCompleted(System.currentTimeMillis());
        TaskManager.save(app, AUTHORITY, done, TaskManager.findById(app, AUTHORITY, bread.getTaskId(), true, false), false, false, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Both places share one coordinate, so the lookups go by reminder uuid: the completed
        // task's fence is gone while the other's remains.
        assertFalse(registeredFence(bread).toString().contains("48.208200"));
        assertTrue(registeredFence(stamps).toString().contains("48.208200"));
    }

    @Test
    public void withoutFineLocationNoFenceIsAdded() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Reminder reminder = saveTaskWithPlace("Buy bread");
        shadowOf(Looper.getMainLooper()).idle();

        // No fence is held and no notification is posted, not even an error notice.
        assertFalse(registeredFence(reminder).toString().contains("48.208200"));
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void failureToAddIsReportedInWords() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // other apps' parts hold all the PendingIntents the location service allows
        List<PendingIntent> others = new ArrayList<>();
        // A one-element array lets the anonymous failure listener set the flag that the loop
        // reads.
        final boolean[] full = {false};
        try {
            while (!full[0]) {
                // A distinct request code per round makes each getBroadcast return a new
                // PendingIntent instead of the same one again.
                PendingIntent other = PendingIntent.getBroadcast(app, others.size() + 1, new Intent("other.GEOFENCE"), 0);
                others.add(other);
                GeofencingRequest request = new GeofencingRequest.Builder().addGeofences(Collections.singletonList(
                        new Geofence.Builder().setRequestId("other").setCircularRegion(1, 1, 100)
                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build())).build();
                LocationServices.getGeofencingClient(app).addGeofences(request, other).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        full[0] = true;
                    }
                });
                // Idling lets the add's result arrive before the loop tests the flag; the loop
                // ends at the first failed add.
                shadowOf(Looper.getMainLooper()).idle();
            }

            // The helper's own add now fails as well, which the app reports as a notification.
            saveTaskWithPlace("Buy bread");
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            for (PendingIntent other : others) {
                // Removing the fences of every filler PendingIntent frees the location service for
                // later tests, even when an assertion fails.
                LocationServices.getGeofencingClient(app).removeGeofences(other);
            }
        }

        // The error notification uses id 0, the failing call's name as its title and the
        // too-many-pending-intents text.
        Notification error = shadowOf(notificationManager).getNotification(0);
        assertNotNull(error);
        assertEquals("addGeofences", error.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.geofence_too_many_pending_intents), error.extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * Saves a task with the given title and one new geofence reminder for a fixed place, then
     * reloads the task and returns the reminder as stored, with its task id set.
     */
    private Reminder saveTaskWithPlace(String title) {
        Task task = new Task();
        task.setTitle(title);
        SodaPlace place = new SodaPlace();
        place.setName("Bakery");
        place.setAddress("Main Street 1");
        place.setLat(48.2082);
        place.setLng(16.3738);
        place.setRadius(150);
        Reminder reminder = new Reminder();
        reminder.setState(EntityState.New);
        reminder.setUuid(UUID.randomUUID().toString());
        reminder.setType(ReminderTypeEnum.Geofence.value());
        reminder.setPlace(place);
        task.getReminderList().add(reminder);
        // Alarm times are set on the task before it is saved.
        TaskManager.setRemindersAlarmTime(task);
        // A blank Task is passed as the previous state because the task is new.
        TaskManager.save(app, AUTHORITY, task, new Task(), false, false, null);
        return TaskManager.findById(app, AUTHORITY, task.getId(), true, false).getReminderList().get(0);
    }

    /** The transition as the location service puts it into the registered PendingIntent. */
    private static Intent transition(String requestId, int transition) {
        Intent intent = new Intent();
        // The extras keys under which the location service used here puts the transition type and
        // the triggering request ids.
        intent.putExtra("local.location.extra.TRANSITION", transition);
        intent.putStringArrayListExtra("local.location.extra.REQUEST_IDS", new ArrayList<>(Collections.singletonList(requestId)));
        return intent;
    }

    /** The fence the location service holds for the reminder, as it reports it in a transition. */
    private static Geofence registeredFence(Reminder reminder) {
        // Returns the first triggering fence the event reports for an enter transition on the
        // reminder's uuid; its text is what the tests match.
        return GeofencingEvent.fromIntent(transition(reminder.getUuid(), Geofence.GEOFENCE_TRANSITION_ENTER))
                .getTriggeringGeofences().get(0);
    }

    private static Field helperPendingIntent() throws NoSuchFieldException {
        Field field = GeofencingHelper.class.getDeclaredField("pendingIntent");
        field.setAccessible(true);
        return field;
    }
}
