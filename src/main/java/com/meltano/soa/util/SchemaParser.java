/*
 * Reads a WSDL document with WSDL4J and turns the XML Schema behind an operation's message into a
 * tree of ElementStruct nodes. The constructor walks the definition and any imported definitions
 * once, filling four shared maps: prefix to namespace, port types, top-level elements and named
 * complex types, the last three keyed by target namespace. All later lookups read only those maps,
 * so they reflect whatever the constructor, or a setter, put there. getOperationMessageStruct
 * finds the message element for an operation and hands it to parseElementtoElementStruct, which
 * recurses through parseComplexTypetoElementStruct until it reaches simple-typed leaves.
 * getAllSchemaEle and getSchemaEle then flatten a finished tree into a list.
 */
package com.meltano.soa.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.PortType;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Title: 解析wsdl中类型</p>
 * <p>Description: 递归调度</p>
 */
public class SchemaParser {
	private Logger log=Logger.getLogger(SchemaParser.class.getName());

	/**
	 * Prefix to namespace URI, merged from every definition and schema read; a later put for the
	 * same prefix replaces the earlier URI.
	 */
	Map namespaces = new Hashtable();
	
	/**
	 * Target namespace to a map of port type local name to PortType.
	 */
	Map porttypes=new Hashtable();
	
	/**
	 * Namespace to a map of element name to DOM Element, holding only elements that are direct
	 * children of a schema.
	 */
	Map SchemaElement = new Hashtable();
	
	/**
	 * Namespace to a map of complexType name to DOM Element, holding only complex types that are
	 * direct children of a schema, so they can be found by a type attribute.
	 */
	Map SchemaConplexType = new Hashtable();
	
	final String TARGETNAMESPACENAME = "targetNamespace";
	
	final String ELEMENTNAME = "element";
	
	final String CONPLEXTYPENAME = "complexType";
	
	final String SIMPLETYPENAME = "simpleType";
	
	final String RESTRICTION = "restriction";
	
	
	/**
	 * Reads the WSDL at the given location and fills every lookup map; any read failure propagates
	 * and no parser is returned.
	 */
	public SchemaParser(String WSDLURL) throws Exception {
		Definition definition = null;
		WSDLFactory wf = WSDLFactory.newInstance();
		WSDLReader wr = wf.newWSDLReader();
		definition = wr.readWSDL(WSDLURL);
		
		readDefinition(definition);
	}
	
	/**
	 * Handles one definition, then recurses into each imported definition that WSDL4J has loaded,
	 * so types and port types from imports share the same maps.
	 */
	private void readDefinition(Definition definition){
		String targetNamespace = definition.getTargetNamespace();
		
		Map tempnamespaces = definition.getNamespaces();
		namespaces.putAll(tempnamespaces);
		
		
		Map porttypemap = definition.getPortTypes();
		Map ptmap = new Hashtable();
		if(porttypemap != null && porttypemap.size() > 0){			
			Iterator porttypeMapvalues = porttypemap.values().iterator();
			while(porttypeMapvalues.hasNext()){
				PortType porttype = (PortType)porttypeMapvalues.next();
				String portypename = porttype.getQName().getLocalPart();
				ptmap.put(portypename, porttype);
			}
			
			// Merges into an existing entry so two definitions with the same target namespace keep
			// the port types of both.
			Map porttypevalues = (Map)porttypes.get(targetNamespace);
			if(porttypevalues != null)
				porttypevalues.putAll(ptmap);
			else
				porttypes.put(targetNamespace,ptmap);
		}
		
		Types types = definition.getTypes();
		if(types != null)
			readTypes(types,targetNamespace);
		
		Map importsmap = definition.getImports();
		if(importsmap != null && importsmap.size() > 0){
			Iterator imports = importsmap.values().iterator();
			while(imports.hasNext()){
				Import i = (Import)imports.next();
				Definition d = i.getDefinition();
				if(d != null)
					readDefinition(d);
			}
		}
	}
	
	
	
	/**
	 * Each extensibility element of the types section is cast to Schema, so every entry is
	 * expected to be an inline schema.
	 */
	private void readTypes(Types types, String targetNamespace) {
		List schemas = types.getExtensibilityElements();
		for(int i = 0; i < schemas.size(); i++){
			Schema schema = (Schema)schemas.get(i);
			readSchema(schema,targetNamespace);
		}
	}
	
