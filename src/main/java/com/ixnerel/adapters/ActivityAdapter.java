/*
 * Binds a list of scheduled triggers to card rows, looking up each trigger's activity in the Store
 * and drawing its time, location, type icon, colour, completion state and speech button. The
 * constructor works out whether the shown date is today, then pre-computes which row indexes get a
 * "before/now/later" header and which get a morning/afternoon/evening/night header. getView reads
 * those indexes for every row, so they hold only while the trigger list keeps the order it had
 * when the adapter was built. Each row also gets a touch handler: a short tap opens the trigger
 * through TriggerRouter, and a long horizontal drag fades the card out. When the fade ends, the
 * trigger is removed from the shared list and the fragment is asked to hide it and refresh.
 */
package com.ixnerel.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.speech.tts.TextToSpeech;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnerel.BitmapCacher;
import com.ixnerel.R;
import com.ixnerel.database.Store;
import com.ixnerel.database.models.Activity;
import com.ixnerel.database.models.Event;
import com.ixnerel.database.models.Location;
import com.ixnerel.database.models.Timer;
import com.ixnerel.database.models.Trigger;
import com.ixnerel.fragments.ActivityListFragment;
import com.ixnerel.ui.Image;
import com.ixnerel.ui.QuarterTimeIndicator;
import com.ixnerel.ui.StaticClock;
import com.ixnerel.utils.TriggerRouter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAdapter extends BaseAdapter {

	/**
	 * Static, so every adapter instance shares the context passed to the most recently built one;
	 * the touch, click and animation code all read it from here.
	 */
	private static Context context;
	/**
	 * The caller's list is used as is, not copied, and a swipe-out removes entries from it, so the
	 * caller sees those removals.
	 */
	private ArrayList<Trigger> triggers;
	private final ArrayList<Timer> timers;
	private BitmapCacher cache;
	private final boolean analog;
	private final boolean digital;
	private final boolean highlight;
	private final boolean today;
	private ActivityListFragment main;
	private Date date;
	private Store store;
	private TextToSpeech mTts;
	private final boolean show_time_remaining;
	private final boolean show_quarters_remaining;
	private final boolean timetimer;

	/**
	 * First row index of each time-relative group; -1 means no row starts that group. The
	 * constructor fills these only when the date is today and header positions are enabled.
	 */
	private int position_before = -1;
	private int position_now = -1;
	private int position_future = -1;

	/**
	 * First row index of each part of the day; -1 when no trigger falls in that part or day-part
	 * headers are disabled.
	 */
	private int position_morning = -1;
	private int position_afternoon = -1;
	private int position_evening = -1;
	private int position_night = -1;

	private final boolean show_activity_icons;
	private final boolean increased_image_size;

	public ActivityAdapter(ActivityListFragment fragment, Context c,
			BitmapCacher cache, ArrayList<Trigger> triggers,
			ArrayList<Timer> timers, Date date, TextToSpeech tts,
			boolean highlight, boolean show_time_remaining, boolean analog,
			boolean digital, boolean timetimer,
			boolean show_quarters_remaining, boolean show_header_position,
			boolean show_part_of_day_positions,
			boolean show_activity_icons, boolean increased_image_size) {
		ActivityAdapter.context = c;
		store = new Store(c);
		this.cache = cache;
		this.triggers = triggers;
		this.timers = timers;
		main = fragment;
		this.date = date;
		this.mTts = tts;
		this.analog = analog;
		this.digital = digital;
		this.highlight = highlight;
		// Must run after date is assigned, because is_today reads that field.
		this.today = is_today();
		this.show_time_remaining = show_time_remaining;
		this.show_quarters_remaining = show_quarters_remaining;
		this.show_activity_icons = show_activity_icons;
		this.increased_image_size = increased_image_size;
		this.timetimer = timetimer;
		if (this.today && show_header_position)
			determine_header_positions();

		if (show_part_of_day_positions)
			determine_day_part_positions();

	}

	/**
	 * A null date counts as today. Otherwise day, month and year are compared in the device's
	 * local time zone, so the time of day is ignored.
	 */
	private boolean is_today() {
		Date today = new Date();
		if (date == null)
			return true;

		if ((today.getDate() == date.getDate())
				&& (today.getMonth() == date.getMonth())
				&& (today.getYear() == date.getYear()))
			return true;

		return false;
	}

	/**
	 * Records the first index whose start falls in each part of the day: before 12:00 is morning,
	 * from 12:00 to before 18:00 is afternoon, from 18:00 to before 23:00 is evening, and from
	 * 23:00 on is night. "First" means list order, so the triggers are expected to be sorted by
	 * start time.
	 */
	private void determine_day_part_positions() {
		// The three boundaries are set on the current calendar day, so start times are measured
		// against today's 12:00, 18:00 and 23:00.
		Calendar midday = Calendar.getInstance();
		midday.set(Calendar.HOUR_OF_DAY, 12);
		midday.set(Calendar.MINUTE, 0);
		midday.set(Calendar.SECOND, 0);
		midday.set(Calendar.MILLISECOND, 0);

		Calendar evening_start = Calendar.getInstance();
		evening_start.set(Calendar.HOUR_OF_DAY, 18);
		evening_start.set(Calendar.MINUTE, 0);
		evening_start.set(Calendar.SECOND, 0);
		evening_start.set(Calendar.MILLISECOND, 0);

		Calendar night_start = Calendar.getInstance();
		night_start.set(Calendar.HOUR_OF_DAY, 23);
		night_start.set(Calendar.MINUTE, 0);
		night_start.set(Calendar.SECOND, 0);
		night_start.set(Calendar.MILLISECOND, 0);

		int position = 0;

		// Triggers with no start time are skipped but still counted, so the stored positions stay
		// aligned with getView's indexes. Example: starts at 09:00, none, 13:30 and 19:00 give
		// morning 0, afternoon 2, evening 3 and night -1.
		for (Trigger trigger : triggers) {
			if (trigger.get_start_time() != null) {
				if (trigger.get_start_time().before(midday.getTime())) {
					if (position_morning == -1) {
						position_morning = position;
					}
				}
				if (trigger.get_start_time().before(evening_start.getTime())
						&& !trigger.get_start_time().before(midday.getTime())) {
					if (position_afternoon == -1) {
						position_afternoon = position;
					}
				}

				if (!trigger.get_start_time().before(evening_start.getTime())
						&& trigger.get_start_time()
								.before(night_start.getTime())) {
					if (position_evening == -1) {
						position_evening = position;
					}
				}

				if (!trigger.get_start_time().before(night_start.getTime())) {
					if (position_night == -1) {
						position_night = position;
					}
				}
			}
			position++;
		}
	}

	/**
	 * Finds the first running, first past and first upcoming trigger, measured against the current
	 * instant. A trigger that started earlier and has no end is counted both as running and as
	 * past. A start exactly equal to now counts as neither past nor future.
	 */
	private void determine_header_positions() {

		// Check if we have an active one
		Date now = new Date();

		position_now = -1;
		position_before = -1;
		position_future = -1;

		int position = 0;

		for (Trigger t : triggers) {
			if (t.get_start_time() != null) {
				Date end_time = t.get_end_time();
				if ((t.get_start_time().before(now) && ((end_time == null) || (end_time
						.after(now))))) {
					// Completed triggers can still open the "before" group, but they can never be
					// the running one.
					if ((position_now == -1) && (t.marked_completed == false)) {
						position_now = position;
					}
				}
				if (t.get_start_time().before(now)
						&& ((end_time == null) || end_time.before(now))) {
					if (position_before == -1) {
						position_before = position;
					}
				}
				if (t.get_start_time().after(now)) {
					if (position_future == -1) {
						position_future = position;
					}
				}
			}
			position++;
		}
	}

	public int getCount() {
		return triggers.size();
	}

	public Object getItem(int position) {
		return position;
	}

	/**
	 * Gives the fragment the index of the running row so it can focus it; the result is -1 when
	 * nothing is running or headers were not computed.
	 */
	public int getNowFocus() {
		return position_now;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		final Trigger trigger = triggers.get(position);
		final Activity activity = store.get_activity(trigger.activity_id);

		Date now = new Date();
		// Worked out again for each row instead of using the cached field, so time hints stay
		// correct if the day changes while the adapter is alive.
		boolean is_today = is_today();

		if (convertView == null) {

			LayoutInflater li = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int layout = R.layout.activity_item;
			// The larger-image layout is chosen once per inflation. Recycled views keep whichever
			// layout they were created with.
			if (increased_image_size)
				layout = R.layout.activity_item_increased_image_size;

			convertView = li.inflate(layout, null);

		}

		// A trigger whose activity is gone gets an empty row; a recycled row is shown again.
		convertView.setVisibility(activity != null ? View.VISIBLE : View.GONE);
		if (activity != null) {
			// The touch handler moves this inner card, not the whole row, so the header part of
			// the row stays in place while the card is dragged.
			final View card_view = convertView.findViewById(R.id.card_view);
			// tap opens the trigger, horizontal swipe hides it
			convertView.setOnTouchListener(new View.OnTouchListener() {

				// Each row has its own listener instance, so this drag state belongs to one row.
				// Deltas are measured in raw screen coordinates from the ACTION_DOWN point.
				float originalX = 0;
				float originalY = card_view.getY();
				float startMoveX = 0;
				float startMoveY = 0;
				boolean scrollLocked = false;
				boolean canSwipeOut = false;

				@Override
				public boolean onTouch(View p, MotionEvent m) {
					float currentX = m.getRawX();
					float currentY = m.getRawY();
					float deltaX = currentX - startMoveX;
					float deltaY = currentY - startMoveY;

					switch (m.getAction() & MotionEvent.ACTION_MASK) {
					case (MotionEvent.ACTION_DOWN): {
						originalY = card_view.getY();
						startMoveX = currentX;
						startMoveY = currentY;
						deltaX = 0;
						// Asked once per gesture, so a trigger the fragment refuses to hide can be
						// tapped but never dragged.
						canSwipeOut = main.can_be_hidden(trigger);
						break;
					}
					case (MotionEvent.ACTION_UP): {
						// Movement under 20 px on both axes counts as a tap. For example, a 12 px
						// horizontal and 5 px vertical drift still opens the trigger.
						if (Math.abs(deltaX) < 20 && Math.abs(deltaY) < 20) {
							TriggerRouter router = new TriggerRouter(context,
									date);
							router.open_trigger(trigger);

						} else {
							card_view.getParent()
									.requestDisallowInterceptTouchEvent(false);
							scrollLocked = false;

						}
						// Zeroing the delta makes the swipe block below snap the card back to
						// translation 0 and full alpha on release.
						deltaX = 0;
						break;
					}
					case (MotionEvent.ACTION_CANCEL): {
						// A cancelled gesture restores position and opacity and returns early, so
						// no swipe logic runs.
						card_view.setX(originalX);
						card_view.setY(originalY);
						card_view.setTranslationX(0);
						card_view.setAlpha(1);

						return true;
					}
					}
					// This block runs after every ACTION_DOWN, MOVE and UP, so the card follows
					// the finger live.
					if (canSwipeOut) {
						card_view.setTranslationX(deltaX);
						// Past a 30 px dead zone, the card moves half the finger distance and
						// fades in proportion to the full distance. With a 400 px card and a 120
						// px drag, it shifts 60 px at alpha 0.7.
						if (Math.abs(deltaX) > 30) {
							float alpha = 1 - Math.abs(deltaX)
									/ card_view.getWidth();
							card_view.setAlpha(alpha);
							card_view.setTranslationX(deltaX / 2);
						} else {
							card_view.setTranslationX(0);
							card_view.setAlpha(1);
						}

						// Once the drag passes 30 px, the parent list stops stealing events, so
						// vertical scrolling does not interrupt a horizontal swipe. The lock lasts
						// until a non-tap ACTION_UP clears it.
						if (Math.abs(deltaX) > 30) {
							scrollLocked = true;
						}

						// Drag distance as a percentage of card width. With a 400 px card, passing
						// 240 px (60%) starts the fade-out.
						float diff_percentage = (Math.abs(deltaX) / card_view
								.getWidth()) * 100;
						if (diff_percentage > 60) {
							Animation hideAnimation = AnimationUtils
									.loadAnimation(
											ActivityAdapter.context,
											R.anim.fade_out);
							hideAnimation
									.setAnimationListener(new Animation.AnimationListener() {

										public void onAnimationStart(
												Animation animation) {

										}

										public void onAnimationRepeat(
												Animation animation) {

										}

										public void onAnimationEnd(
												Animation animation) {
											main.mark_hidden(trigger);
											// Removes by the position captured when this row was
											// bound, then notifies so the list re-binds the
											// remaining rows.
											triggers.remove(position);
											notifyDataSetChanged();
											main.delayed_refresh();

										}
									});
							card_view.startAnimation(hideAnimation);
						}
						if (scrollLocked) {
							card_view.getParent()
									.requestDisallowInterceptTouchEvent(true);
							return true;
						}
						card_view.getParent()
								.requestDisallowInterceptTouchEvent(false);
						return true;
					}
					card_view.getParent()
							.requestDisallowInterceptTouchEvent(false);
					return true;

				}
			});
			Image picto = (Image) convertView.findViewById(R.id.rowPicto);
			TextView description = (TextView) convertView
					.findViewById(R.id.rowDescription);
			ImageView activity_icon = (ImageView) convertView
					.findViewById(R.id.activityIcon);
			TextView time_indication = (TextView) convertView
					.findViewById(R.id.timeIndication);
			TextView time_hint = (TextView) convertView
					.findViewById(R.id.timeHint);
			TextView location_field = (TextView) convertView
					.findViewById(R.id.location);
			ImageView location_pin = (ImageView) convertView
					.findViewById(R.id.locationIndication);
			ImageView tts_button = (ImageView) convertView.findViewById(R.id.tts);
			StaticClock analog = (StaticClock) convertView
					.findViewById(R.id.analogClock);
			ImageView activity_color = (ImageView) convertView
					.findViewById(R.id.color);

			LinearLayout card_line = (LinearLayout) convertView
					.findViewById(R.id.card_view_bg);

			// this stuff below is for the day part / header section
			TextView item_header_label = (TextView) convertView
					.findViewById(R.id.activity_moment_header);

			TextView day_part_label = (TextView) convertView
					.findViewById(R.id.activity_day_part_label);

			ImageView day_part_header_image = (ImageView) convertView
					.findViewById(R.id.activity_day_part_image);

			ImageView item_header_label_picture = (ImageView) convertView
					.findViewById(R.id.activity_moment_header_image);
			LinearLayout item_header = (LinearLayout) convertView
					.findViewById(R.id.activity_item_header);

			LinearLayout day_part_header = (LinearLayout) convertView
					.findViewById(R.id.activity_day_part_header);

			QuarterTimeIndicator quarterTimer = (QuarterTimeIndicator) convertView
					.findViewById(R.id.quarterTimer);

			// Every header part is hidden first, because a recycled row may still show headers
			// from its previous position.
			day_part_header.setVisibility(View.GONE);
			item_header.setVisibility(View.GONE);
			day_part_header.setVisibility(View.GONE);
			quarterTimer.setVisibility(View.GONE);

			
			// show morning header
			if (position == position_morning) {
				day_part_header.setVisibility(View.VISIBLE);
				item_header.setVisibility(View.VISIBLE);
				day_part_label.setText(context
						.getText(R.string.activity_day_part_morning));
				day_part_header_image.setImageResource(R.drawable.morning);
			}

			// show afternoon header
			if (position == position_afternoon) {
				day_part_label.setText(context
						.getText(R.string.activity_day_part_afternoon));
				day_part_header_image.setImageResource(R.drawable.afternoon);
				item_header.setVisibility(View.VISIBLE);
				day_part_header.setVisibility(View.VISIBLE);
			}

			// show evening header
			if (position == position_evening) {
				day_part_label.setText(context
						.getText(R.string.activity_day_part_evenening));
				day_part_header_image.setImageResource(R.drawable.evening);
				item_header.setVisibility(View.VISIBLE);
				day_part_header.setVisibility(View.VISIBLE);
			}

			if (position == position_night) {
				day_part_label.setText(context
						.getText(R.string.activity_day_part_night));
				day_part_header_image.setImageResource(R.drawable.night);
				item_header.setVisibility(View.VISIBLE);
				day_part_header.setVisibility(View.VISIBLE);
			}

			item_header_label.setVisibility(View.GONE);
			item_header_label_picture.setVisibility(View.GONE);

			// The else-if chain lets only one moment label show per row, with future taking
			// precedence over now, and now over before. When one open-ended running trigger is
			// both position_now and position_before, it is labelled "now".
			if (position == position_future) {
				item_header_label.setText(context
						.getText(R.string.activity_moment_future));
				item_header_label.setVisibility(View.VISIBLE);
				item_header_label_picture.setImageResource(R.drawable.after);
				item_header_label_picture.setVisibility(View.VISIBLE);
				item_header.setVisibility(View.VISIBLE);
			} else if (position == position_now) {
				item_header_label.setText(context
						.getText(R.string.activity_moment_now));
				item_header_label.setVisibility(View.VISIBLE);
				item_header_label_picture.setImageResource(R.drawable.now);
				item_header_label_picture.setVisibility(View.VISIBLE);
				item_header.setVisibility(View.VISIBLE);
			} else if (position == position_before) {
				item_header_label.setText(context
						.getText(R.string.activity_moment_before));
				item_header_label.setVisibility(View.VISIBLE);
				item_header_label_picture.setImageResource(R.drawable.before);
				item_header_label_picture.setVisibility(View.VISIBLE);
				item_header.setVisibility(View.VISIBLE);
			}

			// Time views start hidden and are shown below only when the relevant option and data
			// exist.
			time_indication.setVisibility(View.GONE);
			picto.setVisibility(View.GONE);
			time_hint.setVisibility(View.GONE);
			analog.setVisibility(View.GONE);

			DateUtils dateUtils = new DateUtils();

			// Start and end are "hours:minutes" strings applied to today's calendar. A string
			// without a colon or with non-numeric parts makes these parses throw, which stops the
			// row from binding.
			if (trigger.start_time != null) {
				String split_start_time[] = trigger.start_time.split(":");
				Calendar time = Calendar.getInstance();
				time.set(Calendar.HOUR_OF_DAY,
						Integer.parseInt(split_start_time[0]));
				time.set(Calendar.MINUTE, Integer.parseInt(split_start_time[1]));
				time.set(Calendar.SECOND, 0);
				analog.setTime(time.getTime());
				// By default the clock face just shows the start time, drawn as inactive.
				analog.setActive(false);

				if (digital) {
					time_indication.setText(dateUtils.formatDateTime(context,
							time.getTimeInMillis(), dateUtils.FORMAT_SHOW_TIME));

					time_indication.setVisibility(View.VISIBLE);
				}
				if (this.analog) {
					analog.setVisibility(View.VISIBLE);
				}
				if (trigger.end_time != null) {

					String split_end_time[] = trigger.end_time.split(":");
					Calendar time_end = Calendar.getInstance();
					time_end.set(Calendar.HOUR_OF_DAY,
							Integer.parseInt(split_end_time[0]));
					time_end.set(Calendar.MINUTE,
							Integer.parseInt(split_end_time[1]));
					time_end.set(Calendar.SECOND, 0);

					// The quarter indicator is shown only for today's triggers that have both a
					// start and an end.
					if (this.show_quarters_remaining && is_today) {
						quarterTimer.setVisibility(View.VISIBLE);
						quarterTimer.setTime(trigger.get_start_time(),
								trigger.get_end_time());
					}

					// This condition reduces to timer mode being on for today. Strictly between
					// start and end, the clock then shows the current time running towards the end
					// time, and it is made visible even when analog clocks are off.
					if ((this.analog == true || this.timetimer)
							&& this.timetimer && is_today) {
						if (now.after(time.getTime())
								&& now.before(time_end.getTime())) {
							analog.setTime(now);
							analog.setActive(true);
							analog.setVisibility(View.VISIBLE);
							analog.setEndTime(time_end.getTime());
						}
					}

					if (digital) {
						// Appends the end to the start already written above, giving a range such
						// as "09:00 - 10:30". This happens only when digital times are enabled.
						time_indication.setText(time_indication.getText()
								+ " - "
								+ dateUtils.formatDateTime(context,
										time_end.getTimeInMillis(),
										dateUtils.FORMAT_SHOW_TIME));
						time_indication.setVisibility(View.VISIBLE);

					}
					
					if (is_today) {
						// The "ends" hint is shown only while the end is still ahead; a later
						// "starts" hint below overwrites it.
						if (time_end.getTime().after(now)
								&& this.show_time_remaining) {
							time_hint.setVisibility(View.VISIBLE);
							time_hint.setText(context.getResources().getText(
									R.string.ends)
									+ " "
									+ dateUtils
											.getRelativeTimeSpanString(
													time_end
															.getTimeInMillis())
											.toString().toLowerCase());
						}					
					}
				}

				// Only start times still ahead get a "starts" hint, and that hint replaces any
				// "ends" text. A trigger that has begun keeps its "ends" hint.
				if (time.getTime().after(now) && is_today
						&& this.show_time_remaining) {
					time_hint.setVisibility(View.VISIBLE);

					String text = dateUtils
							.getRelativeTimeSpanString(
									time.getTimeInMillis()).toString();
					// Starts less than 60000 ms ahead use the fixed "within a minute" wording
					// instead of the relative span. For example, a start 30 s from now reads
					// "starts" plus that string, in lower case.
					if (time.getTimeInMillis()-now.getTime() < 60000) text = context.getResources().getString(R.string.within_a_minute);
										
					time_hint.setText(context.getResources()
							.getText(R.string.starts) + " "
							+ text.toLowerCase());
				}
			}

			// A location of 0 means none, as does a nonzero id that has no stored location.
			if (trigger.location != 0l) {
				Location location = store.get_location_by_id(trigger.location);
				if (location != null) {
					location_field.setText(location.description);
					location_field.setVisibility(View.VISIBLE);
					location_pin.setVisibility(View.VISIBLE);
				} else {
					location_field.setVisibility(View.GONE);
					location_pin.setVisibility(View.GONE);
				}
			} else {
				location_field.setVisibility(View.GONE);
				location_pin.setVisibility(View.GONE);
			}

			// Hidden by default. It is shown only when the activity has a type and icons are
			// enabled.
			activity_icon.setVisibility(View.GONE);

			if (activity.type != null && this.show_activity_icons) {
				// The reminder icon is the fallback for any type not matched below. It also stays
				// in place for a completed checklist or task whose status is not success, skipped
				// or failed.
				activity_icon.setImageResource(R.drawable.icon_reminder);

				if (activity.type.compareTo("reminder") == 0) {
					activity_icon.setImageResource(R.drawable.icon_reminder);
				}

				if ((activity.type.compareTo("checklist") == 0)
						|| (activity.type.compareTo("flipbook") == 0)) {
					if (trigger.marked_completed) {
						// A completed item with no status is treated as a success.
						if ((trigger.completed_status == null)
								|| (trigger.completed_status.compareTo("success") == 0)) {
							activity_icon
									.setImageResource(R.drawable.icon_checklist_completed);

						}
						if (trigger.completed_status != null) {

							if (trigger.completed_status
									.compareTo("skipped") == 0) {
								activity_icon
										.setImageResource(R.drawable.icon_task_completed_skipped);
							}
							if (trigger.completed_status.compareTo("failed") == 0) {
								activity_icon
										.setImageResource(R.drawable.icon_task_completed_failed);
							}

						}
					} else {
						activity_icon.setImageResource(R.drawable.icon_checklist);
					}
				}
				if (activity.type.compareTo("task") == 0) {
					if (trigger.marked_completed) {
						if ((trigger.completed_status == null)
								|| (trigger.completed_status.compareTo("success") == 0)) {
							activity_icon
									.setImageResource(R.drawable.icon_task_completed);
						}
						if (trigger.completed_status != null) {

							if (trigger.completed_status
									.compareTo("skipped") == 0) {
								activity_icon
										.setImageResource(R.drawable.icon_task_completed_skipped);
							}
							if (trigger.completed_status.compareTo("failed") == 0) {
								activity_icon
										.setImageResource(R.drawable.icon_task_completed_failed);
							}

						}
					} else {
						activity_icon.setImageResource(R.drawable.icon_task);
					}
				}
				if (activity.type.compareTo("link") == 0) {
					activity_icon.setImageResource(R.drawable.icon_link);
				}
				if (activity.type.compareTo("choice") == 0) {
					activity_icon.setImageResource(R.drawable.icon_choice);
				}
				if (activity.type.compareTo("call") == 0) {
					activity_icon.setImageResource(R.drawable.icon_call);
				}
				if (activity.type.compareTo("video") == 0) {
					activity_icon.setImageResource(R.drawable.video);
				}
				if (activity.type.compareTo("request") == 0) {
					activity_icon.setImageResource(R.drawable.icon_question);
				}
				if (activity.type.compareTo("action") == 0) {
					activity_icon.setImageResource(R.drawable.icon_assistant);
				}
				// A running timer is found by matching this trigger's id against the timers list
				// passed in at construction; any match switches to the running icon.
				if (activity.type.compareTo("timer") == 0) {
					boolean found = false;
					for (Timer timer : timers) {
						if (timer.trigger_id == trigger.id) {
							found = true;
						}
					}
					if (found) {
						activity_icon
								.setImageResource(R.drawable.icon_timer_running);
					} else {
						activity_icon.setImageResource(R.drawable.icon_timer);
					}
				}

				activity_icon.setVisibility(View.VISIBLE);
			}

			// An activity without a description shows the generic "activity" string.
			if (activity.description != null) {
				description.setText(activity.description);
			} else {
				description.setText(context.getString(R.string.activity));
			}

			// Pictures load through the shared cache, sized to the view's current dimensions.
			if (activity.image != null
					&& activity.image.compareTo("") != 0) {
				picto.setImageBitmap(cache.getImage(activity.image,
						picto.getWidth(), picto.getHeight()));
				picto.setVisibility(View.VISIBLE);
			}

			if (activity.color != null && activity.color.compareTo("") != 0) {

				// The activity's colour is a colour resource name looked up at runtime. If the
				// name is unknown, the lookup fails and the catch below hides the swatch while
				// keeping its space.
				int resID = context.getResources().getIdentifier(activity.color,
						"color", context.getPackageName());

				try {
					int color = context.getResources().getColor(resID);
					activity_color.setBackgroundColor(color);
					activity_color.setVisibility(View.VISIBLE);
				} catch (Resources.NotFoundException e) {
					activity_color.setVisibility(View.INVISIBLE);
				}

			}else{
				activity_color.setVisibility(View.INVISIBLE);
			}

			// The strike-through flag is cleared first so a recycled row from a completed trigger
			// does not carry it onto an open one.
			description.setPaintFlags(description.getPaintFlags()
					& ~Paint.STRIKE_THRU_TEXT_FLAG);

			if (trigger.marked_completed) {
				description.setPaintFlags(description.getPaintFlags()
						| Paint.STRIKE_THRU_TEXT_FLAG);
			}

			// The background is reset on every bind, so highlight colours do not stay on recycled
			// rows.
			card_line.setBackgroundColor(context.getResources().getColor(
					R.color.card_background));

			// Highlights an uncompleted trigger that has started and either has no end or has not
			// ended yet, the same rule used for the "now" header.
			if (is_today && highlight) {
				if (is_today) {
					if (trigger.marked_completed == false) {
						Date start = trigger.get_start_time();
						Date end = trigger.get_end_time();
						if (start != null) {
							if (start.before(now)) {
								if (end == null) {
									card_line.setBackgroundColor(context
											.getResources().getColor(
													R.color.highlight_activity));
								} else if (end.after(now)) {
									card_line.setBackgroundColor(context
											.getResources().getColor(
													R.color.highlight_activity));
								}
							}
						}
					}
				}
			}

			// For choice activities, a recorded choice event for the shown date (or today)
			// replaces the picture and appends the chosen option's description. The choice is
			// matched through part_id in the activity's "choices" settings.
			if (activity.type != null && activity.type.compareTo("choice") == 0) {
				for (Event e : store.get_events(date != null ? date : now, trigger)) {
					Log.d("Event", "event " + e.type);
					if (e.type.compareTo("choice") == 0) {
						try {
							JSONArray choices = activity.settings
									.getJSONArray("choices");
							for (int count = 0; count < choices.length(); count++) {

								JSONObject choice = choices.getJSONObject(count);
								if (choice.getLong("part_id") == e.part_id) {
									// An empty image name keeps the activity's own picture, but
									// the description is still updated.
									if (choice.getString("image").compareTo("") != 0) {
										picto.setImageBitmap(cache.getImage(
												choice.getString("image"),
												picto.getWidth(),
												picto.getHeight()));
										picto.setVisibility(View.VISIBLE);
									}

									description.setText(activity.description
											+ ": "
											+ choice.getString("description"));
								}
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				}
			}

			
			convertView.setClickable(true);
			// The row itself also opens the trigger when clicked, using the same router as the tap
			// in the touch handler.
			convertView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					TriggerRouter router = new TriggerRouter(context, date);
					router.open_trigger(trigger);

				}

			});
			
			// Without a speech engine, the speak button is removed from the row.
			if (mTts != null){
			tts_button.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// A press while speech is playing is ignored, so repeated taps do not queue
					// the same text several times.
					if (mTts.isSpeaking()) return;
	                
					mTts.speak(activity.description,
							TextToSpeech.QUEUE_ADD, null);				
				}
			});
			}else{
			tts_button.setVisibility(View.GONE);
			}
		}

		return convertView;
	}
}
