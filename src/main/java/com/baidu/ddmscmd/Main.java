package com.baidu.ddmscmd;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.Client;

import java.util.concurrent.CountDownLatch;

/** Starts DdmsCmd and ends the program once a heap dump that it sent is answered. */
public class Main {
	public static void main(String[] args) throws InterruptedException {
		CountDownLatch hprofDone = new CountDownLatch(1);
		DdmsCmd ddmsCmd = new DdmsCmd();
		ddmsCmd.init(System.getProperty("com.android.ddms.bindir"));
		AndroidDebugBridge.addClientChangeListener((client, changeMask) -> {
			if ((changeMask & Client.CHANGE_HPROF) != 0) {
				hprofDone.countDown();
			}
		});
		ddmsCmd.processCmds(args);
		if (ddmsCmd.mHprofDumpSent) {
			hprofDone.await();
		}
		AndroidDebugBridge.terminate();
	}
}
