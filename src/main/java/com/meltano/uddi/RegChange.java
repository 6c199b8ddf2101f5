/*
 * Turns registry-centre add, update, delete and lookup requests into user-facing status messages
 * by delegating to RegistrationCentreManager. Each method creates a fresh manager, so no state is
 * kept between calls. The manager signals rejection or SQL failure with an empty string, and
 * addReg and updateReg map a blank reply to a failure message. updateReg also probes the given
 * host and port before touching the table.
 */
package com.meltano.uddi;

import com.meltano.soa.util.ProbeMessage;
import com.meltano.uddi.dbmanager.RegistrationCentreManager;

import java.io.IOException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * 注册中心信息的增删改查
 */
public class RegChange {

	public String addReg(String regname, String url, String regport,
			String businesskey, String tmodelkey, String publishpath,
			String requirypath) {
		String result = "";
		// Only a blank name is rejected here; a null regname would throw NullPointerException from
		// trim().
		if (regname.trim().equals("")) {
			result = "注册中心名字为空";
		} else {
			RegistrationCentreManager registrationCentreManager = new RegistrationCentreManager();
			// The manager returns "" when a row with the same URL or name already exists (or the
			// insert fails) and the new row id otherwise, so a blank reply is reported as a
			// duplicate.
			result = registrationCentreManager.addReg(regname, url, regport, businesskey, tmodelkey, publishpath, requirypath).trim().equals("")? "新增失败,该注册中心已经注册": "新增成功";	
		}
		return result;

	}

	public String updateReg(String cc_form_instanceid, String url,
			String regport, String businesskey, String tmodelkey,
			String publishpath, String requirypath,String uddiName,String regNameFlag) {
		ProbeMessage probeMsg = new ProbeMessage();
		boolean probeFlag = false;
		try {
			// The reachability probe runs first; a false result or any I/O exception returns the
			// connection-error message and nothing is updated.
			probeFlag = probeMsg.sendMsg(url, regport);
			if (!probeFlag) {
				return "IP和端口错误，连接服务器出现异常！";
			}
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			return "IP和端口错误，连接服务器出现异常！";
		} catch (IOException e1) {
			e1.printStackTrace();
			return "IP和端口错误，连接服务器出现异常！";
		}
		if (cc_form_instanceid.trim().equals(""))
			return "修改失败!";
		RegistrationCentreManager registrationCentreManager = new RegistrationCentreManager();
		// This calls the nine-argument manager overload, where regNameFlag "1" means the name was
		// changed and must not clash with an existing one.
		return registrationCentreManager.updateReg(cc_form_instanceid, url,
				regport, businesskey, tmodelkey, publishpath, requirypath,uddiName,regNameFlag)
				.trim().equals("") ? "修改失败！" : "修改成功!";
	}

	public String delReg(String[] cc_form_instanceid) {
		if (cc_form_instanceid == null || cc_form_instanceid.length < 0)
			return "删除失败!";
		RegistrationCentreManager registrationCentreManager = new RegistrationCentreManager();
		try {
			// Rows are deleted one at a time; the first SQLException ends the loop and the failure
			// message is returned.
			for (int i = 0; i < cc_form_instanceid.length; i++) {
				registrationCentreManager.delReg(cc_form_instanceid[i]);
			}
			return "删除成功！";
		} catch (SQLException e) {
			return "删除失败!";
		}

	}

	public List getRegList(String cc_form_instanceid) {
		RegistrationCentreManager registrationCentreManager = new RegistrationCentreManager();
		return registrationCentreManager.getRegList(cc_form_instanceid);

	}

	/**
	 * The map is keyed by entity key with the entity's Chinese name as value.
	 */
	public Map getEntity(String ip) {
		RegistrationCentreManager rcm = new RegistrationCentreManager();
		return rcm.getEntity(ip);
	}

}
