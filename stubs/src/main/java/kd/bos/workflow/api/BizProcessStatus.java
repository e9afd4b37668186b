/*
 * Stand-in of where a bill stands in its workflow: the current node and its participants.
 */
package kd.bos.workflow.api;

public class BizProcessStatus {

    private final String currentNodeName;
    private final String participantName;

    public BizProcessStatus(String currentNodeName, String participantName) {
        this.currentNodeName = currentNodeName;
        this.participantName = participantName;
    }

    public String getCurrentNodeName() {
        return currentNodeName;
    }

    public String getParticipantName() {
        return participantName;
    }
}
