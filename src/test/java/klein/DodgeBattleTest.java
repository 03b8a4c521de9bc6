package klein;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import robocode.control.snapshot.IRobotSnapshot;

/**
 * The robot orbiting sample.TrackFire, which fires back: the orbit's dodge, read from the enemy's energy drops.
 * The robot logs no scans in ticks 45 to 55, so a shot then is seen late: 16 turns are allowed.
 */
class DodgeBattleTest {
	
	@Test
	void orbitSlowsAndReversesWhenTheTargetFires() {
		Battle battle = new Battle().run(1, 800, 600, "klein.GottesKrieger*,sample.TrackFire", "(100,300,0),(500,300,0)");
		int shots = 0, stops = 0, reversals = 0;
		for (int i = 1; i + 16 < battle.turns.size(); i++) {
			IRobotSnapshot me = battle.turns.get(i).getRobots()[0];
			double drop = battle.turns.get(i - 1).getRobots()[1].getEnergy() - battle.turns.get(i).getRobots()[1].getEnergy();
			if (me.getGunColor() != GottesKrieger.COLOR_ORBIT.getRGB() || drop < 0.09 || drop > 3.01) {
				continue;
			}
			shots++;
			boolean stopped = false, reversed = false;
			for (int j = i + 1; j <= i + 16; j++) {
				double v = battle.turns.get(j).getRobots()[0].getVelocity();
				stopped |= v == 0;
				reversed |= v * me.getVelocity() < 0;
			}
			stops += stopped ? 1 : 0;
			reversals += reversed ? 1 : 0;
		}
		assertTrue(shots >= 3 && stops * 4 >= shots * 3, stops + " stops after " + shots + " shots");
		assertTrue(reversals > 0, "a reversal");
	}
}
