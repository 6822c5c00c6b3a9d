/*
 * Holds the app's cloud-to-device messaging permission name.
 */
package com.bravatro.thanks.touch;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.bravatro.thanks.touch.permission.C2D_MESSAGE";
    }
}
