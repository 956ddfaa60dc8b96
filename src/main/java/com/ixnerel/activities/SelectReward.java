/*
 * Lists rewards for the current client and lets the user claim one in exchange for points.
 * onCreate looks up the client whose id SelectClient stored under the "person" preference and
 * shows its points. It then loads the reward list through GetRewardList behind a progress dialog
 * that cannot be cancelled, and that task also downloads each reward image into the bitmap cache.
 * Tapping a reward asks for confirmation and then runs SelectRewardTask, which claims the reward
 * on the server and stores the new point balance on the client and in the Store. The task then
 * shows a success dialog, a not-enough-points dialog or, when the claim fails, a warning. Both
 * tasks share loading_progress_dialog: whichever task finishes dismisses it and sets it back to
 * null.
 */
package com.ixnerel.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.ixnerel.BitmapCacher;
import com.ixnerel.R;
import com.ixnerel.adapters.RewardAdapter;
import com.ixnerel.database.Store;
import com.ixnerel.database.models.Client;
import com.ixnerel.database.models.Reward;
import com.ixnerel.exceptions.APIConnectionFailure;
import com.ixnerel.exceptions.APIFailure;
import com.ixnerel.exceptions.AccountExpiredException;
import com.ixnerel.exceptions.NotEnoughPointsException;
import com.ixnerel.synchronizer.RewardAPIClient;

import java.util.ArrayList;

public class SelectReward extends AppCompatActivity {
    /**
     * Looked up once in onCreate; SelectRewardTask changes its points and persists it, so the
     * shown balance and the Store stay in step.
     */
    private Client client;
	private RewardAPIClient rewardAPIClient;
	private RewardAdapter adapter;
	private BitmapCacher cache = new BitmapCacher(this);
    /**
     * Replaced as a whole by GetRewardList rather than added to, so each load shows exactly the
     * list the server returned.
     */
    private ArrayList<Reward> rewards = new ArrayList<Reward>();
    private Store store;
    /**
     * request_first_page sets this to 0, and nothing else in this class changes it.
     */
    private int page = 0;
    private boolean requesting_rewards = false;

    private Handler search_timeout = new Handler();
    private String keyword = null;
    private boolean rewards_available = true;
    /**
     * At most one progress dialog exists at a time: load_page creates one only when none exists,
     * and both tasks reset this to null after dismissing it.
     */
    private ProgressDialog loading_progress_dialog;

    private AsyncTask<String,Void,String> timeout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        store = new Store(this);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Looks up the id SelectClient saved, with 0 as the default; client.points is read at the
        // end of onCreate, so this lookup must find a record.
        client = store.get_client(settings.getLong("person", 0));

