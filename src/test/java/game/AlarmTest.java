package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Soldiers' sight, hiding, the alarm and sweep lines; riding a lift.
public class AlarmTest {

	@BeforeClass
	public static void start() throws Exception {
		Play.host();
	}

	@Test
	public void soldierNoticesAimsAndFiresUnlessThePlayerHides() throws Exception {
		Play.level(0);
		Unit soldier = Play.unit(10, 37);
		// In the dark doorway, and ducked behind low cover, the player is not seen.
		Play.place(210, 120);
		// The held down key keeps the player ducked until the release below.
		Play.canvas.keyPressed(-2);
		Play.frames(30);
		Play.place(300, 120);
		Play.frames(30);
		assertEquals(22, soldier.subState);
		// Standing up, he is: the soldier turns, raises the alarm after the level's delay, and fires.
		Play.canvas.keyReleased(-2);
		Play.tap(-1);
		Play.frames(1);
		assertEquals(23, soldier.subState);
		assertFalse(GameWorld.alarmed);
		// 160 frames are enough for the level's alarm delay to pass.
		Play.frames(160);
		assertTrue(GameWorld.alarmed);
		assertTrue(GameWorld.player.health < 100);
	}

	@Test
	public void sweepLineRaisesTheAlarm() throws Exception {
		Play.level(1);
		Play.place(100, 100);
		Play.frames(150);
		// At x 100 the sweep misses the player for 150 frames; at 230 it finds him within 30.
		assertFalse(GameWorld.alarmed);
		Play.place(230, 100);
		Play.frames(30);
		assertTrue(GameWorld.alarmed);
	}

	@Test
	public void fireAtALiftRidesItToTheNextFloor() throws Exception {
		Play.level(1);
		Player p = GameWorld.player;
		Unit lift = Play.unit(7, 70);
		Play.place(550, 100);
		Play.tap(-5);
		// Holding -3 moves the player once the ride ends, shown by x dropping below 550.
		Play.canvas.keyPressed(-3);
		Play.frames(40);
		assertTrue(GameWorld.liftMoving);
		assertEquals(550, p.getX());
		// The rider stands 20 above the lift, so a lift at 220 puts him at 200.
		assertEquals(lift.getY() - 20, p.getY());
		Play.frames(120);
		assertFalse(GameWorld.liftMoving);
		assertEquals(220, lift.getY());
		assertEquals(200, p.getY());
		// The fire press rides the lift and fires no shot.
		assertEquals(0, GameWorld.getShotCount());
		Play.frames(10);
		assertTrue(p.getX() < 550);
		Play.canvas.keyReleased(-3);
	}
}
