/*
 * Tests the XML configuration classes. XmlConfigStore writes named cases to one file and reads
 * them back into maps and beans. CaseXmlWriter and CaseXmlReader write and read case lists.
 * ConfigParamDialog and TestConfigDialog build editing rows either from a case in a file or from a
 * bean's fields. Each test works in its own TemporaryFolder. Values are saved as objects but come
 * back from the file as strings.
 */
package com.landicorp.testconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XmlConfigStoreTest {
	/**
	 * Gives each test a fresh folder that is deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void configurationsAreWrittenAndReadBack() throws Exception {
		XmlConfigStore store = new XmlConfigStore();
		String path = tmp.getRoot() + "/config.xml";
		// values builds ordered maps from alternating keys and values, and the LinkedHashMap keeps
		// their insertion order.
		LinkedHashMap<String, Object> first = values("openTime", 50, "isDisBond", false);
		LinkedHashMap<String, Object> second = values("openTime", 80, "scanTime", 3);
		// Both cases go into one file with root config, each case identified by its name
		// attribute. The second save adds to the file, since case1 is still read back afterwards.
		store.saveXmlFile(path, "config", "name", "case1", first);
		store.saveXmlFile(path, "config", "name", "case2", second);

		LinkedHashMap<String, Object> read = new LinkedHashMap<String, Object>();
		// updateXmlFile fills the map passed in with the case's values, and returns true when it
		// finds the case.
		assertTrue(store.updateXmlFile(path, "name", "case1", read));
		// Values come back as strings: 50 becomes "50" and false becomes "false".
		assertEquals(values("openTime", "50", "isDisBond", "false"), read);
		read = new LinkedHashMap<String, Object>();
		assertTrue(store.updateXmlFile(path, "name", "case2", read));
		assertEquals(values("openTime", "80", "scanTime", "3"), read);
		// buildBean creates an instance of the named class and sets its fields from the map
		// entries.
		CommConfig bean = (CommConfig) store.buildBean(CommConfig.class.getName(), read);
		assertEquals("80", bean.openTime);

		// an unknown case, a malformed file and a missing file are not read
		assertFalse(store.updateXmlFile(path, "name", "case3", read));
		// This file ends in the middle of an attribute, so parsing fails and updateXmlFile returns
		// false instead of throwing.
		Files.write(new File(tmp.getRoot(), "bad.xml").toPath(), "<config><config name=".getBytes());
		assertFalse(store.updateXmlFile(tmp.getRoot() + "/bad.xml", "name", "case1", read));
		assertNull(store.loadDocumentFile(tmp.getRoot() + "/none.xml"));
	}

	@Test
	public void caseFilesAreWrittenAndRead() throws Exception {
		String written = tmp.getRoot() + "/cases.xml";
		new CaseXmlWriter().saveToFile(written);
		// With no cases added, the writer still produces an empty CaseConfig root element.
		assertTrue(new String(Files.readAllBytes(new File(written).toPath()), "UTF-8").contains("<CaseConfig/>"));

		String cases = tmp.getRoot() + "/ltcases.xml";
		// The file holds two LTCase elements, each with an id and a name, plus a stray id directly
		// under LTCases.
		Files.write(new File(cases).toPath(), ("<LTCases><CaseName>Bluetooth</CaseName>"
				+ "<LTCase><id>1</id><name>open</name></LTCase>"
				+ "<LTCase><id>2</id><name>send</name></LTCase>"
				+ "<id>3</id></LTCases>").getBytes("UTF-8"));
		CaseXmlReader reader = new CaseXmlReader(cases);
		List<TestCase2> list = reader.parseCases();
		// an id outside a case is ignored
		assertEquals(2, list.size());
		// Cases keep their order from the file, and their values as strings.
		assertEquals("2", list.get(1).getId());
		assertEquals("send", list.get(1).getName());
		assertEquals("Bluetooth", reader.getCaseName());
		// For a missing file the case name stays null and nothing is thrown.
		assertNull(new CaseXmlReader(tmp.getRoot() + "/none.xml").getCaseName());
	}

	@Test
	public void dialogsEditTheConfiguration() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String path = tmp.getRoot() + "/config.xml";
		new XmlConfigStore().saveXmlFile(path, "config", "name", "case1", values("openTime", 50, "isDisBond", false));
		final Object[] confirmed = new Object[1];
		// onConfirm is overridden to capture the bean the dialog builds when it is confirmed.
		ConfigParamDialog dialog = new ConfigParamDialog(activity, path, CommConfig.class.getName(), "name", "case1") {
			@Override
			public void onConfirm(Object bean) {
				confirmed[0] = bean;
			}
		};
		dialog.show();
		ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
		// Rows follow the order in which the case was saved: the first text field holds openTime,
		// and the checkbox holds isDisBond, which was false, so one click makes it true.
		find(content, EditText.class).get(0).setText("75");
		find(content, CheckBox.class).get(0).performClick();
		// Button index 1 confirms. The bean it produces has openTime 75 and isDisBond true.
		find(content, Button.class).get(1).performClick();
		assertEquals(75, ((CommConfig) confirmed[0]).openTime);
		assertEquals(true, ((CommConfig) confirmed[0]).isDisBond);

		// a case the file lacks gives a dialog with no rows
		ConfigParamDialog empty = new ConfigParamDialog(activity, path, CommConfig.class.getName(), "name", "nocase") {
			@Override
			public void onConfirm(Object bean) {
			}
		};
		empty.show();
		// nocase has no values, so no rows are built and the content holds no buttons at all.
		assertEquals(0, find((ViewGroup) empty.findViewById(android.R.id.content), Button.class).size());

		CommConfig config = new CommConfig();
		// TestConfigDialog builds its rows from the fields of the bean it is given, not from a
		// file.
		TestConfigDialog beanDialog = new TestConfigDialog(activity, config) {
			@Override
			public void onConfirm(Object bean) {
				confirmed[0] = bean;
			}
		};
		beanDialog.show();
		content = (ViewGroup) beanDialog.findViewById(android.R.id.content);
		// Text field index 1 is exchangeDataTime, which the assertion below expects to be 60.
		find(content, EditText.class).get(1).setText("60");
		// the Boolean field gets a checkbox
		find(content, CheckBox.class).get(0).performClick();
		List<Button> buttons = find(content, Button.class);
		// Here the last button in the content confirms.
		buttons.get(buttons.size() - 1).performClick();
		assertEquals(60, ((CommConfig) confirmed[0]).exchangeDataTime);
		assertEquals(true, ((CommConfig) confirmed[0]).isDisBond);

		// a bean with private fields opens with no rows instead of crashing
		TestConfigDialog privateDialog = new TestConfigDialog(activity, new Person()) {
			@Override
			public void onConfirm(Object bean) {
			}
		};
		privateDialog.show();
		assertEquals(0, find((ViewGroup) privateDialog.findViewById(android.R.id.content), EditText.class).size());
	}

	/**
	 * Takes each even-index argument as a String key and the argument after it as that key's
	 * value. An odd count throws ArrayIndexOutOfBoundsException when reading i + 1.
	 */
	private static LinkedHashMap<String, Object> values(Object... keysAndValues) {
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/**
	 * Searches depth first, taking children in index order, so results follow layout order. A
	 * match that is itself a ViewGroup is still searched inside.
	 */
	private static <T extends View> List<T> find(ViewGroup group, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof ViewGroup) {
				found.addAll(find((ViewGroup) child, type));
			}
		}
		return found;
	}
}
