/*
 * Drives an opened Fire the way a user meets it and checks what can be seen. Each test opens Fire
 * with page parameters, then starts the render thread through run(), except where start() itself
 * is under test. It then polls frames or text-only images with await() until a pixel count shows
 * the expected state. Mouse events go through dispatchEvent on the event thread, so the applet's
 * own listeners handle them. FadeEvents and the host's status and document calls are read back
 * from events and standard output.
 */
package fire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * One test for each job of ../shared/jobs.md. Jobs 2 to 8 run behind the deadline check: the render
 * thread is started as start() would start it.
 */
public class FireJobsTest extends HostedFire {
	/**
	 * Colours are plain 24-bit RGB because count() masks off alpha before each predicate runs.
	 */
	static final int GREEN = 0x00FF00, RED = 0xFF0000, YELLOW = 0xFFFF00, ORANGE = 0xFFC800;

	@Test
	public void startPaintsOnlyTheContactNoticePastTheDeadline() {
		Fire fire = open("text=Fire", "fontsize=30");
		listen(fire);
		// start() is called directly to show that it makes no render thread at all, yet listeners
		// still receive the start event with value 0.
		fire.start();
		assertNull(fire._thread);
		assertEquals(List.of("start 0"), events);
		// The centred blue box must be sized for the contact address in the bold 15 point dialog
		// font, which shows the notice is all that start() painted.
		assertEquals(stringWidth(fire, "soft@usertool.example"), boxedWidth(fire, frame(fire)));
	}

	@Test
	public void fireBurnsAtTheBottomAndCoolsAsItRises() {
		Fire fire = open("text=Fire", "flash=NO", "verticalpos=20");
		run(fire);
		// A red byte of 0xFF in rows 150 to 159 means burning near the bottom, while rows 40 to 59
		// must stay fully black.
		assertTrue(await(() -> count(frame(fire), 150, 160, 235, 200, rgb -> rgb >> 16 == 0xFF) > 0));
		assertEquals(0, count(frame(fire), 0, 40, 235, 60, rgb -> rgb != BLACK));
	}

	@Test
	public void flashLandsEachCharacterOnTheLineInEachPassColour() {
		Fire fire = open("text=W", "textcolor=00FF00", "fadingspeed=1");
		// The ascent and descent bound the band around a baseline at y 60 that each poll scans for
		// a colour.
		FontMetrics fm = fire.getFontMetrics(new Font("dialog", Font.PLAIN, 20));
		List<Integer> seen = new ArrayList<>();
		run(fire);
		await(() -> {
			BufferedImage text = text(fire);
			// Colours are added in the order first seen, so the final list shows both that all
			// three appeared and that they came green, then red, then yellow.
			for (int colour : new int[] {GREEN, RED, YELLOW}) {
				if (!seen.contains(colour) && count(text, 0, 60 - fm.getAscent(), 235, 60 + fm.getDescent(), rgb -> rgb == colour) > 0) {
					seen.add(colour);
				}
			}
			return seen.size() == 3;
		});
		assertEquals(List.of(GREEN, RED, YELLOW), seen);
	}

	@Test
	public void landedTextScrollsItsDirectionThenFlashesAgain() {
		// The wait ends when red, a flash colour, shows again, which can only come after the
		// landed text has scrolled.
		Fire fire = open("text=W", "textcolor=00FF00", "fadingspeed=1", "nfcycles=1", "nscycles=1", "direction=to the right", "speed=5");
		run(fire);
		List<Integer> xs = new ArrayList<>();
		assertTrue(await(() -> {
			BufferedImage text = text(fire);
			// Each poll records the leftmost column holding green in rows 40 to 69, taken as the
			// text's left edge.
			for (int x = 0; x < text.getWidth(); x++) {
				if (count(text, x, 40, x + 1, 70, rgb -> rgb == GREEN) > 0) {
					xs.add(x);
					break;
				}
			}
			return count(text, 0, 0, 235, 200, rgb -> rgb == RED) > 0;
		}));
		// The character slides left onto its place, then the text scrolls right from there.
		int landed = xs.indexOf(xs.stream().min(Integer::compare).get());
		// From the minimum onward, every sample must be non-decreasing, and the last one must be
		// more than 40 pixels right of the landing point.
		assertTrue(xs.get(xs.size() - 1) > xs.get(landed) + 40);
		for (int i = landed + 1; i < xs.size(); i++) {
			assertTrue(xs.get(i) >= xs.get(i - 1));
		}
	}

