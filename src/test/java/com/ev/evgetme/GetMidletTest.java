/*
 * Serves test pages, redirects and a 5000-byte file from a local HttpServer started once, then
 * launches the MIDlet headless in MicroEmulator before each test, with user.home pointed at a
 * temporary folder so record stores and the emulated drives live there. Tests drive the phone's
 * screens as a user would: shown polls until a screen with a given title appears, and press finds
 * a command by label and runs the screen's listener on the display's event thread. The server
 * records the last Range header in range so resume tests can check the offset asked for.
 * fileOperations runs one set of checks over both file system classes.
 */
package com.ev.evgetme;

import static org.junit.Assert.*;

import com.ev.evgetme.fs.JSR75FileSys;
import com.ev.evgetme.fs.SiemensFileSys;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives the MIDlet in MicroEmulator, headless, against pages served from 127.0.0.1. */
public class GetMidletTest
{
	/**
	 * Temporary folder used as user.home; saved maps the emulated drive c to
	 * .microemulator/filesystem/c below it.
	 */
	static File home;
	/**
	 * Scheme, host and port of the local server, prefixed to every test URL.
	 */
	static String base;
	/**
	 * Body of data.bin; saved files are compared with it byte for byte.
	 */
	static byte[] data = new byte[5000];
	/**
	 * Range header of the latest GET, or null when it had none; set on the server's thread.
	 */
	static String range;
	getMidlet midlet;

	/**
	 * Runs once per class; the server keeps running for all tests.
	 */
	@BeforeClass
	public static void serve() throws Exception
	{
		home = Files.createTempDirectory("phone").toFile();
		// Set before any emulator launch so everything it stores goes under home.
		System.setProperty("user.home", home.getPath());
		// The MIDlet asks Connection: close on each request; the JDK under the phone keeps none alive.
		System.setProperty("http.keepAlive", "false");
		// Each byte depends on its index, so a shifted or misplaced piece in a resumed file fails
		// the comparison.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)(i * 7 + i / 251);
		// Port 0 lets the system choose a free port, read back for base.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", GetMidletTest::handle);
		server.start();
	}

	/**
	 * Routes by path. A fetch of /r1 gets 301 to the absolute base/r2, then 302 to the root path
	 * /r3, then 307 to the relative page.html, which resolves against /r3 to /page.html. /loop
	 * redirects to itself without end.
	 */
	static void handle(HttpExchange x) throws IOException
	{
		String path = x.getRequestURI().getPath();
		if (path.startsWith("/r1")) { redirect(x, 301, base + "/r2"); return; }
		if (path.startsWith("/r2")) { redirect(x, 302, "/r3"); return; }
		if (path.equals("/r3")) { redirect(x, 307, "page.html"); return; }
		if (path.equals("/loop")) { redirect(x, 302, "/loop"); return; }
		byte[] body;
		// Every .html path returns the same page, holding a relative link, a root link, a link to
		// another host with no text, a query link with an &amp; entity, and two images.
		if (path.endsWith(".html"))
		{
			x.getResponseHeaders().set("Content-Type", "text/html");
			body = ("<html><body><a href=\"sub/rel.html\">Relative</a> <A HREF='/sub/first.html'>First</a>"
				+ " <a href=\"http://other.example/x.html\"> </a> <a href=\"q.html?a=1&amp;b=2\">Query</a>"
				+ " <img src=\"/logo.gif\"> <IMG SRC=\"pics/cat.jpg?s=1\"></body></html>").getBytes("UTF-8");
		} else if (path.endsWith("/data.bin"))
		{
			x.getResponseHeaders().set("Content-Type", "application/octet-stream");
			body = data;
		} else
		{
			// Length -1 sends no body.
			x.sendResponseHeaders(404, -1);
			x.close();
			return;
		}
		if (x.getRequestMethod().equals("HEAD"))
		{
			// With -1 passed below, HttpServer sends no length of its own, so the header is set by
			// hand.
			x.getResponseHeaders().set("Content-Length", "" + body.length);
			x.sendResponseHeaders(200, -1);
		} else
		{
			// "/norange/" ignores Range, as some servers do.
			range = x.getRequestHeaders().getFirst("Range");
			// Keeps only the digits of the header, so "bytes=2048-" starts the body at 2048;
			// without the header, or under /norange/, it starts at 0.
			int from = range == null || path.startsWith("/norange/") ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			body = Arrays.copyOfRange(body, from, body.length);
			// A partial body gets 206, for example 5000 - 2048 = 2952 bytes.
			x.sendResponseHeaders(from > 0 ? 206 : 200, body.length);
			// Sent slowly, as over a phone's network, in 500-byte pieces 50 ms apart.
			for (int sent = 0; sent < body.length; sent += 500)
			{
				// The last piece is shorter: 2952 bytes go as five pieces of 500 and one of 452.
				// At this pace a full body takes about half a second, which gives the cancel test
				// time to stop mid-download.
				x.getResponseBody().write(body, sent, Math.min(500, body.length - sent));
				x.getResponseBody().flush();
				sleep(50);
			}
		}
		x.close();
	}

