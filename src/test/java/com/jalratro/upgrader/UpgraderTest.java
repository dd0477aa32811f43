/*
 * Tests the upgrader by calling Upgrader.main with command-line options, driving its Swing window
 * and checking the window, its dialogs, the files it leaves in the working folder and the
 * rewritten control file. For network upgrades, serve() first starts an FTP server and an HTTP
 * server on free local ports, both serving a folder named remote.d. The start, find, waitFor and
 * dialog helpers locate the frame and its components and poll for results. After each test,
 * tearDown stops the servers, closes every window and empties the working folder, so each test
 * must create its own files.
 */
package com.jalratro.upgrader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Comparator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the upgrader as its users do, in the working folder that Surefire gives the tests.
 */
public class UpgraderTest {
	/**
	 * Supplies the expected message texts and the button labels that find matches against.
	 */
	static final ResourceBundle RESOURCES = ResourceBundle.getBundle("com.jalratro.upgrader.Res");
	/**
	 * Holds a zero byte, a CR LF pair and 255, so any transfer that converts line ends or drops
	 * high bytes would produce different bytes.
	 */
	static final byte[] BINARY = {0, 1, '\r', '\n', (byte) 255};
	/**
	 * Set only by the static initializers below; being static, these flags keep their values for
	 * the rest of the JVM run.
	 */
	static boolean autoLoaded = false;
	static boolean notLoaded = false;
	private FtpServer ftpServer;
	private HttpServer httpServer;

	/**
	 * Its static block runs only when the class is initialized, so autoLoaded records whether the
	 * upgrader loaded it.
	 */
	public static class AutoLoaded {
		static {
			autoLoaded = true;
		}
	}

	public static class NotLoaded {
		static {
			notLoaded = true;
		}
	}

	/**
	 * Started as a separate program by the upgrader's launch step; it writes its first argument
	 * plus the launched.option property to the file launched, so hello and 2 give hello2.
	 */
	public static class Launched {
		public static void main(String[] args) throws Exception {
			Files.write(Paths.get("launched"), (args[0] + System.getProperty("launched.option")).getBytes("UTF-8"));
		}
	}

	/**
	 * Stops whichever servers serve() started, disposes all windows and deletes everything in the
	 * working folder; the reverse path order deletes files before the folders that hold them.
	 */
	@After
	public void tearDown() throws Exception {
		if (ftpServer != null) ftpServer.stop();
		if (httpServer != null) httpServer.stop(0);
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
		for (File file : new File(".").getAbsoluteFile().listFiles()) {
			Files.walk(file.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile()).forEach(File::delete);
		}
	}

	@Test
	public void startWindowShowsServersRemarksAndButtons() throws Exception {
		write("upgrade.ctl", "remarks=<html><b>New</b> release</html>\n");
		// The first server entry carries a label after the colon, and the combo box shows that
		// label; the second has none, so its raw text is shown.
		UpgraderFrame frame = start("server=ftp@127.0.0.1#2121:Local FTP;http@127.0.0.1", "controlFile=upgrade.ctl");
		JComboBox<?> serverComboBox = find(frame, JComboBox.class, null);
		assertEquals(2, serverComboBox.getItemCount());
		assertEquals("Local FTP", serverComboBox.getItemAt(0));
		assertEquals("http@127.0.0.1", serverComboBox.getItemAt(1));
		// The box must be at least as wide as it prefers, so the longest entry is not cut off.
		assertTrue(serverComboBox.getWidth() >= serverComboBox.getPreferredSize().width);
		assertTrue(find(frame, JEditorPane.class, null).getText().contains("<b>New</b>"));
		assertTrue(find(frame, JButton.class, "UPGRADE").isEnabled());
		assertFalse(find(frame, JCheckBox.class, null).isEnabled());
		// With no server but a main class to launch, Upgrade is disabled and the checkbox becomes
		// enabled.
		frame = start("launch.mainClass=app.Main");
		assertFalse(find(frame, JButton.class, "UPGRADE").isEnabled());
		assertTrue(find(frame, JCheckBox.class, null).isEnabled());
	}

	@Test
	public void autoLoadsClassesValuedT() throws Exception {
		// no.such.Class is tried first, AutoLoaded after it
		write("Upgrader.alc", "no.such.Class=T\n" + AutoLoaded.class.getName() + "=t\n" + NotLoaded.class.getName() + "=F\n");
		// The entry valued t is loaded despite the missing class before it, and F keeps NotLoaded
		// from being initialized.
		start();
		assertTrue(autoLoaded);
		assertFalse(notLoaded);
	}

