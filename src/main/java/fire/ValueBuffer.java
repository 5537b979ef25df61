/*
 * One-slot handoff on the object's monitor: put waits while a value is pending, then marks it
 * ready and stores it; take waits at most 10 ms for one, clears the flag and returns the current
 * value even if nothing new arrived.
 */
package fire;

class ValueBuffer {
	private int value;
	boolean ready = false;

	public ValueBuffer(int initialValue) {
		this.value = initialValue;
	}

	public synchronized int take() {
		if (!ready) {
			try {
				wait(10);
			}
			catch (InterruptedException e) {
			}
			catch (IllegalArgumentException ex) {
				System.out.println(" IllegalArgumentException ex From synchronized int getC () class Fading");
			}
			catch (IllegalMonitorStateException ex) {
				System.out.println(" IllegalMonitorStateException ex From synchronized int getC () class Fading");
			}
		}
		ready = false;
		notifyAll();
		return value;
	}

	public synchronized void put(int value) {
		if (ready) {
			try {
				wait();
			}
			catch (InterruptedException e) {
			}
		}
		ready = true;
		notifyAll();
		this.value = value;
	}
}
