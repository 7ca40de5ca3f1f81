package com.fennoria.BibleReader;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: the stand-in servers up on loopback; starts the activities and services the app asks for, keeps
 * the back stack, hands results back, answers permission requests as the user would (allow), and
 * runs the main looper until the screen settles.
 */
public final class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	public final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	public final Map<String, Service> services = new HashMap<>();
	public boolean allowPermissions = true;
	/** Intents the app handed to other apps. */
	public final java.util.List<Intent> external = new java.util.ArrayList<>();
	private ShadowActivity.PermissionsRequest answered;
	private Bitmap frame;

	/** The stand-in servers of stubs/, up on loopback for the whole run. */
	public final StandInServer server;

	public Host() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());	// a device's clock, not 1970
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1 << 24, 1 << 24, 1 << 24);	// 64 GB free, not none
		server = Fixture.server();
	}

	/** Launches the activity an intent names, as the launcher or a link does, and settles. */
	public Activity launch(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		start(intent);
		return settle();
	}

	public Activity top() {
		ActivityController<? extends Activity> c = stack.peek();
		return c == null ? null : c.get();
	}

	public Activity back() {
		top().onBackPressed();
		return settle();
	}

	/** Taps a view, as a user does, and settles. */
	public Activity tap(View view) {
		view.performClick();
		return settle();
	}

	/** Taps main menu entry n (0-23, in icon order: the view tagged 1000 + n). */
	public Activity menu(int entry) {
		return tap(top().getWindow().getDecorView().findViewWithTag(1000 + entry));
	}

	/** Runs the main looper and draws a frame, starting what the app starts, until nothing more happens. */
	public Activity settle() {
		for (int quiet = 0; quiet < 4; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
			drawFrame();
			try { Thread.sleep(30); } catch (InterruptedException e) { }
			boolean acted = false;
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				start(next);
				acted = true;
			}
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				startService(next);
				acted = true;
			}
			Activity top = top();
			if (top != null && shadowOf(top).getLastRequestedPermission() != null && shadowOf(top).getLastRequestedPermission() != answered) {
				answerPermissions(top);
				acted = true;
			}
			if (top != null && top.isFinishing()) {
				ActivityController<? extends Activity> done = stack.pop();
				done.pause().stop().destroy();
				Activity under = top();
				if (under != null) {
					try {
						shadowOf(under).receiveResult(done.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
					} catch (RuntimeException notForResult) { }
					stack.peek().restart().resume().windowFocusChanged(true);
				}
				acted = true;
			}
			quiet = acted ? 0 : quiet + 1;
		}
		return top();
	}

	/** Draws the top window, as a device draws a frame: a smooth scroll moves only on drawn frames. */
	private void drawFrame() {
		View root = top() == null ? null : top().getWindow().getDecorView();
		if (root == null || root.getWidth() == 0 || root.getHeight() == 0) return;
		if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight())
			frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(frame));
	}

	private void answerPermissions(Activity activity) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		int[] results = new int[request.requestedPermissions.length];
		if (allowPermissions) {
			shadowOf(app).grantPermissions(request.requestedPermissions);
		} else {
			Arrays.fill(results, PackageManager.PERMISSION_DENIED);
		}
		answered = request;
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		if (intent.getComponent() == null) {
			android.content.pm.ResolveInfo found = app.getPackageManager().resolveActivity(intent, 0);
			if (found == null || !app.getPackageName().equals(found.activityInfo.packageName)) {
				external.add(intent);	// for another app (browser, mail, permission prompt)
				return;
			}
			intent.setClassName(app, found.activityInfo.name);
		}
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
			for (ActivityController<? extends Activity> c : stack) {
				boolean reuse = cls.isInstance(c.get()) && c.get().getClass() == cls
					&& ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
						|| info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
						|| (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && c == stack.peek()));
				if (reuse) {
					while (stack.peek() != c) {
						stack.pop().pause().stop().destroy();
					}
					c.newIntent(intent);
					c.get().setIntent(intent);
					return;
				}
			}
			if (top() != null) {
				stack.peek().pause().stop();
			}
			stack.push(Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true));
		} catch (Exception e) {
			throw new RuntimeException("cannot start " + intent, e);
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		try {
			String name = intent.getComponent().getClassName();
			Service service = services.get(name);
			if (service == null) {
				ServiceController<? extends Service> c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				service = c.get();
				services.put(name, service);
			}
			service.onStartCommand(intent, 0, 1);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The screen: the top activity's class and the texts shown on it and on a dialog above it. */
	public String screen() {
		StringBuilder b = new StringBuilder();
		Activity top = top();
		b.append("activity: ").append(top == null ? "none" : top.getClass().getName()).append('\n');
		if (top != null) texts(top.getWindow().getDecorView(), b);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			b.append("dialog:\n");
			texts(dialog.getWindow().getDecorView(), b);
		}
		return b.toString();
	}

	private static void texts(View v, StringBuilder b) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			b.append("  ").append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), b);
		}
	}

	/** Saves the top activity's window, and a showing dialog over it, as a PNG. */
	public void savePng(File file) throws Exception {
		View root = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View d = dialog.getWindow().getDecorView();
			canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
