/*
 * Keeps the platform geofence registrations in step with the app's active location reminders.
 * startGeofenceMonitoring loads reminders through ReminderManager and turns each geofence-type
 * reminder that has a place into a never-expiring circular Geofence keyed by the reminder's UUID.
 * It then either registers them all or, when none exist, removes every geofence tied to the shared
 * PendingIntent. The PendingIntent is cached in a static field so adding and removing use the same
 * one. Failures from the Play services geofencing client are reported as an error notification.
 */
package com.dg.android.soda.ui.helper;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.dg.android.soda.R;
import com.dg.android.soda.geofancing.GeofenceBroadcastReceiver;
import com.dg.android.soda.geofancing.GeofenceErrorMessages;
import com.dg.soda.commons.util.CollectionUtil;
import com.dg.soda.data.accessor.manager.ReminderManager;
import com.dg.soda.entity.task.Reminder;
import com.dg.soda.entity.task.SodaPlace;
import com.dg.soda.model.enums.ReminderTypeEnum;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for handling geofencing.
 * 
 */
public class GeofencingHelper {
	private static final String TAG = "GeofencingHelper";
	/**
	 * Created lazily on first use and kept for the life of the process; removeGeofences removes
	 * geofences by this intent, so it must be the same one used when adding.
	 */
	private static PendingIntent pendingIntent;

	private GeofencingHelper() {
	}

	/**
	 * lastExecutionTime is not used: all active location reminders are loaded, since the fences
	 * of the shared PendingIntent are removed before they are added again. If the list is
	 * non-empty but fine location permission is missing, nothing is added or removed and no
	 * listener runs.
	 */
	public static void startGeofenceMonitoring(final Context context, long lastExecutionTime) {

		final List<Geofence> geofences = buildGeofences(context, "com.dg.soda", 
				Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT, 0L);

		Log.i(TAG, String.format("Geofence objects: %s", geofences.size()));

		if (CollectionUtil.isNotEmpty(geofences)) {
			// Geofences are only added when fine location permission is granted.
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				final GeofencingRequest geofencingRequest = getGeofencingRequest(geofences);
				// The result arrives asynchronously. Success is only logged, while a failure is
				// turned into a readable message by GeofenceErrorMessages and posted as a
				// notification.
				// Geofences registered earlier through the cached intent are removed first, so
				// reminders that are no longer active stop triggering.
				LocationServices.getGeofencingClient(context).removeGeofences(getGeofencePendingIntent(context))
						.continueWithTask(new Continuation<Void, Task<Void>>() {
							@Override
							public Task<Void> then(@NonNull Task<Void> task) {
								return LocationServices.getGeofencingClient(context).addGeofences(geofencingRequest, getGeofencePendingIntent(context));
							}
						})
						.addOnSuccessListener(new OnSuccessListener<Void>() {
							@Override
							public void onSuccess(Void result) {
								Log.i(TAG, String.format("Geofences %s (%s)", "added", geofencingRequest));
							}
						}).addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(@NonNull Exception e) {
								String err = GeofenceErrorMessages.getErrorString(context, e);
								sendNotification(context, "addGeofences", err);
							}
						});
			}
		} else {
			// An empty list removes every geofence registered through the cached intent, so
			// reminders that are no longer active stop triggering.
			LocationServices.getGeofencingClient(context).removeGeofences(getGeofencePendingIntent(context))
					.addOnSuccessListener(new OnSuccessListener<Void>() {
						@Override
						public void onSuccess(Void result) {
							Log.i(TAG, String.format("Geofences stopped"));
						}
					}).addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception e) {
							String err = GeofenceErrorMessages.getErrorString(context, e);
							sendNotification(context, "removeGeofences", err);
						}
					});

		}
	}

	private static List<Geofence> buildGeofences(Context context, String packageName, int trigger, long lastExecutionTime) {
		return buildGeofences(ReminderManager.findActiveLocationReminders(context, packageName, lastExecutionTime), trigger);
	}

	/**
	 * Reminders of other types and reminders without a place are skipped, so the returned list can
	 * be shorter than the reminder list, or empty.
	 */
	private static List<Geofence> buildGeofences(List<Reminder> activeLocationRers, int trigger) {
		Log.i(TAG, String.format("Active location reminders found: %s", activeLocationRers.size()));
		final List<Geofence> geofences = new ArrayList<Geofence>();
		if (CollectionUtil.isEmpty(activeLocationRers))
			return geofences;

		for (Reminder rer : activeLocationRers) {
			if (rer.getType() == ReminderTypeEnum.Geofence.value()) {
				buildGeofence(rer, geofences, trigger);
			}
		}
		return geofences;
	}

	private static void buildGeofence(Reminder rer, List<Geofence> geofences, int trigger) {
		SodaPlace place = rer.getPlace();

		if (place == null)
			return;

		// The reminder UUID becomes the request id, so each geofence can be matched back to its
		// reminder; the place radius is converted with intValue().
		geofences.add(new Geofence.Builder().setRequestId(rer.getUuid())
				.setCircularRegion(place.getLat().doubleValue(), place.getLng().doubleValue(), place.getRadius().intValue()).setTransitionTypes(trigger)
				.setExpirationDuration(Geofence.NEVER_EXPIRE).build());
	}

	private static GeofencingRequest getGeofencingRequest(List<Geofence> geofences) {
		// INITIAL_TRIGGER_ENTER makes the client raise an enter transition right away for any
		// geofence the device is already inside when it is added.
		return new GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER).addGeofences(geofences).build();
	}

	private static PendingIntent getGeofencePendingIntent(Context context) {
		// Reuse the PendingIntent if we already have it.
		if (pendingIntent != null) {
			return pendingIntent;
		}
		Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
		pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}

	/**
	 * Posts an error notification in the notification bar.
	 */
	private static void sendNotification(Context context, String title, String message) {

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.dg.soda.ERROR_CHANNEL_ID")
				.setPriority(NotificationCompat.PRIORITY_DEFAULT).setCategory(Notification.CATEGORY_MESSAGE)
				// Set the Icon
				.setSmallIcon(R.drawable.ic_notification)
				// Set the Notification color
				.setColor(Color.RED)
				// Set the title
				.setContentTitle(title)
				// Set the text
				.setContentText(message)
				// Set the ticker message
				.setTicker(message)
				// Remove the notification when the user clicks on it
				.setAutoCancel(true);

		// The fixed id 0 means each new error notification replaces the previous one instead of
		// stacking.
		NotificationManagerCompat.from(context).notify(0, builder.build());

	}
}
