/*
 * Builds UDDI v3 SOAP requests as Axiom elements and sends them to a registry's publication or
 * inquiry port through an Axis2 ServiceClient. publishBusinessService assembles a save_service
 * holding one businessService with a binding, an access point, an interface tModel reference and
 * one category reference. It sends that request and reads the serviceKey from the reply.
 * findServiceByTaxonomy sends a find_service query built around one keyed reference and turns each
 * serviceInfo in the reply into a ServiceData. Both methods share categoryBag for the reference
 * and send for transport, and send sets up and tears down its own Axis2 context on every call.
 */
package com.meltano.soa.uddi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.log4j.Logger;

/**
 * 通过 UDDI v3 SOAP 接口发布和查找 businessService
 */
public class UDDIv3SOAPService {
	/**
	 * Every request element uses this namespace with an empty prefix, so it becomes the default
	 * namespace. The QNames that pick children out of replies use it too.
	 */
	static final String UDDI_V3 = "urn:uddi-org:api_v3";
	private static Logger logger = Logger.getLogger(UDDIv3SOAPService.class.getName());

	/**
	 * 发布(serviceKey 有值时为更新)服务, 返回注册中心的 serviceKey
	 */
	public String publishBusinessService(Map serviceMap, String host, String port, String businesskey,
			String tmodelkey, String interfaceTModel) throws AxisFault {
		OMFactory fac = OMAbstractFactory.getOMFactory();
		OMNamespace ns = fac.createOMNamespace(UDDI_V3, "");
		OMElement save = fac.createOMElement("save_service", ns);
		// Passing save as the parent appends businessService to it, so the request tree is built
		// top-down without separate addChild calls.
		OMElement service = fac.createOMElement("businessService", ns, save);
		service.addAttribute("businessKey", businesskey, null);
		String serviceKey = (String) serviceMap.get("serviceKey");
		// Under UDDI save_service rules, an absent serviceKey asks the registry for a new entity,
		// and a present one replaces that service. An empty string is treated the same as null.
		if (serviceKey != null && !serviceKey.equals("")) {
			service.addAttribute("serviceKey", serviceKey, null);
		}
		// String.valueOf turns a missing map entry into the text "null" instead of throwing. The
		// same holds for description, bindingWSDL and category.
		fac.createOMElement("name", ns, service).setText(String.valueOf(serviceMap.get("serviceName")));
		fac.createOMElement("description", ns, service).setText(String.valueOf(serviceMap.get("description")));
		OMElement binding = fac.createOMElement("bindingTemplate", ns, fac.createOMElement("bindingTemplates", ns, service));
		OMElement accessPoint = fac.createOMElement("accessPoint", ns, binding);
		// The wsdlDeployment useType says the access point text is the WSDL address, not a direct
		// endpoint.
		accessPoint.addAttribute("useType", "wsdlDeployment", null);
		accessPoint.setText(String.valueOf(serviceMap.get("bindingWSDL")));
		fac.createOMElement("tModelInstanceInfo", ns, fac.createOMElement("tModelInstanceDetails", ns, binding))
				.addAttribute("tModelKey", interfaceTModel, null);
		// The keyName is fixed to "category", the map supplies the value, and tmodelkey names the
		// taxonomy the value belongs to.
		categoryBag(service, tmodelkey, "category", String.valueOf(serviceMap.get("category")));
		// A SOAP fault arrives as an AxisFault and leaves this method unchanged, unlike the
		// inquiry path, which wraps it.
		OMElement detail = send(host, port, "UDDI_Publication_Port", "save_service", save);
		// The reply root is expected to hold a businessService child whose serviceKey attribute is
		// the key the registry assigned or kept.
		return detail.getFirstChildWithName(new QName(UDDI_V3, "businessService")).getAttributeValue(new QName("serviceKey"));
	}

	/**
	 * 根据分类(tModelKey key, keyName name, keyValue value)查找服务
	 */
	public List findServiceByTaxonomy(String name, String value, String host, String port, String key) {
		OMFactory fac = OMAbstractFactory.getOMFactory();
		// The request has no parent element, and categoryBag takes its factory and namespace from
		// it.
		OMElement find = fac.createOMElement("find_service", fac.createOMNamespace(UDDI_V3, ""));
		categoryBag(find, key, name, value);
		List list = new ArrayList();
		try {
			OMElement infos = send(host, port, "UDDI_Inquiry_Port", "find_service", find)
					.getFirstChildWithName(new QName(UDDI_V3, "serviceInfos"));
			// Each serviceInfo child of serviceInfos becomes one ServiceData, in reply order. Only
			// the name, serviceKey and businessKey are copied.
			for (Iterator it = infos.getChildrenWithName(new QName(UDDI_V3, "serviceInfo")); it.hasNext();) {
				OMElement info = (OMElement) it.next();
				ServiceData sd = new ServiceData();
				sd.setServiceName(info.getFirstChildWithName(new QName(UDDI_V3, "name")).getText());
				sd.setServiceKey(info.getAttributeValue(new QName("serviceKey")));
				sd.setBusinessKey(info.getAttributeValue(new QName("businessKey")));
				list.add(sd);
			}
		} catch (AxisFault e) {
			// The checked AxisFault is wrapped in an unchecked exception that names the registry
			// host and port, so callers of the inquiry need no throws clause.
			throw new IllegalStateException("find_service failed at " + host + ":" + port, e);
		}
		return list;
	}

	/**
	 * Appends a new categoryBag with a single keyedReference under parent. It reuses parent's
	 * factory and namespace so the new elements share its namespace, and each call adds a separate
	 * bag.
	 */
	static void categoryBag(OMElement parent, String tModelKey, String keyName, String keyValue) {
		OMFactory fac = parent.getOMFactory();
		OMNamespace ns = parent.getNamespace();
		// The inner call runs first, so categoryBag is already attached to parent before the
		// keyedReference is created inside it.
		OMElement reference = fac.createOMElement("keyedReference", ns, fac.createOMElement("categoryBag", ns, parent));
		reference.addAttribute("tModelKey", tModelKey, null);
		reference.addAttribute("keyName", keyName, null);
		reference.addAttribute("keyValue", keyValue, null);
	}

	/** 向注册中心 http://host:port/uddiv3soap/services/portName 发送请求, 返回应答元素 */
	static OMElement send(String host, String port, String portName, String action, OMElement request) throws AxisFault {
		// With no repository path and no config file, Axis2 falls back to its default
		// configuration.
		ConfigurationContext context = ConfigurationContextFactory.createConfigurationContextFromFileSystem(null, null);
		ServiceClient client = new ServiceClient(context, null);
		Options options = new Options();
		options.setTo(new EndpointReference("http://" + host + ":" + port + "/uddiv3soap/services/" + portName));
		options.setAction(action);
		client.setOptions(options);
		try {
			OMElement answer = client.sendReceive(request);
			// build() reads the whole reply into memory before the finally block closes the
			// transport. Without it, callers would read a lazily parsed element from a closed
			// stream.
			answer.build();
			logger.debug(action + " answer: " + answer);
			return answer;
		} finally {
			// The transport, the client and the context are released in the finally block, so a
			// fault or exception still frees them.
			client.cleanupTransport();
			client.cleanup();
			context.terminate();
		}
	}
}
