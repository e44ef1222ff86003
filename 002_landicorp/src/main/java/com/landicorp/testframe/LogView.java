package com.landicorp.testframe;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A scrolling view of log lines; lines that did not pass are red. Lines may be added from any
 * thread.
 */
public class LogView extends TextView {

	public LogView(Context context) {
		this(context, null);
	}

	public LogView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMovementMethod(new ScrollingMovementMethod());
	}

	public void addLine(final String text, final boolean isPass) {
		post(new Runnable() {
			@Override
			public void run() {
				SpannableString line = new SpannableString(text + "\n");
				if (!isPass) {
					line.setSpan(new ForegroundColorSpan(Color.RED), 0, line.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				append(line);
			}
		});
	}
}
