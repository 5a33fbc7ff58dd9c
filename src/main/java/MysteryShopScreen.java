/*
 * Draws full-screen transitions and a loading screen on a MIDP Graphics, one frame per paint call,
 * with the frame chosen by mode and step. A transition begins with startTransitionAt or
 * startTransitionHold, which set mode and step and mark the screen dirty, but do nothing while
 * Game.sessionState.lockMode is 1. Callers change step between paints, apart from the jumps paint
 * makes at step 0 in modes 0 and 5. paint clears dirty once a mode passes its last frame, but mode
 * 1 has no last frame, so finishTransition clears it. Modes 2 to 4 wipe black strips in and out
 * using cellSize and speed, and a held frame pauses them on a black screen with a progress bar.
 */
import javax.microedition.lcdui.Graphics;

public final class MysteryShopScreen {

  /**
   * True from the start of a transition until paint passes its final frame; a held frame, mode 1
   * and unknown modes leave it set.
   */
  public boolean dirty;

  /**
   * Selects the transition; paint handles 0 to 5 and draws nothing for any other value.
   */
  public int mode;

  /**
   * Frame index within the current mode, reset by the start methods; paint only rewrites it from
   * 0, to 10 in mode 0 and to 6 in mode 5.
   */
  public int step;

  /**
   * Strip thickness in pixels for the wipe modes.
   */
  public int cellSize;

  /**
   * Pixels a strip grows or shrinks per step; with cellSize 30 a strip is full after 6 steps.
   */
  public int speed;

  /**
   * Loaded when mode 1 reaches step 3 and drawn on every later step of that mode.
   */
  public Avatar avatar;

  /**
   * Wrapped tip lines, rebuilt at mode 1 step 3; null until then, which paintHint checks.
   */
  public ItemChain hintBox;

  public int screenWidth;

  public int screenHeight;

  // Constructors

  public MysteryShopScreen() {
    screenWidth = 240;
    screenHeight = 320;
    cellSize = 30;
    speed = 5;
  }

  /**
   * Ignored while Game.sessionState.lockMode is 1, so a locked state keeps the current transition
   * running.
   */
  public final void startTransitionAt(int newMode, int startStep) {
    if (Game.sessionState.lockMode == 1) {
      return;
    }
    mode = newMode;
    step = startStep;
    // Clears any earlier hold so the wipe runs to its end and can clear dirty.
    holdFrame = false;
    dirty = true;
  }

  public final void startTransitionHold(int newMode, boolean hold) {
    if (Game.sessionState.lockMode == 1) {
      return;
    }
    mode = newMode;
    // The hold only takes effect once step reaches 10 in modes 2 to 4.
    step = 0;
    holdFrame = hold;
    dirty = true;
  }

