package de.quataro.ui;

import android.text.Html;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps items in insertion order and converts them into the map form that CustomListFragment
 * binds.
 */
public class CustomListViewItemDataRepository {
	
	private ArrayList<CustomListViewItemData> itemList;
    
	public CustomListViewItemDataRepository(){
    	
		itemList = new ArrayList<CustomListViewItemData>();
	}
	
	/**
	 * Adds the item to the listview
	 * 
	 * @param label - the text of the item
	 * @param icon - the icon of the item
	 */
	public void addItem(String label, int icon){
		
		CustomListViewItemData item = new CustomListViewItemData(label, icon);
		
		itemList.add(item);
	}

	/**
	 * Adds the item to the listview
	 * 
	 * @param label - the text of the item
	 */
	public void addItem(String label){
		
		// Without an icon the value stays 0, which the binder uses to clear the background.
		CustomListViewItemData item = new CustomListViewItemData(label);
		
		itemList.add(item);
	}
	
	/**
	 * Adds the item to the listview
	 * 
	 * @param label - the text of the item
	 * @param icon - the icon of the item
	 * @param isHeader - defines if the item is a header
	 */
	public void addItem(String label, int icon, boolean isHeader){
		
		CustomListViewItemData item = new CustomListViewItemData(label, icon, isHeader);
		
		itemList.add(item);
	}
	
	/**
	 * Formats the list data to a list of HashMap<String, Object>. Thats the list
	 * datatype which can be handled by the adapter.
	 * 
	 * @return ArrayList<HashMap<String, Object>> - the formatted list
	 */
	public ArrayList<HashMap<String, Object>> getFormatedList(){
		
		ArrayList<HashMap<String, Object>> formatedList = new ArrayList<HashMap<String, Object>>();
		
		for(int i = 0; i < itemList.size(); i++){
			
			HashMap<String, Object> map = new HashMap<String, Object>();
			
			// isHeader is not copied into the map, so it has no effect on the list.
			map.put("icon", itemList.get(i).getIcon());
			// Labels are parsed as HTML. Markup such as <b> is shown as formatting, so a literal <
			// or & must be escaped.
			map.put("label", Html.fromHtml(itemList.get(i).getLabel()));
			
			formatedList.add(map);
		}
		
		return formatedList;
	}
	
	/**
	 * Class to represent a list item with label, icon and header flag
	 */
	private class CustomListViewItemData {
		
		private String label;
		private int icon;
		private boolean isHeader;
		
		public CustomListViewItemData(String label, int icon){
			this.label = label;
			this.icon = icon;
		}
		
		public CustomListViewItemData(String label){
			this.label = label;
		}
		
		public CustomListViewItemData(String label, int icon, boolean isHeader){
			this.label = label;
			this.icon = icon;
			this.isHeader = isHeader;
		}
		
		public String getLabel(){
			return label;
		}
		
		public int getIcon(){
			return icon;
		}
		
		public boolean getIsHeader(){
			return isHeader;
		}
	}
}
