/*
 * Robolectric tests of ConstsKt helpers against the stub server. One test checks that logOut
 * clears the session preferences and posts the device token. The other checks that the API client
 * from buildApiClient sends the token once one is stored.
 */
package com.obvaria.sbt_integration.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import org.robolectric.RuntimeEnvironment;
import com.obvaria.sbt_integration.StubServerRule;
import com.obvaria.sbt_integration.model.Login;
import java.util.Locale;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class ConstsTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the preferences file the app's session values are read from in these tests.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE);

    @Test
    public void logOutClearsTheSessionAndPostsTheDeviceToken() {
        prefs.edit().putString("token", "abc").putString("auto", "auto").putString("token_device", "device-1").commit();

        ConstsKt.logOut(context);

        // logOut sets these keys to empty strings rather than removing them; a removed key would
        // give the null default here.
        assertEquals("", prefs.getString("token", null));
        assertEquals("", prefs.getString("auto", null));
        StubServerRule.idleUntil(() -> StubServerRule.data("logouts").contains("\"device-1\""));
    }

    @Test
    public void clientSendsTheStoredTokenOnceThereIsOne() throws Exception {
        Api api = ConstsKt.buildApiClient(context);
        // Without a stored token, isAlive is refused with 401.
        assertEquals(401, api.postIsAlive().execute().code());

        // The login call takes the lower-case SHA-1 hex of the password, not the password itself.
        String password = LibVisualKt.hashString("SHA-1", "pass1234").toLowerCase(Locale.ROOT);
        Login login = api.postLogin("parent", password, "device-1", "android", 1).execute().body();
        // The same client is used after this, so it must read the stored token at request time,
        // not when it was built.
        LibVisualKt.putStringPref("token", login.getToken(), context);

        Response<Login> alive = api.postIsAlive().execute();
        assertTrue(alive.isSuccessful());
        assertEquals(login.getIdUserapp(), alive.body().getIdUserapp());
    }
}
