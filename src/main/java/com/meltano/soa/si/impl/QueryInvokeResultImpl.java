/*
 * Looks up the integer result stored in TD_SOA_INVOKERESULT for a business id and returns it as
 * text, while the long overload converts its id and delegates, and the no-argument form returns an
 * empty string.
 */
package com.meltano.soa.si.impl;

import com.meltano.soa.si.QueryInvokeResult;
import com.frameworkset.common.poolman.PreparedDBUtil;

import java.sql.SQLException;

public class QueryInvokeResultImpl implements QueryInvokeResult {

	@Override
	public String queryResult(String businessId) {
		String sql = "select result from TD_SOA_INVOKERESULT where BUSINESSID=?";
		PreparedDBUtil pdb = new PreparedDBUtil();
		// Stays -1, so "-1" is returned, when no row matches or the query throws.
		int result=-1;
		try {
			pdb.preparedSelect(sql);
			pdb.setString(1, businessId);
			pdb.executePrepared();
			if(pdb.size()>0){
				result =  pdb.getInt(0, "result");
			}
		} catch (SQLException e) {
			e.printStackTrace();			
		}
		return String.valueOf(result);
	}

	@Override
	public String queryResult(long businessId) {
		return queryResult(String.valueOf(businessId));
	}

	@Override
	public String queryResult() {
		return "";
	}

}
