/*
 * Serializable bean that holds a name and an age behind getters and setters, with the no-argument
 * constructor that newInstance requires.
 */
package com.landicorp.testconfig;

import java.io.Serializable;

public  class Person implements Serializable{

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -7060210544600464481L;
	private String name;
	private int age;
	public Person() {
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getAge() {
		return age;
	}
	public void setAge(int age) {
		this.age = age;
	}

}
