/*
 * Checks scene rules by placing enemies of chosen types on or near the man, then reading health,
 * man state, counters and the charge after paints and ticks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// the rules that playing, winning and losing rest on: hits, pickups, immunity, the charge, scene unlocking
public class RulesTest extends HandsetTest {

    @Test
    public void enemyHitCostsTenThenTheHurtManIsNotHitUntilHeRecovers() throws Exception {
        play(0);
        // A type 1 hit takes health from 60 to 50, sets man state 4 and sends the enemy back to x
        // 176; a type 3 hit during state 4 costs nothing.
        collide(1);
        assertEquals(50, this.game.health);
        assertEquals(4, this.game.manState);
        assertEquals(176, this.game.enemyX[0]);
        collide(3);
        assertEquals(50, this.game.health);
        place(0, 1, 1000, 30);
        // The slot is moved away first; after 14 ticks the man is back in state 0 and can be hit
        // again.
        tick(14);
        assertEquals(0, this.game.manState);
        collide(5);
        assertEquals(40, this.game.health);
        // the hit region is the enemy type's: the 30-pixel-high TV in slot 1 reaches the man from 20 pixels above
        tick(14);
        place(1, 5, this.game.manX, this.game.manY - 20);
        paint();
        assertEquals(30, this.game.health);
    }

    @Test
    public void healthPickupGivesTenBackNeverAboveSixtyAndCounts() throws Exception {
        play(1);
        this.game.health = 50;
        collide(0);
        assertEquals(60, this.game.health);
        assertEquals(1, this.game.pickupCount);
        // At full health, a second pickup changes neither health nor the count.
        collide(0);
        assertEquals(60, this.game.health);
        assertEquals(1, this.game.pickupCount);
    }

    @Test
    public void broomMakesTheManImmuneForEightyTicksAndCounts() throws Exception {
        play(2);
        collide(2);
        assertEquals(5, this.game.manState);
        assertEquals(1, this.game.bonusCount);
        collide(1);
        assertEquals(60, this.game.health);
        // Immunity, state 5, lasts through 79 ticks and ends on the 80th, after which hits cost 10
        // again.
        tick(79);
        assertEquals(5, this.game.manState);
        tick(1);
        assertEquals(0, this.game.manState);
        collide(1);
        assertEquals(50, this.game.health);
    }

    @Test
    public void eachScenesDroppingEnemyReleasesAChargeThatFliesAtTheManAndCostsTen() throws Exception {
        int[] droppingType = {6, 3, 4};
        for (int scene = 0; scene < 3; scene++) {
            play(scene);
            // Types 6, 3 and 4 drop charges in scenes 0, 1 and 2; an enemy 81 pixels ahead
            // releases nothing, while one 80 ahead releases a charge moving 8 per tick.
            place(1, droppingType[scene], this.game.manX + 81, this.game.manY);
            paint();
            assertFalse(this.game.dropActive);
            place(1, droppingType[scene], this.game.manX + 80, this.game.manY);
            paint();
            assertTrue(this.game.dropActive);
            assertEquals(8, this.game.dropDx);
            tick(4);
            // After 4 ticks the charge is at man X plus 80 - 32; two more ticks reach the man,
            // costing 10 and setting state 3.
            assertEquals(this.game.manX + 80 - 4 * 8, this.game.dropX);
            assertEquals(60, this.game.health);
            tick(2);
            assertFalse(this.game.dropActive);
            assertEquals(50, this.game.health);
            assertEquals(3, this.game.manState);
        }
    }

    @Test
    public void aSoundThatHasEndedDoesNotStopTheHitThatFollowsFromEndingTheGame() throws Exception {
        play(0);
        // the host closes a player once its sound has played to the end
        this.game.sounds[0].close();
        this.game.health = 10;
        collide(1);
        assertTrue(this.game.lost);
    }

    @Test
    public void winningAnEarlierSceneAgainKeepsTheLaterScenesUnlocked() throws Exception {
        this.midlet.scores.count = 2;
        play(0);
        finish(true);
        key(FIRE);
        assertEquals(1, this.menu.sceneIndex);
        // Winning scene 0 leaves the count at 2.
        assertEquals(2, this.midlet.scores.count);
    }
}
