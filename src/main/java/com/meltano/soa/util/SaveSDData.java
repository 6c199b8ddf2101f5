/*
 * Writes cached service descriptions to the TD_SOA_SERVICE table. A ServiceData entry is fetched
 * from ServiceDataContainer.serviceDataMap by key, its fields are joined into a hand-built SQL
 * string with single quotes doubled, and the statement is run through DBUtil. saveServiceData
 * inserts a row, update rewrites the row with the matching PARAM_ID, and getServiceData reports
 * whether such a row exists. Errors are printed rather than returned.
 */
package com.meltano.soa.util;

import com.meltano.soa.uddi.ServiceData;
import com.meltano.soa.uddi.ServiceDataContainer;
import com.frameworkset.common.poolman.DBUtil;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public class SaveSDData {
	private Logger logger = Logger.getLogger(SaveSDData.class.getName());

	/**
	 * Doubles single quotes so a value can be placed inside an SQL string literal.
	 */
	private static String escapeSql(String value) {
		// Null passes through unchanged, so the concatenation below turns it into the quoted text
		// 'null'.
		if (value == null) {
			return null;
		}
		// For example, O'Brien becomes O''Brien, which SQL reads back as a single quote.
		return value.replace("'", "''");
	}

	/**
	 * 保存到数据库
	 * 
	 * @param id
	 * @param serviceKey
	 *            key of the cached service data
	 */

	public void saveServiceData(String id, String serviceKey) {

		try {
			// A missing key yields null, and the next getter throws a NullPointerException. The
			// catch below prints it, so no row is inserted.
			ServiceData sd = (ServiceData) ServiceDataContainer.serviceDataMap.get(serviceKey);

			String param_id = id;
			String url = sd.getURL();
			String portType = sd.getPORTTYPE();
			String operation = sd.getOPERATION();
			// Keeps the operation name before its parameter list, so "getUser(String)" becomes
			// "getUser". With no "(", indexOf returns -1, substring throws, and the save ends in
			// the catch.
			operation = operation.substring(0, operation.indexOf("("));
			logger.debug("logger operation:" + operation);
			String serviceName = sd.getServiceName();
			String nameSpace = sd.getNameSpace();
			String soapAction = sd.getSoapAction();
			String targetEpr = sd.getTargetEPR();
			logger.info("namespace:" + nameSpace + "  soapaction:" + soapAction + " targetEPR:" + targetEpr);
			// IS_ASYN is an int, so it is added to the SQL without quotes.
			int isAsyn = sd.getAsy();
			String insert = "insert into TD_SOA_SERVICE (PARAM_ID,URL,PORTTYPE,OPERATION,SERVICE_NAME,IS_ASYN,NAMESPACE,SOAPACTION,TARGETEPR)" + "values ('" + escapeSql(param_id) + "','" + escapeSql(url) + "','" + escapeSql(portType) + "','" + escapeSql(operation) + "','" + escapeSql(serviceName) + "'," + isAsyn + ",'"
					+ escapeSql(nameSpace) + "','" + escapeSql(soapAction) + "','" + escapeSql(targetEpr) + "')";
			System.out.println("savesddata...insert..sql:\n" + insert);
			DBUtil db = new DBUtil();
			db.executeInsert(insert);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 同步数据库
	 * 
	 * @param id
	 * @param serviceKey
	 *            key of the cached service data
	 */

	public void update(String id, String serviceKey) {
		System.out.println("savesddata update begin..");
		try {
			// Only SQLException is caught here, unlike in saveServiceData. A missing key, or an
			// operation without "(", lets the runtime exception reach the caller.
			ServiceData sd = (ServiceData) ServiceDataContainer.serviceDataMap.get(serviceKey);
			String param_id = id;
			String url = sd.getURL();
			String portType = sd.getPORTTYPE();
			String operation = sd.getOPERATION();
			operation = operation.substring(0, operation.indexOf("("));
			logger.debug("logger operation:" + operation);
			String serviceName = sd.getServiceName();
			String nameSpace = sd.getNameSpace();
			String soapAction = sd.getSoapAction();
			String targetEpr = sd.getTargetEPR();
			logger.info("namespace:" + nameSpace + "  soapaction:" + soapAction + " targetepr:" + targetEpr);
			int asyn = sd.getAsy();
			// Every column except PARAM_ID is rewritten; PARAM_ID only selects which row is
			// updated.
			String update = "update TD_SOA_SERVICE SET " + "URL='" + escapeSql(url) + "'," + "PORTTYPE='" + escapeSql(portType) + "'," + "OPERATION='" + escapeSql(operation) + "'," + "SERVICE_NAME='" + escapeSql(serviceName) + "'," + "IS_ASYN=" + asyn + "," + "NAMESPACE='" + escapeSql(nameSpace) + "',"
					+ "SOAPACTION='" + escapeSql(soapAction) + "'," + "TARGETEPR='" + escapeSql(targetEpr) + "' where PARAM_ID='" + escapeSql(param_id) + "'";
			System.out.println("savesddata...update..sql:\n" + update);
			DBUtil db = new DBUtil();
			db.executeUpdate(update);
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 查找数据库
	 * 
	 * @param id
	 */
	public boolean getServiceData(String id) {
		boolean result = false;
		try {
			DBUtil db = new DBUtil();
			String find = "select * from TD_SOA_SERVICE where PARAM_ID='" + escapeSql(id) + "'";
			db.executeSelect(find);
			// size() is the number of rows the select returned. One or more matches gives true,
			// and an exception leaves the result false.
			if (db.size() > 0) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		String tmp = "12345";
		SaveSDData save = new SaveSDData();
		// Runs a lookup for a fixed id and discards the boolean result.
		save.getServiceData("zzz21");
	}

}
