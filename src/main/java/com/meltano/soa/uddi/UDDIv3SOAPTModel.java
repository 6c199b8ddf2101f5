/*
 * Builds a UDDI v3 save_tModel request with Axiom: a tModel with a name, an overviewURL pointing
 * at the binding WSDL, and a category bag. It sends the request to the registry's publication port
 * through UDDIv3SOAPService.send and returns the tModelKey from the tModel in the reply.
 */
package com.meltano.soa.uddi;

import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.AxisFault;

/**
 * 通过 UDDI v3 SOAP 接口发布服务的 tModel(WSDL 接口)
 */
public class UDDIv3SOAPTModel {

	/**
	 * 发布 tModel, 返回注册中心的 tModelKey
	 */
	public String publishTModelBySOAP(Map serviceMap, String host, String port, String tmodelkey, String businesskey)
			throws AxisFault {
		OMFactory fac = OMAbstractFactory.getOMFactory();
		OMNamespace ns = fac.createOMNamespace(UDDIv3SOAPService.UDDI_V3, "");
		OMElement save = fac.createOMElement("save_tModel", ns);
		OMElement tModel = fac.createOMElement("tModel", ns, save);
		// String.valueOf turns a missing map entry into the text "null" rather than failing.
		fac.createOMElement("name", ns, tModel).setText(String.valueOf(serviceMap.get("tModelName")));
		OMElement overviewURL = fac.createOMElement("overviewURL", ns, fac.createOMElement("overviewDoc", ns, tModel));
		// useType wsdlInterface marks the overview URL as the WSDL interface document of the
		// tModel.
		overviewURL.addAttribute("useType", "wsdlInterface", null);
		overviewURL.setText(String.valueOf(serviceMap.get("bindingWSDL")));
		UDDIv3SOAPService.categoryBag(tModel, tmodelkey, "category", String.valueOf(serviceMap.get("category")));
		OMElement detail = UDDIv3SOAPService.send(host, port, "UDDI_Publication_Port", "save_tModel", save);
		// If the reply holds no tModel child, this call fails with a NullPointerException.
		return detail.getFirstChildWithName(new QName(UDDIv3SOAPService.UDDI_V3, "tModel")).getAttributeValue(
				new QName("tModelKey"));
	}
}
