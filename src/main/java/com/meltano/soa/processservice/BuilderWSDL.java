/*
 * Builds an in-memory WSDL 1.1 definition for a single request-response operation named "process",
 * exposed through two SOAP bindings and one HTTP POST binding. buildWSDL starts a chain in which
 * each step fills in one part of the same Definition and then calls the next step: namespaces,
 * then schema types, then messages and port type, then bindings and service. The message and
 * port-type objects made in earlier steps are reused by the later ones. The types section embeds
 * an XSD file read from a schema directory that the constructor resolves. Every endpoint address
 * is built from the host found at construction time, plus the port and project name passed in.
 */
package com.meltano.soa.processservice;

import com.meltano.soa.util.GetIP;
import com.meltano.soa.util.RelatedPath;
import com.ibm.wsdl.extensions.http.HTTPAddressImpl;
import com.ibm.wsdl.extensions.http.HTTPBindingImpl;
import com.ibm.wsdl.extensions.http.HTTPOperationImpl;
import com.ibm.wsdl.extensions.mime.MIMEContentImpl;
import com.ibm.wsdl.extensions.soap.SOAPAddressImpl;
import com.ibm.wsdl.extensions.soap.SOAPBindingImpl;
import com.ibm.wsdl.extensions.soap.SOAPBodyImpl;
import com.ibm.wsdl.extensions.soap.SOAPOperationImpl;

import java.io.File;
import java.io.IOException;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.OperationType;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.http.HTTPBinding;
import javax.wsdl.extensions.http.HTTPOperation;
import javax.wsdl.extensions.mime.MIMEContent;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * WSDL 模板 定义了http方式 soap11,soap12方式的协议实现流程服务
 *
 */
public class BuilderWSDL {
    /**
     * Directory that holds the .xsd files, ending in "schema/"; bulidWSDLSchema resolves schema
     * names against it.
     */
    String path = null;
    /**
     * Host written into every endpoint address; it is captured once, when the builder is
     * constructed.
     */
    String appWSDLHost = null;

    /**
     * Resolves the host and schema directory once, so every definition built by this instance
     * shares them.
     */
    public BuilderWSDL(){
        System.out.println("construct BuilderWSDL ");
        appWSDLHost = GetIP.getIPAddress();
        path = RelatedPath.getProjectPath(this.getClass());
        // Keeps everything before "WEB-INF" and appends "schema/". For example,
        // ".../app/WEB-INF/classes/" becomes ".../app/schema/". The project path must contain
        // "WEB-INF", or indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
        path = path.substring(0, path.indexOf("WEB-INF")) + "schema/";
        System.out.println("builderWSDL PATH:" + path);
      }
      /**
       * 生成wsdl实例
       * @return Definition
       */
      public Definition buildWSDL(String schemafilename,String projectname,int port)throws WSDLException,
        ParserConfigurationException, SAXException, IOException {
      Definition def = null;
      def = WSDLFactory.newInstance().newDefinition();
      // Every step returns whatever the next step returns, so this call yields the fully assembled
      // definition. The exceptions declared here come from reading and parsing the schema file.
      return bulidWSDLNS(def,schemafilename,projectname,port);
      }

      /**
       * 生成wsdl命名空间
       * @param def Definition
       * @return Definition
       */

      public Definition bulidWSDLNS(Definition def,String schemafilename,String projectname,int port)
        throws ParserConfigurationException, SAXException, IOException {
      // Registers the prefixes the later steps rely on when the definition is written out. These
      // include wsaw for the Action attributes, plus soap, soap12, http and mime for the binding
      // extensions.
      def.addNamespace("wsdl", "http://schemas.xmlsoap.org/wsdl/");
      def.addNamespace("mime", "http://schemas.xmlsoap.org/wsdl/mime/");
      def.addNamespace("ns", "http://processservice.soap.acme.example");
      def.addNamespace("soap12", "http://schemas.xmlsoap.org/wsdl/soap12/");
      def.addNamespace("http", "http://schemas.xmlsoap.org/wsdl/http/");
      def.addNamespace("wsaw", "http://www.w3.org/2006/05/addressing/wsdl");
      def.addNamespace("xs", "http://www.w3.org/2001/XMLSchema");
      def.addNamespace("soap", "http://schemas.xmlsoap.org/wsdl/soap/");
      def.setTargetNamespace("http://processservice.soap.acme.example");
      return bulidWSDLSchema(def,schemafilename,projectname,port);
      }

