/*
 * Checks that PeriodicThread calls perform repeatedly until interrupted, and that an exception
 * from perform ends the thread after that call.
 */
package prinovan.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class PeriodicThreadTest {

	static class Counter extends PeriodicThread {
		final AtomicInteger runs = new AtomicInteger();
		final CountDownLatch threeRuns = new CountDownLatch(3);
		final int failAt;

		Counter(int failAt) {
			super("Counter", 10, true);
			this.failAt = failAt;
		}

		@Override
		protected void perform() throws Exception {
			// Counting down before the failure check means the failing call counts too.
			threeRuns.countDown();
			if (runs.incrementAndGet() == failAt) {
				throw new IllegalStateException("stop");
			}
		}
	}

	@Test
	void performsRepeatedlyUntilInterrupted() throws Exception {
		// failAt -1 never matches, since runs counts up from 1, so this counter never fails.
		Counter counter = new Counter(-1);
		counter.start();
		assertTrue(counter.threeRuns.await(5, TimeUnit.SECONDS));
		counter.interrupt();
		counter.join(5000);
		assertFalse(counter.isAlive());
	}

	@Test
	void anExceptionFromPerformEndsTheThread() throws Exception {
		Counter counter = new Counter(2);
		counter.start();
		counter.join(5000);
		assertFalse(counter.isAlive());
		// Exactly 2: no call follows the one that threw.
		assertTrue(counter.runs.get() == 2);
	}
}
