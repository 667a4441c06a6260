package restmodule;

/**
 * Thrown when the data belongs to another user or tenant than the signed-in one.
 */
public class EUserFromOtherTenant extends Exception {

    public EUserFromOtherTenant() {
        super();
    }
}
