/*
 * Drives InvokeServiceFactory against the published process "demo" and checks what reaches the
 * workflow it starts. The tests cover MTOM, SwA and FTP attachments, callbacks that complete a
 * waiting requester workflow, unreachable targets and a synchronous call. Each test tags its
 * values with a random UUID so that its WF_STUB_INSTANCE rows, callback rows and FTP copies can be
 * told apart from other tests. Invocations are asynchronous, so results are polled through await.
 */
package com.meltano.soa.si;

import static com.meltano.soa.TestSupport.APP;
import static com.meltano.soa.TestSupport.await;
import static com.meltano.soa.TestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meltano.soa.TestSupport;
import com.meltano.soa.si.impl.CallbackInfoCreator;
import com.meltano.soa.si.impl.QueryInvokeResultImpl;
import com.meltano.soa.util.Base64;
import com.meltano.spi.SPIFactory;
import com.meltano.spi.bean.StartWorkflowReturnBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/** A requester invokes the published process "demo" through InvokeServiceFactory. */
public class InvokeServiceTest {
	static final String NS = "http://processservice.soap.acme.example";
	/**
	 * This is the WSDL of the process published in publishDemo. PROCESS is the endpoint that WSDL
	 * names.
	 */
	static final String WSDL = APP + "/BuilderWSDLServlet/demo?wsdl";
	static final String PROCESS = APP + "/services/process";

	/**
	 * Publishes "demo" once for the whole class, and fetches the workflow manager up front.
	 */
	@BeforeClass
	public static void publishDemo() throws Exception {
		TestSupport.start();
		TestSupport.publish("demo", "p-demo");
		SPIFactory.getWorkflowManagerInstance();
	}

	/**
	 * Builds the nested maps the invoker reads: option carries the endpoint and SOAP action,
	 * operations the port type, operation and namespace, and callback where and how the answer is
	 * returned. attachmentType is set only when the caller passes one.
	 */
	static Map soapMsg(String target, String attachmentType) {
		Map option = new HashMap();
		option.put("targetEPR", target);
		option.put("soapAction", "urn:process");
		Map operations = new HashMap();
		operations.put("porttypename", "processPortType");
		operations.put("operationname", "process");
		operations.put("namespace", NS);
		Map callback = new HashMap();
		callback.put("replayto", APP + "/services/GeneralCallbackService");
		callback.put("namespace", NS);
		callback.put("methodname", "process");
		callback.put("parmname", "parmResponse");
		callback.put("soapaction", "urn:process");
		callback.put("portType", "processPortType");
		Map soapMsg = new HashMap();
		soapMsg.put("option", option);
		soapMsg.put("operations", operations);
		soapMsg.put("callback", callback);
		soapMsg.put("isCallback", Boolean.FALSE);
		if (attachmentType != null) {
			soapMsg.put("attachmentType", attachmentType);
		}
		return soapMsg;
	}

	/** the business fields of "demo" and, when content is given, one attachment file name#ATTACH_NAME#label */
	static Map parameters(String amount, String clientFlowInfo, String file, byte[] content) {
		Map parameters = new HashMap();
		parameters.put("process.parm.SERVICENAME", "demo");
		parameters.put("process.parm.CLIENTFLOWINFO", clientFlowInfo);
		parameters.put("process.parm.AMOUNT", amount);
		if (content != null) {
			List attachments = new ArrayList();
			attachments.add(new Object[] { file + "#ATTACH_NAME#材料", content });
			parameters.put("attachment", attachments);
		}
		return parameters;
	}

	/** what the activity class of the workflow that the call started received */
	static String received(String amount) throws Exception {
		// DATA stores values Base64-encoded, so the row is matched on the encoded amount. For
		// example, "ab" is matched as "YWI=". Polling lasts up to 30 s.
		return await(() -> value("select DATA from WF_STUB_INSTANCE where PROCESSNAME='demo' and DATA like '%"
				+ Base64.base64_encode(amount.getBytes()) + "%'"));
	}

	/**
	 * Fills 70 × 1024 = 71,680 bytes with 'x' and puts the text at the start. Copying
	 * text.length() bytes matches the byte count only for single-byte characters, so text must be
	 * ASCII.
	 */
	static byte[] big(String text) {
		byte[] content = new byte[70 * 1024];
		Arrays.fill(content, (byte) 'x');
		System.arraycopy(text.getBytes(), 0, content, 0, text.length());
		return content;
	}

