/*
 * Stand-in for the workflow engine behind com.meltano.spi (a host program this project does not have).
 * It keeps each started instance in its own table WF_STUB_INSTANCE of the application's database:
 * one open activity per instance (STATE OPEN), the business data its activity class received (DATA),
 * and what completed it (STATE COMPLETED, RESULT). The class that takes an activity's business data
 * ("InvokeClassPath") is the system property workflow.InvokeClassPath, by default KeepBusinessData.
 */
package com.meltano.spi.impl;

import com.frameworkset.common.poolman.DBUtil;
import com.frameworkset.common.poolman.PreparedDBUtil;
import com.meltano.spi.api.WorkflowManager;
import com.meltano.spi.bean.StartWorkflowReturnBean;

import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;

import org.dom4j.Document;

public class TableWorkflowManager implements WorkflowManager {

	public TableWorkflowManager() {
		try {
			new DBUtil().executeUpdate("CREATE TABLE IF NOT EXISTS WF_STUB_INSTANCE (PROCINSID VARCHAR(64) PRIMARY KEY,"
					+ " ACTINSID VARCHAR(64), BUSINESSID VARCHAR(64), PROCESSNAME VARCHAR(200), STATE VARCHAR(20), DATA CLOB, RESULT CLOB)");
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public StartWorkflowReturnBean startWorkflowNotCompleteFirstActWrapper(String processName) {
		StartWorkflowReturnBean bean = new StartWorkflowReturnBean(UUID.randomUUID().toString(),
				UUID.randomUUID().toString(), UUID.randomUUID().toString());
		update("insert into WF_STUB_INSTANCE (PROCINSID, ACTINSID, BUSINESSID, PROCESSNAME, STATE) values (?,?,?,?,'OPEN')",
				bean.getProcInsId(), bean.getActInsId(), bean.getBusinessId(), processName);
		return bean;
	}

	public String getActivityExtentValue(String actInsId, String name) {
		if (!"InvokeClassPath".equals(name)) {
			return null;
		}
		return System.getProperty("workflow.InvokeClassPath", KeepBusinessData.class.getName());
	}

	public void callbackComplete(String procId, String actInsId, Document document) {
		callbackComplete(procId, actInsId, document, null);
	}

	public void callbackComplete(String procId, String actInsId, Document document, Map data) {
		int done = update("update WF_STUB_INSTANCE set STATE='COMPLETED', RESULT=? where PROCINSID=? and ACTINSID=? and STATE='OPEN'",
				KeepBusinessData.render(document, data), procId, actInsId);
		if (done == 0) {
			throw new IllegalArgumentException("no open activity " + actInsId + " in process instance " + procId);
		}
	}

	static int update(String sql, String... values) {
		try {
			PreparedDBUtil db = new PreparedDBUtil();
			db.preparedUpdate(sql);
			for (int i = 0; i < values.length; i++) {
				db.setString(i + 1, values[i]);
			}
			return ((Number) db.executePrepared()).intValue();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
