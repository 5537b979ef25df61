/*
 * Checks, each on its own, the pieces the visible behaviour rests on. These are blurring and
 * heating byte buffers, the fire palette, where a typewriter particle lands, scroll positions with
 * their pass counter, the fade stepper's countdown, FadeEvent dispatch and parameter parsing. Most
 * tests open a Fire only for its size and parsed fields and call one method directly, without a
 * render thread. Private fields are read and set by reflection through get() and set().
 */
package fire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The rules that the jobs rest on.
 */
public class FireRulesTest extends HostedFire {

	@Test
	public void blurUpTakesTheMeanOfEightNeighboursLessOne() {
		Fire fire = open("text=Fire");
		int w = fire.getWidth(), h = fire.getHeight();
		// Buffers are row-major, so cell (x, y) is at index y * w + x.
		byte[] source = new byte[w * h], output = new byte[w * h];
		Arrays.fill(source, (byte) 100);
		fire.blur_up(source, output, w, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// With every cell at 100, an interior cell's eight neighbours average 100, less
				// one gives 99. The bottom two rows and both edge columns lack a full
				// neighbourhood and stay 0.
				int expected = y >= h - 2 || x == 0 || x == w - 1 ? 0 : 99;
				assertEquals("at " + x + "," + y, expected, output[y * w + x]);
			}
		}
		source = new byte[w * h];
		// A lone 80 at (10, 50) sums to 80 for any cell that sees it, and 80 / 8 - 1 = 9. Row 48
		// sees it two rows below and (9, 50) sees it beside it, but row 47 is out of reach and
		// stays 0.
		source[50 * w + 10] = 80;
		fire.blur_up(source, output, w, h);
		assertEquals(9, output[48 * w + 10]);
		assertEquals(9, output[50 * w + 9]);
		assertEquals(0, output[47 * w + 10]);
	}

	@Test
	public void heatLightsTheTwoRowsAboveTheBottomWithTheMappedHeight() {
		// Each pair is a fireHeight parameter and the byte value heat() must write for it.
		int[][] cases = {{50, 90}, {81, 120}};
		for (int[] c : cases) {
			Fire fire = open("text=Fire", "flash=NO", "fireHeight=" + c[0]);
			int w = fire.getWidth(), h = fire.getHeight();
			byte[] buffer = new byte[w * h];
			fire.heat(buffer, w, h);
			// a block at the first or last column reaches one cell past the two rows
			for (int i = 0; i < buffer.length; i++) {
				boolean heatRows = i >= w * (h - 3) - 1 && i <= w * (h - 1);
				assertTrue("cell " + i, buffer[i] == 0 || heatRows && buffer[i] == c[1]);
			}
			int lit = 0;
			for (byte b : buffer) {
				lit += b != 0 ? 1 : 0;
			}
			// At least one cell must be lit, so an all-zero buffer cannot pass the loop above.
			assertTrue(lit > 0);
		}
	}

	@Test
	public void firePaletteRunsBlackBlueRedYellowWhite() {
		PaletteFilter filter = new PaletteFilter();
		filter.setFirePalette(8, 256, (byte) 255);
		IndexColorModel model = filter.getColorModel();
		// Each pair is a palette index and its RGB: black, dark blue, pure red, yellow, then white
		// at 255. getRGB adds opaque alpha, hence the 0xFF000000.
		int[][] edges = {{0, 0x000000}, {24, 0x00005F}, {48, 0xFF0000}, {82, 0xFFFF00}, {255, 0xFFFFFF}};
		for (int[] edge : edges) {
			assertEquals("index " + edge[0], 0xFF000000 | edge[1], model.getRGB(edge[0]));
		}
	}

	@Test
	public void particleLandsOnTheLineAtItsPlaceInTheText() throws InterruptedException {
		Graphics g = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB).getGraphics();
		// Far from the right edge it climbs as it runs; near it, it runs out of room and rises.
		for (int currentX : new int[] {0, 160}) {
			// The constructor starts the particle's thread itself; the join waits up to five
			// seconds for it to land before its fields are read.
			TypewriterAnimation a = new TypewriterAnimation("Fire", 200, 120, g, currentX, 2, 40, "dialog", 0, 20, 0, 0);
			a.thread.join(5000);
			assertEquals(a.topY, a.baselineY);
			// Once landed, the particle's start x plus the width of "re" must reach width -
			// currentX - 1.
			assertEquals(a.width - a.currentX - 1, a.startX + a.metrics.stringWidth("re"));
		}
	}

	@Test
	public void scrollingWrapsAtTheEdgeAndCountsAPass() {
		Fire fire = open("text=Fire", "speed=3");
		int w = fire.getWidth(), h = fire.getHeight();
		FontMetrics fm = fire.getFontMetrics(new Font("dialog", Font.PLAIN, 20));
		int sw = fm.stringWidth("Fire"), tall = fm.getAscent() + fm.getDescent();
		// direction: where a pass starts, where it stops moving, and the step
		int[][] passes = {{w, -sw, -3}, {-sw, w, 3}, {h + tall, 0, -3}, {-tall, h, 3}};
		// Setting scrollPos far out of range makes the first call wrap at once to the start
		// position and count pass 1.
		for (int d = 0; d < 4; d++) {
			int direction = d;
			set(fire, "scrollPos", 999999);
			set(fire, "completedCycles", 0);
			List<Integer> positions = new ArrayList<>();
			List<Integer> cycles = new ArrayList<>();
			for (int i = 0; i < 200; i++) {
				// Each call draws on a fresh image on the event thread, and the fields are read
				// only after it returns.
				onEdt(() -> {
					Graphics g = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).getGraphics();
					g.setFont(new Font("dialog", Font.PLAIN, 20));
					if (direction == 0) {
						fire.valueXMovingStringL("Fire", w, h, g);
					} else if (direction == 1) {
						fire.valueXMovingStringR("Fire", w, h, g);
					} else if (direction == 2) {
						fire.MovingStringU("Fire", w, h, g);
					} else {
						fire.MovingStringD("Fire", w, h, g);
					}
					return null;
				});
				positions.add((Integer) get(fire, "scrollPos"));
				cycles.add((Integer) get(fire, "completedCycles"));
			}
			int[] pass = passes[d];
			assertEquals(pass[0], (int) positions.get(0));
			assertEquals(1, (int) cycles.get(0));
			for (int i = 1; i < positions.size(); i++) {
				int before = positions.get(i - 1), now = positions.get(i);
				// A step that began at or past the stop point must wrap to the start and add a
				// pass. Any other step moves by exactly the step, e.g. leftward with speed 3: w, w
				// - 3, w - 6.
				boolean past = pass[2] < 0 ? before <= pass[1] : before >= pass[1];
				assertEquals("direction " + d + " step " + i, past ? pass[0] : before + pass[2], now);
				assertEquals(cycles.get(i - 1) + (past ? 1 : 0), (int) cycles.get(i));
			}
			// A count above 1 proves at least one wrap happened within the 200 steps.
			assertTrue(cycles.get(cycles.size() - 1) > 1);
		}
	}

	@Test
	public void stepperCountsTheBufferDownByTwoToZero() throws InterruptedException {
		ValueBuffer buffer = new ValueBuffer(10);
		// FadeStepper starts its own thread, which counts the shared buffer down.
		FadeStepper stepper = new FadeStepper(buffer);
		Thread thread = stepper.thread;
		List<Integer> seen = new ArrayList<>();
		// The loop runs until the thread has ended and the last value kept is 0, so the final step
		// is not missed.
		while (thread.isAlive() || seen.isEmpty() || seen.get(seen.size() - 1) != 0) {
			int value = buffer.take();
			// Only changes are kept, since one value may be read many times between steps.
			if (seen.isEmpty() || seen.get(seen.size() - 1) != value) {
				seen.add(value);
			}
		}
		// the stepper may take 10 and put 8 before the first look
		assertTrue(seen.size() >= 5);
		// The values seen must match the tail of the full countdown.
		assertEquals(List.of(10, 8, 6, 4, 2, 0).subList(6 - seen.size(), 6), seen);
	}

	@Test
	public void fireEventStartsOnZeroStopsOnOneAndIgnoresOthers() {
		Fire fire = open("text=Fire");
		listen(fire);
		// Values 0, 1 and 2 are sent in order, and 2 must produce no event.
		for (int value = 0; value < 3; value++) {
			fire.fireEvent(new FadeEvent(fire, value));
		}
		assertArrayEquals(new String[] {"start 0", "stop 1"}, events.toArray());
	}

	@Test
	public void badParametersFallBackToTheirDefaults() {
		// Each bad value must fall back: speed 9 to 1, sideways to direction code 1, maybe to
		// fading YES, fps 0 to a frame delay of 100.
		Fire fire = open("text=Fire", "fontsize=abc", "speed=9", "direction=sideways", "fading=maybe", "fps=0");
		assertTrue(err.toString().contains("Invalid fontsize; assigned 20"));
		assertEquals(20, get(fire, "fontSize"));
		assertEquals(1, get(fire, "speed"));
		assertEquals(1, get(fire, "directionCode"));
		assertEquals("YES", fire.fadingMode);
		assertEquals(100, get(fire, "frameDelay"));
	}

	@Test
	public void clickOnALinkWithoutProtocolIsReported() {
		Fire fire = open("text=Fire", "url=www.a.example");
		mouse(fire, MouseEvent.MOUSE_CLICKED);
		// With no protocol, the click writes nothing to standard output and reports the siteName
		// on standard error.
		assertEquals("", out.toString());
		assertTrue(err.toString().contains("siteName=www.a.example;"));
	}
}
