/*
 * Vaadin page built once in init, so it shows the state at the moment the page is opened. One
 * table lists the running traces from Application.deviceList, each with a Terminate button. The
 * other lists the ".tar.gz" archives found one folder below ./traces, each with a download button.
 * Each Terminate button carries its serial as the component id, and the shared click listener uses
 * that id to find and stop the trace.
 */
package com.valretor.powerdebug;

import com.vaadin.annotations.Theme;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.FileResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.server.ThemeResource;
import com.vaadin.server.VaadinRequest;
import com.vaadin.spring.annotation.SpringUI;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SpringUI
@Theme("valretor")
public class VaadinUI extends UI {
	private final Logger log = LoggerFactory.getLogger(this.getClass());
	private final Table tblDevices = new Table("Running traces");
	private final Table tblTraceFiles = new Table("Trace files");
	private final Image logo = new Image(null, new ThemeResource("images/valretor_logo.png"));
	/**
	 * getImplementationVersion reads the jar manifest and returns null when no version is recorded
	 * there, for example when the app runs from unpacked classes.
	 */
	private final Label lbl = new Label("Welcome to PowerDebug Server (Vers. " + Application.class.getPackage().getImplementationVersion() + "), running on " + Application.os_name + " (" + Application.os_bits +" bit)");

	@Override
	protected void init(VaadinRequest request) {
		HorizontalLayout tableLayout = new HorizontalLayout(tblDevices, tblTraceFiles);
        VerticalLayout mainLayout = new VerticalLayout(logo, lbl, tableLayout);
        setContent(mainLayout);

        tableLayout.setMargin(true);
        tableLayout.setSpacing(true);
        mainLayout.setMargin(true);
        mainLayout.setSpacing(true);    
        
        tblDevices.setHeight(300, Sizeable.Unit.PIXELS);
        tblTraceFiles.setHeight(300, Sizeable.Unit.PIXELS);
        
        // These columns set the order of the Object[] values passed to addItem below.
        tblDevices.addContainerProperty("IP", String.class, null);
        tblDevices.addContainerProperty("Serial", String.class, null);
        tblDevices.addContainerProperty("Action", Button.class, null);
       
        tblTraceFiles.addContainerProperty("File name", String.class, null);
        tblTraceFiles.addContainerProperty("Action", Button.class, null);


	    for(Map.Entry<String, PowerDebug> e : Application.deviceList.entrySet()){
	    	PowerDebug pd = e.getValue();
	    	Button btn = new Button("Terminate", FontAwesome.BOMB);
	    	btn.addClickListener(terminateTrace());
	    	btn.setId(pd.getSerial());
	    	// The serial is the item id, so each device gets one row, and the button id matches
	    	// it.
	    	tblDevices.addItem(new Object[] {pd.getIp(), pd.getSerial(), btn}, pd.getSerial());
	    }
	    
	    // Scans the relative ./traces folder two levels deep: each device folder, then the files
	    // directly inside it, which is where createTarGz writes archives.
	    File folder = new File("./traces");
	    if(folder.exists()) {
	    	File[] device_dirs = folder.listFiles();
			for(int i = 0; i < device_dirs.length; i++) {
		    	//Liste alle Files in dem Verzeichnis
		    	if(device_dirs[i].isDirectory() ) {
		    		File[] listOfFiles = device_dirs[i].listFiles();
					for (int j = 0; j < listOfFiles.length; j++) {
						// The suffix test is on the file name alone. Trace subdirectories are
						// never scanned, since only files directly inside each device folder are
						// listed here.
						if (listOfFiles[j].getName().endsWith("tar.gz")) {
							Button btn = new Button("Download", FontAwesome.DOWNLOAD);
							btn.addStyleName("icon-only");
							btn.addStyleName("borderless");
							Resource res = new FileResource(new File(device_dirs[i].getPath() +"/" + listOfFiles[j].getName() ));
							// The FileDownloader extension makes a click on the button start a
							// browser download of that file.
							FileDownloader fd = new FileDownloader(res);
							fd.extend(btn);				 
				   	    	btn.setId(listOfFiles[j].getName());
				   	    	tblTraceFiles.addItem(new Object[] {listOfFiles[j].getName(), btn}, listOfFiles[j].getName());
						}
					}
				}
		    }
	    }


	}
	
	/**
	 * One listener for all Terminate buttons. If the trace is gone from the map, for example after
	 * a REST "stop", the click does nothing. The table row is not removed either way.
	 */
	private Button.ClickListener terminateTrace(){
		return new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event){
				String serial = event.getButton().getId();
				PowerDebug pd = Application.deviceList.get(serial);
				if(pd != null)
					pd.stop();
			}
		};
	}
}
