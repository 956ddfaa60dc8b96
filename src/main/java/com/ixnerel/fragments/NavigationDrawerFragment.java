/*
 * Builds the navigation drawer list from the person stored under the "person" preference and from
 * the Store, and reports taps to the host activity through NavigationDrawerCallbacks as an action
 * id plus the item's extra id. onAttach requires the host to implement that interface. The host
 * must also call setUp with the drawer container id and the DrawerLayout before the toggle,
 * isDrawerOpen or the options menu can work. refresh rebuilds the items each time the drawer
 * opens. Rows shift by one depending on whether a person row exists, and selectItem resolves this
 * by reading the current items list.
 */
package com.ixnerel.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixnerel.BitmapCacher;
import com.ixnerel.R;
import com.ixnerel.adapters.NavigationAdapter;
import com.ixnerel.database.Store;
import com.ixnerel.database.models.Client;
import com.ixnerel.utils.DrawerItem;

import java.util.ArrayList;

public class NavigationDrawerFragment extends Fragment {
	
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Preference key written the first time this instance sees the drawer open.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;
    /**
     * Starts at 1, the Today row below the person row; onCreateView moves it to 0 without that
     * row. onSaveInstanceState saves this but nothing here reads it back.
     */
    private int mCurrentSelectedPosition = 1;
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;
    
    private BitmapCacher cache;
    
    private Store store;
    private FragmentActivity activity;
    
    // Drawer item action ids
    public final static int ACTION_TODAY = 1;
    public final static int ACTION_TOMORROW = 2;
    public final static int ACTION_WEEK_OVERVIEW = 3;
    public final static int ACTION_SELECT_ACTION = 4;
    public final static int ACTION_MESSAGE = 5;
    public final static int ACTION_SCAN = 6;
    public final static int ACTION_SELECT_REWARD = 7;
    public final static int ACTION_PERSON = 8;
    
    public NavigationDrawerFragment() {
    }
    
    /**
     * Rebuilt by every refresh; a row's position equals its index here, so selectItem maps a
     * tapped row back to its action through this list.
     */
    private ArrayList<DrawerItem> items;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Init variables
		this.activity = getActivity();
        this.store = new Store(getActivity());
        
        //Init bitmap cacher
        this.cache =  new BitmapCacher(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }
        
    public void refresh() {
    	// Add person if set
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.activity);
    	// Defaults to 0 when no person is chosen; a null client from the store means neither a
    	// person row nor a points row is added.
    	long person_id = settings.getLong("person", 0);
    	Client client = store.get_client(person_id);
    	
    	items = new ArrayList<DrawerItem>();
    	
    	final Resources resources = activity == null ? null : activity.getResources();
    	// Without an activity, items stays a new empty list and no adapter is set; onCreateView's
    	// isEmpty check handles that case.
    	if(activity == null){ return; } //No activity, bail out
    	
    	// Row order is person (optional), Today, Tomorrow, Week, Scan, points (optional),
    	// assistants. With a client holding 12 points there are 7 rows and Today is at index 1;
    	// without a client there are 5 rows and Today is at index 0.
    	if(client != null){ items.add(new DrawerItem(client.name,client.avatar,ACTION_PERSON)); }
    	items.add(new DrawerItem(resources.getString(R.string.today),R.drawable.today,ACTION_TODAY));
    	items.add(new DrawerItem(resources.getString(R.string.tommorow),R.drawable.tomorrow,ACTION_TOMORROW));
    	items.add(new DrawerItem(resources.getString(R.string.week_overview),R.drawable.calendar,ACTION_WEEK_OVERVIEW));
    	items.add(new DrawerItem(resources.getString(R.string.scan_qr),R.drawable.scan,ACTION_SCAN));
    	if(client != null){
    		// Do we have any points to use?
    		if(client.points > 0){
    			String points_label = client.points + " " + resources.getString(R.string.points);
    			items.add(new DrawerItem(points_label,R.drawable.points,ACTION_SELECT_REWARD));
    		}
    	}
    	items.add(new DrawerItem(resources.getString(R.string.assistants),R.drawable.buoy,ACTION_SELECT_ACTION));
    	
    	// Create adapter
    	this.mDrawerListView.setAdapter(new NavigationAdapter(activity,cache,items));
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflated layout's root is the ListView itself, and it is also the view returned.
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setFitsSystemWindows(true);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        
        refresh();

        // Marks the Today row, the day the host starts on: position 1 below the person row, 0
        // without it.
        if (!items.isEmpty() && items.get(0).action != ACTION_PERSON) {
            mCurrentSelectedPosition = 0;
        }
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        return mDrawerListView;
    }

    public boolean isDrawerOpen() {
        // False until setUp has supplied a DrawerLayout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Looks up the container in the activity's views, so the host's content must already be
        // set.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                mDrawerLayout,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can arrive after the fragment is detached, when getActivity
                // would return null.
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            	// Rebuilding on every open keeps the person and points rows current.
            	refresh();
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                
                if (!mUserLearnedDrawer) {
                    // Remember that the user has opened the drawer.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().supportInvalidateOptionsMenu();
            }
        };

        // Sync the toggle state once the layout has been posted.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // Makes the toggle the drawer's listener, replacing any listener set earlier.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Checks the row, closes the drawer, then reports the action of items at that position. With a
     * person row, position 0 reports ACTION_PERSON and position 1 reports ACTION_TODAY; without
     * one, position 0 reports ACTION_TODAY.
     */
    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }

        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        
        if (mCallbacks != null) {
            // items is null only if refresh never ran.
            if(items == null) { return; }
            DrawerItem item = items.get(position);
            mCallbacks.onNavigationDrawerItemSelected(item.action,item.extra);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with a message naming the interface the host must
            // implement.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that taps after detach are not reported; selectItem checks for null.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under STATE_SELECTED_POSITION; nothing here reads it back.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home tap to open or close the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * action is one of the ACTION_ constants, and extra_id is the tapped DrawerItem's extra
         * field.
         */
        void onNavigationDrawerItemSelected(int action, long extra_id);
    }
}
