/*
 * Checks the launcher activity: a plain launch ends on MainContentActivity with the logged-out
 * drawer, notification extras are forwarded to the home screen, and a message extra is shown as a
 * toast. The last two tests build MainActivity directly rather than through AppStart.launch, so
 * they can inspect the intent it starts instead of following it.
 */
package com.obravan.main;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class LauncherTest {

    @Test
    public void launcherOpensHomeWithLoggedOutDrawer() throws Exception {
        Activity home = AppStart.launch();

        assertTrue(home instanceof MainContentActivity);
        // While logged out the inbox item is absent from the menu (null), not merely hidden, and
        // the login item is visible.
        Menu menu = ((NavigationView) home.findViewById(R.id.navigation_drawer_view)).getMenu();
        assertTrue(menu.findItem(R.id.menu_login).isVisible());
        assertNull(menu.findItem(R.id.menu_inbox));
    }

    @Test
    public void notificationExtrasAreForwardedAsALaunch() {
        // The value 7 is checked below to arrive unchanged in the forwarded intent; -1 there is
        // the default that would show it missing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.key_notification_action), 7);

        Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainContentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(7, next.getIntExtra(main.getString(R.string.key_notification_action), -1));
        // Besides the action, the forwarded intent carries a flag marking a notification launch,
        // and the launcher finishes itself.
        assertTrue(next.getBooleanExtra("main_activity_notification_launch", false));
        assertTrue(main.isFinishing());
    }

    @Test
    public void authFailureMessageIsShown() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.key_message), "Session ended");

        Robolectric.buildActivity(MainActivity.class, intent).setup();

        // The toast shows the extra's text exactly as passed in.
        assertEquals("Session ended", ShadowToast.getTextOfLatestToast());
    }
}
