/*
 * Checks that setting a header on a JAD file that was never parsed appends the new attribute line
 * to the file on disk.
 */
package jcheck;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JadDataTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void setHeaderBeforeParseAppendsNewAttribute() throws IOException {
		File f = tmp.newFile("a.jad");
		Files.write(f.toPath(), "MIDlet-Name: A\n".getBytes("UTF-8"));
		JadData jd = new JadData();
		jd.setData(f);
		// No parse call comes before this, yet the file itself is rewritten.
		jd.setHeader("TGT_DNAME", "x");
		assertEquals("MIDlet-Name: A\nTGT_DNAME: x\n", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
	}
}
