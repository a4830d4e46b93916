/*
 * Shows a manual menu with five tappable rows, each of which opens another screen in place of the
 * activity's content. The first three rows ask Common.isTablet which variant to open, a tablet one
 * or a phone one, and the other two always open the same screen. All rows go through
 * startFragment, which creates the target by class name, swaps it into android.R.id.content and
 * adds the swap to the back stack so Back returns here. The music screen is handled apart: the
 * first request creates it and stores it in musicFragment, and later requests reuse that instance
 * instead of creating a new one.
 */
package de.quataro.lattoflex.lattoflex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.quataro.lattoflex.lattoflex.data.Common;
import de.quataro.ui.CustomFragment;

import java.util.Locale;

public class FragmentManual extends CustomFragment {

    private final static String LOG_TAG = FragmentManual.class.getName();
    public ViewGroup menuItemFunctions, menuItemInstruction, menuItemTips, menuItemMusic;
    /**
     * Null until the music row is first used; after that it holds the instance that every later
     * music request passes to the transaction.
     */
    public FragmentMusic musicFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.splitview_manual, container, false);
        menuItemFunctions = (ViewGroup) view.findViewById(R.id.menu_item_1);
        menuItemFunctions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d(FragmentMenu.class.getName(), "Menu item 1 clicked");
                // The same row opens a different class on tablets than on phones, so both variants
                // must stay registered under these names.
                if (Common.isTablet(getSherlockActivity())) {
                    startFragment(FragmentAppFunctionsTablet.class.getName());
                } else {
                    startFragment(FragmentAppFunctions.class.getName());
                }
            }
        });

        menuItemInstruction = (ViewGroup) view.findViewById(R.id.menu_item_2);
        menuItemInstruction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d(FragmentMenu.class.getName(), "Menu item 2 clicked");
                if (Common.isTablet(getSherlockActivity())) {
                    startFragment(FragmentInfoMenuTablet.class.getName());
                } else {
                    startFragment(FragmentInfoMenu.class.getName());
                }
            }
        });

        menuItemTips = (ViewGroup) view.findViewById(R.id.menu_item_3);
        menuItemTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d(FragmentMenu.class.getName(), "Menu item 3 clicked");
                if (Common.isTablet(getSherlockActivity())) {
                    startFragment(FragmentSleepTipsTablet.class.getName());
                } else {
                    startFragment(FragmentSleepTips.class.getName());
                }
            }
        });

        menuItemMusic = (ViewGroup) view.findViewById(R.id.menu_item_4);
        menuItemMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d(FragmentMenu.class.getName(), "Menu item 4 clicked");
                startFragment(FragmentMusic.class.getName());
            }
        });

        ViewGroup menuItemImprint = (ViewGroup) view.findViewById(R.id.menu_item_5);
        menuItemImprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d(FragmentImprint.class.getName(), "Menu item 5 clicked");
                startFragment(FragmentImprint.class.getName());
            }
        });

        Locale locale = Locale.getDefault();
        if (locale.getDisplayLanguage().toString()
                .equals(Locale.GERMAN.getDisplayLanguage().toString())) {
        } else {
        }

        return view;
    }

    @Override
    public Fragment startFragment(String className) {
        Fragment fragment;

        if (className.equals(FragmentMusic.class.getName())) {
            // reuse the music fragment so playback state survives navigation
            if (musicFragment == null) {
                Log.d(LOG_TAG, "Music NEU");
                // Fragment.instantiate builds the fragment through its public no-argument
                // constructor, so each class named here needs one.
                fragment = Fragment.instantiate(getSherlockActivity(), className);
                musicFragment = (FragmentMusic) fragment;
            } else {
                Log.d(LOG_TAG, "Music ALT");
                fragment = musicFragment;
            }

        } else {
            fragment = Fragment.instantiate(getSherlockActivity(), className);
        }

        // Uses the hosting activity's support fragment manager, so this must only be called while
        // the fragment is attached to an activity.
        FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager()
                .beginTransaction();

        // Replacing in android.R.id.content swaps out whatever fills the activity's root content
        // view, including this menu itself.
        ft.replace(android.R.id.content, fragment);
        // Putting the replace on the back stack lets Back undo it and bring the previous screen
        // back.
        ft.addToBackStack("");
        // commit only schedules the transaction, so the returned fragment may not be attached yet
        // when the caller gets it.
        ft.commit();

        return fragment;
    }
}
