/*
 * Lists info topics and opens a help page for the tapped one. getDataRepository supplies the entry
 * labels from string resources. onListItemClick maps positions 1 to 5 to names of HTML files read
 * from string resources and passes each name to startInfoFragment. startInfoFragment lays a
 * FragmentInfoText over the activity content and puts it on the back stack, so pressing Back
 * returns to this list.
 */
package de.quataro.lattoflex.lattoflex;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import de.quataro.ui.CustomListViewItemDataRepository;
import de.quataro.ui.DefaultListFragment;

/**
 * Anzeige der InfoData-Menüs
 */
public class FragmentInfoMenu extends DefaultListFragment {

    private static final String LOG_TAG = "FragmentInfoMenu";

    @Override
    protected CustomListViewItemDataRepository getDataRepository() {
        // List positions follow the order of these addItem calls, starting at 0.
        CustomListViewItemDataRepository data = new CustomListViewItemDataRepository();
        data.addItem(getSherlockActivity().getString(R.string.Verbinden));
        data.addItem(getSherlockActivity().getString(R.string.tab_title_menu));
        data.addItem(getSherlockActivity().getString(R.string.tab_title_memory)) ;
        data.addItem(getSherlockActivity().getString(R.string.tab_title_manual));
        data.addItem(getSherlockActivity().getString(R.string.relax_music));
        return data;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        Log.d(LOG_TAG, "Item clicked: " + position);

        // Any position not listed here opens nothing.
        if(position == 1) {
            startInfoFragment(getSherlockActivity().getString(R.string.html_file_connection));
        }else if (position == 2) {
            startInfoFragment(getSherlockActivity().getString(R.string.html_file_menu));
        }else  if (position == 3) {
            startInfoFragment(getSherlockActivity().getString(R.string.html_file_memory));
        }else  if (position == 4) {
            startInfoFragment(getSherlockActivity().getString(R.string.html_file_extras));
        }else  if (position == 5) {
            startInfoFragment(getSherlockActivity().getString(R.string.html_file_music));
        }
    }

    /**
     * Does the same as the string overload, but gives the page a title and text resource instead
     * of an HTML file.
     */
    public void startInfoFragment(int titleResource, int textResource) {

        // create the info fragment and put it on top of the content
        FragmentInfoText fragment  = (FragmentInfoText) Fragment.instantiate(getSherlockActivity(), FragmentInfoText.class.getName());

        fragment.setContent(titleResource, textResource);
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // The page is added over android.R.id.content instead of replacing this list, and the
        // back-stack entry lets Back remove it.
        ft.add(android.R.id.content, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }


    public void startInfoFragment(String data) {

        // create the info fragment and put it on top of the content
        FragmentInfoText fragment  = (FragmentInfoText) Fragment.instantiate(getSherlockActivity(), FragmentInfoText.class.getName());

        // The HTML file name is passed on, and FragmentInfoText shows that file.
        fragment.setWebViewHtmlFile(data);
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        ft.add(android.R.id.content, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Layout resource that the DefaultListFragment base class inflates for this list.
     */
    @Override
    protected int getMainLayout() {
        return R.layout.splitview_info;
    }
}
