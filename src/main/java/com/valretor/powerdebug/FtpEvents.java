/*
 * Ftplet that ties FTP sessions to trace objects by the client's IP address. On connect, the
 * session is stored in the matching PowerDebug's ftpSessions map, and a START_PENDING trace
 * becomes STARTED. On disconnect, the session is removed from that map. Connections from IPs with
 * no trace are accepted but not tracked.
 */
package com.valretor.powerdebug;

import java.io.IOException;

import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletContext;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpEvents implements Ftplet {
	private final Logger log = LoggerFactory.getLogger(FtpEvents.class);

	@Override
	public void destroy() {
	}

	@Override
	public void init(FtpletContext arg0) throws FtpException {
		log.debug("FtpEventHandler initialized....");
	}

	@Override
	public FtpletResult afterCommand(FtpSession session, FtpRequest request, FtpReply reply) throws FtpException, IOException
	{
		log.debug("New Upload: " + request.getRequestLine());
		return null;
	}

	@Override
	public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException
	{
		return null;
	}

	@Override
	public FtpletResult onConnect(FtpSession session) throws FtpException, IOException
	{
		
		// The lookup compares this host-address string with the IP the controller recorded from
		// the HTTP request, so both must use the same textual form.
		String ip = session.getClientAddress().getAddress().getHostAddress();	
		log.info("New Session" + session.getSessionId() + " from: " + ip);
		
		//Session ordnen
		PowerDebug pd = Application.getPDObjByIp(ip);
		if(pd == null)
			return null;
		pd.ftpSessions.put(session.getSessionId().toString(), session);
		// Only START_PENDING advances. A connection made before the "start" command leaves the
		// status as it is.
		if(pd.getStatus() == PowerDebug.DEBUG_STATUS.START_PENDING)
			pd.setStatus(PowerDebug.DEBUG_STATUS.STARTED);
		
		return null;
	}

	@Override
	public FtpletResult onDisconnect(FtpSession session) throws FtpException, IOException
	{
		String ip = session.getClientAddress().getAddress().getHostAddress();	
		log.info("Session" + session.getSessionId() + " removed.");

		PowerDebug pd = Application.getPDObjByIp(ip);
		if(pd == null)
			return null;
		// Removes under the same session-id string key used in onConnect.
		pd.ftpSessions.remove(session.getSessionId().toString());
		
		log.info("Session Size: " + pd.ftpSessions.size());
		return null;
	}

}