	static void sleep(int millis)
	{
		// An interrupt just ends the pause early.
		try { Thread.sleep(millis); } catch (InterruptedException e) { }
	}

	static void redirect(HttpExchange x, int code, String location) throws IOException
	{
		x.getResponseHeaders().set("Location", location);
		// Length -1: a redirect has no body.
		x.sendResponseHeaders(code, -1);
		x.close();
	}

	/**
	 * Runs before each test, and again inside one test to relaunch.
	 */
	@Before
	public void start() throws Exception
	{
		// Cleared so the wait below sees the new MIDlet and not the previous test's.
		MIDletBridge.setCurrentMIDlet(null);
		// File-backed record stores keep the URL history between launches; the FileSystem
		// implementation gives the MIDlet the JSR-75 file API.
		Headless.main(new String[] {"--quiet", "--usesystemclassloader", "--rms", "file",
			"--impl", "org.microemu.cldc.file.FileSystem", "com.ev.evgetme.getMidlet"});
		until(() -> MIDletBridge.getCurrentMIDlet() instanceof getMidlet);
		midlet = (getMidlet)MIDletBridge.getCurrentMIDlet();
		shown("evGetMe");
	}

	static void until(BooleanSupplier done) throws InterruptedException
	{
		// Polls at most 500 times, 20 ms apart, so about 10 s, and returns quietly on timeout;
		// callers assert afterwards.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
			Thread.sleep(20);
	}

	/** Waits until the phone shows a screen with this title, and returns it. */
	Displayable shown(String title) throws Exception
	{
		until(() -> midlet.display.getCurrent() != null && title.equals(midlet.display.getCurrent().getTitle()));
		Displayable d = midlet.display.getCurrent();
		// On failure the message names the screen shown instead, with an alert's text.
		assertTrue("showing " + (d == null ? null : d.getTitle() + (d instanceof Alert ? ": " + ((Alert)d).getString() : ""))
			+ " instead of " + title, d != null && title.equals(d.getTitle()));
		return d;
	}

	static Object call(Displayable d, String method) throws Exception
	{
		// Looks up a no-argument method declared on Displayable, such as getCommandListener or
		// getCommands; setAccessible lets it reach members that are not public.
		Method m = Displayable.class.getDeclaredMethod(method);
		m.setAccessible(true);
		return m.invoke(d);
	}

	/** Hands the command to the screen's listener on the phone's event thread, and waits for it. */
	void fire(Displayable d, Command c) throws Exception
	{
		CommandListener listener = (CommandListener)call(d, "getCommandListener");
		CountDownLatch done = new CountDownLatch(1);
		// The listener runs on the display's event thread, as for a key press; the latch makes
		// fire return only after it has finished.
		midlet.display.callSerially(() -> { listener.commandAction(c, d); done.countDown(); });
		done.await();
	}

	/** Presses the command with this label, as the phone's soft keys do. */
	void press(Displayable d, String label) throws Exception
	{
		// The first command whose label matches exactly is fired.
		for (Object c : (Vector<?>)call(d, "getCommands"))
			if (((Command)c).getLabel().equals(label))
			{
				fire(d, (Command)c);
				return;
			}
		fail("no " + label + " on " + d.getTitle());
	}

	void select(List list, int row) throws Exception
	{
		// Selects the row and fires the list's implicit select command, as choosing a row does.
		list.setSelectedIndex(row, true);
		fire(list, List.SELECT_COMMAND);
	}

