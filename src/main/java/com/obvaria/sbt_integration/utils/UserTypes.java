package com.obvaria.sbt_integration.utils;

/**
 * The user roles: each one's type is the permission that the server gives the user at login.
 */
public enum UserTypes {
    USER("user"),
    TEACHER("teacher"),
    CORPORATE("corporate"),
    CORPORATE_PASSENGER("corporate_passenger"),
    UNIVERSITY("uni_passenger"),
    STUDENT("student"),
    ADMIN("admin"),
    SCHOOLRUN("schoolrun"),
    BUS_VIEWER("bus_viewer");

    private final String type;

    UserTypes(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
