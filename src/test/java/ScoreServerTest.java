/*
 * Runs stubs/ScoreServer.java as a separate Java process on a free local port and routes the
 * MIDlet's HTTP to it through the proxy system properties, then submits scores and reads the
 * scorecard through the forms. Pointing the proxy port at an unused port makes the server appear
 * down, for the failure paths.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// submitting a score and reading the global scorecard against the score server stand-in (stubs/ScoreServer.java),
// reached through the proxy setting
public class ScoreServerTest extends HandsetTest {

    private Process server;
    private int port;

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed again, so the port is only
        // likely to stay free.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void startServer() throws Exception {
        this.port = freePort();
        // The java launcher runs the source file directly, found by a path relative to the working
        // directory.
        this.server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "" + this.port)
                .redirectErrorStream(true).start();
        // Reading the server's first output line waits until it is listening, so no request
        // arrives too early.
        new BufferedReader(new InputStreamReader(this.server.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "127.0.0.1");
        serverUp(true);
    }

    @After
    public void stopServer() {
        this.server.destroy();
    }

    private void serverUp(boolean up) throws Exception {
        // Down means a fresh free port where nothing listens, so connections are refused.
        System.setProperty("http.proxyPort", "" + (up ? this.port : freePort()));
    }

    private static String text(Form form, int index) {
        return ((StringItem) form.get(index)).getText();
    }

    // the submit screen's "Yes", then the entry form's OK with a name: the submit form shows the score
    private void enterOnline(String name, int total) throws Exception {
        this.game.totalScore = total;
        this.menu.state = 23;
        // LEFT_SOFT on the submit screen, state 23, answers Yes and opens the entry form.
        key(LEFT_SOFT);
        field(this.midlet.scoreForm, 0).setString(name);
        command(this.midlet.scoreForm, "okCommand");
        assertSame(this.midlet.submitForm, current());
        assertTrue(text(this.midlet.submitForm, 0).startsWith("Name: " + name + "\n"));
        assertTrue(text(this.midlet.submitForm, 0).endsWith("Score: " + total + "\n"));
    }

    private void openScorecard() throws Exception {
        this.menu.state = 2;
        this.menu.selected = 4;
        key(FIRE, LEFT_SOFT);
        tick(10);
    }

    @Test
    public void submittedScoresShowInTheGlobalScorecardBestFirstAndBackReturnsToMenu() throws Exception {
        enterOnline("zed", 9000);
        // Cancelling sends nothing, so zed is absent from the scorecard.
        command(this.midlet.submitForm, "cancelCommand");
        assertSame(this.menu, current());
        for (String name : new String[]{"ann lee", "bob"}) {
            // Scores are the name lengths times 1000: 7000 for "ann lee" and 3000 for "bob"; the
            // scorecard lists the first as "ann_lee".
            enterOnline(name, name.length() * 1000);
            command(this.midlet.submitForm, "okCommand");
            tick(10);
            assertSame(this.menu, current());
            assertEquals(2, this.menu.state);
        }
        openScorecard();
        Form scorecard = this.midlet.scorecardForm;
        assertSame(scorecard, current());
        // A heading plus one item per score, best first.
        assertEquals(3, scorecard.size());
        assertEquals("Top 10 scores\n", text(scorecard, 0));
        assertEquals("1. ann_lee - 7000\n", text(scorecard, 1));
        assertEquals("2. bob - 3000\n", text(scorecard, 2));
        command(scorecard, "backCommand");
        assertSame(this.menu, current());
        assertEquals(2, this.menu.state);
        // Back empties the form for the next reading.
        assertEquals(0, scorecard.size());
    }

    @Test
    public void submittingWithNoServerFailsThenTryAgainSendsTheScore() throws Exception {
        serverUp(false);
        enterOnline("ann", 1200);
        command(this.midlet.submitForm, "okCommand");
        tick(10);
        assertSame(this.midlet.submitForm, current());
        assertEquals("Connection Failed\n", text(this.midlet.submitForm, 0));
        serverUp(true);
        // Try Again resends the same score once the server is up.
        command(this.midlet.submitForm, "retryCommand");
        tick(10);
        assertSame(this.menu, current());
        openScorecard();
        assertEquals("1. ann - 1200\n", text(this.midlet.scorecardForm, 1));
    }

    @Test
    public void globalScorecardWithNoServerShowsConnectionErrorThenTheMenu() throws Exception {
        this.menu.state = 2;
        this.menu.selected = 4;
        // RIGHT_SOFT on the scorecard prompt declines and leaves the menu in state 2.
        key(FIRE, RIGHT_SOFT);
        assertEquals(2, this.menu.state);
        serverUp(false);
        openScorecard();
        assertEquals("Connection Error", ((Alert) current()).getTitle());
        assertEquals(2, this.menu.state);
        // After the error the ticker is idle, in state 0, and the form holds nothing.
        assertEquals(0, this.midlet.ticker.state);
        assertEquals(0, this.midlet.scorecardForm.size());
    }
}
