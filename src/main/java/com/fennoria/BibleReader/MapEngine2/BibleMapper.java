package com.fennoria.BibleReader.MapEngine2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.Common.Tools.XZipConnector;
import com.fennoria.BibleReader.Common.View.ClickableDrawable;
import com.fennoria.BibleReader.MapEngine.R;
import com.fennoria.BibleReader.MapEngine2.tools.XmlTools;
import com.fennoria.BibleReader.MapInfo.MapDatabase;
import com.fennoria.BibleReader.System.Alert;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eazi.EZAppCompatActivity;
import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.OnMapReadyCallback;
import com.google.android.libraries.maps.SupportMapFragment;
import com.google.android.libraries.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Shared Class 支援行為名稱：
 * 
 * 行為一： 支援读取 NetWork KML data  - V
 * 行為二： 支援在本地 KML data  - V
 * 
 *
 */
public class BibleMapper extends EZAppCompatActivity implements View.OnClickListener, OnMapReadyCallback {

	/*
	 * Maps Profile
	 */
	private Maps map;
	
	/*
	 * Database
	 */
	private MapDatabase mapDb;

	/*
	 * data info
	 */
	private ArrayList<Placemark> locations;

	/*
	 * Current info
	 */

	private final String CURRENT_ZOOM 		= "CurrentZoom";
	private final String CURRENT_CENTER_LAT = "CurrentCenterLat";
	private final String CURRENT_CENTER_LNG = "CurrentCenterLng";
	private final String CURRENT_KEY 		= "CurrentKey";

	/**
	 * True until the first window focus, and it decides whether onWindowFocusChanged or onMapReady
	 * calls displayMap.
	 */
	private boolean startup = true;
	/**
	 * Mirrors whether the popup menu is open; while it is true, onBackPressed does nothing.
	 */
	private boolean popup = false;
	/**
	 * A zoom of 0 means no position has been saved.
	 */
	private float currentZoom = 0;
	private LatLng currentCenter = null;
	private String currentKey = null;

	private MapPopupController control;
	
	private ImageView mPopupButton;
	
	/**
	 * Logging TAG
	 */
	private static final String TAG = "BibleMapper";
	
