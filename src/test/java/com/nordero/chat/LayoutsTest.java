/*
 * Inflates each layout that reflection finds on R.layout into a themed activity, collects the
 * innermost cause of every failure, and fails once with the whole list.
 */
package com.nordero.chat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.nordero.chat.Activities.ActivityEmpty;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import static org.junit.Assert.fail;

/** Every layout inflates in a themed activity. */
public class LayoutsTest extends AppTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        Activity activity = Robolectric.buildActivity(ActivityEmpty.class).get();
        // The theme is set before the inflater is taken, so attributes that point to theme values
        // can resolve.
        activity.setTheme(R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(activity);
        StringBuilder failed = new StringBuilder();
        for (Field field : R.layout.class.getFields()) {
            try {
                // A fresh FrameLayout parent lets each layout's layout params resolve; any throw
                // is caught and the loop goes on to the next field.
                inflater.inflate(field.getInt(null), new FrameLayout(activity), true);
            } catch (Throwable t) {
                // Walking down to the innermost cause records the underlying error, not the
                // wrapper that inflate throws.
                Throwable cause = t;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failed.append(field.getName()).append(": ").append(cause).append('\n');
            }
        }
        // Failing only after the loop lists every broken layout in one run.
        if (failed.length() > 0) {
            fail("layouts that don't inflate:\n" + failed);
        }
    }
}
