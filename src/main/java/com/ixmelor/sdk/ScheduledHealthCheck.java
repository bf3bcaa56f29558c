/*
 * Fixed-rate job that runs one local-proxy probe per tick, with one retry allowed.
 */
package com.ixmelor.sdk;

final class ScheduledHealthCheck implements Runnable {
	final HealthChecker checker;
	
	ScheduledHealthCheck(HealthChecker checker) {
		this.checker = checker;
	}

	public final void run() {
		this.checker.checkProxy(false);
	}
}
