/*
 * Shows an AlertDialog whose content comes from the dialog layout, and logs a fixed marker line
 * each time its button is clicked.
 */
package com.landicorp.test;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class DebugDialog extends AlertDialog {
	
	Button button;
	
	public DebugDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog);
		// Must follow setContentView, since the button only exists once the layout is inflated.
		button = (Button) findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Log.i("landi_tag_", "&&&&DDDDDDDDDDDDDDD&&&&&&&&&&&&&&&&&");
			}
		});
		
		
	}

}
