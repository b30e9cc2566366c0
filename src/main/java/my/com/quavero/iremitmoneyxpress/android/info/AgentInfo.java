/*
 * Holds one payout agent record as string fields, each set to an empty string by the constructor,
 * so a freshly built Agent has no null fields.
 */
package my.com.quavero.iremitmoneyxpress.android.info;

import java.io.Serializable;

public class AgentInfo implements Serializable {

    /**
     * Agent is a non-static inner class, so each instance is tied to an enclosing AgentInfo that
     * is serialized along with it.
     */
    public class Agent implements Serializable {

        public String payout_agent_id;
        public String bank_branchid;
        public String bankid;
        public String locationid;
        public String agent;
        public String address;
        public String branch;
        public String bank_branchstate;

        public Agent() {
            payout_agent_id = "";
            bank_branchid = "";
            bankid = "";
            locationid = "";
            agent = "";
            address = "";
            branch = "";
            bank_branchstate = "";
        }
    }

}
