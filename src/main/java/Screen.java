import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//   One full-screen view that Game.run drives: messages, pointer, key, then paint.

public interface Screen {

    /** Handles and removes the messages meant for this screen; non-zero skips input this frame. */
    byte handleMessages(Vector messages);

    /** Returns the point unchanged when not consumed, null when consumed. */
    int[] handlePointer(int[] point);

    /** Returns -1000 when the key was consumed. */
    int handleKey(int keyCode);

    /** Paints the whole screen into the back buffer. */
    void render(Graphics g);
}
