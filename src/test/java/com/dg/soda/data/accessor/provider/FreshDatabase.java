package com.dg.soda.data.accessor.provider;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;

/**
 * Closes the SodaDatabase singleton after each test and forgets it, so that the next test (which
 * Robolectric gives a new application and data directory) creates and fills a new database.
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
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
