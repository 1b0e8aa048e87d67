/*
 * Timer task that every 500 ms takes 500 off each queued TextItem's remaining time. When that time
 * reaches zero it reloads it from startSize, uses up one step and calls the owner's onCommand if
 * the state is 1. Items whose step count reaches zero are removed.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class TaskQueue extends TimerTask {

	Object lock = new Object();
	Vector queue = new Vector();

	private Timer timer = null;

	public TaskQueue() {
		this.timer = new Timer();
		try {
			// The first run is 500 ms after construction, and later runs follow every 500 ms on
			// the timer's own thread.
			this.timer.schedule(this, 500L, 500L);
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
		}
	}

	public final void addTask(TextItem task) {
		synchronized (lock) {
			queue.addElement(task);
			lock.notifyAll();
		}
	}

	public final void run() {
		synchronized (lock) {
			if (queue.size() <= 0) {
				try {
					// With an empty queue the timer thread blocks here until addTask or cancelAll
					// notifies it.
					lock.wait();
				} catch (InterruptedException ignored) {}
			}

			try {
				for (int i = 0; i < queue.size(); i++) {
					TextItem task = (TextItem)queue.elementAt(i);

					task.maxSize -= 500;

					if (task.maxSize <= 0) {
						task.maxSize = task.startSize;

						// A step count of -2147483647 is never decremented, so the task never expires
						if (task.step != -2147483647) {
							if (--task.step <= 0) {
								// i-- keeps the next item from being skipped; the removed item
								// still gets this final onCommand.
								queue.removeElementAt(i--);
							}
						}

						switch (task.state) {
							case 1 :
								task.owner.onCommand(task);
							break;

							default :
							break;

						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void removeTasksNamed(final String label) {
		if (label == null) {
			return;
		}

		synchronized (lock) {
			for (int i = 0; i < queue.size(); i++) {
				TextItem t = (TextItem)queue.elementAt(i);

				if (label.equals(t.label)) {
					queue.removeElementAt(i--);
				}
			}
		}
	}

	/**
	 * Also cancels the timer, so this queue runs no more ticks afterwards.
	 */
	public final void cancelAll() {
		synchronized (lock) {
			queue.removeAllElements();
			lock.notifyAll();
			timer.cancel();
		}
	}
}
