/*
 * Runs one two-player, three-choice guessing game on a 240x320 full-screen canvas. A background
 * thread calls tick every DELAY ms: processInput consumes the last key, and processMessages
 * handles the head of a queue of '|'-separated server messages filled by addLines. The thread then
 * repaints, and drawScreen composes the picture for screenState. Many draw methods also advance
 * animation counters, so each paint is one animation step. Requests go out on short-lived threads
 * through runNetworkAction and getHost().sendRequest, watched by an idle timer. The constructor
 * starts the loop idle; start sets state 7 and loads images, and leaveGame returns to state 0 and
 * notifies gameHost.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Most game state lives in instance fields that are read and written by the loop thread, the paint
 * call and the request threads. DELAY, repaintEnabled, inDialogFlag, gameHost, display and the
 * font metrics are static, so every instance shares them.
 */
public final class MorraCanvas extends Canvas implements Runnable, GameCommands
{

	/**
	 * Builds what lasts between games: the sound player, both player slots, the bottom bar and the
	 * chat frame pieces. start loads the game images later and leaveGame replaces them.
	 * setChatLayout also creates the chats vector that addMsg needs.
	 */
	public MorraCanvas(PacketListener gamehost, Display display1)
	{
		running = false; // false：不主动运行主线程逻辑
		repaintEnabled = true; // static: a scene suspended before must not leave this one paused
		idleTicks = 0;
		introFrames = 0;
		keyCode = 100; // 没有可执行任何的输入
		keyHeld = false; // false: 没有键被按下
		// 全屏显示
		setFullScreenMode(true);
		// 创建音效播放器
		startMusic();
		// 初始化两个玩家数据
		createPlayers();
		gameHost = gamehost;
		display = display1;
		// 创建底部bar图片区域，公共区域共用，所以一次性创建。
		ditiaoImage = Image.createImage(240, 33);
		Graphics g = ditiaoImage.getGraphics();
		// 绘制底线
		Image ditiao1 = loadImage("ditiao");
		// The left half is the mirror of ditiao and the right half is the image itself, placed at
		// x 120, so the bar is symmetric about the screen centre.
		Image ditiaoMirror = Image.createImage(ditiao1, 0, 0, ditiao1.getWidth(), ditiao1.getHeight(), Sprite.TRANS_MIRROR);
		// 第一部分镜像翻转后绘制
		g.drawImage(ditiaoMirror, 0, 0, Graphics.LEFT | Graphics.TOP);
		// 第二部分用正常方式绘制
		g.drawImage(ditiao1, 120, 0, Graphics.LEFT | Graphics.TOP);
		// 聊天框的顶部
		topImage = loadImage("top");
		// A mirrored 52x30 piece of top; drawChatBox draws it to the left of centre so the title
		// plate is symmetric.
		topImageCenter = Image.createImage(topImage, 0, 0, 52, 30, Sprite.TRANS_MIRROR);
		// 聊天框的侧面
		bianImage = loadImage("bian");
		// A mirrored 32x11 piece of bian, used for the left edge tiles and the top-left corner of
		// the chat box.
		bianImageCenter = Image.createImage(bianImage, 0, 0, 32, 11, Sprite.TRANS_MIRROR);
		resetFields();
		exiting = false;	// 开始不在正在离开状态
		screenState = 0;
		// 设置聊天框的尺寸及位置
		setChatLayout(240, fontHeight * 6 + 22, 0, 287);
		// The loop starts now but ticks nothing while screenState is 0, until start sets 7.
		startThread();
	}

	// 设置聊天框的尺寸及位置
	private void setChatLayout(int w, int h, int x, int y)
	{
		chatW = w;
		chatH = h;
		// chatTileX counts the 11-pixel tiles needed between the two 11-pixel corners, rounded up.
		// For w 240, (240-22)/11 is 19 remainder 9, which gives 20.
		chatTileX = (chatW - 2 * 11) / 11 + ((chatW - 2 * 11) % 11 == 0 ? 0 : 1);
		// chatTileY counts the 11-pixel side tiles for the height minus the top row, rounded up.
		// With a 16-pixel font h is 118, and (118-11)/11 is 9 remainder 8, which gives 10.
		chatTileY = (chatH - 11) / 11 + ((chatH - 11) % 11 == 0 ? 0 : 1);
		chatX = x;
		chatY = y;
		// A fresh vector drops any earlier log entries.
		chats = new Vector();
		// This string is built only for the debug trace.
		String s = (new StringBuffer(String.valueOf(chatY))).append("positiony-talkheight:").append(chatY - chatH).append(":").append(chatY - (chatTileY - 1) * 11).toString();
		debug(s);
	}

	// 添加一行消息，最多保留5行，超过的就删除最早的一行，再重新生成聊天框显示的消息
	private void addMsg(String msg)
	{
		if (chats.size() >= 5)
		{
			chats.removeElementAt(0);
		}
		chats.addElement(msg);
		StringBuffer stringbuffer = new StringBuffer();
		for (int j = 0; j < chats.size() - 1; j++)
		{
			// Entries are joined with '~', which wrapText treats as a forced line break, so the
			// entries "hi" and "ok" become "hi~ok".
			stringbuffer.append((new StringBuffer(String.valueOf(chats.elementAt(j)))).append("~").toString());
		}

		stringbuffer.append(chats.elementAt(chats.size() - 1));
		// The wrap width is chatW - 20, matching the 10-pixel text inset drawChatBox uses. The
		// whole log is wrapped again on every new message.
		realChats = wrapText(stringbuffer.toString(), chatW - 20);
	}

	// 绘制聊天框
	private void drawChatBox(Graphics g)
	{
		//设置聊天框背景颜色
		g.setColor(0x7F8446);
		// 聊天框背景
		g.fillRect(chatX, chatY - chatH, chatW, chatH);
		// 聊天框底部一条线
		g.setColor(0x001C58);
		g.drawLine(chatX, chatY, chatX + chatW, chatY);
		// 聊天框的左，右两条边框
		int x = chatX;
		// Side tiles start one tile above the bottom line and stack upward, chatTileY of them,
		// each clipped to 11x11.
		int y = chatY - 11;
		for (int i = 0; i < chatTileY; i++)
		{
			g.setClip(x, y - i * 11, 11, 11);
			g.drawImage(bianImageCenter, x, y - i * 11, Graphics.LEFT | Graphics.TOP);
		}
		x = chatX + chatW - 11;
		for (int j = 0; j < chatTileY; j++)
		{
			g.setClip(x, y - j * 11, 11, 11);
			// bian is 32 wide, so shifting it 21 pixels left shows its rightmost 11 columns for
			// the right edge.
			g.drawImage(bianImage, x - 21, y - j * 11, Graphics.LEFT | Graphics.TOP);
		}
		// 聊天框顶部边框
		y = chatY - chatH;
		// For the top-left corner, the mirrored piece is shifted 11 pixels left, so the clip shows
		// its middle 11 columns.
		g.setClip(chatX, y, 11, 11);
		g.drawImage(bianImageCenter, chatX - 11, y, Graphics.LEFT | Graphics.TOP);
		x = chatX + 11;
		// The top edge has chatTileX tiles and starts just after the 11-pixel corner.
		for (int k = 0; k < chatTileX; k++)
		{
			g.setClip(x + k * 11, y, 11, 11);
			g.drawImage(bianImage, x + k * 11, y, Graphics.LEFT | Graphics.TOP);
		}
		x = chatX + chatW - 11;
		g.setClip(x, y, 11, 11);
		// The top-right corner shows columns 10 to 20 of bian.
		g.drawImage(bianImage, x - 10, y, Graphics.LEFT | Graphics.TOP);
		// 聊天框顶部标题
		x = chatX + (chatW >> 1);
		y += 9;
		g.setClip(x - 52, y - 30, 52, 30);
		g.drawImage(topImageCenter, x, y, Graphics.RIGHT | Graphics.BOTTOM);
		g.setClip(x, y - 30, 52, 30);
		g.drawImage(topImage, x, y, Graphics.LEFT | Graphics.BOTTOM);
		// The clip is set back to the full screen before any text, because the tile loops leave it
		// on the last tile.
		g.setClip(0, 0, 240, 320);
		// 聊天框的文字
		drawOutlinedText("聊天记录", x, y - 18, g, Graphics.TOP | Graphics.HCENTER, 0x5A2708, 0xFFFFFF);
		// 聊天框内的聊天信息
		x = chatX + 10;
		// Text starts 15 pixels below the box top, at x chatX + 10.
		y += 6;
		// Shows at most six wrapped lines, starting at chatFrom, which the chat keys scroll. The
		// loop stops early when fewer lines remain.
		for (int l = 0; l < 6 && chatFrom + l < realChats.size(); l++)
		{
			g.drawString((String)realChats.elementAt(l + chatFrom), x, y + l * fontHeight, Graphics.LEFT | Graphics.TOP);
		}

		// returnScreen records the screen on which the box was opened; once the screen changes, the
		// box closes.
		if (returnScreen != screenState)
		{
			showChats = false; // 不在主界面显示聊天框
		}
	}

	/**
	 * Text collects in talkBuffer. Action 5 sends the whole buffer through StringUtil.encode and
	 * then empties it on its own thread.
	 */
	public final void appendChat(String s)
	{
		talkBuffer.append(s);
		runNetworkAction(5);
	}

	/**
	 * Makes this canvas current again and drops the chat form reference; openChat builds a new
	 * form every time.
	 */
	public final void showGame()
	{
		display.setCurrent(this);
		chatForm = null;
	}

	// 打开聊天输入窗口
	private void openChat()
	{
		chatForm = new ChatForm2(this);
		display.setCurrent(chatForm);
	}

	/**
	 * Draws s with anchor k at (i, j) in colour i1. It first draws s in colour l at all eight
	 * one-pixel offsets, which gives a one-pixel outline.
	 */
	private static void drawOutlinedText(String s, int i, int j, Graphics g, int k, int l, int i1)
	{
		// 绘制外框
		g.setColor(l);
		g.drawString(s, i, j - 1, k);
		g.drawString(s, i, j + 1, k);
		g.drawString(s, i - 1, j - 1, k);
		g.drawString(s, i - 1, j + 1, k);
		g.drawString(s, i - 1, j, k);
		g.drawString(s, i + 1, j - 1, k);
		g.drawString(s, i + 1, j + 1, k);
		g.drawString(s, i + 1, j, k);
		// 绘制实际文字
		g.setColor(i1);
		g.drawString(s, i, j, k);
	}

	/**
	 * Arms the idle timer in run and restarts its count. Every request thread calls this before
	 * sendRequest and calls stopTimer after the reply. A reply that takes longer than
	 * STOP_IDLE_TIMEOUT of counted loop time ends the game with code 1.
	 */
	public final void startTimer()
	{
		canTimeout = true;
		idleTicks = 0;
	}

	public final void stopTimer()
	{
		canTimeout = false;
	}

	/**
	 * The flag is static, so it resumes ticking and painting for every instance.
	 */
	public final void resumeUpdates()
	{
		repaintEnabled = true;
	}

	/**
	 * While the flag is false, run skips tick, repaint and idle counting, so neither keys nor
	 * queued messages are handled. The loop keeps sleeping and checks the flag on every frame.
	 */
	public final void suspendUpdates()
	{
		repaintEnabled = false;
	}

