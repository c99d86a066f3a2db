import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

// Runs the MIDlet in MicroEmulator's headless host and drives it as the host does: keys and commands go
// through the host's display, the test runs the timer task in place of the MIDlet's timer, the host paints.
public abstract class HandsetTest {

    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = 21, RIGHT_SOFT = 22;

    supertonicManM2 midlet;
    supertonicManM2.MenuScreen menu;
    supertonicManM2.GameScreen game;

    @Before
    public void startWithEmptyRecords() throws Exception {
        start(false);
    }

    // (re)starts the MIDlet in the host; the in-memory record store is emptied first unless keepRecords
    void start(boolean keepRecords) throws Exception {
        if (MIDletBridge.getMicroEmulator() == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--appclassloader", "system", "supertonicManM2"});
        } else {
            if (!keepRecords) {
                ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        this.midlet = (supertonicManM2) MIDletBridge.getCurrentMIDlet();
        this.midlet.timer.cancel();
        this.menu = this.midlet.menuCanvas;
        this.game = this.midlet.gameCanvas;
        settle();
    }

    // waits until the host has run every event and paint queued so far
    void settle() throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            CountDownLatch done = new CountDownLatch(1);
            this.midlet.display.callSerially(done::countDown);
            done.await(5, TimeUnit.SECONDS);
        }
    }

    DisplayAccess host() {
        return MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
    }

    void key(int... keyCodes) throws InterruptedException {
        for (int keyCode : keyCodes) {
            host().keyPressed(keyCode);
            settle();
        }
    }

    void tick(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            this.midlet.ticker.run();
            settle();
        }
    }

    void paint() throws InterruptedException {
        host().repaint();
        settle();
    }

    Displayable current() {
        return this.midlet.display.getCurrent();
    }

    // presses a form's command (held in the named field) as a soft key does
    void command(Form form, String field) throws Exception {
        Field f = form.getClass().getDeclaredField(field);
        f.setAccessible(true);
        host().commandAction((Command) f.get(form), form);
        settle();
    }

    TextField field(Form form, int index) {
        return (TextField) form.get(index);
    }

    // loads a scene as Choose Scene does (leaving a running game for the menu first), with no enemy near the man
    void play(int scene) throws InterruptedException {
        if (current() == this.game) {
            key(LEFT_SOFT);
        }
        this.menu.state = 20;
        this.menu.sceneIndex = scene;
        key(FIRE);
        for (int i = 0; i < 4; i++) {
            place(i, 1, 1000, 30);
            this.game.enemySpeed[i] = 0;
        }
    }

    // runs into an enemy of the given type where the man is; the respawned enemy then stays off screen
    void collide(int type) throws InterruptedException {
        place(0, type, this.game.manX, this.game.manY);
        paint();
        this.game.enemySpeed[0] = 0;
    }

    void place(int slot, int type, int x, int y) {
        this.game.enemyTypes[slot] = type;
        this.game.enemyX[slot] = x;
        this.game.enemyY[slot] = y;
    }

    // plays the current scene to its end, won or lost, then FIRE leaves the results for the menu
    void finish(boolean won) throws InterruptedException {
        if (won) {
            this.game.timeLeft = 1;
        } else {
            this.game.health = 10;
            place(0, 1, this.game.manX, this.game.manY);
            this.game.enemySpeed[0] = 0;
        }
        tick(30);
        key(FIRE);
    }
}
