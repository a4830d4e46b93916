/*
 * Lists app function titles taken from InternalStorage under a header row. When its view is
 * created, it shows a progress dialog and asks UpdateService to refresh the functions, passing
 * whether the device language is not German. The listener refreshes the list through setData on
 * success and closes the dialog on success or error. Tapping an entry opens that function in a
 * web-view fragment laid over the activity content and added to the back stack.
 */
package de.quataro.lattoflex.lattoflex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.quataro.lattoflex.lattoflex.data.InternalStorage;
import de.quataro.lattoflex.lattoflex.data.model.FunctionsItem;
import de.quataro.lattoflex.lattoflex.net.UpdateService;
import de.quataro.ui.CustomDialogs;
import de.quataro.ui.CustomListViewItemDataRepository;
import de.quataro.ui.DefaultListFragment;

import java.util.List;
import java.util.Locale;

public class FragmentAppFunctions extends DefaultListFragment {

	static final String  LOG_TAG = FragmentAppFunctions.class.getName();
		
	private CustomDialogs dialog;
	/**
	 * Set true when the default display language differs from German's; it is never reset to false
	 * on this instance.
	 */
	private boolean isNotGerman;
	/**
	 * Reloaded whenever the repository is built; its indexes match the list entries, and click
	 * handling relies on that.
	 */
	protected List<FunctionsItem> functionList;

	public FragmentAppFunctions() {
		super();
	}
	
	@Override
	protected CustomListViewItemDataRepository getDataRepository() {
		// Adds one entry per function title in storage order, so function i is list entry i below
		// the header.
		functionList = InternalStorage.getAppFunctionsItems();
		CustomListViewItemDataRepository repository = new CustomListViewItemDataRepository();
		for(int i = 0; i < functionList.size(); i++) {
			repository.addItem(functionList.get(i).title);
		}
		return repository;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		// Both sides are display names in the current locale. For example, an English device
		// compares "English" with "German" and sets the flag, while a German device gets "Deutsch"
		// on both sides.
		if (!(Locale.getDefault().getDisplayLanguage().toString().equals(Locale.GERMAN.getDisplayLanguage().toString()))) {
			isNotGerman = true;
		}
		
		dialog = new CustomDialogs(getSherlockActivity());
		
		// Needs the dialog created just above, because both listener callbacks close it.
		updateUserRequest();
		
		return view;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// For example, the first row under the header arrives as position 1 and opens functionList
		// entry 0.
		Log.d(FragmentInfoMenu.class.getName(), "Item clicked: " + position);
		// Position is shifted by one due to the list header
		startInfoFragment(functionList.get(position-1));
	}
	
	private void updateUserRequest()
	{
		UpdateService.UpdateServiceListener listener = new UpdateService.UpdateServiceListener() {
			@Override
			public void updateServiceFinished() {
				Log.d(LOG_TAG, "Update service finished");
				setData();
				dialog.closeProgressDialog();
			}
			@Override
			public void updateServiceFinishedWithError() {
				dialog.closeProgressDialog();
			}
		};
		
		dialog.showProgressDialog();
		
		UpdateService updateService = new UpdateService(listener);
		updateService.updateAppFunctions(isNotGerman);
	}
	
	/**
	 * Opens a text fragment from string resource ids, added over android.R.id.content and put on
	 * the back stack, so Back removes it.
	 */
	public void startInfoFragment (final int titleResId, final int contentResId) {
		FragmentInfoText fragment = (FragmentInfoText) Fragment.instantiate(getSherlockActivity(), FragmentInfoText.class.getName());
		
		fragment.setContent(titleResId, contentResId);
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(android.R.id.content, fragment);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	public void startInfoFragment (final FunctionsItem item) {
		FragmentWebView fragment = (FragmentWebView) Fragment.instantiate(getSherlockActivity(), FragmentWebView.class.getName());
		// The item reaches the fragment through a field set before commit, not through
		// setArguments.
		fragment.functionItem = item;
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(android.R.id.content, fragment);
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	protected int getMainLayout() {
		return R.layout.splitview_list;
	}

	@Override
	protected int getHeaderViewLayout() {
		return R.layout.listview_header_functions;
	}
}
