/*
 * Queries UDDI registries for services. The two search methods point a UDDIProxy at inquiry and
 * publish URLs from configuration, run find_service with the caller's criteria and turn each
 * returned ServiceInfo into a ServiceData holding name, business key and service key. getDes
 * fetches one service's default description, and the taxonomy lookups pass category name and value
 * pairs to UDDIv3SOAPService for a given registry host and port. The serviceList field is replaced
 * by each search call and is what the four-argument invokeFindService returns.
 */
package com.meltano.soa.uddi;

import com.meltano.soa.util.Configurator;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.uddi4j.UDDIException;
import org.uddi4j.client.UDDIProxy;
import org.uddi4j.datatype.Name;
import org.uddi4j.datatype.service.BusinessService;
import org.uddi4j.response.BindingDetail;
import org.uddi4j.response.ServiceDetail;
import org.uddi4j.response.ServiceInfo;
import org.uddi4j.response.ServiceList;
import org.uddi4j.transport.TransportException;
import org.uddi4j.util.CategoryBag;
import org.uddi4j.util.FindQualifiers;
import org.uddi4j.util.KeyedReference;

public class FindService {
	/**
	 * Reloaded by each method that talks to a registry, so configuration changes are picked up per
	 * call.
	 */
	Properties config = null;
	/**
	 * Holds the result of the most recent searchService or searchAreaService call; it is null
	 * until one of them runs.
	 */
	private List serviceList = null;
	/**
	 * Separator for the parallel name and value lists in findServiceRecursive; String.split treats
	 * it as a regex, in which ~ has no special meaning.
	 */
	private final String splitKey = "~";
	private Logger log = Logger.getLogger(FindService.class.getName());
	
