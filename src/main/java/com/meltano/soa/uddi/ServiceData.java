/*
 * Holds the fields of one service record as a plain mutable bean: names and keys, endpoint and
 * port-type details, SOAP call data and two integer flags. Each getter returns its field and each
 * setter overwrites it without checks, so a record is usable however partly it is filled.
 * ServiceDataContainer.newServiceData sets only the service key, leaving every other field at its
 * default until a setter changes it.
 */
package com.meltano.soa.uddi;

public class ServiceData
{
    /**
     * Every String field starts as "" rather than null, so a getter on a fresh record returns an
     * empty string unless a caller has stored null through its setter.
     */
    private String PARAM_ID = "";
    private String serviceName = "";
    private String description = "";
    private String businessKey = "";
    private String serviceKey = "";
	private String URL = "";
    private String PORTTYPE = "";
	private String PORTTYPEDES = "";
    private String OPERATION = "";
    /**
     * Both int fields default to 0, and their setters accept any int without limiting the range.
     */
    private int asyInvoke = 0;
    private int asy = 0;
    private String paraDes = "";
    private String serviceDesIntoUDDI = "";
    private String xmlAddr = "";
    private String soapAction = "";
    private String nameSpace = "";
    private String targetEPR = "";
    
	public String getTargetEPR()
	{
		return targetEPR;
	}
	public void setTargetEPR(String targetEPR)
	{
		this.targetEPR = targetEPR;
	}
	public String getSoapAction()
    {
        return soapAction;
    }
    public void setSoapAction(String soapAction)
    {
        this.soapAction = soapAction;
    }
    public String getNameSpace()
    {
        return nameSpace;
    }
    public void setNameSpace(String nameSpace)
    {
        this.nameSpace = nameSpace;
    }
    public String getXmlAddr()
    {
        return xmlAddr;
    }
    public void setXmlAddr(String xmlAddr)
    {
        this.xmlAddr = xmlAddr;
    }
    /**
     * This accessor pair reads and writes serviceDesIntoUDDI, not description, so getServiceDes
     * and getDescription return separate values.
     */
    public String getServiceDes()
    {
        return serviceDesIntoUDDI;
    }
    public void setServiceDes(String serviceDesIntoUDDI)
    {
        this.serviceDesIntoUDDI = serviceDesIntoUDDI;
    }
    public String getParaDes()
    {
        return paraDes;
    }
    public void setParaDes(String paraDes)
    {
        this.paraDes = paraDes;
    }
    public int getAsyInvoke()
    {
        return asyInvoke;
    }
    public void setAsyInvoke(int asyInvoke)
    {
        this.asyInvoke = asyInvoke;
    }
    public String getPARAM_ID()
    {
        return PARAM_ID;
    }
    public void setPARAM_ID(String param_id)
    {
        PARAM_ID = param_id;
    }
    public String getURL()
    {
        return URL;
    }
    public void setURL(String url)
    {
        URL = url;
    }
    public String getPORTTYPE()
    {
        return PORTTYPE;
    }
    public void setPORTTYPE(String porttype)
    {
        PORTTYPE = porttype;
    }
    public String getOPERATION()
    {
        return OPERATION;
    }
    public void setOPERATION(String operation)
    {
        OPERATION = operation;
    }
    public String getServiceName()
    {
        return serviceName;
    }
    public void setServiceName(String serviceName)
    {
        this.serviceName = serviceName;
    }
    public String getDescription()
    {
        return description;
    }
    public void setDescription(String description)
    {
        this.description = description;
    }
    public String getBusinessKey()
    {
        return businessKey;
    }
    public void setBusinessKey(String businessKey)
    {
        this.businessKey = businessKey;
    }
    public String getServiceKey()
    {
        return serviceKey;
    }
    /**
     * ServiceDataContainer.newServiceData passes its map id here, so records made there carry a
     * service key equal to the key they are stored under.
     */
    public void setServiceKey(String serviceKey)
    {
        this.serviceKey = serviceKey;
    }
    public String getPORTTYPEDES()
    {
        return PORTTYPEDES;
    }
    public void setPORTTYPEDES(String porttypedes)
    {
        PORTTYPEDES = porttypedes;
    }
    public int getAsy()
    {
        return asy;
    }
    public void setAsy(int asy)
    {
        this.asy = asy;
    }
    

}
