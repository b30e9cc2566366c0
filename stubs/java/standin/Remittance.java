/*
 * Part of the stand-in servers (see StandInServer): the backend's KYC, catalogue, exchange rate and transaction history methods.
 */
package standin;

public class Remittance {

    static void register(StandInServer s) {
    }
}
