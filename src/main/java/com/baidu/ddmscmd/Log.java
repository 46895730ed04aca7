package com.baidu.ddmscmd;

/** Prints debug lines to stdout and errors to stderr, each with its tag. */
class Log {
	static void d(String tag, String msg) {
		System.out.println(tag + ": " + msg);
	}

	static void e(String tag, String msg) {
		System.err.println(tag + ": " + msg);
	}

	static void e(String tag, Throwable t) {
		System.err.print(tag + ": ");
		t.printStackTrace();
	}
}
