/*
 * Declares the app's cloud-to-device message permission name as a string constant.
 */
package com.telralor.taunton;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE="com.telralor.taunton.permission.C2D_MESSAGE";
    }
}
