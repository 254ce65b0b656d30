/*
 * Backs an expandable list of text headers, each with its own list of text lines. The groups list
 * gives the header order, and each header string is the key into the children map for that
 * header's lines. Views are reused when Android supplies one, and only their text is reset.
 */
package com.dorneza.prioritycontacts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dorneza.prioritycontacts.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class ExpandableTextAdapter extends BaseExpandableListAdapter {
    private ArrayList<String> groups;
    private HashMap<String, List<String>> children;
    private Context context;

    public ExpandableTextAdapter(ArrayList<String> groups, HashMap<String, List<String>> children, Context context) {
        this.groups = groups;
        this.children = children;
        this.context = context;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Throws NullPointerException when a header has no entry in the map, instead of reporting
        // zero children, so every group string needs a key.
        return Objects.requireNonNull(children.get(groups.get(groupPosition))).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return Objects.requireNonNull(children.get(groups.get(groupPosition))).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, which matches hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ex_list_header, parent, false);
        }
        TextView textView = convertView.findViewById(R.id.exListHeader);
        // Only the text changes, so a recycled header view simply takes the new title.
        textView.setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ex_list_child, parent, false);
        }
        TextView textView = convertView.findViewById(R.id.exListChild);
        textView.setText((String) getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are not selectable, so tapping one fires no child click.
        return false;
    }
}
