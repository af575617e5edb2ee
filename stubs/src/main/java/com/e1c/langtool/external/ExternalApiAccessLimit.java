// Stand-in for Language Tool's API (1C:EDT, com.e1c.langtool.external): only the members this plug-in calls.
package com.e1c.langtool.external;

import java.time.Duration;

/**
 * Counts calls and symbols within the current period of each; when a limit
 * would be passed, waits until that period is over.
 */
public class ExternalApiAccessLimit {
	private final Window calls;
	private final Window symbols;

	public ExternalApiAccessLimit(Duration callPeriod, int callLimit, Duration symbolPeriod, int symbolLimit) {
		calls = new Window(callPeriod, callLimit);
		symbols = new Window(symbolPeriod, symbolLimit);
	}

	public void checkOrWaitAccessApiLimits() {
		calls.take(1);
	}

	public void checkOrWaitSymbolLimits(int count) {
		symbols.take(count);
	}

	private static final class Window {
		private final long periodNanos;
		private final int limit;
		private long start = System.nanoTime();
		private long used;

		Window(Duration period, int limit) {
			this.periodNanos = period.toNanos();
			this.limit = limit;
		}

		synchronized void take(int amount) {
			long now = System.nanoTime();
			if (now - start >= periodNanos) {
				start = now;
				used = 0;
			} else if (used > 0 && used + amount > limit) {
				sleepNanos(start + periodNanos - now);
				start = System.nanoTime();
				used = 0;
			}
			used += amount;
		}

		private static void sleepNanos(long nanos) {
			try {
				Thread.sleep(nanos / 1_000_000, (int) (nanos % 1_000_000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new TranslationServiceException(e);
			}
		}
	}
}
