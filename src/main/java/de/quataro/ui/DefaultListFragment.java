/*
 * Points the list fragment at the app's default item, header and footer layouts, and has rows find
 * their text and image by the label and icon ids. Subclasses only add their main layout and data.
 */
package de.quataro.ui;

import de.quataro.lattoflex.lattoflex.R;

/**
 * A CustomListFragment with the app's default row, header and footer layouts. Subclasses supply
 * getMainLayout() and their data, and may replace the header or row layout.
 */
public abstract class DefaultListFragment extends CustomListFragment {

	@Override
	protected int getListViewItemLayout() {
		return R.layout.listview_item_default;
	}

	@Override
	protected int getHeaderViewLayout() {
		return R.layout.listview_header_default;
	}

	@Override
	protected int getFooterViewLayout() {
		return R.layout.listview_footer_default;
	}

	@Override
	protected int getListViewItemLabel() {
		return R.id.label;
	}

	@Override
	protected int getListViewItemIcon() {
		return R.id.icon;
	}
}