	// 执行网络请求
	private void runNetworkAction(int action)
	{
		// Each action starts its own thread, so the loop never waits on sendRequest. Each reply is
		// split on '|' and its first piece is compared with fixed codes. For actions 0, 1 and 3,
		// an unexpected reply ends the game with code 1. Exceptions raised while starting a thread
		// are discarded.
		try
		{
			switch (action)
			{
			// Action 0 sends the player's choice, 0 to 2, which handleRoundKeys took from
			// order[1].
			case 0:
				new Thread()
				{

					public final void run()
					{
						startTimer();
						String s = getHost().sendRequest((new StringBuffer("c=CQ-OUT+")).append(players[myIndex].choice).toString());
						String as[];
						if ((as = split(s, '|'))[0].equals("CQ-OK"))
						{
							debug("CQ_OUT CQ_OK.");
						} else
						if (as[0].equals("CQ-ERR"))
						{
							debug("CQ_OUT CQ_ERR.");
						} else
						{
							leaveGame((byte)1);
						}
						stopTimer();
					}
				}
				.start();
				break;

			// Action 1 asks for another round; handleWaitKeys calls it from state 6.
			case 1:
				(new Thread() {

					public final void run()
					{
						startTimer();
						String s = getHost().sendRequest("c=CQ-CONT");
						String as[];
						if ((as = split(s, '|'))[0].equals("CQ-OK"))
						{
							debug("CQ_CONT CQ_OK.");
						} else
						if (as[0].equals("CQ-ERR"))
						{
							debug("CQ_CONT CQ_ERR.");
						} else
						{
							leaveGame((byte)1);
						}
						stopTimer();
					}
				}
				).start();
				break;

			case 2:
				// exiting blocks a second quit request. Only start and the constructor clear
				// it.
				if (exiting)
				{
					break;
				}
				// exiting is set before the thread starts, so a second call, such as a later
				// countdown timeout, returns at once.
				exiting = true;
				(new Thread() {

					public final void run()
					{
						startTimer();
						// dialogState 0 shows the wait notice until the reply arrives; -1 hides it
						// again.
						dialogState = 0;
						String s = getHost().sendRequest("c=CQ-QUIT");
						String as[];
						if ((as = split(s, '|'))[0].equals("CQ-OK"))
						{
							debug("CQ_QUIT CQ_OK.");
							leaveGame((byte)0);
						} else
						{
							debug("CQ_QUIT CQ_ERR.");
							leaveGame((byte)1);
						}
						dialogState = -1;
						stopTimer();
					}
				}
				).start();
				break;

			// Action 3 sends betAmount. A CQ-NOT reply switches the dialog to promptType 2 with
			// promptResult 0, which drawInputDialog shows as a shortfall of the player's own
			// points.
			case 3:
				new Thread()
				{

					public final void run()
					{
						startTimer();
						String s = getHost().sendRequest((new StringBuffer("c=CQ-BET+")).append(betAmount).toString());
						String as[];
						if ((as = split(s, '|'))[0].equals("CQ-OK"))
						{
							debug("CQ_BET CQ_OK.");
						} else
						if (as[0].equals("CQ-NOT"))
						{
							promptType = 2;
							promptResult = 0;
							debug("CQ_BET CQ_NOT.");
						} else
						if (as[0].equals("CQ-ERR"))
						{
							debug("CQ_BET CQ_ERR.");
						} else
						{
							leaveGame((byte)1);
						}
						stopTimer();
					}
				}
				.start();
				break;

			// Action 4 sends STAND. On OK, a destroy set by menu option 5 leaves with code 2;
			// otherwise a networked round leaves with code 0. Any other reply sets dialogState 1,
			// the wait-to-start dialog whose keys processInput handles.
			case 4:
				new Thread()
				{

					public final void run()
					{
						startTimer();
						String s = getHost().sendRequest("c=STAND");
						String as[];
						if ((as = split(s, '|'))[0].equals("OK"))
						{
							debug("STAND OK.");
							if (destroy)
							{
								destroy = false;
								// getHost reads the static host again here, so a null host skips
								// leaveGame.
								if (getHost() != null)
								{
									leaveGame((byte)2);
								}
							} else
							if (!isAIRound)
							{
								leaveGame((byte)0);
							}
							dialogState = -1;
						} else
						{
							debug((new StringBuffer("STAND ")).append(as[0]).append(".").toString());
							dialogState = 1;
						}
						stopTimer();
					}
				}
				.start();
				break;

			// Action 5 sends the buffered chat text; the reply changes no state.
			case 5:
				new Thread()
				{

					public final void run()
					{
						startTimer();
						String s = getHost().sendRequest((new StringBuffer("c=TALKTABLE+")).append(StringUtil.encode(talkBuffer.toString())).toString());
						s.equals("OK|");
						talkBuffer.delete(0, talkBuffer.length());
						stopTimer();
					}
				}
				.start();
				break;
			}
		}
		catch (Exception exception1)
		{
		}
		System.gc();
	}

	/**
	 * Only the latest key before a tick counts: processInput reads keyCode once per tick and sets
	 * it back to 100, the no-key value.
	 */
	public final void keyPressed(int i)
	{
		keyCode = mapKey(i);
		keyHeld = true;
	}

	public final void keyReleased(int i)
	{
		keyHeld = false;
	}

	/**
	 * drawScreen also advances animation counters, so any paint, including one the system asks
	 * for, moves the animations one step.
	 */
	public final void paint(Graphics g)
	{
		drawScreen(g);
	}

	/**
	 * Paces the loop by clock time. l is when the last frame ended, and a new frame runs once more
	 * than DELAY ms have passed. After tick and repaint the loop sleeps for the rest of DELAY
	 * minus 10 ms: with DELAY 125 and a 30 ms frame, it sleeps 85 ms.
	 */
	public final void run()
	{
		try
		{
			long l = 0L;
			// The loop ends once pause clears running.
			while (running)
			{
				// Yields between time checks so the loop does not hold the processor while it
				// waits for the next frame.
				Thread.yield();
				long l1;
				if ((l1 = System.currentTimeMillis()) - l > DELAY)
				{
					// Nothing is ticked or painted in state 0, which the constructor and leaveGame
					// set and start leaves.
					if (repaintEnabled && screenState != 0)
					{
						// An error in one tick, such as a bad number in a message, skips that tick
						// and the loop goes on.
						try
						{
							tick();
						}
						catch (Exception exception)
						{
							exception.printStackTrace();
						}
						// repaintNow waits for the paint to finish, so the animation steps taken
						// while drawing keep pace with ticks.
						repaintNow();
						if (canTimeout)
						{
							// Each frame counts as DELAY ms, however long it took. At DELAY 125,
							// STOP_IDLE_TIMEOUT of 90000 is reached after 720 frames; at DELAY 50
							// it takes 1800.
							idleTicks = (int)(idleTicks + DELAY);
							if (idleTicks >= STOP_IDLE_TIMEOUT)
							{
								stopTimer();
								leaveGame((byte)1);
							}
						}
					}
					// The extra 10 ms leaves room for the yield and the time check; a result of
					// zero or less means no sleep.
					long l2 = DELAY - (System.currentTimeMillis() - l1) - 10L;
					sleepFor(l2);
					l = System.currentTimeMillis();
				}
			}
		}
		catch (Exception exception1)
		{
			exception1.printStackTrace();
		}
	}

	/**
	 * Starts the single loop thread; in this code only the constructor calls it.
	 */
	private void startThread()
	{
		running = true;
		(new Thread(this)).start();
	}

	public final void pause()
	{
		running = false;
	}

	/**
	 * serviceRepaints blocks until the pending paint has run.
	 */
	private void repaintNow()
	{
		repaint();
		serviceRepaints();
	}

	/**
	 * Durations of zero or less skip the sleep. An interrupt only prints a trace, and the caller
	 * goes on.
	 */
	private static void sleepFor(long l)
	{
		if (l > 0L)
		{
			try
			{
				Thread.sleep(l);
			}
			catch (InterruptedException interruptedexception)
			{
				interruptedexception.printStackTrace();
			}
		}
	}

	// 开始游戏
	public final void start()
	{
		// 丢弃 CQ-BEGIN 之前的消息
		while (queue.size() > 0)
		{
			// Each pass looks at the head message. i stops at the first piece that contains
			// CQ-BEGIN, or at the last piece. If i is 0, the head already begins a game or has one
			// piece, and discarding stops. Otherwise consumeSegments drops the pieces before i, or
			// the whole head when no CQ-BEGIN is found, so "CQ-PARA x|CQ-BEGIN y|" becomes
			// "CQ-BEGIN y|".
			String as[] = split((String)queue.elementAt(0), '|');
			debug((new StringBuffer()).append(queue.elementAt(0)).append("delete =").append(as.length).toString());
			int i;
			for (i = 0; i < as.length - 1 && as[i].indexOf("CQ-BEGIN") == -1; i++) { }
			if (i == 0)
			{
				break;
			}
			consumeSegments(as, i);
		}

		exiting = false;	// 开始不在正在离开状态
		// State 7 is the waiting screen; handleBegin moves to state 9 when CQ-BEGIN arrives.
		screenState = 7;
		// DELAY is 1000 between games, set by the static block and by leaveGame, and becomes 125
		// for play.
		DELAY = 125L; // 帧间间隔
		inDialogFlag = false;
		running = true;	// 运行主线程逻辑
		showChats = false; // 不在主界面显示聊天框
		keyCode = 100; // 没有可执行的输入键
		// Reloads the images that leaveGame replaced with 1x1 blanks.
		loadImages();
		resetRound();
		debug("游戏开始.");
		display.setCurrent(this);
	}

	/**
	 * Soft keys (-6, -7), '*', '#' and the digit keys keep their raw codes; 48 to 57 are '0' to
	 * '9'. Any other key becomes its MIDP game action, such as UP 1, LEFT 2, RIGHT 5, DOWN 6 and
	 * FIRE 8, which the handlers test. The two ranges do not overlap, and neither reaches 100, the
	 * no-key value.
	 */
	private int mapKey(int i)
	{
		switch (i)
		{
		default:
			return getGameAction(i);

		case -7: // '\371'
		case -6: // '\372'
		case 35: // '#'
		case 42: // '*'
		case 48: // '0'
		case 49: // '1'
		case 50: // '2'
		case 51: // '3'
		case 52: // '4'
		case 53: // '5'
		case 54: // '6'
		case 55: // '7'
		case 56: // '8'
		case 57: // '9'
			return i;
		}
	}

	/**
	 * Output goes to standard out only when dbflag is set; the static block sets it to false.
	 */
	public static void debug(String s)
	{
		if (dbflag)
		{
			System.out.println(s);
		}
	}

	/**
	 * Returns per-game state to its idle values; the constructor calls this, and so does leaveGame
	 * when a host is present. order is left all zero here, and resetRound fills it with 0, 1, 2.
	 */
	private void resetFields()
	{
		order = new byte[3];
		roundIndex = 0;
		animFrame = 0;
		shineToggle = 0;
		shineOffset = 0;
		handFrame = 0;
		resultFrames = 0;
		menuIndex = 0;
		myIndex = 0;
		stage = 0;
		specialPlayed = 0;
		// The banner text starts just past the right side of its box.
		specialOffset = specialWidth;
		specialShowing = false;
		showBalls = false;
		swapBall = false;
		swapCircle = false;
		timerTriggered = false;
		menuShowing = false;
		inGame = false;
		isAIRound = false;
		soundOn = false;
		inDialogFlag = false;
		showChats = false;
		dialogState = -1; // 不显示对话框
	}

