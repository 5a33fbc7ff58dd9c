import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One laid-out line of the game's rich text. layout keeps the line's part of the source in text;
 * draw reads text again on every call, so a caller may edit text after layout.
 *
 * Markup: ESC c sets the colour to colorCodes[c - '0'] and ESC a goes back to the layout's base
 * colour (a code outside the palette draws in the Graphics' current colour); SUB (0x1a) ends the
 * line; CAN (0x18) hides the rest of the line up to the next SUB; {name} is an icon: one of the
 * 18 emoticon codes Game.slotNames[0..17] (what MenuScreen's picker inserts) is ico icon 18 + its
 * index, any other name the image /csys/<name>.dat, and a name with no image is not shown;
 * {.id|size} is sprite id (ScriptRunner.loadAvatar) standing in a size-pixel box, 32 without
 * |size; TAB SOH nn TAB is ico icon nn.
 */
public final class MenuItem
{
	// white, red, yellow, green, light blue, pink, light orange, violet, green, pale yellow,
	// orange, black, grey
	public static int[] colorCodes = { 0xFFFFFF, 0xFF3030, 0xFFFF00, 0x40FF40, 0x40C0FF, 0xFF80FF, 0xFFA040, 0xC080FF, 0x00D000, 0xFFF0C0, 0xFF8000, 0x000000, 0xA0A0A0 };
	// The colour code in effect where the last layout ended
	public static char lastColour;
	// next, state, animTime, fixed, offsetY and code are kept for the callers (ItemChain,
	// MenuPanel2, ScriptRunner, SellHandler, NetworkHelper); layout and draw do not read them.
	public MenuItem next;
	public int height;
	public int width;
	public int maxWidth;
	public int state;
	public int animTime;
	public boolean fixed;
	public int offsetY;
	public String text;
	public String code;
	private char colour;
	private char baseColour;


	/**
	 * Lays out one line of src from start: up to maxWidth pixels (at least one unit), a SUB
	 * (consumed) or the end. Returns where the next line starts, always past start while start is
	 * inside src. Sets text, width, height (the tallest unit + 4), maxWidth and lastColour.
	 */
	public final int layout ( String src , int start , int maxWidth , char colour , char baseColour )
	{
		this.colour = colour;
		this.baseColour = baseColour;
		this.maxWidth = maxWidth;
		int end = walk(null, src, start, maxWidth, 0, 0, 0);
		text = src.substring(start, end);
		return end;
	}

	/**
	 * Draws the line with its top left at x, y. Each character gets a 1-pixel shadow in the
	 * shadow colour (RGB) unless it has that colour itself. With marquee set and width over
	 * maxWidth, the line is clipped to maxWidth and scrolls to its end, then starts over. The clip is
	 * restored.
	 */
	public final void draw ( Graphics g , int shadow , int x , int y , boolean marquee )
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		if ( marquee && width > maxWidth )
		{
			g.clipRect(x, y, maxWidth, height);
			// 2 pixels a frame, standing still for 10 frames at each end
			int t = Game.frameCounter * 2 % (width - maxWidth + 40);
			x -= Math.min(Math.max(t - 20, 0), width - maxWidth);
		}
		g.setFont(Game.font);
		walk(g, text, 0, 0, x, y, shadow);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	// Measures (g null: stops where limit is passed) or draws s from start. Returns where it
	// stopped.
	private int walk ( Graphics g , String s , int start , int limit , int x , int y , int shadow )
	{
		// The caller's colour and clip are kept so a code outside the palette can use that colour
		// and each unit's clipRect can be undone.
		int ink = g == null ? 0 : g.getColor();
		int clipX = g == null ? 0 : g.getClipX();
		int clipY = g == null ? 0 : g.getClipY();
		int clipW = g == null ? 0 : g.getClipWidth();
		int clipH = g == null ? 0 : g.getClipHeight();
		char c = colour;
		int w = 0;
		int tall = Game.fontHeight;
		int i = start;
		while ( i < s.length() )
		{
			char ch = s.charAt(i);
			int end = i + 1;
			int close;
			int unitW = 0;
			int unitH = 0;
			int icon = -1;
			Image image = null;
			Avatar sprite = null;
			boolean glyph = false;
			// The SUB is consumed, so the returned index, and with it the next line, starts after
			// it.
			if ( ch == 26 )
			{
				i++;
				break;
			}
			// CAN also ends the line; with no SUB after it, the rest of s is consumed.
			if ( ch == 24 )
			{
				close = s.indexOf(26, i);
				i = close < 0 ? s.length() : close + 1;
				break;
			}
			// ESC is never drawn, and a trailing ESC with no code character just ends the walk.
			// Colour codes stay characters: ESC '2' gives yellow, ESC 'a' the base colour.
			if ( ch == 27 )
			{
				if ( i + 1 < s.length() )
				{
					c = s.charAt(i + 1) == 'a' ? baseColour : s.charAt(i + 1);
				}
				i += 2;
				continue;
			}
			// A '{' with no '}' after it is drawn as a plain character. A name that is no sprite,
			// emoticon or image keeps width 0: it takes no room and draws nothing.
			if ( ch == '{' && (close = s.indexOf('}', i)) > 0 )
			{
				String name = s.substring(i + 1, close);
				end = close + 1;
				if ( name.startsWith(".") )
				{
					int bar = name.indexOf('|');
					// Example: "{.12}" takes a 32-pixel box and "{.12|24}" a 24-pixel one. The
					// sprite is fetched only when drawing, so measuring never loads it.
					unitW = unitH = bar < 0 ? 32 : number(name.substring(bar + 1));
					if ( g != null )
					{
						// number reads 12 from "12|24" and stops at the bar.
						sprite = ScriptRunner.loadAvatar(number(name.substring(1)));
					}
				}
				else if ( (icon = emoticon(name)) >= 0 )
				{
					unitW = unitH = 16;
				}
				else if ( (image = Game.getCachedImage(name)) != null )
				{
					unitW = image.getWidth();
					unitH = image.getHeight();
				}
			}
			else if ( ch == '\t' && i + 1 < s.length() && s.charAt(i + 1) == 1 && (close = s.indexOf('\t', i + 2)) > 0 )
			{
				// Example: TAB SOH "20" TAB is ico icon 20.
				icon = number(s.substring(i + 2, close));
				unitW = unitH = 16;
				end = close + 1;
			}
			else
			{
				glyph = true;
				unitW = Game.font.charWidth(ch);
			}
			// Only measuring stops here, and never before the first unit, so a unit wider than the
			// limit still makes a one-unit line.
			if ( g == null && w > 0 && w + unitW > limit )
			{
				break;
			}
			if ( g != null )
			{
				// Units are centred in the line: a 14-pixel font in a 20-pixel line is drawn 3
				// pixels down.
				int top = y + (height - (glyph ? Game.fontHeight : unitH)) / 2;
				if ( glyph )
				{
					// ESC '0' through ESC '<' (codes 0 to 12) pick from the palette; any other
					// code draws in the colour the Graphics had on entry.
					int rgb = c - '0' >= 0 && c - '0' < colorCodes.length ? colorCodes[c - '0'] : ink;
					if ( rgb != shadow )
					{
						g.setColor(shadow);
						g.drawChar(ch, x + w + 1, top + 1, Graphics.TOP | Graphics.LEFT);
					}
					g.setColor(rgb);
					g.drawChar(ch, x + w, top, Graphics.TOP | Graphics.LEFT);
				}
				else if ( sprite != null )
				{
					// The sprite's feet go at the bottom centre of its box.
					sprite.draw(g, null, x + w + unitW / 2, top + unitH, 0, Game.frameCounter);
				}
				else if ( image != null )
				{
					g.drawImage(image, x + w, top, Graphics.TOP | Graphics.LEFT);
				}
				else if ( icon >= 0 && (image = Game.getCachedImage("ico")) != null )
				{
					g.clipRect(x + w, top, 16, 16);
					// ico is a sheet of 16-pixel icons, 9 to a row. Icon 20 is column 2, row 2, so
					// the sheet is drawn 32 pixels left and up behind a 16-pixel clip.
					g.drawImage(image, x + w - icon % 9 * 16, top - icon / 9 * 16, Graphics.TOP | Graphics.LEFT);
				}
				// Restored after every unit, since the icon branch narrows the clip.
				g.setClip(clipX, clipY, clipW, clipH);
			}
			w += unitW;
			tall = Math.max(tall, unitH);
			i = end;
		}
		// Only measuring stores the size and colour; drawing leaves width and height as layout set
		// them.
		if ( g == null )
		{
			width = w;
			height = tall + 4;
			lastColour = c;
		}
		return i;
	}

	// ico index of an emoticon code: MenuScreen's picker shows code k as icon 18 + k
	private static int emoticon ( String name )
	{
		// Game.slotNames must hold at least 18 names.
		for ( int k = 0; k < 18; k++ )
		{
			if ( name.equals(Game.slotNames[k]) )
			{
				return 18 + k;
			}
		}
		return -1;
	}

	// The number the leading digits of s spell, 0 if none
	static int number ( String s )
	{
		int n = 0;
		// No sign is read, and ten or more digits can overflow int without any error.
		for ( int i = 0; i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9'; i++ )
		{
			n = n * 10 + s.charAt(i) - '0';
		}
		return n;
	}

}