      /**
       * 生成wsdl 模式节点
       * @param def Definition
       * @return Definition
       */
      public Definition bulidWSDLSchema(Definition def,String schemafilename,String projectname,int port)
        throws
        ParserConfigurationException, SAXException, IOException {

      // The schema name is given without its extension. For example, "order" resolves to path +
      // "order.xsd". A missing or unparsable file surfaces as an IOException or SAXException from
      // this method and from buildWSDL.
      File file = new File (path+schemafilename+".xsd");
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      // Turns off external general and parameter entities, so the parser does not fetch resources
      // referenced from inside the schema file.
      f.setFeature("http://xml.org/sax/features/external-general-entities", false);
      f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder b = f.newDocumentBuilder();
      Document doc = b.parse(file);
      // The whole schema root element is placed unchanged into the WSDL types section, wrapped as
      // an unknown extensibility element.
      Element elementSchema = doc.getDocumentElement();
      Types type = def.createTypes();
      UnknownExtensibilityElement ExtenSchema = new UnknownExtensibilityElement();
      ExtenSchema.setElementType(new QName("http://www.w3.org/2001/XMLSchema",
                                           "xs"));
      ExtenSchema.setRequired(false);
      ExtenSchema.setElement(elementSchema);
      type.addExtensibilityElement(ExtenSchema);
      def.setTypes(type);
      return bulidWSDLMessagePartAndPorType(def,schemafilename,projectname,port);
      }

      /**
       *  生成wsdl 消息，消息协议节点
       * @param def Definition
       * @return Definition
       */
      public Definition bulidWSDLMessagePartAndPorType(Definition def,String schemafilename,String projectname,int port) {
      // The request and response messages each carry one part, named "parameters", that points at
      // a schema element. Those elements, "process" and "processResponse", are expected to be
      // declared in the embedded schema.
      Part parPartReq = def.createPart();
      parPartReq.setName("parameters");
      parPartReq.setElementName(new QName(
        "http://processservice.soap.acme.example",
        "process"));
      Message messageReq = def.createMessage();
      messageReq.setQName(new QName(
        "http://processservice.soap.acme.example",
        "processRequest"));
      messageReq.setUndefined(false);
      messageReq.addPart(parPartReq);
      def.addMessage(messageReq);
      Part parPartRes = def.createPart();
      parPartRes.setName("parameters");
      parPartRes.setElementName(new QName(
        "http://processservice.soap.acme.example",
        "processResponse"));
      Message messageRes = def.createMessage();
      messageRes.setQName(new QName(
        "http://processservice.soap.acme.example",
        "processResponse"));

      messageRes.setUndefined(false);
      messageRes.addPart(parPartRes);
      def.addMessage(messageRes);
      PortType portType = def.createPortType();
      portType.setQName(new QName(
        "http://processservice.soap.acme.example", "processPortType"));
      portType.setUndefined(false);

      Input input = def.createInput();
      input.setMessage(messageReq);
      // Sets WS-Addressing Action values on the input and output. The input value is the same
      // "urn:process" that the SOAP bindings later use as their soapAction.
      input.setExtensionAttribute(new QName(
        "http://www.w3.org/2006/05/addressing/wsdl", "Action"),
                                  "urn:process");
      Output output = def.createOutput();
      output.setMessage(messageRes);
      output.setExtensionAttribute(new QName(
        "http://www.w3.org/2006/05/addressing/wsdl", "Action"),
                                   "urn:processResponse");
      Operation operation = def.createOperation();
      operation.setName("process");
      operation.setUndefined(false);
      // Declares the operation as request-response; the output set just below supplies the reply
      // half.
      operation.setStyle(OperationType.REQUEST_RESPONSE);
      operation.setInput(input);
      operation.setOutput(output);
      portType.addOperation(operation);
      def.addPortType(portType);
      // The port type is handed on directly, so every binding refers to this same object.
      return bulidWSDLBindingAndService(def,portType,projectname,port);
      }

