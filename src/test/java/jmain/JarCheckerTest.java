/*
 * Drives JarChecker end to end on temporary files. setUp builds an application JAR and a library
 * JAR from compiled test classes, plus JAD, signature and combination files, and each test runs
 * the checker with extra options. run calls JarChecker.start in-process, capturing the report into
 * out and standard error into log. main launches a separate JVM so the real entry point's exit
 * codes and output files can be checked. Several tests reread app.jad because the checker rewrites
 * it.
 */
package jmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarCheckerTest {
	/**
	 * Expected report line for Api.open, matching its three call sites in ClassicGame.
	 */
	private static final String OPEN = "jcheck.sample.Api.open(Ljava/lang/String;)I (3)";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;
	private File jar;
	private File lib;
	private File jad;
	private File sig;
	private File com;
	/** 結果出力 */
	private String out;
	/** ログ(標準エラー) */
	private String log;

	@Before
	public void setUp() throws IOException {
		dir = tmp.getRoot();
		jar = jar("app.jar", "jcheck/sample/ClassicGame", "Plain");
		lib = jar("lib.jar", "jcheck/sample/Api", "jcheck/sample/Base", "jcheck/sample/Listener");
		// MIDlet-Jar-Size is computed from the built jar, so the jar must be created before this
		// file.
		jad = write("app.jad", "MIDlet-Name: Sample\nMIDlet-Vendor: Test\nMIDlet-Jar-URL: app.jar\n"
				+ "MIDlet-Jar-Size: " + jar.length() + "\n");
		// Numbered items, each followed by an @ explanation line; they cover a method signature, a
		// class name and a JAD attribute.
		sig = write("sig.txt", "1: jcheck/sample/Api.open(Ljava/lang/String;)I\n@ opens\n"
				+ "2: jcheck.sample.Base\n@ a Base\n3: MIDlet-Vendor=Test\n@ vendor\n");
		// Refers to sig.txt entries 1-2 with its own explanation.
		com = write("com.txt", "1: 1-2\n@ opens from a Base\n");
	}

	/** entry=class の形で、別のクラスのバイト列をその名前で入れる */
	private File jar(String name, String... classes) throws IOException {
		File f = new File(dir, name);
		JarOutputStream jos = new JarOutputStream(new FileOutputStream(f));
		for (int i = 0; i < classes.length; i++) {
			// Without '=', s[0] and s[last] are the same name; "jcheck/sample/ClassicGame=Plain"
			// stores Plain's bytes under ClassicGame's entry name.
			String[] s = classes[i].split("=");
			jos.putNextEntry(new JarEntry(s[0] + ".class"));
			jos.write(Files.readAllBytes(new File("target/test-classes/" + s[s.length - 1] + ".class").toPath()));
		}
		jos.close();
		return f;
	}

	private File write(String name, String text) throws IOException {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	private String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()));
	}

	private String[] args(String... extra) {
		ArrayList a = new ArrayList(Arrays.asList(new String[]{"-jadfile", jad.getPath(), "-sigfile", sig.getPath(),
				"-comfile", com.getPath(), "-libfile", lib.getPath()}));
		a.addAll(Arrays.asList(extra));
		return (String[])a.toArray(new String[0]);
	}

	/** JarChecker.start で検査し、結果とログを out, log に残す */
	private int run(String... extra) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ByteArrayOutputStream e = new ByteArrayOutputStream();
		PrintStream err = System.err;
		// System.err is restored in finally, so a start that throws cannot leave later tests
		// writing into this buffer.
		System.setErr(new PrintStream(e, true));
		try {
			return JarChecker.start(args(extra), o);
		} finally {
			System.setErr(err);
			out = o.toString();
			log = e.toString();
		}
	}

	/** main を別プロセスで実行し、標準出力と標準エラーを out に残す */
	private int main(String... args) throws Exception {
		ArrayList cmd = new ArrayList(Arrays.asList(new String[]{
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dfile.encoding=UTF-8", "-cp", "target/classes", "jmain.JarChecker"}));
		cmd.addAll(Arrays.asList(args));
		// Standard error is merged into standard output and read to the end before waitFor, so the
		// child cannot block on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		InputStream is = p.getInputStream();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int c; (c = is.read()) != -1;) {
			o.write(c);
		}
		out = o.toString("UTF-8");
		return p.waitFor();
	}

	@Test
	public void checksJadAndJar() {
		assertEquals(0x80, run("-generation", "H"));
		assertTrue(out, out.contains("パッケージjcheck.sampleのクラス(又は関連部分)ClassicGame"));
		assertTrue(out, out.contains(OPEN));
		assertTrue(out, out.contains("jcheck.sample.Base\n@ a Base"));
		assertTrue(out, out.contains("MIDlet-Vendor=Test\n@ vendor"));
		assertTrue(out, out.contains("の検査結果　☆☆☆☆☆\n@ opens from a Base"));
	}

	@Test
	public void noGenerationKeepsArgumentLimits() {
		assertEquals(2048, run("-jarsize", "100"));
		assertTrue(out, out.contains("Jarファイルサイズが 0Kbyte を超えています。"));
	}

	@Test
	public void javapParserRunsOnPackagedClasses() throws IOException {
		String javap = new File("stubs/javap").getAbsolutePath();
		// Runs the javap path through a stub script, with the library jar as boot classes and a
		// temporary work folder, and expects the same call count.
		assertEquals(0, run("-javap", javap, "-bootcls", lib.getPath(), "-tmpdir", tmp.newFolder("work").getPath()));
		assertTrue(out + log, out.contains(OPEN));
	}

	@Test
	public void htmlWithoutSignatureReport() {
		run("-html", "-msglv", "1");
		assertTrue(out, out.contains("<table") && out.contains("@&nbsp;opens&nbsp;from&nbsp;a&nbsp;Base"));
		assertFalse(out, out.contains("シグネチャ検査結果"));
	}

	@Test
	public void mainWritesReportFiles() throws Exception {
		File s = new File(dir, "sig.out");
		File c = new File(dir, "com.out");
		// With -sigout and -comout the reports go to those files, and the console output lacks
		// result headings.
		assertEquals(0x80, main(args("-sigout", s.getPath(), "-comout", c.getPath())));
		assertFalse(out, out.contains("検査結果"));
		assertTrue(read(s).contains(OPEN));
		assertTrue(read(c).contains("@ opens from a Base"));
	}

	@Test
	public void rewritesJadHeaders() throws IOException {
		// The extra MIDlet-Code-Note line checks that removing MIDlet-Code leaves attributes that
		// only start with that name.
		write("app.jad", read(jad) + "MIDlet-Code-Note: keep\n");
		run("-domain", "example.com");
		assertTrue(read(jad).endsWith("MIDlet-Code: Y\nTGT_DNAME: example.com\n"));
		// A run with -code and no -domain removes both headers written by the previous run.
		run("-code");
		assertFalse(read(jad).contains("MIDlet-Code:"));
		assertFalse(read(jad).contains("TGT_DNAME"));
		assertTrue(read(jad).contains("MIDlet-Code-Note: keep"));
	}

	@Test
	public void jadOnlyCheckNeedsNoSignatureFile() throws Exception {
		// getDeclaredConstructor with setAccessible reaches the int constructor, so check can run
		// without -sigfile.
		Constructor c = JarChecker.class.getDeclaredConstructor(new Class[]{int.class});
		c.setAccessible(true);
		JarChecker jc = (JarChecker)c.newInstance(new Object[]{new Integer(0)});
		assertEquals(0, jc.check(1, new String[]{"-jadfile", jad.getPath(), "-comfile", com.getPath(),
				"-libfile", lib.getPath()}, new StringBuffer()));
	}

	@Test
	public void explanationBeforeAnyCombination() throws IOException {
		write("com.txt", "@ no item yet\n1: 1-2\n");
		assertEquals(-1, run());
		assertTrue(log, log.contains("問題発生B:組み合わせファイルの説明文の前に宣言文がありません。 line 1"));
	}

	@Test
	public void securityStage() throws IOException {
		File matched = write("seqcom.txt", "1: 1\n@ security hit\n");
		run("-seqsigfile", sig.getPath(), "-seqcomfile", matched.getPath());
		assertTrue(out, out.contains("セキュリティチェック") && out.contains("@ security hit"));
		assertTrue(read(jad).contains("MIDlet-Application-Security: Y"));
		// Combination 99 matches nothing, so the header switches to N.
		File none = write("seqnone.txt", "1: 99\n@ never\n");
		run("-seqsigfile", sig.getPath(), "-seqcomfile", none.getPath());
		assertTrue(read(jad).contains("MIDlet-Application-Security: N"));

		// Each security file given without its partner is rejected with -1.
		assertEquals(-1, run("-seqsigfile", sig.getPath()));
		assertTrue(log, log.contains("シグネチャファイル(セキュリティ用)が指定されていますが"));
		assertEquals(-1, run("-seqcomfile", matched.getPath()));
		assertTrue(log, log.contains("組み合わせファイル(セキュリティ用)が指定されていますが"));
	}

	@Test
	public void libraryCheck() throws IOException {
		String list = write("list.txt", "jcheck.sample.ClassicGame\n").getPath();
		assertEquals(0, run("-seqlistfile", list, "-seqjarfile", jar.getPath()));
		assertFalse(out, out.contains("ClassicGame"));
		// Plain's bytes under ClassicGame's name make the check report a different file and return
		// 2.
		File other = jar("other.jar", "jcheck/sample/ClassicGame=Plain");
		assertEquals(2, run("-seqlistfile", list, "-seqjarfile", other.getPath()));
		assertTrue(out, out.contains("クラス jcheck.sample.ClassicGame がオリジナルとは異なるファイルです。"));
	}

	@Test
	public void jadErrorsStopBeforeJar() throws IOException {
		// 3100 filler characters push the JAD past its size limit, and the checker then stops
		// before reporting any JAR content.
		char[] filler = new char[3100];
		Arrays.fill(filler, 'x');
		write("app.jad", read(jad) + "MIDlet-Description: " + new String(filler) + "\n");
		assertEquals(1024, run("-generation", "F"));
		assertTrue(out, out.contains("Jadファイルサイズが 3Kbyte を超えています。"));
		assertFalse(out, out.contains("Api.open"));

		// The '$' in the URL triggers the invalid-character error.
		write("app.jad", "MIDlet-Jar-URL: app$.jar\nMIDlet-Jar-Size: 100\n");
		assertEquals(10, run("-jarfile", jar.getPath()));
		assertTrue(out, out.contains("JARのURLに不正な文字があります。"));
	}

	@Test
	public void argumentErrors() throws Exception {
		// These go through main so that the process exit codes are checked.
		assertEquals(255, main(args("-foo")));
		assertTrue(out, out.contains("-foo は不正なパラメータです。"));
		assertEquals(255, main("-jadfile", jad.getPath(), "-sigfile"));
		assertTrue(out, out.contains("-sigfileオプションに値が設定されていません。"));
		// Deleting the JAD, and then pointing it at a missing JAR, checks the two file-not-found
		// codes.
		jad.delete();
		assertEquals(98, main(args()));
		assertTrue(out, out.contains("指定されたJADファイルが見つかりません。"));
		write("app.jad", "MIDlet-Jar-URL: missing.jar\n");
		assertEquals(99, main(args()));
		assertTrue(out, out.contains("JADファイルで宣言されているJARファイルが見つかりません。"));
	}

	@Test
	public void logFileOnlyForItsOwnRun() throws IOException {
		File f = new File(dir, "check.log");
		run("-loglv", "1", "-logfile", f.getPath());
		long size = f.length();
		assertTrue(read(f).contains("検査システム終了"));
		// A run without -logfile must leave the earlier log file unchanged.
		run();
		assertEquals(size, f.length());

		// デバッグでは例外ごとにスタックトレースを残す
		write("sig.txt", read(sig) + "a: x\nc: y\n");
		// The malformed keys appended to sig.txt make parsing fail, and the log holds the
		// exception text naming c.
		run("-loglv", "3", "-logfile", f.getPath());
		assertTrue(read(f).contains("For input string: \"c\""));
	}
}
