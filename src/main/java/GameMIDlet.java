import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

//   Start class: creates Game with this MIDlet and its Display, shows it, and stops it on destroy.

public final class GameMIDlet extends MIDlet {
    private Game game;

    protected void startApp() {
        // startApp runs again after pauseApp; the game is created only once.
        if (game == null) {
            game = new Game(this, Display.getDisplay(this));
            Game.showDisplayable(game);
        }
    }

    /**
     * Empty: Game gets no pause notice, and on resume startApp finds it already made and leaves
     * it.
     */
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Ends the main loop in Game.run.
        Game.stopped = true;
    }
}
