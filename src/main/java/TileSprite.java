/*
 * Draws one animated 16x16 tile as four 8x8 quarters cut from a strip image. The constructor reads
 * a header byte, a table of 20 column indices per frame and the image bytes, all from one buffer.
 * drawQuad decodes an 8-bit neighbour mask into edge and diagonal flags, picks a table entry for
 * each quarter, and draws the matching 8-pixel column under a clip. The flags, cornerIndex and
 * frame are overwritten on every draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSprite {
    public byte frameCount;
    public boolean doubleSpeed;
    public byte[] tileData;
    public Image image;
    public boolean leftBit;
    public boolean upBit;
    public boolean rightBit;
    public boolean downBit;
    public boolean diagonalA;
    public boolean diagonalB;
    public boolean diagonalC;
    public boolean diagonalD;
    public byte[] cornerIndex = new byte[4];
    public int frame;

    public TileSprite(byte[] data, int offset, int length) {
        // The low four bits of the header give 1 to 16 frames, bit 4 sets doubleSpeed, and the
        // byte after the header is skipped. For example, header 0x13 at offset 0 gives 4 frames at
        // double speed, copies 80 table bytes starting at byte 2, and decodes the image from byte
        // 82 for length - 82 bytes.
        this.frameCount = (byte) ((data[offset] & 0xf) + 1);
        this.doubleSpeed = (data[offset] & 16) >= 16;
        this.tileData = new byte[20 * this.frameCount];
        System.arraycopy(data, offset + 2, this.tileData, 0, 20 * this.frameCount);
        this.image = Image.createImage(data, offset + 2 + 20 * this.frameCount, length - (2 + 20 * this.frameCount));
    }

    public final void drawQuad(Graphics g, int x, int y, byte edgeMask, int animTick) {
        int frameIndex;
        if (!this.doubleSpeed) {
            // The frame advances every 4 ticks normally and every 2 ticks for double-speed
            // sprites. For example, animTick 9 gives frame index 2, or 4 when double-speed.
            frameIndex = animTick >> 2;
        } else {
            frameIndex = animTick >> 1;
        }
        // Bits 0 to 3 are the left, up, right and down edges; bits 4 to 7 are the diagonals for
        // the four quarters.
        this.leftBit = (edgeMask & 1) > 0;
        this.upBit = (edgeMask & 2) > 0;
        this.rightBit = (edgeMask & 4) > 0;
        this.downBit = (edgeMask & 8) > 0;
        this.diagonalA = (edgeMask & 16) > 0;
        this.diagonalB = (edgeMask & 32) > 0;
        this.diagonalC = (edgeMask & 64) > 0;
        this.diagonalD = (edgeMask & 128) > 0;
        // Each quarter c (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right) picks entry 12+c
        // when both of its edges are set, 4+c or 8+c when only one is, 16+c when neither is but
        // its diagonal is, and c otherwise.
        if (this.upBit && this.leftBit) {
            this.cornerIndex[0] = 12;
        } else if (this.upBit && !this.leftBit) {
            this.cornerIndex[0] = 4;
        } else if (!this.upBit && this.leftBit) {
            this.cornerIndex[0] = 8;
        } else if (!this.upBit && !this.leftBit && this.diagonalA) {
            this.cornerIndex[0] = 16;
        } else {
            this.cornerIndex[0] = 0;
        }
        if (this.rightBit && this.upBit) {
            this.cornerIndex[1] = 13;
        } else if (this.rightBit && !this.upBit) {
            this.cornerIndex[1] = 5;
        } else if (!this.rightBit && this.upBit) {
            this.cornerIndex[1] = 9;
        } else if (!this.rightBit && !this.upBit && this.diagonalB) {
            this.cornerIndex[1] = 17;
        } else {
            this.cornerIndex[1] = 1;
        }
        if (this.leftBit && this.downBit) {
            this.cornerIndex[2] = 14;
        } else if (this.leftBit && !this.downBit) {
            this.cornerIndex[2] = 6;
        } else if (!this.leftBit && this.downBit) {
            this.cornerIndex[2] = 10;
        } else if (!this.leftBit && !this.downBit && this.diagonalC) {
            this.cornerIndex[2] = 18;
        } else {
            this.cornerIndex[2] = 2;
        }
        if (this.rightBit && this.downBit) {
            this.cornerIndex[3] = 15;
        } else if (this.rightBit && !this.downBit) {
            this.cornerIndex[3] = 7;
        } else if (!this.rightBit && this.downBit) {
            this.cornerIndex[3] = 11;
        } else if (!this.rightBit && !this.downBit && this.diagonalD) {
            this.cornerIndex[3] = 19;
        } else {
            this.cornerIndex[3] = 3;
        }
        // The frame index wraps by frameCount; for example, index 9 with 4 frames gives frame 1.
        this.frame = this.frameCount > 0 ? frameIndex % this.frameCount : 0;
        // Each 8x8 quarter is cut out of the strip image by clipping and shifting it
        g.setClip(x, y, 8, 8);
        // Table values are image column numbers, and shifting by 3 multiplies them by 8, so a
        // value of 5 draws the image 40 pixels to the left and its columns 40 to 47 appear in the
        // clip. The clip is left on the last quarter when the method returns.
        g.drawImage(this.image, x - (this.tileData[this.frame * 20 + this.cornerIndex[0]] << 3), y, Graphics.LEFT | Graphics.TOP);
        g.setClip(x + 8, y, 8, 8);
        g.drawImage(this.image, x + 8 - (this.tileData[this.frame * 20 + this.cornerIndex[1]] << 3), y, Graphics.LEFT | Graphics.TOP);
        g.setClip(x, y + 8, 8, 8);
        g.drawImage(this.image, x - (this.tileData[this.frame * 20 + this.cornerIndex[2]] << 3), y + 8, Graphics.LEFT | Graphics.TOP);
        g.setClip(x + 8, y + 8, 8, 8);
        g.drawImage(this.image, x + 8 - (this.tileData[this.frame * 20 + this.cornerIndex[3]] << 3), y + 8, Graphics.LEFT | Graphics.TOP);
    }
}
