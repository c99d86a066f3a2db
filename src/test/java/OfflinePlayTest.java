/*
 * Plays an offline session end to end through the emulator host: title, menu, story and scene
 * choice, moving and scoring, winning, losing, pausing, sound, local top scores, the entry form
 * and exit. Each test starts a fresh MIDlet with an empty store. It sets menu or game fields
 * directly to skip to the step under test, then asserts on what keys, ticks and paints produce.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

// what a player does offline, from the title to exit, through the MIDlet as the host runs it
public class OfflinePlayTest extends HandsetTest {

    /**
     * getRGB fills one ARGB int per pixel, row by row with the width as scan length, so two images
     * can be compared pixel by pixel.
     */
    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void startShowsSplashThenTitleAndLeftSoftOpensMenuWithSecondLogo() throws Exception {
        assertSame(this.menu, current());
        assertEquals(0, this.menu.state);
        tick(25);
        assertEquals(1, this.menu.state);
        key(LEFT_SOFT);
        assertEquals(2, this.menu.state);
        // The logo is compared by its pixels, since a freshly decoded Image is a different object.
        assertArrayEquals(pixels(Image.createImage("/logo1.png")), pixels(this.menu.logo));
    }

    @Test
    public void menuHighlightWrapsAtBothEnds() throws Exception {
        this.menu.state = 2;
        // A fresh menu highlights item 0, so UP wraps to the last item, 6, and DOWN wraps back to
        // 0.
        key(UP);
        assertEquals(6, this.menu.selected);
        key(DOWN);
        assertEquals(0, this.menu.selected);
        key(DOWN, DOWN);
        assertEquals(2, this.menu.selected);
    }

    @Test
    public void startGameShowsStoryThenChooseSceneOfUnlockedScenesThenRunsTheScene() throws Exception {
        // With count 1 the scene choice offers scenes 0 and 1, so UP from 0 gives 1 and DOWN from
        // 1 gives 0; the total of 500 shows that starting a game resets it.
        this.midlet.scores.count = 1;
        this.game.totalScore = 500;
        this.menu.state = 2;
        key(FIRE);
        assertEquals(10, this.menu.state);
        key(DOWN);
        assertEquals(1, this.menu.helpPage);
        key(UP);
        assertEquals(0, this.menu.helpPage);
        key(FIRE);
        assertEquals(20, this.menu.state);
        key(UP);
        assertEquals(1, this.menu.sceneIndex);
        key(DOWN);
        assertEquals(0, this.menu.sceneIndex);
        // DOWN returns to scene 1, which FIRE loads; each of the three ticks then takes one from
        // the 1000 time left.
        key(DOWN, FIRE);
        assertSame(this.game, current());
        assertEquals(1, this.midlet.ticker.state);
        assertEquals(0, this.game.totalScore);
        tick(3);
        assertEquals(997, this.game.timeLeft);
    }

    @Test
    public void playMovesTheManWithinTheBordersAndScrollsEnemiesIn() throws Exception {
        play(0);
        // -4 and -3 move right and left, as the stops show; 60 ticks per key let the man run until
        // a border holds him.
        int[] codes = {UP, DOWN, -4, -3};
        int[][] stops = {{10, 20}, {10, 183}, {136, 183}, {0, 183}};
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
            tick(60);
            assertEquals(stops[i][0], this.game.manX);
            assertEquals(stops[i][1], this.game.manY);
        }
        place(2, 1, 100, 30);
        this.game.enemySpeed[2] = 6;
        tick(1);
        assertEquals(94, this.game.enemyX[2]);
        // At -55 the enemy is past the left edge and respawns at x 416.
        this.game.enemyX[2] = -55;
        tick(1);
        assertEquals(176 + 2 * 120, this.game.enemyX[2]);
        // Time left drops on every tick so far: 4 keys times 60 ticks, plus 2, is 242.
        assertEquals(1000 - 242, this.game.timeLeft);
    }

    @Test
    public void winningAScenePaysTheTimeBonusThenUnlocksAndStartsTheNextWithTheTotal() throws Exception {
        play(0);
        this.game.pickupCount = 1;
        this.game.bonusCount = 2;
        // Time left 1 lets the 30 ticks end the scene as won; the level score of 1300 is the 1000
        // time bonus plus 300 for the one pickup and two bonuses set.
        finish(true);
        assertEquals(1000, this.game.timeBonus);
        assertEquals(1300, this.game.levelScore);
        assertEquals(22, this.menu.state);
        // On the results screen, state 22, FIRE starts scene 1 with 1300 carried as the total; new
        // HighScores() rereads the store, showing that the raised count was saved.
        key(FIRE);
        assertSame(this.game, current());
        assertEquals(1, this.menu.sceneIndex);
        assertEquals(1, this.midlet.scores.count);
        assertEquals(1, new HighScores().count);
        assertEquals(1300, this.game.totalScore);
        assertEquals(1000, this.game.timeLeft);
    }

    @Test
    public void winningTheThirdSceneKeepsTheTotalForTheSubmitScreenAndEntryForm() throws Exception {
        play(2);
        this.game.totalScore = 2400;
        // The third scene has no next one, so FIRE goes to the submit screen, state 23, keeping
        // 2400 plus the 1000 bonus.
        finish(true);
        paint();
        key(FIRE);
        assertEquals(23, this.menu.state);
        assertEquals(3400, this.game.totalScore);
        // RIGHT_SOFT opens the entry form because 3400 beats the empty table's zeros.
        key(RIGHT_SOFT);
        assertSame(this.midlet.scoreForm, current());
        field(this.midlet.scoreForm, 0).setString("ann");
        command(this.midlet.scoreForm, "okCommand");
        assertEquals(3400, this.midlet.scores.scoreValues[0]);
    }

    @Test
    public void losingAScenePaysTheTimeTakenThenGameOverThenSubmitScreen() throws Exception {
        play(0);
        this.game.timeLeft = 700;
        finish(false);
        // The first tick takes 700 to 699 and the hit on the 10-health man ends the game; the
        // bonus is the time taken, 1000 - 699 = 301.
        assertEquals(1000 - 699, this.game.timeBonus);
        assertEquals(301, this.game.totalScore);
        assertEquals(21, this.menu.state);
        key(FIRE);
        assertEquals(23, this.menu.state);
    }

    @Test
    public void rightSoftPausesAndLeftSoftLeavesForMenuThatContinuesTheSameGame() throws Exception {
        play(1);
        tick(5);
        key(RIGHT_SOFT);
        tick(5);
        assertTrue(this.game.paused);
        assertEquals(995, this.game.timeLeft);
        // the phone pauses and resumes the MIDlet, as for a call: the paused game stays
        MIDletBridge.getMIDletAccess(this.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(this.midlet).startApp();
        settle();
        assertSame(this.game, current());
        key(RIGHT_SOFT);
        tick(1);
        // RIGHT_SOFT resumes, so one tick takes 995 to 994.
        assertEquals(994, this.game.timeLeft);
        key(LEFT_SOFT);
        assertSame(this.menu, current());
        assertEquals("Continue Game", this.menu.menuItems[0]);
        assertEquals(2, this.menu.state);
        key(FIRE);
        // The first tick after FIRE only brings the game back; the second takes 994 to 993.
        tick(1);
        assertSame(this.game, current());
        tick(1);
        assertEquals(993, this.game.timeLeft);
    }

    @Test
    public void instructionsAndAboutShowAndSelectReturnsToMenu() throws Exception {
        for (int item : new int[]{1, 5}) {
            this.menu.state = 2;
            this.menu.selected = item;
            key(FIRE);
            // Items 1 and 5 lead to states 11 and 15, ten plus the item index.
            assertEquals(10 + item, this.menu.state);
            paint();
            key(FIRE);
            assertEquals(2, this.menu.state);
        }
    }

    @Test
    public void soundItemTogglesAndSoundsPlayOnlyWhileOn() throws Exception {
        this.menu.state = 2;
        this.menu.selected = 2;
        key(FIRE);
        tick(1);
        assertEquals("Sound OFF", this.menu.menuItems[2]);
        play(0);
        this.game.health = 50;
        collide(0);
        assertEquals(60, this.game.health);
        // With sound off, the pickup's player stays REALIZED; playing would move it on.
        assertEquals(Player.REALIZED, this.game.sounds[0].getState());
        // Item 2 is still highlighted in the menu, so FIRE turns sound back on.
        key(LEFT_SOFT, FIRE);
        tick(1);
        assertEquals("Sound ON", this.menu.menuItems[2]);
        this.menu.selected = 0;
        key(FIRE);
        tick(1);
        this.game.health = 50;
        collide(0);
        assertNotEquals(Player.REALIZED, this.game.sounds[0].getState());
    }

    @Test
    public void topScoreShowsTheFiveBestAndSelectReturns() throws Exception {
        this.midlet.scores.names[0] = "ann";
        this.midlet.scores.scoreValues[0] = 900;
        this.menu.state = 2;
        this.menu.selected = 3;
        key(FIRE);
        assertEquals(13, this.menu.state);
        paint();
        key(FIRE);
        assertEquals(2, this.menu.state);
    }

    @Test
    public void noOnSubmitScreenEntersABeatingScoreWithTheLastDetailsAndSavesIt() throws Exception {
        // After a restart that keeps the records, the saved details split on "::" into the form's
        // fields, with the name at 0 and the country at 2.
        this.midlet.scores.scoreValues = new int[]{900, 700, 500, 300, 100};
        this.midlet.scores.savedText = "bob::bob@mail::France::";
        this.midlet.scores.save();
        start(true);
        assertEquals("bob", field(this.midlet.scoreForm, 0).getString());
        assertEquals("France", field(this.midlet.scoreForm, 2).getString());
        this.game.totalScore = 50;
        this.menu.state = 23;
        // 50 does not beat the lowest stored 100, so RIGHT_SOFT goes straight back to the menu;
        // 600 does beat it and opens the form.
        key(RIGHT_SOFT);
        assertEquals(2, this.menu.state);
        this.game.totalScore = 600;
        this.menu.state = 23;
        key(RIGHT_SOFT);
        assertSame(this.midlet.scoreForm, current());
        field(this.midlet.scoreForm, 0).setString("");
        // OK with an empty name keeps the form up.
        command(this.midlet.scoreForm, "okCommand");
        assertSame(this.midlet.scoreForm, current());
        field(this.midlet.scoreForm, 0).setString("ann");
        command(this.midlet.scoreForm, "okCommand");
        assertSame(this.menu, current());
        assertEquals(2, this.menu.state);
        HighScores saved = new HighScores();
        // 600 goes in third and pushes 100 out; the saved details take the new name and keep the
        // rest.
        assertArrayEquals(new int[]{900, 700, 600, 500, 300}, saved.scoreValues);
        assertEquals("ann", saved.names[2]);
        assertEquals("ann::bob@mail::France::", saved.savedText);
        this.menu.state = 23;
        key(RIGHT_SOFT);
        command(this.midlet.scoreForm, "cancelCommand");
        assertSame(this.menu, current());
        assertEquals(2, this.menu.state);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        this.menu.state = 2;
        this.menu.selected = 6;
        key(FIRE);
        host().repaint();
        // Polls up to 50 times, 100 ms apart, for the launcher to replace the MIDlet.
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == this.midlet; i++) {
            Thread.sleep(100);
        }
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void recordsSurviveARestart() throws Exception {
        play(0);
        finish(true);
        // FIRE on the results starts scene 1; after that scene is lost, FIRE reaches the submit
        // screen and RIGHT_SOFT opens the entry form.
        key(FIRE);
        finish(false);
        key(FIRE, RIGHT_SOFT);
        field(this.midlet.scoreForm, 0).setString("ann");
        field(this.midlet.scoreForm, 1).setString("ann@mail");
        command(this.midlet.scoreForm, "okCommand");
        int total = this.game.totalScore;
        // The restart keeps the records, so the count, the top entry and the form's details come
        // back from the store.
        start(true);
        assertEquals(1, this.midlet.scores.count);
        assertEquals("ann", this.midlet.scores.names[0]);
        assertEquals(total, this.midlet.scores.scoreValues[0]);
        assertEquals("ann", field(this.midlet.scoreForm, 0).getString());
        assertEquals("ann@mail", field(this.midlet.scoreForm, 1).getString());
    }
}
