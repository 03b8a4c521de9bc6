/*
 * A Robocode team robot that logs the position history of every robot it sees, itself included,
 * picks the nearest living non-teammate as its target, moves with one of several movement modules
 * and fires at a guess-factor-predicted point. Each pass of mainLoop runs radar, targeting,
 * movement, weapon and deferred bullet analysis, then broadcasts new log entries and calls execute
 * so the queued set-commands take effect for that tick. The shared enemies map of EnemyRecord
 * objects is filled by onScannedRobot, team messages and updateSelf, and nearly every step reads
 * it. Bullet outcomes are matched back to FireLogEntry records and turned into guess factors,
 * counted per robot name in the static guessFactorLog histogram that guessFactor() reads when
 * aiming.
 */
package klein;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.Condition;
import robocode.HitRobotEvent;
import robocode.MessageEvent;
import robocode.RobotDeathEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

public class GottesKrieger extends TeamRobot {
	
	/**
	 * getLocation branches on PREDICTION_TYPE for LINEAR, CIRCULAR and GUESS_FACTOR; any other
	 * value returns the last logged position, and weaponStep only aims and fires when the type is
	 * GUESS_FACTOR.
	 */
	public static final int PREDICTION_TROY = 0;
	public static final int PREDICTION_LINEAR = 1;
	public static final int PREDICTION_CIRCULAR = 2;
	public static final int PREDICTION_CIRCULAR_RW = 3;
	public static final int PREDICTION_GUESS_FACTOR = 4;
	
	public static final int DODGE_TROY = 0;
	public static final int DODGE_SLOW = 1;
	public static final int DODGE_REVERSE = 2;
	
	public static final int WALL_CORRECTION_REVERSE = 0;
	public static final int WALL_CORRECTION_TURN = 1;
	
	public static final int GUESS_FACTOR_MODE = 0;
	public static final int GUESS_FACTOR_MEAN = 1;
	
	/**
	 * Mode numbers dispatched by moveStep; MOVEMENT_WAVE reaches an empty case, so choosing it
	 * issues no movement command that tick.
	 */
	public static final int MOVEMENT_ORBIT = 0;
	public static final int MOVEMENT_RANDOM = 1;
	public static final int MOVEMENT_RAM = 2;
	public static final int MOVEMENT_WAVE = 3;
	public static final int MOVEMENT_CENTER = 4;
	
	public static final double SQRT2 = Math.sqrt(2);
	
	public static final double PI = Math.PI;
	public static final double PI2 = 2 * Math.PI;
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// RADAR SETTINGS
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	// Interval, in ticks, between awareness scans while tracking
	public static final boolean RADAR_TRACK_AWARENESS_SCAN = true;
	/**
	 * In radarStep, a tracking tick whose time is a multiple of 64 resets scanTimer to 8, which
	 * buys 8 ticks of full sweeps before narrow tracking resumes.
	 */
	public static final long RADAR_TRACK_AWARENESS_SCAN_INT = 64;
	
	public static final boolean RADAR_TRACKING_DISABLE = false;
	
	// How wide to track for our target?
	public static final double RADAR_TRACK_WIDTH = Math.toRadians(40);
	
	/**
	 * Threshold, in turns, of scan inactivity for an enemy
	 */
	public static final long RADAR_INACTIVITY_AGE = 20;
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// ROBOT MOVEMENT SETTINGS
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	// Movement modes for a normal target, a weak target and no target
	public static final int MOVEMENT_ENEMY = MOVEMENT_ORBIT;
	public static final int MOVEMENT_ENEMY_LOW = MOVEMENT_RAM;
	public static final int MOVEMENT_NO_TARGET = MOVEMENT_RANDOM;
	
	// Disables our whole movement system
	public static final boolean DISABLE_MOVEMENT = false;
	
	//////////////////////////////////////////////////
	// MOVEMENT SYSTEM: WALL HANDLING
	//////////////////////////////////////////////////

	// Correction type (reverse or turn away from wall)
	public static final int WALL_CORRECTION_TYPE = WALL_CORRECTION_TURN;
	
	// A robot is near a wall threshold distance
	public static final double WALL_NEAR_THRESHOLD = 120.0;
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// MOVEMENT SYSTEM: ORBITER
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	// Min orbit radius
	public static final double MIN_ORBIT_RADIUS = 120.0;
	
	// Maximum orbit radius
	public static final double MAX_ORBIT_RADIUS = 400.0;
	
	// Distance to start tightening the orbit circle
	public static final double ORBIT_APPROACH_RADIUS = 400.0;
	
	// Distance at which a close enemy takes priority
	public static final double EMERGENCY_DISTANCE = 200.0;
	
	//////////////////////////////////////////////////
	// MOVEMENT SYSTEM: DODGING
	//////////////////////////////////////////////////
	
	// Dodge type
	public static final int DODGE = 3;
	public static final int DODGE_SLOW_SPEED = 0;
	public static final int DODGE_REVERSE_MIN_TIME = 40;
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// MOVEMENT RAM MODULE CONFIG
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	// Maximum angle the bot will adjust towards when ramming
	final double RAM_ADJUSTMENT_MAX = Math.toRadians(90);
	
	// Distance threshold at which the bot will straight ram
	final double RAM_STRAIGHT_DISTANCE = 200.0;
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// WEAPON SETTINGS
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public static final boolean DISABLE_RAM_MODE = false;
	public static final boolean DISABLE_FIRE = false;
	
	public static final double FIRE_POWER = 3.0;
	public static final int PREDICTION_TYPE = PREDICTION_GUESS_FACTOR;
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// HELPERS / HELPER CONFIG
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public static final double ROBOT_WIDTH = 18*2;
	
	/**
	 * Shared source for every random choice in randomStep.
	 */
	public Random rand = new Random();
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// GUESS FACTOR SETTINGS AND HELPERS
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public static final int GUESS_FACTOR_RESOLUTION = 35;
	public static final double GUESS_FACTOR_RANGE = 1.5;
	
	public static final int GUESS_FACTOR_TYPE = GUESS_FACTOR_MODE;
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// COLOR THEME SETTINGS
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public static final Color COLOR_PRIMARY = Color.RED;
	public static final Color COLOR_ORBIT = Color.RED;
	public static final Color COLOR_RAM = Color.GREEN;
	public static final Color COLOR_SCAN = Color.WHITE;
	public static final Color COLOR_BODY = Color.BLACK;
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// MAIN BOT CODE
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	


