/*
 * Splash activity that fades in its opening layout, then decides whether data in a CBI folder at
 * the external storage root must be copied into the app's own external files directory before the
 * main menu opens. Two marker files steer the choice. One sits beside the old data and records a
 * finished copy. The other sits in the app directory and records that the question was settled, by
 * copying, by failing or by the user declining permission. When storage permission is missing, the
 * request is made and the whole startup sequence restarts from the permission result.
 */
package com.fennoria.BibleReader.Launcher;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.fennoria.BibleReader.Common.Tools.FileTools;
import com.fennoria.BibleReader.System.LocaleSetup;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.UI.R;
import com.fennoria.BibleReader.eazi.EZActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Loader extends EZActivity {
	//---------------------------------------------------------------------------------------------
	// Values
	//---------------------------------------------------------------------------------------------

	public static final int BIBLEREADER_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2020;

	//---------------------------------------------------------------------------------------------
	// Variables
	//---------------------------------------------------------------------------------------------
	private final String STAMP_FILE_CHECKED = "/user/.checked";
	/**
	 * Resolved under the external CBI folder rather than the app directory, so it sits next to the
	 * data that was copied.
	 */
	private final String STAMP_FILE_MIGRATED = "/user/.migrated";
	private final String EXTERNAL_DATA_ROOT_CBI = "/CBI";
	private Animation amin, amout;
	protected View mLayout;
	private final Handler mHandler = new Handler();
	private boolean mNotReadyFlag = false;

	//---------------------------------------------------------------------------------------------
	// Helpers
	//---------------------------------------------------------------------------------------------
	private boolean hasPermissions(Context context, String... permissions) {
	    // A null context, a null array or an empty list all count as granted, since no check can
	    // fail.
	    if (context != null && permissions != null) {
	        for (String permission : permissions) {
	            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
	                return false;
	            }
	        }
	    }
	    return true;
	}
	
	//---------------------------------------------------------------------------------------------
	// Operators
	//---------------------------------------------------------------------------------------------
	public boolean granted(Activity activity) {
	    // Before Android M permissions are granted at install time, so only newer releases need
	    // the runtime request.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        if (!hasPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            ActivityCompat.requestPermissions(activity, 
	        		new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
	        		BIBLEREADER_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
	            // False means a request is now pending; the answer arrives later in
	            // onRequestPermissionsResult, which restarts the startup sequence.
	            return false;
	        }
	    }
	    return true;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    if (requestCode == BIBLEREADER_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
	        // An empty result array is handled like a denial.
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	loaderStartup();
	        } 
	        else  {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.ed_reader_name)
				.setIcon(R.drawable.ed_reader_icon)
				.setMessage(R.string.ui_permission_request)
				.setPositiveButton(R.string.ed_dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Acknowledge permission alert.
						stampChecked();
						// With the checked marker written, the restarted sequence goes straight to
						// the main menu instead of asking again.
						loaderStartup();
					}
				})
				.setNegativeButton(R.string.ed_dialog_exit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Exit ends the whole process rather than just finishing the activity.
						quit();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
	        }
	    }
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocaleSetup.restoreLocale(this);
		setContentView(R.layout.ui_opening);

		loaderStartup();
    }
    
	/**
	 * Returns true when there is nothing to move or the copy succeeded, and false when the app
	 * directory is unavailable, the old folder cannot be listed or the copy fails; the caller
	 * treats false as a reason to clear the app directory.
	 */
	private boolean migrateData() {
		File sourceDir, targetDir;
		
		// Find directories.
		targetDir = getExternalFilesDir(null);
		if (targetDir==null) return false;
		sourceDir = hasDataExternally();
		// No CBI folder means no old data, which counts as success.
		if (sourceDir==null) return true;
		// listFiles returns null when the folder cannot be read as a directory, so this is a
		// failure rather than an empty folder.
		if (sourceDir.listFiles()==null) return false;

		// Copy files.
		ArrayList<File> skip = new ArrayList<File>();
		if (FileTools.copyDirectory(sourceDir, targetDir, null, true)) {
			// Only a completed copy writes the migrated marker.
			stampMigrated();
			return true;
		}

		return false;
	}
    
	private void stampMigrated() {
		File fb, fs;
		fb = Environment.getExternalStorageDirectory();
		fs = new File(fb+EXTERNAL_DATA_ROOT_CBI, 
			STAMP_FILE_MIGRATED);
		if (!fs.exists()) {
			// Creates CBI/user first, since createNewFile cannot create missing parent folders.
			fs.getParentFile().mkdirs();
			try {
				fs.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void stampChecked() {
		File f;

		// The user folder must exist before the marker file can be created in it.
		File d = new File(getExternalFilesDir(null)+"/user");
		if (!d.exists()) {
			d.mkdirs();
		}

		f = new File(getExternalFilesDir(null)+STAMP_FILE_CHECKED);
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the CBI folder at the external storage root only when it exists as a directory,
	 * otherwise null.
	 */
	private File hasDataExternally() {
		String s;
		File fb, f;
		
		fb = Environment.getExternalStorageDirectory();
		if (fb==null) return null;
		s = fb+EXTERNAL_DATA_ROOT_CBI;
		f = new File(s);
		if (f!=null && f.exists() && f.isDirectory()) {
			return f;
		}
		return null;
	}
	
	private boolean hasDataNotMigrated() {
		File f;
		f = hasDataExternally();
		if (f!=null) {
			// Example: a CBI folder without CBI/user/.migrated gives true, and migration is
			// attempted.
			return !(new File(f, STAMP_FILE_MIGRATED).exists());
		}
		return false;
	}
	
	private boolean hasMigrationChecked() {
		return new File(getExternalFilesDir(null)+STAMP_FILE_CHECKED).exists();
	}
    
    /**
     * Runs from onCreate and again after a permission answer; the listener fixes the order: fade
     * in for 500 ms, wait another 500 ms, then decide.
     */
    private void loaderStartup() {
		mLayout = findViewById(R.id.ui_opening);
		amin = AnimationUtils.loadAnimation(this, R.anim.ed_fade_in);
		amin.setDuration(500);
		amin.setFillAfter(true);
		amin.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Migrate data when needed.
						if (!hasDataNotMigrated() || hasMigrationChecked()) {
							callMainMenu();
						} else {
							// When false, nothing more happens here; the pending permission
							// request resumes the flow later.
							if (granted(Loader.this)) {
								if (!migrateData()) {
									// Clearing the app directory drops any partly copied files
									// before the user is told about the reset.
									FileTools.removeDirectory(getExternalFilesDir(null), false);
									postMigrationFailed();
								} else {
									callMainMenu();
								}
								// Stamped after both outcomes, so a failed migration is not
								// retried on the next start.
								stampChecked();
							}					
						}					
					}
				}, 500);
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationStart(Animation animation) {
			}			
		});
		mLayout.startAnimation(amin);
		mLayout.invalidate();

    	// System setup and screen size capture are skipped for this pass unless external storage
    	// is mounted.
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    		Sys.init(this);
    		// post runs after the layout pass, when getWidth and getHeight report real sizes
    		// instead of zero.
    		mLayout.post(new Runnable() {
				@Override
				public void run() {
					Sys.instance.initScreenDimension(mLayout.getWidth(),mLayout.getHeight());
				}
			});
    	}
    }
    
    protected void postMigrationFailed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.ed_reader_name)
		.setIcon(R.drawable.ed_reader_icon)
		.setMessage(R.string.ui_migration_failed_and_reset)
		.setPositiveButton(R.string.ed_dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Acknowledge resetting alert.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						callMainMenu();						
					}
				});
			}
		});
		// Not cancelable, so OK is the only way out, and it always leads to the main menu.
		AlertDialog dialog = builder.setCancelable(false).create();
		dialog.show();    	
    }
    
    protected void callMainMenu() {
		mLayout.setVisibility(View.VISIBLE);
		Intent intent = new Intent(Loader.this, MainMenu.class);
		startActivity(intent);
		// finish removes the splash from the back stack, and the override just after replaces the
		// default transition with the fades.
		finish();
		overridePendingTransition(R.anim.ed_fade_in, R.anim.ed_fade_out);    	
    }

	@Override
	public void onBackPressed() {
		quit();
	}
	
	public void quit() {
    	// Killing the process ends the app outright instead of returning to an earlier activity.
    	Process.killProcess(Process.myPid());	
	}
}
