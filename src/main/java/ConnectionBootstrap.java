/*
 * Runs a startup network test that tries up to three connection methods in the order held in
 * attemptOrder. Method 0 starts a TunnelSession thread with a ConnectionTimeoutWatchdog, and
 * methods 1 and 2 start a server-list fetch. Replies come back through handleServerCommand, which
 * either saves the working method as the "setting" value in savedData or moves on to the next
 * method; the watchdog also moves on when time runs out. All state is static and shared with the
 * watchdog thread, so mode must be set before the constructor runs, because the constructor resets
 * attemptIndex and running.
 */
import java.util.Vector;

public final class ConnectionBootstrap
{

	/**
	 * True while a test is in progress; the watchdog loops only while it is set, and it is cleared
	 * on success or on final failure.
	 */
	public static boolean running;

	/**
	 * Read by the constructor and handleServerCommand: 3 shows only a wait notice, 2 and 3 end in
	 * a result dialog, and 0 reorders the attempts by the stored connection type.
	 */
	public static int mode;

	/**
	 * Holds the TunnelSession of the latest method-0 attempt; each rerun replaces it.
	 */
	private static TunnelSession worker;

	/**
	 * Position in attemptOrder, from 0 to 2; a timeout reply or the watchdog advances it.
	 */
	public static int attemptIndex;

	/**
	 * Milliseconds the watchdog allows after startTime before it gives up on the current attempt.
	 */
	public static long timeoutMillis = 20000;

	/**
	 * Set only by startProxyCheck, so the watchdog times method-0 attempts only.
	 */
	public static long startTime;

	/**
	 * Connection method ids in the order they are tried; reassignment in mode 0 persists in this
	 * static for later runs.
	 */
	public static int[] attemptOrder = { 0, 1, 2 };

	public static boolean timedOut;

	/**
	 * Extra option text placed in the result dialog tag; mode 2 sets it and showNetworkResult
	 * clears it after each use.
	 */
	public static String resultOptions = "";

	/**
	 * While it is 0, every startProxyCheck rebuilds and queues the login record.
	 */
	public static int fallbackAttempts = 0;

	public ConnectionBootstrap ()
	{
		Game.input.waiting = false;
		Game.input.screenStack.removeAllElements();
		// Mode 3 only shows a wait notice; other modes also drop the saved user name and password,
		// so buildLoginRecord falls back to savedData values or a new-user login.
		if ( mode == 3 )
		{
			Game.messageQueue.addElement("<pmg>正在进行网络测试，请等待.");
		}
		else
		{
			Game.sessionCache.remove("usr");
			Game.sessionCache.remove("pwd");
			Game.messageQueue.addElement("<pmg(i)>{link}网络测试\u001d   第一次启动客户端需要做网络测试。该过程最多持续1分钟。" + "\u001a   {:-)}请耐心等待。");
		}
		// Attempt state is reset before the first attempt, because runAttempt and the watchdog
		// read attemptIndex and running.
		Game.statusTimer = 1;
		attemptIndex = 0;
		running = true;
		if ( mode == 2 )
		{
			resultOptions = "(c:[userwt]确定)";
		}
		// In mode 0 the stored connection type is tried first: type 1 gives {1,0,2}, type 2 gives
		// {2,0,1}, and any other type keeps the current order.
		if ( mode == 0 )
		{
			if ( Game.connectionType == 1 )
			{
				attemptOrder = new int[] { 1, 0, 2 };
			}
			else if ( Game.connectionType == 2 )
			{
				attemptOrder = new int[] { 2, 0, 1 };
			}
		}
		runAttempt(attemptOrder[attemptIndex]);
	}

	/**
	 * Ids 1 and 2 map to fetch type 0 and 1 with a 20000 ms timeout; ids other than 0 to 2 start
	 * nothing.
	 */
	public static void runAttempt ( int idx )
	{
		switch ( idx )
		{
			case 0:
				startProxyCheck();
				return;
			case 1:
				fetchServerList(idx - 1, 20000);
				return;
			case 2:
				fetchServerList(idx - 1, 20000);
				return;
		}
	}

	private static void startProxyCheck ()
	{
		// The connection type is reset to 0 for this method before the check starts, and the timer
		// restarts so the watchdog measures from here.
		Game.connectionType = 0;
		startTime = System.currentTimeMillis();
		timedOut = false;
		if ( fallbackAttempts == 0 )
		{
			buildLoginRecord();
		}
		// The stored "newproxy" value is read with the current frame counter as its second
		// argument.
		String proxies = (String) Game.savedData.get("newproxy", Game.frameCounter);
		Game.proxyAddress = "d20f#3";
		// only the part from '#' on is compared with the stored proxy setting
		if ( Game.parseSection(proxies, Game.proxyAddress.substring(Game.proxyAddress.indexOf("#"))) )
		{
			// The worker and the watchdog start only when parseSection returns true; otherwise
			// this attempt has no timer of its own.
			worker = new TunnelSession();
			worker.start();
			new ConnectionTimeoutWatchdog().start();
		}
	}

