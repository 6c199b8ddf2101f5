/*
 * Carries one registration centre record as plain strings, each with a getter and setter, and
 * every field starts null until set. Eight fields are public and can be written directly as well
 * as through the setters, while businessName is private and reachable only through its accessors.
 */
package com.meltano.uddi.vo;

public class RegistrationCentre
{
	public String cc_form_instanceid = null;//注册中心id 
	public String regname = null;//注册中心名称
	public String url = null;//注册中心地址
	/**
	 * Held as a string, so no numeric range check is applied to the port.
	 */
	public String regport = null;//注册端口
	public String businesskey = null;//关联的单位
	public String tmodelkey = null;//关联的服务规范
	public String publishpath = null;//发布地址
	public String requirypath = null;//查询地址
	private String businessName = null; //企业名称
	
	
	public String getBusinesskey()
	{
		return businesskey;
	}
	public void setBusinesskey(String businesskey)
	{
		this.businesskey = businesskey;
	}
	public String getCc_form_instanceid()
	{
		return cc_form_instanceid;
	}
	/**
	 * The parameter is named ccFormInstanceid, so the assignment needs no this prefix, while the
	 * field keeps its underscore name and gives the bean property cc_form_instanceid.
	 */
	public void setCc_form_instanceid(String ccFormInstanceid)
	{
		cc_form_instanceid = ccFormInstanceid;
	}
	public String getPublishpath()
	{
		return publishpath;
	}
	public void setPublishpath(String publishpath)
	{
		this.publishpath = publishpath;
	}
	public String getRegname()
	{
		return regname;
	}
	public void setRegname(String regname)
	{
		this.regname = regname;
	}
	public String getRegport()
	{
		return regport;
	}
	public void setRegport(String regport)
	{
		this.regport = regport;
	}
	public String getRequirypath()
	{
		return requirypath;
	}
	public void setRequirypath(String requirypath)
	{
		this.requirypath = requirypath;
	}
	public String getTmodelkey()
	{
		return tmodelkey;
	}
	public void setTmodelkey(String tmodelkey)
	{
		this.tmodelkey = tmodelkey;
	}
	public String getUrl()
	{
		return url;
	}
	public void setUrl(String url)
	{
		this.url = url;
	}
	public String getBusinessName()
	{
		return businessName;
	}
	public void setBusinessName(String businessName)
	{
		this.businessName = businessName;
	}
	
	
}