	private void loadImages()
	{
		headsImage = loadImage("heads");
		shineImage = loadImage("gamecq/shine0");
		shine1Image = loadImage("gamecq/shine1");
		shine2Image = loadImage("gamecq/shine2");
		gassImage = loadImage("gamecq/pm");
		handImage = loadImage("gamecq/hand");
		pointImage = loadImage("gamecq/point");
		lightImage = loadImage("gamecq/round0");
		ballImage = loadImage("gamecq/round1");
		winImage = loadImage("gamecq/win");
		loseImage = loadImage("gamecq/lose");
		loadImage("hands");
		gamefontImage = loadImage("gamecq/font");
		softkeyImage = loadImage("gamecq/softkey");
		menuBarsImage = loadImage("popmenusbar");
		tipsImage = loadImage("gamecq/ping");
		tipsMirrorImage = Image.createImage(tipsImage, 0, 0, tipsImage.getWidth(), tipsImage.getHeight(), Sprite.TRANS_MIRROR);
		// The background is 240 wide and as tall as gamecq/bg: the image on the left, with its
		// mirror placed right after it.
		Image image = loadImage("gamecq/bg");
		// 翻转生成背景图片（左右两半是镜像的）
		Image bgMirror = null;
		bgImage = Image.createImage(240, image.getHeight());
		Graphics g = bgImage.getGraphics();
		// 绘制正常部分
		g.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
		// 图片翻转再绘制
		bgMirror = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
		g.drawImage(bgMirror, image.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
		System.gc();
	}

	/**
	 * The fields get 1x1 blank images instead of null, so a paint that runs after leaveGame still
	 * has images to draw. ditiaoImage and the chat frame pieces, built in the constructor, are not
	 * touched.
	 */
	private void releaseImages()
	{
		try
		{
			tipsImage = Image.createImage(1, 1);
			tipsMirrorImage = Image.createImage(1, 1);
			headsImage = Image.createImage(1, 1);
			shineImage = Image.createImage(1, 1);
			shine1Image = Image.createImage(1, 1);
			shine2Image = Image.createImage(1, 1);
			handImage = Image.createImage(1, 1);
			pointImage = Image.createImage(1, 1);
			lightImage = Image.createImage(1, 1);
			ballImage = Image.createImage(1, 1);
			winImage = Image.createImage(1, 1);
			loseImage = Image.createImage(1, 1);
			Image.createImage(1, 1);
			gamefontImage = Image.createImage(1, 1);
			menuBarsImage = Image.createImage(1, 1);
			bgImage = Image.createImage(1, 1);
		}
		catch (Exception exception1)
		{
		}
		System.gc();
	}

	/**
	 * Each use calls UserInfoStore.loadUserInfo. The fields used from it here are soundOn, score,
	 * yoNumber and headIndex.
	 */
	public static GameRecord getSettings()
	{
		return UserInfoStore.loadUserInfo();
	}

	// 离开游戏
	public final void leaveGame(byte code)
	{
		// Both the loop thread (idle timeout, menu and result keys) and the request threads call
		// this. The codes passed are 1 after an unexpected reply or an idle timeout, 0 after a
		// confirmed quit or stand and in AI rounds, and 2 for menu option 5. State 0 is set first
		// so the loop stops ticking, and DELAY 1000 slows the idle loop. resetFields and
		// onGameExit run only when gameHost is set.
		screenState = 0;
		if (chats != null)
		{
			chats.removeAllElements();
		}
		if (realChats != null)
		{
			realChats.removeAllElements();
		}
		DELAY = 1000L; //正常帧间间隔
		releaseImages();
		inGame = false;
		if (gameHost != null)
		{
			resetFields();
			gameHost.onGameExit(code);
		}
	}

	// 开始化两个玩家数据
	private void createPlayers()
	{
		// Two slots: myIndex picks the local player and 1 - myIndex the opponent in every draw and
		// message handler.
		for (int i = 0; i < 2; i++)
		{
			players[i] = new PlayerSlot();
		}

	}

	/**
	 * Prepares the next round after start, a tie or a continue. runCount -2 keeps drawSequence
	 * idle, showBalls shows the three circles, stage 0 waits for keys, and order becomes 0, 1, 2
	 * for the left, bottom and right circles. Outside AI rounds the screen goes back to 7 to wait
	 * for CQ-BEGIN; drawTieNotice overrides that with 1.
	 */
	private void resetRound()
	{
		introFrames = 0;
		canTimeout = false;
		// soundOn is read from the settings again for each round.
		soundOn = getSettings().soundOn;
		networkDone = false;
		runCount = -2;
		timerTriggered = false;
		showBalls = true;
		stage = 0;
		betAmount = 0;
		promptType = 0;
		if (!isAIRound)
		{
			screenState = 7;
		}
		for (int i = 0; i < order.length; i++)
		{
			order[i] = (byte)i;
		}

	}

	/**
	 * Runs when the countdown in drawCountdown reaches zero. In states 1 and 9 it sends the quit
	 * request. In state 2 it does so only while networkDone is false; processMessages sets
	 * networkDone when the opponent's CQ-HIM arrives. Other states do nothing.
	 */
	private void checkTimeout()
	{
		switch (screenState)
		{
		default:
			break;

		case 1: // '\001'
			runNetworkAction(2);
			break;

		case 2: // '\002'
			if (networkDone)
			{
				break;
			}
			// fall through

		case 9: // '\t'
			runNetworkAction(2);
			break;
		}
	}

	/**
	 * At most one server message is handled per tick, before chat. A new chat is fetched only
	 * while no banner is scrolling. It goes both to the scrolling banner list and, through addMsg,
	 * to the chat log.
	 */
	private void pollMessage()
	{
		processMessages();
		if (!specialShowing)
		{
			msg = ChatSource.getInstance().takeChat();
			if (msg != null)
			{
				if (allSpecial == null)
				{
					allSpecial = new Vector();
				}
				allSpecial.addElement(msg);
				addMsg(msg);
				specialShowing = true;
			}
		}
	}
	
	/**
	 * drawCountdown subtracts DELAY + 40 on each paint and shows timeoutTicks >> 10 as seconds.
	 * The display starts at 58, and at DELAY 125 it reaches zero after 364 paints.
	 */
	private void startCountdown()
	{
		timeoutTicks = 60000; // 赋值后运行主逻辑会倒计时
		timerTriggered = true;
	}

	// 停止计时器
	private void stopCountdown()
	{
		timeoutTicks = 0;
		timerTriggered = false;
	}

	// 进入对话框
	private void enterDialog(byte menuType)
	{
		// inDialogFlag holds back processMessages while the menu is open. Choosing an option hides
		// the menu but leaves the flag set. The flag is cleared by cancelling the menu, by the
		// pages the menu opens when they return, by start and by resetFields.
		menuShowing = true;	// 开始运行菜单
		inDialogFlag = true;
		buildMenu(menuType);
	}

	// 隐藏菜单栏
	private void hideMenu()
	{
		menuShowing = false;
	}

	/**
	 * Each entry is an option code: 0 help page, 1 stand or quit, 2 quit, 3 opponent details, 4
	 * sound setting, 5 STAND with destroy set. Types 1 to 3 give 0, 3, 2, 4 and type 7 gives 0, 1,
	 * 4, 5; the first entry stays 0 from the zeroed array. Callers pass only 1, 2, 3 and 7.
	 * drawMenuBar also uses each code to pick a 19-pixel row of gamefontImage.
	 */
	private void buildMenu(byte menuType)
	{
		menuOptions = null;
		switch (menuType)
		{
		case 1: // '\001'
		case 2: // '\002'
		case 3: // '\003'
			byte abyte1[] = new byte[4];
			abyte1[1] = 3;
			abyte1[2] = 2;
			abyte1[3] = 4;
			byte abyte0[] = abyte1;
			menuOptions = new byte[abyte0.length];
			System.arraycopy(abyte0, 0, menuOptions, 0, abyte0.length);
			break;

		case 7: // '\007'
			byte abyte3[] = new byte[4];
			abyte3[1] = 1;
			abyte3[2] = 4;
			abyte3[3] = 5;
			byte abyte2[] = abyte3;
			menuOptions = new byte[abyte2.length];
			System.arraycopy(abyte2, 0, menuOptions, 0, abyte2.length);
			break;
		}
		maxChoice = (byte)menuOptions.length;
		System.gc();
	}

	/**
	 * Splits s into lines no wider than i pixels in font, and also breaks at each '~', which is
	 * removed. It breaks between characters, not words: the inner loop grows the line until
	 * substring(k, i1) is too wide, then steps back one character to the last width that fit. Two
	 * '~' in a row give an empty line; a trailing '~' gives none.
	 */
	private static Vector wrapText(String s, int i)
	{
		Vector vector = new Vector();
		// 整个长度
		int j = s.length();
		// 开始所在索引
		int k = 0;
		while (k < j)
		{
			int i1 = k;
			// 找到本行的结束位置
			do
			{
				if (i1 >= j || s.charAt(i1) == '~')
				{
					break;
				}
				if (font.stringWidth(s.substring(k, i1)) > i)
				{
					i1--;
					break;
				}
				i1++;
			} while (true);
			vector.addElement(s.substring(k, i1));
			if (i1 < j && s.charAt(i1) == '~')
			{
				i1++;
			}
			k = i1;
		}

		return vector;
	}

	// 玩家处理
	private void tick()
	{
		// Input is handled before messages, so a key acts on the state left by the previous tick's
		// message.
		processInput();
		pollMessage();
	}

	// 屏幕绘制：主方法
	private void drawScreen(Graphics g)
	{
		// By state: 1 is choosing (intro, circles, drop animation, countdown); 2 is the same
		// without the intro and circle rotation; 3 win; 4 lose; 5 tie; 6 after the result; 7
		// waiting to start; 8 help; 9 bet dialog; 10 out of points; 11 opponent details; 12 sound
		// setting. State 0 draws nothing. The menu, the dialog and the chat log are then drawn
		// over every state, in that order.
		g.setFont(font); // 设置字体样式，大小
		switch (screenState)
		{
		case 0: // '\0'
		default:
			break;

		case 5: // '\005'
			drawBackground(g);
			drawTieNotice(g);
			drawSoftKeys(g, (byte)0, (byte)1);
			drawMessages(g);
			break;

		case 6: // '\006'
			drawBackground(g);
			drawLoseScreen(g);
			break;

		case 1: // '\001'
			drawBackground(g);
			drawIntro(g);
			drawGameScreen(g);
			drawRoundAnim(g);
			drawSequence(g);
			drawSoftKeys(g, (byte)0, (byte)1);
			drawCountdown(g);
			drawMessages(g);
			break;

		case 2: // '\002'
			drawBackground(g);
			drawGameScreen(g);
			drawSequence(g);
			drawSoftKeys(g, (byte)0, (byte)1);
			drawCountdown(g);
			drawMessages(g);
			break;

		case 3: // '\003'
			drawBackground(g);
			drawWinBanner(g);
			drawSoftKeys(g, (byte)0, (byte)1);
			drawMessages(g);
			break;

		case 4: // '\004'
			drawBackground(g);
			drawLoseBanner(g);
			drawSoftKeys(g, (byte)0, (byte)1);
			drawMessages(g);
			break;

		case 7: // '\007'
			drawBackground(g);
			drawWaitingScreen(g);
			drawSoftKeys(g, (byte)0, (byte)1);
			drawMessages(g);
			break;

		case 8: // '\b'
			drawHelp(g);
			break;

		case 9: // '\t'
			drawBackground(g);
			drawInputDialog(g);
			drawCountdown(g);
			drawMessages(g);
			break;

		case 10: // '\n'
			drawBackground(g);
			drawBankrupt(g);
			break;

		case 11: // '\013'
			drawOpponentInfo(g);
			break;

		case 12: // '\f'
			drawSoundSettings(g);
			break;
		}
		// 绘制菜单、对话框、聊天框
		drawMenuBar(g);
		drawDialogBox(g);
		if (showChats)
		{
			drawChatBox(g);
		}
	}

	//画对话框的边框
	private static void drawDialogFrame(Graphics g, int i, int j, int k, int l)
	{
		// Fills the area orange, with a black outer border and two darker red borders inset 1 and
		// 2 pixels. drawPanel then adds a rounded pale panel inset 7 pixels.
		g.setColor(235, 97, 0);
		g.fillRect(i, j, k, l);
		g.setColor(0, 0, 0);
		g.drawRect(i, j, k, l);
		g.setColor(161, 34, 0);
		g.drawRect(i + 1, j + 1, k - 2, l - 2);
		g.setColor(125, 0, 0);
		g.drawRect(i + 2, j + 2, k - 4, l - 4);
	}

	// 绘制底部的键栏
	private void drawSoftKeys(Graphics g, byte leftLabel, byte rightLabel)
	{
		// Each label box is 39x19 at y 294, the left one at x 5 and the right one at x 196.
		g.drawImage(ditiaoImage, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
		int i = 5;
		// softkeyImage holds 19-pixel rows, one label each; -1 leaves that side empty.
		if (leftLabel != -1)
		{
			g.setClip(i, 294, 39, 19);
			g.drawImage(softkeyImage, i, 294 - leftLabel * 19, Graphics.LEFT | Graphics.TOP);
		}
		i = 196;
		if (rightLabel != -1)
		{
			g.setClip(i, 294, 39, 19);
			g.drawImage(softkeyImage, i, 294 - rightLabel * 19, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(0, 0, 240, 320);
	}

	// 绘制背景
	private void drawBackground(Graphics g)
	{
		g.drawImage(bgImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Loads "/name.png" from the application resources. A missing or bad file gives a 1x1 blank
	 * image, so callers get null only if even that fails.
	 */
	private Image loadImage(String s)
	{
		Image image = null;
		try
		{
			image = Image.createImage((new StringBuffer("/")).append(s).append(".png").toString());
		}
		catch (Exception exception)
		{
			debug((new StringBuffer("ERR IMAGE:")).append(s).toString());
			try
			{
				image = Image.createImage(1, 1);
			}
			catch (Exception exception1)
			{
				image = null;
			}
		}
		return image;
	}

	// 音乐设置
	private void drawSoundSettings(Graphics g)
	{
		// handleSoundKeys handles this page: -6 toggles the sound, and -7 returns.
		drawDialogFrame(g, 0, 236, 240, 84);
		drawPanel(g, 0, 236, 240, 84);
		g.setColor(125, 0, 0);
		g.drawString((new StringBuffer("音效：")).append(soundOn ? "开" : "关").toString(), 120, 236 + fontHeight, Graphics.TOP | Graphics.HCENTER);
		g.drawString("修改", 9, 315, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString("返回", 231, 315, Graphics.RIGHT | Graphics.BOTTOM);
	}

	// 绘制对话框
	private void drawDialogBox(Graphics g)
	{
		// dialogState is -1 for none, 0 while a quit or stand request waits, and 1 after a STAND
		// reply other than OK. After the menu, processInput handles its keys first.
		if (dialogState == -1)	// 不显示对话框
		{
			return;
		}
		drawDialogFrame(g, 0, 236, 240, 84);
		drawPanel(g, 0, 236, 240, 84);
		g.setColor(125, 0, 0);
		if (dialogState == 0)	// 显示“请稍等...”
		{
			g.drawString("请稍等...", 120, 236 + fontHeight, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		if (dialogState == 1)	// 显示“正等待游戏开始...”
		{
			g.drawString("正等待游戏开始，", 120, 236 + fontHeight, Graphics.TOP | Graphics.HCENTER);
			g.drawString("确定退出吗?", 120, 236 + (fontHeight << 1), Graphics.TOP | Graphics.HCENTER);
			g.drawString("确定", 9, 315, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("返回", 231, 315, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	// 滚动显示消息
	private void drawMessages(Graphics g)
	{
		// Scrolls allSpecial[0] left by 5 pixels per paint inside the 144x20 box at (48, 295),
		// centred vertically. Once the text has fully left the box it restarts from the right
		// edge. After two passes the entry is removed, and specialShowing clears when the list is
		// empty. A 100-pixel text takes 49 steps per pass, from offset 144 to -101.
		if (specialShowing)
		{
			int i = font.stringWidth((String)allSpecial.elementAt(0));
			g.setColor(0x7C4D18);
			g.fillRect(specialX, specialY, specialWidth, specialH);
			g.setColor(0xFFC000);
			g.drawRect(specialX, specialY, specialWidth, specialH);
			g.setClip(specialX, specialY, specialWidth, specialH);
			g.setColor(0xFFFFFE);
			g.drawString((String)allSpecial.elementAt(0), specialX + specialOffset, specialY + (specialH - fontHeight >> 1), Graphics.LEFT | Graphics.TOP);
			if (i + specialOffset > 0)
			{
				specialOffset -= 5;
			} else
			{
				specialOffset = specialWidth;
				specialPlayed++;
				if (specialPlayed >= 2)
				{
					specialPlayed = 0;
					allSpecial.removeElementAt(0);
					if (allSpecial.size() <= 0)
					{
						specialShowing = false;
					}
				}
			}
			g.setClip(0, 0, 240, 320);
			return;
		} else
		{
			return;
		}
	}

	// 绘制对方玩家信息
	private void drawOpponentInfo(Graphics g)
	{
		// A full-screen page listing six opponent fields, labelled by Texts.columnNames entries 0
		// to 5.
		int i = 0;
		int j = 0;
		int k = 240;
		int l = 320;
		drawDialogFrame(g, i, j, k, l);
		drawPanel(g, i, j, k, l);
		g.setColor(125, 0, 0);
		// The shift binds after the subtraction, so j is (320 - rows * fontHeight) / 2, which
		// centres the rows; six rows of 16 pixels start at 112.
		j = 320 - Texts.columnNames.length * fontHeight >> 1;
		int i1 = j;
		String s = (new StringBuffer(String.valueOf(Texts.columnNames[0]))).append("：").append(players[1 - myIndex].name).toString();
		g.drawString(s, 7, i1, Graphics.LEFT | Graphics.TOP);
		i1 = j + 1 * fontHeight;
		s = (new StringBuffer(String.valueOf(Texts.columnNames[1]))).append("：").append(players[1 - myIndex].nickname).toString();
		g.drawString(s, 7, i1, Graphics.LEFT | Graphics.TOP);
		i1 = j + 2 * fontHeight;
		s = (new StringBuffer(String.valueOf(Texts.columnNames[2]))).append("：").append(players[1 - myIndex].gender).toString();
		g.drawString(s, 7, i1, Graphics.LEFT | Graphics.TOP);
		i1 = j + 3 * fontHeight;
		s = (new StringBuffer(String.valueOf(Texts.columnNames[3]))).append("：").append(players[1 - myIndex].region).toString();
		g.drawString(s, 7, i1, Graphics.LEFT | Graphics.TOP);
		i1 = j + 4 * fontHeight;
		s = (new StringBuffer(String.valueOf(Texts.columnNames[4]))).append("：").append(players[1 - myIndex].winRate).append("%").toString();
		g.drawString(s, 7, i1, Graphics.LEFT | Graphics.TOP);
		i1 = j + 5 * fontHeight;
		s = (new StringBuffer(String.valueOf(Texts.columnNames[5]))).append("：").append(players[1 - myIndex].scoreText).toString();
		g.drawString(s, 7, i1, Graphics.LEFT | Graphics.TOP);
		g.drawString("返回", 231, 315, Graphics.RIGHT | Graphics.BOTTOM);
	}

	private void drawBankrupt(Graphics g)
	{
		drawDialogFrame(g, 0, 236, 240, 84);
		drawPanel(g, 0, 236, 240, 84);
		g.setColor(125, 0, 0);
		g.drawString("输光了，返回大厅!", 120, 236 + fontHeight, Graphics.TOP | Graphics.HCENTER);
		g.drawString("确定", 9, 315, Graphics.LEFT | Graphics.BOTTOM);
	}

	// 绘制对话框/让玩家选择详细的对话
	private void drawInputDialog(Graphics g)
	{
		// For promptType 0 the player enters a bet, shown with a '_' cursor. Type 1 waits for the
		// opponent's bet, type 2 shows the opponent's proposed betAmount to agree or refuse, and
		// type 3 waits after the player's own bet is sent. promptResult 0 marks a shortfall of the
		// player's own points, 1 the opponent's, and -1 none.
		drawDialogFrame(g, 0, 236, 240, 84);
		drawPanel(g, 0, 236, 240, 84);
		g.setColor(125, 0, 0);
		switch (promptType)
		{
		case 0: // '\0'
			int i = 236 + fontHeight;
			if (betAmount == 0)
			{
				g.drawString((new StringBuffer(String.valueOf(Texts.inputScoreHint))).append("_").toString(), 120, i, Graphics.TOP | Graphics.HCENTER);
			} else
			{
				g.drawString((new StringBuffer(String.valueOf(Texts.inputScoreHint))).append(betAmount).append("_").toString(), 120, i, Graphics.TOP | Graphics.HCENTER);
			}
			// The bet hint and the shortfall messages share the second line; when both apply, the
			// shortfall text is drawn on top.
			if (needBet)
			{
				g.drawString("请您压分", 120, i + fontHeight, Graphics.TOP | Graphics.HCENTER);
			}
			if (promptResult == 0)
			{
				g.drawString("您的分数不够", 120, i + fontHeight, Graphics.TOP | Graphics.HCENTER);
			} else
			if (promptResult == 1)
			{
				g.drawString("对家分数不够", 120, i + fontHeight, Graphics.TOP | Graphics.HCENTER);
			}
			g.drawString("确定", 9, 315, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("撤消", 231, 315, Graphics.RIGHT | Graphics.BOTTOM);
			return;

		case 1: // '\001'
			g.drawString(Texts.waitingForOpponent, 120, 236 + fontHeight, Graphics.TOP | Graphics.HCENTER);
			g.drawString("返回", 9, 315, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("聊天", 231, 315, Graphics.RIGHT | Graphics.BOTTOM);
			return;

		case 2: // '\002'
			int j = 236 + fontHeight;
			g.drawString((new StringBuffer(String.valueOf(Texts.agreeText))).append(betAmount).append(Texts.agreeSuffix).toString(), 120, j, Graphics.TOP | Graphics.HCENTER);
			if (promptResult == 0)
			{
				g.drawString("您的分数不够", 120, j + fontHeight, Graphics.TOP | Graphics.HCENTER);
				g.drawString("确定", 9, 315, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString("返回", 231, 315, Graphics.RIGHT | Graphics.BOTTOM);
			} else
			{
				g.drawString("同意", 9, 315, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString("拒绝", 231, 315, Graphics.RIGHT | Graphics.BOTTOM);
			}
			return;

		case 3: // '\003'
			g.drawString(Texts.pleaseWait, 120, 236 + fontHeight, Graphics.TOP | Graphics.HCENTER);
			g.drawString("返回", 9, 315, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("聊天", 231, 315, Graphics.RIGHT | Graphics.BOTTOM);
			break;
		}
	}

	// 等待开始画面
	private void drawWaitingScreen(Graphics g)
	{
		int i = 0;
		int j = 263; 
		drawAvatar(g, players[myIndex].rating, i, j);
		g.setColor(255, 255, 255);
		String s = players[myIndex].nickname;
		g.drawString(s, 25, 263, Graphics.LEFT | Graphics.TOP);
		g.setColor(255, 239, 250);
		g.fillRoundRect(48, 131, 144, 44, 10, 10);
		g.setColor(255, 160, 160);
		g.drawRoundRect(48, 131, 144, 44, 10, 10);
		g.setColor(125, 0, 0);
		// (320 - fontHeight) / 2 centres the line vertically.
		g.drawString("等待开始(1/2)", 120, 320 - fontHeight >> 1, Graphics.TOP | Graphics.HCENTER);
	}

	// 开始游戏时的初始画面
	private void drawGameScreen(Graphics g)
	{
		// The player's own details run along the bottom from y 263 and the opponent's along the
		// top at y 0. The bet is hidden in AI rounds. fw * 3 is three widths of the character
		// measured in the static block.
		int i = 0;
		int j = 263;
		drawAvatar(g, players[myIndex].rating, i, j);
		g.setColor(0xFFFFFF);
		String s;
		s = players[myIndex].nickname;
		// 左下角显示自己昵称
		g.drawString(s, 10 + fw * 3, 263, Graphics.LEFT | Graphics.BOTTOM);
		s = (new StringBuffer("第")).append(roundIndex).append("局").toString();
		// 左下角显示第几局
		g.drawString(s, 0, 263, Graphics.LEFT | Graphics.BOTTOM);
		s = (new StringBuffer("胜率")).append(players[myIndex].winRate).append("%").toString();
		// 右下角显示胜率
		g.drawString(s, 238, 287, Graphics.RIGHT | Graphics.BOTTOM);
		s = (new StringBuffer("总分")).append(players[myIndex].scoreText).toString();
		// 左下角显示总分
		g.drawString(s, 25, 287, Graphics.LEFT | Graphics.BOTTOM);
		if (!isAIRound)
		{
			s = (new StringBuffer("压分:")).append(players[myIndex].bet).toString();
			// 右下角显示压分
			g.drawString(s, 238, 263, Graphics.RIGHT | Graphics.BOTTOM);
		}
		j = 0;
		// 给对方画头像
		drawAvatar(g, players[1 - myIndex].rating, i, j);
		g.setColor(0xFFFFFF);
		s = players[1 - myIndex].nickname; // 获取对方昵称
		g.drawString(s, 25, 5, Graphics.LEFT | Graphics.TOP); // 左上角显示对方昵称
		s = (new StringBuffer("胜率")).append(players[1 - myIndex].winRate).append("%").toString();
		// 右上角显示胜率
		g.drawString(s, 238, 0, Graphics.RIGHT | Graphics.TOP);
	}

	// 绘制人物头像（24*24）
	private void drawAvatar(Graphics g, int i, int j, int k)
	{
		// headsImage is a strip of 24x24 faces. Shifting it left by i * 24 under a 24x24 clip
		// shows face i, where i is the rating from CQ-BEGIN or the settings' headIndex.
		g.setClip(j, k, 24, 24);
		g.drawImage(headsImage, j - i * 24, k, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, 240, 320);
	}

	// 绘制动画
	private void drawIntro(Graphics g)
	{
		// For the first six paints after resetRound, gassImage alternates between its first two
		// 37-pixel frames. After that, a fixed gass frame at -62 is drawn under shineImage frames
		// 0 to 4 in turn. flipToggle switches between shine2Image's two 42-pixel frames on every
		// paint.
		animFrame++;
		flipToggle = (byte)(1 - flipToggle);
		// 绘制闪光
		g.setClip(18, 177, 42, 30);
		g.drawImage(shine2Image, 18 - flipToggle * 42, 177, Graphics.LEFT | Graphics.TOP);
		// 绘制人物
		if (introFrames >= 6 || introFrames < 0)
		{
			g.setClip(12, 111, 37, 68);
			g.drawImage(gassImage, -62, 111, Graphics.LEFT | Graphics.TOP);
			if (animFrame >= 5)
			{
				animFrame = 0;
			}
			g.drawImage(shineImage, 12 - animFrame * 37, 111, Graphics.LEFT | Graphics.TOP);
		} else
		{
			if (animFrame >= 2)
			{
				animFrame = 0;
			}
			g.setClip(12, 111, 37, 68);
			g.drawImage(gassImage, 12 - animFrame * 37, 111, Graphics.LEFT | Graphics.TOP);
			introFrames++;
		}
		// 复位图片
		g.setClip(0, 0, 240, 320);
	}

	// 绘制倒计时
	private void drawCountdown(Graphics g)
	{
		if (timerTriggered)
		{
			timeoutTicks -= DELAY + 40L;
			if (timeoutTicks <= 0)
			{
				stopCountdown();
				checkTimeout(); // 超时退出游戏
			}
			// 倒计时显示在顶部
			String s1 = (new StringBuffer(String.valueOf(timeoutTicks >> 10))).append("秒").toString();
			g.setColor(0xF40446);
			g.drawString(s1, 120, 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	// 绘制圆圈动画
	private void drawRoundAnim(Graphics g)
	{
		// Circles sit at left (58, 79), bottom (98, 148) and right (137, 79) for order[0],
		// order[1] and order[2]; only the bottom one is flagged to shine. A rotation key sets
		// stage 1. Each paint then draws one in-between position, with two trail frames, and moves
		// to the next stage.
		if (!showBalls)
		{
			return;
		}
		switch (stage)
		{
		case 0: // '\0'
			drawCircle(g, 58, 79, order[0], false);
			drawCircle(g, 98, 148, order[1], true);
			drawCircle(g, 137, 79, order[2], false);
			break;

		case 1: // '\001'
			if (swapCircle)
			{
				drawCircleHighlight(g, 58, 79, 4);
				drawCircleHighlight(g, 66, 70, 3);
				drawCircle(g, 76, 63, order[0], false);
				drawCircleHighlight(g, 98, 148, 4);
				drawCircleHighlight(g, 87, 148, 3);
				drawCircle(g, 76, 143, order[1], false);
				drawCircleHighlight(g, 137, 79, 4);
				drawCircleHighlight(g, 142, 90, 3);
				drawCircle(g, 143, 103, order[2], false);
			} else
			if (swapBall)
			{
				drawCircleHighlight(g, 58, 79, 4);
				drawCircleHighlight(g, 55, 93, 3);
				drawCircle(g, 55, 107, order[0], false);
				drawCircleHighlight(g, 97, 148, 4);
				drawCircleHighlight(g, 110, 147, 3);
				drawCircle(g, 122, 144, order[1], false);
				drawCircleHighlight(g, 137, 79, 4);
				drawCircleHighlight(g, 128, 69, 3);
				drawCircle(g, 119, 61, order[2], false);
			}
			stage = 2;
			break;

		case 2: // '\002'
			if (swapCircle)
			{
				drawCircleHighlight(g, 76, 63, 4);
				drawCircleHighlight(g, 87, 60, 3);
				drawCircle(g, 98, 58, order[0], false);
				drawCircleHighlight(g, 77, 143, 4);
				drawCircleHighlight(g, 68, 139, 3);
				drawCircle(g, 59, 148, order[1], false);
				drawCircleHighlight(g, 144, 102, 4);
				drawCircleHighlight(g, 144, 113, 3);
				drawCircle(g, 138, 126, order[2], false);
			} else
			if (swapBall)
			{
				drawCircleHighlight(g, 56, 107, 4);
				drawCircleHighlight(g, 56, 119, 3);
				drawCircle(g, 60, 129, order[0], false);
				drawCircleHighlight(g, 122, 144, 4);
				drawCircleHighlight(g, 132, 136, 3);
				drawCircle(g, 139, 126, order[1], false);
				drawCircleHighlight(g, 119, 61, 4);
				drawCircleHighlight(g, 107, 60, 3);
				drawCircle(g, 96, 58, order[2], false);
			}
			stage = 3;
			break;

		case 3: // '\003'
			if (swapCircle)
			{
				drawCircleHighlight(g, 97, 57, 4);
				drawCircleHighlight(g, 107, 58, 3);
				drawCircle(g, 112, 65, order[0], false);
				drawCircleHighlight(g, 61, 127, 4);
				drawCircleHighlight(g, 56, 119, 3);
				drawCircle(g, 54, 104, order[1], false);
				drawCircleHighlight(g, 140, 122, 4);
				drawCircleHighlight(g, 134, 133, 3);
				drawCircle(g, 121, 144, order[2], false);
			} else
			if (swapBall)
			{
				drawCircleHighlight(g, 60, 129, 4);
				drawCircleHighlight(g, 66, 138, 3);
				drawCircle(g, 77, 143, order[0], false);
				drawCircleHighlight(g, 139, 126, 4);
				drawCircleHighlight(g, 144, 114, 3);
				drawCircle(g, 144, 102, order[1], false);
				drawCircleHighlight(g, 96, 58, 4);
				drawCircleHighlight(g, 86, 59, 3);
				drawCircle(g, 74, 63, order[2], false);
			}
			stage = 4;
			break;

		case 4: // '\004'
			if (swapCircle)
			{
				drawCircleHighlight(g, 122, 65, 4);
				drawCircleHighlight(g, 131, 72, 3);
				drawCircle(g, 137, 79, order[0], false);
				drawCircleHighlight(g, 54, 105, 4);
				drawCircleHighlight(g, 54, 92, 3);
				drawCircle(g, 58, 79, order[1], false);
				drawCircleHighlight(g, 121, 144, 4);
				drawCircleHighlight(g, 109, 148, 3);
				drawCircle(g, 98, 148, order[2], false);
			} else
			if (swapBall)
			{
				drawCircleHighlight(g, 77, 145, 4);
				drawCircleHighlight(g, 87, 146, 3);
				drawCircle(g, 98, 148, order[0], false);
				drawCircleHighlight(g, 144, 102, 4);
				drawCircleHighlight(g, 142, 90, 3);
				drawCircle(g, 137, 79, order[1], false);
				drawCircleHighlight(g, 74, 63, 4);
				drawCircleHighlight(g, 65, 71, 3);
				drawCircle(g, 58, 79, order[2], false);
			}
			stage = 5;
			break;

		case 5: // '\005'
			if (swapCircle)
			{
				drawCircleHighlight(g, 131, 72, 4);
				drawCircleHighlight(g, 134, 76, 3);
				drawCircle(g, 137, 79, order[0], false);
				drawCircleHighlight(g, 54, 92, 4);
				drawCircleHighlight(g, 55, 85, 3);
				drawCircle(g, 58, 79, order[1], false);
				drawCircleHighlight(g, 111, 146, 4);
				drawCircleHighlight(g, 103, 148, 3);
				drawCircle(g, 98, 148, order[2], false);
			} else
			if (swapBall)
			{
				drawCircleHighlight(g, 87, 146, 4);
				drawCircleHighlight(g, 93, 148, 3);
				drawCircle(g, 98, 148, order[0], false);
				drawCircleHighlight(g, 142, 90, 4);
				drawCircleHighlight(g, 140, 85, 3);
				drawCircle(g, 137, 79, order[1], false);
				drawCircleHighlight(g, 65, 71, 4);
				drawCircleHighlight(g, 61, 75, 3);
				drawCircle(g, 58, 79, order[2], false);
			}
			stage = 6;
			break;

		// Stage 6 rotates order and returns to rest. From 0, 1, 2, swapBall gives 2, 0, 1 and
		// swapCircle gives 1, 2, 0.
		case 6: // '\006'
			if (swapBall)
			{
				byte byte0 = order[2];
				order[2] = order[1];
				order[1] = order[0];
				order[0] = byte0;
				swapBall = false;
			} else
			if (swapCircle)
			{
				byte byte1 = order[0];
				order[0] = order[1];
				order[1] = order[2];
				order[2] = byte1;
				swapCircle = false;
			}
			stage = 0;
			// Rotation runs at DELAY 50; the still circles go back to 125.
			DELAY = 125L;
			shineToggle = 0;
			playMusic();
			drawCircle(g, 58, 79, order[0], false);
			drawCircle(g, 98, 148, order[1], false);
			drawCircle(g, 137, 79, order[2], false);
			break;
		}
		// The pointer is drawn at every stage and flashes with shineOffset.
		drawPointer(g);
	}

	/**
	 * The value k picks ring frame l of ballImage: 0 gives 1, 1 gives 0 and 2 gives 2. A 31x30
	 * picture from lightImage column 2l, plus a shine step, is then drawn at offset (7, 6).
	 * shineOffset toggles between 0 and 1 on each paint only for a flagged circle whose value
	 * equals order[1], and only while shineToggle is 6 or less.
	 */
	private void drawCircle(Graphics g, int i, int j, int k, boolean flag)
	{
		int l = -1;
		if (k == 0)
		{
			l = 1;
		} else
		if (k == 1)
		{
			l = 0;
		} else
		if (k == 2)
		{
			l = 2;
		}
		drawCircleHighlight(g, i, j, l);
		i += 7;
		j += 6;
		g.setClip(i, j, 31, 30);
		byte byte0 = 0;
		if (flag && k == order[1])
		{
			if (shineToggle <= 6)
			{
				shineOffset++;
				if (shineOffset >= 2)
				{
					shineOffset = 0;
				}
			} else
			{
				shineOffset = 0;
			}
			byte0 = shineOffset;
		}
		g.drawImage(lightImage, i - (byte0 + (l << 1)) * 31, j, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Shows 44x44 frame k of ballImage; frames 3 and 4 serve as motion trails. The clip is left on
	 * the frame, so callers reset it.
	 */
	private void drawCircleHighlight(Graphics g, int i, int j, int k)
	{
		g.setClip(i, j, 44, 44);
		g.drawImage(ballImage, i - 44 * k, j, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * shineOffset also selects the pointer frame, so the pointer flashes with the bottom circle.
	 */
	private void drawPointer(Graphics g)
	{
		g.setClip(150, 195, 31, 37);
		g.drawImage(pointImage, 150 - shineOffset * 31, 195, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, 240, 320);
	}

	// 动画处理
	private void drawSequence(Graphics g)
	{
		// runCount steps once per paint. -2 is idle, and handleRoundKeys sets 0 when a choice is
		// confirmed. Steps 0 to 5 drop the chosen circle to y 218. Step 6 holds it there with a
		// waving hand until CQ-HIM sets 7. Steps 7 to 11 raise it to y 138, 12 to 15 bring the
		// opponent's choice down from the top, 16 to 20 pause at DELAY 200, and 21 to 22 move both
		// apart. Step 22 judges the round and switches state, which ends the calls here.
		switch (runCount)
		{
		case -2: 
			break;

		case 0: // '\0'
			drawCircle(g, 58, 79, order[0], false);
			drawCircle(g, 137, 79, order[2], false);
			drawCircleHighlight(g, 98, 148, 4);
			drawCircleHighlight(g, 98, 166, 3);
			drawCircle(g, 98, 182, order[1], false);
			runCount++;
			handFrame = 0;
			break;

		case 1: // '\001'
			drawCircle(g, 58, 79, order[0], false);
			drawCircle(g, 137, 79, order[2], false);
			drawCircleHighlight(g, 98, 182, 4);
			drawCircleHighlight(g, 98, 212, 3);
			drawCircle(g, 98, 238, order[1], false);
			runCount++;
			break;

		case 2: // '\002'
			drawCircle(g, 58, 79, order[0], false);
			drawCircle(g, 137, 79, order[2], false);
			drawCircleHighlight(g, 98, 238, 4);
			drawCircleHighlight(g, 98, 223, 3);
			drawCircle(g, 98, 208, order[1], false);
			runCount++;
			break;

		case 3: // '\003'
			drawCircle(g, 58, 79, order[0], false);
			drawCircle(g, 137, 79, order[2], false);
			drawCircleHighlight(g, 98, 219, 4);
			drawCircleHighlight(g, 98, 227, 3);
			drawCircle(g, 98, 234, order[1], false);
			runCount++;
			break;

		case 4: // '\004'
		case 5: // '\005'
			drawCircle(g, 58, 79, order[0], false);
			drawCircle(g, 137, 79, order[2], false);
			drawCircle(g, 98, 218, order[1], false);
			runCount++;
			break;

		case 6: // '\006'
			// 等待对方出拳时停在这一帧
			drawCircle(g, 98, 218, order[1], false);
			handFrame++;
			if (handFrame >= 3)
			{
				handFrame = 0;
			}
			g.setClip(107, 155, 26, 28);
			g.drawImage(handImage, 107 - handFrame * 26, 155, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, 240, 320);
			break;

		case 7: // '\007'
			drawCircleHighlight(g, 98, 219, 4);
			drawCircleHighlight(g, 98, 227, 3);
			drawCircle(g, 98, 234, order[1], false);
			runCount++;
			break;

		case 8: // '\b'
			drawCircleHighlight(g, 98, 238, 4);
			drawCircleHighlight(g, 98, 223, 3);
			drawCircle(g, 98, 208, order[1], false);
			runCount++;
			break;

		case 9: // '\t'
			drawCircleHighlight(g, 98, 209, 4);
			drawCircleHighlight(g, 98, 173, 3);
			drawCircle(g, 98, 138, order[1], false);
			runCount++;
			break;

		case 10: // '\n'
			drawCircleHighlight(g, 98, 168, 4);
			drawCircleHighlight(g, 98, 153, 3);
			drawCircle(g, 98, 138, order[1], false);
			runCount++;
			break;

		case 11: // '\013'
			drawCircleHighlight(g, 98, 152, 4);
			drawCircleHighlight(g, 98, 145, 3);
			drawCircle(g, 98, 138, order[1], false);
			runCount++;
			break;

		case 12: // '\f'
			drawCircle(g, 98, 2, players[1 - myIndex].choice, false);
			drawCircle(g, 98, 138, order[1], false);
			runCount++;
			break;

		case 13: // '\r'
			drawCircleHighlight(g, 98, 40, 4);
			drawCircleHighlight(g, 98, 65, 3);
			drawCircle(g, 98, 91, players[1 - myIndex].choice, false);
			drawCircle(g, 98, 138, order[1], false);
			runCount++;
			break;

		case 14: // '\016'
			drawCircleHighlight(g, 98, 92, 4);
			drawCircleHighlight(g, 98, 87, 3);
			drawCircle(g, 98, 81, players[1 - myIndex].choice, false);
			drawCircle(g, 98, 138, order[1], false);
			runCount++;
			break;

		case 15: // '\017'
			drawCircle(g, 98, 88, players[1 - myIndex].choice, false);
			drawCircle(g, 98, 138, order[1], false);
			runCount++;
			DELAY = 200L;
			break;

		case 16: // '\020'
		case 17: // '\021'
		case 18: // '\022'
		case 19: // '\023'
		case 20: // '\024'
			drawCircle(g, 98, 85, players[1 - myIndex].choice, false);
			drawCircle(g, 98, 138, order[1], false);
			if (runCount == 20)
			{
				DELAY = 50L;
			}
			runCount++;
			break;

		case 21: // '\025'
			drawCircle(g, 98, 45, players[1 - myIndex].choice, false);
			drawCircle(g, 98, 128, order[1], false);
			runCount++;
			break;

		case 22: // '\026'
			drawCircle(g, 98, -15, players[1 - myIndex].choice, false);
			drawCircle(g, 98, 128, order[1], false);
			// judgeRound gives 0 for a win, 1 for a loss and 2 for a tie. After a win or a loss in
			// a networked round, points at or below zero go to state 10; otherwise the banner
			// state plays with sound.
			players[myIndex].roundResult = judgeRound();
			if (players[myIndex].roundResult == 0)
			{
				if (!isAIRound && players[myIndex].getPoints() <= 0)
				{
					screenState = 10;
				} else
				{
					screenState = 3;
					playMusic();
				}
			} else
			if (players[myIndex].roundResult == 1)
			{
				if (!isAIRound && players[myIndex].getPoints() <= 0)
				{
					screenState = 10;
				} else
				{
					screenState = 4;
					playMusic();
				}
			} else
			if (players[myIndex].roundResult == 2)
			{
				screenState = 5;
				playMusic();
			}
			DELAY = 125L;
			break;
		}
	}

	/**
	 * Draws only when the stored result is a win. resultFrames counts paints; on the 13th paint it
	 * resets and switches to state 6. The shine sweeps across three positions during the first
	 * half of each 6-paint cycle.
	 */
	private void drawWinBanner(Graphics g)
	{
		if (players[myIndex].roundResult != 0)
		{
			return;
		}
		resultFrames++;
		if (resultFrames > 12)
		{
			resultFrames = 0;
			screenState = 6;
		}
		g.setColor(0xE1EFFE);
		g.fillRoundRect(40, 141, 160, 37, 10, 10);
		g.drawImage(winImage, 40, 141, Graphics.LEFT | Graphics.TOP);
		int i = resultFrames % 6;
		if (i < 3)
		{
			int ai[] = {
				6, -156, -314
			};
			int ai1[] = {
				14, 8, -2
			};
			g.setClip(40, 141, 158, 23);
			g.drawImage(shine1Image, 40 + ai[i], 141 + ai1[i], Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, 240, 320);
		}
	}

	/**
	 * Same timing as drawWinBanner, with no shine, and draws only for a loss.
	 */
	private void drawLoseBanner(Graphics g)
	{
		if (players[myIndex].roundResult != 1)
		{
			return;
		}
		resultFrames++;
		if (resultFrames > 12)
		{
			resultFrames = 0;
			screenState = 6;
		}
		g.setColor(0xE1EFFE);
		g.fillRoundRect(42, 143, 155, 34, 10, 10);
		g.drawImage(loseImage, 42, 143, Graphics.LEFT | Graphics.TOP);
	}

	// 绘制平局提示
	private void drawTieNotice(Graphics g)
	{
		// After 13 paints, an AI round goes to state 6. A networked round replays at once:
		// resetRound, then state 1 with a new countdown, while players[myIndex].bet stays as it
		// was. The text is outlined in the same way as drawOutlinedText.
		resultFrames++;
		if (resultFrames > 12)
		{
			resultFrames = 0;
			if (isAIRound)
			{
				screenState = 6;
			} else
			{
				resetRound();
				screenState = 1;
			}
			startCountdown();
		}
		g.drawImage(tipsMirrorImage, 120, 133, Graphics.RIGHT | Graphics.TOP);
		g.drawImage(tipsImage, 120, 133, Graphics.LEFT | Graphics.TOP);
		int j = 133 + (54 - fontHeight >> 1);
		g.setColor(125, 0, 0);
		g.drawString(Texts.drawText, 121, j, Graphics.TOP | Graphics.HCENTER);
		g.drawString(Texts.drawText, 119, j, Graphics.TOP | Graphics.HCENTER);
		g.drawString(Texts.drawText, 121, j + 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(Texts.drawText, 119, j + 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(Texts.drawText, 120, j + 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(Texts.drawText, 121, j - 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(Texts.drawText, 119, j - 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(Texts.drawText, 120, j - 1, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xFFFFFF);
		g.drawString(Texts.drawText, 120, j, Graphics.TOP | Graphics.HCENTER);
	}

	private static void drawPanel(Graphics g, int i, int j, int k, int l)
	{
		g.setColor(255, 239, 250);
		g.fillRoundRect(i + 7, j + 7, k - 14, l - 14, 10, 10);
		g.setColor(255, 160, 160);
		g.drawRoundRect(i + 7, j + 7, k - 14, l - 14, 10, 10);
	}

	// 画菜单栏
	private void drawMenuBar(Graphics g)
	{
		// Rows stack upward from y 295 in 25-pixel steps, so four entries sit at 295, 270, 245 and
		// 220, with entry 0 at the bottom. The selected row uses the bar at x 0 of menuBarsImage
		// and gamefontImage row n. The other rows use the bar 94 pixels in and row 6 + n.
		if (!menuShowing)
		{
			return;
		}
		drawSoftKeys(g, (byte)-1, (byte)3);
		int i = 0;
		for (int j = 0; j < maxChoice; j++)
		{
			i = 295 - j * 25;
			g.setClip(0, i, 94, 25);
			if (menuIndex == j)
			{
				g.drawImage(menuBarsImage, 0, i, Graphics.LEFT | Graphics.TOP);
				i += 3;
				g.setClip(1, i, 84, 19);
				g.drawImage(gamefontImage, 2, i - menuOptions[j] * 19, Graphics.LEFT | Graphics.TOP);
			} else
			{
				g.drawImage(menuBarsImage, -94, i, Graphics.LEFT | Graphics.TOP);
				i += 3;
				g.setClip(1, i, 84, 19);
				g.drawImage(gamefontImage, 2, i - (6 + menuOptions[j]) * 19, Graphics.LEFT | Graphics.TOP);
			}
		}

		g.setClip(0, 0, 240, 320);
	}

	private void drawLoseScreen(Graphics g)
	{
		// With zero or more points both soft labels show, and handleWaitKeys continues on -7 only
		// in that case. -6 quits either way.
		if (players[myIndex].getPoints() >= 0)
		{
			drawSoftKeys(g, (byte)5, (byte)4);
			return;
		} else
		{
			g.setColor(125, 0, 0);
			g.drawString("你输光了！去赚点房赚点吧!", 120, 160, Graphics.HCENTER | Graphics.TOP);
			drawSoftKeys(g, (byte)5, (byte)-1);
			return;
		}
	}

	private void drawHelp(Graphics g)
	{
		drawDialogFrame(g, 0, 0, 240, 320);
		drawPanel(g, 0, 0, 240, 320);
		g.setColor(125, 0, 0);
		// The 210-pixel text column is centred: (240 - 210) / 2 gives x 15. The page shows
		// visibleLines lines from helpOffset, and small triangles at the bottom mark more text
		// above or below.
		int i = 240 - helpTextWidth >> 1;
		g.drawString("游戏帮助", 120, 10, Graphics.TOP | Graphics.HCENTER);
		String s = null;
		for (int k = 0; k < visibleLines; k++)
		{
			if (k + helpOffset >= helpLines.size())
			{
				break;
			}
			s = (String)helpLines.elementAt(helpOffset + k);
			g.drawString(s, i, 30 + k * fontHeight, Graphics.LEFT | Graphics.TOP);
		}

		g.drawString("返回", 231, 315, Graphics.RIGHT | Graphics.BOTTOM);
		// 向上翻页箭头
		if (helpOffset > 0)
		{
			for (int j2 = 0; j2 < 4; j2++)
			{
				g.drawLine(120 - j2, 303 + j2, 120 + j2, 303 + j2);
			}

		}
		// 向下翻页箭头
		if (visibleLines + helpOffset < helpLines.size())
		{
			for (int k2 = 0; k2 < 4; k2++)
			{
				g.drawLine(120 - k2, 311 - k2, 120 + k2, 311 - k2);
			}

		}
	}

	// 判断本局输赢关系
	private int judgeRound()
	{
		// Equal values tie. The pairs (0, 2), (1, 0) and (2, 1), with the player's own value
		// first, lose, and the other three pairs win. So own 0 against 1 wins, and own 0 against 2
		// loses.
		int i = players[myIndex].choice;
		int j = players[1 - myIndex].choice;
		if (i == j)
		{
			return 2;
		}
		if (i == 0 && j == 2 || i == 1 && j == 0 || i == 2 && j == 1)
		{
			return 1;
		} else
		{
			return 0;
		}
	}

	// 游戏处理键盘输入
	private void processInput()
	{
		// Priority order is the open menu, then the stand dialog (dialogState 1), then the handler
		// for the current screen.
		int i;
		if ((i = keyCode) == 100)
		{
			return;
		}
		if (menuShowing)
		{
			handleMenuKeys(i);
		} else
		if (dialogState == 1)
		{
			if (i == -6)
			{
				runNetworkAction(2);
			} else
			if (i == -7)
			{
				dialogState = -1;
				inDialogFlag = false; // set by the menu that sent the stand; staying lets the game go on
			}
		} else
		{
			switch (screenState)
			{
			case 3: // '\003'
			case 4: // '\004'
			case 5: // '\005'
				handleResultKeys(i);
				break;

			case 7: // '\007'
				handleConfirmKeys(i);
				break;

			case 9: // '\t'
				handleInputKeys(i);
				break;

			case 1: // '\001'
				handleRoundKeys(i);
				break;

			case 2: // '\002'
				handleTalkKeys(i);
				break;

			case 10: // '\n'
				handleExitKeys(i);
				break;

			case 8: // '\b'
				handleHelpKeys(i);
				break;

			case 6: // '\006'
				handleWaitKeys(i);
				break;

			case 11: // '\013'
				handleCloseKeys(i);
				break;

			case 12: // '\f'
				handleSoundKeys(i);
				break;
			}
		}
		// keyHeld is cleared just before the test, so keyCode always returns to 100 and each press
		// acts in one tick only.
		keyHeld = false;
		if (!keyHeld)
		{
			keyCode = 100;
		}
	}

	// 处理聊天框
	private void handleChatKeys(int i)
	{
		// While the log is open, DOWN steps chatFrom forward and wraps to 0 past the end, and UP
		// steps back and wraps to the last line. -7 opens chat input, and '0' closes the log.
		if (i == 6)
		{
			chatFrom++;
			if (chatFrom >= realChats.size())
			{
				chatFrom = 0;
			}
		} else
		if (i == 1)
		{
			chatFrom--;
			if (chatFrom < 0)
			{
				// An empty log stays at 0: -1 would be drawn with elementAt(-1).
				chatFrom = Math.max(realChats.size() - 1, 0);
			}
		} else
		if (i == -7)
		{
			openChat();
		} else
		if (i == 48)
		{
			showChats = !showChats;
			chatFrom = 0;
		}
	}

	// 输赢结果界面的键函数
	private void handleResultKeys(int i)
	{
		// In states 3 to 5, -6 opens menu type 3, -7 opens chat input, and '0' toggles the log.
		// chatY 287 puts the log's bottom just above the 33-pixel bar.
		if (showChats)
		{
			handleChatKeys(i);
			return;
		}
		if (i == -6)
		{
			enterDialog((byte)3);
		} else
		if (i == -7)
		{
			openChat();
		} else
		if (i == 48)
		{
			showChats = !showChats;
			returnScreen = screenState;
			chatFrom = 0;
			chatY = 287;
		}
	}

	/**
	 * On the out-of-points screen only -6 acts, and it sends the quit request.
	 */
	private void handleExitKeys(int i)
	{
		if (i == -6)
		{
			runNetworkAction(2);
		}
	}

	// 处理对话框操作
	private void handleInputKeys(int i)
	{
		if (showChats)
		{
			handleChatKeys(i);
			return;
		}
		// In state 9, keys depend on promptType. Digits add to the bet only in type 0. In the
		// other types, '0' toggles the log, with its bottom at the screen edge.
		switch (i)
		{
		default:
			break;

		case 48: // '0'
			if (promptType == 0)
			{
				appendDigit(0);
				return;
			} else
			{
				showChats = !showChats;
				returnScreen = screenState;
				chatFrom = 0;
				chatY = 320;
				return;
			}

		case 49: // '1'
			appendDigit(1);
			return;

		case 50: // '2'
			appendDigit(2);
			return;

		case 51: // '3'
			appendDigit(3);
			return;

		case 52: // '4'
			appendDigit(4);
			return;

		case 53: // '5'
			appendDigit(5);
			return;

		case 54: // '6'
			appendDigit(6);
			return;

		case 55: // '7'
			appendDigit(7);
			return;

		case 56: // '8'
			appendDigit(8);
			return;

		case 57: // '9'
			appendDigit(9);
			return;

		case -7: 
			// For -7, type 0 clears the entry, and types 1 and 3 open chat input. In type 2, -7
			// quits after a shortfall notice (promptResult 0 or more); otherwise it refuses the
			// proposal and switches to entering the player's own bet.
			if (promptType == 0)
			{
				betAmount = 0;
				promptResult = -1;
				return;
			}
			if (promptType == 1)
			{
				openChat();
				return;
			}
			if (promptType == 2)
			{
				if (promptResult >= 0)
				{
					runNetworkAction(2);
					promptResult = -1;
				} else
				{
					promptType = 0;
					betAmount = 0;
				}
				return;
			}
			if (promptType == 3)
			{
				openChat();
				return;
			} else
			{
				return;
			}

		case -6: 
			// For -6 in type 0, the checks run in order: a positive bet, then the player's own
			// points, then the opponent's points. Each failure sets the message to show, and a
			// points failure also clears the entry. In AI rounds nothing happens here.
			if (promptType == 0)
			{
				if (!isAIRound)
				{
					if (betAmount <= 0)
					{
						needBet = true;
						promptResult = -1;
						return;
					}
					if (players[myIndex].getPoints() < betAmount)
					{
						promptResult = 0;
						betAmount = 0;
						return;
					}
					if (players[1 - myIndex].getPoints() < betAmount)
					{
						promptResult = 1;
						betAmount = 0;
						return;
					}
					// Set before the request: its thread sets 2 on a CQ-NOT reply.
					promptType = 3;
					runNetworkAction(3);
					startCountdown();
				}
			} else
			if (promptType == 1)
			{
				// In types 1 and 3, -6 sends the quit request.
				runNetworkAction(2);
			} else
			if (promptType == 2)
			{
				// In type 2, -6 after a shortfall notice goes back to entering the player's own
				// bet. Otherwise it accepts the proposed betAmount by sending it as the player's
				// own bet, provided the player's points cover it.
				if (promptResult >= 0)
				{
					promptType = 0;
					promptResult = -1;
					betAmount = 0;
				} else
				if (players[myIndex].getPoints() < betAmount)
				{
					promptResult = 0;
				} else
				{
					promptType = 3;
					runNetworkAction(3);
					startCountdown();
				}
			} else
			if (promptType == 3)
			{
				runNetworkAction(2);
			}
			break;
		}
	}

	private void appendDigit(int i)
	{
		if (promptType != 0)
		{
			return;
		}
		// A negative amount is reset to 0 before the digit is added.
		if (betAmount < 0)
		{
			betAmount = 0;
		}
		try
		{
			// Appends the digit to the decimal text: 12 then 3 gives 123, and 0 then 5 gives 5. A
			// value past the int range fails to parse and leaves betAmount unchanged.
			betAmount = Integer.parseInt((new StringBuffer(String.valueOf(betAmount))).append(i).toString());
		}
		catch (Exception exception1) { }
		// Any positive amount clears both the bet hint and the shortfall message.
		if (betAmount > 0)
		{
			needBet = false;
			promptResult = -1;
		}
	}

	// 游戏说明键盘输入处理
	private void handleHelpKeys(int i)
	{
		// -7 returns to the page that opened help and drops the wrapped text; handleMenuKeys wraps
		// it again on the next open. '2' and UP scroll up, and '8' and DOWN scroll down.
		switch (i)
		{
		case -7: 
			screenState = returnScreen;
			inDialogFlag = false;
			helpLines.removeAllElements();
			helpLines = null;
			break;

		default:
			break;

		case 50: // '2'
		case 1: // '\001'
			helpOffset--;
			if (helpOffset < 0)
			{
				helpOffset = 0;
			}
			break;

		case 56: // '8'
		case 6: // '\006'
			helpOffset++;
			// The offset is held at the last page start, size - visibleLines, or at 0 when the text
			// fits one page (a negative offset would be drawn with elementAt).
			int k = helpLines.size() - visibleLines;
			if (helpOffset >= k)
			{
				helpOffset = Math.max(k, 0);
			}
			break;
		}
	}

	private void handleSoundKeys(int i)
	{
		// The new value is also written into the GameRecord that getSettings returns.
		if (i == -6)
		{
			soundOn = !soundOn;
			getSettings().soundOn = soundOn;
		} else
		if (i == -7)
		{
			screenState = returnScreen;
			inDialogFlag = false;
		}
	}

	private void handleCloseKeys(int i)
	{
		if (i == -7)
		{
			screenState = returnScreen;
			inDialogFlag = false;
		}
	}

	// 等待开始界面的键函数
	private void handleConfirmKeys(int i)
	{
		// In state 7, -6 opens menu type 7. The other keys act as on the result screens.
		if (showChats)
		{
			handleChatKeys(i);
			return;
		}
		if (i == -6)
		{
			enterDialog((byte)7);
		} else
		if (i == -7)
		{
			openChat();
		} else
		if (i == 48)
		{
			showChats = !showChats;
			returnScreen = screenState;
			chatFrom = 0;
			chatY = 287;
		}
	}

	// 处理菜单操作键
	private void handleMenuKeys(int i)
	{
		// Entry 0 is the bottom row, so UP or '2' raises menuIndex and DOWN or '8' lowers it, both
		// kept within the list. -6 runs the selected option and hides the menu; -7 hides it and
		// clears inDialogFlag.
		switch (i)
		{
		case 1: // '\001'
		case 50: // '2'
			menuIndex++;
			if (menuIndex >= maxChoice)
			{
				menuIndex = (byte)(maxChoice - 1);
			}
			break;

		case 6: // '\006'
 		case 56: // '8'
			menuIndex--;
			if (menuIndex < 0)
			{
				menuIndex = 0;
			}
			break;

		case -6: // 'ú'
		{
			switch (menuOptions[menuIndex])
			{
			default:
				break;

			case 0: // '\0'
				// helpLines is wrapped from Texts.guideText to 210 pixels each time help opens.
				helpLines = wrapText(Texts.guideText, helpTextWidth);
				returnScreen = screenState;
				screenState = 8;
				break;

			case 1: // '\001'
				// Once a game has begun (CQ-BEGIN sets inGame), option 1 quits. Before that, it
				// shows the wait notice and sends STAND.
				if (inGame)
				{
					if (isAIRound)
					{
						leaveGame((byte)0);
					} else
					{
						runNetworkAction(2);
					}
				} else
				{
					dialogState = 0;
					runNetworkAction(4);
				}
				break;

			case 2: // '\002'
				if (isAIRound)
				{
					leaveGame((byte)0);
				} else
				{
					runNetworkAction(2);
				}
				break;

			case 3: // '\003'
				returnScreen = screenState;
				screenState = 11;
				break;

			case 4: // '\004'
				returnScreen = screenState;
				screenState = 12;
				break;

			case 5: // '\005'
				if (isAIRound)
				{
					if (getHost() != null)
					{
						leaveGame((byte)2);
					}
				} else
				{
					// destroy makes a successful STAND leave with code 2 instead of 0.
					destroy = true;
					runNetworkAction(4);
				}
				break;
			}
			hideMenu();
			break;
		}

		case -7: // '\371'
			hideMenu();
			inDialogFlag = false;
			break;
		}
	}

	// 处理圆圈动画时的键操作
	private void handleRoundKeys(int i)
	{
		// In state 1, UP, LEFT, '2' and '4' start a swapBall rotation, and DOWN, RIGHT, '8' and
		// '6' start a swapCircle rotation. Either one runs at DELAY 50 from stage 1.
		if (showChats)
		{
			handleChatKeys(i);
			return;
		}
		switch (i)
		{
		default:
			return;

		case -6: // 'ú'
			enterDialog((byte)1);
			return;

		case 52: // '4'
		case 1: // '\001'
		case 2: // '\002'
		case 50: // '2'
			shineToggle = 0;
			swapBall = true;
			DELAY = 50L;
			stage = 1;
			return;

		case 54: // '6'
		case 5: // '\005'
		case 6: // '\006'
		case 56: // '8'
			shineToggle = 0;
			swapCircle = true;
			DELAY = 50L;
			stage = 1;
			return;

		case 8: // '\b'
		case 53: // '5'
			// A choice is taken only while the circles stand still. The bottom circle's value
			// becomes the choice, it is sent in networked rounds, and the drop animation starts.
			if (stage == 0)
			{
				players[myIndex].choice = order[1];
				showBalls = false;
				stage = -1;
				runCount = 0;
				DELAY = 50L;
				if (!isAIRound)
				{
					runNetworkAction(0);
				}
			}
			return;

		case 48: // '0'
			showChats = !showChats;
			returnScreen = screenState;
			chatFrom = 0;
			chatY = 287;
			return;

		case -7: 
			openChat();
			return;
		}
	}

	private void handleTalkKeys(int i)
	{
		if (showChats)
		{
			handleChatKeys(i);
			return;
		}
		switch (i)
		{
		default:
			return;

		case -7: 
			openChat();
			return;

		case -6: 
			enterDialog((byte)2);
			return;

		case 48: // '0'
			showChats = !showChats;
			returnScreen = screenState;
			chatFrom = 0;
			chatY = 287;
			break;
		}
	}

	private void handleWaitKeys(int i)
	{
		// In state 6, -7 continues to another round when points are not negative: it sends CQ-CONT
		// in networked rounds and returns to the waiting screen through resetRound. -6 leaves the
		// game.
		switch (i)
		{
		default:
			break;

		case -7: // 'ù'
			if (players[myIndex].getPoints() >= 0)
			{
				if (!isAIRound)
				{
					runNetworkAction(1);
				}
				resetRound();
			}
			break;

		case -6: // 'ú'
			if (isAIRound)
			{
				leaveGame((byte)0);
			} else
			{
				runNetworkAction(2);
			}
			break;
		}
	}

	// 创建音效播放器
	private void startMusic()
	{
		try
		{
			// One MIDI player, made from /gamecq/ws.mid in the constructor, is used for every
			// sound. A failure leaves wave null, which playMusic checks.
			wave = Manager.createPlayer(getClass().getResourceAsStream("/gamecq/ws.mid"), "audio/midi");
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	// 音效播放
	private void playMusic()
	{
		if (!soundOn)
		{
			return;
		}
		try
		{
			// A sound already playing is not restarted.
			if (wave != null && wave.getState() != Player.STARTED)
			{
				wave.start();
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * The requests and replies handled here use the same CQ prefix.
	 */
	public final String getGameCode()
	{
		return "CQ";
	}

	public final String getGameName()
	{
		return "猜拳";
	}

	public final void addLines(String s)
	{
		// Each entry waits in the queue until the loop thread handles it, one at a time from the
		// head.
		queue.addElement(s);
		debug((new StringBuffer("setDLRe..............")).append(queue.size()).append("=").append(s).toString());
	}

	// 用第 i 段之后的内容替换队首消息，没有剩余内容则移除队首
	private void consumeSegments(String as[], int i)
	{
		// Rebuilds the head from pieces i to length - 2, each followed by '|'. The last piece, the
		// text after the final '|', is dropped, so ["A", "B", "C", ""] with i 1 becomes "B|C|".
		// When nothing would remain, the head is removed.
		if (i + 1 < as.length)
		{
			StringBuffer stringbuffer = new StringBuffer();
			for (int j = i; j < as.length - 1; j++)
			{
				stringbuffer.append((new StringBuffer(String.valueOf(as[j]))).append('|').toString());
			}

			if (queue.size() > 0)
			{
				queue.removeElementAt(0);
			}
			queue.insertElementAt(new String(stringbuffer.toString()), 0);
		} else
		if (queue.size() > 0)
		{
			queue.removeElementAt(0);
		}
	}

	private void processMessages()
	{
		// Messages wait while a menu or full-screen page has set inDialogFlag. Each tick handles
		// only the head and consumes its segments with consumeSegments, leaving the rest for later
		// ticks.
		if (inDialogFlag)
		{
			return;
		}
		if (queue.size() == 0)
		{
			return;
		}
		debug((new StringBuffer("dlreStr====")).append(queue.elementAt(0)).toString());
		// 游戏开始
		String as[] = split((String)queue.elementAt(0), '|');
		if (handleBegin(as))
		{
			return;
		}

		// 压分完成
		if (as[0].equals("CQ-BETDONE"))
		{
			// CQ-BETDONE means both sides agreed. The choosing screen starts, with betAmount as
			// the player's own bet.
			screenState = 1;
			players[myIndex].bet = betAmount;
			startCountdown();
			consumeSegments(as, 1);
			return;
		}

		// In CQ-MISS, piece 2 may carry CQ-PARA win rates. The quit request follows, and four
		// pieces are consumed.
		if (as[0].equals("CQ-MISS"))
		{
			String as1[];
			if ((as1 = split(as[2], ' '))[0].equals("CQ-PARA"))
			{
				String as2[] = split(as1[1], ',');
				players[0].winRate = calcPercent(Integer.parseInt(as2[0]), Integer.parseInt(as2[1]));
				players[1].winRate = calcPercent(Integer.parseInt(as2[4]), Integer.parseInt(as2[5]));
			}
			runNetworkAction(2);
			consumeSegments(as, 4);
			return;
		}
		String as1[];
		// CQ-YOUBET n is the opponent proposing n. promptType 2 asks this side to agree, and the
		// countdown stops.
		if ((as1 = split(as[0], ' '))[0].equals("CQ-YOUBET"))
		{
			betAmount = Integer.parseInt(as1[1]);
			promptType = 2;
			stopCountdown();
			consumeSegments(as, 1);
			return;
		}
		// In CQ-PARA, fields 0 and 1 give player 0's win rate and fields 4 and 5 give player 1's,
		// through calcPercent.
		if (as1[0].equals("CQ-PARA"))
		{
			String as2[] = split(as1[1], ',');
			players[0].winRate = calcPercent(Integer.parseInt(as2[0]), Integer.parseInt(as2[1]));
			players[1].winRate = calcPercent(Integer.parseInt(as2[4]), Integer.parseInt(as2[5]));
			consumeSegments(as, 2);
			return;
		} else
		if (as1[0].equals("CQ-HIM"))
		{
			// 对方出拳
			players[1 - myIndex].choice = Integer.parseInt(as1[1]);
			runCount = 7;
			String as2[];
			if (as[1].equals("CQ-YOUWIN"))
			{
				if ((as2 = split(as[2], ' '))[0].equals("CQ-SCORE"))
				{
					String as3[] = split(as2[1], ',');
					players[0].setScore(as3[0]);
					players[1].setScore(as3[1]);
				}
				String as3[];
				if ((as3 = split(as[3], ' '))[0].equals("CQ-PARA"))
				{
					String as4[] = split(as3[1], ',');
					players[0].winRate = calcPercent(Integer.parseInt(as4[0]), Integer.parseInt(as4[1]));
					players[1].winRate = calcPercent(Integer.parseInt(as4[4]), Integer.parseInt(as4[5]));
				}
				getSettings().score = players[myIndex].scoreText;
				consumeSegments(as, 4);
			} else
			if (as[1].equals("CQ-YOULOSE"))
			{
				if ((as2 = split(as[2], ' '))[0].equals("CQ-SCORE"))
				{
					String as3[] = split(as2[1], ',');
					players[0].setScore(as3[0]);
					players[1].setScore(as3[1]);
				}
				String as3[];
				if ((as3 = split(as[3], ' '))[0].equals("CQ-PARA"))
				{
					String as4[] = split(as3[1], ',');
					players[0].winRate = calcPercent(Integer.parseInt(as4[0]), Integer.parseInt(as4[1]));
					players[1].winRate = calcPercent(Integer.parseInt(as4[4]), Integer.parseInt(as4[5]));
				}
				getSettings().score = players[myIndex].scoreText;
				consumeSegments(as, 4);
			} else
			// 平局
			if (as[1].equals("CQ-DEUCE"))
			{
				consumeSegments(as, 2);
			}
			// Once the opponent has played, networkDone stops checkTimeout from quitting in state
			// 2.
			networkDone = true;
			debug((new StringBuffer("出拳完毕=")).append(screenState).append(".").toString());
			return;
		}
	}
	// 游戏开始消息处理
	private boolean handleBegin(String as[])
	{
		String as1[];
		// CQ-BEGIN needs the score and PARA segments after it, then the bet segment or the empty
		// piece after the last '|'. With fewer than 4 elements, the first two queued messages are
		// joined and checked again next tick. True is returned so no other handler sees the
		// partial message.
		if ((as1 = split(as[0], ' '))[0].equals("CQ-BEGIN"))
		{
			// 等待信息完整：把前两条消息合并
			if (as.length < 4)
			{
				if (queue.size() >= 2)
				{
					String s = new String((new StringBuffer(String.valueOf((String)queue.elementAt(0)))).append((String)queue.elementAt(1)).toString());
					queue.removeElementAt(0);
					queue.removeElementAt(0);
					queue.insertElementAt(s, 0);
				}
				return true;
			}
			if (dialogState != -1)
			{
				dialogState = -1;
			}
			// 开始进入新的一局
			players[0].name = as1[1];
			players[0].nickname = as1[2];
			players[0].rating = Integer.parseInt(as1[3]);
			players[0].gender = as1[4].equals("1") ? "女" : "男";
			players[0].region = as1[5];
			players[1].name = as1[6];
			players[1].nickname= as1[7];
			players[1].rating = Integer.parseInt(as1[8]);
			players[1].gender = as1[9].equals("1") ? "女" : "男";
			players[1].region = as1[10];
			// The local slot is fixed at the first CQ-BEGIN of a game, by comparing player 0's
			// name with the settings' yoNumber; later rounds keep it.
			if (!inGame)
			{
				if (players[0].name.equals(getSettings().yoNumber))
				{
					myIndex = 0;
				} else
				{
					myIndex = 1;
				}
			}
			inGame = true;
			String as2[];
			if ((as2 = split(as[1], ' '))[0].equals("CQ-SCORE"))
			{
				String as3[] = split(as2[1], ',');
				players[0].setScore(as3[0]);
				players[1].setScore(as3[1]);
			}
			String as3[];
			if ((as3 = split(as[2], ' '))[0].equals("CQ-PARA"))
			{
				String as4[] = split(as3[1], ',');
				players[0].winRate = calcPercent(Integer.parseInt(as4[0]), Integer.parseInt(as4[1]));
				players[1].winRate = calcPercent(Integer.parseInt(as4[4]), Integer.parseInt(as4[5]));
			}
			String as4[];
			if ((as4 = split(as[3], ' '))[0].equals("CQ-YOUBET"))
			{
				// A bet of 0 makes this side enter the bet. Otherwise this side waits, and
				// consumeSegments keeps piece 3 at the head. When more pieces follow, that
				// CQ-YOUBET n is handled on the next tick as a proposal.
				if (Integer.parseInt(as4[1]) == 0)
				{
					promptType = 0;
					screenState = 9;
					startCountdown();
					consumeSegments(as, 4);
				} else
				{
					promptType = 1;
					screenState = 9;
					startCountdown();
					consumeSegments(as, 3);
				}
			} else
			{
				promptType = 1;
				screenState = 9;
				startCountdown();
				consumeSegments(as, 3);
			}
			// roundIndex numbers the rounds shown as 第N局.
			roundIndex++;
			return true;
		}
		return false;
	}

	/**
	 * Returns i * 100 / (i + j), truncated: 3 and 1 give 75, and 1 and 2 give 33. A zero j gives
	 * 100 before i is checked, and a zero i with a nonzero j gives 0.
	 */
	private static int calcPercent(int i, int j)
	{
		if (j == 0)
		{
			return 100;
		}
		if (i == 0)
		{
			return 0;
		} else
		{
			return i * 100 / (i + j);
		}
	}

	/**
	 * Empty pieces before a separator are dropped, but the piece after the last separator is
	 * always added, even when empty: "a||b|" gives a, b and "". The result always has at least one
	 * element, so as[0] is always present.
	 */
	public static String[] split(String s, char c)
	{
		Vector v = new Vector();
		// 记录分隔符后的一个字符
		int i = 0;
		for (int j = 0; j < s.length(); j++)
		{
			if (s.charAt(j) == c)
			{
				if (i < j)
				{
					v.addElement(s.substring(i, j));
				}
				i = j + 1;
			}
		}

		v.addElement(s.substring(i, s.length()));
		// 将分割后的字符转成数组
		String as[] = new String[v.size()];
		for (int k = 0; k < as.length; k++)
		{
			as[k] = (String)v.elementAt(k);
		}

		return as;
	}

	public final String getGuide()
	{
		return "猜拳游戏指南操作：【←】【→】用来选择“石头、剪刀、布”之中的一个，【确定】键确定要选择的对象。压分规则：由第一个坐下的玩家开始压分，当他压的分值你同意的话游戏开始玩家选择要出什么；如果对方压的分值你不同意可以选择你来压分，当对方同意后游戏开始。备注：猜拳直接使用游戏总积分压分没有积分则不能进入该游戏。玩家使用右软键可以进行聊天，数字键0可以打开或关闭聊天记录查看聊天信息。";
	}

	public final void nextFrame()
	{
	}

	public static PacketListener getHost()
	{
		return gameHost;
	}

	/**
	 * Holds one player's details, bet, choice and score; setScore parses the score from server
	 * text.
	 */
	private class PlayerSlot
	{

		public int scoreInt;
		public int scoreDecimal;
		public String scoreText;
		public int bet;
		public int winRate;
		public int choice;
		public int roundResult;

		/**
		 * Rounds away from zero when there is any fraction: "12.5" gives 13 and "-3.2" gives -4.
		 * Whole values come back unchanged.
		 */
		public final int getPoints()
		{
			if (scoreDecimal > 0)
			{
				if (scoreInt < 0)
				{
					return scoreInt - 1;
				} else
				{
					return scoreInt + 1;
				}
			} else
			{
				return scoreInt;
			}
		}

		/**
		 * Parses one digit at a time. Digits before '.' build scoreInt, and digits after it build
		 * scoreDecimal as a plain number, so "3.25" gives 3 and 25. The text must not be empty,
		 * and it may hold digits, one leading '-' and one '.'. A non-digit anywhere else makes
		 * parseInt throw.
		 */
		public final void setScore(String s)
		{
			scoreText = s;
			scoreInt = 0;
			scoreDecimal = 0;
			int i = scoreText.length();
			boolean flag = false;
			int j = 0;
			// 处理符号
			if (s.substring(0, 1).equals("-"))
			{
				j = 1;
				flag = true;
			}
			// 处理整数部分
			for (; j < i; j++)
			{
				if (scoreText.substring(j, j + 1).equals("."))
				{
					j++;
					break;
				}
				scoreInt = scoreInt * 10 + Integer.parseInt(scoreText.substring(j, j + 1));
			}

			if (flag)
			{
				scoreInt = -scoreInt;
			}
			// 小数部分
			for (; j < i; j++)
			{
				scoreDecimal = scoreDecimal * 10 + Integer.parseInt(scoreText.substring(j, j + 1));
			}

		}

		public int rating;
		public String name;
		public String nickname;
		public String gender;
		public String region;
		/**
		 * choice and roundResult start at -1. rating and name come from the settings, so both
		 * slots begin as the local user until CQ-BEGIN fills them in.
		 */
		private void init()
		{
			choice = -1;
			roundResult = -1;
			bet = 0;
			rating = Integer.parseInt(getSettings().headIndex);
			name = getSettings().yoNumber;
		}

		public PlayerSlot()
		{
			scoreInt = 0;
			scoreDecimal = 0;
			scoreText = "0.0";
			name = "";
			nickname = "";
			gender = "女";
			region = "";
			init();
		}
	}

	/**
	 * Frame interval in ms, shared by all instances: 1000 when idle, 125 for normal play, 50
	 * during rotations and the drop animation, and 200 for the pause before the result.
	 */
	private static long DELAY;
	/**
	 * run counts this in DELAY steps, not in measured time.
	 */
	private static final int STOP_IDLE_TIMEOUT = 90000;
	private static boolean dbflag;
	private static boolean repaintEnabled = true;
	// 是否在对话状态
	private static boolean inDialogFlag;
	private static PacketListener gameHost;
	private static Display display;
	public static Font font;
	public static int fontHeight;
	public static int fw;
	public boolean running;
	public int idleTicks;
	public boolean canTimeout;
	/**
	 * 100 means no key is waiting.
	 */
	public int keyCode;
	// 键是否被按住
	public boolean keyHeld;
	// 是否处于离开状态
	private boolean exiting;
	/**
	 * 0 is idle; the other values select the screens that drawScreen draws and processInput
	 * handles.
	 */
	private byte screenState;
	// 打开帮助、信息等界面之前的界面状态
	private byte returnScreen = -1;
	// 是否是人机对战
	private boolean isAIRound;
	//Morra两个玩家的分数等数据
	private PlayerSlot players[] = new PlayerSlot[2];
	// 记录有消息堆
	private Vector queue = new Vector();
	// 随动画播放变化的变量
	private byte animFrame;
	private byte flipToggle = 0;
	private byte introFrames;
	private int timeoutTicks;
	private boolean timerTriggered;
	/**
	 * The values at the left, bottom and right circles; order[1] is the one a confirm selects.
	 */
	private byte order[];
	// 亮效果的选择
	private byte shineToggle;
	private byte shineOffset;
	// 圆圈随机
	private boolean showBalls;
	private boolean swapBall;
	private boolean swapCircle;
	// 动画播放的帧
	private byte stage;
	private short handFrame;
	// 处于哪一桢
	private byte runCount;
	// 结果画面的帧
	private byte resultFrames;
	private boolean menuShowing;
	private byte menuIndex;
	private byte menuOptions[] = new byte[1];
	private byte maxChoice = 1;
	private boolean inGame;
	private boolean networkDone;	// 网络请求是否已结束
	public Vector helpLines;
	private int helpOffset;
	/**
	 * The static block sets the static fields before any instance field runs, so fontHeight is
	 * ready here. A 16-pixel font gives 16 lines.
	 */
	private byte visibleLines = (byte)(260 / fontHeight);
	private int helpTextWidth = 210;
	// 在对话框中输入的数字
	private int betAmount;
	// 当前局游戏编号
	private int roundIndex;
	/**
	 * Chooses which form of the bet dialog drawInputDialog shows and how handleInputKeys reacts.
	 */
	private int promptType;
	// 自己是哪个玩家（0or1）
	private byte myIndex;
	private boolean soundOn;
	private boolean specialShowing;
	private short specialWidth = 144;
	private short specialH = 20;
	private short specialX = 48;
	private short specialY = 295;
	/**
	 * Starts at the right edge of the banner box.
	 */
	private int specialOffset = specialWidth;
	private int specialPlayed;
	private Vector allSpecial;
	private byte dialogState;
	private Image topImageCenter;
	private Image topImage;
	private Image bianImageCenter;
	private Image bianImage;
	private int chatTileX;
	private int chatTileY;
	private int chatX;
	private int chatY;
	private int chatW;
	private int chatH;
	private Vector chats;
	private boolean showChats;	// 是否在主界面显示聊天框
	private int chatFrom;
	public Image ditiaoImage;
	public Image headsImage;
	public Image shineImage;
	public Image shine1Image;
	public Image shine2Image;
	public Image handImage;
	public Image pointImage;
	public Image lightImage;
	public Image ballImage;
	public Image winImage;
	public Image loseImage;
	public Image softkeyImage;
	public Image gamefontImage;
	public Image menuBarsImage;
	public Image bgImage;
	public Image tipsImage;
	public Image tipsMirrorImage;
	public Image gassImage;
	private ChatForm2 chatForm;
	private Vector realChats = new Vector();
	private StringBuffer talkBuffer = new StringBuffer();
	private String msg = null;
	/**
	 * -1 means no message, 0 a shortfall of the player's own points, and 1 the opponent's.
	 */
	private byte promptResult = -1;
	private boolean needBet = false;
	private boolean destroy = false;
	private Player wave;
	static {
		DELAY = 1000L;
		dbflag = false;
		// Face, style and size 0 are FACE_SYSTEM, STYLE_PLAIN and SIZE_MEDIUM.
		font = Font.getFont(0, 0, 0);
		fontHeight = font.getHeight();
		fw = font.charWidth('\u5B57');
	}
}
