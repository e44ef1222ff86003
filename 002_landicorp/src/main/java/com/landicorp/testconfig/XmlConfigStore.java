package com.landicorp.testconfig;

import b.b.a_2;
import b.b.e.C;
import b.b.e.l;
import b.b.e.w;
import b.b.f_2;
import b.b.g_2;
import b.b.i_2;
import b.b.k_2;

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
		// When no document could be loaded, a new one is built, and the write then replaces
		// whatever the file held.
		f_2 document = loadDocument(xmlFileName);
		if (document == null){//如果没有文件？直接创建并写入
			document=createDocument(initialName);
		}
		k_2 rootElement = getRootElement(document);//当前根节点，没有就创建并添加
		if (rootElement==null) {
			rootElement=i_2.a(initialName);
			document.c(rootElement);
		}
		//如果不存在目标元素，新建空白元素
		boolean shouldCreateDoc=false;
		// findElement also returns null when an earlier child lacks nodeName, so a later matching
		// child is not reused.
		k_2 targetElement = findElement(rootElement, nodeName, nodeValue);
		if (targetElement==null) {
			targetElement = rootElement.d(initialName);
			targetElement.b(nodeName, nodeValue);
			// format is passed to the writer only for a newly added entry or a file that does not
			// exist yet.
			shouldCreateDoc=true;
		}
		updateElements(targetElement, valuesById);//向节点中加入k-v
		
		writeDocument(xmlFileName,document,shouldCreateDoc);
	}
	/**保存数据。注意：如有相同的[出事k-v节点键/值对]存在，则覆盖原有值。
	 * !!采用的是File读取，类路径中的文件请使用saveXml
	 */
	public void saveXmlFile(String xmlFileName, String rootElementName, String nodeName, String nodeValue, LinkedHashMap<String, Object> valuesById) {
		Logger.log(TAG,"writeXml#fileName:"+xmlFileName+";rootElementName:"+rootElementName+";attribute:"+nodeName+";caseName:"+nodeValue);
		f_2 document = loadDocumentFile(xmlFileName);
		if (document == null){//如果没有文件？直接创建并写入
			document=createDocument(rootElementName);
		}
		k_2 rootElement = getRootElement(document);//当前根节点，没有就创建并添加
		if (rootElement==null) {
			rootElement=i_2.a(rootElementName);
			document.c(rootElement);
		}
		//如果不存在目标元素，新建空白元素
		boolean shouldCreateDoc=false;
		k_2 targetElement = findElement(rootElement, nodeName, nodeValue);
		if (targetElement==null) {
			targetElement = rootElement.d(rootElementName);
			targetElement.b(nodeName, nodeValue);
			shouldCreateDoc=true;
		}
		updateElements(targetElement, valuesById);//向节点中加入k-v
		
		writeDocument(xmlFileName,document,shouldCreateDoc);
	
	}
	
	/**
	 * FileWriter truncates the file and uses the platform default charset.
	 */
	private void writeDocument(String xmlFileName,f_2 document,boolean shouldCreateDoc){
		Logger.log(TAG,"writeXmlToFile#fileName:"+xmlFileName);
		
		FileUtil fileUtil = new FileUtil();
		l format = l.n();   
		
		C xmlWriter = null;
		try {
			// Checked before the FileWriter is opened, because opening it creates the file.
			if (fileUtil.exists(xmlFileName)) {
				if (shouldCreateDoc) {
					xmlWriter=new C(new FileWriter(xmlFileName),format);
				}else{
					xmlWriter=new C(new FileWriter(xmlFileName));
				}
			}else{
				xmlWriter=new C(new FileWriter(xmlFileName),format);
			}
			
			xmlWriter.a(document);
			xmlWriter.f();
		} catch (IOException e) {
			// Write errors are only printed; callers get no result.
			e.printStackTrace();
		}finally{
			try {
				if (xmlWriter!=null) {
					xmlWriter.g();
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
		f_2 document = loadDocument(xmlFilePath);
		if (document == null) {
			return false;
		}
		
		k_2 rootElement = getRootElement(document);
		if (rootElement==null) {
			return false;
		}
		
		k_2 targetElement = findElement(rootElement, attribute, caseName);
		if (targetElement == null) {
			return false;
		}
		// An existing key keeps its map position and takes the new value.
		collectElements(targetElement, valuesById);
		return true;
	}
	/**如果不存在目标元素，退出,如有相同的[出事k-v节点键/值对]存在，则覆盖原有值。
	 * @return 返回是否更新成功
	 */
	public boolean updateXmlFile(String xmlFilePath,String attribute,String caseName,LinkedHashMap<String, Object> valuesById) {
		f_2 document = loadDocumentFile(xmlFilePath);
			if (document == null) {
				return false;
			}
			
			k_2 rootElement = getRootElement(document);
			if (rootElement==null) {
				return false;
			}
			
			k_2 targetElement = findElement(rootElement, attribute, caseName);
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
	
	private Class loadClass(String className){
		Class clazz=null;
		try {
			clazz = Class.forName(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return clazz;
	}
	/**
	 * Needs an accessible no-arg constructor; returns null on failure.
	 */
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
	public f_2 loadDocument(String xmlFilePath) {
		w xmlReader = new w();
		f_2 document = null;
		// Class loader resource names take no leading "/"; a missing resource gives a null stream.
		InputStream is = XmlConfigStore.class.getClassLoader().getResourceAsStream(xmlFilePath);
		Logger.log(TAG,"getDocumentIn fileName:"+xmlFilePath);
		try {
			document = xmlReader.a(is);
		} catch (g_2 e) {
			e.printStackTrace();
		}
		return document;
	}
	/**
	 * 按用户输入的路径读取文件系统中的XML文档，失败时返回null。
	 */
	public f_2 loadDocumentFile(String xmlFilePath) {
		w xmlReader = new w();
		f_2 document = null;
		Logger.log(TAG,"getDocumentOut fileName:"+xmlFilePath);
		try {
			document=xmlReader.a(new File(xmlFilePath));
		} catch (g_2 e) {
			e.printStackTrace();
		}
		return document;
	}


	/**
	 * 从给定xml文档中获取根节点。
	 * @param document
	 * @return
	 */
	public k_2 getRootElement(f_2 document) {
		k_2 rootElement = document.f();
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
	public k_2 findElement(k_2 parentElement, String nodeName, String nodeValue) {
		Logger.log(TAG,"findElement findElement:"+nodeName+";caseName:"+nodeValue);
		k_2 targetElement = null;
        // Scans direct children only, in document order; the first match wins.
        for (Iterator<k_2> iterator = parentElement.t(); iterator.hasNext();) {  
            k_2 element = (k_2) iterator.next();
            a_2 attribute=element.m(nodeName);
            if (attribute==null) {//该子节点没有此属性时结束查找
            	return null;
            }
            Logger.log(TAG,"value:"+attribute.getValue()+" ;name:"+attribute.getName()+";text:"+attribute.l());
            // Exact, case-sensitive match; a null nodeValue never matches.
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
	private void collectElements(k_2 targetElement,LinkedHashMap<String, Object> allKvData){
        // A repeated child name keeps its first position in the map but holds the last child's
        // value.
        for (Iterator<k_2> iterator = targetElement.t(); iterator.hasNext();) {  
            k_2 element = (k_2) iterator.next();
            Logger.log(TAG,"name:"+element.getName()+"#text:"+element.l());
            allKvData.put(element.getName(), element.l());
        }
	}
	
	/**
	 * Each key is matched against child names, and only the first child with that name is changed.
	 * value.toString() throws on a null value.
	 */
	private void updateElements(k_2 element,LinkedHashMap<String, Object> valuesByName){
		Logger.log(TAG,"modifyElement...");
		//每个k-v保存为一个子节点：
		for (Map.Entry<String, Object> kv : valuesByName.entrySet()) {
			String keyName = kv.getKey().toString();
			Object value = kv.getValue();
			boolean hasExisted=false;
			for (Iterator iterator = element.t(); iterator.hasNext();) {  
	            k_2 childElement = (k_2) iterator.next();
	            if (childElement.getName().equals(keyName)) {
	            	hasExisted=true;
	            	childElement.v(value.toString());
	            	break;
				}
			}
			if(hasExisted){//已存在的子节点的值已在上面更新
				//do nothing
			}else{//添加一个新的子节点
				k_2 childElement=element.d(keyName);
				childElement.v(value.toString());
			}
		}
		
	}
	public f_2 createDocument(String initialName){
		Logger.log(TAG,"createXml. rootElementName:"+initialName);
		f_2 document = i_2.a();
		k_2 rootElement = i_2.a(initialName);  
	    document.c(rootElement);
		return document;
	}

}
