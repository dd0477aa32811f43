package com.jalratro.upgrader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Runs the upgrader as its users do, in the working folder that Surefire gives the tests.
 */
public class UpgraderTest {
	static final ResourceBundle RESOURCES = ResourceBundle.getBundle("com.jalratro.upgrader.Res");
	static boolean autoLoaded = false;
	static boolean notLoaded = false;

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

	@After
	public void tearDown() throws Exception {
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
		UpgraderFrame frame = start("server=ftp@127.0.0.1#2121:Local FTP;http@127.0.0.1", "controlFile=upgrade.ctl");
		JComboBox<?> serverComboBox = find(frame, JComboBox.class, null);
		assertEquals(2, serverComboBox.getItemCount());
		assertEquals("Local FTP", serverComboBox.getItemAt(0));
		assertEquals("http@127.0.0.1", serverComboBox.getItemAt(1));
		assertTrue(serverComboBox.getWidth() >= serverComboBox.getPreferredSize().width);
		assertTrue(find(frame, JEditorPane.class, null).getText().contains("<b>New</b>"));
		assertTrue(find(frame, JButton.class, "UPGRADE").isEnabled());
		assertFalse(find(frame, JCheckBox.class, null).isEnabled());
		frame.dispose();
		frame = start("launch.mainClass=app.Main");
		assertFalse(find(frame, JButton.class, "UPGRADE").isEnabled());
		assertTrue(find(frame, JCheckBox.class, null).isEnabled());
	}

	@Test
	public void autoLoadsClassesValuedT() throws Exception {
		// no.such.Class is tried first, AutoLoaded after it
		write("Upgrader.alc", "no.such.Class=T\n" + AutoLoaded.class.getName() + "=t\n" + NotLoaded.class.getName() + "=F\n");
		start();
		assertTrue(autoLoaded);
		assertFalse(notLoaded);
	}

	@Test
	public void escapeClosesWindow() throws Exception {
		UpgraderFrame frame = start();
		waitFor(() -> frame.isFocused());
		Robot robot = new Robot();
		robot.keyPress(KeyEvent.VK_ESCAPE);
		robot.keyRelease(KeyEvent.VK_ESCAPE);
		waitFor(() -> !frame.isDisplayable());
	}

	static UpgraderFrame start(String... args) throws Exception {
		Upgrader.main(args);
		for (Window window : Window.getWindows()) {
			if (window instanceof UpgraderFrame && window.isShowing()) return (UpgraderFrame) window;
		}
		throw new AssertionError("no window");
	}

	static <T extends Component> T find(Container container, Class<T> type, String key) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && (key == null || RESOURCES.getString(key).equals(((AbstractButton) component).getText()))) return type.cast(component);
			if (component instanceof Container) {
				T found = find((Container) component, type, key);
				if (found != null) return found;
			}
		}
		return null;
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0;i < 200 && !condition.call();i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	static void write(String name, String text) throws Exception {
		File file = new File(name);
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}
}