	public void init() {
		setColors(Color.BLACK, Color.RED, Color.RED); // body, gun, radar
		setScanColor(COLOR_PRIMARY);
		setBulletColor(COLOR_PRIMARY);
		
		// The gun turns independently of the body, but the radar is carried by both gun and body;
		// setPointRadar measures from the current radar heading, so these turns are already
		// counted.
		setAdjustRadarForGunTurn(false);
		setAdjustGunForRobotTurn(true);
		setAdjustRadarForRobotTurn(false);
		
		// enemies is per-instance and rebuilt here, while the static guessFactorLog is not
		// cleared, so its counts last for as long as the class stays loaded.
		enemies.clear();
		self = new EnemyRecord(this.getName());
		enemies.put(this.getName(), self);
		// Gives self a log entry straight away, because getLocation and the other estimators call
		// log.getFirst() and need a non-empty log.
		self.updateSelf();
	}
	
	public void run() {
		init();
		mainLoop();
	}
	
	/**
	 * Main loop, runs once per tick
	 */
	public void mainLoop() {
		// One initial execute lets the first scan events arrive before the loop reads any records.
		execute();
		while (true) {
			// Scanning is event based
			
			// Main tasking
			radarStep();
			targeterStep();
			if (this.target == null) {
				setGunColor(COLOR_SCAN);
				moveStep(MOVEMENT_NO_TARGET);
			} else {
				// Resets the speed cap each tick, since the orbit dodge and the ram module both
				// lower it and would otherwise keep it low.
				setMaxVelocity(8.0);
				// Ramming starts once our energy is more than three times the target's, e.g. 90
				// against 25 rams because 90 > 75, while 90 against 35 orbits.
				if (getEnergy() > (target.getEnergy() * 3)) {
					setGunColor(COLOR_RAM);
					moveStep(MOVEMENT_ENEMY_LOW);
				} else {
					setGunColor(COLOR_ORBIT);
					moveStep(MOVEMENT_ENEMY);
				}
				weaponStep();
				// Deferred analyses are taken on or after their tick, while a target exists.
				for (FireLogEntry f : new ArrayList<FireLogEntry>(this.putOffAnalyses.keySet())) {
					if (this.putOffAnalyses.get(f) <= this.getTime()) { // Late analysis of a bullet
						this.putOffAnalyses.remove(f);
						guessFactorAnalyze(f);
					}
				}
			}
			
			teamStep();
			
			execute();
			
			// Logs our own state after execute, so self's newest entry carries the new tick's
			// time.
			self.updateSelf();
		}
	}
	
