package com.fennoria.BibleReader.MapEngine2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.fennoria.BibleReader.Common.Tools.SecretBox;
import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.Loader;
import com.fennoria.BibleReader.Launcher.SchemeLoader;
import com.fennoria.BibleReader.MapEngine.R;
import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.SupportMapFragment;
import com.google.android.libraries.maps.model.Marker;
import com.google.android.libraries.maps.model.PolylineOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchMapTest {
	GoogleMap[] got = new GoogleMap[1];
	void dump(Host host) {
		Activity a = host.top();
		System.out.println(host.screen());
		if (!(a instanceof BibleMapper)) return;
		host.stack.peek().windowFocusChanged(true);
		host.settle();
		SupportMapFragment f = (SupportMapFragment) ((BibleMapper) a).getSupportFragmentManager().findFragmentById(R.id.map);
		f.getMapAsync(m -> got[0] = m);
		host.settle();
		GoogleMap m = got[0];
		for (Marker k : m.getMarkers()) System.out.println("MARKER " + k.getTitle() + " " + k.getPosition().latitude + "," + k.getPosition().longitude);
		for (PolylineOptions p : m.getPolylines()) System.out.println("LINE " + p.getPoints().size() + " cap=" + p.getStartCap());
		System.out.println("CAMERA " + m.getCameraPosition().target.latitude + "," + m.getCameraPosition().target.longitude + " z=" + m.getCameraPosition().zoom);
	}
	void link(Host host, String host_, String path) {
		String sig = SecretBox.genInfoSignature(new ArrayList<>(Arrays.asList(host_, path)), "chinesebible");
		host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("chinesebible://" + host_ + path + "?sig=" + sig)).setClass(host.app, SchemeLoader.class));
	}
	@Test
	public void scratch() throws Exception {
		Host host = new Host();
		host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Loader.class));
		link(host, "map", "/bible_ntot/Gen/2");
		dump(host);
		host.savePng(new File("/tmp/mapaudio-map.png"));
		Activity a = host.top();
		host.tap(a.findViewById(R.id.em_popup_button));
		System.out.println(host.screen());
		host.savePng(new File("/tmp/mapaudio-map2.png"));
		ListView list = (ListView) a.findViewById(R.id.ui_popup_list);
		System.out.println("LIST " + list + " " + (list == null ? 0 : list.getCount()));
		if (list != null) {
			list.performItemClick(list.getChildAt(1), 1, 1);
			host.settle();
			System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
			System.out.println("CAMERA " + got[0].getCameraPosition().target.latitude + " z=" + got[0].getCameraPosition().zoom);
			host.tap(list.getChildAt(1).findViewById(R.id.ui_map_button));
			System.out.println(host.screen());
		}
		link(host, "map", "/bible_ntot/Gen/1");
		dump(host);
		link(host, "map", "/site/jerusalem.kml");
		dump(host);
		link(host, "map", "/site/none.kml");
		dump(host);
	}
}
