/*
 * Reads and writes named groups of settings in XML documents using dom4j. A document has a root
 * element whose children are each marked by an attribute value, and each marked child's own child
 * elements are the key/value pairs. The update methods find the marked child and copy its pairs
 * into a map, and buildBean turns such a map into an object by reflection. The save methods merge
 * a map into the marked child, adding that child if it is missing, and then write the whole
 * document back. Methods ending in File read from a file system path; the others read a class path
 * resource.
 */
package com.landicorp.testconfig;

import org.dom4j.Attribute;
import org.dom4j.io.XMLWriter;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.landicorp.file.FileUtil;
import com.landicorp.logcat.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 	A tool providing interfaces for storing other class objects into XML document,
 * 	and reading from XML to objects. 
 */
public class XmlConfigStore {
	private static final String TAG="acme_tag_andcomlib_XmlRead";

	/**
	 * 保存数据。注意：如有相同的[出事k-v节点键/值对]存在，则覆盖原有值。
	 */
	public void saveXml(String xmlFileName, String initialName, String nodeName, String nodeValue, LinkedHashMap<String, Object> valuesById) {
		Logger.log(TAG,"writeXml#fileName:"+xmlFileName+";rootElementName:"+initialName+";attribute:"+nodeName+";caseName:"+nodeValue);
		Document document = loadDocument(xmlFileName);
		if (document == null){//如果没有文件？直接创建并写入
			document=createDocument(initialName);
		}
		Element rootElement = getRootElement(document);//当前根节点，没有就创建并添加
		if (rootElement==null) {
			rootElement=DocumentHelper.createElement(initialName);
			document.setRootElement(rootElement);
		}
		//如果不存在目标元素，新建空白元素
		boolean shouldCreateDoc=false;
		// The search returns null at the first child without the attribute; in that case a new
		// marked child is appended and the output will be pretty-printed.
		Element targetElement = findElement(rootElement, nodeName, nodeValue);
		if (targetElement==null) {
			targetElement = rootElement.addElement(initialName);
			targetElement.addAttribute(nodeName, nodeValue);
			shouldCreateDoc=true;
		}
		// Keys that already exist as child elements get new text, and the rest are appended in map
		// order. Each value is written with toString, so a null value throws NullPointerException.
		updateElements(targetElement, valuesById);//向节点中加入k-v
		
		writeDocument(xmlFileName,document,shouldCreateDoc);
	}
	/**保存数据。注意：如有相同的[出事k-v节点键/值对]存在，则覆盖原有值。
	 * !!采用的是File读取，类路径中的文件请使用saveXml
	 */
	public void saveXmlFile(String xmlFileName, String rootElementName, String nodeName, String nodeValue, LinkedHashMap<String, Object> valuesById) {
		// Same flow as saveXml, except that the document is read from the file system.
		Logger.log(TAG,"writeXml#fileName:"+xmlFileName+";rootElementName:"+rootElementName+";attribute:"+nodeName+";caseName:"+nodeValue);
		Document document = loadDocumentFile(xmlFileName);
		if (document == null){//如果没有文件？直接创建并写入
			document=createDocument(rootElementName);
		}
		Element rootElement = getRootElement(document);//当前根节点，没有就创建并添加
		if (rootElement==null) {
			rootElement=DocumentHelper.createElement(rootElementName);
			document.setRootElement(rootElement);
		}
		//如果不存在目标元素，新建空白元素
		boolean shouldCreateDoc=false;
		Element targetElement = findElement(rootElement, nodeName, nodeValue);
		if (targetElement==null) {
			targetElement = rootElement.addElement(rootElementName);
			targetElement.addAttribute(nodeName, nodeValue);
			shouldCreateDoc=true;
		}
		updateElements(targetElement, valuesById);//向节点中加入k-v
		
		writeDocument(xmlFileName,document,shouldCreateDoc);
	
	}
	
