package com.obvaria.sbt_integration.booking;

import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.BuildConfig;
import com.obvaria.sbt_integration.StubServerRule;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;

/**
 * What every booking test shares: the stand-in server, a fresh install, and the school and payment
 * setting put back afterwards. Spinners select as on a device (the listener runs on layout, with
 * the selected view), because the screens select in onCreate and their listeners take a non-null view.
 */
public abstract class BookingCase {
    @Rule
    public StubServerRule server = new StubServerRule();
    private final int idSchool = BuildConfig.idSchool;
    private final boolean paymentMethods = BuildConfig.isPaymentMethods;

    @Before
    public void freshInstall() {
        AppDriver.freshInstall();
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void restoreSettings() {
        BuildConfig.idSchool = idSchool;
        BuildConfig.isPaymentMethods = paymentMethods;
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }
}
