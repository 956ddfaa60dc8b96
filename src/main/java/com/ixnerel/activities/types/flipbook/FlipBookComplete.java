/*
 * Shows the closing page of a flipbook, where the user confirms the task. create() stores the
 * trigger id and the date, as text, in the fragment arguments, and onCreateView reads them back,
 * loads the trigger and its activity from the Store, and parses the date. Tapping the success view
 * saves a "completed" event worth the activity's points, then shows a positive dialog. It then
 * schedules the host activity to finish and enqueues a one-time synchronization job.
 */
package com.ixnerel.activities.types.flipbook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ixnerel.R;
import com.ixnerel.database.Store;
import com.ixnerel.database.models.Activity;
import com.ixnerel.database.models.Event;
import com.ixnerel.database.models.Trigger;
import com.ixnerel.ui.PositiveSignalDialog;
import com.ixnerel.worker.SynchronizeWorker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class FlipBookComplete extends Fragment {
    /**
     * Shared by create() and onCreateView so the date is written and parsed back with the same
     * pattern. The pattern stops at seconds, so the round trip drops milliseconds: 10:15:30.750
     * comes back as 10:15:30.000.
     */
    public static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.flipbook_complete, container, false);
        Bundle args = getArguments();
        // Declared final because the click listener below also uses it to persist the event.
        final Store store = new Store(getActivity());

        // The arguments must have been set by create(), or args is null here.
        final Trigger trigger = store.get_trigger(args.getLong("trigger"));
        final Activity activity = store.get_activity(trigger.activity_id);
        Date d = null;
        try {
            // If parsing fails, d stays null and that null is what the listener later passes on.
            d = formatter.parse(args.getString("date"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The anonymous listener can only capture a final local, hence this copy.
        final Date finalD = d;
        View success = view.findViewById(R.id.taskSuccess);
        View failed = view.findViewById(R.id.taskFailed);
        success.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trigger id, the event date derived from finalD, the current time, the status
                // strings and the activity's points are recorded at the moment of the tap.
                Event event = new Event(-1, -1, trigger.id, com.ixnerel.utils.Date.get_event_date(finalD), new java.util.Date(), null, "completed", false, null, "success", activity.points, 0);
                // The event is stored before the sync request is enqueued at the end of this
                // handler.
                store.persist(event);
                PositiveSignalDialog dialog = new PositiveSignalDialog(getActivity());
                dialog.show();
                // Gives the dialog 1.5 s on screen before closing, then cancels the timer, which
                // ends its thread. The timer runs off the main thread, and the fragment may be
                // detached by then, so a null activity is skipped.
                final Timer t = new Timer();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        t.cancel();
                        FragmentActivity a = getActivity();
                        if (a == null) return;
                        a.finish();
                    }
                }, 1500L);
                // This runs right after the timer is scheduled, while the fragment is still
                // attached, so getActivity() below still returns the host.
                OneTimeWorkRequest syncWorkRequest = new OneTimeWorkRequest.Builder(SynchronizeWorker.class)
                        .build();
                WorkManager.getInstance(FlipBookComplete.this.getActivity()).enqueue(syncWorkRequest);
            }
        });
        return view;
    }

    /**
     * Only the trigger id and the formatted date go into the Bundle, because the arguments are
     * what the fragment gets back when the system re-creates it.
     */
    public static FlipBookComplete create(Date date, Trigger trigger) {
        FlipBookComplete fragment = new FlipBookComplete();
        Bundle args = new Bundle();
        args.putLong("trigger", trigger.id);
        args.putString("date", formatter.format(date));
        fragment.setArguments(args);
        return fragment;
    }
}
