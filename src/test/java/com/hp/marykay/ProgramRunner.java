package com.hp.marykay;

import java.io.File;
import java.io.IOException;

import appserver.AppServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs each test in a sandbox of its own, as a new process would: the program keeps process-wide
 * state in statics (the dialogs of the root activity, the app stack, the global sandbox). The app
 * server stand-in lives outside the sandboxes, one for all tests.
 */
public class ProgramRunner extends RobolectricTestRunner {

	private static AppServer server;

	public static synchronized AppServer server(int port, File apps, String appName) throws IOException {
		if (server == null) {
			server = new AppServer(port, apps, appName);
		}
		return server;
	}

	public ProgramRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass(ProgramRunner.class.getName())
				.doNotAcquirePackage("appserver")
				.doNotAcquireClass("process." + method.getDeclaringClass().getName() + "." + method.getName())
				.build();
	}
}