	private static void fetchServerList ( int type, int timeoutMillis )
	{
		Vector serverList = new Vector();
		String serverAddress = "http://list.example/listdshx2/idxds2.jsp";
		String url = null;
		// The version string goes into the query only when it is shorter than 30 characters;
		// otherwise "0" is sent, so a version of "1.2" gives "?ver=1.2".
		if ( ( url = Game.buildVersionString(null) ).length() < 30 )
		{
			url = new StringBuffer().append(serverAddress).append("?ver=").append(url).toString();
		}
		else
		{
			url = new StringBuffer().append(serverAddress).append("?ver=").append("0").toString();
		}
		serverList.addElement(url);
		// The fetcher gets the one-element address list; the parameter timeoutMillis shadows the
		// static field of the same name.
		new ServerListFetcher(serverList, "CLIENTUA", type, timeoutMillis);
	}

	/**
	 * Returns 1 when the reply starts with one of the three handled prefixes and 0 for any other
	 * reply.
	 */
	public static int handleServerCommand ( String reply )
	{

		int colon = 0;
		// "<cache..." writes to savedData and any other "<cach?" to sessionCache. The key starts at
		// index 7, so the form is "<cache>key:value". With no ':' after index 7 the reply counts
		// as a successful socket test.
		if ( reply.startsWith("<cach") )
		{
			if ( ( colon = reply.indexOf(':', 7) ) > 0 )
			{
				String key = reply.substring(7, colon);
				String value = reply.substring(colon + 1);
				// Character 5 separates "<cache" (stored in savedData) from the other "<cach"
				// forms (stored in sessionCache).
				if ( 'e' == reply.charAt(5) )
				{
					Game.savedData.put(key, value);
				}
				else
				{
					Game.sessionCache.put(key, value);
				}
				Game.messageQueue.addElement("<setv>");
				Game.input.waiting = false;
				Game.input.screenStack.removeAllElements();
			}
			else
			{
				// In the dialog modes a socket success is reported as the fast method 0.
				if ( mode == 3 || mode == 2 )
				{
					showNetworkResult(0);
				}
				else
				{
					System.out.println("--------------------------- socket success");
					// The method of the current attempt is saved, and then the same finish message
					// this method handles below is queued.
					saveSetting(attemptOrder[attemptIndex]);
					Game.proxyAddress = null;
					Game.messageQueue.addElement("<r>finish_getua");
				}
				running = false;
			}
		}
		else if ( reply.startsWith("<r>finish_getua") )
		{
			if ( mode == 3 || mode == 2 )
			{
				// The dialog modes report whichever method the current attempt used.
				showNetworkResult(attemptOrder[attemptIndex]);
			}
			else
			{
				Game.proxyAddress = null;
				saveSetting(attemptOrder[attemptIndex]);
				// Always false here, since proxyAddress was set to null just above, unless
				// saveSetting sets it again.
				if ( Game.proxyAddress != null )
				{

					Game.instance.loginScreen.loadRoute((String) Game.savedData.get("borough", Game.frameCounter), Game.proxyAddress);

				}
				else if ( LoginScreen.uaRequested )
				{
					String borough = (String) Game.savedData.get("borough", Game.frameCounter);
					Game.messageQueue.addElement(borough);
				}
				else
				{
					Game.instance.loginScreen.loadRoute((String) Game.savedData.get("borough", Game.frameCounter), null);
					Game.enqueueCommand("\u001bselectLine" + (LoginScreen.lineIndex + 1));
				}
			}
			running = false;
		}
		else if ( reply.startsWith("<jump>timeout") )
		{
			// After the third method (index 2) times out, failure code 100 falls to the default
			// message in showNetworkResult.
			if ( attemptIndex < 2 )
			{
				attemptIndex++;
				runAttempt(attemptOrder[attemptIndex]);
			}
			else
			{
				showNetworkResult(100);
				running = false;
			}
		}
		else
		{
			return 0;
		}
		return 1;
	}