		setContentView(R.layout.select_reward);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getText(R.string.select_reward));

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        rewardAPIClient = new RewardAPIClient(this, store);
		ListView list_view = (ListView) findViewById(R.id.rewards);

		adapter = new RewardAdapter(getBaseContext(), rewards);
		list_view.setAdapter(adapter);

        request_first_page();

		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Reward reward = rewards.get(position);
                String msg = reward.description;
                // A reward without a description shows its name in the confirmation instead.
                if(msg == null || msg.isEmpty()) {
                    msg = reward.name;
                }
				new AlertDialog.Builder(SelectReward.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.really_claim_reward)
					.setMessage(msg)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
                            //This takes a while. Disable UI.
                            loading_progress_dialog = new ProgressDialog(SelectReward.this);
                            loading_progress_dialog.setMessage(getResources().getString(R.string.loading));
                            loading_progress_dialog.setCancelable(false);
                            loading_progress_dialog.show();

                            // The tapped reward is passed to the task directly, so a list reload
                            // before the task runs cannot change which reward is claimed.
                            new SelectRewardTask().execute(reward);
                        }

					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					})
					.show();
			}
		});

        TextView points_ui = (TextView)findViewById(R.id.points);
        // Appending an empty string turns the int into text; passing the int alone would make
        // setText treat it as a string resource id.
        points_ui.setText(client.points + "");
	}

    private void request_first_page() {
        rewards_available = true;
        this.page = 0;
        load_page(this.page);
    }

    protected void load_page(int page) {
        requesting_rewards = true;

        //Get UI out of the way to emphasize that loading is taking place
        if(loading_progress_dialog == null) {
            loading_progress_dialog = new ProgressDialog(SelectReward.this);
            loading_progress_dialog.setMessage(getResources().getString(R.string.loading));
            loading_progress_dialog.setCancelable(false);
            loading_progress_dialog.show();
        }

        timeout = new GetRewardList().execute(String.valueOf(page));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void close() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go back
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    class SelectRewardTask extends AsyncTask<Reward, Void, Void> {
        @Override
        protected Void doInBackground(Reward... params) {
            Reward reward_to_claim = params[0];
            // Starts at the current balance, so after a connection failure, which sets nothing,
            // the balance written back below is unchanged.
            int points_left = client.points;

            Log.d("SelectImage", "image selected: " + reward_to_claim.name);

            try {
                // The server returns the balance left after the claim, and that value replaces the
                // local count.
                points_left = rewardAPIClient.claim_reward(reward_to_claim);
                client.points = points_left;
                store.persist(client);

                final int final_points_left = points_left;

                runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(SelectReward.this)
                            .setIcon(R.drawable.alert_dialog_icon)
                            .setTitle(R.string.success)
                            .setMessage(final_points_left + " " + getResources().getText(R.string.points_left))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }

                            })
                            .show();
                    }
                });
            } catch (APIFailure | APIConnectionFailure e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(SelectReward.this)
                                .setIcon(R.drawable.alert_dialog_icon)
                                .setTitle(R.string.warning)
                                .setMessage(R.string.notConnectedError)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                });
            } catch (NotEnoughPointsException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(SelectReward.this)
                                .setIcon(R.drawable.alert_dialog_icon)
                                .setTitle(R.string.sorry)
                                .setMessage(R.string.not_enought_points)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }

                                })
                                .show();
                    }
                });

                // The exception carries the server's balance, so a refused claim still corrects
                // the local count.
                points_left = e.points_left;

                e.printStackTrace();
            }

            // This runs on every outcome, so the blocking dialog shown before the claim is always
            // taken down.
            if(loading_progress_dialog != null && loading_progress_dialog.isShowing()) {
                loading_progress_dialog.dismiss();
                loading_progress_dialog = null;
            }

            //Update the points, because they changed
            client.points = points_left;
            store.persist(client);

            final int final_points_left = points_left;

            // The label has to change on the UI thread; it shows the same balance that was just
            // persisted.
            runOnUiThread(new Runnable() {
                public void run() {
                    TextView points_ui = (TextView)findViewById(R.id.points);
                    points_ui.setText(final_points_left + "");
                }
            });

            return null;
        }

        protected void onPostExecute() {}
    }

	private class GetRewardList extends AsyncTask<String,Void,String> {
		private ArrayList<Reward> loaded_rewards = null;

		@Override
		protected String doInBackground(String... args) {
			try {
				// The whole list is fetched for the client at once; the page argument passed to
				// the task is not read.
				loaded_rewards = rewardAPIClient.get_rewards(client);

                // Warm the cache
                for(Reward reward : loaded_rewards) {
                    // Downloads run one after another on this background thread, so onPostExecute
                    // refreshes the list and hides the dialog only after every image has been
                    // fetched.
                    cache.downloadImage(reward.image);
                }

				requesting_rewards = false;
			} catch (APIFailure | AccountExpiredException | APIConnectionFailure e) {
				final int message = e instanceof AccountExpiredException ? R.string.licenseRequired : R.string.notConnectedError;
				// On failure the earlier list stays in place and a warning is shown; onPostExecute
				// still dismisses the progress dialog.
				runOnUiThread(new Runnable() {
					public void run() {
						new AlertDialog.Builder(SelectReward.this)
							.setIcon(R.drawable.alert_dialog_icon)
							.setTitle(R.string.warning)
							.setMessage(message)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int whichButton) {

								}

							})
							.show();
					}
				});
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// The list is swapped on the UI thread, together with the notification, so the list view
			// never sees the adapter change behind its back. The adapter is given the new list
			// because the field now points to a new object rather than the one it was built with.
			if (loaded_rewards != null) {
				rewards = loaded_rewards;
				adapter.set_rewards(rewards);
			}
			adapter.notifyDataSetChanged();
            // The isDestroyed check keeps the code from dismissing a dialog after the activity has
            // been destroyed, for example when the user leaves while the list is loading.
            if (loading_progress_dialog != null && loading_progress_dialog.isShowing() && !isDestroyed()) {
                loading_progress_dialog.dismiss();
                loading_progress_dialog = null;
            }
		}
	}
}
