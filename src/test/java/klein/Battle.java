package klein;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.RoundStartedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;

/**
 * One battle run by the real Robocode engine, keeping every turn's snapshot and the results.
 */
class Battle extends BattleAdaptor {
	static final RobocodeEngine engine = new RobocodeEngine(new File("target"));
	
	final List<ITurnSnapshot> turns = new ArrayList<ITurnSnapshot>();
	BattleResults[] results;
	int painting = -1;
	
	/** Turns painting on for the robot at this index, through the engine's own switch, as its Paint button does. */
	Battle paint(int robot) {
		painting = robot;
		return this;
	}
	
	/**
	 * Runs the robots ("a,b") on a field of the given size; places is "(x,y,heading),..." or null.
	 */
	Battle run(int rounds, int width, int height, String robots, String places) {
		BattleSpecification spec = new BattleSpecification(rounds, new BattlefieldSpecification(width, height),
				engine.getLocalRepository(robots));
		engine.addBattleListener(this);
		try {
			engine.runBattle(spec, places, true);
		} finally {
			engine.removeBattleListener(this);
		}
		return this;
	}
	
	public void onRoundStarted(RoundStartedEvent e) {
		if (painting < 0) {
			return;
		}
		ClassLoader loader = e.getStartSnapshot().getRobots()[0].getClass().getClassLoader();
		try {
			Class<?> managerType = Class.forName("net.sf.robocode.battle.IBattleManager", true, loader);
			Object manager = Class.forName("net.sf.robocode.core.Container", true, loader)
					.getMethod("getComponent", Class.class).invoke(null, managerType);
			managerType.getMethod("setPaintEnabled", int.class, boolean.class).invoke(manager, painting, true);
		} catch (ReflectiveOperationException x) {
			throw new IllegalStateException(x);
		}
	}
	
	public void onTurnEnded(TurnEndedEvent e) {
		turns.add(e.getTurnSnapshot());
	}
	
	public void onBattleCompleted(BattleCompletedEvent e) {
		results = e.getIndexedResults();
	}
	
	/** All that the robots whose name starts with the given one printed, in turn order. */
	String output(String name) {
		StringBuilder out = new StringBuilder();
		for (ITurnSnapshot t : turns) {
			for (IRobotSnapshot r : t.getRobots()) {
				if (r.getName().startsWith(name)) {
					out.append(r.getOutputStreamSnapshot());
				}
			}
		}
		return out.toString();
	}
}
