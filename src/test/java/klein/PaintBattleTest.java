package klein;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;

/**
 * The robot with its painting on against several sample robots: its debug painting.
 */
class PaintBattleTest {
	
	@Test
	void paintsWithoutBeingDisabled() throws Exception {
		Battle battle = new Battle().paint(0).run(1, 800, 600, "klein.GottesKrieger*,sample.SpinBot,sample.Crazy,sample.Walls,sample.Fire,sample.Corners", null);
		
		int painted = 0;
		for (ITurnSnapshot t : battle.turns) {
			IRobotSnapshot me = t.getRobots()[0];
			// The engine's record of the turn's graphics calls: one byte when nothing was drawn.
			byte[] calls = (byte[]) me.getClass().getMethod("getGraphicsCalls").invoke(me);
			if (calls != null && calls.length > 1) {
				painted++;
			}
		}
		assertTrue(painted > 10, "painted on " + painted + " turns");
		assertFalse(battle.output("klein").contains("disabled"), battle.output("klein"));
	}
}