	@Test
	public void asynchronousCallStartsTheProcessWhoseCallbackCompletesTheRequester() throws Exception {
		StartWorkflowReturnBean requester = SPIFactory.getWorkflowManagerInstance().startWorkflowNotCompleteFirstActWrapper("requester");
		// The requester's process and activity instance ids, joined with '#', become
		// CLIENTFLOWINFO, which the callback later uses to find the requester.
		String flow = requester.getProcInsId() + "#" + requester.getActInsId();
		String id = UUID.randomUUID().toString();
		new InvokeServiceFactory().invokeService(true, WSDL,
				parameters("mtom-" + id, flow, "note-" + id + ".txt", "hello mtom".getBytes()), soapMsg(PROCESS, null), id);
		// queryResult gives "1" for this id once the asynchronous send has succeeded.
		assertEquals("1", new QueryInvokeResultImpl().queryResult(id));

		String data = received("mtom-" + id);
		assertTrue(data, data.contains("note-" + id + ".txt#ATTACH_NAME#材料=hello mtom"));
		// The demo workflow's instance is found because its data contains the UUID, which is part
		// of the amount and the file name.
		String procInsId = value("select PROCINSID from WF_STUB_INSTANCE where DATA like '%" + id + "%'");
		assertEquals(flow, await(() -> value("select CLIENTFLOWINFO from TD_SOA_CALLBACKINFO where PROCINSID='" + procInsId + "'")));

		CallbackInfoCreator creator = new CallbackInfoCreator();
		// creatorInfo lists the reply fields as "name,1,1" keys. The answer map reuses that exact
		// key for RESULTINFO.
		assertTrue(creator.creatorInfo(procInsId).contains("processResponse.parmResponse.RESULTINFO,1,1"));
		Map answer = new HashMap();
		answer.put("processResponse.parmResponse.RESULTINFO,1,1", "approved");
		answer.put("attachment", new ArrayList(Collections.singletonList(new Object[] { "reply-" + id + ".txt#ATTACH_NAME#批复", "reply content".getBytes() })));
		creator.startCallbackServer(answer);
		String result = await(() -> value("select RESULT from WF_STUB_INSTANCE where PROCINSID='" + requester.getProcInsId()
				+ "' and STATE='COMPLETED'"));
		// The completed requester must carry the Base64 answer and the decoded callback
		// attachment. Its keys lack the processResponse prefix, as in parmResponse.RESULTINFO.
		assertTrue(result, result.contains(Base64.base64_encode("approved".getBytes())) && result.contains("=reply content"));
		assertTrue(result, result.contains("\nparmResponse.CLIENTFLOWINFO=") && result.contains("\nparmResponse.RESULTINFO="));
		// Once the callback has been delivered, its TD_SOA_CALLBACKINFO row is gone.
		assertNull(value("select PROCINSID from TD_SOA_CALLBACKINFO where PROCINSID='" + procInsId + "'"));
	}

	@Test
	public void callbackAttachmentOverAttachSizeReachesTheRequester() throws Exception {
		StartWorkflowReturnBean requester = SPIFactory.getWorkflowManagerInstance().startWorkflowNotCompleteFirstActWrapper("requester");
		String id = UUID.randomUUID().toString();
		new InvokeServiceFactory().invokeService(true, WSDL,
				parameters("cb-" + id, requester.getProcInsId() + "#" + requester.getActInsId(), null, null), soapMsg(PROCESS, null), id);
		received("cb-" + id);
		String procInsId = value("select PROCINSID from WF_STUB_INSTANCE where DATA like '%" + Base64.base64_encode(("cb-" + id).getBytes()) + "%'");
		// creatorInfo needs the callback row, which appears only after the demo workflow has run,
		// so the test waits for it first.
		await(() -> value("select PROCINSID from TD_SOA_CALLBACKINFO where PROCINSID='" + procInsId + "'"));
		CallbackInfoCreator creator = new CallbackInfoCreator();
		creator.creatorInfo(procInsId);
		Map answer = new HashMap();
		answer.put("processResponse.parmResponse.RESULTINFO,1,1", "approved");
		answer.put("attachment", new ArrayList(Collections.singletonList(new Object[] { "scan-" + id + ".bin#ATTACH_NAME#批复", big("scan-" + id) })));
		creator.startCallbackServer(answer);
		String result = await(() -> value("select RESULT from WF_STUB_INSTANCE where PROCINSID='" + requester.getProcInsId()
				+ "' and STATE='COMPLETED'"));
		// The oversized callback file is checked by the "scan-" text at the start of its content.
		assertTrue(result, result.contains("#ATTACH_NAME#批复=scan-" + id));
	}

