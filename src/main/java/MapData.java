import javax.microedition.lcdui.Image;

/**
 * Image set read from /c/<id>.img (raw, no XOR): the cut-out images of one appearance part or
 * sprite, drawn by Avatar.
 *
 * Layout: byte 0 = image count n; then n entries of 4 bytes (u16LE offset from the start of the
 * file, u16LE length), each pointing at an embedded PNG. Image k is cell k of the set.
 */
public final class MapData {
    public Image[] images;

    public MapData(int id, byte[] data) {
        this.images = new Image[data[0] & 0xFF];
        for (int k = 0; k < this.images.length; k++) {
            int entry = 1 + 4 * k;
            // Offsets and lengths are 16-bit little-endian: bytes 0x10 0x02 give 528, so no PNG
            // can start past byte 65535.
            int offset = (data[entry] & 0xFF) | (data[entry + 1] & 0xFF) << 8;
            int length = (data[entry + 2] & 0xFF) | (data[entry + 3] & 0xFF) << 8;
            this.images[k] = Image.createImage(data, offset, length);
        }
    }
}
