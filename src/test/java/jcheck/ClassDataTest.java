/*
 * Tests ClassData against compiled sample classes loaded from the classpath. It covers call-site
 * counting through switch, wide and long/double code, name splitting for the default package and a
 * root class, and rejection of bytes that are not a class file. load passes the resource stream to
 * setData, and counts turns methods into a signature-to-count table.
 */
package jcheck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

public class ClassDataTest {

	private ClassData load(String res) throws IOException {
		ClassData cd = new ClassData();
		cd.setData(ClassLoader.getSystemResourceAsStream(res));
		return cd;
	}

	private Hashtable counts(ClassMethod[] methods) {
		Hashtable h = new Hashtable();
		for (int i = 0; i < methods.length; i++) {
			h.put(methods[i].getAllSignature(), new Integer(methods[i].getCount()));
		}
		return h;
	}

	@Test
	public void callSitesPastSwitchesWideAndTwoSlotConstants() throws IOException {
		ClassData cd = load("jcheck/sample/ClassicGame.class");
		cd.parseDetail();
		Hashtable invoked = counts(cd.getInvokeMethods());
		// The three Api.open call sites in ClassicGame merge into one entry; score += key is a
		// field access and adds no call.
		assertEquals(new Integer(3), invoked.get("jcheck.sample.Api.open(Ljava/lang/String;)I"));
		assertEquals(new Integer(1), invoked.get("jcheck.sample.Listener.fire(I)V"));
		assertEquals(new Integer(1), invoked.get("jcheck.sample.Base.<init>()V"));
		assertEquals(3, invoked.size());

		assertEquals("jcheck.sample.ClassicGame", cd.getClassFullName());
		assertEquals("jcheck.sample.Base", cd.getSuperClassName());
		assertArrayEquals(new String[]{"jcheck.sample.Listener"}, cd.getInterFaceNames());
		assertTrue(counts(cd.getDeclaredMethodNames()).containsKey("jcheck.sample.ClassicGame.play(Ljcheck/sample/Listener;I)V"));
		Hashtable pool = counts(cd.getMethodNamesFromConstantPool());
		// Pool entries are fresh objects, so this count is 0 even though the method is called
		// three times.
		assertEquals(new Integer(0), pool.get("jcheck.sample.Api.open(Ljava/lang/String;)I"));
		assertEquals(3, pool.size());
	}

	@Test
	public void defaultPackageAndRootClass() throws IOException {
		ClassData plain = load("Plain.class");
		plain.parseBasic();
		assertEquals("", plain.getPackageName());
		assertEquals("Plain", plain.getClassFullName());
		assertEquals("Plain.<init>()V", plain.getDeclaredMethodNames()[0].getAllSignature());
		assertEquals(0, plain.getInterFaceNames().length);

		ClassData object = load("java/lang/Object.class");
		object.parseBasic();
		// Object names no superclass, so its super index is 0.
		assertEquals("", object.getSuperClassName());
	}

	@Test
	public void bytesThatAreNotAClassFile() throws IOException {
		byte[] good = load("Plain.class").getBytes();
		// One input fails the magic-number check; the other is cut off mid-file, so parsing ends
		// in an exception that must reach the caller as IOException.
		byte[][] bad = {"not a class".getBytes(), Arrays.copyOf(good, good.length / 2)};
		for (int i = 0; i < bad.length; i++) {
			ClassData cd = new ClassData();
			cd.setData(bad[i]);
			try {
				cd.parseDetail();
				fail("IOException expected");
			} catch (IOException expected) {
			}
		}
	}
}
