/*
 * Lets the user browse and search server images page by page in a grid and returns the chosen
 * image to the caller. request_first_page resets the list and the page counter. load_page then
 * starts a GetImageList task that fetches one page for the current keyword and, on the UI thread,
 * appends each "image" string to images, refreshes the adapter and hides the busy indicator.
 * Scrolling to the end loads the next page, but only while no request is running and the last page
 * was not empty. Typing in the search field restarts at page zero after a short
 * pause, and a tap runs SelectImageTask, which downloads that image into the cache before
 * returning it under the "image" extra.
 */
package com.ixnerel.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnerel.BitmapCacher;
import com.ixnerel.R;
import com.ixnerel.Synchronizer;
import com.ixnerel.adapters.ImageAdapter;
import com.ixnerel.database.Store;
import com.ixnerel.exceptions.APIConnectionFailure;
import com.ixnerel.exceptions.APIFailure;
import com.ixnerel.exceptions.AccountExpiredException;
import com.ixnerel.synchronizer.ImageAPIClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectImage extends AppCompatActivity {
	private ImageAdapter adapter;
	private Synchronizer synchronizer;
	private ImageAPIClient imageSync;
	private ProgressDialog progressDialog;
	private ProgressBar indicator;
	/**
	 * The same instance is given to the adapter, the API client and SelectImageTask.
	 */
	private BitmapCacher cache = new BitmapCacher(this);
    /**
     * Backing list of the adapter: GetImageList appends to it on the UI thread and
     * request_first_page clears it, and grid positions index straight into it.
     */
    private ArrayList<String> images = new ArrayList<String>();
    private Store store;
    /**
     * Zero-based index of the last page requested; onScroll increments it before each further
     * load.
     */
    private int page = 0;
    /**
     * Set by load_page and cleared only after a page loads successfully; while it is set, the
     * scroll listener starts no other load.
     */
    private boolean requesting_images = false;

    private Handler search_timeout = new Handler();
    /**
     * Null when the search box is empty, otherwise its text. GetImageList reads it when the task
     * runs, so each page uses whatever keyword is current at that moment.
     */
    private String keyword = null;
    /**
     * Becomes false when a page comes back empty, which stops loading on scroll;
     * request_first_page sets it back to true.
     */
    private boolean images_available = true;

    private AsyncTask<String,Void,String> timeout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.select_image);
        getSupportActionBar().setTitle(getText(R.string.select_image));

        store = new Store(this);

        synchronizer = new Synchronizer(this, null);
		imageSync = new ImageAPIClient(this, store, cache);
		GridView grid_view = (GridView) findViewById(R.id.images);
		indicator = (ProgressBar) findViewById(R.id.busyIndicator);

		adapter = new ImageAdapter(getBaseContext(), cache, images);
		grid_view.setAdapter(adapter);

        request_first_page();

		grid_view.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Load the next page once the end of the grid is reached
				if(firstVisibleItem + visibleItemCount == totalItemCount && (requesting_images == false) && images_available) {
					page++;
                    load_page(page);
				}
			}
		});

		grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String selected_image = images.get(position);
                new SelectImageTask().execute(selected_image);
			}
        });

        final EditText search_input = (EditText) findViewById(R.id.search);
        final Runnable refresh = new Runnable() {
            @Override
            public void run() {
                request_first_page();
            }
        };

        search_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty box is sent to the API as a null keyword rather than an empty string.
                if (s.length() == 0) {
                    keyword = null;
                } else {
                    keyword = s.toString();
                }
                // Debounce the search while the user is typing
                search_timeout.removeCallbacks(refresh);
                search_timeout.postDelayed(refresh, 400);
            }
        });
	}

    private void request_first_page() {
        // A page still loading for the previous keyword must not add to the new results.
        if (timeout != null) {
            timeout.cancel(false);
        }
        images_available = true;
        this.page = 0;
        // Clearing and notifying first empties the grid at once, so results for the previous
        // keyword do not stay visible while the new page loads.
        images.clear();
        adapter.notifyDataSetChanged();
        load_page(this.page);
    }

    protected void load_page(int page) {
        requesting_images = true;
        indicator.setVisibility(View.VISIBLE);
        // The page number is passed as text because GetImageList takes String parameters;
        // doInBackground parses it back.
        timeout = new GetImageList().execute(String.valueOf(page));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void close() {
        finish();
    }

    class SelectImageTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            String selected_image = params[0];

            Log.d("SelectImage", "image selected: " + selected_image);

            //Download this image specifically to the cache
            cache.downloadImage(selected_image);

            Intent intent = new Intent();
            intent.putExtra("image", selected_image);
            // The result is set before finish, so the caller sees RESULT_OK together with the
            // "image" extra.
            setResult(RESULT_OK, intent);
            finish();

            return null;
        }

        protected void onPostExecute() {}
    }

    private class GetImageList extends AsyncTask<String,Void,String> {
        private ArrayList<String> page_images = new ArrayList<String>();

        @Override
        protected String doInBackground(String... args) {
            int page_to_load = Integer.valueOf(args[0]);

            try {
                JSONArray images_collection = imageSync.get_images(keyword, page_to_load);

                // An empty page marks the end of the results; any page with entries keeps paging
                // enabled.
                if(images_collection.length() > 0) {
                    images_available = true;
                } else {
                    images_available = false;
                }

                for (int i = 0; i < images_collection.length(); i++) {
                    // A malformed entry is skipped on its own, so one bad record does not lose the
                    // rest of the page.
                    try {
                        JSONObject json_image = images_collection.getJSONObject(i);
                        String image = json_image.getString("image");
                        Log.d("ImageAPIClient",image);
                        page_images.add(image);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                requesting_images = false;
            } catch (APIFailure | AccountExpiredException | APIConnectionFailure e) {
                final int message = e instanceof AccountExpiredException ? R.string.licenseRequired : R.string.notConnectedError;
                // The dialog has to be built on the UI thread, because doInBackground runs on a
                // worker thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(SelectImage.this)
                                .setIcon(R.drawable.alert_dialog_icon)
                                .setTitle(R.string.warning)
                                .setMessage(message)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {}

                                })
                                .show();
                    }
                });
            }

            // The returned string is ignored. Unless a new search cancelled the task, onPostExecute
            // runs on the UI thread whichever branch ran above, so the indicator is hidden after a
            // failure too.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            images.addAll(page_images);
            adapter.notifyDataSetChanged();
            indicator.setVisibility(View.GONE);
        }
    }
}
