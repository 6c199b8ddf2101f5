/*
 * Registers the published process "uddidemo" with the UDDI registry in the same way a user would.
 * The test loads uddi/publish.jsp and then posts the description to the DesTransport servlet. It
 * then checks the written description file, PUBLISHSTATE and the registry columns in
 * TD_SOA_SERVICE_FLOW_MAP. Finally it finds the service again through FindService by category, by
 * business and by taxonomy. A second test covers registries that are not registered or cannot be
 * reached.
 */
package com.meltano.soa.uddi;

import static com.meltano.soa.TestSupport.APP;
import static com.meltano.soa.TestSupport.http;
import static com.meltano.soa.TestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltano.soa.TestSupport;
import com.meltano.soa.util.DOMParse;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.uddi4j.util.CategoryBag;
import org.uddi4j.util.KeyedReference;

/** A published process is described on uddi/publish.jsp, registered by DesTransport and found again. */
public class UddiPublishTest {
	/**
	 * This taxonomy tModel key is posted as tmodelkey and reused in every lookup.
	 */
	static final String TAXONOMY = "uddi:meltano.com:servicecategory";
	static final String WSDL = APP + "/BuilderWSDLServlet/uddidemo?wsdl";

	@BeforeClass
	public static void publishProcess() throws Exception {
		TestSupport.start();
		TestSupport.publish("uddidemo", "p-uddidemo");
		// The default CookieManager makes HttpURLConnection keep the session cookie, so the POST
		// shares the session opened by the JSP GET.
		CookieHandler.setDefault(new CookieManager());
	}

	/**
	 * Form field names follow the page's naming: the service name, the port type, the operation
	 * and "portType.operation.part" each carry a description. An empty servicekey asks for a new
	 * registration, and "asy" set to "1" is read back as the asynchronous note.
	 */
	static String[] register(String regport) throws Exception {
		String page = http("GET", "/uddi/publish.jsp?servicename=uddidemo&wsdl=" + WSDL)[2];
		assertTrue(page, page.contains("name=\"processPortType.process.parm\""));
		return http("POST", "/uddi/DesTransport", "servicename", "uddidemo", "uddidemo", "demo process", "description", "pays claims",
				"category", "finance", "wsdl", WSDL, "xml", APP + "/soaconfig/localhost/uddidemo.xml", "uddiType", "localhost",
				"regport", regport, "tmodelkey", TAXONOMY, "businesskey", "uddi:meltano.com:biz", "servicekey", "",
				"processPortType", "claims port", "process", "start a claim", "processPortType.process.parm", "claim data", "asy", "1");
	}

	@Test
	public void publishedDescriptionIsRegisteredAndFound() throws Exception {
		String[] answer = register("8080");
		assertEquals("302", answer[0]);
		assertTrue(answer[1], answer[1].contains("/app/uddi/publishend.jsp"));
		// Spaces in the Location header are replaced with %20 so the redirect can be followed.
		String end = http("GET", answer[1].replace(" ", "%20"))[2];
		assertTrue(answer[1] + end, end.contains("uddidemo"));
		assertTrue(end, end.contains("<td>localhost</td>") && end.contains("<td>pays claims</td>"));

		String file = new File(TestSupport.webapp(), "soaconfig/localhost/uddidemo.xml").getPath();
		DOMParse parse = new DOMParse();
		assertEquals("demo process", parse.getBusinessServiceDes(file));
		assertEquals("process(start a claim),", parse.getOperationAndDes(file));
		assertEquals("claim data", parse.getServiceParameterDes(file));
		assertEquals("支持异步", parse.getServiceAsynDes(file));

		// Registration moves PUBLISHSTATE to '3', one step past the '2' set by publishing.
		assertEquals("3", value("select PUBLISHSTATE from TB_PROCESS where P_ID='p-uddidemo'"));
		String serviceKey = value("select SERVICEKEY from TD_SOA_SERVICE_FLOW_MAP where SERVICE_NAME='uddidemo'");
		assertEquals("localhost", value("select REGISTERIP from TD_SOA_SERVICE_FLOW_MAP where SERVICE_NAME='uddidemo'"));

		FindService find = new FindService();
		KeyedReference reference = new KeyedReference("category", "finance");
		reference.setTModelKey(TAXONOMY);
		CategoryBag bag = new CategoryBag();
		bag.setKeyedReferenceVector(new Vector(Collections.singletonList(reference)));
		List found = find.searchService(null, bag, null, 10);
		// The test checks that the last match from the category search is this service.
		assertEquals(serviceKey, ((ServiceData) found.get(found.size() - 1)).getServiceKey());
		assertEquals(serviceKey, ((ServiceData) find.searchAreaService("uddi:meltano.com:biz", bag, null, 10).get(0)).getServiceKey());
		List byTaxonomy = find.findServiceRecursive(TAXONOMY, "category~category", "finance~none", "localhost", "8080");
		assertEquals("uddidemo", ((ServiceData) byTaxonomy.get(0)).getServiceName());
		assertEquals("pays claims", find.getDes(serviceKey));
	}

	/**
	 * Without a TD_SOA_REGCENTER row for the port, the reply reports an unregistered registry.
	 * With a row pointing at a closed port, it reports that the registry cannot be reached.
	 */
	@Test
	public void registryHostDownShowsTheErrorPage() throws Exception {
		String port = String.valueOf(TestSupport.closedPort());
		String page = register(port)[2];
		assertTrue(page, page.contains("注册中心未登记，服务注册失败！"));
		TestSupport.sql("insert into TD_SOA_REGCENTER (CC_FORM_INSTANCEID, REGNAME, URL, REGPORT) values ('down-" + port + "', 'down-" + port + "', 'localhost', '" + port + "')");
		page = register(port)[2];
		// The inserted row is deleted before the assertion, so a failing check does not leave it
		// behind.
		TestSupport.sql("delete from TD_SOA_REGCENTER where CC_FORM_INSTANCEID='down-" + port + "'");
		assertTrue(page, page.contains("注册中心服务器连接不上，服务注册失败！"));
		// DesTransport answers GET with the servlet's default method-not-supported text.
		assertTrue(http("GET", "/uddi/DesTransport")[2].contains("using the GET method"));
	}
}
