/*
 * Stand-in for the UDDI registry (a server this project does not have). It holds tModels and
 * businessServices in memory and answers the SOAP calls the project makes of a registry:
 * UDDI v3 save_tModel, save_service and find_service (by categoryBag), and UDDI v2 find_service,
 * get_serviceDetail and find_binding as uddi4j sends them. The application's start serves it
 * under /uddiv3soap/services/*; the namespace of a request says its version.
 */
package uddiregistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UddiRegistryServlet extends HttpServlet {
	static final String V2 = "urn:uddi-org:api_v2";
	static final String V3 = "urn:uddi-org:api_v3";

	static class Entry {
		String key, businessKey, name, description = "", accessPoint = "", bindingKey, tModelKey = "";
		List<String[]> categories = new ArrayList<String[]>();
	}

	private final Map<String, Entry> tModels = new LinkedHashMap<String, Entry>();
	private final Map<String, Entry> services = new LinkedHashMap<String, Entry>();

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String reply;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element envelope = f.newDocumentBuilder().parse(request.getInputStream()).getDocumentElement();
			Element call = first(first(envelope, "Body"), null);
			synchronized (this) {
				reply = answer(call.getNamespaceURI(), call.getLocalName(), call);
			}
		} catch (Exception e) {
			response.setStatus(500);
			// Errors come back as a bare faultstring, whereas a UDDI registry puts a
			// dispositionReport with an errCode in the fault detail.
			reply = "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + esc(String.valueOf(e.getMessage()))
					+ "</faultstring></soapenv:Fault>";
		}
		response.setContentType("text/xml;charset=UTF-8");
		response.getWriter().write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Body>" + reply + "</soapenv:Body></soapenv:Envelope>");
	}

	private String answer(String ns, String call, Element e) {
		String head = " xmlns=\"" + ns + "\"" + (V2.equals(ns) ? " generic=\"2.0\" operator=\"stand-in\"" : "");
		if (V3.equals(ns) && call.equals("save_tModel")) {
			Entry t = read(first(e, "tModel"), "tModelKey", tModels);
			Element url = first(first(first(e, "tModel"), "overviewDoc"), "overviewURL");
			t.accessPoint = url == null ? "" : url.getTextContent();
			return "<tModelDetail" + head + "><tModel tModelKey=\"" + esc(t.key) + "\"><name>" + esc(t.name) + "</name></tModel></tModelDetail>";
		}
		if (V3.equals(ns) && call.equals("save_service")) {
			Element service = first(e, "businessService");
			Entry s = read(service, "serviceKey", services);
			s.businessKey = service.getAttribute("businessKey");
			Element binding = first(first(service, "bindingTemplates"), "bindingTemplate");
			if (binding != null) {
				// Each save gives the binding a fresh random key even when one was sent, whereas a
				// UDDI registry keeps a publisher-supplied bindingKey.
				s.bindingKey = "uddi:" + UUID.randomUUID();
				s.accessPoint = first(binding, "accessPoint").getTextContent();
				Element info = first(first(binding, "tModelInstanceDetails"), "tModelInstanceInfo");
				s.tModelKey = info == null ? "" : info.getAttribute("tModelKey");
			}
			return "<serviceDetail" + head + ">" + service(s, V3) + "</serviceDetail>";
		}
		// This stub filters only by businessKey and categoryBag and ignores name, tModelBag and
		// findQualifiers, which a UDDI registry honours.
		if (call.equals("find_service")) {
			String businessKey = e.getAttribute("businessKey");
			List<String[]> wanted = categories(first(e, "categoryBag"));
			StringBuilder infos = new StringBuilder();
			for (Entry s : services.values()) {
				boolean match = businessKey.equals("") || businessKey.equals(s.businessKey);
				for (String[] w : wanted) {
					match &= contains(s.categories, w);
				}
				if (match) {
					infos.append("<serviceInfo serviceKey=\"" + esc(s.key) + "\" businessKey=\"" + esc(s.businessKey) + "\"><name>" + esc(s.name) + "</name></serviceInfo>");
				}
			}
			return "<serviceList" + head + "><serviceInfos>" + infos + "</serviceInfos></serviceList>";
		}
		if (V2.equals(ns) && call.equals("get_serviceDetail")) {
			StringBuilder detail = new StringBuilder();
			NodeList keys = e.getElementsByTagNameNS(ns, "serviceKey");
			for (int i = 0; i < keys.getLength(); i++) {
				detail.append(service(known(keys.item(i).getTextContent()), V2));
			}
			return "<serviceDetail" + head + ">" + detail + "</serviceDetail>";
		}
		if (V2.equals(ns) && call.equals("find_binding")) {
			return "<bindingDetail" + head + ">" + binding(known(e.getAttribute("serviceKey")), V2) + "</bindingDetail>";
		}
		throw new IllegalArgumentException("unsupported call " + call + " of " + ns);
	}

	private Entry known(String serviceKey) {
		Entry s = services.get(serviceKey);
		if (s == null) {
			throw new IllegalArgumentException("E_invalidKeyPassed: " + serviceKey);
		}
		return s;
	}

	/** a new entry, or the one its key names, with name, description and categoryBag of the element */
	private Entry read(Element e, String keyName, Map<String, Entry> store) {
		String key = e.getAttribute(keyName);
		Entry entry = new Entry();
		entry.key = key.equals("") ? "uddi:" + UUID.randomUUID() : key;
		entry.name = first(e, "name").getTextContent();
		Element description = first(e, "description");
		entry.description = description == null ? "" : description.getTextContent();
		entry.categories = categories(first(e, "categoryBag"));
		store.put(entry.key, entry);
		return entry;
	}

	private String service(Entry s, String ns) {
		StringBuilder bag = new StringBuilder();
		for (String[] c : s.categories) {
			bag.append("<keyedReference tModelKey=\"" + esc(c[0]) + "\" keyName=\"" + esc(c[1]) + "\" keyValue=\"" + esc(c[2]) + "\"/>");
		}
		return "<businessService serviceKey=\"" + esc(s.key) + "\" businessKey=\"" + esc(s.businessKey) + "\"><name>" + esc(s.name)
				+ "</name><description>" + esc(s.description) + "</description><bindingTemplates>" + binding(s, ns)
				+ "</bindingTemplates>" + (bag.length() == 0 ? "" : "<categoryBag>" + bag + "</categoryBag>") + "</businessService>";
	}

	private String binding(Entry s, String ns) {
		if (s.bindingKey == null) {
			return "";
		}
		String type = V2.equals(ns) ? "URLType=\"http\"" : "useType=\"wsdlDeployment\"";
		return "<bindingTemplate bindingKey=\"" + esc(s.bindingKey) + "\" serviceKey=\"" + esc(s.key) + "\"><accessPoint " + type + ">"
				+ esc(s.accessPoint) + "</accessPoint><tModelInstanceDetails><tModelInstanceInfo tModelKey=\"" + esc(s.tModelKey)
				+ "\"/></tModelInstanceDetails></bindingTemplate>";
	}

	private static List<String[]> categories(Element bag) {
		List<String[]> list = new ArrayList<String[]>();
		if (bag != null) {
			for (Node n = bag.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					Element r = (Element) n;
					list.add(new String[] { r.getAttribute("tModelKey"), r.getAttribute("keyName"), r.getAttribute("keyValue") });
				}
			}
		}
		return list;
	}

	/** a category matches on tModelKey and keyValue, as UDDI compares them */
	private static boolean contains(List<String[]> categories, String[] wanted) {
		for (String[] c : categories) {
			if (c[0].equalsIgnoreCase(wanted[0]) && c[2].equals(wanted[2])) {
				return true;
			}
		}
		return false;
	}

	/** the first child element with that local name (any, when name is null) */
	private static Element first(Element parent, String name) {
		if (parent == null) {
			return null;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
