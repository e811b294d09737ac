/*
 * Reads the template file named by the first argument, replaces every "${version}" token with the
 * second argument, and writes the resulting lines to that path with "_template" removed.
 */
package com.valretor.maventools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class VersionWriter
{
	
    public static void main( String[] args ) throws IOException
    {
    	File f = new File(args[0]);
    	String version = args[1];
    	
    	List<String> lines = new ArrayList<String>();
    	BufferedReader in = new BufferedReader(new FileReader(f));
		for(String line = in.readLine(); line != null; line = in.readLine()) {
			line = line.replace("${version}", version);
			lines.add(line);
		}
    	in.close();
    	
    	// The output path drops every "_template" from the input path, so "pom_template.xml"
    	// becomes "pom.xml". All lines are read and the reader closed before this file is opened.
    	File new_file = new File(f.toString().replace("_template", ""));
    	
    	PrintWriter out = new PrintWriter(new_file);
    	for(String l : lines) {
    		out.println(l);
    	}
    	out.close();
    	
    }
}
