/*
 * Builds dom4j XML documents for case configurations and writes them to disk with four-space
 * indentation. saveToFile writes the held document to a path, first giving it a CaseConfig root if
 * it has none. addCaseConfig instead appends a named CaseConfig element under any element the
 * caller passes, filling it from the map that ReflectUtil.toMap returns for an object.
 */
package com.landicorp.testconfig;

import org.dom4j.io.XMLWriter;
import org.dom4j.io.OutputFormat;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class CaseXmlWriter {
    /**
     * Starts empty; in the code here, only saveToFile changes it, by adding a CaseConfig root when
     * none is set.
     */
    Document document;

    public CaseXmlWriter(){
        document = DocumentHelper.createDocument();
    }

    /**
     * FileWriter replaces any existing file at path and encodes text with the platform default
     * charset.
     */
    public void saveToFile(String path){
        String indent = "    ";
        // The true flag makes the writer emit a new line for each element, indenting every nesting
        // level by the four spaces above.
        OutputFormat format = new OutputFormat(indent, true);
        XMLWriter xmlWriter = null;


        try {
            xmlWriter = new XMLWriter(new FileWriter(path), format);

            // The field document is saved; a CaseConfig root is added only if it has none yet.
            if (document.getRootElement() == null) {
                Element root = DocumentHelper.createElement("CaseConfig");
                document.setRootElement(root);
            }

            //写入文档
            xmlWriter.write(document);
            xmlWriter.flush();

        } catch (IOException e) {
            // Failures are passed on to the caller as an unchecked exception.
            e.printStackTrace();
            throw new RuntimeException(e);
        }finally {
            // Closing runs on success and failure alike; a close error is only printed, so it
            // cannot replace the RuntimeException thrown for a failed write.
            try {
                if(xmlWriter!=null)
                    xmlWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each map entry becomes a child named by its key with the value's text, e.g. timeout mapped
     * to 30 gives a timeout element with text 30. Keys must be valid XML names and values
     * non-null, and children follow the map's iteration order.
     */
    public void addCaseConfig(Element root, String caseName, Object file){
        Element cfg = root.addElement("CaseConfig");
        cfg.addAttribute("name", caseName);

        Map<String, Object> properties = ReflectUtil.toMap(file);
        for (Map.Entry<String,Object> entry : properties.entrySet()) {
            String key = entry.getKey().toString();
            Object value = entry.getValue();
            Element keyElement = cfg.addElement(key);
            keyElement.setText(value.toString());
        }
    }


    /**
     * Writes one fixed two-child sample document to student.xml through a byte stream and to
     * student2.xml through a FileWriter, in the working directory, only printing any errors.
     */
    private void writeSample(){
        DocumentHelper.createDocument().setRootElement(DocumentHelper.createElement("student"));

        Element stuElement = DocumentHelper.createElement("student");

        Document document = DocumentHelper.createDocument(stuElement);

        stuElement.addAttribute("name", "zhangsan");

        Element nameElement = stuElement.addElement("hello");

        Element high = stuElement.addElement("world");
        nameElement.setText("hello Text");
        high.setText("world text");

        /*
            xml格式
            indent - 一个字符串,用于缩进输出的每一个级别.
            newlines - 一个布尔值,指示数据是否将整个用新行的结果.
         */
        OutputFormat format = new OutputFormat("    ", true);
        XMLWriter writer = null;
        try {
            writer = new XMLWriter(
                    new FileOutputStream("student.xml"), format);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {
            writer.write(document);
        } catch (IOException e) {
            e.printStackTrace();
        }

        writer = null;
        try {
            writer = new XMLWriter(new FileWriter("student2.xml"),format);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            writer.write(document);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
