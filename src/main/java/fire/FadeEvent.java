/*
 * Event carrying an integer value from a source; START and STOP are the defined constants.
 */
package fire;

import java.util.EventObject;

public class FadeEvent extends EventObject {
	protected int value;
	public static final int START = 0;
	public static final int STOP = 1;

	public FadeEvent(Object source, int value) {
		super(source);
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