  public final void paint(Graphics g) {
    g.setClip(0, 0, screenWidth, screenHeight);
    // Black is set once here; the wipe modes fill with it without setting a colour again.
    g.setColor(0);
    switch (mode) {
      case 0: {
        // Step 0 paints black and jumps to 10, so steps 1 to 10 draw nothing, 11 to 13 draw, and
        // step 14 onward ends the transition.
        if (step == 0) {
          step = 10;
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
          return;
        }
        if (step - 10 == 1) {
          Game.fillBlackRect(g, 0, 0, screenWidth, screenHeight);
          return;
        }
        if (step - 10 == 2) {
          Game.fillBlackRect(g, 0, 0, screenWidth, screenHeight);
          return;
        }
        if (step - 10 == 3) {
          Game.fillBlackRect(g, 0, 0, screenWidth, screenHeight);
          return;
        }
        if (step - 10 > 3) break;
        return;
      }
      case 1: {
        // Steps 0 to 2 darken, step 3 sets up the loading screen, and any other step draws the
        // panel, avatar and bar.
        if (step == 0) {
          Game.fillBlackRect(g, 0, 0, screenWidth, screenHeight);
          return;
        }
        if (step == 1) {
          Game.fillBlackRect(g, 0, 0, screenWidth, screenHeight);
          return;
        }
        if (step == 2) {
          Game.fillBlackRect(g, 0, 0, screenWidth, screenHeight);
          return;
        }
        if (step == 3) {
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
          Game.statusTimer = 60;
          // Picks avatar 209 or 210 from the parity of Game.frameCounter; the sign flip keeps a
          // negative tick from giving 208.
          avatar = ScriptRunner.loadAvatar(209 + ((Game.frameCounter % 2 > 0) ? (Game.frameCounter % 2) : (-(Game.frameCounter % 2))));
          // Pick a random tip when tips exist and nothing is pending, else the default tip
          String hintText;
          if ((Game.tips.size() > 0) && (Game.sessionState.pendingList.size() == 0)) {
            hintText = (String) Game.tips.elementAt(Game.frameCounter % Game.tips.size());
          } else {
            hintText = "\u630917\u8fdb\u5165\u7684\u795e\u79d8\u5546\u5e97\u91cc\u6709\u5f88\u591a\u597d\u4e1c\u897f";
          }
          hintBox = new ItemChain(57, screenHeight - 20);
          int i = 0;
          while (i < hintText.length()) {
            MenuItem mi = new MenuItem();
            // layout returns the next unread index, so each pass consumes one wrapped line of up
            // to 120 wide; it must advance or this loop never ends.
            i = mi.layout(hintText, i, 120, '9', '9');
            hintBox.append(mi);
          }
          return;
        }
        // Panel first, then the sprite frame for this step, then the bar on top.
        paintFrame(g);
        Game.drawSpriteFrame(g, step, avatar);
        paintProgressBar(g, 49, screenHeight - 50, Game.statusTimer);
        return;
      }
      case 2: {
        if (step < 10) {
          // 240/30+1 gives nine columns; column i starts one step after column i-1, and its width
          // is (step-i)*speed capped at cellSize, so at step 4 column 1 is 15 wide.
          for (int i = 0; i < (screenWidth / cellSize + 1); i++) {
            if (step - i > 0) {
              g.fillRect(i * cellSize, 0, (((step - i) * speed) < cellSize) ? ((step - i) * speed) : cellSize, screenHeight);
            }
          }
        } else {
          if (holdFrame) {
            g.fillRect(0, 0, screenWidth, screenHeight);
            // A statusTimer of -1 is replaced with 60 before drawing so the bar offset is never
            // computed from the sentinel.
            if (Game.statusTimer == -1) {
              Game.statusTimer = 60;
            }
            paintProgressBar(g, 49, screenHeight - 50, Game.statusTimer);
            return;
          }
          // Column i's left edge moves right by (step-10-i)*speed as its width shrinks by the same
          // amount; at step 14, column 2 starts at 70 and is 20 wide.
          for (int i = 0; i < (screenWidth / cellSize + 1); i++) {
            g.fillRect(i * cellSize + (step - 10 - i) * speed, 0,
                (cellSize - (step - 10 - i) * speed) < 0 ? 0 : (cellSize - (step - 10 - i) * speed), screenHeight);
          }
        }
        // Only from step 20 does the wipe count as done and clear dirty.
        if (step >= 20) break;
        return;
      }
      case 3: {
        if (step < 10) {
          // Same as mode 2 with 11 rows (320/30+1) growing downward.
          for (int i = 0; i < (screenHeight / cellSize + 1); i++) {
            if (step - i > 0) {
              g.fillRect(0, i * cellSize, screenWidth,
                  (((step - i) * speed) < cellSize) ? ((step - i) * speed) : cellSize);
            }
          }
        } else {
          if (holdFrame) {
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (Game.statusTimer == -1) {
              Game.statusTimer = 60;
            }
            paintProgressBar(g, 49, screenHeight - 50, Game.statusTimer);
            return;
          }
          for (int i = 0; i < (screenHeight / cellSize + 1); i++) {
            g.fillRect(0, i * cellSize + (step - 10 - i) * speed, screenWidth,
                (cellSize - (step - 10 - i) * speed) < 0 ? 0 : (cellSize - (step - 10 - i) * speed));
          }
        }
        if (step >= 20) break;
        return;
      }
      case 4: {
        if (step < 10) {
          // Six band pairs (320/30/2+1) grow outward from the centre line, the upper band upward
          // from h/2 - i*cellSize and the lower band downward from h/2 + i*cellSize; at step 3,
          // band 1 is 10 high at y 120 and y 190.
          for (int i = 0; i < (screenHeight / cellSize / 2 + 1); i++) {
            if ((step - i) * speed > 0) {
              g.fillRect(0, screenHeight / 2 - i * cellSize - (cellSize - ((cellSize - (step - i) * speed) < 0 ? 0 : (cellSize - (step - i) * speed))), screenWidth, (((step - i) * speed) < cellSize) ? ((step - i) * speed) : cellSize);
              g.fillRect(0, screenHeight / 2 + i * cellSize, screenWidth, (((step - i) * speed) < cellSize) ? ((step - i) * speed) : cellSize);
            }
          }
        } else {
          if (holdFrame) {
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (Game.statusTimer == -1) {
              Game.statusTimer = 60;
            }
            paintProgressBar(g, 49, screenHeight - 50, Game.statusTimer);
            return;
          }
          // Each band keeps its outer edge while its inner edge recedes by d=(step-10-i)*speed; at
          // step 12, band 0 spans 130 to 150 and 170 to 190.
          for (int i = 0; i < (screenHeight / cellSize / 2 + 1); i++) {
            g.fillRect(0, screenHeight / 2 - (i + 1) * cellSize + (step - 10 - i) * speed - (cellSize - ((cellSize - (step - 10 - i) * speed) < 0 ? 0 : (cellSize - (step - 10 - i) * speed))), screenWidth, (cellSize - (step - 10 - i) * speed) < 0 ? 0 : (cellSize - (step - 10 - i) * speed));
            g.fillRect(0, screenHeight / 2 + i * cellSize + (step - 10 - i) * speed, screenWidth, (cellSize - (step - 10 - i) * speed) < 0 ? 0 : (cellSize - (step - 10 - i) * speed));
          }
        }
        if (step >= 20) break;
        return;
      }
      case 5: {
        // Step 0 moves to 6 and draws that frame in the same call.
        if (step == 0) {
          step = 6;
        }
        if (step == 6) {
          Game.fillBlackRect(g, 0, 0, screenWidth, screenHeight);
          return;
        }
        if (step == 7) {
          Game.fillBlackRect(g, 0, 0, screenWidth, screenHeight);
          return;
        }
        if (step == 8) {
          Game.fillBlackRect(g, 0, 0, screenWidth, screenHeight);
          return;
        }
        if ((step == 9) || (step == 10)) {
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
          return;
        }
        if (step == 11) {
          Game.fillBlackRect(g, 0, 0, screenWidth, screenHeight);
          return;
        }
        if (step == 12) {
          Game.fillBlackRect(g, 0, 0, screenWidth, screenHeight);
          return;
        }
        if (step == 13) {
          Game.fillBlackRect(g, 0, 0, screenWidth, screenHeight);
          return;
        }
        // Steps 1 to 5 and 14 onward end the transition.
        break;
      }
      default:
        return;
    }
    dirty = false;
  }

