/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package selvilio.lannelia;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "selvilio.lannelia.permission.C2D_MESSAGE";
    }

}
