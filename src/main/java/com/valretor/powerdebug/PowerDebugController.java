/*
 * A single HTTP endpoint drives trace objects by cmd and serial: createtrace registers a new
 * PowerDebug, start and stop change its state, and status reports it. Requests whose User-Agent
 * does not start, case-insensitively, with "berofix voip gateway" get a null body. Other replies
 * are PDResponse objects, except a successful createtrace, which returns the new PowerDebug
 * itself.
 */
package com.valretor.powerdebug;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PowerDebugController {

	private final Logger log = LoggerFactory.getLogger(this.getClass());
	
    @RequestMapping("/powerdebug")
    public Object powerdebug(HttpServletRequest request, @RequestParam(value="cmd") String cmd, @RequestParam(value="serial") String serial) {
    	log.info("New Request Command: " + cmd + " from " + request.getRemoteAddr() + " UA: " + request.getHeader("User-Agent"));

    	// Checking the header for null first keeps toLowerCase from throwing when the header is
    	// absent.
    	if(request.getHeader("User-Agent") == null || !request.getHeader("User-Agent").toLowerCase().startsWith("berofix voip gateway"))
    		return null;
    
   		// @RequestParam is required by default, so a missing serial is rejected by Spring before
   		// this method runs; this check catches only an empty value.
   		if(serial.equals(""))
   			return new PDResponse("'serial' is a required parameter.", PDResponse.ANSWER.ERROR);
   		// cmd is lowercased, so "Start" and "START" both match "start".
   		switch(cmd.toLowerCase()) {
     
	    	case "createtrace":
	    		if( Application.deviceList.containsKey(serial)) {
	    			return new PDResponse("This device has already a TraceObject.", PDResponse.ANSWER.ERROR);
	    		} else if (!isInsideTraceDir(serial)) {
	    			return new PDResponse("'serial' is not a valid serial.", PDResponse.ANSWER.ERROR);
	    		} else {
	    			// The PowerDebug constructor creates the trace directory and the FTP account
	    			// before the object is stored.
	    			Application.deviceList.put(serial, new PowerDebug(request.getRemoteAddr(), serial));
	    			return Application.deviceList.get(serial);
	    		}
	    		
	    	case "start":
	    		if (Application.deviceList.containsKey(serial)) {
	    			PowerDebug pd = Application.deviceList.get(serial);
	    			// Any status other than STARTED, including START_PENDING and STOPPED, goes
	    			// through start() again and returns to START_PENDING.
	    			if(pd.getStatus() != PowerDebug.DEBUG_STATUS.STARTED){
	    				pd.start();
	    				return new PDResponse( "Trace for '" + serial + "' has been started sucessfully.", PDResponse.ANSWER.SUCCESS);
	    			} else {
	    				return new PDResponse( "Trace for '" + serial + "' has already started.", PDResponse.ANSWER.ERROR);
	    			}
	    		} else {
	    			return new PDResponse( "This device has no TraceObject.", PDResponse.ANSWER.ERROR);
	    		}
	    	
	    	case "stop":
	    		if(Application.deviceList.containsKey(serial)) {
	    			PowerDebug pd = Application.deviceList.get(serial);
	    			// An already STOPPED or STOP_PENDING trace is not stopped again, yet success
	    			// is still reported. PowerDebug.stop also removes the entry, so the second
	    			// remove finds nothing and does nothing.
	    			if(pd.getStatus() != PowerDebug.DEBUG_STATUS.STOPPED && pd.getStatus() != PowerDebug.DEBUG_STATUS.STOP_PENDING){
	    				pd.stop();
	    				Application.deviceList.remove(serial);
	    			}
	    			return new PDResponse("Trace for '" + serial + "' was successfully stopped.", PDResponse.ANSWER.SUCCESS);
	    		}else {
	    			return new PDResponse("This device has no TraceObject.", PDResponse.ANSWER.ERROR);
	    		}
	    		
	    	case "status":
	    		if(Application.deviceList.containsKey(serial)) {
	    			// The message is the enum name, for example "START_PENDING".
	    			return new PDResponse(Application.deviceList.get(serial).getStatus().toString(), PDResponse.ANSWER.SUCCESS);
				} else {
					return new PDResponse("This device has no TraceObject.", PDResponse.ANSWER.ERROR);
				}
	    		
	    	default:
	    		log.warn( "Command '" + cmd + "' not known." );
	    		return new PDResponse("'" + cmd + "' is not a valid command.", PDResponse.ANSWER.ERROR);
    	} 

    }

    /**
     * Canonical forms resolve ".." and symbolic links. Path.startsWith compares whole name
     * elements, so "/srv/traces2" is not inside "/srv/traces". With base "/srv/traces", serial
     * "../etc" resolves to "/srv/etc" and gives false, and serial "." equals base and gives false.
     * Any IOException also gives false.
     */
    private static boolean isInsideTraceDir(String serial) {
    	try {
    		File base = new File(Application.trace_path).getCanonicalFile();
    		File dir = new File(base, serial).getCanonicalFile();
    		return !dir.equals(base) && dir.toPath().startsWith(base.toPath());
    	} catch (IOException e) {
    		return false;
    	}
    }
}
