/*
 * Abstract list fragment whose subclasses supply the layouts, the row layout and the icon and
 * label view ids. onCreateView inflates the main layout, adds header and footer rows that cannot
 * be selected, then fills the list through setData. setData reads the repository's items as maps
 * keyed icon and label. It hands them to a CustomListViewAdapter that gives first, last, single
 * and middle rows their own backgrounds.
 */
package de.quataro.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class CustomListFragment extends SherlockListFragment {

	protected CustomDialogs dialogs;
	
	/**
	 * Adds header and footer view to the listview. Initiates the adapter with an data object
	 * - create an new instance of CustomListViewItemDataRepository - to manage the listview-data
	 * 
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View listViewContainer = inflater.inflate(getMainLayout(), container, false);
		// The main layout must hold a ListView with id android.R.id.list; otherwise listView is
		// null and the next calls throw.
		ListView listView = (ListView) listViewContainer.findViewById(android.R.id.list);
		
		ViewGroup headerView = (ViewGroup) inflater.inflate(getHeaderViewLayout(), null, false);
		// Passing false keeps the header out of clicks, but it still counts as position 0 in
		// onListItemClick, so the first data row is position 1.
		listView.addHeaderView(headerView, null, false);
		
		ViewGroup footerView = (ViewGroup) inflater.inflate(getFooterViewLayout(), null, false);
		listView.addFooterView(footerView, null, false);
		
		listView.setCacheColorHint(Color.TRANSPARENT);
		
		// On a fresh fragment, setData runs before dialogs is assigned, so an override of setData
		// must not use dialogs.
		setData();
		
		dialogs = new CustomDialogs(getSherlockActivity());
		
		return listViewContainer;
	}
	
	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		Log.d(CustomListFragment.class.getName(), "Item clicked: " + id);
	}
	
	public void startFragment(Context context, String name) {
		
		Fragment fragment = Fragment.instantiate(context, name);
	
		FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
			// Unlike CustomFragment.startFragment, this adds rather than replaces, so the current
			// fragment stays beneath the new one until Back pops it.
			ft.add(android.R.id.content, fragment);
			ft.addToBackStack(null);
		ft.commit();
	}
	
	
	/**
	 * Sets the content to the listview. Could be overwriten to set content to the
	 * listview from another source.
	 * 
	 */
	protected void setData() {
        String[] from = new String[] {"icon", "label"};
        // Keys and ids pair by index: icon binds to the getListViewItemIcon view, label to the
        // getListViewItemLabel view.
        int[] to = new int[] {getListViewItemIcon(),getListViewItemLabel()};
        
        //get the formatted list from the dataRepository
        ArrayList<HashMap<String, Object>> list = getDataRepository().getFormatedList();
        
        CustomListViewAdapter adapter = new CustomListViewAdapter(getSherlockActivity().getBaseContext(),list,
        		getListViewItemLayout(),
        		getListViewFirstLastItemBackground(),
        		getListViewFirstItemBackground(),
        		getListViewDefaultItemBackground(),
        		getListViewLastItemBackground(),
        		from, to);
    	
    	setListAdapter(adapter);
    	
    	// Spanned labels keep the styling from Html.fromHtml, and other text goes through
    	// String.valueOf. Any view that is not a TextView is cast to ImageView, and its background
    	// is set from the int icon; an item added without an icon has 0, which clears the
    	// background.
    	adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data, String textRepresentation) {
			    if(data instanceof Spanned && view instanceof TextView) {
			        TextView tv = (TextView)view;
			        tv.setText( (Spanned)data );
			        return true;
				} else if(view instanceof TextView) {
			        TextView tv = (TextView)view;
			        tv.setText( String.valueOf(data) );
			        return true;
			    } else {
			    	ImageView iv = (ImageView)view;
				    iv.setBackgroundResource( Integer.parseInt( String.valueOf(data) ) ); return true;
				}
			}
		});
	}
	
	abstract  protected int getMainLayout();
	
	abstract  protected int getListViewItemLayout();
	
	protected int getListViewFirstLastItemBackground(){
		return 0;
	}
	
	protected int getHeaderViewLayout(){
		return 0;
	}
	
	protected int getFooterViewLayout(){
		return 0;
	}
	
	protected int getListViewDefaultItemBackground(){
		return 0;
	}
	
	protected int getListViewFirstItemBackground(){
		return 0;
	}
	
	/**
	 * @return the id of the listview_item background
	 */
	protected int getListViewLastItemBackground() {
		return 0;
	}
	
	abstract protected int getListViewItemIcon();
	
	abstract protected int getListViewItemLabel();
	
	/**
	 * The default repository is empty, so without an override the list shows only its header and
	 * footer.
	 */
	protected CustomListViewItemDataRepository getDataRepository(){
		return new CustomListViewItemDataRepository();
	}
}
