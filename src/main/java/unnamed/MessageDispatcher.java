/*
 * Runs a worker thread that takes messages from a MessageQueue and, for each message, calls
 * onMessage once for every registered entry with that entry's type, the entry object and the
 * message. Entries are kept in two parallel buffers, one for int types and one for objects,
 * matched by identity. They change only while lock is held, and dispatch holds the same lock, so a
 * registration waits until a message has reached every entry. Messages are processed only after
 * start; stop clears the running flag, the queue and both buffers.
 */
package unnamed;

public abstract class MessageDispatcher implements Runnable {
    private boolean running;
    private TypedBuffer typeQueue;
    private TypedBuffer objectQueue;
    private int priority;

    public MessageQueue messageQueue;
    private Thread thread;
    private final Object lock;
    
    public Object payload;
    
	public final void start(String uuid) {
		try {
			// A second call while running returns without creating another thread.
			if (running == true)
				return;
		
			running = true;
			thread = new Thread(this, uuid);
			thread.start();
		} catch (Exception e) {
		}
	}
	
	public final boolean addEntry(int type, Object obj) {
		int index;
		
		if (obj == null) {
			return false;
		}
		
		synchronized (lock) {
			// An object already registered, compared with ==, only has its type replaced, so each
			// object appears at most once.
			if ((index = indexOf(obj)) >= 0) {
				typeQueue.setInt(index, type);
				objectQueue.set(index, obj);
			} else {
				typeQueue.addInt(type);
				objectQueue.add(obj);
			}
		}
		
		return true;
	}
	
	private int indexOf(Object obj) {
		Object object;
		
		for (int i = 0; i < objectQueue.size(); i++) {
			if ((object = objectQueue.get(i)) == obj) {
				return i;
			}
		}
		
		return -1;
	}
	
	public boolean removeEntry(Object obj) {
		int index;
		boolean flag = false;
		
		if (obj == null) {
			return false;
		}
		
		synchronized (lock) {
			if ((index =  indexOf(obj)) >= 0) {
				typeQueue.removeInt(index);
				objectQueue.remove(index);
				flag = true;
			}
		}
		
		return flag;
	}

	public final boolean postMessage(Object object1, int i) {
		messageQueue.put(object1, i);
		return true;
	}

	public abstract void onMessage(int i, Object obj1, Object obj2);
	
	public void run() {
		Object obj;
		
		while (running) {
			MessageQueue queue = messageQueue;
			Object arg = payload;
			if ((obj = queue.take(0, arg, 0L)) != null) {
				synchronized (lock) {
					dispatch(obj);
				}
			}
		}
	}
	
	private boolean dispatch(Object data) {
		boolean ret = true;
		try {
			for (int i = 0; i < objectQueue.size(); i++) {
				// An exception from any onMessage call skips the remaining entries for that
				// message, but the run loop continues.
				onMessage(typeQueue.getInt(i), objectQueue.get(i), data);
			}
		} catch (Exception ex) {
			ret = false;
		}
		
		return ret;
	}

	public final void stop() {
		this.running = false;
		messageQueue.clear();
		synchronized (lock) {
			typeQueue.wipe();
			objectQueue.wipe();	
		}
	}

	public MessageDispatcher() {
		running = false;
		typeQueue = null;
		objectQueue = null;
		priority = 0;
		messageQueue = null;
		thread = null;
		lock = new Object();
		payload = null;
		typeQueue = new TypedBuffer((byte) 4, 5);
		objectQueue = new TypedBuffer((byte) 8, 5);
		messageQueue = new MessageQueue(0);
	}
}
