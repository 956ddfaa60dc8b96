/*
 * Builds the settings screen in code and can guard it with a password, stored as a SHA-256 hex
 * digest in the default shared preferences under "settings_password". On creation the fragment
 * records whether the wearable companion package is installed. It then either builds the screen at
 * once, when no password is stored, or shows a prompt whose OK handler compares digests and builds
 * the screen, or else closes the host activity. The unlocked flag is the state shared by onCreate,
 * the prompt and onResume, so rebuilding on resume only happens after access has been granted.
 * Most rows are keyed checkboxes that the preference framework persists itself, while a few
 * listeners add side effects such as night mode, a notification permission request and setting or
 * clearing the password.
 */
package com.ixnerel.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.ixnerel.R;
import com.ixnerel.activities.ProgramNFCAsAction;
import com.ixnerel.activities.RequestNotificationPermission;
import com.ixnerel.activities.Welcome;
import com.ixnerel.utils.NotificationPermission;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PreferencesFragment extends PreferenceFragment {
	/**
	 * True when getPackageInfo finds the wearable companion package; buildPreferences reads it to
	 * grey out the whole watch category.
	 */
	private boolean wear_installed;
	/**
	 * Becomes true once access is granted, either because no password is stored or because the
	 * prompt accepted the typed one; while false, onResume builds nothing, so nothing is shown
	 * behind the prompt.
	 */
	private boolean unlocked = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, so reaching
			// the next line means the package is installed.
			getActivity().getPackageManager().getPackageInfo("com.google.android.wearable.app", PackageManager.GET_META_DATA);
			wear_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			wear_installed = false;
		}
		// checkPassword returns true only when no password is stored; otherwise it shows a dialog
		// and returns false, and the screen is built later from that dialog's OK handler.
		if (checkPassword()) {
			unlocked = true;
			buildPreferences();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume builds a fresh root that re-reads the stored values, so changes made while
		// away, such as after returning from the permission activity, show up; on first start this
		// runs right after onCreate has already built the screen once.
		if (unlocked) {
			buildPreferences();
		}
	}
	
	/**
	 * Creates a new PreferenceScreen from scratch and installs it at the end. Each category is
	 * added to root before its items, and the order within a category follows the addPreference
	 * calls rather than the order of declaration, so show_activity_icons, work_ahead and others
	 * land in activityTimeCat although they are declared among main-screen items.
	 */
	private void buildPreferences() {
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity()); 

		PreferenceCategory nfcCat = new PreferenceCategory(getActivity()); 
		nfcCat.setTitle(R.string.linkSettings); 
		root.addPreference(nfcCat); 

		Preference nfcPrefs = new Preference(getActivity());
		nfcPrefs.setTitle(R.string.link_action_to_nfc);
		nfcPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), ProgramNFCAsAction.class);
				startActivity(intent);
				return true;
			}
		});
		nfcCat.addPreference(nfcPrefs);
				
		final PreferenceCategory notifyCat = new PreferenceCategory(getActivity()); 
		notifyCat.setTitle(R.string.notificationSettings); 
		root.addPreference(notifyCat); 
	
		// Used for the notifications default, captured by the notifications listener, and read
		// again near the end to decide whether the clear-password row starts enabled.
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

		CheckBoxPreference notifications = new CheckBoxPreference(getActivity()); 
		notifications.setKey("notifications");
		notifications.setTitle(R.string.notifications);
		// The default is taken from the stored value itself, falling back to true when the key was
		// never written; the framework only applies a default when the key is absent.
		notifications.setDefaultValue(settings.getBoolean("notifications", true));
		notifications.setSummary(R.string.summaryNotifications);
        notifications.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Boolean value = (Boolean)newValue;
				// Turning the box on without notification permission opens the permission
				// activity; returning true still lets the framework persist the checked state
				// under this key, so the explicit write below is skipped only on that path.
				if (value) {			
					if (!NotificationPermission.hasNotificationPermissions(getActivity())) {
						// Show message about the need for another permission.
						Intent i = new Intent(getActivity(), RequestNotificationPermission.class);
						startActivity(i);					
						return true;
					}
				}
				// This explicit write and the framework's own persist after returning true both
				// target the key "notifications".
				settings.edit().putBoolean("notifications", value).apply();
				return true;
			}
        });
		notifyCat.addPreference(notifications);
			
		PreferenceCategory speechCat = new PreferenceCategory(getActivity()); 
		speechCat.setTitle(R.string.speechSettings); 
		root.addPreference(speechCat); 

		CheckBoxPreference tts = new CheckBoxPreference(getActivity()); 
		tts.setKey("tts");
		tts.setTitle(R.string.tts);
		tts.setSummary(R.string.summaryTTS);
		speechCat.addPreference(tts);	
        
		CheckBoxPreference tts_on_notification = new CheckBoxPreference(getActivity()); 
		tts_on_notification.setKey("tts_on_notification");
		tts_on_notification.setTitle(R.string.tts_on_notification);
		tts_on_notification.setSummary(R.string.tts_on_notification_summary);
		// The dependency set at the end of buildPreferences disables this row whenever
		// "notifications" is unchecked.
		tts_on_notification.setDefaultValue(false);
        speechCat.addPreference(tts_on_notification);		
        
		PreferenceCategory mainScreenCat = new PreferenceCategory(getActivity()); 
		mainScreenCat.setTitle(R.string.mainScreenSettings); 
		root.addPreference(mainScreenCat); 

		PreferenceCategory activityTimeCat = new PreferenceCategory(getActivity()); 
		activityTimeCat.setTitle(R.string.activityTimeSettings); 
		root.addPreference(activityTimeCat); 

		CheckBoxPreference show_old_activities = new CheckBoxPreference(getActivity());
		show_old_activities.setKey("show_old_activities");
		show_old_activities.setTitle(R.string.show_old_activities);
		show_old_activities.setSummary(R.string.show_old_activities_summary);
		show_old_activities.setDefaultValue(true);
		activityTimeCat.addPreference(show_old_activities);

		CheckBoxPreference show_next_activities = new CheckBoxPreference(getActivity());
		show_next_activities.setKey("show_next_activities");
		show_next_activities.setTitle(R.string.show_next_activities);
		show_next_activities.setSummary(R.string.show_next_activities_summary);
		show_next_activities.setDefaultValue(true);
		activityTimeCat.addPreference(show_next_activities);

		CheckBoxPreference show_completed_status = new CheckBoxPreference(getActivity());
		show_completed_status.setKey("show_completed_status");
		show_completed_status.setTitle(R.string.show_show_completed_status);
		show_completed_status.setSummary(R.string.show_show_completed_status_summary);
		show_completed_status.setDefaultValue(true);
		activityTimeCat.addPreference(show_completed_status);

		CheckBoxPreference dark_mode = new CheckBoxPreference(getActivity());
		dark_mode.setKey("dark_mode");
		dark_mode.setTitle(R.string.dark_mode);
		dark_mode.setSummary(R.string.dark_mode_summary);
		dark_mode.setDefaultValue(false);
		mainScreenCat.addPreference(dark_mode);
		// Switches AppCompat's default night mode immediately when the box is toggled; returning
		// true lets the framework store the new boolean under "dark_mode".
		dark_mode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Boolean value = (Boolean)newValue;
				if (value) {
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
				} else {
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
				}
				return true;
			}
		});

		CheckBoxPreference highlight_current = new CheckBoxPreference(getActivity());
		highlight_current.setKey("highlight_current");
		highlight_current.setTitle(R.string.highlight_current);
		highlight_current.setSummary(R.string.highlight_current_summary);
		highlight_current.setDefaultValue(true);
		mainScreenCat.addPreference(highlight_current);

		CheckBoxPreference digital_clock = new CheckBoxPreference(getActivity());
		digital_clock.setKey("digital_clock");
		digital_clock.setTitle(R.string.digital_clock);
		digital_clock.setSummary(R.string.digital_clock_summary);
		digital_clock.setDefaultValue(true);
		mainScreenCat.addPreference(digital_clock);

		CheckBoxPreference analog_clock = new CheckBoxPreference(getActivity());
		analog_clock.setKey("analog_clock");
		analog_clock.setTitle(R.string.analog_clock);
		analog_clock.setSummary(R.string.analog_clock_summary);
		analog_clock.setDefaultValue(false);
		mainScreenCat.addPreference(analog_clock);

		CheckBoxPreference activity_images_large = new CheckBoxPreference(getActivity());
		activity_images_large.setKey("activity_images_large");
		activity_images_large.setTitle(R.string.images_large);
		activity_images_large.setSummary(R.string.images_large_summary);
		activity_images_large.setDefaultValue(false);
		mainScreenCat.addPreference(activity_images_large);

		CheckBoxPreference timetimer = new CheckBoxPreference(getActivity());
		timetimer.setKey("timetimer");
		timetimer.setTitle(R.string.timetimer);
		timetimer.setSummary(R.string.timetimer_summary);
		timetimer.setDefaultValue(true);
		mainScreenCat.addPreference(timetimer);

		CheckBoxPreference show_activity_icons = new CheckBoxPreference(getActivity());
		show_activity_icons.setKey("show_activity_icons");
		show_activity_icons.setTitle(R.string.show_activity_icons);
		show_activity_icons.setSummary(R.string.show_activity_icons_summary);
		show_activity_icons.setDefaultValue(true);
		activityTimeCat.addPreference(show_activity_icons);

		CheckBoxPreference show_quarters_remaining = new CheckBoxPreference(getActivity());
		show_quarters_remaining.setKey("show_quarters_remaining");
		show_quarters_remaining.setTitle(R.string.show_quarters_remaining);
		show_quarters_remaining.setSummary(R.string.show_quarters_remaining_summary);
		show_quarters_remaining.setDefaultValue(false);
		mainScreenCat.addPreference(show_quarters_remaining);

		CheckBoxPreference show_time_remaining = new CheckBoxPreference(getActivity());
		show_time_remaining.setKey("show_time_remaining");
		show_time_remaining.setTitle(R.string.show_time_remaining);
		show_time_remaining.setSummary(R.string.show_time_remaining_summary);
		show_time_remaining.setDefaultValue(true);
		mainScreenCat.addPreference(show_time_remaining);

		ListPreference limit_activity_shown_list = new ListPreference(getActivity());
		limit_activity_shown_list.setTitle(R.string.limit_activity_count);
		limit_activity_shown_list.setSummary(R.string.limit_activity_count_summary);
		limit_activity_shown_list.setKey("limit_activity_shown");
		// Entries and entry values pair by index, so choosing the first, localized label stores ""
		// and choosing "3" stores "3"; the empty string is also the default and stands for no
		// limit.
		CharSequence[] displayValues = { getActivity().getString(R.string.no_limit), "1", "2", "3", "5" };
		CharSequence[] realValues = { "", "1", "2", "3", "5" };
		limit_activity_shown_list.setEntries(displayValues);
		limit_activity_shown_list.setEntryValues(realValues);
		limit_activity_shown_list.setDefaultValue("");
		mainScreenCat.addPreference(limit_activity_shown_list);

		CheckBoxPreference show_moment_headers = new CheckBoxPreference(getActivity());
		show_moment_headers.setKey("show_moment_headers");
		show_moment_headers.setTitle(R.string.show_moment_labels);
		show_moment_headers.setSummary(R.string.show_moment_labels_summary);
		show_moment_headers.setDefaultValue(false);
		mainScreenCat.addPreference(show_moment_headers);

		CheckBoxPreference show_day_part_headers = new CheckBoxPreference(getActivity());
		show_day_part_headers.setKey("show_day_part_headers");
		show_day_part_headers.setTitle(R.string.show_day_part_headers);
		show_day_part_headers.setSummary(R.string.show_day_part_headers_summary);
		show_day_part_headers.setDefaultValue(true);
		mainScreenCat.addPreference(show_day_part_headers);

		CheckBoxPreference work_ahead = new CheckBoxPreference(getActivity());
		work_ahead.setKey("work_ahead");
		work_ahead.setTitle(R.string.work_ahead);
		work_ahead.setSummary(R.string.work_ahead_summary);
		work_ahead.setDefaultValue(true);
		activityTimeCat.addPreference(work_ahead);

		CheckBoxPreference hide_when_completed = new CheckBoxPreference(getActivity());
		hide_when_completed.setKey("hide_when_completed");
		hide_when_completed.setTitle(R.string.hide_when_completed);
		hide_when_completed.setSummary(R.string.hide_when_completed_summary);
		hide_when_completed.setDefaultValue(false);
		activityTimeCat.addPreference(hide_when_completed);

		CheckBoxPreference focus_on_now = new CheckBoxPreference(getActivity());
		focus_on_now.setKey("focus_on_now");
		focus_on_now.setTitle(R.string.focus_on_now);
		focus_on_now.setSummary(R.string.focus_on_now_summary);
		focus_on_now.setDefaultValue(false);
		activityTimeCat.addPreference(focus_on_now);

		PreferenceCategory watchCat = new PreferenceCategory(getActivity()); 
		watchCat.setTitle(R.string.watchSettings);
		root.addPreference(watchCat); 

		CheckBoxPreference wear_notify_sound = new CheckBoxPreference(getActivity()); 
		wear_notify_sound.setKey("wear_notify_sound");
		wear_notify_sound.setTitle(R.string.sound_wear_alarm);
		wear_notify_sound.setSummary(R.string.sound_wear_alarm_summary);
		wear_notify_sound.setDefaultValue(false);
		watchCat.addPreference(wear_notify_sound);

		CheckBoxPreference wear_notify_vibrate = new CheckBoxPreference(getActivity()); 
		wear_notify_vibrate.setKey("wear_notify_vibrate");
		wear_notify_vibrate.setTitle(R.string.sound_wear_vibrate);
		wear_notify_vibrate.setSummary(R.string.sound_wear_vibrate_summary);
		wear_notify_vibrate.setDefaultValue(true);
		watchCat.addPreference(wear_notify_vibrate);

		CheckBoxPreference show_wear_next = new CheckBoxPreference(getActivity()); 
		show_wear_next.setKey("show_wear_next");
		show_wear_next.setTitle(R.string.show_wear_next);
		show_wear_next.setSummary(R.string.show_wear_next_summary);
		show_wear_next.setDefaultValue(true);
		watchCat.addPreference(show_wear_next);

		CheckBoxPreference show_wear_time = new CheckBoxPreference(getActivity()); 
		show_wear_time.setKey("show_wear_time");
		show_wear_time.setTitle(R.string.show_wear_time);
		show_wear_time.setSummary(R.string.show_wear_time);
		show_wear_time.setDefaultValue(false);
		watchCat.addPreference(show_wear_time);

		CheckBoxPreference show_wear_analog = new CheckBoxPreference(getActivity()); 
		show_wear_analog.setKey("show_wear_analog");
		show_wear_analog.setTitle(R.string.show_wear_analog);
		show_wear_analog.setSummary(R.string.show_wear_analog_summary);
		show_wear_analog.setDefaultValue(true);
		watchCat.addPreference(show_wear_analog);

		// Grey out the watch settings if the wearable app isn't installed.
		if (!wear_installed)
			watchCat.setEnabled(false);

		// Holds the password controls; their enabled state is derived from "settings_password"
		// each time the screen is rebuilt.
		PreferenceCategory passwordCat = new PreferenceCategory(getActivity()); 
		passwordCat.setTitle(R.string.protect_settings); 
		root.addPreference(passwordCat); 

		final Preference setPassword = new Preference(getActivity());
		setPassword.setTitle(R.string.protect_settings_with_password);
		passwordCat.addPreference(setPassword);

		Preference clearPassword = new Preference(getActivity());
		clearPassword.setTitle(R.string.protect_settings_clear_password);
		// The final alias lets both click listeners reach the clear row: clearing disables it, and
		// setting a password enables it.
		final Preference clearPasswordTag = clearPassword;
		clearPassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				clearPassword();
				clearPasswordTag.setEnabled(false);
				return true;
			}
		});
		passwordCat.addPreference(clearPassword);
		
		// setPassword returns as soon as its dialog is shown; the stored value is written later by
		// that dialog's button handler.
		setPassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				setPassword();
				clearPasswordTag.setEnabled(true);
				return true;
			}
		});
		
		// An empty stored value means no password is set, so there is nothing to clear; compareTo
		// returns 0 only for equal strings.
		if (settings.getString("settings_password", "").compareTo("") == 0) {
			clearPassword.setEnabled(false);
		}

		// Replacing the screen is what makes the rebuild in onResume take effect; it must also
		// come before setDependency below, because the "notifications" key is looked up in the
		// attached hierarchy.
		setPreferenceScreen(root);

		// Modify the display of certain preferences based on what other preferences are
		// set to.
		tts_on_notification.setDependency("notifications");
	}

	/**
	 * Resets the stored value to "", the marker checkPassword treats as no password; commit writes
	 * synchronously, so the value is stored before the toast appears.
	 */
	private void clearPassword() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("settings_password", "");
		editor.commit();
		Toast.makeText(getActivity(), getString(R.string.password_cleared_message), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Returns the SHA-256 digest of the input's default-charset bytes as lowercase hex, each byte
	 * written by toHexString of its unsigned value, so 0x0a adds "a" and 0xff adds "ff".
	 * checkPassword compares against strings made by this same method, so the format has to stay
	 * identical for both storing and checking. If SHA-256 is unavailable, the input is returned
	 * unchanged.
	 */
	private String hash(String input) {
		try {
			// Compute the hash.
			MessageDigest d = MessageDigest.getInstance("SHA-256");
			d.update(input.getBytes());
			StringBuffer sb = new StringBuffer();
			for (byte b : d.digest()) {
				// b & 0xff maps the signed byte into 0..255, e.g. -1 becomes 255 and prints as
				// "ff" instead of "ffffffff".
				sb.append(Integer.toHexString(b & 0xff));
			}
			return sb.toString();			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when getInstance throws NoSuchAlgorithmException.
		return input;
	}
	
	/**
	 * Shows a non-cancelable dialog built from the password_prompt layout, whose passwordInput
	 * field supplies the text to hash.
	 */
	private void setPassword() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.password_prompt, null);

		alert.setView(view);
		final EditText password_input = (EditText) view.findViewById(R.id.passwordInput);

		// The set action is wired to the negative button and cancel to the positive one; what each
		// handler does follows its label, not its button position.
		alert.setCancelable(false).setNegativeButton(R.string.set_password, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

				// Minimal password protection: the password is stored as a SHA-256 hash.
				if (password_input.getText().toString().compareTo("") == 0) {
					// Empty input clears the password instead of storing a digest, so "" keeps
					// meaning that no password is set.
					clearPassword();
				} else {
					SharedPreferences.Editor editor = settings.edit();
					String passwordHash = hash(password_input.getText().toString());
					editor.putString("settings_password", passwordHash);
					// commit makes the digest durable before the confirmation toast; the clear row
					// was already enabled by the caller's listener.
					editor.commit();

					Toast.makeText(getActivity(), getString(R.string.password_set_message), Toast.LENGTH_LONG).show();
				}
			}
		}).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		alert.create().show();
	}

	// As with the part above which sets the password, this one is also minimal.
	// It has no timeout or anything, so it won't protect the settings from being easily viewed.
	private boolean checkPassword() {
		// If settings don't have a password, then just return true. No password to check.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// An empty stored value means no password is set, so the screen opens without a prompt.
		// setPassword never stores an empty input (it clears instead), and clearPassword resets the
		// value to "", so "" is the only "unset" marker.
		if (settings.getString("settings_password", "").compareTo("") == 0) {
			return true;
		}
		
		// A password is stored, so a non-cancelable prompt is shown and false is returned right
		// away; the screen is built only from the OK handler.
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.password_prompt, null);

		alert.setView(view);
		final EditText password_input = (EditText) view.findViewById(R.id.passwordInput);

		alert.setCancelable(false).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// The typed text goes through the same hash as in setPassword, so equal digests
				// mean the same text was entered.
				String passwordHash = hash(password_input.getText().toString());
				String storedPassword = settings.getString("settings_password", "");
				// On mismatch, a toast is shown and the host activity is finished, so the user
				// must reopen settings to try again.
				if (storedPassword.compareTo(passwordHash) != 0) {
					Toast.makeText(getActivity(), getString(R.string.password_incorrect_message), Toast.LENGTH_LONG).show();
					getActivity().finish();
					dialog.dismiss();
				} else {
					// Setting unlocked before building lets every later onResume rebuild the
					// screen as well.
					unlocked = true;
					buildPreferences();
				}
			}
		}).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				getActivity().finish();
			}
		});
		alert.create().show();
		
		// False tells onCreate not to set unlocked and not to build yet.
		return false;
	}
	
	/**
	 * Picks its action by comparing the clicked preference's title with the ringtone and link
	 * strings. For ringtone it opens the system picker for notification sounds, with silent
	 * allowed and the default entry hidden, and passes the stored URI when one exists. For link it
	 * opens Welcome and finishes the host activity.
	 */
	Preference.OnPreferenceClickListener onPreferenceClick = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (preference.getTitle() == getText(R.string.ringtone)) {
		    	final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		    	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
		    	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
		    	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);    			
		    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		    	String existingValue = settings.getString("ringtone", "");
		    	if (existingValue != "")
		    		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existingValue));
		    	// The string resource id doubles as the request code, and onActivityResult checks
		    	// for that same id.
		    	startActivityForResult(intent, R.string.ringtone);
			}
			
			if (preference.getTitle() == getText(R.string.link)) {
				Intent intent = new Intent(getActivity(), Welcome.class);
				startActivity(intent);
				getActivity().finish();
			}
			return true;
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed pick from the ringtone request is stored; other request codes and
		// cancelled pickers leave the setting untouched.
		if (requestCode == R.string.ringtone && resultCode == Activity.RESULT_OK) {
			
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = settings.edit();
			// The picker returns a null URI when silent is chosen, and that is stored as "", the
			// same value the click listener treats as having no existing choice.
			if (uri != null)
				editor.putString("ringtone", uri.toString());
			else
				editor.putString("ringtone", "");
			editor.commit();
		}
	}
}
