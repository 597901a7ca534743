package com.obvaria.sbt_integration.booking;

import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.BuildConfig;
import com.obvaria.sbt_integration.StubServerRule;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;

/**
 * What every booking test shares: the stand-in server, a fresh install, and the school and payment
 * setting put back afterwards.
 */
public abstract class BookingCase {
    @Rule
    public StubServerRule server = new StubServerRule();
    private final int idSchool = BuildConfig.idSchool;
    private final boolean paymentMethods = BuildConfig.isPaymentMethods;

    @Before
    public void freshInstall() {
        AppDriver.freshInstall();
    }

    @After
    public void restoreSettings() {
        BuildConfig.idSchool = idSchool;
        BuildConfig.isPaymentMethods = paymentMethods;
    }
}
