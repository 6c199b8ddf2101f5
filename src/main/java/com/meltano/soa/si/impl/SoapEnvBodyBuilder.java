/*
 * Builds the SOAP body element for one web-service operation from a map of dotted parameter paths.
 * The operation's message structure, parsed from a WSDL, decides which path segments become
 * elements and which are leaves. createSoapEnvBody reads the operation details from the message
 * settings and hands off to buildEnvBodyByWSDL. That method walks each path and reuses nodes
 * already created, through the shared existedNodeMap and the currentEle cursor. Attachment
 * segments are written to temporary files through byteToFile and uploaded, and any MessageContext
 * the upload returns is placed after the root in the returned list. The node map and the result
 * list are instance fields, so they keep growing across calls on the same instance.
 */
package com.meltano.soa.si.impl;

import com.meltano.soa.si.AttachmentFactory;
import com.meltano.soa.si.AttachmentService;
import com.meltano.soa.util.Base64;
import com.meltano.soa.util.ElementStruct;
import com.meltano.soa.util.SchemaParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.context.MessageContext;
import org.apache.log4j.Logger;

public class SoapEnvBodyBuilder {
	private static Logger log = Logger.getLogger(SoapEnvBodyBuilder.class.getName());
	/**
	 * Temporary directory with a trailing separator; byteToFile writes incoming attachment bytes
	 * here and isInsideTempPath checks against it.
	 */
	private static final String tempPath = System.getProperty("java.io.tmpdir") + "/";
	/**
	 * Cursor for the element that receives the next path segment; it is reset to the root for
	 * every parameter entry.
	 */
	private OMElement currentEle;
	/**
	 * Created elements keyed by their raw dotted path, including any '#' or ',' suffixes, plus the
	 * operation element under the operation name. Later paths that share a prefix reuse the same
	 * parent, and insertion order is kept.
	 */
	private Map existedNodeMap = new LinkedHashMap();
	private AttachmentService attachService = new AttachmentFactory();
	/**
	 * Result list: buildEnvBodyByWSDL inserts the root element at index 0, with upload
	 * MessageContexts after it.
	 */
	private List buildAttachList = new ArrayList();// 存放MessageContext对象
	/**
	 * Set by createSoapEnvBody from the message settings and passed to every upload; it stays
	 * empty if buildEnvBodyByWSDL is called first.
	 */
	String attachmentType = "";// 远程上传附件方式

	/**
	 * 生成soap消息体信息(包含生成附件信息)inparameters:入参参数,wsdlUrl:webservice的WSDL地址,soapMsg:soap
	 * msg对象,循环生成ele子节点
	 */
	public List createSoapEnvBody(SOAPFactory fac, Map parameters, String wsdlUrl, Map soapMsg) {
		// Reads porttypename, operationname, serviceAddr and namespace from the nested operations
		// map and builds an ns-prefixed operation element as the body root. When isCallback is
		// false, the input message is read from wsdlUrl. When isCallback is true or missing, the
		// output message is read from serviceAddr, which is used as the WSDL location. The
		// returned list is the same buildAttachList that buildEnvBodyByWSDL fills.
		log.info("SoapEnvBodyBuilder.createSoapEnvBody");
		attachmentType = (String) soapMsg.get("attachmentType");
		Map optmap = (Map) soapMsg.get("operations");
		String porttype = String.valueOf(optmap.get("porttypename"));
		String operation = String.valueOf(optmap.get("operationname"));
		String serviceAddr = String.valueOf(optmap.get("serviceAddr"));
		String namespace = String.valueOf(optmap.get("namespace"));
		Boolean isCallback = (Boolean) soapMsg.get("isCallback");
		log.debug("envBody portType:" + porttype + " operation:" + operation + " serviceAddr:" + serviceAddr
				+ " namespace:" + namespace);
		OMNamespace omNs = null;
		if (isCallback != null && !isCallback) {
			omNs = fac.createOMNamespace(namespace, "ns");
		} else {
			omNs = fac.createOMNamespace(namespace, "ns");
		}
		OMElement root = fac.createOMElement(operation, omNs);
		existedNodeMap.put(operation, root);// 将operation节点放入map
		log.debug("################" + parameters + "################");

		String keyarray[] = getMapKey(parameters);
		if (isCallback != null && !isCallback) {
			// 主动请求,构建方向为in(也可通过出参获取)
			String flag = "in";
			// 根据WSDL解析SOA节点并生成消息体
			buildEnvBodyByWSDL(wsdlUrl, parameters, root, omNs, porttype, operation, flag);
		} else {
			// 回调消息,构建方向为out(也可通过入参获取)
			String flag = "out";
			// 根据WSDL解析SOA节点并生成消息体
			buildEnvBodyByWSDL(serviceAddr, parameters, root, omNs, porttype, operation, flag);
		}
		return buildAttachList;
	}

