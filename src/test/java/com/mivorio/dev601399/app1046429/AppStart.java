/*
 * Drives each launcher activity through Robolectric, then runs by hand every service it started,
 * one at a time, because Robolectric only records startService calls. The same loop also picks up
 * services started by those services until none are left. Only then is the activity's list read.
 */
package com.mivorio.dev601399.app1046429;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here, with Robolectric as its host: launches each launcher screen as Android would, runs the
 * services that it starts from the intents that Robolectric recorded, and prints what the screen lists.
 * Run it with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        TestSupport.reset();
        show(Audio606873.class);
        show(Audio606875.class);
    }

    @SuppressWarnings("unchecked")
    private static void show(Class<? extends Activity> screen) throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume, so onCreate has already
        // started its services.
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        Intent intent;
        while ((intent = shadowOf(TestSupport.app()).getNextStartedService()) != null) {
            // Each recorded intent must name its component, since the service class is loaded from
            // that name.
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // IntentService work runs synchronously through handleIntent; any other service gets a
            // single start command with start id 1.
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) service, intent).create().handleIntent();
            } else {
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            }
            TestSupport.idle();
        }
        System.out.println(activity.getTitle() + " (" + screen.getSimpleName() + ") lists:");
        ViewGroup list = find(activity.getWindow().getDecorView());
        // Only rows the RecyclerView has laid out are its children; when no RecyclerView is found,
        // nothing is printed.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            System.out.println("  " + (item instanceof TextView ? ((TextView) item).getText() : item));
        }
    }

    private static ViewGroup find(View view) {
        // Searches depth-first, so the first RecyclerView in view order is the one returned.
        if (view instanceof RecyclerView) {
            return (ViewGroup) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewGroup found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
