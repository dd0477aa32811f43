/*
 * Preloads each class listed with value T in a properties table, read from the working directory
 * or else the classpath, then opens the upgrade window with the command-line arguments.
 */
package com.jalratro.upgrader;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

public class Upgrader {
	public final static String autoLoadClassesFileName = Upgrader.class.getSimpleName() + ".alc";

	public Upgrader() {
	}

	public static void main(String args[]) {
		try {
// 加载可自动加载类表中的类
			Properties properties = new Properties();
			InputStream inputStream = null;
			try {
				inputStream = new FileInputStream(autoLoadClassesFileName);
			} catch (Exception ex) {
			}
			// A missing or unreadable local file falls back to the classpath copy; if neither
			// exists, no class is preloaded.
			if (inputStream == null) {
				inputStream = Upgrader.class.getClassLoader().getResourceAsStream(autoLoadClassesFileName);
			}
			if (inputStream != null) {
				properties.load(inputStream);
				inputStream.close();
			}
			for (Iterator<?> i = properties.keySet().iterator(); i.hasNext();) {
				String key = (String) i.next();
				if ("T".equalsIgnoreCase(properties.getProperty(key))) {
					try {
						// Runs the class's static initializers; a failed load is printed and
						// skipped.
						Class.forName(key);
					} catch (Exception ex) {
						System.out.println(ex.getMessage());
					}
				}
			}
// 显示升级主窗口
			new UpgraderFrame(args).setVisible(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
