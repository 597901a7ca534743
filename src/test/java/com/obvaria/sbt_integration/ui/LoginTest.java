/*
 * Robolectric tests of logging in and out against the stub server. Most tests type a user name and
 * password into the login screen and check what follows: the home screen with its module list, the
 * bus map for "vtc", an error toast for a wrong password, or an automatic login on the next start.
 * The last test logs out from the side menu and waits for the device token to reach the server's
 * "logouts" data.
 */
package com.obvaria.sbt_integration.ui;

import static com.obvaria.sbt_integration.AppDriver.click;
import static com.obvaria.sbt_integration.AppDriver.type;
import static com.obvaria.sbt_integration.AppDriver.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import androidx.recyclerview.widget.RecyclerView;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.R;
import com.obvaria.sbt_integration.StubServerRule;
import com.obvaria.sbt_integration.ui.sbt.MapActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void parentLogsInAndSeesTheirModules() {
        Activity home = AppDriver.logIn("parent");

        assertTrue(home instanceof HomeActivity);
        RecyclerView modules = view(home, "recyModules");
        // The parent account is expected to see exactly 11 modules in the recycler's adapter.
        assertEquals(11, modules.getAdapter().getItemCount());
    }

    @Test
    public void vtcUserGoesStraightToTheBusMap() {
        // The storage permission is granted before launch; this test only looks at the intent
        // started after login.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity login = AppDriver.launch();
        type(login, "txtUsername", "vtc");
        type(login, "txtPassword", AppDriver.PASSWORD);
        click(login, "btnEnter");

        // A one-element array holds the found intent, because the lambda can only capture
        // effectively final locals.
        Intent[] next = new Intent[1];
        // Robolectric's getNextStartedActivity takes the intent off its queue, so it is stored the
        // moment it is found rather than fetched again afterwards.
        StubServerRule.idleUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(MapActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStays() {
        Activity login = AppDriver.launch();
        type(login, "txtUsername", "parent");
        type(login, "txtPassword", "wrong");
        click(login, "btnEnter");

        StubServerRule.idleUntil(() -> AppDriver.string(R.string.login_not_correct).equals(AppDriver.lastToast()));
        // Nothing was started after the failed login, so the user stays on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void rememberedUserIsLoggedInOnTheNextStart() {
        Activity login = AppDriver.launch();
        type(login, "txtUsername", "teacher");
        type(login, "txtPassword", AppDriver.PASSWORD);
        // The remember box is set directly rather than clicked.
        AppDriver.<CheckBox>view(login, "checkBox").setChecked(true);
        click(login, "btnEnter");
        // This consumes the screen started by the first login before the app is launched a second
        // time.
        AppDriver.next(login);

        // The fresh launch moves past login without typing anything, because the first login was
        // remembered.
        Activity next = AppDriver.next(AppDriver.launch());

        assertTrue(next instanceof HomeActivity);
        assertEquals("Tom", com.obvaria.sbt_integration.utils.ConstsKt.getUserLogged().getName());
    }

    @Test
    public void logOutFromTheSideMenuReturnsToLoginAndTheServerRecordsIt() {
        // The device token is committed synchronously before login, so that logout has a known
        // value to post.
        RuntimeEnvironment.getApplication().getSharedPreferences("SHARED_PREFERENCES", 0).edit().putString("token_device", "device-7").commit();
        Activity home = AppDriver.logIn("parent");

        AppDriver.clickNavigation(home, "bottom_appbar");
        click(home, "rlLogout");

        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The token is looked for in quotes, as a JSON string in the recorded logout data.
        StubServerRule.idleUntil(() -> StubServerRule.data("logouts").contains("\"device-7\""));
    }
}