	/**
	 * Pretty-prints a new file, or an existing file that gained a new marked child. When only
	 * existing values changed, the file is rewritten in dom4j's default compact format. FileWriter
	 * truncates the file before the document is written.
	 */
	private void writeDocument(String xmlFileName,Document document,boolean shouldCreateDoc){
		Logger.log(TAG,"writeXmlToFile#fileName:"+xmlFileName);
		
		FileUtil fileUtil = new FileUtil();
		OutputFormat format = OutputFormat.createPrettyPrint();   
		
		XMLWriter xmlWriter = null;
		try {
			if (fileUtil.exists(xmlFileName)) {
				if (shouldCreateDoc) {
					xmlWriter=new XMLWriter(new FileWriter(xmlFileName),format);
				}else{
					xmlWriter=new XMLWriter(new FileWriter(xmlFileName));
				}
			}else{
				xmlWriter=new XMLWriter(new FileWriter(xmlFileName),format);
			}
			
			xmlWriter.write(document);
			xmlWriter.flush();
		} catch (IOException e) {
			// Write errors are printed and passed on to the caller.
			e.printStackTrace();
			throw new RuntimeException("Failed to write " + xmlFileName, e);
		}finally{
			try {
				if (xmlWriter!=null) {
					xmlWriter.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	
	}
	/**如果不存在目标元素，退出,如有相同的[出事k-v节点键/值对]存在，则覆盖原有值。
	 * @return 返回是否更新成功
	 */
	public boolean updateXml(String xmlFilePath,String attribute,String caseName,LinkedHashMap<String, Object> valuesById){
		Document document = loadDocument(xmlFilePath);
		if (document == null) {
			return false;
		}
		
		Element rootElement = getRootElement(document);
		if (rootElement==null) {
			return false;
		}
		
		Element targetElement = findElement(rootElement, attribute, caseName);
		if (targetElement == null) {
			return false;
		}
		collectElements(targetElement, valuesById);
		return true;
	}
	/**如果不存在目标元素，退出,如有相同的[出事k-v节点键/值对]存在，则覆盖原有值。
	 * @return 返回是否更新成功
	 */
	public boolean updateXmlFile(String xmlFilePath,String attribute,String caseName,LinkedHashMap<String, Object> valuesById) {
		Document document = loadDocumentFile(xmlFilePath);
			if (document == null) {
				return false;
			}
			
			Element rootElement = getRootElement(document);
			if (rootElement==null) {
				return false;
			}
			
			Element targetElement = findElement(rootElement, attribute, caseName);
			if (targetElement == null) {
				return false;
			}
			collectElements(targetElement, valuesById);
			return true;
	}

	/**
	 * 从给定的k-v对中，生成目标类，并赋值
	 * @param valuesByName
	 * @return
	 */
	public Object buildBean(String className,LinkedHashMap<String, Object> valuesByName){
		Class clazz=loadClass(className);
		if (clazz==null) {
			return null;
		}
		Object bean=instantiate(clazz);
		if (bean==null) {
			return null;
		}
		Iterator<Map.Entry<String, Object>> iterator=valuesByName.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<String,Object> entry=iterator.next();
			String name = entry.getKey();
			Logger.log(TAG,"##NAME##:"+name+";###VALUE###:"+entry.getValue());
			ReflectUtil.setField(clazz, bean, name, entry.getValue());
		}
		return bean;
	}
	
	/**
	 * Behaves the same as ReflectUtil.loadClass, and instantiate below matches
	 * ReflectUtil.createInstance.
	 */
	private Class loadClass(String className){
		Class clazz=null;
		try {
			clazz = Class.forName(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return clazz;
	}
	private Object instantiate(Class clazz){
		Object obj=null;
		try {
			obj=clazz.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * 从类路径读取XML文档，失败时返回null。
	 */
	public Document loadDocument(String xmlFilePath) {
		SAXReader xmlReader = new SAXReader();
		Document document = null;
		// The class loader resolves the name from the class path root, so it is written without a
		// leading slash, as in com/landicorp/xml/ConfigurationTestDemo.xml.
		InputStream is = XmlConfigStore.class.getClassLoader().getResourceAsStream(xmlFilePath);
		Logger.log(TAG,"getDocumentIn fileName:"+xmlFilePath);
		try {
			document = xmlReader.read(is);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return document;
	}
	/**
	 * 按用户输入的路径读取文件系统中的XML文档，失败时返回null。
	 */
	public Document loadDocumentFile(String xmlFilePath) {
		SAXReader xmlReader = new SAXReader();
		Document document = null;
		Logger.log(TAG,"getDocumentOut fileName:"+xmlFilePath);
		try {
			document=xmlReader.read(new File(xmlFilePath));
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return document;
	}


	/**
	 * 从给定xml文档中获取根节点。
	 * @param document
	 * @return
	 */
	public Element getRootElement(Document document) {
		Element rootElement = document.getRootElement();
		Logger.log(TAG,"root element:"+rootElement.getName());
		return rootElement;
	}

	/**
	 * 遍历给定元素的直接子元素，返回属性nodeName的值等于nodeValue的第一个子元素；
	 * 遇到没有该属性的子元素时返回null。
	 * @param parentElement
	 * @param nodeName
	 * @param nodeValue
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Element findElement(Element parentElement, String nodeName, String nodeValue) {
		Logger.log(TAG,"findElement findElement:"+nodeName+";caseName:"+nodeValue);
		Element targetElement = null;
        for (Iterator<Element> iterator = parentElement.elementIterator(); iterator.hasNext();) {  
            Element element = (Element) iterator.next();
            Attribute attribute=element.attribute(nodeName);
            if (attribute==null) {//该子节点没有此属性时结束查找
            	return null;
            }
            Logger.log(TAG,"value:"+attribute.getValue()+" ;name:"+attribute.getName()+";text:"+attribute.getText());
            // The comparison is exact and case-sensitive, and the first match wins, so later
            // children with the same value are never reached.
            if (attribute.getValue().equals(nodeValue)) {
            	targetElement=element;
            	break;
            }
        }
		return targetElement;
	}
	/**
	 * 把目标元素的所有子节点名称和文本收集起来，放在map中。
	 * @param targetElement
	 * @param allKvData
	 */
	@SuppressWarnings("unchecked")
	private void collectElements(Element targetElement,LinkedHashMap<String, Object> allKvData){
        for (Iterator<Element> iterator = targetElement.elementIterator(); iterator.hasNext();) {  
            Element element = (Element) iterator.next();
            Logger.log(TAG,"name:"+element.getName()+"#text:"+element.getText());
            // A repeated child name overwrites the earlier value but keeps its first position,
            // because LinkedHashMap keeps the original insertion order when a key is put again.
            allKvData.put(element.getName(), element.getText());
        }
	}
	
	/**
	 * For each map entry, only the first child with the same name is updated, so a key that
	 * appears twice under the element keeps its second child unchanged.
	 */
	private void updateElements(Element element,LinkedHashMap<String, Object> valuesByName){
		Logger.log(TAG,"modifyElement...");
		//每个k-v保存为一个子节点：
		for (Map.Entry<String, Object> kv : valuesByName.entrySet()) {
			String keyName = kv.getKey().toString();
			Object value = kv.getValue();
			boolean hasExisted=false;
			for (Iterator iterator = element.elementIterator(); iterator.hasNext();) {  
	            Element childElement = (Element) iterator.next();
	            if (childElement.getName().equals(keyName)) {
	            	hasExisted=true;
	            	childElement.setText(value.toString());
	            	break;
				}
			}
			if(hasExisted){//已存在的子节点的值已在上面更新
				//do nothing
			}else{//添加一个新的子节点
				Element childElement=element.addElement(keyName);
				childElement.setText(value.toString());
			}
		}
		
	}
	/**
	 * Returns a document with a single empty root element of the given name.
	 */
	public Document createDocument(String initialName){
		Logger.log(TAG,"createXml. rootElementName:"+initialName);
		Document document = DocumentHelper.createDocument();
		Element rootElement = DocumentHelper.createElement(initialName);  
	    document.setRootElement(rootElement);
		return document;
	}

}
