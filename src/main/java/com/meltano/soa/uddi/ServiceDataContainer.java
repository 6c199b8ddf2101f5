/*
 * Keeps ServiceData records in one static map shared by all callers and keyed by an id string,
 * through which records are created, replaced or looked up.
 */
package com.meltano.soa.uddi;

import java.util.HashMap;
import java.util.Map;

public class ServiceDataContainer
{
    public static Map serviceDataMap = new HashMap();
    
    /**
     * HashMap.get returns null when no record is stored under id.
     */
    public static ServiceData getServcieData(String id)
    {
    	return (ServiceData)serviceDataMap.get(id);
    }
    
    /**
     * Stores a blank record under id, replacing any record already there.
     */
    public static void newServiceData(String id)
    {
    	ServiceData sd = new ServiceData();
    	sd.setServiceKey(id);
    	serviceDataMap.put(id,sd);
    }
    public static void addServiceData(String id,ServiceData data)
    {
        ServiceData tmp = (ServiceData)serviceDataMap.get(id);
        
        synchronized(serviceDataMap)
        {
            if(tmp != null)
                serviceDataMap.remove(tmp);
            // put overwrites whatever value id held, leaving one record per id.
            serviceDataMap.put(id,data);
        }
    }
}
