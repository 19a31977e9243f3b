/*
 * Holds the custom MAPS_RECEIVE permission name as a string constant.
 */
package sk.solnodor.navigateto;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String MAPS_RECEIVE="sk.solnodor.navigateto.permission.MAPS_RECEIVE";
    }
}
