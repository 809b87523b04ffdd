/*
 * Checks that replaceXmlContent rewrites the file in place, turning "--" into ":" in six tag
 * names. Other tags, attributes containing "--" and UTF-8 text stay untouched.
 */
package com.ai.aif.csf.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReplaceFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void replacesSixNames() throws Exception {
		String nl = System.getProperty("line.separator");
		File file = tmp.newFile("csf-3.2.xml");
		Files.write(file.toPath(), ("<NameServer--zk><Protocol--restful/>\n<Custom--local/><Custom--remote/>\n"
				+ "<Discover--appframe/><Registry--zk/>\n<Other--zk a=\"b--c\">订单</Other--zk>").getBytes("utf-8"));
		new ReplaceFile().replaceXmlContent(file.getPath());
		// Each input line comes back ending in the platform line separator, including the last
		// one, which had no newline in the input.
		assertEquals("<NameServer:zk><Protocol:restful/>" + nl + "<Custom:local/><Custom:remote/>" + nl
				+ "<Discover:appframe/><Registry:zk/>" + nl + "<Other--zk a=\"b--c\">订单</Other--zk>" + nl,
				new String(Files.readAllBytes(file.toPath()), "utf-8"));
	}
}
