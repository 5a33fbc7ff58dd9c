/*
 * Runs a login front end on a Canvas-based UI: a five-entry main menu, a two-option picker, a
 * three-slot carousel and a two-option server picker, chosen by the static screenState (0, 60, 80
 * and 100; render also draws 110 like 60). Key input goes through handleKey, and handlePointer
 * turns taps into the same codes, with -6 acting as select and -7 as back. Server replies arrive
 * as strings through handleMessages, which changes state, stores credentials in Game.savedData and
 * queues follow-up messages. render reads itemPositions, directionFlags, cursorIndex and
 * moveCooldown, and also advances the bobbing and rotation animations, so animation speed follows
 * the frame rate. loadRoute, resumeSession and findLine pick a server and line from menu strings
 * in savedData and leave the result in serverName, lineIndex and Game.proxyAddress.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoginScreen implements Screen {
  /**
   * Static and shared by every instance, and reset to 0 by the constructor. Each branch in
   * handleKey, handlePointer and render is chosen by its value.
   */
  public static int screenState = 0;
  
  public Image registImage1;
  
  public Image registImage2;
  
  public Image quickEnterImage1;
  
  public Image quickEnterImage2;
  
  public Image enterImage1;
  
  public Image enterImage2;
  
  public Image exitImage1;
  
  public Image exitImage2;
  
  public Image helpImage1;
  
  public Image helpImage2;
  
  public Image networkImage1;
  
  public Image networkImage2;
  
  public Image footerImage;
  
  public Image headerImage;
  
  public Image companyImage;
  
  public Image selectMarkImage;
  
  public Image[] starImages = new Image[2];
  
  public Image cloudImage;
  
  /**
   * Packed coordinates: slot s keeps x at index 2s and y at 2s+1, so six entries cover three
   * slots. render writes these every frame, and the pointer hit boxes read them.
   */
  public int[] itemPositions = new int[6];
  
  /**
   * Bob direction for each slot. True means the slot's y falls by one step per frame (moves up),
   * and false means it rises. Only slot 1 starts true.
   */
  public boolean[] directionFlags;
  
  /**
   * True when the stored user name exists and its first character is not '\037'. It picks the
   * quick-enter or register art for row 0 and decides whether showAccountInfo lists credentials.
   */
  public boolean hasAccount = false;
  
  /**
   * Main menu row, 0 to 4. Keys and taps wrap or clamp it to that range, and drawMainMenu places
   * the highlight at 181 + 26 × index.
   */
  public static int selectedIndex = 0;
  
  /**
   * Three slots, any of which may be null. Null slots still take part in the carousel and draw
   * only their cloud.
   */
  public ScriptRunner[] characters;
  
  /**
   * Carousel size used for wraparound in state 80. loadMenu always sets it to 3, whatever the
   * number of entries.
   */
  public int itemCount;
  
  public String characterName;
  
  /**
   * The last "<r>charset" reply. Back in state 60 calls loadMenu on it to return to the carousel,
   * and back in state 80 clears it.
   */
  public String menuText;
  
  /**
   * Set by a "<r>create" reply. Once set, select in state 60 sends a 1-based slot command and
   * returns to the main menu instead of sending the plain command.
   */
  public boolean created;
  
  public String appName;
  
  /**
   * Frames left in a carousel rotation. Each move sets it to 9, render counts it down, and moves
   * are ignored until it reaches 0.
   */
  public int moveCooldown;
  
  /**
   * Countdown for the selected slot's feature animation. While it is positive the feature
   * animation plays. When drawMenuItem brings it to -20 it restarts at frameCount, so 20 idle
   * frames separate the plays.
   */
  public int remainingFrames;
  
  public int frameCount;
  
  /**
   * Row chosen by the previous tap. A tap on a new row only selects it, and a second tap on the
   * same row activates it.
   */
  public int lastIndex = 0;
  
  /**
   * Direction of the last rotation. render uses it to pick which arcs the three slots travel.
   */
  public boolean movingRight;
  
  /**
   * In states 60 and 100 it toggles between 0 and 1. In state 80 it runs from 0 to itemCount-1
   * with wraparound.
   */
  public int cursorIndex;
  
  /**
   * Cursor at the start of a rotation. The animation is drawn relative to it, and it is updated to
   * cursorIndex when moveCooldown reaches 0.
   */
  public int savedIndex;
  
  /**
   * Field initialisers run before the constructor body, so topY and bottomY use the screen height
   * from before the constructor forces 320. With 320 they would be 160 and 240.
   */
  public int topY = Game.screenHeight / 2;
  
  public int bottomY = 3 * Game.screenHeight / 4;
  
  private MenuItem emptySlotLabel = new MenuItem();
  
  /**
   * Set to 1 or 2 in state 100 just before Game.submitLogin.
   */
  public static int serverChoice = 1;
  
  /**
   * Set after credentials are entered through "<logon". It makes "<r>finish_getua" queue the
   * borough menu, lets "selectLine" submit even without stored credentials, and is cleared by
   * "setted".
   */
  public static boolean uaRequested = false;
  
  public Random random = new Random();
  
  /**
   * Height of the selection frame. It starts at 76 and becomes sprite height + 10 + fontHeight.
   * Frames are raised by (dialogHeight - 76) so their bottom edge stays put: a 60 px sprite with
   * 16 px font gives 86, lifted 10 px.
   */
  private int dialogHeight = 76;
  
  /**
   * Server line number. It appears in titles and is written into the fourth character of
   * Game.proxyAddress by "selectLine".
   */
  public static int lineIndex;
  
  public static String serverName;
  
  /**
   * Loads the menu art, fixes the logical screen size at 240×320 and sets hasAccount from the
   * stored user name. When there is no account it places the two picker slots. It finishes by
   * clearing the slots and resetting both static selections.
   */
  public LoginScreen() {
    String[] arrayOfString = { "", "", "", "" };
    if (this.appName == null) {
      String version = Game.buildVersionString(null);
      // Keeps the version text before its first dot, which render draws at the top right of the
      // main menu. The version text must contain a dot for this substring to succeed.
      this.appName = version.substring(0, version.indexOf("."));
    } 
    this.emptySlotLabel.layout("", 0, 1000, '0', '0');
    Game.loadImage("cgmenuback");
    for (byte b = 0; b < 2; b++)
      this.starImages[b] = Game.loadImage("star" + (b + 1)); 
    Game.loadImage("regist");
    this.networkImage1 = Game.loadImage("cgNetwork1");
    this.networkImage2 = Game.loadImage("cgNetwork2");
    this.enterImage1 = Game.loadImage("cgEnter1");
    this.enterImage2 = Game.loadImage("cgEnter2");
    this.exitImage1 = Game.loadImage("cgExit1");
    this.exitImage2 = Game.loadImage("cgExit2");
    this.helpImage1 = Game.loadImage("cgHelp1");
    this.helpImage2 = Game.loadImage("cgHelp2");
    this.registImage1 = Game.loadImage("regist1");
    this.registImage2 = Game.loadImage("regist2");
    Game.loadImage("quickEnter");
    this.quickEnterImage1 = Game.loadImage("quickEnter1");
    this.quickEnterImage2 = Game.loadImage("quickEnter2");
    this.footerImage = Game.loadImage("");
    this.selectMarkImage = Game.loadImage("choosemark");
    Game.loadImage("");
    Game.loadImage("arrow");
    Game.loadImage("covermenu");
    Game.loadImage("free");
    Game.loadImage("enter");
    this.headerImage = Game.loadImage("");
    Game.loadImage("");
    Game.loadImage("");
    this.companyImage = Game.loadImage("cgcompany");
    this.itemPositions = new int[6];
    this.directionFlags = new boolean[3];
    // Overwritten after topY and bottomY were already computed, so those two keep the earlier
    // height.
    Game.screenWidth = 240;
    Game.screenHeight = 320;
    this.directionFlags[1] = true;
    this.cloudImage = Game.loadImage("cloud");
    String user;
    // The assignment inside the condition both fetches and tests the name. A null name, or one
    // starting with '\037', leaves hasAccount false.
    if ((user = (String)Game.savedData.get("", Game.frameCounter)) != null && user.charAt(0) != '\037')
      this.hasAccount = true; 
    if (!this.hasAccount)
      initPositions(); 
    this.characters = new ScriptRunner[3];
    screenState = 0;
    selectedIndex = 0;
  }
  
  /**
   * Returns -1000 on every path. Otherwise it maps the key to a game action and dispatches on
   * screenState. The raw codes -6 and -7 are compared directly so soft keys work next to FIRE.
   */
  public final int handleKey(int keyCode) {
    if (keyCode == -1000)
      return -1000; 
    int action = (keyCode == -1000) ? -1000 : Game.mapKeyCode(keyCode);
    if (screenState == 0) {
      // Rows wrap at both ends: LEFT or UP at row 0 goes to 4, and RIGHT or DOWN at row 4 goes to
      // 0.
      if (action == Canvas.LEFT || action == Canvas.UP) {
        selectedIndex--;
        if (selectedIndex < 0)
          selectedIndex = 4; 
      } else if (action == Canvas.RIGHT || action == Canvas.DOWN) {
        selectedIndex++;
        if (selectedIndex > 4)
          selectedIndex = 0; 
      } else if (action == Canvas.FIRE || keyCode == -6) {
        if (selectedIndex == 0) {
          Game.proxyAddress = null;
          showAccountInfo();
        } else if (selectedIndex == 1) {
          Game.proxyAddress = null;
          // When either credential is missing, ConnectionBootstrap starts in mode 2. Otherwise a
          // two-field input is queued whose action targets "<logon", so the entered values come
          // back through the "<logon" branch of handleMessage.
          String user = (String)Game.savedData.get("", Game.frameCounter);
          String password = (String)Game.savedData.get("", Game.frameCounter);
          if (user == null || password == null) {
            ConnectionBootstrap.mode = 2;
            new ConnectionBootstrap();
          } else {
            String prompt = "<input2(x:\033<logon)(t:请输入)(24-0)(24-1)>您的账号";
            if (user == null || user.charAt(0) == '\037') {
              prompt = prompt + "";
            } else {
              prompt = prompt + "" + user + "" + password;
            } 
            Game.messageQueue.addElement(prompt + "");
          } 
        } else if (selectedIndex == 2) {
          byte[] helpData = Game.readResource("");
          // Reverses the resource encoding through Game.xorChain, seeded with the low byte of the
          // data length, before decoding the bytes as UTF-8. An encoding failure is only printed.
          Game.xorChain(helpData, (byte)(helpData.length & 0xFF));
          try {
            String helpText = new String(helpData, "UTF-8");
            Game.input.showDialog("" + helpText);
          } catch (Exception e) {
            e.printStackTrace();
          } 
        } else if (selectedIndex == 3) {
          // Builds a dialog showing the current connection type, followed by four choices numbered
          // 0 to 3 in "|[" entries.
          String menu = "" + Game.connectionType + "" + "" + "";
          String[] labels = { "", "", "", "" };
          for (int k = 0; k < labels.length; k++)
            menu = menu + "|[" + k + "" + labels[k]; 
          Game.input.showDialog(menu);
        } else if (selectedIndex == 4) {
          new ExitDialog();
        } 
      } 
    } else if (screenState == 60) {
      if (action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.UP || action == Canvas.DOWN) {
        // Any direction key toggles between the two options, because XOR with 1 maps 0 to 1 and 1
        // to 0.
        this.cursorIndex ^= 0x1;
      } else if (keyCode == -6 || action == Canvas.FIRE) {
        String spriteId = String.valueOf(this.characters[this.cursorIndex].spriteId);
        if (this.created) {
          // The command carries the 1-based slot, so cursor 1 sends slot 2. statusTimer is set to
          // 60 here as in the other waiting steps.
          Game.enqueueCommand("" + (1 + this.cursorIndex));
          screenState = 0;
          Game.statusTimer = 60;
        } else {
          Game.enqueueCommand("");
        } 
      } else if (keyCode == -7 && 
        this.menuText != null) {
        loadMenu(this.menuText);
      } 
    } else if (screenState == 80) {
      if (action == Canvas.LEFT) {
        // Rotation is ignored while the previous one is still animating, so presses within the
        // 9-frame animation are dropped.
        if (this.moveCooldown == 0) {
          this.cursorIndex--;
          this.moveCooldown = 9;
          this.movingRight = false;
          if (this.cursorIndex < 0)
            this.cursorIndex = this.itemCount - 1; 
        } 
      } else if (action == Canvas.RIGHT) {
        if (this.moveCooldown == 0) {
          this.cursorIndex++;
          this.moveCooldown = 9;
          this.movingRight = true;
          if (this.cursorIndex >= this.itemCount)
            this.cursorIndex = 0; 
        } 
      } else if (keyCode == -6 || action == Canvas.FIRE) {
        // An occupied slot that passes the title check re-lays the carousel and queues a menu
        // whose "selectChar" + slot reply handleMessage forwards. Any other slot falls back to the
        // two-option picker through resetMenu.
        if (this.characters[this.cursorIndex] != null) {
          if (!"".equals(this.characters[this.cursorIndex].title)) {
            screenState = 80;
            layoutItems();
            Game.messageQueue.addElement("<menu(s)(nonum)(g:a)(c)>|[\033selectChar" + (this.cursorIndex + 1) + "" + (this.cursorIndex + 1) + "");
          } else {
            resetMenu();
          } 
        } else {
          resetMenu();
        } 
      } else if (keyCode == -7) {
        // Back leaves the carousel. It clears the status text and login step and forgets menuText,
        // so back in state 60 can no longer reload the carousel.
        Game.statusText = "";
        Game.loginStep = 0;
        screenState = 0;
        this.menuText = null;
      } 
    } else if (screenState == 100) {
      if (action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.UP || action == Canvas.DOWN) {
        this.cursorIndex ^= 0x1;
      } else if (keyCode == -6 || action == Canvas.FIRE) {
        // Both options record serverChoice, submit the login and start a one-step overlay
        // transition; they differ only in the choice value.
        if (this.cursorIndex == 0) {
          serverChoice = 1;
          Game.submitLogin();
          Game.instance.overlay.startTransitionHold(1, false);
        } else if (this.cursorIndex == 1) {
          serverChoice = 2;
          Game.submitLogin();
          Game.instance.overlay.startTransitionHold(1, false);
        } 
      } else if (keyCode == -7) {
        Game.enqueueCommand("");
      } 
    } 
    return -1000;
  }
  
  /**
   * Returns null when the current state consumes the point, and returns the point unchanged in
   * states it does not handle. A null point checks instead for a long hold on the active touch.
   */
  public final int[] handlePointer(int[] point) {
    if (point != null) {
      if (screenState == 0) {
        if (Game.hitTest(point, 99, 181, 132, 285)) {
          // Rows are 26 px tall from y 181, so a tap at y 240 gives (240 - 181) / 26 = 2, the help
          // row. Results above 4 are clamped.
          selectedIndex = (point[1] - 181) / 26;
          if (selectedIndex > 4)
            selectedIndex = 4; 
          if (this.lastIndex != selectedIndex) {
            this.lastIndex = selectedIndex;
          } else {
            // A second tap on the row already chosen runs the same path as the select soft key.
            handleKey(-6);
          } 
        } 
        return null;
      } 
      if (screenState == 80) {
        if (Game.hitBottomLeft(point)) {
          handleKey(-6);
        } else if (Game.hitBottomRight(point)) {
          handleKey(-7);
        } 
        // A tap in the box starting 30 px above and left of slot 0's position rotates left, like
        // LEFT, and only when no rotation is running.
        if (Game.hitTest(point, this.itemPositions[0] - 30, this.itemPositions[1] - 30, 10 + this.cloudImage.getWidth(), this.dialogHeight) && 
          this.moveCooldown == 0) {
          this.cursorIndex--;
          this.moveCooldown = 9;
          this.movingRight = false;
          if (this.cursorIndex < 0)
            this.cursorIndex = this.itemCount - 1; 
        } 
        return null;
      } 
      if (screenState == 100) {
        if (Game.hitBottomLeft(point)) {
          handleKey(-6);
        } else if (Game.hitBottomRight(point)) {
          handleKey(-7);
        } 
        // These boxes match the frames drawn by drawMenuItem: x minus half the cloud width, y
        // raised by 26 + fontHeight and by the dialogHeight growth. Slot 1's box is tested first,
        // so it wins where the two overlap.
        if (Game.hitTest(point, this.itemPositions[2] - this.cloudImage.getWidth() / 2, this.itemPositions[3] - (26 + Game.fontHeight) - (this.dialogHeight - 76), 10 + this.cloudImage.getWidth(), this.dialogHeight)) {
          this.cursorIndex = 1;
        } else if (Game.hitTest(point, this.itemPositions[0] - this.cloudImage.getWidth() / 2, this.itemPositions[1] - (26 + Game.fontHeight) - (this.dialogHeight - 76), 10 + this.cloudImage.getWidth(), this.dialogHeight)) {
          this.cursorIndex = 0;
        } 
        return null;
      } 
      if (screenState == 60) {
        if (Game.hitBottomLeft(point)) {
          handleKey(-6);
        } else if (Game.hitBottomRight(point)) {
          handleKey(-7);
        } 
        if (Game.hitTest(point, this.itemPositions[2] - this.cloudImage.getWidth() / 2, this.itemPositions[3] - (26 + Game.fontHeight) - (this.dialogHeight - 76), 10 + this.cloudImage.getWidth(), this.dialogHeight)) {
          this.cursorIndex = 1;
        } else if (Game.hitTest(point, this.itemPositions[0] - this.cloudImage.getWidth() / 2, this.itemPositions[1] - (26 + Game.fontHeight) - (this.dialogHeight - 76), 10 + this.cloudImage.getWidth(), this.dialogHeight)) {
          this.cursorIndex = 0;
        } 
        return null;
      } 
    } else if (Game.activeTouch != null) {
      // A touch held for more than 7 ticks in the lower-left area of the main menu, with no screen
      // stacked, acts as select. The touch and hold count are then cleared so it fires once.
      if (screenState == 0 && 
        Game.hitTest(Game.activeTouch, 3, 180, 82, 315) && Game.holdTicks > 7 && Game.input.screenStack
        .size() == 0) {
        handleKey(-6);
        Game.activeTouch = null;
        Game.holdTicks = 0;
      } 
      return null;
    } 
    return point;
  }
  
  /**
   * Offers each string element to handleMessage and skips array elements. Handled elements are
   * removed in place, and a negative result stops the scan and is returned.
   */
  public final byte handleMessages(Vector messages) {
    int index = 0;
    // Handled messages are removed, so the index only advances past unhandled ones
    while (index < messages.size()) {
      byte result = 0;
      Object message = messages.elementAt(index);
      if (!message.getClass().isArray())
        result = handleMessage((String)message); 
      if (result != 0) {
        if (messages.size() > index)
          messages.removeElementAt(index); 
        if (result < 0)
          return result; 
        continue;
      } 
      index++;
    } 
    return 0;
  }
  
  /**
   * Dispatches on the message prefix and returns 1 when handled and 0 otherwise. While
   * ConnectionBootstrap is running it sees every message first, and a positive result from it ends
   * handling.
   */
  private byte handleMessage(String message) {
    String enteredUser;
    if (ConnectionBootstrap.running && ConnectionBootstrap.handleServerCommand(message) > 0)
      return 1; 
    if (message.startsWith("<logon")) {
      // The user name is the text after the 6-character "<logon" prefix up to '\036', and the
      // password is the rest. "<logonabc\036xyz" gives "abc" and "xyz". A missing separator or an
      // empty part returns to the main menu.
      int separator = message.indexOf('\036');
      if (separator == -1) {
        screenState = 0;
      } else {
        enteredUser = message.substring(6, separator);
        String enteredPassword = message.substring(separator + 1);
        if (enteredUser.length() == 0 || enteredPassword.length() == 0) {
          screenState = 0;
        } else {
          Game.savedData.put("", enteredUser);
          Game.savedData.put("", enteredPassword);
          uaRequested = true;
          // The entered credentials are saved before "<getua>0" is queued, and uaRequested records
          // that this login came from manual entry.
          Game.messageQueue.addElement("<getua>0");
          Game.statusTimer = 60;
        } 
      } 
      return 1;
    } 
    if (message.startsWith("<r>charset")) {
      loadMenu(message);
      Game.statusTimer = -1;
      return 1;
    } 
    if (message.startsWith("<r>cnt")) {
      Game.statusTimer = -1;
      return 1;
    } 
    if (message.startsWith("<r>finish_getua")) {
      // Three routes follow. A known proxy address shows that address's line menu. A manual login
      // queues the stored borough menu. Otherwise resumeSession picks a server at random and a
      // "selectLine" command follows with the line number plus one.
      if (Game.proxyAddress != null) {
        loadRoute((String)Game.savedData.get("borough", Game.frameCounter), Game.proxyAddress);
      } else if (uaRequested) {
        String borough = (String)Game.savedData.get("borough", Game.frameCounter);
        Game.messageQueue.addElement(borough);
      } else {
        loadRoute((String)Game.savedData.get("borough", Game.frameCounter), null);
        Game.enqueueCommand("\033selectLine" + (lineIndex + 1));
      } 
      return 1;
    } 
    if (message.startsWith("<r>create")) {
      resetMenu();
      Game.statusTimer = -1;
      if (message.indexOf("") > 0)
        this.created = true; 
      return 1;
    } 
    if (message.startsWith("<name")) {
      if (message.length() > 5) {
        this.characterName = message.substring(5);
        // The command carries the 1-based slot and the name: cursor 1 with name "abc" sends
        // "<create>2:abc". The screen then moves to the two-option picker and waits.
        Game.enqueueCommand("<create>" + (this.cursorIndex + 1) + ":" + this.characterName);
        screenState = 60;
        initPositions();
        Game.statusTimer = 60;
        Game.instance.overlay.startTransitionHold(1, false);
      } else {
        resetMenu();
      } 
      return 1;
    } 
    if (message.startsWith("sendData1")) {
      Game.submitLogin();
      return 1;
    } 
    if (message.startsWith("sendData2")) {
      Game.submitLogin();
      return 1;
    } 
    if (message.startsWith("back")) {
      screenState = 0;
      return 1;
    } 
    if (message.startsWith("setted")) {
      uaRequested = false;
      String user = (String)Game.savedData.get("", 0);
      String password = (String)Game.savedData.get("", 0);
      if (user == null || password == null) {
        ConnectionBootstrap.mode = 0;
        new ConnectionBootstrap();
      } else {
        // Restores the previous city id, server and line from savedData. The stored line must
        // parse as an integer, and the result feeds the "last login" menu entry.
        Game.proxyAddress = (String)Game.savedData.get("cityID", Game.frameCounter);
        serverName = (String)Game.savedData.get("server", Game.frameCounter);
        lineIndex = Integer.parseInt((String)Game.savedData.get("line", Game.frameCounter));
        Game.messageQueue.addElement("<menu(b)>选择服务器|[\033sendData2]上次登录的" + serverName + lineIndex + "");
      } 
      return 1;
    } 
    if (message.startsWith("selectLine")) {
      lineIndex = Integer.parseInt(message.substring(10));
      // The fourth character of the city id encodes the line number
      char lineChar;
      if (lineIndex >= 10) {
        lineChar = (char)(97 + lineIndex - 10);
      } else {
        lineChar = (char)(48 + lineIndex);
      } 
      char[] chars = Game.proxyAddress.toCharArray();
      chars[3] = lineChar;
      Game.proxyAddress = new String(chars);
      String user = (String)Game.savedData.get("", 0);
      String password = (String)Game.savedData.get("", 0);
      // With no stored credentials and no manual login, the player first picks a server. resetMenu
      // sets state 60, and the next line overrides it with 100.
      if (!uaRequested && (user == null || password == null)) {
        resetMenu();
        screenState = 100;
      } else {
        Game.submitLogin();
      } 
      return 1;
    } 
    if (message.startsWith("updateLine")) {
      // Shows the line menu when savedData has no "105" entry, and otherwise queues
      // "<ua>finish_1".
      if (Game.savedData.get("105", Game.frameCounter) == null) {
        MenuPanel2.showLineMenu(null);
      } else {
        Game.messageQueue.addElement("<ua>finish_1");
      } 
      Game.statusTimer = 1;
      return 1;
    } else if (message.startsWith("selectChar")) {
      // Forwards everything after the 10-character "selectChar" prefix, which is the slot number
      // from the carousel menu.
      Game.enqueueCommand("" + message.substring(10));
      Game.instance.overlay.startTransitionHold(1, false);
      return 1;
    } else if (message.startsWith("userwt")) {
      Game.proxyAddress = null;
      // Asks for credentials again, pre-filling them when the stored user name exists and does not
      // start with '\037'.
      String prompt = "<input2(x:\033<logon)(t:请输入)(24-0)(24-1)>您的账号";
      String user = (String)Game.savedData.get("", Game.frameCounter);
      String password = (String)Game.savedData.get("", Game.frameCounter);
      if (user == null || user.charAt(0) == '\037') {
        prompt = prompt + "";
      } else {
        prompt = prompt + "" + user + "" + password;
      } 
      prompt = prompt + "";
      Game.messageQueue.addElement(prompt);
      return 1;
    } 
    return 0;
  }
  
  /**
   * Queues an information message listing the stored credentials when hasAccount is set, then the
   * connection type.
   */
  private void showAccountInfo() {
    StringBuffer stringBuffer = new StringBuffer("");
    if (this.hasAccount) {
      stringBuffer.append("您当前的用户名是：\0333");
      stringBuffer.append(Game.savedData.get("", Game.frameCounter));
      stringBuffer.append("");
      stringBuffer.append(Game.savedData.get("", Game.frameCounter));
      stringBuffer.append("");
    } 
    stringBuffer.append("您当前的连接方式是：\0333");
    String[] typeNames = { "", "", "" };
    // Out-of-range connection types are written back to Game.connectionType as 0, so the lookup
    // below stays within the three-name array. Type 0 also gets an advisory sentence.
    if (Game.connectionType < 0 || Game.connectionType > 2)
      Game.connectionType = 0; 
    stringBuffer.append(typeNames[Game.connectionType]);
    if (Game.connectionType == 1) {
      stringBuffer.append("");
    } else if (Game.connectionType == 2) {
      stringBuffer.append("");
    } else {
      stringBuffer.append("\0330，如果此连接无法进入游戏，请在网络设置中尝试更换其他连接方式。");
    } 
    Game.messageQueue.addElement(stringBuffer.toString());
  }
  
  /**
   * Replaces the slots with two fixed characters, sprite 19 in slot 0 and sprite 18 in slot 1,
   * leaving slot 2 empty. It then opens the two-option picker with both slots back at their bob
   * positions.
   */
  private void resetMenu() {
    this.characters = new ScriptRunner[3];
    this.characters[0] = createCharacter("", 19, new int[0]);
    this.characters[1] = createCharacter("", 18, new int[0]);
    this.cursorIndex = 0;
    screenState = 60;
    initPositions();
  }
  
  /**
   * Each "|" entry has the form "[source]count,values:header". "[7]3,19,4,5:hdr" gives source "7",
   * parts {19,4,5}, sprite id 19 (the first value) and header "hdr". Entries fill slots in order,
   * and the carousel then opens at slot 0.
   */
  private void loadMenu(String message) {
    this.menuText = message;
    this.characters = new ScriptRunner[3];
    byte slot = 0;
    String[] entries = StringUtil.split(message.substring(12), "|");
    for (byte i = 0; i < entries.length; i++) {
      int separator = entries[i].indexOf(']');
      String sourceText = entries[i].substring(1, separator);
      entries[i] = entries[i].substring(separator + 1);
      separator = entries[i].indexOf(':');
      String header = entries[i].substring(separator + 1);
      int[] parts = parseCount(entries[i].substring(0, separator));
      this.characters[slot] = createCharacter(header, parts[0], parts);
      (this.characters[slot]).sourceText = sourceText;
      slot++;
    } 
    this.itemCount = 3;
    this.cursorIndex = 0;
    screenState = 80;
    this.savedIndex = 0;
    layoutItems();
  }
  
  // Parses "count,v1,v2,..." into an array of the given length; empty values stay 0
  private static int[] parseCount(String list) {
    String[] fields = StringUtil.split(list, ",");
    // The count is clamped to the fields present and to 0 or more. "2,7,9,4" gives {7,9}, and
    // "5,7" is clamped to 1, giving {7}.
    int count = Integer.parseInt(fields[0]);
    if (count > fields.length - 1)
      count = fields.length - 1; 
    if (count < 0)
      count = 0; 
    int[] values = new int[count];
    for (byte i = 0; i < values.length; i++) {
      if (fields[i + 1] != null && fields[i + 1].length() != 0)
        values[i] = Integer.parseInt(fields[i + 1]); 
    } 
    return values;
  }
  
  /**
   * Builds a ready-to-draw character: it parses the header, sets sprite, parts and animation frame
   * 1, and folds npcId values outside 0 to 4096 into the low 12 bits. 5000 becomes 904 and -1
   * becomes 4095.
   */
  private static ScriptRunner createCharacter(String header, int spriteId, int[] parts) {
    ScriptRunner scriptRunner = new ScriptRunner();
    scriptRunner.loaded = true;
    scriptRunner.parseHeader(header);
    scriptRunner.spriteId = (short)spriteId;
    if (parts != null)
      scriptRunner.partIds = parts; 
    scriptRunner.animFrame = 1;
    if (scriptRunner.npcId < 0 || scriptRunner.npcId > 4096)
      scriptRunner.npcId &= 0xFFF; 
    return scriptRunner;
  }
  
  public final void render(Graphics g) {
    // When a screen is stacked, every state except the carousel only clears the display, so the
    // stacked screen draws on a plain background.
    if (Game.input.screenStack.size() > 0 && screenState != 80) {
      g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      g.setColor(16777215);
      Game.fillBlackRect(g, 0, 0, Game.screenWidth, Game.screenHeight);
      return;
    } 
    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    if (screenState == 0) {
      drawBackground(g, this.footerImage);
      drawFooter(g);
      drawMainMenu(g);
      Game.drawOutlinedText(g, "" + this.appName, Game.screenWidth - 3, 3, 24);
      return;
    } 
    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    int color = g.getColor();
    g.setColor(0);
    g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
    g.setColor(color);
    if (screenState == 60 || screenState == 110) {
      // The title band sits 30% of the height above centre: with height 320, 160 - 96 = 64.
      int titleY = Game.screenHeight / 2 - Game.screenHeight * 3 / 10;
      String title = "按上下键选择男女 ";
      int width = Game.font.stringWidth(title);
      Game.instance.drawPanelFrame(g, (Game.screenWidth - width - 10) / 2, titleY - 25, width + 10, 30);
      Game.drawTextLine(g, Game.screenWidth / 2, titleY - 22, title, 16777215, 17);
      // The selected option is drawn second so its frame and title sit on top. Slot 1 bobs around
      // topY and slot 0 around bottomY, within about ±3 px.
      if (this.cursorIndex == 0) {
        drawMenuItem(g, 1, 20, 3, 1, this.topY + 3, this.topY - 3, 4, false);
        drawMenuItem(g, 0, 20, 3, 1, this.bottomY + 3, this.bottomY - 3, 4, true);
      } else {
        drawMenuItem(g, 0, 20, 3, 1, this.bottomY + 3, this.bottomY - 3, 4, false);
        drawMenuItem(g, 1, 20, 3, 1, this.topY + 3, this.topY - 3, 4, true);
      } 
      if (this.menuText == null) {
        Game.instance.drawSoftKeys(g, "", null, false);
      } else {
        Game.instance.drawSoftKeys(g, "", "", false);
      } 
    } else if (screenState == 80) {
      int titleY = Game.screenHeight / 2 - Game.screenHeight * 3 / 10;
      int width = Game.font.stringWidth("" + serverName + lineIndex + "");
      int secondWidth = Game.font.stringWidth("");
      if (width > secondWidth) {
        secondWidth = width;
      } else {
        width = secondWidth;
      } 
      Game.instance.drawPanelFrame(g, (Game.screenWidth - width - 10) / 2, titleY - 25, width + 10, 10 + 2 * Game.fontHeight);
      Game.drawTextLine(g, Game.screenWidth / 2, titleY - 20, "" + serverName + lineIndex + "", 16777215, 17);
      Game.drawTextLine(g, Game.screenWidth / 2, titleY - 20 + Game.fontHeight, "", 16777215, 17);
      // During a rotation each slot travels along an arc for 9 frames. In a right turn the two
      // front-arc slots move 3 px a frame (27 px, close to the 30 px spacing) and the third moves
      // -6 px across the back arc. When the count reaches 0, layoutItems snaps every slot to its
      // exact place.
      if (this.moveCooldown > 0) {
        if (this.movingRight) {
          animateItem(g, wrapIndex(0 + this.savedIndex, 3), 3, 3, -20, true);
          animateItem(g, wrapIndex(1 + this.savedIndex, 3), 3, 3, -20, true);
          animateItem(g, wrapIndex(2 + this.savedIndex, 3), 3, -6, -20, false);
        } else {
          animateItem(g, wrapIndex(2 + this.savedIndex, 3), 3, -3, -20, true);
          animateItem(g, wrapIndex(0 + this.savedIndex, 3), 3, -3, -20, true);
          animateItem(g, wrapIndex(1 + this.savedIndex, 3), 3, 6, -20, false);
        } 
        this.moveCooldown--;
        if (this.moveCooldown == 0) {
          layoutItems();
          this.savedIndex = this.cursorIndex;
          if (this.characters[this.cursorIndex] != null) {
            Avatar sprite;
            if ((sprite = ScriptRunner.loadAvatar((this.characters[this.cursorIndex]).spriteId)) != null) {
              // The new front character starts its feature animation, animation 20, from its first
              // frame, and remainingFrames counts down its length.
              this.frameCount = (sprite.frames[20]).length;
              this.remainingFrames = this.frameCount;
            } 
          } 
        } 
      } else {
        // At rest the two back slots use animation 3 and bob near height/2 - 30. The front slot
        // uses animation 20 with the selection frame.
        drawMenuItem(g, wrapIndex(1 + this.cursorIndex, 3), 3, 3, 1, Game.screenHeight / 2 - 27, Game.screenHeight / 2 - 32, 4, false);
        drawMenuItem(g, wrapIndex(2 + this.cursorIndex, 3), 3, 3, 1, Game.screenHeight / 2 - 27, Game.screenHeight / 2 - 32, 4, false);
        drawMenuItem(g, wrapIndex(0 + this.cursorIndex, 3), 20, 3, 1, Game.screenHeight / 2 + 17, Game.screenHeight / 2 + 12, 4, true);
      } 
      Game.instance.drawSoftKeys(g, "", "", false);
    } else if (screenState == 100) {
      int titleY = Game.screenHeight / 2 - Game.screenHeight * 3 / 10;
      String title = "" + serverName + lineIndex + "";
      int width = Game.font.stringWidth(title);
      Game.instance.drawPanelFrame(g, (Game.screenWidth - width - 10) / 2, titleY - 25, width + 10, 30);
      Game.drawTextLine(g, Game.screenWidth / 2, titleY - 22, title, 16777215, 17);
      if (this.cursorIndex == 0) {
        drawMenuItem(g, 1, 20, 3, 1, this.topY + 3, this.topY - 3, 4, false);
        drawMenuItem(g, 0, 20, 3, 1, this.bottomY + 3, this.bottomY - 3, 4, true);
      } else {
        drawMenuItem(g, 0, 20, 3, 1, this.bottomY + 3, this.bottomY - 3, 4, false);
        drawMenuItem(g, 1, 20, 3, 1, this.topY + 3, this.topY - 3, 4, true);
      } 
      Game.instance.drawSoftKeys(g, "", "", false);
    } 
  }
  
  /**
   * Draws the five rows 26 px apart from y 181, with the normal art at x 105 and the highlighted
   * art over the selected row at x 99. Anchor 20 is TOP|LEFT.
   */
  private void drawMainMenu(Graphics g) {
    if (this.hasAccount) {
      g.drawImage(this.quickEnterImage1, 105, 181, 20);
    } else {
      g.drawImage(this.registImage1, 105, 181, 20);
    } 
    g.drawImage(this.enterImage1, 105, 207, 20);
    g.drawImage(this.helpImage1, 105, 233, 20);
    g.drawImage(this.networkImage1, 105, 259, 20);
    g.drawImage(this.exitImage1, 105, 285, 20);
    if (selectedIndex == 0) {
      if (this.hasAccount) {
        g.drawImage(this.quickEnterImage2, 99, 181, 20);
      } else {
        g.drawImage(this.registImage2, 99, 181, 20);
      } 
    } else if (selectedIndex == 1) {
      g.drawImage(this.enterImage2, 99, 207, 20);
    } else if (selectedIndex == 2) {
      g.drawImage(this.helpImage2, 99, 233, 20);
    } else if (selectedIndex == 3) {
      g.drawImage(this.networkImage2, 99, 259, 20);
    } else if (selectedIndex == 4) {
      g.drawImage(this.exitImage2, 99, 285, 20);
    } 
    // The mark is clipped to a 21 px window at x 94 and drawn at x 94 or 73 on alternate frames,
    // so two parts of the image alternate and make it blink. Row 2 places it at y 181 + 52 - 5 =
    // 228.
    if (Game.frameCounter % 2 == 0) {
      g.setClip(94, 181 + selectedIndex * 26 - 5, 21, 27);
      g.drawImage(this.selectMarkImage, 94, 181 + selectedIndex * 26 - 5, 20);
    } else if (Game.frameCounter % 2 == 1) {
      g.setClip(94, 181 + selectedIndex * 26 - 5, 21, 27);
      g.drawImage(this.selectMarkImage, 73, 181 + selectedIndex * 26 - 5, 20);
    } 
  }
  
  /**
   * Advances the slot's bob, draws the selection frame when selected, draws the cloud and sprite,
   * and labels the selected slot with its title, or with emptySlotLabel when the slot is empty.
   */
  private void drawMenuItem(Graphics g, int slot, int selectedAnim, int idleAnim, int step, int maxY, int minY, int jitterInterval, boolean selected) {
    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    // Bob the item up and down between the two limits
    if (this.itemPositions[slot * 2 + 1] < minY) {
      this.directionFlags[slot] = false;
    } else if (this.itemPositions[slot * 2 + 1] > maxY) {
      this.directionFlags[slot] = true;
    } 
    if (this.directionFlags[slot]) {
      this.itemPositions[slot * 2 + 1] = this.itemPositions[slot * 2 + 1] - step;
    } else {
      this.itemPositions[slot * 2 + 1] = this.itemPositions[slot * 2 + 1] + step;
    } 
    int jitter = 0;
    // Every jitterInterval frames the x shifts for a single frame by nextInt() % 2, which is -1, 0
    // or 1.
    if (Game.frameCounter % jitterInterval == 0)
      jitter = this.random.nextInt() % 2; 
    Avatar sprite = null;
    if (this.characters[slot] != null && (this.characters[slot]).spriteId != -1)
      sprite = ScriptRunner.loadAvatar((this.characters[slot]).spriteId); 
    if (selected) {
      int frameWidth = 10 + this.cloudImage.getWidth();
      if (sprite != null)
        this.dialogHeight = sprite.height + 10 + Game.fontHeight; 
      StringUtil.drawCorners(g, Game.cornerImage, this.itemPositions[slot * 2] - this.cloudImage.getWidth() / 2, this.itemPositions[slot * 2 + 1] - (26 + Game.fontHeight) - (this.dialogHeight - 76), frameWidth, this.dialogHeight);
    } 
    // While remainingFrames is positive, the selected slot plays selectedAnim from its first frame
    // upward. Otherwise it plays the given idle animation indexed by the global frame counter.
    if (this.remainingFrames > 0 && selected) {
      drawItem(g, sprite, selectedAnim, this.itemPositions[slot * 2] + jitter, this.itemPositions[slot * 2 + 1], slot, this.frameCount - this.remainingFrames);
    } else {
      drawItem(g, sprite, idleAnim, this.itemPositions[slot * 2] + jitter, this.itemPositions[slot * 2 + 1], slot, Game.frameCounter);
    } 
    if (selected) {
      if (this.characters[slot] != null) {
        this.remainingFrames--;
        // The countdown continues past zero for 20 idle frames before the feature animation
        // restarts with the current sprite's frame count.
        if (this.remainingFrames == -20 && sprite != null) {
          this.frameCount = (sprite.frames[selectedAnim]).length;
          this.remainingFrames = this.frameCount;
        } 
        Game.drawOutlinedText(g, (this.characters[slot]).title, this.itemPositions[slot * 2] + jitter + 5, this.itemPositions[slot * 2 + 1] - 45 - (this.dialogHeight - 76), 17);
      } else {
        this.emptySlotLabel.draw(g, 16777215, this.itemPositions[slot * 2] + jitter + 5 - 
            Game.font.stringWidth("") / 2, this.itemPositions[slot * 2 + 1] - 30, false);
      } 
    } else {
      return;
    } 
  }
  
  /**
   * Moves the slot by stepX and recomputes its y on an arc before drawing it.
   */
  private void animateItem(Graphics g, int slot, int anim, int stepX, int curve, boolean lowerArc) {
    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    this.itemPositions[slot * 2] = this.itemPositions[slot * 2] + stepX;
    // Move along a parabola centred on the screen middle
    int offset = this.itemPositions[slot * 2] - Game.screenWidth / 2;
    if (lowerArc) {
      // With curve -20 and height 320 this arc gives y = 175 - offset² / 20: 175 at the centre and
      // 130 at ±30 px. These are the front and back positions that layoutItems uses.
      this.itemPositions[slot * 2 + 1] = offset * offset / curve + Game.screenHeight / 2 + 15;
    } else {
      // With curve -20 this back arc gives y = 85 + offset² / 20, which meets the front arc at ±30
      // px, so the slot crossing behind travels over the top.
      this.itemPositions[slot * 2 + 1] = -(offset * offset) / curve + Game.screenHeight / 2 - 75;
    } 
    Avatar sprite = null;
    if (this.characters[slot] != null && (this.characters[slot]).spriteId != -1)
      sprite = ScriptRunner.loadAvatar((this.characters[slot]).spriteId); 
    drawItem(g, sprite, anim, this.itemPositions[slot * 2], this.itemPositions[slot * 2 + 1], slot, Game.frameCounter);
  }
  
  /**
   * Draws the cloud centred on x with its top at y (anchor 17 is TOP|HCENTER), then the sprite
   * offset by (5, 10) using the slot's part ids.
   */
  private void drawItem(Graphics g, Avatar sprite, int anim, int x, int y, int slot, int tick) {
    g.drawImage(this.cloudImage, x, y, 17);
    if (sprite != null)
      sprite.draw(g, ((this.characters[slot - 0]).partIds), x + 5, y + 10, anim, tick); 
  }
  
  // Wraps an index that is at most one cycle past the end
  private static int wrapIndex(int index, int count) {
    // Only one wrap is applied, so callers pass at most count + (count - 1): wrapIndex(4, 3) is 1.
    if (index > 0 + count - 1)
      index -= count; 
    return index;
  }
  
  /**
   * Puts the cursor slot front and centre and the next two slots behind it to the left and right.
   * With 240×320 that gives (120,175) at the front and (90,130) and (150,130) behind.
   */
  private void layoutItems() {
    this.itemPositions[wrapIndex(1 + this.cursorIndex, 3) * 2] = Game.screenWidth / 2 - 30;
    this.itemPositions[wrapIndex(1 + this.cursorIndex, 3) * 2 + 1] = Game.screenHeight / 2 - 30;
    this.itemPositions[wrapIndex(0 + this.cursorIndex, 3) * 2] = Game.screenWidth / 2;
    this.itemPositions[wrapIndex(0 + this.cursorIndex, 3) * 2 + 1] = Game.screenHeight / 2 + 15;
    this.itemPositions[wrapIndex(2 + this.cursorIndex, 3) * 2] = Game.screenWidth / 2 + 30;
    this.itemPositions[wrapIndex(2 + this.cursorIndex, 3) * 2 + 1] = Game.screenHeight / 2 - 30;
  }
  
  /**
   * Centres both picker slots horizontally, with slot 1 on the upper band and slot 0 on the lower
   * band.
   */
  private void initPositions() {
    this.itemPositions[2] = Game.screenWidth / 2;
    this.itemPositions[3] = this.topY;
    this.itemPositions[0] = Game.screenWidth / 2;
    this.itemPositions[1] = this.bottomY;
  }
  
  /**
   * With no address, resumeSession picks a random server. Otherwise it finds the menu that
   * mentions the address's first three characters, reads its "(line:" list and takes the status
   * for the matching entry. If nothing matches, it uses entry 1.
   */
  public final void loadRoute(String borough, String address) {
    if (address == null) {
      resumeSession(borough);
      return;
    } 
    String menu = findLine(borough, address);
    int lineStart = menu.indexOf("(line:");
    MenuPanel2.lineStatusList = menu.substring(lineStart + 6, menu.indexOf(")", lineStart));
    String[] entries = StringUtil.split(menu, "|[");
    String prefix = address.substring(0, 3);
    int match = 1;
    for (int i = 0; i < entries.length; i++) {
      String entry = entries[i].substring(1);
      if (entry.startsWith(prefix)) {
        match = i;
        break;
      } 
    } 
    // The status list has one value per server entry, so a leading piece that is not an entry is
    // discounted from the index.
    if (!entries[0].startsWith("|["))
      match--; 
    MenuPanel2.lineStatus = StringUtil.split(MenuPanel2.lineStatusList, ",")[match];
    MenuPanel2.showLineMenu(null);
  }
  
  /**
   * Searches depth first: it returns this menu if it contains the three-character prefix past
   * position 0, otherwise the first submenu, reached through savedData by tag, that does. Failing
   * both, it returns the menu it was given.
   */
  private String findLine(String menu, String address) {
    if (menu.indexOf(address.substring(0, 3)) > 0)
      return menu; 
    String[] tags = extractTags(menu);
    for (int i = 0; i < tags.length; i++) {
      String subMenu;
      if ((subMenu = findLine((String)Game.savedData.get(tags[i], 0), address)).indexOf(address.substring(0, 3)) > 0)
        return subMenu; 
    } 
    return menu;
  }
  
  /**
   * Collects each bracketed tag name, scanning forward from just past the previous ']'. A piece
   * with no closing ']' ends the scan.
   */
  private static String[] extractTags(String menu) {
    Vector tags = new Vector();
    int i = 0;
    for (int j = 0; (i = menu.indexOf("", j)) >= 0 && 
      (
      j = menu.indexOf("]", i)) >= 0; j++)
      tags.addElement(menu.substring(i + 1, j)); 
    String[] tagArray = new String[tags.size()];
    tags.copyInto(tagArray);
    return tagArray;
  }
  
  /**
   * Picks an entry with weights from the menu's digit string. A nested tag entry recurses into the
   * menu stored under that tag. A "[address]name" entry sets proxyAddress and serverName, then
   * picks a line below the length of that entry's line-list field, so "1101" gives 0 to 3.
   */
  private void resumeSession(String menu) {
    String weights = substringBetween(menu, "");
    int choice = pickWeighted(weights);
    int weightCount = weights.length();
    String segment = pickSegment(menu, choice);
    String lineList = null;
    if (segment.startsWith("")) {
      String tag = segment.substring(1, segment.indexOf(']'));
      resumeSession((String)Game.savedData.get(tag, 0));
    } else {
      int bracket = segment.indexOf(']');
      serverName = segment.substring(bracket + 1);
      Game.proxyAddress = segment.substring(1, bracket);
      lineList = substringBetween(menu, "(line:");
      String[] lines = StringUtil.split(lineList, ",");
      int lineCount = lines[choice].length();
      lineIndex = Math.abs(this.random.nextInt() % lineCount);
    } 
  }
  
  /**
   * Returns the text between the prefix and the next ")": ("a(line:1,2)b", "(line:") gives "1,2".
   * It returns null when the prefix is missing or nothing lies between.
   */
  private static String substringBetween(String text, String prefix) {
    int start = text.indexOf(prefix);
    int end = text.indexOf(")", start);
    if (start < 0 || end <= start + prefix.length())
      return null; 
    return text.substring(start + prefix.length(), end);
  }
  
  /**
   * Splits the text after the first '>' into "|[" pieces. When the first piece holds a ']' past
   * its start it is an entry and the index is used directly; otherwise the leading piece is
   * skipped.
   */
  private static String pickSegment(String menu, int index) {
    String[] segments;
    if ((segments = StringUtil.split(menu.substring(menu.indexOf(">") + 1), "|["))[0].indexOf(']') > 0)
      return segments[index]; 
    return segments[index + 1];
  }
  
  // Picks an index at random, weighted by the digit at each position
  private int pickWeighted(String weights) {
    // Each character counts as its digit value (char - 48). For "301" the total is 4: picks 0 to 2
    // return 0 and pick 3 returns 2, so a zero weight is never chosen. All zeros choose uniformly,
    // and null returns 0.
    if (weights != null) {
      int total = 0;
      int i;
      for (i = 0; i < weights.length(); i++)
        total += weights.charAt(i) - 48; 
      if (total == 0) {
        i = weights.length();
        return Math.abs(this.random.nextInt() % i);
      } 
      int pick = Math.abs(this.random.nextInt() % total);
      int sum = 0;
      for (i = 0; i < weights.length(); i++) {
        sum += weights.charAt(i) - 48;
        if (sum > pick)
          return i; 
      } 
    } 
    return 0;
  }
  
  private static void drawBackground(Graphics g, Image image) {
    g.drawImage(image, 0, 0, 0);
  }
  
  /**
   * Anchor 36 is BOTTOM|LEFT, which places the footer's bottom edge on the screen bottom. The
   * header is drawn at the top-left and the third image at (3, 293).
   */
  private void drawFooter(Graphics g) {
    g.drawImage(this.footerImage, 0, Game.screenHeight, 36);
    g.drawImage(this.headerImage, 0, 0, 20);
    g.drawImage(this.companyImage, 3, 293, 20);
  }
}
