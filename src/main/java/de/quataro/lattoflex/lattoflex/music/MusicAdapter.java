/*
 * Backs a two-level expandable list in which each group is a header item and each group's children
 * are found by looking up the header's title in a map. Row views are built by the items themselves
 * through getView with one shared inflater. The adapter also tracks one child as playing by
 * flipping that item's isPlaying flag.
 */
package de.quataro.lattoflex.lattoflex.music;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.HashMap;
import java.util.List;

public class MusicAdapter extends BaseExpandableListAdapter {

    private static final String LOG_TAG = MusicAdapter.class.getName();
    /**
     * Both positions start at -1, meaning no child is marked; setIsPlayingForChild always updates
     * them together.
     */
    private int currentPlayingGroup = -1;
    private int currentPlayingChild = -1;

    public enum RowType {
        LIST_ITEM,
        HEADER_ITEM
    }

    /**
     * List order defines group positions, and each header's getTitle is the key into
     * listDataChild.
     */
    private List<MusicInterface> listDataHeader; // header titles

    private Context context;
    /**
     * Keyed by header title, so two headers with the same title would share one child list.
     */
    private HashMap<String, List<MusicInterface>> listDataChild;

    private LayoutInflater mInflater;

    public MusicAdapter(Context context, List<MusicInterface> listDataHeader,
                        HashMap<String, List<MusicInterface>> listChildData) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listChildData;

        // Obtained once here and handed to every item's getView call.
        this.mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // Resolves position to header, header to title, title to child list, then indexes it; a
        // title absent from the map makes get return null and the chained call throw.
        return this.listDataChild.get(this.listDataHeader.get(groupPosition).getTitle()).get(childPosition);
    }

    /**
     * Clears the flag on the child recorded by the last call, then sets it on the new child, so
     * calls through here leave at most one child flagged. For example, (0,2) then (1,0) unflags
     * child 2 of group 0 and flags child 0 of group 1. Children must be MusicListItem or the cast
     * throws.
     */
    public void setIsPlayingForChild(int groupPosition, int childPosition) {

        // reset the previously playing item
        if(this.currentPlayingGroup > -1) {
            ((MusicListItem) this.listDataChild.get(this.listDataHeader.get(this.currentPlayingGroup).getTitle()).get(this.currentPlayingChild)).isPlaying = false;

        }
        MusicListItem item = ((MusicListItem) this.listDataChild.get(this.listDataHeader.get(groupPosition).getTitle()).get(childPosition));
        item.isPlaying = true;

        Log.d(LOG_TAG,"Item Set:"+item);

        // Stored as indexes only, so the next call resets whatever child sits at these positions
        // then.
        this.currentPlayingChild =  childPosition;
        this.currentPlayingGroup  = groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        // Children must be MusicListItem; the flag set by setIsPlayingForChild is read when this
        // view is bound.
        MusicListItem mli = (MusicListItem) getChild(groupPosition, childPosition);
        return mli.getView(mInflater,convertView);
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        int numChilds = 0;
        // With an empty map every group reports zero children, so headers can be shown before any
        // child data exists.
        if(!this.listDataChild.isEmpty()) {
            String title = this.listDataHeader.get(groupPosition).getTitle();
            numChilds = this.listDataChild.get(title).size();
        }

        return numChilds;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        // Groups must be MusicHeaderItem for this cast to succeed.
        final MusicHeaderItem mhi = (MusicHeaderItem) getGroup(groupPosition);
        return mhi.getView(mInflater,convertView);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
