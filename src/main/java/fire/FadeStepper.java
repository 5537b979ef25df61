/*
 * Starts a daemon thread at construction that lowers the buffer's value by two every 35 ms while
 * it stays positive.
 */
package fire;

class FadeStepper implements Runnable {
	ValueBuffer fader;
	int value;
	Thread thread;

	public FadeStepper(ValueBuffer fader) {
		this.fader = fader;
		thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}

	public void run() {
		// For example, 5 becomes 3, then 1, then -1, which ends the loop.
		while ((value = fader.take()) > 0) {
			fader.put(value - 2);
			try {
				Thread.sleep(35);
			}
			catch (InterruptedException e) {
			}
		}
		// Reset the fader to zero.
		fader.put(0);
		thread = null;
	}
}
