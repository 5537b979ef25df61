/*
 * Listener interface with start and stop callbacks, each receiving a FadeEvent.
 */
package fire;

import java.util.EventListener;

public interface FadeListener extends EventListener {
	void start(FadeEvent e);

	void stop(FadeEvent e);
}
