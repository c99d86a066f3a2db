/*
 * Runs a side-scrolling flying game as a MIDP MIDlet, with menus, a local top-five table and
 * online score exchange over HTTP. The MIDlet builds every screen once and starts one Timer whose
 * TickerTask, every 60 ms, ticks the screen its state names: menu repaint, game update, scorecard
 * poll or score submission. Screens hand over control by setting menuCanvas.state, ticker.state
 * and the Display's current screen together. Shared state sits in the outer fields: the menu's
 * sceneIndex and soundOff, the game's totalScore and continueFlag, the scores object, and the
 * email and country kept by the entry form.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Owns every screen and the single timer; the inner classes reach each other only through these
 * fields.
 */
public class supertonicManM2 extends MIDlet {

    /**
     * Holds the top-five names and scoreValues, the highest unlocked scene in count and the saved
     * player details in savedText, and writes them out through save(). The menu, the scene chooser
     * and the entry form all read it.
     */
    HighScores scores;
    Display display;
    MenuScreen menuCanvas;
    GameScreen gameCanvas;
    Timer timer;
    TickerTask ticker;
    ScoreEntryForm scoreForm;
    SubmitForm submitForm;
    GlobalScoreForm scorecardForm;

    /**
     * Builds all screens up front. scores is created before scoreForm because the ScoreEntryForm
     * constructor reads scores.savedText to prefill its fields. The menu and game canvases switch
     * to full screen so paint gets the whole display.
     */
    public supertonicManM2() {
        this.ticker = new TickerTask();
        this.menuCanvas = new MenuScreen();
        this.menuCanvas.setFullScreenMode(true);
        this.timer = new Timer();
        this.scores = new HighScores();
        this.scorecardForm = new GlobalScoreForm();
        this.gameCanvas = new GameScreen();
        this.gameCanvas.setFullScreenMode(true);
        this.scoreForm = new ScoreEntryForm();
        this.submitForm = new SubmitForm();
        this.display = Display.getDisplay(this);
    }

