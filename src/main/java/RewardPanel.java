/*
 * Shows a reward dialog built from one script string. The text before the first '{' sets the
 * buttons, title and star level, and the text up to the first '}' holds grouped name:value items
 * whose first value lists avatar ids. The constructor parses the string and loads the star
 * sprites. Each render then draws a dark panel, the title, star sprites animated by
 * Game.frameCounter and chosen by level, the preview avatar and the soft keys. The soft keys, or
 * taps on the bottom corners, enqueue a button command and remove the panel from the screen stack,
 * while the static active flag is set on construction and cleared by handleKey.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RewardPanel implements Screen {
	private String title;
	public String[] buttons;

	private String[] itemNames;
	private String[] itemValues;
	private String[] groupNames;
	/**
	 * Cumulative pair counts: groupEnds[i] is the index in itemNames and itemValues just past
	 * group i's last entry.
	 */
	private int[] groupEnds;
	
	private Avatar preview;
	/**
	 * Parsed from itemValues[0]; index 0 picks the avatar, and the whole array goes to
	 * preview.draw.
	 */
	private int[] previewIds;
	public Image background;
	public Image starImage;
	public Image starImage_3;
	public Image starImage_4;
	public Image starImage_5;
	public Image starImage_blue;
	public static boolean active = false;
	/**
	 * Picks the star layout: 0, 1, or any other value.
	 */
	private int level = 0;

	public RewardPanel(String text) {
		// Every layout value in render derives from this height, e.g. 320 / 4 = 80 and 320 / 3 =
		// 106.
		Game.screenHeight = 320;
		
		//解析数据
		int start = text.indexOf("{");
		int end = text.indexOf("}");
		// The header is the text before the first '{' and the items are the text between it and
		// the first '}'.
		parseHeader(text.substring(0, start));
		parseItems(text.substring(start + 1, end));
		starImage = Game.loadImage("star");
		starImage_3 = Game.loadImage("star3");
		starImage_4 = Game.loadImage("star4");
		starImage_5 = Game.loadImage("star5");
		starImage_blue = Game.loadImage("star_blue");
		RewardPanel.active = true;
	}

	public final byte handleMessages(final Vector events) {
		return 0;
	}

	public final int[] handlePointer(final int[] touch) {
		if(touch != null){
			// Corner taps are turned into the same -6 and -7 codes that the soft keys produce.
			if(Game.hitBottomLeft(touch)){
				handleKey(-6);
			}else if(Game.hitBottomRight(touch)){
				handleKey(-7);
			}
		}
		return null;
	}

	public final int handleKey(final int keyCode) {
		switch (Game.mapKeyCode(keyCode)) {
		// buttons[0] and buttons[2] are the commands sent, while render shows buttons[1] and
		// buttons[3] as labels.
		case -6:
			Game.enqueueCommand(buttons[0]);
			Game.input.screenStack.removeElement(this);
			break;
		case -7:
			Game.enqueueCommand(buttons[2]);
			Game.input.screenStack.removeElement(this);
			break;
		}
		// Runs after the switch for every key, including unmapped ones, even though the panel then
		// stays on the stack.
		RewardPanel.active = false;
		return 0;
	}

	public final void render(final Graphics g) {
		// With a height of 320 this clips to the band y = 106, height 320 - 212 = 108.
		// DrawStarAnimation later resets the clip to the full screen, so paintFrame and the soft
		// keys draw unclipped.
		g.setClip(0, Game.screenHeight / 3, Game.screenWidth,Game.screenHeight - Game.screenHeight / 3 * 2);
		if (background != null) {
			g.drawImage(background, 0, 0, 0);
		}
		      
		// Starts at y = 80 with height 160, the middle half of the screen.
		Game.fillBlackRect(g, 0, Game.screenHeight/4, Game.screenWidth, Game.screenHeight - Game.screenHeight/2);
		
		
		if (this.title != null)
			drawTitle(g);
		DrawStarAnimation(g);
		paintFrame(g);
		if (buttons != null) {
			Game.instance.drawSoftKeys(g, buttons[1], buttons[3], false);
		}
	}

	private static void paintFrame(Graphics g) {

		Game.drawPlainPanel(g, 0, Game.screenHeight/4, Game.screenWidth, Game.screenHeight - Game.screenHeight/2);
	}

	private void parseHeader(final String script) {
		// Skips "<" plus seven more characters. Without a "<", indexOf gives -1 and pos starts at
		// 7.
		int pos = script.indexOf("<") + 8, endTag = script
				.indexOf(">");
		// When no ')' remains, indexOf returns -1, so pos becomes 0 and the loop stops.
		while (pos > 0 && pos < endTag) {
			if (script.startsWith("(c:", pos)) {
				String value;
				int index = (value = script.substring(pos + "(c:".length(),
						script.indexOf(')', pos))).indexOf("|");
				if (index > 0) {
					// If the character after the first '|' is not '[', the split moves to the next
					// '|'. For example, "a|b|[c]" splits into "a|b" and "[c]".
					if (index < value.length() - 1 && value.charAt(index + 1) != '['){
						index = value.indexOf('|', index + 1);
					}
					buttons = NetworkHelper.splitLabels(value.substring(0, index), value.substring(index + 1));
				} else {
					buttons = NetworkHelper.splitLabels(value, "");
				}
			} else if (script.startsWith("(title:", pos)) {
				this.title = script
						.substring(pos + "(title:".length(), script
								.indexOf(41, pos));
			} else if (script.startsWith("(l:", pos)){
				// "(1:" has the same length as "(l:", so the number starts three characters after
				// pos.
				this.level = Integer.valueOf(script.substring(pos
						+ "(1:".length(), script.indexOf(41, pos)));
			}
			pos = script.indexOf(')', pos) + 1;
		}
	}

	private void parseItems(String input) {
		String[] items =StringUtil.split(input,"\u001C");
		groupEnds = new int[items.length];
		this.groupNames = new String[items.length];
		String[][] tempGroupValues = new String[items.length][];
		int valueNum = 0;
		for (int i = 0; i < tempGroupValues.length; i++) {
			final String item;
			int valuesStart = (item = items[i]).indexOf("\u001D");
			groupNames[i] = item.substring(0, valuesStart);
			tempGroupValues[i] = splitPairs(item.substring(valuesStart + 1),
					"\u001D", ":");
			valueNum += tempGroupValues[i].length / 2;
			// Groups holding 2 and 3 pairs give groupEnds {2, 5}, so total is 5.
			groupEnds[i] = valueNum;
		}
		final int total = groupEnds[items.length - 1];
		itemNames = new String[total];
		itemValues = new String[total];
		// Group 0 is copied on its own because its offset is 0 and there is no groupEnds[-1].
		System.arraycopy(tempGroupValues[0], 0, itemNames, 0,
				tempGroupValues[0].length >> 1);
		System.arraycopy(tempGroupValues[0], tempGroupValues[0].length >> 1,
				itemValues, 0, tempGroupValues[0].length >> 1);
		for (int i = 1; i < tempGroupValues.length; i++) {
			// Each later group starts where the previous one ended, so with groupEnds {2, 5} group
			// 1 fills indexes 2 to 4.
			System.arraycopy(tempGroupValues[i], 0, itemNames, groupEnds[i - 1],
					tempGroupValues[i].length >> 1);
			System.arraycopy(tempGroupValues[i], tempGroupValues[i].length >> 1,
					itemValues, groupEnds[i - 1], tempGroupValues[i].length >> 1);
		}
		if (preview == null) {
			// The first value is a comma-separated id list. Empty entries stay 0, and only the
			// first id picks the preview avatar.
			String[] idFields = StringUtil.split(itemValues[0], ",");
			previewIds = new int[idFields.length];
			for (int index = 0; index < previewIds.length; index++) {
				if (idFields[index].length() > 0){
					previewIds[index] = Integer.parseInt(idFields[index]);
				}
			}
			preview = ScriptRunner.loadAvatar(previewIds[0]);
		}
	}
	//流星开始闪烁
	private void DrawStarAnimation(final Graphics g){
		
		// Level 0 shows the blue four-frame star plus two edge sprites, level 1 shows the plain
		// star and two edge sprites, and any other level shows only the star5 sprite.
		if(level == 0){
			DrawStar(g,starImage_blue,(Game.screenWidth - starImage_blue.getHeight())/2 -15,(Game.screenHeight - starImage_blue.getHeight())/2 + 36);
			DrawStarAnimationY(g,starImage_3,10,Game.screenHeight / 4 + 40);
			DrawStarAnimationX(g,starImage_3,Game.screenWidth - starImage_3.getWidth() / 2 - 10,Game.screenHeight / 4 + 33);
		}else if(level == 1){
			DrawStarAnimationX(g,starImage,(Game.screenWidth - 80)/2,(Game.screenHeight - 50)/2 + 13);
			DrawStarAnimationY(g,starImage_4,10,Game.screenHeight / 4 + 30);
			DrawStarAnimationX(g,starImage_4,Game.screenWidth - starImage_3.getWidth() / 2 - 10,Game.screenHeight / 4 + 23);
		}else{
			DrawStarAnimationQ(g,starImage_5,(Game.screenWidth - 80)/2,(Game.screenHeight - 50)/2 + 10);
		}
		
		
			// If the preview avatar has not loaded yet, this retries each frame and draws on a
			// later frame.
			if(preview != null){
				preview.draw(g, previewIds, Game.screenWidth / 2, Game.screenHeight / 2 + 25, 1,Game.frameCounter);
			}else{
				preview = ScriptRunner.loadAvatar(previewIds[0]);
			}
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		
	}

	private static void DrawStarAnimationX(final Graphics g,Image img,int x, int y){
		// The image holds two frames side by side, drawn on even and odd frames in turn. A
		// negative frameCounter gives -1 here, and nothing is drawn.
		if(Game.frameCounter % 2 == 0){
			g.drawRegion(img, 0, 0, img.getWidth() >> 1, img.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
		}else if(Game.frameCounter % 2 == 1){
			g.drawRegion(img, (img.getWidth() >> 1)*1, 0, img.getWidth() >> 1, img.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
		}
		
	}
	
private static void DrawStarAnimationY(final Graphics g,Image img,int x, int y){
		
		// Same two-frame side-by-side cycle as DrawStarAnimationX.
		if(Game.frameCounter % 2 == 0){
			g.drawRegion(img, 0, 0, img.getWidth() >> 1, img.getHeight() , 0, x, y, Graphics.TOP | Graphics.LEFT);
		}else if(Game.frameCounter % 2 == 1){
			g.drawRegion(img, (img.getWidth() >> 1)*1, 0, img.getWidth() >> 1, img.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
		}
		
	}

private static void DrawStarAnimationQ(final Graphics g,Image img,int x, int y){
	
	if(Game.frameCounter % 2 == 0){
		// Here the two frames are stacked vertically, with the top half shown on even frames.
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight() >> 1 , 0, x, y, Graphics.TOP | Graphics.LEFT);
	}else if(Game.frameCounter % 2 == 1){
		g.drawRegion(img, 0,  img.getHeight() >> 1 , img.getWidth(), img.getHeight() >> 1, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
}

private void DrawStar(final Graphics g,Image img,int x, int y){
	
	// The image is a 2x2 grid shown for two frames each: counters 0-1 top-left, 2-3 top-right, 4-5
	// bottom-left, 6-7 bottom-right.
	if(Game.frameCounter % 8 == 0 || Game.frameCounter % 8 == 1){
		g.drawRegion(img, 0, 0, img.getWidth() >> 1, img.getHeight() >> 1, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}else if(Game.frameCounter % 8 == 2 || Game.frameCounter % 8 == 3){
		g.drawRegion(img, img.getWidth() >> 1, 0, img.getWidth() >> 1, img.getHeight() >> 1, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}else if(Game.frameCounter % 8 == 4 || Game.frameCounter % 8 == 5){
		g.drawRegion(img, 0, img.getHeight() >> 1, img.getWidth() >> 1, img.getHeight() >> 1, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}else if(Game.frameCounter % 8 == 6 || Game.frameCounter % 8 == 7){
		g.drawRegion(img, img.getWidth() >> 1, img.getHeight() >> 1, img.getWidth() >> 1, img.getHeight() >> 1, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
}
	
	// splits into keys (first half) and values (second half)
	private static String[] splitPairs(String input, String delim, String sep) {
		String items[] = StringUtil.split(input, delim);
		int sepStart;
		final int len = items.length;
		final int sepLength = sep.length();
		// Keys fill indexes 0..len-1 and values fill len..2*len-1.
		String[] pairs = new String[len << 1];
		for (int i = 0; i < len; i++)
			switch ((sepStart = items[i].indexOf(sep))) {
			case -1:
				// Without a separator the key slot stays null and the whole item becomes the
				// value, e.g. "a:1", "b" gives {"a", null, "1", "b"}.
				pairs[len + i] = items[i];
				break;
			default:
				pairs[i] = items[i].substring(0, sepStart);
				pairs[i + len] = items[i].substring(sepStart + sepLength);
				break;
			}
		return pairs;
	}
	private int drawTitle(Graphics g){
		g.setColor(0xFFFFFF);
		// Centered at y = 88 when the height is 320.
		g.drawString(this.title, Game.screenWidth / 2, Game.screenHeight / 4 + 8, Graphics.HCENTER | Graphics.TOP);
		// The returned 31 is not used by render.
		return 31;
	}
}
