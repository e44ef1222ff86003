/*
 * Reads a test-case XML file with a pull parser and turns each LTCase element into a TestCase2
 * holding the text of its id and name children. parseCases walks the start and end tag events
 * once, builds one object between an LTCase start tag and its end tag, and adds it to the list
 * when that end tag arrives. It also stores the text of any CaseName element in a field.
 * getCaseName reads that field and runs a parse first if the field is still null.
 */
package com.landicorp.testconfig;

import android.util.Xml;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class CaseXmlReader {
	private static final String TAG="acme_tag_andcomlib_LTCaseTest";
	String filePath=null;  
	public CaseXmlReader(String xmlFilePath) {
		filePath=xmlFilePath;
	}
	
	/**
	 * Opens the file again on every call and closes it in the finally block even when parsing
	 * throws. An id or name tag outside an LTCase is ignored because testcase is null there.
	 */
	public List<TestCase2> parseCases() throws Exception{  
	    FileInputStream inStream = new FileInputStream(filePath);  
	    try {
	    List<TestCase2> testCases = new ArrayList<TestCase2>();  
	    TestCase2 testcase=null;  
	    XmlPullParser parser=Xml.newPullParser();  
	    parser.setInput(inStream, "UTF-8");  
	    int eventType=parser.getEventType();  
	    while(eventType!=XmlPullParser.END_DOCUMENT){  
		    switch (eventType) {  
	            case XmlPullParser.START_TAG://开始元素事件  
		            String name = parser.getName();  
		            if (name.equals("LTCase")) {  
		            	testcase = new TestCase2();
		            }
		            if (name.equals("id")&&testcase!=null) {  
		            	testcase.setId(parser.nextText());
		            } 
		            if (name.equals("name")&&testcase!=null) {  
		            	testcase.setName(parser.nextText());
		            }
		            // Unlike id and name, CaseName is read whether or not an LTCase is open, and
		            // when several appear the last one wins.
		            if (name.equals("CaseName")){
		            	caseName=parser.nextText();
		            }
		        break;  
		          
	            case XmlPullParser.END_TAG://结束元素事件  
		            if (parser.getName().equals("LTCase")&&testcase!=null) {  
		            	testCases.add(testcase);  
		            	testcase = null;
		            } 
		        break;  
	    	}  
	    eventType=parser.next();  
	    }  
	    return testCases;     
	    } finally {
	    	inStream.close();
	    }
	}

	private String caseName=null;
	public String getCaseName(){
		// A file without a CaseName tag leaves the field null, so every later call parses the
		// whole file again and still returns null.
		if (caseName==null) {
			try {
				parseCases();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return caseName;
	}
}
