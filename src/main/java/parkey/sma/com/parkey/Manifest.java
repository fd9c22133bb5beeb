/*
 * Holds the app's declared C2D_MESSAGE permission name as a constant.
 */
package parkey.sma.com.parkey;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="parkey.sma.com.parkey.permission.C2D_MESSAGE";
    }
}
