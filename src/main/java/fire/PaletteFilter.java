/*
 * Image filter that leaves pixel values unchanged but replaces any indexed color model with its
 * own palette. setFirePalette builds gradients from black through dark blue, red and yellow to
 * white, then installs them through setPalette with one alpha value for every entry.
 */
package fire;

import java.awt.image.IndexColorModel;
import java.awt.image.RGBImageFilter;

public class PaletteFilter extends RGBImageFilter {
	IndexColorModel colorModel;

	public PaletteFilter() {
		// Lets RGBImageFilter swap whole index color models instead of filtering each pixel.
		canFilterIndexColorModel = true;
	}

	public int filterRGB(int x, int y, int rgb) {
		return rgb;
	}

	public synchronized void setPalette(int bpp, int entries, byte r[], byte g[], 
	byte b[], byte alpha) {
		byte a[] = new byte[entries];
		for (int i = 0; i < entries; i++) {
			a[i] = alpha;
		}
		colorModel = new IndexColorModel(bpp, entries, r, g, b, a);
	}

	public synchronized void setFirePalette(int bpp, int entries, byte alpha) {
		Palette p = new Palette();
		// black to dark blue
		p.addGradient(0, 23, 0, 0, 0, 0, 0, 95);
		// dark blue to red
		p.addGradient(24, 47, 0, 0, 95, 255, 0, 0);
		// red to yellow
		p.addGradient(48, 81, 255, 0, 0, 255, 255, 0);
		// yellow to white
		p.addGradient(82, 251, 255, 255, 0, 255, 255, 255);
		// white
		p.addGradient(252, 255, 255, 255, 255, 255, 255, 255);
		setPalette(bpp, entries, p.red, p.green, p.blue, alpha);
	}
	public synchronized IndexColorModel getColorModel() {
		return colorModel;
	}

	/**
	 * Ignores icm; returns null until a palette has been set.
	 */
	public IndexColorModel filterIndexColorModel(IndexColorModel icm) {
		return colorModel;
	}
}
