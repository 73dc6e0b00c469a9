package com.dg.soda.data.accessor.provider;

import com.dg.android.soda.SodaApplication;
import com.dg.soda.event.BusProvider;
import com.squareup.otto.Bus;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Closes the SodaDatabase singleton after each test and forgets it, so that the next test (which
 * Robolectric gives a new application and data directory) creates and fills a new database. It also
 * drops the event bus's subscribers, so that the application and screens of one test don't receive the
 * next test's events, and the parent that an editor left for the main screen to switch to.
 */
public class FreshDatabase extends ExternalResource {

    @Override
    protected void after() {
        try {
            Field helper = SodaDatabase.class.getDeclaredField("mOpenHelper");
            helper.setAccessible(true);
            SodaDatabase database = (SodaDatabase) helper.get(null);
            if (database != null) {
                database.close();
            }
            helper.set(null, null);
            SodaApplication.parentId = 0;
            for (String map : new String[] {"handlersByType", "producersByType"}) {
                Field subscribers = Bus.class.getDeclaredField(map);
                subscribers.setAccessible(true);
                ((Map<?, ?>) subscribers.get(BusProvider.getInstance())).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
