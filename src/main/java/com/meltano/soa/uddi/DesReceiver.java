package com.meltano.soa.uddi;

import com.meltano.soa.util.RelatedPath;
import com.meltano.soa.util.Service;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Receives a description string serialized by another node and writes it as an XML file under the
 * project's soaconfig directory, replying with a fixed string on success.
 */
public class DesReceiver extends HttpServlet
{

    /**
     * Destruction of the servlet. <br>
     */
    public void destroy()
    {
        super.destroy();
    }

    /**
     * The doGet method of the servlet. <br>
     * 
     * This method is called when a form has its tag value method equals to get.
     * 
     * @param request
     *            the request send by the client to the server
     * @param response
     *            the response send by the server to the client
     * @exception ServletException
     *                if an error occurred
     * @exception IOException
     *                if an error occurred
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
        
    }

    /**
     * The doPost method of the servlet. <br>
     * 
     * This method is called when a form has its tag value method equals to
     * post.
     * 
     * @param request
     *            the request send by the client to the server
     * @param response
     *            the response send by the server to the client
     * @exception ServletException
     *                if an error occurred
     * @exception IOException
     *                if an error occurred
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
        String WEBINFPath = RelatedPath.getProjectPath(this.getClass());
        // The project path is everything before "WEB-INF", so soaconfig is resolved as a sibling
        // of WEB-INF. A path without "WEB-INF" makes substring throw.
        String projectPath = WEBINFPath.substring(0,WEBINFPath.indexOf("WEB-INF"));
        
        ObjectOutputStream objOutStream = new ObjectOutputStream(response.getOutputStream());
        // Strings are read by the stream without going through resolveClass, so a plain String
        // still reads; any other object fails with InvalidClassException.
        ObjectInputStream objInStream = new ObjectInputStream(request.getInputStream()) {
            // 报文只是描述字符串, 不接受其他类的对象
            protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                throw new InvalidClassException(desc.getName(), "only a description string is accepted");
            }
        };
        
        String message = "";
        String desContent = "";
        String desDestination = "";
        try
        {
            message = (String)objInStream.readObject();
            // The 10 added is the length of "</service>", so the closing tag stays in the content.
            desContent = message.substring(0,message.lastIndexOf("</service>")+10);
            // The destination is the text after the last underscore in the message.
            desDestination = message.substring(message.lastIndexOf("_") + 1);
            Service service = new Service();
            // If "soaconfig" is absent, indexOf returns -1 and substring throws.
            desDestination = desDestination.substring(desDestination.indexOf("soaconfig"));
            desDestination = projectPath + desDestination;
            // 描述文件只能写在 soaconfig 目录下
            if (!new File(desDestination).getCanonicalPath().startsWith(new File(projectPath, "soaconfig").getCanonicalPath() + File.separator)) {
                throw new IOException("invalid destination: " + desDestination);
            }
            service.createXmlFile(desContent, desDestination); // 生成描述xml
            // This reply is written only after the file is created; on IOException nothing is
            // written back.
            objOutStream.writeObject("Welcome Beijing!!!");
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    
}