	/**	
	 * 获取schema中的targetNamespace,namespaces, <element> ,<complexType>
	 * @param schema
	 * @param defaultNamespace
	 */
	private void readSchema(Schema schema,String defaultNamespace){
		String targetNamespace = "";
		Map tempnamespaces = new Hashtable();
		
		Map elements = new Hashtable();
		Map conplexTypes = new Hashtable();
		
		Element schemaElement = schema.getElement();
		NamedNodeMap attrs = schemaElement.getAttributes();
		
		for(int i = 0; i < attrs.getLength(); i++){
			Attr attr = (Attr)attrs.item(i);
			String attrname = attr.getName();
			String attrvalue = attr.getValue();
			if(TARGETNAMESPACENAME.equalsIgnoreCase(attrname)){
				targetNamespace = attrvalue;
				continue;
			}else{
				if(attrname.indexOf("xmlns") > -1){
					if(attrname.indexOf(":") > -1){
						// For "xmlns:tns", indexOf("s") is 4, so substring(6) gives "tns"; a bare
						// "xmlns" has no colon and is not recorded.
						String prefixname = attrname.substring(attrname.indexOf("s")+2);
						tempnamespaces.put(prefixname, attrvalue);
					}
				}
			}
		}
		//namespace
		if(tempnamespaces.size() > 0)
			namespaces.putAll(tempnamespaces);
		
		// A schema without its own targetNamespace files its declarations under the enclosing
		// WSDL's target namespace.
		if(targetNamespace.trim().equals(""))
			targetNamespace = defaultNamespace;
		
		NodeList schemaChildren = schemaElement.getChildNodes();
		for(int j = 0; j < schemaChildren.getLength(); j++){
			Node temp = schemaChildren.item(j);
			if(temp.getNodeType() == Node.ELEMENT_NODE){
				Element element = (Element)temp;
				String elementLocalname = element.getLocalName();//element name
				//element
				if(ELEMENTNAME.equalsIgnoreCase(elementLocalname)){
					String elementName = element.getAttribute("name");//element name  name
					elements.put(elementName, element);
					continue;
				}
				//complexType
				if(CONPLEXTYPENAME.equalsIgnoreCase(elementLocalname)){
					String conplexTypeName = element.getAttribute("name");
					conplexTypes.put(conplexTypeName, element);
					continue;
				}
				
			}
		}
		
		// Schemas sharing a namespace are merged, and a duplicate name from a later schema
		// replaces the earlier Element.
		Map selements = (Map)SchemaElement.get(targetNamespace);
		if(elements.size() > 0){
			if(selements != null)
				selements.putAll(elements);
			else
				SchemaElement.put(targetNamespace, elements);
		}
		if(conplexTypes.size() > 0){
			Map sconplextypes = (Map)SchemaConplexType.get(targetNamespace);
			if(sconplextypes != null)
				sconplextypes.putAll(conplexTypes);
			else
				SchemaConplexType.put(targetNamespace, conplexTypes);
		}
		
	}
	
	public PortType getPortType(String targetnamespace,String porttypename){
		PortType p = null;
		
		if(targetnamespace == null || targetnamespace.trim().equals("")){
			Iterator porttypemapIterator = porttypes.values().iterator();
			while(porttypemapIterator.hasNext()){
				Map porttypemaptemp = (Map)porttypemapIterator.next();
				p = (PortType)porttypemaptemp.get(porttypename);
				if(p != null)
					return p;
			}
		}else{
			Map porttypes = (Map)this.porttypes.get(targetnamespace);
			if(porttypes != null){
				p = (PortType)porttypes.get(porttypename);
				return p;
			}else
				return p;
		}
		return p;
	}
	