	@Test
	public void hoverFadesTheFireAndLeavingRelightsIt() {
		// A frame caught while the image is produced again is black, so only a lit frame is
		// taken as proof; a cold fire is read from the heat level that heat() takes.
		Fire yes = open("text=Fire", "flash=NO", "fireHeight=0", "verticalpos=20");
		run(yes);
		assertTrue(await(() -> lit(yes)));
		mouse(yes, MouseEvent.MOUSE_ENTERED);
		// After entering, the fire counts as cold only when heatLevel reads 0 and no lit pixel
		// remains.
		assertTrue(await(() -> yes.heatLevel.take() == 0 && !lit(yes)));
		mouse(yes, MouseEvent.MOUSE_EXITED);
		assertTrue(await(() -> lit(yes)));
		// The first applet's render thread is stopped before the second applet is opened.
		yes.stop();

		// With fading=INVERSE the fire must stay unlit for 300 ms until hover lights it, and
		// leaving cools it again.
		Fire inverse = open("text=Fire", "flash=NO", "fireHeight=0", "verticalpos=20", "fading=INVERSE");
		run(inverse);
		assertFalse(await(() -> lit(inverse), 300));
		mouse(inverse, MouseEvent.MOUSE_ENTERED);
		assertTrue(await(() -> lit(inverse)));
		mouse(inverse, MouseEvent.MOUSE_EXITED);
		assertTrue(await(() -> inverse.heatLevel.take() == 0 && !lit(inverse)));
	}

	@Test
	public void hoverShowsTheHandAndTheLinkWithoutItsProtocol() {
		Fire fire = open("text=Fire", "flash=NO", "verticalpos=20", "url=http://www.a.example");
		run(fire);
		mouse(fire, MouseEvent.MOUSE_ENTERED);
		// The cursor changes at once, but the link box appears only in a later rendered frame,
		// hence the await on the next line.
		assertEquals(Cursor.HAND_CURSOR, fire.getCursor().getType());
		assertTrue(await(() -> boxedWidth(fire, frame(fire)) == stringWidth(fire, "www.a.example")));
		mouse(fire, MouseEvent.MOUSE_EXITED);
		assertTrue(await(() -> boxedWidth(fire, frame(fire)) == -1));
	}

	@Test
	public void clickOpensTheHomeLinkInTheTopWindowWithoutAKey() {
		Fire fire = open("text=Fire", "url=http://www.a.example", "target=_self");
		fire.start();
		mouse(fire, MouseEvent.MOUSE_CLICKED);
		// Despite the url and target=_self parameters, the click opens the home link in _top, as
		// the host prints it.
		assertEquals("showDocument: http://www.usertool.example _top", out.toString().trim());
	}

	@Test
	public void unregisteredNoticesShowInTheStatusLineAndTheCorner() {
		Fire fire = open("text=Fire", "flash=NO", "fireHeight=0", "verticalpos=20");
		run(fire);
		// The status text comes from the render thread, so it is polled; the orange notice sits in
		// columns 0 to 119, rows 185 to 199.
		assertTrue(await(() -> out.toString().contains("status: Applet by usertool.example is unregistered. URL: www.usertool.example")));
		assertTrue(count(frame(fire), 0, 185, 120, 200, rgb -> rgb == ORANGE) > 0);
	}

	@Test
	public void stopEndsTheRenderLoopEvenIfStartedAgainAndSendsStop() throws InterruptedException {
		Fire fire = open("text=Fire");
		run(fire);
		Thread thread = fire._thread;
		// The listener is added after run(), so only the stop event with value 1 is recorded.
		listen(fire);
		fire.stop();
		thread.join(1000);
		assertFalse(thread.isAlive());
		assertArrayEquals(new String[] {"stop 1"}, events.toArray());

		// Started again while the last render thread still sleeps between frames: that one ends.
		run(fire);
		thread = fire._thread;
		fire.stop();
		// run() sets stopFlag back to false before the old thread wakes, yet that thread must
		// still end, so the loop's exit cannot rest on stopFlag alone.
		run(fire);
		thread.join(1000);
		assertFalse(thread.isAlive());
		assertTrue(fire._thread.isAlive());
	}
}
