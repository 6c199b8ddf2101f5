/*
 * Parses a WSDL document once in the constructor with the javax.wsdl factory and answers queries
 * against the resulting Definition. getPortTypes and getPortTypenames follow only the first port
 * of the first service, so both return one-element arrays. getParmnames reads input parameter
 * names from the first schema in the types section and falls back to message part names when there
 * is no types section. getSOAPAction and getTargetAddress walk services, ports and bindings for
 * action URIs and endpoint addresses. A parse failure throws from the constructor, so every other
 * method works on a parsed d.
 */
package com.meltano.soa.util;

import com.ibm.wsdl.extensions.schema.SchemaImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Types;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.http.HTTPOperation;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WSDLloader {
  Definition d = null;
  /**
   * Reset at the start of every getSOAPAction call, so it never carries a value over from an
   * earlier lookup.
   */
  private String SOAPAction = null;

  /**
   * Any reader failure is rethrown as IllegalArgumentException with the original cause.
   */
  public WSDLloader(String URL) {
    try {
      WSDLFactory wf = WSDLFactory.newInstance();
      WSDLReader wr = wf.newWSDLReader();
      this.d = wr.readWSDL(URL);
    } catch (Exception e) {
      System.out.println(e.getMessage());
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  /**
   * Takes the first service and first port that the map iterators yield; a WSDL without services
   * or ports throws NoSuchElementException.
   */
  public PortType[] getPortTypes() {
    PortType[] pts = new PortType[1];

    Map services = this.d.getServices();
    Collection c = services.values();
    javax.wsdl.Service service = (javax.wsdl.Service)c.iterator().next();
    Map ports = service.getPorts();
    Collection ps = ports.values();
    Port port = (Port)ps.iterator().next();
    Binding binding = port.getBinding();
    PortType porttype = binding.getPortType();
    pts[0] = porttype;
    return pts;
  }

  /**
   * Repeats the lookup in getPortTypes, so names[0] is the local name of the same port type that
   * getPortTypes returns.
   */
  public String[] getPortTypenames()
  {
    PortType[] pts = new PortType[1];

    Map services = this.d.getServices();
    Collection c = services.values();
    javax.wsdl.Service service = (javax.wsdl.Service)c.iterator().next();
    Map ports = service.getPorts();
    Collection ps = ports.values();
    Port port = (Port)ps.iterator().next();
    Binding binding = port.getBinding();
    PortType porttype = binding.getPortType();
    pts[0] = porttype;

    String[] names = new String[1];
    for (int i = 0; i < 1; i++) {
      PortType pt = pts[i];
      QName qn = pt.getQName();
      String temp = qn.getLocalPart();
      names[i] = temp;
    }

    return names;
  }

  /**
   * Copies the port type's operation list into an array in list order; getOpnames and Service
   * depend on that order.
   */
  public Operation[] getOperation(PortType pt) {
    List l = pt.getOperations();
    Iterator opsl = l.iterator();
    Operation[] ops = new Operation[l.size()];
    int i = 0;
    while (opsl.hasNext()) {
      Operation op = (Operation)opsl.next();
      ops[i] = op;
      i++;
    }
    return ops;
  }

  public String[] getOpnames(Operation[] ops)
  {
    String[] names = new String[ops.length];
    for (int j = 0; j < names.length; j++) {
      names[j] = ops[j].getName();
    }
    return names;
  }

  /**
   * Returns the input message's part names in the order the parts map yields them; the operation
   * must declare an input.
   */
  public String[] getParmnamesNoTypes(Operation op) {
    Input in = op.getInput();
    Message m = in.getMessage();
    Map parts = m.getParts();
    Collection c = parts.values();
    String[] names = new String[c.size()];
    System.out.println("c.size:" + c.size());
    Iterator pts = c.iterator();
    int i = 0;
    while (pts.hasNext()) {
      Part p = (Part)pts.next();
      String name = p.getName();
      names[i] = name;
      i++;
    }
    return names;
  }

  /**
   * Each input part must be declared by element; its element's local name picks a top-level schema
   * child. All nested element names inside that child become the parameters.
   */
  public String[] getParmnames(Operation op)
  {
    Types types = null;
    if ((this.d == null) || (this.d.getTypes() == null)) {
      String[] names = getParmnamesNoTypes(op);
      return names;
    }
    types = this.d.getTypes();
    List list = types.getExtensibilityElements();
    Element schemaElement = null;

    ArrayList arraylist = new ArrayList();
    try
    {
      // The first extensibility element of types is taken as the schema, either as a parsed
      // SchemaImpl or as an UnknownExtensibilityElement wrapping the raw DOM element.
      SchemaImpl si = (SchemaImpl)list.get(0);
      schemaElement = si.getElement();
    } catch (ClassCastException cce) {
      UnknownExtensibilityElement uee = (UnknownExtensibilityElement)list.get(0);

      schemaElement = uee.getElement();
    }

    NodeList childNodes = schemaElement.getChildNodes();

    // Child element lookups use the schema's own prefix, such as "xsd", to build the tag
    // "xsd:element".
    String prifix = schemaElement.getPrefix();

    int childLen = childNodes.getLength();
    System.out.println("cheildLen=" + childLen);

    Map portTypes = this.d.getPortTypes();

    Set set = portTypes.keySet();

    Iterator iterator = set.iterator();

    PortType portType = (PortType)portTypes.get(iterator.next());

    List operations = portType.getOperations();
    Operation op1 = (Operation)operations.get(0);
    Message inputs = op.getInput().getMessage();

    Map inputParts = inputs.getParts();

    set = inputParts.keySet();
    iterator = set.iterator();
    // Names are appended per input part, so an operation with several parts gets all their fields
    // in part order.
    while (iterator.hasNext())
    {
      Part part = (Part)inputParts.get(iterator.next());

      QName qname = part.getElementName();
      String localPart = qname.getLocalPart();
      System.out.println("localPart:" + localPart);
      for (int i = 0; i < childLen; i++) {
        int nodeType = childNodes.item(i).getNodeType();

        // skip text nodes
        if (nodeType != Node.TEXT_NODE)
        {
          NamedNodeMap attributes = childNodes.item(i).getAttributes();

          // Assumes the first attribute of each top-level child holds its name.
          String typeName = attributes.item(0).getNodeValue();

          if (typeName.equals(localPart))
          {
            Element targetType = (Element)childNodes.item(i);
            // getElementsByTagName searches descendants only, so for <xsd:element
            // name="addRequest"> holding elements "a" and "b" the result is ["a","b"] without
            // "addRequest".
            NodeList elementList = targetType.getElementsByTagName(prifix + ":element");

            System.out.println("prefix:" + prifix + "element");

            int len = elementList.getLength();
            System.out.println("len:" + len);
            for (int k = 0; k < len; k++) {
              NamedNodeMap attrNode = elementList.item(k).getAttributes();

              System.out.println("content:" + attrNode.getNamedItem("name").getNodeValue());
              arraylist.add(attrNode.getNamedItem("name").getNodeValue());
            }
          }
        }
      }
    }
    String[] names = (String[])arraylist.toArray(new String[arraylist.size()]);
    return names;
  }

  public String getTargetNameSpace()
  {
    return this.d.getTargetNamespace();
  }

  /**
   * Returns the action URI of the first binding operation whose port type and name match, or null
   * if none match.
   */
  public String getSOAPAction(String portType, String operation) {
    this.SOAPAction = null;
    if (operation.contains("(")) {
      // Strips a signature suffix, so "add(int a)" is matched as "add".
      operation = operation.substring(0, operation.indexOf("("));
    }
    Map serviceMap = this.d.getServices();
    Iterator serviceIter = serviceMap.values().iterator();
    while (serviceIter.hasNext()) {
      javax.wsdl.Service service = (javax.wsdl.Service)serviceIter.next();
      Map portMap = service.getPorts();
      Iterator portIter = portMap.values().iterator();
      while (portIter.hasNext()) {
        Port port = (Port)portIter.next();
        Binding binding = port.getBinding();
        System.out.println("porttype:" + binding.getPortType().getQName().getLocalPart());
        if (portType.equals(binding.getPortType().getQName().getLocalPart()))
        {
          List bindingOperationList = binding.getBindingOperations();
          for (int i = 0; i < bindingOperationList.size(); i++)

          {
            BindingOperation bOperation = (BindingOperation)bindingOperationList.get(i);
            if (operation.equals(bOperation.getName()))
            {
              List list = bOperation.getExtensibilityElements();

              SOAPOperation soapoperation = null;
              HTTPOperation httpoperation = null;
              Iterator iterator = list.iterator();
              // Only the first extensibility element of the binding operation is read; an empty
              // list throws NoSuchElementException.
              ExtensibilityElement temp = (ExtensibilityElement)iterator.next();
              try
              {
                soapoperation = (SOAPOperation)temp;

                System.out.println("temp class:" + temp.getClass());

                this.SOAPAction = soapoperation.getSoapActionURI();
              } catch (ClassCastException cce) {
                // A non-SOAP binding operation is taken as HTTP, and its location URI is returned
                // in place of a SOAP action.
                httpoperation = (HTTPOperation)temp;
                this.SOAPAction = httpoperation.getLocationURI();
              }

              System.out.println("soapaction:" + this.SOAPAction);
              return this.SOAPAction;
            }
          }
        }
      }
    }
    return this.SOAPAction;
  }

  /**
   * Returns an empty string when there are no services; otherwise each service overwrites
   * targetAddress, so the last one iterated wins.
   */
  public String getTargetAddress()
  {
    String targetAddress = "";

    Map serviceMap = this.d.getServices();
    Set serviceEntries = serviceMap.entrySet();
    for (Iterator it = serviceEntries.iterator(); it.hasNext(); ) {
      Map.Entry entry = (Map.Entry)it.next();
      javax.wsdl.Service service = (javax.wsdl.Service)entry.getValue();
      Map ports = service.getPorts();
      Iterator iterator = ports.values().iterator();
      Port port = (Port)iterator.next();
      try {
        // Reads the first port's first extensibility element as an HTTP address and falls back to
        // a SOAP address when the cast fails.
        HTTPAddress ha = (HTTPAddress)port.getExtensibilityElements().get(0);
        targetAddress = ha.getLocationURI();
      } catch (ClassCastException e) {
        SOAPAddress ha = (SOAPAddress)port.getExtensibilityElements().get(0);
        targetAddress = ha.getLocationURI();
      }

      System.out.println("targetaddress : " + targetAddress);
    }
    return targetAddress;
  }

  /**
   * Loads one WSDL and prints its endpoint address.
   */
  public static void main(String[] a)
  {
    WSDLloader w = new WSDLloader("http://203.0.113.10:8088/app/BuilderWSDLServlet/rfbqxys?wsdl");
    String ss = w.getTargetAddress();
    System.out.println("ss:" + ss);
  }
}
