/*
 * Drives the login screen's account dialogs, the forced password change after a first login and
 * the one-time tutorial, through Robolectric against the stub server. Tests open a dialog from a
 * login label and fill its fields through Core helpers. They then assert on the toast, on mail the
 * stub recorded (read with mailed) and on the users record. Stored passwords are compared as sha1
 * of the plain text. Sign-up and password reset need two submits of the same button: the first
 * makes the code field visible, and the second sends the mailed code.
 */
package com.obvaria.sbt_integration.core;

import static com.obvaria.sbt_integration.AppDriver.string;
import static com.obvaria.sbt_integration.StubServerRule.idleUntil;
import static com.obvaria.sbt_integration.core.Core.click;
import static com.obvaria.sbt_integration.core.Core.dialog;
import static com.obvaria.sbt_integration.core.Core.mailed;
import static com.obvaria.sbt_integration.core.Core.record;
import static com.obvaria.sbt_integration.core.Core.sha1;
import static com.obvaria.sbt_integration.core.Core.toast;
import static com.obvaria.sbt_integration.core.Core.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.R;
import com.obvaria.sbt_integration.StubServerRule;
import com.obvaria.sbt_integration.ui.HomeActivity;
import com.obvaria.sbt_integration.ui.LoginActivity;
import com.obvaria.sbt_integration.ui.TutorialActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login screen's account jobs, the forced password change and the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The stub server rule whose users and mails records the tests read.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Clicks a login label and returns the dialog Core.dialog reports as opened.
     */
    private static Dialog open(Activity login, String label) {
        AppDriver.click(login, label);
        return dialog();
    }

    /** Picks "username" (0) or "password" (1) in the forgot-your chooser. */
    private static Dialog forgot(Activity login, int which) {
        AppDriver.click(login, "lblForgotPassword");
        AlertDialog chooser = (AlertDialog) dialog();
        chooser.getListView().performItemClick(null, which, which);
        // An always-true condition, used for the idling idleUntil does before it returns.
        // Core.dialog then fetches the dialog the choice opened, not the chooser.
        idleUntil(() -> true);
        return dialog();
    }

    /**
     * An account that never logged in gets a generated password by mail. The stored hash must
     * equal sha1 of that mailed password.
     */
    @Test
    public void firstTimePasswordIsMailedToAUserWhoNeverLoggedIn() throws Exception {
        Dialog dialog = open(AppDriver.launch(), "lblGeneratePassword");
        type(dialog, "txtPasswordFirstLogin", "nina.jones@hillside.example");
        click(dialog, "btnSaveFirstLogin");

        toast(string(R.string.password_success));
        String password = mailed("nina.jones@hillside.example", "Password");
        assertEquals(sha1(password), record("users", "username", "newparent").get("password").getAsString());
    }

    /**
     * An account that has logged in is refused. The dialog stays open and the mails record stays
     * the empty JSON array.
     */
    @Test
    public void firstTimePasswordIsRefusedToAUserWhoHasLoggedIn() {
        Dialog dialog = open(AppDriver.launch(), "lblGeneratePassword");
        type(dialog, "txtPasswordFirstLogin", "paula.smith@hillside.example");
        click(dialog, "btnSaveFirstLogin");

        toast(string(R.string.this_user_logged));
        assertTrue(dialog.isShowing());
        assertEquals("[]", StubServerRule.data("mails"));
    }

    /**
     * Full sign-up: the first submit mails a code and shows the code field. The second submit with
     * that code creates the account, stores sha1 of the chosen password, and the new credentials
     * reach HomeActivity.
     */
    @Test
    public void signUpWithTheMailedCodeCreatesAnAccountThatLogsIn() throws Exception {
        Activity login = AppDriver.launch();
        Dialog dialog = open(login, "lblSignUp");
        type(dialog, "txtEmail", "sam.driver@mail.example");
        type(dialog, "txtName", "Sam");
        type(dialog, "txtPasswordFirstLogin", "secret99");
        type(dialog, "txtRepeatPasswordFirstLogin", "secret99");
        click(dialog, "btnSaveFirstLogin");

        idleUntil(() -> Core.view(dialog, "txtCode").getVisibility() == View.VISIBLE);
        type(dialog, "txtCode", mailed("sam.driver@mail.example", "Code"));
        click(dialog, "btnSaveFirstLogin");

        toast(string(R.string.account_created));
        assertFalse(dialog.isShowing());
        assertEquals(sha1("secret99"), record("users", "username", "sam.driver@mail.example").get("password").getAsString());
        AppDriver.type(login, "txtUsername", "sam.driver@mail.example");
        AppDriver.type(login, "txtPassword", "secret99");
        AppDriver.click(login, "btnEnter");
        assertTrue(AppDriver.next(login) instanceof HomeActivity);
    }

    /**
     * A code that does not match the mailed one leaves no user record for the address.
     */
    @Test
    public void signUpWithAWrongCodeIsRefused() {
        Dialog dialog = open(AppDriver.launch(), "lblSignUp");
        type(dialog, "txtEmail", "sam.driver@mail.example");
        type(dialog, "txtName", "Sam");
        type(dialog, "txtPasswordFirstLogin", "secret99");
        type(dialog, "txtRepeatPasswordFirstLogin", "secret99");
        click(dialog, "btnSaveFirstLogin");
        idleUntil(() -> Core.view(dialog, "txtCode").getVisibility() == View.VISIBLE);
        type(dialog, "txtCode", "000000");
        click(dialog, "btnSaveFirstLogin");

        toast(string(R.string.invalid_code));
        assertNull(record("users", "username", "sam.driver@mail.example"));
    }

    /**
     * Mismatched passwords are caught before any mail is sent.
     */
    @Test
    public void signUpNeedsMatchingPasswords() {
        Dialog dialog = open(AppDriver.launch(), "lblSignUp");
        type(dialog, "txtEmail", "sam.driver@mail.example");
        type(dialog, "txtName", "Sam");
        type(dialog, "txtPasswordFirstLogin", "secret99");
        type(dialog, "txtRepeatPasswordFirstLogin", "secret98");
        click(dialog, "btnSaveFirstLogin");

        toast(string(R.string.not_equal_password));
        assertEquals("[]", StubServerRule.data("mails"));
    }

    /**
     * Item 1 is "password". The username "parent" is typed, and the code is read from that
     * account's mail address.
     */
    @Test
    public void forgotPasswordSetsTheNewPasswordWithTheMailedCode() throws Exception {
        Activity login = AppDriver.launch();
        Dialog dialog = forgot(login, 1);
        type(dialog, "txtEmail", "parent");
        click(dialog, "btnSaveFirstLogin");

        idleUntil(() -> Core.view(dialog, "txtCode").getVisibility() == View.VISIBLE);
        type(dialog, "txtCode", mailed("paula.smith@hillside.example", "Code"));
        type(dialog, "txtPasswordFirstLogin", "newpass1");
        type(dialog, "txtRepeatPasswordFirstLogin", "newpass1");
        click(dialog, "btnSaveFirstLogin");

        toast(string(R.string.password_changed));
        assertEquals(sha1("newpass1"), record("users", "username", "parent").get("password").getAsString());
    }

    /**
     * An unknown username gets a toast, and the code field stays GONE because no code was sent.
     */
    @Test
    public void forgotPasswordOfAnUnknownUsername() {
        Dialog dialog = forgot(AppDriver.launch(), 1);
        type(dialog, "txtEmail", "nobody");
        click(dialog, "btnSaveFirstLogin");

        toast(string(R.string.username_doesnt_exist));
        assertEquals(View.GONE, Core.view(dialog, "txtCode").getVisibility());
    }

    /**
     * Item 0 is "username": the mail to the given address carries the username.
     */
    @Test
    public void forgotUsernameMailsIt() {
        Dialog dialog = forgot(AppDriver.launch(), 0);
        type(dialog, "txtEmail", "paula.smith@hillside.example");
        click(dialog, "btnSaveFirstLogin");

        toast(string(R.string.username_sent));
        assertEquals("parent", mailed("paula.smith@hillside.example", "Username"));
    }

    /**
     * A first login opens the change dialog on the home screen. Saving a matching pair returns to
     * LoginActivity, stores the new hash and sets firstLogin to 0.
     */
    @Test
    public void firstLoginForcesAPasswordChangeAndReturnsToLogin() throws Exception {
        Activity home = AppDriver.logIn("newparent");
        Dialog dialog = dialog();
        type(dialog, "txtPasswordFirstLogin", "mine2027");
        type(dialog, "txtRepeatPasswordFirstLogin", "mine2027");
        click(dialog, "btnSaveFirstLogin");

        assertEquals(LoginActivity.class.getName(), Core.startedClass(home));
        assertEquals(sha1("mine2027"), record("users", "username", "newparent").get("password").getAsString());
        assertEquals(0, record("users", "username", "newparent").get("firstLogin").getAsInt());
    }

    /**
     * A mismatch keeps the dialog open and starts no activity.
     */
    @Test
    public void firstLoginPasswordsMustMatch() {
        Activity home = AppDriver.logIn("newparent");
        Dialog dialog = dialog();
        type(dialog, "txtPasswordFirstLogin", "mine2027");
        type(dialog, "txtRepeatPasswordFirstLogin", "mine2028");
        click(dialog, "btnSaveFirstLogin");

        toast(string(R.string.not_equal_password));
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /**
     * Clearing the preferences makes the next launch start the tutorial. Finishing the tutorial
     * sets tutorialComplete, so a second launch starts nothing.
     */
    @Test
    public void tutorialShowsOnTheFirstStartOnly() {
        Core.prefs().edit().clear().commit();
        Activity login = AppDriver.launch();
        Activity tutorial = AppDriver.next(login);
        assertTrue(tutorial instanceof TutorialActivity);

        ViewPager pager = AppDriver.view(tutorial, "container");
        // The pager holds four pages; index 3 is the last.
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3, false);
        // Laying out the pager and idling lets the last page's fragment build its view before its
        // button is searched.
        Core.layout(pager);
        idleUntil(() -> true);
        for (Fragment page : ((FragmentActivity) tutorial).getSupportFragmentManager().getFragments()) {
            // Pages are matched by their section_number argument, which counts from 1, so page 4
            // is the last page.
            if (page.getArguments().getInt("section_number") == 4) {
                page.requireView().findViewById(tutorial.getResources().getIdentifier("btnGo", "id", tutorial.getPackageName())).performClick();
            }
        }

        assertTrue(tutorial.isFinishing());
        assertTrue(Core.prefs().getBoolean("tutorialComplete", false));
        AppDriver.launch();
        // Checked on the first login activity: after tutorialComplete is saved, no tutorial start
        // follows.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