    public void startApp() {
        // on resume the ticker is already scheduled and the current screen stays
        if (this.display.getCurrent() == null) {
            // The 60 ms period drives every per-frame step. With ticker.state still 0 the menu
            // repaints about 16 times a second, and later game timings such as the 1000-tick level
            // and the 80-tick bonus are counted in these ticks.
            this.timer.schedule(this.ticker, 0L, 60L);
            this.display.setCurrent(this.menuCanvas);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * One instance serves the whole MIDlet: state 0 repaints the menu, 1 advances the game, 2
     * polls the global scorecard form and 3 counts down the score submission; any other value does
     * nothing. run executes on the Timer thread, while the key and command handlers that change
     * state run on the UI event thread.
     */
    final class TickerTask extends TimerTask // timer task that drives the current screen
    {
        int state;

        public final void run() {
            switch (this.state) {
                case 0:
                    supertonicManM2.this.menuCanvas.refresh();
                    break;
                case 1:
                    supertonicManM2.this.gameCanvas.update();
                    break;
                case 2:
                    supertonicManM2.this.scorecardForm.tick();
                    break;
                case 3:
                    supertonicManM2.this.submitForm.tick();
            }
        }
    }

    /**
     * Draws every screen that is not the game itself on one canvas, picking what to draw from
     * state. keyPressed and select change state, and the change shows on the next refresh from the
     * ticker. paint itself also moves state for the splash bar, the sound toggle and exit, and can
     * hand the display back to the game.
     */
    final class MenuScreen extends GameCanvas {

        /**
         * state codes: 0 loading bar, 1 title, 2 main menu, 10 to 16 the main-menu entries (10 +
         * selected), 20 scene choice, 21 game over, 22 level won, 23 submit prompt. GameScreen
         * reads sceneIndex to choose the level's images, speeds and hit regions, and its playSound
         * reads soundOff.
         */
        int selected,
                state,
                sceneIndex,
                frame,
                soundOff,
                helpPage;
        Image splashLogo,
                background,
                logo,
                logoMan,
                pressImage,
                menuSelected,
                menuNormal,
                gameOverImage,
                winImage,
                manImage,
                arrowImage,
                buttonFace;
        /**
         * The order must match states 10 to 16, because select maps the highlighted row to state
         * 10 + selected. Entry 0 is relabelled by the game to Play Again or Continue Game, and
         * entry 2 by the sound toggle.
         */
        String[] menuItems = {"Start Game",
            "Instructions",
            "Sound ON",
            "Top Score",
            "Global Scorecard",
            "About Puffer Games",
            "Exit",};
        String[] scorecardText = {
            "Retrieval of Global",
            "Scorecard will depend",
            "on carrier networks",
            "and handset compatibility"
        };
        String[] aboutText = {
            "Did you know that puffer",
            "is a fatal delicacy?",
            "Now experience the same",
            "heart pounding but yet",
            "deliciously prepared",
            "menu of games @",
            "www.puffergames.example.",
            "What r u waiting for?",
            "Get Hooked!"
        };
        String[] sceneNames = {
            "Learning To Fly",
            "The Great Space Race",
            "Defending the Deep"
        };
        String[] submitText = {
            "Submit your score to",
            "compete with gamers",
            "all round the globe.",
            "(This feature will",
            "depend on carrier ",
            "networks and handset",
            "compatibility.)"
        };
        String[] instructionText = {

            "Faster than the",
            "eye, stronger",
            "than Popeye, a",
            "swig of his tonic",
            "and boy, can he",
            "fly!!"
        };
        String[] storyText = {
            "In these dark days of global",
            "warming and hazardous",
            "waste disposal,we need",
            "an environmentally",
            "concerned savior to clean ",
            "our world. A new superhero",
            "of the times.",
            "We need SUPERTONIC MAN",
            "Warning: Vodka & Tonic",
            "does not give one super",
            "powers"
        };

        /**
         * super(false) keeps key events delivered to keyPressed instead of suppressing them in
         * favour of getKeyStates polling.
         */
        MenuScreen() {
            super(false);
            this.loadImages();
        }

        /**
         * All images load inside one try, so a failure stops at that file and leaves it and every
         * later field null; the exception is only printed.
         */
        private void loadImages() {
            try {
                this.splashLogo = Image.createImage("/fuguLogo.png");
                this.background = Image.createImage("/bg.png");
                this.logo = Image.createImage("/logo.png");
                this.logoMan = Image.createImage("/logoMan.png");
                this.pressImage = Image.createImage("/pess.png");
                this.menuSelected = Image.createImage("/menu1.png");
                this.menuNormal = Image.createImage("/menu2.png");
                this.gameOverImage = Image.createImage("/gameOver.png");
                this.winImage = Image.createImage("/win.png");
                this.manImage = Image.createImage("/man.png");
                this.arrowImage = Image.createImage("/arrow.png");
                this.buttonFace = Image.createImage("/btnFace.png");
            } catch (Exception e) {
                System.out.print(e);
            }
        }

        public final void paint(Graphics g) {
            switch (this.state) {
                // splash logo state
                case 0:
                    // background
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, 178, 208);
                    // the splash logo image
                    frame += 5;
                    g.drawImage(this.splashLogo, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                    // the loading bar
                    g.setColor(255, 0, 0);
                    // The splash frame grows by 5 per paint and doubles as the bar width in pixels
                    // against the 100-pixel red track. It reaches exactly 100 after 20 paints,
                    // about 1.2 s of 60 ms refreshes, which the equality test below relies on.
                    g.fillRect(39, 194, 100, 8);
                    g.setColor(0, 0, 0);
                    g.fillRect(39, 194, this.frame, 8);

                    if (frame == 100) {
                        this.state = 1;
                    }
                    break;

                // splash screen state
                case 1:
                    // State 0 is never entered again, so the splash image can be released for
                    // collection.
                    this.splashLogo = null;
                    // frame is reused as a 0..5 counter here; the first title paint sees 101 left
                    // over from the splash and wraps to 0. Frames 0 to 2 draw the figure at y 64
                    // and frames 3 to 5 at y 68, giving a two-position bob.
                    frame++;
                    if (frame > 5) {
                        frame = 0;
                    }
                    // background
                    g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // logo image
                    g.drawImage(this.logo, 88, 5, Graphics.TOP | Graphics.HCENTER);
                    // Man image
                    if (frame < 3) {
                        g.drawImage(this.logoMan, 88, 64, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        g.drawImage(this.logoMan, 88, 68, Graphics.TOP | Graphics.HCENTER);
                    }
                    // bottom text
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 194, 176, 12);
                    g.drawImage(this.pressImage, 88, 200, Graphics.HCENTER | Graphics.VCENTER);
                    break;

                // menu state
                case 2:
                    // background
                    g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // logo
                    g.drawImage(this.logo, 88, 5, Graphics.TOP | Graphics.HCENTER);
                    // menu items
                    drawMenu(g, this.menuItems, this.selected, this.menuSelected, this.menuNormal, 88, 40, 23);
                    break;

                // helpscreen  state
                case 10:
                    // return to the game when it was left through the menu to continue
                    if (supertonicManM2.this.gameCanvas.continueFlag == true) {
                        // Menu entry 0 leads to state 10, which doubles as the resume path. After
                        // the game was left through key code 21 with continueFlag set, this hands
                        // the display straight back to the running level without reloading it.
                        supertonicManM2.this.ticker.state = 1;
                        supertonicManM2.this.gameCanvas.continueFlag = false;
                        supertonicManM2.this.display.setCurrent(supertonicManM2.this.gameCanvas);
                        break;
                    }
                    // background
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, 178, 208);

                    g.setColor(0, 0, 0);
                    g.drawRect(5, 5, 165, 85);
                    g.drawRect(5, 95, 165, 95);
                    // Man image
                    g.drawImage(this.manImage, 8, 7, Graphics.TOP | Graphics.LEFT);
                    // text insruction
                    drawLines(g, this.instructionText, 120, 7);

                    if (this.helpPage == 0) {
                        // story text
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        for (int i = 0; i < 6; i++) {
                            g.setColor(0, 0, 136);
                            g.drawString(this.storyText[i], 88, 97 + i * 14, Graphics.TOP | Graphics.HCENTER);
                        }
                        // arrow image
                        g.drawImage(this.arrowImage, 88, 183, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (this.helpPage == 1) {
                        // story text
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        // storyText.length - 6 lines remain, so with eleven lines this draws
                        // indices 6 to 10, each 14 px below the last from y 97.
                        for (int i = 0; i < storyText.length - 6; i++) {
                            g.setColor(0, 0, 136);
                            g.drawString(this.storyText[6 + i], 88, 97 + i * 14, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    // bottom text
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 194, 176, 12);
                    g.drawImage(this.pressImage, 88, 200, Graphics.HCENTER | Graphics.VCENTER);
                    break;

                // instructions screen state
                case 11:
                    drawTitle(g, "Instructions", 88, 35);
                    break;

                // sound toggle state
                case 12:
                    // The toggle runs inside paint: it flips soundOff, relabels menu entry 2,
                    // returns to the menu and asks for a repaint, so one selection toggles exactly
                    // once before state 2 is drawn.
                    if (this.soundOff == 0) {
                        this.soundOff = 1;
                        this.menuItems[2] = "Sound OFF";
                        state = 2;
                        this.repaint();
                    } else {
                        this.soundOff = 0;
                        this.menuItems[2] = "Sound ON";
                        state = 2;
                        this.repaint();
                    }
                    break;

                // high score screen state
                case 13:
                    drawTitle(g, "Top Score", 88, 40);
                    // Builds a three-column table of a header plus five rows. Row i is drawn at y
                    // 68 + 20 * i with its divider 12 px lower, e.g. row 5 at 168 with the line at
                    // 180, inside the rounded box from y 60 to 198.
                    String[] topCount = {"Top5", "1", "2", "3", "4", "5"};
                    String[] topNames = {"Name",
                        supertonicManM2.this.scores.names[0],
                        supertonicManM2.this.scores.names[1],
                        supertonicManM2.this.scores.names[2],
                        supertonicManM2.this.scores.names[3],
                        supertonicManM2.this.scores.names[4]
                    };
                    String[] topScore = {"Score",
                        "" + supertonicManM2.this.scores.scoreValues[0],
                        "" + supertonicManM2.this.scores.scoreValues[1],
                        "" + supertonicManM2.this.scores.scoreValues[2],
                        "" + supertonicManM2.this.scores.scoreValues[3],
                        "" + supertonicManM2.this.scores.scoreValues[4]
                    };
                    // make table
                    g.setColor(0xffffff);
                    g.drawRoundRect(10, 60, 156, 138, 30, 25);

                    for (int i = 0; i < topNames.length; i++) {
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        g.setColor(0, 0, 136);
                        g.drawString(topCount[i], 35, 68 + i * 20, Graphics.TOP | Graphics.HCENTER);
                        g.drawString(topNames[i], 70, 68 + i * 20, Graphics.TOP | Graphics.HCENTER);
                        g.drawString(topScore[i], 140, 68 + i * 20, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(255, 255, 255);
                        g.drawLine(10, 80 + i * 20, 166, 80 + i * 20);
                    }
                    break;

                // global scorecard screen state
                case 14:
                    drawTitle(g, "Global Scorecard", 88, 50);
                    drawLines(g, this.scorecardText, 88, 80);
                    g.setColor(0, 0, 136);
                    g.drawString("Back", 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawString("Continue", 0, 208, Graphics.BOTTOM | Graphics.LEFT);
                    break;

                // about screen state
                case 15:
                    drawTitle(g, "About Puffer Games", 88, 45);
                    drawLines(g, this.aboutText, 88, 70);
                    break;

                // exit application state
                case 16:
                    // Painting state 16 ends the MIDlet, so exit happens on the repaint after the
                    // Exit entry is selected.
                    supertonicManM2.this.destroyApp(false);
                    supertonicManM2.this.notifyDestroyed();
                    break;

                // chose scene screen state
                case 20:
                    drawTitle(g, "Choose Scene", 88, 50);
                    drawMenu(g, this.sceneNames, this.sceneIndex, this.menuSelected, this.menuNormal, 88, 50, 23);
                    break;

                // retry level screen state
                case 21:
                    // background
                    g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // game over image
                    g.drawImage(this.gameOverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // Level images are dropped while the game-over screen shows; select leads on
                    // to the submit prompt, and a new game reloads them through loadLevel.
                    supertonicManM2.this.gameCanvas.unloadLevel();
                    break;

                // next level screen state
                case 22:
                    // background
                    g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // win image
                    g.drawImage(this.winImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                    supertonicManM2.this.gameCanvas.unloadLevel();
                    break;

                // submit score screen state
                case 23:
                    // background
                    g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // text to submit score online
                    drawLines(g, this.submitText, 88, 60);
                    g.setColor(0, 0, 136);
                    g.drawString("No", 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawString("Yes", 0, 208, Graphics.BOTTOM | Graphics.LEFT);
                    break;

                default:
            }
        }

        /**
         * getGameAction maps the raw code to UP, DOWN or FIRE; codes without one of these actions
         * fall to the default branch, which handles key codes 21 and 22. Any exception is
         * swallowed here.
         */
        public final void keyPressed(int keyCode) {
            try {
                switch (this.getGameAction(keyCode)) {
                    case UP:
                    case KEY_NUM2:
                        if (this.state == 2) {
                            // Wraps upward: from row 0 it jumps to the last row, 0 + (7 - 1) = 6,
                            // otherwise it moves up one.
                            this.selected = (this.selected <= 0) ? this.selected + (this.menuItems.length - 1) : this.selected - 1;
                            break;
                        } else if (this.state == 10 && this.helpPage == 1) // IF help screen active
                        {
                            this.helpPage--;
                            break;
                        } else if (this.state == 20) {
                            // Scene choice is limited to 0..scores.count, so only scenes unlocked
                            // by finishing earlier levels can be picked; e.g. with count 1, UP
                            // from 0 goes to 1 and DOWN from 1 goes back to 0.
                            this.sceneIndex = (this.sceneIndex <= 0) ? this.sceneIndex + supertonicManM2.this.scores.count : this.sceneIndex - 1;
                            break;
                        }
                        break;
                    case DOWN:
                    case KEY_NUM8:
                        if (this.state == 2) {
                            this.selected = (this.selected >= this.menuItems.length - 1) ? 0 : this.selected + 1;
                            break;
                        } else if (this.state == 10 && this.helpPage == 0) // IF help screen active
                        {
                            this.helpPage++;
                            break;
                        } else if (this.state == 20) {
                            this.sceneIndex = (this.sceneIndex >= supertonicManM2.this.scores.count) ? 0 : this.sceneIndex + 1;
                            break;
                        }
                        break;
                    case FIRE:
                    case KEY_NUM5:
                        select();
                        break;
                    default:
                        // Key code 21 on the scorecard notice opens the global scorecard:
                        // pollTicks 1 makes its first tick show the wait message, and ticker state
                        // 2 starts the polling.
                        if (keyCode == 21 && this.state == 14) // open the global scorecard
                        {
                            try {
                                supertonicManM2.this.scorecardForm.pollTicks = 1;
                                supertonicManM2.this.ticker.state = 2;
                                supertonicManM2.this.display.setCurrent(supertonicManM2.this.scorecardForm);
                            } catch (Exception e) {
                            }
                        }
                        // Key code 21 on the submit prompt opens the entry form with online
                        // submission enabled, so OK there goes on to SubmitForm.
                        if (keyCode == 21 && this.state == 23) {
                            supertonicManM2.this.scoreForm.onlineEnabled = true;
                            supertonicManM2.this.display.setCurrent(supertonicManM2.this.scoreForm);
                            break;
                        }
                        if ((keyCode == 21)) {
                            select();
                            break;
                        }
                        // Key code 22 on the scorecard notice returns to the main menu.
                        if ((keyCode == 22) & (this.state == 14)) {
                            this.state = 2;
                            break;
                        }
                        if ((keyCode == 22) & (this.state == 23)) {
                            // Key code 22 on the submit prompt saves locally only if the run beats
                            // at least one top-five score. E.g. with scores 900 down to 500, a
                            // total of 400 returns to the menu, while 600 opens the form with
                            // online submission disabled.
                            if ((supertonicManM2.this.scores.scoreValues[0] >= supertonicManM2.this.gameCanvas.totalScore)
                                    && (supertonicManM2.this.scores.scoreValues[1] >= supertonicManM2.this.gameCanvas.totalScore)
                                    && (supertonicManM2.this.scores.scoreValues[2] >= supertonicManM2.this.gameCanvas.totalScore)
                                    && (supertonicManM2.this.scores.scoreValues[3] >= supertonicManM2.this.gameCanvas.totalScore)
                                    && (supertonicManM2.this.scores.scoreValues[4] >= supertonicManM2.this.gameCanvas.totalScore)) {
                                this.state = 2;
                                break;
                            }
                            supertonicManM2.this.scoreForm.onlineEnabled = false;
                            supertonicManM2.this.display.setCurrent(supertonicManM2.this.scoreForm);
                        }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Acts on FIRE, or key code 21, for the current state. States not listed, such as 14 and
         * 23, ignore it here and are handled in the default branch of keyPressed.
         */
        private void select() {
            switch (this.state) {
                case 1:
                    this.state = 2;
                    try {
                        this.logo = Image.createImage("/logo1.png");
                    } catch (Exception e) {
                    }
                    break;
                case 2:
                    // Rows 0 to 6 become states 10 to 16, e.g. row 3, Top Score, gives 13.
                    this.state = 10 + this.selected;
                    break;
                case 10:
                    // FIRE on the help screen leads to scene choice, which is where a new game
                    // actually starts.
                    this.state = 20;
                    break;
                case 11:
                    this.state = 2;
                    break;
                case 13:
                    this.state = 2;
                    break;
                case 15:
                    this.state = 2;
                    break;
                case 20:
                    // A new game starts only here: the level loads for the chosen sceneIndex and
                    // totalScore resets to 0, whereas moving on through state 22 keeps adding to
                    // it. continueFlag is cleared so the next visit to state 10 shows help instead
                    // of resuming.
                    supertonicManM2.this.gameCanvas.loadLevel();
                    supertonicManM2.this.gameCanvas.totalScore = 0;
                    supertonicManM2.this.gameCanvas.continueFlag = false;
                    supertonicManM2.this.ticker.state = 1;
                    supertonicManM2.this.display.setCurrent(supertonicManM2.this.gameCanvas);
                    break;

                case 21:
                    this.state = 23;
                    break;

                case 22:
                    // After a won level, scenes 0 and 1 advance to the next one, and scene 2, the
                    // last, goes to the submit prompt.
                    if (this.sceneIndex != 2) {
                        this.sceneIndex++; // increase the scene count
                        if (this.sceneIndex > supertonicManM2.this.scores.count) {
                            // Raising count unlocks the new scene in the chooser and is saved at
                            // once; e.g. finishing scene 0 with count 0 sets both sceneIndex and
                            // count to 1.
                            supertonicManM2.this.scores.count = this.sceneIndex;
                            // save score to choose levels
                            supertonicManM2.this.scores.save();
                        }
                        // The state-22 paint has already released the previous level's images;
                        // loadLevel then picks the new scene's set from the raised sceneIndex.
                        supertonicManM2.this.gameCanvas.unloadLevel();
                        supertonicManM2.this.gameCanvas.loadLevel();
                        supertonicManM2.this.ticker.state = 1;
                        supertonicManM2.this.display.setCurrent(supertonicManM2.this.gameCanvas);
                        break;

                    } else {
                        this.state = 23;
                    }
                    break;


            }
        }

        /**
         * Draws each string centred on x, 14 px apart starting at y, in the small bold font and
         * dark blue.
         */
        private void drawLines(Graphics g, String[] array, int x, int y) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            for (int i = 0; i < array.length; i++) {
                g.setColor(0, 0, 136);
                g.drawString(array[i], x, y + i * 14, Graphics.TOP | Graphics.HCENTER);
            }
        }

        /**
         * Shared backdrop for titled screens: background, logo and a title drawn twice, the dark
         * copy offset by 1 px sitting under the lighter one as a shadow.
         */
        private void drawTitle(Graphics g, String title, int x, int y) {
            // background
            g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
            // logo image
            g.drawImage(this.logo, 88, 5, Graphics.TOP | Graphics.HCENTER);
            // title text
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setColor(0, 0, 136);
            g.drawString(title, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0x3E3EFF);
            g.drawString(title, x, y, Graphics.TOP | Graphics.HCENTER);
        }

        /**
         * Stacks one row per entry at y + i * menuGap; e.g. the main menu with y 40 and gap 23
         * puts row 6 at 178. The selected row uses sImage, dark blue text and the button icon 60
         * px right and 10 px above; the others use nImage and grey text.
         */
        private void drawMenu(Graphics g, String[] menu, int selectedIndex, Image sImage, Image nImage, int x, int y, int menuGap) {
            // menu item
            for (int i = 0; i < menu.length; i++) {
                if (i == selectedIndex) {
                    g.drawImage(sImage, x, y + i * menuGap, Graphics.TOP | Graphics.HCENTER);
                    // menu item text
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.setColor(0, 0, 136);
                    g.drawString(menu[i], x, y + i * menuGap + 2, Graphics.TOP | Graphics.HCENTER);
                    //button icon
                    g.drawImage(this.buttonFace, x + 60, y + i * menuGap - 10, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawImage(nImage, x, y + i * menuGap, Graphics.TOP | Graphics.HCENTER);
                    // menu item text
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.setColor(0x3C3C3C);
                    g.drawString(menu[i], x, y + i * menuGap + 2, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }

        /**
         * Called by the ticker every 60 ms while its state is 0; repaint only queues a paint,
         * which runs later on the UI thread.
         */
        final void refresh() {
            this.repaint();
        }
    }

    /**
     * Plays one level. update runs from the ticker to move the man, the scenery, the enemies and
     * the dropped charge and to count down the level timer; paint draws the frame and then runs
     * the collision checks; keyPressed sets the direction and manState that update and paint act
     * on. The level ends through won or lost, after which FIRE hands control back to the menu.
     */
    final class GameScreen extends GameCanvas // declare Game Screen
    {
        /**
         * lost and won start the end animations and stop normal play. dropActive marks a charge in
         * flight; dropArmed blocks a new drop until the dropping enemy leaves or is touched.
         * pickupBlocked and broomBlocked keep those types from spawning until the level timer
         * clears them. continueFlag marks that the player left for the menu mid-level.
         */
        boolean paused,
                lost,
                won,
                dropActive,
                dropArmed,
                broomBlocked,
                pickupBlocked,
                continueFlag;
        /**
         * manState: 0 forward, 1 up, 2 down, 3 hit by the charge, 4 hit by an enemy, 5
         * invulnerable after a broom. moveDirection: 0 none, 1 up, 2 down, 3 right, 4 left; it
         * persists between ticks until a key or a hit changes it. frame cycles 0..6 and picks
         * between two sprites.
         */
        int pickupCount,
                bonusCount,
                levelScore,
                timeBonus,
                totalScore,
                bonusTimer,
                hurtTimer,
                dropDx,
                dropDy,
                dropX,
                dropY,
                moveStep,
                bgFlip,
                manX,
                manY,
                manState,
                moveDirection,
                bgX1,
                bgX2,
                bgX3,
                roll,
                frame,
                health,
                timeLeft,
                lastLane;
        /**
         * Four enemy slots share one index across enemyTypes, enemyX, enemyY and enemySpeed.
         * hitboxes holds twelve values per scene: index t is the width and t + 6 the height of
         * type t, e.g. in scene 0 type 1 is 25 wide and 15 high.
         */
        int[] hitboxes,
                enemyTypes = new int[4],
                enemyX = new int[4],
                enemyY = new int[4],
                enemySpeed = new int[4];
        Image enemy1,
                enemy2,
                enemy3,
                wuDi1,
                wuDi2,
                dianJi,
                dianTou,
                broomIcon,
                broom,
                manRun1,
                manRun2,
                manUp1,
                manUp2,
                manDown1,
                manDown2,
                manHead,
                layer1,
                layer2,
                layer3,
                bubble1,
                bubble2,
                electricity,
                enemy4,
                enemy5,
                enemy6,
                background,
                pickup,
                pickupIcon,
                pressImage;
        /**
         * Indexed by playSound in the order of soundFiles: 0 for pickups and brooms, 1 for an
         * enemy hit, 2 for losing the level, 3 for a charge hit.
         */
        Player[] sounds = new Player[4];
        String[] soundFiles = {"/ding.mid", "/ding2.mid", "/ding3.mid", "/shock.mid"};
        Random rand = new Random();

        GameScreen() {
            super(false);
            // 10 lies outside the lanes 0..3, so the first spawn is never treated as a repeat of
            // the previous lane.
            this.lastLane = 10;
            // load the sounds
            for (int i = 0; i <= 3; i++) {
                try {
                    // Each player is prefetched and realized once here so later starts in
                    // playSound need no loading; a failed file leaves its slot null.
                    this.sounds[i] = Manager.createPlayer(this.getClass().getResourceAsStream(this.soundFiles[i]), "audio/midi");
                    this.sounds[i].prefetch();
                    this.sounds[i].realize();
                } catch (IOException error) {
                    System.out.println("" + error);
                } catch (MediaException e) {
                    e.printStackTrace();
                }
            }
            this.loadManImages();
        }

        final void loadLevel() {
            // Scene 0, 1 or 2 chooses its own images, moveStep, scroll offsets and hit regions.
            // Scene 1 sets only bgX1 and no layer or enemy6 images, since its paint and update use
            // only background, enemy5 and bgX1 for scenery and its types stop at 5. Any failure is
            // only printed.
            try {
                //load the background image according to scene index
                if (supertonicManM2.this.menuCanvas.sceneIndex == 0) {
                    // the Background
                    this.background = Image.createImage("/gameBG.png");
                    //the health pickup
                    this.pickup = Image.createImage("/Angel.png");
                    //the enemies
                    this.enemy1 = Image.createImage("/bird1.png");
                    this.broom = Image.createImage("/Broom.png");
                    this.enemy2 = Image.createImage("/cycle.png");
                    this.enemy3 = Image.createImage("/reamer.png");
                    this.enemy4 = Image.createImage("/tv.png");
                    this.enemy5 = Image.createImage("/Cloud.png");
                    this.electricity = Image.createImage("/electricity.png");
                    this.enemy6 = Image.createImage("/bird2.png");
                    //the layers
                    this.layer1 = Image.createImage("/yun1.png");
                    this.layer2 = Image.createImage("/yun2.png");
                    //pickup icon
                    this.pickupIcon = Image.createImage("/Angel1.png");
                    // moves step
                    this.moveStep = 4;
                    //scrolling regions
                    this.bgX1 = 10;
                    this.bgX2 = 100;
                    this.bgX3 = 150;
                    //hit regions
                    this.hitboxes = new int[]{45, 25, 50, 45, 35, 40, 45, 15, 30, 42, 22, 30};
                } else if (supertonicManM2.this.menuCanvas.sceneIndex == 1) {
                    //the Background
                    this.background = Image.createImage("/sterSky.png");
                    //the health pickup
                    this.pickup = Image.createImage("/ET.png");
                    //the enemies
                    this.enemy1 = Image.createImage("/bird1.png");
                    this.broom = Image.createImage("/Broom.png");
                    this.enemy2 = Image.createImage("/Satellite.png");
                    this.enemy3 = Image.createImage("/reamer.png");
                    this.enemy4 = Image.createImage("/Toilet-bowl.png");
                    this.enemy5 = Image.createImage("/sterSky2.png");
                    this.electricity = Image.createImage("/electricity.png");
                    //pickup icon
                    this.pickupIcon = Image.createImage("/ET1.png");
                    // moves step
                    this.moveStep = 5;
                    //scrolling regions
                    this.bgX1 = 0;
                    //hit regions
                    this.hitboxes = new int[]{24, 25, 50, 30, 35, 25, 35, 15, 30, 25, 22, 40};
                } else if (supertonicManM2.this.menuCanvas.sceneIndex == 2) {
                    //the background
                    this.background = Image.createImage("/sea.png");
                    //the layers
                    this.layer1 = Image.createImage("/seaReef1.png");
                    this.layer2 = Image.createImage("/seaReef2.png");
                    this.layer3 = Image.createImage("/seaReef3.png");
                    //the health pickup
                    this.pickup = Image.createImage("/Mermaid.png");
                    //the enemies
                    this.enemy1 = Image.createImage("/fish.png");
                    this.broom = Image.createImage("/Broom.png");
                    this.enemy2 = Image.createImage("/snorkel1.png");
                    this.enemy3 = Image.createImage("/StingrayFish1.png");
                    this.enemy4 = Image.createImage("/banana.png");
                    this.enemy5 = Image.createImage("/snorkel2.png");
                    this.electricity = Image.createImage("/electricity.png");
                    this.enemy6 = Image.createImage("/StingrayFish2.png");
                    //bubbles
                    this.bubble1 = Image.createImage("/qipao1.png");
                    this.bubble2 = Image.createImage("/qipao2.png");
                    //pickup icon
                    this.pickupIcon = Image.createImage("/Mermaid1.png");
                    // moves step
                    this.moveStep = 4;
                    //scrolling regions
                    this.bgX1 = 10;
                    this.bgX2 = 60;
                    this.bgX3 = 112;
                    //hit regions
                    this.hitboxes = new int[]{60, 40, 50, 50, 68, 20, 60, 20, 30, 30, 30, 15};
                }
            } catch (Exception e) {
                System.out.println(e);
            }
            // Health starts at 60, the full width in pixels of the meter drawn in paint, and falls
            // 10 per hit, so six hits without pickups end the level.
            this.health = 60;

            // initial man position
            this.manX = 10;
            // The man starts near the left edge at about mid-height.
            this.manY = 88;

            // no pickups initially
            this.pickupCount = 0;
            // Pickup and broom counts restart per level; totalScore is not touched here, so it
            // carries across levels.
            this.bonusCount = 0;
            // Both bonus types stay blocked until the timer checks in update unlock them.
            this.pickupBlocked = true;
            this.broomBlocked = true;
            this.dropActive = false;
            this.dropArmed = false;

            // man runs forward
            this.manState = 0;
            this.moveDirection = 0;
            // The level lasts 1000 ticks, about 60 s at the 60 ms period; update counts it down
            // and reaching 0 wins.
            this.timeLeft = 1000;

            // initialise enemies
            for (int count = 0; count < 4; count++) {
                // Each slot gets a random type and lane first, then an x past the right edge.
                spawnEnemy(count);
                // position each enemy behind the screen
                roll = Math.abs(this.rand.nextInt() % 20);
                // Staggers the slots off screen: x = 40 * count + 0..19 + 176, e.g. slot 2 with
                // roll 7 starts at 263, so the enemies arrive one after another.
                this.enemyX[count] = (count * 40) + roll + 176;
            }
            // bgFlip 0 or 1 chooses which layer image scene 0 draws at bgX3.
            this.bgFlip = Math.abs(this.rand.nextInt() % 2);
        }

        /**
         * Drops the per-scene images and hit regions; the man's sprites and icons loaded once in
         * the constructor stay.
         */
        final void unloadLevel() {
            this.background = null;
            this.pickup = null;
            this.enemy1 = null;
            this.broom = null;
            this.enemy2 = null;
            this.enemy3 = null;
            this.enemy4 = null;
            this.enemy5 = null;
            this.electricity = null;
            this.enemy6 = null;
            this.bubble1 = null;
            this.bubble2 = null;
            this.hitboxes = null;
            this.layer1 = null;
            this.layer2 = null;
            this.layer3 = null;
            this.pickupIcon = null;
        }

        /**
         * Loaded once for all scenes; a failure silently leaves that image and the later ones
         * null.
         */
        private void loadManImages() {
            try {
                this.manRun1 = Image.createImage("/man1.png");
                this.manRun2 = Image.createImage("/man2.png");
                this.manUp1 = Image.createImage("/manup1.png");
                this.manUp2 = Image.createImage("/manup2.png");
                this.manDown1 = Image.createImage("/mandown1.png");
                this.manDown2 = Image.createImage("/mandown2.png");
                this.manHead = Image.createImage("/manhead.png");
                this.pressImage = Image.createImage("/pess.png");
                this.wuDi1 = Image.createImage("/wuDi1.png");
                this.wuDi2 = Image.createImage("/wuDi2.png");
                this.dianJi = Image.createImage("/DianJi.png");
                this.dianTou = Image.createImage("/DianTou.png");
                this.broomIcon = Image.createImage("/Broom1.png");
            } catch (Exception e) {
            }
        }

        /**
         * Chooses a type, speed and lane for one slot. It is synchronized because it runs from
         * update on the timer thread and from checkCollisions inside paint on the UI thread, both
         * of which write roll and the slot arrays. The type range shrinks with the scene: 7 -
         * sceneIndex gives 0..6, 0..5 or 0..4, and Math.abs keeps the remainder of nextInt
         * non-negative.
         */
        private synchronized void spawnEnemy(int enemy) {
            // pick a random enemy type
            this.roll = Math.abs(this.rand.nextInt() % (7 - supertonicManM2.this.menuCanvas.sceneIndex));

            // health pickups only appear once the timer has allowed one
            if (this.roll == 0 && this.pickupBlocked == false) {
                // A pickup, type 0, is allowed once per unlock: spawning one re-blocks, and a
                // blocked roll of 0 turns into a regular type 1 enemy.
                this.pickupBlocked = true;
            } else if (this.roll == 0 && this.pickupBlocked == true) {
                this.roll = 1;
            }

            // brooms only appear once the timer has allowed one
            if (this.roll == 2 && this.broomBlocked == false) {
                this.broomBlocked = true;
            } else if (this.roll == 2 && this.broomBlocked == true) {
                // Brooms, type 2, follow the same one-per-unlock rule and also fall back to type
                // 1.
                this.roll = 1;
            }
            this.enemyTypes[enemy] = this.roll;

            // pick enemy speed based on type
            switch (this.roll) {
                // Speeds in pixels per tick: type 1 moves 6, type 3 moves 5, type 5 moves 4, and
                // pickups, brooms and types 4 and 6 move 3.
                case 1:
                    this.enemySpeed[enemy] = 6;
                    break;
                case 3:
                    this.enemySpeed[enemy] = 5;
                    break;
                case 5:
                    this.enemySpeed[enemy] = 4;
                    break;
                default:
                    this.enemySpeed[enemy] = 3;
                    break;
            }

            // pick a lane for the enemy to appear in
            roll = Math.abs(this.rand.nextInt() % 4);

            // avoid reusing the previous lane
            if (roll == lastLane) {
                // A repeated lane moves one lane down, e.g. 3 becomes 4, whose y of 210 is then
                // clamped to 170.
                roll++;
                if (roll > 5) {
                    roll--;
                }
            }
            // Remembered so the next spawn, in any slot, can avoid the same lane.
            lastLane = roll;

            // calculate the position for this lane
            int newLane = this.roll * 45 + 30;

            // don't appear on top or bottom edge
            if (newLane < 30) {
                // Lanes 0 to 3 map to y 30, 75, 120 and 165 through roll * 45 + 30; the clamps
                // keep every result within 30..170.
                newLane = 30;
            } else if (newLane >= 170) {
                newLane = 170;
            }

            // set the enemy position
            this.enemyY[enemy] = newLane;
        }

        private void playSound(int soundNo) {
            try {
                // Nothing plays while the menu's sound toggle is off.
                if (supertonicManM2.this.menuCanvas.soundOff == 0) {
                    for (int i = 0; i < 4; i++) {
                        // Stopping all four first lets the new effect cut off any one still
                        // playing; errors are ignored.
                        this.sounds[i].stop();
                    }
                    this.sounds[soundNo].start();
                }
            } catch (Exception e) {
            }
        }

        private boolean collides(int x, int y, int imageWidth, int imageHeight) {
            // Compares the object's box with the man's box from manX+3 to manX+35 and manY+3 to
            // manY+20, edges inclusive. E.g. man at (10, 88) and a 25 by 15 enemy at (40, 95): 110
            // >= 91, 95 <= 108, 65 >= 13 and 40 <= 45, so it hits. Because manX stays at most 136
            // in play, anything with x above 171, including every enemy still off screen, cannot
            // hit.
            if ((y + imageHeight >= this.manY + 3) && (y <= this.manY + 20) && (x + imageWidth >= this.manX + 3) && (x <= this.manX + 35)) {
                return true;
            }
            return false;
        }

        /**
         * Runs at the end of every unpaused in-play paint. It may start a charge from the scene's
         * dropping enemy type, handles at most one enemy contact per call because of the return
         * after a hit, and tests the charge against the man in each slot's pass until then.
         */
        private void checkCollisions() {
            // check through the enemies for collisions
            for (int enemy = 0; enemy < 4; enemy++) {
                //get enemy type
                int etype = this.enemyTypes[enemy];

                //read the hit region of this type (the dropping type 6 has none and never hits)
                int hitY = (etype < 6) ? hitboxes[etype + 6] : 0;

                // the scene's dropping enemy releases a charge when close to the man
                if (!this.dropActive && !this.dropArmed
                        && (((supertonicManM2.this.menuCanvas.sceneIndex == 0) && (etype == 6))
                        || ((supertonicManM2.this.menuCanvas.sceneIndex == 1) && (etype == 3))
                        || ((supertonicManM2.this.menuCanvas.sceneIndex == 2) && (etype == 4)))) {
                    // The dropping type is 6 in scene 0, 3 in scene 1 and 4 in scene 2. Once its x
                    // is at most 80 px beyond the man's, it releases a charge from its own
                    // position, unless a charge is already flying or still armed.
                    if (this.enemyX[enemy] - this.manX <= 80) {
                        this.dropActive = true;
                        this.dropArmed = true;
                        this.dropX = this.enemyX[enemy];
                        this.dropY = this.enemyY[enemy];
                        // bombs move towards the man
                        this.dropDx = (dropX - this.manX) / 10;
                        // Each step is a tenth of the gap and update subtracts it, so the charge
                        // heads toward where the man was; e.g. an enemy at (90, 120) and the man
                        // at (10, 88) give steps 8 and 3, reaching the man's old spot in about ten
                        // ticks.
                        this.dropDy = (dropY - this.manY) / 10;
                    }
                }

                // check the collides method for clash between man and enemy
                if (collides(this.enemyX[enemy], this.enemyY[enemy], hitboxes[etype], hitY) && (this.manState != 4) && (this.manState != 3) && (etype < 6)) {

                    // bonus pickups
                    if (etype == 0) {
                        // ensure the health meter does not exceed 60
                        if (this.health < 60) {
                            // A pickup restores 10 only below 60, so health never passes the
                            // meter's 60; at full health the pickup is still removed and respawned
                            // without counting.
                            this.health = this.health + 10; // fill health bar by 10
                            this.pickupCount++;
                            this.playSound(0);
                        }
                    } else if (etype == 2) // broom pickups
                    {
                        // A broom starts the 80-tick bonus counted in update and switches to the
                        // invulnerable state 5. Contacts in states 3 and 4 are skipped entirely,
                        // so a hurt man passes through objects.
                        this.bonusTimer = 1;
                        this.manState = 5;
                        this.bonusCount++;
                        this.playSound(0);
                    } else // other types of enemies
                    {
                        // man is invulnerable after broom bonus
                        if (this.manState != 5) {
                            // Damage applies only outside state 5; an invulnerable man still
                            // clears the enemy, which is respawned below.
                            this.health -= 10; // reduce health meter by 10
                            this.hurtTimer = 1;
                            this.moveDirection = 0;
                            this.manState = 4;
                            this.playSound(1);
                        }
                        // if health bar reaches zero game over
                        if (this.health == 0 && !this.lost) {
                            // The level is lost exactly when health reaches 0; lost stops play and
                            // starts the fall in update.
                            this.lost = true;
                            // The time bonus is the ticks survived, e.g. losing at timeLeft 400
                            // gives 600; levelScore adds 100 per pickup and per broom, so 2
                            // pickups make 800, which is added to totalScore.
                            this.timeBonus = 1000 - this.timeLeft;
                            this.levelScore = (this.pickupCount * 100) + (this.bonusCount * 100) + this.timeBonus;
                            this.totalScore += this.levelScore;
                            this.playSound(2);
                        }
                    }

                    // reset any dropped bomb if displaced
                    if (((supertonicManM2.this.menuCanvas.sceneIndex == 1) && (etype == 3))
                            || ((supertonicManM2.this.menuCanvas.sceneIndex == 2) && (etype == 4))) {
                        // In scenes 1 and 2 the dropping enemy can be touched; removing it re-arms
                        // the drop, as its leaving the screen would.
                        this.dropArmed = false;
                    }

                    // respawn the enemy at some distance to the right
                    spawnEnemy(enemy);
                    // The hit slot restarts 176 + 80 * slot px from the left, e.g. slot 3 at 416.
                    this.enemyX[enemy] = 176 + enemy * 80;
                    return;
                }

                // check weapon drops for collision against the man
                if (this.dropActive && collides(this.dropX, this.dropY, 25, 25)) // dropped bombs clashes against the Man
                {
                    // explosion stops the bomb
                    this.dropActive = false;

                    // The charge uses a 25 by 25 box and disappears on contact even when the man
                    // is hurt or invulnerable; only states other than 3, 4 and 5 take damage.
                    if ((this.manState != 4)
                            && (this.manState != 3)) {
                        // if not immune
                        if (this.manState != 5) {
                            this.health -= 10;
                            this.hurtTimer = 1;
                            this.moveDirection = 0;
                            this.manState = 3;
                            this.playSound(3);
                        }
                        // if health bar reaches zero game over
                        if (this.health == 0 && !this.lost) {
                            this.lost = true;
                            this.timeBonus = 1000 - this.timeLeft;
                            this.levelScore = (this.pickupCount * 100) + (this.bonusCount * 100) + this.timeBonus;
                            this.totalScore += this.levelScore;
                            this.playSound(2);
                        }
                    }
                }
            }
        }

        /**
         * Shows the end-of-level breakdown: pickups times 100, brooms times 100 and the time
         * bonus, which add up to levelScore as computed when the level ended; totalScore already
         * includes it.
         */
        private void drawResults(Graphics g) {
            //draw background
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 178, 208);
            // pickup icon
            g.drawImage(pickupIcon, 35, 20, Graphics.LEFT | Graphics.TOP);
            // broom icon
            g.drawImage(broomIcon, 35, 60, Graphics.LEFT | Graphics.TOP);
            //draw bonus scores
            g.setColor(255, 255, 255);
            g.drawString(" X " + this.pickupCount + " = " + (this.pickupCount * 100), 80, 30, Graphics.LEFT | Graphics.TOP);
            g.drawString(" X " + this.bonusCount + " = " + (this.bonusCount * 100), 80, 70, Graphics.LEFT | Graphics.TOP);
            // draw time bonus
            g.drawString("Time Bonus = " + this.timeBonus, 88, 95, Graphics.TOP | Graphics.HCENTER);
            // draw the current level score
            g.drawString("Level Score = " + this.levelScore, 88, 125, Graphics.TOP | Graphics.HCENTER);
            // draw the total score
            g.drawString("Total Score = " + this.totalScore, 88, 155, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(this.pressImage, 88, 180, Graphics.TOP | Graphics.HCENTER);
        }

        /**
         * Draws the paused notice, or else the scenery followed by either the end animation or the
         * HUD, man, charge and on-screen enemies, and finally runs checkCollisions, so collisions
         * are tested as often as frames are painted.
         */
        public final void paint(Graphics g) {

            // game paused after hitting the right soft key
            if (this.paused == true) {
                // draw black box
                g.setColor(0, 0, 0);
                // Only the notice box is drawn while paused; update also stops moving and
                // repainting, so the game holds until key code 22 toggles paused again.
                g.fillRect(5, 88, 166, 20);

                // draw pause message
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.setColor(255, 255, 255);
                g.drawString("- pause -", 88, 90, Graphics.TOP | Graphics.HCENTER);
            } else // game still going on
            {
                // draw the background image
                if (supertonicManM2.this.menuCanvas.sceneIndex == 0) {
                    // draw the layers
                    g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // draw the layers
                    g.drawImage(this.layer2, bgX2, 30, Graphics.TOP | Graphics.LEFT);
                    // draw the background scrolling
                    g.drawImage(this.layer1, bgX1, 160, Graphics.TOP | Graphics.LEFT);

                    // bgFlip picks which layer image occupies the third scroll position; update
                    // uses the matching wrap threshold for each.
                    if (this.bgFlip == 0) {
                        g.drawImage(this.layer1, bgX3, 80, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(this.layer2, bgX3, 100, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (supertonicManM2.this.menuCanvas.sceneIndex == 1) {
                    // draw the background scrolling
                    if (this.frame < 3) {
                        // Scene 1 alternates between two full sky images, enemy5 on frames 0 to 2
                        // and background otherwise, both offset by the slow bgX1 scroll.
                        g.drawImage(this.enemy5, bgX1, 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(this.background, bgX1, 0, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (supertonicManM2.this.menuCanvas.sceneIndex == 2) {
                    // draw the main background
                    g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // draw the layers
                    g.drawImage(this.layer1, bgX1, 176, Graphics.TOP | Graphics.LEFT);
                    // draw the layers
                    g.drawImage(this.layer2, bgX2, 149, Graphics.TOP | Graphics.LEFT);
                    // draw the layers
                    g.drawImage(this.layer3, bgX3, 130, Graphics.TOP | Graphics.LEFT);
                }

                // score summary
                if (won) {
                    // After a win the man flies right until he passes x 176, and after a loss he
                    // falls until y passes 208; only then are the results drawn. Returning early
                    // skips the HUD, enemies and collision checks for the rest of the level.
                    if (this.manX <= 176) {
                        g.drawImage(this.manRun1, this.manX, this.manY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawResults(g);
                    }
                    return;
                } else if (lost) {
                    if (this.manY <= 208) {
                        g.drawImage(this.manRun2, this.manX, this.manY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawResults(g);
                    }
                    return;
                }

                // draw the man head
                g.drawImage(this.manHead, 5, 5,
                        Graphics.TOP | Graphics.LEFT);

                // health meter
                g.setColor(255, 0, 19);
                // The red bar is health pixels wide inside a 60 px outline, e.g. 40 health fills
                // two thirds.
                g.fillRoundRect(22, 7, health, 10, 6, 7);
                g.setColor(0xffffff);
                g.drawRoundRect(22, 7, 60, 10, 6, 7);

                // timer
                g.setColor(255, 255, 255);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.drawString("Time", 90, 7, Graphics.TOP | Graphics.LEFT);
                // timeLeft counts down from 1000 in ticks.
                g.drawString("" + this.timeLeft, 130, 7, Graphics.TOP | Graphics.LEFT);

                if (supertonicManM2.this.menuCanvas.sceneIndex == 2) { // the underwater scene shows bubbles
                    if (this.frame <= 3) {
                        g.drawImage(this.bubble1, manX + 20,
                                manY - 18,
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(this.bubble2, manX + 20,
                                manY - 18,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }

                // render the man in the appropriate state
                switch (this.manState) {
                    // forward motion
                    case 0:
                        // Frames 0 to 3 show the first sprite and 4 to 6 the second, so each
                        // two-image animation repeats every 7 ticks.
                        if (this.frame <= 3) {
                            g.drawImage(this.manRun1,
                                    this.manX, this.manY,
                                    Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawImage(this.manRun2,
                                    this.manX, this.manY,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    // upward motion
                    case 1:
                        if (this.frame <= 3) {
                            g.drawImage(this.manUp1,
                                    this.manX, this.manY,
                                    Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawImage(this.manUp2,
                                    this.manX, this.manY,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    // downward motion
                    case 2:
                        if (this.frame <= 3) {
                            g.drawImage(this.manDown1,
                                    this.manX, this.manY,
                                    Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawImage(this.manDown2,
                                    this.manX, this.manY,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    // hit by bomb
                    case 3:
                        if ((this.manState == 3) || (this.manState != 5)) {
                            // hurtTimer runs 1 to 14 before update clears it: ticks 1 to 6 show
                            // the hit sprite, 7 and 8 the plain running sprite and 9 to 14 the hit
                            // sprite again, giving one flicker.
                            if (this.hurtTimer < 7) {
                                g.drawImage(this.dianJi,
                                        this.manX, this.manY,
                                        Graphics.TOP | Graphics.LEFT);
                            } else if ((this.hurtTimer >= 7) && (this.hurtTimer < 9)) {
                                g.drawImage(this.manRun1,
                                        this.manX, this.manY,
                                        Graphics.TOP | Graphics.LEFT);
                            } else if (this.hurtTimer >= 9) {
                                g.drawImage(this.dianJi,
                                        this.manX, this.manY,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        break;
                    // collide with enemy
                    case 4:
                        if ((this.manState == 4) || (this.manState != 5)) {
                            if (this.hurtTimer < 7) {
                                g.drawImage(this.dianTou,
                                        this.manX, this.manY,
                                        Graphics.TOP | Graphics.LEFT);
                            } else if ((this.hurtTimer >= 7) && (this.hurtTimer < 9)) {
                                g.drawImage(this.manRun1,
                                        this.manX, this.manY,
                                        Graphics.TOP | Graphics.LEFT);
                            } else if (this.hurtTimer >= 9) {
                                g.drawImage(this.dianTou,
                                        this.manX, this.manY,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        break;
                    // man unbeatable mode
                    case 5:
                        if ((this.manState == 5) || (this.manState != 3)) {
                            if (this.frame <= 3) {
                                g.drawImage(this.wuDi1,
                                        this.manX, this.manY,
                                        Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawImage(this.wuDi2,
                                        this.manX, this.manY,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        break;
                }

                // draw weapon effect if displayed
                if (this.dropActive) {
                    // The charge is drawn at its current position, which update moves each tick.
                    g.drawImage(this.electricity, this.dropX, this.dropY, Graphics.TOP | Graphics.LEFT);
                }

                // draw the enemies and pickups
                for (int i = 0; i < 4; i++) {
                    // check the enemy position is onscreen
                    if (this.enemyX[i] <= 176) {
                        // Enemies beyond x 176 are not drawn. Types 0 and 2 are the pickup and the
                        // broom; the rest are enemies whose sprite alternates by frame in some
                        // scenes.
                        switch (this.enemyTypes[i]) {
                            case 0:
                                //draw a pickup bonus item
                                g.drawImage(this.pickup, this.enemyX[i], this.enemyY[i], Graphics.TOP | Graphics.LEFT);
                                break;
                            case 1:

                                // draw the regular enemy motions
                                if (supertonicManM2.this.menuCanvas.sceneIndex == 0) {
                                    if (this.frame <= 3) {
                                        g.drawImage(this.enemy1, this.enemyX[i], this.enemyY[i], Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        g.drawImage(this.enemy6, this.enemyX[i], this.enemyY[i], Graphics.TOP | Graphics.LEFT);
                                    }
                                } else {
                                    g.drawImage(this.enemy1,
                                            this.enemyX[i], this.enemyY[i],
                                            Graphics.TOP | Graphics.LEFT);
                                }
                                break;
                            case 2:
                                //draw the broom
                                g.drawImage(this.broom,
                                        this.enemyX[i], this.enemyY[i],
                                        Graphics.TOP | Graphics.LEFT);
                                break;
                            case 3:
                                // animated in the underwater scene
                                if (supertonicManM2.this.menuCanvas.sceneIndex == 2) {
                                    if (this.frame <= 3) {
                                        g.drawImage(this.enemy2,
                                                this.enemyX[i], this.enemyY[i],
                                                Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        g.drawImage(this.enemy5,
                                                this.enemyX[i], this.enemyY[i],
                                                Graphics.TOP | Graphics.LEFT);
                                    }
                                } else {
                                    g.drawImage(this.enemy2,
                                            this.enemyX[i], this.enemyY[i],
                                            Graphics.TOP | Graphics.LEFT);
                                }
                                break;
                            case 4:
                                if (supertonicManM2.this.menuCanvas.sceneIndex == 2) {
                                    if (this.frame <= 3) {
                                        g.drawImage(this.enemy3,
                                                this.enemyX[i], this.enemyY[i],
                                                Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        g.drawImage(this.enemy6,
                                                this.enemyX[i], this.enemyY[i],
                                                Graphics.TOP | Graphics.LEFT);
                                    }
                                } else {
                                    g.drawImage(this.enemy3,
                                            this.enemyX[i], this.enemyY[i],
                                            Graphics.TOP | Graphics.LEFT);
                                }
                                break;
                            case 5:
                                g.drawImage(this.enemy4,
                                        this.enemyX[i], this.enemyY[i],
                                        Graphics.TOP | Graphics.LEFT);
                                break;
                            case 6:
                                g.drawImage(this.enemy5,
                                        this.enemyX[i], this.enemyY[i],
                                        Graphics.TOP | Graphics.LEFT);
                                break;
                        }
                    }
                }
                // Collision handling inside paint can respawn slots and change health before the
                // next update runs.
                this.checkCollisions();
            }
        }

    // user Interaction
    public final void keyPressed(int key) {

        // Direction keys set moveDirection, which keeps moving the man on every tick until
        // changed; they are ignored while hurt in states 3 and 4 or once the level has ended. In
        // state 5 the direction still changes but the invulnerable sprite stays.
        try {
                // retrieve the game action representing the key pressed
            switch (this.getGameAction(key)) {
                case UP:
                case KEY_NUM2:
                    if (!this.won && !this.lost) {
                        if ((this.manState == 3) || (this.manState == 4)) // when man Hit by bomb / wasp
                        {
                            return;
                        } else if (this.manState != 5) {
                            this.manState = 1;
                        }
                        this.moveDirection = 1;
                        return;
                    } else {
                        return;
                    }
                case DOWN:
                case KEY_NUM8:
                    if (!this.won && !this.lost) {
                        if ((this.manState == 3) || (this.manState == 4)) // when man Hit by bomb / wasp
                        {
                            return;
                        } else if (this.manState != 5) {
                            this.manState = 2;
                        }
                        this.moveDirection = 2;
                        return;
                    } else {
                        return;
                    }
                case FIRE:
                case KEY_NUM5:
                    // FIRE leaves only once the results screen is up, using the same thresholds as
                    // paint; it sets menu state 21 or 22, relabels menu entry 0 and switches the
                    // ticker back to menu refreshes.
                    if (this.lost && this.manY >= 208) {
                        this.lost = false;
                        supertonicManM2.this.menuCanvas.menuItems[0] = "Play Again";
                        supertonicManM2.this.menuCanvas.state = 21;
                        supertonicManM2.this.ticker.state = 0;
                        supertonicManM2.this.display.setCurrent(supertonicManM2.this.menuCanvas);
                        return;
                    } else if (this.won && this.manX >= 176) {
                        this.won = false;
                        supertonicManM2.this.menuCanvas.menuItems[0] = "Play Again";
                        supertonicManM2.this.menuCanvas.state = 22;
                        supertonicManM2.this.ticker.state = 0;
                        supertonicManM2.this.display.setCurrent(supertonicManM2.this.menuCanvas);
                        return;
                    }
                    return;

                // go right
                case RIGHT:
                case KEY_NUM6:
                    if (!this.won && !this.lost) {
                        if ((this.manState == 3) || (this.manState == 4)) // when man Hit by bomb / wasp
                        {
                            return;
                        } else if (this.manState != 5) {
                            this.manState = 0;
                        }
                        this.moveDirection = 3;
                        return;
                    } else {
                        return;
                    }
                // go left
                case LEFT:
                case KEY_NUM4:
                    if (!this.won && !this.lost) {
                        if ((this.manState == 3) || (this.manState == 4)) // when man Hit by bomb / wasp
                        {
                            return;
                        } else if (this.manState != 5) {
                            this.manState = 0;
                        }
                        this.moveDirection = 4;
                        return;
                    } else {
                        return;
                    }
            }

            // soft keys: back to the menu with continue, or toggle pause
            if (key == 21) // menu screen with continue
            {
                // Key code 21 leaves mid-level for the menu. continueFlag makes the menu's first
                // entry resume through state 10 instead of showing help, and the level keeps its
                // state because the main menu unloads nothing.
                this.continueFlag = true;
                supertonicManM2.this.menuCanvas.menuItems[0] = "Continue Game";
                supertonicManM2.this.menuCanvas.state = 2;
                supertonicManM2.this.ticker.state = 0;
                supertonicManM2.this.display.setCurrent(supertonicManM2.this.menuCanvas);
            }
            else if (key == 22) {
                // Key code 22 toggles pause; an explicit repaint is needed because update stops
                // repainting while paused.
                this.paused = !this.paused;
                // force canvas to repaint
                this.repaint();
            }
        }

        catch (Exception exception) {
        }
    }

    /**
     * Runs every 60 ms while ticker state is 1. It moves the man by moveDirection within bounds,
     * advances the hurt and animation counters, scrolls the scene, moves the charge and enemies,
     * counts down the level and bonus timers and decides a win; during the end animations only the
     * man moves.
     */
    final void update() // move elements
    {
        if (!paused) {
            // initiate level loss animation
            if (this.lost) {
                // The man falls 10 px per tick, and paint switches to results once y passes 208,
                // e.g. from y 88 after 13 ticks.
                this.manY += 10;
            } else if (this.won) // level won animation
            {
                // The man flies right 10 px per tick until paint shows results past x 176.
                this.manX += 10;
            } else {
                switch (this.moveDirection) {
                    // up arrow pressed
                    case 1:
                        this.manY -= this.moveStep;
                        // boarders
                        if (this.manY <= 20) {
                            // The vertical range is 20..183, which keeps the man below the HUD row
                            // and on screen.
                            this.manY = 20;
                        }
                        break;
                    // down arrow pressed
                    case 2:
                        this.manY += this.moveStep;
                        // boarders
                        if (this.manY >= 183) {
                            this.manY = 183;
                        }
                        break;
                    // right arrow pressed
                    case 3:
                        this.manX += this.moveStep;
                        // stop the Man reaching the bar area
                        if (this.manX >= 136) {
                            // The horizontal range is 0..136.
                            this.manX = 136;
                        }
                        break;
                    // left arrow pressed
                    case 4:
                        this.manX -= this.moveStep;
                        // stop the Man reaching the edge
                        if (this.manX <= 0) {
                            this.manX = 0;
                        }
                        break;
                }

                // advance the hurt animation
                if (hurtTimer >= 1) {
                    // hurtTimer counts up from 1 after a hit; at 15 the hurt state ends and the
                    // man returns to state 0, 14 ticks after the hit.
                    hurtTimer++;
                }
                if (this.hurtTimer == 15) {
                    this.hurtTimer = 0;
                    this.manState = 0;
                }
                // advance the animation frame
                this.frame += 1;
                // frame cycles 0..6 and drives every two-sprite animation and scene 1's scroll
                // step.
                if (this.frame == 7) {
                    this.frame = 0;
                }

                // scrolling background
                if (supertonicManM2.this.menuCanvas.sceneIndex == 0) {
                    // Scene 0 scrolls three layers at 13, 9 and 11 px per tick; each reappears at
                    // x 176 once it has moved past its threshold on the left.
                    this.bgX1 -= 13;
                    if (this.bgX1 <= -196) {
                        this.bgX1 = 176;
                    }
                    this.bgX2 -= 9;
                    if (this.bgX2 <= -122) {
                        this.bgX2 = 176;
                    }
                    this.bgX3 -= 11;
                    // The threshold depends on which image bgFlip put at bgX3: -196 for layer1 and
                    // -122 for layer2, the same values used for bgX1 and bgX2. A new bgFlip is
                    // drawn at each wrap.
                    if (this.bgFlip != 0 && this.bgX3 <= -122) {
                        this.bgX3 = 176;
                        this.bgFlip = Math.abs(this.rand.nextInt() % 2);
                    } else if (this.bgFlip == 0 && this.bgX3 <= -196) {
                        this.bgX3 = 176;
                        this.bgFlip = Math.abs(this.rand.nextInt() % 2);
                    }
                } else if (supertonicManM2.this.menuCanvas.sceneIndex == 1) {
                    // scroll the background
                    if (this.frame == 3) {
                        // Scene 1 moves only on frame 3, 2 px every 7 ticks, and snaps back from
                        // -32 to 0, so the sky shifts slowly in a repeating 32 px cycle.
                        this.bgX1 -= 2;
                        if (this.bgX1 <= -32) {
                            this.bgX1 = 0;
                        }
                    }
                } else if (supertonicManM2.this.menuCanvas.sceneIndex == 2) {
                    // Scene 2 moves all three layers 4 px per tick, each wrapping to 176 at its
                    // own threshold.
                    this.bgX1 -= 4;
                    if (this.bgX1 <= -40) {
                        this.bgX1 = 176;
                    }
                    this.bgX2 -= 4;
                    if (this.bgX2 <= -117) {
                        this.bgX2 = 176;
                    }
                    this.bgX3 -= 4;
                    if (this.bgX3 <= -63) {
                        this.bgX3 = 176;
                    }
                }

                // move and animate the dropped bomb
                if (dropActive) {
                    // Subtracting the steps set at release carries the charge toward the man's old
                    // position; it stops once it passes x -10 or y leaves -10..218.
                    this.dropX -= this.dropDx;
                    this.dropY -= this.dropDy;

                    if ((this.dropX <= -10)
                            || (this.dropY >= 218)
                            || (this.dropY <= -10)) {
                        this.dropActive = false;
                    }
                }

                // update the enemies
                for (int i = 0; i < 4; i++) {
                    // Each slot moves left by its speed; after passing x -60 it is respawned with
                    // a new type and lane at 176 + 120 * slot, e.g. slot 3 at 536.
                    this.enemyX[i] -= this.enemySpeed[i];

                    if (this.enemyX[i] <= -60) {
                        // check if this enemy was an exploding bomb
                        if (((supertonicManM2.this.menuCanvas.sceneIndex == 0) && (this.enemyTypes[i] == 6))
                                || ((supertonicManM2.this.menuCanvas.sceneIndex == 1) && (this.enemyTypes[i] == 3))
                                || ((supertonicManM2.this.menuCanvas.sceneIndex == 2) && (this.enemyTypes[i] == 4))) {
                            // The scene's dropping enemy leaving the screen re-arms the drop for
                            // the next one.
                            this.dropArmed = false;
                        }

                        // reposition the enemy at some distance to the right
                        spawnEnemy(i);
                        this.enemyX[i] = 176 + (i * 120);
                    }
                }

                // manage bonus items
                this.timeLeft = this.timeLeft - 1;

                // periodically allow a health pickup
                if ((this.timeLeft % 189) == 0) {
                    // Since timeLeft falls from 1000, pickups unlock at 945, 756, 567, 378, 189
                    // and 0, and brooms at 795, 530, 265 and 0; each unlock admits one of that
                    // type at the next spawn that rolls it.
                    this.pickupBlocked = false;
                }
                // periodically allow a broom pickup
                if ((this.timeLeft % 265) == 0) {
                    this.broomBlocked = false;
                }

                // track the bonus Item timer
                if ((this.bonusTimer > 0) && (this.bonusTimer < 81)) {
                    // bonusTimer counts from 1 to 81 after a broom, so invulnerability lasts 80
                    // ticks, about 4.8 s, before state 5 reverts to 0.
                    this.bonusTimer += 1;
                }

                // bonus item expires
                if (this.bonusTimer == 81) {
                    this.manState = 0;
                    this.bonusTimer = 0;
                }

                // reaching zero ticks completes the level
                if ((!this.lost) && (this.timeLeft == 0)) {
                    // Reaching 0 without losing wins with the full 1000 time bonus; e.g. 2 pickups
                    // and 1 broom give 300 + 1000 = 1300 added to totalScore.
                    this.won = true;
                    this.timeBonus = 1000;
                    this.levelScore = (this.pickupCount * 100) + (this.bonusCount * 100) + this.timeBonus;
                    this.totalScore += this.levelScore;
                }
            }
            // Repaint requests continue during the end animations so paint can show the moving man
            // and then the results.
            this.repaint();
        }
    }
}

/**
 * Fetches and lists the online top ten. The menu sets pollTicks to 1 and ticker state 2; tick
 * shows a wait message and fetches on the tenth tick, then parseScores fills the form, adds Back
 * and stops the polling. A fetch failure shows an alert and returns to the menu.
 */
final class GlobalScoreForm extends Form implements CommandListener {

    /**
     * 0 means idle; from 1 it counts ticks, and the fetch fires at 10.
     */
    int pollTicks;
    /**
     * Up to eleven rows of name and score parsed from the response; only the first ten are shown.
     */
    private String[][] rows;
    private String response;
    private Command backCommand;
    private Alert errorAlert;

    GlobalScoreForm() {
        // setup title, commands and listener
        super("Global Scorecard");
        this.backCommand = new Command("Back", Command.BACK, 1);

        // error message
        this.errorAlert = new Alert("Connection Error");
        this.errorAlert.setString("Couldn't retrieve data from the server.");
        this.errorAlert.setType(AlertType.ERROR);
        // The alert stays for 3000 ms before the menu it was shown with appears.
        this.errorAlert.setTimeout(3000);

        this.setCommandListener(this);
    }

    public final void tick() {
        // The fetch runs on the Timer thread about half a second after the wait message was
        // appended at count 1, so the message can appear first; while the blocking read lasts, no
        // other tick runs.
        if (this.pollTicks == 10) {
            this.fetchScores();
        }
        if (this.pollTicks == 1) {
            this.append("Please wait while retrieving online scores...");
        }
        // count ticks until the scores are fetched
        if (this.pollTicks > 0)
        {
            this.pollTicks += 1;
        }
    }

    private void fetchScores() {
        try {
            // rows of name and score
            this.rows = new String[11][2];

            // get the scores as an usual text
            this.response = "";

            String url = "http://www.puffergames.example/backend/globalhighscore.asp?game=SUPERTONICMAN&series=N60&top=10";
            // Connector.open and openInputStream throw on a network failure, which lands in the
            // catch below.
            HttpConnection conn = (HttpConnection) Connector.open(url);

            InputStream is = conn.openInputStream();

            // how big it is
            int length = (int) conn.getLength();

            // With a known length the body is read in chunks of up to 512 bytes, each read capped
            // by what remains, until the length is used up or the stream ends; an unknown length,
            // -1, or 0 reads byte by byte to the end.
            if (length > 0) // if the content has a length
            {
                // we read it in chunks up to the announced length
                byte[] data = new byte[512];
                int remaining = length;
                int n;

                while (remaining > 0 && (n = is.read(data, 0, Math.min(data.length, remaining))) != -1) {
                    // and then we convert the data to a string
                    int i = 0;
                    while (i < n) {
                        // Each byte becomes one char with no character-set decoding, which is
                        // enough for the plain separators parseScores looks for.
                        this.response += (char) data[i];
                        i = i + 1;
                    }
                    remaining -= n;
                }
            } else {
                // unknown length: read one byte at a time until the end

                int ch;

                while ((ch = is.read()) != -1) {
                    this.response += (char) ch;
                }
            }

            is.close();
            conn.close();

            // display the received scores
            this.parseScores();

        } catch (Exception e) {
            // something went wrong -- show the error screen
            supertonicManM2.this.menuCanvas.state = 2;
            // On failure the menu state and the ticker are reset, and setCurrent shows the alert
            // followed by the menu.
            supertonicManM2.this.ticker.state = 0;
            supertonicManM2.this.display.setCurrent(this.errorAlert, supertonicManM2.this.menuCanvas);

            // Remove all screen records since they're obsolete
            while (this.size() > 0) {
                this.delete(this.size() - 1);
            }
            e.printStackTrace();
        }
    }

    /**
     * Splits response into name and score fields separated by ~~, two fields to a row; e.g.
     * Ann~~500~~Bob~~450 gives rows[0] = Ann, 500 and rows[1] = Bob, 450. Any exception leaves the
     * form as it is.
     */
    private void parseScores() {
        try {
            // Removes the wait message appended at pollTicks 1.
            this.delete(0);

            int i, i2;
            int curPart, curSub;

            curSub = curPart = 0;

            // Only the first cell starts as an empty string; every later cell is set to an empty
            // string when a separator opens it, so unopened rows stay null and are skipped when
            // listing.
            this.rows[0][0] = "";

            // fields are separated by "~~", two fields to a row
            for (i = 0; i < this.response.length(); i++) {
                if ((this.response.charAt(i)) == '~' && (i + 1 < this.response.length()) && (this.response.charAt(i + 1)) == '~') {
                    // A separator after a score field starts the next row, and one after a name
                    // moves to the score field; the extra i++ below skips the second tilde.
                    if ((curSub) == 1) {
                        curPart++;
                        curSub = 0;
                        // Stops at eleven rows so the arrays are not overrun.
                        if (curPart >= this.rows.length) {
                            break;
                        }
                    } else {
                        curSub++;
                    }
                    this.rows[curPart][curSub] = "";
                    i++;
                } else {
                    // Characters accumulate into the currently open cell.
                    this.rows[curPart][curSub] = (this.rows[curPart][curSub]) + (this.response.charAt(i));
                }
            }

            try {
                // Remove all screen records since they're obsolete
                while (this.size() > 0) {
                    this.delete(this.size() - 1);
                }

                append("Top 10 scores\n");
                for (i2 = 0; i2 < 10; i2++) {
                    if (this.rows[i2][0] != null) {
                        // A row is listed when its name is non-empty or its score exists, numbered
                        // from 1.
                        if ((this.rows[i2][0].length()) != 0 || (this.rows[i2][1] != null)) {
                            this.append("" + (i2 + 1) + ". "
                                    + this.rows[i2][0]
                                    + " - "
                                    + this.rows[i2][1]
                                    + "\n");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Back appears only once results are shown and is removed again by commandAction, so
            // each visit starts without it.
            this.addCommand(this.backCommand);
            // Ends the polling in tick.
            this.pollTicks = 0;
        } catch (Exception e) {
        }
    }

    public final void commandAction(Command com, Displayable dis) {
        // back to start menu
        if (com == this.backCommand) {
            // Back returns to the main menu with menu refreshes and clears the form so the next
            // visit starts empty.
            supertonicManM2.this.menuCanvas.state = 2;
            supertonicManM2.this.ticker.state = 0;
            supertonicManM2.this.display.setCurrent(supertonicManM2.this.menuCanvas);
            while (size() > 0) {
                delete(size() - 1);
            }
            this.removeCommand(this.backCommand);
        }
    }
}

/**
 * Collects the player's name, email and country after a game, inserts the score into the local top
 * five and saves it, then either returns to the menu or passes the entry to SubmitForm when
 * onlineEnabled was set by the submit prompt.
 */
final class ScoreEntryForm extends Form implements CommandListener {

    int finalScore;
    String playerName;
    String email;
    String country;
    /**
     * Set by the menu just before this form is shown: true after key code 21 on the submit prompt,
     * false after key code 22.
     */
    boolean onlineEnabled;
    private Command okCommand,
            cancelCommand;
    private TextField nameField,
            emailField,
            countryField;
    private String savedDetails;
    private String[] savedDetailParts = new String[4];

    ScoreEntryForm() {
        // setup the player input form
        super("Submit your score");

        // setup commands and listeners
        this.okCommand = new Command("OK", Command.SCREEN, 1);
        this.cancelCommand = new Command("Cancel", Command.CANCEL, 1);

        this.nameField = new TextField("Your name:", "", 15, TextField.ANY);
        this.emailField = new TextField("Email:", "", 30, TextField.ANY);
        this.countryField = new TextField("Country:", "", 15, TextField.ANY);

        // check if there is a saved player name
        if (supertonicManM2.this.scores.savedText != null && supertonicManM2.this.scores.savedText != "") {
            // savedText is stored as name::email::country:: by commandAction. Each loop pass takes
            // the text before the next :: and drops it, so Ann::mail::UK:: yields Ann, mail and
            // UK; savedDetailParts holds four parts.
            this.savedDetails = supertonicManM2.this.scores.savedText;

            int i = 0;

            while (this.savedDetails.indexOf("::") != -1) {
                this.savedDetailParts[i] = this.savedDetails.substring(0, this.savedDetails.indexOf("::"));
                this.savedDetails = this.savedDetails.substring(this.savedDetails.indexOf("::") + 2);
                i++;
            }
            // The name goes into its field only; email and country are also kept in fields that
            // SubmitForm reads.
            this.nameField.setString(this.savedDetailParts[0]);
            this.emailField.setString(this.savedDetailParts[1]);
            this.email = this.savedDetailParts[1];
            this.countryField.setString(this.savedDetailParts[2]);
            this.country = this.savedDetailParts[2];
        }

        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);

        this.append(this.nameField);
        this.append(this.emailField);
        this.append(this.countryField);
        this.setCommandListener(this);
    }

    // insert the new high score
    private void insertScore() {
        // Inserts totalScore into the top five above the first entry it strictly beats, moving
        // lower entries down and dropping the last. E.g. scores 500, 400, 300, 200, 100 with total
        // 350: i stops at 2, the swaps turn the list into 500, 400, 100, 300, 200, and writing 350
        // at index 2 gives 500, 400, 350, 300, 200. A total that beats nothing, or only ties, is
        // not inserted.
        int tempScore,
                j,
                i;
        String tempName;

        tempScore = 0;
        j = 0;
        tempName = "";

        for (i = 0; i < supertonicManM2.this.scores.scoreValues.length; i++) {
            // if the current score is lower than the new one (the bigger means best in this game)
            if (supertonicManM2.this.scores.scoreValues[i] < supertonicManM2.this.gameCanvas.totalScore) {
                // shift the otherscores one lower
                for (j = i; j < supertonicManM2.this.scores.scoreValues.length - 1; j++) {
                    // Each pass swaps entry i with entry j + 1, which rotates the tail down by
                    // one, with the names moved alongside the scores.
                    tempScore = supertonicManM2.this.scores.scoreValues[j + 1];
                    tempName = supertonicManM2.this.scores.names[j + 1];

                    supertonicManM2.this.scores.scoreValues[j + 1] = supertonicManM2.this.scores.scoreValues[i];
                    supertonicManM2.this.scores.names[j + 1] = supertonicManM2.this.scores.names[i];

                    supertonicManM2.this.scores.scoreValues[i] = tempScore;
                    supertonicManM2.this.scores.names[i] = tempName;
                }
                supertonicManM2.this.scores.scoreValues[i] = supertonicManM2.this.gameCanvas.totalScore;
                supertonicManM2.this.scores.names[i] = this.playerName;
                return;
            }
        }
    }

    /**
     * OK with an empty name does nothing and leaves the form up. Otherwise it snapshots the score
     * and details, updates and saves the local table and saved details, then goes online or back
     * to the menu; Cancel returns without saving.
     */
    public void commandAction(Command com, Displayable dis) {
        if (com == this.okCommand) {
            // empty string entered
            if (this.nameField.getString().length() == 0) {
                return;
            }

            // finalScore fixes the value passed on to SubmitForm.
            this.finalScore = supertonicManM2.this.gameCanvas.totalScore;
            this.playerName = this.nameField.getString();
            this.email = this.emailField.getString();
            this.country = this.countryField.getString();

            // playerName must be set before insertScore, which writes it into the table.
            insertScore();

            // concatenate the player info of name and contact
            supertonicManM2.this.scores.savedText = this.playerName + "::" + this.email + "::" + this.country + "::";

            // save high scores to storage
            supertonicManM2.this.scores.save();

            // submit the score to an online ranking if selected
            if (this.onlineEnabled == true) {
                // Online submission: ticker state 3 drives the tick of SubmitForm, and prepare
                // fills it with the summary and the OK command.
                supertonicManM2.this.ticker.state = 3;
                supertonicManM2.this.submitForm.prepare(this.finalScore, this.playerName);
                supertonicManM2.this.display.setCurrent(supertonicManM2.this.submitForm);
                return;
            }

            // no online leaderboard
            supertonicManM2.this.menuCanvas.state = 2;

            // The ticker is still in menu mode from the submit prompt, so the menu refreshes as
            // soon as it is shown.
            supertonicManM2.this.display.setCurrent(supertonicManM2.this.menuCanvas);
        } else if (com == this.cancelCommand) {
            supertonicManM2.this.menuCanvas.state = 2;

            supertonicManM2.this.display.setCurrent(supertonicManM2.this.menuCanvas);
        }
    }
}

/**
 * Sends the player's score to the online ranking. prepare shows a summary with OK; OK starts a
 * tick count driven by ticker state 3, and on the tenth tick submitScore makes the request.
 * Success returns to the menu; failure offers Try Again, which restarts the count.
 */
final class SubmitForm extends Form implements CommandListener {

    private int finalScore;
    private String playerName;
    /**
     * Tick counter: 0 idle, 1 once OK or Try Again is chosen, then one more per tick, with the
     * request sent when it reaches 10.
     */
    public int state;
    /**
     * Counts OK or Try Again presses since the last reset, so only the first starts a submission;
     * prepare and the failure path reset it to allow the next try.
     */
    private int submitCount;
    private Command okCommand,
            retryCommand,
            cancelCommand;

    SubmitForm() {
        // setup the submission view of a form
        super("Submit Points");

        // setup commands and listeners
        this.okCommand = new Command("OK", Command.SCREEN, 1);
        this.retryCommand = new Command("Try Again", Command.SCREEN, 1);
        this.cancelCommand = new Command("Cancel", Command.CANCEL, 1);

        // Cancel is the only command present from the start; prepare adds OK and a failure adds
        // Try Again.
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
    }

    final void tick() {
        if (this.state > 0) {
            this.state += 1;
        }
        // The request runs about 540 ms after the press, on the Timer thread, after the wait
        // message was appended. state keeps counting past 10 without sending again.
        if (this.state == 10) {
            this.submitScore();
        }
    }

    // percent-encode a query value, keeping letters, digits and a few safe marks
    private String encode(String value) throws UnsupportedEncodingException {
        // Percent-encodes the UTF-8 bytes of a value for the query string, keeping ASCII letters,
        // digits and - _ . @ as they are; e.g. & becomes %26 and é becomes %C3%A9. String.valueOf
        // turns a null value into the text null.
        byte[] bytes = String.valueOf(value).getBytes("UTF-8");
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '@') {
                out.append((char) b);
            } else {
                // OR-ing 0x100 forces three hex digits, so dropping the first keeps a leading
                // zero; e.g. byte 0x0A gives 10a, then 0A.
                out.append('%').append(Integer.toHexString(0x100 | b).substring(1).toUpperCase());
            }
        }
        return out.toString();
    }

    private void submitScore() {
        try {
            // Submit the new high score as a command to the server
            String url;

            // Spaces in the name become underscores before encoding; email and country come from
            // the entry form, which stored them when OK was chosen.
            url = "http://www.puffergames.example/backend/scoresubmission.asp?game=SUPERTONICMAN&name="
                    + this.encode(this.playerName.replace(' ', '_'))
                    + "&score="
                    + this.finalScore
                    + "&series=N60"
                    + "&email="
                    + this.encode(supertonicManM2.this.scoreForm.email)
                    + "&country="
                    + this.encode(supertonicManM2.this.scoreForm.country);

            HttpConnection conn = (HttpConnection) Connector.open(url);
            int code = conn.getResponseCode();
            conn.close();
            // Anything but HTTP 200 counts as a failure and goes to the catch below, the same as a
            // connection error.
            if (code != HttpConnection.HTTP_OK) {
                throw new IOException("Server answered " + code);
            }

            // Remove all screen records since they're obsolete
            while (this.size() > 0) {
                this.delete(this.size() - 1);
            }

            // On success both OK and Try Again are removed and the form is left empty, ready for
            // the next prepare.
            this.removeCommand(this.okCommand);
            this.removeCommand(this.retryCommand);

            // back to the menu
            supertonicManM2.this.menuCanvas.state = 2;
            supertonicManM2.this.ticker.state = 0;

            supertonicManM2.this.display.setCurrent(supertonicManM2.this.menuCanvas);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure OK is replaced by Try Again, the form shows only the failure message, and
            // submitCount is reset so Try Again can start a new count.
            this.removeCommand(this.okCommand);
            this.addCommand(this.retryCommand);

            while (this.size() >= 1) {
                this.delete(this.size() - 1);
            }
            this.submitCount = 0;
            this.append("Connection Failed\n");
        }
    }

    public final void commandAction(Command com, Displayable dis) {
        // Cancel clears the form and both extra commands and returns to menu refreshes; Cancel
        // itself stays for the next visit.
        if (com == this.cancelCommand) {
            while (this.size() > 0) {
                this.delete(this.size() - 1);
            }
            this.removeCommand(this.okCommand);
            this.removeCommand(this.retryCommand);
            this.submitCount = 0;
            supertonicManM2.this.menuCanvas.state = 2;
            supertonicManM2.this.ticker.state = 0;
            supertonicManM2.this.display.setCurrent(supertonicManM2.this.menuCanvas);
        } else if (com == this.okCommand) {
            this.submitCount++;
            // Only the first press starts the count; later presses while a submission is pending
            // are ignored.
            if (this.submitCount == 1) {
                this.state = 1;
                this.append("Submiting your score please wait...");
            }
        } else if (com == this.retryCommand) {
            this.submitCount++;
            if (this.submitCount == 1) {
                this.state = 1;
                // Keeps the first item, which after a failure is the failure message, and appends
                // the wait message below it.
                while (this.size() > 1) {
                    this.delete(this.size() - 1);
                }
                this.append("Submiting your score please wait...");
            }
        }
    }

    /**
     * Called by the entry form before this form is shown. It resets both counters and appends the
     * summary without clearing; the success and Cancel paths leave the form empty.
     */
    final void prepare(int score, String name) {
        this.finalScore = score;
        this.state = 0;
        this.submitCount = 0;
        this.playerName = name;
        this.append(
                "Name: " + name + "\nEmail: "
                + supertonicManM2.this.scoreForm.email + "\nContrystr: "
                + supertonicManM2.this.scoreForm.country + "\nScore: "
                + this.finalScore + "\n");
        // OK starts the submission through commandAction.
        this.addCommand(this.okCommand);
    }
}
}
