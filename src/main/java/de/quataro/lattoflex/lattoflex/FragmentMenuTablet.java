/*
 * Tablet menu screen that inflates a split-view layout with five menu rows and five detail
 * containers, and sends each row click or options-menu choice to one of two places. A handler
 * calls setFragmentVisible to show a container in place only when the device is in landscape and
 * onlyPort is false; otherwise it starts the matching fragment by class name through startFragment
 * from FragmentMenu. onCreateView creates the LattoConnect connection, wires the rows and hides
 * some of them. onConfigurationChanged inflates the layout again, repeats the lookups and wiring,
 * then sets the row titles. The connection, the menu row views and the title view are inherited
 * fields that both paths share, and with onlyPort left true every path starts a fragment.
 */
package de.quataro.lattoflex.lattoflex;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.quataro.lattoconnect.LattoConnect;
import de.quataro.lattoflex.lattoflex.data.Common;

import org.json.JSONArray;

public class FragmentMenuTablet extends FragmentMenu {
	private  static final String LOG_TAG="FragmentMenuTablet";
    // When true, detail fragments are always started instead of being shown in the split view
    private boolean onlyPort=true;
    
    /**
     * Detail containers of the split view, one for each menu row; setFragmentVisible shows at most
     * one of them by comparing its view id with the requested id.
     */
    private FrameLayout flMotor;
    private FrameLayout flLight;
    private FrameLayout flKlima;
	private FrameLayout flPower;
	private FrameLayout flFinder;
    /**
     * Set from the result of startFragment by the motor options item and by the motor row wired in
     * onConfigurationChanged, so a later configuration change can pause that fragment; it stays
     * null until one of those paths runs.
     */
    private FragmentControlMotor motorFragmentPortrait;


    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated with attachToRoot false, because the framework attaches the returned view to
		// container itself.
		View view = inflater.inflate(R.layout.splitview_menu, container, false);

		Log.d(getClass().getName(),"onCreateViewMenu");

        Log.d(LOG_TAG,"Create view");
        // With false the fragment adds no options menu, so the two menu handlers below only take
        // effect once this flag is set to true.
        setHasOptionsMenu(false);

        flMotor = (FrameLayout)view.findViewById(R.id.detail_container_motor);
        flLight = (FrameLayout)view.findViewById(R.id.detail_container_light);
        flKlima = (FrameLayout)view.findViewById(R.id.detail_container_klima);
        flPower = (FrameLayout)view.findViewById(R.id.detail_power_sockets);
        flFinder = (FrameLayout)view.findViewById(R.id.detail_postion_finder);

	    motorTitleTextView = (TextView) view.findViewById(R.id.motorTitleTextView);
        motorTitleTextView.setText(R.string.Motor_demo);

        // A new LattoConnect is created each time the view is created, with this fragment as its
        // third argument.
        connection=new LattoConnect(getSherlockActivity(),getSherlockActivity().getApplicationContext(),this);

        selectedBeds=connection.getPrefSelectedAliasList(this);

        // Starts empty on every view creation.
        bedInfoArray = new JSONArray();

        menuItemMotor = (ViewGroup) view.findViewById(R.id.menu_item_1);
        
