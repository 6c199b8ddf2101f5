/*
 * Builds a description model of one web service from its WSDL and renders it as a GB2312 XML
 * document. The constructor walks the port types, operations and input parameter names that
 * WSDLloader reports and stores them in two maps: one keyed by port type name, one keyed by
 * operation name. setDescription attaches free text to the service, port type, operation or
 * qualified parameter names, or to the key "asy". toXML and constructXML read both maps and the
 * escaped descriptions, so descriptions must be set before either is called to appear in the
 * output.
 */
package com.meltano.soa.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import javax.wsdl.Operation;
import javax.wsdl.PortType;

public class Service {
  /**
   * Filled only inside toXML, from Configurator.load, and read there only for logging.
   */
  Properties config = null;
  String servicename;
  String[] porttypenames;
  String desDestination;
  /**
   * Port type name mapped to the String[] of its operation names, in the loader's order.
   */
  HashMap operation = new HashMap();
  /**
   * Operation name mapped to the String[] of its parameter names, each already qualified as
   * porttype.operation.parm.
   */
  HashMap parmname = new HashMap();
  /**
   * Free-text descriptions keyed by the same names the XML renders, plus "asy"; values are stored
   * raw and escaped only on read.
   */
  public HashMap descriptions = new HashMap();

  public Service() {
  }

  /**
   * A bad WSDL location surfaces as IllegalArgumentException carrying the location, so a
   * constructed Service always has both maps filled.
   */
  public Service(String sname, String wsdl) {
    this.servicename = sname;
    WSDLloader wl = null;
    try {
      wl = new WSDLloader(wsdl);
    } catch (Exception e) {
      System.err.println("WSDL地址错误");
      throw new IllegalArgumentException("WSDL地址错误: " + wsdl, e);
    }
    // porttypenames[i] pairs with pt[i] because both come from the same first-port lookup in the
    // loader.
    this.porttypenames = wl.getPortTypenames();

    PortType[] pt = wl.getPortTypes();
    for (int i = 0; i < pt.length; i++) {
      Operation[] ops = wl.getOperation(pt[i]);
      String[] opnames = wl.getOpnames(ops);
      this.operation.put(this.porttypenames[i], opnames);
      for (int j = 0; j < ops.length; j++) {
        // opnames[j] names ops[j], since getOpnames keeps array order.
        String[] parmnames = wl.getParmnames(ops[j]);
        for (int k = 0; k < parmnames.length; k++) {
          // For port type "P", operation "add" and part "x", the stored name becomes "P.add.x".
          parmnames[k] = this.porttypenames[i] + "." + opnames[j] + "." + parmnames[k];
        }
        // Keyed by operation name alone, so a later operation with the same name replaces the
        // earlier entry.
        this.parmname.put(opnames[j], parmnames);
      }
    }
  }

  /**
   * Renders the document and writes it in GB2312 to desDestination as given; it also creates
   * soaconfig/<host> under the web app root. Write errors are only printed.
   */
  public void toXML(String uddiHost, String desDestination) {
	  if(uddiHost.contains("//"))
		  uddiHost = uddiHost.substring(uddiHost.indexOf("//")+2);
    System.out.println("uddiHost111:" + uddiHost + " desAddress:" + desDestination);
    this.config = Configurator.load();
    System.out.println("service.uddihost:" + uddiHost + " filepath:" + this.config.getProperty("desFilePath"));
    // Keeps the path up to "WEB-INF"; if the class path has no "WEB-INF", indexOf gives -1 and
    // substring throws StringIndexOutOfBoundsException.
    String filePath = RelatedPath.getProjectPath(Service.class).substring(0, RelatedPath.getProjectPath(Service.class).indexOf("WEB-INF"));
    filePath = filePath + "soaconfig/";
    filePath = filePath + uddiHost;
    System.out.println("service.filepath:" + filePath);
    File file = new File(filePath);
    if (!file.exists()) {
      file.mkdirs();
    }
    String desc = "<?xml version=\"1.0\" encoding=\"GB2312\"?>\n";
    desc = desc + "<service name=\"" + this.servicename + "\"";
    // A missing description is concatenated as the literal text "null".
    desc = desc + " description=\"" + getDescription(this.servicename) + "\">\n";
    for (int i = 0; i < this.porttypenames.length; i++) {
      String pttemp = this.porttypenames[i];
      desc = desc + "<porttype name=\"" + pttemp + "\"";
      desc = desc + " description=\"" + getDescription(pttemp) + "\">\n";
      // Every port type name needs an entry in operation, and every operation name an entry in
      // parmname, or the loops throw NullPointerException.
      String[] opnames = (String[])this.operation.get(pttemp);
      for (int j = 0; j < opnames.length; j++) {
        String optemp = opnames[j];
        desc = desc + "<operation name=\"" + optemp + "\"";
        desc = desc + " description=\"" + getDescription(optemp) + "\">\n";
        String[] parmnames = (String[])this.parmname.get(optemp);
        for (int k = 0; k < parmnames.length; k++) {
          String parmtemp = parmnames[k];
          desc = desc + "<parm name=\"" + parmtemp + "\"";
          desc = desc + " description=\"" + getDescription(parmtemp) + "\"/>\n";
        }
        desc = desc + "</operation>\n";
      }
      desc = desc + "</porttype>\n";
    }
    desc = desc + "<asy>" + getDescription("asy") + "</asy>\n";
    desc = desc + "</service>";
    try {
      FileOutputStream out = new FileOutputStream(desDestination);
      System.out.println("Service_name:" + this.servicename);
      System.out.println("service.out file:" + filePath + "//" + this.servicename + ".xml");
      // Bytes match the GB2312 declaration; characters GB2312 cannot encode are replaced by
      // getBytes.
      out.write(desc.getBytes("GB2312"));
      out.close();
    } catch (Exception e) {
      System.out.println(e.getMessage());
    }
  }