	@Test
	public void attachmentsOverAttachSizeTravelByFtpAndAreRemovedThere() throws Exception {
		String id = UUID.randomUUID().toString();
		new InvokeServiceFactory().invokeService(true, WSDL,
				parameters("ftp-" + id, "p#a", "big-" + id + ".bin", big("ftp-content-" + id)), soapMsg(PROCESS, null), id);
		assertEquals("1", new QueryInvokeResultImpl().queryResult(id));
		assertTrue(received("ftp-" + id).contains("big-" + id + ".bin#ATTACH_NAME#材料=ftp-content-" + id));
		// await treats false as not yet done, so this waits until no FTP file containing the id is
		// left.
		await(() -> ftpCopies(id).length == 0);
	}

	@Test
	public void attachmentsGoBySwaWhenTheCallerAsks() throws Exception {
		String id = UUID.randomUUID().toString();
		new InvokeServiceFactory().invokeService(true, WSDL,
				parameters("swa-" + id, "p#a", "swa-" + id, "hello swa".getBytes()), soapMsg(PROCESS, "SWA"), id);
		assertTrue(received("swa-" + id).contains("swa-" + id + "#ATTACH_NAME#材料=hello swa"));
	}

	/**
	 * A closed port makes queryResult "0" whether or not there is an attachment, and the oversized
	 * attachment leaves no FTP copy. A synchronous call against an unpublished WSDL must throw
	 * IllegalStateException.
	 */
	@Test
	public void unreachableTargetGivesZeroAndLeavesNoFtpCopy() throws Exception {
		String id = UUID.randomUUID().toString();
		new InvokeServiceFactory().invokeService(true, WSDL, parameters("down-" + id, "p#a", "down-" + id + ".bin", big("down")),
				soapMsg("http://localhost:" + TestSupport.closedPort() + "/app/services/process", null), id);
		assertEquals("0", new QueryInvokeResultImpl().queryResult(id));
		assertEquals(0, ftpCopies(id).length);
		String small = UUID.randomUUID().toString();
		new InvokeServiceFactory().invokeService(true, WSDL, parameters("down-" + small, "p#a", null, null),
				soapMsg("http://localhost:" + TestSupport.closedPort() + "/app/services/process", null), small);
		assertEquals("0", new QueryInvokeResultImpl().queryResult(small));
		try {
			new InvokeServiceFactory().invokeService(false, APP + "/BuilderWSDLServlet/unpublished?wsdl", parameters("none", "p#a", null, null), soapMsg(PROCESS, null));
			fail("a WSDL that cannot be read must not give a message");
		} catch (IllegalStateException expected) {
		}
	}

	/**
	 * The earlier attachment call must not leak into the synchronous one. The synchronous call
	 * returns an element whose text is "received", and its stored data has no attachment entry.
	 */
	@Test
	public void synchronousCallAfterAnAttachmentCallGetsTheAnswerAndHandsOnOnlyItsOwnData() throws Exception {
		String id = UUID.randomUUID().toString();
		new InvokeServiceFactory().invokeService(true, WSDL,
				parameters("before-" + id, "p#before", "before-" + id + ".txt", "earlier".getBytes()), soapMsg(PROCESS, null), id);
		received("before-" + id);
		assertEquals("received", new InvokeServiceFactory().invokeService(false, WSDL, parameters("sync-" + id, "p#a", null, null),
				soapMsg(PROCESS, null)).getText());
		String data = received("sync-" + id);
		assertFalse(data, data.contains("#ATTACH_NAME#"));
		assertTrue(data, data.contains("\nparm.AMOUNT=") && data.contains("\nparm.CLIENTFLOWINFO="));
	}

	/**
	 * Lists the files in the FTP folder whose names contain the test's id.
	 */
	static File[] ftpCopies(String id) {
		return TestSupport.ftpFolder().listFiles((dir, name) -> name.contains(id));
	}
}
