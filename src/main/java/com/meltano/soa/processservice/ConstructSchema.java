/*
 * Builds XML Schema (XSD) documents that describe a process service's request and response, and
 * reads table column names and types from the ALL_TAB_COLS dictionary view. There are two ways to
 * build a schema. The file-based way starts with createDocumentFile, which writes a bare xs:schema
 * root to path + filename + ".xsd" and then calls createComplexParaReq.
 * createComplexParaElementReq and createComplexParaResp each re-parse that file, append one
 * element and rewrite the whole file, so they need the file to exist and their call order fixes
 * element order. The in-memory way, examineSchemaFormat, assembles a whole Document through
 * constructComplexParamer and constructComplexTypeElement. In both, parameters arrive as
 * name-to-type maps in insertion order, and isSimpleType chooses between the xs: and tns:
 * prefixes.
 */
package com.meltano.soa.processservice;

import com.meltano.config.ConfigManager;
import com.frameworkset.common.poolman.DBUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * <p>
 * Title: 构建schema模块
 * </p>
 * <p>
 * Description: 可以判断xsd文件是否存在,删除xsd,构造四个部分部分文档,一级节点下一个层次数据类型为系统内置数据类型、为复杂数据类型,再下面一个层次数据类型为系统内置数据类型
 * </p>
 * 
 */
public class ConstructSchema {
	private Logger log = Logger.getLogger(ConstructSchema.class.getName());

	// 构造xsd文档路径
	String path = null;

	/**
	 * 构造函数
	 * 
	 */
	public ConstructSchema() {
		// appFilePath 配置的路径必须是以/结束的
		path = ConfigManager.getInstance().getConfigValue("appFilePath") + "schema/";
	}

	/**
	 * 取得schema文件, 文件必须位于schema目录下
	 * 
	 * @param filename
	 *            存储schema名字
	 */
	private File schemaFile(String filename) {
		// Every file access in this class goes through here. A name whose canonical path leaves
		// the schema directory is rejected: "../x" resolves to the parent directory and throws
		// IllegalArgumentException, while "order" stays inside. Comparing against base plus the
		// separator stops "../schemaX/y" from passing merely because its path starts with the same
		// characters as the schema directory.
		File file = new File(path + filename + ".xsd");
		try {
			String base = new File(path).getCanonicalPath();
			if (!file.getCanonicalPath().startsWith(base + File.separator)) {
				throw new IllegalArgumentException("invalid schema name: "
						+ filename);
			}
		} catch (IOException e) {
			// getCanonicalPath can fail with an IOException, which is turned into the same
			// unchecked exception so callers see one error type.
			throw new IllegalArgumentException("invalid schema name: "
					+ filename, e);
		}
		return file;
	}

	/**
	 * 判断是否存在xsd文件
	 * 
	 * @param filename
	 *            存储名字
	 * 
	 */
	public boolean fileIsExist(String filename) {
		// 本方法返回true表示已经存在相关的xsd文件
		boolean flag = false;
		// Returns true only if the resolved file exists at this moment; a name that fails the
		// directory check throws instead of returning false.
		File file = schemaFile(filename);
		if (file.exists()) {
			flag = true;
		}
		return flag;
	}

	/**
	 * 删除xsd文件
	 * 
	 * @param filename
	 *            存储schema名字
	 */
	public boolean deleteSchema(String filename) {
		boolean flag = false;
		File file = schemaFile(filename);
		// Delete is tried only for an existing file, so a missing file and a failed delete both
		// return false.
		if (file.exists()) {
			flag = file.delete();
		}
		log.info("flag======" + flag);
		return flag;
	}

