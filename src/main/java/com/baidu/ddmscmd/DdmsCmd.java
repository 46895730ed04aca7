/*
 * Connects to adb through ddmlib and keeps a table of connected devices, filled by the bridge's
 * device callbacks. It then parses command-line arguments, and for the "dumphprof" command asks
 * one application on the chosen device for a heap dump. The result arrives later through the inner
 * handler, which pulls or saves the file. init must run before processCmds, and processCmds sleeps
 * first so that the connect callbacks have time to fill the table.
 */
package com.baidu.ddmscmd;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.Client;
import com.android.ddmlib.ClientData;
import com.android.ddmlib.IDevice;
import com.android.ddmlib.SyncService;

import java.io.File;
import java.util.Hashtable;

public class DdmsCmd implements AndroidDebugBridge.IClientChangeListener,
		AndroidDebugBridge.IDebugBridgeChangeListener, AndroidDebugBridge.IDeviceChangeListener {
	private static final String TAG = DdmsCmd.class.getSimpleName();

	/**
	 * Keyed by serial number; written by the connect and disconnect callbacks on ddmlib's threads
	 * and read by dumpHprof, so a synchronized Hashtable is used.
	 */
	private Hashtable<String, IDevice> mDevices = new Hashtable<String, IDevice>();

	/** Set once a heap dump is sent, so that Main waits for its answer. */
	boolean mHprofDumpSent;

	/**
	 * An empty location means "adb" is found on the PATH; otherwise a "platform-tools" sibling of
	 * location is preferred, e.g. "/sdk/tools" gives "/sdk/platform-tools/adb" when that directory
	 * exists, else "/sdk/tools/adb".
	 */
	void init(String location) {
		Log.d("TAG ", "init");
		if (location == null || location.length() == 0) {
			location = "adb";
		} else {
			File hierarchy = new File(new File(location).getParent(),
					"platform-tools");
			if (hierarchy.isDirectory()) {
				location = hierarchy.getAbsolutePath() + File.separator + "adb";
			} else {
				location = location + File.separator + "adb";
			}
		}

		// ddmlib requires init before createBridge; forceNewBridge replaces any bridge already
		// created in this process.
		AndroidDebugBridge.init(true /* debugger support */);
		AndroidDebugBridge.createBridge(location, true /* forceNewBridge */);
		AndroidDebugBridge.addClientChangeListener(this);
		AndroidDebugBridge.addDebugBridgeChangeListener(this);
		AndroidDebugBridge.addDeviceChangeListener(this);
	}

	@Override
	public void clientChanged(Client client, int changeMask) {
		Log.d(TAG, "clientChanged " + client);

	}

	@Override
	public void bridgeChanged(AndroidDebugBridge bridge) {
		Log.d(TAG, "bridgeChanged");
	}

	@Override
	public void deviceConnected(IDevice device) {
		String deviceSerialNumber = device.getSerialNumber();
		Log.d(TAG, "deviceConnected：" + deviceSerialNumber);
		mDevices.put(deviceSerialNumber, device);
	}

	@Override
	public void deviceDisconnected(IDevice device) {
		String deviceSerialNumber = device.getSerialNumber();
		Log.d(TAG, "deviceDisconnected: " + deviceSerialNumber);
		mDevices.remove(deviceSerialNumber);
	}

	@Override
	public void deviceChanged(IDevice device, int changeMask) {
		Log.d(TAG, "deviceChanged");
	}

	/**
	 * Values are glued to their flags, as in "-pcom.example"; any other argument without a leading
	 * dash becomes the command, with the last one winning, and other dash arguments are ignored.
	 * An interrupted wait is only printed, and parsing still goes on.
	 */
	void processCmds(String[] args) {
		String cmd = null;
		String target = null;
		String packageName = null;

		try {
			waitInitFinish();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		for (String item : args) {
			if (item.startsWith("-s")) {
				target = item.substring("-s".length());
			} else if (item.startsWith("-p")) {
				packageName = item.substring("-p".length());
			} else {
				if (!item.startsWith("-"))
					cmd = item;
			}
		}

		if (cmd != null && cmd.length() > 0) {
			if (cmd.equals("dumphprof")) {
				dumpHprof(target, packageName);
			}
		} else {
			Log.e(TAG, "processCmds args invalidate, cmd = null");
		}
	}

	// Gives the bridge time to discover the connected devices.
	private void waitInitFinish() throws InterruptedException {
		Thread.sleep(2000);
	}

	private void dumpHprof(String serialNumber, String packageName) {
		if (packageName == null || packageName.length() == 0) {
			Log.e(TAG, "dumpHprof param invalidate, packageName is needed");
			return;
		}

		IDevice device = null;
		// With no -s, exactly one device is picked automatically, several give an error, and none
		// leaves device null for the check below.
		if (serialNumber == null && mDevices.size() > 1) {
			Log.e(TAG, "dumpHprof device not found. -s param need.");
			return;
		} else if (serialNumber == null && mDevices.size() == 1) {
			device = mDevices.elements().nextElement();
		} else if (serialNumber != null) {
			device = mDevices.get(serialNumber);
		}

		if (device == null) {
			Log.e(TAG, "dumpHprof device not found.");
			return;
		}

		// The handler is global to ClientData and must be in place before the dump request,
		// because the result comes back asynchronously.
		ClientData.setHprofDumpHandler(new HProfHandler());

		Log.d(TAG,
				"dumpHprof start, device: " + device.getSerialNumber()
						+ "packageName: " + packageName);
		Client testClient = device.getClient(packageName);
		Log.d(TAG, "dumpHprof start, client: " + testClient);
		if (testClient == null) {
			Log.e(TAG, "dumpHprof client not found.");
			return;
		}
		testClient.dumpHprof();
		// Only the request has been sent here; success or failure is reported later through
		// HProfHandler.
		mHprofDumpSent = true;
	}

	private class HProfHandler extends BaseFileHandler implements
			ClientData.IHprofDumpHandler {

		@Override
		protected String getDialogTitle() {
			return null;
		}

		@Override
		public void onEndFailure(Client client, String message) {
			String msg = String
					.format("Unable to create HPROF file for application '%1$s'\n\n%2$s"
							+ "Check logcat for more information.",
							client.getClientData().getClientDescription(),
							message != null ? message + "\n\n" : "");

			Log.e(TAG, msg);
		}

		@Override
		public void onSuccess(String remoteFilePath, Client client) {
			String msg = "";
			IDevice device = client.getDevice();
			try {
				SyncService sync = client.getDevice().getSyncService();
				if (sync != null) {
					String name = client.getClientData()
							.getClientDescription()
							+ ".hprof";
					promptAndPull(sync, name, remoteFilePath, "Save HPROF file");
				} else {
					msg = "Unable to download HPROF file from device '%1$s'.";

					Log.e(TAG, String.format(msg, device.getSerialNumber()));
				}
			} catch (Exception e) {
				Log.e(TAG, e);
			}
		}

		@Override
		public void onSuccess(byte[] data, Client client) {
			String name = client.getClientData().getClientDescription()
					+ ".hprof";

			promptAndSave(name, data, "Save HPROF file");
		}
	}
}
