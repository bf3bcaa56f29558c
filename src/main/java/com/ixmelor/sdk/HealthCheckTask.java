package com.ixmelor.sdk;

/**
 * One-off follow-up after a failed check. It resumes periodic checks only if the native proxy is
 * still listening.
 */
final class HealthCheckTask implements Runnable {
	final HealthChecker checker;
	
	HealthCheckTask(HealthChecker checker) {
		this.checker = checker;
	}

	public final void run() {
		if (checker.cproxy.isListening()) {
			// resume health checking
			checker.start();
		}
		else {
			// the cproxy health checker will already have been shut down, so just wait for the next network change
			checker.stop();
		}
	}
}