	/**
	 * Overrides
	 */


	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.em_main_v2); 
		
		Sys.init(this);

		_initInstanceState(savedInstanceState);

		_setupToggle();
		
		onNewIntent(getIntent());
	}


	@Override
	public void onNewIntent(Intent intent) {

		// A new VIEW intent resets the key and the position. The launching intent replayed from
		// onCreate does so only when no center was restored, so a recreated activity keeps its
		// saved key and view.
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && (intent != getIntent() || currentCenter == null)) {

			currentKey = intent.getDataString();
			currentZoom = 0;
			currentCenter = null;
		}

		if (currentKey != null) {
			
			if (currentKey.startsWith("http://")) { 	// key from network
				
				runMapFromNetwork();
			
			} else {
				
				runMapOnLocal();
			}
			
		} else {
			
			finish();

		}

	}
	
	private void runMapFromNetwork() {
		
		// Created on the UI thread, so the posted runnable runs there, where Alert and getMapAsync
		// are called.
		final Handler handler = new Handler();
		mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));

		if (mapFragment != null) {
			
			new Thread() {
				
				@Override
				public void run() {
					locations = readKML(currentKey); 
	
					handler.post(new Runnable() {
	
						@Override
						public void run() {
							
							// readKML(String) returns null only when the URL is malformed or
							// cannot be opened, because parse failures already fall back to
							// placeholder placemarks.
							if (locations == null || locations.isEmpty()) {
								
								Alert.box(BibleMapper.this, R.string.ed_alert, R.string.em_no_data_from_network, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
								return;
							}
							
							mapFragment.getMapAsync(BibleMapper.this);
						}
	
					});
				};
			}.start();
			
		} else {
			
			finish();
		}
	}
	
	private void runMapOnLocal() {
		
		// Defaults for short or bad keys: "m1.John.3" gives John 3, but "m1.John.x" keeps Matt 1,
		// since the chapter is parsed before the book is assigned.
		String book = "Matt"; int chapter = 1;
		
		final String nodeDevide = "\\.";
		String[] keys = currentKey.split(nodeDevide);
		
		try {
			chapter = Integer.parseInt(keys[2]);
			book = keys[1];
			
		} catch (NumberFormatException e) {			
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		Cat.v(TAG, "key received as " + currentKey);
		
		// load database
		mapDb = MapDatabase.getInstance();

		// The database must be opened and attached to the current mapper before readKML(book,
		// chapter) queries it.
		if (mapDb.open(this) && mapDb.attach(Sys.d.mapper.current)) {

			mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));

			if (mapFragment == null) {
				mapDb.close();
				finish();
			}

			// Reads synchronously on the UI thread, before the close below.
			locations = readKML(book, chapter);
			mapFragment.getMapAsync(BibleMapper.this);
		}
		
		// Runs whether or not open succeeded; the placemarks are already in locations, so the
		// later map drawing does not depend on the database.
		mapDb.close(); // just finish reading
	}

	protected boolean isRouteDisplayed() {
		return false;
	}
	
	private void createMap(ArrayList<Placemark> locations) {
		
		if (locations == null) return;
		
		Cat.v(TAG, "create new map");

			map.showPoints(locations);
			map.showTracks(locations);

			// Built only once the map exists; until then control is null, and onKeyDown and
			// onClick ignore popup input.
			control = new MapPopupController(this, findViewById(R.id.map_popup_layout), findViewById(R.id.em_bottom), locations);
			control.getPopup().setMapResponser(map);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle Bundle) {

		// Position is saved only when a map exists, and _initInstanceState restores the key only
		// when the saved zoom is nonzero.
		if (map != null) {
			currentZoom = map.getCurrentZoom();
			currentCenter = map.getCurrentCenter();

			Bundle.putFloat(CURRENT_ZOOM, currentZoom);
			Bundle.putDouble(CURRENT_CENTER_LAT, currentCenter.latitude);
			Bundle.putDouble(CURRENT_CENTER_LNG, currentCenter.longitude);
		}
		Bundle.putString(CURRENT_KEY, currentKey);

		super.onSaveInstanceState(Bundle);
	}

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.ed_fade_in, R.anim.ed_fade_out);
		
	}
	
	@Override
	public void onBackPressed() {
		if (!popup) {
			super.onBackPressed();
			overridePendingTransition(R.anim.ed_fade_in, R.anim.ed_fade_out);
		}
	}
	
	// So that it keeps current zoom and center location
	@Override 
	public void onStop() {
		super.onStop();
		
		if (map != null) {
			// Captured here and reapplied in onRestart, which then clears it so later refreshes
			// fall back to the default view.
			currentZoom = map.getCurrentZoom();
			currentCenter = map.getCurrentCenter();
		}
		
	}
	
	@Override 
	public void onRestart() {
		super.onRestart();
		
		if (map != null) {
			if (currentZoom != 0 && currentCenter != null) {
				map.refreshMap(currentCenter, currentZoom);
			}
		}
		currentZoom = 0;
		currentCenter = null;
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (startup) {
			displayMap();
		}

		startup = false;

	}
	
	private void displayMap() {
		if (map != null) {
			if (currentCenter != null && currentZoom != 0) {
				map.refreshMap(currentCenter, currentZoom);
			} else {
				map.refreshMapDefault();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (control == null) return super.onKeyDown(keyCode, event);

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			popup = !popup;
			control.toggleMenu();
			return true;
		}
		
		if (keyCode == KeyEvent.KEYCODE_BACK && popup) {
			control.toggleMenu();
			popup = false;
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * Support read local data or network
	 */
	
	public ArrayList<Placemark> readKML(String book, int chapter) {
		
		// unzip data
		InputStream input = XZipConnector.getInputStreamWithUnZipDecryption(mapDb.queryMaps(book, chapter), Sys.d.secret(mapDb.pkgname));
		// read kml
		return readKML(input);
	}
	
	/**
	 * Returns null when the URL is malformed or cannot be opened; otherwise readKML(InputStream)
	 * parses the stream and closes it.
	 */
	public ArrayList<Placemark> readKML(String network_uri) {

		ArrayList<Placemark> locations = null;

		try {
			URL url = new URL(network_uri);
			InputStream input = url.openStream();
			locations = readKML(input);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return locations;
	}
	
	private ArrayList<Placemark> readKML(InputStream input) {

		ArrayList<Placemark> readKML = null;

		if (input != null) {

			try {

				readKML = XmlTools.PlacemarkReader(input);

			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				if (input != null) input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		// A null stream, a parse error or an empty result gives two Jerusalem placeholder
		// placemarks, so the returned list is never null or empty.
		if (readKML == null || readKML.isEmpty()) {

			readKML = new ArrayList<Placemark>();

			readKML.add(new Placemark().JerusalemInChinese());
			readKML.add(new Placemark().Jerusalem());

		} else {
			
			// mapDb is assigned only by runMapOnLocal, so tail symbols are stripped only when a
			// local database has been loaded and enables it.
			if (mapDb != null && mapDb.enableTailRemover) {
				for (Placemark readKML2 : readKML) {
					readKML2.removeTailSymbol();
				}
			}
		}

		return readKML;
	}

	private void _setupToggle() {
		mPopupButton = (ImageView) findViewById(R.id.em_popup_button);
		mPopupButton.setOnClickListener(this);
		ClickableDrawable drawable = new ClickableDrawable(getResources(), R.drawable.em_popup);
		drawable.setPressedImageBySelfShadowWithColor(getResources(), ClickableDrawable.shadowColor());
		mPopupButton.setImageDrawable(drawable);
	}

	private void _initInstanceState(Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			// The center and the key are restored only when the saved zoom is nonzero.
			currentZoom = savedInstanceState.getFloat(CURRENT_ZOOM, (float) 0);
			if (currentZoom != 0) {
				currentCenter = new LatLng(savedInstanceState.getDouble(CURRENT_CENTER_LAT), savedInstanceState.getDouble(CURRENT_CENTER_LNG));
				currentKey = savedInstanceState.getString(CURRENT_KEY);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (control != null) {
			popup = !popup;
			control.toggleMenu();
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		
		map = new Maps(BibleMapper.this, googleMap);
		createMap(locations);
		
		// If window focus came before the map was ready, the camera is placed now; otherwise
		// onWindowFocusChanged does it.
		if (!startup) {
			displayMap();
		}
	}

	private SupportMapFragment mapFragment;

}
