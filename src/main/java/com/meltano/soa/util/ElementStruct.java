/*
 * Mutable node of a tree describing a schema element, with every property held as a string except
 * the complex flag. Children are kept in insertion order in a raw Vector.
 */
package com.meltano.soa.util;

import java.util.Vector;

/**
 * schema中一个元素的结构: 名称, 路径(从消息元素起以.连接), 出现次数, 类型, 命名空间及子元素
 */
public class ElementStruct {
	String name;

	String mapname;

	/**
	 * Occurrence bounds stay strings, so values such as "unbounded" fit.
	 */
	String minOccurs;

	String maxOccurs;

	String type;

	String namespace;

	/**
	 * Read and written through isConplex and setConplex.
	 */
	boolean isComplex = false;

	Vector childElements = new Vector();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMapname() {
		return mapname;
	}

	public void setMapname(String mapname) {
		this.mapname = mapname;
	}

	public String getMinOccurs() {
		return minOccurs;
	}

	public void setMinOccurs(String minOccurs) {
		this.minOccurs = minOccurs;
	}

	public String getMaxOccurs() {
		return maxOccurs;
	}

	public void setMaxOccurs(String maxOccurs) {
		this.maxOccurs = maxOccurs;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public boolean isConplex() {
		return isComplex;
	}

	public void setConplex(boolean isComplex) {
		this.isComplex = isComplex;
	}

	public void addChildElement(ElementStruct child) {
		childElements.add(child);
	}

	/**
	 * Returns the live Vector, so a caller's changes show up in this element.
	 */
	public Vector getChildElements() {
		return childElements;
	}
}
