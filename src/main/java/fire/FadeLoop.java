/*
 * Starts a daemon thread at construction that takes from the shared ValueBuffer without end.
 */
package fire;

class FadeLoop implements Runnable {
	ValueBuffer fader;
	Thread thread;

	public FadeLoop(ValueBuffer fader) {
		this.fader = fader;
		thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}

	public void run() {
		while (true) {
			fader.take();
		}
	}
}
