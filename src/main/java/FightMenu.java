/*
 * Runs a turn-based battle screen. Text messages arrive through handleMessages into handleCommand,
 * which builds the static actors list, updates menu state and queues parsed ScriptCommand actions.
 * Each render call first plays every queued action through playAction and animateFrame, which move
 * actors and push TextEffect popups into floatingTexts. It then draws actors, health bars, speech
 * bubbles and the five-slot action menu. handleKey and handlePointer move the menu cursor and run
 * target selection (findTarget with matchesFilter), send the chosen action with
 * Game.enqueueCommand, and let resetMenuState pick the next menu. The constructor must run first,
 * because it sets the grid geometry that gridToScreen and every actor placement depend on.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FightMenu implements Screen
{
	/**
	 * Battle participants as ScriptRunner objects. The list is static so the static helpers
	 * findActor, gridToScreen and drawActors can reach it. Each constructor replaces it with an
	 * empty list, and person messages fill it in arrival order, which is also the order target
	 * cycling walks.
	 */
	public static Vector actors;
	/**
	 * Origin and cell size of a 22 by 26 cell grid centred on the screen, set by the constructor
	 * and read by gridToScreen.
	 */
	public static int gridX;
	public static int gridY;
	public static int cellWidth;
	public static int cellHeight;
	/**
	 * Cycles through 0, 1 and 2 each time the star key is pressed.
	 */
	public static byte actionMode;
	/**
	 * When true, render draws an HP and MP bar under every actor.
	 */
	public boolean showBars;
	/**
	 * -1 when no target is being chosen; otherwise the filter mode passed to matchesFilter while
	 * the player picks an actor.
	 */
	public byte selectMode;
	/**
	 * Index into actors of the highlighted target; findTarget starts its search just after or just
	 * before this index.
	 */
	public byte targetIndex;
	/**
	 * -1 hides the action menu; 0 to 4 is the highlighted slot, matching the rows of menuLabels.
	 */
	public byte cursor;
	/**
	 * Counts render calls after a round ends until the menu reopens; -1 means no reopen is
	 * pending.
	 */
	public byte delayTimer;
	public int screenWidth;
	public int screenHeight;
	/**
	 * Compared with actor npc ids by matchesFilter modes 0 and 6 and by the touch classification.
	 */
	public int playerId;
	/**
	 * Number of pets; above 0, the pet branch of the menu and the pet menu after the player's
	 * choice are enabled.
	 */
	public int petCount;
	/**
	 * Shown in the header and advanced by the round-end action.
	 */
	public byte roundNumber;
	/**
	 * Screen names opened by the skill and item slots; null makes the slot show a prompt instead.
	 */
	public String skillName;
	public String petSkillName;
	public String itemName;
	public Vector actionQueue;
	public Vector floatingTexts;
	/**
	 * Set from the user message; when true, confirm skips the player branch and goes to the pet
	 * branch.
	 */
	public boolean userControlled;
	public boolean petMenu;
	public boolean skillsShut;
	/**
	 * Command text sent before the chosen target's npc id, including its trailing space.
	 */
	public String actionPrefix;
	/**
	 * Seconds-style counter shown at the bottom; set to 25 when a round opens and to -1 when
	 * actions start.
	 */
	public int countdown;
	/**
	 * Once set, the round-end action no longer schedules the menu to reopen.
	 */
	public boolean fightEnded;
	public Image background;
	public Image bubbleImage;
	public Image bloodImage;
	public Image autoImage;
	public Image fmenuImage;
	/**
	 * One row per cursor slot. render shows the first entry in the player menu and the last in the
	 * pet menu, so single-entry rows read the same in both.
	 */
	public String menuLabels[][] =
	{
		{ "\u666e\u901a\u653b\u51fb", "\u5ba0\u7269\u653b\u51fb" },
		{ "\u4f7f\u7528\u6280\u80fd", "\u5ba0\u7269\u6280\u80fd" },
		{ "\u4f7f\u7528\u7269\u54c1" },
		{ "\u9632\u5fa1" },
		{ "\u9003\u8dd1" },
	};

	public FightMenu()
	{
		this.countdown = 25;
		this.cursor = -1;
		this.roundNumber = 1;
		// Forces a 240 by 320 layout. That gives cellWidth 240 / 22 = 10 and cellHeight 320 / 26 =
		// 12, so gridX = (240 - 220) >> 1 = 10 and gridY = (320 - 312) >> 1 = 4.
		Game.screenWidth = 240;
		Game.screenHeight = 320;
		this.screenWidth = Game.screenWidth;
		this.screenHeight = Game.screenHeight;
		this.bubbleImage = Game.loadImage("sa");
		cellWidth = this.screenWidth / 22;
		cellHeight = this.screenHeight / 26;
		gridX = this.screenWidth - cellWidth * 22 >> 1;
		gridY = this.screenHeight - cellHeight * 26 >> 1;
		Game.shakeFrames = -1;
		Game.shakeDelay = -1;
		Game.pendingTarget = 0;
		Game.loginStep = 0;
		// Blanks any queued message starting with <pmg instead of removing it, so indexes stay
		// stable during the loop.
		for (int n = 0; n < Game.messageQueue.size(); ++n)
		{
			if (((String)Game.messageQueue.elementAt(n)).startsWith("<pmg"))
			{
				Game.messageQueue.setElementAt("", n);
			}
		}
		FightMenu.actors = new Vector();
		this.actionQueue = new Vector();
		this.floatingTexts = new Vector();
		this.selectMode = -1;
		this.autoImage = Game.loadImage("auto");
		this.bloodImage = Game.loadImage("blood");
		this.fmenuImage = Game.loadImage("fmenu");
		int n = 0;
		// Drops every screen stack entry except the root item. The index only advances past a kept
		// entry, because a removal shifts the next entry into the same slot.
		while (n < Game.input.screenStack.size())
		{
			if (!Game.input.screenStack.elementAt(n).equals(Game.input.rootItem))
			{
				Game.input.screenStack.removeElementAt(n);
			}
			else
			{
				++n;
			}
		}
		Game.input.waiting = false;
		Game.inputLocked = false;
	}

	/**
	 * Always returns -1000, the same value that means no key on input; all the work is done
	 * through side effects.
	 */
	public final int handleKey(int key)
	{
		if (key == -1000)
		{
			return -1000;
		}
		if (key == Canvas.KEY_STAR)
		{
			FightMenu.actionMode = (byte)((FightMenu.actionMode + 1) % 3);
			return -1000;
		}
		// For non-digit keys, digit is just an offset with no meaning; directions come from
		// mapKeyCode instead.
		final int digit = key - Canvas.KEY_NUM0;
		int action = Game.mapKeyCode(key);
		// Keys 1 and 3 bypass all menu logic and go to the final else.
		if (digit != 1 && digit != 3)
		{
			if (digit == 7)
			{
				// Sends a control-character prefix followed by the digit 7.
				Game.enqueueCommand(new StringBuffer().append("\u001c").append(String.valueOf(digit)).toString());
			}
			else if (digit == 9)
			{
				// Toggles auto fight locally and reports it with f9. Switching it off also hides
				// the menu and bars until a later menu message reopens them.
				Game.enqueueCommand("f9");
				Game.autoFight = !Game.autoFight;
				Game.input.showDialog(new StringBuffer().append("<msg>\u6b63\u5728").append(Game.autoFight ? "\u6253\u5f00" : "\u5173\u95ed").append("\u81ea\u52a8\u6218\u6597\uff0c\u8bf7\u7b49\u5f85").toString());
				if (!Game.autoFight)
				{
					this.cursor = -1;
					this.showBars = false;
				}
			}
			else if (this.cursor >= 0 && !Game.autoFight)
			{
				if (action == Canvas.LEFT)
				{
					// When skills are shut, slot 1 is skipped in both directions: LEFT from 2
					// lands on 0, and RIGHT from 0 lands on 2. Moving past either end wraps, e.g.
					// LEFT from 0 gives -1, which becomes 4.
					if (this.skillsShut && this.cursor == 2)
					{
						this.cursor -= 2;
					}
					else
					{
						--this.cursor;
					}
					if (this.cursor < 0)
					{
						this.cursor = 4;
					}
				}
				else if (action == Canvas.RIGHT)
				{
					if (this.skillsShut && this.cursor == 0)
					{
						this.cursor += 2;
					}
					else
					{
						++this.cursor;
					}
					if (this.cursor > 4)
					{
						this.cursor = 0;
					}
				}
				else if (action == Canvas.FIRE || key == -6)
				{
					// Player's own menu. A user-controlled turn or an already open pet menu routes
					// to the pet branch instead.
					if (!this.userControlled && !this.petMenu)
					{
						if (this.cursor == 0)
						{
							// Attack opens target selection in mode 2, living actors on side 1.
							// Because targetIndex is 0 and the search goes forward, index 1 is
							// tried first and index 0 last.
							this.selectMode = 2;
							this.showBars = true;
							this.targetIndex = 0;
							this.actionPrefix = "attack ";
							this.findTarget(this.selectMode, true);
							this.cursor = -1;
						}
						else if (this.cursor == 2)
						{
							if (this.itemName == null)
							{
								Game.input.showPrompt("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
							}
							else
							{
								Game.input.openScreen(this.itemName, true);
							}
							this.cursor = -1;
						}
						else if (this.cursor == 1)
						{
							if (this.skillName == null)
							{
								Game.input.showPrompt("<pmg(g:z)>\u4f60\u5f53\u524d\u6ca1\u6709\u53ef\u7528\u7684\u6218\u6597\u6280\u80fd\u3002");
							}
							else if (Game.sessionCache.get(this.skillName, Game.frameCounter) != null)
							{
								Game.input.openScreen((String)Game.sessionCache.get(this.skillName, Game.frameCounter), true);
							}
							else
							{
								Game.input.openScreen(this.skillName, true);
							}
							this.cursor = -1;
						}
						else if (this.cursor == 4)
						{
							Game.enqueueCommand("escape");
							this.resetMenuState();
						}
						else if (this.cursor == 3)
						{
							Game.enqueueCommand("recovery");
							this.resetMenuState();
						}
						Game.updateNavStack("<r>fmenu", 'a');
					}
					else if (this.petCount > 0)
					{
						this.petMenu = true;
						if (this.cursor == 0)
						{
							this.selectMode = 2;
							this.showBars = true;
							this.targetIndex = 0;
							this.actionPrefix = "peta ";
							this.findTarget(this.selectMode, true);
						}
						else if (this.cursor == 2)
						{
							if (this.itemName == null)
							{
								Game.input.showPrompt("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
							}
							else if (Game.sessionCache.get(this.itemName, Game.frameCounter) != null)
							{
								Game.input.openScreen((String)Game.sessionCache.get(this.itemName, Game.frameCounter), true);
							}
							else
							{
								Game.input.openScreen(this.itemName, true);
							}
							this.cursor = -1;
						}
						else if (this.cursor == 1)
						{
							if (this.petSkillName == null)
							{
								Game.input.showPrompt("<pmg(g:z)>\u4f60\u7684\u5ba0\u7269\u8fd8\u6ca1\u6709\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd\u3002");
							}
							else if (Game.sessionCache.get(this.petSkillName, Game.frameCounter) != null)
							{
								Game.input.openScreen((String)Game.sessionCache.get(this.petSkillName, Game.frameCounter), true);
							}
							else
							{
								Game.input.openScreen(this.petSkillName, true);
							}
						}
						else if (this.cursor == 4)
						{
							Game.enqueueCommand("pete");
							this.resetMenuState();
						}
						else if (this.cursor == 3)
						{
							Game.enqueueCommand("petr");
							this.resetMenuState();
						}
						// Every pet choice closes the menu, including attack, whose target
						// selection continues through selectMode.
						this.cursor = -1;
						Game.updateNavStack("<r>petfmenu", 'a');
					}
				}
			}
			else if (this.selectMode >= 0 && !Game.autoFight)
			{
				if (action != Canvas.FIRE && key != -6)
				{
					if (action == Canvas.UP)
					{
						this.findTarget(this.selectMode, false);
					}
					else if (action == Canvas.DOWN)
					{
						this.findTarget(this.selectMode, true);
					}
					else if (key == -7)
					{
						// Cancel ends target selection and re-queues the top entry of
						// Game.commandStack for handleCommand to process again. The cursor is also
						// set back to 0 here.
						this.showBars = false;
						this.resetTurn();
						Game.messageQueue.addElement(Game.commandStack.peek());
						this.actionPrefix = "";
						this.cursor = 0;
					}
				}
				else
				{
					// Sends the prefix followed by the highlighted actor's npc id, e.g. "attack
					// 12", then clears selection and the command stack. On a user-controlled turn
					// the menu state is left as it is.
					ScriptRunner scriptRunner = (ScriptRunner)FightMenu.actors.elementAt(this.targetIndex);
					Game.enqueueCommand(new StringBuffer().append(this.actionPrefix).append(scriptRunner.npcId).toString());
					this.resetTurn();
					this.showBars = false;
					Game.commandStack.removeAllElements();
					if (!this.userControlled)
					{
						this.resetMenuState();
					}
				}
			}
		}
		else
		{
			// Keys 1 and 3 send a control-character prefix, the letter f and the digit.
			Game.enqueueCommand(new StringBuffer().append("\u001cf").append(String.valueOf(digit)).toString());
		}
		return -1000;
	}

	/**
	 * Always returns null. A non-null point is a tap to resolve; null is a poll used to detect a
	 * long press on a menu slot.
	 */
	public final int[] handlePointer(final int[] point)
	{
		if (point != null)
		{
			// The bottom corners act as the confirm key and the cancel key.
			if (Game.hitBottomLeft(point))
			{
				this.handleKey(-6);
				return null;
			}
			if (Game.hitBottomRight(point))
			{
				this.handleKey(-7);
				return null;
			}
			// The menu is five 34 px squares starting at screenWidth / 2 - 83, at three quarters
			// of the screen height; at 240 by 320 they span x 37 to 207 at y 240. A first tap
			// moves the cursor, and a tap on the already selected slot confirms.
			if (this.cursor != -1)
			{
				int i = 0;
				final int menuX = this.screenWidth / 2 - 86 + 3;
				final int menuY = Game.screenHeight * 3 / 4;
				while (i < 5)
				{
					if (Game.hitTest(point, menuX + i * 34, menuY, 34, 34))
					{
						if (this.cursor != i)
						{
							this.cursor = (byte)i;
							return null;
						}
						this.handleKey(-6);
						return null;
					}
					else
					{
						++i;
					}
				}
			}
			if (this.selectMode >= 0 && !Game.autoFight)
			{
				// the last loaded avatar carries over to actors without a group
				Avatar avatar = null;
				for (int j = 0; j < FightMenu.actors.size(); ++j)
				{
					ScriptRunner actor = (ScriptRunner)FightMenu.actors.elementAt(j);
					// actorMode classifies the touched actor like matchesFilter modes 1, 2, 6 and
					// 7; 10000 matches no mode. The checks run in order, so a living actor on side
					// 0 or 1 is never classed as 6.
					int actorMode = 10000;
					if (actor.spriteId != -1)
					{
						avatar = ScriptRunner.loadAvatar(actor.spriteId);
					}
					if (avatar == null)
					{
						avatar = ScriptRunner.loadAvatar(54);
					}

					// The hit box is 40 px wide around the home x and as tall as the avatar,
					// ending at the home y.
					if (Game.hitTest(point, actor.cellXHalf + 8 - 20, actor.cellYHalf - avatar.height, 40, avatar.height))
					{
						if (actor.side == 0 && !actor.fallen)
						{
							actorMode = 1;
						}
						else if (actor.side == 1 && !actor.fallen)
						{
							actorMode = 2;
						}
						else if (actor.npcId == this.playerId)
						{
							actorMode = 6;
						}
						else if (actor.side == 0 && actor.fallen)
						{
							actorMode = 7;
						}
						// A first tap on a valid actor moves the highlight; a second tap on the
						// same actor confirms it.
						if (actorMode == this.selectMode)
						{
							if (this.targetIndex != j)
							{
								((ScriptRunner)FightMenu.actors.elementAt(this.targetIndex)).highlighted = false;
								this.targetIndex = (byte)j;
								actor.highlighted = true;
							}
							else
							{
								this.handleKey(-6);
							}
							return null;
						}
					}
				}
			}
			// Tapping the auto-fight banner, the same 104 px wide area render draws it in, acts as
			// key 9 and turns auto fight off.
			if (Game.autoFight && Game.hitTest(point, Game.screenWidth / 2 - 52, Game.fontHeight, 104, 13))
			{
				this.handleKey(Canvas.KEY_NUM9);
				return null;
			}
			if (Game.handleKeypadTouch(this))
			{
				return null;
			}
		}
		else if (Game.activeTouch != null && this.cursor != -1)
		{
			int k = 0;
			final int menuX = this.screenWidth / 2 - 86 + 3;
			final int menuY = Game.screenHeight * 3 / 4;
			while (k < 5)
			{
				if (Game.hitTest(Game.activeTouch, menuX + k * 34, menuY, 34, 34) && Game.holdTicks > 7)
				{
					this.handleKey(-6);
					Game.activeTouch = null;
					return null;
				}
				++k;
			}
		}
		return null;
	}

	/**
	 * Processes messages in order. A result of 0 leaves the message in place for a later pass, a
	 * positive result removes it and continues, and a negative result stops the loop. A result of
	 * -2, which means the screen switched to the map, is returned without removing the message.
	 * Array entries are never handled and stay queued.
	 */
	public final byte handleMessages(final Vector messages)
	{
		int i = 0;
		while (i < messages.size())
		{
			final Object message = messages.elementAt(i);
			byte result = 0;
			if (!message.getClass().isArray())
			{
				result = this.handleCommand((String)message);
			}
			if (result == 0)
			{
				++i;
			}
			else
			{
				// i is not advanced after a removal, because the next message shifts into slot i.
				if (messages.size() > i && result != -2)
				{
					messages.removeElementAt(i);
				}
				if (result < 0)
				{
					return result;
				}
			}
		}
		return 0;
	}

	public final void render(final Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		// With no choice to make (user-controlled and no pet), the menu stays hidden and any
		// pending reopen is cancelled.
		if (this.userControlled && this.petCount <= 0)
		{
			this.cursor = -1;
			this.delayTimer = -1;
		}
		else if (this.delayTimer > 0 && !Game.autoFight)
		{
			--this.delayTimer;
			if (this.delayTimer == 0)
			{
				this.cursor = 0;
				this.countdown = 25;
				this.showBars = true;
				this.delayTimer = -1;
			}
		}
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		// Anchor 20 is TOP | LEFT.
		graphics.drawImage(this.background, 0, 0, 20);
		byte[] done = null;
		final int actionCount = this.actionQueue.size();
		graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);

		// Every actor is marked drawable before actions play. animateFrame clears loaded for an
		// actor whose own animation it drew this frame, so drawActors skips that actor's standing
		// sprite.
		for (int i = 0; i < FightMenu.actors.size(); ++i)
		{
			final ScriptRunner scriptRunner = (ScriptRunner)FightMenu.actors.elementAt(i);
			scriptRunner.loaded = true;
		}

		// All actions play in queue order before any finished ones are removed. Removal runs
		// backwards so earlier indexes stay valid, and any nonzero result, including the round-end
		// value 2, removes the action.
		done = new byte[actionCount];
		for (int i = 0; i < actionCount; ++i)
		{
			done[i] = this.playAction(graphics, (ScriptCommand)this.actionQueue.elementAt(i));
		}
		for (int i = actionCount - 1; i >= 0; --i)
		{
			if (done[i] != 0)
			{
				this.actionQueue.removeElementAt(i);
			}
		}
		drawActors(graphics, FightMenu.actors);

		final int textCount = this.floatingTexts.size();
		// Backwards again, so removing a finished text does not skip the next one.
		for (int i = textCount - 1; i >= 0; --i)
		{
			final TextEffect textEffect = (TextEffect)this.floatingTexts.elementAt(i);
			if (textEffect.update(graphics, Game.frameCounter))
			{
				this.floatingTexts.removeElementAt(i);
			}
		}

		for (int i = 0; i < FightMenu.actors.size(); ++i)
		{
			final ScriptRunner scriptRunner = (ScriptRunner)FightMenu.actors.elementAt(i);
			final int barX = scriptRunner.cellX - 8;
			int barY = scriptRunner.cellY;
			// fadeLevel is set to 15 by addDamageText and counts frames down; once it reaches 0,
			// the actor's damageSum is cleared.
			if (scriptRunner.fadeLevel > 0)
			{
				--scriptRunner.fadeLevel;
			}
			else
			{
				scriptRunner.damageSum = 0;
			}
			if (this.showBars)
			{
				if (this.bloodImage == null)
				{
					this.bloodImage = Game.loadImage("blood");
				}
				// The bar frame is the left 22 by 7 part of bloodImage. The fill is the same image
				// drawn 22 px further left, clipped to (percent + 4) / 5 pixels, which is 0 to 20.
				// With hpPercent 53 the fill is 57 / 5 = 11 px. Facing 1 fills from the left edge;
				// other facings fill from the right.
				graphics.setClip(barX - 1, barY, 22, 7);
				graphics.drawImage(this.bloodImage, barX - 1, barY, 20);
				if (scriptRunner.facing == 1)
				{
					graphics.setClip(barX + 1, barY + 1, (scriptRunner.hpPercent + 4) / 5, 2);
				}
				else
				{
					graphics.setClip(barX + (20 - (scriptRunner.hpPercent + 4) / 5), barY + 1, (scriptRunner.hpPercent + 4) / 5, 2);
				}
				graphics.drawImage(this.bloodImage, barX - 22, barY, 20);
				graphics.setColor(255);
				if (scriptRunner.facing == 1)
				{
					// The MP row uses the same rule, 3 px below the HP row.
					graphics.setClip(barX + 1, barY + 4, (scriptRunner.mpPercent + 4) / 5, 2);
				}
				else
				{
					graphics.setClip(barX + (20 - (scriptRunner.mpPercent + 4) / 5), barY + 4, (scriptRunner.mpPercent + 4) / 5, 2);
				}
				graphics.drawImage(this.bloodImage, barX - 22, barY, 20);
			}
		}

		if (this.cursor >= 0)
		{
			// The pet menu uses the last entry of the row.
			byte labelIndex = 0;
			if (this.petMenu)
			{
				labelIndex = (byte)(menuLabels[this.cursor].length - 1);
			}
			// A black copy one pixel down and right, then a white copy, gives the label a shadow.
			graphics.setColor(0);
			graphics.drawString(this.menuLabels[this.cursor][labelIndex], this.screenWidth >> 1, this.screenHeight / 4, 17);
			graphics.setColor(16777215);
			graphics.drawString(this.menuLabels[this.cursor][labelIndex], (this.screenWidth >> 1) - 1, this.screenHeight / 4 - 1, 17);
		}
		for (int i = 0; i < FightMenu.actors.size(); ++i)
		{
			final ScriptRunner scriptRunner = (ScriptRunner)FightMenu.actors.elementAt(i);
			int baseY = scriptRunner.cellY - 16;
			// A speech bubble is shown while bubbleTimer is positive and text layers exist;
			// otherwise the else branch runs.
			if (scriptRunner.layers != null && scriptRunner.bubbleTimer > 0)
			{
				final int width = scriptRunner.layers[0].width;
				int bubbleX = scriptRunner.cellX - width / 2 + 8;
				if (scriptRunner.bubbleX > -1)
				{
					bubbleX = scriptRunner.bubbleX;
					baseY = scriptRunner.bubbleY;
				}
				// Keeps the bubble on screen: x stays between 5 and screenWidth - width - 9, e.g.
				// at most 131 for a 100 px wide bubble on a 240 px screen.
				if (bubbleX < 5)
				{
					bubbleX = 5;
				}
				if (bubbleX > Game.screenWidth - width - 9)
				{
					bubbleX = Game.screenWidth - width - 9;
				}
				--scriptRunner.bubbleTimer;
				graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
				int bubbleHeight;
				// A single layer sets the height itself; with a second layer, the height is two
				// padded font lines.
				if (scriptRunner.layers[1] == null)
				{
					bubbleHeight = scriptRunner.layers[0].height;
				}
				else
				{
					bubbleHeight = (Game.fontHeight + 4) * 2;
				}
				graphics.setColor(16777215);
				graphics.fillRoundRect(bubbleX - 4, baseY - scriptRunner.spriteHeight - 0 - bubbleHeight - 4, width + 8, bubbleHeight + 4, 8, 8);
				graphics.setColor(0);
				graphics.drawRoundRect(bubbleX - 4, baseY - scriptRunner.spriteHeight - 0 - bubbleHeight - 4, width + 8, bubbleHeight + 4, 8, 8);
				int lineOffset = 0;
				byte layer = 0;
				// Draws up to two text layers stacked downward inside the bubble.
				while (layer < 2 && scriptRunner.layers[layer] != null)
				{
					scriptRunner.layers[layer].draw(graphics, 16777215, bubbleX, baseY - scriptRunner.spriteHeight - 0 - bubbleHeight + lineOffset, false);
					lineOffset += scriptRunner.layers[layer].height;
					++layer;
				}
				int tailX;
				// The tail follows the actor but stays at least 20 px inside each edge of the
				// bubble.
				if ((tailX = scriptRunner.cellX + 8) < bubbleX + 20)
				{
					tailX = bubbleX + 20;
				}
				else if (tailX > bubbleX + width - 20)
				{
					tailX = bubbleX + width - 20;
				}
				if (this.bubbleImage == null)
				{
					this.bubbleImage = Game.loadImage("sa");
				}
				graphics.drawImage(this.bubbleImage, tailX, baseY - scriptRunner.spriteHeight - 0, 17);
			}
			else
			{
				scriptRunner.layers = null;
				if (scriptRunner.animStep >= 0)
				{
					scriptRunner.drawIndicator(graphics, scriptRunner.cellX, baseY - scriptRunner.spriteHeight);
				}
			}
		}
		if (Game.autoFight)
		{
			graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			if (this.autoImage == null)
			{
				this.autoImage = Game.loadImage("auto");
			}
			graphics.drawImage(this.autoImage, Game.screenWidth / 2 - 52, Game.fontHeight, 20);
		}
		else
		{
			// The countdown is shown next to an icon that cycles through 36 to 39. It drops by 1
			// on every frame number divisible by 10, so 25 lasts roughly 260 frames. Going below 0
			// ends any target selection, but the menu itself stays open.
			if (this.countdown >= 0)
			{
				Game.instance.drawIcon(graphics, this.screenWidth / 2 - 17, this.screenHeight - 16, 36 + Game.frameCounter % 4);
				Game.instance.drawNumber(graphics, this.screenWidth / 2, this.screenHeight - 13, String.valueOf(this.countdown), 0, -1);
				if (Game.frameCounter % 10 == 0)
				{
					--this.countdown;
				}
				if (this.countdown < 0)
				{
					this.resetTurn();
				}
			}
			if (this.cursor >= 0 && this.cursor <= 4)
			{
				this.drawSkillPanel(graphics, this.screenWidth / 2 - 80, Game.screenHeight * 3 / 4, this.cursor);
				Game.instance.drawSoftKeys(graphics, "\u786e\u5b9a", null, false);
				// The pet prompt appears whenever confirm will send pet commands.
				if (this.petCount > 0 && (this.userControlled || this.petMenu))
				{
					Game.drawTextLine(graphics, 0, 0, "\u9009\u62e9\u5ba0\u7269\u7684\u52a8\u4f5c", 16777215, 20);
				}
			}
			if (this.selectMode >= 0)
			{
				Game.instance.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de", false);
			}
			if (this.selectMode == 2 || this.selectMode == 11)
			{
				Game.drawTextLine(graphics, 0, 0, "\u8bf7\u9009\u62e9\u76ee\u6807", 16777215, 20);
			}
			// The round header is centred using the font's width of the composed string.
			Game.drawTextLine(graphics, (Game.screenWidth - Game.font.stringWidth(new StringBuffer().append("\u7b2c").append(this.roundNumber).append("\u56de\u5408").toString())) / 2, 0, new StringBuffer().append("\u7b2c").append(this.roundNumber).append("\u56de\u5408").toString(), 16777215, 20);
		}
	}

	/**
	 * Draws the 160 by 32 menu strip: the tou7 backdrop, then the fmenu sheet offset by (-40,
	 * -16), then the selected slot. The slot at x + selected * 32 gets a 40 by 40 highlight and,
	 * above it, a 25 by 13 window onto the top rows of the sheet. That window starts at sheet
	 * column selected * 25, so slot n shows sheet columns n * 25 to n * 25 + 24.
	 */
	private void drawSkillPanel(final Graphics graphics, final int x, final int y, final int selected)
	{
		graphics.setClip(x, y, 160, 32);
		graphics.drawImage(Game.getCachedImage("tou7"), x, y, 20);
		if (this.fmenuImage == null)
		{
			this.fmenuImage = Game.loadImage("fmenu");
		}
		graphics.drawImage(this.fmenuImage, x - 40, y - 16, 20);
		graphics.setClip(0, 0, 240, 320);
		graphics.setClip(x + selected * 32 - 3, y - 3, 40, 40);
		graphics.drawImage(this.fmenuImage, x + selected * 32 - 3, y - 16, 0);
		graphics.setClip(x + selected * 32 + 4, y - 16, 25, 13);
		graphics.drawImage(this.fmenuImage, x + selected * 32 + 4 - selected * 25, y - 16, 0);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	/**
	 * Returns 1 when the message was consumed and 0 when it is not for this screen or names an
	 * unknown actor, in which case it stays queued. Returns -2 after switching to the map screen.
	 * Prefixes are tested in sequence and the first match wins; field offsets assume the exact
	 * prefix length, e.g. lm fields start at index 6.
	 */
	private byte handleCommand(final String s)
	{
		// Any incoming action closes the menu and stops the countdown. The action is parsed
		// against the current frame and queued for render to play.
		if (s.startsWith("<r>act"))
		{
			this.showBars = false;
			Game.statusTimer = -1;
			this.cursor = -1;
			this.countdown = -1;
			final ScriptCommand scriptCommand = new ScriptCommand();
			scriptCommand.parseCommand(s, Game.frameCounter);
			this.actionQueue.addElement(scriptCommand);
			if (this.selectMode != -1)
			{
				this.resetTurn();
			}
			this.petMenu = false;
			return 1;
		}
		// An exact match that starts a new countdown and opens the player menu unless auto fight
		// is on.
		if (s.equals("<r>fight"))
		{
			this.countdown = 25;
			if (!Game.autoFight)
			{
				this.cursor = 0;
				this.showBars = true;
			}
			return 1;
		}
		// Opens the player menu, or the pet menu below, and clears the command stack.
		if (s.startsWith("<r>fmenu"))
		{
			if (!Game.autoFight)
			{
				this.cursor = 0;
				this.showBars = true;
				this.petMenu = false;
			}
			Game.commandStack.removeAllElements();
			return 1;
		}
		if (s.startsWith("<r>petfmenu"))
		{
			if (!Game.autoFight)
			{
				this.cursor = 0;
				this.showBars = true;
				this.petMenu = true;
			}
			Game.commandStack.removeAllElements();
			return 1;
		}
		if (s.startsWith("<r>cnt"))
		{
			Game.inputLocked = false;
			Game.statusTimer = -1;
			Game.instance.overlay.dirty = false;
			return 1;
		}
		// The mode is the text between index 9 and the first comma, so a comma is expected.
		// Example: "<r>select2,skill 5" gives mode 2 and the prefix "skill 5" followed by a space.
		if (s.startsWith("<r>select"))
		{
			this.selectMode = Byte.parseByte(s.substring(9, s.indexOf(",")));
			// Mode 8 involves no choice: the command is sent at once against the first actor. The
			// prefix is read from index 11, which follows the comma only for a one-digit mode.
			if (this.selectMode == 8)
			{
				this.actionPrefix = new StringBuffer().append(s.substring(11)).append(" ").toString();
				this.showBars = true;
				this.targetIndex = 0;
				final ScriptRunner scriptRunner = (ScriptRunner)FightMenu.actors.elementAt(this.targetIndex);
				Game.enqueueCommand(new StringBuffer().append(this.actionPrefix).append(scriptRunner.npcId).toString());
				this.resetTurn();
				this.showBars = false;
				Game.commandStack.removeAllElements();
				this.resetMenuState();
			}
			else
			{
				int commaIndex;
				if ((commaIndex = s.indexOf(",")) == -1)
				{
					this.actionPrefix = new StringBuffer().append(s.substring(11)).append(" ").toString();
				}
				else
				{
					this.actionPrefix = new StringBuffer().append(s.substring(commaIndex + 1)).append(" ").toString();
				}
				this.showBars = true;
				this.targetIndex = 0;
				// If no actor matches, the menu returns to slot 0 and a notice message is queued.
				if (this.findTarget(this.selectMode, true) == null)
				{
					this.cursor = 0;
					this.actionPrefix = null;
					Game.messageQueue.addElement("<pmg>\u6ca1\u6709\u5408\u9002\u7684\u5bf9\u8c61");
				}
			}
			return 1;
		}
		if (s.startsWith("<r>step"))
		{
			ScriptRunner actor;
			// Steps the actor 16 px out of its home position: facing * 2 - 1 gives +1 for facing 1
			// and -1 for facing 0. Fallen actors stay put.
			if ((actor = findActor(Integer.parseInt(s.substring(8)))) != null && !actor.fallen)
			{
				actor.cellX = actor.cellXHalf + 16 * (actor.facing * 2 - 1);
			}
			return 1;
		}
		if (s.startsWith("<r>lm"))
		{
			// Fields: actor id, HP percent, MP percent.
			StringUtil.begin(s, 6, ",");
			ScriptRunner actor = null;
			if ((actor = findActor(Integer.parseInt(StringUtil.next()))) != null)
			{
				actor.hpPercent = Integer.parseInt(StringUtil.next());
				actor.mpPercent = Integer.parseInt(StringUtil.next());
			}
			return 1;
		}
		if (s.startsWith("<r>auto"))
		{
			// The flag follows the prefix and a separator; '1' also closes the menu and any target
			// selection.
			if (s.charAt(8) == '1')
			{
				Game.autoFight = true;
				Game.input.showDialog("<msg>\u5f00\u59cb\u81ea\u52a8\u6218\u6597");
				this.cursor = -1;
				this.selectMode = -1;
				this.resetTurn();
			}
			else
			{
				Game.autoFight = false;
				Game.input.showDialog("<msg>\u81ea\u52a8\u6218\u6597\u5df2\u7ecf\u5173\u95ed");
			}
			return 1;
		}
		// Leaving the battle: a new map screen replaces this one with a random transition hold of
		// 2 to 4, and -2 tells handleMessages to stop without removing the message.
		if (s.startsWith("<r>walk") || s.startsWith("<r>follow"))
		{
			Game.currentScreen = new TileGrid();
			TileGrid.hero = null;
			Game.instance.overlay.startTransitionHold(Math.abs(Game.random.nextInt() % 3) + 2, false);
			System.gc();
			return -2;
		}
		if (s.startsWith("<r>person"))
		{
			FightMenu.actors.addElement(parseActor(s));
			return 1;
		}
		if (s.startsWith("<r>skill"))
		{
			// The name follows the prefix and a separator, so anything shorter than 10 characters
			// carries no name; item works the same way with 9.
			if (s.length() < 10)
			{
				this.skillName = null;
			}
			else
			{
				this.skillName = s.substring(9);
			}
			return 1;
		}
		if (s.startsWith("<r>item"))
		{
			if (s.length() < 9)
			{
				this.itemName = null;
			}
			else
			{
				this.itemName = s.substring(8);
			}
			return 1;
		}
		if (s.startsWith("<r>ownpet"))
		{
			// A single digit right after the prefix.
			this.petCount = s.charAt(9) - 48;
			return 1;
		}
		if (s.startsWith("<r>user"))
		{
			// A '0' right after the prefix makes the turn user-controlled.
			this.userControlled = (s.charAt(7) == '0');
			return 1;
		}
		if (s.startsWith("<r>peti"))
		{
			if (s.length() >= 8)
			{
				s.substring(7);
			}
			return 1;
		}
		// The pet skill name starts directly after the prefix, with no separator.
		if (s.startsWith("<r>pets"))
		{
			if (s.length() < 8)
			{
				this.petSkillName = null;
			}
			else
			{
				this.petSkillName = s.substring(7);
			}
			return 1;
		}
		if (s.startsWith("<r>endfight"))
		{
			// Stops the round-end action from scheduling the menu to reopen.
			this.fightEnded = true;
			return 1;
		}
		if (s.startsWith("<r>quake"))
		{
			// Fields: shake delay, then shake frame count.
			StringUtil.begin(s, 9, ",");
			Game.shakeDelay = Integer.parseInt(StringUtil.next());
			Game.shakeFrames = Integer.parseInt(StringUtil.next());
			return 1;
		}
		if (s.startsWith("<r>dXYZ"))
		{
			// Moves an actor's home position to a point using the gridToScreen rules, so negative
			// columns are relative to another actor. If the fourth field does not parse as a
			// number, the rest frame defaults to 6 for side 0 and 4 otherwise. An unknown actor
			// still consumes the message.
			StringUtil.begin(s, 8, ",");
			ScriptRunner actor = null;
			actor = findActor(Integer.parseInt(StringUtil.next()));
			final int col = Integer.parseInt(StringUtil.next());
			final int row = Integer.parseInt(StringUtil.next());
			if (actor != null)
			{
				actor.cellXHalf = gridToScreen(col, row)[0];
				actor.cellYHalf = gridToScreen(col, row)[1];
			}
			else
			{
				return 1;
			}
			try
			{
				actor.restFrame = Integer.parseInt(StringUtil.next());
			}
			catch (NumberFormatException ex)
			{
				actor.restFrame = ((actor.side == 0) ? 6 : 4);
			}
			return 1;
		}
		if (s.startsWith("<r>emotion"))
		{
			// An unknown actor returns 0, so the message stays queued and is retried on a later
			// pass. Fields: id, bubble time in frames, bubble text, and an optional n. The n fixes
			// bubbleX and bubbleY at the actor's current spot, and render then uses them instead
			// of the live position.
			StringUtil.begin(s, 11, ",");
			ScriptRunner actor = null;
			if ((actor = findActor(Integer.parseInt(StringUtil.next()))) == null)
			{
				return 0;
			}
			actor.bubbleTimer = Integer.parseInt(StringUtil.next());
			actor.parseLayers(StringUtil.next());
			if ("n".equals(StringUtil.next()))
			{
				actor.bubbleX = actor.cellX - actor.layers[0].width / 2 + 8;
				actor.bubbleY = actor.cellY - 16;
			}
			return 1;
		}
		else if (s.startsWith("<r>effect"))
		{
			// Fields: actor id, then animType; animStep 2 starts the indicator that render draws
			// when no bubble is shown.
			StringUtil.begin(s, 10, ",");
			ScriptRunner actor = null;
			actor = findActor(Integer.parseInt(StringUtil.next()));
			if (actor == null)
			{
				return 0;
			}
			actor.animStep = 2;
			actor.animType = Integer.parseInt(StringUtil.next());
			return 1;
		}
		else
		{
			if (s.startsWith("<r>shut"))
			{
				// A 1 shuts the skill slot, which makes LEFT and RIGHT skip slot 1.
				if (s.substring(7).equals("1"))
				{
					this.skillsShut = true;
				}
				else
				{
					this.skillsShut = false;
				}
				return 1;
			}
			return 0;
		}
	}

	/**
	 * Chooses the menu after an action is sent. User-controlled turns go to the pet menu, and a
	 * finished pet choice only clears petMenu. A player choice opens the pet menu when a pet
	 * exists; otherwise the menu closes until the next round.
	 */
	private void resetMenuState()
	{
		if (this.userControlled)
		{
			this.actionPrefix = null;
			this.cursor = 0;
			this.petMenu = true;
			return;
		}
		if (this.petMenu)
		{
			this.petMenu = false;
			return;
		}
		if (this.petCount > 0)
		{
			this.actionPrefix = null;
			this.cursor = 0;
			this.petMenu = true;
			return;
		}
		if (this.petCount <= 0)
		{
			this.cursor = -1;
			this.petMenu = false;
		}
	}

	/**
	 * Builds an actor from a person message. The character at index 10 picks the side, the
	 * character at index 12 the facing, and the comma fields start at index 15.
	 */
	private static ScriptRunner parseActor(final String s)
	{
		final ScriptRunner scriptRunner = new ScriptRunner();
		scriptRunner.loaded = true;
		// after the prefix: header, part count, part ids, npc id, hp and mp percent, fallen flag, x, y
		final String[] fields = StringUtil.split(s.substring(15), ",");
		final String header = fields[0];
		final int partCount = Integer.parseInt(fields[1]);
		// Guarantees that the eight fixed fields plus partCount ids exist. For example, partCount
		// 2 needs at least 10 fields, with the npc id at index 4 and y at index 9.
		if (partCount < 0 || partCount > fields.length - 8)
		{
			throw new IllegalArgumentException(s);
		}
		scriptRunner.partIds = new int[partCount];
		for (int n = 0; n < partCount; ++n)
		{
			// Empty id fields leave that part as 0.
			if (fields[n + 2] != null && fields[n + 2].length() > 0)
			{
				scriptRunner.partIds[n] = Integer.parseInt(fields[n + 2]);
			}
		}

		final int firstPart = scriptRunner.partIds[0];
		// The first id is always kept as the sprite id, but the part list is dropped when that id
		// is above 38 or within 13 to 20, so those sprites draw without parts.
		if (firstPart > 28 && firstPart < 29 || firstPart > 38)
		{
			scriptRunner.partIds = null;
		}
		else if (firstPart < 21 && firstPart > 12)
		{
			scriptRunner.partIds = null;
		}

		scriptRunner.spriteId = (short)firstPart;
		if (ScriptRunner.loadAvatar(scriptRunner.spriteId) != null)
		{
			scriptRunner.spriteHeight = ScriptRunner.loadAvatar(scriptRunner.spriteId).height;
		}
		scriptRunner.spriteWidth = 32;
		scriptRunner.npcId = (short)Integer.parseInt(fields[2 + partCount]);
		scriptRunner.hpPercent = Integer.parseInt(fields[3 + partCount]);
		scriptRunner.mpPercent = Integer.parseInt(fields[4 + partCount]);
		scriptRunner.fallen = "1".equals(fields[5 + partCount]);
		boolean placed = false;
		final String xField = fields[6 + partCount];
		final String yField = fields[7 + partCount];
		// An empty or 0 coordinate leaves the field unset; only a usable y marks the actor as
		// placed.
		if (xField != null && !"".equals(xField) && !"0".equals(xField))
		{
			scriptRunner.cellXHalf = Integer.parseInt(xField);
		}
		if (yField != null && !"".equals(yField) && !"0".equals(yField))
		{
			scriptRunner.cellYHalf = Integer.parseInt(yField);
			placed = true;
		}
		scriptRunner.parseHeader(header);
		if (scriptRunner.title.startsWith(":"))
		{
			scriptRunner.title = scriptRunner.title.substring(1);
		}
		scriptRunner.facing = (byte)(s.charAt(12) - '0');
		// Side and the standing frame are set only for placed actors. The grid point is converted
		// to pixels and stored back in cellXHalf and cellYHalf, which from then on hold the home
		// position in pixels. Example with the default grid: x 5 and y 10 give the point (65,
		// 130); cellX = 65 + 16 - 8 = 73, and for a 40 px sprite cellY = 130 + 20 = 150.
		if (placed)
		{
			if (s.charAt(10) == '0')
			{
				scriptRunner.side = 0;
			}
			else
			{
				scriptRunner.side = 1;
			}
			if (scriptRunner.facing == 0)
			{
				scriptRunner.animFrame = 1;
			}
			else
			{
				scriptRunner.animFrame = 3;
			}
			scriptRunner.restFrame = scriptRunner.animFrame;
			Avatar avatar;
			if ((avatar = ScriptRunner.loadAvatar(scriptRunner.spriteId)) != null)
			{
				scriptRunner.spriteHeight = avatar.height;
			}
			else
			{
				scriptRunner.spriteHeight = 40;
			}
			scriptRunner.cellX = gridToScreen(scriptRunner.cellXHalf, scriptRunner.cellYHalf)[0] + scriptRunner.spriteWidth / 2 - 8;
			scriptRunner.cellY = gridToScreen(scriptRunner.cellXHalf, scriptRunner.cellYHalf)[1] + (scriptRunner.spriteHeight + 1) / 2;
			scriptRunner.cellXHalf = scriptRunner.cellX;
			scriptRunner.cellYHalf = scriptRunner.cellY;
		}
		return scriptRunner;
	}

	/**
	 * Draws each actor marked loaded: the name with a one-pixel shadow unless names are hidden,
	 * then the avatar. Actors without a loadable avatar show only the name.
	 */
	private static void drawActors(final Graphics graphics, final Vector list)
	{
		for (int i = 0; i < list.size(); ++i)
		{
			final ScriptRunner scriptRunner = (ScriptRunner)list.elementAt(i);
			int cellX = scriptRunner.cellX;
			final int cellY = scriptRunner.cellY;
			if (scriptRunner.loaded)
			{
				if (!Game.hideNames)
				{
					graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
					graphics.setColor(0);
					graphics.drawString(scriptRunner.title, cellX + 1, scriptRunner.cellY - scriptRunner.spriteHeight - Game.fontHeight, 17);
					graphics.setColor(16777215);
					graphics.drawString(scriptRunner.title, cellX, scriptRunner.cellY - scriptRunner.spriteHeight - Game.fontHeight - 1, 17);
				}
				Avatar avatar = null;
				avatar = ((scriptRunner.spriteId == -1) ? null : ScriptRunner.loadAvatar(scriptRunner.spriteId));
				if (avatar == null)
				{
					continue;
				}
				// Fallen actors use frame 14 when their npc id is below 20 and frame 13 otherwise.
				if (scriptRunner.fallen)
				{
					if (scriptRunner.npcId < 20)
					{
						scriptRunner.animFrame = 14;
					}
					else
					{
						scriptRunner.animFrame = 13;
					}
				}

				// Refreshed every frame; bars, bubbles and popups position themselves from this
				// height.
				scriptRunner.spriteHeight = avatar.height;

				avatar.draw(graphics, scriptRunner.partIds, cellX, cellY, scriptRunner.animFrame, Game.frameCounter);
				// The highlight marker sits 20 px beside the actor, on the side set by its facing.
				if (scriptRunner.facing == 1)
				{
					cellX += 20;
				}
				else
				{
					cellX -= 20;
				}
				int markerY = cellY - scriptRunner.spriteHeight / 2;
				// On side 0, icon 40 is used when facing 1 and 41 otherwise, drawn 10 px further
				// right; other sides invert that pairing.
				if (scriptRunner.highlighted)
				{
					markerY = markerY - 2;
					if (scriptRunner.side == 0)
					{
						if (scriptRunner.facing == 1)
						{
							Game.instance.drawIcon(graphics, cellX + 10, markerY, 40);
						}
						else
						{
							Game.instance.drawIcon(graphics, cellX + 10, markerY, 41);
						}
					}
					else if (scriptRunner.facing == 0)
					{
						Game.instance.drawIcon(graphics, cellX, markerY, 41);
					}
					else
					{
						Game.instance.drawIcon(graphics, cellX, markerY, 40);
					}
				}
				// The highlighted name is redrawn over the plain one at the same spot, in
				// titleColor with its own shadow: nameY + 9 equals the plain name's y.
				if (scriptRunner.highlighted)
				{
					final int nameX = scriptRunner.cellX;
					final int nameY = scriptRunner.cellY - scriptRunner.spriteHeight - Game.fontHeight - 10;
					Game.drawTextLine(graphics, nameX + 1, nameY + 10, scriptRunner.title, 0, 17);
					Game.drawTextLine(graphics, nameX, nameY + 9, scriptRunner.title, scriptRunner.titleColor, 17);
				}
			}
		}
	}

	/**
	 * Plays one frame of a queued action. Returns 0 while the action runs or has not started, 1
	 * when it is done and 2 for the round end; render removes any nonzero result. Because this
	 * runs every frame, the text helpers null out the command's label, mark or text so each popup
	 * is spawned only once.
	 */
	private byte playAction(final Graphics graphics, final ScriptCommand scriptCommand)
	{
		if (Game.frameCounter >= scriptCommand.startTick)
		{
			int tick = Game.frameCounter - scriptCommand.startTick;
			// An action that names an actor who is not in the battle is dropped.
			if ("012345xy".indexOf(scriptCommand.type) >= 0 && findActor(scriptCommand.actorId) == null
					|| scriptCommand.type == 'r' && scriptCommand.actorId > -1 && findActor(scriptCommand.actorId) == null
					|| "bsx".indexOf(scriptCommand.type) >= 0 && scriptCommand.alignH < 0 && findActor(scriptCommand.alignV) == null
					|| (scriptCommand.type == '1' || scriptCommand.type == '3' && scriptCommand.targetId > 0) && findActor(scriptCommand.targetId) == null)
			{
				return 1;
			}
			// Hit reaction: during the first two ticks the actor moves 8 px left when facing 1 and
			// right otherwise, and from tick 4 it returns to its stepped-out spot. Without an
			// actor animation it finishes at tick 2; otherwise it finishes when animateFrame
			// reports the animation over.
			if (scriptCommand.type == '0')
			{
				final ScriptRunner actor = this.findActor(scriptCommand.actorId);
				if (tick < 2)
				{
					if (actor.facing == 1)
					{
						actor.cellX -= 8;
					}
					else
					{
						actor.cellX += 8;
					}
				}
				if (scriptCommand.label != null)
				{
					this.addDamageText(actor, scriptCommand);
				}
				if (scriptCommand.mark != null)
				{
					this.addStatusText(actor, scriptCommand);
				}
				if (scriptCommand.text != null)
				{
					this.addBubble(actor, scriptCommand);
				}
				if (tick >= 4)
				{
					actor.cellX = actor.cellXHalf + (actor.facing * 2 - 1) * 16;
					actor.cellY = actor.cellYHalf;
				}
				if (scriptCommand.actorAnim != -1)
				{
					if (animateFrame(graphics, scriptCommand, actor.cellX, actor.cellY, actor.cellX, actor.cellY, scriptCommand.startTick, Game.frameCounter) > 0)
					{
						return 1;
					}
				}
				else if (tick >= 2)
				{
					return 1;
				}
			}
			else if (scriptCommand.type == '1')
			{
				final ScriptRunner actor = this.findActor(scriptCommand.actorId);
				final ScriptRunner target = this.findActor(scriptCommand.targetId);
				// Melee approach: for ticks 0 to 3 the actor closes a quarter of the remaining gap
				// each frame, so a 100 px gap shrinks to 75, 57, 43 and 33. It then stands 4 px
				// from the target, and after tick 4 it returns 16 px out from home and finishes.
				if (tick < 4)
				{
					actor.cellX += (target.cellX - actor.cellX) / 4;
					actor.cellY += (target.cellY - actor.cellY) / 4;
				}
				else
				{
					if (actor.side == 0)
					{
						actor.cellX = target.cellX - 4;
					}
					else
					{
						actor.cellX = target.cellX + 4;
					}
					actor.cellY = target.cellY;
				}
				if (scriptCommand.text != null)
				{
					this.addSideBubble(actor, scriptCommand);
				}
				if (tick > 4)
				{
					actor.cellX = actor.cellXHalf + (actor.side * -2 + 1) * 16;
					actor.cellY = actor.cellYHalf;
					return 1;
				}
			}
			else if (scriptCommand.type == '2')
			{
				final ScriptRunner actor = this.findActor(scriptCommand.actorId);
				if (scriptCommand.text != null)
				{
					this.addBubble(actor, scriptCommand);
				}
				// Damage text waits until tick 3, while status and bubble text appear at once.
				if (tick > 2 && scriptCommand.label != null)
				{
					this.addDamageText(actor, scriptCommand);
				}
				if (scriptCommand.mark != null)
				{
					this.addStatusText(actor, scriptCommand);
				}
				if (animateFrame(graphics, scriptCommand, actor.cellX, actor.cellY, actor.cellX, actor.cellY, scriptCommand.startTick, Game.frameCounter) > 0)
				{
					return 1;
				}
			}
			else if (scriptCommand.type == '3')
			{
				final ScriptRunner actor = this.findActor(scriptCommand.actorId);
				int fromX = actor.cellX;
				int fromY = actor.cellY;
				int toX;
				int toY;
				// Projectile: a targetId of -1 flies toward the actor's own screen edge, and 0
				// toward the opposite edge, both along the vertical centre; any other id flies to
				// that actor.
				if (scriptCommand.targetId == -1)
				{
					if (actor.side == 0)
					{
						toX = 32;
					}
					else
					{
						toX = this.screenWidth - 32;
					}
					toY = fromY = this.screenHeight / 2;
				}
				else if (scriptCommand.targetId == 0)
				{
					if (actor.side == 0)
					{
						toX = this.screenWidth - 32;
					}
					else
					{
						toX = 32;
					}
					toY = fromY = this.screenHeight / 2;
				}
				else
				{
					final ScriptRunner target = this.findActor(scriptCommand.targetId);
					toX = target.cellX;
					toY = target.cellY;
				}
				if (scriptCommand.text != null)
				{
					this.addSideBubble(actor, scriptCommand);
				}
				if (animateFrame(graphics, scriptCommand, fromX, fromY, toX, toY, scriptCommand.startTick, Game.frameCounter) > 0)
				{
					return 1;
				}
			}
			else
			{
				if (scriptCommand.type == '4')
				{
					// Types 4 and 5 knock an actor down and revive it, restoring the standing
					// frame by facing.
					this.findActor(scriptCommand.actorId).fallen = true;
					return 1;
				}
				if (scriptCommand.type == '5')
				{
					final ScriptRunner actor = this.findActor(scriptCommand.actorId);
					actor.fallen = false;
					if (actor.facing == 0)
					{
						actor.animFrame = 1;
					}
					else
					{
						actor.animFrame = 3;
					}
					return 1;
				}
				if (scriptCommand.type == '6')
				{
					final ScriptRunner actor = this.findActor(scriptCommand.actorId);
					if (actor != null)
					{
						actor.cellX = actor.cellXHalf + 16 * (actor.side * 2 - 1);
					}
					return 1;
				}
				if (scriptCommand.type == '7')
				{
					this.addCenterText(scriptCommand);
					scriptCommand.text = null;
					return 1;
				}
				if (scriptCommand.type == '8')
				{
					// Forwards the text as a new incoming message for handleMessages.
					Game.messageQueue.addElement(scriptCommand.text);
					scriptCommand.text = null;
					return 1;
				}
				if (scriptCommand.type == '9')
				{
					// Round end: bumps the round, snaps every actor home, schedules the menu to
					// reopen after 6 frames unless the fight has ended, and reports back with eft.
					++this.roundNumber;
					final int size = FightMenu.actors.size();
					for (int k = 0; k < size; ++k)
					{
						final ScriptRunner actor = (ScriptRunner)FightMenu.actors.elementAt(k);
						actor.cellX = actor.cellXHalf;
						actor.cellY = actor.cellYHalf;
					}
					if (!this.fightEnded)
					{
						this.delayTimer = 6;
						this.showBars = true;
					}
					Game.enqueueCommand("eft ");
					return 2;
				}
				if (scriptCommand.type == 'a')
				{
					// Full-screen effect tiled over the screen. With cellSize 48 on 240 by 320
					// there are 5 columns and 6 rows, left 0 and top 16; each copy is anchored at
					// its tile's left edge and bottom.
					final int columns = Game.screenWidth / scriptCommand.cellSize;
					final int rows = Game.screenHeight / scriptCommand.cellSize;
					final int left = Game.screenWidth - columns * scriptCommand.cellSize >> 1;
					final int top = Game.screenHeight - rows * scriptCommand.cellSize >> 1;
					int status = 0;
					for (int i = 0; i < columns; ++i)
					{
						for (int j = 0; j < rows; ++j)
						{
							status |= animateFrame(graphics, scriptCommand, left + i * scriptCommand.cellSize, top + j * scriptCommand.cellSize + scriptCommand.cellSize, left + i * scriptCommand.cellSize, top + j * scriptCommand.cellSize + scriptCommand.cellSize, scriptCommand.startTick, Game.frameCounter);
						}
					}
					if (status > 0)
					{
						return 1;
					}
				}
				else if (scriptCommand.type == 'b')
				{
					// Grid coordinates are converted to pixels only on the start frame and stored
					// back, so later frames reuse the pixels.
					if (Game.frameCounter == scriptCommand.startTick)
					{
						final int[] point = gridToScreen(scriptCommand.alignH, scriptCommand.alignV);
						scriptCommand.alignH = point[0];
						scriptCommand.alignV = point[1];
					}
					if (animateFrame(graphics, scriptCommand, scriptCommand.alignH, scriptCommand.alignV, scriptCommand.alignH, scriptCommand.alignV, scriptCommand.startTick, Game.frameCounter) > 0)
					{
						return 1;
					}
				}
				else
				{
					if (scriptCommand.type == 'c')
					{
						return 1;
					}
					if (scriptCommand.type == 's')
					{
						final int[] point = gridToScreen(scriptCommand.alignH, scriptCommand.alignV);
						// Spawns a text centred on a grid point and finishes at once.
						this.addFloatingText(scriptCommand, point[0], point[1]);
						return 1;
					}
					if (scriptCommand.type == 'z')
					{
						this.findActor(scriptCommand.actorId);
						final int index = scriptCommand.text.indexOf("\u001e");
						if (index > 0)
						{
							scriptCommand.text.substring(0, index);
							Integer.parseInt(scriptCommand.text.substring(index + 1), 16);
						}
						return 1;
					}
					if (scriptCommand.type == 'x')
					{
						// Walks an actor to a grid point over extra frames. The per-frame step is
						// fixed on the start frame, e.g. 50 px over extra 5 gives 10 px per frame;
						// any remainder from integer division is absorbed by the final snap to
						// dest.
						final ScriptRunner actor = this.findActor(scriptCommand.actorId);
						final int[] dest = gridToScreen(scriptCommand.alignH, scriptCommand.alignV);
						Avatar avatar;
						if ((avatar = ScriptRunner.loadAvatar(actor.spriteId)) != null)
						{
							actor.spriteHeight = avatar.height;
						}
						else
						{
							actor.spriteHeight = (actor.spriteWidth = 0);
						}
						dest[0] = dest[0] + actor.spriteWidth / 2 - 8;
						dest[1] += (actor.spriteHeight + 1) / 2;
						if (scriptCommand.startTick == Game.frameCounter)
						{
							actor.tileX = (dest[0] - actor.cellX) / scriptCommand.extra;
							actor.tileY = (dest[1] - actor.cellY) / scriptCommand.extra;
						}
						// A letter tag picks the walking frame (2 for l, 4 for r, d and u); any
						// other tag is parsed as a frame number.
						if (scriptCommand.tag.charAt(0) >= 'a' && scriptCommand.tag.charAt(0) <= 'z')
						{
							if (avatar != null)
							{
								switch (scriptCommand.tag.charAt(0))
								{
									case 'r':
									{
										actor.animFrame = 4;
										break;
									}
									case 'd':
									{
										actor.animFrame = 4;
										break;
									}
									case 'u':
									{
										actor.animFrame = 4;
										break;
									}
									case 'l':
									{
										actor.animFrame = 2;
										break;
									}
								}
							}
						}
						else
						{
							actor.animFrame = (byte)Integer.parseInt(scriptCommand.tag);
						}
						// At the end the actor snaps to dest and steps back to a rest frame: 6
						// becomes 1, 5 becomes 3, and anything else drops by one.
						if (Game.frameCounter >= scriptCommand.startTick + scriptCommand.extra)
						{
							actor.cellX = dest[0];
							actor.cellY = dest[1];
							if (actor.animFrame == 6)
							{
								actor.animFrame = 1;
							}
							else if (actor.animFrame == 5)
							{
								actor.animFrame = 3;
							}
							else
							{
								--actor.animFrame;
							}
							return 1;
						}
						// Fallen actors stay in place until the final snap.
						if (!actor.fallen)
						{
							actor.cellX += actor.tileX;
							actor.cellY += actor.tileY;
						}
					}
					else if (scriptCommand.type == 'r')
					{
						Vector<ScriptRunner> movers = new Vector<>();
						movers.removeAllElements();
						// Returns one actor, or every actor when actorId is not above -1, to its
						// home position over extra frames, then restores each actor's restFrame.
						if (scriptCommand.actorId > -1)
						{
							movers.addElement(this.findActor(scriptCommand.actorId));
						}
						else
						{
							movers = FightMenu.actors;
						}
						for (int i = 0; i < movers.size(); ++i)
						{
							final ScriptRunner actor = movers.elementAt(i);
							if (scriptCommand.startTick == Game.frameCounter)
							{
								actor.tileX = (actor.cellXHalf - actor.cellX) / scriptCommand.extra;
								actor.tileY = (actor.cellYHalf - actor.cellY) / scriptCommand.extra;
								if (ScriptRunner.loadAvatar(actor.spriteId) != null)
								{
									if (actor.side == 0)
									{
										actor.animFrame = 1;
									}
									else
									{
										actor.animFrame = 3;
									}
								}
							}
							if (Game.frameCounter >= scriptCommand.startTick + scriptCommand.extra)
							{
								actor.cellX = actor.cellXHalf;
								actor.cellY = actor.cellYHalf;
								actor.animFrame = (byte)actor.restFrame;
								continue;
							}
							actor.cellX += actor.tileX;
							actor.cellY += actor.tileY;
						}
						if (Game.frameCounter >= scriptCommand.startTick + scriptCommand.extra)
						{
							return 1;
						}
					}
					else if (scriptCommand.type == 'y')
					{
						final ScriptRunner actor = this.findActor(scriptCommand.actorId);
						if (scriptCommand.label != null)
						{
							this.addDamageText(actor, scriptCommand);
						}
						if (scriptCommand.mark != null)
						{
							this.addStatusText(actor, scriptCommand);
						}
					}
					else
					{
						if (scriptCommand.type == 'q')
						{
							// Starts a screen shake immediately, lasting alignH frames.
							Game.shakeDelay = 0;
							Game.shakeFrames = scriptCommand.alignH;
							return 1;
						}
						if (scriptCommand.type == 'e')
						{
							// Types e and h are re-emitted as emotion and effect messages, so
							// handleCommand applies them, including its retry when the actor is
							// unknown.
							Game.messageQueue.addElement(new StringBuffer().append("<r>emotion ").append(scriptCommand.text).toString());
							return 1;
						}
						if (scriptCommand.type == 'h')
						{
							Game.messageQueue.addElement(new StringBuffer().append("<r>effect ").append(scriptCommand.text).toString());
							return 1;
						}
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Draws one frame of an action's actor animation and effect between two points. Returns -1
	 * before the start, 1 once elapsed exceeds the duration and 0 otherwise. The duration is 4
	 * unless the actor animation has frames, in which case it is the larger of the two frame
	 * counts.
	 */
	private static byte animateFrame(final Graphics graphics, final ScriptCommand scriptCommand, final int fromX, final int fromY, final int toX, final int toY, final int startTick, final int now)
	{
		final int elapsed;
		if ((elapsed = now - startTick) < 0)
		{
			return -1;
		}
		int duration = 4;
		int effectFrames = 0;
		int actorFrames = 0;
		ScriptRunner actor = null;
		Avatar actorAvatar = null;
		Avatar effectAvatar = null;
		if (scriptCommand.actorAnim != -1)
		{
			if ((actorAvatar = ScriptRunner.loadAvatar((actor = findActor(scriptCommand.actorId)).spriteId)) != null)
			{
				actorFrames = actorAvatar.frames[scriptCommand.actorAnim].length;
			}
		}
		if (scriptCommand.effectSpriteId != -1)
		{
			if ((effectAvatar = ScriptRunner.loadAvatar(scriptCommand.effectSpriteId)) != null)
			{
				effectFrames = effectAvatar.frames[scriptCommand.effectAnim].length;
			}
		}
		if (actorFrames > 0)
		{
			duration = ((actorFrames > effectFrames) ? actorFrames : effectFrames);
		}
		if (elapsed > duration)
		{
			return 1;
		}
		int x = 0;
		int y = 0;
		// Each frame places the sprite a fraction of the whole path from the start point, not from
		// the last position. From 0 to 100 over duration 4, elapsed 0 to 4 gives 25, 33, 50, 100
		// and 100.
		if (elapsed != duration)
		{
			x = (toX - fromX) / (duration - elapsed) + fromX;
			y = (toY - fromY) / (duration - elapsed) + fromY;
		}
		else
		{
			x = toX;
			y = toY;
		}
		// Clearing loaded hides the actor's standing sprite for this frame only, since render sets
		// it again before the next frame's actions.
		if (actorAvatar != null && actorFrames > elapsed)
		{
			actorAvatar.draw(graphics, actor.partIds, x, y, scriptCommand.actorAnim, elapsed);
			actor.loaded = false;
		}
		if (effectAvatar != null && effectFrames > elapsed)
		{
			effectAvatar.draw(graphics, null, x, y, scriptCommand.effectAnim, elapsed);
		}
		return 0;
	}

	/**
	 * The label is text, optionally followed by | and a variant number; without it the variant is
	 * picked at random. After an optional leading + the text must be an integer, because it is
	 * added to damageSum, which render clears 15 frames later via fadeLevel.
	 */
	private void addDamageText(final ScriptRunner scriptRunner, final ScriptCommand scriptCommand)
	{
		final TextEffect textEffect = new TextEffect();
		textEffect.kind = 2;
		int index;
		if ((index = scriptCommand.label.indexOf('|')) == -1)
		{
			textEffect.text = scriptCommand.label;
			textEffect.variant = (byte)(Math.abs(Game.random.nextInt()) % 3);
		}
		else
		{
			textEffect.text = scriptCommand.label.substring(0, index);
			textEffect.variant = Byte.parseByte(scriptCommand.label.substring(index + 1, scriptCommand.label.length()));
		}
		textEffect.mode = 0;
		textEffect.leftSide = (scriptRunner.side == 0);
		// Starts 8 px left of the actor and 8 px above its head, and drifts 4 px up.
		textEffect.x = scriptRunner.cellX - 8;
		textEffect.y = scriptRunner.cellY - scriptRunner.spriteHeight - 8;
		textEffect.targetY = textEffect.y - 4;
		textEffect.targetX = textEffect.x;
		textEffect.phase = 2;
		this.floatingTexts.addElement(textEffect);
		scriptCommand.label = null;
		scriptRunner.fadeLevel = 15;
		if (textEffect.text.charAt(0) == '+')
		{
			textEffect.text = textEffect.text.substring(1);
		}
		scriptRunner.damageSum += Integer.parseInt(textEffect.text);
	}

	/**
	 * Same placement and label format as the damage text, but kind 1 and no damage total.
	 */
	private void addStatusText(final ScriptRunner scriptRunner, final ScriptCommand scriptCommand)
	{
		final TextEffect textEffect = new TextEffect();
		textEffect.kind = 1;
		int index;
		if ((index = scriptCommand.mark.indexOf('|')) == -1)
		{
			textEffect.text = scriptCommand.mark;
			textEffect.variant = (byte)(Math.abs(Game.random.nextInt()) % 3);
		}
		else
		{
			textEffect.text = scriptCommand.mark.substring(0, index);
			textEffect.variant = Byte.parseByte(scriptCommand.mark.substring(index + 1, scriptCommand.mark.length()));
		}
		textEffect.mode = 0;
		textEffect.leftSide = (scriptRunner.side == 0);
		textEffect.x = scriptRunner.cellX - 8;
		textEffect.y = scriptRunner.cellY - scriptRunner.spriteHeight - 8;
		textEffect.targetY = textEffect.y - 4;
		textEffect.targetX = textEffect.x;
		textEffect.phase = 2;
		this.floatingTexts.addElement(textEffect);
		scriptCommand.mark = null;
	}

	/**
	 * A bubble laid out in a wide area. Side 0 places it at the left edge; other sides right-align
	 * it with a 10 px margin, at head height.
	 */
	private void addBubble(final ScriptRunner scriptRunner, final ScriptCommand scriptCommand)
	{
		final TextEffect textEffect = new TextEffect();
		textEffect.wrapper = new MenuItem();
		textEffect.wrapper.layout(scriptCommand.text, 0, 1000, '9', '9');
		textEffect.measure();
		if (scriptRunner.side == 0)
		{
			textEffect.x = 0;
		}
		else
		{
			textEffect.x = Game.screenWidth - textEffect.width - 10;
		}
		textEffect.y = scriptRunner.cellY - scriptRunner.spriteHeight;
		textEffect.mode = 4;
		this.floatingTexts.addElement(textEffect);
		scriptCommand.text = null;
	}

	/**
	 * Slides across the middle third: on a 240 px screen from x 80 to 160 for side 0, and from 160
	 * to 80 for other sides.
	 */
	private void addSideBubble(final ScriptRunner scriptRunner, final ScriptCommand scriptCommand)
	{
		final TextEffect textEffect = new TextEffect();
		textEffect.wrapper = new MenuItem();
		textEffect.wrapper.layout(scriptCommand.text, 0, 1000, '9', '9');
		textEffect.measure();
		if (scriptRunner.side == 0)
		{
			textEffect.x = this.screenWidth / 3;
			textEffect.targetX = this.screenWidth / 3 * 2;
		}
		else
		{
			textEffect.x = this.screenWidth / 3 * 2;
			textEffect.targetX = this.screenWidth / 3;
		}
		textEffect.phase = 3;
		textEffect.mode = 4;
		this.floatingTexts.addElement(textEffect);
		scriptCommand.text = null;
	}

	/**
	 * Centred horizontally at a quarter of the screen height; its mode comes from the command's
	 * extra value.
	 */
	private void addCenterText(final ScriptCommand scriptCommand)
	{
		final TextEffect textEffect = new TextEffect();
		textEffect.wrapper = new MenuItem();
		textEffect.wrapper.layout(scriptCommand.text, 0, 1000, '9', '9');
		textEffect.measure();
		textEffect.x = this.screenWidth / 2 - textEffect.width / 2;
		textEffect.targetX = textEffect.x;
		textEffect.y = this.screenHeight / 4;
		textEffect.targetY = textEffect.y;
		textEffect.phase = 0;
		textEffect.mode = scriptCommand.extra;
		this.floatingTexts.addElement(textEffect);
		scriptCommand.text = null;
	}

	/**
	 * Centred on the given point both ways.
	 */
	private void addFloatingText(final ScriptCommand scriptCommand, final int x, final int y)
	{
		final TextEffect textEffect = new TextEffect();
		textEffect.wrapper = new MenuItem();
		textEffect.wrapper.layout(scriptCommand.text, 0, 1000, '9', '9');
		textEffect.measure();
		textEffect.x = x - (textEffect.width >> 1);
		textEffect.y = y - (Game.fontHeight >> 1);
		textEffect.targetX = textEffect.x;
		textEffect.targetY = textEffect.y;
		textEffect.phase = 0;
		textEffect.mode = 4;
		this.floatingTexts.addElement(textEffect);
		scriptCommand.text = null;
	}

	/**
	 * Maps a col/row pair to pixels in three ranges. A negative col makes row an actor id: -1
	 * gives the sprite's middle, -2 its feet, and any other negative value half a sprite below the
	 * feet. Cols 0 to 21 give a cell centre, e.g. (5, 10) gives (65, 130) with the default grid.
	 * Cols 22 to 43 give the top-left corner of cell col - 22 in row - 26, e.g. (27, 36) gives
	 * (60, 124). Cols from 44 up return (0, 0).
	 */
	private static int[] gridToScreen(int col, final int row)
	{
		final int[] point = new int[2];
		if(col<0){
			final ScriptRunner actor = findActor(row);
			point[0] = actor.cellX;
			if(col==-1){
				point[1] = actor.cellY - actor.spriteHeight/2;
			}else if (col==-2){
				point[1] = actor.cellY;
			}else{
				point[1] = actor.cellY+ actor.spriteHeight/2;
			}
		}
		else if(col < 22)
		{
			point[0] = FightMenu.gridX + FightMenu.cellWidth * col + (FightMenu.cellWidth >> 1);
			point[1] = FightMenu.gridY + FightMenu.cellHeight * row + (FightMenu.cellHeight >> 1);
		}
		else if (col < 44)
		{
			col -= 22;
			point[0] = FightMenu.gridX + FightMenu.cellWidth * col;
			point[1] = FightMenu.gridY + FightMenu.cellHeight * (row - 26);
		}
		return point;
	}

	/**
	 * Returns the first actor whose npcId equals id, or null.
	 */
	private static ScriptRunner findActor(final int id)
	{
		int i = 0;
		ScriptRunner scriptRunner = null;
		final int size = FightMenu.actors.size();
		while (i < size)
		{
			scriptRunner = (ScriptRunner)FightMenu.actors.elementAt(i);
			if (id == scriptRunner.npcId)
			{
				return scriptRunner;
			}
			++i;
		}
		return null;
	}

	/**
	 * Ends target selection and clears every highlight; the menu cursor is left unchanged.
	 */
	private void resetTurn()
	{
		this.selectMode = -1;
		ScriptRunner scriptRunner = null;
		for (int size = FightMenu.actors.size(), i = 0; i < size; ++i)
		{
			scriptRunner = (ScriptRunner)FightMenu.actors.elementAt(i);
			scriptRunner.highlighted = false;
		}
	}

	/**
	 * Moves the highlight to the next actor that passes matchesFilter. It searches from just after
	 * targetIndex to the end, then wraps from 0 back to targetIndex itself, mirrored when going
	 * backward. With four actors and targetIndex 0, forward tries 1, 2, 3 and then 0. When nothing
	 * matches it returns null with all highlights cleared and targetIndex unchanged; mode 8
	 * returns null at once without clearing anything.
	 */
	private ScriptRunner findTarget(final int mode, final boolean forward)
	{
		int i = 0;
		ScriptRunner scriptRunner = null;
		if (mode == 8)
		{
			return null;
		}
		final int size = FightMenu.actors.size();
		for (; i < size; ++i)
		{
			scriptRunner = (ScriptRunner)FightMenu.actors.elementAt(i);
			scriptRunner.highlighted = false;
		}
		if (forward)
		{
			int j = this.targetIndex + 1;
			while (j < size)
			{
				scriptRunner = (ScriptRunner)FightMenu.actors.elementAt(j);
				if (this.matchesFilter(mode, scriptRunner))
				{
					this.targetIndex = (byte)j;
					scriptRunner.highlighted = true;
					return scriptRunner;
				}
				++j;
			}
			int k = 0;
			while (k <= this.targetIndex)
			{
				scriptRunner = (ScriptRunner)FightMenu.actors.elementAt(k);
				if (this.matchesFilter(mode, scriptRunner))
				{
					this.targetIndex = (byte)k;
					scriptRunner.highlighted = true;
					return scriptRunner;
				}
				++k;
			}
		}
		else
		{
			int j = this.targetIndex - 1;
			while (j >= 0)
			{
				scriptRunner = (ScriptRunner)FightMenu.actors.elementAt(j);
				if (this.matchesFilter(mode, scriptRunner))
				{
					this.targetIndex = (byte)j;
					scriptRunner.highlighted = true;
					return scriptRunner;
				}
				--j;
			}
			int k = size - 1;
			while (k >= this.targetIndex)
			{
				scriptRunner = (ScriptRunner)FightMenu.actors.elementAt(k);
				if (this.matchesFilter(mode, scriptRunner))
				{
					this.targetIndex = (byte)k;
					scriptRunner.highlighted = true;
					return scriptRunner;
				}
				--k;
			}
		}
		return null;
	}

	/**
	 * Target filters by mode: 0 matches the actor whose id is playerId + 3, 1 and 3 living side 0,
	 * 2 and 4 living side 1, and 5 anyone standing. 6 matches the player, 7 fallen side 0, 9
	 * fallen side 1, 10 all of side 0, 11 all of side 1 and 12 everyone. Mode 8 and unknown modes
	 * match nothing.
	 */
	private boolean matchesFilter(final int mode, final ScriptRunner scriptRunner)
	{
		boolean matches = false;
		switch (mode)
		{
		case 0:
			if (scriptRunner.npcId == this.playerId + 3)
			{
				matches = true;
			}
			break;
		case 1:
			if (scriptRunner.side == 0 && !scriptRunner.fallen)
			{
				matches = true;
			}
			break;
		case 2:
			if (scriptRunner.side == 1 && !scriptRunner.fallen)
			{
				matches = true;
			}
			break;
		case 3:
			if (scriptRunner.side == 0 && !scriptRunner.fallen)
			{
				matches = true;
			}
			break;
		case 4:
			if (scriptRunner.side == 1 && !scriptRunner.fallen)
			{
				matches = true;
			}
			break;
		case 5:
			if (!scriptRunner.fallen)
			{
				matches = true;
			}
			break;
		case 6:
			if (scriptRunner.npcId == this.playerId)
			{
				matches = true;
			}
			break;
		case 7:
			if (scriptRunner.side == 0 && scriptRunner.fallen)
			{
				matches = true;
			}
			break;
		case 9:
			if (scriptRunner.side == 1 && scriptRunner.fallen)
			{
				matches = true;
			}
			break;
		case 10:
			if (scriptRunner.side == 0)
			{
				matches = true;
			}
			break;
		case 11:
			if (scriptRunner.side == 1)
			{
				matches = true;
			}
			break;
		case 12:
			matches = true;
			break;
		case 8:
		default:
		}
		return matches;
	}
}