	/**
	 * Builds the ElementStruct for one schema element and, when the element is complex, its whole
	 * subtree; a null element yields null. When parent is given, the new node is also attached to
	 * it.
	 */
	public ElementStruct parseElementtoElementStruct(ElementStruct parent,Element ele, String namespaceElebelong) throws Exception{
		String namespace = namespaceElebelong;

		String name;
		String mapname;
		// Defaults used when the attribute is absent; values are kept as strings, so "unbounded"
		// passes through unchanged.
		String minOccurs = "1";
		String maxOccurs = "1";
		String type;
		boolean isComplex = false;
		ElementStruct currentElementStruct = null;
		if(ele != null){
			String ref = ele.getAttribute("ref");
			if(ref != null && !ref.trim().equals("")){
				// For ref "tns:Order", prefix is "tns" and the name is "Order"; without a colon
				// the prefix is null and the whole value is the name.
				String prefix = ref.indexOf(":") > -1 ? ref.substring(0, ref.indexOf(":")) : null;
				String elementname = ref.substring(ref.indexOf(":") + 1);
				String ns = ele.lookupNamespaceURI(prefix);
				Map elementsmap = ns == null ? null : (Map)SchemaElement.get(ns);
				if(elementsmap == null){
					throw new Exception("the namespace: " +ns +" does not exist");
				}
				Element newelement = (Element)elementsmap.get(elementname);
				// The referenced declaration is parsed in place under the same parent, so the node
				// takes its name, type and occurrences from that declaration.
				currentElementStruct = parseElementtoElementStruct(parent,newelement,ns);
			}else{
				currentElementStruct = new ElementStruct();
				
				name = ele.getAttribute("name");
				if(parent != null)
					mapname = parent.getMapname() + "." + name;
				else
					mapname = name;
				String min = ele.getAttribute("minOccurs");
				if(!(min == null || min.trim().equals("")))
					minOccurs = min; 
				
				String max = ele.getAttribute("maxOccurs");
				if(!(max == null || max.trim().equals("")))
					maxOccurs = max;
				
				type = ele.getAttribute("type");
				// With no type attribute, the first child that is not an annotation decides
				// whether the element is an inline complexType, an inline simpleType or untyped.
				if(type== null || type.trim().equals("")){
					Element extendType = null;
					NodeList extendchildren = ele.getChildNodes();
					for(int l = 0; l < extendchildren.getLength(); l++){
						Node tempextendnode = extendchildren.item(l);
						if(tempextendnode.getNodeType() == Node.ELEMENT_NODE && !"annotation".equals(tempextendnode.getLocalName())){
							extendType = (Element)tempextendnode;
							break;
						}
					}
					//没有类型定义的元素为 anyType, 作为简单元素处理
					String typeElement = extendType == null ? null : extendType.getLocalName();
					if(CONPLEXTYPENAME.equals(typeElement)){
						isComplex = true;
					}else{
						if(SIMPLETYPENAME.equals(typeElement)){
							Element restriction = null;
							NodeList extendrestriction = extendType.getChildNodes();
							for(int l = 0; l < extendrestriction.getLength(); l++){
								Node tempextendnode = extendrestriction.item(l);
								if(tempextendnode.getNodeType() == Node.ELEMENT_NODE && !"annotation".equals(tempextendnode.getLocalName())){
									restriction = (Element)tempextendnode;
									break;
								}
							}
							String restrictionname = restriction.getLocalName();
							if(RESTRICTION.equals(restrictionname)){
								// An inline simpleType takes the base of its restriction as its
								// type, e.g. "xsd:string".
								type = restriction.getAttribute("base");
							}else
								throw new Exception("does not support this type under simpletype: " +restrictionname);
						}else if(typeElement != null)
							throw new Exception("does not support this type: " +typeElement);
					}
				}else{
					// For type "tns:Address", the prefix is resolved on the element itself; the
					// element is complex only if a complexType named "Address" exists under that
					// namespace, so built-in types such as "xsd:int" stay simple.
					String prefix = type.indexOf(":") > -1 ? type.substring(0, type.indexOf(":")) : null;
					String namespacebelong = ele.lookupNamespaceURI(prefix);
					Map complexTypes = namespacebelong == null ? null : (Map)SchemaConplexType.get(namespacebelong);
					if(complexTypes != null && complexTypes.containsKey(type.substring(type.indexOf(":") + 1)))
						isComplex = true;
				}
				
				currentElementStruct.setName(name);
				currentElementStruct.setMapname(mapname);
				currentElementStruct.setMinOccurs(minOccurs);
				currentElementStruct.setMaxOccurs(maxOccurs);
				currentElementStruct.setType(type);
				currentElementStruct.setConplex(isComplex);
				currentElementStruct.setNamespace(namespace);
				
				// Attaching before recursing keeps the children list in document order.
				if(parent != null)
					parent.addChildElement(currentElementStruct);
				
				if(isComplex){
					parseComplexTypetoElementStruct(currentElementStruct,ele);
				}				
			}
		}
		return currentElementStruct;
	}
	
