/*
 * Runs one two-round battle of klein.GottesKrieger against sample.SittingDuck once, before all
 * tests, and each test then only reads the shared turn snapshots, results or printed output, so
 * the tests can run in any order. Index 0 in every snapshot is the robot and index 1 the duck,
 * following the order of the robot list. The tests read the gun colour as the robot's state: the
 * scan colour with no target, and the orbit or ram colour for that movement.
 */
package klein;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;
import robocode.control.snapshot.RobotState;

/**
 * The robot alone against sample.SittingDuck, 400 apart, for two rounds: start, radar, scan log,
 * target choice, movement, fire control and guess-factor learning.
 */
class SoloBattleTest {
	/**
	 * Set once by run; every test reads these same turns and results.
	 */
	static Battle battle;
	
	@BeforeAll
	static void run() {
		battle = new Battle().run(2, 800, 600, "klein.GottesKrieger*,sample.SittingDuck", "(100,300,0),(500,300,0)");
	}
	
	static IRobotSnapshot me(ITurnSnapshot t) {
		return t.getRobots()[0];
	}
	
	static IRobotSnapshot duck(ITurnSnapshot t) {
		return t.getRobots()[1];
	}
	
	@Test
	void startColoursTheRobotMovesItAndItLives() {
		IRobotSnapshot first = me(battle.turns.get(0));
		assertEquals(GottesKrieger.COLOR_BODY.getRGB(), first.getBodyColor());
		assertEquals(GottesKrieger.COLOR_PRIMARY.getRGB(), first.getRadarColor());
		assertTrue(battle.turns.stream().anyMatch(t -> me(t).getX() != first.getX()), "the robot moves");
		for (ITurnSnapshot t : battle.turns) {
			assertTrue(me(t).getState() != RobotState.DEAD, "alive at turn " + t.getTurn());
		}
		assertEquals(2, battle.results[0].getFirsts());
	}
	
	@Test
	void radarSweepsNarrowlyAcrossTheTrackedTarget() {
		int tracked = 0, near = 0;
		boolean awarenessSweep = false;
		for (ITurnSnapshot t : battle.turns) {
			IRobotSnapshot me = me(t), duck = duck(t);
			// Skips round 2, the first 20 turns while the radar finds the duck, and every turn
			// after the duck dies.
			if (t.getRound() > 0 || t.getTurn() < 20 || duck.getState() == RobotState.DEAD) {
				continue;
			}
			// atan2 of dx over dy gives Robocode's bearing, 0 at north and clockwise, in the same
			// frame as the radar heading.
			double bearing = Math.atan2(duck.getX() - me.getX(), duck.getY() - me.getY());
			// IEEEremainder wraps the difference into -π..π, so a heading of 350° against a
			// bearing of 10° counts as 20° off, not 340°.
			double off = Math.abs(Math.IEEEremainder(me.getRadarHeading() - bearing, 2 * Math.PI));
			tracked++;
			if (off < Math.toRadians(25)) {
				near++;
			}
			// A radar more than 60° off the duck in turns 65 to 74 means a wide sweep instead of
			// the narrow lock.
			if (t.getTurn() > 64 && t.getTurn() <= 74 && off > Math.toRadians(60)) {
				awarenessSweep = true;
			}
		}
		assertTrue(near > tracked * 0.7, near + " of " + tracked + " turns within 25 degrees");
		assertTrue(awarenessSweep, "a full sweep after tick 64");
	}
	
	@Test
	void deathIsLogged() {
		assertTrue(battle.output("klein").contains("Word on the street is that sample.SittingDuck died!"));
	}
	
	@Test
	void gunIsWhiteWithoutTargetAndColouredWithOne() {
		assertEquals(GottesKrieger.COLOR_SCAN.getRGB(), me(battle.turns.get(0)).getGunColor());
		boolean aimed = false, whiteAfterDeath = false;
		for (ITurnSnapshot t : battle.turns) {
			int gun = me(t).getGunColor();
			if (duck(t).getState() != RobotState.DEAD && t.getTurn() > 20) {
				assertTrue(gun != GottesKrieger.COLOR_SCAN.getRGB(), "a target at turn " + t.getTurn());
				aimed = true;
			}
			whiteAfterDeath |= duck(t).getState() == RobotState.DEAD && gun == GottesKrieger.COLOR_SCAN.getRGB();
		}
		assertTrue(aimed && whiteAfterDeath);
	}
	
	@Test
	void orbitsThenRamsTheWeakenedTarget() {
		int orbit = -1, ram = -1;
		// Stops at round 2, so i is the turn's position within round 1.
		for (int i = 0; i < battle.turns.size() && battle.turns.get(i).getRound() == 0; i++) {
			int gun = me(battle.turns.get(i)).getGunColor();
			if (gun == GottesKrieger.COLOR_ORBIT.getRGB() && orbit < 0) {
				orbit = i;
			}
			if (gun == GottesKrieger.COLOR_RAM.getRGB() && ram < 0) {
				ram = i;
				// Ramming starts only while the robot has more than three times the duck's energy.
				assertTrue(me(battle.turns.get(i)).getEnergy() > 3 * duck(battle.turns.get(i)).getEnergy());
			}
		}
		assertTrue(orbit >= 0 && ram > orbit, "orbit at " + orbit + ", ram at " + ram);
		assertTrue(battle.results[0].getRamDamage() > 0);
		assertTrue(battle.turns.stream().anyMatch(t -> me(t).getBodyColor() == Color.PINK.getRGB()), "a pink body at a wall");
	}
	
	@Test
	void firesPowerThreeAndKillsTheDuck() {
		boolean shot = false;
		for (int i = 1; i < battle.turns.size(); i++) {
			// Firing costs its power in energy, so a drop of exactly 3 between neighbouring turns
			// marks a power-3 shot.
			shot |= Math.abs(me(battle.turns.get(i - 1)).getEnergy() - me(battle.turns.get(i)).getEnergy() - 3.0) < 1e-9;
		}
		assertTrue(shot, "an energy drop of 3");
		assertTrue(battle.results[0].getBulletDamage() > 100);
		assertEquals(0, battle.results[1].getFirsts());
	}
	
	@Test
	void guessFactorsAreLearnedAndKeptAcrossRounds() {
		String out = battle.output("klein");
		assertTrue(Pattern.compile("^ -> -?\\d+\\.\\d+ -> \\d+$", Pattern.MULTILINE).matcher(out).find(), "an analysed bullet");
		// If "Round 2 of 2" is absent, indexOf gives -1 and substring throws.
		String secondRound = out.substring(out.indexOf("Round 2 of 2"));
		// A line of only " -> 17" would be a fresh seed in bin 17; none after the round 2 header
		// shows the histogram was kept.
		assertTrue(!Pattern.compile("^ -> 17$", Pattern.MULTILINE).matcher(secondRound).find(), "no new seed in round 2");
	}
}
