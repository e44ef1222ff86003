package com.landicorp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.landicorp.stubs.AndComLibServiceStandIn;
import com.landicorp.stubs.TelephonyProviderStandIn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric (the host's part only): the manifest's launcher activity, prints what
 * the screen shows, then clicks each label given on the command line (a list entry or a button) and
 * prints the screen again. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	public static void main(String[] args) {
		// The run happens in Robolectric's own class loader, so the labels travel as a property.
		System.setProperty("launcher.labels", String.join("\n", args));
		Result result = new JUnitCore().run(Request.method(AppLauncher.class, "start"));
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// the other programs the app talks to (stubs/): the AIDL service's app and the telephony provider
		AndComLibServiceStandIn.register(RuntimeEnvironment.getApplication());
		Robolectric.setupContentProvider(TelephonyProviderStandIn.class, "telephony");
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		Class<?> launcher = Class.forName(found.get(0).activityInfo.name);
		Activity activity = show(launcher.asSubclass(Activity.class), main);
		for (String label : System.getProperty("launcher.labels", "").split("\n")) {
			if (label.isEmpty()) {
				continue;
			}
			System.out.println("> click " + label);
			if (!click(activity.getWindow().getDecorView(), label)) {
				System.out.println("(no \"" + label + "\" on this screen)");
				continue;
			}
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				activity = show(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
			} else {
				print(activity);
			}
		}
	}

	static Activity show(Class<? extends Activity> type, Intent intent) {
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		print(activity);
		return activity;
	}

	static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getName() + " ==");
		print(activity.getWindow().getDecorView());
	}

	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				System.out.println("  [" + i + "] " + list.getAdapter().getItem(i));
			}
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				System.out.println("  " + text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}

	static boolean click(View view, String label) {
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
					return list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
				}
			}
			return false;
		}
		if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
			return view.performClick();
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (click(group.getChildAt(i), label)) {
					return true;
				}
			}
		}
		return false;
	}
}
