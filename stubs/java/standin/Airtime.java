/*
 * Part of the stand-in servers (see StandInServer): the backend's telco, top-up, airtime transfer and wallet transfer methods.
 */
package standin;

public class Airtime {

    static void register(StandInServer s) {
    }
}