        // Each row listener checks the orientation when clicked, not when wired, so a row wired in
        // portrait shows the in-place container after rotating to landscape if onlyPort is false.
        menuItemMotor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
                Log.d(LOG_TAG,"Menu item 1 clicked");
                if ((Common.isLandscape(getSherlockActivity())) && !onlyPort) {
                    setFragmentVisible(R.id.detail_container_motor);
                } else {
                    startFragment(FragmentControlMotor.class.getName());
                }
			}
		});
	    menuItemLight = (ViewGroup) view.findViewById(R.id.menu_item_2);



	    menuItemLight.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View arg0) {
                Log.d(LOG_TAG,"Menu item 2 clicked");
                if ((Common.isLandscape(getSherlockActivity())) && !onlyPort) {
                    setFragmentVisible(R.id.detail_container_light);
                } else {
                    startFragment(FragmentControlLight.class.getName());
                }
		    }
	    });
	    menuItemHeading = (ViewGroup) view.findViewById(R.id.menu_item_3);

	    menuItemHeading.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View arg0) {
                Log.d(LOG_TAG,"Menu item 3 clicked");
                if ((Common.isLandscape(getSherlockActivity())) && !onlyPort) {
                    setFragmentVisible(R.id.detail_container_klima);
                } else {
                    startFragment(FragmentControlKlima.class.getName());
                }
		    }
	    });

            menuItemPower = (ViewGroup) view.findViewById(R.id.menu_item_4);


            menuItemPower.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Log.d(LOG_TAG,"Menu item 3 clicked");
                    if ((Common.isLandscape(getSherlockActivity())) && !onlyPort) {
                        setFragmentVisible(R.id.detail_power_sockets);
                    } else {
                        startFragment(FragmentPowerSockets.class.getName());
                    }
                }
            });
            // A length of zero means there are no power-socket aliases; the power row is then
            // hidden and the finder row wired and shown. The same wiring and visibility calls
            // follow this block in every case, so the result is always the same: heading, light
            // and power rows hidden, finder and motor rows visible.
            if(connection.getPowerSocketsAliasList(this).length() <= 0 ){
                menuItemPower.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Log.d(LOG_TAG,"Menu item 3 clicked");
                        if ((Common.isLandscape(getSherlockActivity())) && !onlyPort) {
                            setFragmentVisible(R.id.detail_power_sockets);
                        } else {
                            startFragment(FragmentPowerSockets.class.getName());
                        }
                    }
                });
                if (connection.getPowerSocketsAliasList(this).length() <= 0 ){
                    menuItemPower.setVisibility(View.GONE);
                }
                menuItemPositionFinder = (ViewGroup) view.findViewById(R.id.menu_item_5);


                menuItemPositionFinder.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Log.d(LOG_TAG,"Menu item 5 clicked");
                        if ((Common.isLandscape(getSherlockActivity())) && !onlyPort) {
                            setFragmentVisible(R.id.detail_postion_finder);
                        } else {
                            startFragment(FragmentPositionFinder.class.getName());
                        }
                    }
                });
                menuItemHeading.setVisibility(View.GONE);
                menuItemLight.setVisibility(View.GONE);
                menuItemPositionFinder.setVisibility(View.VISIBLE);
                menuItemPower.setVisibility(View.GONE);
            }

            // Looked up and wired again whatever the block above did, which replaces any listener
            // set there.
            menuItemPositionFinder = (ViewGroup) view.findViewById(R.id.menu_item_5);


            menuItemPositionFinder.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Log.d(LOG_TAG,"Menu item 5 clicked");
                    if ((Common.isLandscape(getSherlockActivity())) && !onlyPort) {
                        setFragmentVisible(R.id.detail_postion_finder);
                    } else {
                        startFragment(FragmentPositionFinder.class.getName());
                    }
                }
            });
            // These run unconditionally, so the power row stays hidden even when power-socket
            // aliases exist.
            menuItemHeading.setVisibility(View.GONE);
            menuItemLight.setVisibility(View.GONE);
            menuItemPositionFinder.setVisibility(View.VISIBLE);
            menuItemPower.setVisibility(View.GONE);

	    menuItemMotor.setVisibility(View.VISIBLE);
        // In split-view mode the motor container is preselected so that the detail pane is not
        // empty at start.
        if ((Common.isLandscape(getSherlockActivity())) && !onlyPort) {
            setFragmentVisible(R.id.detail_container_motor);
        }


		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu,inflater);
		// The motor, licht and klima items are added after whatever the parent put into the menu.
		inflater.inflate(R.menu.submenu_menu, menu);

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Tells the framework whether the selection was handled; ids not matched below take the
		// parent's result.
		boolean consume = false;
		
		switch (item.getItemId()) {
		
		case (R.id.motor): {
		    Log.d(LOG_TAG,"Option Menu item 1 clicked");
            if ((Common.isLandscape(getSherlockActivity())) && !onlyPort) {
                setFragmentVisible(R.id.detail_container_motor);
            } else {
                // The result is cast and kept so onConfigurationChanged can pause it;
                // startFragment must return a FragmentControlMotor for this name, or the cast
                // throws ClassCastException.
                motorFragmentPortrait = (FragmentControlMotor) startFragment(FragmentControlMotor.class.getName());

            }
            consume = true;
			break;
		}
		
		
		case (R.id.licht): {
	        Log.d(LOG_TAG,"Option Menu item 2 clicked");
            if ((Common.isLandscape(getSherlockActivity())) && !onlyPort) {
                setFragmentVisible(R.id.detail_container_light);
		    } else {
		        startFragment(FragmentControlLight.class.getName());
            }
		    consume = true;
            break;
	    }
		
		case (R.id.klima): {
            Log.d(LOG_TAG,"Option Menu item 3 clicked");
            if ((Common.isLandscape(getSherlockActivity())) && !onlyPort) {
                setFragmentVisible(R.id.detail_container_klima);
            } else {
                startFragment(FragmentControlKlima.class.getName());
            }
            consume = true;
			break;
		}
			default:
				consume = super.onOptionsItemSelected(item);
		}
		return consume;

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		Log.d(LOG_TAG,"Orientation has changed to (start): "+newConfig.orientation);

		// The call to super comes first; the rest of this method rebuilds state that
		// the new layout discards.
		super.onConfigurationChanged(newConfig);

        // Local counter used only to number the two debug log lines, 1 and 2.
        int i = 0;
        Log.d(FragmentInfoMenuTablet.class.getName(), ""+ ++i);
		
		// The layout is inflated again inside this fragment's own view; the rest of the
		// activity's content stays. Every view field from onCreateView now points at detached
		// views. Each one is looked up again below, and its listener is attached again.
		ViewGroup root = (ViewGroup) getView();
		// Clearing root first keeps the new layout from being added next to the old views inside
		// the same container.
		root.removeAllViews();
		View.inflate(getSherlockActivity(), R.layout.splitview_menu, root);
        Log.d(LOG_TAG, ""+ ++i);
        // Only logs whether the old reference exists; it is overwritten right after.
        if (flMotor == null){
            Log.d(LOG_TAG,"flMotor is no set (null)");

        } else {
            Log.d(LOG_TAG,"flMotor is an Object");
        }
        // These lookups search the whole activity hierarchy, and they find the newly inflated
        // views because the old ones were removed from root.
        flMotor = (FrameLayout)getSherlockActivity().findViewById(R.id.detail_container_motor);
        flLight = (FrameLayout)getSherlockActivity().findViewById(R.id.detail_container_light);
        flKlima = (FrameLayout)getSherlockActivity().findViewById(R.id.detail_container_klima);
        flPower = (FrameLayout)getSherlockActivity().findViewById(R.id.detail_power_sockets);
        flFinder = (FrameLayout)getSherlockActivity().findViewById(R.id.detail_postion_finder);


		if ((Common.isLandscape(getSherlockActivity())) && !onlyPort) {
            setFragmentVisible(R.id.detail_container_motor);
        }
		
		
		// A motor fragment started earlier is paused directly; the field keeps its reference.
		if (motorFragmentPortrait != null) {
			motorFragmentPortrait.onPause();
		}

        // Unlike onCreateView, the motor row wired here stores the fragment it starts in
        // motorFragmentPortrait.
        menuItemMotor = (ViewGroup) getSherlockActivity().findViewById(R.id.menu_item_1);
        
        menuItemMotor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
                Log.d(LOG_TAG,"Menu item 1 clicked");
                if ((Common.isLandscape(getSherlockActivity())) && !onlyPort) {
                    setFragmentVisible(R.id.detail_container_motor);
                } else {
                    motorFragmentPortrait = (FragmentControlMotor) startFragment(FragmentControlMotor.class.getName());
                }
			}
		});
	    menuItemLight = (ViewGroup) getSherlockActivity().findViewById(R.id.menu_item_2);
	    menuItemLight.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View arg0) {
                Log.d(LOG_TAG,"Menu item 2 clicked");
                if ((Common.isLandscape(getSherlockActivity())) && !onlyPort) {
                    setFragmentVisible(R.id.detail_container_light);
                } else {
                    startFragment(FragmentControlLight.class.getName());
                }
		    }
	    });
	    menuItemHeading = (ViewGroup) getSherlockActivity().findViewById(R.id.menu_item_3);
	    menuItemHeading.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View arg0) {
                Log.d(LOG_TAG,"Menu item 3 clicked");
                if ((Common.isLandscape(getSherlockActivity())) && !onlyPort) {
                    setFragmentVisible(R.id.detail_container_klima);
                } else {
                    startFragment(FragmentControlKlima.class.getName());
                }
		    }
	    });

        menuItemPower = (ViewGroup) getSherlockActivity().findViewById(R.id.menu_item_4);
        menuItemPower.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Log.d(LOG_TAG,"Menu item 3 clicked");
                if ((Common.isLandscape(getSherlockActivity())) && !onlyPort) {
                    setFragmentVisible(R.id.detail_power_sockets);
                } else {
                    startFragment(FragmentPowerSockets.class.getName());
                }
            }
        });


        menuItemPositionFinder = (ViewGroup) getSherlockActivity().findViewById(R.id.menu_item_5);
        menuItemPositionFinder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if ((Common.isLandscape(getSherlockActivity())) && !onlyPort) {
                    setFragmentVisible(R.id.detail_container_klima);
                } else {
                    startFragment(FragmentPositionFinder.class.getName());
                }
            }
        });

        // Hides the power row when the alias list has length zero; the unconditional visibility
        // calls below hide it in every case.
        if (connection.getPowerSocketsAliasList(this).length() <= 0 ){
            menuItemPower.setVisibility(View.GONE);
        }


	    // Looked up again, but given no text until the connection check at the end.
	    motorTitleTextView = (TextView) getSherlockActivity().findViewById(R.id.motorTitleTextView);

        menuItemHeading.setVisibility(View.GONE);
        menuItemLight.setVisibility(View.GONE);
        menuItemPositionFinder.setVisibility(View.VISIBLE);
        menuItemPower.setVisibility(View.GONE);
	    menuItemMotor.setVisibility(View.VISIBLE);
		Log.d(LOG_TAG,"Orientation has changed to (end): "+newConfig.orientation);
		
        // Any status other than noConnection refreshes the row titles through the parent's
        // setMenuItems; with no connection the demo title is set again, since the new view shows
        // only what its layout defines.
        if (connection.status != LattoConnect.ConnectingStatus.noConnection) {
            setMenuItems();
        } else {
            motorTitleTextView.setText(R.string.Motor_demo);
        }
	}
	
	/**
	 * Hides all five containers, then shows the one whose view id equals id; an id that matches
	 * none leaves all five hidden. Example: setFragmentVisible(R.id.detail_container_light) hides
	 * motor, klima, power and finder and shows light. It needs the five container fields set,
	 * which onCreateView and onConfigurationChanged do, and it changes nothing while onlyPort is
	 * true.
	 */
	public void setFragmentVisible(int id) {
		if (!onlyPort) {
			flMotor.setVisibility(View.GONE);
			flLight.setVisibility(View.GONE);
			flKlima.setVisibility(View.GONE);
			flPower.setVisibility(View.GONE);
			flFinder.setVisibility(View.GONE);


			// The ids are compared in order and the first match wins.
			if (flMotor.getId() == id) {
				flMotor.setVisibility(View.VISIBLE);
			} else if (flLight.getId() == id) {
				flLight.setVisibility(View.VISIBLE);
			} else if (flKlima.getId() == id){
				flKlima.setVisibility(View.VISIBLE);
			} else if (flPower.getId() == id){
				flPower.setVisibility(View.VISIBLE);
			} else if (flFinder.getId() == id){
				flFinder.setVisibility(View.VISIBLE);
			}
		}
	}
}