	/**
	 * Flattens the message structure of one operation into its leaf elements in depth-first order.
	 * A non-complex top element yields a one-item list. A parsing failure is logged, and whatever
	 * was collected so far, possibly nothing, is returned.
	 */
	public List<ElementStruct> getElementStructList(String WSDLURL, String flag, String porttypename,
			String operationname) {
		log.info("开始获得SOA的参数！！");
		List list = new ArrayList();
		try {
			SchemaParser schemaParser = new SchemaParser(WSDLURL);

			ElementStruct elementStruct = schemaParser.getOperationMessageStruct(flag, porttypename, operationname);
			log.debug("\nlementStruct : " + elementStruct.getName());
			if (elementStruct.isConplex()) {
				Vector v = elementStruct.getChildElements();
				for (Enumeration enu = v.elements(); enu.hasMoreElements();) {
					ElementStruct temp = (ElementStruct) enu.nextElement();
					putElementStructList(temp, list);
				}
				return list;
			} else {
				list.add(elementStruct);
			}
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Recursive helper: a complex element contributes its leaf descendants, and a simple one
	 * contributes itself.
	 */
	private void putElementStructList(ElementStruct es, List list) {
		if (es.isConplex()) {
			Vector v2 = es.getChildElements();
			for (Enumeration enu2 = v2.elements(); enu2.hasMoreElements();) {
				ElementStruct temp1 = (ElementStruct) enu2.nextElement();
				if (temp1.isConplex()) {
					putElementStructList(temp1, list);
				} else {
					list.add(temp1);
				}
			}
			return;
		} else {
			list.add(es);
		}
	}

	// 根据map的key的个数生成相应个数的串名
	private String[] getMapKey(Map map) {
		String keyarray[] = new String[map.size()];
		Set set = map.keySet();
		for (Iterator ite = set.iterator(); ite.hasNext();) {
			for (int i = 0; i < map.size(); i++)
				keyarray[i] = String.valueOf(ite.next());
		}
		return keyarray;
	}

	/**
	 * Converts a list of {filename, bytes} arrays into temp files via byteToFile. A null from
	 * byteToFile is added as is. A malformed entry ends the loop, and the files written so far are
	 * returned.
	 */
	private List getUpFileList(List list) {
		List fileList = new ArrayList();
		try {
			Object obj[] = null;
			String filename = "";
			byte[] fileContent = null;
			File file = null;
			for (int h = 0; h < list.size(); h++) {
				obj = (Object[]) list.get(h);
				filename = String.valueOf(obj[0]);
				fileContent = (byte[]) obj[1];
				file = byteToFile(fileContent, filename);
				fileList.add(file);
			}
			return fileList;
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
		}
		return fileList;
	}

	// 接收的byte[] data字节数组写到文件
	public static File byteToFile(byte[] filebytes, String filename) {
		// Writes the bytes to a file of that name in the temp directory. Returns null for empty
		// bytes, an empty name, or a path that resolves outside the temp directory. If the name is
		// taken, '(1)' is inserted before the extension, so 'report.tar.gz' becomes
		// 'report.tar(1).gz'. Write errors are logged and the File is still returned.
		String filePath = tempPath + filename;
		// Splits at the last dot; a name without a dot gets an empty extension.
		String fName = filename.lastIndexOf(".") > -1 ? filename.substring(0, filename.lastIndexOf(".")) : filename;
		String fExt = filename.substring(fName.length());
		File file = new File(filePath);
		if (filebytes.length < 1 || filename.length() < 1) {
			return null;
		}
		try {
			if (!isInsideTempPath(file)) {
				return null;
			}
			if (!file.exists()) {
				file.createNewFile();
			} else {
				filePath = tempPath + fName + "(1)" + fExt;
				file = new File(filePath);
				if (!isInsideTempPath(file)) {
					return null;
				}
			}

			FileOutputStream fos = new FileOutputStream(file);
			fos.write(filebytes, 0, filebytes.length);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * Resolves the canonical path and walks up its parents. Returns true only if one of them
	 * equals the canonical temp directory, so a name like '../x' that resolves elsewhere is
	 * rejected.
	 */
	private static boolean isInsideTempPath(File file) throws IOException {
		File base = new File(tempPath).getCanonicalFile();
		for (File f = file.getCanonicalFile().getParentFile(); f != null; f = f.getParentFile()) {
			if (f.equals(base)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For each parameter entry, splits the key on dots and walks the segments from the root. For
	 * key 'order.item#2.name', fullKey is 'order.item#2.name' but wsdlKey is 'order.item.name'. So
	 * 'item#1' and 'item#2' become two separate item elements that share one WSDL definition. A
	 * ',' suffix is likewise dropped for the WSDL lookup and the element name. Segments whose
	 * wsdlKey is not in the WSDL create nothing, and later segments attach to the last node found.
	 */
	public List buildEnvBodyByWSDL(String wsdlUrl, Map map, OMElement root, OMNamespace omNs, String porttype,
			String operation, String flag) {
		log.info("SoapEnvBodyBuilder.buildEnvBodyByWSDL");
		Map nodeFromWSDLMap = new HashMap();
		SchemaParser sp = null;
		ElementStruct es = null;
		List atomicNodeList = null;
		log.info("WSDLURL :" + wsdlUrl);
		// A WSDL parsing failure aborts the build with an IllegalStateException that carries the
		// URL.
		try {
			sp = new SchemaParser(wsdlUrl);
			es = sp.getOperationMessageStruct(flag, porttype, operation);
			atomicNodeList = sp.getSchemaEle(es);
		} catch (Exception e1) {
			e1.printStackTrace();
			throw new IllegalStateException("WSDL解析失败: " + wsdlUrl, e1);
		}

		// Indexes the WSDL's atomic nodes by their dotted map name for the wsdlKey lookups below.
		for (int k = 0; k < atomicNodeList.size(); k++) {
			ElementStruct tmpNode = (ElementStruct) atomicNodeList.get(k);
			String path = tmpNode.getMapname();
			nodeFromWSDLMap.put(path, tmpNode);
		}

		OMElement ele = null;
		SOAPFactory fac = OMAbstractFactory.getSOAP11Factory();
		Iterator it = map.entrySet().iterator();
		while (it.hasNext()) {
			currentEle = root;// 初始化current节点
			Map.Entry entry = (Map.Entry) it.next();
			String key = (String) entry.getKey();
			String keys[] = key.split("\\.");
			String fullKey = ""; // 全路径
			String wsdlKey = ""; // 从wsdl中获取路径
			for (int i = 0; i < keys.length; i++) {
				String tmpKey = keys[i];
				String originTmpKey = "";
				if (tmpKey.contains("#")) {
					originTmpKey = tmpKey.substring(0, tmpKey.indexOf("#"));
				} else {
					originTmpKey = tmpKey;
				}
				ele = null;
				if (i == 0) {
					fullKey = tmpKey;
					if (tmpKey.contains("#")) {
						tmpKey = tmpKey.substring(0, tmpKey.indexOf("#"));
					}
					if (originTmpKey.contains(",")) {
						originTmpKey = originTmpKey.substring(0, originTmpKey.indexOf(","));
					}
					wsdlKey = originTmpKey;
				} else {
					fullKey = fullKey + "." + tmpKey;
					if (tmpKey.contains("#")) {
						tmpKey = tmpKey.substring(0, tmpKey.indexOf("#"));
					}
					if (originTmpKey.contains(",")) {
						originTmpKey = originTmpKey.substring(0, originTmpKey.indexOf(","));
					}
					wsdlKey = wsdlKey + "." + originTmpKey;
				}
				// Creates a new element only when this exact raw path has not been built before.
				if (existedNodeMap.get(fullKey) == null && !originTmpKey.equalsIgnoreCase("Attachment")) {
					// 不存在该节点则创建
					ElementStruct wsdlEs = (ElementStruct) nodeFromWSDLMap.get(wsdlKey);
					if (wsdlEs != null) {
						if (originTmpKey.contains(",")) {
							originTmpKey = originTmpKey.substring(0, originTmpKey.indexOf(","));
						}
						ele = fac.createOMElement(originTmpKey, omNs);
						// A WSDL element without children is a leaf: its text is the Base64 of the
						// value stored under the full raw path. A missing value throws inside the
						// try and is only logged, which leaves the element empty.
						if (!originTmpKey.equalsIgnoreCase("Attachment") && wsdlEs.getChildElements().size() < 1) {
							String temp = null;
							temp = (String) map.get(fullKey);
							// 编码
							try {
								ele.setText(Base64.base64_encode(temp.getBytes()));
							} catch (Exception e) {
								log.error(e.getMessage(), e);
							}
						} else if (originTmpKey.equalsIgnoreCase("Attachment")) {// 发送附件请求
							List attList = (List) map.get(tmpKey);// 文件节点{filename,文件内容}
							List fileList = getUpFileList(attList);// 获取附件
							try {
								List attachList = attachService.uploadFile(attachmentType, fac, omNs, fileList);
								MessageContext mc = null;
								if (attachList.size() > 1) {
									log.info("传递SWA的MessageContext1");
									mc = (MessageContext) attachList.get(1);
									buildAttachList.add(mc);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Attaches the element, records it under the raw path, and descends so the
						// next segment nests inside it.
						currentEle.addChild(ele);
						existedNodeMap.put(fullKey, ele);
						currentEle = ele;
					}
				}// 附件节点加入
				else if (existedNodeMap.get(fullKey) == null && originTmpKey.equalsIgnoreCase("Attachment")) {
					List attList = (List) map.get(fullKey);// 文件节点{filename,文件内容}
					List fileList = getUpFileList(attList);// 获取附件
					try {
						List attachList = attachService.uploadFile(attachmentType, fac, omNs, fileList);
						log.info("attList.size:" + attList.size());
						OMElement attachments = (OMElement) attachList.get(0);
						MessageContext mc = null;
						if (attachList.size() > 1) {
							log.info("传递SWA的MessageContext2");
							mc = (MessageContext) attachList.get(1);
							buildAttachList.add(mc);
						}

						currentEle.addChild(attachments);
						existedNodeMap.put(fullKey, attachments);
						currentEle = attachments;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// 存在则继续遍历,并将最后节点设为current
					currentEle = (OMElement) existedNodeMap.get(fullKey);
				}
			}
		}
		log.info("构造好的结构：" + root);
		// The root goes first, so callers read the body at index 0 and MessageContexts from index
		// 1.
		buildAttachList.add(0, root);
		return buildAttachList;
	}

	/**
	 * Manual check that fetches the flattened input structure of one operation.
	 */
	public static void main(String[] args) {
		String WSDLURL = "http://soa-host.example:8088/app/BuilderWSDLServlet/rfbqxys?wsdl";
		String flag = "in";
		String porttypename = "processPortType";
		String operationname = "process";

		SoapEnvBodyBuilder sebb = new SoapEnvBodyBuilder();
		List<ElementStruct> list = sebb.getElementStructList(WSDLURL, flag, porttypename, operationname);
		for (int i = 0; i < list.size(); i++) {
		}

	}

}
