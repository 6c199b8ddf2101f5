/*
 * Checks four pieces of service-description code. Service writes a description XML from a WSDL and
 * DOMParse reads it back. SchemaParser, Service and WSDLloader read a hand-written WSDL that has a
 * default schema namespace, an annotation and an untyped element. SaveSDData stores ServiceData in
 * TD_SOA_SERVICE, and ProbeMessage probes ports.
 */
package com.meltano.soa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meltano.soa.TestSupport;
import com.meltano.soa.uddi.ServiceData;
import com.meltano.soa.uddi.ServiceDataContainer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/** Service descriptions written and read back, service data kept in TD_SOA_SERVICE, and the host probe. */
public class ServiceDescriptionTest {

	@BeforeClass
	public static void publish() throws Exception {
		TestSupport.start();
		TestSupport.publish("described", "p-described");
	}

	/**
	 * setDescription takes keys at four levels: the service name, the port type, the operation and
	 * "portType.operation.part", plus "asy". The quotes, '<' and '&' in the first description must
	 * survive writing and reading.
	 */
	@Test
	public void descriptionWrittenFromTheWsdlIsReadBack() throws Exception {
		Service service = new Service("described", TestSupport.APP + "/BuilderWSDLServlet/described?wsdl");
		service.setDescription("described", "a \"described\" process <& more>");
		service.setDescription("processPortType", "the port");
		service.setDescription("process", "runs it");
		service.setDescription("processPortType.process.parm", "its data");
		service.setDescription("asy", "支持异步");
		String file = new File(TestSupport.webapp(), "soaconfig/localhost/described.xml").getPath();
		service.toXML("http://localhost", file);

		DOMParse parse = new DOMParse();
		assertEquals("a \"described\" process <& more>", parse.getBusinessServiceDes(file));
		assertEquals("described", parse.getBusinessServiceName(file));
		assertEquals("processPortType", parse.getPortTypeName(file));
		assertEquals("the port", parse.getPTDes(file));
		assertEquals("process(runs it),", parse.getOperationAndDes(file));
		assertEquals("its data", parse.getServiceParameterDes(file));
		assertEquals("支持异步", parse.getServiceAsynDes(file));

		// constructXML returns the XML followed by '_' and the target path, for example
		// "...</service>_soaconfig/localhost/copy.xml".
		String message = service.constructXML("localhost", "soaconfig/localhost/copy.xml");
		assertTrue(message.endsWith("</service>_soaconfig/localhost/copy.xml"));
		// The XML is split off at the last '_', so the path must contain no underscore. This one
		// has none.
		service.createXmlFile(message.substring(0, message.lastIndexOf('_')), new File(TestSupport.webapp(), "soaconfig/h2/copy.xml").getPath());
		assertEquals("runs it", parse.getOperationDes(new File(TestSupport.webapp(), "soaconfig/h2/copy.xml").getPath())[0]);
	}

	/**
	 * The schema's default namespace is urn:orders, so type='Code' and type='Order' resolve
	 * without a prefix. The element 'note' has no type at all.
	 */
	static final String ORDERS_WSDL = "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
			+ " xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:t='urn:orders' targetNamespace='urn:orders'><types>"
			+ "<xsd:schema targetNamespace='urn:orders' xmlns='urn:orders' elementFormDefault='qualified'>"
			+ "<xsd:simpleType name='Code'><xsd:restriction base='xsd:string'/></xsd:simpleType>"
			+ "<xsd:complexType name='Order'><xsd:annotation><xsd:documentation>an order</xsd:documentation></xsd:annotation>"
			+ "<xsd:sequence><xsd:element name='code' type='Code'/></xsd:sequence></xsd:complexType>"
			+ "<xsd:element name='place'><xsd:complexType><xsd:sequence><xsd:element name='order' type='Order'/></xsd:sequence></xsd:complexType></xsd:element>"
			+ "<xsd:element name='cancel'><xsd:complexType><xsd:sequence><xsd:element name='reason' type='xsd:string'/><xsd:element name='note'/>"
			+ "</xsd:sequence></xsd:complexType></xsd:element></xsd:schema></types>"
			+ "<message name='placeRequest'><part name='parameters' element='t:place'/></message>"
			+ "<message name='cancelRequest'><part name='parameters' element='t:cancel'/></message>"
			+ "<portType name='OrderPort'><operation name='place'><input message='t:placeRequest'/></operation>"
			+ "<operation name='cancel'><input message='t:cancelRequest'/></operation></portType>"
			+ "<binding name='OrderBinding' type='t:OrderPort'><soap:binding style='document' transport='http://schemas.xmlsoap.org/soap/http'/>"
			+ "<operation name='place'><soap:operation soapAction='urn:place'/></operation>"
			+ "<operation name='cancel'><soap:operation soapAction='urn:cancel'/></operation></binding>"
			+ "<service name='Orders'><port name='OrderPort' binding='t:OrderBinding'><soap:address location='http://localhost/orders'/></port></service>"
			+ "</definitions>";

