/*
 * Checks that a touch, given with y from the top, is flipped against the processor's height and
 * reaches only an enabled button whose left and bottom edges take it in.
 */
package org.talverel.beaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ButtonInputProcessorTest {

	@Test
	public void touchesAreFlippedAndHitOnlyEnabledButtonsInsideTheirEdges() {
		final List<String> hits = new ArrayList<String>();
		ButtonInputProcessor p = new ButtonInputProcessor();
		p.height = 100;
		ButtonInputProcessor.Button a = new ButtonInputProcessor.Button((x, y, pointer, button) -> hits.add("a " + x + "," + y), null, 0);
		ButtonInputProcessor.Button b = new ButtonInputProcessor.Button((x, y, pointer, button) -> hits.add("b " + x + "," + y), null, 0);
		a.setPosAndSize(0, 0, 10, 10);
		b.setPosAndSize(10, 0, 10, 10);
		p.addButton(a);
		p.addButton(b);

		assertTrue(p.touchDown(0, 100, 0, 0));
		// the shared edge belongs to the button on its right
		assertTrue(p.touchDown(10, 95, 0, 0));
		// x 20 is b's right edge and, below, y 90 flips to 10, a's top edge: both miss.
		assertFalse(p.touchDown(20, 95, 0, 0));
		assertFalse(p.touchDown(5, 90, 0, 0));
		a.enabled = false;
		assertFalse(p.touchDown(5, 95, 0, 0));
		// Listeners receive the flipped coordinates.
		assertEquals(Arrays.asList("a 0,0", "b 10,5"), hits);
	}
}
