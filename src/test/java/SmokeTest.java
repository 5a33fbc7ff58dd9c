import org.junit.Test;
import static org.junit.Assert.*;
public class SmokeTest {
    @Test public void starts() throws Exception {
        GameHarness.start();
        assertTrue(Game.currentScreen instanceof LoginScreen);
    }
}
