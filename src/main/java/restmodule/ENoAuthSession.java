package restmodule;

/**
 * Thrown when no session is stored (the user is not signed in).
 */
public class ENoAuthSession extends Exception {

    public ENoAuthSession() {
        super();
    }
}
