/*
 * Lifecycle of a module: Core.start calls start with itself, Core.stopModules calls stop, and
 * Core.transferConfig passes on new data.
 */
package net.pelvevik.android.core.modules;

import net.pelvevik.android.core.Core;

/**
 * A part of the SDK that measures something; the app adds it through the ConfigurationBuilder.
 */
public interface Module {
	String getName();

	void start(Core core);

	void stop();

	void transferConfig(Transferable config);
}
