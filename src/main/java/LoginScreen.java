import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoginScreen implements Screen {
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
  
  public int[] itemPositions = new int[6];
  
  public boolean[] directionFlags;
  
  public boolean hasAccount = false;
  
  public static int selectedIndex = 0;
  
  public ScriptRunner[] menuItems;
  
  public int itemCount;
  
  public String characterName;
  
  public String menuText;
  
  public boolean created;
  
  public String appName;
  
  public int moveCooldown;
  
  public int remainingFrames;
  
  public int frameCount;
  
  public int lastIndex = 0;
  
  public boolean movingRight;
  
  public int cursorIndex;
  
  public int savedIndex;
  
  public int topY = Game.screenHeight / 2;
  
  public int bottomY = 3 * Game.screenHeight / 4;
  
  private MenuItem menuItem = new MenuItem();
  
  public static int serverChoice = 1;
  
  public static boolean uaRequested = false;
  
  public Random random = new Random();
  
  private int dialogHeight = 76;
  
  public static int lineIndex;
  
  public static String serverName;
  
  public LoginScreen() {
    String[] arrayOfString = { "", "", "", "" };
    if (this.appName == null) {
      String str = Game.buildVersionString(null);
      int i = str.indexOf(".");
      this.appName = str.substring(0, i);
    } 
    this.menuItem.layout("", 0, 1000, '0', '0');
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
    Game.screenWidth = 240;
    Game.screenHeight = 320;
    this.directionFlags[1] = true;
    this.cloudImage = Game.loadImage("cloud");
    String str;
    if ((str = (String)Game.savedData.get("", Game.frameCounter)) != null && str.charAt(0) != '\037')
      this.hasAccount = true; 
    if (!this.hasAccount)
      initPositions(); 
    this.menuItems = new ScriptRunner[3];
    screenState = 0;
    selectedIndex = 0;
  }
  
  public final int handleKey(int paramInt) {
    if (paramInt == -1000)
      return -1000; 
    int b = (paramInt == -1000) ? -1000 : Game.mapKeyCode(paramInt);
    if (screenState == 0) {
      if (b == 2 || b == 1) {
        selectedIndex--;
        if (selectedIndex < 0)
          selectedIndex = 4; 
      } else if (b == 5 || b == 6) {
        selectedIndex++;
        if (selectedIndex > 4)
          selectedIndex = 0; 
      } else if (b == 8 || paramInt == -6) {
        String str3;
        if (selectedIndex == 0) {
          Game.proxyAddress = null;
          showAccountInfo();
        } else if (selectedIndex == 1) {
          Game.proxyAddress = null;
          String str4 = (String)Game.savedData.get("", Game.frameCounter);
          String str5 = (String)Game.savedData.get("", Game.frameCounter);
          if (str4 == null || str5 == null) {
            ConnectionBootstrap.mode = 2;
            new ConnectionBootstrap();
          } else {
            String str6 = "<input2(x:\033<logon)(t:请输入)(24-0)(24-1)>您的账号";
            if (str4 == null || str4.charAt(0) == '\037') {
              str6 = str6 + "";
            } else {
              str6 = str6 + "" + str4 + "" + str5;
            } 
            str3 = str6 + "";
            Game.messageQueue.addElement(str3);
          } 
        } else if (selectedIndex == 2) {
          byte[] arrayOfByte = Game.readResource("");
          Game.xorChain(arrayOfByte, (byte)(arrayOfByte.length & 0xFF));
          try {
            String str4 = new String(arrayOfByte, "UTF-8");
            Game.input.showDialog("" + str4);
          } catch (Exception e) {
            e.printStackTrace();
          } 
        } else if (selectedIndex == 3) {
          String str4 = "" + Game.setting + "" + "" + "";
          String[] arrayOfString = { "", "", "", "" };
          for (int k = 0; k < arrayOfString.length; k++)
            str4 = str4 + "|[" + k + "" + arrayOfString[k]; 
          Game.input.showDialog(str4);
        } else if (selectedIndex == 4) {
          new ExitDialog();
        } 
      } 
    } else if (screenState == 60) {
      if (b == 2 || b == 5 || b == 1 || b == 6) {
        this.cursorIndex ^= 0x1;
      } else if (paramInt == -6 || b == 8) {
        String str4 = String.valueOf(this.menuItems[this.cursorIndex].groupId);
        if (this.created) {
          Game.enqueueCommand("" + (1 + this.cursorIndex));
          screenState = 0;
          Game.statusTimer = 60;
        } else {
          Game.enqueueCommand("");
        } 
      } else if (paramInt == -7 && 
        this.menuText != null) {
        loadMenu(this.menuText);
      } 
    } else if (screenState == 80) {
      if (b == 2) {
        if (this.moveCooldown == 0) {
          this.cursorIndex--;
          this.moveCooldown = 9;
          this.movingRight = false;
          if (this.cursorIndex < 0)
            this.cursorIndex = this.itemCount - 1; 
        } 
      } else if (b == 5) {
        if (this.moveCooldown == 0) {
          this.cursorIndex++;
          this.moveCooldown = 9;
          this.movingRight = true;
          if (this.cursorIndex >= this.itemCount)
            this.cursorIndex = 0; 
        } 
      } else if (paramInt == -6 || b == 8) {
        if (this.menuItems[this.cursorIndex] != null) {
          if (!"".equals(this.menuItems[this.cursorIndex].title)) {
            screenState = 80;
            layoutItems();
            Game.messageQueue.addElement("<menu(s)(nonum)(g:a)(c)>|[\033selectChar" + (this.cursorIndex + 1) + "" + (this.cursorIndex + 1) + "");
          } else {
            resetMenu();
          } 
        } else {
          resetMenu();
        } 
      } else if (paramInt == -7) {
        Game.statusText = "";
        Game.loginStep = 0;
        screenState = 0;
        this.menuText = null;
      } 
    } else if (screenState == 100) {
      if (b == 2 || b == 5 || b == 1 || b == 6) {
        this.cursorIndex ^= 0x1;
      } else if (paramInt == -6 || b == 8) {
        if (this.cursorIndex == 0) {
          serverChoice = 1;
          Game.submitLogin();
          Game.instance.overlay.startTransitionHold(1, false);
        } else if (this.cursorIndex == 1) {
          serverChoice = 2;
          Game.submitLogin();
          Game.instance.overlay.startTransitionHold(1, false);
        } 
      } else if (paramInt == -7) {
        Game.enqueueCommand("");
      } 
    } 
    return -1000;
  }
  
  public final int[] handlePointer(int[] paramArrayOfint) {
    if (paramArrayOfint != null) {
      if (screenState == 0) {
        if (Game.hitTest(paramArrayOfint, 99, 181, 132, 285)) {
          selectedIndex = (paramArrayOfint[1] - 181) / 26;
          if (selectedIndex > 4)
            selectedIndex = 4; 
          if (this.lastIndex != selectedIndex) {
            this.lastIndex = selectedIndex;
          } else {
            handleKey(-6);
          } 
        } 
        return null;
      } 
      if (screenState == 80) {
        if (Game.hitBottomLeft(paramArrayOfint)) {
          handleKey(-6);
        } else if (Game.hitBottomRight(paramArrayOfint)) {
          handleKey(-7);
        } 
        if (Game.hitTest(paramArrayOfint, this.itemPositions[0] - 30, this.itemPositions[1] - 30, 10 + this.cloudImage.getWidth(), this.dialogHeight) && 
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
        if (Game.hitBottomLeft(paramArrayOfint)) {
          handleKey(-6);
        } else if (Game.hitBottomRight(paramArrayOfint)) {
          handleKey(-7);
        } 
        if (Game.hitTest(paramArrayOfint, this.itemPositions[2] - this.cloudImage.getWidth() / 2, this.itemPositions[3] - (26 + Game.fontHeight) - (this.dialogHeight - 76), 10 + this.cloudImage.getWidth(), this.dialogHeight)) {
          this.cursorIndex = 1;
        } else if (Game.hitTest(paramArrayOfint, this.itemPositions[0] - this.cloudImage.getWidth() / 2, this.itemPositions[1] - (26 + Game.fontHeight) - (this.dialogHeight - 76), 10 + this.cloudImage.getWidth(), this.dialogHeight)) {
          this.cursorIndex = 0;
        } 
        return null;
      } 
      if (screenState == 60) {
        if (Game.hitBottomLeft(paramArrayOfint)) {
          handleKey(-6);
        } else if (Game.hitBottomRight(paramArrayOfint)) {
          handleKey(-7);
        } 
        if (Game.hitTest(paramArrayOfint, this.itemPositions[2] - this.cloudImage.getWidth() / 2, this.itemPositions[3] - (26 + Game.fontHeight) - (this.dialogHeight - 76), 10 + this.cloudImage.getWidth(), this.dialogHeight)) {
          this.cursorIndex = 1;
        } else if (Game.hitTest(paramArrayOfint, this.itemPositions[0] - this.cloudImage.getWidth() / 2, this.itemPositions[1] - (26 + Game.fontHeight) - (this.dialogHeight - 76), 10 + this.cloudImage.getWidth(), this.dialogHeight)) {
          this.cursorIndex = 0;
        } 
        return null;
      } 
    } else if (Game.activeTouch != null) {
      if (screenState == 0 && 
        Game.hitTest(Game.activeTouch, 3, 180, 82, 315) && Game.holdTicks > 7 && Game.input.screenStack
        .size() == 0) {
        handleKey(-6);
        Game.activeTouch = null;
        Game.holdTicks = 0;
      } 
      return null;
    } 
    return paramArrayOfint;
  }
  
  public final byte handleMessages(Vector paramVector) {
    Object previous = null;
    int b = 0;
    // Handled messages are removed, so the index only advances past unhandled ones
    while (b < paramVector.size()) {
      byte b1 = 0;
      Object object2 = paramVector.elementAt(b);
      if (!object2.getClass().isArray())
        b1 = handleMessage((String)object2); 
      if (b1 != 0) {
        if (paramVector.size() > b)
          paramVector.removeElementAt(b); 
        if (b1 < 0)
          return b1; 
        continue;
      } 
      b++;
    } 
    return 0;
  }
  
  private byte handleMessage(String paramString) {
    String str;
    if (ConnectionBootstrap.running && ConnectionBootstrap.handleServerCommand(paramString) > 0)
      return 1; 
    if (paramString.startsWith("<logon")) {
      int b = paramString.indexOf('\036');
      if (b == -1) {
        screenState = 0;
      } else {
        str = paramString.substring(6, b);
        String str1 = paramString.substring(b + 1);
        if (str.length() == 0 || str1.length() == 0) {
          screenState = 0;
        } else {
          Game.savedData.put("", str);
          Game.savedData.put("", str1);
          uaRequested = true;
          Game.messageQueue.addElement("<getua>0");
          Game.statusTimer = 60;
        } 
      } 
      return 1;
    } 
    if (paramString.startsWith("<r>charset")) {
      loadMenu(paramString);
      Game.statusTimer = -1;
      return 1;
    } 
    if (paramString.startsWith("<r>cnt")) {
      Game.statusTimer = -1;
      return 1;
    } 
    if (paramString.startsWith("<r>finish_getua")) {
      if (Game.proxyAddress != null) {
        loadRoute((String)Game.savedData.get("borough", Game.frameCounter), Game.proxyAddress);
      } else if (uaRequested) {
        String str1 = (String)Game.savedData.get("borough", Game.frameCounter);
        Game.messageQueue.addElement(str1);
      } else {
        loadRoute((String)Game.savedData.get("borough", Game.frameCounter), null);
        Game.enqueueCommand("\033selectLine" + (lineIndex + 1));
      } 
      return 1;
    } 
    if (paramString.startsWith("<r>create")) {
      resetMenu();
      Game.statusTimer = -1;
      if (paramString.indexOf("") > 0)
        this.created = true; 
      return 1;
    } 
    if (paramString.startsWith("<name")) {
      if (paramString.length() > 5) {
        this.characterName = paramString.substring(5);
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
    if (paramString.startsWith("sendData1")) {
      Game.submitLogin();
      return 1;
    } 
    if (paramString.startsWith("sendData2")) {
      Game.submitLogin();
      return 1;
    } 
    if (paramString.startsWith("back")) {
      screenState = 0;
      return 1;
    } 
    if (paramString.startsWith("setted")) {
      uaRequested = false;
      String str1 = (String)Game.savedData.get("", 0);
      String str2 = (String)Game.savedData.get("", 0);
      if (str1 == null || str2 == null) {
        ConnectionBootstrap.mode = 0;
        new ConnectionBootstrap();
      } else {
        Game.proxyAddress = (String)Game.savedData.get("cityID", Game.frameCounter);
        serverName = (String)Game.savedData.get("server", Game.frameCounter);
        lineIndex = Integer.parseInt((String)Game.savedData.get("line", Game.frameCounter));
        Game.messageQueue.addElement("<menu(b)>选择服务器|[\033sendData2]上次登录的" + serverName + lineIndex + "");
      } 
      return 1;
    } 
    if (paramString.startsWith("selectLine")) {
      lineIndex = Integer.parseInt(paramString.substring(10));
      // The fourth character of the city id encodes the line number
      char c1;
      if (lineIndex >= 10) {
        c1 = (char)(97 + lineIndex - 10);
      } else {
        c1 = (char)(48 + lineIndex);
      } 
      char[] arrayOfChar = Game.proxyAddress.toCharArray();
      arrayOfChar[3] = c1;
      Game.proxyAddress = new String(arrayOfChar);
      String str1 = (String)Game.savedData.get("", 0);
      String str2 = (String)Game.savedData.get("", 0);
      if (!uaRequested && (str1 == null || str2 == null)) {
        resetMenu();
        screenState = 100;
      } else {
        Game.submitLogin();
      } 
      return 1;
    } 
    if (paramString.startsWith("updateLine")) {
      String str1;
      if ((str1 = (String)Game.savedData.get("105", Game.frameCounter)) == null) {
        MenuPanel2.showLineMenu(null);
      } else {
        Game.messageQueue.addElement("<ua>finish_1");
      } 
      Game.statusTimer = 1;
      return 1;
    } else if (paramString.startsWith("selectChar")) {
      Game.enqueueCommand("" + paramString.substring(10));
      Game.instance.overlay.startTransitionHold(1, false);
      return 1;
    } else if (paramString.startsWith("userwt")) {
      Game.proxyAddress = null;
      String str1 = "<input2(x:\033<logon)(t:请输入)(24-0)(24-1)>您的账号";
      String str2 = (String)Game.savedData.get("", Game.frameCounter);
      String str3 = (String)Game.savedData.get("", Game.frameCounter);
      if (str2 == null || str2.charAt(0) == '\037') {
        str1 = str1 + "";
      } else {
        str1 = str1 + "" + str2 + "" + str3;
      } 
      str1 = str1 + "";
      Game.messageQueue.addElement(str1);
      return 1;
    } 
    return 0;
  }
  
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
    String[] arrayOfString = { "", "", "" };
    if (Game.setting < 0 || Game.setting > 2)
      Game.setting = 0; 
    stringBuffer.append(arrayOfString[Game.setting]);
    if (Game.setting == 1) {
      stringBuffer.append("");
    } else if (Game.setting == 2) {
      stringBuffer.append("");
    } else {
      stringBuffer.append("\0330，如果此连接无法进入游戏，请在网络设置中尝试更换其他连接方式。");
    } 
    Game.messageQueue.addElement(stringBuffer.toString());
  }
  
  private void resetMenu() {
    this.menuItems = new ScriptRunner[3];
    int[] arrayOfInt3 = new int[0];
    int[] arrayOfInt2 = new int[0];
    this.menuItems[0] = createMenuItem("", 19, arrayOfInt3);
    this.menuItems[1] = createMenuItem("", 18, arrayOfInt2);
    this.cursorIndex = 0;
    screenState = 60;
    initPositions();
  }
  
  private void loadMenu(String paramString) {
    this.menuText = paramString;
    this.menuItems = new ScriptRunner[3];
    byte b = 0;
    String[] arrayOfString = StringUtil.split(paramString.substring(12), "|");
    for (byte b1 = 0; b1 < arrayOfString.length; b1++) {
      int b2 = arrayOfString[b1].indexOf(']');
      String str = arrayOfString[b1].substring(1, b2);
      arrayOfString[b1] = arrayOfString[b1].substring(b2 + 1);
      b2 = arrayOfString[b1].indexOf(':');
      String str1 = arrayOfString[b1].substring(b2 + 1);
      int[] arrayOfInt = parseCount(arrayOfString[b1].substring(0, b2));
      this.menuItems[b] = createMenuItem(str1, arrayOfInt[0], arrayOfInt);
      (this.menuItems[b]).sourceText = str;
      b++;
    } 
    this.itemCount = 3;
    this.cursorIndex = 0;
    screenState = 80;
    this.savedIndex = 0;
    layoutItems();
  }
  
  // Parses "count,v1,v2,..." into an array of the given length; empty values stay 0
  private static int[] parseCount(String paramString) {
    String[] arrayOfString = StringUtil.split(paramString, ",");
    int i = Integer.parseInt(arrayOfString[0]);
    if (i > arrayOfString.length - 1)
      i = arrayOfString.length - 1; 
    if (i < 0)
      i = 0; 
    int[] arrayOfInt = new int[i];
    for (byte b = 0; b < arrayOfInt.length; b++) {
      if (arrayOfString[b + 1] != null && arrayOfString[b + 1].length() != 0)
        arrayOfInt[b] = Integer.parseInt(arrayOfString[b + 1]); 
    } 
    return arrayOfInt;
  }
  
  private static ScriptRunner createMenuItem(String paramString, int paramInt, int[] paramArrayOfint) {
    ScriptRunner scriptRunner = new ScriptRunner();
    scriptRunner.loaded = true;
    scriptRunner.parseHeader(paramString);
    scriptRunner.groupId = (short)paramInt;
    if (paramArrayOfint != null)
      scriptRunner.tileIndices = paramArrayOfint; 
    scriptRunner.animFrame = 1;
    if (scriptRunner.npcId < 0 || scriptRunner.npcId > 4096)
      scriptRunner.npcId &= 0xFFF; 
    return scriptRunner;
  }
  
  public final void render(Graphics paramGraphics) {
    if (Game.input.screenStack.size() > 0 && screenState != 80) {
      paramGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      paramGraphics.setColor(16777215);
      Game.fillBlackRect(paramGraphics, 0, 0, Game.screenWidth, Game.screenHeight);
      return;
    } 
    paramGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    if (screenState == 0) {
      drawBackground(paramGraphics, this.footerImage);
      drawFooter(paramGraphics);
      drawMainMenu(paramGraphics);
      Game.drawOutlinedText(paramGraphics, "" + this.appName, Game.screenWidth - 3, 3, 24);
      return;
    } 
    paramGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    int i = paramGraphics.getColor();
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
    paramGraphics.setColor(i);
    if (screenState == 60 || screenState == 110) {
      int b = Game.screenHeight / 2 - Game.screenHeight * 3 / 10;
      String str = "按上下键选择男女 ";
      int j = Game.font.stringWidth(str);
      Game.instance.drawPanelFrame(paramGraphics, (Game.screenWidth - j - 10) / 2, b - 25, j + 10, 30);
      Game.drawTextLine(paramGraphics, Game.screenWidth / 2, b - 22, str, 16777215, 17);
      if (this.cursorIndex == 0) {
        drawMenuItem(paramGraphics, 1, 20, 3, 1, this.topY + 3, this.topY - 3, 4, false);
        drawMenuItem(paramGraphics, 0, 20, 3, 1, this.bottomY + 3, this.bottomY - 3, 4, true);
      } else {
        drawMenuItem(paramGraphics, 0, 20, 3, 1, this.bottomY + 3, this.bottomY - 3, 4, false);
        drawMenuItem(paramGraphics, 1, 20, 3, 1, this.topY + 3, this.topY - 3, 4, true);
      } 
      if (this.menuText == null) {
        Game.instance.drawSoftKeys(paramGraphics, "", null, false);
      } else {
        Game.instance.drawSoftKeys(paramGraphics, "", "", false);
      } 
    } else if (screenState == 80) {
      int b = Game.screenHeight / 2 - Game.screenHeight * 3 / 10;
      int j = Game.font.stringWidth("" + serverName + lineIndex + "");
      int k = Game.font.stringWidth("");
      if (j > k) {
        k = j;
      } else {
        j = k;
      } 
      Game.instance.drawPanelFrame(paramGraphics, (Game.screenWidth - j - 10) / 2, b - 25, j + 10, 10 + 2 * Game.fontHeight);
      Game.drawTextLine(paramGraphics, Game.screenWidth / 2, b - 20, "" + serverName + lineIndex + "", 16777215, 17);
      Game.drawTextLine(paramGraphics, Game.screenWidth / 2, b - 20 + Game.fontHeight, "", 16777215, 17);
      if (this.moveCooldown > 0) {
        if (this.movingRight) {
          animateItem(paramGraphics, wrapIndex(0 + this.savedIndex, 3), 3, 3, -20, true);
          animateItem(paramGraphics, wrapIndex(1 + this.savedIndex, 3), 3, 3, -20, true);
          animateItem(paramGraphics, wrapIndex(2 + this.savedIndex, 3), 3, -6, -20, false);
        } else {
          animateItem(paramGraphics, wrapIndex(2 + this.savedIndex, 3), 3, -3, -20, true);
          animateItem(paramGraphics, wrapIndex(0 + this.savedIndex, 3), 3, -3, -20, true);
          animateItem(paramGraphics, wrapIndex(1 + this.savedIndex, 3), 3, 6, -20, false);
        } 
        this.moveCooldown--;
        if (this.moveCooldown == 0) {
          layoutItems();
          this.savedIndex = this.cursorIndex;
          if (this.menuItems[this.cursorIndex] != null) {
            Avatar sprite;
            if ((sprite = ScriptRunner.loadScript((this.menuItems[this.cursorIndex]).groupId)) != null) {
              this.frameCount = (sprite.frames[20]).length;
              this.remainingFrames = this.frameCount;
            } 
          } 
        } 
      } else {
        drawMenuItem(paramGraphics, wrapIndex(1 + this.cursorIndex, 3), 3, 3, 1, Game.screenHeight / 2 - 27, Game.screenHeight / 2 - 32, 4, false);
        drawMenuItem(paramGraphics, wrapIndex(2 + this.cursorIndex, 3), 3, 3, 1, Game.screenHeight / 2 - 27, Game.screenHeight / 2 - 32, 4, false);
        drawMenuItem(paramGraphics, wrapIndex(0 + this.cursorIndex, 3), 20, 3, 1, Game.screenHeight / 2 + 17, Game.screenHeight / 2 + 12, 4, true);
      } 
      Game.instance.drawSoftKeys(paramGraphics, "", "", false);
    } else if (screenState == 100) {
      int b = Game.screenHeight / 2 - Game.screenHeight * 3 / 10;
      String str = "" + serverName + lineIndex + "";
      int j = Game.font.stringWidth(str);
      Game.instance.drawPanelFrame(paramGraphics, (Game.screenWidth - j - 10) / 2, b - 25, j + 10, 30);
      Game.drawTextLine(paramGraphics, Game.screenWidth / 2, b - 22, str, 16777215, 17);
      if (this.cursorIndex == 0) {
        drawMenuItem(paramGraphics, 1, 20, 3, 1, this.topY + 3, this.topY - 3, 4, false);
        drawMenuItem(paramGraphics, 0, 20, 3, 1, this.bottomY + 3, this.bottomY - 3, 4, true);
      } else {
        drawMenuItem(paramGraphics, 0, 20, 3, 1, this.bottomY + 3, this.bottomY - 3, 4, false);
        drawMenuItem(paramGraphics, 1, 20, 3, 1, this.topY + 3, this.topY - 3, 4, true);
      } 
      Game.instance.drawSoftKeys(paramGraphics, "", "", false);
    } 
  }
  
  private void drawMainMenu(Graphics paramGraphics) {
    if (this.hasAccount) {
      paramGraphics.drawImage(this.quickEnterImage1, 105, 181, 20);
    } else {
      paramGraphics.drawImage(this.registImage1, 105, 181, 20);
    } 
    paramGraphics.drawImage(this.enterImage1, 105, 207, 20);
    paramGraphics.drawImage(this.helpImage1, 105, 233, 20);
    paramGraphics.drawImage(this.networkImage1, 105, 259, 20);
    paramGraphics.drawImage(this.exitImage1, 105, 285, 20);
    if (selectedIndex == 0) {
      if (this.hasAccount) {
        paramGraphics.drawImage(this.quickEnterImage2, 99, 181, 20);
      } else {
        paramGraphics.drawImage(this.registImage2, 99, 181, 20);
      } 
    } else if (selectedIndex == 1) {
      paramGraphics.drawImage(this.enterImage2, 99, 207, 20);
    } else if (selectedIndex == 2) {
      paramGraphics.drawImage(this.helpImage2, 99, 233, 20);
    } else if (selectedIndex == 3) {
      paramGraphics.drawImage(this.networkImage2, 99, 259, 20);
    } else if (selectedIndex == 4) {
      paramGraphics.drawImage(this.exitImage2, 99, 285, 20);
    } 
    if (Game.frameCounter % 2 == 0) {
      paramGraphics.setClip(94, 181 + selectedIndex * 26 - 5, 21, 27);
      paramGraphics.drawImage(this.selectMarkImage, 94, 181 + selectedIndex * 26 - 5, 20);
    } else if (Game.frameCounter % 2 == 1) {
      paramGraphics.setClip(94, 181 + selectedIndex * 26 - 5, 21, 27);
      paramGraphics.drawImage(this.selectMarkImage, 73, 181 + selectedIndex * 26 - 5, 20);
    } 
  }
  
  private void drawMenuItem(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, boolean paramBoolean) {
    paramGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    // Bob the item up and down between the two limits
    if (this.itemPositions[paramInt1 * 2 + 1] < paramInt6) {
      this.directionFlags[paramInt1] = false;
    } else if (this.itemPositions[paramInt1 * 2 + 1] > paramInt5) {
      this.directionFlags[paramInt1] = true;
    } 
    if (this.directionFlags[paramInt1]) {
      this.itemPositions[paramInt1 * 2 + 1] = this.itemPositions[paramInt1 * 2 + 1] - paramInt4;
    } else {
      this.itemPositions[paramInt1 * 2 + 1] = this.itemPositions[paramInt1 * 2 + 1] + paramInt4;
    } 
    int i = 0;
    if (Game.frameCounter % paramInt7 == 0)
      i = this.random.nextInt() % 2; 
    int b = paramInt1;
    Avatar sprite = null;
    if (this.menuItems[b] != null && (this.menuItems[b]).groupId != -1)
      sprite = ScriptRunner.loadScript((this.menuItems[b]).groupId); 
    if (paramBoolean) {
      int j = 10 + this.cloudImage.getWidth();
      if (sprite != null)
        this.dialogHeight = sprite.height + 10 + Game.fontHeight; 
      StringUtil.drawCorners(paramGraphics, Game.cornerImage, this.itemPositions[paramInt1 * 2] - this.cloudImage.getWidth() / 2, this.itemPositions[paramInt1 * 2 + 1] - (26 + Game.fontHeight) - (this.dialogHeight - 76), j, this.dialogHeight);
    } 
    if (this.remainingFrames > 0 && paramBoolean) {
      drawItem(paramGraphics, sprite, paramInt2, this.itemPositions[paramInt1 * 2] + i, this.itemPositions[paramInt1 * 2 + 1], paramInt1, this.frameCount - this.remainingFrames);
    } else {
      drawItem(paramGraphics, sprite, paramInt3, this.itemPositions[paramInt1 * 2] + i, this.itemPositions[paramInt1 * 2 + 1], paramInt1, Game.frameCounter);
    } 
    if (paramBoolean) {
      if (this.menuItems[b] != null) {
        this.remainingFrames--;
        if (this.remainingFrames == -20 && sprite != null) {
          this.frameCount = (sprite.frames[paramInt2]).length;
          this.remainingFrames = this.frameCount;
        } 
        Game.drawOutlinedText(paramGraphics, (this.menuItems[b]).title, this.itemPositions[paramInt1 * 2] + i + 5, this.itemPositions[paramInt1 * 2 + 1] - 45 - (this.dialogHeight - 76), 17);
      } else {
        this.menuItem.draw(paramGraphics, 16777215, this.itemPositions[paramInt1 * 2] + i + 5 - 
            Game.font.stringWidth("") / 2, this.itemPositions[paramInt1 * 2 + 1] - 30, false);
      } 
    } else {
      return;
    } 
  }
  
  private void animateItem(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean) {
    paramGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    this.itemPositions[paramInt1 * 2] = this.itemPositions[paramInt1 * 2] + paramInt3;
    // Move along a parabola centred on the screen middle
    int i = this.itemPositions[paramInt1 * 2] - Game.screenWidth / 2;
    if (paramBoolean) {
      this.itemPositions[paramInt1 * 2 + 1] = i * i / paramInt4 + Game.screenHeight / 2 + 15;
    } else {
      this.itemPositions[paramInt1 * 2 + 1] = -(i * i) / paramInt4 + Game.screenHeight / 2 - 75;
    } 
    int b = paramInt1;
    Avatar sprite = null;
    if (this.menuItems[b] != null && (this.menuItems[b]).groupId != -1)
      sprite = ScriptRunner.loadScript((this.menuItems[b]).groupId); 
    drawItem(paramGraphics, sprite, paramInt2, this.itemPositions[paramInt1 * 2], this.itemPositions[paramInt1 * 2 + 1], paramInt1, Game.frameCounter);
  }
  
  private void drawItem(Graphics paramGraphics, Avatar paramSprite, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5) {
    paramGraphics.drawImage(this.cloudImage, paramInt2, paramInt3, 17);
    if (paramSprite != null)
      paramSprite.draw(paramGraphics, ((this.menuItems[paramInt4 - 0]).tileIndices), paramInt2 + 5, paramInt3 + 10, paramInt1, paramInt5); 
  }
  
  // Wraps an index that is at most one cycle past the end
  private static int wrapIndex(int paramInt1, int paramInt2) {
    if (paramInt1 > 0 + paramInt2 - 1)
      paramInt1 -= paramInt2; 
    return paramInt1;
  }
  
  private void layoutItems() {
    this.itemPositions[wrapIndex(1 + this.cursorIndex, 3) * 2] = Game.screenWidth / 2 - 30;
    this.itemPositions[wrapIndex(1 + this.cursorIndex, 3) * 2 + 1] = Game.screenHeight / 2 - 30;
    this.itemPositions[wrapIndex(0 + this.cursorIndex, 3) * 2] = Game.screenWidth / 2;
    this.itemPositions[wrapIndex(0 + this.cursorIndex, 3) * 2 + 1] = Game.screenHeight / 2 + 15;
    this.itemPositions[wrapIndex(2 + this.cursorIndex, 3) * 2] = Game.screenWidth / 2 + 30;
    this.itemPositions[wrapIndex(2 + this.cursorIndex, 3) * 2 + 1] = Game.screenHeight / 2 - 30;
  }
  
  private void initPositions() {
    this.itemPositions[2] = Game.screenWidth / 2;
    this.itemPositions[3] = this.topY;
    this.itemPositions[0] = Game.screenWidth / 2;
    this.itemPositions[1] = this.bottomY;
  }
  
  public final void loadRoute(String paramString1, String paramString2) {
    if (paramString2 == null) {
      resumeSession(paramString1);
      return;
    } 
    String str4 = findLine(paramString1, paramString2);
    int b = str4.indexOf("(line:");
    MenuPanel2.lineStatusList = str4.substring(b + 6, str4.indexOf(")", b));
    String[] arrayOfString = StringUtil.split(str4, "|[");
    String str1 = paramString2.substring(0, 3);
    int b1 = 1;
    for (int b2 = 0; b2 < arrayOfString.length; b2++) {
      String str5 = arrayOfString[b2].substring(1);
      if (str5.startsWith(str1)) {
        b1 = b2;
        break;
      } 
    } 
    if (!arrayOfString[0].startsWith("|["))
      b1--; 
    MenuPanel2.lineStatus = StringUtil.split(MenuPanel2.lineStatusList, ",")[b1];
    MenuPanel2.showLineMenu(null);
  }
  
  private String findLine(String paramString1, String paramString2) {
    int b;
    if ((b = paramString1.indexOf(paramString2.substring(0, 3))) > 0)
      return paramString1; 
    String[] arrayOfString = extractTags(paramString1);
    for (int b1 = 0; b1 < arrayOfString.length; b1++) {
      String str;
      if ((str = findLine((String)Game.savedData.get(arrayOfString[b1], 0), paramString2)).indexOf(paramString2.substring(0, 3)) > 0)
        return str; 
    } 
    return paramString1;
  }
  
  private static String[] extractTags(String paramString) {
    Vector vector = new Vector();
    int i = 0;
    for (int j = 0; (i = paramString.indexOf("", j)) >= 0 && 
      (
      j = paramString.indexOf("]", i)) >= 0; j++)
      vector.addElement(paramString.substring(i + 1, j)); 
    String[] arrayOfString = new String[vector.size()];
    vector.copyInto(arrayOfString);
    return arrayOfString;
  }
  
  private void resumeSession(String paramString) {
    String str = substringBetween(paramString, "");
    int i = pickWeighted(str);
    int b = str.length();
    String str1 = pickSegment(paramString, i);
    String str2 = null;
    if (str1.startsWith("")) {
      String str3 = str1.substring(1, str1.indexOf(']'));
      resumeSession((String)Game.savedData.get(str3, 0));
    } else {
      int b1 = str1.indexOf(']');
      serverName = str1.substring(b1 + 1);
      Game.proxyAddress = str1.substring(1, b1);
      str2 = substringBetween(paramString, "(line:");
      String[] arrayOfString = StringUtil.split(str2, ",");
      int b2 = arrayOfString[i].length();
      lineIndex = Math.abs(this.random.nextInt() % b2);
    } 
  }
  
  private static String substringBetween(String paramString1, String paramString2) {
    int b = paramString1.indexOf(paramString2);
    int b1 = paramString1.indexOf(")", b);
    if (b < 0 || b1 <= b + paramString2.length())
      return null; 
    return paramString1.substring(b + paramString2.length(), b1);
  }
  
  private static String pickSegment(String paramString, int paramInt) {
    String[] arrayOfString;
    if ((arrayOfString = StringUtil.split(paramString.substring(paramString.indexOf(">") + 1), "|["))[0].indexOf(']') > 0)
      return arrayOfString[paramInt]; 
    return arrayOfString[paramInt + 1];
  }
  
  // Picks an index at random, weighted by the digit at each position
  private int pickWeighted(String paramString) {
    if (paramString != null) {
      int b1 = 0;
      int b2;
      for (b2 = 0; b2 < paramString.length(); b2++)
        b1 += paramString.charAt(b2) - 48; 
      if (b1 == 0) {
        b2 = paramString.length();
        return Math.abs(this.random.nextInt() % b2);
      } 
      int b3 = Math.abs(this.random.nextInt() % b1);
      int b4 = 0;
      for (b2 = 0; b2 < paramString.length(); b2++) {
        b4 += paramString.charAt(b2) - 48;
        if (b4 > b3)
          return b2; 
      } 
    } 
    return 0;
  }
  
  private static void drawBackground(Graphics paramGraphics, Image paramImage) {
    paramGraphics.drawImage(paramImage, 0, 0, 0);
  }
  
  private void drawFooter(Graphics paramGraphics) {
    paramGraphics.drawImage(this.footerImage, 0, Game.screenHeight, 36);
    paramGraphics.drawImage(this.headerImage, 0, 0, 20);
    paramGraphics.drawImage(this.companyImage, 3, 293, 20);
  }
}
