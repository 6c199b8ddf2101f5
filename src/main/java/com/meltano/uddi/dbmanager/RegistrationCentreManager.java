/*
 * Reads and writes TD_SOA_REGCENTER rows through the frameworkset PreparedDBUtil and DBUtil
 * helpers, and reads TD_SOA_ENTITYMAP for entity names. Each method builds its own helper, so no
 * connection or result state is shared between calls. Write methods report their outcome as a
 * string: "" for a rejected request or an SQL failure, otherwise "true" or the new row id. Most
 * SQL errors are printed and swallowed; of the public methods only delReg passes an SQLException
 * on to its caller.
 */
package com.meltano.uddi.dbmanager;

import com.meltano.sysmgrcore.exception.ManagerException;
import com.meltano.uddi.vo.RegistrationCentre;
import com.frameworkset.common.poolman.DBUtil;
import com.frameworkset.common.poolman.PreparedDBUtil;
import com.frameworkset.common.tag.pager.ListInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RegistrationCentreManager {
	
	/*
	 * 验证REGCENTER表中是否存在该注册中心
	 */
	public boolean RegIsExistg(String regname,String url,String regport,String businesskey,String tmodelkey,String publishpath,String requirypath){
		// A row counts as existing if either its URL or its name matches; the other parameters are
		// not used in the query. An SQL error leaves the result false.
		boolean flag = false;
		PreparedDBUtil db;
		try {
			db = new PreparedDBUtil();
			String sql = "select * from TD_SOA_REGCENTER where URL=? or regname=?" ;
			db.preparedSelect(sql);
			db.setString(1, url);
			db.setString(2, regname);
			db.executePrepared();
			if(db.size()>0){
				
				flag=true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		
		return flag;
		
	}

	public String addReg(String regname,String url,String regport,String businesskey,String tmodelkey,String publishpath,String requirypath){
		String result = "";
		PreparedDBUtil preDBUtil = new PreparedDBUtil();
		RegistrationCentreManager rm = new RegistrationCentreManager();
		// A duplicate URL or name makes addReg return "" without inserting.
		boolean flag = rm.RegIsExistg(regname, url, regport, businesskey, tmodelkey, publishpath, requirypath);
		if(flag){
			
		    return "";
		}
		String sql = "insert into TD_SOA_REGCENTER(url,businesskey,tmodelkey,publishpath,requirypath,regname,regport,CC_FORM_INSTANCEID)"
			+ " values(?,?,?,?,?,?,?,?)";
		try {
			// The generated key is stored as CC_FORM_INSTANCEID and becomes the id that later
			// update, delete and lookup calls use.
			String id = PreparedDBUtil.getNextStringPrimaryKey("TD_SOA_REGCENTER");
			 preDBUtil.preparedInsert(sql);
			 
			 preDBUtil.setString(1, url);
			 preDBUtil.setString(2, businesskey);
			 preDBUtil.setString(3, tmodelkey);
			 preDBUtil.setString(4, publishpath);
			 preDBUtil.setString(5, requirypath);
			 preDBUtil.setString(6, regname);
			 preDBUtil.setString(7, regport);
			 preDBUtil.setString(8, id);
				
			 // The execute result is discarded in favour of returning the new id. If key
			 // generation or the insert throws, result is still "" and that is returned.
			 result = preDBUtil.executePrepared().toString();
             return id;
			 
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
		
	}
	public String updateReg(String cc_form_instanceid, String url,
			String regport, String businesskey, String tmodelkey,
			String publishpath, String requirypath) {
		// This overload leaves regname unchanged and returns "true", or "" if the update throws.
		PreparedDBUtil preDBUtil = new PreparedDBUtil();
		String sql = "update TD_SOA_REGCENTER set url=?,businesskey=?,tmodelkey=?,publishpath=?,requirypath=?,regport=? where cc_form_instanceid=?";
		try {
			preDBUtil.preparedUpdate(sql);
			preDBUtil.setString(1, url);
			preDBUtil.setString(2, businesskey);
			preDBUtil.setString(3, tmodelkey);
			preDBUtil.setString(4, publishpath);
			preDBUtil.setString(5, requirypath);
			preDBUtil.setString(6, regport);
			preDBUtil.setString(7, cc_form_instanceid);
			preDBUtil.executePrepared();
			return "true";
		} catch (SQLException e) {
			e.printStackTrace();
			return "";
		}
	}
	public String updateReg(String cc_form_instanceid, String url,
			String regport, String businesskey, String tmodelkey,
			String publishpath, String requirypath, String uddiName) {
		// Any row with this name blocks the update, including the row being edited. For example,
		// if row 7 is named "A" and is resubmitted with uddiName "A", the select finds one row and
		// "" is returned.
		String regNameSql="select t.regname from TD_SOA_REGCENTER t where regname=?";
		PreparedDBUtil db = new PreparedDBUtil();
		boolean uddiNameExistFlag = false;
		try {
			db.preparedSelect(regNameSql);
			db.setString(1, uddiName);
			db.executePrepared();
			if(db.size()>0){
				uddiNameExistFlag = true;
			}
		} catch (SQLException e1) {
			// If the lookup fails, the flag stays false and the update still runs.
			e1.printStackTrace();
		}
		if(!uddiNameExistFlag){
			PreparedDBUtil preDBUtil = new PreparedDBUtil();
			String sql = "update TD_SOA_REGCENTER set url=?,businesskey=?,tmodelkey=?,publishpath=?,requirypath=?,regport=?,regname=? where cc_form_instanceid=?";
			try {
				preDBUtil.preparedUpdate(sql);
				preDBUtil.setString(1, url);
				preDBUtil.setString(2, businesskey);
				preDBUtil.setString(3, tmodelkey);
				preDBUtil.setString(4, publishpath);
				preDBUtil.setString(5, requirypath);
				preDBUtil.setString(6, regport);
				preDBUtil.setString(7, uddiName);
				preDBUtil.setString(8, cc_form_instanceid);
				preDBUtil.executePrepared();
				return "true";
			} catch (SQLException e) {
				e.printStackTrace();
				return "";
			}
		}else{
			return "";
		}
	}
	
	public String updateReg(String cc_form_instanceid, String url,
			String regport, String businesskey, String tmodelkey,
			String publishpath, String requirypath, String uddiName,String regNameModifyFlag) {
		// A null flag is treated as "0", meaning the name was not changed. With "0", an existing
		// name does not block the update, so a row can keep its own name. With "1" and name "A"
		// already present, "" is returned.
		if(regNameModifyFlag==null){
			regNameModifyFlag="0";
		}
		String regNameSql="select t.regname from TD_SOA_REGCENTER t where regname=?";
		PreparedDBUtil db = new PreparedDBUtil();
		boolean uddiNameExistFlag = false;
		try {
			db.preparedSelect(regNameSql);
			db.setString(1, uddiName);
			db.executePrepared();
			if(db.size()>0){
				uddiNameExistFlag = true;
			}
		} catch (SQLException e1) {
			// A failed lookup leaves uddiNameExistFlag false, so the update proceeds even when the
			// flag is "1".
			e1.printStackTrace();
		}
		// a changed name that is already taken is rejected
		if(uddiNameExistFlag&&regNameModifyFlag.equals("1")){
			return "";
		}
		PreparedDBUtil preDBUtil = new PreparedDBUtil();
		String sql = "update TD_SOA_REGCENTER set url=?,businesskey=?,tmodelkey=?,publishpath=?,requirypath=?,regport=?,regname=? where cc_form_instanceid=?";
		System.out.println("修改UDDI sql:"+sql);
		try {
			preDBUtil.preparedUpdate(sql);
			preDBUtil.setString(1, url);
			preDBUtil.setString(2, businesskey);
			preDBUtil.setString(3, tmodelkey);
			preDBUtil.setString(4, publishpath);
			preDBUtil.setString(5, requirypath);
			preDBUtil.setString(6, regport);
			preDBUtil.setString(7, uddiName);
			preDBUtil.setString(8, cc_form_instanceid);
			preDBUtil.executePrepared();
			return "true";
		} catch (SQLException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	public void delReg(String cc_form_instanceid)
			throws SQLException {
		PreparedDBUtil preDBUtil = new PreparedDBUtil();
		String sql = "delete TD_SOA_REGCENTER where cc_form_instanceid=?";
		try {
			preDBUtil.preparedDelete(sql);
			preDBUtil.setString(1, cc_form_instanceid);
			
			preDBUtil.executePrepared();
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * The result is positional: id, regname, url, regport, businesskey, tmodelkey, publishpath,
	 * requirypath, all taken from the first row. Callers must read it by index in this order.
	 */
	public List getRegList(String cc_form_instanceid) {
		PreparedDBUtil preDBUtil = new PreparedDBUtil();
		String sql = "select * from TD_SOA_REGCENTER where cc_form_instanceid=?";
		try {
			
			preDBUtil.preparedSelect(sql);
			preDBUtil.setString(1, cc_form_instanceid);
			preDBUtil.executePrepared();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		List<String> list = new ArrayList<String>();
		try {
			list.add(preDBUtil.getString(0, "cc_form_instanceid"));
			list.add(preDBUtil.getString(0, "regname"));
			list.add(preDBUtil.getString(0, "url"));
			list.add(preDBUtil.getString(0, "regport"));
			list.add(preDBUtil.getString(0, "businesskey"));
			list.add(preDBUtil.getString(0, "tmodelkey"));
			list.add(preDBUtil.getString(0, "publishpath"));
			list.add(preDBUtil.getString(0, "requirypath"));
		} catch (SQLException e) {
			// If a column read throws, the list holds only the values added before the failure.
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * The SQL comes from the caller and is paged by DBUtil using offset and maxPagesize; the total
	 * size is the count from DBUtil and feeds the pager. On any exception, a ListInfo with no data
	 * set is returned instead of a ManagerException.
	 */
	public ListInfo getRegistrationCentreList(String sql,long offset,int maxPagesize) throws ManagerException {
		
		List list = new ArrayList();
		ListInfo listInfo = new ListInfo();
		try {
			DBUtil dBUtil = new DBUtil();
			dBUtil.executeSelect(sql,offset,maxPagesize);
			list = dbutilToApplyList(dBUtil);
			listInfo.setDatas(list);
			listInfo.setTotalSize(dBUtil.getTotalSize());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listInfo;

	}

	/**
	 * Each result row becomes one RegistrationCentre in row order. CHINESE_NAME is read as
	 * businessName, so the query given to getRegistrationCentreList is expected to supply that
	 * column along with the registry columns.
	 */
	private List dbutilToApplyList(DBUtil dBUtil) throws SQLException {
		List list = new ArrayList();
		for (int i = 0; i < dBUtil.size(); i++) {
			RegistrationCentre registrationCentre = new RegistrationCentre();
			registrationCentre.setCc_form_instanceid(dBUtil.getString(i,
					"cc_form_instanceid"));
			registrationCentre.setUrl(dBUtil.getString(i, "url"));
			registrationCentre.setBusinesskey(dBUtil.getString(i,
					"businesskey"));
			registrationCentre.setTmodelkey(dBUtil
					.getString(i, "tmodelkey"));
			registrationCentre.setPublishpath(dBUtil.getString(i,
					"publishpath"));
			registrationCentre.setRequirypath(dBUtil.getString(i,
					"requirypath"));
			registrationCentre.setRegname(dBUtil.getString(i, "regname"));
			registrationCentre.setRegport(dBUtil.getString(i, "regport"));
			registrationCentre.setBusinessName(dBUtil.getString(i,"CHINESE_NAME"));
			list.add(registrationCentre);
		}
		return list;
	}

	public Map getEntity(String ip) {
		// The LinkedHashMap keeps query order. A repeated ENTITY_KEY keeps its first position but
		// takes the last name read.
		Map<String, String> entities = new LinkedHashMap<String, String>();
		try {
			PreparedDBUtil preDBUtil = new PreparedDBUtil();
			String sql = "select CHINESE_NAME,ENTITY_KEY from TD_SOA_ENTITYMAP where REGCENTER_URL=?";
			preDBUtil.preparedSelect(sql);
			preDBUtil.setString(1, ip);
			preDBUtil.executePrepared();
			for(int i=0;i<preDBUtil.size();i++)
			{
				String cName = preDBUtil.getString(i, "CHINESE_NAME");
				String eKey = preDBUtil.getString(i, "ENTITY_KEY");
				entities.put(eKey, cName);									
			}
			return entities;
		} catch (SQLException e) {
			// On an SQL error, the entries collected before the failure are returned rather than
			// an exception.
			e.printStackTrace();
		}
		return entities;
	}
}
