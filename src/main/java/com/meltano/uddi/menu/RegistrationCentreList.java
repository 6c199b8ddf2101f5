/*
 * Supplies one page of registration centres to a pager tag: the paged getDataList reads the
 * request's regname filter, builds a LIKE query joining each centre to its entity-map row for the
 * Chinese name, and hands offset and page size to RegistrationCentreManager.
 */
package com.meltano.uddi.menu;

import com.meltano.uddi.dbmanager.RegistrationCentreManager;
import com.frameworkset.common.tag.pager.DataInfoImpl;
import com.frameworkset.util.ListInfo;
import com.frameworkset.util.StringUtil;

public class RegistrationCentreList extends DataInfoImpl
{

	protected ListInfo getDataList(String sortKey, boolean desc, long offset, int maxPagesize) {
		ListInfo listInfo = new ListInfo();
		String regname = StringUtil.getParameter(request, "regname", "");
		String sql=""; 
		try
		{
			RegistrationCentreManager registrationCentreManager = new RegistrationCentreManager();
			// single quotes are doubled so the search text stays inside the SQL literal
			sql = "select t.*,a.CHINESE_NAME from TD_SOA_REGCENTER t,TD_SOA_ENTITYMAP a  where t.BUSINESSKEY = a.ENTITY_KEY and regname like '%" + regname.trim().replace("'", "''") + "%'";
			listInfo = registrationCentreManager.getRegistrationCentreList(sql,offset,maxPagesize);
		}catch (Exception e)
		{
			// A failure leaves the empty ListInfo created at the start, so the pager gets no rows
			// instead of null.
			e.printStackTrace();
		}
		
		return listInfo;
	}

	protected ListInfo getDataList(String sortKey, boolean desc)
	{
		return null;
	}

}
