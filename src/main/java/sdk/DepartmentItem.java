package sdk;

import models.ChatOption;

/**
 * A department as given to the host app: id, name and whether it is online (the getters of ChatOption).
 */
public class DepartmentItem extends ChatOption {

    public DepartmentItem(String id, String name, boolean available) {
        super(id, name, available);
    }
}
