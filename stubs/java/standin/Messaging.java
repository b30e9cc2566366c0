/*
 * Part of the stand-in servers (see StandInServer): the messaging service (TbsMsgrWs): device registration and the device's outbox.
 */
package standin;

public class Messaging {

    static void register(StandInServer s) {
    }
}
