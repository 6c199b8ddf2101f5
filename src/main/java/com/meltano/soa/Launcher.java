/*
 * Brings up the whole system in one JVM: main calls start and then waits on Jetty so the process
 * stays alive. start reads soa.prop once through Configurator and sets the uddi4j transport
 * property. It then starts the FTP server, builds the web app and registry contexts, and serves
 * both from one Jetty server on appPort. The static server field is the only shared state, and it
 * turns a repeated start into a no-op.
 */
package com.meltano.soa;

import com.meltano.soa.util.Configurator;

import java.io.File;
import java.util.Collections;
import java.util.Properties;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;

import uddiregistry.UddiRegistryServlet;

/**
 * Starts the application as it runs: the assembled web app (soa.prop appFilePath) in Jetty at
 * http://localhost:appPort/appName, the UDDI registry stand-in under /uddiv3soap on the same port,
 * and an FTP server on ftpPort with soa.prop's user and its ftpServerPath folder.
 */
public class Launcher {
	/**
	 * Set by start; once it is non-null, later start calls return at once.
	 */
	private static Server server;

	public static void main(String[] args) throws Exception {
		start();
		// Blocks the main thread until the Jetty server stops.
		server.join();
	}

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		Properties config = Configurator.load();
		// uddi4j sends its SOAP requests through Axis 1
		System.setProperty("org.uddi4j.TransportClassName", "org.uddi4j.transport.ApacheAxisTransport");
		File webapp = new File(config.getProperty("appFilePath"));
		// The FTP home is a folder named ftp beside the web app, so appFilePath /opt/soa/web gives
		// /opt/soa/ftp.
		startFtp(config, new File(webapp.getParentFile(), "ftp"));

		WebAppContext app = new WebAppContext(webapp.getPath(), "/" + config.getProperty("appName"));
		// Classes on the launcher's own class path take precedence over copies in the web app's
		// WEB-INF.
		app.setParentLoaderPriority(true);
		// These three steps give the web app JSP support: Jasper is registered as a container
		// initializer, the instance manager Jasper looks up is supplied, and the starter bean runs
		// the initializers when the context starts.
		app.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		app.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		app.addBean(new ServletContainerInitializersStarter(app), true);

		ServletContextHandler uddi = new ServletContextHandler();
		uddi.setContextPath("/uddiv3soap");
		uddi.addServlet(UddiRegistryServlet.class, "/services/*");

		// appPort and ftpPort must hold integers; a missing or non-numeric value makes parseInt
		// throw and start fail.
		server = new Server(Integer.parseInt(config.getProperty("appPort")));
		ContextHandlerCollection contexts = new ContextHandlerCollection();
		contexts.addHandler(app);
		contexts.addHandler(uddi);
		server.setHandler(contexts);
		server.start();
	}

	private static void startFtp(Properties config, File home) throws Exception {
		// Creates ftpServerPath inside the FTP home, so the user's root already holds that folder.
		new File(home, config.getProperty("ftpServerPath")).mkdirs();
		BaseUser user = new BaseUser();
		user.setName(config.getProperty("ftpUser"));
		user.setPassword(config.getProperty("ftpPassword"));
		user.setHomeDirectory(home.getAbsolutePath());
		// WritePermission lets this user upload and delete as well as read.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		users.save(user);
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(Integer.parseInt(config.getProperty("ftpPort")));
		FtpServerFactory factory = new FtpServerFactory();
		factory.setUserManager(users);
		factory.addListener("default", listener.createListener());
		FtpServer ftp = factory.createServer();
		ftp.start();
	}
}