	/**
	 * Resets the connection input and queues, then builds the first outgoing command; a session
	 * value of usr or pwd takes precedence over the saved one, each chosen separately.
	 */
	private static void buildLoginRecord ()
	{
		String loginId = Game.lastLoginId;
		if ( loginId == null )
		{
			loginId = "";
		}
		Game.input.connected = false;
		Game.mapFileCache.clear();
		Game.commandQueue.removeAllElements();
		Game.input.waiting = false;
		String name = (String) Game.sessionCache.get("usr", 0);
		if ( name == null )
		{
			name = (String) Game.savedData.get("usr", 0);
		}
		String pwd = (String) Game.sessionCache.get("pwd", 0);
		if ( pwd == null )
		{
			pwd = (String) Game.savedData.get("pwd", 0);
		}
		String role = new StringBuffer().append(Game.buildVersionString(null)).append(".").append((String) Game.savedData.get("ver", Game.frameCounter)).append("\u001d").append(Game.input.clientInfo.clientCode).toString();
		String credentials = null;

		// A new-user request is sent when either the name or the password is missing.
		if ( name == null || pwd == null )
		{
			credentials = new StringBuffer().append("new").append(" ").append(LoginScreen.serverChoice).toString();
		}
		else
		{
			credentials = new StringBuffer().append(name).append("\u001f").append(pwd).append("\u001eds").toString();
		}
		role = new StringBuffer().append(role).append("\u001d").toString();
		String roleLine = "";
		// The flag is "1" when the login id or user differs from the last stored pair; a missing
		// name differs from a stored one.
		if ( loginId != null && !loginId.equals("") && ( !loginId.equals(Game.savedData.get("lastID", Game.frameCounter)) || ( name == null ? Game.savedData.get("lastUsr", Game.frameCounter) != null : !name.equals(Game.savedData.get("lastUsr", Game.frameCounter)) ) ) )
		{
			roleLine = new StringBuffer().append(role).append("1").toString();
		}
		else
		{
			roleLine = new StringBuffer().append(role).append("0").toString();
		}
		// The last id and user are stored only for a non-empty login id, so the flag compares
		// against the previous non-empty login.
		if ( !"".equals(loginId) )
		{
			Game.savedData.put("lastID", loginId);
			Game.savedData.put("lastUsr", name);
		}
		// loginId was set to "" when null, so "|" is always appended and the line ends with "|"
		// when the id is empty.
		if ( loginId != null )
		{
			roleLine = new StringBuffer().append(roleLine).append("|").append(loginId).toString();
		}
		String output = new StringBuffer().append(credentials).append("\n").append(roleLine).toString();

		String maps = (String) Game.savedData.get("#maps", Game.frameCounter);
		if ( maps == null )
		{
			maps = "60";
		}
		// Outbox payload is four lines: credentials or "new <server>", role|id, "#maps <maps>"
		// (default 60), "#chs".
		output = new StringBuffer().append(output).append("\n").append("#maps").append(" ").append(maps).append("\n").append("#chs").toString();
		Game.commandQueue.addElement(output);
		Game.statusText = "";
		Game.loginStep = 0;
		// statusTimer is set to 60 here, against 1 in the constructor.
		Game.statusTimer = 60;
		Game.input.screenStack.removeAllElements();
	}

	/**
	 * Codes 0, 1 and 2 show a success message naming that method; any other code shows the failure
	 * message. The chosen type is then saved.
	 */
	public static void showNetworkResult(int resultType)
	{
		Game.input.waiting = false;
		Game.input.screenStack.removeAllElements();
		switch (resultType) {
			case 1:
				Game.messageQueue.addElement(new StringBuffer().append("<pmg(x:\u001b)").append(resultOptions)
						.append("> 联网成功,将您的联网方式设置为\u001b3普通A\u001ba,此设置流量较高，建议您进入网络设置中手动设置为高速连接方式")
						.toString());
				break;
			case 2:
				Game.messageQueue.addElement(new StringBuffer().append("<pmg(x:\u001b)").append(resultOptions)
						.append("> 联网成功,将您的联网方式设置为\u001b3普通B\u001ba,此设置流量较高，建议您进入网络设置中手动设置为高速连接方式")
						.toString());
				break;
			case 0:
				Game.messageQueue.addElement(new StringBuffer().append("<pmg(x:\u001b)").append(resultOptions)
						.append("> 联网成功,将您的联网方式设置为\u001b3高速\u001ba")
						.toString());

				break;
			default:
				Game.messageQueue.addElement("<pmg> 联网配置失败，很抱歉，无法检测到您的网络连接，请您检查您当前的网络状况是否正常，"
						+ "或与我们的客服联系描述您遇到的问题，\u001b3客服电话010-55550123\u001ba");
				break;
		}
		resultOptions = "";
		// Codes up to 2 are stored as given; larger codes such as 100 store type 0.
		if ( resultType <= 2 )
		{
			Game.connectionType = resultType;
		}
		else
		{
			Game.connectionType = 0;
		}
		saveSetting(Game.connectionType);
	}

	/**
	 * Stores the type both in Game.connectionType and as a decimal string under "setting" (2
	 * becomes "2"), then persists the records.
	 */
	private static void saveSetting ( int type )
	{
		Game.connectionType = type;
		Game.savedData.put("setting", new StringBuffer().append("").append(Game.connectionType).toString());
		Game.saveRecords();
	}

}
