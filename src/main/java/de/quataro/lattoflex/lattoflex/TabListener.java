/*
 * Binds one action bar tab to one fragment in the activity's content view, found again by its tag
 * when the activity is rebuilt. Selection and unselection work inside the transaction the action
 * bar hands in; only the back stack pop runs on the fragment manager directly.
 */
package de.quataro.lattoflex.lattoflex;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Shows the tab's fragment in the activity content: added under the tag on the first selection,
 * attached and detached after. Leaving a tab first ends the pages opened inside it, which replace
 * the content on the back stack.
 */
public class TabListener<T extends Fragment> implements ActionBar.TabListener {

	private final SherlockFragmentActivity activity;
	private final String tag;
	private final Class<T> fragmentClass;
	private Fragment fragment;

	public TabListener(SherlockFragmentActivity activity, String tag, Class<T> fragmentClass) {
		this.activity = activity;
		this.tag = tag;
		this.fragmentClass = fragmentClass;
		// A fragment kept from an earlier instance of the activity is reused.
		fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		if (fragment == null) {
			// Made on first selection and kept here, so later selections only attach the same
			// instance.
			fragment = Fragment.instantiate(activity, fragmentClass.getName());
			ft.add(android.R.id.content, fragment, tag);
		} else {
			ft.attach(fragment);
		}
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so no page opened inside
		// this tab stays over the next tab.
		activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		if (fragment != null) {
			ft.detach(fragment);
		}
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
	}
}
