import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each program as a user does: java in a subprocess, Qiniu and Main through the storage stand-in in stubs/.
 */
public class ProgramsTest {
	static final String JAVA = System.getProperty("java.home") + "/bin/java";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	List<Process> started = new ArrayList<Process>();
	int port;
	File data;

	@Before
	public void pickPort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		data = tmp.newFolder("data");
	}

	@After
	public void stop() throws InterruptedException {
		for (Process p : started) {
			// Waiting for each process to end keeps the processes from outliving the test that
			// started them.
			p.destroyForcibly().waitFor();
		}
	}

	@Test
	public void moveFileMovesSubfolderFilesUp() throws Exception {
		File work = tmp.newFolder("work");
		// Off Windows the backslashes are plain characters, so this names a single folder under
		// work, and MoveFile runs with work as its directory.
		File dirs = new File(work, "E:\\BaiduNetdiskDownload\\conghua\\缩略图");
		write(new File(dirs, "a/1.jpg"), "one");
		write(new File(dirs, "a/2.jpg"), "two");
		write(new File(dirs, "b/3.jpg"), "three");
		run(0, java("MoveFile").directory(work));
		assertEquals("one", read(new File(dirs, "1.jpg")));
		assertEquals("two", read(new File(dirs, "2.jpg")));
		assertEquals("three", read(new File(dirs, "3.jpg")));
		// The subfolders are kept, but they must end up empty.
		assertEquals(0, new File(dirs, "a").list().length + new File(dirs, "b").list().length);
	}

	@Test
	public void qiniuUploadsTreeUnderBucketPath() throws Exception {
		standIn();
		String out = run(0, uploadWeb());
		assertTrue(out, out.contains("成功文件数量:3"));
		assertUploaded();
	}

	@Test
	public void qiniuStopsWhenFolderIsMissing() throws Exception {
		String out = run(1, java("Qiniu", "-DdirPath=" + new File(tmp.getRoot(), "missing")));
		assertTrue(out, out.contains("路径不存在"));
	}

	@Test
	public void qiniuRetriesFailuresUntilServiceIsUp() throws Exception {
		standIn().destroyForcibly().waitFor(); // leaves its key store, the programs' trust store
		ProcessBuilder pb = uploadWeb();
		// late.txt fails on every round until its target is written; a small stack shows rounds that pile up on it.
		File late = new File(tmp.getRoot(), "late");
		Files.createSymbolicLink(new File(tmp.getRoot(), "web/site/late.txt").toPath(), late.toPath());
		// Index 1 puts the option right after the java path, ahead of the main class, as JVM
		// options must be.
		pb.command().add(1, "-Xss160k");
		Process upload = start(pb);
		Thread.sleep(3000);
		assertTrue("Qiniu gave up before the service was up", upload.isAlive());
		standIn();
		Thread.sleep(1000);
		write(late, "late");
		assertTrue(upload.waitFor(2, TimeUnit.MINUTES));
		assertEquals(0, upload.exitValue());
		assertUploaded();
		assertEquals("late", read(new File(data, "bk/up/site/late.txt")));
	}

	@Test
	public void mainPrintsOneUpdatePerTreeFromTheListing() throws Exception {
		// other/d.jpg lies outside slt2, so only three keys count toward the sum.
		for (String key : new String[] {"slt2/b.jpg", "slt2/a.jpg", "slt2/c.jpg", "other/d.jpg"}) {
			write(new File(data, "sysuimars/" + key), key);
		}
		standIn();
		String[] lines = run(0, java("Main")).split("\n");
		assertEquals("sum is 3", lines[0]);
		String[] images = {"a.jpg", "b.jpg", "c.jpg"};
		for (int i = 4384; i <= 8381; i++) {
			assertEquals("update lz_tree set img = 'slt2/" + images[i % 3] + "' where id=" + i + ";", lines[i - 4383]);
		}
		assertEquals(3999, lines.length);
	}

	ProcessBuilder uploadWeb() throws IOException {
		File web = new File(tmp.getRoot(), "web");
		write(new File(web, "site/x.txt"), "x");
		write(new File(web, "site/a/y.txt"), "yy");
		write(new File(web, "site/a/b/z.txt"), "zzz");
		return java("Qiniu", "-DwebRoot=" + web, "-DdirPath=" + web + "/site", "-Dbucket=bk", "-DbucketPath=up");
	}

	void assertUploaded() throws IOException {
		File up = new File(data, "bk/up");
		assertEquals("x", read(new File(up, "site/x.txt")));
		assertEquals("yy", read(new File(up, "site/a/y.txt")));
		assertEquals("zzz", read(new File(up, "site/a/b/z.txt")));
	}

	/** The stand-in on this test's port, once it takes connections. */
	Process standIn() throws Exception {
		ProcessBuilder pb = new ProcessBuilder(JAVA, new File("stubs/StorageStub.java").getAbsolutePath(), "" + port, data.getPath());
		Process p = start(pb.redirectErrorStream(true));
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return p;
			} catch (IOException notYet) {
				assertTrue("stand-in ended", p.isAlive());
			}
		}
		throw new AssertionError("stand-in did not start");
	}

	/** java with this build's class path and the settings that lead the SDK to the stand-in. */
	ProcessBuilder java(String main, String... properties) {
		List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA,
				"-cp", System.getProperty("java.class.path"), "-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=" + port,
				"-Djavax.net.ssl.trustStore=" + new File(data, "stub.p12"), "-Djavax.net.ssl.trustStorePassword=changeit"));
		cmd.addAll(Arrays.asList(properties));
		cmd.add(main);
		return new ProcessBuilder(cmd).redirectErrorStream(true);
	}

	/** Output goes to a file: a run that retries prints too much for a pipe nobody reads. */
	Process start(ProcessBuilder pb) throws IOException {
		Process p = pb.redirectOutput(tmp.newFile()).start();
		started.add(p);
		return p;
	}

	String run(int exit, ProcessBuilder pb) throws Exception {
		Process p = start(pb);
		assertTrue(p.waitFor(2, TimeUnit.MINUTES));
		// The output file is the temporary file that start() set on the builder.
		String out = read(pb.redirectOutput().file());
		assertEquals(out, exit, p.exitValue());
		return out;
	}

	static void write(File f, String text) throws IOException {
		// Creates any missing parent folders; an existing file is overwritten.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(UTF_8));
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), UTF_8);
	}
}
