/*
 * Plays the last wave of level 0 with no towers, against a castle whose points equal exactly what
 * that wave's enemies take. It samples each walking enemy's position every few milliseconds until
 * the battle phase leaves 0. Each sample must lie within one step of route A's legs, and each
 * route tile must be reached within one step. Gold and score must never change during the wave.
 * Afterwards it checks the revival offer, its refusal and the defeat screen's exit.
 */
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CastleTest {
    @Test
    public void enemiesWalkTheRouteToTheCastleAndTheCastleFallingToTheLastOfTheLastWaveIsADefeat() {
        Phone.toMainMenu();
        Phone.toBattle(0);
        // the last wave (even: route A) against a castle with as many points as the enemies take
        GameData.currentWave = GameData.waveCount - 1;
        int[] route = Camera.pathA;
        int enemies = 0;
        int damage = 0;
        // The wave's enemies are the leading run of alive slots. Their total damage becomes the
        // castle's points, so the castle reaches 0 only when the last one arrives.
        for (; GameData.enemyAlive[enemies]; ++enemies) {
            damage += Balance.enemyDamage[GameData.enemySprites[enemies].type];
        }
        GameData.castleHp = damage;
        Phone.skipWaveDelay();

        List<List<int[]>> walks = new ArrayList<>();
        for (int i = 0; i < enemies; ++i) {
            walks.add(new ArrayList<>());
        }
        // The 30-second deadline makes a stalled wave fail the assertion instead of looping
        // forever.
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.gamePhase == 0) {
            assertTrue("the castle stands", System.currentTimeMillis() < end);
            for (int i = 0; i < enemies; ++i) {
                if (GameData.enemyAlive[i] && GameData.enemyMoving[i]) {
                    walks.get(i).add(new int[]{GameData.enemySprites[i].x, GameData.enemySprites[i].y});
                }
            }
            // No tower was built, so nothing is killed; an arrival must not pay gold or score.
            assertEquals(GameData.initialGold, GameData.getGold());
            assertEquals(0, GameData.levelScores[0]);
            Phone.sleep(5);
        }
        // each enemy kept to the road, within its step, and passed every corner to the castle
        for (int i = 0; i < enemies; ++i) {
            int speed = GameData.enemies[i].getSpeed();
            List<int[]> walk = walks.get(i);
            for (int[] at : walk) {
                int off = Integer.MAX_VALUE;
                for (int leg = 1; leg < route.length; ++leg) {
                    off = Math.min(off, distance(at, point(route[leg - 1]), point(route[leg])));
                }
                // The tolerance is one step (the enemy's speed), since a sample may fall partway
                // through a move across a corner.
                assertTrue("enemy " + i + " off the road at " + at[0] + "," + at[1], off <= speed);
            }
            for (int corner : route) {
                int near = Integer.MAX_VALUE;
                for (int[] at : walk) {
                    near = Math.min(near, distance(at, point(corner), point(corner)));
                }
                assertTrue("enemy " + i + " missed " + corner, near <= speed);
            }
            assertFalse(GameData.enemyAlive[i]);
        }

        // the castle fell with the last enemy: the revival is offered; no shows the defeat screen
        assertEquals(3, GameCanvas.gamePhase);
        assertEquals(0, GameData.castleHp);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.sleep(300);
        assertEquals("the defeat screen", 2, GameCanvas.gamePhase);
        Phone.tap(Phone.FIRE);
        assertEquals(7, GameCanvas.gameState);
    }

    // where an enemy stands on a route tile
    private static int[] point(int tile) {
        // Tiles are numbered row by row. With 20 columns, tile 45 is column 5, row 2, which stands
        // at (96, 56).
        return new int[]{tile % Camera.getColumns() * 16 + 16, tile / Camera.getColumns() * 16 + 24};
    }

    private static int distance(int[] at, int[] a, int[] b) {
        // Clamps at into the box spanned by a and b, then takes the larger axis gap. This is the
        // distance to the segment when the leg is horizontal or vertical, and the distance to a
        // point when a equals b. For a=(16,24), b=(80,24) and at=(50,27), the result is 3.
        int x = Math.max(Math.min(a[0], b[0]), Math.min(Math.max(a[0], b[0]), at[0]));
        int y = Math.max(Math.min(a[1], b[1]), Math.min(Math.max(a[1], b[1]), at[1]));
        return Math.max(Math.abs(at[0] - x), Math.abs(at[1] - y));
    }
}
