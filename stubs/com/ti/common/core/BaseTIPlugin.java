/*
 * Stand-in for the base plug-in class of the vendor's common plug-in, which no package registry
 * serves: it only starts and stops the plug-in's singleton, so SystemSetupPlugin runs under Eclipse.
 */
package com.ti.common.core;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public abstract class BaseTIPlugin extends Plugin
{
	/** Called once the bundle has started. */
	protected abstract void singletonInit();

	/** Called before the bundle stops. */
	protected abstract void singletonDispose();

	@Override
	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		singletonInit();
	}

	@Override
	public void stop(BundleContext context) throws Exception
	{
		singletonDispose();
		super.stop(context);
	}
}
