import javax.microedition.lcdui.Graphics;

/**
 * A floating text of the battle screen: a damage number (kind 2, drawn from row variant of the
 * num atlas), a status mark (kind 1, outlined text) or a laid-out text in wrapper (bubbles, centre
 * and floating texts). Each update draws one frame: phase 2 rises 1 pixel a frame to targetY,
 * phase 3 slides up to 8 pixels a frame to targetX, phase 0 stays. It is done (mode + 1) * 10
 * frames after its first frame. leftSide is the combatant's side; it does not change the drawing.
 */
public final class TextEffect
{
	public int kind;
	public String text;
	public byte variant;
	public int mode;
	public boolean leftSide;
	public int x;
	public int y;
	public int targetX;
	public int targetY;
	public int phase;
	public MenuItem wrapper;
	public int width;
	private int startTick = -1;

	public final void measure()
	{
		this.width = this.wrapper.width;
	}

	public final boolean update(final Graphics graphics, final int tick)
	{
		// The lifetime counts from the first update, not from construction.
		if (this.startTick < 0)
		{
			this.startTick = tick;
		}
		if (this.phase == 2 && this.y > this.targetY)
		{
			--this.y;
		}
		else if (this.phase == 3)
		{
			// The step is clamped to 8 and never overshoots: a gap of 20 moves 8, 8, then 4.
			this.x += Math.max(-8, Math.min(8, this.targetX - this.x));
		}
		// The effect is drawn under a full-screen clip, whatever clip the caller left set.
		graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		if (this.wrapper != null)
		{
			this.wrapper.draw(graphics, 0, this.x, this.y, false);
		}
		else if (this.kind == 2)
		{
			Game.instance.drawNumber(graphics, this.x, this.y, this.text, this.variant, 0);
		}
		else
		{
			Game.drawOutlinedText(graphics, this.text, this.x, this.y, Graphics.TOP | Graphics.LEFT);
		}
		// Mode 0 lasts 10 ticks and mode 2 lasts 30, counted from the first update.
		return tick - this.startTick >= (this.mode + 1) * 10;
	}
}
