package com.meltano.soa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltano.soa.TestSupport;
import com.meltano.soa.uddi.ServiceData;
import com.meltano.soa.uddi.ServiceDataContainer;

import java.io.File;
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

	@Test
	public void descriptionWrittenFromTheWsdlIsReadBack() throws Exception {
		Service service = new Service("described", TestSupport.APP + "/BuilderWSDLServlet/described?wsdl");
		service.setDescription("described", "a described process");
		service.setDescription("processPortType", "the port");
		service.setDescription("process", "runs it");
		service.setDescription("processPortType.process.parm", "its data");
		service.setDescription("asy", "支持异步");
		String file = new File(TestSupport.webapp(), "soaconfig/localhost/described.xml").getPath();
		service.toXML("http://localhost", file);

		DOMParse parse = new DOMParse();
		assertEquals("a described process", parse.getBusinessServiceDes(file));
		assertEquals("described", parse.getBusinessServiceName(file));
		assertEquals("processPortType", parse.getPortTypeName(file));
		assertEquals("the port", parse.getPTDes(file));
		assertEquals("process(runs it),", parse.getOperationAndDes(file));
		assertEquals("its data", parse.getServiceParameterDes(file));
		assertEquals("支持异步", parse.getServiceAsynDes(file));

		String message = service.constructXML("localhost", "soaconfig/localhost/copy.xml");
		assertTrue(message.endsWith("</service>_soaconfig/localhost/copy.xml"));
		service.createXmlFile(message.substring(0, message.lastIndexOf('_')), new File(TestSupport.webapp(), "soaconfig/h2/copy.xml").getPath());
		assertEquals("runs it", parse.getOperationDes(new File(TestSupport.webapp(), "soaconfig/h2/copy.xml").getPath())[0]);
	}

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
		assertEquals("process", TestSupport.value("select OPERATION from TD_SOA_SERVICE where PARAM_ID='" + id + "'"));
		data.setURL("http://localhost:8080/app/services/other");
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
