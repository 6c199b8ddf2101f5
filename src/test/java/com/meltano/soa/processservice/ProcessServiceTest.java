/*
 * Checks the BuildSchema servlet against the running application over HTTP. It covers publishing a
 * process as a service, the WSDL and schema generated for it, undoing a failed publish, temporary
 * schema previews and reading business table metadata. Each effect is checked in three places:
 * TB_PROCESS.PUBLISHSTATE, the row in TD_SOA_SERVICE_FLOW_MAP and schema files under the webapp
 * folder. TestSupport.publish first writes the TB_PROCESS row with state '1', so the state values
 * seen here start from that baseline.
 */
package com.meltano.soa.processservice;

import static com.meltano.soa.TestSupport.APP;
import static com.meltano.soa.TestSupport.http;
import static com.meltano.soa.TestSupport.sql;
import static com.meltano.soa.TestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meltano.soa.TestSupport;
import com.meltano.soa.util.ElementStruct;
import com.meltano.soa.util.SchemaParser;
import com.meltano.soa.util.WSDLloader;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.validation.SchemaFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/** Publishing a process as a service through BuildSchema, its WSDL, preview and unpublishing. */
public class ProcessServiceTest {

	/**
	 * This runs before any test in the class, so the servlet and database are available to every
	 * test.
	 */
	@BeforeClass
	public static void start() throws Exception {
		TestSupport.start();
	}

	@Test
	public void publishedProcessServesItsWsdlUntilUnpublished() throws Exception {
		assertEquals("服务发布成功！", TestSupport.publish("claim", "p-claim"));
		// A second publish under the same name is refused with the already-exists reply rather
		// than publishing again.
		assertEquals("该服务已经存在!", TestSupport.publish("claim", "p-claim"));
		String wsdl = APP + "/BuilderWSDLServlet/claim?wsdl";
		assertEquals(wsdl, value("select WSDL_ADDRESS from TD_SOA_SERVICE_FLOW_MAP where SERVICE_NAME='claim'"));
		// A successful publish moves PUBLISHSTATE from the '1' written by TestSupport.publish to
		// '2'.
		assertEquals("2", value("select PUBLISHSTATE from TB_PROCESS where P_ID='p-claim'"));

		SchemaParser parser = new SchemaParser(wsdl);
		List names = new ArrayList();
		// The input message of operation process on processPortType is read from the served WSDL.
		// Each mapname joins element, part and field, and SERVICENAME and CLIENTFLOWINFO come
		// before the AMOUNT given in inParaSet.
		for (Object es : parser.getAllSchemaEle(parser.getOperationMessageStruct("in", "processPortType", "process"))) {
			names.add(((ElementStruct) es).getMapname());
		}
		assertEquals("[process.parm.SERVICENAME, process.parm.CLIENTFLOWINFO, process.parm.AMOUNT]", names.toString());
		WSDLloader loader = new WSDLloader(wsdl);
		// The WSDL address is the shared /services/process endpoint, not a per-service one.
		assertEquals(APP + "/services/process", loader.getTargetAddress());
		assertEquals("urn:process", loader.getSOAPAction("processPortType", "process"));

		assertEquals("取消流程发布为服务", http("POST", "/BuildSchema", "op", "cancelPublishSOA", "mgr_name", "claim", "pId", "p-claim")[2]);
		assertNull(value("select SERVICE_NAME from TD_SOA_SERVICE_FLOW_MAP where SERVICE_NAME='claim'"));
		assertEquals("1", value("select PUBLISHSTATE from TB_PROCESS where P_ID='p-claim'"));
		assertFalse(new File(TestSupport.webapp(), "schema/claim.xsd").exists());
		// Once the service is unpublished, asking for its WSDL gives status 500, not 404.
		assertEquals("500", http("GET", "/BuilderWSDLServlet/claim?wsdl")[0]);
	}

