package com.obvaria.sbt_integration;

/**
 * The build settings that a per-school build would generate. Each one is a setting: a JVM system
 * property of the same name overrides its default (e.g. -DidSchool=53 -DisVTC=false), and a test
 * may assign it.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.obvaria.sbt_integration";
    public static final boolean DEBUG = true;

    public static int idSchool = Integer.getInteger("idSchool", 1);
    public static boolean isOneTimePassword = flag("isOneTimePassword", true);
    public static boolean isSignUp = flag("isSignUp", true);
    public static boolean isForgotUsername = flag("isForgotUsername", true);
    public static boolean isPoweredBy = flag("isPoweredBy", false);
    public static boolean haveBalance = flag("haveBalance", true);
    public static boolean isVTC = flag("isVTC", true);
    public static boolean isCalendar = flag("isCalendar", true);
    public static boolean isBookingService = flag("isBookingService", true);
    public static boolean isSocialNetworks = flag("isSocialNetworks", true);
    public static boolean isContactUsAvailable = flag("isContactUsAvailable", true);
    public static boolean isPaymentMethods = flag("isPaymentMethods", true);
    public static boolean isRouteCancellationAvailable = flag("isRouteCancellationAvailable", true);
    public static boolean isChangeRouteAvailable = flag("isChangeRouteAvailable", true);
    public static boolean isArrivingLate = flag("isArrivingLate", true);
    public static boolean isRouteAssignmentAvailable = flag("isRouteAssignmentAvailable", true);
    public static boolean haveIconTrash = flag("haveIconTrash", true);
    public static boolean cutAbsences = flag("cutAbsences", false);
    public static boolean isAlertPoint = flag("isAlertPoint", true);
    public static boolean iconChild = flag("iconChild", false);
    public static boolean isMenuSBT = flag("isMenuSBT", true);
    public static boolean isSpinnerRoutes = flag("isSpinnerRoutes", true);
    public static String urlAbout = System.getProperty("urlAbout", "");
    public static String URL_ABOUT_US = System.getProperty("URL_ABOUT_US", "");

    private static boolean flag(String name, boolean byDefault) {
        return Boolean.parseBoolean(System.getProperty(name, String.valueOf(byDefault)));
    }

    private BuildConfig() {
    }
}
