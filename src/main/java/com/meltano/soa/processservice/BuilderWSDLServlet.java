/*
 * Serves the WSDL of one process service. The path after the servlet mapping names the service,
 * and BuilderWSDL builds the definition from that name, the context path and the server port.
 * WSDL4J's writer then prints the definition as UTF-8 XML.
 */
package com.meltano.soa.processservice;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * 输出已发布流程服务的 WSDL: GET /BuilderWSDLServlet/流程名?wsdl
 */
public class BuilderWSDLServlet extends HttpServlet {

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Drops the leading slash, so /OrderFlow gives OrderFlow; with no extra path, getPathInfo
		// is null and this throws.
		String name = request.getPathInfo().substring(1);
		try {
			response.setContentType("text/xml;charset=UTF-8");
			WSDLFactory.newInstance().newWSDLWriter().writeWSDL(
					new BuilderWSDL().buildWSDL(name, request.getContextPath(), request.getServerPort()), response.getWriter());
		} catch (WSDLException | ParserConfigurationException | SAXException e) {
			// Parser and WSDL errors reach the container as a ServletException.
			throw new ServletException(e);
		}
	}
}