  /**
   * Builds the same document as toXML but returns it with "_" and desDestination appended, writing
   * nothing except the soaconfig/<host> directory.
   */
  public String constructXML(String uddiHost, String desDestination)
  {
    System.out.println("service.servicename:" + this.servicename);
    System.out.println("service.des:" + getDescription(this.servicename));
    System.out.println("****************************************");

	  if(uddiHost.contains("//"))
		  uddiHost = uddiHost.substring(uddiHost.indexOf("//")+2);
	  System.out.println("constructxml uddiHost :" + uddiHost + " desAddress:" + desDestination);
    String filePath = RelatedPath.getProjectPath(Service.class).substring(0, RelatedPath.getProjectPath(Service.class).indexOf("WEB-INF"));
    filePath = filePath + "soaconfig/";
    filePath = filePath + uddiHost;
    System.out.println("service.filepath:" + filePath);
    File file = new File(filePath);
    if (!file.exists())
    {
      file.mkdirs();
    }
    String desc = "<?xml version=\"1.0\" encoding=\"GB2312\"?>\n";
    desc = desc + "<service name=\"" + this.servicename + "\"";
    desc = desc + " description=\"" + getDescription(this.servicename) + "\">\n";
    for (int i = 0; i < this.porttypenames.length; i++) {
      String pttemp = this.porttypenames[i];
      desc = desc + "<porttype name=\"" + pttemp + "\"";
      desc = desc + " description=\"" + getDescription(pttemp) + "\">\n";
      String[] opnames = (String[])this.operation.get(pttemp);
      for (int j = 0; j < opnames.length; j++) {
        String optemp = opnames[j];
        desc = desc + "<operation name=\"" + optemp + "\"";
        desc = desc + " description=\"" + getDescription(optemp) + "\">\n";
        String[] parmnames = (String[])this.parmname.get(optemp);
        for (int k = 0; k < parmnames.length; k++) {
          String parmtemp = parmnames[k];
          desc = desc + "<parm name=\"" + parmtemp + "\"";
          desc = desc + " description=\"" + getDescription(parmtemp) + "\"/>\n";
        }
        desc = desc + "</operation>\n";
      }
      desc = desc + "</porttype>\n";
    }
    desc = desc + "<asy>";
    // Unlike toXML, a missing "asy" description is replaced by a fixed text instead of "null".
    if (getDescription("asy") == null)
      desc = desc + "不支持异步</asy>\n";
    else {
      desc = desc + getDescription("asy") + "</asy>\n";
    }
    desc = desc + "</service>";
    return desc + "_" + desDestination;
  }

  public void createXmlFile(String content, String pathAndFile)
  {
    // The parent directory is everything before the last "/"; a path with no "/" makes substring
    // throw.
    String path = pathAndFile.substring(0, pathAndFile.lastIndexOf("/"));
    File file = new File(path);
    if (!file.exists()) {
      file.mkdirs();
    }
    File desFile = new File(pathAndFile);
    // A failed createNewFile is only printed; the FileOutputStream below tries to create the file
    // again.
    if (!desFile.exists()) {
      try {
        desFile.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    try {
      System.out.println("createxmlfile service.xmlpath:" + pathAndFile);
      FileOutputStream out = new FileOutputStream(pathAndFile);
      out.write(content.getBytes("GB2312"));
      out.close();
    } catch (Exception e) {
      System.out.println(e.getMessage());
    }
  }

  public void setDescription(String name, String description) {
    // A second call with the same name replaces the earlier description.
    this.descriptions.put(name, description);
  }

  // 描述写入 XML 属性和文本, 特殊字符需转义
  public String getDescription(String name) {
    String description = (String)this.descriptions.get(name);
    // "&" is replaced first so the entities added afterwards are not escaped again; "a<b" becomes
    // "a&lt;b". A null description is passed through unescaped.
    return description == null ? null : description.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /**
   * Returns the live map, so changes made by callers affect later rendering.
   */
  public HashMap getOperation() {
    return this.operation;
  }

  public HashMap getParmname() {
    return this.parmname;
  }

  public String[] getPorttypenames() {
    return this.porttypenames;
  }

  public String getServicename() {
    return this.servicename;
  }

  public void setOperation(HashMap operation) {
    this.operation = operation;
  }

  public void setParmname(HashMap parmname) {
    this.parmname = parmname;
  }

  public void setPorttypenames(String[] porttypenames) {
    this.porttypenames = porttypenames;
  }

  public void setServicename(String servicename) {
    this.servicename = servicename;
  }

  public static void main(String[] arg)
  {
  }
}
