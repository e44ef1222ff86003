/*
 * Shows a dialog that loads one named block of key/value settings from an XML file, builds an
 * instance of a given class from them by reflection, and lets the user edit each value before the
 * object goes to the subclass's onConfirm. In onCreate, loadConfig fills configValues through
 * XmlConfigStore, and buildContent lays out one row per entry plus an OK button only when that
 * load succeeds. Each row's listener writes changes straight into the shared bean, so the object
 * passed to onConfirm already holds the edits. Typed text is converted by
 * TestConfigDialog.parseForField.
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

import java.util.LinkedHashMap;
import java.util.Map;

/**要使用这个类配置参数，需要先创建一个String key-Value形式的XML文件，
 * 根节点下带有属性attributeName=caseName的子节点，其子节点即为各配置项。
 */
public abstract class  ConfigParamDialog extends Dialog{

	private static final String TAG = "acme_tag_andcomlib_AcmeTestConfigDialog";
	Context context;
	ViewGroup.LayoutParams matchParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	LinearLayout.LayoutParams rowParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	LinearLayout.LayoutParams wrapParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	XmlConfigStore xmlReader=new XmlConfigStore();
	/**
	 * Keeps the XML child order, so rows appear in the same order as the elements in the file, and
	 * every value is the element's text as a String.
	 */
	LinkedHashMap<String, Object> configValues=new LinkedHashMap<String, Object>();
	String xmlPath;
	String caseName;
	String className;
	String attributeName;
	/**
	 * Set in buildConfigViews and handed to onConfirm by the OK button; it stays null if the class
	 * cannot be loaded or instantiated.
	 */
	Object bean=null;
	
	public ConfigParamDialog(Context context,String filename,String className,String attributeName,String caseName) {
		super(context);
		this.context=context;
		this.caseName=caseName;
		this.xmlPath=filename;
		this.attributeName=attributeName;
		this.className=className;
	}
	/**
	 * Called with the edited bean when OK is pressed; nothing in this class closes the dialog
	 * afterwards, so the implementation must do it if needed.
	 */
	public abstract void onConfirm(Object bean);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log(TAG,"onCreate");
		setTitle("config param");
		// When loading fails, the dialog shows only its title, with no rows and no OK button.
		boolean loadConfigSuccess=loadConfig(xmlPath,attributeName,caseName);
		Logger.log(TAG,"解析是否成功:"+loadConfigSuccess);
		if (loadConfigSuccess) {
			buildContent();
		}
	}
	/**根据参数读取XML文件中的配置项
	 * @param xmlPath 配置文件路径，以"/"开头时按文件读取，否则从类路径读取
	 * @param attributeName 用于匹配节点的属性名
	 * @param caseName 配置的名称，相应于配置文件中该属性的值
	 * @return 是否配置解析成功
	 */
	private boolean loadConfig(String xmlPath,String attributeName,String caseName){
		boolean success = false;
		// Both readers add to configValues without clearing it, so entries already in the map stay
		// and matching keys are overwritten.
		if (xmlPath.startsWith("/")) {//绝对路径，从文件系统读取
			success = xmlReader.updateXmlFile(xmlPath, 
					attributeName, caseName, configValues);
		}else{
			success=xmlReader.updateXml(xmlPath, 
					attributeName, caseName, configValues);
		}

		return success;
	}
	/**根据不同类型的值创建配置控件
	 * @param parentView 父布局，用于顺序添加UI
	 */
	private void buildConfigViews(ViewGroup parentView){
		// The bean receives the raw XML strings, so setField succeeds only for fields that can
		// hold a String, such as the Object fields of CommConfig; for any other field it prints
		// the failure and the field keeps its default.
		bean=xmlReader.buildBean(className, configValues);
		// The listeners below use this class to look up the field they write; it is the same class
		// name that buildBean loaded.
		final Class clazz=ReflectUtil.loadClass(className);
		for (final Map.Entry<String, Object> entry : configValues.entrySet()) {
			final String fieldName=entry.getKey();
			final Object value = entry.getValue();
			final Object target = bean;
			// Values arrive from the XML as strings, so only the exact lower-case text true or
			// false gets a checkbox.
			if (value.equals("true") || value.equals("false")) {
				LinearLayout checkBoxLayout = new LinearLayout(context);
				checkBoxLayout.setOrientation(LinearLayout.HORIZONTAL);
				CheckBox checkBox = new CheckBox(context);
				checkBox.setText(fieldName);
				checkBox.setChecked(value.equals("true"));
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Logger.log(TAG,"value:"+isChecked);
						// Replaces the string that came from the XML with a Boolean.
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
				valueEdit.setText(value.toString());
				// Only digits can be typed, and parseForField converts by the field's declared
				// type; for an Object field such as exchangeDataTimeout, typing 6000 stores the
				// Integer 6000.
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
						// Emptying the field leaves the previous value in the bean. A number above
						// 2147483647, e.g. 3000000000, also leaves the previous value in the bean.
						if (!valueEdit.getText().toString().equals("")) {
							try {
								ReflectUtil.setField(clazz, target, fieldName, TestConfigDialog.parseForField(clazz, fieldName, valueEdit.getText().toString()));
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
		LinearLayout verticalLinearLayout = new LinearLayout(context); 
		verticalLinearLayout.setOrientation(LinearLayout.VERTICAL);
		verticalLinearLayout.setKeepScreenOn(true);
		// The content view is set before any rows are added; the rows still show because they are
		// added to the same layout object.
		setContentView(verticalLinearLayout,matchParams);
		buildConfigViews(verticalLinearLayout);
		addOkButton(verticalLinearLayout);
		
	}
	
	
	/**
	 * Builds a sample dialog for the class path config whose name attribute is BtCtsSdk and logs
	 * every CommConfig field on OK. The cast needs the configured class to be CommConfig or a
	 * subclass, or onConfirm throws ClassCastException; cancel then closes the dialog.
	 */
	private void showConfigDialog(Context context){
		
		Dialog configDialog=new ConfigParamDialog(context, "com/landicorp/xml/ConfigurationTestDemo.xml", "com.landicorp.xml.ConfigurationTestDemo", 
				"name", "BtCtsSdk") {
			
			@Override
			public void onConfirm(Object bean) {
				CommConfig cc=(CommConfig)bean;
				Logger.log(TAG,"@@@@@exchangeDataTimeout:"+cc.exchangeDataTimeout);
				Logger.log(TAG,"@@@@@exchangeDataTime:"+cc.exchangeDataTime);
				Logger.log(TAG,"@@@@@exchangeDataLength:"+cc.exchangeDataLength);
				Logger.log(TAG,"@@@@@isDisBond:"+cc.isDisBond);
				Logger.log(TAG,"@@@@@openTime:"+cc.openTime);
				Logger.log(TAG,"@@@@@scanTime:"+cc.scanTime);
				cancel();
			}
		};
		configDialog.show();
		
	}
}
