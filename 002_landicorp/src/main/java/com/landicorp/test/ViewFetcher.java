/*
 * Collects the views of the app's windows, reaching the window manager's private list of root
 * views by reflection. The static block and the constructor pick, by SDK level, which class and
 * which static field to read, and getRootViews uses both. getAllViews walks every root
 * depth-first: it adds the windows that are not decor views first, then only the focused decor
 * view that was drawn most recently. getChildViews, getViewsOfType and getMostRecentView narrow
 * that set. A view counts as visible when its vertical center lies between the top and bottom of
 * its nearest scrolling ancestor, or of the display when it has none.
 */
package com.landicorp.test;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ScrollView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ViewFetcher {
	private final Context context;
	/**
	 * Name of the static field that holds the window manager instance. The constructor sets it
	 * from SDK_INT, and getRootViews reads it.
	 */
	private String windowManagerFieldName;

	/**
	 * Chosen once per process in the static block and shared by every ViewFetcher.
	 */
	private static Class<?> windowManagerClass;

	static {
		// A missing class is rethrown unchecked, so loading ViewFetcher fails outright. A
		// SecurityException is only printed and leaves windowManagerClass null.
		try {
			String windowManagerClassName;
			if (android.os.Build.VERSION.SDK_INT >= 17)
				windowManagerClassName = "android.view.WindowManagerGlobal";
			else
				windowManagerClassName = "android.view.WindowManagerImpl";

			windowManagerClass = Class.forName(windowManagerClassName);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} catch (SecurityException e) {

			e.printStackTrace();
		}
	}

	/**
	 * getVisibleBottom casts this context to Activity, so it must be one whenever a view has no
	 * scrolling ancestor.
	 */
	public ViewFetcher(Context context) {
		this.context = context;
		initWindowManagerFieldName();
	}

	public View getRootView(View view) {
		// Climbs one parent at a time and stops at the first parent that is null or not a View,
		// then returns the highest View in the chain. A detached view returns itself.
		if (!(view.getParent() == null) && view.getParent() instanceof View)
			return getRootView((View) view.getParent());

		return view;
	}

	public View findScrollableParent(View view) {
		// The view itself counts when it is a list, a ScrollView or a WebView, so a scrolling
		// container is its own scrollable parent.
		if (!(view instanceof AbsListView) && !(view instanceof ScrollView)
				&& !(view instanceof WebView)) {
			// At the top of the tree, casting a non-View parent or calling getParent on null
			// throws. The catch turns that into null, meaning no scrolling ancestor.
			try {
				return findScrollableParent((View) view.getParent());
			} catch (Exception e) {
				return null;
			}
		} else {

			return view;
		}
	}

	public ArrayList<View> getAllViews(boolean visibleOnly) {
		// Null when reflection fails. filterNonDecorViews then returns null and both loops are
		// skipped, so the result is an empty list.
		View[] views = getRootViews();
		ArrayList<View> rnViews = new ArrayList<View>();

		View[] viewsExceptDecor = filterNonDecorViews(views);
		if (viewsExceptDecor != null) {
			for (int i = 0; i < viewsExceptDecor.length; i++) {
				View v = viewsExceptDecor[i];

				// A root that is not a ViewGroup makes the cast throw. The empty catch skips its
				// children, but the root itself is still added below. Null slots reach
				// collectChildren, which returns at once.
				try {
					collectChildren(rnViews, (ViewGroup) v, visibleOnly);
				} catch (Exception e) {
				}

				if (v != null) {
					rnViews.add(v);
				}
			}
		}

		// Each root is added after its own descendants. The active decor view's subtree comes
		// last, and a null decor view adds nothing.
		if (views != null && views.length > 0) {
			View decorView = findActiveDecorView(views);
			try {
				collectChildren(rnViews, (ViewGroup) decorView, visibleOnly);
			} catch (Exception e) {
			}
			if (decorView != null) {
				rnViews.add(decorView);
			}
		}

		return rnViews;
	}

	public final View findActiveDecorView(View[] views) {
		if (views == null) {
			return null;
		}
		View views2[] = new View[views.length];
		int count = 0;
		for (int i = 0; i < views.length; i++) {
			View v = views[i];
			if (v != null) {
				// Matches on the exact runtime class name, so a decor view of any other class is
				// handled as an ordinary window by filterNonDecorViews.
				if (v.getClass().getName()
						.equals("com.android.internal.policy.impl.PhoneWindow$DecorView")) {
					views2[count++] = v;
				}
			}
		}
		return pickMostRecentVisible(views2);
	}

	/**
	 * Keeps the non-null view that is shown, has window focus and has the largest drawing time.
	 * Because the comparison is strict and starts from 0, a time of 0 never wins and a tie keeps
	 * the earlier entry. Returns null when no view qualifies.
	 */
	private final View pickMostRecentVisible(View[] list) {
		long drawTime = 0;
		View topView = null;
		for (int i = 0; i < list.length; i++) {
			View v = list[i];
			if (v != null && v.isShown() && v.hasWindowFocus()
					&& v.getDrawingTime() > drawTime) {
				drawTime = v.getDrawingTime();
				topView = v;
			}
		}
		return topView;
	}

	/**
	 * Returns an array as long as the input, with the kept views packed at the front and null in
	 * the rest. For example, [decor, dialog, null] becomes [dialog, null, null]. Null input gives
	 * null.
	 */
	private final View[] filterNonDecorViews(View[] views) {
		View views2[] = null;
		if (views != null) {
			views2 = new View[views.length];
			int count = 0;
			for (int i = 0; i < views.length; i++) {
				View v = views[i];
				if (v != null) {
					if (!v.getClass()
							.getName()
							.equals("com.android.internal.policy.impl.PhoneWindow$DecorView")) {
						Log.i("landi_tag_andcomlib_ViewFetcher", "view name = "+v.getClass().getName()+"");
						views2[count++] = v;
					}
				}
			}
		}
		return views2;
	}

	public ArrayList<View> getChildViews(View parent, boolean onlyVisible) {
		ArrayList<View> children = new ArrayList<View>();
		ArrayList<View> rnChildren = new ArrayList<View>();

		// A null parent means every window, so the call falls back to getAllViews.
		if (parent == null)
			return getAllViews(onlyVisible);


		View view = parent;

		// The parent always comes first, even when onlyVisible is set and the parent is off
		// screen.
		children.add(view);

		if (view instanceof ViewGroup) {
			collectChildren(children, (ViewGroup) view, onlyVisible);
		}

		rnChildren.addAll(children);
		return rnChildren;
	}

	/**
	 * Depth-first and pre-order: each child is added before its own children. With onlyVisible, a
	 * child that fails isVisibleOnScreen is left out, yet its subtree is still searched.
	 */
	private void collectChildren(ArrayList<View> children, ViewGroup parentGroup,
			boolean onlyVisible) {
		if (parentGroup == null)
			return;

		for (int i = 0; i < parentGroup.getChildCount(); i++) {
			final View child = parentGroup.getChildAt(i);

			if (onlyVisible && isVisibleOnScreen(child))
				children.add(child);
			else if (!onlyVisible)
				children.add(child);

			if (child instanceof ViewGroup) {

				collectChildren(children, (ViewGroup) child, onlyVisible);
			}
		}
	}

	public final boolean isVisibleOnScreen(View view) {
		int[] location = new int[2];
		int[] listViewXY = new int[2];

		if (view == null)
			return false;

		final float viewHegiht = view.getHeight();
		// The search starts at the view itself, so a list or ScrollView is measured against its
		// own bounds.
		View scrollableParent = findScrollableParent(view);

		view.getLocationOnScreen(location);
		if (scrollableParent == null) {
			listViewXY[1] = 0;
		} else {
			scrollableParent.getLocationOnScreen(listViewXY);
		}

		// Only the vertical center is tested. For example, a view at y 900 with height 100 has its
		// center at 950, so with no scrolling ancestor it is rejected on an 800-pixel display. It
		// also fails when its center is above the ancestor's top edge, or above 0 when it has no
		// ancestor.
		if (location[1] + (viewHegiht / 2) > getVisibleBottom(view))
			return false;
		else if (location[1] + (viewHegiht / 2) < listViewXY[1])
			return false;

		return true;
	}

	/**
	 * Bottom edge in screen pixels. A scrolling ancestor at y 200 with height 500 gives 700. With
	 * no ancestor, the height of the Activity's default display is used.
	 */
	public float getVisibleBottom(View view) {
		float visibleBottom;
		int[] listLocation = new int[2];

		final View scrollableParent = findScrollableParent(view);
		if (scrollableParent == null) {
			visibleBottom = ((Activity) context).getWindowManager()
					.getDefaultDisplay().getHeight();
		} else {
			scrollableParent.getLocationOnScreen(listLocation);
			visibleBottom = listLocation[1] + scrollableParent.getHeight();
		}
		return visibleBottom;
	}

	/**
	 *
	 * @param viewClass
	 * @return all visible views of the specified type
	 */
	public <T extends View> ArrayList<T> getViewsOfType(Class<T> viewClass) {
		return getViewsOfType(viewClass, null);
	}

	/**
	 *
	 * @param viewClass
	 * @param parent
	 * @return all views of the specified type from the view passed in
	 */
	public <T extends View> ArrayList<T> getViewsOfType(Class<T> viewClass,
                                                        View parent) {
		// Always restricted to views that pass isVisibleOnScreen, apart from the parent itself.
		// isAssignableFrom also accepts subclasses of viewClass.
		ArrayList<T> filteredViews = new ArrayList<T>();
		for (View view : getChildViews(parent, true)) {
			if (view != null && viewClass.isAssignableFrom(view.getClass()))
				filteredViews.add(viewClass.cast(view));
		}
		return filteredViews;
	}

	/**
	 * Skips views whose left edge is off screen (x below 0) or whose height is 0, then returns the
	 * one with the largest drawing time. Returns null for a null list or when no view qualifies.
	 */
	public final <T extends View> T getMostRecentView(ArrayList<T> views) {
		long time = 0;
		long viewTime;
		T recentView = null;
		int[] xy = new int[2];

		if (views == null)
			return null;

		for (T view : views) {
			view.getLocationOnScreen(xy);
			if (xy[0] >= 0) {
				viewTime = view.getDrawingTime();
				if (viewTime > time && view.getHeight() > 0) {
					time = viewTime;
					recentView = view;
				}
			}
		}

		return recentView;
	}

	// Reads the window manager's private list of root views via reflection
	public View[] getRootViews() {
		try {
			// mViews is declared on the class picked in the static block, while the instance comes
			// from the field named by initWindowManagerFieldName.
			Field fieldWindowManager = windowManagerClass
					.getDeclaredField("mViews");
			Field viewsField = windowManagerClass
					.getDeclaredField(windowManagerFieldName);
			fieldWindowManager.setAccessible(true);
			viewsField.setAccessible(true);

			// The static field holds the window manager instance, so null is passed as the
			// receiver. Reflection failures return null, which getAllViews treats as no windows.
			// From SDK 19 the views are held in an ArrayList, before that in an array.
			Object instance = viewsField.get(null);
			Object views = fieldWindowManager.get(instance);
			// The List branch builds a new array, while the array branch returns the window
			// manager's own array.
			View[] result = views instanceof List ? ((List<View>) views).toArray(new View[0]) : (View[]) views;

			return result;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Three SDK ranges, each with its own static field name: 17 and up, 13 to 16, and below 13.
	 */
	private void initWindowManagerFieldName() {
		if (android.os.Build.VERSION.SDK_INT >= 17)
			windowManagerFieldName = "sDefaultWindowManager";
		else if (android.os.Build.VERSION.SDK_INT >= 13)
			windowManagerFieldName = "sWindowManager";
		else
			windowManagerFieldName = "mWindowManager";
	}
}
