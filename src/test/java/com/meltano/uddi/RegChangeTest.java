/*
 * Runs one registration centre through RegChange from add to delete. Each step after the add uses
 * the instance id read back from TD_SOA_REGCENTER, so the steps must run in this order. Along the
 * way the test checks the stored fields, the entity mapping, the list page's filter and count, and
 * the connection check on update.
 */
package com.meltano.uddi;

import static com.meltano.soa.TestSupport.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltano.soa.TestSupport;

import java.util.List;
import java.util.UUID;

import org.junit.Test;

/** Registration centres added, checked, listed, changed and deleted. */
public class RegChangeTest {

	@Test
	public void registrationCentresAreKeptListedAndChecked() throws Exception {
		TestSupport.start();
		// The random suffix keeps the name unique, so the duplicate check and the count of one on
		// the list page hold across runs.
		String name = "centre-" + UUID.randomUUID();
		String host = name + ".example";
		RegChange reg = new RegChange();
		assertEquals("注册中心名字为空", reg.addReg(" ", host, "8080", "biz-" + name, "tm", "pub", "inq"));
		assertEquals("新增成功", reg.addReg(name, host, "8080", "biz-" + name, "tm", "pub", "inq"));
		assertEquals("新增失败,该注册中心已经注册", reg.addReg(name, "other.example", "8080", "biz", "tm", "pub", "inq"));
		String id = TestSupport.value("select CC_FORM_INSTANCEID from TD_SOA_REGCENTER where REGNAME='" + name + "'");
		List centre = reg.getRegList(id);
		// getRegList returns fields by position: index 1 is the name, 2 the host, 5 the value
		// passed sixth to addReg or updateReg.
		assertEquals(name, centre.get(1));
		assertEquals(host, centre.get(2));

		TestSupport.sql("insert into TD_SOA_ENTITYMAP values ('biz-" + name + "', 'Claims Office', 'localhost')");
		assertEquals("Claims Office", reg.getEntity("localhost").get("biz-" + name));
		String page = http("GET", "/uddi/regcenterlist.jsp?regname=" + name)[2];
		assertTrue(page, page.contains("<td>" + name + "</td><td>" + host + "</td><td>8080</td><td>Claims Office</td>"));
		assertTrue(page, page.contains("共 1 个注册中心"));
		assertFalse(http("GET", "/uddi/regcenterlist.jsp?regname=nobody-" + name)[2].contains(name + "</td>"));

		String closed = String.valueOf(TestSupport.closedPort());
		// A port with nothing listening makes updateReg report a connection error instead of
		// saving.
		assertEquals("IP和端口错误，连接服务器出现异常！", reg.updateReg(id, "localhost", closed, "biz-" + name, "tm", "pub", "inq", name, "0"));
		assertEquals("修改成功!", reg.updateReg(id, "localhost", "8080", "biz-" + name, "tm2", "pub", "inq", name, "0"));
		assertEquals("tm2", reg.getRegList(id).get(5));

		assertEquals("删除成功！", reg.delReg(new String[] { id }));
		// A deleted row leaves no value, so the lookup yields null.
		assertEquals(null, TestSupport.value("select REGNAME from TD_SOA_REGCENTER where CC_FORM_INSTANCEID='" + id + "'"));
	}
}
