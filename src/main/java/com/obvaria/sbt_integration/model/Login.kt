/*
 * Holds one user's account record: identity, permission and token, schools, modules, per-module
 * notification flags, QR string and credit, all in one Serializable object.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

/**
 * isIndependentParent checks isNotEmpty before reading schools[0], so an empty list gives false
 * instead of throwing; only the first school counts, e.g. permission "user" with
 * schools[0].isParentOnly 1 gives true.
 */
class Login (
        val language: String,
        val idUserapp: Int,
        val school_name: String,
        val schools: ArrayList<School>,
        val idPermission: Int,
        val permission: String,
        val token: String,
        val firstLogin: Int,
        var img: String,
        var name: String,
        var surname1: String,
        var surname2: String,
        var modules: ArrayList<Module>,
        var oneStopNotifications: Int,
        var destinationNotifications: Int,
        var routeStartNotifications: Int,
        var childStateChangeNotification: Int,
        var moduleNewsTrakcerNotifications: Int,
        var moduleNotesTrackerNotifications: Int,
        var moduleAttendanceTrackerNotifications: Int,
        var moduleBusTrackerNotifications: Int,
        var qr: String,
        var notificationModules: ArrayList<NotificationSetting>,
        var credit: Double
) : Serializable {
    // A parent ("user") of a parent-only school, who books the bus without the school's child list.
    fun isIndependentParent(): Boolean = permission == "user" && schools.isNotEmpty() && schools[0].isParentOnly == 1
}
