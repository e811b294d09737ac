/*
 * One trace session for a device, identified by serial and IP. Construction creates
 * trace_path/serial/startTime on disk and registers an FTP account, with a random 15-character
 * alphanumeric password, whose home is that directory. The status goes UNKNOWN, then START_PENDING
 * after start(), then STARTED when FtpEvents sees a connection from the IP, then STOPPED in
 * stop(). stop() also deletes the account and the registry entry, packs the directory into an
 * archive beside it and removes the directory. Application.ctx and trace_path must be set before
 * construction, because the field initializers and createTraceDir read them.
 */
package com.valretor.powerdebug;

import com.valretor.tools.TarGz;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.ftpserver.ftplet.FtpSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;

public class PowerDebug {
	private final Logger log = LoggerFactory.getLogger(this.getClass());
	
	private final String ip; //IP des Geräts
	private final String serial;
	private final String passw = RandomStringUtils.randomAlphanumeric(15);
	/**
	 * Fixed at creation. getStartTime formats it, and that string names both the trace directory
	 * and the FTP home, so the two match.
	 */
	private final Timestamp startTime = new Timestamp(System.currentTimeMillis());
	
	/**
	 * Both ports are read from the environment once per instance, when the object is built.
	 */
	private final String tcpDumpPort = Application.ctx.getEnvironment().getProperty("powerdebug.tcpdump.port");
	private final String sysLogPort = Application.ctx.getEnvironment().getProperty("powerdebug.syslog.port");
	private File path;
	
	public ConcurrentHashMap<String, FtpSession> ftpSessions = new ConcurrentHashMap<String, FtpSession>();
	
	@Value("${trace.prefix}")
	private String  tracePrefix;	
	
	public static enum DEBUG_STATUS {
		STARTED,
		STOPPED,
		STOP_PENDING,
		START_PENDING,
		UNKNOWN
	};
	private DEBUG_STATUS status = DEBUG_STATUS.UNKNOWN;
	
	/**
	 * serial and ip are assigned before createTraceDir and addFtpUser, since both read them
	 * through the getters.
	 */
	public PowerDebug(String ip, String serial){
		this.serial = serial;
		this.ip = ip;
		log.info("tracePrefix=" + tracePrefix);
		createTraceDir();
		Application.addFtpUser(this);
	}
	
	public String getFtpPass(){
		return this.passw;
	}
	
	public String getFtpPort(){
		return Application.ctx.getEnvironment().getProperty("powerdebug.ftpserver.port");
	}

	public DEBUG_STATUS getStatus(){
		return this.status;
	}
	
	public void setStatus(DEBUG_STATUS status){
		this.status = status;
	}

	public String getTCPDumpPort() {
		return tcpDumpPort;
	}

	public String getSysLogPort() {
		return sysLogPort;
	}

	public String getSerial() {
		return serial;
	}
	
	public String getIp() {
		return ip;
	}
	
	/**
	 * A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe. The
	 * pattern has no colons or spaces, so the result works as a directory name.
	 */
	public String getStartTime() {
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	    return dt.format(startTime);
	}
	
	public File getPath(){
		return this.path;
	}

	@Async
	public void stop() {
		
		// A trace that never reached STARTED is only logged; the stop continues anyway.
		if(status != DEBUG_STATUS.STARTED)
			log.debug("Trace for '" + this.serial + "' was never started");
		
		this.status = DEBUG_STATUS.STOPPED;
		
		log.info("Stopping trace for '" + this.serial + "' ..." + this.ip);
		log.debug("Anz: " + Application.deviceList.size());
		
		// The FTP account is deleted before archiving, so no new login can reach the directory
		// while it is being packed.
		Application.delFtpUser(this.serial);
		Application.deviceList.remove(this.serial);

		createTarGz();

	}

	/**
	 * The archive is written to path.getParent(), the device folder trace_path/serial, as
	 * serial_stopTime.tar.gz. VaadinUI lists archives from that folder. If TarGz throws,
	 * deleteDirectory is skipped and the raw directory stays.
	 */
	private void createTarGz() {
		log.debug("Davor");
		//Tar and gz the whole directory
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		String stop_time = sdf.format(System.currentTimeMillis());
		try {
			TarGz.zipFile(path.getPath(), path.getParent() + "/" + this.serial + "_" + stop_time + ".tar.gz");
			FileUtils.deleteDirectory(path);
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		log.debug("Danach");
	}

	/**
	 * Only marks the trace START_PENDING. STARTED is set later by FtpEvents, when the device opens
	 * an FTP session from its IP.
	 */
	public synchronized void start() {
		log.debug("Starting trace for '" + this.serial + "' ...");
		log.debug("Anz_start: " + Application.deviceList.size());
		this.status = DEBUG_STATUS.START_PENDING;
	}
	
	public Class<PowerDebug> getClassName() {
		return PowerDebug.class;
	}
	
	/**
	 * A failed mkdirs is only logged. The constructor still goes on to register the FTP account.
	 */
	private void createTraceDir(){
		this.path = new File(Application.trace_path + this.serial + "/" + this.getStartTime());
		if(!path.exists()) {
		    if (path.mkdirs()) {
		        log.debug("Trace directory '" + Application.trace_path + this.serial + "/" + this.getStartTime() + "' is created!");
		    } else {
		        log.error("Failed to create directory '" + Application.trace_path + this.serial + "/" + this.getStartTime() + "'");
		    }
		}
	}

}
