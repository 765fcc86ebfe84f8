package sdk;

/** Resource ids of the SDK's menus, each the R field of the same name. */
public final class MenuRes {

    public static final int menu_search = R.menu.menu_search;
    public static final int menu_slots = R.menu.menu_slots;
}
