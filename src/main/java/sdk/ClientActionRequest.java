package sdk;

/**
 * A client action a bot card asks the host app to run: the card image it belongs to, the action's
 * name and label, and the registered client action to run.
 */
public class ClientActionRequest {

    public String imageId;
    public String name;
    public String label;
    public String actionName;

    public ClientActionRequest(String imageId, String name, String label, String actionName) {
        this.imageId = imageId;
        this.name = name;
        this.label = label;
        this.actionName = actionName;
    }
}
