package klein;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import robocode.control.snapshot.ITurnSnapshot;
import robocode.control.snapshot.RobotState;

/**
 * The robot against two sample.SittingDuck, one near and one far: jobs 3 and 4.
 */
class MeleeBattleTest {
	
	@Test
	void closestIsChasedFirstAndTheDeadAreLeft() {
		Battle battle = new Battle().run(1, 800, 600, "klein.GottesKrieger*,sample.SittingDuck,sample.SittingDuck",
				"(100,300,0),(350,300,0),(700,500,0)");
		int nearDied = -1, farDied = -1;
		for (ITurnSnapshot t : battle.turns) {
			if (nearDied < 0 && t.getRobots()[1].getState() == RobotState.DEAD) {
				nearDied = t.getTurn();
			}
			if (farDied < 0 && t.getRobots()[2].getState() == RobotState.DEAD) {
				farDied = t.getTurn();
			}
		}
		assertTrue(nearDied > 0 && farDied > nearDied, "near duck died at " + nearDied + ", far duck at " + farDied);
		assertTrue(farDied - nearDied < 400, "the far duck is chased once the near one is dead");
	}
}
