//   The title menu's exit: saves the records and ends the main loop, which destroys the MIDlet.

public final class ExitDialog {

    public ExitDialog() {
        // Saved before stopped is set, so the records are written before the loop ends.
        Game.saveRecords();
        // Game.run leaves its loop and calls midlet.notifyDestroyed().
        Game.stopped = true;
    }
}
