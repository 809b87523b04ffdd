/*
 * Reads csf.xml from the working directory, writes csf-3.2.xml beside it through JDomBuildXML,
 * then hands that output path to ReplaceFile.
 */
package com.ai.aif.csf;

import com.ai.aif.csf.build.JDomBuildXML;
import com.ai.aif.csf.utils.ReplaceFile;

public class DoMain {

	public static void main(String[] args) throws Exception {
		
		// Both paths resolve against the directory the JVM was started from, so the tool must run
		// where csf.xml sits.
		String parsePath = System.getProperty("user.dir") + "/" + "csf.xml";
		String buildPath = System.getProperty("user.dir") + "/" + "csf-3.2.xml";
		
		JDomBuildXML build = new JDomBuildXML();
		build.BuildXml(parsePath, buildPath);
		
		ReplaceFile replace = new ReplaceFile();
		replace.replaceXmlContent(buildPath);

	}

}
