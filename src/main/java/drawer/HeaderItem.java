package drawer;

/**
 * A group row that only shows its title.
 */
public class HeaderItem implements GroupItem {

    private final String title;

    public HeaderItem(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