	/**
	 * 构造xsd:schema节点元素，构造复杂数据类型以及对应的输入输出参数
	 * 
	 * @param filename
	 *            存储schema名字
	 * @param map
	 *            请求参数集(process_name节点下的二级数据)
	 */
	public boolean createDocumentFile(String filename, LinkedHashMap map) {
		// Writes a fresh document holding only the xs:schema root and its namespace attributes,
		// replacing any earlier file. It then returns whatever createComplexParaReq returns,
		// because that call re-reads the file to add the process element.
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			DocumentBuilder b = f.newDocumentBuilder();
			Document doc = b.newDocument();
			// 生成元素xsd:schema
			Element eleSchema = doc.createElementNS(
					"http://www.w3.org/2001/XMLSchema", "schema");
			// The prefix makes the output tag read xs:schema, and the xmlns:xs attribute set next
			// binds that prefix in the serialized text.
			eleSchema.setPrefix("xs");
			// 设置属性xmlns:xs
			eleSchema.setAttribute("xmlns:xs", "http://www.w3.org/2001/XMLSchema");
			// 设置属性attributeFormDefault，值为qualified表明目标命名空间中的属性需要命名空间的限定
			eleSchema.setAttribute("attributeFormDefault", "qualified");
			// 设置属性xmlns:tns，与下面属性 targetNamespace 的值对应
			eleSchema.setAttribute("xmlns:tns",
					"http://processservice.soap.acme.example");
			// 设置属性elementFormDefault，值为qualified表明文档中的元素部分和命名空间有关系
			eleSchema.setAttribute("elementFormDefault", "qualified");
			// 设置属性targetNamespace，值表明命名空间为http://processservice.soap.meltano.com
			eleSchema.setAttribute("targetNamespace",
					"http://processservice.soap.acme.example");
			doc.appendChild(eleSchema);

			// 判断路径文件夹是否存在,不存在需要建立
			File fi = new File(path);
			// mkdirs also creates any missing parent directories.
			if (!fi.exists()) {
				fi.mkdirs();
			}
			File file = schemaFile(filename);
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// FileWriter truncates an existing file, so each call starts the schema afresh. It
			// opens path + filename + ".xsd", the same path schemaFile checked above, and close
			// flushes the transformed text to disk.
			FileWriter fw = new FileWriter(path + filename + ".xsd");
			TransformerFactory tf = TransformerFactory.newInstance();
			DOMSource dsource = new DOMSource(doc);
			Transformer tformer = tf.newTransformer();
			StreamResult result = new StreamResult(fw);
			tformer.transform(dsource, result);
			fw.close();
		} catch (Exception e) {
			// Parser, transformer and I/O errors are only logged here, so control still reaches
			// createComplexParaReq, which reports failure through its own result.
			log.error(e.getMessage(), e);
		}
		// 构造请求复杂数据类型
		return createComplexParaReq(filename, map);
	}

	/**
	 * 构造process_name元素构成
	 * 
	 * @param filename
	 *            存储schema名字
	 * @param map
	 *            请求参数集(process_name节点下的二级数据)
	 *            例如： <code>
	 *  xs:element名称为process的元素下 xs:sequence、xs:element
	 * minOccurs即指示那些元素出现的最小次数,maxOccurs即指示那些元素出现的最大次数， name/type 两个属性部分的重要性
	 * </code>
	 */
	public boolean createComplexParaReq(String filename, LinkedHashMap map) {
		// 本方法返回true表示复杂数据成功构造
		boolean flag = false;
		boolean flagSimpleType = false;
		// Re-parses the file, appends one xs:element named process that wraps complexType/sequence
		// with one child per map entry, and rewrites the file. It returns true only if every step
		// finished, and calling it twice appends a second process element.
		try {
			// 读取请求schema
			File file = schemaFile(filename);
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			DocumentBuilder b = f.newDocumentBuilder();
			Document doc = b.parse(file);
			// 取出schema根元素
			Element elementSchema = doc.getDocumentElement();

			// 生成一级子节点元素xs:element
			Element eleFirstElement = doc.createElementNS(
					"http://www.w3.org/2001/XMLSchema", "element");
			eleFirstElement.setPrefix("xs");

			// 设置第一个子节点的属性(process)
			eleFirstElement.setAttribute("name", "process");
			// 生成二级子节点
			Element eleComplexType = doc.createElementNS(
					"http://www.w3.org/2001/XMLSchema", "complexType");
			eleComplexType.setPrefix("xs");
			eleFirstElement.appendChild(eleComplexType);
			// 生成三级子节点
			Element eleSequence = doc.createElementNS(
					"http://www.w3.org/2001/XMLSchema", "sequence");
			eleSequence.setPrefix("xs");
			eleComplexType.appendChild(eleSequence);
			// 生成四级子节点,下面是设置子节点的属性
			Set set = map.keySet();
			Iterator it = set.iterator();
			while (it.hasNext()) {
				String paraname = (String) it.next();
				// A null type is not a simple type and becomes "tns:null". A value that is not a
				// String throws ClassCastException, which the catch turns into a false result.
				String paratype = (String) map.get(paraname);
				//判断是否为系统内置数据类型
				flagSimpleType = ConstructSchema.isSimpleType(paratype);
				//非系统内置数据类型添加 tns 前缀,系统内置数据类型添加 xs 前缀
				if (!flagSimpleType) {
					// For example, "Order" becomes "tns:Order", a type looked up in the schema's
					// own target namespace.
					paratype = "tns:" + paratype;
				} else {
					// "int" becomes "xs:int", and "char" becomes "xs:string" because XML Schema
					// has no char type.
					paratype = "xs:" + (paratype.equals("char") ? "string" : paratype);
				}
				Element eleEelement = doc.createElementNS(
						"http://www.w3.org/2001/XMLSchema", "element");
				eleEelement.setPrefix("xs");
				// Each request field must appear exactly once.
				eleEelement.setAttribute("minOccurs", "1");
				eleEelement.setAttribute("maxOccurs", "1");
				eleEelement.setAttribute("name", paraname);
				eleEelement.setAttribute("type", paratype);
				eleSequence.appendChild(eleEelement);
			}
			// The process element goes after any children the root already has.
			elementSchema.appendChild(eleFirstElement);

			FileWriter fw = new FileWriter(path + filename + ".xsd");
			TransformerFactory tf = TransformerFactory.newInstance();
			DOMSource dsource = new DOMSource(doc);
			Transformer tformer = tf.newTransformer();
			StreamResult result = new StreamResult(fw);
			tformer.transform(dsource, result);
			fw.close();
			// flag turns true only after the file is closed; any exception before that leaves it
			// false.
			flag = true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return flag;
	}

	/**
	 * 构造请求elemen下的元素构成
	 * 
	 * @param filename
	 *            存储schema名字
	 * @param elementName
	 *            元素名称
	 * @param map
	 *            请求参数集(process_name节点下的二级数据)
	 * 
	 */
	public boolean createComplexParaElementReq(String filename,
			String elementName, LinkedHashMap map) {
		// 本方法返回true表示复杂数据成功构造
		boolean flag = false;
		boolean flagSimpleType = false;
		// Follows the same read, append and rewrite cycle, but adds a top-level xs:complexType
		// named elementName rather than an element. Other fields can then refer to it as
		// tns:elementName.
		try {
			// 读取请求schema
			File file = schemaFile(filename);
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			DocumentBuilder b = f.newDocumentBuilder();
			Document doc = b.parse(file);
			// 取出schema根元素
			Element elementSchema = doc.getDocumentElement();
			// 生成一级子节点元素xs:complexType
			Element eleComplexType = doc.createElementNS(
					"http://www.w3.org/2001/XMLSchema", "complexType");
			eleComplexType.setPrefix("xs");
			eleComplexType.setAttribute("name", elementName);
			// 生成二级子节点
			Element eleSequence = doc.createElementNS(
					"http://www.w3.org/2001/XMLSchema", "sequence");
			eleSequence.setPrefix("xs");
			eleComplexType.appendChild(eleSequence);
			// 生成三级子节点,下面是设置子节点的属性
			Set set = map.keySet();
			Iterator it = set.iterator();
			// 元素出现的最大次数
			String maxOccurs = "";
			while (it.hasNext()) {
				String paraname = (String) it.next();
				String paratype = (String) map.get(paraname);
				flagSimpleType = ConstructSchema.isSimpleType(paratype);
				if (!flagSimpleType) {
					paratype = "tns:" + paratype;
				} else {
					paratype = "xs:" + (paratype.equals("char") ? "string" : paratype);
				}
				// Only an input type of exactly "Attachment" may repeat without limit. For
				// example, files→Attachment gives maxOccurs "unbounded", while title→string gives
				// "1".
				if (paratype.equals("tns:Attachment")) {
					maxOccurs = "unbounded";
				} else {
					maxOccurs = "1";
				}
				Element eleEelement = doc.createElementNS(
						"http://www.w3.org/2001/XMLSchema", "element");
				eleEelement.setPrefix("xs");
				eleEelement.setAttribute("minOccurs", "1");
				eleEelement.setAttribute("maxOccurs", maxOccurs);
				eleEelement.setAttribute("name", paraname);
				eleEelement.setAttribute("type", paratype);
				eleSequence.appendChild(eleEelement);
			}
			elementSchema.appendChild(eleComplexType);

			FileWriter fw = new FileWriter(path + filename + ".xsd");
			TransformerFactory tf = TransformerFactory.newInstance();
			DOMSource dsource = new DOMSource(doc);
			Transformer tformer = tf.newTransformer();
			StreamResult result = new StreamResult(fw);
			tformer.transform(dsource, result);
			fw.close();
			flag = true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return flag;
	}

	/**
	 * 构造process_name元素返回部分构成
	 * 
	 * @param filename
	 *            存储schema名字
	 * @param map
	 *            返回参数集(process_name节点下的二级数据)
	 * 
	 */
	public boolean createComplexParaResp(String filename, LinkedHashMap map) {
		// 本方法返回true表示复杂数据成功构造
		boolean flag = false;
		boolean flagSimpleType = false;
		// Mirrors createComplexParaReq but adds processResponse, and every field gets minOccurs 0,
		// so a response may leave out any field.
		try {
			// 读取返回schema
			File file = schemaFile(filename);
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			DocumentBuilder b = f.newDocumentBuilder();
			Document doc = b.parse(file);
			// 取出schema根元素
			Element elementSchema = doc.getDocumentElement();

			// 生成一级子节点元素xs:element
			Element eleFirstElement = doc.createElementNS(
					"http://www.w3.org/2001/XMLSchema", "element");
			eleFirstElement.setPrefix("xs");

			// 设置第一个子节点的属性(processResponse)
			eleFirstElement.setAttribute("name", "processResponse");
			// 生成二级子节点
			Element eleComplexType = doc.createElementNS(
					"http://www.w3.org/2001/XMLSchema", "complexType");
			eleComplexType.setPrefix("xs");
			eleFirstElement.appendChild(eleComplexType);
			// 生成三级子节点
			Element eleSequence = doc.createElementNS(
					"http://www.w3.org/2001/XMLSchema", "sequence");
			eleSequence.setPrefix("xs");
			eleComplexType.appendChild(eleSequence);
			// 生成四级子节点,下面是设置子节点的属性
			Set set = map.keySet();
			Iterator it = set.iterator();
			while (it.hasNext()) {
				String paraname = (String) it.next();
				String paratype = (String) map.get(paraname);
				//判断是否为系统内置数据类型
				flagSimpleType = ConstructSchema.isSimpleType(paratype);
				if (!flagSimpleType) {
					paratype = "tns:" + paratype;
				} else {
					paratype = "xs:" + (paratype.equals("char") ? "string" : paratype);
				}
				Element eleEelement = doc.createElementNS(
						"http://www.w3.org/2001/XMLSchema", "element");
				eleEelement.setPrefix("xs");
				// 返回均为零或者一个
				eleEelement.setAttribute("minOccurs", "0");
				eleEelement.setAttribute("maxOccurs", "1");
				eleEelement.setAttribute("name", paraname);
				eleEelement.setAttribute("type", paratype);
				eleSequence.appendChild(eleEelement);
			}
			elementSchema.appendChild(eleFirstElement);

			FileWriter fw = new FileWriter(path + filename + ".xsd");
			TransformerFactory tf = TransformerFactory.newInstance();
			DOMSource dsource = new DOMSource(doc);
			Transformer tformer = tf.newTransformer();
			StreamResult result = new StreamResult(fw);
			tformer.transform(dsource, result);
			fw.close();
			flag = true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return flag;
	}

	/**
	 * 判断是不是系统内置数据类型
	 * 
	 * @param type
	 *            参数类型
	 */
	public static boolean isSimpleType(String type) {
		// The match is exact and case-sensitive against seven names, so "Int" or "String" return
		// false and get the tns prefix; null also returns false.
		boolean flag = false;
		String[] typeSet = { "int", "string", "char", "byte", "boolean",
				"date", "float" };
		for (int i = 0; i < typeSet.length; i++) {
			String temp = typeSet[i];
			if (temp.equals(type)) {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * 构造不包含属性的 xsd:element 标签下 xsd:complexType (例如 ExpandParaInfo 、 ExpandParaSet)
	 * 
	 * @param doc
	 *            dom文件对象
	 * @param complexName
	 *            复杂类型名称
	 * @param mapPara
	 *            元素表示的类名及类型
	 */
	public Element constructComplexTypeElement(Document doc,
			String complexName, LinkedHashMap mapPara)
			throws ParserConfigurationException {
		// 生成一级子节点元素xsd:complexType
		Element eleComplexType = doc.createElementNS("http://www.w3.org/2001/XMLSchema",
				"complexType");
		// Builds a named xs:complexType in the given document and returns it without attaching it,
		// so the caller must append it. Nothing is written to disk, and an empty map yields an
		// empty sequence.
		eleComplexType.setPrefix("xs");
		eleComplexType.setAttribute("name", complexName);
		// 生成二级子节点xsd:sequence
		Element eleSequence = doc.createElementNS("http://www.w3.org/2001/XMLSchema",
				"sequence");
		eleSequence.setPrefix("xs");
		eleComplexType.appendChild(eleSequence);

		boolean flagSimpleType = false;
		// maxOccurs is set again on every iteration, so one Attachment field does not make later
		// fields unbounded.
		String maxOccurs = "";
		Set set = mapPara.keySet();
		Iterator it = set.iterator();
		// 处理子标签
		while (it.hasNext()) {
			String paraname = (String) it.next();
			String paratype = (String) mapPara.get(paraname);
			// 判断是否为系统类型
			flagSimpleType = ConstructSchema.isSimpleType(paratype);
			if (!flagSimpleType) {
				paratype = "tns:" + paratype;
			} else {
				paratype = "xs:" + (paratype.equals("char") ? "string" : paratype);
			}
			// 附件类型可以出现多次
			if (paratype.equals("tns:Attachment")) {
				maxOccurs = "unbounded";
			} else {
				maxOccurs = "1";
			}
			// 生成三级子节点,下面是设置子节点的属性
			Element eleEelement = doc.createElementNS("http://www.w3.org/2001/XMLSchema",
					"element");
			eleEelement.setPrefix("xs");
			eleEelement.setAttribute("minOccurs", "1");
			eleEelement.setAttribute("maxOccurs", maxOccurs);
			eleEelement.setAttribute("name", paraname);
			eleEelement.setAttribute("type", paratype);
			eleSequence.appendChild(eleEelement);
		}
		return eleComplexType;
	}

	/**
	 * 构造xsd:schema 标签下process_name(请求参数标签或返回参数标签)
	 * 
	 * @param doc
	 *            dom文件对象
	 * @param type
	 *            节点名称
	 * @param map
	 *            元素表示的类名及类型
	 */
	public Element constructComplexParamer(Document doc, String type,
			LinkedHashMap map) throws ParserConfigurationException {
		// 生成一级子节点元素xsd:element
		Element eleFirstElement = doc.createElementNS("http://www.w3.org/2001/XMLSchema",
				"element");
		// Returns an unattached xs:element named type, wrapping complexType/sequence.
		// examineSchemaFormat uses it for both process and processResponse, so here response
		// fields are required (minOccurs 1), unlike in createComplexParaResp.
		eleFirstElement.setPrefix("xs");
		eleFirstElement.setAttribute("name", type);
		// 生成二级子节点
		Element eleComplexType = doc.createElementNS("http://www.w3.org/2001/XMLSchema",
				"complexType");
		eleComplexType.setPrefix("xs");
		eleFirstElement.appendChild(eleComplexType);
		// 生成三级子节点
		Element eleSequence = doc.createElementNS("http://www.w3.org/2001/XMLSchema",
				"sequence");
		eleSequence.setPrefix("xs");
		eleComplexType.appendChild(eleSequence);
		// 生成四级子节点,下面是设置子节点的属性
		Set set = map.keySet();
		Iterator it = set.iterator();
		while (it.hasNext()) {
			String paraname = (String) it.next();
			String paratype = (String) map.get(paraname);
			// 判断是否为系统类型
			boolean flagSimpleType = ConstructSchema.isSimpleType(paratype);
			if (!flagSimpleType) {
				paratype = "tns:" + paratype;
			} else {
				paratype = "xs:" + (paratype.equals("char") ? "string" : paratype);
			}
			Element eleEelement = doc.createElementNS("http://www.w3.org/2001/XMLSchema",
					"element");
			eleEelement.setPrefix("xs");
			eleEelement.setAttribute("minOccurs", "1");
			eleEelement.setAttribute("maxOccurs", "1");
			eleEelement.setAttribute("name", paraname);
			eleEelement.setAttribute("type", paratype);
			eleSequence.appendChild(eleEelement);
		}
		return eleFirstElement;
	}

	/**
	 * 构造 XML Schema 文档, 包含请求参数、返回参数以及输入输出的复杂类型
	 * 
	 * @param filename
	 *            用于组成目标命名空间
	 * @param mapParaReq
	 *            输入元素名称及类型
	 * @param mapParaResp
	 *            输出元素名称及类型
	 * @param inParaInAll
	 *            所有输入复杂元素( 形如 复杂类型名@字段名,字段类型,字段名,字段类型; 多个以;分隔)
	 * @param toParaInAll
	 *            所有输出复杂元素
	 */
	public Document examineSchemaFormat(String filename,
			LinkedHashMap mapParaReq, LinkedHashMap mapParaResp,
			String inParaInAll, String toParaInAll)
			throws ParserConfigurationException {
		// 初始化 DocumentBuilderFactory, 让程序可以操作 XML 文档
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Builds the whole schema in memory and returns it without reading or writing files. Child
		// order is process, then the input complex types, then processResponse, then the output
		// complex types.
		DocumentBuilder b = f.newDocumentBuilder();
		// 创建一个空的 XML 文档树
		Document doc = b.newDocument();
		try {
			// 创建 xsd:schema 标签
			Element eleSchema = doc.createElementNS("http://www.w3.org/2001/XMLSchema",
					"schema");
			eleSchema.setPrefix("xs");
			// 设置该标签属性
			eleSchema.setAttribute("xmlns:xs",
					"http://www.w3.org/2001/XMLSchema");
			eleSchema.setAttribute("attributeFormDefault", "qualified");
			// 设置属性elementFormDefault，属性和元素必须要用命名空间前缀加以限定
			eleSchema.setAttribute("elementFormDefault", "qualified");
			// 设置目标命名空间, 复杂类型以 tns 前缀引用
			eleSchema.setAttribute("targetNamespace",
					"http://processservice.soap.meltano.com/" + filename);
			eleSchema.setAttribute("xmlns:tns", eleSchema.getAttribute("targetNamespace"));
			// 构造xsd:schema 标签下 process(请求参数集合标签)
			Element elemenetReq = constructComplexParamer(doc,
					"process", mapParaReq);
			eleSchema.appendChild(elemenetReq);

			// 构造所有xsd:schema 标签下复杂输入类型元素( 例如ExpandParaInfo 以及 ExpandParaInfo 下的各个元素)
			if (!"".equals(inParaInAll)) {
				// Worked example: "Info@name,string,size,int,;" splits to one segment. "@"
				// separates "Info" from "name,string,size,int,", dropping the last character
				// leaves "name,string,size,int", and this gives the pairs name→string and
				// size→int. Each segment must therefore end with one extra character.
				String[] inputPara = inParaInAll.split(";");
				for (int i = 0; i < inputPara.length; i++) {
					LinkedHashMap mapParaElementReq = new LinkedHashMap();
					// inputParaSub[0] 为复杂类型名, inputParaSub[1] 为字段名与类型交替的列表(去掉末尾一个字符)
					String[] inputParaSub = inputPara[i].split("@");
					String complexName = inputParaSub[0];
					String tempSet = inputParaSub[1].substring(0,
							inputParaSub[1].length() - 1);
					String[] inputParaSubElementNameAndTypeSet = tempSet
							.split(",");
					// A segment with an odd number of items, or one without "@", throws an index
					// exception; that exception lands in the catch below.
					for (int c = 0; c < inputParaSubElementNameAndTypeSet.length; c += 2) {
						String elementName = inputParaSubElementNameAndTypeSet[c];
						String elementType = inputParaSubElementNameAndTypeSet[c + 1];
						// A repeated field name replaces the earlier type but keeps its first
						// position in the LinkedHashMap.
						mapParaElementReq.put(elementName, elementType);
					}
					// 构造复杂结构类型元素
					Element complexTypeElement = constructComplexTypeElement(doc, complexName,
							mapParaElementReq);
					eleSchema.appendChild(complexTypeElement);
				}
			}
			// 构造xsd:schema 标签下 processResponse(返回参数集合标签)
			Element elemenetResp = constructComplexParamer(doc,
					"processResponse", mapParaResp);
			eleSchema.appendChild(elemenetResp);
			// 构造所有xsd:schema 标签下复杂输出类型元素( 例如ExpandParaInfo 以及 ExpandParaInfo 下的各个元素)
			if (!"".equals(toParaInAll)) {
				String[] outputPara = toParaInAll.split(";");
				for (int i = 0; i < outputPara.length; i++) {
					LinkedHashMap mapParaElementResp = new LinkedHashMap();
					String[] outputParaSub = outputPara[i].split("@");
					String complexName = outputParaSub[0];
					String tempSet = outputParaSub[1].substring(0,
							outputParaSub[1].length() - 1);
					String[] outputParaSubElementNameAndTypeSet = tempSet
							.split(",");
					for (int c = 0; c < outputParaSubElementNameAndTypeSet.length; c += 2) {
						String elementName = outputParaSubElementNameAndTypeSet[c];
						String elementType = outputParaSubElementNameAndTypeSet[c + 1];
						mapParaElementResp.put(elementName, elementType);
					}
					// 构造复杂结构类型元素
					Element complexTypeElement = constructComplexTypeElement(doc, complexName,
							mapParaElementResp);
					eleSchema.appendChild(complexTypeElement);
				}
			}
			// The root is attached only after every child is built. After any exception, including
			// a null inParaInAll or toParaInAll, the returned Document has no root element.
			doc.appendChild(eleSchema);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return doc;
	}

	/**
	 * 根据业务表名查找各个字段
	 * 
	 * @param businessTable
	 *            表名, 可带 owner 前缀(owner.table)
	 * @return 字段名列表
	 * @throws SQLException
	 */
	public List getBusinessTableColumn(String businessTable)
			throws SQLException {
		List list = new ArrayList();
		try {
			String sql = "";
			// The dot is escaped because split takes a regex. "hr.emp" gives owner HR and table
			// EMP. A name with no dot or with several dots is used whole as table_name with no
			// owner filter, so "a.b.c" matches a table named "A.B.C".
			String[] appNameAndTableName = businessTable.split("\\.");
			if (appNameAndTableName.length == 2) {
				// Names are upper-cased to match how the dictionary stores unquoted identifiers,
				// and each single quote is doubled, the SQL way of writing a quote inside a string
				// literal.
				sql = "select COLUMN_NAME from ALL_TAB_COLS a where a.table_name='"
						+ appNameAndTableName[1].toUpperCase().replace("'", "''") + "' and owner='"
						+ appNameAndTableName[0].toUpperCase().replace("'", "''") + "'";
			} else {
				sql = "select COLUMN_NAME from ALL_TAB_COLS a where a.table_name='"
						+ businessTable.toUpperCase().replace("'", "''") + "'";
			}
			log.info("==sql==" + sql);
			DBUtil dbUtil = new DBUtil();
			dbUtil.executeSelect(sql);
			if (dbUtil != null && dbUtil.size() > 0) {
				for (int i = 0; i < dbUtil.size(); i++) {
					// Columns are returned in row order, and no rows gives an empty list. Without
					// an owner, a column appears once for each schema that has a table of that
					// name.
					list.add(dbUtil.getValue(i, 0));
				}
				return list;
			}
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			// The error is logged and then rethrown, so callers still receive the SQLException.
			throw e;
		}
		return list;
	}

	/**
	 * 根据业务表名及字段名查找字段类型
	 * 
	 * @param businessTable
	 *            表名, 可带 owner 前缀(owner.table)
	 * @param fieldName
	 *            字段名
	 * @return 字段类型
	 * @throws SQLException
	 */
	public String getuBsinessTableFieldType(String businessTable,
			String fieldName) throws SQLException {
		// Returns "" when no row matches. When several owners have the table and no owner is
		// given, the first row's DATA_TYPE wins.
		String type = "";
		try {
			String sql = "";
			String[] appNameAndTableName = businessTable.split("\\.");
			if (appNameAndTableName.length == 2) {
				sql = "select DATA_TYPE from ALL_TAB_COLS a where a.table_name='"
						+ appNameAndTableName[1].toUpperCase().replace("'", "''") + "' and owner='"
						+ appNameAndTableName[0].toUpperCase().replace("'", "''") + "' and COLUMN_NAME='"
						+ fieldName.toUpperCase().replace("'", "''") + "'";
			} else {
				sql = "select DATA_TYPE from ALL_TAB_COLS a where a.table_name='"
						+ businessTable.toUpperCase().replace("'", "''") + "'and COLUMN_NAME='"
						+ fieldName.toUpperCase().replace("'", "''") + "'";
			}
			log.info("==sql==" + sql);
			DBUtil dbUtil = new DBUtil();
			dbUtil.executeSelect(sql);
			if (dbUtil != null && dbUtil.size() > 0) {
				type = dbUtil.getString(0, 0);
			}
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			throw e;
		}
		return type;
	}
}
