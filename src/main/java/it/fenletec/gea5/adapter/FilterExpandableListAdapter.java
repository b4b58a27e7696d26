/*
 * Adapter for an ExpandableListView whose groups are end-date strings and whose children are
 * looked up in the map by the group string itself. Ids are plain positions and are not stable.
 * Rows are recycled from convertView, with only their title text reset.
 */
package it.fenletec.gea5.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import it.fenletec.gea5.R;

/** End dates (groups) and their time bands (children) of the date-time filter. */
public class FilterExpandableListAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final List<String> groups;
    /**
     * Keyed by the group text, so two equal strings in groups share one list of children.
     */
    private final Map<String, List<String>> children;

    public FilterExpandableListAdapter(Context context, List<String> groups, Map<String, List<String>> children) {
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group with no entry in the map shows as having no children instead of failing.
        List<String> list = children.get(groups.get(groupPosition));
        return list == null ? 0 : list.size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return children.get(groups.get(groupPosition)).get(childPosition);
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
        // False matches the position-based ids above, which change whenever the lists change.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.group_item, parent, false);
        ((TextView) view.findViewById(R.id.item_title_group)).setText(getGroup(groupPosition));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.group_child_item, parent, false);
        ((TextView) view.findViewById(R.id.item_title_child)).setText(getChild(groupPosition, childPosition));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children accept taps, so a child click listener set on the list receives them.
        return true;
    }
}
