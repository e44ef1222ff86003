/*
 * Keeps a context and a string map, and builds row layouts that show a key as text. loadEntries
 * copies the map into parallel key and value lists in the map's iteration order, so index i of
 * each list belongs to the same entry.
 */
package com.landicorp.ui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KeyValueLayout {
	
	List<String> keys;
	List<String> values;
	
	Map<String, String> entries;
	Context context;
	
	public KeyValueLayout(Context context,Map<String, String> entries) {
		this.keys = new ArrayList<String>();
		this.values = new ArrayList<String>();
		this.context = context;
		this.entries = entries;
	}
	
	private void loadEntries(){
		for (String key : this.entries.keySet()) {
			this.keys.add(key);
			this.values.add(entries.get(key));
		}
	}
	
	public void addRow(String key,String value){
		LinearLayout item = new LinearLayout(context);
		// The row is vertical and fills its parent in both directions, while the key's text view
		// only wraps its content.
		android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		item.setLayoutParams(layoutParams);
		item.setOrientation(LinearLayout.VERTICAL);
		
		TextView textView = new TextView(context);
		textView.setText(key);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		item.addView(textView,p);
		
	}

}
