package com.landicorp.testconfig;

import b.b.e.C;
import b.b.e.l;
import b.b.f_2;
import b.b.i_2;
import b.b.k_2;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class CaseXmlWriter {
    f_2 document;

    public CaseXmlWriter(){
        document = i_2.a();
    }

    public void saveToFile(String path){
        String indent = "    ";
        l format = new l(indent, true);
        // Stays null if the constructor throws, so the finally block can tell whether there is
        // anything to close.
        C xmlWriter = null;


        try {
            xmlWriter = new C(new FileWriter(path), format);

            // This local document shadows the field, so what is saved holds only the CaseConfig
            // root and nothing added through addCaseConfig.
            f_2 document = i_2.a();
            k_2 root = i_2.a("CaseConfig");
            document.c(root);

            //写入只含CaseConfig根节点的文档
            xmlWriter.a(document);
            xmlWriter.f();

        } catch (IOException e) {
            // Failures are only printed, so the caller is not told and the file may be left empty
            // or partial.
            e.printStackTrace();
        }finally {
            try {
                if(xmlWriter!=null)
                    xmlWriter.g();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void addCaseConfig(k_2 root, String caseName, Object file){
        k_2 cfg = root.d("CaseConfig");
        cfg.b("name", caseName);

        Map<String, Object> properties = ReflectUtil.toMap(file);
        for (Map.Entry<String,Object> entry : properties.entrySet()) {
            String key = entry.getKey().toString();
            // A null value here makes value.toString() throw NullPointerException and stops the
            // remaining entries.
            Object value = entry.getValue();
            k_2 keyElement = cfg.d(key);
            keyElement.v(value.toString());
        }
    }


    private void writeSample(){
        i_2.a().c(i_2.a("student"));

        k_2 stuElement = i_2.a("student");

        f_2 document = i_2.a(stuElement);

        stuElement.b("name", "zhangsan");

        k_2 nameElement = stuElement.d("hello");

        k_2 high = stuElement.d("world");
        nameElement.v("hello Text");
        high.v("world text");

        /*
            xml格式
            indent - 一个字符串,用于缩进输出的每一个级别.
            newlines - 一个布尔值,指示数据是否将整个用新行的结果.
         */
        l format = new l("    ", true);
        C writer = null;
        try {
            // The same document is written twice: through a byte stream here and through a
            // FileWriter below.
            writer = new C(
                    new FileOutputStream("student.xml"), format);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {
            writer.a(document);
        } catch (IOException e) {
            e.printStackTrace();
        }

        writer = null;
        try {
            writer = new C(new FileWriter("student2.xml"),format);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            writer.a(document);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            writer.f();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
