/*
 * Probes the network under HttpCommunicator's shared lock. When retrying it tries modes 1, 2 and 3
 * in turn, otherwise only mode 1. It applies the first mode that connects or falls back to mode 2,
 * then clears the running flag and wakes threads waiting on the lock.
 */
package unnamed;

final class RetryTask implements Runnable
{
	private final Boolean retry;
	private final HttpCommunicator owner;

	RetryTask(HttpCommunicator owner, Boolean retry) {
		this.owner = owner;
		this.retry = retry;
	}

	public final void run() {
		synchronized(HttpCommunicator.lock) {
			boolean connected = false;
			int mode = HttpCommunicator.getNetworkMode();
			int[] modes = new int[]{1, 2, 3};
			int attempts = this.retry ? 3 : 1;

			for (int i = 0; i < attempts; ++i) {
				mode = modes[i];
				connected = HttpCommunicator.isConnectionOk(this.owner, mode);
				HttpCommunicator.setInitialized(connected);
				if (connected) {
					break;
				}
			}

			HttpCommunicator.setInitialized(connected);
			if (connected) {
				HttpCommunicator.applyNetworkMode(this.owner, mode);
			} else {
				HttpCommunicator.fallbackNetworkMode(2);
			}

			HttpCommunicator.resetRunning(false);
			HttpCommunicator.lock.notifyAll();
		}
	}
}