  private void paintFrame(Graphics g) {
    int w = screenWidth;
    int h = screenHeight;
    g.setClip(0, 0, w, h);
    // Centres the 128-wide panel and puts it a third of the spare height down; at 240x320 that is
    // x 56, y 59.
    int rx = (w - 128) / 2;
    int ry = (h - 141) / 3;
    g.setColor(0);
    g.fillRect(0, 0, w, h);
    g.setColor(16560128);
    // Two nested rounded outlines around the whole screen, with corner images on top.
    StringUtil.drawRoundedBorder(g, 0, 0, w - 1, h - 1, 24, 24);
    g.setColor(7879168);
    StringUtil.drawRoundedBorder(g, 1, 1, w - 3, h - 3, 23, 23);
    StringUtil.drawCorners(g, Game.getCachedImage("rect"), 0, 0, w, h);
    g.setColor(16560128);
    // Three nested outlines, then the fill inside them and corner images.
    StringUtil.drawRoundedBorder(g, rx, ry, 127, 140, 1, 1);
    g.setColor(8947074);
    StringUtil.drawRoundedBorder(g, rx + 1, ry + 1, 125, 138, 1, 1);
    g.setColor(723208);
    StringUtil.drawRoundedBorder(g, rx + 2, ry + 2, 123, 136, 1, 1);
    g.setColor(3547672);
    g.fillRect(rx + 3, ry + 3, 123, 136);
    StringUtil.drawCorners(g, Game.getCachedImage("rect2"), rx + 2, ry + 2, 125, 138);
    paintHint(g, ry + 10);
  }

  private void paintHint(Graphics g, int y) {
    g.setFont(Game.font);
    g.setColor(0xFFFFFF);
    // Anchor 17 is HCENTER|TOP, so the label is centred across the screen.
    g.drawString("\u5C0F\u63D0\u793A\uFF1A", screenWidth / 2, y, 17);
    if (hintBox != null) {
      // Offset by 60, half the 120 wrap width used when the lines were laid out, so the block sits
      // centred under the label.
      hintBox.paintItems(g, screenWidth / 2 - 60, y + Game.fontHeight);
    }
  }

  /**
   * Draws the whole jd image as the frame, then the same image 11 rows higher inside a 124x6
   * window, so the window shows its rows from row 11 on, slid right by cur; with cur 60 that copy
   * starts at x+42.
   */
  public static void paintProgressBar(Graphics g, int x, int y, int cur) {
    g.setClip(x, y, 142, 11);
    g.drawImage(Game.getCachedImage("jd"), x, y, 0);
    g.setClip(x + 9, y + 2, 124, 6);
    g.drawImage(Game.getCachedImage("jd"), x + 2 + cur - 20, y + 2 - 11, 0);
  }

  public final void finishTransition() {
    // Mode 1 never reaches the end of paint, so only this call clears its dirty flag.
    if (mode == 1) {
      dirty = false;
    }
  }

  /**
   * When true, modes 2 to 4 stop at step 10 on a black screen with the progress bar, and dirty
   * stays set.
   */
  private boolean holdFrame;
}
