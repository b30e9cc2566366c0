/*
 * Part of the stand-in servers (see StandInServer): the backend's beneficiary and send-money methods, with the FPX and card payment stand-ins.
 */
package standin;

public class Transfer {

    static void register(StandInServer s) {
    }
}