	@Test
	public void failedPublishIsUndoneAndTildeNamesUnpublish() throws Exception {
		// Names with '~' are stored in TD_SOA_SERVICE_FLOW_MAP with '#' in its place, so 'loan~v2'
		// is looked up as 'loan#v2'. The schema file keeps the tilde.
		sql("merge into TB_PROCESS key (P_ID) values ('p-loan','loan~v2','1')");
		String[] form = { "op", "constructSchema", "mgr_name", "loan~v2", "pid", "p-loan",
				"inParmNameAndParmTypeSet", "parm,ParmType", "toParmNameAndParmTypeSet", "parmResponse,ParmResponseType",
				"inParaSet", "ParmType@AMOUNT,;", "toParaSet", "ParmResponseType@FILE,Attachment,;" };
		// The first attempt gives AMOUNT no type ("ParmType@AMOUNT,;"). The checks after it
		// confirm that the failed publish left no map row, no state change and no schema file.
		assertEquals("发布失败！", http("POST", "/BuildSchema", form)[2]);
		assertNull(value("select SERVICE_NAME from TD_SOA_SERVICE_FLOW_MAP where SERVICE_NAME='loan#v2'"));
		assertEquals("1", value("select PUBLISHSTATE from TB_PROCESS where P_ID='p-loan'"));
		File xsd = new File(TestSupport.webapp(), "schema/loan~v2.xsd");
		assertFalse(xsd.exists());

		// Index 11 holds the inParaSet value. Giving AMOUNT the type int is the only change, and
		// it makes the same publish succeed.
		form[11] = "ParmType@AMOUNT,int,;";
		assertEquals("服务发布成功！", http("POST", "/BuildSchema", form)[2]);
		String schema = new String(Files.readAllBytes(xsd.toPath()), "UTF-8");
		// An Attachment-typed output field is written as an element with maxOccurs unbounded and
		// minOccurs 1.
		assertTrue(schema, schema.contains("maxOccurs=\"unbounded\" minOccurs=\"1\" name=\"FILE\""));
		assertEquals("取消流程发布为服务", http("POST", "/BuildSchema", "op", "cancelPublishSOA", "mgr_name", "loan~v2", "pId", "p-loan")[2]);
		assertNull(value("select SERVICE_NAME from TD_SOA_SERVICE_FLOW_MAP where SERVICE_NAME='loan#v2'"));
		assertFalse(xsd.exists());
	}

	/**
	 * checkschema writes a preview schema under schema/temp, named by pid, and replies with its
	 * URL. An empty inParaSet still yields CLIENTFLOWINFO, and an Attachment field gets the
	 * unbounded form.
	 */
	@Test
	public void schemaPreviewIsServedUntilCancelled() throws Exception {
		String url = http("POST", "/BuildSchema", "op", "checkschema", "mgr_name", "preview", "pid", "p-preview",
				"inParmNameAndParmTypeSet", "parm,ParmType", "toParmNameAndParmTypeSet", "parmResponse,ParmResponseType",
				"inParaSet", "", "toParaSet", "ParmResponseType@RESULTINFO,string,FILE,Attachment,;")[2];
		assertEquals(APP + "/schema/temp/p-preview.xml", url);
		String schema = http("GET", url)[2];
		assertTrue(schema, schema.contains("name=\"CLIENTFLOWINFO\"") && schema.contains("name=\"RESULTINFO\""));
		assertTrue(schema, schema.contains("maxOccurs=\"unbounded\" minOccurs=\"1\" name=\"FILE\""));
		String typed = http("POST", "/BuildSchema", "op", "checkschema", "mgr_name", "typed", "pid", "p-typed",
				"inParmNameAndParmTypeSet", "parm,ParmType", "toParmNameAndParmTypeSet", "parmResponse,ParmResponseType",
				"inParaSet", "ParmType@INITIAL,char,;", "toParaSet", "ParmResponseType@RESULTINFO,string,;")[2];
		// newSchema throws if the preview with a char-typed field is not a valid W3C XML Schema.
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new URL(typed));
		// The cancel op with the same pid removes the preview, so the next GET gives 404.
		http("POST", "/BuildSchema", "op", "cancel", "pid", "p-preview");
		assertEquals("404", http("GET", url)[0]);
	}

	/**
	 * Column lookup accepts the table name with or without the "public." schema prefix. An unknown
	 * table gives an empty list, and the field-type lookup takes a lower-case column name.
	 */
	@Test
	public void businessTableColumnsAndTypesComeFromTheDatabase() throws Exception {
		ConstructSchema schema = new ConstructSchema();
		assertEquals("[BUSINESSID, RESULT]", schema.getBusinessTableColumn("td_soa_invokeresult").toString());
		assertEquals("[BUSINESSID, RESULT]", schema.getBusinessTableColumn("public.td_soa_invokeresult").toString());
		assertEquals("INTEGER", schema.getuBsinessTableFieldType("td_soa_invokeresult", "result"));
		assertTrue(schema.getBusinessTableColumn("no_such_table").isEmpty());
	}
}
