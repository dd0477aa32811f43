/*
 * Shows a Swing window that downloads the files listed in a properties control file from a chosen
 * FTP or HTTP server, installs them under the working directory, and can then run a cleanup
 * command and start a Java program. The constructor turns name=value arguments into launch
 * options, the server list and the loaded control properties. Clicking upgrade starts a worker
 * thread that makes two passes over the "file$" keys. The download pass saves each file under a
 * temporary name and records that name in the control file. The install pass copies the files into
 * place, removes the keys and promotes the new version. The worker and the event thread share the
 * running, interrupted, errorMessage and activeConnection fields, and all list updates go through
 * invokeAndWait or invokeLater.
 */
package com.jalratro.upgrader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class UpgraderFrame extends JFrame {
	private static final String PROTOCOL_FTP = "FTP";
	private static final String PROTOCOL_HTTP = "HTTP";
	/**
	 * Chunk size, 16384 bytes, of the read loop that copies an HTTP response into the download
	 * file.
	 */
	private static final int BUFFER_SIZE = 16 * 1024;
	/**
	 * Control keys look like "file$localDir;fileName", where fileName may end in '?' (delete only)
	 * or '|' (ASCII transfer). Values look like "remoteSubPath;version[;downloadedName]".
	 */
	private static final String FILE_KEY_PREFIX = "file$";
	
	private JCheckBox launchCheckBox;
	private JButton closeButton;
	private JButton upgradeButton;
	private JButton stopButton;
	private JPanel buttonPanel;
	private JList progressList;
	private JScrollPane progressScrollPane;
	private JPanel progressPanel;
	private JComboBox serverComboBox;
	private JLabel serverLabel;
	private JPanel serverPanel;
	private JPanel contentPanel;
	private JScrollPane remarksScrollPane;
	private JEditorPane remarksEditorPane;
	/**
	 * Set only while a delayed auto start counts down; interrupting it through focus loss or an
	 * upgrade click cancels that start.
	 */
	private Thread autoStartThread = null;
	/**
	 * Loaded from the bundle named after this package plus ".Res", so every user-visible text
	 * comes from resource keys.
	 */
	private static ResourceBundle resources = ResourceBundle.getBundle(UpgraderFrame.class.getPackage().getName() + ".Res");
	private Properties launchOptions = new Properties();
	private String controlFile;
	private Properties controlProperties = new Properties();
	/**
	 * Filled from the ".cln" file after a successful run, keyed by the os.name value or "default".
	 */
	private Properties cleanupCommands = new Properties();
	/**
	 * Runs parallel to the combo box entries, so the selected index picks the raw address, with
	 * its protocol prefix and port, for the shown name.
	 */
	private Vector<String> serverAddresses = new Vector<String>();
	private String remotePath = null;
	private String userName = null;
	private String password = null;
	private String mainClass;
	private String classPath;
	private String launchArgs;
	private ArrayList<String> launchArguments;
	/**
	 * Counted in seconds. -1 means no auto start, and the success dialog is shown only in that
	 * case; 0 clicks upgrade as soon as the window opens.
	 */
	private int autoStartDelay = -1;
	private String protocol = PROTOCOL_FTP;
	/**
	 * Holds the FTPClient for a whole FTP session, or the InputStream of the HTTP file being read.
	 * The stop button aborts or closes it to unblock the worker.
	 */
	private Object activeConnection;
	private Thread upgradeThread = null;
	/**
	 * Serves as the worker's success flag: setting it false ends both passes and makes the final
	 * step show errorMessage.
	 */
	private boolean running = true;
	private String errorMessage = null;
	/**
	 * Set by the stop button; it ends the passes and suppresses both the success and the error
	 * dialogs.
	 */
	private boolean interrupted = false;
	/**
	 * Downloaded files are staged here before the install pass copies them out.
	 */
	private final String downloadDirectory = System.getProperty("user.dir") + File.separator + "downloaded";
	
	/**
	 * Create the frame.
	 */
	public UpgraderFrame(String[] args) {
		setBounds(0, 0, 600, 600);
		initComponents();
		// Enter triggers upgrade. Escape goes through closeButton.doClick, and doClick acts
		// through the button model, so Escape does nothing while an upgrade has the close button
		// disabled.
		getRootPane().setDefaultButton(upgradeButton);
		((JComponent)getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		((JComponent)getContentPane()).getActionMap().put("cancel", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				closeButton.doClick();
			}
		});
		progressList.setModel(new DefaultListModel<String>());
		// Each argument splits at its first '=', so "path=a=b" maps path to "a=b". Both "flag" and
		// "flag=" map to an empty string, and a repeated name keeps its last value.
		if (args != null) {
			for (int i = 0;i < args.length;i++) {
				int p = args[i].indexOf('=');
				if (p >= 0) {
					launchOptions.put(args[i].substring(0, p), (p == args[i].length() - 1) ? "" : args[i].substring(p + 1, args[i].length()));
				} else {
					launchOptions.put(args[i], "");
				}
			}
		}
		// The "server" option holds ';'-separated entries of the form "address:displayName". For
		// example, "http@host#8080:Main;ftp.example" gives the addresses "http@host#8080" and
		// "ftp.example" and the names "Main" and "ftp.example". Text after a second ':' is
		// dropped, which is why ports use '#'.
		String serverList = launchOptions.getProperty("server");
		Vector<String> displayNames = new Vector<String>();
		if (serverList != null) {
			for (String serverAddress : serverList.split("\\;")) {
				serverAddress = serverAddress.trim();
				if (serverAddress.length() == 0) continue;
				String[] items = serverAddress.split("\\:");
				String displayName = items[0];
				if (items.length > 1) displayName = items[1];
				serverAddresses.add(items[0]);
				displayNames.add(displayName);
			}
		}
		serverComboBox.setModel(new DefaultComboBoxModel<String>(displayNames));
		pack();
		setLocationRelativeTo(null);
		// Upgrade stays disabled when no server was given, so neither Enter nor the auto start can
		// run with an empty selection.
		if (serverComboBox.getModel().getSize() > 0) upgradeButton.setEnabled(true);
		// The control file is read only if it exists. A missing file leaves controlProperties
		// empty, so the run downloads nothing, but it still writes the file.
		controlFile = launchOptions.getProperty("controlFile");
		if (controlFile != null && controlFile.length() > 0) {
			File ctlFile = new File(controlFile);
			if (ctlFile.exists()) {
				try {
					FileInputStream in = new FileInputStream(controlFile);
					controlProperties.load(in);
					in.close();
				} catch (Exception e) {
					JOptionPane.showMessageDialog(this, describeError(e), getTitle(), JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		remotePath = launchOptions.getProperty("path");
		if (remotePath == null) remotePath = "";
		userName = launchOptions.getProperty("user");
		password = launchOptions.getProperty("password");
		mainClass = launchOptions.getProperty("launch.mainClass");
		classPath = launchOptions.getProperty("launch.classPath");
		launchArgs = launchOptions.getProperty("launch.options");
		// A missing or non-numeric delay makes parseInt throw, which leaves -1, so no auto start
		// happens.
		autoStartDelay = -1;
		try {
			autoStartDelay = Integer.parseInt(launchOptions.getProperty("launch.autoStartDelay"));
		} catch (Exception e) {
		}
		// Extra program arguments come from launch.arguments.0 to launch.arguments.(size-1), in
		// index order. A size that is missing or not a number means none.
		int n = 0;
		try {
			n = Integer.parseInt(launchOptions.getProperty("launch.arguments.size"));
		} catch (Exception e) {
		}
		launchArguments = new ArrayList<String>();
		for (int i = 0;i < n;i++) {
			launchArguments.add(launchOptions.getProperty("launch.arguments." + i));
		}
		// Without a main class there is nothing to start, so the launch option is forced off and
		// locked.
		if (mainClass == null || mainClass.length() == 0) {
			launchCheckBox.setSelected(false);
			launchCheckBox.setEnabled(false);
		}
		// The control file's "remarks" value is rendered as HTML in the content pane; otherwise
		// the pane stays empty.
		String remarks = controlProperties.getProperty("remarks");
		if (remarks != null && remarks.length() > 0) {
			remarksEditorPane.setContentType("text/html");
			remarksEditorPane.setText(remarks);
		}
	}

	/**
	 * Falls back to toString when an exception has no message, so the dialogs never show an empty
	 * text.
	 */
	private String describeError(Throwable t) {
		String msg = t.getMessage();
		if (msg == null || msg.length() == 0) msg = t.toString();
		return msg;
	}
	
	/**
	 * Initialize the contents
	 */
	private void initComponents() {
		setTitle(resources.getString("UPGRADER"));
		addWindowListener(new ThisWindowListener());
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		GridBagLayout contentPaneLayout = new GridBagLayout();
		// Four rows: server, remarks, progress and buttons, in one column that takes all the extra
		// width.
		contentPaneLayout.rowWeights = new double[] {0.0, 1.0, 0.0, 0.0};
		contentPaneLayout.columnWeights = new double[] {1.0};
		getContentPane().setLayout(contentPaneLayout);
		{
			serverPanel = new JPanel();
			GridBagLayout serverPanelLayout = new GridBagLayout();
			serverPanelLayout.rowHeights = new int[] {0, 5};
			// Columns 0, 3 and 5 are 5-pixel gaps around the label and combo box (columns 1 and 2)
			// and the checkbox (column 4). The second row adds a 5-pixel bottom margin.
			serverPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 5};
			serverPanel.setLayout(serverPanelLayout);
			serverPanel.setBorder(new TitledBorder(null, resources.getString("SERVER"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
			getContentPane().add(serverPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			{
				serverLabel = new JLabel();
				serverLabel.setText(resources.getString("SERVER") + resources.getString("PROMPT_SYMBOL"));
				serverPanel.add(serverLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 8));
				{
					serverComboBox = new JComboBox();
					serverPanel.add(serverComboBox, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					launchCheckBox = new JCheckBox();
					// Starts selected; the constructor clears and disables it when no
					// launch.mainClass is given.
					launchCheckBox.setSelected(true);
					launchCheckBox.setText(resources.getString("LAUNCH_WHEN_UPGRADED"));
					serverPanel.add(launchCheckBox, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
			}
		}
		{
			contentPanel = new JPanel();
			contentPanel.setBorder(new TitledBorder(null, resources.getString("CONTENT"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
			getContentPane().add(contentPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			contentPanel.setLayout(new BorderLayout(0, 0));
			{
				remarksScrollPane = new JScrollPane();
				contentPanel.add(remarksScrollPane, BorderLayout.CENTER);
				{
					remarksEditorPane = new JEditorPane();
					remarksEditorPane.setPreferredSize(new Dimension(300, 100));
					remarksEditorPane.setEditable(false);
					remarksScrollPane.setViewportView(remarksEditorPane);
				}
			}
		}
		{
			progressPanel = new JPanel();
			progressPanel.setLayout(new BorderLayout());
			progressPanel.setBorder(new TitledBorder(null, resources.getString("PROGRESS"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
			getContentPane().add(progressPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			{
				progressScrollPane = new JScrollPane();
				progressPanel.add(progressScrollPane);
				{
					progressList = new JList();
					progressList.setVisibleRowCount(10);
					progressScrollPane.setViewportView(progressList);
				}
			}
		}
		{
			buttonPanel = new JPanel();
			{
				FlowLayout buttonPanelLayout = new FlowLayout();
				buttonPanelLayout.setAlignment(FlowLayout.RIGHT);
				buttonPanel.setLayout(buttonPanelLayout);
			}
			getContentPane().add(buttonPanel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			{
				upgradeButton = new JButton();
				// The focus listener lets a user cancel a pending auto start just by moving focus
				// away from this button.
				upgradeButton.addFocusListener(new UpgradeButtonFocusListener());
				upgradeButton.addActionListener(new UpgradeButtonActionListener());
				// Disabled until the constructor finds at least one server.
				upgradeButton.setEnabled(false);
				upgradeButton.setText(resources.getString("UPGRADE"));
				buttonPanel.add(upgradeButton);
			}
			{
				stopButton = new JButton();
				stopButton.addActionListener(new StopButtonActionListener());
				stopButton.setEnabled(false);
				stopButton.setText(resources.getString("INTERRUPT"));
				buttonPanel.add(stopButton);
			}
			{
				closeButton = new JButton();
				closeButton.addActionListener(new CloseButtonActionListener());
				closeButton.setText(resources.getString("CLOSE"));
				buttonPanel.add(closeButton);
			}
		}
	}
	
	private class ThisWindowListener extends WindowAdapter {
		@Override
		public void windowOpened(WindowEvent evt) {
			// With a delay of 5, the daemon thread sleeps 5000 ms and then clicks upgrade on the
			// event thread. Upgrade gets focus first, so moving focus away later interrupts the
			// sleep and ends the thread without clicking.
			if (autoStartDelay == 0) {
				upgradeButton.doClick();
			} else if (autoStartDelay > 0) {
				upgradeButton.requestFocusInWindow();
				autoStartThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(autoStartDelay * 1000);
						} catch (Exception e) {
							autoStartThread = null;
							return;
						}
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								// The field is cleared before the click, so the upgrade listener
								// does not interrupt this very thread.
								autoStartThread = null;
								upgradeButton.doClick();
							}
						});
					}
				});
				// A daemon thread cannot keep the JVM alive after the window is disposed.
				autoStartThread.setDaemon(true);
				autoStartThread.start();
			}
		}
	}
	
	private class UpgradeButtonFocusListener extends FocusAdapter {
		@Override
		public void focusLost(FocusEvent evt) {
			if (autoStartThread != null) autoStartThread.interrupt();
		}
	}
	
	private class UpgradeButtonActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent evt) {
			// Any upgrade, whether clicked or automatic, cancels a pending countdown so the
			// upgrade cannot start a second time.
			if (autoStartThread != null) autoStartThread.interrupt();
			if (serverComboBox.getSelectedIndex() < 0) return;
			// The whole upgrade runs off the event thread; the controls are disabled before it
			// starts, so only one worker runs at a time.
			upgradeThread = new Thread(new Runnable() {
				@Override
				public void run() {
					running = true;
					interrupted = false;
					try {
						// For example, "http@host#8080" gives protocol HTTP, host "host" and port
						// 8080. Any prefix other than "http", and no prefix at all, means FTP. A
						// port that is not a number is still stripped but leaves -1, the default
						// port.
						String serverAddress = serverAddresses.elementAt(serverComboBox.getSelectedIndex());
						protocol = "";
						int p = serverAddress.indexOf("@");
						if (p >= 0) {
							protocol = serverAddress.substring(0, p).toUpperCase();
							serverAddress = serverAddress.substring(p + 1);
						}
						if (!protocol.equals(PROTOCOL_HTTP)) protocol = PROTOCOL_FTP;
						int port = -1;
						p = serverAddress.indexOf("#");
						if (p >= 0) {
							try {
								port = Integer.parseInt(serverAddress.substring(p + 1));
							} catch (Exception e) {
							}
							serverAddress = serverAddress.substring(0, p);
						}
						String basePath = "/";
						String authorization = null;
						if (protocol.equals(PROTOCOL_FTP)) {
							appendProgress(MessageFormat.format(resources.getString("MSG_CONNECTING_TO_SERVER"), serverAddress));
							FTPClient ftpClient = new FTPClient();
							activeConnection = ftpClient;
							if (port >= 0) ftpClient.connect(serverAddress, port);
							else ftpClient.connect(serverAddress);
							// A rejected login is thrown like any other error and handled by the
							// outer catch.
							if (!ftpClient.login(userName, password)) {
								throw new Exception(resources.getString("MSG_LOGIN_FAILED"));
							}
							ftpClient.enterLocalPassiveMode();
							// The server's working directory becomes the base for relative paths
							// and always ends in '/'; for example, "/pub" becomes "/pub/".
							String serverPath = ftpClient.printWorkingDirectory();
							if (serverPath == null || serverPath.length() == 0) serverPath = "/";
							serverPath = serverPath.replace('\\', '/');
							if (serverPath.charAt(serverPath.length() - 1) != '/') serverPath += '/';
							basePath = serverPath;
						} else if (protocol.equals(PROTOCOL_HTTP)) {
							if (userName != null && userName.length() > 0) {
								// Builds an HTTP Basic header from "user:password", using an empty
								// password when none is given; without a user name no header is
								// sent.
								authorization = "Basic " + Base64.getEncoder().encodeToString((userName + ":" + ((password == null) ? "" : password)).getBytes());
							}
						}
						// Both passes iterate this snapshot of the keys, in hash order rather than
						// file order, so removing keys during a loop does not disturb it.
						String[] keys = controlProperties.keySet().toArray(new String[0]);
						File dir = new File(downloadDirectory);
						// When the directory is missing and cannot be created, the error message
						// is the directory path itself.
						if (!dir.exists() && !dir.mkdir()) throw new Exception(downloadDirectory);
						// Download pass: fetches each pending file into the download directory
						// under a temporary name.
						for (int i = 0;i < keys.length;i++) {
							if (interrupted) break;
							if (!running) break;
							String key = keys[i];
							// Only keys longer than the prefix count; a bare "file$" key is
							// skipped here and removed only during the final cleanup.
							if (key.indexOf(FILE_KEY_PREFIX) == 0 && key.length() > FILE_KEY_PREFIX.length()) {
								// file item
								String value = controlProperties.getProperty(key);
								String[] keyItems = key.substring(FILE_KEY_PREFIX.length()).split(";");
								// A key without both a directory part and a file name, or one with
								// an empty value, is dropped so it is not written back to the
								// control file.
								if (keyItems.length < 2 || keyItems[1].length() == 0 || value == null || value.length() == 0) {
									// invalid key
									// remove the key
									controlProperties.remove(key);
									continue;
								}
								String fileName = keyItems[1];
								if (fileName.charAt(fileName.length() - 1) == '?') {
									// file is only to be deleted, nothing to download
									continue;
								}
								// a trailing '|' requests an ASCII transfer
								String ext = "bin";
								if (fileName.charAt(fileName.length() - 1) == '|') {
									fileName = fileName.substring(0, fileName.length() - 1);
									ext = "txt";
								}
								String[] valueItems = value.split(";");
								// A non-empty third value item means an earlier run already
								// downloaded the file, but installing it did not finish. That file
								// is reused instead of fetched again.
								if (valueItems.length > 2 && valueItems[2].length() > 0) {
									// already downloaded, ignore
									continue;
								}
								// The value needs at least a path and a version; a shorter value
								// throws and ends the run with an error.
								String localPath = valueItems[0];
								String version = valueItems[1];
								String downloadedFileName = null;
								if (valueItems.length > 2) downloadedFileName = valueItems[2];
								else {
									try {
										// createTempFile gives a unique name, such as
										// "tmp123.downloaded", inside the download directory.
										downloadedFileName = File.createTempFile("tmp", ".downloaded", new File(downloadDirectory)).getName();
									} catch (Exception e) {
										running = false;
										errorMessage = describeError(e);
										break;
									}
								}
								// Written back at 482 only after the transfer succeeds, so the
								// saved control file never points to a partial download.
								String newValue = localPath + ";" + version + ";" + downloadedFileName;
								appendProgress(MessageFormat.format(resources.getString("MSG_DOWNLOADING_FILE"), fileName));
								// build the remote directory of the file
								remotePath = launchOptions.getProperty("path", "").replace('.', '/').replace('\\', '/');
								if (protocol.equals(PROTOCOL_FTP)) {
									if (remotePath.length() == 0 || remotePath.charAt(0) != '/') {
										remotePath = basePath + remotePath;
									}
								} else if (protocol.equals(PROTOCOL_HTTP)) {
									if (remotePath.length() == 0) remotePath = "/";
									else if (remotePath.charAt(0) != '/') remotePath = '/' + remotePath;
								}
								String downloadPath = remotePath;
								// The value's path is appended the same way. For example, remote
								// "/pub/app" and local "plugins" give "/pub/app/plugins". A
								// trailing '/' is then removed unless the path is just "/".
								localPath = localPath.replace('.', '/').replace('\\', '/');
								if (localPath.length() > 0 && localPath.charAt(0) == '/') localPath = localPath.substring(1);
								if (localPath.length() > 0) {
									if (downloadPath.length() > 0 && downloadPath.charAt(downloadPath.length() - 1) != '/') downloadPath += '/';
									downloadPath += localPath;
								}
								if (downloadPath.length() > 1 && downloadPath.charAt(downloadPath.length() - 1) == '/') downloadPath = downloadPath.substring(0, downloadPath.length() - 1);
								if (protocol.equals(PROTOCOL_FTP)) {
									FTPClient ftpClient = (FTPClient) activeConnection;
									if (downloadPath.length() > 0) {
										// An absolute directory is set for each file, so the order
										// of the files does not matter; a failed change ends the
										// pass.
										running = ftpClient.changeWorkingDirectory(downloadPath);
										if (!running) {
											errorMessage = MessageFormat.format(resources.getString("MSG_FAILED_TO_CHANGE_DIRECTORY"), downloadPath);
											break;
										}
									}
									// download
									if (ext.equals("txt")) ftpClient.setFileType(FTP.ASCII_FILE_TYPE);
									else ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
								}
								FileOutputStream out = new FileOutputStream(new File(downloadDirectory + File.separator + downloadedFileName));
								if (protocol.equals(PROTOCOL_FTP)) {
									FTPClient ftpClient = (FTPClient) activeConnection;
									// retrieveFile reports failure by returning false, which is
									// checked after the stream is closed.
									running = ftpClient.retrieveFile(fileName, out);
								} else if (protocol.equals(PROTOCOL_HTTP)) {
									URL url = new URL("http://" + serverAddress + (port > 0 ? ":" + port : "") + downloadPath + "/" + fileName);
									URLConnection connection = url.openConnection();
									connection.setDoInput(true);
									if (authorization != null) connection.setRequestProperty("Authorization", authorization);
									connection.connect();
									InputStream is = connection.getInputStream();
									// Exposes the stream to the stop button: closing it makes the
									// blocked read throw, which ends the worker through the outer
									// catch.
									activeConnection = is;
									byte buf[] = new byte[BUFFER_SIZE];
									int len;
									while ((len = is.read(buf)) != -1) {
										out.write(buf, 0, len);
									}
									is.close();
									activeConnection = is = null;
									// HTTP failures arrive as exceptions, so reaching this line
									// means success.
									running = true;
								}
								out.flush();
								out.close();
								if (!running) {
									errorMessage = MessageFormat.format(resources.getString("MSG_FAILED_DOWNLOAD_FILE"), downloadPath + (downloadPath.length() > 0 && downloadPath.charAt(downloadPath.length() - 1) != '/' ? "/" : "") + fileName);
									break;
								}
								// Records the temporary name so the control file saved at 495 lets
								// a later run resume.
								controlProperties.put(key, newValue);
							}
						}
						// The FTP session is needed only for the download pass and is closed
						// before any file is installed.
						if (protocol.equals(PROTOCOL_FTP)) {
							appendProgress(MessageFormat.format(resources.getString("MSG_DISCONNECTING_FROM_SERVER"), serverAddress));
							FTPClient ftpClient = (FTPClient) activeConnection;
							ftpClient.logout();
							ftpClient.disconnect();
							activeConnection = ftpClient = null;
						}
						// Saved between the passes, so a failure during install leaves a control
						// file whose entries point to the files already downloaded.
						if (controlFile != null && controlFile.length() > 0) {
							try {
								FileOutputStream out = new FileOutputStream(controlFile);
								controlProperties.store(out, null);
								out.close();
							} catch (Exception e) {
								running = false;
								errorMessage = describeError(e);
							}
						}
						// Install pass: it runs only when every download succeeded.
						if (running) {
							for (int i = 0;i < keys.length;i++) {
								if (interrupted) break;
								String key = keys[i];
								if (key.indexOf(FILE_KEY_PREFIX) == 0 && key.length() > FILE_KEY_PREFIX.length()) {
									// file item
									String value = controlProperties.getProperty(key);
									String[] keyItems = key.substring(FILE_KEY_PREFIX.length()).split(";");
									if (keyItems.length < 2 || keyItems[1].length() == 0 || value == null || value.length() == 0) {
										// invalid key
										// remove the key
										controlProperties.remove(key);
										continue;
									}
									// Here the destination directory comes from the key, while the
									// download pass took the remote sub-path from the value.
									String localPath = keyItems[0];
									String fileName = keyItems[1];
									// a trailing '?' marks a file that is only deleted
									boolean skipCopy = false;
									char lastc = fileName.charAt(fileName.length() - 1);
									if (lastc == '?' || lastc == '|') {
										fileName = fileName.substring(0, fileName.length() - 1);
										if (lastc == '?') skipCopy = true;
									}
									String[] valueItems = value.split(";");
									// Delete-only entries never got a downloaded name, so this
									// stays empty for them and is not used.
									String downloadedFileName = "";
									if (valueItems.length > 2) {
										downloadedFileName = valueItems[2];
									}
									try {
										// The path is relative to the working directory. Dots and
										// slashes become the platform separator, so "lib.ext"
										// becomes "lib/ext" on Unix, and one leading and one
										// trailing separator are removed.
										localPath = localPath.replace(".", File.separator).replace("/", File.separator).replace("\\", File.separator);
										if (localPath.length() > 0) {
											if (localPath.charAt(0) == File.separatorChar) localPath = localPath.substring(1);
											if (localPath.length() > 0 && localPath.charAt(localPath.length() - 1) == File.separatorChar) localPath = localPath.substring(0, localPath.length() - 1);
										}
										if (!skipCopy && localPath.length() > 0) {
											// Creates each missing level in turn; "a/b" checks "a"
											// and then "a/b".
											String[] items = localPath.split("\\" + File.separator);
											String checkPath = "";
											for (int j = 0;j < items.length;j++) {
												if (j > 0) checkPath += File.separator;
												checkPath += items[j];
												if (!new File(checkPath).exists()) new File(checkPath).mkdir();
											}
										}
										File dstFile = new File((localPath.length() > 0 ? localPath + File.separator : "") + fileName);
										// The existing file is removed first; for a '?' entry this
										// delete is the whole action.
										if (dstFile.exists()) dstFile.delete();
										if (!skipCopy) {
											File srcFile = new File(downloadDirectory + File.separator + downloadedFileName);
											appendProgress(MessageFormat.format(resources.getString("MSG_COPYING_FILE"), fileName));
											// transferTo may move fewer bytes than requested, so
											// the loop repeats. A zero result stops it to avoid
											// spinning, and a short copy is caught at 569.
											FileInputStream in = new FileInputStream(srcFile);
											FileChannel ic = in.getChannel();
											FileOutputStream out = new FileOutputStream(dstFile);
											FileChannel oc = out.getChannel();
											long pos = 0;
											long toCopy = ic.size();
											try {
												while (pos < toCopy) {
													long c = ic.transferTo(pos, toCopy - pos, oc);
													if (c <= 0) break;
													pos += c;
												}
											} finally {
												ic.close();
												in.close();
												// Forces the copied content to the disk before
												// closing, and before the staged source is deleted
												// at 572.
												oc.force(false);
												oc.close();
												out.close();
											}
											if (pos < toCopy) {
												throw new Exception(MessageFormat.format(resources.getString("MSG_FAILED_DOWNLOAD_FILE"), fileName));
											}
											srcFile.delete();
										}
									} catch (Exception e) {
										// The first failure stops the pass. Keys not yet processed
										// stay in the control file saved earlier, so a rerun can
										// resume from the downloaded files.
										running = false;
										errorMessage = describeError(e);
										break;
									}
									// remove the key
									controlProperties.remove(key);
								}
							}
							// When all files are installed, "version.new" (if non-empty) replaces
							// "version", every key with the file prefix is dropped, and the
							// control file is saved again.
							if (running && controlFile != null && controlFile.length() > 0) {
								// remove from control file
								String newVersion = controlProperties.getProperty("version.new");
								if (newVersion != null && newVersion.length() > 0) {
									controlProperties.put("version", newVersion);
									controlProperties.remove("version.new");
								}
								for (int i = 0;i < keys.length;i++) {
									String key = keys[i];
									if (key.indexOf(FILE_KEY_PREFIX) == 0) {
										controlProperties.remove(key);
									}
								}
								try {
									FileOutputStream out = new FileOutputStream(controlFile);
									controlProperties.store(out, null);
									out.close();
								} catch (IOException e) {
									running = false;
									errorMessage = describeError(e);
								}
							}
						}
					} catch (Throwable t) {
						running = false;
						errorMessage = describeError(t);
					}
					// Final step, on the event thread: it restores the controls and reports, but
					// shows nothing if the stop button was used.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							serverComboBox.setEnabled(true);
							upgradeButton.setEnabled(true);
							stopButton.setEnabled(false);
							closeButton.setEnabled(true);
							if (!interrupted) {
								if (running) {
									DefaultListModel m = (DefaultListModel) progressList.getModel();
									m.add(m.size(), resources.getString("MSG_UPGRADING_DONE"));
									// The information dialog would block an unattended auto start,
									// so it appears only when no delay was configured.
									if (autoStartDelay < 0) {
										JOptionPane.showMessageDialog(UpgraderFrame.this, resources.getString("MSG_UPGRADING_DONE"), getTitle(), JOptionPane.INFORMATION_MESSAGE);
									}
									try {
										// The command file is named after the Upgrader class with
										// ".cln", in the working directory. Its entry is looked up
										// by the exact os.name, such as "Linux", then by
										// "default". Runtime.exec splits the command on
										// whitespace, and a missing file is only printed and does
										// not prevent the launch.
										FileInputStream in = new FileInputStream(System.getProperty("user.dir") + File.separator + Upgrader.class.getSimpleName() + ".cln");
										cleanupCommands.load(in);
										in.close();
										String command = cleanupCommands.getProperty(System.getProperty("os.name"));
										if (command == null || command.length() == 0) command = cleanupCommands.getProperty("default");
										if (command != null && command.length() > 0) Runtime.getRuntime().exec(command);
									} catch (Exception e) {
										e.printStackTrace();
									}
									if (launchCheckBox.isSelected()) {
										// launch application
										if (mainClass != null && mainClass.length() > 0) {
											try {
												ArrayList<String> params = new ArrayList<String>();
												// Builds "java [launch.options split on whitespace]
												// [-classpath cp] mainClass [arguments]" with the
												// java binary of the running JVM. For example,
												// "-Xmx512m -Dx=1" adds two entries.
												params.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
												if (launchArgs != null && launchArgs.length() > 0) {
													params.addAll(Arrays.asList(launchArgs.trim().split("\\s+")));
												}
												if (classPath != null && classPath.length() > 0) {
													params.add("-classpath");
													params.add(classPath);
												}
												params.add(mainClass);
												if (launchArguments != null) params.addAll(launchArguments);
												new ProcessBuilder(params).start();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										// close window
										closeButton.doClick();
									}
								} else {
									JOptionPane.showMessageDialog(UpgraderFrame.this, errorMessage, getTitle(), JOptionPane.ERROR_MESSAGE);
								}
							}
						}
					});
				}
			});
			// Locks the controls for the run; the final step or the stop button unlocks them.
			serverComboBox.setEnabled(false);
			upgradeButton.setEnabled(false);
			stopButton.setEnabled(true);
			closeButton.setEnabled(false);
			upgradeThread.start();
		}
	}
	
	private class StopButtonActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent evt) {
			// Aborting the FTP transfer or closing the HTTP stream unblocks the worker's I/O. The
			// interrupted flag then ends its loops and keeps it silent at the end.
			if (JOptionPane.showConfirmDialog(UpgraderFrame.this, resources.getString("MSG_INTERRUPT_UPGRADING_PROMPT"), getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
				Thread t = upgradeThread;
				if (protocol.equals(PROTOCOL_FTP)) {
					FTPClient client = (FTPClient)activeConnection;
					if (client != null) {
						try {
							client.abort();
						} catch (IOException e) {
						}
					}
				} else if (protocol.equals(PROTOCOL_HTTP)) {
					InputStream is = (InputStream)activeConnection;
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
				if (t != null) {
					interrupted = true;
					t.interrupt();
				}
				t = null;
				activeConnection = null;
				// The controls are re-enabled here, without waiting for the worker to finish.
				serverComboBox.setEnabled(true);
				upgradeButton.setEnabled(true);
				stopButton.setEnabled(false);
				closeButton.setEnabled(true);
			}
		}
	}
	
	private class CloseButtonActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent evt) {
			dispose();
		}
	}
	
	/**
	 * invokeAndWait blocks the worker until the row is added and scrolled into view, so progress
	 * appears in order. It must be called off the event thread, and any failure propagates to the
	 * worker's outer catch.
	 */
	private void appendProgress(final String message) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				DefaultListModel m = (DefaultListModel)progressList.getModel();
				int p = m.size();
				m.add(m.size(), message);
				// p is the index of the new row, read before adding it, so the list scrolls to
				// show that row.
				progressList.scrollRectToVisible(progressList.getCellBounds(p, p));
			}
		});
	}
}
