package sdk;

/**
 * A department as given to the host app: id, name and whether it is online.
 */
public class DepartmentItem {

    private final String id;
    private final String name;
    private final boolean available;

    public DepartmentItem(String id, String name, boolean available) {
        this.id = id;
        this.name = name;
        this.available = available;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isAvailable() {
        return available;
    }
}
