/*
 * Holds the app's custom C2D permission name as a string constant.
 */
package kz.zenlezo.foodexpressmanager;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "kz.zenlezo.femanager.permission.C2D_MESSAGE";
    }
}
