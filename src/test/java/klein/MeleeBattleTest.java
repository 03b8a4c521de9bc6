package klein;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import robocode.control.snapshot.ITurnSnapshot;
import robocode.control.snapshot.RobotState;

/**
 * The robot, or its team, against two sample.SittingDuck, one near and one far: the scan log, deaths
 * and the choice of target.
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
	
	@Test
	void robotFirstScannedInTheUnloggedTicksIsNoTarget() {
		// The leader stays within 200 of the near duck, so it chooses a target every turn. Its
		// narrow radar first meets the far duck at turn 50, where scans are not logged. It paints.
		Battle battle = new Battle().paint(0).run(1, 4000, 4000, "klein.GottesTeam*,sample.SittingDuck,sample.SittingDuck",
				"(1100,2000,90),(3800,200,0),(1500,2000,0),(2245,2705,0)");
		assertFalse(battle.output("klein").contains("Exception"), battle.output("klein"));
	}
}
