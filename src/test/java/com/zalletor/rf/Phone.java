package com.zalletor.rf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host that runs the app the way Android would, under Robolectric: the manifest's application
 * and launcher activity, the activities and services the app starts, and the main looper kept in
 * step with real time. It plays the phone for a person: one action a line (from standard input or
 * the file named as the first argument), and after each the screen. Not a test; the jobs' tests
 * drive the app through the same methods.
 *
 * Actions: click ID|TEXT [ROW] · long ID|TEXT [ROW] · row LIST N · longrow LIST N · type ID TEXT ·
 * swipe ID DX DY · back · launch · wait SECONDS · net wifi|mobile|none · screen · quit
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	public static void main(String[] args) {
		if (args.length > 0) {
			System.setProperty("phone.script", args[0]);
		}
		org.junit.runner.Result result = JUnitCore.runClasses(Phone.class);
		for (org.junit.runner.notification.Failure f : result.getFailures()) {
			System.err.println("the app stopped: " + f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** The screens go to standard output; the app's own prints go to standard error. */
	private static final java.io.PrintStream out = System.out;
	private static long lastTick;
	private static int toastsSeen;

	@Test
	public void use() throws Exception {
		String script = System.getProperty("phone.script");
		BufferedReader in = new BufferedReader(script == null ? new InputStreamReader(System.in) : new FileReader(script));
		LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = in.readLine()) != null;) {
					lines.add(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			lines.add("quit");
		});
		reader.setDaemon(true);
		reader.start();
		System.setOut(System.err);
		start();
		idle(1500);
		out.print(screen());
		while (true) {
			String line = lines.poll(20, TimeUnit.MILLISECONDS);
			tick();
			if (line == null || line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			out.println("> " + line);
			if (line.trim().equals("quit")) {
				return;
			}
			try {
				act(line.trim());
			} catch (RuntimeException e) {
				out.println("! " + e.getMessage());
			}
			idle(700);
			out.print(screen());
		}
	}

	/** Starts on Wi-Fi, storage mounted, with the launcher activity, as a tap on the app's icon does. */
	public static Activity start() {
		return startOn("wifi");
	}

	/** Starts the launcher activity as start() does, but on this network (wifi, mobile or none). */
	public static Activity startOn(String kind) {
		stack.clear();
		services.clear();
		toastsSeen = ShadowToast.shownToastCount();
		lastTick = 0;
		// A finger drives this phone, so its windows are in touch mode: lists select no row by themselves.
		android.app.ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true);
		network(kind);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		icon();
		// The app hears of the network once the tap has brought up its launcher activity.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		return top();
	}

	/** A tap on the app's icon: its launcher activity starts. */
	private static void icon() {
		Application app = RuntimeEnvironment.getApplication();
		launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Starts the app on Wi-Fi and logs in to the first gateway the LAN search lists; returns the main screen. */
	public static Activity loginLan() {
		start();
		if (!waitFor(() -> {
			AdapterView<?> list = top().findViewById(com.zalletor.rf.xuanhuakjactivitys.R.id.login_gatewayId_lv);
			return list.getChildCount() > 0;
		}, 15000)) {
			throw new IllegalStateException("no gateway found on the LAN");
		}
		act("row login_gatewayId_lv 0");
		if (!waitFor(() -> top().getClass().getSimpleName().equals("MainActivity"), 30000)) {
			throw new IllegalStateException("login did not reach the main screen:\n" + screen());
		}
		return top();
	}

	/** Restarts the gateway stand-in with its seed data and these remote accounts (user:password). */
	public static void freshGateway(String... accounts) {
		stopGateway();
		try {
			List<String> cmd = new ArrayList<>();
			cmd.add("stubs/gateway/run.sh");
			cmd.addAll(java.util.Arrays.asList(accounts));
			if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) {
				throw new IllegalStateException("the gateway stand-in did not start");
			}
		} catch (java.io.IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Stops the gateway stand-in, as if the gateway were switched off. */
	public static void stopGateway() {
		try {
			new ProcessBuilder("stubs/gateway/run.sh", "stop").inheritIO().start().waitFor();
		} catch (java.io.IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void act(String line) {
		String[] a = line.split("\\s+", 3);
		switch (a[0]) {
		case "click":
			taker(find(a[1], a.length > 2 ? Integer.parseInt(a[2]) : -1), false).performClick();
			break;
		case "long":
			taker(find(a[1], a.length > 2 ? Integer.parseInt(a[2]) : -1), true).performLongClick();
			break;
		case "row":
		case "longrow":
			row((AdapterView<?>) find(a[1], -1), Integer.parseInt(a[2]), a[0].equals("longrow"));
			break;
		case "type":
			((TextView) find(a[1], -1)).setText(a.length > 2 ? a[2] : "");
			break;
		case "swipe":
			String[] d = a[2].split("\\s+");
			swipe(find(a[1], -1), Float.parseFloat(d[0]), Float.parseFloat(d[1]));
			break;
		case "back":
			back();
			break;
		case "launch":
			// The home key leaves the app and the system clears its activities (its services run on);
			// a tap on the app's icon then starts the launcher activity anew.
			if (!stack.isEmpty()) {
				stack.get(stack.size() - 1).pause();
			}
			while (!stack.isEmpty()) {
				stack.remove(stack.size() - 1).stop().destroy();
			}
			icon();
			break;
		case "wait":
			idle((long) (Double.parseDouble(a[1]) * 1000));
			break;
		case "net":
			net(a[1]);
			break;
		case "screen":
			break;
		default:
			throw new IllegalArgumentException("unknown action " + a[0]);
		}
	}

	public static Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the main looper, and the host's part, in real time for ms milliseconds. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			tick();
			SystemClock.sleep(0);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < end);
		tick();
	}

	/** Idles in real time until the condition holds; false after the timeout. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			idle(50);
		}
		return true;
	}

	/** One step: the looper catches up with real time, then started and finished components are handled. */
	private static void tick() {
		long now = System.currentTimeMillis();
		long step = lastTick == 0 ? 0 : now - lastTick;
		lastTick = now;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
		for (int i = 0; i < 20 && host(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Does what the system does for started activities and services and finished activities; true if it did anything. */
	private static boolean host() {
		Application app = RuntimeEnvironment.getApplication();
		boolean did = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService(load(intent.getComponent(), Service.class), intent).create();
				services.put(name, service);
			}
			service.startCommand(0, 1);
			did = true;
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
			if (service != null) {
				service.destroy();
			}
			did = true;
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			launch(intent);
			did = true;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing()) {
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				if (wasTop) {
					c.pause();
				}
				if (wasTop && !stack.isEmpty()) {
					stack.get(stack.size() - 1).restart().resume();
				}
				c.stop().destroy();
				did = true;
			}
		}
		return did;
	}

	private static void launch(Intent intent) {
		Class<? extends Activity> cls = load(intent.getComponent(), Activity.class);
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null) {
			below.pause();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		stack.add(c);
		c.setup();
		if (below != null && !below.get().isFinishing()) {
			below.stop();
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> Class<? extends T> load(ComponentName component, Class<T> type) {
		try {
			return (Class<? extends T>) Class.forName(component.getClassName(), true, Phone.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The shown windows, bottom first: activities, dialogs, popups. */
	@SuppressWarnings("unchecked")
	public static List<View> windows() {
		try {
			Class<?> global = Class.forName("android.view.WindowManagerGlobal");
			Object instance = global.getMethod("getInstance").invoke(null);
			Field views = global.getDeclaredField("mViews");
			views.setAccessible(true);
			List<View> shown = new ArrayList<>();
			for (View v : new ArrayList<View>((List<View>) views.get(instance))) {
				if (v.isShown()) {
					shown.add(v);
				}
			}
			return shown;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The shown view with this id name (or, failing that, this text), topmost window first; in row N of its list when row >= 0. */
	public static View find(String name, int row) {
		List<View> windows = windows();
		for (int w = windows.size() - 1; w >= 0; w--) {
			View v = find(windows.get(w), name, row, row < 0);
			if (v != null) {
				return v;
			}
		}
		throw new IllegalArgumentException("no view " + name + (row >= 0 ? " in row " + row : ""));
	}

	private static View find(View v, String name, int row, boolean inRow) {
		if (!v.isShown()) {
			return null;
		}
		if (inRow && (name.equals(idName(v)) || v instanceof TextView && name.equals(((TextView) v).getText().toString()))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				boolean childInRow = inRow || g instanceof AdapterView && ((AdapterView<?>) g).getFirstVisiblePosition() + i == row;
				View found = find(g.getChildAt(i), name, row, childInRow);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The view a finger's tap on v reaches: v, or its nearest ancestor that takes the click (or long click) when v doesn't. */
	private static View taker(View v, boolean longClick) {
		for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
			if (longClick ? p.isLongClickable() : p.isClickable()) {
				return p;
			}
		}
		return v;
	}

	public static void row(AdapterView<?> list, int position, boolean longPress) {
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		if (child == null) {
			list.setSelection(position);
			idle(200);
			child = list.getChildAt(position - list.getFirstVisiblePosition());
		}
		if (child == null) {
			throw new IllegalArgumentException("no row " + position);
		}
		if (longPress) {
			hold(child);
		} else {
			list.performItemClick(child, position, list.getAdapter().getItemId(position));
		}
	}

	/** A finger held on the view past the long-press time, then lifted. */
	public static void hold(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		View root = v.getRootView();
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		idle(android.view.ViewConfiguration.getLongPressTimeout() + 500);
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A finger that goes down in the middle of the view, moves by dx, dy over 300 ms, and lifts. */
	public static void swipe(View v, float dx, float dy) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f;
		float y = at[1] + v.getHeight() / 2f;
		View root = v.getRootView();
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			idle(30);
			root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	/** The back key, to the topmost window. */
	public static void back() {
		List<View> windows = windows();
		View root = windows.get(windows.size() - 1);
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Switches the phone's network to Wi-Fi, mobile data or none, and tells the app as the system does. */
	public static void net(String kind) {
		network(kind);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private static void network(String kind) {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = kind.equals("none") ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						kind.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
						NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	public static String idName(View v) {
		if (v.getId() == View.NO_ID || v.getId() == 0) {
			return null;
		}
		try {
			String name = v.getResources().getResourceEntryName(v.getId());
			return v.getResources().getResourcePackageName(v.getId()).equals("android") ? "android:" + name : name;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** What the person sees: the activity, each window's shown views, and a new toast. */
	public static String screen() {
		StringBuilder sb = new StringBuilder();
		Activity top = top();
		sb.append("== ").append(top == null ? "(no activity)" : top.getClass().getSimpleName()).append('\n');
		List<View> windows = windows();
		for (int w = 0; w < windows.size(); w++) {
			View root = windows.get(w);
			if (w > 0 || top == null || root != top.getWindow().getDecorView()) {
				sb.append("-- ").append(root.getClass().getSimpleName().replace("DecorView", "dialog").replace("PopupDecorView", "popup")).append('\n');
			}
			dump(root, 1, sb);
		}
		if (ShadowToast.shownToastCount() != toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			sb.append("toast: ").append(toastText(ShadowToast.getLatestToast())).append('\n');
		}
		notifications(sb);
		return sb.toString();
	}

	/** Idles until the latest toast shows this string resource; false after 15 s. */
	public static boolean toasted(int id) {
		String text = RuntimeEnvironment.getApplication().getString(id);
		return waitFor(() -> text.equals(toastText(ShadowToast.getLatestToast())), 15000);
	}

	public static String toastText(Toast toast) {
		View v = toast == null ? null : toast.getView();
		return v instanceof TextView ? ((TextView) v).getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	private static void dump(View v, int depth, StringBuilder sb) {
		if (!v.isShown()) {
			return;
		}
		String id = idName(v);
		String text = v instanceof TextView ? ((TextView) v).getText().toString().replace('\n', ' ') : "";
		boolean show = id != null || !text.isEmpty();
		if (show) {
			for (int i = 0; i < depth; i++) {
				sb.append("  ");
			}
			sb.append(id == null ? "-" : id).append(' ').append(v.getClass().getSimpleName());
			if (!text.isEmpty()) {
				sb.append(" \"").append(text).append('"');
			}
			if (v instanceof Checkable) {
				sb.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
			}
			if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) {
				sb.append(" ").append(((ProgressBar) v).getProgress());
			}
			Drawable picture = v instanceof ImageView ? ((ImageView) v).getDrawable() : null;
			if (picture instanceof BitmapDrawable && ((BitmapDrawable) picture).getBitmap() != null) {
				Bitmap b = ((BitmapDrawable) picture).getBitmap();
				int[] pixels = new int[b.getWidth() * b.getHeight()];
				b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
				sb.append(String.format(" %dx%d #%06x", b.getWidth(), b.getHeight(), java.util.Arrays.hashCode(pixels) & 0xffffff));
			}
			sb.append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				if (g instanceof AbsListView) {
					for (int j = 0; j < depth + 1; j++) {
						sb.append("  ");
					}
					sb.append("[row ").append(((AbsListView) g).getFirstVisiblePosition() + i).append("]\n");
				}
				dump(g.getChildAt(i), show ? depth + 1 : depth, sb);
			}
		}
	}

	/** The app's notifications as the status bar shows them: title / text | the texts and progress of a custom layout. */
	public static void notifications(StringBuilder sb) {
		Context app = RuntimeEnvironment.getApplication();
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			sb.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE, ""))
					.append(" / ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT, "")).append(" |");
			try {
				List<View> views = new ArrayList<>(List.of(n.contentView == null ? new View(app) : n.contentView.apply(app, null)));
				for (int i = 0; i < views.size(); i++) {
					View v = views.get(i);
					if (v instanceof ViewGroup) {
						for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) {
							views.add(((ViewGroup) v).getChildAt(c));
						}
					} else if (v instanceof TextView) {
						sb.append(' ').append(((TextView) v).getText());
					} else if (v instanceof ProgressBar) {
						sb.append(' ').append(((ProgressBar) v).getProgress()).append('/').append(((ProgressBar) v).getMax());
					}
				}
			} catch (java.util.ConcurrentModificationException e) {
				sb.append(" (being updated)");
			}
			sb.append('\n');
		}
	}
}
