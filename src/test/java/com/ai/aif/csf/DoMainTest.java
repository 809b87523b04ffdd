/*
 * Runs the converter's entry point on a copy of the csf.xml test resource in a temporary folder,
 * then checks the csf-3.2.xml written beside it for the server list item and for colon-named
 * NameServer and Registry tags with no "--" left anywhere.
 */
package com.ai.aif.csf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DoMainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void convertsCsfXmlInWorkingDirectory() throws Exception {
		File dir = tmp.getRoot();
		Files.copy(Paths.get(getClass().getResource("/csf.xml").toURI()), new File(dir, "csf.xml").toPath());
		String userDir = System.getProperty("user.dir");
		// The test expects main to look for csf.xml in the user.dir folder, so it points that at
		// the temporary folder. The finally block restores it even if main throws, so later tests
		// in the same JVM see the real directory.
		System.setProperty("user.dir", dir.getPath());
		try {
			DoMain.main(new String[0]);
		} finally {
			System.setProperty("user.dir", userDir);
		}
		String out = new String(Files.readAllBytes(new File(dir, "csf-3.2.xml").toPath()), "utf-8");
		assertTrue(out.contains("<Item name=\"server.list\" value=\"127.0.0.1:2181\" />"));
		assertTrue(out.contains("<NameServer:zk>"));
		assertTrue(out.contains("<Registry:zk>"));
		assertFalse(out.contains("--"));
	}
}
