/*
 * Shows a full-screen dialog that edits an existing object's fields in place. Each declared field
 * becomes either a checkbox row or a numeric text row, and pressing OK hands the same object to
 * the subclass's onConfirm. Field values are read once through ReflectUtil.toMap when the content
 * is built. Each row's listener then writes back through ReflectUtil.setField as the user types or
 * toggles. parseForField turns typed text into the field's declared type, and ConfigParamDialog
 * uses it as well.
 */
package com.landicorp.testconfig;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landicorp.logcat.Logger;
import com.landicorp.system.SystemInfo;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class TestConfigDialog extends Dialog{

	private static final String TAG = "acme_tag_andcomlib_TestConfigDialog";
	Context context;
	ViewGroup.LayoutParams matchParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	LinearLayout.LayoutParams rowParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	LinearLayout.LayoutParams wrapParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	Object bean=null;
	Class beanClass;
	/**
	 * The bean must not be null, because its class is read right away; the two constructors differ
	 * only in whether a theme is passed to Dialog.
	 */
	public TestConfigDialog(Context context,int theme,Object bean) {
		super(context, theme);
		this.context=context;
		this.bean=bean;
		beanClass=bean.getClass();
	}
	public TestConfigDialog(Context context,Object bean) {
		super(context);
		this.context=context;
		this.bean=bean;
		beanClass=bean.getClass();
	}
	/**
	 * Receives the object given to the constructor, which by then already holds the user's edits.
	 */
	public abstract void onConfirm(Object bean);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log(TAG,"onCreate");
		setTitle("config param");
		buildContent();
	}
	
	
	/**根据不同类型的值创建配置控件
	 * @param parentView 父布局，用于顺序添加UI
	 */
	private void buildConfigViews(ViewGroup parentView){
		final Class clazz=beanClass;
		// One row per declared field, static ones included. toMap returns null if any field is
		// inaccessible, so only beans with public fields like CommConfig get rows.
		LinkedHashMap<String, Object> configValues=ReflectUtil.toMap(bean);
		if (configValues == null) {
			return;
		}
		for (final Map.Entry<String, Object> entry : configValues.entrySet()) {
			final String fieldName=entry.getKey();
			final Object value = entry.getValue();
			final Object target = bean;
			// Only values whose text is "true" or "false" (a Boolean or such a string) get a
			// checkbox; every other value gets a numeric edit field.
			String text = String.valueOf(value);
			if (text.equals("true") || text.equals("false")) {

				LinearLayout checkBoxLayout = new LinearLayout(context);
				checkBoxLayout.setOrientation(LinearLayout.HORIZONTAL);
				CheckBox checkBox = new CheckBox(context);
				checkBox.setText(fieldName);
				checkBox.setChecked(text.equals("true"));
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Logger.log(TAG,"value:"+isChecked);
						// Stores a Boolean. Reflection unboxes it for a primitive boolean field,
						// and for an Object field it replaces the previous value.
						ReflectUtil.setField(clazz, target, fieldName, isChecked);
					}
				});
				checkBoxLayout.addView(checkBox, wrapParams);
				parentView.addView(checkBoxLayout,rowParams);
			}else{
				Logger.log(TAG,"add configuration view");
				LinearLayout nameAndEditLayout = new LinearLayout(context);
				nameAndEditLayout.setOrientation(LinearLayout.HORIZONTAL);
				
				TextView nameText = new TextView(context);
				nameText.setText(fieldName);
				final EditText valueEdit = new EditText(context);
				// A null field value starts as an empty box, and the field keeps null until a
				// digit is typed.
				valueEdit.setText(value == null ? "" : value.toString());
				valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
				valueEdit.addTextChangedListener(new TextWatcher() {

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
						
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
						Logger.log(TAG,"value:"+valueEdit.getText().toString());
						// Clearing the text keeps the last value in the bean. Text that does
						// not parse for the field's type is not stored.
						if (!valueEdit.getText().toString().equals("")) {
							// Stores a value parsed to match the field's type; setField returns
							// false when the field's type cannot take it.
							try {
								ReflectUtil.setField(clazz, target, fieldName, parseForField(clazz, fieldName, valueEdit.getText().toString()));
							} catch (NumberFormatException e) {
								Logger.log(TAG,"invalid value:"+valueEdit.getText().toString());
							}
						}
					}

					@Override
					public void afterTextChanged(Editable s) {
						
					}
				});
				
				nameAndEditLayout.addView(nameText, wrapParams);
				nameAndEditLayout.addView(valueEdit, rowParams);
				parentView.addView(nameAndEditLayout,rowParams);
			}
		}

		
		
	}
	/**
	 * Picks the parser from the field's declared type. long or Long gives a Long, double or Double
	 * gives a Double, and String returns the text unchanged. Every other type gives an Integer,
	 * including int, Object, and an unknown field whose type stays null. For example, "42" on a
	 * long field returns 42L, and "4.5" on an int field throws NumberFormatException, which the
	 * text listeners catch.
	 */
	static Object parseForField(Class clazz, String fieldName, String text) {
		Class type = null;
		try {
			type = clazz.getDeclaredField(fieldName).getType();
		} catch (NoSuchFieldException e) {
			Logger.log(TAG,"no field:"+fieldName);
		}
		if (type == long.class || type == Long.class) return Long.parseLong(text);
		if (type == double.class || type == Double.class) return Double.parseDouble(text);
		if (type == String.class) return text;
		return Integer.parseInt(text);
	}
	/**添加一个OK按钮
	 * @param parentView 父布局，用于顺序添加UI
	 */
	private void addOkButton(ViewGroup parentView){
		Button okButton = new Button(context);
		okButton.setText("OK");
		okButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				onConfirm(bean);
			}
			
		});
		parentView.addView(okButton,rowParams);
	}
	private void buildContent(){
		// The window size comes from the screen dimensions that SystemInfo reports and is applied
		// before any content is set.
		int width=SystemInfo.getScreenWidth(context);
		int height=SystemInfo.getScreenHeight(context);
		getWindow().setLayout(width, height);//占满屏幕
		LinearLayout verticalLinearLayout = new LinearLayout(context); 
		verticalLinearLayout.setOrientation(LinearLayout.VERTICAL);
		verticalLinearLayout.setKeepScreenOn(true);
		buildConfigViews(verticalLinearLayout);
		addOkButton(verticalLinearLayout);
		// Unlike ConfigParamDialog, the content view is set only after all rows and the OK button
		// have been added.
		setContentView(verticalLinearLayout,matchParams);
	}
	
}
