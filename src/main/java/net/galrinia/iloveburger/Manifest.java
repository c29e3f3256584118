package net.galrinia.iloveburger;

public final class Manifest {
    /**
     * The permission name must keep the package prefix net.galrinia.iloveburger.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="net.galrinia.iloveburger.permission.C2D_MESSAGE";
    }
}
