package com.ti.ccstudio.system.setup;

import com.ti.common.core.BaseTIPlugin;

import org.eclipse.core.runtime.Platform;

public class SystemSetupPlugin extends BaseTIPlugin
{
    /* Plugin ID constant. */
	public static final String PLUGIN_ID = "com.ti.ccstudio.system.setup"; //$NON-NLS-1$

	// Trace option, turned on through the platform debug options.
	public static final String DEBUG_OPT__INIT_DEVICES = PLUGIN_ID + "/init/devices";
	/**
	 * Read once when the class loads; an unset option gives null, which Boolean.parseBoolean turns
	 * into false.
	 */
	public static final boolean TRACE__INIT_DEVICES = Boolean.parseBoolean(Platform.getDebugOption(DEBUG_OPT__INIT_DEVICES));
	
	/** The instance of this plugin class. */
	private static SystemSetupPlugin plugin;

	/** Initializes this plugin instance. */
	@Override
	protected void singletonInit()
	{
		plugin = this;
	}

	/** Releases this plugin instance. */
	@Override
	protected void singletonDispose()
	{
		plugin = null;
	}

	/** 
	 * Access the plugin instance 
	 */
	public static SystemSetupPlugin getDefault()
	{
		// Returns null before singletonInit runs and after singletonDispose.
		return plugin;
	}

}
