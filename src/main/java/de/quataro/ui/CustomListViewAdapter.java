/*
 * SimpleAdapter that binds each row normally, then sets a background resource by position on the
 * child tagged itemBackgroundView. One resource is for the first row, one for a sole row, one for
 * the last and one for the rest.
 */
package de.quataro.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class CustomListViewAdapter extends SimpleAdapter {

	private int firstItemBackground, lastItemBackground, defaultItemBackground;
	
	private int onlyOneItemBackground;
	
	public CustomListViewAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			int onlyOneItemBackground, int firstItemBackground, int defaultItemBackground, int lastItemBackground, String[] from, int[] to) {
		 
		super(context, data, resource, from, to);
		
		this.defaultItemBackground = defaultItemBackground;
		
		this.firstItemBackground = firstItemBackground;
		
		this.lastItemBackground = lastItemBackground;
		
		this.onlyOneItemBackground = onlyOneItemBackground;
	}
	
	/**
	 * Takes effect on rows bound after the call; rows already shown keep their background until
	 * they are rebound.
	 */
	public void setOnlyOneItemBackground(int onlyOneItemBackground){
		
		this.onlyOneItemBackground = onlyOneItemBackground;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        // Rows whose layout has no view with this tag are returned unchanged.
        View itemBackgroundView = v.findViewWithTag("itemBackgroundView"); 
        
        if(itemBackgroundView != null) {
        	// The single-row background is only checked when firstItemBackground is non-zero. Like
        	// the others, it is unset at 0 (or -1), and a single row then gets the first-item one.
        	if(position == 0 && firstItemBackground != 0){
        		if(getCount() == 1 && onlyOneItemBackground > 0){
        			itemBackgroundView.setBackgroundResource(onlyOneItemBackground);
        		}
        		else {
        			itemBackgroundView.setBackgroundResource(firstItemBackground);
        		}
        	}
        	else if(position == getCount() - 1 && lastItemBackground != 0){
        		itemBackgroundView.setBackgroundResource(lastItemBackground);
        	}
        	else if(defaultItemBackground != 0){
        		itemBackgroundView.setBackgroundResource(defaultItemBackground);
        	}
        }
        
        return v;
    }
}
