/*
 * A landscape activity that shows a privacy consent notice and checks runtime permissions before
 * any fragment appears. On first run a consent dialog is shown: accepting stores FIRST_RUN and
 * checks permissions, while denying goes to the home screen and ends the process. checkPermission
 * requests each of the six permissions not yet granted. When all are held, setDefaultFragment
 * shows Splash and creates the preview and intro fragments that replaceFragment later swaps in. A
 * refusal leads to a dialog that quits or opens the app settings, and returning from the settings
 * runs the check again.
 */
package com.telvonia.witness;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

public class MainActivity2 extends Activity implements FragmentReplacable
{
    private static final String TAG = "MainActivity2";
    private static final String PACKAGE_URL_SCHEME = "package:";

    /**
     * Created only in setDefaultFragment; replaceFragment depends on that having run.
     */
    private Fragment PrevFragment ;
    private Fragment introFragment;
    private Fragment SplashFragment;    

	String[] perm; 
	/**
	 * True once permissions are settled, and then onPause finishes the activity.
	 */
	private boolean bchkedPermit = false;
	private final int MY_PERMISSION_REQUEST_ALL = 100;
	/**
	 * Number of permissions found denied; checkPermission adds to it without resetting, so
	 * onActivityResult zeroes it before checking again.
	 */
	int noPermitCnt = 0;

	boolean alreadshown;

