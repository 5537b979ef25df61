/*
 * The constructor starts a thread that sets the label's visibility to the given flag once; hide
 * hides it on the calling thread.
 */
package fire;

import java.awt.Label;

class LabelVisibilityThread extends Thread implements Runnable
{
	Label label;
	boolean visible = false;

	public LabelVisibilityThread(Label label, boolean visible)
	{
		this.label = label;
		this.visible = visible;
		start();
	}

	public void run()
	{
		label.setVisible(visible);
	}
	public void hide()
	{
		label.setVisible(false);
	}
}
