/*
 * Shows the schedule for one date as a list of stored triggers, filtered by the criteria given to
 * set() and by the default shared preferences. onCreateView creates the Store, preferences and
 * bitmap cache that refresh() reads, and onViewCreated then draws the list once. To change
 * filters, a caller calls set() and then refresh() or delayed_refresh(). Each refresh replaces the
 * list adapter, restarts a timer that redraws the rows every ten seconds on the UI thread, and
 * restores the previous scroll position. mark_hidden and can_be_hidden let other code hide a
 * trigger for the shown date by storing a "hidden" event.
 */
package com.ixnerel.fragments;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixnerel.BitmapCacher;
import com.ixnerel.R;
import com.ixnerel.adapters.ActivityAdapter;
import com.ixnerel.database.Store;
import com.ixnerel.database.collections.TimerCollection;
import com.ixnerel.database.collections.TriggerCollection;
import com.ixnerel.database.models.Action;
import com.ixnerel.database.models.Activity;
import com.ixnerel.database.models.Client;
import com.ixnerel.database.models.Event;
import com.ixnerel.database.models.Trigger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityListFragment extends Fragment {

	private Date date = new Date(); //Date to show the schedule for
	private Location location = null;
	private Action action = null;
	private SimpleDateFormat date_formatter = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Index of the first visible row, recorded when the scroll state changes; refresh scrolls back
	 * to it, and set() resets it to 0 when the date changes.
	 */
	private int last_visible_item = 0;
	/**
	 * Timer from the latest refresh; each refresh cancels it before making a new one, so only one
	 * ticks at a time, and onDestroy cancels the last one.
	 */
	private Timer update_timer = null;
	/**
	 * Set through setmTts; it is still null when refresh passes it to the adapter if setmTts was
	 * not called first.
	 */
	private TextToSpeech mTts;
	private Store store;
	private BitmapCacher cache;
	private TriggerCollection triggers;
	private View mView;
	private SharedPreferences settings;
	private Client client;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		// Store, settings and cache must exist before onViewCreated calls refresh, which reads all
		// three.
		store = new Store(getActivity());
		settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		cache = new BitmapCacher(getActivity());
		return (mView = inflater.inflate(R.layout.fragment_activities, container, false));
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		refresh();
	}
	
	/**
	 * Mark an activity as hidden.
	 */
	public void mark_hidden(Trigger trigger){
		// Records the hide as an event of type "hidden", tied to the shown date rather than today
		// and stamped with the current time.
		store.persist(new Event(-1,-1,trigger.id,date,new Date(),null,"hidden",false,null,null,0,0));
	}
	
	/**
	 * Check if an activity can be marked as hidden.
	 */
	public boolean can_be_hidden(Trigger trigger){
		Activity activity = store.get_activity(trigger.activity_id);
		// An activity missing from the store can always be hidden.
		if(activity == null){
			return true;
		}
		// For these five types, hiding is allowed only once the shown date has an event of type
		// completed, emotion or choice for this trigger; with only a "hidden" event it returns
		// false.
		if( activity.type.compareTo("task") == 0 || activity.type.compareTo("checklist") == 0 || activity.type.compareTo("emotion") == 0 || activity.type.compareTo("choice") == 0 || activity.type.compareTo("flipbook") == 0){
			// Has it been completed already?
			boolean expected = false;
			for(Event event:store.get_events(date, trigger)){ if(event.type.compareTo("completed") == 0 || event.type.compareTo("emotion") == 0|| event.type.compareTo("choice") == 0){ expected = true; } }
			return expected;
		}
		Date now = new Date();
		Date start_time = trigger.get_start_time();
		// The start time is moved onto the shown date, keeping its time of day, and hiding is
		// refused while that moment is still ahead. For example, a 14:00 trigger viewed for
		// tomorrow becomes tomorrow 14:00, which is after now, so the result is false.
		if(start_time != null){
			start_time.setDate(date.getDate());
			start_time.setMonth(date.getMonth());
			start_time.setYear(date.getYear());
			if(start_time.after(now)){ return false; }
		}	
		// Call, skype and video activities are never hideable, whatever their start time.
		if(activity.type.compareTo("call") == 0){ return false; }
		if(activity.type.compareTo("skype") == 0){ return false; }
		if(activity.type.compareTo("video") == 0){ return false; }
		return true;
	}
		
	/**
	 * Redraw the contents of the activity list using current preferences, date and filters.
	 */
	public void refresh(){		
		if(getView() == null){ return; } //View is not loaded for use.
		final LinearLayout nothingToShow = ((LinearLayout) getView().findViewById(R.id.nothingToShow));
		final TextView scheduleTip = ((TextView) getView().findViewById(R.id.schedule_tip));
		final ListView activity_list = (ListView) getView().findViewById(R.id.activityList);
		// Registered again on every refresh, replacing the previous listener; the position is
		// recorded only on scroll-state changes, not in onScroll.
		activity_list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState){
				last_visible_item = activity_list.getFirstVisiblePosition();
			}
			@Override public void onScroll(AbsListView view, int firstVisibleitem, int visibleItemsCount, int totalItemsCount){ }
		});
		
		boolean show_next_activities = settings.getBoolean("show_next_activities", true);
		boolean show_old_activities = settings.getBoolean("show_old_activities", true);
		boolean highlight_current = settings.getBoolean("highlight_current", true);
		boolean analog_clock = settings.getBoolean("analog_clock", false);
		boolean digital_clock = settings.getBoolean("digital_clock", true);
		boolean show_time_remaining = settings.getBoolean("show_time_remaining", true);
		boolean show_quarters_remaining = settings.getBoolean("show_quarters_remaining", false);
		boolean show_moment_headers = settings.getBoolean("show_moment_headers", false);
		boolean show_day_part_headers = settings.getBoolean("show_day_part_headers", true);
		boolean show_activity_icons = settings.getBoolean("show_activity_icons", true);
		boolean focus_on_now = settings.getBoolean("focus_on_now", false);
		boolean hide_when_completed = settings.getBoolean("hide_when_completed", false);
		boolean timetimer = settings.getBoolean("timetimer", true);
		boolean activity_images_large = settings.getBoolean("activity_images_large", false);
		String limit_activity_shown = settings.getString("limit_activity_shown", null);
		
		// focus_on_now forces moment headers on, overriding the stored preference.
		if(focus_on_now){ show_moment_headers = true; }

		
		// Limit the shown activities
		int limit = 0;
		// The limit applies only when the shown date is today, compared as yyyy-MM-dd strings;
		// otherwise it stays 0. For example, a preference of "5" gives 5 for today and 0 for
		// tomorrow, and an absent or empty preference also gives 0.
		if(date != null){
			if(date_formatter.format(date).compareTo(date_formatter.format(new Date())) == 0){
				if(limit_activity_shown != null && limit_activity_shown.compareTo("") != 0){ limit = Integer.parseInt(limit_activity_shown); }
			}
		}

		//Get scroll position
		int topOffset = 0;
		// The first child's offset is read before the list is hidden and its adapter replaced, so
		// the scroll position can be restored further down.
		View view = activity_list.getChildAt(0);
		if(view != null){ topOffset = view.getTop(); }
		
		nothingToShow.setVisibility(View.GONE); //Always hide first; show only when needed.
		activity_list.setVisibility(View.GONE); //Always hide first; show only when needed.
		
		triggers = store.get_triggers(date, show_next_activities, show_old_activities, location, action, limit, hide_when_completed);
		// The empty view covers both no activities at all and no matching triggers; the schedule
		// tip is hidden only when a client is known and its schedule is not remote.
		if(store.get_activity_count() == 0 || triggers.size() == 0){
			nothingToShow.setVisibility(View.VISIBLE);
			if(client != null && !client.remote_schedule){ scheduleTip.setVisibility(View.GONE); }
		}else{
			// Build timer map
			TimerCollection timers = store.get_timers(date);
			activity_list.setVisibility(View.VISIBLE);
			ActivityAdapter adapter = new ActivityAdapter(this, getActivity(), cache, triggers, timers, date, mTts, highlight_current, 
				show_time_remaining, analog_clock, digital_clock, timetimer, show_quarters_remaining, show_moment_headers, show_day_part_headers, show_activity_icons, activity_images_large);
			activity_list.setAdapter(adapter);
			adapter.notifyDataSetChanged();
						
			if(update_timer != null){ update_timer.cancel(); } //Stop the timer of a previous refresh
			update_timer = new Timer();
			RefreshActivityList update_task = new RefreshActivityList();
			update_timer.schedule(update_task, 0, 10000); //Fire timertasks every ten seconds
			
			//Show tip about swipe if completable cards exist.
			boolean completable_cards_exist = false;
			// The swipe tip appears once in total: the flag is written to preferences with
			// commit() as soon as the dialog is shown.
			for(Trigger trigger: triggers){ if(trigger.marked_completed){ completable_cards_exist = true; } }
			if(completable_cards_exist && !settings.getBoolean("shown_swipe_instruction", false)){
				AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext());
			    builder.setTitle(getView().getResources().getString(R.string.nice_work));
			    builder.setMessage(getView().getResources().getString(R.string.swipe_instruction));
			    builder.setPositiveButton("OK",null);
			    builder.show();
			    SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("shown_swipe_instruction", true);
				editor.commit();
			}
			
			//Check if we are scrolled
			if(last_visible_item != 0){ activity_list.setSelectionFromTop(last_visible_item, topOffset); }
			
			//Focus on now?
			if(focus_on_now){ int now_index = adapter.getNowFocus(); if(now_index != -1){ activity_list.setSelectionFromTop(now_index, topOffset); } }
		}
	}


	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		// Instance state is deliberately not saved.
    }
	
	/**
	 * Timer tasks run on the Timer's background thread, so the redraw is posted to the UI thread;
	 * invalidateViews redraws rows from the existing adapter without reloading triggers from the
	 * store.
	 */
	private class RefreshActivityList extends TimerTask {
		@Override
		public void run() {			
			// A detached fragment has no activity to post to, so the tick is skipped.
			if(getActivity() == null){ return; }
			getActivity().runOnUiThread(new Runnable() {
		        public void run() {
		        	if(getView() == null){ return; } //View is not loaded for use.
					final ListView activity_list = ((ListView) getView().findViewById(R.id.activityList));
					activity_list.invalidateViews();
				}
			});
		}
	}

	/**
	 * Give the activity list a reference to text to speech object
	 * @param mTts
	 */
	public void setmTts(TextToSpeech mTts) {
		this.mTts = mTts;
	}
	
	/* 
	 * Set filter criteria
	 */
	public void set(Client client, Date date,Location location, Action action){
		// The scroll position is reset only when both the old and new dates are non-null and
		// differ; nothing is redrawn until refresh is called.
		if(date != null && this.date != null){
			if( date.compareTo(this.date) != 0 ){ last_visible_item = 0; } //Scroll to top if date had changed
		}
		this.date = date;
		this.location = location;
		this.action = action;
		this.client = client;
	}
	
	/**
	 * Delayed refresh that waits one second before changing anything
	 */
	public void delayed_refresh(){
        // Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one; if the view is gone after the second, refresh returns without doing
        // anything.
        new Handler().postDelayed(new Runnable() {
            
        	@Override
            public void run() {
        		refresh();
            }
        }, 1000L);
	}
	
	@Override
    public void onDestroy() {
		if(update_timer != null){	//Without timer, we have nothing to cancel
			update_timer.cancel();
		}
		super.onDestroy();
	}
	
}
