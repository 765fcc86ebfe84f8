package sdk;

import action.ActionCountdownTimer;

/**
 * The state of one client action of a message: what was asked, whether it is still running,
 * its result status and text, when it started and its countdown.
 */
public class ClientActionState {

    public String messageId;
    public String imageId;
    public String name;
    public String label;
    public String actionName;
    public boolean inProgress;
    public String status;
    public String statusMessage;
    public long startTime;
    public ActionCountdownTimer timer;

    public ClientActionState(String messageId, String imageId, String name, String label, String actionName, boolean inProgress, String status, String statusMessage, long startTime, ActionCountdownTimer timer) {
        this.messageId = messageId;
        this.imageId = imageId;
        this.name = name;
        this.label = label;
        this.actionName = actionName;
        this.inProgress = inProgress;
        this.status = status;
        this.statusMessage = statusMessage;
        this.startTime = startTime;
        this.timer = timer;
    }
}
