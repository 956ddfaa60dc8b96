/*
 * Starts the app with two ways to sign in: a link to the Login activity, or a button that launches
 * a ZXing scan through IntentIntegrator, with ToolbarCaptureActivity as the capture screen. The
 * scan result arrives in onActivityResult, which stores the scanned contents as the "access_token"
 * preference and removes "person". It then shows a progress dialog and starts a new thread running
 * syncClients. That runnable opens SelectClient with is_qr_login set, dismisses the dialog and
 * finishes this activity. progressDialog is the state shared between onActivityResult and the
 * runnables, so it must be assigned before the thread starts.
 */
package com.ixnerel.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ixnerel.R;
import com.ixnerel.Synchronizer;
import com.ixnerel.database.Store;

public class Welcome extends AppCompatActivity {

	private Store store;
	private Synchronizer synchronizer;
	/**
	 * Assigned in onActivityResult just before the thread that dismisses it is started.
	 */
	private ProgressDialog progressDialog;
	
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.welcome);
		
		store = new Store(this);
		
		final TextView login = (TextView) findViewById(R.id.showLogin);
		login.setOnClickListener(new View.OnClickListener() {
		     public void onClick( View v ) {
		    	 // Welcome finishes right after Login starts, so pressing back from Login does not
		    	 // come back here.
		    	 Intent i = new Intent(getBaseContext(), Login.class);
		         startActivity(i);
		         close();
		     }
		 });
		
		final Button scanButton = (Button) findViewById(R.id.scanCode);
		scanButton.setOnClickListener(new View.OnClickListener() {
		     public void onClick( View v ) {
		    	 // Passing Welcome.this makes the scan result come back to this activity's
		    	 // onActivityResult.
		    	 IntentIntegrator integrator = new IntentIntegrator(Welcome.this);
		    	 integrator.setCaptureActivity(ToolbarCaptureActivity.class).initiateScan();
		     }
		 });
	}
	
	public void close(){
    	this.finish();
    }
	
	/**
	 * Dismisses the progress dialog and then shows the login-failure alert, so progressDialog must
	 * already be set when it runs.
	 */
	private Runnable loginFailed = new Runnable(){
    	 public void run(){
    		progressDialog.dismiss();
    		alertDialog(R.string.warning, R.string.login_failed);
    	}
    };
    
    private Runnable syncClients = new Runnable(){
        public void run(){
        	Intent i = new Intent(getBaseContext(), SelectClient.class);
			i.putExtra("is_qr_login", true);
	    	startActivity(i);
	    	progressDialog.dismiss();
	    	finish();
        }
    };
    
    @Override
	protected void onActivityResult(
		int requestCode, int resultCode, final Intent intent) {
    	
    	// parseActivityResult returns null for a request that is not a scan, and getContents is
    	// null when the scan is cancelled. In either case nothing is stored and no dialog is
    	// shown.
    	IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
    	if (result != null) {
    		String contents = result.getContents();
    		if (contents != null) {
    			// this gives our access token
    			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    			SharedPreferences.Editor prefEditor = settings.edit();
    			Log.d("Login", "Got token");
		    	prefEditor.putString("access_token", contents);
		    	prefEditor.remove("person");
		    	// commit writes synchronously, so the new token and the removal of "person" are
		    	// saved before the thread that starts SelectClient runs.
		    	prefEditor.commit();
		    	progressDialog = ProgressDialog.show(Welcome.this, getText(R.string.wait), getText(R.string.retrieve), true);
		        // syncClients dismisses the progress dialog as this activity finishes after starting
		        // SelectClient.
		        new Thread(null, syncClients, "MagentoBackground").start();
    		}
    	}
	}
    /**
     * Builds an alert from the given title and message resources. Its OK button only closes the
     * dialog.
     */
    private void alertDialog(int title, int text) {
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.alert_dialog_icon)
		.setTitle(title)
		.setMessage(text)
		.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		})
		.show();
    }
    
    /**
     * Yes opens a market search for the ZXing barcode scanner package through ACTION_VIEW, and No
     * only closes the dialog.
     */
    private void showDownloadDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.downloadTitle);
        alert.setMessage(R.string.downloadMessage);
        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            	Uri uri = Uri.parse("market://search?q=pname:com.google.zxing.client.android");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        alert.show();
    }
}
