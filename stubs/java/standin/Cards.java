/*
 * Part of the stand-in servers (see StandInServer): the backend's pay mode, Finexus card and MPay methods.
 */
package standin;

public class Cards {

    static void register(StandInServer s) {
    }
}