	static String[] rows(List list)
	{
		String[] rows = new String[list.size()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = list.getString(i);
		return rows;
	}

	/** Gets the URL from the URL screen and waits until its worker is done. */
	void get(String url) throws Exception
	{
		// Waits for a worker other than the one before and for it to end; if no new worker starts,
		// until gives up after about 10 s.
		Thread before = midlet.urlForm.worker;
		midlet.urlForm.setUrl(url);
		press(midlet.urlForm, "Get");
		until(() -> midlet.urlForm.worker != before && !midlet.urlForm.worker.isAlive());
	}

	@Test
	public void startShowsUrlScreenWithHistory() throws Exception
	{
		assertEquals("URL:", midlet.urlForm.urlField.getLabel());
		assertEquals("http://", midlet.urlForm.urlField.getString());
		// Twelve pages are opened, then the relaunch reads the stored history: eleven rows, newest
		// first, so h11 is row 0, h1 is row 10 and h0 is gone.
		for (int i = 0; i < 12; i++)
			midlet.openUrl(base + "/h" + i + ".html");
		start();
		ChoiceGroup history = midlet.urlForm.choices;
		assertEquals(11, history.size());
		assertEquals(base + "/h11.html", history.getString(0));
		assertEquals(base + "/h1.html", history.getString(10));
	}

	@Test
	public void getFollowsRedirectsToPageAndKeepsHistory() throws Exception
	{
		get(base + "/r1");
		shown("Content found..");
		// The connection holds the URL reached after all three redirects.
		assertEquals(base + "/page.html", midlet.connection.getURL());
		String first = midlet.urlForm.choices.getString(0);
		get(base + "/r1");
		// Fetching the same URL again leaves the newest history row unchanged, and the URL typed
		// sits in row 3.
		assertEquals(first, midlet.urlForm.choices.getString(0));
		assertEquals(base + "/r1", midlet.urlForm.choices.getString(3));
	}

	@Test
	public void getOfFileShowsSaveAs() throws Exception
	{
		get(base + "/data.bin");
		shown("Save as..");
		assertEquals("data.bin", midlet.saveForm.fileNameField.getString());
		assertEquals("application/octet-stream", midlet.saveForm.contentTypeItem.getText());
		assertEquals("5000", midlet.saveForm.lengthItem.getText());
		assertEquals(base + "/data.bin", midlet.saveForm.urlItem.getText());
		assertEquals("/", midlet.saveForm.locationField.getString());
	}

	@Test
	public void getWithoutServerOrUrlShowsError() throws Exception
	{
		// An unserved port, an empty URL and a redirect loop must each end in the same kind of
		// error alert.
		for (String url : new String[] {"http://127.0.0.1:1/", "", base + "/loop"})
		{
			get(url);
			Alert alert = (Alert)shown("Error");
			assertTrue(alert.getString(), alert.getString().startsWith("Couldn't connect: "));
			fire(alert, Alert.DISMISS_COMMAND);
			shown("evGetMe");
		}
	}

	@Test
	public void pickFromHistory() throws Exception
	{
		midlet.openUrl(base + "/old.html");
		midlet.openUrl(base + "/new.html");
		ChoiceGroup history = midlet.urlForm.choices;
		history.setSelectedIndex(1, true);
		// Calls the listener by hand, as the phone would on a change of choice.
		midlet.urlForm.itemStateChanged(history);
		shown("evGetMe");
		assertEquals(base + "/old.html", midlet.urlForm.urlField.getString());
		// The chosen URL fills the field and the choice is cleared, so no row stays selected.
		assertEquals(0, history.getSelectedFlags(new boolean[history.size()]));
	}

	@Test
	public void aboutAndBack() throws Exception
	{
		press(midlet.urlForm, "About");
		press(shown("About..."), "Ok");
		shown("evGetMe");
	}

	@Test
	public void exitEndsMidlet() throws Exception
	{
		press(midlet.urlForm, "Exit");
		// Exit ends the MIDlet, so the bridge no longer reports it as current.
		until(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	List extract(String command) throws Exception
	{
		get(base + "/page.html");
		press(shown("Content found.."), command);
		return (List)shown("Links found");
	}

	@Test
	public void extractLinks() throws Exception
	{
		// Each row is link text, then the absolute URL; an anchor with blank text shows "[link]",
		// the entity is decoded, and the other host is kept.
		assertArrayEquals(new String[] {
			"Relative->" + base + "/sub/rel.html",
			"First->" + base + "/sub/first.html",
			"[link]->http://other.example/x.html",
			"Query->" + base + "/q.html?a=1&b=2"}, rows(extract("Links")));
		// The third argument gives host and port; a root path and a relative name against a host
		// with no path both give the same URL.
		assertEquals("https://h:443/a.html", getMidlet.resolveUrl("/a.html", "https://h/p/q.html", "h:443"));
		assertEquals("https://h:443/a.html", getMidlet.resolveUrl("a.html", "https://h", "h:443"));
	}

	@Test
	public void extractImages() throws Exception
	{
		// Image rows start with the file name and a leading slash, without the query.
		assertArrayEquals(new String[] {
			"/logo.gif->" + base + "/logo.gif",
			"/cat.jpg->" + base + "/pics/cat.jpg?s=1"}, rows(extract("Images")));
	}

	@Test
	public void useLinkList() throws Exception
	{
		List links = extract("Links");
		links.setSelectedIndex(1, true);
		// Edit URL copies the selected row's URL into the URL field.
		press(links, "Edit URL");
		shown("evGetMe");
		assertEquals(base + "/sub/first.html", midlet.urlForm.urlField.getString());
		// Opening a link from a list pushes a second link list, so two are kept.
		select(links, 1);
		press(shown("Content found.."), "Links");
		shown("Links found");
		assertEquals(2, midlet.linkTexts.size());
		// Back pops a list and shows the earlier rows again; from the last list it returns to the
		// URL screen.
		press(links, "Back");
		until(() -> midlet.linkTexts.size() == 1);
		assertEquals("Relative->" + base + "/sub/rel.html", links.getString(0));
		press(links, "Back");
		shown("evGetMe");
	}

	File saved(String name)
	{
		// Maps a path on the emulated drive c to its file on this machine.
		return new File(home, ".microemulator/filesystem/c/" + name);
	}

	void saveTo(String path, String location) throws Exception
	{
		get(base + path);
		shown("Save as..");
		midlet.saveForm.locationField.setString(location);
		press(midlet.saveForm, "Ok");
	}

	@Test
	public void saveIntoFolder() throws Exception
	{
		saved("data.bin").delete();
		// A folder without a trailing slash still gets the file inside it, and no .part file is
		// left behind.
		saveTo("/data.bin", "/c");
		Alert done = (Alert)shown("Done");
		assertEquals("File downloaded to /c/data.bin", done.getString());
		fire(done, Alert.DISMISS_COMMAND);
		shown("evGetMe");
		assertArrayEquals(data, Files.readAllBytes(saved("data.bin").toPath()));
		assertFalse(saved("data.bin.part").exists());
		// Saving the same name again only warns; a missing folder gives an error.
		saveTo("/data.bin", "/c/");
		Alert warning = (Alert)shown("Warning");
		assertEquals("File already exists", warning.getString());
		fire(warning, Alert.DISMISS_COMMAND);
		saveTo("/data.bin", "/nowhere/");
		fire(shown("Error"), Alert.DISMISS_COMMAND);
		get(base + "/data.bin");
		press(midlet.saveForm, "Back");
		shown("evGetMe");
	}

	/** Leaves a 2500-byte ".part" of the served file, with its tail spoilt, as a broken download does. */
	void part() throws IOException
	{
		saved("data.bin").delete();
		byte[] part = Arrays.copyOf(data, 2500);
		// The spoilt byte lies past 2048, the offset the resume test expects, so a full match
		// shows the tail from there was fetched again.
		part[2400] ^= 1;
		Files.write(saved("data.bin.part").toPath(), part);
	}

	@Test
	public void resumeAppendsTheRest() throws Exception
	{
		part();
		saveTo("/data.bin", "/c/");
		shown("Done");
		// The request started at 2048, not at the part's 2500 bytes, so the spoilt byte at 2400
		// was replaced.
		assertEquals("bytes=2048-", range);
		assertArrayEquals(data, Files.readAllBytes(saved("data.bin").toPath()));
		assertFalse(saved("data.bin.part").exists());
	}

	@Test
	public void resumeStartsOverWhenRangeIsIgnored() throws Exception
	{
		part();
		// The server sends the whole body with 200, and the saved file must still match.
		saveTo("/norange/data.bin", "/c/");
		shown("Done");
		assertArrayEquals(data, Files.readAllBytes(saved("data.bin").toPath()));
	}

	@Test
	public void cancelKeepsThePartForLater() throws Exception
	{
		File part = saved("data.bin.part");
		part.delete();
		saved("data.bin").delete();
		saveTo("/data.bin", "/c/");
		shown("Saving...");
		// Waits until at least two 500-byte pieces have been written.
		until(() -> part.length() >= 1024);
		press(midlet.savingForm, "Cancel");
		Thread.sleep(300);
		long kept = part.length();
		Thread.sleep(300);
		// After Cancel the part stops growing over 300 ms and is neither empty nor complete; Ok
		// then finishes it.
		assertTrue(kept >= 1024 && kept < data.length && part.length() == kept);
		press(midlet.saveForm, "Ok");
		shown("Done");
		assertArrayEquals(data, Files.readAllBytes(saved("data.bin").toPath()));
	}

	@Test
	public void browseFolders() throws Exception
	{
		new File(saved("pics"), "deep").mkdirs();
		Files.write(saved("note.txt").toPath(), data);
		saved("pics/data.bin").delete();
		get(base + "/data.bin");
		SaveForm save = (SaveForm)shown("Save as..");
		press(save, "Browse..");
		List chooser = (List)shown("/");
		// The root lists the drives c and e.
		assertArrayEquals(new String[] {"c/", "e/"}, rows(chooser));
		select(chooser, 0);
		shown("/c/");
		java.util.List<String> folders = Arrays.asList(rows(chooser));
		// The chooser lists folders only, so note.txt is left out.
		assertTrue(folders.contains("pics/") && !folders.contains("note.txt"));
		select(chooser, folders.indexOf("pics/"));
		shown("/c/pics/");
		assertArrayEquals(new String[] {"deep/"}, rows(chooser));
		// Back goes up one folder; Ok puts the shown folder into the location field, while Cancel
		// leaves it unchanged.
		press(chooser, "Back");
		shown("/c/");
		select(chooser, folders.indexOf("pics/"));
		press(shown("/c/pics/"), "Ok");
		shown("Save as..");
		assertEquals("/c/pics/", save.locationField.getString());
		press(save, "Browse..");
		press(shown("/c/pics/"), "Cancel");
		shown("Save as..");
		assertEquals("/c/pics/", save.locationField.getString());
		press(save, "Ok");
		assertEquals("File downloaded to /c/pics/data.bin", ((Alert)shown("Done")).getString());
		assertArrayEquals(data, Files.readAllBytes(saved("pics/data.bin").toPath()));
		get(base + "/data.bin");
		save.locationField.setString("/nowhere/");
		press(save, "Browse..");
		shown("/nowhere/");
		// An unreadable folder shows an error row and a row naming the file system class.
		assertTrue(chooser.getString(0).startsWith("Error:"));
		assertEquals("FS: JSR75FileSys", chooser.getString(1));
	}

	/** Runs the file operations the program uses on the folder path, whose files lie in folder. */
	static void fileOperations(FileSystemAccess fs, String path, File folder) throws Exception
	{
		// Files are made directly in folder, and fs must see them through path.
		new File(folder, "x").mkdirs();
		Files.write(new File(folder, "x/a.bin").toPath(), data);
		assertTrue(fs.isDirectory(path + "x/"));
		assertFalse(fs.isDirectory(path + "x/a.bin"));
		assertEquals(5000, fs.getFileSize(path + "x/a.bin"));
		// Truncation keeps the first 1024 bytes, checked again after two renames.
		fs.truncate(path + "x/a.bin", 1024);
		assertEquals(1024, fs.getFileSize(path + "x/a.bin"));
		fs.create(path + "x/b.bin");
		assertTrue(fs.exists(path + "x/b.bin"));
		assertEquals(0, fs.getFileSize(path + "x/b.bin"));
		java.util.List<?> names = Collections.list(fs.list(path + "x/"));
		assertEquals(2, names.size());
		assertTrue(names.contains("a.bin") && names.contains("b.bin"));
		fs.rename(path + "x/a.bin", path + "x/c.bin");
		assertFalse(fs.exists(path + "x/a.bin"));
		new File(folder, "x/y").mkdirs();
		fs.rename(path + "x/c.bin", path + "x/y/c.bin");
		assertFalse(fs.exists(path + "x/c.bin"));
		assertArrayEquals(Arrays.copyOf(data, 1024), Files.readAllBytes(new File(folder, "x/y/c.bin").toPath()));
		try
		{
			// Renaming onto an existing file must throw and leave the source in place.
			fs.rename(path + "x/b.bin", path + "x/y/c.bin");
			fail("renamed over an existing file");
		} catch (IOException e)
		{
			assertTrue(fs.exists(path + "x/b.bin"));
		}
		fs.delete(path + "x/b.bin");
		assertFalse(fs.exists(path + "x/b.bin"));
	}

	@Test
	public void fileSystemsDoTheSameOperations() throws Exception
	{
		assertTrue(midlet.saveForm.fileSystem instanceof JSR75FileSys);
		fileOperations(midlet.saveForm.fileSystem, "/c/ops/", saved("ops"));
		File siemens = Files.createTempDirectory("siemens").toFile();
		// The Siemens file class reads its root from this property; drive "0:" maps to the folder
		// 0 below it.
		System.setProperty("com.siemens.mp.io.File.root", siemens.getPath());
		fileOperations(new SiemensFileSys(), "0:/ops/", new File(siemens, "0/ops"));
	}
}
