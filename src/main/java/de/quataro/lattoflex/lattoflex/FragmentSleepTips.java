/*
 * Shows the sleep tips kept in InternalStorage as a list, with short-bodied tips in bold as
 * headers, and opens a tip in a web view when it is clicked. When the view is created, the
 * fragment shows a progress dialog and starts an UpdateService refresh. On success it rebuilds the
 * list through setData and closes the dialog, and on error it only closes the dialog. Opening a
 * tip pushes a FragmentWebView over the activity content and puts it on the back stack.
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
import de.quataro.lattoflex.lattoflex.data.model.SleepTipItem;
import de.quataro.lattoflex.lattoflex.net.UpdateService;
import de.quataro.ui.CustomDialogs;
import de.quataro.ui.CustomListViewItemDataRepository;
import de.quataro.ui.DefaultListFragment;

import java.util.List;

public class FragmentSleepTips extends DefaultListFragment {

    static final String LOG_TAG = FragmentAppFunctions.class.getName();

    /**
     * The list is reloaded on every getDataRepository, so click positions index the same list the
     * rows were built from. The field is protected because the tablet subclass reads it.
     */
    protected List<SleepTipItem> tipsList;
    private CustomDialogs         dialog;

    @Override
    protected CustomListViewItemDataRepository getDataRepository() {

        tipsList = InternalStorage.getTipsItems();

        CustomListViewItemDataRepository repository
                = new CustomListViewItemDataRepository();

        // A tip whose body has ten characters or fewer becomes a bold title, so an empty body
        // gives "<b>Title</b>". isHeader stays false for every row, and the same ten-character
        // limit decides clicks below.
        for (int i = 0; i < tipsList.size(); i++) {

            boolean isHeader = false;
            String title     = tipsList.get(i).title;

            // Bold header items, that have no content
            if (tipsList.get(i).bodytext.length() <= 10) {
                title = "<b>" + title + "</b>";
            }

            repository.addItem( title, -1, isHeader);
        }

        return repository;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The dialog must exist before updateUserRequest, which shows it at once and closes it
        // from either listener callback.
        dialog = new CustomDialogs(getSherlockActivity());
        updateUserRequest();

        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.d(FragmentInfoMenu.class.getName(), "Item clicked: " + position);

        // Position 1 is the first tip. Rows with a body of ten characters or fewer open nothing.
        SleepTipItem item = tipsList.get(position - 1);

        if (item.bodytext.length() > 10) {
            startInfoFragment(item);
        }
    }

    private void updateUserRequest() {
        UpdateService.UpdateServiceListener listener = new UpdateService.UpdateServiceListener() {
            @Override
            public void updateServiceFinished() {
                // Data has been updated, re-init info about the data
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
        updateService.updateSleepTips();

    }

    /**
     * Pushes a FragmentInfoText built from title and text resource ids over android.R.id.content,
     * with a back-stack entry so Back returns to the list.
     */
    public void startInfoFragment(int titleResource, int textResource) {
        FragmentInfoText frag = (FragmentInfoText) Fragment.instantiate(getSherlockActivity(), FragmentInfoText.class.getName());

        // Create content
        frag.setContent(titleResource, textResource);
        // Process added fragment
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(android.R.id.content, frag);
        // Add fragment to back stack
        ft.addToBackStack(null);
        // Finally show fragment
        ft.commit();
    }

    public void startInfoFragment(SleepTipItem item) {
        FragmentWebView frag = (FragmentWebView) Fragment.instantiate(getSherlockActivity(), FragmentWebView.class.getName());

        // Create content
        frag.tipsItem = item;
        Log.d(LOG_TAG, "Item: " + item.bodytext);
        // Process added fragment
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(android.R.id.content, frag);
        // Add fragment to back stack
        ft.addToBackStack(null);
        // Finally show fragment
        ft.commit();
    }

    @Override
    protected int getMainLayout() {
        return R.layout.splitview_list;
    }

}
