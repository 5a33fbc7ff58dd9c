import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FightMenu implements Screen
{
	public static Vector actors;
	public static int gridX;
	public static int gridY;
	public static int cellWidth;
	public static int cellHeight;
	public static byte actionMode;
	public boolean animating;
	public byte selectMode;
	public byte targetIndex;
	public byte cursor;
	public byte delayTimer;
	public int screenWidth;
	public int screenHeight;
	public int playerId;
	public int petCount;
	public byte roundNumber;
	public String skillName;
	public String petSkillName;
	public String itemName;
	public Vector actionQueue;
	public Vector floatingTexts;
	public boolean userControlled;
	public boolean petMenu;
	public boolean shutDown;
	public String actionPrefix;
	public int countdown;
	public boolean fightEnded;
	public Image background;
	public Image bubbleImage;
	public Image bloodImage;
	public Image autoImage;
	public Image fmenuImage;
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
		for (int n = 0; n < Game.messageQueue.size(); ++n)
		{
			String s;
			if ((s = (String)Game.messageQueue.elementAt(n)).startsWith("<pmg"))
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

	public final int handleKey(int key)
	{
		if (key == -1000)
		{
			return -1000;
		}
		if (key == 42)
		{
			FightMenu.actionMode = (byte)((FightMenu.actionMode + 1) % 3);
			return -1000;
		}
		final int digit = key - 48;
		int n = Game.mapKeyCode(key);
		if (digit != 1 && digit != 3)
		{
			if (digit == 7)
			{
				Game.enqueueCommand(new StringBuffer().append("\u001c").append(String.valueOf(digit)).toString());
			}
			else if (digit == 9)
			{
				Game.enqueueCommand("f9");
				Game.autoFight = !Game.autoFight;
				Game.input.showDialog(new StringBuffer().append("<msg>\u6b63\u5728").append(Game.autoFight ? "\u6253\u5f00" : "\u5173\u95ed").append("\u81ea\u52a8\u6218\u6597\uff0c\u8bf7\u7b49\u5f85").toString());
				if (!Game.autoFight)
				{
					this.cursor = -1;
					this.animating = false;
				}
			}
			else if (this.cursor >= 0 && !Game.autoFight)
			{
				if (n == 2)
				{
					if (this.shutDown && this.cursor == 2)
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
				else if (n == 5)
				{
					if (this.shutDown && this.cursor == 0)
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
				else if (n == 8 || key == -6)
				{
					if (!this.userControlled && !this.petMenu)
					{
						if (this.cursor == 0)
						{
							this.selectMode = 2;
							this.animating = true;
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
							this.animating = true;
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
						this.cursor = -1;
						Game.updateNavStack("<r>petfmenu", 'a');
					}
				}
			}
			else if (this.selectMode >= 0 && !Game.autoFight)
			{
				if (n != 8 && key != -6)
				{
					if (n == 1)
					{
						this.findTarget(this.selectMode, false);
					}
					else if (n == 6)
					{
						this.findTarget(this.selectMode, true);
					}
					else if (key == -7)
					{
						this.animating = false;
						this.resetTurn();
						Game.messageQueue.addElement(Game.commandStack.peek());
						this.actionPrefix = "";
						this.cursor = 0;
					}
				}
				else
				{
					ScriptRunner scriptRunner = (ScriptRunner)FightMenu.actors.elementAt(this.targetIndex);
					Game.enqueueCommand(new StringBuffer().append(this.actionPrefix).append(scriptRunner.npcId).toString());
					this.resetTurn();
					this.animating = false;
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
			Game.enqueueCommand(new StringBuffer().append("\u001cf").append(String.valueOf(digit)).toString());
		}
		return -1000;
	}

	public final int[] handlePointer(final int[] array)
	{
		if (array != null)
		{
			if (Game.hitBottomLeft(array))
			{
				this.handleKey(-6);
				return null;
			}
			if (Game.hitBottomRight(array))
			{
				this.handleKey(-7);
				return null;
			}
			if (this.cursor != -1)
			{
				int i = 0;
				final int n = this.screenWidth / 2 - 86 + 3;
				final int n2 = Game.screenHeight * 3 / 4;
				while (i < 5)
				{
					if (Game.hitTest(array, n + i * 34, n2, 34, 34))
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
				Avatar script = null;
				for (int j = 0; j < FightMenu.actors.size(); ++j)
				{
					ScriptRunner scriptRunner2 = (ScriptRunner)FightMenu.actors.elementAt(j);
					int selectMode = 10000;
					if (scriptRunner2.groupId != -1)
					{
						script = ScriptRunner.loadScript(scriptRunner2.groupId);
					}
					if (script == null)
					{
						script = ScriptRunner.loadScript(54);
					}

					if (Game.hitTest(array, scriptRunner2.cellXHalf + 8 - 20, scriptRunner2.cellYHalf - script.height, 40, script.height))
					{
						if (scriptRunner2.cellFlags == 0 && !scriptRunner2.busy)
						{
							selectMode = 1;
						}
						else if (scriptRunner2.cellFlags == 1 && !scriptRunner2.busy)
						{
							selectMode = 2;
						}
						else if (scriptRunner2.npcId == this.playerId)
						{
							selectMode = 6;
						}
						else if (scriptRunner2.cellFlags == 0 && scriptRunner2.busy)
						{
							selectMode = 7;
						}
						if (selectMode == this.selectMode)
						{
							if (this.targetIndex != j)
							{
								((ScriptRunner)FightMenu.actors.elementAt(this.targetIndex)).highlighted = false;
								this.targetIndex = (byte)j;
								scriptRunner2.highlighted = true;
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
			if (Game.autoFight && Game.hitTest(array, Game.screenWidth / 2 - 52, Game.fontHeight, 104, 13))
			{
				this.handleKey(57);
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
			final int n3 = this.screenWidth / 2 - 86 + 3;
			final int n4 = Game.screenHeight * 3 / 4;
			while (k < 5)
			{
				if (Game.hitTest(Game.activeTouch, n3 + k * 34, n4, 34, 34) && Game.holdTicks > 7)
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

	public final byte handleMessages(final Vector vector)
	{
		int i = 0;
		while (i < vector.size())
		{
			final Object elementAt = vector.elementAt(i);
			byte handleCommand = 0;
			if (!elementAt.getClass().isArray())
			{
				handleCommand = this.handleCommand((String)elementAt);
			}
			if (handleCommand == 0)
			{
				++i;
			}
			else
			{
				if (vector.size() > i && handleCommand != -2)
				{
					vector.removeElementAt(i);
				}
				if (handleCommand < 0)
				{
					return handleCommand;
				}
			}
		}
		return 0;
	}

	public final void render(final Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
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
				this.animating = true;
				this.delayTimer = -1;
			}
		}
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.drawImage(this.background, 0, 0, 20);
		byte[] array = null;
		final int size = this.actionQueue.size();
		graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);

		for (int i = 0; i < FightMenu.actors.size(); ++i)
		{
			final ScriptRunner scriptRunner = (ScriptRunner)FightMenu.actors.elementAt(i);
			scriptRunner.loaded = true;
		}

		array = new byte[size];
		for (int i = 0; i < size; ++i)
		{
			array[i] = this.playAction(graphics, (ScriptCommand)this.actionQueue.elementAt(i));
		}
		for (int i = size - 1; i >= 0; --i)
		{
			if (array[i] != 0)
			{
				this.actionQueue.removeElementAt(i);
			}
		}
		drawActors(graphics, FightMenu.actors);

		final int textCount = this.floatingTexts.size();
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
			final int n = scriptRunner.cellX - 8;
			int n2 = scriptRunner.cellY;
			if (scriptRunner.fadeLevel > 0)
			{
				--scriptRunner.fadeLevel;
			}
			else
			{
				scriptRunner.columnSpan = 0;
			}
			if (this.animating)
			{
				if (this.bloodImage == null)
				{
					this.bloodImage = Game.loadImage("blood");
				}
				graphics.setClip(n - 1, n2, 22, 7);
				graphics.drawImage(this.bloodImage, n - 1, n2, 20);
				if (scriptRunner.cellDepth == 1)
				{
					graphics.setClip(n + 1, n2 + 1, (scriptRunner.speed + 4) / 5, 2);
				}
				else
				{
					graphics.setClip(n + (20 - (scriptRunner.speed + 4) / 5), n2 + 1, (scriptRunner.speed + 4) / 5, 2);
				}
				graphics.drawImage(this.bloodImage, n - 22, n2, 20);
				graphics.setColor(255);
				if (scriptRunner.cellDepth == 1)
				{
					graphics.setClip(n + 1, n2 + 4, (scriptRunner.stepTimer + 4) / 5, 2);
				}
				else
				{
					graphics.setClip(n + (20 - (scriptRunner.stepTimer + 4) / 5), n2 + 4, (scriptRunner.stepTimer + 4) / 5, 2);
				}
				graphics.drawImage(this.bloodImage, n - 22, n2, 20);
			}
		}

		if (this.cursor >= 0)
		{
			byte n3 = 0;
			if (this.petMenu)
			{
				n3 = (byte)(menuLabels[this.cursor].length - 1);
			}
			graphics.setColor(0);
			graphics.drawString(this.menuLabels[this.cursor][n3], this.screenWidth >> 1, this.screenHeight / 4, 17);
			graphics.setColor(16777215);
			graphics.drawString(this.menuLabels[this.cursor][n3], (this.screenWidth >> 1) - 1, this.screenHeight / 4 - 1, 17);
		}
		for (int i = 0; i < FightMenu.actors.size(); ++i)
		{
			final ScriptRunner scriptRunner = (ScriptRunner)FightMenu.actors.elementAt(i);
			int n2 = scriptRunner.cellY - 16;
			if (scriptRunner.layers != null && scriptRunner.scrollOffset > 0)
			{
				final int width = scriptRunner.layers[0].width;
				int i2 = scriptRunner.cellX - width / 2 + 8;
				if (scriptRunner.lastTargetX > -1)
				{
					i2 = scriptRunner.lastTargetX;
					n2 = scriptRunner.lastTargetY;
				}
				if (i2 < 5)
				{
					i2 = 5;
				}
				if (i2 > Game.screenWidth - width - 9)
				{
					i2 = Game.screenWidth - width - 9;
				}
				--scriptRunner.scrollOffset;
				graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
				int n4;
				if (scriptRunner.layers[1] == null)
				{
					n4 = scriptRunner.layers[0].height;
				}
				else
				{
					n4 = (Game.fontHeight + 4) * 2;
				}
				graphics.setColor(16777215);
				graphics.fillRoundRect(i2 - 4, n2 - scriptRunner.rowOffset - 0 - n4 - 4, width + 8, n4 + 4, 8, 8);
				graphics.setColor(0);
				graphics.drawRoundRect(i2 - 4, n2 - scriptRunner.rowOffset - 0 - n4 - 4, width + 8, n4 + 4, 8, 8);
				int n5 = 0;
				byte b = 0;
				while (b < 2 && scriptRunner.layers[b] != null)
				{
					scriptRunner.layers[b].draw(graphics, 16777215, i2, n2 - scriptRunner.rowOffset - 0 - n4 + n5, false);
					n5 += scriptRunner.layers[b].height;
					++b;
				}
				int n3;
				if ((n3 = scriptRunner.cellX + 8) < i2 + 20)
				{
					n3 = i2 + 20;
				}
				else if (n3 > i2 + width - 20)
				{
					n3 = i2 + width - 20;
				}
				if (this.bubbleImage == null)
				{
					this.bubbleImage = Game.loadImage("sa");
				}
				graphics.drawImage(this.bubbleImage, n3, n2 - scriptRunner.rowOffset - 0, 17);
			}
			else
			{
				scriptRunner.layers = null;
				if (scriptRunner.animStep >= 0)
				{
					scriptRunner.drawIndicator(graphics, scriptRunner.cellX, n2 - scriptRunner.rowOffset);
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
			Game.drawTextLine(graphics, (Game.screenWidth - Game.font.stringWidth(new StringBuffer().append("\u7b2c").append(this.roundNumber).append("\u56de\u5408").toString())) / 2, 0, new StringBuffer().append("\u7b2c").append(this.roundNumber).append("\u56de\u5408").toString(), 16777215, 20);
		}
	}

	private void drawSkillPanel(final Graphics graphics, final int n, final int n2, final int n3)
	{
		graphics.setClip(n, n2, 160, 32);
		graphics.drawImage(Game.getCachedImage("tou7"), n, n2, 20);
		if (this.fmenuImage == null)
		{
			this.fmenuImage = Game.loadImage("fmenu");
		}
		graphics.drawImage(this.fmenuImage, n - 40, n2 - 16, 20);
		graphics.setClip(0, 0, 240, 320);
		graphics.setClip(n + n3 * 32 - 3, n2 - 3, 40, 40);
		graphics.drawImage(this.fmenuImage, n + n3 * 32 - 3, n2 - 16, 0);
		graphics.setClip(n + n3 * 32 + 4, n2 - 16, 25, 13);
		graphics.drawImage(this.fmenuImage, n + n3 * 32 + 4 - n3 * 25, n2 - 16, 0);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	private byte handleCommand(final String s)
	{
		if (s.startsWith("<r>act"))
		{
			this.animating = false;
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
		if (s.equals("<r>fight"))
		{
			this.countdown = 25;
			if (!Game.autoFight)
			{
				this.cursor = 0;
				this.animating = true;
			}
			return 1;
		}
		if (s.startsWith("<r>fmenu"))
		{
			if (!Game.autoFight)
			{
				this.cursor = 0;
				this.animating = true;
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
				this.animating = true;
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
		if (s.startsWith("<r>select"))
		{
			this.selectMode = Byte.parseByte(s.substring(9, s.indexOf(",")));
			if (this.selectMode == 8)
			{
				this.actionPrefix = new StringBuffer().append(s.substring(11)).append(" ").toString();
				this.animating = true;
				this.targetIndex = 0;
				final ScriptRunner scriptRunner = (ScriptRunner)FightMenu.actors.elementAt(this.targetIndex);
				Game.enqueueCommand(new StringBuffer().append(this.actionPrefix).append(scriptRunner.npcId).toString());
				this.resetTurn();
				this.animating = false;
				Game.commandStack.removeAllElements();
				this.resetMenuState();
			}
			else
			{
				int indexOf;
				if ((indexOf = s.indexOf(",")) == -1)
				{
					this.actionPrefix = new StringBuffer().append(s.substring(11)).append(" ").toString();
				}
				else
				{
					this.actionPrefix = new StringBuffer().append(s.substring(indexOf + 1)).append(" ").toString();
				}
				this.animating = true;
				this.targetIndex = 0;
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
			final int int1;
			ScriptRunner scriptRunner3;
			if ((scriptRunner3 = findActor(int1 = Integer.parseInt(s.substring(8)))) != null && !scriptRunner3.busy)
			{
				scriptRunner3.cellX = scriptRunner3.cellXHalf + 16 * (scriptRunner3.cellDepth * 2 - 1);
			}
			return 1;
		}
		if (s.startsWith("<r>lm"))
		{
			StringUtil.begin(s, 6, ",");
			ScriptRunner scriptRunner2 = null;
			if ((scriptRunner2 = findActor(Integer.parseInt(StringUtil.next()))) != null)
			{
				scriptRunner2.speed = Integer.parseInt(StringUtil.next());
				scriptRunner2.stepTimer = Integer.parseInt(StringUtil.next());
			}
			return 1;
		}
		if (s.startsWith("<r>auto"))
		{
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
			this.petCount = s.charAt(9) - 48;
			return 1;
		}
		if (s.startsWith("<r>user"))
		{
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
			this.fightEnded = true;
			return 1;
		}
		if (s.startsWith("<r>quake"))
		{
			StringUtil.begin(s, 9, ",");
			Game.shakeDelay = Integer.parseInt(StringUtil.next());
			Game.shakeFrames = Integer.parseInt(StringUtil.next());
			return 1;
		}
		if (s.startsWith("<r>dXYZ"))
		{
			StringUtil.begin(s, 8, ",");
			ScriptRunner scriptRunner4 = null;
			scriptRunner4 = findActor(Integer.parseInt(StringUtil.next()));
			final int int2 = Integer.parseInt(StringUtil.next());
			final int int3 = Integer.parseInt(StringUtil.next());
			if (scriptRunner4 != null)
			{
				scriptRunner4.cellXHalf = gridToScreen(int2, int3)[0];
				scriptRunner4.cellYHalf = gridToScreen(int2, int3)[1];
			}
			else
			{
				return 1;
			}
			try
			{
				scriptRunner4.rowSpan = Integer.parseInt(StringUtil.next());
			}
			catch (NumberFormatException ex)
			{
				scriptRunner4.rowSpan = ((scriptRunner4.cellFlags == 0) ? 6 : 4);
			}
			return 1;
		}
		if (s.startsWith("<r>emotion"))
		{
			StringUtil.begin(s, 11, ",");
			ScriptRunner scriptRunner5 = null;
			if ((scriptRunner5 = findActor(Integer.parseInt(StringUtil.next()))) == null)
			{
				return 0;
			}
			scriptRunner5.scrollOffset = Integer.parseInt(StringUtil.next());
			scriptRunner5.parseLayers(StringUtil.next());
			if ("n".equals(StringUtil.next()))
			{
				scriptRunner5.lastTargetX = scriptRunner5.cellX - scriptRunner5.layers[0].width / 2 + 8;
				scriptRunner5.lastTargetY = scriptRunner5.cellY - 16;
			}
			return 1;
		}
		else if (s.startsWith("<r>effect"))
		{
			StringUtil.begin(s, 10, ",");
			ScriptRunner scriptRunner6 = null;
			scriptRunner6 = findActor(Integer.parseInt(StringUtil.next()));
			if (scriptRunner6 == null)
			{
				return 0;
			}
			scriptRunner6.animStep = 2;
			scriptRunner6.animType = Integer.parseInt(StringUtil.next());
			return 1;
		}
		else
		{
			if (s.startsWith("<r>shut"))
			{
				String s2;
				if ((s2 = s.substring(7)).equals("1"))
				{
					this.shutDown = true;
				}
				else
				{
					this.shutDown = false;
				}
				return 1;
			}
			return 0;
		}
	}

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

	private static ScriptRunner parseActor(final String s)
	{
		final ScriptRunner scriptRunner = new ScriptRunner();
		scriptRunner.loaded = true;
		// after the prefix: header, tile count, tile indices, npc id, speed, time slot, busy flag, x, y
		final String[] split = StringUtil.split(s.substring(15), ",");
		final String s2 = split[0];
		final int int1 = Integer.parseInt(split[1]);
		if (int1 < 0 || int1 > split.length - 8)
		{
			throw new IllegalArgumentException(s);
		}
		scriptRunner.tileIndices = new int[int1];
		for (int n = 0; n < int1; ++n)
		{
			if (split[n + 2] != null && split[n + 2].length() > 0)
			{
				scriptRunner.tileIndices[n] = Integer.parseInt(split[n + 2]);
			}
		}

		final int n2 = scriptRunner.tileIndices[0];
		if (n2 > 28 && n2 < 29 || n2 > 38)
		{
			scriptRunner.tileIndices = null;
		}
		else if (n2 < 21 && n2 > 12)
		{
			scriptRunner.tileIndices = null;
		}

		scriptRunner.groupId = (short)n2;
		if (ScriptRunner.loadScript((int)scriptRunner.groupId) != null)
		{
			scriptRunner.rowOffset = ScriptRunner.loadScript((int)scriptRunner.groupId).height;
		}
		scriptRunner.frameCount = 32;
		scriptRunner.npcId = (short)Integer.parseInt(split[2 + int1]);
		scriptRunner.speed = Integer.parseInt(split[3 + int1]);
		scriptRunner.stepTimer = Integer.parseInt(split[4 + int1]);
		scriptRunner.busy = "1".equals(split[5 + int1]);
		boolean b = false;
		final String s3 = split[6 + int1];
		final String s4 = split[7 + int1];
		if (s3 != null && !"".equals(s3) && !"0".equals(s3))
		{
			scriptRunner.cellXHalf = Integer.parseInt(s3);
		}
		if (s4 != null && !"".equals(s4) && !"0".equals(s4))
		{
			scriptRunner.cellYHalf = Integer.parseInt(s4);
			b = true;
		}
		scriptRunner.parseHeader(s2);
		if (scriptRunner.title.startsWith(":"))
		{
			scriptRunner.title = scriptRunner.title.substring(1);
		}
		scriptRunner.cellDepth = (byte)(s.charAt(12) - '0');
		if (b)
		{
			if (s.charAt(10) == '0')
			{
				scriptRunner.cellFlags = 0;
			}
			else
			{
				scriptRunner.cellFlags = 1;
			}
			if (scriptRunner.cellDepth == 0)
			{
				scriptRunner.animFrame = 1;
			}
			else
			{
				scriptRunner.animFrame = 3;
			}
			scriptRunner.rowSpan = scriptRunner.animFrame;
			Avatar avatar;
			if ((avatar = ScriptRunner.loadScript((int)scriptRunner.groupId)) != null)
			{
				scriptRunner.rowOffset = avatar.height;
			}
			else
			{
				scriptRunner.rowOffset = 40;
			}
			scriptRunner.cellX = gridToScreen(scriptRunner.cellXHalf, scriptRunner.cellYHalf)[0] + scriptRunner.frameCount / 2 - 8;
			scriptRunner.cellY = gridToScreen(scriptRunner.cellXHalf, scriptRunner.cellYHalf)[1] + (scriptRunner.rowOffset + 1) / 2;
			scriptRunner.cellXHalf = scriptRunner.cellX;
			scriptRunner.cellYHalf = scriptRunner.cellY;
		}
		return scriptRunner;
	}

	private static void drawActors(final Graphics graphics, final Vector vector)
	{
		for (int i = 0; i < vector.size(); ++i)
		{
			final ScriptRunner scriptRunner = (ScriptRunner)vector.elementAt(i);
			int cellX = scriptRunner.cellX;
			final int cellY = scriptRunner.cellY;
			if (scriptRunner.loaded)
			{
				if (!Game.hideNames)
				{
					graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
					graphics.setColor(0);
					graphics.drawString(scriptRunner.title, cellX + 1, scriptRunner.cellY - scriptRunner.rowOffset - Game.fontHeight, 17);
					graphics.setColor(16777215);
					graphics.drawString(scriptRunner.title, cellX, scriptRunner.cellY - scriptRunner.rowOffset - Game.fontHeight - 1, 17);
				}
				Avatar avatar = null;
				avatar = ((scriptRunner.groupId == -1) ? null : ScriptRunner.loadScript((int)scriptRunner.groupId));
				if (avatar == null)
				{
					continue;
				}
				if (scriptRunner.busy)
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

				scriptRunner.rowOffset = avatar.height;

				avatar.draw(graphics, scriptRunner.tileIndices, cellX, cellY, scriptRunner.animFrame, Game.frameCounter);
				if (scriptRunner.cellDepth == 1)
				{
					cellX += 20;
				}
				else
				{
					cellX -= 20;
				}
				int n = cellY - scriptRunner.rowOffset / 2;
				if (scriptRunner.highlighted)
				{
					n = n - 2;
					if (scriptRunner.cellFlags == 0)
					{
						if (scriptRunner.cellDepth == 1)
						{
							Game.instance.drawIcon(graphics, cellX + 10, n, 40);
						}
						else
						{
							Game.instance.drawIcon(graphics, cellX + 10, n, 41);
						}
					}
					else if (scriptRunner.cellDepth == 0)
					{
						Game.instance.drawIcon(graphics, cellX, n, 41);
					}
					else
					{
						Game.instance.drawIcon(graphics, cellX, n, 40);
					}
				}
				if (scriptRunner.highlighted)
				{
					final int cellX2 = scriptRunner.cellX;
					final int n2 = scriptRunner.cellY - scriptRunner.rowOffset - Game.fontHeight - 10;
					Game.drawTextLine(graphics, cellX2 + 1, n2 + 10, scriptRunner.title, 0, 17);
					Game.drawTextLine(graphics, cellX2, n2 + 9, scriptRunner.title, scriptRunner.titleColor, 17);
				}
			}
		}
	}

	private byte playAction(final Graphics graphics, final ScriptCommand scriptCommand)
	{
		if (Game.frameCounter >= scriptCommand.startTick)
		{
			int tick = Game.frameCounter - scriptCommand.startTick;
			// An action that names an actor who is not in the battle is dropped.
			if ("012345xy".indexOf(scriptCommand.type) >= 0 && findActor(scriptCommand.value) == null
					|| scriptCommand.type == 'r' && scriptCommand.value > -1 && findActor(scriptCommand.value) == null
					|| "bsx".indexOf(scriptCommand.type) >= 0 && scriptCommand.alignH < 0 && findActor(scriptCommand.alignV) == null
					|| (scriptCommand.type == '1' || scriptCommand.type == '3' && scriptCommand.count > 0) && findActor(scriptCommand.count) == null)
			{
				return 1;
			}
			if (scriptCommand.type == '0')
			{
				final ScriptRunner actor = this.findActor(scriptCommand.value);
				if (tick < 2)
				{
					if (actor.cellDepth == 1)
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
					actor.cellX = actor.cellXHalf + (actor.cellDepth * 2 - 1) * 16;
					actor.cellY = actor.cellYHalf;
				}
				if (scriptCommand.itemId != -1)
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
				final ScriptRunner actor2 = this.findActor(scriptCommand.value);
				final ScriptRunner actor3 = this.findActor(scriptCommand.count);
				if (tick < 4)
				{
					actor2.cellX += (actor3.cellX - actor2.cellX) / 4;
					actor2.cellY += (actor3.cellY - actor2.cellY) / 4;
				}
				else
				{
					if (actor2.cellFlags == 0)
					{
						actor2.cellX = actor3.cellX - 4;
					}
					else
					{
						actor2.cellX = actor3.cellX + 4;
					}
					actor2.cellY = actor3.cellY;
				}
				if (scriptCommand.text != null)
				{
					this.addSideBubble(actor2, scriptCommand);
				}
				if (tick > 4)
				{
					actor2.cellX = actor2.cellXHalf + (actor2.cellFlags * -2 + 1) * 16;
					actor2.cellY = actor2.cellYHalf;
					return 1;
				}
			}
			else if (scriptCommand.type == '2')
			{
				final ScriptRunner actor4 = this.findActor(scriptCommand.value);
				if (scriptCommand.text != null)
				{
					this.addBubble(actor4, scriptCommand);
				}
				if (tick > 2 && scriptCommand.label != null)
				{
					this.addDamageText(actor4, scriptCommand);
				}
				if (scriptCommand.mark != null)
				{
					this.addStatusText(actor4, scriptCommand);
				}
				if (animateFrame(graphics, scriptCommand, actor4.cellX, actor4.cellY, actor4.cellX, actor4.cellY, scriptCommand.startTick, Game.frameCounter) > 0)
				{
					return 1;
				}
			}
			else if (scriptCommand.type == '3')
			{
				final ScriptRunner actor5 = this.findActor(scriptCommand.value);
				int n3 = actor5.cellX;
				int n4 = actor5.cellY;
				int n5;
				int n6;
				if (scriptCommand.count == -1)
				{
					if (actor5.cellFlags == 0)
					{
						n5 = 32;
					}
					else
					{
						n5 = this.screenWidth - 32;
					}
					n6 = n4 = this.screenHeight / 2;
				}
				else if (scriptCommand.count == 0)
				{
					if (actor5.cellFlags == 0)
					{
						n5 = this.screenWidth - 32;
					}
					else
					{
						n5 = 32;
					}
					n6 = n4 = this.screenHeight / 2;
				}
				else
				{
					final ScriptRunner actor7 = this.findActor(scriptCommand.count);
					n5 = actor7.cellX;
					n6 = actor7.cellY;
				}
				if (scriptCommand.text != null)
				{
					this.addSideBubble(actor5, scriptCommand);
				}
				if (animateFrame(graphics, scriptCommand, n3, n4, n5, n6, scriptCommand.startTick, Game.frameCounter) > 0)
				{
					return 1;
				}
			}
			else
			{
				if (scriptCommand.type == '4')
				{
					final ScriptRunner actor8 = this.findActor(scriptCommand.value);
					actor8.busy = true;
					return 1;
				}
				if (scriptCommand.type == '5')
				{
					final ScriptRunner actor9 = this.findActor(scriptCommand.value);
					actor9.busy = false;
					if (actor9.cellDepth == 0)
					{
						actor9.animFrame = 1;
					}
					else
					{
						actor9.animFrame = 3;
					}
					return 1;
				}
				if (scriptCommand.type == '6')
				{
					final ScriptRunner actor10 = this.findActor(scriptCommand.value);
					if (actor10 != null)
					{
						actor10.cellX = actor10.cellXHalf + 16 * (actor10.cellFlags * 2 - 1);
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
					Game.messageQueue.addElement(scriptCommand.text);
					scriptCommand.text = null;
					return 1;
				}
				if (scriptCommand.type == '9')
				{
					++this.roundNumber;
					final int size = FightMenu.actors.size();
					for (int k = 0; k < size; ++k)
					{
						final ScriptRunner actor11 = (ScriptRunner)FightMenu.actors.elementAt(k);
						actor11.cellX = actor11.cellXHalf;
						actor11.cellY = actor11.cellYHalf;
					}
					if (!this.fightEnded)
					{
						this.delayTimer = 6;
						this.animating = true;
					}
					Game.enqueueCommand("eft ");
					return 2;
				}
				if (scriptCommand.type == 'a')
				{
					final int n7 = Game.screenWidth / scriptCommand.altCount;
					final int n8 = Game.screenHeight / scriptCommand.altCount;
					final int n9 = Game.screenWidth - n7 * scriptCommand.altCount >> 1;
					final int n10 = Game.screenHeight - n8 * scriptCommand.altCount >> 1;
					int n11 = 0;
					for (int l = 0; l < n7; ++l)
					{
						for (int n12 = 0; n12 < n8; ++n12)
						{
							n11 |= animateFrame(graphics, scriptCommand, n9 + l * scriptCommand.altCount, n10 + n12 * scriptCommand.altCount + scriptCommand.altCount, n9 + l * scriptCommand.altCount, n10 + n12 * scriptCommand.altCount + scriptCommand.altCount, scriptCommand.startTick, Game.frameCounter);
						}
					}
					if (n11 > 0)
					{
						return 1;
					}
				}
				else if (scriptCommand.type == 'b')
				{
					if (Game.frameCounter == scriptCommand.startTick)
					{
						final int[] gridToScreen = gridToScreen(scriptCommand.alignH, scriptCommand.alignV);
						scriptCommand.alignH = gridToScreen[0];
						scriptCommand.alignV = gridToScreen[1];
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
						final int[] gridToScreen2 = gridToScreen(scriptCommand.alignH, scriptCommand.alignV);
						this.addFloatingText(scriptCommand, gridToScreen2[0], gridToScreen2[1]);
						return 1;
					}
					if (scriptCommand.type == 'z')
					{
						this.findActor(scriptCommand.value);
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
						final ScriptRunner actor13 = this.findActor(scriptCommand.value);
						final int[] gridToScreen3 = gridToScreen(scriptCommand.alignH, scriptCommand.alignV);
						Avatar avatar2;
						if ((avatar2 = ScriptRunner.loadScript((int)actor13.groupId)) != null)
						{
							actor13.rowOffset = avatar2.height;
						}
						else
						{
							actor13.rowOffset = (actor13.frameCount = 0);
						}
						gridToScreen3[0] = gridToScreen3[0] + actor13.frameCount / 2 - 8;
						gridToScreen3[1] += (actor13.rowOffset + 1) / 2;
						if (scriptCommand.startTick == Game.frameCounter)
						{
							actor13.tileX = (gridToScreen3[0] - actor13.cellX) / scriptCommand.extra;
							actor13.tileY = (gridToScreen3[1] - actor13.cellY) / scriptCommand.extra;
						}
						if (scriptCommand.tag.charAt(0) >= 'a' && scriptCommand.tag.charAt(0) <= 'z')
						{
							if (avatar2 != null)
							{
								switch (scriptCommand.tag.charAt(0))
								{
									case 'r':
									{
										actor13.animFrame = 4;
										break;
									}
									case 'd':
									{
										actor13.animFrame = 4;
										break;
									}
									case 'u':
									{
										actor13.animFrame = 4;
										break;
									}
									case 'l':
									{
										actor13.animFrame = 2;
										break;
									}
								}
							}
						}
						else
						{
							actor13.animFrame = (byte)Integer.parseInt(scriptCommand.tag);
						}
						if (Game.frameCounter >= scriptCommand.startTick + scriptCommand.extra)
						{
							actor13.cellX = gridToScreen3[0];
							actor13.cellY = gridToScreen3[1];
							if (actor13.animFrame == 6)
							{
								actor13.animFrame = 1;
							}
							else if (actor13.animFrame == 5)
							{
								actor13.animFrame = 3;
							}
							else
							{
								--actor13.animFrame;
							}
							return 1;
						}
						if (!actor13.busy)
						{
							actor13.cellX += actor13.tileX;
							actor13.cellY += actor13.tileY;
						}
					}
					else if (scriptCommand.type == 'r')
					{
						Vector<ScriptRunner> vector = new Vector<>();
						vector.removeAllElements();
						if (scriptCommand.value > -1)
						{
							vector.addElement(this.findActor(scriptCommand.value));
						}
						else
						{
							vector = FightMenu.actors;
						}
						for (int n14 = 0; n14 < vector.size(); ++n14)
						{
							final ScriptRunner actor14 = vector.elementAt(n14);
							if (scriptCommand.startTick == Game.frameCounter)
							{
								actor14.tileX = (actor14.cellXHalf - actor14.cellX) / scriptCommand.extra;
								actor14.tileY = (actor14.cellYHalf - actor14.cellY) / scriptCommand.extra;
								if (ScriptRunner.loadScript((int)actor14.groupId) != null)
								{
									if (actor14.cellFlags == 0)
									{
										actor14.animFrame = 1;
									}
									else
									{
										actor14.animFrame = 3;
									}
								}
							}
							if (Game.frameCounter >= scriptCommand.startTick + scriptCommand.extra)
							{
								actor14.cellX = actor14.cellXHalf;
								actor14.cellY = actor14.cellYHalf;
								actor14.animFrame = (byte)actor14.rowSpan;
								continue;
							}
							actor14.cellX += actor14.tileX;
							actor14.cellY += actor14.tileY;
						}
						if (Game.frameCounter >= scriptCommand.startTick + scriptCommand.extra)
						{
							return 1;
						}
					}
					else if (scriptCommand.type == 'y')
					{
						final ScriptRunner actor15 = this.findActor(scriptCommand.value);
						if (scriptCommand.label != null)
						{
							this.addDamageText(actor15, scriptCommand);
						}
						if (scriptCommand.mark != null)
						{
							this.addStatusText(actor15, scriptCommand);
						}
					}
					else
					{
						if (scriptCommand.type == 'q')
						{
							Game.shakeDelay = 0;
							Game.shakeFrames = scriptCommand.alignH;
							return 1;
						}
						if (scriptCommand.type == 'e')
						{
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

	private static byte animateFrame(final Graphics graphics, final ScriptCommand scriptCommand, final int n, final int n2, final int n3, final int n4, final int n5, final int n6)
	{
		final int n7;
		if ((n7 = n6 - n5) < 0)
		{
			return -1;
		}
		int n8 = 4;
		int length = 0;
		int length2 = 0;
		ScriptRunner scriptRunner = null;
		Avatar scriptRunner2 = null;
		Avatar scriptRunner3 = null;
		if (scriptCommand.itemId != -1)
		{
			if ((scriptRunner2 = ScriptRunner.loadScript((int)(scriptRunner = findActor(scriptCommand.value)).groupId)) != null)
			{
				length2 = scriptRunner2.frames[scriptCommand.itemId].length;
			}
		}
		if (scriptCommand.itemIndex != -1)
		{
			if ((scriptRunner3 = ScriptRunner.loadScript(scriptCommand.itemIndex)) != null)
			{
				length = scriptRunner3.frames[scriptCommand.itemCount].length;
			}
		}
		if (length2 > 0)
		{
			n8 = ((length2 > length) ? length2 : length);
		}
		if (n7 > n8)
		{
			return 1;
		}
		int n9 = 0;
		int n10 = 0;
		if (n7 != n8)
		{
			n9 = (n3 - n) / (n8 - n7) + n;
			n10 = (n4 - n2) / (n8 - n7) + n2;
		}
		else
		{
			n9 = n3;
			n10 = n4;
		}
		if (scriptRunner2 != null && length2 > n7)
		{
			scriptRunner2.draw(graphics, scriptRunner.tileIndices, n9, n10, scriptCommand.itemId, n7);
			scriptRunner.loaded = false;
		}
		if (scriptRunner3 != null && length > n7)
		{
			scriptRunner3.draw(graphics, null, n9, n10, scriptCommand.itemCount, n7);
		}
		return 0;
	}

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
		textEffect.leftSide = (scriptRunner.cellFlags == 0);
		textEffect.x = scriptRunner.cellX - 8;
		textEffect.y = scriptRunner.cellY - scriptRunner.rowOffset - 8;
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
		final ScriptRunner scriptRunner2 = scriptRunner;
		scriptRunner2.columnSpan += Integer.parseInt(textEffect.text);
	}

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
		textEffect.leftSide = (scriptRunner.cellFlags == 0);
		textEffect.x = scriptRunner.cellX - 8;
		textEffect.y = scriptRunner.cellY - scriptRunner.rowOffset - 8;
		textEffect.targetY = textEffect.y - 4;
		textEffect.targetX = textEffect.x;
		textEffect.phase = 2;
		this.floatingTexts.addElement(textEffect);
		scriptCommand.mark = null;
	}

	private void addBubble(final ScriptRunner scriptRunner, final ScriptCommand scriptCommand)
	{
		final TextEffect textEffect = new TextEffect();
		textEffect.wrapper = new MenuItem();
		textEffect.wrapper.layout(scriptCommand.text, 0, 1000, '9', '9');
		textEffect.measure();
		if (scriptRunner.cellFlags == 0)
		{
			textEffect.x = 0;
		}
		else
		{
			textEffect.x = Game.screenWidth - textEffect.width - 10;
		}
		textEffect.y = scriptRunner.cellY - scriptRunner.rowOffset;
		textEffect.mode = 4;
		this.floatingTexts.addElement(textEffect);
		scriptCommand.text = null;
	}

	private void addSideBubble(final ScriptRunner scriptRunner, final ScriptCommand scriptCommand)
	{
		final TextEffect textEffect = new TextEffect();
		textEffect.wrapper = new MenuItem();
		textEffect.wrapper.layout(scriptCommand.text, 0, 1000, '9', '9');
		textEffect.measure();
		if (scriptRunner.cellFlags == 0)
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

	private void addFloatingText(final ScriptCommand scriptCommand, final int n, final int n2)
	{
		final TextEffect textEffect = new TextEffect();
		textEffect.wrapper = new MenuItem();
		textEffect.wrapper.layout(scriptCommand.text, 0, 1000, '9', '9');
		textEffect.measure();
		textEffect.x = n - (textEffect.width >> 1);
		textEffect.y = n2 - (Game.fontHeight >> 1);
		textEffect.targetX = textEffect.x;
		textEffect.targetY = textEffect.y;
		textEffect.phase = 0;
		textEffect.mode = 4;
		this.floatingTexts.addElement(textEffect);
		scriptCommand.text = null;
	}

	private static int[] gridToScreen(int cellXHalf, final int n)
	{
		final int[] array = new int[2];
		if(cellXHalf<0){
			final ScriptRunner cellYHalf = findActor(n);
			array[0] = cellYHalf.cellX;
			if(cellXHalf==-1){
				array[1] = cellYHalf.cellY - cellYHalf.rowOffset/2;
			}else if (cellXHalf==-2){
				array[1] = cellYHalf.cellY;
			}else{
				array[1] = cellYHalf.cellY+ cellYHalf.rowOffset/2;
			}
		}
		else if(cellXHalf < 22)
		{
			array[0] = FightMenu.gridX + FightMenu.cellWidth * cellXHalf + (FightMenu.cellWidth >> 1);
			array[1] = FightMenu.gridY + FightMenu.cellHeight * n + (FightMenu.cellHeight >> 1);
		}
		else if (cellXHalf < 44)
		{
			cellXHalf -= 22;
			array[0] = FightMenu.gridX + FightMenu.cellWidth * cellXHalf;
			array[1] = FightMenu.gridY + FightMenu.cellHeight * (n - 26);
		}
		return array;
	}

	private static ScriptRunner findActor(final int n)
	{
		int i = 0;
		ScriptRunner scriptRunner = null;
		final int size = FightMenu.actors.size();
		while (i < size)
		{
			scriptRunner = (ScriptRunner)FightMenu.actors.elementAt(i);
			if (n == scriptRunner.npcId)
			{
				return scriptRunner;
			}
			++i;
		}
		return null;
	}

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

	private ScriptRunner findTarget(final int n, final boolean b)
	{
		int i = 0;
		ScriptRunner scriptRunner = null;
		if (n == 8)
		{
			return null;
		}
		final int size = FightMenu.actors.size();
		for (; i < size; ++i)
		{
			scriptRunner = (ScriptRunner)FightMenu.actors.elementAt(i);
			scriptRunner.highlighted = false;
		}
		if (b)
		{
			int n2 = this.targetIndex + 1;
			while (n2 < size)
			{
				scriptRunner = (ScriptRunner)FightMenu.actors.elementAt(n2);
				if (this.matchesFilter(n, scriptRunner))
				{
					this.targetIndex = (byte)n2;
					scriptRunner.highlighted = true;
					return scriptRunner;
				}
				++n2;
			}
			int n3 = 0;
			while (n3 <= this.targetIndex)
			{
				scriptRunner = (ScriptRunner)FightMenu.actors.elementAt(n3);
				if (this.matchesFilter(n, scriptRunner))
				{
					this.targetIndex = (byte)n3;
					scriptRunner.highlighted = true;
					return scriptRunner;
				}
				++n3;
			}
		}
		else
		{
			int n4 = this.targetIndex - 1;
			while (n4 >= 0)
			{
				scriptRunner = (ScriptRunner)FightMenu.actors.elementAt(n4);
				if (this.matchesFilter(n, scriptRunner))
				{
					this.targetIndex = (byte)n4;
					scriptRunner.highlighted = true;
					return scriptRunner;
				}
				--n4;
			}
			int n5 = size - 1;
			while (n5 >= this.targetIndex)
			{
				scriptRunner = (ScriptRunner)FightMenu.actors.elementAt(n5);
				if (this.matchesFilter(n, scriptRunner))
				{
					this.targetIndex = (byte)n5;
					scriptRunner.highlighted = true;
					return scriptRunner;
				}
				--n5;
			}
		}
		return null;
	}

	private boolean matchesFilter(final int n, final ScriptRunner scriptRunner)
	{
		boolean b = false;
		switch (n)
		{
		case 0:
			if (scriptRunner.npcId == this.playerId + 3)
			{
				b = true;
			}
			break;
		case 1:
			if (scriptRunner.cellFlags == 0 && !scriptRunner.busy)
			{
				b = true;
			}
			break;
		case 2:
			if (scriptRunner.cellFlags == 1 && !scriptRunner.busy)
			{
				b = true;
			}
			break;
		case 3:
			if (scriptRunner.cellFlags == 0 && !scriptRunner.busy)
			{
				b = true;
			}
			break;
		case 4:
			if (scriptRunner.cellFlags == 1 && !scriptRunner.busy)
			{
				b = true;
			}
			break;
		case 5:
			if (!scriptRunner.busy)
			{
				b = true;
			}
			break;
		case 6:
			if (scriptRunner.npcId == this.playerId)
			{
				b = true;
			}
			break;
		case 7:
			if (scriptRunner.cellFlags == 0 && scriptRunner.busy)
			{
				b = true;
			}
			break;
		case 9:
			if (scriptRunner.cellFlags == 1 && scriptRunner.busy)
			{
				b = true;
			}
			break;
		case 10:
			if (scriptRunner.cellFlags == 0)
			{
				b = true;
			}
			break;
		case 11:
			if (scriptRunner.cellFlags == 1)
			{
				b = true;
			}
			break;
		case 12:
			b = true;
			break;
		case 8:
		default:
		}
		return b;
	}
}