	/**
	 * Locates the complexType for a complex node and parses each element child of its first
	 * content model into child nodes.
	 */
	private void parseComplexTypetoElementStruct(ElementStruct currentElementStruct, Element ele) throws Exception{
		Element complexType;
		String namespacebelong;
		
		String type = currentElementStruct.getType();
		// An empty type means the complexType is inline, so the element's first element child is
		// used and the node's own namespace is inherited.
		if(type == null || type.trim().equals("")){
			complexType = null;
			NodeList extendchildren = ele.getChildNodes();
			for(int l = 0; l < extendchildren.getLength(); l++){
				Node tempextendnode = extendchildren.item(l);
				if(tempextendnode.getNodeType() == Node.ELEMENT_NODE){
					complexType = (Element)tempextendnode;
					break;
				}
			}
			namespacebelong = currentElementStruct.getNamespace();
		}else{
			String prefix = type.indexOf(":") > -1 ? type.substring(0, type.indexOf(":")) : null;
			String typename = type.substring(type.indexOf(":")+1);
			namespacebelong = ele.lookupNamespaceURI(prefix);
			// A named type is looked up in the complex types of the namespace its prefix resolves
			// to.
			Map complextypemap = (Map)SchemaConplexType.get(namespacebelong);
			if(complextypemap == null){
				throw new Exception("the namespace: " +namespacebelong +" does not exist");
			}
			complexType = (Element)complextypemap.get(typename);
		}
		
		
		//sequence
		if(complexType == null){
			throw new Exception("the element " +ele.getLocalName()+" is complextype but can't find its define");
		}else{
			Element sequence = null;
			NodeList extendchildren = complexType.getChildNodes();
			for(int l = 0; l < extendchildren.getLength(); l++){
				Node tempextendnode = extendchildren.item(l);
				// Skips attribute-related and annotation children so the first remaining child,
				// such as a sequence, is the content model.
				if(tempextendnode.getNodeType() == Node.ELEMENT_NODE && !tempextendnode.getLocalName().matches("annotation|attribute|attributeGroup|anyAttribute")){
					sequence = (Element)tempextendnode;
					break;
				}
			}
			if(sequence != null){
				NodeList children = sequence.getChildNodes();
				for(int k = 0; k < children.getLength(); k++){
					Node temp = children.item(k);
					if(temp.getNodeType() == Node.ELEMENT_NODE){
						Element childElement = (Element)temp;
						// Children are tagged with the namespace where the complex type was found.
						parseElementtoElementStruct(currentElementStruct,childElement,namespacebelong);
					}
				}
			}
			
		}
	}
	
	/**
	 * flag "in" selects the input message and "out" the output message, compared without case.
	 */
	public ElementStruct getOperationMessageStruct(String flag,String porttypename, String operationname) throws Exception{
		// An empty namespace makes getPortType search every namespace and return the first port
		// type found with that name.
		PortType porttype = getPortType("",porttypename);
		
		// Null input and output names mean only the operation name is matched.
		Operation op = porttype.getOperation(operationname, null, null);

		if(op == null)
			throw new Exception("there is no operation " +operationname+" in porttype " +porttypename);
		Message message = null;
		if(flag.equalsIgnoreCase("in")){
			Input input = op.getInput();
			if(input == null)
				throw new Exception("operation " +operationname+" does not have inputmessage");
			message = input.getMessage();
		}
		else if(flag.equalsIgnoreCase("out")){
			Output output = op.getOutput();
			if(output == null)
				throw new Exception("operation " +operationname+" does not have outputmessage");
			message = output.getMessage();
		}
		
		Map partsmap = message.getParts();
		
		// Only one part is used, the first one the parts map iterates to.
		Iterator partsiterator = partsmap.values().iterator();
		Part part = null;
		while(partsiterator.hasNext()){
			part = (Part)partsiterator.next();
			break;
		}
		
		if(part == null)
			throw new Exception("the operation " +operationname+"'s message is empty");
		
		QName qn = part.getElementName();
		if(qn == null)
			throw new Exception("the operation " +operationname+"'s message part " +part.getName()+" is not declared by an element");
		String typens = qn.getNamespaceURI();
		String typename = qn.getLocalPart();
		
		// Reads through the getter, so a map installed by setSchemaElement is used here.
		Map elementsmap = (Map)this.getSchemaElement().get(typens);
		Element typeelement = (Element)elementsmap.get(typename);
		ElementStruct es = parseElementtoElementStruct(null,typeelement,typens);
		return es;
	}
	
