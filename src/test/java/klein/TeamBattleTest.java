package klein;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;
import robocode.control.snapshot.RobotState;

/**
 * The two-member team against sample.SittingDuck on wide fields: what teammates share, and the random walk.
 */
class TeamBattleTest {
	
	static double distance(IRobotSnapshot a, IRobotSnapshot b) {
		return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
	}
	
	@Test
	void farTeammateChasesWhatItsMateScans() {
		// The far member is 3600 from the duck, beyond radar reach (1200).
		Battle battle = new Battle().run(1, 4000, 600, "klein.GottesTeam*,sample.SittingDuck", "(100,300,0),(3900,300,0),(300,300,0)");
		IRobotSnapshot far = null, duck = null;
		boolean aimed = false;
		for (ITurnSnapshot t : battle.turns) {
			if (t.getRobots()[2].getState() == RobotState.DEAD) {
				break;
			}
			far = t.getRobots()[1];
			duck = t.getRobots()[2];
			aimed |= far.getGunColor() != GottesKrieger.COLOR_SCAN.getRGB();
		}
		assertTrue(aimed, "the far member takes the duck as its target");
		assertTrue(distance(far, duck) < 3200, "the far member closes on the duck: " + distance(far, duck));
	}
	
	@Test
	void randomWalkChangesItsSpeed() {
		// Both members are beyond radar reach of the duck and never target each other.
		Battle battle = new Battle().run(1, 5000, 5000, "klein.GottesTeam*,sample.SittingDuck", "(100,100,0),(300,100,0),(4900,4900,0)");
		int longestHold = 0;
		for (int member = 0; member < 2; member++) {
			int hold = 0;
			double last = -1;
			for (ITurnSnapshot t : battle.turns.subList(0, 800)) {
				IRobotSnapshot me = t.getRobots()[member];
				assertTrue(me.getGunColor() == GottesKrieger.COLOR_SCAN.getRGB(), "no target at turn " + t.getTurn());
				double speed = Math.abs(me.getVelocity());
				hold = speed == last && speed > 0 && speed < 8 ? hold + 1 : 0;
				longestHold = Math.max(longestHold, hold);
				last = speed;
			}
		}
		assertTrue(longestHold >= 20, "a speed below 8 held for " + longestHold + " turns");
	}
}
