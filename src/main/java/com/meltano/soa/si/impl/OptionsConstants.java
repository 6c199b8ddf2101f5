/*
 * Holds client settings for Axis2 calls and turns them into Options objects. The constructor
 * replaces built-in initial values with properties from Configurator, one at a time. Each
 * createOptions variant copies those settings onto a new Options together with the target address
 * and SOAP action. The two-argument form decides MTOM from the ENABLE_MTOM setting; the
 * three-argument form picks SwA or MTOM from the attachment type instead.
 * getConfigurationContextPath gives callers the directory used to build Axis2 configuration
 * contexts.
 */
package com.meltano.soa.si.impl;

import com.meltano.soa.util.AttachmentConstant;
import com.meltano.soa.util.Configurator;

import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.log4j.Logger;

public class OptionsConstants {
	
	private static Logger log = Logger.getLogger(OptionsConstants.class.getName());
	
	/**
	 * These initial values last only until the constructor's property reads replace them.
	 */
	private boolean Enable_MTOM = true;    //是否开启MTOM
    private String SoapVersion = "11";     //soap版本，11或12
    private boolean Chunked = false;       //是否将HTTP消息分块发送，而不是作为一个整体发送
    private int TimeOutInMilliSeconds = 1000000;//超时毫秒
    private String ConfigurationContextPath = "D:/workspace/app/creatorepp/WEB-INF/modules";//配置文件路径 
    private String MessageReceiver = "InOut";//消息接收类型
    
    private boolean CACHE_ATTACHMENTS=true;  //附件是否缓存
    private String ATTACHMENT_TEMP_DIR = "C:/temp";//附件下载目录
    private int FILE_SIZE_THRESHOLD = 1024000;
	
	public OptionsConstants() {
		try{
			log.debug("in OptionsConstants..");
			// parseBoolean returns false for anything but "true" (case ignored), so MTOM is off
			// unless the property says true.
			Enable_MTOM=Boolean.parseBoolean(Configurator.load().getProperty("ENABLE_MTOM"));
			SoapVersion=Configurator.load().getProperty("SoapVersion");
			Chunked=Boolean.parseBoolean(Configurator.load().getProperty("CHUNKED"));
			// If this or a later parse throws, every following assignment is skipped. Those fields
			// keep their initial values, while earlier ones keep the configured values.
			TimeOutInMilliSeconds=Integer.parseInt(String.valueOf(Configurator.load().getProperty("TimeOutInMilliSeconds")));
			ConfigurationContextPath=Configurator.load().getProperty("ConfigurationContextPath");
			MessageReceiver=Configurator.load().getProperty("MessageReceiver");
			CACHE_ATTACHMENTS=Boolean.parseBoolean(Configurator.load().getProperty("CACHE_ATTACHMENTS"));
			ATTACHMENT_TEMP_DIR=Configurator.load().getProperty("ATTACHMENT_TEMP_DIR");
			FILE_SIZE_THRESHOLD=Integer.parseInt(String.valueOf(Configurator.load().getProperty("FILE_SIZE_THRESHOLD")));
		}catch(Exception e){
			log.error("failed to read property from config file!"+e);
			e.printStackTrace();
		}
	}
	
    /**
     * 创建同步Options
     * createOptions
     * @param targetEPR
     * @param soapAction
     * @return
     */
    public Options createOptions(EndpointReference targetEPR, String soapAction) {
        Options options = new Options();
        log.info("===创建options===:"+targetEPR);

        try {
	        if(Enable_MTOM){
	        	options.setProperty("enableMTOM", "true");
	        }
	        
	        // Any version other than 11 or 12 sets no URI, leaving the Options default in place.
	        if(SoapVersion.equals("11")) {
	        	options.setSoapVersionURI("http://schemas.xmlsoap.org/soap/envelope/");
	        }else if(SoapVersion.equals("12")) {
	        	options.setSoapVersionURI("http://www.w3.org/2003/05/soap-envelope");
	        }
	        if(!Chunked){
	        	// false sends the HTTP body whole rather than in chunks.
	        	options.setProperty("__CHUNKED__", false);
	        }else{
	        	options.setProperty("__CHUNKED__", true);
	        }
	        // With the initial value, 1000000 ms is about 16.7 minutes.
	        options.setTimeOutInMilliSeconds(TimeOutInMilliSeconds);
	        options.setTo(targetEPR);
	        options.setAction(soapAction);
        }catch (Exception e) {
			// The exception is logged and the partly filled Options is still returned, so the
			// caller sees no failure.
			log.error(e);
            e.printStackTrace();
        } 
          
        return options;
    }
    
    /**
     * 根据附件类型（SWA或MTOM）创建Options
     * createOptions
     * @param targetEPR
     * @param soapAction
     * @param type
     * @return
     */
    public Options createOptions(EndpointReference targetEPR, String soapAction,String type) {
        Options options = new Options();
        log.info("===创建options===:"+targetEPR);

        try {
        	// A value matching neither constant enables no attachment mode, and this form ignores
        	// ENABLE_MTOM. A null type throws inside the try, so the returned Options has nothing
        	// set.
        	if(type.equals(AttachmentConstant.SWA))
        		options.setProperty("enableSwA", "true");
	        else if(type.equals(AttachmentConstant.MTOM))
	        	options.setProperty("enableMTOM", "true");
	        
	        if(SoapVersion.equals("11")) {
	        	options.setSoapVersionURI("http://schemas.xmlsoap.org/soap/envelope/");
	        }else if(SoapVersion.equals("12")) {
	        	options.setSoapVersionURI("http://www.w3.org/2003/05/soap-envelope");
	        }
	        if(!Chunked){
	        	options.setProperty("__CHUNKED__", false);
	        }else{
	        	options.setProperty("__CHUNKED__", true);
	        }
	        options.setTimeOutInMilliSeconds(TimeOutInMilliSeconds);
	        options.setTo(targetEPR);
	        options.setAction(soapAction);
        }catch (Exception e) {
			log.error(e);
            e.printStackTrace();
        } 
          
        return options;
    }
 
    /**
	 * @return Returns the configurationContextPath.
	 */
	public String getConfigurationContextPath() {
		return ConfigurationContextPath;
	}
	
	/**
	 * Prints the configured path, which shows whether the properties loaded.
	 */
	public static void main(String agrs[]) throws Exception
	{
		OptionsConstants oc=new OptionsConstants();
		System.out.println("ConfigurationContextPath:"+oc.getConfigurationContextPath());
	}
	
}
