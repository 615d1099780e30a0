/*
 * Exposes the package's C2D_MESSAGE permission name as a constant under Manifest.permission.
 */
package com.mellatix.chanrio;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.mellatix.chanrio.permission.C2D_MESSAGE";
    }
}
