package com.landicorp.testconfig;

/**
 * One LTCase entry of a case list file, as CaseXmlReader reads it.
 */
public class TestCase2 {
	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
