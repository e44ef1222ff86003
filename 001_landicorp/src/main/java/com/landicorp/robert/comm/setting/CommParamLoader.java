package com.landicorp.robert.comm.setting;

import android.os.Build;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Loads and saves a parameter bean as XML. The file holds, under the root, an element named as the
 * loader (e.g. "audio") whose class attribute names the bean class, and in it one or more phone
 * sections; each child of a phone is a bean property set through its XCP_set method:
 * <pre>
 * &lt;params&gt;&lt;audio class="com.landicorp.robert.comm.setting.AudioCommParam"&gt;
 *  &lt;phone model="..."&gt;&lt;SendBaud type="short"&gt;3675&lt;/SendBaud&gt;...&lt;/phone&gt;
 * &lt;/audio&gt;&lt;/params&gt;
 * </pre>
 * The phone whose model is this phone's Build.MODEL is taken, else the first one. Each load
 * returns null when the file is missing or cannot be read as such a bean.
 */
public class CommParamLoader<T> {

	private static final String GETTER = "XCP_get";
	private static final String SETTER = "XCP_set";

	private final String name;

	public CommParamLoader(String name) {
		this.name = name;
	}

	public T LoadFromResource(String path) {
		InputStream in = CommParamLoader.class.getClassLoader().getResourceAsStream(path);
		return in == null ? null : load(in);
	}

	public T LoadFromFileSystem(String path) {
		try {
			return load(new FileInputStream(path));
		} catch (Exception e) {
			return null;
		}
	}

	public boolean SaveToFileSystem(String path, T param) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("params");
			Element paramElement = doc.createElement(name);
			paramElement.setAttribute("class", param.getClass().getName());
			Element phone = doc.createElement("phone");
			phone.setAttribute("model", Build.MODEL);
			Method[] methods = param.getClass().getMethods();
			Arrays.sort(methods, new Comparator<Method>() {
				@Override
				public int compare(Method a, Method b) {
					return a.getName().compareTo(b.getName());
				}
			});
			for (Method m : methods) {
				if (m.getName().startsWith(GETTER) && m.getParameterTypes().length == 0) {
					Element property = doc.createElement(m.getName().substring(GETTER.length()));
					property.setAttribute("type", m.getReturnType().getSimpleName());
					property.setTextContent(String.valueOf(m.invoke(param)));
					phone.appendChild(property);
				}
			}
			doc.appendChild(root);
			root.appendChild(paramElement);
			paramElement.appendChild(phone);
			File file = new File(path);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(file));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	private T load(InputStream in) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			Element paramElement = (Element) doc.getElementsByTagName(name).item(0);
			if (paramElement == null) {
				return null;
			}
			NodeList phones = paramElement.getElementsByTagName("phone");
			Element phone = (Element) phones.item(0);
			for (int i = 0; i < phones.getLength(); i++) {
				if (Build.MODEL.equals(((Element) phones.item(i)).getAttribute("model"))) {
					phone = (Element) phones.item(i);
				}
			}
			Object param = Class.forName(paramElement.getAttribute("class")).newInstance();
			if (phone == null) {
				return (T) param;
			}
			for (Node n = phone.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					set(param, n.getNodeName(), n.getTextContent().trim());
				}
			}
			return (T) param;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A property the bean has no setter for is skipped.
	 */
	private static void set(Object param, String property, String value) throws Exception {
		for (Method m : param.getClass().getMethods()) {
			if (m.getName().equals(SETTER + property) && m.getParameterTypes().length == 1) {
				Class<?> type = m.getParameterTypes()[0];
				if (type == String.class) {
					m.invoke(param, value);
				} else {
					Class<?> box = MethodType.methodType(type).wrap().returnType();
					m.invoke(param, box.getMethod("valueOf", String.class).invoke(null, value));
				}
				return;
			}
		}
	}
}
