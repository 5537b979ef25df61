/*
 * Builds a 256-entry color table, stored both as separate red, green and blue byte arrays and as
 * packed 0xRRGGBB ints.
 */
package fire;

class Palette {
	public byte red[], green[], blue[];
	public int rgb[];

	public Palette() {
		red = new byte[256];
		green = new byte[256];
		blue = new byte[256];
		rgb = new int[256];
	}

	public void addGradient(int first, int last, int r, int g, int b, int rr, 
	int gg, int bb) {
		for (int i = 0; i <= last - first; i++) {
			// Scale runs from 0 at first to 1 at last, so both end indexes get exactly their end
			// colors.
			float scale = (float)i / (last - first);
			setColor(first + i, (byte)(r + (rr - r) * scale), (byte)(g + (gg - g) * scale), 
			(byte)(b + (bb - b) * scale));
		}
	}

	public void setColor(int index, byte r, byte g, byte b) {
		red[index] = r;
		green[index] = g;
		blue[index] = b;
		// Masking with 0xFF undoes sign extension, so a byte of -1 packs as 255.
		rgb[index] = (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
	}
}