      /**
       * 生成binding,service
       * @return Definition
       */
      public Definition bulidWSDLBindingAndService(Definition def,PortType portType,String projectname,int port) {
          // Builds the first binding: document style over the SOAP HTTP transport, with literal
          // bodies.
          Binding processSoap1Binding = def.createBinding();
          processSoap1Binding
              .setQName(new QName("http://processservice.soap.acme.example",
                                  "processSoap11Binding"));
          processSoap1Binding.setUndefined(false);
          processSoap1Binding.setPortType(portType);
          SOAPBindingImpl soapbinding = new SOAPBindingImpl();
          soapbinding.setStyle("document");
          soapbinding.setTransportURI("http://schemas.xmlsoap.org/soap/http");
          processSoap1Binding.addExtensibilityElement(soapbinding);
          BindingOperation bindingOperation = def.createBindingOperation();
          bindingOperation.setName("process");
          SOAPOperation soapOperation = new SOAPOperationImpl();
          soapOperation.setSoapActionURI("urn:process");
          soapOperation.setStyle("document");
          bindingOperation.addExtensibilityElement(soapOperation);
          BindingInput bindingIuput = def.createBindingInput();
          // One SOAPBody instance is attached to both the input and the output, so changing its
          // use changes both directions.
          SOAPBody soapBody = new SOAPBodyImpl();
          soapBody.setUse("literal");
          bindingIuput.addExtensibilityElement(soapBody);
          bindingOperation.setBindingInput(bindingIuput);
          BindingOutput bindingOutput = def.createBindingOutput();
          bindingOutput.addExtensibilityElement(soapBody);
          bindingOperation.setBindingOutput(bindingOutput);
          processSoap1Binding.addBindingOperation(bindingOperation);
          def.addBinding(processSoap1Binding);

          // Builds the second SOAP binding. It uses the same SOAPBindingImpl and SOAPBodyImpl
          // classes and the same transport URI as the first one, and differs only in its QName.
          Binding processSoap2Binding = def.createBinding();
          processSoap2Binding
              .setQName(new QName("http://processservice.soap.acme.example",
                                  "processSoap12Binding"));
          processSoap2Binding.setUndefined(false);
          processSoap2Binding.setPortType(portType);
          SOAPBinding soap2binding = new SOAPBindingImpl();
          soap2binding.setStyle("document");
          soap2binding.setTransportURI("http://schemas.xmlsoap.org/soap/http");
          processSoap2Binding.addExtensibilityElement(soap2binding);
          BindingOperation binding2Operation = def.createBindingOperation();
          binding2Operation.setName("process");
          SOAPOperation soap2Operation = new SOAPOperationImpl();
          soap2Operation.setSoapActionURI("urn:process");
          soap2Operation.setStyle("document");
          binding2Operation.addExtensibilityElement(soap2Operation);
          BindingInput binding2Iuput = def.createBindingInput();
          SOAPBody soap2Body = new SOAPBodyImpl();
          soap2Body.setUse("literal");
          binding2Iuput.addExtensibilityElement(soap2Body);
          binding2Operation.setBindingInput(binding2Iuput);
          BindingOutput binding2Output = def.createBindingOutput();
          binding2Output.addExtensibilityElement(soap2Body);
          binding2Operation.setBindingOutput(binding2Output);
          processSoap2Binding.addBindingOperation(binding2Operation);
          def.addBinding(processSoap2Binding);

          Binding processHttpBinding = def.createBinding();
          processHttpBinding
              .setQName(new QName("http://processservice.soap.acme.example",
                                  "processHttpBinding"));
          processHttpBinding.setPortType(portType);
          processHttpBinding.setUndefined(false);
          HTTPBinding httpBinding = new HTTPBindingImpl();
          // The HTTP binding sends requests with POST. Both input and output share one MIMEContent
          // instance of type text/xml, which refers to a part named "process".
          httpBinding.setVerb("POST");
          processHttpBinding.addExtensibilityElement(httpBinding);
          BindingOperation bindingProcessOperation = def.createBindingOperation();
          bindingProcessOperation.setName("process");
          HTTPOperation httpOperation = new HTTPOperationImpl();
          httpOperation.setLocationURI("process/process");
          bindingProcessOperation.addExtensibilityElement(httpOperation);
          BindingInput bindProcessInput = def.createBindingInput();
          MIMEContent mimecontent = new MIMEContentImpl();
          mimecontent.setType("text/xml");
          mimecontent.setPart("process");
          bindProcessInput.addExtensibilityElement(mimecontent);
          bindingProcessOperation.setBindingInput(bindProcessInput);
          BindingOutput bindProcessOutput = def.createBindingOutput();
          bindProcessOutput.addExtensibilityElement(mimecontent);
          bindingProcessOperation.setBindingOutput(bindProcessOutput);
          processHttpBinding.addBindingOperation(bindingProcessOperation);
          def.addBinding(processHttpBinding);

          // Creates one service with three ports, one per binding, and all three point at the same
          // address.
          Service service = def.createService();
          service.setQName(new QName("http://processservice.soap.acme.example",
                                     "process"));
          Port processSOAP11port = def.createPort();
          processSOAP11port.setName("processSoap11Endpoint");
          processSOAP11port.setBinding(processSoap1Binding);
          SOAPAddress soap1Address = new SOAPAddressImpl();
          soap1Address.setRequired(false);
          soap1Address.setLocationURI("http://" + appWSDLHost+":"+ port + projectname+"/services/process");
          processSOAP11port.addExtensibilityElement(soap1Address);
          service.addPort(processSOAP11port);

          Port processSOAP12port = def.createPort();
          processSOAP12port.setName("processSoap12Binding");
          processSOAP12port.setBinding(processSoap2Binding);
          SOAPAddress soap12Address = new SOAPAddressImpl();
          soap12Address.setRequired(false);
          soap12Address.setLocationURI("http://" + appWSDLHost + ":" + port + projectname + "/services/process");
          processSOAP12port.addExtensibilityElement(soap12Address);
          service.addPort(processSOAP12port);

          Port processHttpport = def.createPort();
          processHttpport.setName("processHttpportEndpoint");
          processHttpport.setBinding(processHttpBinding);

          HTTPAddress httpAddress = new HTTPAddressImpl();
          httpAddress.setLocationURI("http://" + appWSDLHost + ":" + port +
                                     projectname + "/services/process");
          httpAddress.setRequired(false);
          processHttpport.addExtensibilityElement(httpAddress);
          service.addPort(processHttpport);

          def.addService(service);
          return def;
      }


    /**
     * Only constructs a builder, which prints the resolved schema directory; no definition is
     * built.
     */
    public static void main(String[] arg) throws ParserConfigurationException {
        BuilderWSDL builderwsdltest = new BuilderWSDL();

      }
}
