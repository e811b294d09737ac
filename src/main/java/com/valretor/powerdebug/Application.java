/*
 * Starts the Spring context, then an embedded FtpServer whose port, idle timeout and login limit
 * come from "powerdebug.*" properties. It also holds the registry of trace objects shared by the
 * controller, the FTP event handler and the UI. Per-device FTP accounts are saved to and deleted
 * from one user manager, which the server also uses, so accounts added at runtime can log in.
 * start must set ctx before startFtpServer reads properties. trace_path is assigned only after the
 * server has started.
 */
package com.valretor.powerdebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.DataConnectionConfiguration;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;

@SpringBootApplication
public class Application {
	
	private static Logger log = LoggerFactory.getLogger(Application.class);

	private static FtpServerFactory serverFactory = new FtpServerFactory();
	private static ListenerFactory factory = new ListenerFactory();
	private static PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
	private static ConnectionConfigFactory connectionConfigFactory = new ConnectionConfigFactory();
	/**
	 * Created once when the class loads. The server and addFtpUser/delFtpUser all use this same
	 * instance.
	 */
	private static UserManager um = userManagerFactory.createUserManager();
	
	/**
	 * Both values are read once when the class loads and are shown in the log and the UI header.
	 */
	public static String os_name = System.getProperty("os.name");
	public static String os_bits = System.getProperty("sun.arch.data.model");
	
	public static ApplicationContext ctx;
	public static String trace_path;

	/**
	 * Keyed by device serial, as the controller stores it. PowerDebug.stop, the controller and the
	 * UI all remove from or read this map concurrently.
	 */
	public static ConcurrentHashMap<String, PowerDebug> deviceList = new ConcurrentHashMap<String, PowerDebug>();
	
	public static void main(String[] args) {
		start(args);
	}
	/**
	 * Closes the context that start stored in ctx.
	 */
	public void stop(String[] args) {
        SpringApplication.exit(ctx);
    }
	
	/**
	 * Order matters: the Spring run must finish first, because startFtpServer and PowerDebug read
	 * settings through ctx.
	 */
	public static void start(String[] args) {
		ctx = SpringApplication.run(Application.class, args);	
		try{
			log.info("System-Bits: " + os_bits);
			log.info("Running on: " + os_name);

			startFtpServer();
			// A case-insensitive match on the OS name picks the separator style for the relative
			// trace directory.
			if(os_name.toLowerCase().contains("windows"))
				trace_path = ".\\traces\\";
			else
				trace_path = "./traces/";
		}catch(Exception e){
			log.error(e.getMessage());	
			SpringApplication.exit(ctx, new ExitCodeGenerator() {
				
				@Override
				public int getExitCode() {
					return 1;
				}
			});
		}
	}
	

	
	/**
	 * Scans every registered trace and returns the first whose IP string equals ip exactly, or
	 * null if none does. If two devices share an IP, the map's iteration order decides which one
	 * is returned.
	 */
	public synchronized static PowerDebug getPDObjByIp(String ip){
		for(PowerDebug pd : deviceList.values()){
			if(ip.equals(pd.getIp()))
				return pd;
		}
		
		return null;
	}
	
	/**
	 * One timeout value sets both the data-connection idle time and the listener idle timeout. All
	 * three properties must be present and numeric.
	 */
	private synchronized static void startFtpServer(){
	    int timeout = Integer.parseInt(ctx.getEnvironment().getProperty("powerdebug.trace.file.timeout"));
	    DataConnectionConfigurationFactory dccFactory = new DataConnectionConfigurationFactory();
	    dccFactory.setIdleTime(timeout);
	    DataConnectionConfiguration dcc = dccFactory.createDataConnectionConfiguration();
	    
		int max_logins = Integer.parseInt(ctx.getEnvironment().getProperty("powerdebug.ftpserver.max_logins"));
		int ftp_port = Integer.parseInt(ctx.getEnvironment().getProperty("powerdebug.ftpserver.port"));
		
	    factory.setPort(ftp_port);
	    factory.setIdleTimeout(timeout);
	    factory.setDataConnectionConfiguration(dcc);
	    Listener l = factory.createListener();
		
		//Max Logins
		connectionConfigFactory.setMaxLogins(max_logins);
		
		
		// This is the only Ftplet registered, so FtpEvents receives the connect, disconnect and
		// command callbacks for every session.
		FtpEvents mylet = new FtpEvents();
		HashMap<String, Ftplet> ftplets = new HashMap<String, Ftplet>();
		ftplets.put("mylet", mylet);
		
		//Start FTP Server
		serverFactory.setConnectionConfig(connectionConfigFactory.createConnectionConfig());
		serverFactory.setFtplets(ftplets);
		serverFactory.addListener("default", l);
					
		//Set Users 
		
		serverFactory.setUserManager(um); 
	
		FtpServer server = serverFactory.createServer();
		
		// A start failure is only logged, so start() still sets trace_path and the application
		// keeps running without FTP.
		try {
			server.start();
		} catch (FtpException e) {
			log.error(e.getMessage());
		}
	}
	
	/**
	 * The account name is the device serial, matching the name addFtpUser saves.
	 */
	public synchronized static void delFtpUser(String name){
		try {
			um.delete(name);
			log.debug("FtpUser '" + name + "' has been deleted.");
			
		} catch (FtpException e) {
			log.error(e.getMessage());
		}
	}
	
	/**
	 * Builds an account from the trace object. The login is the serial, the password is its random
	 * password, and the home directory is trace_path/serial/startTime/, the same directory
	 * PowerDebug.createTraceDir creates. The only authority granted is WritePermission.
	 */
	public synchronized static void addFtpUser(PowerDebug pd){
		BaseUser user1 = new BaseUser(); 
		user1.setName(pd.getSerial());
		user1.setPassword(pd.getFtpPass());
		user1.setHomeDirectory(trace_path + pd.getSerial() + "/" + pd.getStartTime() + "/");
		user1.setMaxIdleTime(0);
		// The logged path leaves out the serial, so it differs from the home directory actually
		// set.
		log.debug("FtpUser SetPath to '" + trace_path + pd.getStartTime());
		List<Authority> authorities = new ArrayList<Authority>(); 
		authorities.add(new WritePermission());
		user1.setAuthorities(authorities);
		

		try {
			um.save(user1);
			log.info("FtpUser '" + pd.getSerial() + "' sucessfully added.");
		} catch (FtpException e1) {
			log.error(e1.getMessage());
		}
	}

}
