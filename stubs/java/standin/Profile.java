/*
 * Part of the stand-in servers (see StandInServer): the backend's profile, password, security answer and transaction PIN methods.
 */
package standin;

public class Profile {

    static void register(StandInServer s) {
    }
}