	@Test
	public void wsdlWithDefaultNamespaceAnnotationsAndUntypedElementsIsRead() throws Exception {
		File wsdl = File.createTempFile("orders", ".wsdl");
		Files.write(wsdl.toPath(), ORDERS_WSDL.getBytes("UTF-8"));
		String url = wsdl.toURI().toString();
		SchemaParser parser = new SchemaParser(url);
		ElementStruct place = parser.getOperationMessageStruct("in", "OrderPort", "place");
		// place has the element order, whose type Order has the field code, so the only leaf is
		// "place.order.code".
		assertEquals("place.order.code", ((ElementStruct) parser.getAllSchemaEle(place).get(0)).getMapname());
		assertEquals(1, parser.getAllSchemaEle(place).size());
		// cancel yields two leaves, reason and the untyped note.
		assertEquals(2, parser.getAllSchemaEle(parser.getOperationMessageStruct("in", "OrderPort", "cancel")).size());

		Service service = new Service("orders", url);
		// getParmname is keyed by operation name. Its values are String[] entries named
		// portType.operation.element.
		assertEquals("[OrderPort.cancel.reason, OrderPort.cancel.note]", Arrays.toString((String[]) service.getParmname().get("cancel")));
		WSDLloader loader = new WSDLloader(url);
		assertEquals("urn:cancel", loader.getSOAPAction("OrderPort", "cancel"));
		// An operation missing from the binding gives a null SOAP action rather than an exception.
		assertNull(loader.getSOAPAction("OrderPort", "missing"));
		try {
			new Service("gone", "http://localhost:" + TestSupport.closedPort() + "/app/BuilderWSDLServlet/gone?wsdl");
			fail("a WSDL that cannot be read must not give a service description");
		} catch (IllegalArgumentException expected) {
		}
	}

	/**
	 * The ServiceData is registered in ServiceDataContainer under "key-" plus the UUID, and
	 * SaveSDData reads it from there by that key. getServiceData reports whether a row with that
	 * PARAM_ID exists.
	 */
	@Test
	public void serviceDataIsSavedFoundAndUpdated() throws Exception {
		String id = UUID.randomUUID().toString();
		ServiceData data = new ServiceData();
		data.setURL("http://localhost:8080/app/services/process");
		data.setOPERATION("process(runs it)");
		data.setServiceName("described");
		ServiceDataContainer.addServiceData("key-" + id, data);
		SaveSDData save = new SaveSDData();
		assertFalse(save.getServiceData(id));
		save.saveServiceData(id, "key-" + id);
		assertTrue(save.getServiceData(id));
		// Only the operation name is stored: "process(runs it)" becomes "process".
		assertEquals("process", TestSupport.value("select OPERATION from TD_SOA_SERVICE where PARAM_ID='" + id + "'"));
		data.setURL("http://localhost:8080/app/services/other");
		// update stores the URL that was changed on the same ServiceData object after it was
		// registered.
		save.update(id, "key-" + id);
		assertEquals(data.getURL(), TestSupport.value("select URL from TD_SOA_SERVICE where PARAM_ID='" + id + "'"));
	}

	@Test
	public void probeTellsAListeningPortFromAClosedOne() throws Exception {
		ProbeMessage probe = new ProbeMessage();
		assertTrue(probe.sendMsg("http://localhost", "8080"));
		assertFalse(probe.sendMsg("localhost", String.valueOf(TestSupport.closedPort())));
	}
}