	/**
	 * Broadcasts new log entries to teammates
	 */
	public void teamStep() {
		// Sends every record's entries newer than its lastMessage, including self and teammates;
		// the first IOException aborts the rest of the broadcast and is only printed.
		try {
			for (String en : enemies.keySet()) {
				for (Message m : enemies.get(en).getUpdateMessages()) {
					broadcastMessage(m);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Random-walk state kept between ticks: rand_headingdir is the heading added each tick, and
	 * rand_heading is the accumulated target heading.
	 */
	double rand_maxVel = 8;
	double rand_heading = 0;
	double rand_headingdir = 1;
	boolean rand_forwards = true;
	double disp_aimX;
	double disp_aimY;
	public void randomStep() {
		// Random turns
		if (rand.nextInt(15) == 0) {
			// nextInt(12) - 6 gives whole degrees from -6 to 5, chosen again with a 1-in-15 chance
			// each tick.
			rand_headingdir = Math.toRadians(rand.nextInt(12) - 6);
		}
		
		// Random forwards, lateral
		if (rand.nextInt(35) == 0 || this.getHitRobotEvents().size() > 0) {
			this.getHitRobotEvents().clear();
			rand_forwards = !rand_forwards;
		}
		
		// Randomize speed
		if (rand.nextInt(20) == 0 && rand_maxVel < 8.0) {
			rand_maxVel += 1;
		} else if (rand.nextInt(18) == 0) {
			rand_maxVel -= 1;
		}
		
		rand_heading += rand_headingdir;
		this.setMaxVelocity(rand_maxVel);
		this.setPointRobot(rand_heading);
		if (rand_forwards) {
			this.setAhead(100);
		} else {
			this.setBack(100);
		}
		
		// Near a wall the heading is replaced by the direction away from it, turned by π when
		// backing up so the rear leads away; rand_heading is reset too so the drift continues from
		// the new heading.
		if (nearWall()) {
			if (rand_forwards) {
				this.setPointRobot(awayFromWall());
				rand_heading = awayFromWall();
			} else {
				this.setPointRobot(Math.PI + awayFromWall());
				rand_heading = Math.PI + awayFromWall();
			}
		} else {
			this.setBodyColor(COLOR_BODY);
		}
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// MOVEMENT SYSTEM MODULES
	//   orbitStep, randomStep, ramStep
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Runs the movement module for the given mode
	 */
	public void moveStep(int type) {
		// Each mode maps to one module, and each module issues its own turn, speed and distance
		// commands for the tick.
		switch (type) {
			case MOVEMENT_WAVE:
				// Not implemented
				break;
			case MOVEMENT_RAM:
				ramStep();
				break;
			case MOVEMENT_CENTER:
				centerStep();
				break;
			case MOVEMENT_RANDOM:
				this.randomStep();
				break;
			case MOVEMENT_ORBIT:
				this.orbitStep();
				break;
		}		
	}
	
	EnemyRecord target;
	
	// Picks the closest living enemy when there is no target
	public void targeterStep() {
		// First drops a target once it is marked dead.
		if (target != null && target.isDead()) {
			target = null;
		}
		
		// A close enemy forces a new target choice
		for (String s : this.enemies.keySet()) {
			// This check does not test isTeammate, so a close teammate also clears the target; the
			// re-pick below then skips teammates anyway.
			if (!enemies.get(s).log.isEmpty() && enemies.get(s).getEstDistance() < EMERGENCY_DISTANCE && !enemies.get(s).isDead() && enemies.get(s) != self) {
				target = null;
			}
		}
		
		if (target == null) {
			radarTrack = false;
			
			EnemyRecord close = null;
			
			for (String s : this.enemies.keySet()) {
				EnemyRecord l = enemies.get(s);
				// Uses <=, so among robots at equal estimated distance the one met later in
				// HashMap iteration wins.
				if (l != self && !l.log.isEmpty() && !isTeammate(l.name) && !l.isDead() && (close == null || l.getEstDistance() <= close.getEstDistance())) {
					close = l;
				}
			}
			
			if (close != null) {
				target = close;
				radarTrack = true;
			}
		}
	}
	
	/**
	 * Called every turn to maintain fire control
	 */
	public void weaponStep() {		
		// 20 - 3 × power is the bullet speed rule, giving 11 for power 3.
		double firepower = FIRE_POWER;
		double firevel = 20 - (firepower * 3);
		// Refines flight time by predicting the target at the current estimate; e.g. 440 pixels
		// gives 40 ticks, then the distance predicted 40 ticks ahead sets the next estimate,
		// repeated five times.
		long aproxtime = (long) (target.getEstDistance() / firevel);
		for (int i = 0; i < 5; i++) {
			aproxtime = (long) (target.getEstDistance(aproxtime) / firevel);
		}
		
		if (PREDICTION_TYPE == PREDICTION_GUESS_FACTOR) {
			setPointGun(target.getEstBearing(aproxtime));
			this.disp_aimX = target.getLocation(aproxtime).x;
			this.disp_aimY = target.getLocation(aproxtime).y;

			// Set fire
			if (Math.abs(negAngle(target.getEstBearing(aproxtime) - this.getGunHeadingRadians())) < Math.atan2(ROBOT_WIDTH*SQRT2, target.getEstDistance())) {
				// setFireBullet returns null when no bullet was fired, e.g. while the gun is still
				// hot, so only real bullets are logged for later analysis.
				Bullet b =this.setFireBullet(firepower);
				if (b != null) {
					// Records the firing position, because analysis measures the bullet wave from
					// where it left, not from where we are later.
					fireLog.put(b, new FireLogEntry(b, target, new Pair(getX(), getY())));
				}
				
				
			}			
		}
	}
	
	// Draw a test line to target
	double disp_targetHdg = 0.0;
	public void onPaint(Graphics2D g) {
		// Yellow means moving forwards and cyan backwards; headings follow Robocode's compass,
		// with sin for x and cos for y.
		g.setColor(forwards ? Color.YELLOW : Color.CYAN);
		
		double v = 70;
		

		// disp_targetHdg is the heading a movement module last stored; this method later
		// overwrites it with the target bearing and the gun heading.
		if (!forwards) {
			disp_targetHdg += Math.PI;
		}
		
		g.drawLine((int)getX(), (int)getY(), (int)(getX() + Math.sin(disp_targetHdg)*v), (int)(getY() + Math.cos(disp_targetHdg)*v));
		
		v = 15000;
		
		g.setColor(Color.WHITE);
		
		if (target != null && !target.log.isEmpty()) {
			disp_targetHdg = target.getEstBearing();
		}
		
		g.drawLine((int)getX(), (int)getY(), (int)(getX() + Math.sin(disp_targetHdg)*v), (int)(getY() + Math.cos(disp_targetHdg)*v));
		
		v = 1000000;
		
		g.setColor(Color.GREEN);
		
		disp_targetHdg = getGunHeadingRadians();
		
		g.drawLine((int)getX(), (int)getY(), (int)(getX() + Math.sin(disp_targetHdg)*v), (int)(getY() + Math.cos(disp_targetHdg)*v));
		
		g.setColor(Color.WHITE);
		g.drawOval((int)this.disp_aimX, (int)this.disp_aimY, 10, 10);
		
		for (String s : this.enemies.keySet()) {
			// A robot first scanned in ticks 45 to 55 has a record but no position yet.
			if (enemies.get(s).log.isEmpty()) {
				continue;
			}
			if (!isTeammate(enemies.get(s).name) && enemies.get(s) != self) {
				g.setColor(Color.RED);	
			} else {
				g.setColor(Color.GREEN);
			}
			
			if (!this.enemies.get(s).isDead()) {
			
				// Marks every 10th tick of the robot's history using interpolated positions;
				// getLocationAt returns null where no logged tick brackets t.
				int t = 0;
				long now = getTime();
				while (t++ < now) {
					if (t % 10 != 0) {
						continue;
					}
					Pair p = this.enemies.get(s).getLocationAt(t);
					
					if (p != null) {
						double hdg = this.enemies.get(s).getHeadingAt(t);
						double vel = this.enemies.get(s).getVelocityAt(t);
						
						g.drawLine((int)p.x, (int)p.y, (int)(p.x + Math.sin(hdg)*(vel*4)), (int)(p.y + Math.cos(hdg)*(vel*4)));
						g.drawOval((int)p.x - 5, (int)p.y - 5, 5, 5);
						g.drawString(""+t, (int)p.x - 4, (int)p.y - 13);
					}
				}					
			}
			
			// (int)SQRT2 is 1, so this circle is ROBOT_WIDTH, 36 pixels, across, drawn from the
			// top-left corner that drawOval expects.
			g.drawOval((int)this.enemies.get(s).getLocation(0).x - (int)(ROBOT_WIDTH/2), (int)this.enemies.get(s).getLocation(0).y - (int)(ROBOT_WIDTH/2), (int)ROBOT_WIDTH*(int)SQRT2, (int)ROBOT_WIDTH*(int)SQRT2);
			
			g.setColor(Color.WHITE);
			g.drawOval((int)this.enemies.get(s).getLocation(0).x - 200/2, (int)this.enemies.get(s).getLocation(0).y - 200/2, 200, 200);
			
			// Bullet flight time to this robot
			long flightTime = (long) (this.enemies.get(s).getEstDistance() / Rules.getBulletSpeed(FIRE_POWER));
			
			
			g.setColor(Color.YELLOW);
			
			int size = 10;
			// Yellow circles mark guess factors 1 down to 0.25 and cyan circles -0.25 down to -1,
			// showing where the robot could be after the flight time at full speed along or
			// against its last heading.
			double gf = 1.0;
			g.drawOval((int)this.enemies.get(s).getGuessFactorLocation(flightTime, gf).x - size/2, (int)this.enemies.get(s).getGuessFactorLocation(flightTime, gf).y - size/2, size, size);
			
			size = 5;
			gf = 0.75;
			g.drawOval((int)this.enemies.get(s).getGuessFactorLocation(flightTime, gf).x - size/2, (int)this.enemies.get(s).getGuessFactorLocation(flightTime, gf).y - size/2, size, size);		

			size = 7;
			gf = 0.5;
			g.drawOval((int)this.enemies.get(s).getGuessFactorLocation(flightTime, gf).x - size/2, (int)this.enemies.get(s).getGuessFactorLocation(flightTime, gf).y - size/2, size, size);		

			size = 5;
			gf = 0.25;
			g.drawOval((int)this.enemies.get(s).getGuessFactorLocation(flightTime, gf).x - size/2, (int)this.enemies.get(s).getGuessFactorLocation(flightTime, gf).y - size/2, size, size);
			
			g.setColor(Color.CYAN);
			
			size = 5;
			gf = -0.25;
			g.drawOval((int)this.enemies.get(s).getGuessFactorLocation(flightTime, gf).x - size/2, (int)this.enemies.get(s).getGuessFactorLocation(flightTime, gf).y - size/2, size, size);
			
			size = 7;
			gf = -0.5;
			g.drawOval((int)this.enemies.get(s).getGuessFactorLocation(flightTime, gf).x - size/2, (int)this.enemies.get(s).getGuessFactorLocation(flightTime, gf).y - size/2, size, size);		
		
			size = 5;
			gf = -0.75;
			g.drawOval((int)this.enemies.get(s).getGuessFactorLocation(flightTime, gf).x - size/2, (int)this.enemies.get(s).getGuessFactorLocation(flightTime, gf).y - size/2, size, size);		
			
			size = 10;
			gf = -1.0;
			g.drawOval((int)this.enemies.get(s).getGuessFactorLocation(flightTime, gf).x - size/2, (int)this.enemies.get(s).getGuessFactorLocation(flightTime, gf).y - size/2, size, size);
			
			g.setColor(Color.MAGENTA);
			
			size = 12;
			// Magenta marks the histogram's current best guess factor, the point weaponStep aims
			// at.
			gf = this.enemies.get(s).guessFactor();
			g.drawOval((int)this.enemies.get(s).getGuessFactorLocation(flightTime, gf).x - size/2, (int)this.enemies.get(s).getGuessFactorLocation(flightTime, gf).y - size/2, size, size);
			
		}
		
		g.setColor(Color.PINK);
		// Lines WALL_NEAR_THRESHOLD from each edge outline the near-wall zone.
		g.drawLine(0, (int)WALL_NEAR_THRESHOLD, (int)getBattleFieldWidth(), (int)WALL_NEAR_THRESHOLD);
		g.drawLine(0, (int)(getBattleFieldHeight() - WALL_NEAR_THRESHOLD), (int)getBattleFieldWidth(), (int)(getBattleFieldHeight() - WALL_NEAR_THRESHOLD));
		g.drawLine((int)WALL_NEAR_THRESHOLD, 0, (int)WALL_NEAR_THRESHOLD, (int)getBattleFieldHeight());
		g.drawLine((int)(getBattleFieldWidth() - WALL_NEAR_THRESHOLD), 0, (int)(getBattleFieldWidth() - WALL_NEAR_THRESHOLD), (int)getBattleFieldHeight());
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// RADAR MANAGER
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	int radarDir = 1;
	int scanTimer = 8;
	boolean radarTrack = false;
	/**
	 * While tracking, scanTimer counts down until it goes below zero; each tick it is not yet
	 * negative gets a full sweep instead, so a reset to 8 yields 8 sweep ticks before tracking
	 * resumes.
	 */
	public void radarStep() {
		if (radarTrack && scanTimer-- <= 0) {
			if (getTime() % RADAR_TRACK_AWARENESS_SCAN_INT == 0) {
				scanTimer = 8;
			}
			
			// The sign flips each tick, so the radar swings to 20° past the target's bearing on
			// one side, then the other, sweeping across it every tick.
			setPointRadar(target.getEstBearing() + (((RADAR_TRACK_WIDTH)/2) * (radarDir *= -1)));
		} else {
			// Asking for a full turn keeps the radar spinning at its maximum rate when nothing is
			// tracked.
			setTurnRadarLeftRadians(PI2);			
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// ENGAGEMENT LOGIC HELPERS
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	
	double orbitRadius = MAX_ORBIT_RADIUS;
	double approachRadius = ORBIT_APPROACH_RADIUS;
	int dir = 1;
	int reverseTimer = 0;
	boolean correcting = false;
	int correctingOrbitDir;
	boolean correctingDir;
	boolean forwards = true;
	double slowTime;
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// MOVEMENT MODULE 1 : ORBITER
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void orbitStep() {
		// Dodge: slow down and reverse when the target fires
		boolean fired = target.getEstHasFired();
		
		// The orbit radius scales with the energy ratio and is capped at MAX_ORBIT_RADIUS, with no
		// lower cap here; e.g. target 50 and us 100 gives 140.
		orbitRadius = 280.0 * (target.getEnergy()/getEnergy());
		if (orbitRadius > MAX_ORBIT_RADIUS) {
			orbitRadius = MAX_ORBIT_RADIUS;
		}
		
		// A detected shot stops us for a few ticks, since DODGE_SLOW_SPEED is 0.
		if (fired) {
			this.slowTime = 4;
		}
		
		// The post-decrement makes the cap apply while slowTime is 4, 3, 2 and 1, which is four
		// ticks.
		if (this.slowTime-- > 0) {
			this.setMaxVelocity(DODGE_SLOW_SPEED);
		}
		
		// reverseTimer drops every tick, so after a reversal it takes 42 ticks to go from 40 to
		// below zero, and only then can another shot trigger a reversal.
		if (reverseTimer-- < 0 && fired) {
			dir = -dir;
			forwards = !forwards;
			reverseTimer = DODGE_REVERSE_MIN_TIME;
		}
		
		
		orbitRadius = 280.0 * (target.getEnergy()/getEnergy());
		if (orbitRadius > MAX_ORBIT_RADIUS) {
			orbitRadius = MAX_ORBIT_RADIUS;
		}
		
		// Calculate orbit heading for target
		double hdg;
		double targetBearing = target.getEstBearing();
		double targetDistance = target.getEstDistance();
		
		// Far away we head straight at the target; within approachRadius of the orbit the heading
		// bends from 0° to 90° off the bearing, e.g. radius 200 and distance 400 gives 45°; inside
		// the orbit it bends from 90° toward 180°, e.g. distance 100 gives 135°, moving us
		// outward.
		if (targetDistance - orbitRadius > approachRadius) {
			hdg = targetBearing;
		} else {
			if (targetDistance - orbitRadius > 0) {
				hdg = posAngle(targetBearing + dir*(Math.PI/2 - (Math.PI/2) * ((targetDistance - orbitRadius) / approachRadius)));
			} else {
				hdg = posAngle(targetBearing + dir*(Math.PI/2 + (Math.PI/2) * ((orbitRadius - targetDistance) / orbitRadius)));
				
			}
		}
		
		if (!forwards) {
			hdg = posAngle(Math.PI + hdg);
		}
		
		setPointRobot(hdg);
		disp_targetHdg = hdg;

		// Entering the wall zone flips the orbit side once and holds that side until we leave, so
		// the flip is not repeated every tick inside the zone.
		if (nearWall()) {
			setBodyColor(Color.PINK);
			
			if (forwards) {
				setPointRobot(awayFromWall());
			} else {
				setPointRobot(Math.PI + awayFromWall());
			}
			
			if (!correcting) {
				correcting = true;
				dir = -dir;
				correctingOrbitDir = dir;
			} else {
				dir = correctingOrbitDir;
			}
		} else {
			setBodyColor(COLOR_BODY);
			correcting = false;
		}
		
		if (forwards) {
			setAhead(100);
		} else {
			setBack(100);
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// MOVEMENT MODULE 2 : RAMMER
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	double ramAdj = 0.0;
	double ramAdjInt = Math.toRadians(2.0);
	/**
	 * A long ahead distance keeps the robot driving; the turn toward the target is set each tick.
	 */
	public void ramStep() {
		setAhead(10000);
		
		// Predict where the bot will be
		long timeToHit = (long) (target.getEstDistance() / 8.0);
		// When the raw difference between predicted bearing and heading exceeds 90°, speed drops
		// to 8/3 so the robot turns on a tighter arc.
		if (Math.abs(target.getEstBearing(timeToHit) - getHeadingRadians()) > Math.PI/2) {
			this.setMaxVelocity(8.0 / 3);
		} else {
			this.setMaxVelocity(8.0);
		}
		
		// Closer than EMERGENCY_DISTANCE it drives straight at the predicted point; farther out it
		// adds the weaving offset ramAdj.
		if (target.getEstDistance() < EMERGENCY_DISTANCE) {
			this.setPointRobot(target.getEstBearing(timeToHit));	
			this.disp_targetHdg = target.getEstBearing(timeToHit);
		} else {
			this.setPointRobot(target.getEstBearing(timeToHit) + ramAdj);
			this.disp_targetHdg = target.getEstBearing(timeToHit) + ramAdj;
		}
		// ramAdj moves by 2° per tick and reverses before passing 90° either way, so the approach
		// weaves between about -90° and +90° off the lead bearing.
		if (Math.abs(ramAdj + ramAdjInt) > RAM_ADJUSTMENT_MAX) {
			ramAdjInt = -ramAdjInt;
		}
		ramAdj += ramAdjInt;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// MOVEMENT MODULE 3 : CENTERER
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	public void centerStep() {
		// Within 7 pixels of the centre it stops issuing distance and only turns to heading 0.
		double x = this.getBattleFieldWidth()/2 - this.getX();
		double y = this.getBattleFieldHeight()/2 - this.getY();
		double bearingToCenter = posAngle(Math.atan2(x, y));
		double distanceToCenter = Math.sqrt(x*x+y*y);
		if (distanceToCenter > 7.0) {
			this.setPointRobot(bearingToCenter);
			this.setMaxVelocity(8);
			this.setAhead(100);
		} else {
			setPointRobot(0);
		}
	}
	
	// Toggle direction when we hit a robot
	public void onHitRobot(HitRobotEvent event) {
		// Flipping dir sends the orbit the other way after a collision.
		this.dir = -dir;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// HELPER FUNCTIONS (WALL HANDLING ETC)
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean nearWall() {
		// True within WALL_NEAR_THRESHOLD, 120 pixels, of any edge.
		if (this.getX() - (WALL_NEAR_THRESHOLD) < 0) {
			return true;
		}
		if (this.getX() + (WALL_NEAR_THRESHOLD) > getBattleFieldWidth()) {
			return true;
		}
		if (this.getY() - (WALL_NEAR_THRESHOLD) < 0) {
			return true;
		}
		if (this.getY() + (WALL_NEAR_THRESHOLD) > getBattleFieldHeight()) {
			return true;
		}
		return false;
	}
	
	public double awayFromWall() {
		// Checks left, right, bottom, then top, so in a corner the side wall decides; the results
		// are compass headings east, west, north and south. Callers only use it after nearWall()
		// is true under the same tests, so the final 2.0 is not reached from them.
		if (this.getX() - (WALL_NEAR_THRESHOLD) < 0) {
			return Math.PI/2;
		}
		if (this.getX() + (WALL_NEAR_THRESHOLD) > getBattleFieldWidth()) {
			return 3*(Math.PI/2);
		}
		if (this.getY() - (WALL_NEAR_THRESHOLD) < 0) {
			return 0;
		}
		if (this.getY() + (WALL_NEAR_THRESHOLD) > getBattleFieldHeight()) {
			return Math.PI;
		}
		return 2.0;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// SCAN HANDLER (logs details for a robot)
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void onScannedRobot(ScannedRobotEvent e) {
		// A record is created on any first sighting, even inside the unlogged window, so records
		// with empty logs can exist and readers check log.isEmpty() first.
		String name = e.getName();
		
		if (!this.enemies.containsKey(name)) {
			this.enemies.put(name, new EnemyRecord(name));
		}
		
		// Scans between ticks 45 and 55 are not logged
		if (getTime() < 45 || getTime() > 55) {
			enemies.get(name).update(e);		
		}
	}
	
	public void onMessageReceived(MessageEvent e) {
		// Teammates send Message objects through broadcastMessage in teamStep.
		Message m = (Message) e.getMessage();
		
		if (!this.enemies.containsKey(m.name)) {
			this.enemies.put(m.name, new EnemyRecord(m.name));
		}
		
		// importMessage adds the entry only to log, not to quickLog, so shared entries do not
		// appear in the tick-indexed lookups used for history and bullet analysis.
		enemies.get(m.name).importMessage(m);
		if (m.isDead) {
			enemies.get(m.name).setDead();
		}
	}
	
	public void onRobotDeath(RobotDeathEvent e) {
		System.out.println("Word on the street is that " + e.getName() + " died!");
		EnemyRecord record = enemies.get(e.getName());
		if (record != null) {
			record.setDead();
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// MATH FUNCTIONS (angle normalization)
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public double relToAbsHdgRad(double rad) {
		// Turns a scan's relative bearing into a compass bearing; the sum is not wrapped, which
		// sin and cos in update do not need.
		return rad + getHeadingRadians();
	}
	
	// Check if two radian angles are within 90 degrees of one another
	public boolean angleNear(double firstAngle, double secondAngle) {
		// Compares the plain difference of the two values with no wrapping around 2π.
		if (Math.abs(firstAngle - secondAngle) < Math.PI/2) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setPointGun(double hdg) {
		// posAngle puts the needed change in [0, 2π); under π turns right, over π turns left by
		// the rest, e.g. gun at 350° and target 10° gives +20° right; a change of exactly 0 or π
		// issues no turn.
		double change = posAngle(hdg - this.getGunHeadingRadians());
		if (change > 0 && change < Math.PI) {
			setTurnGunRightRadians(change);
		} else if (change > Math.PI && change < Math.PI*2) {
			setTurnGunLeftRadians(Math.PI*2 - change);
		}
	}
	
	public void setPointRobot(double hdg) {
		double change = posAngle(hdg - this.getHeadingRadians());
		if (change > 0 && change < Math.PI) {
			setTurnRightRadians(change);
		} else if (change > Math.PI && change < Math.PI*2) {
			setTurnLeftRadians(Math.PI*2 - change);
		}
	}
	
	public void setPointRadar(double hdg) {	
		double change = posAngle(hdg - this.getRadarHeadingRadians());
		if (change > 0 && change < Math.PI) {
			setTurnRadarRightRadians(change);
		} else if (change > Math.PI && change < Math.PI*2) {
			setTurnRadarLeftRadians(Math.PI*2 - change);
		}
	}
	
	// True once per new tick
	long stept = 0;
	/**
	 * Returns true on the first test in each new tick and false on later tests in the same tick,
	 * tracked through stept.
	 */
	Condition step = new Condition() {
		public boolean test() {
			if (getTime() > stept) {
				stept = getTime();
				return true;
			} else {
				return false;
			}
		}
	};
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// ENEMY RECORD
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	EnemyRecord self;
	/**
	 * Maps robot name to its record, covering enemies, teammates and self.
	 */
	public HashMap<String, EnemyRecord> enemies = new HashMap();
	public class EnemyRecord {
		/**
		 * log keeps entries newest first for recent-state estimates; quickLog indexes scanned and
		 * self entries by tick for interpolation at a given time.
		 */
		HashMap<Long, PosLogEntry> quickLog = new HashMap<Long, PosLogEntry>();
		LinkedList<PosLogEntry> log = new LinkedList<PosLogEntry>();
		double num = 0;
		
		public Pair getLocation(long steps) {
			// Needs a non-empty log, since getFirst throws on an empty LinkedList; age is ticks
			// since the newest entry plus the look-ahead.
			PosLogEntry l = log.getFirst();
			
			long age = getTime() - l.time + steps;
			double hdg = l.hdg;
			double turnrate = getEstTurnRate();
			
			
			// Linear approximate
			if (PREDICTION_TYPE == PREDICTION_LINEAR) {
				double x = l.x + age * l.velocity * Math.sin(hdg);
				double y = l.y + age * l.velocity * Math.cos(hdg);
				return new Pair(x, y);
			} else if (PREDICTION_TYPE == PREDICTION_CIRCULAR) {
				// Velocity constant
				double x = l.x;
				double y = l.y;

				// Steps one tick at a time with constant speed and turn rate, stopping before any
				// step that would leave the battlefield.
				for (int i = 0; i < age; i++) {
					// Stop at the battlefield edge
					if (x + l.velocity * Math.sin(hdg) < 0 || x + l.velocity * Math.sin(hdg) > getBattleFieldWidth()
							|| y + l.velocity * Math.cos(hdg) < 0 || y + l.velocity * Math.cos(hdg) > getBattleFieldHeight()) {
						break;
					}
					x += l.velocity * Math.sin(hdg);
					y += l.velocity * Math.cos(hdg);
					hdg += turnrate;
				}

				return new Pair(x, y);
			} else if (PREDICTION_TYPE == PREDICTION_GUESS_FACTOR) {
				return getGuessFactorLocation(steps, guessFactor());
			} else {
				return new Pair(l.x, l.y);
			}
		}
		
		long lastPoll = 0;
		/**
		 * Walks entries newer than the last poll and flags a shot when energy fell by 0.1 to 3.0
		 * between neighbouring entries, the range of bullet power; e.g. 80 then 77.5 is a 2.5
		 * drop. Setting lastPoll means each entry is checked once.
		 */
		public boolean getEstHasFired() {
			boolean fired = false;
			for (int i = 0; i + 1 < log.size() && log.get(i).time > lastPoll; i++) {
				
				double delta = log.get(i + 1).energy - log.get(i).energy;
				if (delta >= 0.1 && delta <= 3.0) {
					fired = true;
				}
			}
			
			lastPoll = getTime();
			
			return fired;
		}
		
		public double getEstTurnRate() {
			if (log.size() > 1) {
				// Heading change per tick between the two newest entries; e.g. 1.2 then 1.0 rad
				// four ticks apart gives 0.05 rad per tick.
				return (log.get(0).hdg - log.get(1).hdg) / (log.get(0).time - log.get(1).time);
			} else {
				return 0.0;
			}
		}
		
		public void setDead() {
			dead = true;
		}
		
		boolean dead = false;
		
		boolean isDead() {
			return dead;
		}

		/**
		 * With no entries the robot is assumed to have the starting 100 energy.
		 */
		public double getEnergy() {
			if (log.size() > 0) {
				return log.get(0).energy;
			} else {
				return 100;
			}
		}
		
		public long scanAge() {
			if (log.size() > 0) {
				return getTime() - log.get(0).time;
			} else {
				return 0;
			}
		}
		
		public double getEstBearing() {
			return getEstBearing(0);
		}
		
		public double getEstDistance() {
			return getEstDistance(0);
		}

		/**
		 * Returns an exact logged heading, or otherwise interpolates between the nearest logged
		 * ticks after and before; e.g. 1.0 two ticks before and 1.5 three ticks after gives 1.0 +
		 * (0.5/5)·2 = 1.2. Returns 0 when either side has no entry.
		 */
		public double getHeadingAt(long time) {
			if (quickLog.containsKey(time)) {
				return quickLog.get(time).hdg;
			} else {
				PosLogEntry next = null;
				PosLogEntry prev = null;
				
				long n = 0;
				long now = getTime();
				while (next == null) {
					n++;
					next = quickLog.get(time + n);
					if (n > now) {
						return 0.0;
					}
				}
				
				long p = 0;
				
				while (prev == null) {
					p++;
					prev = quickLog.get(time - p);
					
					if (time - p < 0) {
						return 0;
					}
				}
				
				return prev.hdg + ((next.hdg - prev.hdg)/(p+n))*p;
			}
		}
		
		/**
		 * Same bracketing and linear interpolation as getHeadingAt, applied to velocity.
		 */
		public double getVelocityAt(long time) {
			if (quickLog.containsKey(time)) {
				return quickLog.get(time).velocity;
			} else {
				PosLogEntry next = null;
				PosLogEntry prev = null;
				
				long n = 0;
				long now = getTime();
				while (next == null) {
					n++;
					next = quickLog.get(time + n);
					if (n > now) {
						return 0.0;
					}
				}
				
				long p = 0;
				
				while (prev == null) {
					p++;
					prev = quickLog.get(time - p);
					
					if (time - p < 0) {
						return 0;
					}
				}
				
				return prev.velocity + ((next.velocity - prev.velocity)/(p+n))*p;
			}
		}
		
		/**
		 * Finds the next entry after time and the nearest entry at or before time - 2, then
		 * divides the heading change by their tick gap n + p + 1; e.g. entries at time+1 and
		 * time-2 give a gap of 3.
		 */
		public double getTurnRateAt(long time) {			
			PosLogEntry next = null;
			PosLogEntry prev = null;
			
			long p = 0;
			while (next == null) {
				p++;
				next = quickLog.get(time + p);
				if (p > getTime()) {
					return 0.0;
				}
			}
			
			long n = 0;
			while (prev == null) {
				n++;
				prev = quickLog.get(time - 1 - n);
				if (time - 1 - n < 0) {
					return 0;
				}
			}
			
			return (next.hdg - prev.hdg)/(n+p+1);
		}
		
		/**
		 * Same bracketing as getTurnRateAt, giving the mean velocity change per tick across the
		 * gap.
		 */
		public double getAccelerationAt(long time) {
			PosLogEntry next = null;
			PosLogEntry prev = null;
			
			long p = 0;
			while (next == null) {
				p++;
				next = quickLog.get(time + p);
				if (p > getTime()) {
					return 0.0;
				}
			}
			
			long n = 0;
			while (prev == null) {
				n++;
				prev = quickLog.get(time - 1 - n);
				if (time - 1 - n < 0) {
					return 0;
				}
			}
			
			return (next.velocity - prev.velocity)/(n+p+1);
		}
		
		/**
		 * Interpolated x and y between the bracketing logged ticks; returns null when either side
		 * is missing, which onPaint and guessFactorAnalyze skip.
		 */
		public Pair getLocationAt(long time) {
			if (quickLog.containsKey(time)) {
				return new Pair(quickLog.get(time).x, quickLog.get(time).y);
			} else {
				PosLogEntry next = null;
				PosLogEntry prev = null;
				
				long n = 0;
				long now = getTime();
				while (next == null) {
					n++;
					next = quickLog.get(time + n);
					if (n > now) {
						return null;
					}
				}
				
				long p = 0;
				
				
				while (prev == null) {
					p++;
					prev = quickLog.get(time - p);
					
					if (time - p < 0) {
						return null;
					}
				}
				
				return new Pair(prev.x + ((next.x - prev.x)/(p+n))*p, prev.y + ((next.y - prev.y)/(p+n))*p);
			}
		}
		
		
		
		/**
		 * Projects full speed 8 along the newest heading for age ticks, signed by the direction of
		 * travel, and scales it by the guess factor; e.g. age 20 gives 160 pixels, so 1 is 160
		 * ahead, -1 160 behind and 0 the logged point.
		 */
		public Pair getGuessFactorLocation(long steps, double guessFactor) {
			PosLogEntry l = log.getFirst();
			
			long age = getTime() - l.time + steps;
			double vel = 8.0;
			double hdg = l.hdg;
			
			if (l.velocity < 0) {
				vel = -vel;
			}
			
			double x = age * vel * Math.sin(hdg);
			double y = age * vel * Math.cos(hdg);
			
			return new Pair(l.x + guessFactor*x, l.y + guessFactor*y);
		}
		
		/**
		 * Uses the newest entry at or before time, since log is newest first, and the interpolated
		 * heading at time; returns null when no entry is that old.
		 */
		public Pair getGuessFactorLocationAt(long time, long steps, double guessFactor) {
			PosLogEntry l = null;
			
			for (Iterator<PosLogEntry> it = log.iterator(); it.hasNext(); ) {
				l = it.next();
				if (l.time <= time) {
					break;
				}
			}
			
			if (l == null || l.time > time) {
				return null;
			}
		
			long age = time - l.time + steps;
			double vel = 8.0;
			double hdg = getHeadingAt(time);
			
			if (l.velocity < 0) {
				vel = -vel;
			}
			
			double x = age * vel * Math.sin(hdg);
			double y = age * vel * Math.cos(hdg);
			
			return new Pair(l.x + guessFactor*x, l.y + guessFactor*y);
		}
		
		/**
		 * Compass bearing from our current position to the predicted location, in [0, 2π).
		 */
		public double getEstBearing(long steps) {
			double x = getLocation(steps).x - getX();
			double y = getLocation(steps).y - getY();
			
			return posAngle(Math.atan2(x, y));
		}
		
		public double getEstDistance(long steps) {
			double x = getLocation(steps).x - getX();
			double y = getLocation(steps).y - getY();
			
			return Math.sqrt(x*x + y*y);
		}
		
		String name;
		/**
		 * The first record for a name creates its histogram and seeds it at guess factor 0, so
		 * guessFactor() has a peak before any bullet is analysed.
		 */
		EnemyRecord(String name) {
			this.name = name;
			
			if (!guessFactorLog.containsKey(name)) {			
				guessFactorLog.put(name, new int[GUESS_FACTOR_RESOLUTION]);
				for (int i = 0; i < guessFactorLog.get(name).length; i++) {
					guessFactorLog.get(name)[i] = 0;
				}
				guessFactorSuccess(0); // Seed
			}
		}
		
		long lastMessage;
		
		/**
		 * Collects entries newer than lastMessage, stopping at the first older one since log is
		 * newest first, then marks now as sent.
		 */
		public ArrayList<Message> getUpdateMessages() {
			ArrayList<Message> messages = new ArrayList<Message>();
			Iterator<PosLogEntry> it = log.iterator();
			PosLogEntry e;
			while (it.hasNext() && (e = it.next()).time > lastMessage) {
				messages.add(new Message(name, isDead(), e));
			}
			lastMessage = getTime();
			return messages;
		}
		
		public void importMessage(Message m) {
			log.addFirst(new PosLogEntry(m.entry.time, m.entry.x, m.entry.y,
					m.entry.hdg, m.entry.velocity, m.entry.energy));
		}
		
		public void update(ScannedRobotEvent e) {
			// Logs the position from a ScannedRobotEvent
						
			name = e.getName();
			// Converts bearing and distance into battlefield coordinates from our position at scan
			// time.
			double absHdg = relToAbsHdgRad(e.getBearingRadians());
			double x = getX() + Math.sin(absHdg) * e.getDistance();
			double y = getY() + Math.cos(absHdg) * e.getDistance();
			PosLogEntry entry = new PosLogEntry(getTime(), x, y, e.getHeadingRadians(), e.getVelocity(), e.getEnergy());
			log.addFirst(entry);
			quickLog.put(getTime(), entry);
		}
		
		public void updateSelf() {
			// Logs our own position
						
			name = getName();
			double x = getX();
			double y = getY();
			PosLogEntry entry = new PosLogEntry(getTime(), x, y, getHeadingRadians(), getVelocity(), GottesKrieger.this.getEnergy());
			log.addFirst(entry);
			quickLog.put(getTime(), entry);
		}
		
		public double guessFactor() {
			
			// Takes the fullest bin; >= lets later bins win ties. The seed peak at bin 17 maps to
			// 17/35·3 - 1.5, about -0.043.
			int maxIndex = 0;
			for (int i = 1; i < guessFactorLog.get(name).length; i++) {
				if (guessFactorLog.get(name)[i] >= guessFactorLog.get(name)[maxIndex]) {
					maxIndex = i;
				}
			}
			
			return (((double)maxIndex / (double)GUESS_FACTOR_RESOLUTION)*2.0*GUESS_FACTOR_RANGE) - GUESS_FACTOR_RANGE;
		}
		
		public void guessFactorSuccess(double gf) {
			double pre = guessFactor();
			// Maps gf to a bin as gf/1.5·17 + 17, with 35/2 being 17 in integer division; e.g. 0.5
			// gives 22.67, truncated to bin 22.
			int index = (int)((gf / GUESS_FACTOR_RANGE) * (GUESS_FACTOR_RESOLUTION/2) + (GUESS_FACTOR_RESOLUTION/2));
			
			System.out.println(" -> " + index);
			
			// Adds 2 to the hit bin and 1 to each neighbour that exists, smoothing the histogram.
			if (index > 0) {
				guessFactorLog.get(name)[index - 1]++;
			}
			if (index < guessFactorLog.get(name).length - 1) {
				guessFactorLog.get(name)[index + 1]++;
			}
			guessFactorLog.get(name)[index] += 2;
			
			if (pre != guessFactor()) {
				System.out.println("Changing GuessFactor: " + guessFactor());
			}
		}
	}
	
	/**
	 * A plain x, y point used for positions and aim points.
	 */
	static class Pair implements Serializable {
		
		private static final long serialVersionUID = 7401410272484532420L;
		
		double x, y;
		public Pair(double x, double y) {
			this.x = x;
			this.y = y;
		}
		
		public String toString() {
			return "(" + x + "," + y + ")";
		}
	}
	
	/**
	 * One logged state of a robot at a tick; serializable because it is sent inside Message.
	 */
	static class PosLogEntry implements Serializable {
		private static final long serialVersionUID = 3458787004839347640L;
		long time;
		double x, y, hdg, velocity, energy;
		public PosLogEntry(long time, double x, double y, double hdg, double velocity, double energy) {
			this.time = time;
			this.x = x;
			this.y = y;
			this.hdg = hdg;
			this.velocity = velocity;
			this.energy = energy;
		}
	}
	
	HashMap<Bullet, FireLogEntry> fireLog = new HashMap();
	/**
	 * Ties a fired bullet to its target, fire tick and firing position for guessFactorAnalyze.
	 */
	class FireLogEntry {
		Pair fireLocation;
		Bullet bullet;
		long fireTime;
		EnemyRecord target;
		
		FireLogEntry(Bullet b, EnemyRecord tgt, Pair fireLocation) {
			this.bullet = b;
			this.fireTime = getTime();
			this.target = tgt;
			this.fireLocation = fireLocation;
		}
	}
	
	// Check a bullet when missed
	public void onBulletMissed(BulletMissedEvent e) {
		// Hits and misses both feed the histogram through the same analysis.
		guessFactorAnalyze(fireLog.get(e.getBullet()));
	}
	
	// Check a bullet when hit
	public void onBulletHit(BulletHitEvent e) {
		guessFactorAnalyze(fireLog.get(e.getBullet()));
	}
		
	public void guessFactorAnalyze(FireLogEntry e) {
		
		if (e.target.isDead()) {
			return;
		}
		
		EnemyRecord target = e.target;
		// Grows the bullet wave from the firing point one tick at a time until it reaches the
		// target's interpolated position, then measures where that position lies between the
		// guess-factor -1 and +1 points projected from the state at firing; e.g. 120 of a
		// 160-pixel span gives 2·0.75 - 1 = 0.5.
		double bulletVel = Rules.getBulletSpeed(e.bullet.getPower());
		double bulletDistance = 0;
		long startTime = e.fireTime;
		long endTime = getTime();
		Pair myLocation = e.fireLocation;
		
		// Find the tick where the bullet wave reached the target
		for (long stepTime = 0; stepTime + startTime < endTime; stepTime++) {
			bulletDistance = stepTime * bulletVel;
			
			Pair enemyLocation = target.getLocationAt(stepTime + startTime);
			if (enemyLocation != null && distance(myLocation, enemyLocation) <= bulletDistance) {
				// Impact
				Pair max = target.getGuessFactorLocationAt(startTime, stepTime, 1.0);
				Pair min = target.getGuessFactorLocationAt(startTime, stepTime, -1.0);
			
				double minDist = distance(enemyLocation, min);
				double totDist = distance(min, max);
				
				// minDist is never negative, so the result is at least -1; the range check below
				// therefore only rejects values of 1.5 or more.
				double guessFactor =  2.0 * (minDist / totDist) - 1.0;
				System.out.print(" -> " + Math.floor(guessFactor*100.0)/100.0);
				
				if (Math.abs(guessFactor) < GUESS_FACTOR_RANGE) {
					target.guessFactorSuccess(guessFactor);
				}
				return;
			}
		}
		
		// No impact, put off analysis
		putOffAnalyses.put(e, getTime() + 10);
	}
	
	/**
	 * Bullet records waiting for analysis, mapped to the tick at or after which to retry.
	 */
	HashMap<FireLogEntry, Long> putOffAnalyses = new HashMap();
	
	public double distance(Pair p1, Pair p2) {
		return Math.sqrt((p1.x-p2.x)*(p1.x-p2.x) + (p1.y-p2.y)*(p1.y-p2.y));
	}
	
	public double angle(Pair p1, Pair p2) {
		return Math.atan2(p2.x - p1.x, p2.y - p1.y);
	}
	
	/**
	 * Normalizes an angle in radians to the range 0 - 2pi
	 * @param angle
	 * @return
	 */
	public double posAngle(double angle) {
		// Gives [0, 2π) for inputs from -2π upward; Java's % keeps the sign of the dividend, so an
		// input below -2π stays negative.
		return (angle + Math.PI * 2)  % (Math.PI * 2);
	}
	
	// Normalizes an angle in radians to the range -pi - pi
	public double negAngle(double angle) {
		// Shifts by π, wraps and shifts back, e.g. 3π/2 becomes posAngle(5π/2) - π = -π/2.
		return posAngle(angle + Math.PI) - Math.PI;
	}
	
	ArrayList<Line> lineList = new ArrayList<Line>();
	/**
	 * Static, so counts are shared by every instance and keyed by robot name, including our own.
	 */
	public static HashMap<String, int[]> guessFactorLog = new HashMap<String, int[]>();
	
	class Line {
		/**
		 * Stores the endpoints truncated to whole pixels.
		 */
		public Line(Pair p1, Pair p2) {
			this.x1 = (int)p1.x;
			this.x2 = (int)p2.x;
			
			this.y1 = (int)p1.y;
			this.y2 = (int)p2.y;
		}
		
		int x1, x2, y1, y2;
	}
	
	ArrayList<Pair> points = new ArrayList<Pair>();
	
	/**
	 * One log entry plus the robot's dead flag, serializable so broadcastMessage can send it to
	 * teammates.
	 */
	static class Message implements Serializable {
		String name;
		boolean isDead;
		PosLogEntry entry;
		
		public Message(String name, boolean isDead, PosLogEntry entry) {
			this.name = name;
			this.isDead = isDead;
			this.entry = entry;
		}
	}
	
}