	@Test
	public void escapeClosesWindow() throws Exception {
		UpgraderFrame frame = start();
		// Robot sends real key events to whichever window has focus, so the frame must be focused
		// before the key press.
		waitFor(() -> frame.isFocused());
		Robot robot = new Robot();
		robot.keyPress(KeyEvent.VK_ESCAPE);
		robot.keyRelease(KeyEvent.VK_ESCAPE);
		waitFor(() -> !frame.isDisplayable());
	}

	@Test
	public void upgradesOverFtp() throws Exception {
		serve();
		// Keys read as local folder and name, values as remote folder and version:
		// lib/ext;core.bin is fetched from app/lib on the server into lib/ext, while the ;1 entry
		// for old.jar? leads to the local old.jar being removed.
		write("upgrade.ctl", "version=1\nversion.new=2\nfile$lib/ext;core.bin=lib;2\nfile$doc;readme.txt|=doc;2\nfile$;old.jar?=;1\n");
		write("old.jar", "old");
		// No button is clicked; with an auto-start delay of 0 the upgrade begins on its own.
		UpgraderFrame frame = start(ftpServerOption(), "path=app", "user=bob", "password=secret", "controlFile=upgrade.ctl", "launch.autoStartDelay=0");
		waitFor(() -> done(frame));
		assertArrayEquals(BINARY, Files.readAllBytes(Paths.get("lib/ext/core.bin")));
		// the ASCII transfer gives Unix line ends
		assertEquals("line 1\nline 2\n", new String(Files.readAllBytes(Paths.get("doc/readme.txt")), "UTF-8"));
		assertFalse(new File("old.jar").exists());
		Properties control = control();
		assertEquals("2", control.getProperty("version"));
		// After the upgrade every file entry and version.new are gone, and version takes the value
		// 2.
		assertEquals(1, control.size());
	}

	@Test
	public void upgradesOverHttpWithBasicAuthorization() throws Exception {
		serve();
		write("upgrade.ctl", "file$lib;core.bin=lib;2\nfile$doc;readme.txt|=doc;2\n");
		UpgraderFrame frame = start("server=http@127.0.0.1#" + httpServer.getAddress().getPort(), "path=app", "user=bob", "password=secret", "controlFile=upgrade.ctl", "launch.autoStartDelay=0");
		waitFor(() -> done(frame));
		assertArrayEquals(BINARY, Files.readAllBytes(Paths.get("lib/core.bin")));
		// Unlike over FTP, the CR LF line ends reach the local file unchanged.
		assertEquals("line 1\r\nline 2\r\n", new String(Files.readAllBytes(Paths.get("doc/readme.txt")), "UTF-8"));
	}

	@Test
	public void reportsErrorsAndResumesDownloads() throws Exception {
		serve();
		// the control file's order puts a.bin before b.bin
		write("upgrade.ctl", "file$lib;a.bin=lib;2\nfile$lib;b.bin=lib;2\n");
		// Only a.bin exists on the server, so a.bin downloads and b.bin fails.
		Files.copy(Paths.get("remote.d/app/lib/core.bin"), Paths.get("remote.d/app/lib/a.bin"));
		start(ftpServerOption(), "path=app", "user=bob", "password=wrong", "controlFile=upgrade.ctl", "launch.autoStartDelay=0");
		assertEquals(RESOURCES.getString("MSG_LOGIN_FAILED"), dialogMessage());
		start(ftpServerOption(), "path=nowhere", "user=bob", "password=secret", "controlFile=upgrade.ctl", "launch.autoStartDelay=0");
		// The error names the remote folder that could not be reached.
		assertTrue(dialogMessage().contains("/nowhere/lib"));
		start(ftpServerOption(), "path=app", "user=bob", "password=secret", "controlFile=upgrade.ctl", "launch.autoStartDelay=0");
		assertTrue(dialogMessage().contains("/app/lib/b.bin"));
		// Although a.bin was fetched, nothing is put in lib until the whole upgrade succeeds.
		assertFalse(new File("lib").exists());
		// a.bin's entry gains a third field after its download, while b.bin's entry stays as
		// written.
		assertEquals(3, control().getProperty("file$lib;a.bin").split(";").length);
		assertEquals("lib;2", control().getProperty("file$lib;b.bin"));
		// a.bin is fetched no more: its remote file is gone
		Files.move(Paths.get("remote.d/app/lib/a.bin"), Paths.get("remote.d/app/lib/b.bin"));
		// This run can finish only if a.bin is not downloaded again, since its remote file has
		// just been renamed.
		UpgraderFrame frame = start(ftpServerOption(), "path=app", "user=bob", "password=secret", "controlFile=upgrade.ctl", "launch.autoStartDelay=0");
		waitFor(() -> done(frame));
		assertArrayEquals(BINARY, Files.readAllBytes(Paths.get("lib/a.bin")));
		assertArrayEquals(BINARY, Files.readAllBytes(Paths.get("lib/b.bin")));
		// Every entry is removed once both files are in place.
		assertTrue(control().isEmpty());
	}

