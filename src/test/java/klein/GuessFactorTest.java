package klein;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/**
 * The guess-factor histogram rules, which no battle shows factor by factor.
 */
class GuessFactorTest {
	
	static double factorOfBin(int bin) {
		return bin / 35.0 * 3.0 - 1.5;
	}
	
	@Test
	void binsSeedHitsNeighboursAndTies() {
		GottesKrieger robot = new GottesKrieger();
		GottesKrieger.EnemyRecord record = robot.new EnemyRecord("gf");
		int[] bins = GottesKrieger.guessFactorLog.get("gf");
		assertEquals(35, bins.length);
		assertEquals(2, bins[17]);
		assertEquals(1, bins[16]);
		assertEquals(1, bins[18]);
		assertEquals(factorOfBin(17), record.guessFactor(), 1e-9);
		
		// Factor 1.0 lands in bin 28; its 2 ties the seed's 2 and the higher bin wins.
		record.guessFactorSuccess(1.0);
		assertEquals(2, bins[28]);
		assertEquals(1, bins[27]);
		assertEquals(1, bins[29]);
		assertEquals(factorOfBin(28), record.guessFactor(), 1e-9);
		
		// The lowest bin has no neighbour below.
		record.guessFactorSuccess(-1.49);
		assertEquals(2, bins[0]);
		assertEquals(1, bins[1]);
		
		// A new record under the same name keeps the histogram.
		robot.new EnemyRecord("gf");
		assertSame(bins, GottesKrieger.guessFactorLog.get("gf"));
		assertEquals(2, bins[28]);
	}
}
