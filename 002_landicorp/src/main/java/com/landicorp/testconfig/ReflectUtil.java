/*
 * Static reflection helpers that load a class by name, create an instance through its no-argument
 * constructor, read or write one declared field, or copy every declared field into a map. Most of
 * them print the stack trace on failure and return null or false, while getField throws instead.
 */
package com.landicorp.testconfig;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;

public class ReflectUtil {

	public static Class loadClass(String className){
		Class clazz=null;
		try {
			clazz = Class.forName(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return clazz;
	}
	public static Object createInstance(Class clazz){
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
	 * Looks up only fields declared on the class itself, not inherited ones. Returns false for a
	 * missing field, a blocked access, or a value the field's type rejects.
	 */
	public static boolean setField(Class clazz,Object obj,String fielname,Object value){
		try {
			Field field=clazz.getDeclaredField(fielname);
			field.set(obj,value);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} 
	}
	public static Object getField(Class clazz,Object obj,String fielname,Object value) throws NoSuchFieldException, IllegalAccessException{
			Field field=clazz.getDeclaredField(fielname);
			return field.get(obj);
	}
	public static LinkedHashMap<String, Object> toMap(Object bean){
		try {
			LinkedHashMap<String, Object> map=new LinkedHashMap<String, Object>();
			Class clazz=bean.getClass();
			Field[] fields=clazz.getDeclaredFields();
			for (Field field : fields) {
				Object value=field.get(bean);
				map.put(field.getName(), value);
			}
			return map;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
		
	}
}