	@Test
	public void autoStartsUnlessUpgradeLosesFocus() throws Exception {
		UpgraderFrame frame = start("server=http@127.0.0.1", "launch.autoStartDelay=1");
		waitFor(() -> find(frame, JButton.class, "UPGRADE").isFocusOwner());
		// Moving focus off Upgrade before the delay runs out keeps the upgrade from starting.
		SwingUtilities.invokeAndWait(() -> find(frame, JButton.class, "CLOSE").requestFocusInWindow());
		// Leaves the auto-start time to fire had it not been stopped; the empty progress list then
		// shows it never ran.
		Thread.sleep(2000);
		assertEquals(0, find(frame, JList.class, null).getModel().getSize());
		UpgraderFrame other = start("server=http@127.0.0.1", "launch.autoStartDelay=1");
		waitFor(() -> done(other));
		// An upgrade that starts on its own shows no final dialog, unlike the clicked one in the
		// next test.
		assertNull(dialog());
	}

	@Test
	public void cleansUpAndLaunchesAfterUpgrade() throws Exception {
		write("Upgrader.cln", "default=touch cleaned\n");
		// The class path is the folder holding the test classes, so the launched program can find
		// Launched.
		UpgraderFrame frame = start("server=http@127.0.0.1", "launch.mainClass=" + Launched.class.getName(), "launch.classPath=" + new File(Launched.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "launch.options=-Xmx64m -Dlaunched.option=2", "launch.arguments.size=1", "launch.arguments.0=hello");
		SwingUtilities.invokeAndWait(() -> find(frame, JButton.class, "UPGRADE").doClick());
		assertEquals(RESOURCES.getString("MSG_UPGRADING_DONE"), dialogMessage());
		// After the dialog closes, the frame goes away, the command in Upgrader.cln creates
		// cleaned and the launched program writes its file.
		waitFor(() -> !frame.isDisplayable() && new File("cleaned").exists() && new File("launched").exists());
		assertEquals("hello2", new String(Files.readAllBytes(Paths.get("launched")), "UTF-8"));
	}

	@Test
	public void interruptsHttpDownload() throws Exception {
		serve();
		// 100 × 1024 NUL characters give 102400 bytes, which the slow server sends as 100 chunks
		// of 1 KB, about 2 seconds in all.
		write("remote.d/app/lib/big.bin", new String(new char[100 * 1024]));
		write("upgrade.ctl", "file$lib;big.bin=lib;2\n");
		Throwable[] uncaught = new Throwable[1];
		// Records exceptions thrown on any thread, such as the download thread, after the
		// interruption; the handler is JVM-wide and is reset further down.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught[0] = e);
		UpgraderFrame frame = start("server=http@127.0.0.1#" + httpServer.getAddress().getPort(), "path=app", "user=bob", "password=secret", "controlFile=upgrade.ctl", "launch.autoStartDelay=0");
		// One progress entry shows the download is under way.
		waitFor(() -> find(frame, JList.class, null).getModel().getSize() == 1);
		// invokeLater keeps the test thread free while the confirmation dialog is open.
		SwingUtilities.invokeLater(() -> find(frame, JButton.class, "INTERRUPT").doClick());
		waitFor(() -> dialog() != null);
		JOptionPane confirm = find(dialog(), JOptionPane.class, null);
		// Answers Yes in the confirmation dialog, as clicking its button would.
		SwingUtilities.invokeAndWait(() -> confirm.setValue(JOptionPane.YES_OPTION));
		// longer than the whole download takes
		Thread.sleep(2500);
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertNull(uncaught[0]);
		assertTrue(find(frame, JButton.class, "UPGRADE").isEnabled() && find(frame, JButton.class, "CLOSE").isEnabled());
		assertFalse(find(frame, JButton.class, "INTERRUPT").isEnabled());
		assertNull(dialog());
		// The part already downloaded never reaches lib.
		assertFalse(new File("lib").exists());
	}

	private void serve() throws Exception {
		write("remote.d/app/doc/readme.txt", "line 1\r\nline 2\r\n");
		// write is used only to create the folders; the bytes are then overwritten with BINARY.
		write("remote.d/app/lib/core.bin", "");
		Files.write(Paths.get("remote.d/app/lib/core.bin"), BINARY);
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port; ftpServerOption reads it back.
		listenerFactory.setPort(0);
		factory.addListener("default", listenerFactory.createListener());
		BaseUser user = new BaseUser();
		user.setName("bob");
		user.setPassword("secret");
		user.setHomeDirectory(new File(".").getAbsolutePath());
		factory.getUserManager().save(user);
		factory.getFtplets().put("loginFolder", new DefaultFtplet() {
			@Override
			public FtpletResult onLogin(FtpSession session, FtpRequest request) throws FtpException {
				// logs in to a folder whose name holds a dot, as servers that show their whole disk do
				if (session.isLoggedIn()) session.getFileSystemView().changeWorkingDirectory("remote.d");
				return null;
			}
		});
		ftpServer = factory.createServer();
		ftpServer.start();
		httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		httpServer.createContext("/", exchange -> {
			// The request path maps onto remote.d, so /app/lib/core.bin is served from
			// remote.d/app/lib/core.bin.
			File file = new File("remote.d" + exchange.getRequestURI().getPath());
			if (!("Basic " + Base64.getEncoder().encodeToString("bob:secret".getBytes())).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				// A length of -1 sends the status with no body.
				exchange.sendResponseHeaders(401, -1);
			} else if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				// sent slowly, a kilobyte each 20 ms, so that a download can be interrupted
				byte[] data = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, data.length);
				// Math.min trims the last chunk: the 16-byte readme.txt goes out as one 16-byte
				// chunk.
				for (int i = 0;i < data.length;i += 1024) {
					exchange.getResponseBody().write(data, i, Math.min(1024, data.length - i));
					exchange.getResponseBody().flush();
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
					}
				}
			}
			// Closing the exchange ends the response in every branch.
			exchange.close();
		});
		httpServer.start();
	}

	private String ftpServerOption() {
		// Reads the port the listener actually bound, since port 0 was requested.
		return "server=ftp@127.0.0.1#" + ((DefaultFtpServer) ftpServer).getListener("default").getPort();
	}

	private static boolean done(UpgraderFrame frame) {
		JList<?> progressList = find(frame, JList.class, null);
		int size = progressList.getModel().getSize();
		// An empty list is never done; otherwise the last progress entry must equal the done
		// message.
		return size > 0 && RESOURCES.getString("MSG_UPGRADING_DONE").equals(progressList.getModel().getElementAt(size - 1));
	}

	private static JDialog dialog() throws Exception {
		// Runs an empty task on the event thread so that events already queued, such as showing a
		// dialog, finish before the windows are scanned.
		SwingUtilities.invokeAndWait(() -> {});
		for (Window window : Window.getWindows()) {
			if (window instanceof JDialog && window.isShowing()) return (JDialog) window;
		}
		return null;
	}

	private static String dialogMessage() throws Exception {
		waitFor(() -> dialog() != null);
		JDialog dialog = dialog();
		String message = String.valueOf(find(dialog, JOptionPane.class, null).getMessage());
		// Disposing the dialog keeps later dialog() calls from finding it again.
		dialog.dispose();
		return message;
	}

	private static Properties control() throws Exception {
		Properties control = new Properties();
		// Reads the file afresh on each call, so it shows what the upgrader last wrote.
		try (FileInputStream in = new FileInputStream("upgrade.ctl")) {
			control.load(in);
		}
		return control;
	}

	private static UpgraderFrame start(String... args) throws Exception {
		// Closing earlier windows ensures the frame returned is the one this call opens.
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
		Upgrader.main(args);
		for (Window window : Window.getWindows()) {
			// Relies on main having shown its frame before returning; otherwise the test fails
			// with no window.
			if (window instanceof UpgraderFrame && window.isShowing()) return (UpgraderFrame) window;
		}
		throw new AssertionError("no window");
	}

	/**
	 * Searches depth-first and returns the first match; a null key accepts any component of the
	 * type, while a key compares button text with that resource string, so keys suit only button
	 * types.
	 */
	private static <T extends Component> T find(Container container, Class<T> type, String key) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && (key == null || RESOURCES.getString(key).equals(((AbstractButton) component).getText()))) return type.cast(component);
			if (component instanceof Container) {
				T found = find((Container) component, type, key);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 200 times, 100 ms apart, about 20 seconds; the assertion after the loop
		// checks once more, so a timeout fails the test.
		for (int i = 0;i < 200 && !condition.call();i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	private static void write(String name, String text) throws Exception {
		File file = new File(name);
		// A bare file name has no parent folder, so none is created.
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}
}