	public Map getNamespaces() {
		return namespaces;
	}

	public void setNamespaces(Map namespaces) {
		this.namespaces = namespaces;
	}

	public Map getSchemaElement() {
		return SchemaElement;
	}

	public void setSchemaElement(Map schemaElement) {
		SchemaElement = schemaElement;
	}

	public Map getSchemaConplexType() {
		return SchemaConplexType;
	}

	public void setSchemaConplexType(Map schemaConplexType) {
		SchemaConplexType = schemaConplexType;
	}

	public Map getPorttypes() {
		return porttypes;
	}

	public void setPorttypes(Map porttypes) {
		this.porttypes = porttypes;
	}
	
	/**
	 * Returns true only when the WSDL reads successfully and has a types section; a WSDLException
	 * is printed and yields false.
	 */
	public static boolean containTypes(String wsdl){
    	boolean flag = false;
    	Definition definetion=null;  
    	 try {
 	        WSDLFactory ws = WSDLFactory.newInstance();  
 	        WSDLReader wsdlReader = ws.newWSDLReader();  
 	        definetion = wsdlReader.readWSDL(wsdl);
 	        Types types=definetion.getTypes();
 	       if(types!=null){
 	        	flag = true;
 	        }
         } catch (WSDLException e) {
             e.printStackTrace();
         }
		return flag;
    }

	/**
	 * 获取es下所有最底层元素
	 * @param es
	 * @return
	 */
	public List getAllSchemaEle(ElementStruct es){
		List schemaEleList = new ArrayList();
		if(es!=null &&es.isComplex){
			Vector childVec=es.childElements;
			for(int i=0;i<childVec.size();i++){
				ElementStruct es1=(ElementStruct)childVec.get(i);
				if(es1!=null &&es1.isComplex){
					schemaEleList.addAll(getAllSchemaEle(es1));
				}else{
					schemaEleList.add(es1);
				}
			}
		}else{
			schemaEleList.add(es);
		}
		return schemaEleList;
	}
	
	/**
	 * 获取es下所有元素（包括复杂类型元素）
	 * @param es
	 * @return
	 */
	public List getSchemaEle(ElementStruct es){
		List schemaAllEleList = new ArrayList();
		if(es!=null &&es.isComplex){
			Vector childVec=es.childElements;
			for(int i=0;i<childVec.size();i++){
				ElementStruct es1=(ElementStruct)childVec.get(i);
				if(es1!=null &&es1.isComplex){
					schemaAllEleList.add(es1);
					schemaAllEleList.addAll(getSchemaEle(es1));
				}else{
					schemaAllEleList.add(es1);
				}
			}
		}else{
			schemaAllEleList.add(es);
		}
		return schemaAllEleList;
	}
	
	/**
	 * Builds the input struct of operation "process" in port type "processPortType" and prints
	 * each flattened node's mapname and occurrences.
	 */
	public static void main(String[] arg){
		String path = "http://203.0.113.58:8088/app/BuilderWSDLServlet/rfbqxys?wsdl";
       List resultList=null;
		try {
			SchemaParser sp = new SchemaParser(path);
			ElementStruct es=sp.getOperationMessageStruct("in","processPortType","process");
			System.out.println("es.name:"+es.name +"  111 es.isComplex:"+es.isConplex());
			resultList=sp.getSchemaEle(es);
			System.out.println("daxiao:"+resultList.size());
			for(int i=0;i<resultList.size();i++){
				ElementStruct tmpes=(ElementStruct)resultList.get(i);
				String minOccurs = tmpes.getMinOccurs();
				String maxOccurs = tmpes.getMaxOccurs();
				System.out.println("result:"+tmpes.getMapname()+","+minOccurs+","+maxOccurs);
			}
			System.out.println("end");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
