/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package ro.peldetor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ro.peldetor.permission.C2D_MESSAGE";
    }
}
