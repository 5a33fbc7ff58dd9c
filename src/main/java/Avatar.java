import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Character or effect sprite read from /c/<id>.spt (raw, no XOR). Each frame is a list of pieces
 * cut from the image sets (MapData) of the actor's appearance parts.
 *
 * Layout (all counts unsigned bytes):
 *   height                       pixels from the feet to the top of the head
 *   a, then a rows: n, n frame numbers        row r = frames[r], one entry per tick
 *   f, then f frames: p, p pieces of 5 bytes  slot, cell, dx, dy (signed), transform
 * A piece draws image `cell` of the part in parts[slot] (of the sprite's own id when parts is
 * null or empty) with its top left at (x + dx, y + dy) from the feet; transform is a MIDP
 * Sprite.TRANS_* value (0 none, 2 mirror).
 */
public final class Avatar {
    public int id;
    public int height;
    public byte[][] frames;
    public byte[][] pieces;

    public Avatar(int id, byte[] data) {
        this.id = id;
        this.height = data[0] & 0xFF;
        // Byte 0 is the height and byte 1 the animation count, so the first row starts at 2.
        int pos = 2;
        this.frames = new byte[data[1] & 0xFF][];
        for (int a = 0; a < this.frames.length; a++) {
            this.frames[a] = new byte[data[pos] & 0xFF];
            System.arraycopy(data, pos + 1, this.frames[a], 0, this.frames[a].length);
            pos += 1 + this.frames[a].length;
        }
        // The byte after the last row is the frame count; pos++ steps past it to the first frame.
        this.pieces = new byte[data[pos++] & 0xFF][];
        for (int f = 0; f < this.pieces.length; f++) {
            this.pieces[f] = new byte[5 * (data[pos] & 0xFF)];
            System.arraycopy(data, pos + 1, this.pieces[f], 0, this.pieces[f].length);
            pos += 1 + this.pieces[f].length;
        }
    }

    /**
     * Draws frame tick % length of animation anim with the feet at (x, y). A part that is 0,
     * missing or not loaded yet (ScriptRunner.loadImageSet asks the server for it) is skipped. The
     * clip is left set to the last piece.
     */
    public final void draw(Graphics g, int[] parts, int x, int y, int anim, int tick) {
        // tick must not be negative, because Java's % keeps the sign. Example: a row of 4 entries
        // at tick 10 shows entry 2, and that entry's value (0 to 255) picks the frame.
        byte[] frame = this.pieces[this.frames[anim][tick % this.frames[anim].length] & 0xFF];
        for (int i = 0; i < frame.length; i += 5) {
            int slot = frame[i];
            // Without a parts array every piece draws from the sprite's own id. A slot past the
            // end of parts reads as 0, so the piece is skipped.
            int partId = parts == null || parts.length == 0 ? this.id : slot < parts.length ? parts[slot] : 0;
            MapData set = partId == 0 ? null : ScriptRunner.loadImageSet(partId);
            int cell = frame[i + 1] & 0xFF;
            if (set == null) {
                continue;
            }
            Image image = set.images[cell];
            g.setClip(x + frame[i + 2], y + frame[i + 3], image.getWidth(), image.getHeight());
            // dx and dy are signed bytes, so a piece sits from 128 pixels left of or above the
            // feet to 127 right of or below them.
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), frame[i + 4], x + frame[i + 2], y + frame[i + 3], Graphics.LEFT | Graphics.TOP);
        }
    }
}
