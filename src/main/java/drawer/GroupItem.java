package drawer;

/**
 * A group row of the drawer's list.
 */
public interface GroupItem {
    String getTitle();
}
