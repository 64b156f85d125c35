/*
 * Holds the app's C2D_MESSAGE permission name as a string constant for code to reference.
 */
package com.zennorel.aweclock;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zennorel.aweclock.permission.C2D_MESSAGE";
    }
}
