/**
 * Test MIDlet: instead of building the loader it leaves GameCanvas in the state the loader leaves
 * when its check passes, then starts the game as the loader does.
 */
public class BehindCheckMidlet extends Main {
    public static volatile BehindCheckMidlet instance;

    protected void startApp() {
        if (instance != null) {
            return;
        }
        try {
            GameHarness.passCheck();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        startGameA();
        startGameB();
        instance = this;
    }
}
