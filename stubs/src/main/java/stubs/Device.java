package stubs;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

/**
 * Stands in for an Android device: runs a class's main(String[]) inside a Robolectric sandbox
 * (SDK 35, the app's manifest, resources and assets from com/android/tools/test_config.properties
 * on the class path). Usage: stubs.Device CLASS [ARGS...]; stubs/bin/device does it with the build's
 * class path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {ShadowLocalSocket.class, ShadowLocalServerSocket.class})
public class Device {
	private static final String MAIN = "device.main";
	private static final String ARGS = "device.args";

	public static void main(String[] args) {
		if (args.length == 0) {
			System.err.println("usage: stubs.Device CLASS [ARGS...]");
			System.exit(2);
		}
		System.setProperty(MAIN, args[0]);
		// A String[] is shared by the sandbox's class loader, so the arguments pass unchanged.
		System.getProperties().put(ARGS, Arrays.copyOfRange(args, 1, args.length));
		Result result = new JUnitCore().run(Device.class);
		for (Failure failure : result.getFailures()) {
			failure.getException().printStackTrace();
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Throwable {
		try {
			Class.forName(System.getProperty(MAIN)).getMethod("main", String[].class).invoke(null, (Object) System.getProperties().get(ARGS));
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
