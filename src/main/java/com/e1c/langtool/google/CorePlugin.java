/*
 * Eclipse plug-in activator that keeps the running instance in a static field between start and
 * stop, so logError writes an ERROR status with the exception to the plug-in log only while the
 * bundle is active and silently drops it otherwise.
 */
package com.e1c.langtool.google;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * Активатор плагина.
 */
public class CorePlugin extends Plugin {
	public static final String PLUGIN_ID = "com.e1c.langtool.google"; //$NON-NLS-1$

	private static CorePlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static void logError(Throwable e) {
		if (plugin != null) {
			plugin.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e));
		}
	}
}