    public List searchService(String businessKey,
            CategoryBag categoryBag, FindQualifiers findQualifiers, int maxRows) {
        
        serviceList = new ArrayList();
        config = Configurator.load();

        UDDIProxy proxy = new UDDIProxy();
        try {
            // A malformed URL is only printed; the proxy then keeps whatever URLs it had and
            // find_service is still attempted.
            try {
                proxy.setInquiryURL(config.getProperty("inquiryURL"));
                proxy.setPublishURL(config.getProperty("publishURL"));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            
            //搜索条件
            Vector names = new Vector();
            names.add(new Name("S"));
            
            ServiceList v = null;

            // Any exception from the query or from reading its result is printed and the list
            // built so far is returned, so an empty list can mean either no matches or a failed
            // call.
            v = proxy.find_service(businessKey, categoryBag, findQualifiers,
                    maxRows);

            Vector vsis = v.getServiceInfos().getServiceInfoVector();

            for (int i = 0; i < vsis.size(); i++) {
                ServiceData sd = new ServiceData();
                ServiceInfo entry = (ServiceInfo) vsis.elementAt(i);

                sd.setServiceName(entry.getDefaultNameString());
                sd.setBusinessKey(entry.getBusinessKey());
                sd.setServiceKey(entry.getServiceKey());
                System.out.println("name:" + entry.getDefaultNameString());
                System.out.println("businessKey:" + entry.getBusinessKey());
                System.out.println("serviceKey:" + entry.getServiceKey());

                System.out.println();
                this.serviceList.add(sd);
            }
        } catch (UDDIException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serviceList;
    }

    
    /**
     * Same steps as searchService, but aimed at the registry given by areaInquiryURL and
     * areaPublishURL.
     */
    public List searchAreaService(String businessKey,
            CategoryBag categoryBag, FindQualifiers findQualifiers, int maxRows) {
        
        serviceList = new ArrayList();
        config = Configurator.load();

        UDDIProxy proxy = new UDDIProxy();
        try {
            try {
                System.out.println("FindAreaService:"+config.getProperty("areaInquiryURL"));
                proxy.setInquiryURL(config.getProperty("areaInquiryURL"));
                proxy.setPublishURL(config.getProperty("areaPublishURL"));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            
            //搜索条件
            Vector names = new Vector();
            names.add(new Name("S"));
	            
            ServiceList v = null;

            v = proxy.find_service(businessKey, categoryBag, findQualifiers,
                    maxRows);

            Vector vsis = v.getServiceInfos().getServiceInfoVector();

            for (int i = 0; i < vsis.size(); i++) {
                ServiceData sd = new ServiceData();
                ServiceInfo entry = (ServiceInfo) vsis.elementAt(i);

                sd.setServiceName(entry.getDefaultNameString());
                sd.setBusinessKey(entry.getBusinessKey());
                sd.setServiceKey(entry.getServiceKey());
                System.out.println("name:" + entry.getDefaultNameString());
                System.out.println("businessKey:" + entry.getBusinessKey());
                System.out.println("serviceKey:" + entry.getServiceKey());

                System.out.println();
                this.serviceList.add(sd);
            }
        } catch (UDDIException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serviceList;
    }

    public String getDes(String serviceKey) {

        String des = "";
        config = Configurator.load();

        UDDIProxy proxy = new UDDIProxy();
        ServiceDetail sd = null;
        BindingDetail bindingDetail = null;

        try {
            proxy.setInquiryURL(config.getProperty("inquiryURL"));
            proxy.setPublishURL(config.getProperty("publishURL"));

            sd = proxy.get_serviceDetail(serviceKey);

            bindingDetail = proxy.find_binding(null, serviceKey, null, 5);

            // Only the first BusinessService in the detail is read; on a URL, UDDI or transport
            // failure the method returns the empty string. An empty service vector makes elementAt
            // throw an exception these catches do not cover.
            des = ((BusinessService) sd.getBusinessServiceVector().elementAt(0)).getDefaultDescriptionString();

            System.out.println("operator:" + sd);

            System.out.println("service detail:" + sd);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UDDIException e) {
            e.printStackTrace();
        } catch(TransportException e)
        {
            e.printStackTrace();
        }
        return des;
    }
    public List findServiceRecursive(String key,String name,String value,String uddiHost,String port)
    {
        // Names and values pair by index, e.g. name "type~area" and value "web~north" run two
        // lookups, (type, web) then (area, north), and their results are concatenated. A value
        // list shorter than the name list throws ArrayIndexOutOfBoundsException.
        String[] nameArray = name.split(splitKey);
        String[] valueArray = value.split(splitKey);
        
        List resultList = new ArrayList();
        List tmpList = new ArrayList();
        for(int i=0;i<nameArray.length;i++)
        {
        	tmpList = invokeFindService(key,nameArray[i],valueArray[i],uddiHost,port);
        	resultList.addAll(tmpList);
        }
        return resultList;
    }
	/**
	 * 根据类别查询service
	 * 
	 * @param name
	 *            ：类别名称
	 * @param value
	 *            ：类别值
	 */
    public List invokeFindService(String key,String name,String value,String uddiHost,String port)
    {
    	 KeyedReference kr = new KeyedReference(name,value);
    	 kr.setTModelKey(key);
    	 Vector v = new Vector();
    	 v.add(kr);
    	 
    	 UDDIv3SOAPService v3Service = new UDDIv3SOAPService();
    	 // The tModel key goes in as the last argument; the result list comes straight from
    	 // UDDIv3SOAPService.
    	 List serviceList = v3Service.findServiceByTaxonomy(name,value,uddiHost,port,key);
    	 System.out.println("FindService.invokeFindService end " );
    	 return serviceList;
    }
    /**
     * Runs no query: it returns the serviceList field, that is the result of the last
     * searchService or searchAreaService call on this instance, or null if neither has run.
     */
    public List invokeFindService(String name, String value,String uddiHost,String port)
	{
		System.out.println("11 FindService.invokeFindService end...." );
		return serviceList;
	}
	public static void main(String[] args)
    {
	    FindService fs = new FindService();
    }
}
