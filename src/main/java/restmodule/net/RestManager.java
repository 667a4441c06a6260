/*
 * Hands out one lazily built instance of each of the five REST service classes, and lets
 * resetRestService drop them all so that the next getter call builds a fresh one. Each getter and
 * the reset are static synchronized on the class. A getter running alongside a reset therefore
 * either returns the old instance or builds a new one, and never sees a half-set field.
 */
package restmodule.net;

import restmodule.net.rest.RestPublic;
import restmodule.net.rest.RestStream;
import restmodule.net.rest.RestTicket;
import restmodule.net.rest.RestUser;
import restmodule.net.rest.RestVOIP;

/**
 * The shared REST services, made on first use and made again after resetRestService (when the
 * endpoint or the credentials changed).
 */
public class RestManager {

    private static RestTicket ticket;
    private static RestPublic restPublic;
    private static RestVOIP restVOIP;
    private static RestUser restUser;
    private static RestStream restStream;

    public static synchronized RestTicket getTicket() {
        if (ticket == null) {
            ticket = new RestTicket();
        }
        return ticket;
    }

    public static synchronized RestPublic getPublic() {
        if (restPublic == null) {
            restPublic = new RestPublic();
        }
        return restPublic;
    }

    public static synchronized RestVOIP getRestVOIP() {
        if (restVOIP == null) {
            restVOIP = new RestVOIP();
        }
        return restVOIP;
    }

    public static synchronized RestUser getUser() {
        if (restUser == null) {
            restUser = new RestUser();
        }
        return restUser;
    }

    public static synchronized RestStream getStream() {
        if (restStream == null) {
            restStream = new RestStream();
        }
        return restStream;
    }

    /**
     * Instances already returned stay alive in their callers; only getter calls made after this
     * one get the new services.
     */
    public static synchronized void resetRestService() {
        ticket = null;
        restPublic = null;
        restVOIP = null;
        restUser = null;
        restStream = null;
    }
}
