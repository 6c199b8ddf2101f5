/*
 * Parses XML service description documents with DOM and pulls out attributes and text: the name
 * and description of the root element, the name and description of the first porttype element, the
 * name and description of that element's operation children, the descriptions of parm elements,
 * and the text of the first asy element. String arguments are handed to DocumentBuilder.parse as
 * URIs, so they may be file paths or http URLs; stream overloads read an already opened
 * InputStream. Each call parses the document afresh through newFactory, and the operation and
 * porttype description helpers get their porttype list from getPTNodeList. Caught exceptions are
 * printed and the method returns its initial value instead of throwing.
 */
package com.meltano.soa.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DOMParse{

	// Factory with external entity resolution disabled.
	private static DocumentBuilderFactory newFactory() throws ParserConfigurationException {
		DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
		// setFeature throws ParserConfigurationException when the parser does not support a
		// feature; every caller catches that type.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return factory;
	}
	
	public void parseXML(String path){
		try {
			DocumentBuilderFactory dbf=newFactory();
			DocumentBuilder db=dbf.newDocumentBuilder();
			Document doc=db.parse(path);
			
			// getElementsByTagName matches at any depth in document order, so item(0) is the first
			// porttype in the file.
			NodeList nl= doc.getElementsByTagName("porttype");
			System.out.println(nl.getLength());
			if(nl.getLength()>0){
				System.out.println("run");
				Element pt= (Element)nl.item(0);
				System.out.println(pt.getFirstChild().getNodeValue());
				
				// Walks only the direct children of porttype, including whitespace text nodes; the
				// name test below skips everything that is not an operation element.
				Node p= pt.getFirstChild();
				while(p !=null){
					System.out.println("nodename:"+p.getNodeName());
					if(p.getNodeName().equals("operation")){
						String s1= p.getAttributes().getNamedItem("description").getNodeValue();
						System.out.println("s1 nodeValue:"+s1);
					}
					
					p=p.getNextSibling();
				}
			}
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}
	
	public String getPortTypeName(String path){
		System.out.println("getPortTypeName**********");
		NodeList nl= null;
		// Stays "" if parsing fails, and that is what gets returned.
		String portTypeName="";
		try {
			DocumentBuilderFactory dbf=newFactory();
			DocumentBuilder db=dbf.newDocumentBuilder();
			Document doc=db.parse(path);
			
			nl= doc.getElementsByTagName("porttype");
			Element pt= (Element)nl.item(0);
			// DOM getAttribute gives "" rather than null when the element has no name attribute.
			portTypeName=pt.getAttribute("name");
			System.out.println("porttype zzzz:"+pt.getAttribute("name"));
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return portTypeName;
	}
	
	/**
	 * Returns the porttype list, or null when parsing throws before the list is assigned.
	 */
	public NodeList getPTNodeList(String path){
		NodeList nl= null;
		try {
			DocumentBuilderFactory dbf=newFactory();
			DocumentBuilder db=dbf.newDocumentBuilder();
			Document doc=db.parse(path);
			
			nl= doc.getElementsByTagName("porttype");
			Element pt= (Element)nl.item(0);
			System.out.println("porttype:"+pt.getAttribute("name"));
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return nl;
	}
	
	public NodeList getPTNodeList(InputStream stream){
		NodeList nl= null;
		try {
			DocumentBuilderFactory dbf=newFactory();
			DocumentBuilder db=dbf.newDocumentBuilder();
			Document doc=db.parse(stream);
			
			// Unlike the path overload, this one does not touch item(0), so a document with no
			// porttype yields an empty list.
			nl= doc.getElementsByTagName("porttype");
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return nl;
	}
	
	public String getPTDes(String path){
		NodeList nl=getPTNodeList(path);
		String des="";
		// With no porttype element the description stays "" and is returned as is.
		if(nl.getLength()>0){
			Element portType= (Element) nl.item(0);
			// Expects the porttype to carry a description attribute.
			des= portType.getAttributes().getNamedItem("description").getNodeValue();
		}
		
		System.out.println("portTypeDes:"+des);
		return des;
	}
	
	public String getPTDes(InputStream stream){
		NodeList nl=this.getPTNodeList(stream);
		String des="";
		if(nl.getLength()>0){
			
			Element portType= (Element) nl.item(0);
			des= portType.getAttributes().getNamedItem("description").getNodeValue();
		}
		
		System.out.println("portType:"+des);
		return des;
	}
	
	public String[] getOperationDes(String path){
		int i=0;
		NodeList nl=getPTNodeList(path);
		
		// Collects operation descriptions in document order; they become the returned array.
		ArrayList list= new ArrayList();
		ArrayList operName= new ArrayList();
		
		Element portType= (Element) nl.item(0);
		
		Node p= portType.getFirstChild();
		while(p !=null){
			// Every operation child must have both description and name attributes.
			if(p.getNodeName().equals("operation")){
				String s1= p.getAttributes().getNamedItem("description").getNodeValue();
				list.add(s1);
				
				String opName=p.getAttributes().getNamedItem("name").getNodeValue();
				operName.add(opName);
				System.out.println("des nodeValue:"+list.get(i)+" name:"+opName);
				i++;
			}
			
			p=p.getNextSibling();
		}
		// Copies the collected descriptions in order, e.g. two operations give an array of length
		// 2 with the first operation's description at index 0.
		String[] des=new String[list.size()];
		for(i=0;i<list.size();i++){
			des[i]=(String)list.get(i);
			System.out.println("des:"+des[i]);
		}
		return des;
	}
	
	public String[] getOperationDes(InputStream stream){
		int i=0;
		NodeList nl=this.getPTNodeList(stream);
		
		ArrayList list= new ArrayList();
		
		Element portType= (Element) nl.item(0);
		
		Node p= portType.getFirstChild();
		while(p !=null){
			if(p.getNodeName().equals("operation")){
				String s1= p.getAttributes().getNamedItem("description").getNodeValue();
				list.add(s1);
				System.out.println("s1 nodeValue:"+list.get(i));
				i++;
			}
			
			p=p.getNextSibling();
		}
		String[] des=new String[list.size()];
		for(i=0;i<list.size();i++){
			des[i]=(String)list.get(i);
			System.out.println("des:"+des[i]);
		}
		return des;
	}
	
	/**
	 * Builds one string from the operations of the first porttype in the form name(description),
	 * with a comma after each entry.
	 */
	public String getOperationAndDes(String path){
		int i=0;
		NodeList nl=getPTNodeList(path);
		String nameDes="";
		ArrayList list= new ArrayList();
		ArrayList operName= new ArrayList();
		String opName="";
		
		Element portType= (Element) nl.item(0);
		
		Node p= portType.getFirstChild();
		while(p !=null){
			if(p.getNodeName().equals("operation")){
				String s1= p.getAttributes().getNamedItem("description").getNodeValue();
				
				list.add(s1);
				
				opName=p.getAttributes().getNamedItem("name").getNodeValue();
				operName.add(opName);
				i++;
				
				// The left operand is a String, so the char '(' is appended as text, e.g.
				// operation add with description sum of two appends "add(sum of two),".
				nameDes+=opName+'('+s1+"),";
			}
			
			p=p.getNextSibling();
		}
		System.out.println("DOMParse nameDes:"+nameDes);
		// substring over the full length keeps the whole text, trailing comma included, e.g.
		// "add(x),sub(y),".
		return nameDes.substring(0,nameDes.length());
	}
	
	public String getOperationAndDes(InputStream stream){
		int i=0;
		NodeList nl=this.getPTNodeList(stream);
		String nameDes="";
		ArrayList list= new ArrayList();
		ArrayList operName= new ArrayList();
		String opName="";
		
		Element portType= (Element) nl.item(0);
		
		Node p= portType.getFirstChild();
		while(p !=null){
			if(p.getNodeName().equals("operation")){
				String s1= p.getAttributes().getNamedItem("description").getNodeValue();
				
				list.add(s1);
				
				opName=p.getAttributes().getNamedItem("name").getNodeValue();
				operName.add(opName);
				i++;
				
				nameDes+=opName+'('+s1+"),";
			}
			
			p=p.getNextSibling();
		}
		
		// Same format as the path overload, e.g. "add(x),sub(y),".
		return nameDes;
	}
	
	public String getBusinessServiceDes(String path){
		String serviceDes="";
		DocumentBuilderFactory factory;
		try {
			factory = newFactory();
			DocumentBuilder builder;
			builder = factory.newDocumentBuilder();
			Document doc = builder.parse(path);
			// The description is read from the root element's attributes, not from any porttype.
			Node node=doc.getDocumentElement();
			serviceDes=node.getAttributes().getNamedItem("description").getNodeValue();
			System.out.println(serviceDes);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		}
		
		if(serviceDes!=null)
			System.out.println("DOMParse serviceDes:"+serviceDes);
		return serviceDes;
	}
	
	/**
	 * Only the three checked exception types are caught here.
	 */
	public String getBusinessServiceName(String path){
		String serviceName="";
		DocumentBuilderFactory factory;
		try {
			factory = newFactory();
			DocumentBuilder builder;
			builder = factory.newDocumentBuilder();
			Document doc = builder.parse(path);
			Node node=doc.getDocumentElement();
			serviceName=node.getAttributes().getNamedItem("name").getNodeValue();
			System.out.println(serviceName);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		System.out.println("DOMParse serviceDes:"+serviceName);
		return serviceName;
	}
	
	public String getBusinessServiceDes(InputStream stream){
		String serviceDes="";
		DocumentBuilderFactory factory;
		try {
			factory = newFactory();
			DocumentBuilder builder;
			builder = factory.newDocumentBuilder();
			Document doc = builder.parse(stream);
			Node node=doc.getDocumentElement();
			serviceDes=node.getAttributes().getNamedItem("description").getNodeValue();
			System.out.println(serviceDes);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return serviceDes;
	}
	
	/**
	 * The argument is a URI string despite its name; DocumentBuilder.parse resolves it.
	 */
	public String getServiceParameterDes(String stream){
		System.out.println("getServiceParameterDes");
		String serviceParaDes="";
		DocumentBuilderFactory factory;
		try {
			factory = newFactory();
			DocumentBuilder builder;
			builder = factory.newDocumentBuilder();
			Document doc = builder.parse(stream);
			// Matches parm elements at any depth, in document order.
			NodeList nl=doc.getElementsByTagName("parm");
			// With no parm elements the method returns "" at once.
			if(nl.getLength()>0){
			for(int i=0;i<nl.getLength();i++){
				Element para= (Element)nl.item(i);
				// A parm without a description adds an empty entry, e.g. descriptions a, none, b
				// build "a,,b,".
				serviceParaDes+=para.getAttribute("description")+",";
				
			}}else return serviceParaDes;
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// An empty result, whether from a parse failure or no entries, comes back unchanged;
		// otherwise the trailing comma is cut, so "a,b," becomes "a,b".
		if(serviceParaDes.length()==0)
			return serviceParaDes;
		System.out.println("domparse sub:"+serviceParaDes.substring(0,serviceParaDes.length()-1));
		return serviceParaDes.substring(0,serviceParaDes.length()-1);
	}
	
	public String getServiceParameterDes(InputStream stream){
		System.out.println("getServiceParameterDes");
		String serviceParaDes="";
		DocumentBuilderFactory factory;
		try {
			factory = newFactory();
			DocumentBuilder builder;
			builder = factory.newDocumentBuilder();
			Document doc = builder.parse(stream);
			NodeList nl=doc.getElementsByTagName("parm");
			// No early return here, but zero parm elements still end as "" through the length
			// check below.
			for(int i=0;i<nl.getLength();i++){
				Element para= (Element)nl.item(i);
				serviceParaDes+=para.getAttribute("description")+",";
			}
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(serviceParaDes.length()==0)
			return serviceParaDes;
		System.out.println(serviceParaDes.substring(0,serviceParaDes.length()-1));
		return serviceParaDes.substring(0,serviceParaDes.length()-1);
	}
	public String getServiceAsynDes(String path){
		System.out.println("getServiceAsynDes");
		String isAsy="";
		DocumentBuilderFactory factory;
		try {
			factory = newFactory();
			DocumentBuilder builder;
			builder = factory.newDocumentBuilder();
			Document doc = builder.parse(path);
			// Reads the text of the first child of the first asy element, e.g. <asy>true</asy>
			// gives "true".
			NodeList nl=doc.getElementsByTagName("asy");
			Element asy= (Element)nl.item(0);
			isAsy=asy.getFirstChild().getNodeValue();
			System.out.println("asy:"+isAsy);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isAsy;
	}
	
	
	/**
	 * Runs getServiceParameterDes on one sample URL as a manual check; the other local strings are
	 * not passed to any call.
	 */
	public static void main(String[] args){
		String path= "I:\\ESBConfig\\tomcat-uddi\\webapps\\uddi4jdemo\\src\\util\\riskservice.xml";
		String desStream="http://172.16.17.58:8080/axis/description/riskservice.xml";
		String desStream1="http://172.16.17.59:9080/soaeppWeb/soaconfig/172.16.17.59/risk3.xml";
		
		DOMParse parse= new DOMParse();
		parse.getServiceParameterDes("http://172.16.17.59:9080/soaeppWeb/soaconfig/172.16.17.59/sample.xml");
	}

}
