/*
 * Feeds an ExpandableListView with the drawer's group rows and, for each group, the strings stored
 * in the map under that group's position. Group rows show their GroupItem title and child rows
 * show the string. Both reuse a recycled row when one is passed in and inflate their layout
 * otherwise. Ids are positions, and every child is selectable.
 */
package drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import net.soltarel.vankitchen.R;

/**
 * The drawer's groups, each with the child names stored under its position.
 */
public class DrawerAdapter extends BaseExpandableListAdapter {

    private final LayoutInflater inflater;
    private final List<GroupItem> groups;
    /**
     * Keyed by group position; a group with no key has no children.
     */
    private final HashMap<Integer, List<String>> children;

    public DrawerAdapter(Context context, List<GroupItem> groups, HashMap<Integer, List<String>> children) {
        this.inflater = LayoutInflater.from(context);
        this.groups = groups;
        this.children = children;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<String> names = children.get(groupPosition);
        // A missing list counts as zero children instead of failing.
        return names == null ? 0 : names.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // This lookup has no null check, so it relies on being asked only for children that
        // getChildrenCount counted.
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which shift when the lists change, so they are reported as not
        // stable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        // Inflating only when no recycled row is given avoids creating a new view for every row
        // while scrolling.
        if (view == null) view = inflater.inflate(R.layout.drawer_group, parent, false);
        ((TextView) view.findViewById(R.id.drawer_group_title)).setText(groups.get(groupPosition).getTitle());
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        if (view == null) view = inflater.inflate(R.layout.drawer_item, parent, false);
        ((TextView) view.findViewById(R.id.drawer_item_title)).setText((String) getChild(groupPosition, childPosition));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