    @SuppressLint("SourceLockedOrientationActivity")
	@Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState ) ;
        setContentView( R.layout.activity_main ) ;

        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The same file the consent dialog writes FIRST_RUN into.
        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", Activity.MODE_PRIVATE);
		// INTRO is stored by Introduction in "pref".
		alreadshown = getSharedPreferences("pref", Activity.MODE_PRIVATE).getBoolean("INTRO", false);

		boolean first_run_ok = prefs.getBoolean("FIRST_RUN", false);

		RunPermissionPopup(this, first_run_ok);
    }

    public void setDefaultFragment()
    {
		PrevFragment = new Preview_Fragment();
		introFragment = new Introduction();
		SplashFragment = new Splash();

		// Only Splash is added here; the other two fragments wait for replaceFragment.
		getFragmentManager()
				.beginTransaction()
				.add(R.id.container, SplashFragment )
				.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The settings item is consumed after logging, with no other action.
        if (id == R.id.action_settings)
        {
        	Log.v(  TAG, "action_settings:" + R.id.action_settings );
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop()
    {
        Log.v( TAG, "onStop:" ) ;
        super.onStop();
    }
    
    @Override
    public void onPause()
    {
		// Once permissions are settled, leaving the activity ends it.
		if (bchkedPermit) 
			finish();

    	super.onPause();
    }
    
    @Override
    public void onResume()
    { 	
        super.onResume();
     
    }
    
    @Override
    public void replaceFragment( int executeAction )
    {
        FragmentManager        fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // 0 shows the preview fragment and 1 the intro fragment; any other value commits an empty
        // transaction.
        if( executeAction == 0 )
        {
            transaction.replace( R.id.container, PrevFragment );
        }
        else if( executeAction == 1 )
        {
            transaction.replace( R.id.container, introFragment );
        }
        transaction.commit();
    }

    public void RunPermissionPopup(final Context context, boolean first_run_ok) {
		if (first_run_ok) {
			checkPermission();
		} else {
			String spacestring = "<br><br>";
			String starstring = "<font size=1>●</font>";

			// One intro string, an orange bracketed header and six bulleted items, rendered by
			// Html.fromHtml.
			String plist = String.format("%s" + spacestring + "<font color=#DB3F01>[%s]</font>" + spacestring
							+ starstring + " %s<br>" + starstring + " %s<br>"
							+ starstring + " %s<br>" + starstring + " %s<br>"
							+ starstring + " %s<br>" + starstring + " %s",
							getString(R.string.txt_privacy_allow),
							getString(R.string.txt_privacy_essential),
							getString(R.string.txt_privacy_save_space_access),
							getString(R.string.txt_privacy_microphone),
							getString(R.string.txt_privacy_camera),
							getString(R.string.txt_privacy_network_access),
							getString(R.string.txt_privacy_network_status),
							getString(R.string.txt_privacy_gps));

			AlertDialog dialog = new AlertDialog.Builder(context, R.style.MyAlertDlgStyle)
					.setMessage(Html.fromHtml(plist))
					.setIcon(R.drawable.ic_menu_info)
					.setTitle(getString(R.string.txt_privacy_title))
					.setPositiveButton(getString(R.string.txt_allow),
							new DialogInterface.OnClickListener() {// 긍정 버튼 setting
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String PkgName = context.getPackageName()
											+ "_preferences";
									SharedPreferences prefs = context
											.getSharedPreferences(PkgName,
													Activity.MODE_PRIVATE);
									SharedPreferences.Editor editor = prefs
											.edit();
									// Stored before checkPermission, so the next launch skips this
									// dialog.
									editor.putBoolean("FIRST_RUN", true);
									editor.commit();
									checkPermission();
								}
							})
					.setNegativeButton(getString(R.string.txt_deny),
							new DialogInterface.OnClickListener() {// 부정 버튼 setting
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent home = new Intent(Intent.ACTION_MAIN);
									home.addCategory(Intent.CATEGORY_HOME);
									home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									context.startActivity(home);
									// The process is ended after the home screen is launched.
									System.exit(0);
								}
							}).setCancelable(false).create();
			dialog.show();
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void checkPermission() {
		// Below API 23 permissions are granted at install, so the fragments are shown directly;
		// the flag keeps Splash from being added twice.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			if (!bchkedPermit) {
				setDefaultFragment();
				bchkedPermit = true;
			}

			return;

		}

		String[] param_perm = new String[] {
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION };
		// Flag i marks param_perm[i] as denied.
		boolean[] Permbit = new boolean[] { false, false, false, false, false,
				false };

		for (String permission : param_perm) {
			int permitbit = checkSelfPermission(permission);
			if (permitbit != PackageManager.PERMISSION_GRANTED) {
				if (permission
						.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					noPermitCnt++;
					Permbit[0] = true;
				}
				if (permission
						.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					noPermitCnt++;
					Permbit[1] = true;
				}
				if (permission.equals(Manifest.permission.CAMERA)) {
					noPermitCnt++;
					Permbit[2] = true;
				}
				if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
					noPermitCnt++;
					Permbit[3] = true;
				}
				if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
					noPermitCnt++;
					Permbit[4] = true;
				}
				if (permission
						.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
					noPermitCnt++;
					Permbit[5] = true;
				}
			}
		}

		if (noPermitCnt > 0) {
			perm = new String[noPermitCnt];

			// Fill the request list with the denied permissions in fixed order
			for (int i = 0; i < noPermitCnt; i++) {
				// Each pass takes the first flag still set and clears it, so perm keeps param_perm
				// order. Example: CAMERA and ACCESS_FINE_LOCATION denied gives noPermitCnt 2 and
				// perm {CAMERA, ACCESS_FINE_LOCATION}.
				if (Permbit[0]) {
					perm[i] = Manifest.permission.READ_EXTERNAL_STORAGE;
					Permbit[0] = false;
				} else if (Permbit[1]) {
					perm[i] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
					Permbit[1] = false;
				} else if (Permbit[2]) {
					perm[i] = Manifest.permission.CAMERA;
					Permbit[2] = false;
				} else if (Permbit[3]) {
					perm[i] = Manifest.permission.RECORD_AUDIO;
					Permbit[3] = false;
				} else if (Permbit[4]) {
					perm[i] = Manifest.permission.ACCESS_FINE_LOCATION;
					Permbit[4] = false;
				} else if (Permbit[5]) {
					perm[i] = Manifest.permission.ACCESS_COARSE_LOCATION;
					Permbit[5] = false;
				}
			}

			// The answer arrives asynchronously in onRequestPermissionsResult.
			requestPermissions(perm, MY_PERMISSION_REQUEST_ALL);
		}

		else {
			bchkedPermit = true;
			setDefaultFragment();
		}
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults) {

		// One missing or denied result fails the whole check. Results {GRANTED, DENIED} clear the
		// flag at i = 1, and an empty array fails at i = 0.
		if (requestCode == MY_PERMISSION_REQUEST_ALL && noPermitCnt > 0) {
			// If request is cancelled, the result arrays are empty.
			bchkedPermit = true;
			for( int i = 0; i < noPermitCnt; i++ ) {
				if (i >= grantResults.length || grantResults[ i ] != PackageManager.PERMISSION_GRANTED) {
					bchkedPermit = false;
					break;
				}
			}
		}

		// For another request code, the flag keeps its earlier value.
		if (bchkedPermit) {
			setDefaultFragment();
		}
		else {
			showMissingPermissionDialog();
		}
		return;
	}

	private void showMissingPermissionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDlgStyle);
		builder.setTitle(R.string.str_Title);
		builder.setMessage(R.string.str_permit_need);

		builder.setNegativeButton(R.string.str_quit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
			}
		});

		builder.setPositiveButton(R.string.str_setting, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startAppSettings();
			}
		});

		builder.show();
	}

	private void startAppSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// Opens the details page of this package; request code 0 is what onActivityResult waits
		// for.
		intent.setData(Uri.parse(PACKAGE_URL_SCHEME + getPackageName()));
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Back from the app settings page: the permissions are checked again from a zero count.
		if (requestCode == 0) {
			noPermitCnt = 0;
			checkPermission();
		}
	}
}
