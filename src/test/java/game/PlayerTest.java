package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Level 0 as played: walking, ducking and what stops the player; shots, damage, pickups and weapons.
public class PlayerTest {

	@BeforeClass
	public static void start() throws Exception {
		// Once for the class; each test restarts level 0 with Play.level instead.
		Play.host();
	}

	@Test
	public void walksScrollsDucksAndIsStoppedByWallsAndUnits() throws Exception {
		Play.level(0);
		Player p = GameWorld.player;
		assertEquals(40, p.getX());
		assertEquals(120, p.getY());
		// Met from behind, an unaware soldier is knocked down.
		Unit soldier = Play.unit(10, 37);
		Play.place(420, 120);
		// Key -3 walks toward smaller x.
		Play.canvas.keyPressed(-3);
		Play.frames(20);
		Play.canvas.keyReleased(-3);
		assertFalse(soldier.active);
		assertEquals(1, GameWorld.getKillCount());
		assertEquals(0, GameWorld.getShotCount());
		Play.place(40, 120);
		Play.canvas.keyPressed(-3);
		Play.frames(10);
		assertEquals("the wall at column 0", 32, p.getX());
		Play.canvas.keyReleased(-3);
		Play.canvas.keyPressed('6');
		// 70 ticks of '6' take the player from 32 to 170, 138 px, and scroll the view by 50.
		Play.frames(70);
		assertEquals(170, p.getX());
		assertEquals(50, GameCanvas.gameWorld.getScrollX());
		// '6' stays held while key -2 moves to lane 1, so x still creeps from 170 to 172.
		Play.canvas.keyPressed(-2);
		Play.frames(5);
		assertEquals(1, p.lane);
		assertEquals(172, p.getX());
		Play.canvas.keyReleased(-2);
		Play.tap(-1);
		assertEquals(0, p.lane);
		// Still walking on '6'; 228 is 32 short of the crate at 260.
		Play.frames(60);
		assertEquals("the crate at 260", 228, p.getX());
		// Released so no key stays held into the next test.
		Play.canvas.keyReleased('6');
	}

	@Test
	public void shotsHurtAndPickupsGiveWeapons() throws Exception {
		// Index 1 is god mode, as the shots below show; the flag is static and outlives a test.
		GameCanvas.cheatActivated[1] = false;
		Play.level(0);
		Player p = GameWorld.player;
		// Three pistol shots break the crate, which leaves weapon 2 behind.
		Play.canvas.keyPressed(-5);
		Play.frames(30);
		Play.canvas.keyReleased(-5);
		Play.frames(20);
		assertEquals(3, GameWorld.getShotCount());
		assertFalse(Play.unit(1, 14).active);
		Play.place(250, 120);
		Play.frames(1);
		assertEquals(2, p.powerKind);
		assertEquals(8, p.ammo[2]);
		Play.tap('#');
		assertEquals(0, p.powerKind);
		Play.tap(-6);
		assertEquals(2, p.powerKind);
		// One shot of weapon 2 kills the soldier; he drops his pickup.
		int score = GameCanvas.score;
		Play.tap(-5);
		Play.frames(15);
		assertEquals(7, p.ammo[2]);
		assertEquals(1, GameWorld.getKillCount());
		assertEquals(score + 100, GameCanvas.score);
		assertTrue(Play.unit(9, 32) != null);
		// A soldier's shot costs 10 health, misses a ducking player when high, and costs nothing in god mode.
		GameCanvas.gameWorld.fireShot(300, 120 - 48, -12304, 0, (byte) 1);
		Play.frames(5);
		assertEquals(90, p.health);
		Play.canvas.keyPressed(-2);
		GameCanvas.gameWorld.fireShot(300, 120 - 48, -12304, 0, (byte) 1);
		Play.frames(5);
		assertEquals(90, p.health);
		GameCanvas.cheatActivated[1] = true;
		GameCanvas.gameWorld.fireShot(300, 120 - 35, -12304, 0, (byte) 1);
		Play.frames(5);
		assertEquals(90, p.health);
		GameCanvas.cheatActivated[1] = false;
		GameCanvas.gameWorld.fireShot(300, 120 - 35, -12304, 0, (byte) 1);
		Play.frames(5);
		assertEquals(80, p.health);
		Play.canvas.keyReleased(-2);
		// The health pickup heals; the empty weapon falls back to the pistol.
		Play.place(170, 120);
		Play.frames(1);
		assertEquals(100, p.health);
		// Emptied by hand so the next shot finds no ammo.
		p.ammo[2] = 0;
		Play.tap(-5);
		Play.frames(1);
		assertEquals(0, p.powerKind);
	}
}
