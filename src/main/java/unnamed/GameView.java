/*
 * Runs the game hall's full-screen canvas as a state machine keyed on the inherited mode field. A
 * thread started by the main constructor loops in run. Each frame it polls ChatSource for errors
 * and chat, calls dispatch(-1, null), opens pendingArg when the inherited dirty flag is set, and
 * repaints. paint picks a draw method for the current mode. keyPressed moves the shared
 * selectedRow and selectedColumn cursor, then updateInput acts for the mode, and commandAction
 * handles the LCDUI forms that onStep builds. Most requests follow one order: onStep(125) records
 * returnState and shows the wait screen, pendingArg names the next screen, then dispatch sends the
 * request; loadImages swaps sprite sets into the shared images array as screens change.
 */
package unnamed;

import hall2.YellzoneGame;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameView extends GameCanvas2 implements PacketListener, Runnable, CommandListener {
    // 本包内可直接进入的游戏类型
    private static final String[] GAME_TYPES = {
            "CQ", "SM", "CN"
    };

    /**
     * Font.getFont(0, 0, 8) is the system face, plain style, small size. paint sets it on every
     * frame, and its height drives the row and caption maths below.
     */
    private static final Font smallFont = Font.getFont(0, 0, 8);
    /**
     * Cursor row shared by every screen. keyPressed wraps it within 0..itemCount-1, and most
     * screens reset it to 0 when onStep opens them.
     */
    private byte selectedRow;
    /**
     * Cursor column, wrapped by keyPressed within 0..maxItems-1. On the tab screens it is the tab
     * index that decides whether mode 75, 40 or 35 is drawn. The avatar picker uses it as the head
     * index, and the search result uses it as the player shown.
     */
    private byte selectedColumn;

    /**
     * Prompt text for the upgrade screen (mode 230). It is replaced by the second '&'-separated
     * field of the matching gameList row's column 5 when a newer version is found.
     */
    private static String noticeText = "本游戏包有最新版本推出，为了让你能继续正常玩本游戏请升级游戏包，按确定免费下载安装新游戏包，按取消继续游戏。";
    /**
     * Frame numbers in the images[0] strip, one per row of the mode 75 list; onStep(75) sets
     * itemCount to 6 to match this length.
     */
    private static final byte[] SYSTEM_MENU_FRAMES = {
            19, 20, 1, 22, 23, 24
    };
    /**
     * Frame numbers for the mode 40 list; onStep(40) takes itemCount from this length.
     */
    private static final byte[] PLAYER_MENU_FRAMES = {
            16, 17, 30, 21
    };
    /**
     * Frame lists for the mode 36 pop-up, one row for each screen that opens it: row 0 from 35, 1
     * from 40 and 75, 2 from 55, 3 from 105, 4 from 108, 5 from 109. onStep(36) sets itemCount to
     * the row length, and updateInput maps the chosen index back by previousState.
     */
    private static final int[][] MENU_ITEMS = {
            {
                    5, 28, 7
            }, {
            28, 7
    }, {
            38, 38, 15
    }, {
            14, 26, 15
    }, {
            9, 31, 27, 15
    }, {
            39, 42, 15
    }
    };

    /**
     * Mode that was active when onStep(125) opened the wait screen. onStep(205) uses it as
     * callerState, so dismissing an error returns to the screen before the wait.
     */
    private int returnState;
    private Image[] images;
    /**
     * Last game action and raw key code from keyPressed. updateInput reads both, and keyReleased
     * zeroes them so no stale key is acted on.
     */
    private int gameAction;
    private int keyCode;
    /**
     * Text for the mode 205 prompt. checkNetworkResult, the room point checks and onGameExit set
     * it before they call onStep(205).
     */
    private String dialogMessage;

    /**
     * Result code of the last error. "EXITERR" makes dismissing the mode 205 prompt leave the
     * session instead of returning to a screen; "RUNERR" makes onStep(205) skip the prompt.
     */
    private String resultCode;
    /**
     * Frame counter, advanced once per run loop outside mode 200. Animations take it modulo their
     * frame count, and drawSplash moves on once it passes 20.
     */
    private int tickCount = 0;

    /**
     * Index into gameList of the game picked on mode 35, or -1 until one is chosen. The download
     * screen and its key handler read it.
     */
    private int selectedGame;
    /**
     * Two uses. On the start menu it is a one-shot cursor nudge (±1 for a step, ±2 for a wrap)
     * that drawStartScreen consumes and resets to 0. On the room list it is the window position,
     * where the visible rows run from scrollOffset-3 to scrollOffset+1.
     */
    private int scrollOffset = 0;
    /**
     * Wait-screen timeout. onStep(125) sets 90 and run lowers it every tenth tick, so at
     * frameDelay 100 it lasts about 90 seconds plus work time. At 0, drawPleaseWait ends the app.
     */
    private int countdown = 0;
    /**
     * False when the credentials entered at login differ from the stored ones. onStep(35) then
     * asks for the profile with dispatch(65) before building the game list.
     */
    private boolean profileLoaded;
    /**
     * Two meanings. On mode 109 it enables the start action, set by onStep(109) for the table
     * owner. On the personal info screen, true means nothing was edited yet, so leaving skips the
     * save dialog.
     */
    private boolean hasFlag;
    /**
     * run loops while this is true.
     */
    private boolean running;
    /**
     * Row count for the current screen, bounding selectedRow in keyPressed. It is stored as a
     * byte, so casts of counts above 127 wrap.
     */
    private byte itemCount;
    /**
     * Animation counter with several roles. 31 is a sentinel that drawStartScreen turns into 16 to
     * start the menu slide-in, which then counts down to 0. On mode 5 it starts at 0 and drops
     * each paint; the caption switches once it falls below -50.
     */
    private int animCounter;
    /**
     * For each table, the seats in fill order. Each entry is a 1-based index into choices, and 0
     * marks an empty seat. onStep(108) builds it.
     */
    private byte[][] seatTable;
    /**
     * Current LCDUI form. Each form state rebuilds it together with textFields, commands and
     * choiceGroup, and commandAction reads them by position for the active mode.
     */
    private Form form;
    private TextField[] textFields;
    private Command[] commands;
    private ChoiceGroup choiceGroup;
    /**
     * Number being typed on the exchange entry screens (modes 119 and 130); reset to 0 when either
     * opens.
     */
    private int inputValue;
    private YellzoneGame midlet;
    /**
     * Column count for LEFT and RIGHT wrapping in keyPressed. Each screen sets its own value: 3
     * tabs, 2 table columns, the head count, or the result count.
     */
    private int maxItems;
    /**
     * Mode, row and column saved by onStep(36) before the pop-up menu replaces them; restored when
     * the pop-up is closed with key code -7.
     */
    private int previousState;
    private byte savedRow;
    private byte savedColumn;
    private Display display;

    // table layout offsets
    private static final byte[] numberPosA = new byte[]{
            19, 72
    };
    private static final byte[] numberPosB = new byte[]{
            56, 62
    };
    private static final byte[] numberPosC = new byte[]{
            32, 15
    };
    private static final byte[] tablePos = new byte[]{
            38, 30
    };
    private static final byte[] largeTablePos = new byte[]{
            2, 7
    };

    private static final byte[][] pos2 = new byte[][]{
            {
                    13, 33
            }, {
            76, 33
    }
    };

    private static final byte[][] pos3 = new byte[][]{
            {
                    13, 33
            }, {
            76, 13
    }, {
            76, 47
    }
    };

    private static final byte[][] pos4 = new byte[][]{
            {
                    13, 13
            }, {
            76, 13
    }, {
            13, 47
    }, {
            76, 47
    }
    };

    private static final byte[][] pos10 = new byte[][]{
            {
                    32, 29
            }, {
            55, 29
    }, {
            30, 55
    }, {
            57, 55
    }, {
            9, 29
    }, {
            78, 29
    }, {
            3, 55
    }, {
            84, 55
    }, {
            11, 3
    }, {
            76, 3
    }
    };

    /**
     * Game column of the exchange screen, kept across re-entries of mode 118; onStep(118) restores
     * it when it is above 0. Mode 119 also uses it to pick which points to check.
     */
    private byte savedExchangeColumn;
    /**
     * Id of the image set last loaded; loadImages returns early on a match. -100 matches no set,
     * so the first load always runs.
     */
    private short loadedImageSet;

    /**
     * Sleep per run loop in milliseconds: 50 during the start menu intro and 100 otherwise.
     * setFrameDelay can change it.
     */
    private int frameDelay;

    /**
     * Last status text taken from ChatSource by paint; null until one arrives.
     */
    private String statusText;

    /**
     * Chat log text last given to TextPanel. onStep(111) clears it so the first paint loads the
     * log.
     */
    private String chatLogText;

    /**
     * True until the version scan finds nothing or the user skips the upgrade. While it is true,
     * onStep(5) and drawUpdateScreen repeat the scan.
     */
    private boolean updateChecked;

    /**
     * Set when the newer version string ends with "1"; skipping the upgrade then ends the app
     * instead of continuing.
     */
    private boolean needsInstall;

    // 调用者画面, 升级的游戏行, 短信备份号码 (placeholder)
    private int callerState;
    /**
     * updateIndex is the gameList row whose download URL and version the upgrade screen uses.
     */
    private int updateIndex;
    private String backupSmsNumber = "5550100";

    /**
     * Builds only the image and mode state; midlet, display and the loop thread stay unset.
     */
    public GameView() {
        initState();
    }

    /**
     * Main constructor: sets up the shared session state, sends the first request and starts the
     * loop thread.
     */
    public GameView(YellzoneGame midlet, Display display) {
        user.version = "11071";
        setFullScreenMode(true);
        this.midlet = midlet;
        this.selectedGame = -1;
        this.display = display;
        // The hall server address comes from the "Hall-Server" application property of the MIDlet.
        store.url = midlet.getAppProperty("Hall-Server");
        initState();

        // initState has just set mode to 0, so callerState starts at 0.
        callerState = mode;
        // pendingArg 8 is the screen run opens the next time the inherited dirty flag is set.
        pendingArg = 8;
        statusText = null;
        dispatch(2, "");
        // Sentinel 31 tells drawStartScreen to begin its slide-in from 16.
        animCounter = 31;
        startTimer();
        // running and frameDelay are set before the thread starts; otherwise run would leave its
        // loop at once.
        running = true;
        updateChecked = true;
        needsInstall = false;
        frameDelay = 100;
        new Thread(this).start();
    }

    /**
     * Fills a fresh 15-slot images array with set 0. loadedImageSet is reset first so the cache
     * check in loadImages cannot skip the load.
     */
    private void initState() {
        images = new Image[15];
        hasFlag = false;
        loadedImageSet = -100;
        loadImages((short) 0);

        mode = 0;
    }

    public final void onRoomEnd() {
        exitGame();
    }

    /**
     * Draws the inherited background anchored left-bottom (36) at the screen foot and resets the
     * clip to the 240x320 screen. It then draws the screen of the current mode; modes with no case
     * draw only the overlay below.
     */
    public final void paint(Graphics g) {
        if (background != null) {
            g.drawImage(background, 0, 320, 36);
        }

        g.setClip(0, 0, 240, 320);
        g.setFont(smallFont);
        switch (mode) {
            case 35:
                drawGameListPage(g);
                break;
            case 36:
                drawPreviousState(g);
                break;
            case 40:
                drawPlayerMenu(g);
                break;
            case 42:
                drawAvatarPicker(g);
                break;
            case 46:
                drawPersonalInfo(g);
                break;
            case 55:
                drawSearchResult(g);
                break;
            case 60:
                drawMyInfoEmpty(g);
                break;
            case 65:
                drawMyInfo(g);
                break;
            case 70:
                drawInfoContent(g);
                break;
            case 75:
                drawSystemMenu(g);
                break;
            case 105:
                drawRoomList(g);
                break;
            case 108:
                drawSeatPicker(g);
                break;
            case 109:
                drawSeatGridScreen(g);
                break;
            case 8:
                drawStartScreen(g);
                break;
            case 200:
                drawBlackScreen(g);
                break;
            case 125:
                drawPleaseWait(g);
                break;
            case 205:
                drawFriendPrompt(g);
                break;
            case 0:
                drawSplash(g);
                break;
            case 5:
                drawUpdateScreen(g);
                break;
            case 80:
                drawBasicOps(g);
                break;
            case 85:
                drawChatFriends(g);
                break;
            case 95:
                drawRewardPlan(g);
                break;
            case 98:
                drawGameDownload(g);
                break;
            case 77:
                drawHelpInfo(g);
                break;
            case 97:
                drawGameHelp(g);
                break;
            case 15:
                drawSettings(g);
                break;
            case 130:
                drawExchange(g);
                break;
            case 20:
                drawCommunityHelp(g);
                break;
            case 25:
                drawServiceInfo(g);
                break;
            case 220:
                drawAccountBackup(g);
                break;
            case 111:
                drawChatLog(g);
                break;
            case 118:
                drawExchangeScreen(g);
                break;
            case 119:
                drawExchangePoints(g);
                break;
            case 120:
                drawIntroScreen(g);
                break;
            case 100:
                drawGameModeMenu(g);
                break;
            case 121:
                drawSaveDialog(g);
                break;
            case 230:
                drawUpgrade(g);
                break;
        }
        // setColor(-1) keeps the low 24 bits, which gives white. Anchor 24 places the label by its
        // right-top corner.
        g.setColor(-1);
        g.drawString("V 1.0.7", 239, 1, 24);
        String s;
        // Takes at most one pending status per frame from ChatSource and keeps it in statusText.
        if ((s = ChatSource.getInstance().takeStatus()) != null) {
            statusText = s;
        }
    }

    /**
     * Mode 5 screen. Once loggedIn is set, it repeats the version scan of onStep(5) and leaves the
     * screen from inside paint. It goes to the upgrade prompt when a GAME_TYPES[0] row has a
     * version other than user.version, and otherwise to pendingArg. Until then it draws the
     * connecting animation.
     */
    private void drawUpdateScreen(Graphics g) {
        if (loggedIn) {
            if (updateChecked) {
                for (int i = 0; i < gameList.length; i++) {
                    if (gameList[i][0].equals(GAME_TYPES[0]) && !user.version.equals(gameList[i][2])) {
                        System.out.println("进入自动更新程序");
                        if (gameList[i][2].endsWith("1")) {
                            needsInstall = true;
                        }
                        updateIndex = i;
                        noticeText = StringUtil.splitLimited(gameList[i][5], "&", 2)[1];
                        onStep(230);
                        return;
                    }
                }
                // No newer version was found, so scanning stops for the rest of the session.
                updateChecked = false;
            }
            onStep(pendingArg);
            return;
        }
        loadImages((short) 5);
        animCounter--;
        g.setColor(8, 215, 255);
        g.fillRect(0, 0, 240, 320);

        // 绘制云效果
        int xa = tickCount % 316 - 76;
        // Clouds wrap over 316 = 240 + 76 px, so each 76 px cloud enters fully off the left edge.
        // At tickCount 100 the slow cloud is at x 24 and the fast one at x 124.
        int xb = tickCount * 2 % 316 - 76;
        drawClippedFrame(g, images[8], xb, 110, 76, 38, 1, 0);
        drawClippedFrame(g, images[8], xa, 10, 76, 38, 2, 0);
        g.drawImage(images[7], 120, 74, 17);

        g.drawImage(images[3], 0, 320, 36);

        g.drawImage(images[5], 120, 3, 17);
        g.drawImage(images[14], 120, 160, 33);
        // The spinner sits 10 px right of the link image's left edge and is vertically centred on
        // it; its frames cycle 1..12.
        drawClippedFrame(g, images[9], (240 - images[14].getWidth()) / 2 + 10,
                137 - (images[14].getHeight() - images[9].getHeight()) / 2, 23, 23,
                tickCount % 12 + 1, 0);
        g.setColor(252, 151, 23);
        // animCounter falls by one per paint from 0, so the caption switches after about 50
        // paints.
        if (animCounter > -50) {
            g.drawString("数据发送中", 120, 160 - (images[14].getHeight() - smallFont.getHeight()) / 2, 33);
        } else {
            g.drawString("数据接收中", 120, 160 - (images[14].getHeight() - smallFont.getHeight()) / 2, 33);
        }
    }

    /**
     * Mode 111 screen: shows the whole chat log in a framed box, while the text panel handles
     * scrolling.
     */
    private void drawChatLog(Graphics g) {

        loadImages((short) 111);
        itemCount = ((byte) chatLog.size());
        StringBuffer sb = new StringBuffer("");
        // One line per chatLog entry, each ending in a newline.
        for (int i = 0; i < itemCount; i++) {
            sb.append(new StringBuffer(String.valueOf(((String) chatLog.elementAt(i)))).append("\n")
                    .toString());
        }
        // Set only when the log changed, so that a paint keeps the scroll of Up and Down.
        String text = sb.toString();
        if (!text.equals(chatLogText)) {
            chatLogText = text;
            TextPanel.getInstance().setText(text);
        }
        g.setColor(127, 132, 70);
        g.fillRect(3, 182, 234, 106);
        // The same 52 px piece is drawn plain and mirrored (transform 2) to form a symmetric
        // header.
        drawClippedFrame(g, images[12], 120, 161, 52, 30, 1, 0);
        drawClippedFrame(g, images[12], 68, 161, 52, 30, 1, 2);
        // 绘制边框框架
        drawClippedFrame(g, images[10], 2, 182, 11, 11, 2, 2);
        drawClippedFrame(g, images[10], 227, 182, 11, 11, 2, 0);
        // Nine side tiles run down each edge 11 px apart, starting 7 px below the corners; the
        // left ones use the mirrored sprite.
        for (int i = 0; i < 9; i++) {
            drawClippedFrame(g, images[10], 2, 182 + (i + 1) * 11 - 4, 11, 11, 1, 2);
            drawClippedFrame(g, images[10], 227, 182 + (i + 1) * 11 - 4, 11, 11, 3, 0);
        }
        // Top edge: five tiles go inward from each corner, leaving the middle to the header piece.
        drawClippedFrame(g, images[10], 13, 182, 11, 11, 1, 0);
        drawClippedFrame(g, images[10], 24, 182, 11, 11, 1, 0);
        drawClippedFrame(g, images[10], 35, 182, 11, 11, 1, 0);
        drawClippedFrame(g, images[10], 46, 182, 11, 11, 1, 0);
        drawClippedFrame(g, images[10], 57, 182, 11, 11, 1, 0);
        drawClippedFrame(g, images[10], 216, 182, 11, 11, 1, 0);
        drawClippedFrame(g, images[10], 205, 182, 11, 11, 1, 0);
        drawClippedFrame(g, images[10], 194, 182, 11, 11, 1, 0);
        drawClippedFrame(g, images[10], 183, 182, 11, 11, 1, 0);
        drawClippedFrame(g, images[10], 172, 182, 11, 11, 1, 0);

        g.setColor(255, 255, 255);
        g.drawString("聊天记录", 120, 173, 17);
        // 画聊天框
        TextPanel.getInstance().paintLines(g, 14, 193, 212, 95, true, false);
    }

    /**
     * Mode 8 start menu. While animCounter is above 0 it plays the slide-in of the three menu
     * bars. After that it draws the bars with the selected one highlighted and animated arrows
     * beside it.
     */
    private void drawStartScreen(Graphics g) {
        loadImages((short) 8);
        // Successive x positions of a bar over the five frames of its slide. Odd bars use the
        // mirror position 240 - x - 125, so they come from the other side.
        int slideX[] = {
                129, 30, 42, 38, 41
        };
        int linkIconFrames[] = {
                1, 2, 6
        };

        g.setColor(8, 215, 255);
        g.fillRect(0, 0, 240, 320);
        // 31 is the entry sentinel; the slide itself runs from 16.
        if (animCounter == 31) {
            animCounter = 16;
        }
        // 绘制云效果
        int xa = tickCount % 316 - 76;
        int xb = tickCount * 2 % 316 - 76;

        drawClippedFrame(g, images[8], xb, 110, 76, 38, 1, 0);
        drawClippedFrame(g, images[8], xa, 10, 76, 38, 2, 0);
        g.drawImage(images[7], 120, 74, 17);

        g.drawImage(images[3], 0, 320, 36);
        g.drawImage(images[5], 120, 3, 17);
        if (animCounter > 0) {
            int frameIndex;
            // frameIndex runs 1..15, five frames for each of three bars. Example: animCounter 9
            // gives frameIndex 7, so fullRows is 1 and partialFrame is 1. Bar 0 then sits at x 57,
            // and bar 1, an odd row, slides at 240 - 30 - 125 = 85.
            if ((frameIndex = (16 - animCounter)) > 0) {

                int fullRows = (frameIndex - 1) / 5;
                int partialFrame = (frameIndex - 1) % 5;
                for (int i = 0; i < fullRows; i++) {
                    drawClippedFrame(g, images[4], 57, 140 + i * 25, 125, 25, 1, 0);
                    drawClippedFrame(g, images[6], 81, 140 + i * 25 + 3, 77, 18, linkIconFrames[i], 0);
                }
                if (fullRows % 2 == 0) {
                    drawClippedFrame(g, images[4], slideX[partialFrame], 140 + fullRows * 25, 125, 25, 1, 0);
                    drawClippedFrame(g, images[6], slideX[partialFrame] + 24, 140 + fullRows * 25 + 3, 77, 18,
                            linkIconFrames[fullRows], 0);
                } else {
                    drawClippedFrame(g, images[4], 240 - slideX[partialFrame] - 125, 140 + fullRows * 25, 125, 25, 1, 0);
                    drawClippedFrame(g, images[6], 240 - slideX[partialFrame] - 125 + 24, 140 + fullRows * 25 + 3, 77, 18,
                            linkIconFrames[fullRows], 0);
                }
            }
            animCounter--;
        } else {
            // Menu after the intro: only the row matching selectedRow gets arrows and the
            // highlighted frames.
            for (int i = 0; i < linkIconFrames.length; i++) {
                if (selectedRow == i) {
                    // updateInput sets scrollOffset from the last key, and this paint consumes it
                    // once. ±1 draws the arrows offset 12 px toward the row just left. ±2 marks a
                    // wrap and draws them at the list middle, 140 + 3*25/2 = 177 for three rows.
                    // The reset makes later frames animate normally.
                    switch (scrollOffset) {
                        case 1: {
                            drawClippedFrame(g, images[9], 33, 140 + i * 25 + 12, 23, 22, 1, 0);
                            drawClippedFrame(g, images[9], 183, 140 + i * 25 + 12, 23, 22, 1, 0);
                            scrollOffset = 0;
                            break;
                        }
                        case -1: {
                            drawClippedFrame(g, images[9], 33, 140 + i * 25 - 12, 23, 22, 4, 0);
                            drawClippedFrame(g, images[9], 183, 140 + i * 25 - 12, 23, 22, 4, 0);
                            scrollOffset = 0;
                            break;
                        }
                        case 2: {
                            drawClippedFrame(g, images[9], 33, 140 + ((itemCount * 25) / 2), 23, 22, 1, 0);
                            drawClippedFrame(g, images[9], 183, 140 + ((itemCount * 25) / 2), 23, 22, 1, 0);
                            scrollOffset = 0;
                            break;
                        }
                        case -2: {
                            drawClippedFrame(g, images[9], 33, 140 + ((itemCount * 25) / 2), 23, 22, 4, 0);
                            drawClippedFrame(g, images[9], 183, 140 + ((itemCount * 25) / 2), 23, 22, 4, 0);
                            scrollOffset = 0;
                            break;
                        }
                        default: {
                            drawClippedFrame(g, images[9], 33, 140 + i * 25, 23, 22, tickCount % 4 + 1, 0);
                            drawClippedFrame(g, images[9], 183, 140 + i * 25, 23, 22, tickCount % 4 + 1, 0);
                            break;
                        }
                    }
                    // The highlighted bar uses frame 2, and the highlighted label uses its normal
                    // frame number plus 6.
                    drawClippedFrame(g, images[4], 57, 140 + i * 25, 125, 25, 2, 0);
                    drawClippedFrame(g, images[6], 81, 140 + i * 25 + 3, 77, 18, linkIconFrames[i] + 6, 0);
                } else {
                    drawClippedFrame(g, images[4], 57, 140 + i * 25, 125, 25, 1, 0);
                    drawClippedFrame(g, images[6], 81, 140 + i * 25 + 3, 77, 18, linkIconFrames[i], 0);
                }
            }
            // Restores the normal frame delay once the intro, run at 50 ms by onStep(8), is over.
            frameDelay = 100;
        }
    }

    /**
     * A column 3 value of "NULL" hides the right frame of the bottom bar, because drawPanel skips
     * frame numbers below 1.
     */
    private void drawGameDownload(Graphics g) {
        if (gameList[selectedGame][3].equals("NULL")) {
            drawPanel(g, "游戏下载", -1, 1, false);
        } else {
            drawPanel(g, "游戏下载", 9, 1, false);
        }
        TextPanel.getInstance().paintLines(g, 19, 40, 201, 220, true, false);
    }

    private void drawGameHelp(Graphics g) {
        drawPanel(g, "游戏帮助说明", 10, 1, false);
        TextPanel.getInstance().paintLines(g, 19, 40, 201, 220, true, false);
    }

    private void drawHelpInfo(Graphics g) {
        drawPanel(g, "游戏帮助信息", 1, -1, false);
        TextPanel.getInstance().paintLines(g, 19, 40, 201, 220, true, false);
    }

    private void drawUpgrade(Graphics g) {
        drawPanel(g, "游戏升级", 4, 3, false);
        TextPanel.getInstance().paintLines(g, 19, 40, 201, 220, true, false);
    }

    /**
     * Mode 220 screen; onStep(220) fills the text with the new account's number and password.
     */
    private void drawAccountBackup(Graphics g) {
        drawPanel(g, "帐户备份", 4, 5, false);
        TextPanel.getInstance().paintLines(g, 19, 40, 201, 220, true, false);
    }

    /**
     * Mode 130 entry screen for the amount; updateInput supplies the digits.
     */
    private void drawExchange(Graphics g) {
        drawSimplePanel(g, "兑换游戏点数");
    }

    /**
     * Mode 119 entry screen, drawn the same way as mode 130 with another title.
     */
    private void drawExchangePoints(Graphics g) {
        drawSimplePanel(g, "兑换游戏积分");
    }

    /**
     * Mode 118 exchange screen. It shows the chosen game's points and the hall score, the current
     * rate from exchangeRate once loaded, and two direction buttons, one of them highlighted by
     * selectedRow.
     */
    private void drawExchangeScreen(Graphics g) {
        loadImages((short) 118);
        // Two names, for GAME_TYPES[1] and GAME_TYPES[2]. onStep(118) sets maxItems to
        // GAME_TYPES.length - 1 = 2, so selectedColumn indexes this array.
        String gameNames[] = {
                "十面埋伏", "吹牛"
        };
        String details[] = exchangeRate;
        // Clamped first, since selectedColumn may keep a larger value from another screen.
        if (selectedColumn > (maxItems - 1)) {
            selectedColumn = (byte) (maxItems - 1);
        }
        drawPanel(g, "积分兑换", 1, -1, true);
        g.setColor(126, 227, 255);
        g.fillRect(9, 107, 221, 30);
        drawClippedFrame(g, images[13], 9, 87, 221, 20, 2, 0);
        drawClippedFrame(g, images[13], 9, 117, 221, 20, 1, 0);

        g.setColor(25, 109, 133);
        // names[selectedColumn + 2] holds that game's points and names[0] the score. These are the
        // same indexes that lookupGamePoints and onStep(118) use.
        g.drawString(new StringBuffer(String.valueOf(gameNames[selectedColumn])).append("点数:").append(names[selectedColumn + 2]).toString(), 120, 55, 65);
        g.drawString(new StringBuffer("游戏积分:").append(names[0]).toString(), 120, 80, 65);
        g.drawString(gameNames[selectedColumn], 120, 127, 17);
        drawClippedFrame(g, images[8], 60, 127, 11, 11, 1, 2);
        drawClippedFrame(g, images[8], 169, 127, 11, 11, 1, 0);

        if (details != null) {
            // Both directions show details[1], once as 1:x and once as x:1. details[2] is shown as
            // a percentage fee.
            String ratea = new StringBuffer("1:").append(details[1]).toString();
            String rateb = new StringBuffer(String.valueOf(details[1])).append(":1").toString();
            String feea = new StringBuffer(String.valueOf(details[2])).append("%").toString();
            if (selectedRow == 0) {
                g.setColor(121, 115, 0);
                g.drawString("点兑分当前汇率:", 120, 147, 17);
                g.drawString(rateb, 120, 167, 17);

            } else {
                g.setColor(121, 115, 0);
                g.drawString("分兑点当前汇率:", 120, 147, 17);
                g.drawString(ratea, 120, 167, 17);

            }
            g.setColor(25, 109, 133);
            g.drawString(new StringBuffer("兑换支付手续费:").append(feea).toString(), 120, 187, 17);
        } else {
            g.setColor(0, 0, 0);
            g.drawString("数据载入中，请稍候...", 120, 187, 17);
        }
        // The side arrows (images[5]) and the active frames follow the highlighted row: row 0 at y
        // 209, row 1 at y 242.
        if (selectedRow == 0) {
            drawClippedFrame(g, images[5], 28, 209, 17, 26, 1, 2);
            drawClippedFrame(g, images[5], 195, 209, 17, 26, 1, 0);
            drawClippedFrame(g, images[7], 48, 207, 72, 30, 1, 2);
            drawClippedFrame(g, images[7], 120, 207, 72, 30, 1, 0);
            drawClippedFrame(g, images[11], 78, 215, 83, 13, 1, 0);

            drawClippedFrame(g, images[7], 48, 240, 72, 30, 2, 2);
            drawClippedFrame(g, images[7], 120, 240, 72, 30, 2, 0);
            drawClippedFrame(g, images[11], 78, 248, 83, 13, 3, 0);
        } else {
            drawClippedFrame(g, images[5], 28, 242, 17, 26, 1, 2);
            drawClippedFrame(g, images[5], 195, 242, 17, 26, 1, 0);
            drawClippedFrame(g, images[7], 48, 207, 72, 30, 2, 2);
            drawClippedFrame(g, images[7], 120, 207, 72, 30, 2, 0);
            drawClippedFrame(g, images[11], 78, 215, 83, 13, 4, 0);

            drawClippedFrame(g, images[7], 48, 240, 72, 30, 1, 2);
            drawClippedFrame(g, images[7], 120, 240, 72, 30, 1, 0);
            drawClippedFrame(g, images[11], 78, 248, 83, 13, 2, 0);
        }
    }

    /**
     * Bottom dialog for the exchange amount: a frame, the title, two labels, and the current
     * inputValue drawn as sprite digits.
     */
    private void drawSimplePanel(Graphics g, String title) {
        g.setColor(126, 227, 255);
        g.fillRect(0, 180, 240, 140);
        g.setColor(25, 109, 133);
        g.drawRect(0, 180, 240, 140);
        g.setColor(255, 255, 233);
        g.fillRect(9, 190, 221, 120);
        drawClippedFrame(g, images[13], 9, 190, 221, 20, 1, 0);
        drawClippedFrame(g, images[13], 9, 290, 221, 20, 2, 0);
        g.setColor(0, 0, 0);
        g.drawString(title, 120, 203, 17);
        g.drawString("兑换", 19, 283, 20);
        g.drawString("返回", 221, 283, 24);
        drawClippedFrame(g, images[12], 43, 233, 77, 32, 1, 2);
        drawClippedFrame(g, images[12], 120, 233, 77, 32, 1, 0);

        // Digits are drawn right to left, 6 px apart, ending at x 150, and frame v%10+1 selects
        // each digit. Example: 305 draws 5 at x 150, 0 at 144 and 3 at 138; 0 draws a single 0.
        int len = new String(new StringBuffer(String.valueOf(inputValue)).toString()).length();
        int v = inputValue;
        for (int i = 0; i < len; i++) {
            drawClippedFrame(g, images[10], 156 - ((i + 1) * 6), 245 + ((12 - images[10].getHeight()) / 2), 6, 5,
                    v % 10 + 1, 0);
            v /= 10;
        }
    }

    /**
     * Mode 109 table screen. It shows up to ten seats in two columns of five, the selected
     * player's details above them, and a button whose frame shows whether hasFlag allows starting.
     */
    private void drawSeatGridScreen(Graphics g) {
        loadImages((short) 109);
        int count = 0;
        if (items != null) {
            count = items.length;
            // A shrunk player list can leave the cursor past the end, so it goes back to the first
            // seat.
            if (selectedRow >= itemCount) {
                selectedColumn = 0;
                selectedRow = 0;
            }
        }
        g.setColor(126, 227, 255);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(images[11], 10, 0, 20);
        g.setColor(255, 249, 154);
        g.drawString(connection.getGameName(),
                (images[11].getWidth() - Font.getDefaultFont().stringWidth(connection.getGameName())) / 2 + 10,
                (25 - smallFont.getHeight()) / 2, 20);
        g.setColor(255, 255, 255);
        g.fillRect(0, 287, 240, 33);
        g.setColor(0, 0, 0);
        g.fillRect(1, 289, 238, 31);
        g.setColor(255, 255, 233);
        g.fillRect(9, 37, 221, 88);
        drawClippedFrame(g, images[13], 9, 37, 221, 20, 1, 0);
        drawClippedFrame(g, images[13], 9, 105, 221, 20, 2, 0);
        // 左右两列各五个位子
        for (int i = 0; i < 10; i++) {
            // Seats 0..4 go down the left column at x 8 and seats 5..9 down the right column at x
            // 204, each 31 px apart.
            if (i < 5) {
                g.drawImage(images[8], 8, 133 + i * 31, 20);
                // The seat number frame is i + 1 whether or not the seat is taken.
                drawClippedFrame(g, images[7], 14, 139 + i * 31, 16, 16, i + 1, 0);
                if (count > 0 && i < count) {
                    if (selectedRow == i) {
                        g.setColor(93, 97, 74);
                        g.fillRect(10, 135 + i * 31, 28, 28);
                        g.setColor(255, 78, 0);
                        g.fillRect(8, 133 + i * 31, 28, 28);
                    }
                    // headIndex is a 0-based string, while frames are 1-based.
                    int head = Integer.parseInt(items[i].headIndex) + 1;
                    drawClippedFrame(g, images[4], 10, 135 + i * 31, 24, 24, head, 0);
                }
            } else {
                g.drawImage(images[8], 204, 133 + i % 5 * 31, 20);
                drawClippedFrame(g, images[7], 210, 139 + i % 5 * 31, 16, 16, i + 1, 0);
                if (count > 0 && i < count) {
                    if (selectedRow == i) {
                        g.setColor(93, 97, 74);
                        g.fillRect(206, 135 + i % 5 * 31, 28, 28);
                        g.setColor(255, 78, 0);
                        g.fillRect(204, 133 + i % 5 * 31, 28, 28);
                    }
                    int head = Integer.parseInt(items[i].headIndex) + 1;
                    drawClippedFrame(g, images[4], 206, 135 + i % 5 * 31, 24, 24, head, 0);
                }
            }
        }
        if (items != null && items.length > 0) {
            drawClippedFrame(g, images[4], 20, 50, 24, 24, Integer.parseInt(items[selectedRow].headIndex) + 1, 0);
            g.setColor(238, 97, 0);
            g.drawString(new StringBuffer("昵称:").append(items[selectedRow].nickname).toString(), 50, 50, 20);
            g.drawString(new StringBuffer("性别:").append(items[selectedRow].gender.equals("0") ? "男" : "女")
                    .toString(), 50, 70, 20);
            // user.tableNo is 0-based, so table 0 is shown as 1.
            g.drawString(new StringBuffer(String.valueOf(user.roomId)).append(",")
                    .append(Integer.parseInt(user.tableNo) + 1).append("号桌").toString(), 50, 90, 20);
        }
        g.drawImage(images[5], (240 - images[5].getWidth()) / 2, 125, 20);
        // hasFlag picks frame 1 of the button; otherwise frame 2 is drawn.
        if (hasFlag) {
            drawClippedFrame(g, images[6], 40, 260, 159, 22, 1, 0);
        } else {
            drawClippedFrame(g, images[6], 40, 260, 159, 22, 2, 0);
        }
        drawClippedFrame(g, images[2], 194, 295, 36, 18, 1, 0);
        drawClippedFrame(g, images[2], 10, 295, 36, 18, 2, 0);
        TextPanel.getInstance().paint(g, 48, 295, 144);
    }

    /**
     * Mode 205 prompt: a centred box holding dialogMessage, which onStep(205) gave to TextPanel
     * and which scrolls by itself.
     */
    private void drawFriendPrompt(Graphics g) {
        loadImages((short) 205);
        int ox = (240 - images[14].getWidth()) / 2;
        int oy = (320 - images[14].getHeight()) / 2;

        g.drawImage(images[14], ox, oy, 20);
        g.drawString("友情提示:", ox + 18, oy + 20, 20);
        TextPanel.getInstance().paintLines(g, ox + 18, oy + 40, 121, 51, false, true);
        TextPanel.getInstance().autoScroll();
        TextPanel.getInstance().paint(g, 48, 295, 144);
    }

    /**
     * Mode 36 redraws the pop-up over a side menu. The menu is chosen by the screen the pop-up was
     * opened from, using the same row mapping onStep(36) used for itemCount.
     */
    private void drawPreviousState(Graphics g) {
        switch (previousState) {
            case 109: {
                drawSideMenu(g, 5, selectedRow);
                break;
            }
            case 108: {
                drawSideMenu(g, 4, selectedRow);
                break;
            }
            case 105: {
                drawSideMenu(g, 3, selectedRow);
                break;
            }
            case 40:
            case 75: {
                drawSideMenu(g, 1, selectedRow);
                break;
            }
            case 55: {
                drawSideMenu(g, 2, selectedRow);
                break;
            }
            case 35: {
                drawSideMenu(g, 0, selectedRow);
                break;
            }
        }
    }

    /**
     * Mode 200 backdrop. In that mode run calls connection.nextFrame instead of repainting.
     */
    private static void drawBlackScreen(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Mode 125 wait screen: animated dots and the timeout check.
     */
    private void drawPleaseWait(Graphics g) {
        loadImages((short) 125);
        int captionY = 167 + (30 - smallFont.getHeight()) / 2;

        drawClippedFrame(g, images[14], 35, 82, 169, 123, 1, 0);

        g.setColor(0, 0, 0);
        // Shows one to five dots, each count held for two ticks. Trailing spaces keep every
        // caption the same length, so the centred text does not shift.
        switch (tickCount % 10) {
            case 0:
            case 1: {
                g.drawString("请稍候.    ", 120, captionY, 17);
                break;
            }
            case 2:
            case 3: {
                g.drawString("请稍候..   ", 120, captionY, 17);
                break;
            }
            case 4:
            case 5: {
                g.drawString("请稍候...  ", 120, captionY, 17);
                break;
            }
            case 6:
            case 7: {
                g.drawString("请稍候.... ", 120, captionY, 17);
                break;
            }
            case 8:
            case 9: {
                g.drawString("请稍候.....", 120, captionY, 17);
                break;
            }
        }
        // countdown runs down from 90 while waiting; at 0 the app closes without a network exit.
        if (countdown <= 0) {
            destroyGame(false);
        }
        TextPanel.getInstance().paint(g, 48, 295, 144);
    }

    /**
     * Mode 120 screen, shown while logging in; the tip text set by onStep(120) scrolls by itself.
     */
    private void drawIntroScreen(Graphics g) {
        loadImages((short) 120);
        g.setColor(126, 227, 255);
        g.fillRect(0, 0, 240, 320);
        g.setColor(62, 186, 227);
        g.fillArc(-180, -352, 600, 430, 180, 180);
        g.setColor(70, 149, 174);
        g.drawArc(-180, -352, 600, 430, 180, 180);

        g.drawImage(images[12], 120, 0, 17);
        g.drawImage(images[11], 120, 85, 17);

        drawClippedFrame(g, images[9], 79, 20, 82, 19, 1, 0);

        drawClippedFrame(g, images[10], 112, 58, 16, 16, tickCount % 6 + 1, 0);

        g.setColor(255, 255, 233);
        g.fillRect(9, 120, 221, 158);

        drawClippedFrame(g, images[13], 9, 120, 221, 20, 1, 0);
        drawClippedFrame(g, images[13], 9, 258, 221, 20, 2, 0);

        g.setColor(125, 0, 0);
        g.drawImage(images[8], 19, 135, 20);

        TextPanel.getInstance().paintLines(g, 29, 140, 181, 118, false, true);
        TextPanel.getInstance().autoScroll();
    }

    private void drawSeatPicker(Graphics g) {
        // sessionArgs[3] is the number of seats per table in the chosen room.
        drawSeatGrid(g, Integer.parseInt(sessionArgs[3]));
    }

    /**
     * Mode 105 room list: a five-row window with rows 45 px apart, positioned by scrollOffset,
     * with arrows when rows are hidden above or below.
     */
    private void drawRoomList(Graphics g) {
        loadImages((short) 35);
        int h = smallFont.getHeight() + 4;
        int start;
        int count;
        drawPanel(g, "游戏房间列表", 1, 2, true);

        // scrollOffset above 3 means row 0 has left the window.
        if (scrollOffset > 3) {
            drawClippedFrame(g, images[1], 116, 30 + tickCount % 2, 7, 7, 3, 0);
        }
        if ((itemCount - scrollOffset) > 2) {
            drawClippedFrame(g, images[1], 116, 291 + tickCount % 2, 7, 7, 4, 0);
        }
        // Visible rows run from scrollOffset-3 up to, but not including, min(scrollOffset+2,
        // itemCount). Example: scrollOffset 3 shows rows 0..4; with selectedRow 1 the bar sits at
        // window row 1, y 85.
        start = scrollOffset - 3;
        count = scrollOffset + 2 < itemCount ? (scrollOffset + 2) : itemCount;
        int selectedIndex = selectedRow - (scrollOffset) + 3;

        g.setColor(216, 202, 91);
        g.fillRect(20, 40 + selectedIndex * 45, 200, h);
        g.setColor(252, 151, 23);
        g.drawRect(20, 40 + selectedIndex * 45, 200, h);

        g.setColor(125, 0, 0);
        for (int i = start; i < count; i++) {
            // Each row shows column 0 of the room and its player count from column 4, drawn with
            // an outline.
            drawOutlinedText(new StringBuffer(String.valueOf(roomList[i][0])).append("(").append(
                    roomList[i][4]).append("人)").toString(), 120, ((i - start) * 45) + 42, g,
                    17, 0, 0xFFFFFF);
        }
    }

    /**
     * Mode 100 menu of two fixed entries; the bar sits at y 106 for row 0 and y 212 for row 1.
     */
    private void drawGameModeMenu(Graphics g) {
        loadImages((short) 35);
        String labelA = "自动匹配";
        String labelB = "选择房间";
        int h = smallFont.getHeight() + 4;
        drawPanel(g, "游戏模式", 1, 3, true);

        g.setColor(216, 202, 91);
        g.fillRect(20, (106 * (selectedRow + 1)), 200, h);
        g.setColor(252, 151, 23);
        g.drawRect(20, (106 * (selectedRow + 1)), 200, h);

        drawOutlinedText(labelA, 120, 108, g, 17, 0, 0xFFFFFF);
        drawOutlinedText(labelB, 120, 214, g, 17, 0, 0xFFFFFF);
    }

    private void drawRewardPlan(Graphics g) {
        drawPanel(g, "奖励计划", 1, 0, false);
        TextPanel.getInstance().paintLines(g, 19, 40, 201, 220, true, false);
    }

    private void drawChatFriends(Graphics g) {
        drawPanel(g, "聊天交友", 1, 0, false);
        TextPanel.getInstance().paintLines(g, 19, 40, 201, 220, true, false);
    }

    private void drawBasicOps(Graphics g) {
        drawPanel(g, "基本操作", 1, 0, false);
        TextPanel.getInstance().paintLines(g, 19, 40, 201, 220, true, false);
    }

    /**
     * Drawn for mode 75, with selectedColumn as the tab index. Tab 0 draws this list. Tabs 1 and 2
     * switch to modes 40 and 35 from inside paint, and tab 2 also drops gameList so that mode 35
     * fetches it again.
     */
    private void drawSystemMenu(Graphics g) {
        switch (selectedColumn) {
            case 0: {
                drawSideMenu(g, 1);
                // Four rows per page: page = row / 4, slot = row % 4, and max is one past the last
                // index on that page. Example: six items with row 5 give page 1, slot 1 and max 6,
                // so items 5 and 4 fill slots 1 and 0.
                int page = selectedRow / 4;
                int colIndex = selectedRow % 4;
                int max = page < itemCount / 4 ? (page + 1) * 4 : itemCount;
                // 绘制上翻页
                if (page > 0) {
                    drawClippedFrame(g, images[1], 116, 162 + tickCount % 2, 7, 7, 3, 0);
                }
                // 绘制下翻
                if (itemCount > (page + 1) * 4) {
                    drawClippedFrame(g, images[1], 116, 265 - tickCount % 2, 7, 7, 4, 0);
                }
                // 绘制所选中条
                g.setColor(255, 240, 118);
                g.fillRect(20, 168 + colIndex * 21, 200, 20);
                g.setColor(252, 151, 23);
                g.drawRect(20, 168 + colIndex * 21, 200, 20);

                for (int i = max; --i >= page * 4; ) {
                    drawClippedFrame(g, images[0], 84, 169 + i % 4 * 21, 72, 18, SYSTEM_MENU_FRAMES[i], 0);
                }
                break;
            }
            case 1:
                onStep(40);
                break;
            case 2:
                onStep(125);
                gameList = null;
                onStep(35);
                break;
        }
    }

    /**
     * Mode 70. The header is built from columns 2 and 0 of the selected board row; onStep(70) set
     * the body from column 4.
     */
    private void drawInfoContent(Graphics g) {
        drawPanel(g, "信息内容", 1, 0, true);
        g.setColor(125, 0, 0);
        g.drawString(new StringBuffer(String.valueOf(board[selectedRow][2])).append("于").append(
                        board[selectedRow][0])
                .append("发送的消息:").toString(), 9, 31, 20);
        TextPanel.getInstance().paintLines(g, 9, 50, 158, 130, true, false);
    }

    /**
     * Mode 65 message list: rows 16 px apart in pages of maxLines, with the selected row
     * highlighted.
     */
    private void drawMyInfo(Graphics g) {
        int itemHeight = smallFont.getHeight();
        // maxLines = 221 / (font height + 8), so a 12 px font gives 11 rows per page.
        int maxLines = 221 / (itemHeight + 4 * 2);
        drawPanel(g, "我的信息", 1, 0, true);
        g.setColor(180, 180, 180);
        g.fillRoundRect(8, 30, 112, 30, 5, 5);
        g.setColor(255, 160, 160);
        g.fillRoundRect(120, 30, 112, 30, 5, 5);
        g.fillRoundRect(8, 50, 224, 221, 5, 5);
        g.setColor(0, 0, 0);
        g.drawString("好友信息", 64, 33, 17);
        g.setColor(125, 0, 0);
        g.drawString("我的信箱", 176, 33, 17);

        g.setColor(255, 239, 250);
        g.fillRect(10, 53, 220, 240);
        g.setColor(125, 0, 0);
        g.drawRect(10, 52, 220, 242);
        // start is the first row of the page that holds selectedRow.
        int start = ((selectedRow / maxLines) * maxLines);
        // 绘制上箭指示头
        if (selectedRow > (maxLines - 1)) {
            drawClippedFrame(g, images[1], 116, 52, 7, 7, 3, 0);
        }
        // A full page and the down arrow are drawn when more than maxLines-1 rows remain from
        // start; otherwise only the remaining rows are drawn.
        int count;
        // 绘制下箭头
        if (itemCount - start > (maxLines - 1)) {
            count = maxLines;
            drawClippedFrame(g, images[1], 116, 175, 7, 7, 4, 0);
        } else {
            count = itemCount - start;
        }
        g.setColor(255, 160, 160);
        g.fillRect(11, 60 + selectedRow % maxLines * 16, 154, 16);
        g.setColor(125, 0, 0);
        for (int i = start; i < start + count; i++) {
            g.drawString(new StringBuffer(String.valueOf(board[i][2])).append("...").append(
                    board[i][0]).toString(), 13, 61 + (i - start) * 16, 20);
        }
    }

    /**
     * Mode 60: the other tab of the same frame, with the tab colours swapped and a fixed notice in
     * place of a list.
     */
    private void drawMyInfoEmpty(Graphics g) {
        drawPanel(g, "我的信息", 1, 0, true);
        g.setColor(180, 180, 180);
        g.fillRoundRect(120, 30, 112, 30, 5, 5);
        g.setColor(255, 160, 160);
        g.fillRoundRect(8, 30, 112, 30, 5, 5);
        g.fillRoundRect(8, 50, 224, 221, 5, 5);
        g.setColor(0, 0, 0);
        g.drawString("我的信箱", 176, 33, 17);
        g.setColor(125, 0, 0);
        g.drawString("好友信息", 64, 33, 17);
        g.setColor(255, 239, 250);
        g.fillRect(10, 53, 220, 240);
        g.setColor(125, 0, 0);
        g.drawRect(10, 52, 220, 242);
        g.drawString("好友功能尚未开放", 120, 160, 17);
    }

    /**
     * Mode 55: up to five players from choices, shown as heads in a row with 40 px per cell, plus
     * the details of the one at selectedColumn.
     */
    private void drawSearchResult(Graphics g) {
        drawPanel(g, "玩家搜索结果", 1, 0, true);

        g.setColor(126, 227, 255);
        g.drawLine(19, 85, 220, 85);

        if (choices != null && choices.length > 0) {
            g.setColor(255, 240, 118);
            g.fillRect(19 + selectedColumn * 40, 40, 40, 40);
            g.setColor(252, 151, 23);
            g.drawRect(19 + selectedColumn * 40, 40, 40, 40);
            // Exactly five results draw a right arrow; updateInput then asks for more when RIGHT
            // wraps the cursor back to 0.
            int count;
            // 绘制头像
            if ((count = choices.length) == 5) {
                drawClippedFrame(g, images[1], 221, 50, 7, 7, 2, 0);
            }
            for (int i = 0; i < count; i++) {
                drawClippedFrame(g, images[4], 19 + i * 40 + 8, 48, 24, 24,
                        Integer.parseInt(choices[i].headIndex) + 1, 0);
            }
            g.setColor(125, 0, 0);
            g.drawString(new StringBuffer("昵 称：        ").append(choices[selectedColumn].nickname)
                    .toString(), 19, 90, 20);
            // Gender "0" is shown as male and any other value as female, the same rule used on the
            // other screens.
            g.drawString(new StringBuffer("性 别：        ").append(
                    choices[selectedColumn].gender.equals("0") ? "男" : "女").toString(), 19, 110, 20);
            g.drawString(new StringBuffer("生 日：        ").append(choices[selectedColumn].birthday)
                    .toString(), 19, 130, 20);
            g.drawString(new StringBuffer("地 区：        ").append(choices[selectedColumn].region)
                    .toString(), 19, 150, 20);
            g.drawString(new StringBuffer("积 分：        ").append(choices[selectedColumn].score)
                    .toString(), 19, 170, 20);
            g.drawString(new StringBuffer("所在游戏：     ").append(choices[selectedColumn].gameName)
                    .toString(), 19, 190, 20);
        } else {
            g.setColor(125, 0, 0);
            g.drawString("没有符合搜寻条件的玩家", 120, 160, 17);
        }

    }

    /**
     * Mode 46 shows the fields of selected. Rows 0..4 get a highlight: nickname, head, gender,
     * birthday and password. Row 1 is taller to fit the head.
     */
    private void drawPersonalInfo(Graphics g) {
        int head = Integer.parseInt(selected.headIndex) + 1;
        drawPanel(g, "个人信息", 1, 6, true);
        g.setColor(255, 240, 118);
        switch (selectedRow) {
            case 0:
                g.fillRect(17, 44, 205, 20);
                g.setColor(252, 151, 23);
                g.drawRect(17, 44, 205, 20);
                break;

            case 1:
                g.fillRect(17, 64, 205, 30);
                g.setColor(252, 151, 23);
                g.drawRect(17, 64, 205, 30);
                break;
            case 2:
                g.fillRect(17, 94, 205, 20);
                g.setColor(252, 151, 23);
                g.drawRect(17, 94, 205, 20);
                break;

            case 3:
                g.fillRect(17, 114, 205, 20);
                g.setColor(252, 151, 23);
                g.drawRect(17, 114, 205, 20);
                break;
            case 4:
                g.fillRect(17, 134, 205, 20);
                g.setColor(252, 151, 23);
                g.drawRect(17, 134, 205, 20);
                break;
        }


        g.setColor(125, 0, 0);
        g.drawString(new StringBuffer("昵称:   ").append(selected.nickname).toString(), 19, 45, 20);
        g.drawString("头像:   ", 19, 65, 20);
        drawClippedFrame(g, images[4], 19 + smallFont.stringWidth("头像") + 10, 65, 24, 24, head, 0);
        g.drawString(new StringBuffer("性别:   ").append(
                selected.gender.equals("0") ? "男" : "女").toString(), 19, 95, 20);
        g.drawString(new StringBuffer("生日:   ").append(selected.birthday).toString(), 19, 115, 20);
        // The password itself is never drawn, only a fixed mask.
        g.drawString("密码:   ********", 19, 135, 20);
        // Region and score use another colour and have no highlight row.
        g.setColor(235, 97, 0);
        g.drawString(new StringBuffer("地区:   ").append(selected.region).toString(), 19, 155, 20);
        g.drawString(new StringBuffer("积分:   ").append(selected.score).toString(), 19, 175, 20);
    }

    /**
     * Mode 42 shows heads in pages of 5 columns by 6 rows, 30 per page. selectedColumn is the head
     * index and also picks the page.
     */
    private void drawAvatarPicker(Graphics g) {
        // rowBase is the page, and i and j are the column and row within it. Example: index 32
        // gives page 1, column 2, row 0, so the highlight is at x 99, y 37.
        int rowBase = selectedColumn / 5 / 6;
        int i = selectedColumn % 5;
        int j = selectedColumn / 5 % 6;
        drawPanel(g, "头像修改", 3, 0, true);
        int max = 0;
        if (rowBase > 0) {
            drawClippedFrame(g, images[1], 117, 30, 7, 7, 3, 0);
        }
        // itemCount is the number of head rows, so more pages exist while the page is before
        // (itemCount-1)/6. The last page stops at maxItems, the head count. With 36 heads, page 0
        // stops at 30 and page 1 at 36.
        if (rowBase < ((itemCount - 1) / 6)) {
            drawClippedFrame(g, images[1], 117, 268, 7, 7, 4, 0);
            max = (rowBase + 1) * 5 * 6;
        } else {
            max = maxItems;
        }
        for (int m = rowBase * 5 * 6; m < max; m++) {
            if (m == selectedColumn) {
                g.setColor(255, 240, 118);
                g.fillRect(19 + i * 40, 37 + j * 40, 40, 40);
                g.setColor(252, 151, 23);
                g.drawRect(19 + i * 40, 37 + j * 40, 40, 40);
            }
            // Frame m + 1, because head indexes are 0-based.
            drawClippedFrame(g, images[4], 19 + m % 5 * 40 + 8,
                    37 + m / 5 % 6 * 40 + 8, 24, 24, m + 1, 0);
        }
    }

    /**
     * Drawn for mode 40, the player tab. Tabs 0 and 2 switch screens from inside paint, as in
     * drawSystemMenu. Tab 1 draws the four-row list with the same paging.
     */
    private void drawPlayerMenu(Graphics g) {
        switch (selectedColumn) {
            case 0:
                onStep(75);
                break;
            case 2:
                onStep(125);
                gameList = null;
                onStep(35);
                break;
            case 1:
                drawSideMenu(g, 2);
                int page = selectedRow / 4;
                int colIndex = selectedRow % 4;
                int max = page < itemCount / 4 ? (page + 1) * 4 : itemCount;
                // 绘制上翻页
                if (page > 0) {
                    drawClippedFrame(g, images[1], 116, 162 + tickCount % 2, 7, 7, 3, 0);
                }
                // 绘制下翻
                if (itemCount > (page + 1) * 4) {
                    drawClippedFrame(g, images[1], 116, 265 - tickCount % 2, 7, 7, 4, 0);
                }
                // 绘制所选中条
                g.setColor(255, 240, 118);
                g.fillRect(20, 168 + colIndex * 21, 200, 20);
                g.setColor(252, 151, 23);
                g.drawRect(20, 168 + colIndex * 21, 200, 20);
                for (int i = max; --i >= page * 4; ) {
                    drawClippedFrame(g, images[0], 84, 169 + i % 4 * 21, 72, 18, PLAYER_MENU_FRAMES[i], 0);
                }
                break;
        }
    }

    /**
     * Drawn for mode 35, the game list tab. Rows are h = font height + 2 apart, with 92 / h rows
     * per page, paged like the other tab lists. Games this package can launch are drawn dark, the
     * others grey.
     */
    private void drawGameListPage(Graphics g) {
        int count;
        int h = smallFont.getHeight() + 2;
        switch (selectedColumn) {
            case 0:
                onStep(75);
                break;
            case 2:
                drawSideMenu(g, 3);

                if (gameList != null) {
                    // Example: a 12 px font gives h 14 and six rows per page, so row 8 is on page
                    // 1 at slot 2.
                    int lineCount = 92 / h;
                    int index = selectedRow / lineCount;
                    int rowIndex = selectedRow % lineCount;
                    count = index < itemCount / lineCount ? (index + 1) * lineCount : itemCount;
                    // 绘制上翻页
                    if (index > 0) {
                        drawClippedFrame(g, images[1], 116, 162 + tickCount % 2, 7, 7, 3, 0);
                    }
                    // 绘制下翻
                    if (itemCount > (index + 1) * lineCount) {
                        drawClippedFrame(g, images[1], 116, 265 - tickCount % 2, 7, 7, 4, 0);
                    }
                    // 绘制所选中条
                    g.setColor(255, 240, 118);
                    g.fillRect(20, 169 + rowIndex * h, 200, h);
                    g.setColor(252, 151, 23);
                    g.drawRect(20, 169 + rowIndex * h, 200, h);
                    for (int i = count; --i >= index * lineCount; ) {
                        boolean inPackage = false;
                        for (int m = 0; m < GAME_TYPES.length; m++) {
                            if (gameList[i][0].equals(GAME_TYPES[m])) {
                                inPackage = true;
                                break;
                            }
                        }
                        if (inPackage) {
                            g.setColor(125, 0, 0);
                        } else {
                            g.setColor(180, 180, 180);
                        }
                        g.drawString(gameList[i][1], 25, 169 + i % lineCount * h, 20);
                        // The online count comes from column 4 and is anchored right-top at x 215.
                        g.drawString(new StringBuffer("在线").append(gameList[i][4]).append("人").toString(),
                                215, 169 + i % lineCount * h, 24);
                    }
                }
                break;
            case 1:
                onStep(40);
                break;
        }
    }

    /**
     * Moves rows whose type is in GAME_TYPES ahead of the others. Each other row swaps with the
     * first launchable row after it. Launchable rows keep their order, but the rest may not: [X,
     * A, Y, B], with A and B launchable, becomes [A, X, Y, B] and then [A, B, Y, X].
     */
    private void sortGames() {
        boolean inPackage[] = new boolean[gameList.length];
        for (int i = 0; i < gameList.length; i++) {
            inPackage[i] = false;
            for (int j = 0; j < GAME_TYPES.length; j++) {
                if (gameList[i][0].equals(GAME_TYPES[j])) {
                    inPackage[i] = true;
                    break;
                }
            }
        }

        for (int i = 0; i < gameList.length; i++) {
            if (!inPackage[i]) {
                for (int j = i + 1; j < gameList.length; j++) {
                    if (inPackage[j]) {
                        String tmp[] = gameList[j];
                        gameList[j] = gameList[i];
                        gameList[i] = tmp;
                        // The flags are swapped together with the rows, so later passes see the
                        // new order.
                        inPackage[i] = true;
                        inPackage[j] = false;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Mode 25: fixed service text lines.
     */
    private void drawServiceInfo(Graphics g) {
        drawPanel(g, "客服信息", 1, 0, false);
        g.setColor(125, 0, 0);
        g.drawString("运营商:样例公司", 24, 60, 20);
        g.drawString("客服电话:000-00000000", 24, 80, 20);
        g.drawString("客服QQ:10000", 24, 100, 20);
        g.drawString("官方网站:www.acmeplay.example", 24, 120, 20);
        g.drawString("官方论坛:bbs.acmeplay.example", 24, 140, 20);
        g.drawString("官方WAP:wap.acmeplay.example", 24, 160, 20);
    }

    private void drawCommunityHelp(Graphics g) {
        drawPanel(g, "社区帮助", 1, 0, false);
        TextPanel.getInstance().paintLines(g, 19, 40, 201, 220, true, false);
    }

    /**
     * Mode 15. The music and sound rows are read from the stored user info on every paint. The bar
     * sits at y 104 for row 0 and y 157 for row 1.
     */
    private void drawSettings(Graphics g) {
        String mLabel = UserInfoStore.loadUserInfo().musicOn ? "开启" : "关闭";
        String eLabel = UserInfoStore.loadUserInfo().soundOn ? "开启" : "关闭";
        drawPanel(g, "游戏设置", 3, 0, false);

        g.setColor(255, 160, 160);
        g.fillRect(7, 53 * (2 + selectedRow) - 2, 226, 20);
        if (selectedRow == 0) {
            g.setColor(125, 0, 0);
        } else {
            g.setColor(235, 97, 0);
        }
        g.drawString("音    乐 :   ", 120, 106, 24);
        drawClippedFrame(g, images[1], 120, 111, 7, 7, 1, 0);
        g.drawString(mLabel, 127, 106, 20);
        // Arrow frames 1 and 2 bracket the label, and the right one shifts with the label's width.
        drawClippedFrame(g, images[1], 120 + Font.getDefaultFont().stringWidth(mLabel) + 7, 111, 7,
                7, 2, 0);
        if (selectedRow == 1) {
            g.setColor(125, 0, 0);
        } else {
            g.setColor(235, 97, 0);
        }
        g.drawString("音    效 :   ", 120, 159, 24);
        drawClippedFrame(g, images[1], 120, 164, 7, 7, 1, 0);
        g.drawString(eLabel, 127, 159, 20);
        drawClippedFrame(g, images[1], 120 + Font.getDefaultFont().stringWidth(eLabel) + 7, 164, 7,
                7, 2, 0);
    }

    /**
     * Mode 0 splash. Once tickCount passes 20, about 2 seconds at a 100 ms delay, paint moves on
     * to the start menu.
     */
    private void drawSplash(Graphics g) {
        loadImages((short) 0);
        if (tickCount > 20) {
            onStep(8);
        }
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(images[1], 120, 50, 17);
        g.drawImage(images[5], 120, 184, 17);
        g.drawImage(images[2], 120, 262, 17);
    }

    /**
     * Pop-up list drawn over the previous screen. Items stack upward, so the last sits at y 262
     * and each earlier one 25 px higher. selectedItem uses frame 1 of the bar and the others frame
     * 2.
     */
    private void drawSideMenu(Graphics g, int type, int selectedItem) {
        int size = MENU_ITEMS[type].length;
        TextPanel.getInstance().paint(g, 48, 295, 144);
        for (int i = 0; i < size; i++) {
            int pos = size - i - 1;
            if (i == selectedItem) {
                drawClippedFrame(g, images[3], 0, 262 - pos * 25, 94, 25, 1, 0);
            } else {
                drawClippedFrame(g, images[3], 0, 262 - pos * 25, 94, 25, 2, 0);
            }
            drawClippedFrame(g, images[0], 11, 264 - pos * 25, 72, 18, MENU_ITEMS[type][i], 0);
        }
        // Blanks the right end of the bottom bar and draws frame 4 there.
        g.setColor(0, 0, 0);
        g.fillRect(194, 295, 36, 18);
        drawClippedFrame(g, images[2], 194, 295, 36, 18, 4, 0);
    }

    /**
     * Common background of the three tab screens. It loads set 35, then draws the header, the
     * current user's head and three tab icons. The icon frames rotate with type so that the active
     * tab sits in the centre.
     */
    private void drawSideMenu(Graphics g, int type) {
        loadImages((short) 35);
        // 画背景
        g.setColor(126, 227, 255);
        g.fillRect(0, 0, 240, 320);
        g.setColor(255, 255, 255);
        g.fillRect(0, 287, 240, 33);
        g.setColor(0, 0, 0);
        g.fillRect(1, 289, 238, 31);
        g.setColor(62, 186, 227);
        g.fillArc(-180, -325, 600, 430, 180, 180);
        g.setColor(70, 149, 174);
        g.drawArc(-180, -325, 600, 430, 180, 180);
        g.setColor(172, 235, 255);

        g.fillArc(8, 51, 65, 65, 0, 360);
        g.fillArc(167, 51, 65, 65, 0, 360);
        g.setColor(70, 149, 174);
        g.drawArc(8, 51, 65, 65, 0, 360);
        g.drawArc(167, 51, 65, 65, 0, 360);

        g.setColor(255, 255, 233);
        g.fillRect(9, 155, 221, 124);

        drawClippedFrame(g, images[13], 9, 155, 221, 20, 1, 0);
        drawClippedFrame(g, images[13], 9, 259, 221, 20, 2, 0);
        g.drawImage(images[11], 120, 60, 17);
        g.drawImage(images[12], 120, 0, 17);
        drawClippedFrame(g, images[9], 79, 20, 82, 19, 2, 0);
        // 绘制箭头
        drawClippedFrame(g, images[5], 58, 113, 17, 26, 1, 0);
        drawClippedFrame(g, images[5], 165, 113, 17, 26, 1, 2);
        int leftFrame = 0;
        int centerFrame = 0;
        int rightFrame = 0;
        // headIndex is stored 0-based, while frames are 1-based.
        int headIndex = Integer.parseInt(UserInfoStore.loadUserInfo().headIndex) + 1;
        switch (type) {
            case 1: {
                leftFrame = 2;
                centerFrame = 3;
                rightFrame = 1;
                break;
            }
            case 2: {
                leftFrame = 3;
                centerFrame = 1;
                rightFrame = 2;
                break;
            }
            case 3: {
                leftFrame = 1;
                centerFrame = 2;
                rightFrame = 3;
                break;
            }
            default: {
                break;
            }
        }

        drawClippedFrame(g, images[6], 20, 65, 40, 36, leftFrame, 0);
        drawClippedFrame(g, images[6], 179, 65, 40, 36, rightFrame, 0);
        // The centre icon uses frame centerFrame + 3, a separate frame range from the side icons.
        drawClippedFrame(g, images[6], 100, 60 + (images[11].getHeight() - 36) / 2, 40, 36,
                centerFrame + 3, 0);
        // 绘制头像
        drawClippedFrame(g, images[4], 8, 8, 24, 24, headIndex, 0);

        // 绘制软键菜单
        drawClippedFrame(g, images[2], 194, 295, 36, 18, 1, 0);
        drawClippedFrame(g, images[2], 10, 295, 36, 18, 2, 0);
        TextPanel.getInstance().paint(g, 48, 295, 144);
    }

    /**
     * Standard full-screen panel: background, framed body, centred title, an optional head icon
     * and up to two bottom-bar frames. A frame number of 0 or below omits that graphic, which is
     * how callers hide one.
     */
    private void drawPanel(Graphics g, String title, int rightSoftKey, int leftSoftKey,
                           boolean hasHeadIcon) {
        int headIndex = Integer.parseInt(UserInfoStore.loadUserInfo().headIndex) + 1;
        g.setColor(126, 227, 255);
        g.fillRect(0, 0, 240, 320);
        g.setColor(255, 255, 255);
        g.fillRect(0, 287, 240, 33);
        g.setColor(0, 0, 0);
        g.fillRect(1, 289, 238, 31);

        g.setColor(255, 255, 233);
        g.fillRect(9, 30, 221, 248);
        drawClippedFrame(g, images[13], 9, 30, 221, 20, 1, 0);
        drawClippedFrame(g, images[13], 9, 258, 221, 20, 2, 0);
        g.setColor(255, 239, 250);
        g.drawString(title, 120, (30 - smallFont.getHeight()) / 2, 17);
        // 绘制头像
        if (hasHeadIcon) {
            drawClippedFrame(g, images[4], 12, 3, 24, 24, headIndex, 0);
        }
        // 绘制软键菜单
        if (rightSoftKey > 0) {
            drawClippedFrame(g, images[2], 194, 295, 36, 18, rightSoftKey, 0);
        }
        if (leftSoftKey > 0) {
            drawClippedFrame(g, images[2], 10, 295, 36, 18, leftSoftKey, 0);
        }
        TextPanel.getInstance().paint(g, 48, 295, 144);
    }

    /**
     * Mode 121 dialog. For callerState 46 it asks whether to keep or drop the profile changes,
     * with the bar on row 0 or 1.
     */
    private void drawSaveDialog(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 287, 240, 33);
        g.setColor(0, 0, 0);
        g.fillRect(1, 289, 238, 31);

        g.setColor(126, 227, 255);
        g.fillRect(0, 187, 240, 100);
        g.setColor(10, 90, 112);
        g.drawRect(0, 187, 240, 100);
        g.setColor(255, 255, 233);
        g.fillRoundRect(10, 197, 220, 80, 5, 5);

        switch (callerState) {
            case 46: {
                g.setColor(255, 240, 118);
                // The bar is lifted by half the gap between 20 px and the font height, so the text
                // sits centred in it.
                g.fillRect(20, 237 + selectedRow * 20 - ((20 - smallFont.getHeight()) / 2), 200, 20);
                g.setColor(252, 151, 23);
                g.drawRect(20, 237 + selectedRow * 20 - ((20 - smallFont.getHeight()) / 2), 200, 20);

                g.drawString("保存你所做的修改吗？", 120, 217, 33);
                g.drawString("保存", 120, 237, 17);
                g.drawString("放弃", 120, 257, 17);
                break;
            }
        }

        drawClippedFrame(g, images[2], 194, 295, 36, 18, 3, 0);
    }

    /**
     * Mode 108 table grid: six tables per page in two columns 110 px apart, with rows 82 px apart.
     * drawCardSlot draws each table with its seats from seatTable.
     */
    private void drawSeatGrid(Graphics g, int seats) {

        int page;
        loadImages((short) 107);
        // page is 1-based, and start is the first table on it.
        page = selectedRow / 6 + 1;

        drawPanel(g, "选择位子", 7, 2, true);
        g.setColor(126, 227, 255);
        g.fillRect(0, 0, 240, 30);
        g.drawImage(images[11], 10, 0, 20);
        g.setColor(255, 249, 154);
        g.drawString(connection.getGameName(), (97 - Font.getDefaultFont().stringWidth(connection.getGameName()))
                / 2 + 10, (25 - smallFont.getHeight()) / 2, 20);
        if (page > 1) {
            drawClippedFrame(g, images[1], 116, 23, 7, 7, 3, 0);
        }
        int start = (selectedRow / 6) * 6;
        int max = 0;
        // The last page ends at itemCount; a full page draws the down arrow.
        if ((page * 6) > itemCount) {
            max = itemCount;
        } else {
            max = page * 6;
            drawClippedFrame(g, images[1], 116, 278, 7, 7, 4, 0);
        }
        for (int i = start; i < max; i++) {
            int px = 7 + ((i - start) % 2) * 110;
            int py = 29 + ((i - start) / 2) * 82;
            tableList[i][2].startsWith("1");
            drawCardSlot(g, seats, px, py, i + 1, seatTable[i], selectedRow);
        }
    }

    /**
     * Draws one table at the given offset. It draws chairs or the large table depending on the
     * seat count, the table number as two 9 px digits, and the occupants from choices. The table
     * is highlighted when slotId equals selectedItem + 1.
     */
    private void drawCardSlot(Graphics g, int seats, int offsetX, int offsetY, int slotId,
                              byte[] items, byte selectedItem) {
        int slotIdDigits[] = new int[2];
        int counts[] = new int[2];
        int seatsDigits[] = new int[2];
        try {
            // Digits are drawn as frame digit + 1. Example: slotId 7 gives 0 and 7, which become
            // frames 1 and 8.
            slotIdDigits[0] = slotId / 10;
            slotIdDigits[1] = slotId % 10;
            int count = 0;
            for (int i = 0; i < items.length; i++) {
                if (items[i] > 0) {
                    count++;
                }
            }
            counts[0] = count / 10;
            counts[1] = count % 10;
            seatsDigits[0] = seats / 10;
            seatsDigits[1] = seats % 10;
            // Two to four seats use the chair layouts pos2..pos4; larger tables use the large
            // table image with pos10.
            int layout = seats > 4 ? 5 : seats;
            // The first seated player's playing flag decides the badge on the table. items hold
            // 1-based indexes into choices.
            boolean hasTag = items[0] > 0 ? (choices[items[0] - 1].playing) : false;
            // 选中的桌子加高亮底框
            if (selectedItem + 1 == slotId) {
                if (layout > 4) {
                    g.setColor(255, 240, 118);
                    g.fillRect(offsetX + 1, offsetY + 1, 108, 80);
                    g.setColor(252, 151, 23);
                    g.drawRect(offsetX + 1, offsetY + 1, 108, 80);
                } else {
                    g.setColor(255, 240, 118);
                    g.fillRect(offsetX + 8, offsetY + 6, 97, 71);
                    g.setColor(252, 151, 23);
                    g.drawRect(offsetX + 8, offsetY + 6, 97, 71);
                }
            }
            switch (layout) {
                case 2: {
                    // 绘制椅子
                    drawClippedFrame(g, images[6], offsetX + pos2[0][0], offsetY + pos2[0][1] - 3, 25,
                            30, 1, 0);
                    drawClippedFrame(g, images[6], offsetX + pos2[1][0], offsetY + pos2[1][1] - 3, 25,
                            30, 1, 0);
                    drawClippedFrame(g, images[7], offsetX + tablePos[0], offsetY + tablePos[1], 34,
                            43, 1, 0);

                    if (hasTag) {
                        drawClippedFrame(g, images[12], offsetX + tablePos[0] + 1,
                                offsetY + tablePos[1] + 14, 32, 14, 1, 0);
                    }
                    for (int i = 0; i < 2; i++) {
                        drawClippedFrame(g, images[8], offsetX + numberPosB[0] + i * 9,
                                offsetY + numberPosB[1], 9, 9, slotIdDigits[i] + 1, 0);
                    }
                    // Occupants are drawn only when the first slot is taken. seatTable fills slots
                    // in order, so an empty first slot means an empty table.
                    if (items[0] > 0) {
                        for (int i = 0; i < items.length; i++) {
                            if (items[i] > 0) {
                                g.setColor(216, 202, 91);
                                g.fillRect(offsetX + pos2[i][0] - 1, offsetY + pos2[i][1] - 3, 26, 30);
                                g.setColor(252, 151, 23);
                                g.drawRect(offsetX + pos2[i][0] - 1, offsetY + pos2[i][1] - 3, 26, 30);
                                drawClippedFrame(g, images[4], offsetX + pos2[i][0] - 0, offsetY + pos2[i][1],
                                        24, 24, Integer.parseInt(choices[items[i] - 1].headIndex) + 1, 0);
                            }
                        }
                        return;
                    }
                    break;
                }
                case 3: {
                    // 绘制椅子
                    drawClippedFrame(g, images[6], offsetX + pos3[0][0], offsetY + pos3[0][1] - 3, 25,
                            30, 1, 0);
                    drawClippedFrame(g, images[6], offsetX + pos3[1][0], offsetY + pos3[1][1] - 3, 25,
                            30, 1, 0);
                    drawClippedFrame(g, images[6], offsetX + pos3[2][0], offsetY + pos3[2][1] - 3, 25,
                            30, 1, 0);
                    drawClippedFrame(g, images[7], offsetX + tablePos[0], offsetY + tablePos[1], 34,
                            43, 1, 0);

                    if (hasTag) {
                        drawClippedFrame(g, images[12], offsetX + tablePos[0] + 1,
                                offsetY + tablePos[1] + 14, 32, 14, 1, 0);
                    }
                    for (int i = 0; i < 2; i++) {
                        drawClippedFrame(g, images[8], offsetX + numberPosB[0] + i * 9,
                                offsetY + numberPosB[1], 9, 9, slotIdDigits[i] + 1, 0);
                    }
                    if (items[0] > 0) {
                        for (int i = 0; i < items.length; i++) {
                            if (items[i] > 0) {
                                g.setColor(216, 202, 91);
                                g.fillRect(offsetX + pos3[i][0] - 1, offsetY + pos3[i][1] - 3, 26, 30);
                                g.setColor(252, 151, 23);
                                g.drawRect(offsetX + pos3[i][0] - 1, offsetY + pos3[i][1] - 3, 26, 30);
                                drawClippedFrame(g, images[4], offsetX + pos3[i][0] - 0, offsetY + pos3[i][1],
                                        24, 24, Integer.parseInt(choices[items[i] - 1].headIndex) + 1, 0);
                            }
                        }
                        return;
                    }
                    break;
                }
                case 4: {
                    // 绘制椅子
                    drawClippedFrame(g, images[6], offsetX + pos4[0][0], offsetY + pos4[0][1] - 3, 25,
                            30, 1, 0);
                    drawClippedFrame(g, images[6], offsetX + pos4[1][0], offsetY + pos4[1][1] - 3, 25,
                            30, 1, 0);
                    drawClippedFrame(g, images[6], offsetX + pos4[2][0], offsetY + pos4[2][1] - 3, 25,
                            30, 1, 0);
                    drawClippedFrame(g, images[6], offsetX + pos4[3][0], offsetY + pos4[3][1] - 3, 25,
                            30, 1, 0);
                    drawClippedFrame(g, images[7], offsetX + tablePos[0], offsetY + tablePos[1], 34,
                            43, 1, 0);

                    if (hasTag) {
                        drawClippedFrame(g, images[12], offsetX + tablePos[0] + 1,
                                offsetY + tablePos[1] + 14, 32, 14, 1, 0);
                    }
                    for (int i = 0; i < 2; i++) {
                        drawClippedFrame(g, images[8], offsetX + numberPosB[0] + i * 9,
                                offsetY + numberPosB[1], 9, 9, slotIdDigits[i] + 1, 0);
                    }
                    if (items[0] > 0) {
                        for (int i = 0; i < items.length; i++) {
                            if (items[i] > 0) {
                                g.setColor(216, 202, 91);
                                g.fillRect(offsetX + pos4[i][0] - 1, offsetY + pos4[i][1] - 3, 26, 30);
                                g.setColor(252, 151, 23);
                                g.drawRect(offsetX + pos4[i][0] - 1, offsetY + pos4[i][1] - 3, 26, 30);
                                drawClippedFrame(g, images[4], offsetX + pos4[i][0] - 0, offsetY + pos4[i][1],
                                        24, 24, Integer.parseInt(choices[items[i] - 1].headIndex) + 1, 0);
                            }
                        }
                        return;
                    }
                    break;
                }
                // Large table: a gender icon on each taken seat, then the player count and
                // capacity as digits with frame 11 between them. Example: three players at a
                // ten-seat table draw 3, frame 11, 1, 0.
                case 5: {

                    g.drawImage(images[5], offsetX + largeTablePos[0], offsetY + largeTablePos[1], 20);
                    for (int i = 0; i < 2; i++) {
                        drawClippedFrame(g, images[8], offsetX + numberPosA[0] + i * 9, offsetY
                                + numberPosA[1], 9, 9, slotIdDigits[i] + 1, 0);
                    }
                    if (items[0] > 0) {
                        for (int i = 0; i < items.length; i++) {
                            if (items[i] > 0) {
                                drawClippedFrame(g, images[10], offsetX + pos10[i][0], offsetY + pos10[i][1],
                                        20, 24, choices[items[i] - 1].gender.equals("0") ? 1 : 2, 0);
                            }
                        }

                        // The tens digit of the count is drawn only when nonzero, and an empty
                        // table shows 0.
                        if (counts[0] > 0) {
                            drawClippedFrame(g, images[8], offsetX + numberPosC[0], offsetY
                                    + numberPosC[1], 9, 9, counts[0] + 1, 0);
                            drawClippedFrame(g, images[8], offsetX + numberPosC[0] + 9, offsetY
                                    + numberPosC[1], 9, 9, counts[1] + 1, 0);
                        } else {
                            drawClippedFrame(g, images[8], offsetX + numberPosC[0] + 9, offsetY
                                    + numberPosC[1], 9, 9, counts[1] + 1, 0);
                        }
                    } else {
                        drawClippedFrame(g, images[8], offsetX + numberPosC[0] + 9, offsetY
                                + numberPosC[1], 9, 9, 0 + 1, 0);
                    }

                    drawClippedFrame(g, images[8], offsetX + numberPosC[0] + 9 * 2, offsetY
                            + numberPosC[1], 9, 9, 11, 0);
                    drawClippedFrame(g, images[8], offsetX + numberPosC[0] + 9 * 3, offsetY
                            + numberPosC[1], 9, 9, seatsDigits[0] + 1, 0);
                    drawClippedFrame(g, images[8], offsetX + numberPosC[0] + 9 * 4, offsetY
                            + numberPosC[1], 9, 9, seatsDigits[1] + 1, 0);

                    if (hasTag) {
                        g.drawImage(images[12], offsetX + 48, offsetY + 35, 3);
                    }
                    break;
                }
            }
        } catch (NullPointerException npe) {
            // A null from missing player data ends this table's drawing, but drawSeatGrid's loop
            // goes on to the next table.
            System.out.println("画桌子画面空指针!");
        }
    }

    /**
     * Called from run each loop. It turns a pending ChatSource error into a mode 205 prompt, shows
     * one chat line when the text panel is free, and sends the idle exit after three minutes
     * without a key.
     */
    private void checkNetworkResult() {
        String s;
        if ((s = ChatSource.getInstance().takeError()) != null) {
            display.setCurrent(this);
            resultCode = ChatSource.getInstance().getErrorCode();
            // Several codes become "EXITERR", which makes the prompt end the session. The exact
            // checks for "LOW" and "NOTLOG" come before the prefix checks for "LOW" and "NOT", so
            // the exact messages win.
            if (resultCode == null || resultCode.startsWith("ERR")) {
                resultCode = "EXITERR";
                dialogMessage = "网络发生错误请重新登录!";
            } else if (resultCode.startsWith("EXIST")) {
                dialogMessage = "注册名已存在，请重试!";
                display.setCurrent(this);
            } else if (resultCode.startsWith("FULL")) {
                dialogMessage = "房间或桌子已满，请另选择!";
            } else if (resultCode.startsWith("ALREADY")) {
                resultCode = "EXITERR";
                dialogMessage = "网络发生错误请重新登录!";
            } else if (resultCode.startsWith("TOOMANY")) {
                dialogMessage = "服务器已满！";
            } else if (resultCode.equals("SMSERR")) {
                dialogMessage = "发送短信出错！";
            } else if (resultCode.equals("LOW")) {
                dialogMessage = "游戏积分太低,不能进入游戏!";
            } else if (resultCode.equals("STANDNOT")) {
                dialogMessage = "游戏开始中，不能退出，请稍候...";
            } else if (resultCode.equals("DLERR")) {
                resultCode = "EXITERR";
                dialogMessage = "网络发生错误请重新登录!";
            } else if (resultCode.equals("DLPROCESSERR1")) {
                // These two codes show the error text from ChatSource as it is.
                dialogMessage = s;
            } else if (resultCode.equals("DLPROCESSERR2")) {
                dialogMessage = "信息处理发生异常....";
            } else if (resultCode.equals("NETERR")) {
                resultCode = "EXITERR";
                dialogMessage = "网络发生错误请重新登录!";
            } else if (resultCode.equals("MUSICERR")) {
                dialogMessage = s;
            } else if (resultCode.equals("NOTLOG")) {
                resultCode = "EXITERR";
                dialogMessage = "网络发生错误请重新登录!";
            } else if (resultCode.equals("RUNERR")) {
                dialogMessage = "其他玩家未准备好...";
            } else if (resultCode.startsWith("FAIL")) {
                dialogMessage = "用户名或密码错误，请检查用户名、密码是否正确。";
            } else if (resultCode.startsWith("NOT")) {
                dialogMessage = "查找不到该选项或无查询结果!";
            } else if (resultCode.startsWith("LOW")) {
                dialogMessage = "用户积分太低，请选择其他房间。";
            } else if (resultCode.startsWith("HIGH")) {
                dialogMessage = "用户积分太高，请选择其他房间。";
            } else {
                resultCode = "EXITERR";
                dialogMessage = "网络发生错误请重新登录!";
            }
            onStep(205);
        }
        String s1;
        // A chat line waits while the panel is still showing the previous one or while the room
        // runs.
        if (mode != 200 && TextPanel.getInstance().finished) {
            if ((s1 = ChatSource.getInstance().takeChat()) != null) {
                TextPanel.getInstance().setMessage(s1, 2, 8146200, 16777215);
            }
        }

        // 三分钟无操作则退出
        if (mode != 0 && mode != 30 && mode != 10 && mode != 200 && mode != 8) {
            if (System.currentTimeMillis() - startTime > 180000) {
                display.setCurrent(this);
                abortRequest();
                onStep(125);
                pendingArg = 8;
                dispatch(34, null);
                // The timer restarts so the exit request goes out once rather than every frame.
                startTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Thread body, one frame per frameDelay. In mode 200 it only advances connection. Otherwise it
     * ticks, polls dispatch(-1, null), moves to pendingArg when the inherited dirty flag is set,
     * counts down the wait timeout every tenth tick, and repaints synchronously.
     */
    public final void run() {
        try {
            while (running) {
                Thread.yield();
                checkNetworkResult();
                if (mode == 200) {
                    Thread.sleep(frameDelay);
                    connection.nextFrame();
                } else {
                    Thread.sleep(frameDelay);
                    tickCount++;
                    dispatch(-1, null);
                    if (dirty) {
                        // The flag is cleared before onStep, so a flag raised during onStep
                        // survives until the next frame.
                        dirty = false;
                        onStep(pendingArg);
                    }
                    if (countdown > -1 && tickCount % 10 == 0) {
                        countdown--;
                    }
                    repaint();
                    // serviceRepaints waits for the paint to finish, so a frame's drawing
                    // completes before the next loop.
                    serviceRepaints();
                }
            }
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Key entry. The game actions UP (1), DOWN (6), LEFT (2) and RIGHT (5) move and wrap the
     * shared cursor first. updateInput then acts for the mode, so handlers see the cursor already
     * moved.
     */
    public final void keyPressed(int keys) {
        gameAction = getGameAction(keys);
        keyCode = keys;
        // Any key restarts the idle timer checked by checkNetworkResult.
        startTime = System.currentTimeMillis();
        switch (gameAction) {
            case 1: {
                if (selectedRow > 0) {
                    selectedRow--;
                } else if (itemCount > 0) {
                    // With itemCount 0, UP leaves the row where it was, and DOWN sets it to 0.
                    selectedRow = (byte) (itemCount - 1);
                }
                break;
            }
            case 6: {
                if (selectedRow < itemCount - 1) {
                    selectedRow++;
                } else {
                    selectedRow = 0;
                }
                break;
            }
            case 2: {
                if (selectedColumn > 0) {
                    selectedColumn--;
                } else {
                    // With maxItems 0, LEFT sets the column to -1.
                    selectedColumn = (byte) (maxItems - 1);
                }
                break;
            }
            case 5: {
                if (selectedColumn < (maxItems - 1)) {
                    selectedColumn++;
                } else {
                    selectedColumn = 0;
                }
                break;
            }
        }
        updateInput();
    }

    public final void keyReleased(int keys) {
        gameAction = 0;
        keyCode = 0;
    }

    /**
     * Handles the two commands of the LCDUI form that onStep built for the current mode:
     * commands[0] confirms and commands[1] cancels.
     */
    public final void commandAction(Command c, Displayable d) {
        switch (mode) {
            case 10: {
                if (c == commands[1]) {
                    onStep(8);
                    selectedRow = 1;
                    display.setCurrent(this);
                    gameAction = 0;
                    keyCode = 0;
                    return;
                }
                if (c == commands[0]) {
                    boolean invalid = false;
                    // The nickname must pass rule 3 and the password rule 1 of validateInput; |=
                    // runs both checks.
                    invalid |= validateInput(textFields[1].getString(), 3) != 0;

                    invalid |= validateInput(textFields[2].getString(), 1) != 0;
                    if (invalid) {

                        Alert alert = new Alert("格式错误", "请规范输入数据格式", null, AlertType.WARNING);
                        alert.setTimeout(Alert.FOREVER);
                        display.setCurrent(alert);
                        return;
                    }

                    GameRecord registerInfo = new GameRecord();
                    registerInfo.nickname = textFields[1].getString();
                    registerInfo.password = textFields[2].getString();
                    // The first gender choice sends gender "0" with head "1", the second sends "1"
                    // with head "13".
                    registerInfo.gender = (choiceGroup.getSelectedIndex() == 0 ? "0" : "1");
                    registerInfo.headIndex = (choiceGroup.getSelectedIndex() == 0 ? "1" : "13");
                    // pendingArg 220 opens the registration result. onStep(220) also brings the
                    // canvas back in front of the progress form shown here.
                    pendingArg = 220;
                    dispatch(5, registerInfo);
                    Gauge gauge = new Gauge("正在注册中...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
                    form = new Form("注册");
                    form.append(gauge);
                    display.setCurrent(form);
                }
                break;
            }
            case 41: {
                if (c == commands[0]) {
                    String s;
                    // Rule 3: no space, not empty, and at most 8 units, where characters above 128
                    // count as 2.
                    if (validateInput(s = textFields[1].getString(), 3) != 0) {

                        Alert alert = new Alert("格式错误", "请规范输入数据格式,昵称最多8位英文字母或4个汉字", null,
                                AlertType.WARNING);
                        alert.setTimeout(Alert.FOREVER);
                        display.setCurrent(alert);
                        return;
                    }
                    // Edits go into selected only. onStep(46) copies them to user, and the save
                    // dialog sends them.
                    selected.nickname = textFields[1].getString();
                    onStep(46);
                    Display.getDisplay(midlet).setCurrent(this);
                } else if (c == commands[1]) {
                    onStep(46);
                    Display.getDisplay(midlet).setCurrent(this);
                }
                break;
            }
            case 43: {
                if (c == commands[0]) {
                    selected.gender = (choiceGroup.getSelectedIndex() == 0 ? "0" : "1");
                    onStep(46);
                    // Set after onStep(46), which resets the row to 0, so the cursor returns to
                    // the edited field.
                    selectedRow = 2;
                    Display.getDisplay(midlet).setCurrent(this);
                } else if (c == commands[1]) {
                    onStep(46);
                    selectedRow = 2;
                    Display.getDisplay(midlet).setCurrent(this);

                }
                break;
            }
            case 44: {
                if (c == commands[0]) {
                    String s1 = textFields[1].getString();
                    // Eight digits YYYYMMDD become YYYY-MM-DD; for example "19900215" gives
                    // "1990-02-15".
                    if (s1.length() != 8) {
                        Alert alert = new Alert("格式错误", "请规范输入数据格式", null, AlertType.WARNING);
                        alert.setTimeout(Alert.FOREVER);
                        display.setCurrent(alert);
                        return;
                    }
                    String s = new StringBuffer(String.valueOf(s1.substring(0, 4))).append("-")
                            .append(s1.substring(4, 6)).append("-").append(s1.substring(6)).toString();
                    selected.birthday = s;
                    onStep(46);
                    selectedRow = 3;
                    Display.getDisplay(midlet).setCurrent(this);
                } else if (c == commands[1]) {
                    onStep(46);
                    selectedRow = 3;
                    Display.getDisplay(midlet).setCurrent(this);
                }
                break;
            }
            case 45: {
                if (c == commands[0]) {
                    String password;
                    // Rule 2 rejects empty text and any space, '|', '/' or '&'.
                    if (validateInput(password = textFields[0].getString(), 2) != 0) {

                        Alert alert = new Alert("格式错误", "请规范输入数据格式,密码的字符数量要在大于3小于20", null,
                                AlertType.WARNING);
                        alert.setTimeout(Alert.FOREVER);
                        display.setCurrent(alert);
                        return;
                    }
                    selected.password = textFields[0].getString();
                    onStep(46);
                    selectedRow = 4;
                    Display.getDisplay(midlet).setCurrent(this);
                } else if (c == commands[1]) {
                    onStep(46);
                    selectedRow = 4;
                    Display.getDisplay(midlet).setCurrent(this);
                }
                break;
            }
            case 30: {
                if (c == commands[1]) {
                    onStep(8);
                    Display.getDisplay(midlet).setCurrent(this);
                    selectedRow = 0;
                    gameAction = 0;
                    keyCode = 0;
                    return;
                }
                if (c == commands[0]) {
                    loadImages((short) 8);
                    String yoNumber = textFields[0].getString();

                    String password = textFields[1].getString();

                    // 判断登录口令
                    boolean empty = yoNumber.length() == 0;
                    // An empty number or password does nothing and leaves the form shown.
                    empty |= password.length() == 0;
                    if (!empty) {
                        pendingArg = 35;
                        onStep(120);
                        display.setCurrent(this);
                        // 保存口令
                        if (!(user.yoNumber.equals(yoNumber) && user.password.equals(password))) {
                            // Changed credentials are stored and clear profileLoaded, so mode 35
                            // fetches the profile again.
                            user.yoNumber = yoNumber;
                            user.password = password;
                            profileLoaded = false;
                        }

                        // selected is cleared so that onStep(35) has no stale profile to copy into
                        // user.
                        selected = null;
                        dispatch(22, "");
                    }
                }
                break;
            }
            case 110: {
                if (c == commands[0]) {
                    String text = textFields[0].getString();

                    if (text.length() > 0) {
                        onStep(125);
                        // After the chat line is sent, the flow returns to the screen the pop-up
                        // came from.
                        pendingArg = previousState;
                        dispatch(110, text);
                        display.setCurrent(this);
                    }
                } else if (c == commands[1]) {

                    onStep(previousState);
                    display.setCurrent(this);

                }
                break;
            }
            case 213: {
                if (c == commands[0]) {
                    String text = textFields[0].getString();

                    if (text.length() > 0) {
                        onStep(125);
                        pendingArg = callerState;
                        dispatch(53, text);
                        display.setCurrent(this);
                    }
                } else if (c == commands[1]) {

                    onStep(callerState);
                    display.setCurrent(this);

                }
                break;
            }
            case 90: {
                if (c != commands[0] && c == commands[1]) {
                    onStep(75);
                    selectedRow = 3;
                    display.setCurrent(this);
                }
                break;
            }
            case 214: {
                if (c == commands[0]) {
                    String text = textFields[0].getString();

                    if (text.length() > 0) {
                        onStep(125);
                        pendingArg = 107;
                        dispatch(58, text);
                        display.setCurrent(this);
                    }
                } else if (c == commands[1]) {
                    onStep(125);
                    // Cancel also sends dispatch(30) and returns through 107, like the send path.
                    pendingArg = 107;
                    dispatch(30, "");
                    display.setCurrent(this);
                }
                break;
            }
            case 210: {
                if (c == commands[0]) {
                    String text = textFields[0].getString();

                    if (text.length() > 0) {
                        onStep(125);
                        pendingArg = callerState;
                        dispatch(48, text);
                        display.setCurrent(this);
                    }
                } else if (c == commands[1]) {

                    onStep(callerState);
                    display.setCurrent(this);
                }
                break;
            }
            case 50: {
                if (c == commands[0]) {
                    onStep(125);
                    pendingArg = 55;
                    if (choiceGroup.getSelectedIndex() == 0) {
                        // The first choice searches with dispatch(33). The second clears
                        // store.lastSearch and uses dispatch(59), which mode 55 resends without
                        // clearing.
                        dispatch(33, textFields[0].getString());
                    } else {
                        store.lastSearch = null;
                        dispatch(59, textFields[0].getString());
                    }

                    Display.getDisplay(midlet).setCurrent(this);
                } else if (c == commands[1]) {
                    onStep(40);
                    selectedRow = 1;
                    Display.getDisplay(midlet).setCurrent(this);
                }
                break;
            }
        }
    }

    /**
     * Per-mode key handling, run after keyPressed. Game actions are matched first. Keys that map
     * to none of them fall to default branches that test the raw keyCode, where -6, -7 and -5
     * drive the menu and back actions.
     */
    private void updateInput() {
        switch (mode) {
            case 10: {

                break;
            }
            case 8: {

                // 入场动画结束后才响应按键
                if (animCounter < 1) {
                    switch (gameAction) {
                        case 6: {
                            // keyPressed has already moved the row, so row 0 after DOWN means a
                            // wrap from the last row (nudge 2); any other row gives -1. UP works
                            // the same way: landing on the last row is a wrap (-2), otherwise 1.
                            if (selectedRow == 0) {
                                scrollOffset = 2;
                            } else {
                                scrollOffset = -1;
                            }
                            break;
                        }
                        case 1: {
                            if (selectedRow == itemCount - 1) {
                                scrollOffset = -2;
                            } else {
                                scrollOffset = 1;
                            }

                            break;
                        }
                        case 8: {
                            // On fire, rows 0 and 1 go through the connect screen with pendingArg
                            // 30 or 10, the login or registration form. Rows 2 and 5 end the app,
                            // and rows 3 and 4 open the info pages.
                            switch (selectedRow % 6) {
                                case 0: {
                                    pendingArg = 30;
                                    onStep(5);
                                    break;
                                }
                                case 1: {

                                    pendingArg = 10;
                                    onStep(5);
                                    break;
                                }
                                case 2: {
                                    destroyGame(false);
                                    break;
                                }
                                case 3: {
                                    onStep(20);
                                    break;
                                }
                                case 4: {
                                    onStep(25);
                                    break;
                                }
                                case 5: {
                                    destroyGame(false);
                                    break;
                                }
                            }

                            break;
                        }
                    }

                }
                break;
            }
            case 15: {
                switch (gameAction) {
                    case 1:
                    case 6:
                    case 8:
                        break;
                    case 2:
                    case 5: {
                        if (selectedRow == 0) {
                            // LEFT or RIGHT toggles music on row 0 and sound on row 1.
                            UserInfoStore.loadUserInfo().musicOn = !UserInfoStore.loadUserInfo().musicOn;
                        } else {
                            UserInfoStore.loadUserInfo().soundOn = !UserInfoStore.loadUserInfo().soundOn;
                        }
                        break;
                    }
                    default: {
                        switch (keyCode) {
                            case -6: {
                                break;
                            }
                            case -7: {
                                // Returns to the screen settings was opened from. When that is 75,
                                // music is also restarted, which playMusic skips if music is off.
                                if (callerState == 8) {

                                    onStep(8);
                                    selectedRow = 2;
                                } else if (callerState == 75) {
                                    playMusic(true);
                                    onStep(75);
                                    selectedRow = 2;
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 20: {

                switch (gameAction) {
                    case 1: {
                        TextPanel.getInstance().scrollUp();
                        break;
                    }
                    case 2:
                    case 5:
                    case 8:
                        break;
                    case 6: {
                        TextPanel.getInstance().scrollDown();
                        break;
                    }
                    default: {
                        switch (keyCode) {
                            case -6: {
                                break;
                            }
                            case -7: {

                                onStep(8);
                                selectedRow = 3;
                                break;
                            }
                        }
                        break;
                    }
                }

                break;
            }
            case 25: {
                switch (gameAction) {
                    case 1:
                    case 2:
                    case 5:
                    case 6:
                    case 8:
                        break;
                    default: {
                        switch (keyCode) {
                            case -6: {
                                break;
                            }
                            case -7: {

                                onStep(8);
                                selectedRow = 4;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // 登录
            case 30: {

                break;
            }
            case 35: {
                switch (gameAction) {
                    case 1:
                    case 2:
                    case 5:
                    case 6:
                        break;
                    case 8: {
                        // Fire launches a known game: enterGameType installs its scene, then the
                        // type list is sent with pendingArg 97, the help screen. For an unknown
                        // type, enterGameType shows the download screen instead.
                        selectedGame = selectedRow;
                        if (enterGameType(gameList[selectedRow][0])) {
                            onStep(125);
                            String gameTypes = "";

                            for (int i = 0; i < GAME_TYPES.length; i++) {
                                // Builds ",CQ,SM,CN"; substring(1) then drops the leading comma.
                                gameTypes = gameTypes.concat(new StringBuffer(",")
                                        .append(GAME_TYPES[i]).toString());
                            }
                            pendingArg = 97;
                            dispatch(75, gameTypes.substring(1));
                        }
                        break;
                    }

                    default: {
                        switch (keyCode) {
                            case -6: {
                                onStep(36);
                                break;
                            }
                            case -7: {
                                onStep(125);
                                pendingArg = 8;
                                // Returns to the start menu after dispatch(34).
                                dispatch(34, "");
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // 弹出菜单
            case 36: {
                switch (gameAction) {
                    case 1:
                    case 2:
                    case 5:
                    case 6:
                        break;
                    default: {
                        switch (keyCode) {
                            // -7 closes the pop-up and returns to previousState; for 108 the seat
                            // data is requested again first. The saved cursor is restored in both
                            // cases.
                            case -7: {
                                switch (previousState) {
                                    case 108: {
                                        onStep(125);
                                        pendingArg = 108;
                                        dispatch(32, "");
                                        choices = null;
                                        break;
                                    }
                                    default: {
                                        onStep(previousState);
                                        break;
                                    }
                                }
                                selectedRow = savedRow;
                                selectedColumn = savedColumn;
                                break;
                            }
                            case -6:
                            case -5: {

                                // Selects the pop-up row. The meaning of each row depends on the
                                // screen that opened the pop-up.
                                switch (previousState) {
                                    case 40:

                                    case 75: {
                                        switch (selectedRow) {

                                            case 0: {
                                                callerState = previousState;
                                                onStep(210);
                                                break;
                                            }
                                            case 1: {
                                                exitGame();
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    case 35: {
                                        switch (selectedRow) {

                                            case 0: {
                                                // Uses savedRow rather than selectedRow, since
                                                // selectedRow now indexes the pop-up. On success the
                                                // flow leads to the mode menu (pendingArg 100).
                                                if (enterGameType(gameList[savedRow][0])) {
                                                    onStep(125);
                                                    String gameTypes = "";

                                                    for (int i = 0; i < GAME_TYPES.length; i++) {
                                                        gameTypes = gameTypes.concat(new StringBuffer(",")
                                                                .append(GAME_TYPES[i]).toString());
                                                    }
                                                    pendingArg = 100;
                                                    dispatch(75, gameTypes.substring(1));
                                                }
                                                break;
                                            }
                                            case 1: {
                                                callerState = previousState;
                                                onStep(210);
                                                break;
                                            }
                                            case 2: {
                                                exitGame();
                                                break;
                                            }
                                        }

                                        break;
                                    }

                                    case 105: {
                                        switch (selectedRow) {
                                            case 0: {
                                                // Room entry check, the same as fire on mode 105.
                                                // Equal limits in sessionArgs[5] and [6] mean a
                                                // minimum only; different ones mean a range.
                                                // Example: limits 100 and 5000 with 6000 points show
                                                // the range message, and limits 1000 and 1000 with
                                                // 500 points show the minimum message.
                                                long points = StringUtil.toLong(lookupGamePoints(connection
                                                        .getGameCode()));
                                                if (sessionArgs[5].equals(sessionArgs[6])
                                                        && points < StringUtil.toLong(sessionArgs[5])) {
                                                    System.out.println(new StringBuffer("游戏点数小于")
                                                            .append(sessionArgs[5]).toString());
                                                    dialogMessage = new StringBuffer("对不起！你的游戏点数必须大于").append(sessionArgs[5])
                                                            .append("才能进入此房间！请换个房间进入。").toString();
                                                    onStep(205);
                                                } else if ((!sessionArgs[5]
                                                        .equals(sessionArgs[6]) && points < StringUtil
                                                        .toLong(sessionArgs[5]))
                                                        | (!sessionArgs[5]
                                                        .equals(sessionArgs[6]) && points > StringUtil
                                                        .toLong(sessionArgs[6]))) {
                                                    dialogMessage = new StringBuffer("对不起！你的游戏点数必须大于")
                                                            .append(sessionArgs[5]).append("并小于").append(
                                                                    sessionArgs[6]).append(
                                                                    "才能进入此房间！请换个房间进入。").toString();
                                                    onStep(205);
                                                } else {
                                                    onStep(125);
                                                    pendingArg = 107;
                                                    dispatch(30, "");
                                                }

                                                break;
                                            }
                                            case 1: {
                                                callerState = previousState;
                                                onStep(213);
                                                break;
                                            }
                                            case 2: {
                                                onStep(125);
                                                gameList = null;
                                                onStep(35);
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    case 108: {
                                        switch (selectedRow) {

                                            case 0: {
                                                callerState = 108;
                                                onStep(125);
                                                pendingArg = 109;
                                                choices = null;
                                                items = null;
                                                // The table cursor and counts are reset before
                                                // dispatch(44) refills them.
                                                selectedColumn = 0;
                                                selectedRow = 0;
                                                itemCount = 0;
                                                maxItems = 0;
                                                dispatch(44, "");
                                                break;
                                            }
                                            case 1: {

                                                String gameTypes = "";
                                                for (int i = 0; i < GAME_TYPES.length; i++) {
                                                    gameTypes = gameTypes.concat(new StringBuffer(",")
                                                            .append(GAME_TYPES[i]).toString());
                                                }
                                                onStep(125);
                                                pendingArg = 105;
                                                dispatch(75, gameTypes.substring(1));
                                                break;
                                            }
                                            case 2: {
                                                callerState = previousState;
                                                onStep(214);
                                                break;
                                            }
                                            case 3: {
                                                onStep(125);
                                                gameList = null;
                                                onStep(35);
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    case 109: {
                                        switch (selectedRow) {

                                            case 0: {
                                                onStep(110);
                                                break;
                                            }
                                            case 1: {
                                                // 游戏帮助说明
                                                onStep(77);
                                                break;
                                            }
                                            case 2: {
                                                onStep(125);
                                                gameList = null;
                                                pendingArg = 35;
                                                dispatch(46, "");
                                                break;
                                            }
                                        }

                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 40: {
                switch (gameAction) {
                    case 1:
                    case 2:
                    case 5:
                    case 6:
                        break;
                    case 8: {
                        switch (selectedRow) {
                            case 0: {
                                // 用户信息
                                onStep(125);
                                pendingArg = 46;
                                dispatch(65, UserInfoStore.loadUserInfo().yoNumber);
                                // hasFlag true marks the profile as unedited for mode 46.
                                hasFlag = true;
                                break;
                            }

                            case 1: {
                                onStep(50);
                                break;
                            }
                            case 2: {

                                callerState = mode;
                                onStep(220);
                                break;
                            }
                            case 3: {
                                onStep(125);
                                String gameTypes = "";
                                for (int i = 0; i < GAME_TYPES.length; i++) {
                                    gameTypes = gameTypes.concat(new StringBuffer(",")
                                            .append(GAME_TYPES[i]).toString());
                                }
                                pendingArg = 118;
                                // The exchange screen starts on the first game, and both requests
                                // go out before pendingArg 118 is reached.
                                savedExchangeColumn = 0;
                                exchangeResult = null;
                                dispatch(75, gameTypes.substring(1));
                                dispatch(90, GAME_TYPES[1]);

                                break;
                            }

                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (keyCode) {
                            case -6: {
                                onStep(36);
                                break;
                            }
                            case -7: {
                                onStep(125);
                                pendingArg = 8;
                                dispatch(34, "");
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 41: {
                break;
            }
            case 43: {
                break;
            }
            case 44: {
                break;
            }
            case 45: {
                break;
            }

            case 46: {
                switch (gameAction) {
                    case 1:
                    case 2:
                    case 5:
                    case 6:
                    case 8:
                        break;
                    default: {
                        switch (keyCode) {
                            case -6: {
                                // Opening an editor marks the profile as edited, so leaving asks
                                // whether to save.
                                hasFlag = false;
                                switch (selectedRow) {
                                    case 0: {
                                        onStep(41);
                                        break;
                                    }
                                    case 1: {
                                        // 修改头像
                                        onStep(42);
                                        break;
                                    }
                                    case 2: {
                                        onStep(43);
                                        break;
                                    }
                                    case 3: {
                                        onStep(44);
                                        break;
                                    }
                                    case 4: {
                                        onStep(45);
                                        break;
                                    }

                                }

                                break;
                            }
                            case -7: {
                                // If the profile was edited, the save dialog opens; its discard
                                // path goes to pendingArg 40.
                                if (!hasFlag) {
                                    callerState = mode;
                                    pendingArg = 40;
                                    onStep(121);
                                } else {
                                    onStep(40);
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 42: {

                switch (gameAction) {
                    case 1: {
                        // UP moves back one head row (5 heads). An index that would go below 0 is
                        // put back.
                        selectedColumn -= 5;
                        if (selectedColumn < 0) {
                            selectedColumn += 5;
                            break;
                        }

                        break;
                    }
                    case 2:
                    case 8:
                    case 5: {

                        break;
                    }
                    case 6: {
                        // DOWN moves on one head row unless that passes the last head. Example:
                        // with 36 heads, index 33 gives 38, which is put back to 33. LEFT and
                        // RIGHT step by one through keyPressed.
                        selectedColumn += 5;
                        if (selectedColumn >= maxItems) {
                            selectedColumn -= 5;
                        }
                        break;
                    }
                    default: {
                        switch (keyCode) {
                            case -7: {

                                // The new head is stored as the 0-based index string.
                                selected.headIndex = new StringBuffer(String.valueOf(selectedColumn))
                                        .toString();
                                onStep(46);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 50: {

                break;
            }
            case 55: {
                // With five results shown, a RIGHT that wrapped the cursor to 0 asks for results
                // again with the same search text.
                if (choices != null && choices.length == 5) {
                    switch (gameAction) {
                        case 5: {
                            if (selectedColumn == 0) {
                                onStep(125);
                                pendingArg = 55;
                                dispatch(59, textFields[0].getString());
                            }
                            break;
                        }
                    }
                }
                switch (gameAction) {
                    case 1:
                    case 2:
                    case 5:
                    case 6:
                    case 8:
                        break;

                    default: {
                        switch (keyCode) {
                            case -7: {

                                selected = null;
                                choices = null;

                                onStep(40);
                                selectedRow = 1;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 60: {
                switch (gameAction) {
                    case 2:
                    case 5: {
                        // LEFT or RIGHT switches tab, since keyPressed already toggled
                        // selectedColumn. The message list is fetched first if board is empty.
                        if (board == null) {
                            onStep(125);
                            pendingArg = 65;
                            dispatch(70, "");
                        } else {
                            switch (selectedColumn) {
                                case 0: {
                                    onStep(60);
                                    break;
                                }
                                case 1: {
                                    onStep(65);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 1:
                    case 6:
                    case 8:
                        break;
                    default: {
                        switch (keyCode) {
                            case -7: {
                                board = null;
                                onStep(40);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 65: {
                switch (gameAction) {
                    case 2:
                    case 5: {
                        switch (selectedColumn) {
                            case 0: {
                                onStep(60);
                                break;
                            }
                            case 1: {
                                onStep(65);
                                break;
                            }
                        }
                        break;
                    }
                    case 1:
                    case 6: {
                        System.out.println(new StringBuffer("当前选择行=").append(selectedRow)
                                .toString());
                        break;
                    }
                    case 8: {
                        // Fire opens the selected message only when the list is not empty.
                        if (board.length > 0) {
                            System.out.println("显示信息内容");
                            onStep(70);
                        }

                        break;
                    }
                    default: {
                        switch (keyCode) {
                            case -7: {
                                board = null;

                                onStep(40);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 70: {
                switch (gameAction) {
                    case 2:
                    case 5:
                    case 8: {
                        break;
                    }
                    case 1: {
                        TextPanel.getInstance().scrollUp();
                        break;
                    }
                    case 6: {
                        TextPanel.getInstance().scrollDown();
                        break;
                    }
                    default: {
                        switch (keyCode) {
                            case -7: {
                                onStep(65);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 75: {
                switch (gameAction) {
                    case 1:
                    case 2:
                    case 5:
                    case 6:
                        break;
                    case 8: {
                        switch (selectedRow) {
                            case 0: {
                                onStep(80);
                                break;
                            }
                            case 1: {
                                onStep(85);
                                break;
                            }
                            case 2: {
                                callerState = mode;
                                onStep(15);
                                break;
                            }
                            case 3: {
                                onStep(90);
                                break;
                            }
                            case 4: {
                                onStep(95);
                                break;
                            }
                            case 5: {
                                // Row 5 logs out: pendingArg 30 reopens the login form, and
                                // gameList is dropped.
                                onStep(125);
                                pendingArg = 30;
                                dispatch(34, "");
                                gameList = null;
                                break;
                            }

                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (keyCode) {
                            case -6: {
                                onStep(36);
                                break;
                            }
                            case -7: {
                                onStep(125);
                                pendingArg = 8;
                                dispatch(34, "");
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 77: {
                switch (gameAction) {
                    case 2:
                    case 5:
                    case 8: {
                        break;
                    }
                    case 1: {
                        TextPanel.getInstance().scrollUp();
                        break;
                    }
                    case 6: {
                        TextPanel.getInstance().scrollDown();
                        break;
                    }
                    default: {
                        switch (keyCode) {
                            case -7: {
                                onStep(109);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 80:
            case 85:
            case 95: {
                switch (gameAction) {
                    case 2:
                    case 5:
                    case 8: {
                        break;
                    }
                    case 1: {
                        TextPanel.getInstance().scrollUp();
                        break;
                    }
                    case 6: {
                        TextPanel.getInstance().scrollDown();
                        break;
                    }
                    default: {
                        switch (keyCode) {
                            case -7: {
                                onStep(75);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 97: {
                switch (gameAction) {
                    case 2:
                    case 5:
                    case 8: {
                        break;
                    }
                    case 1: {
                        TextPanel.getInstance().scrollUp();
                        break;
                    }
                    case 6: {
                        TextPanel.getInstance().scrollDown();
                        break;
                    }
                    default: {
                        switch (keyCode) {
                            case -7: {
                                onStep(100);
                                break;
                            }
                            case -6: {
                                onStep(125);
                                gameList = null;
                                onStep(35);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 100: {
                switch (gameAction) {
                    case 1:
                    case 2:
                    case 5:
                    case 6: {
                        break;
                    }
                    case 8: {
                        switch (selectedRow) {
                            case 0: {
                                callerState = mode;
                                onStep(125);
                                choices = null;
                                items = null;
                                pendingArg = 109;
                                hasFlag = false;
                                selectedColumn = 0;
                                selectedRow = 0;
                                itemCount = 0;
                                maxItems = 0;
                                dispatch(43, "");
                                break;
                            }
                            case 1: {
                                onStep(125);
                                pendingArg = 105;
                                dispatch(28, "");
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (keyCode) {
                            case -7: {

                                onStep(125);
                                gameList = null;
                                onStep(35);
                                break;
                            }
                            case -5:
                            case -6: {
                                switch (selectedRow) {
                                    case 0: {
                                        callerState = mode;
                                        onStep(125);
                                        items = null;
                                        choices = null;
                                        pendingArg = 109;
                                        hasFlag = false;
                                        selectedColumn = 0;
                                        selectedRow = 0;
                                        itemCount = 0;
                                        maxItems = 0;
                                        dispatch(43, "");
                                        break;
                                    }
                                    case 1: {
                                        onStep(125);
                                        pendingArg = 105;
                                        dispatch(28, "");
                                        break;
                                    }
                                }

                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 98: {
                switch (gameAction) {
                    case 2:
                    case 5:
                    case 8: {
                        break;
                    }
                    case 1: {
                        TextPanel.getInstance().scrollUp();
                        break;
                    }
                    case 6: {
                        TextPanel.getInstance().scrollDown();
                        break;
                    }
                    default: {
                        switch (keyCode) {
                            case -7: {
                                // Only a real URL in column 3 is opened; platformRequest hands it
                                // to the platform.
                                if (!gameList[selectedGame][3].equals("NULL")) {
                                    try {
                                        midlet.platformRequest(gameList[selectedGame][3]);
                                    } catch (ConnectionNotFoundException ex) {
                                        ex.printStackTrace();
                                    }
                                    onStep(35);
                                }
                                break;
                            }
                            case -6: {
                                onStep(125);
                                gameList = null;

                                onStep(35);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 105: {
                // Keeps the room cursor inside the window scrollOffset-3..scrollOffset+1 by
                // sliding the window one row.
                if (selectedRow - scrollOffset > 1) {
                    scrollOffset++;
                } else if (scrollOffset - selectedRow > 3) {
                    scrollOffset--;
                }
                // With more rooms than fit, a wrap by keyPressed leaves the cursor far outside the
                // window, and this block puts it back at the end it left. Example: 8 rooms, cursor
                // 0, UP: keyPressed gives 7, scrollOffset slides to 4, then the cursor returns to
                // 0 with scrollOffset 3. Lists of up to six rooms still wrap.
                if (scrollOffset - selectedRow > 3) {
                    selectedRow = (byte) (itemCount - 1);
                    scrollOffset = selectedRow - 1;
                } else if (selectedRow - scrollOffset > 1) {
                    selectedRow = 0;
                    scrollOffset = 3;
                }
                // The highlighted room's data becomes sessionArgs on every key.
                sessionArgs = roomList[selectedRow];
                switch (gameAction) {
                    case 1:
                    case 2:
                    case 5:
                    case 6:
                        break;
                    case 8: {
                        // The points for the room's game are compared with its limits, as in the
                        // pop-up entry.
                        long points = StringUtil.toLong(lookupGamePoints(connection.getGameCode()));
                        if (sessionArgs[5].equals(sessionArgs[6])
                                && points < StringUtil.toLong(sessionArgs[5])) {
                            System.out.println(new StringBuffer("游戏点数小于").append(sessionArgs[5])
                                    .toString());
                            dialogMessage = new StringBuffer("对不起！你的游戏点数必须大于").append(sessionArgs[5])
                                    .append("才能进入此房间！请换个房间进入。").toString();
                            onStep(205);
                        } else if ((!sessionArgs[5].equals(sessionArgs[6]) && points < StringUtil
                                .toLong(sessionArgs[5]))
                                | (!sessionArgs[5].equals(sessionArgs[6]) && points > StringUtil
                                .toLong(sessionArgs[6]))) {
                            dialogMessage = new StringBuffer("对不起！你的游戏点数必须大于")
                                    .append(sessionArgs[5]).append("并小于").append(sessionArgs[6])
                                    .append("才能进入此房间！请换个房间进入。").toString();
                            onStep(205);
                        } else {
                            onStep(125);
                            pendingArg = 107;
                            dispatch(30, "");
                        }
                        break;
                    }

                    default: {
                        switch (keyCode) {
                            case -6: {
                                onStep(36);
                                break;
                            }
                            case -7: {
                                sessionArgs = null;
                                onStep(100);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 107: {

                break;
            }
            case 108: {
                switch (gameAction) {
                    case 1: {
                        // keyPressed has already stepped the row once for UP and DOWN, so these
                        // keys move two tables, one grid row of the two-column layout. LEFT and
                        // RIGHT move one table. Example: from table 3, UP goes to 2 and then 1.
                        selectedRow--;
                        if (selectedRow < 0) {
                            selectedRow = (byte) (itemCount - 1);

                        }
                        // The highlighted table becomes the current one, and its column 0 becomes
                        // the user's table number.
                        currentTable = tableList[selectedRow];
                        user.tableNo = currentTable[0];
                        break;
                    }
                    case 2: {
                        selectedRow--;
                        if (selectedRow < 0) {
                            selectedRow = (byte) (itemCount - 1);

                        }
                        currentTable = tableList[selectedRow];
                        user.tableNo = currentTable[0];
                        break;
                    }
                    case 5: {
                        selectedRow++;
                        if (selectedRow > itemCount - 1) {
                            selectedRow = 0;
                        }
                        currentTable = tableList[selectedRow];
                        user.tableNo = currentTable[0];
                        break;
                    }
                    case 6: {
                        selectedRow++;
                        if (selectedRow > itemCount - 1) {
                            selectedRow = 0;
                        }
                        currentTable = tableList[selectedRow];
                        user.tableNo = currentTable[0];
                        break;
                    }
                    default: {
                        switch (keyCode) {
                            case -7:
                            case -5: {
                                // 选择位子
                                boolean tableFree = seatTable[selectedRow][0] > 0 ? (!choices[seatTable[selectedRow][0] - 1].playing)
                                        : true;
                                // tableFree means the table's first player is not playing, and
                                // seated counts the filled slots. Sitting down needs both a free
                                // table and a seat left.
                                int seated = 0;
                                for (int i = 0; i < seatTable[selectedRow].length; i++) {
                                    if (seatTable[selectedRow][i] > 0) {
                                        seated++;
                                    }
                                }
                                // 如果该桌子可用并且桌上的人数小于本局人数
                                if (tableFree && seated < Integer.parseInt(sessionArgs[3])) {
                                    callerState = mode;
                                    onStep(125);
                                    pendingArg = 109;
                                    items = null;
                                    hasFlag = false;
                                    dispatch(42, "");
                                    selectedColumn = 0;
                                    selectedRow = 0;
                                }
                                break;
                            }
                            case -6: {
                                // 退出
                                abortRequest();
                                onStep(36);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // 等待开始画面
            case 109: {
                switch (gameAction) {
                    case 1: {

                        // After keyPressed's single step, UP in column 0 on rows 5..9 steps back
                        // five more. DOWN in column 1, with more than four players after the row,
                        // steps five further on.
                        if ((selectedColumn == 0) && ((selectedRow % 10 - 5) > -1)) {
                            selectedRow -= 5;
                        }
                        break;
                    }
                    case 6: {
                        if (selectedColumn == 1 && ((itemCount - selectedRow) > 4)) {
                            selectedRow += 5;
                        }
                        break;
                    }
                    case 2:
                    case 5:
                        break;
                    case 8: {
                        // Start is sent only when onStep(109) allowed it.
                        if (hasFlag) {
                            // 开始游戏
                            pendingArg = 125;
                            onStep(125);
                            dispatch(38, "");
                        }
                        break;
                    }

                    default: {
                        switch (keyCode) {
                            // Key code 48 is the 0 key, which opens the chat log.
                            case 48: {
                                onStep(111);
                                abortRequest();
                                break;
                            }
                            case -6: {
                                onStep(36);
                                // 退出
                                abortRequest();
                                break;
                            }
                            case -7: {
                                // Leaving the table returns to where the table was entered from:
                                // seat selection (107) or the mode menu (100).
                                switch (callerState) {
                                    case 108: {
                                        onStep(125);
                                        pendingArg = 107;
                                        dispatch(46, "");

                                        break;
                                    }
                                    case 100: {
                                        onStep(125);
                                        pendingArg = 100;
                                        dispatch(46, "");
                                        abortRequest();
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 111: {
                if (keyCode == 48) {
                    onStep(109);
                }
                switch (gameAction) {
                    case 1: {
                        TextPanel.getInstance().scrollUp();
                        break;
                    }
                    case 2:
                        break;
                    case 5:
                        break;
                    case 6: {
                        TextPanel.getInstance().scrollDown();
                        break;
                    }
                }
                break;
            }
            case 118: {
                switch (gameAction) {
                    case 1:
                    case 6: {

                        break;
                    }
                    case 2:
                    case 5: {
                        callerState = mode;
                        pendingArg = 118;
                        onStep(125);
                        // LEFT or RIGHT changed the game column, so the points of
                        // GAME_TYPES[column + 1] are reloaded.
                        dispatch(90, GAME_TYPES[selectedColumn + 1]);
                        break;
                    }
                    case 8: {
                        exchangeGame = GAME_TYPES[selectedColumn + 1];
                        switch (selectedRow) {
                            case 0: {
                                onStep(119);
                                break;
                            }
                            case 1: {
                                onStep(130);
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (keyCode) {
                            case -7: {
                                onStep(40);
                                selectedRow = 3;
                                break;
                            }
                        }
                        break;
                    }
                }
                // The column is remembered after every key, so the entry screens and later
                // re-entries use it.
                savedExchangeColumn = selectedColumn;
                break;
            }
            case 119: {
                // Digits are appended only while the number has fewer than nine, which keeps it
                // below 1,000,000,000 and inside int range. Key codes 48..57 are the 0..9 keys,
                // and 0 is not appended to an empty value.
                if (new String(new StringBuffer(String.valueOf(inputValue)).toString()).length() < 9) {
                    switch (keyCode) {
                        case 48: {
                            if (inputValue > 0) {
                                inputValue *= 10;
                            }
                            break;
                        }
                        case 49: {
                            inputValue *= 10;
                            inputValue += 1;
                            break;
                        }
                        case 50: {
                            inputValue *= 10;
                            inputValue += 2;
                            break;
                        }
                        case 51: {
                            inputValue *= 10;
                            inputValue += 3;
                            break;
                        }
                        case 52: {
                            inputValue *= 10;
                            inputValue += 4;
                            break;
                        }
                        case 53: {
                            inputValue *= 10;
                            inputValue += 5;
                            break;
                        }
                        case 54: {
                            inputValue *= 10;
                            inputValue += 6;
                            break;
                        }
                        case 55: {
                            inputValue *= 10;
                            inputValue += 7;
                            break;
                        }
                        case 56: {
                            inputValue *= 10;
                            inputValue += 8;
                            break;
                        }
                        case 57: {
                            inputValue *= 10;
                            inputValue += 9;
                            break;
                        }
                    }
                }
                switch (keyCode) {
                    case -8: {
                        // Key code -8 drops the last digit.
                        inputValue /= 10;
                        break;
                    }

                    case -6: {
                        if (inputValue > 0) {
                            // The long multiply avoids int overflow. The request goes out only
                            // while inputValue * 1000 is below the chosen game's points in names.
                            // Example: entering 5 needs more than 5000 points.
                            if ((inputValue * 1000L) < StringUtil.toLong(names[savedExchangeColumn + 2])) {
                                exchangeResult = null;
                                pendingArg = 118;
                                onStep(125);
                                dispatch(80, new StringBuffer(String.valueOf(inputValue)).toString());
                            }
                        }
                        break;
                    }
                    case -7: {
                        exchangeResult = null;
                        onStep(118);
                        break;
                    }
                }
                break;
            }
            case 120: {
                break;
            }
            case 121: {
                switch (callerState) {
                    case 46: {
                        switch (gameAction) {
                            case 1:
                            case 2:
                            case 5:
                            case 6:
                            case 8: {
                                break;
                            }

                            default: {
                                // Non-short-circuit | on two comparisons; either key code
                                // confirms.
                                if (keyCode == -7 | keyCode == -5) {
                                    if (selectedRow == 0) {
                                        // Row 0 saves: selected is copied to user, with the
                                        // password only if one was entered, then sent and stored
                                        // locally.
                                        onStep(125);
                                        user.nickname = selected.nickname;
                                        user.headIndex = selected.headIndex;
                                        user.gender = selected.gender;
                                        user.birthday = selected.birthday;
                                        if (selected.password != null) {
                                            user.password = selected.password;
                                        }
                                        user.region = selected.region;
                                        user.score = selected.score;
                                        dispatch(18, user);
                                        UserInfoStore.saveUserInfo(user);
                                    } else {
                                        onStep(pendingArg);
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 125: {

                break;
            }
            case 130: {
                if (new String(new StringBuffer(String.valueOf(inputValue)).toString()).length() < 9) {
                    switch (keyCode) {
                        case 48: {
                            if (inputValue > 0) {
                                inputValue *= 10;
                            }
                            break;
                        }
                        case 49: {
                            inputValue *= 10;
                            inputValue += 1;
                            break;
                        }
                        case 50: {
                            inputValue *= 10;
                            inputValue += 2;
                            break;
                        }
                        case 51: {
                            inputValue *= 10;
                            inputValue += 3;
                            break;
                        }
                        case 52: {
                            inputValue *= 10;
                            inputValue += 4;
                            break;
                        }
                        case 53: {
                            inputValue *= 10;
                            inputValue += 5;
                            break;
                        }
                        case 54: {
                            inputValue *= 10;
                            inputValue += 6;
                            break;
                        }
                        case 55: {
                            inputValue *= 10;
                            inputValue += 7;
                            break;
                        }
                        case 56: {
                            inputValue *= 10;
                            inputValue += 8;
                            break;
                        }
                        case 57: {
                            inputValue *= 10;
                            inputValue += 9;
                            break;
                        }
                    }
                }
                switch (keyCode) {
                    case -8: {
                        inputValue /= 10;
                        break;
                    }
                    case -6: {
                        if (inputValue > 0) {
                            // This check uses the hall score in names[0] instead, and sends
                            // dispatch(85).
                            if ((inputValue * 1000L) < StringUtil.toLong(names[0])) {
                                exchangeResult = null;
                                pendingArg = 118;
                                onStep(125);
                                dispatch(85, new StringBuffer(String.valueOf(inputValue)).toString());
                            }
                        }
                        break;
                    }
                    case -7: {
                        exchangeResult = null;
                        onStep(118);
                        break;
                    }
                }
                break;
            }
            case 200: {
                break;
            }
            case 205: {
                // Any key dismisses the prompt. From the login tip it reopens the login form. An
                // EXITERR ends the app when it came from the splash; otherwise it drops the
                // connection and returns to the start menu.
                if (callerState == 120) {
                    onStep(30);
                } else if (resultCode != null && resultCode.equals("EXITERR")) {
                    if (callerState == 0) {
                        destroyGame(false);
                    } else {
                        abortRequest();
                        DataFlag.disconnect();
                        display.setCurrent(this);
                        onStep(8);
                    }
                } else {
                    // Other results return to the caller, with some callers mapped to a
                    // neighbouring screen.
                    switch (callerState) {
                        case 0: {
                            // 退出
                            destroyGame(false);
                            break;
                        }

                        case 36: {
                            onStep(previousState);
                            break;
                        }

                        case 121: {
                            // 保存资料出错, 回到个人资料
                            onStep(46);
                            break;
                        }

                        case 108: {
                            // 返回位子画面
                            onStep(107);
                            break;
                        }
                        case 109: {
                            pendingArg = 109;
                            onStep(109);
                            break;
                        }
                        case 125: {
                            // A prompt opened while returnState was 125 goes back to returnState.
                            onStep(returnState);
                            break;
                        }
                        default: {
                            onStep(callerState);
                            break;
                        }
                    }
                }
                break;
            }
            case 210: {
                break;
            }
            case 213: {
                break;
            }
            case 220: {
                switch (gameAction) {
                    case 2:
                    case 5:
                    case 8: {
                        break;
                    }
                    case 1: {
                        TextPanel.getInstance().scrollUp();
                        break;
                    }
                    case 6: {
                        TextPanel.getInstance().scrollDown();
                        break;
                    }
                    default: {
                        switch (keyCode) {
                            case -7: {
                                // From the player tab the screen just goes back. After
                                // registration it logs in with the new account, with or without
                                // sending the SMS backup first.
                                if (callerState == 40) {
                                    onStep(40);
                                    selectedRow = 2;
                                } else {
                                    onStep(125);
                                    pendingArg = 35;
                                    selected = null;
                                    dispatch(22, "");
                                }
                                break;
                            }
                            case -6: {
                                onStep(125);
                                // The account number is sent as an SMS to backupSmsNumber on its
                                // own thread.
                                sendSms(backupSmsNumber, user.yoNumber);
                                pendingArg = 35;
                                selected = null;
                                dispatch(22, "");
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }

            case 230:
                switch (gameAction) {
                    case 2:
                    case 5:
                    case 8: {
                        break;
                    }
                    case 1: {
                        TextPanel.getInstance().scrollUp();
                        break;
                    }
                    case 6: {
                        TextPanel.getInstance().scrollDown();
                        break;
                    }
                    default: {
                        switch (keyCode) {
                            case -7: {
                                // Skip: scanning stops. A required install ends the app; otherwise
                                // the flow continues through the connect step.
                                updateChecked = false;
                                if (needsInstall) {
                                    destroyGame(false);
                                } else {
                                    onStep(5);
                                }
                                break;
                            }
                            case -6: {
                                try {
                                    // Opens the package URL and records the new version, then
                                    // closes the app.
                                    midlet.platformRequest(gameList[updateIndex][3]);
                                    user.version = gameList[updateIndex][2];
                                    destroyGame(false);
                                } catch (ConnectionNotFoundException ex) {
                                    ex.printStackTrace();
                                }
                                break;
                            }
                        }

                        break;
                    }
                }
                break;

        }
    }

    /**
     * Sets mode for a screen and prepares it by loading images, building forms, setting cursor
     * limits or chaining requests. It always ends with a synchronous repaint, including when it is
     * called from paint or run.
     */
    public final void onStep(final int state) {
        switch (state) {
            case 0:
                // Sets mode 0, then starts the network exit of exitGame.
                mode = 0;
                exitGame();
                break;
            case 1:
                pendingArg = 8;
                animCounter = 31;
                dispatch(26, "");
                startTimer();
                break;
            // Connect step. When logged in, the version scan runs and then pendingArg opens.
            // Before that, mode 5 draws the connecting animation and repeats the scan on each
            // paint.
            case 5:
                if (loggedIn) {
                    if (updateChecked) {
                        for (int i = 0; i < gameList.length; i++) {
                            if (gameList[i][0].equals(GAME_TYPES[0]) && !user.version.equals(gameList[i][2])) {
                                System.out.println("进入自动更新程序");
                                updateIndex = i;
                                if (gameList[i][2].endsWith("1")) {
                                    needsInstall = true;
                                }
                                noticeText = StringUtil.splitLimited(gameList[i][5], "&", 2)[1];
                                onStep(230);
                                return;
                            }
                        }
                        updateChecked = false;
                    }
                    onStep(pendingArg);
                    break;
                }
                mode = 5;
                animCounter = 0;
                break;
            case 8:
                loadImages((short) 8);
                mode = 8;
                // Faster frames for the start menu slide-in; drawStartScreen sets 100 again when
                // it ends.
                frameDelay = 50;
                playMusic(false);
                itemCount = 3;
                selectedRow = 0;
                gameAction = 0;
                break;
            case 10: {
                mode = 10;
                form = new Form("用户注册");
                // Four slots, but only 1 and 2 are used, and commandAction reads them by these
                // indexes.
                textFields = new TextField[4];
                commands = new Command[3];
                textFields[1] = new TextField("昵 称:(1至8位字母、数字或1至4位汉字)", "", 18, TextField.ANY);
                textFields[2] = new TextField("密 码:(4到18位，格式同上)", "", 18, TextField.ANY);
                choiceGroup = new ChoiceGroup("性别", ChoiceGroup.EXCLUSIVE);
                choiceGroup.append("男", null);
                choiceGroup.append("女", null);
                choiceGroup.setSelectedIndex(1, true);
                commands[0] = new Command("确定", Command.OK, 1);
                commands[1] = new Command("取消", Command.CANCEL, 2);
                form.addCommand(commands[0]);
                form.addCommand(commands[1]);
                form.append(textFields[1]);
                form.append(textFields[2]);
                form.append(choiceGroup);
                form.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(form);
                dispatch(99, "open-regist");
                playMusic(false);
                itemCount = 6;
                selectedRow = 0;
                gameAction = 0;
                break;
            }
            case 15: {
                mode = 15;
                itemCount = 2;
                selectedRow = 0;
                break;
            }

            case 205: {
                display.setCurrent(this);

                TextPanel.getInstance().setStyledText("", -106743, smallFont);

                // RUNERR skips the prompt and goes back to the table screen.
                if (resultCode != null && resultCode.equals("RUNERR")) {
                    // 游戏中返回准备画面
                    pendingArg = 109;
                    onStep(109);
                    break;
                }
                // When opened from the wait screen, the prompt returns to the screen before the
                // wait.
                if (mode == 125) {
                    callerState = returnState;
                } else {
                    callerState = mode;
                }

                mode = 205;
                if (mode == 108 || mode == 109) {
                    pendingArg = 205;
                }

                // The panel is cleared first, then loaded with dialogMessage.
                TextPanel.getInstance().setStyledText(dialogMessage, -106743, smallFont);
                break;
            }
            case 20: {
                mode = 20;
                TextPanel.getInstance().setText(
                        "ACMEPLAY社区是一个包含了休闲、体育、益智、消遣等系列游戏的休闲游戏社区。本社区提供一流的游戏服务，让玩家享受到真正的联网游戏所带来的乐趣，同时使玩家能够玩到中国最好的游戏。");
                gameAction = 0;
                break;
            }
            case 25: {
                mode = 25;
                break;
            }
            case 30: {
                loadImages((short) 8);
                mode = 30;
                form = new Form("用户登录");
                textFields = new TextField[2];
                commands = new Command[2];
                // The fields are prefilled from stored user info. profileLoaded true keeps mode 35
                // from fetching the profile again, unless commandAction finds changed credentials.
                textFields[0] = new TextField("YO  号:", UserInfoStore.loadUserInfo().yoNumber, 18, TextField.ANY);
                textFields[1] = new TextField("密  码:", UserInfoStore.loadUserInfo().password, 18, TextField.PASSWORD);
                commands[0] = new Command("确定", Command.OK, 1);
                commands[1] = new Command("取消", Command.CANCEL, 2);
                form.addCommand(commands[0]);
                form.addCommand(commands[1]);
                form.append(textFields[0]);
                form.append(textFields[1]);
                form.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(form);
                profileLoaded = true;
                break;
            }
            case 36: {
                // Saves the screen and cursor, then sizes the pop-up from the MENU_ITEMS row for
                // that screen; other modes keep the old itemCount.
                previousState = mode;
                savedRow = selectedRow;
                savedColumn = selectedColumn;
                switch (mode) {
                    case 35:
                        itemCount = (byte) MENU_ITEMS[0].length;
                        break;
                    case 40:
                    case 75:
                        itemCount = (byte) MENU_ITEMS[1].length;
                        break;
                    case 55:
                        itemCount = (byte) MENU_ITEMS[2].length;
                        break;
                    case 105:
                        itemCount = (byte) MENU_ITEMS[3].length;
                        break;
                    case 108:
                        itemCount = (byte) MENU_ITEMS[4].length;
                        break;
                    case 109:
                        itemCount = (byte) MENU_ITEMS[5].length;
                        break;
                    default:
                        break;
                }
                mode = 36;
                selectedRow = 0;
                break;
            }
            case 110: {
                mode = 110;
                form = new Form("发送聊天信息");
                commands = new Command[2];
                commands[0] = new Command("发送", Command.OK, 1);
                commands[1] = new Command("取消", Command.CANCEL, 2);
                textFields = new TextField[1];
                textFields[0] = new TextField("请输入信息", "", 100, TextField.ANY);
                form.addCommand(commands[0]);
                form.addCommand(commands[1]);
                form.append(textFields[0]);
                form.setCommandListener(this);
                display.setCurrent(form);
                break;
            }
            case 210: {
                mode = 210;
                form = new Form("发送超级喇叭信息");
                commands = new Command[2];
                commands[0] = new Command("发送", Command.OK, 1);
                commands[1] = new Command("取消", Command.CANCEL, 2);
                textFields = new TextField[1];
                textFields[0] = new TextField("请输入信息", "", 15, TextField.ANY);
                form.addCommand(commands[0]);
                form.addCommand(commands[1]);
                form.append(textFields[0]);
                form.setCommandListener(this);
                display.setCurrent(form);
                break;
            }
            case 213: {
                mode = 213;
                form = new Form("发送游戏内喇叭信息");
                commands = new Command[2];
                commands[0] = new Command("发送", Command.OK, 1);
                commands[1] = new Command("取消", Command.CANCEL, 2);
                textFields = new TextField[1];
                textFields[0] = new TextField("请输入信息", "", 15, TextField.ANY);
                form.addCommand(commands[0]);
                form.addCommand(commands[1]);
                form.append(textFields[0]);
                form.setCommandListener(this);
                display.setCurrent(form);
                break;
            }
            case 214: {
                mode = 214;
                form = new Form("发送房间内喇叭信息");
                commands = new Command[2];
                commands[0] = new Command("发送", Command.OK, 1);
                commands[1] = new Command("取消", Command.CANCEL, 2);
                textFields = new TextField[1];
                textFields[0] = new TextField("请输入信息", "", 15, TextField.ANY);
                form.addCommand(commands[0]);
                form.addCommand(commands[1]);
                form.append(textFields[0]);
                form.setCommandListener(this);
                display.setCurrent(form);
                break;
            }

            case 35: {
                sessionArgs = null;
                playMusic(true);
                // Mode 35 is reached through a chain: the profile (dispatch 65) if not loaded,
                // then the music (62) and the game list (26). The music and list requests set
                // pendingArg 35 so the chain comes back here. Only when both are present is the
                // list sorted and shown.
                if (!profileLoaded) {
                    selected = null;
                    System.out.println("调用userinfo协议");
                    dispatch(65, user.yoNumber);
                    profileLoaded = true;
                } else {
                    if (selected != null) {
                        // Profile fetched: copy it into user, store it, then drop selected.
                        user.accountId = selected.accountId;
                        user.yoNumber = selected.yoNumber;
                        user.nickname = selected.nickname;
                        user.headIndex = selected.headIndex;
                        user.gender = selected.gender;
                        user.birthday = selected.birthday;
                        user.region = selected.region;
                        user.score = selected.score;
                        UserInfoStore.flushUserInfo();
                        selected = null;
                    }
                    if (audio == null) {
                        pendingArg = 35;
                        dispatch(62, "/music.mid");
                    } else if (gameList == null) {
                        pendingArg = 35;
                        dispatch(26, "");
                    } else {
                        loadImages((short) 35);
                        sortGames();
                        mode = 35;
                        itemCount = (byte) gameList.length;
                    }
                }

                // The game list tab is column 2 of three.
                maxItems = 3;
                selectedRow = 0;
                selectedColumn = 2;
                gameAction = 0;
                break;
            }
            case 220: {
                display.setCurrent(this);
                mode = 220;
                // The registration result shows the new number and password and asks about SMS
                // backup.
                TextPanel.getInstance().setText(
                        new StringBuffer("恭喜您注册成功，你的\nYO号码:").append(user.yoNumber).append("\n登陆密码:").append(
                                user.password).append("\n\n是否要进行短信备份？").append("\n\n\n").append(
                                "温馨提示:\n玩家通过手机号就可以找回自己YO号和密码").toString());
                break;
            }
            case 230: {
                mode = 230;
                TextPanel.getInstance().setText(noticeText);
                break;
            }
            case 40: {
                mode = 40;
                maxItems = 3;
                itemCount = (byte) PLAYER_MENU_FRAMES.length;
                selectedRow = 0;
                selectedColumn = 1;
                break;
            }
            case 50: {
                mode = 50;
                form = new Form("搜索玩家");
                choiceGroup = new ChoiceGroup("搜索类型:", ChoiceGroup.EXCLUSIVE);
                choiceGroup.append("手机号码", null);
                choiceGroup.append("昵称", null);
                commands = new Command[2];
                commands[0] = new Command("搜索", Command.OK, 1);
                commands[1] = new Command("取消", Command.CANCEL, 2);
                textFields = new TextField[1];
                textFields[0] = new TextField("请输入搜索条件", "", 11, TextField.ANY);
                form.addCommand(commands[0]);
                form.addCommand(commands[1]);
                form.append(choiceGroup);
                form.append(textFields[0]);
                form.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(form);

                break;
            }
            case 41: {
                mode = 41;
                form = new Form("昵称修改");
                textFields = new TextField[2];
                commands = new Command[2];
                textFields[0] = new TextField("玩家原昵称:", selected.nickname, 20, TextField.UNEDITABLE);
                textFields[1] = new TextField("请输入新昵称:", "", 20, TextField.ANY);
                commands[0] = new Command("确定", Command.OK, 1);
                commands[1] = new Command("取消", Command.CANCEL, 2);
                form.addCommand(commands[0]);
                form.addCommand(commands[1]);
                form.append(textFields[0]);
                form.append(textFields[1]);
                form.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(form);
                break;
            }
            case 42: {
                mode = 42;
                maxItems = 4;
                // The head count is the strip width divided by 24 px per head, and itemCount is
                // its row count rounded up. Example: 36 heads give 8 rows. maxItems becomes the
                // head count, replacing the 4 set above.
                int headCount = images[4].getWidth() / 24;
                int currentHead = Integer.parseInt(UserInfoStore.loadUserInfo().headIndex);
                itemCount = (byte) (headCount % 5 == 0 ? (headCount / 5) : (headCount / 5 + 1));
                maxItems = (byte) headCount;

                // The picker starts on the stored head index.
                selectedColumn = (byte) currentHead;
                selectedRow = (byte) (selectedColumn / 5);
                break;
            }
            case 43: {
                mode = 43;
                form = new Form("性别修改");
                choiceGroup = new ChoiceGroup("性别", ChoiceGroup.EXCLUSIVE);
                choiceGroup.append("男", null);
                choiceGroup.append("女", null);
                commands = new Command[2];
                commands[0] = new Command("确定", Command.OK, 1);
                commands[1] = new Command("取消", Command.CANCEL, 2);
                // The current gender is preselected.
                if (selected.gender.equals("0")) {
                    choiceGroup.setSelectedIndex(0, true);
                } else {
                    choiceGroup.setSelectedIndex(1, true);
                }
                form.addCommand(commands[0]);
                form.addCommand(commands[1]);
                form.append(choiceGroup);
                form.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(form);
                break;
            }
            case 44: {
                mode = 44;
                form = new Form("生日修改");
                textFields = new TextField[2];
                commands = new Command[2];
                textFields[0] = new TextField("玩家原生日:", selected.birthday, 20, TextField.UNEDITABLE);
                // Numeric entry of exactly eight digits, prefilled with a sample in the expected
                // order.
                textFields[1] = new TextField("请输入修改生日:", "19000101", 8, TextField.NUMERIC);
                commands[0] = new Command("确定", Command.OK, 1);
                commands[1] = new Command("取消", Command.CANCEL, 2);
                form.addCommand(commands[0]);
                form.addCommand(commands[1]);
                form.append(textFields[0]);
                form.append(textFields[1]);
                form.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(form);
                break;
            }
            case 45: {
                mode = 45;
                form = new Form("密码修改");
                textFields = new TextField[1];
                commands = new Command[2];
                commands[0] = new Command("确定", Command.OK, 1);
                commands[1] = new Command("取消", Command.CANCEL, 2);
                textFields[0] = new TextField("请输入新密码:", "", 20, TextField.PASSWORD);
                form.addCommand(commands[0]);
                form.addCommand(commands[1]);
                form.append(textFields[0]);
                form.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(form);
                break;
            }
            case 46: {
                mode = 46;
                itemCount = 5;
                selectedRow = 0;
                // Copies the profile in selected over user; the password is not copied here.
                user.accountId = selected.accountId;
                user.yoNumber = selected.yoNumber;
                user.nickname = selected.nickname;
                user.headIndex = selected.headIndex;
                user.gender = selected.gender;
                user.birthday = selected.birthday;
                user.region = selected.region;
                user.score = selected.score;
                break;
            }
            case 55: {
                mode = 55;
                // One column per result.
                maxItems = choices != null ? choices.length : 0;
                selectedColumn = 0;
                break;
            }
            case 60: {
                mode = 60;
                maxItems = 2;
                selectedColumn = 0;
                break;
            }
            case 65: {
                mode = 65;
                selectedColumn = 1;
                if (board != null) {
                    itemCount = (byte) board.length;
                    System.out.println(new StringBuffer("消息数量maxrows=").append(itemCount).toString());
                } else {
                    itemCount = 0;
                }
                selectedRow = 0;
                break;
            }
            case 70: {
                // The message body comes from column 4 of the selected board row.
                TextPanel.getInstance().setText(board[selectedRow][4]);
                mode = 70;
                break;
            }
            case 75: {
                mode = 75;
                itemCount = 6;
                maxItems = 3;
                selectedRow = 0;
                selectedColumn = 0;
                break;
            }
            case 77: {
                mode = 77;
                TextPanel.getInstance().setText(connection.getGuide());
                break;
            }
            case 80: {
                mode = 80;
                TextPanel
                        .getInstance()
                        .setText(
                                "ACMEPLAY游戏社区的游戏大厅是一个具有简洁明快的界面，在大厅的布局上面也体现了时尚高雅的气息，让玩家感受到舒适和优雅的感觉。快乐人生就在ACMEPLAY游戏社区。");
                break;
            }
            case 85: {
                mode = 85;
                TextPanel
                        .getInstance()
                        .setText(
                                "在野猪寨里面玩家可以随意选择和自己喜欢的朋友聊天,游戏中提供了多种聊天方式，在游戏大厅玩家可以使用菜单中的超级喇叭对于所有游戏中的玩家都可以看到,这里可以找寻你游戏中的伙伴;在游戏房间列表中玩家可以在菜单键中选择游戏喇叭,可以找寻在这款游戏中的玩家一起游戏;在选择位子中的菜单键可以使用房间喇叭，玩家在这里可以和好友一起游戏;在游戏中玩家可以使用右软键进行聊天，游戏中的数字键0可以打开聊天记录，查看聊天信息。");
                break;
            }
            case 90: {

                mode = 90;

                form = new Form("发送客服信息");
                commands = new Command[2];
                commands[0] = new Command("发送", Command.OK, 1);
                commands[1] = new Command("取消", Command.CANCEL, 2);
                textFields = new TextField[1];
                textFields[0] = new TextField("请输入信息", "", 100, TextField.ANY);
                form.addCommand(commands[0]);
                form.addCommand(commands[1]);
                form.append(textFields[0]);
                form.setCommandListener(this);
                display.setCurrent(form);
                break;
            }
            case 95: {
                mode = 95;
                TextPanel
                        .getInstance()
                        .setText(
                                "ACMEPLAY游戏休闲社区的奖励活动是非常丰富的，我们会在每周、每月、每个季度提供不同的活动计划，对支持我们的玩家提供丰富的奖品。游戏多多、奖励多多！！！！！！");
                break;
            }
            case 97: {
                mode = 97;
                TextPanel.getInstance().setText(connection.getGuide());
                break;
            }
            case 98: {
                mode = 98;
                // Uses the text before the first '&' in column 5, and adds a note when column 3
                // holds a download URL.
                String s = StringUtil.splitLimited(gameList[selectedGame][5], "&", 2)[0];
                if (!gameList[selectedGame][3].equals("NULL")) {
                    TextPanel.getInstance().setText(
                            new StringBuffer(String.valueOf(s)).append("（此游戏不在本包内，请按下载）")
                                    .toString());
                } else {
                    TextPanel.getInstance().setText(s);
                }

                break;
            }
            case 100: {
                mode = 100;
                itemCount = 2;
                selectedRow = 0;
                break;
            }
            case 105: {
                mode = 105;
                if (roomList != null) {
                    itemCount = (byte) roomList.length;
                    // The window starts with row 0 at the top, since drawRoomList shows rows from
                    // scrollOffset-3 onward.
                    scrollOffset = 3;
                } else {
                    itemCount = 0;
                }
                selectedRow = 0;
                break;
            }
            case 107: {
                // Seat selection entry: the wait screen, then the seat request with pendingArg
                // 108. choices is cleared so that onStep(108) resets the cursor.
                onStep(125);
                pendingArg = 108;
                dispatch(32, "");
                choices = null;
                dispatch(32, "");
                break;
            }
            case 108: {
                // Seat data is built only when fresh players arrived for the last seat request
                // (protocol 32). roomPlayers is then cleared, so a later call without new data
                // does nothing.
                if (sessionArgs != null && roomPlayers != null && lastProtocol == 32) {
                    requestSeatList();

                    // On the first build, the cursor and table number start at table 0.
                    if (choices == null) {
                        selectedRow = 0;
                        user.tableNo = "0";
                        selectedColumn = 0;
                    }
                    choices = new GameRecord[roomPlayers.length];

                    System.arraycopy(roomPlayers, 0, choices, 0, roomPlayers.length);
                    int tableCount = Integer.parseInt(sessionArgs[1]);
                    int seatsPerTable = Integer.parseInt(sessionArgs[3]);
                    itemCount = (byte) tableCount;
                    maxItems = 2;
                    seatTable = new byte[tableCount][seatsPerTable];
                    int counts[] = new int[tableCount];
                    for (int i = 0; i < tableCount; i++) {
                        counts[i] = 0;
                    }
                    // Each player goes into the next free slot of its table as index + 1, and the
                    // table's column 2 becomes "1" when that player is playing. Example: table
                    // numbers "0", "2", "0" give seatTable[0] = {1, 3, ...} and seatTable[2] = {2,
                    // ...}.
                    for (int i = 0; i < choices.length; i++) {
                        int table = Integer.parseInt(choices[i].tableNo);
                        tableList[table][2] = choices[i].playing ? "1" : "0";
                        seatTable[table][counts[table]++] = (byte) (i + 1);
                    }
                    roomPlayers = null;
                    mode = 108;
                }
                break;
            }
            case 109: {
                // Skipped while the last seat request was 32. After 42, 43 or 44, a dispatch(35)
                // is sent first.
                if (lastProtocol != 32) {
                    if (lastProtocol == 42 || lastProtocol == 43 || lastProtocol == 44) {
                        dispatch(35, "");
                    }
                    requestSeatList();
                    hasFlag = false;
                    maxItems = 0;
                    itemCount = 0;
                    if (user.tableNo != null) {
                        mode = 109;
                        loadImages((short) 109);
                        if (items != null) {
                            itemCount = (byte) items.length;
                            // Seat columns: one for up to five players, two above that.
                            maxItems = (byte) (itemCount > 5 ? 2 : 1);
                            // 房主
                            if (itemCount > 0 && items[0].yoNumber.equals(user.yoNumber)) {
                                // The owner is the first player. Start is allowed when the minimum
                                // and maximum differ and the count is at least minPlayers and
                                // below maxPlayers.
                                if (minPlayers != maxPlayers && items.length >= minPlayers && items.length < maxPlayers) {
                                    hasFlag = true;
                                }
                            }

                            // Clamps the cursor, and the column follows as (itemCount % 10) / 5,
                            // so 7 players give column 1.
                            if (selectedRow >= itemCount) {
                                selectedRow = (byte) (itemCount - 1);
                                selectedColumn = (byte) ((itemCount % 10) / 5);
                            }
                        }
                    }
                } else {
                    items = null;
                }
                break;
            }
            case 111: {
                mode = 111;
                chatLogText = null;
                itemCount = (byte) chatLog.size();
                maxItems = 0;
                break;
            }
            case 118: {

                mode = 118;

                itemCount = 2;
                maxItems = GAME_TYPES.length - 1;
                selectedRow = 0;
                selectedColumn = 0;
                // Applies the last exchange result: column 3 becomes the score in names[0] and
                // names[1], and column 4 becomes the points of the game named in column 0.
                if (exchangeResult != null) {
                    names[0] = exchangeResult[3];
                    names[1] = exchangeResult[3];
                    for (int i = 1; i < GAME_TYPES.length; i++) {
                        if (exchangeResult[0].equals(GAME_TYPES[i])) {
                            names[i + 1] = exchangeResult[4];
                            break;
                        }
                    }
                    exchangeResult = null;
                }
                // Restores the game column from before.
                if (savedExchangeColumn > 0) {
                    selectedColumn = savedExchangeColumn;
                }
                break;
            }

            case 119: {
                mode = 119;
                inputValue = 0;
                break;
            }

            case 120: {
                mode = 120;
                TextPanel.getInstance().setStyledText(loginTip, -106743, smallFont);
                break;
            }
            case 121: {
                switch (mode) {
                    case 46: {
                        itemCount = 2;
                        selectedRow = 0;
                        break;
                    }
                    default:
                        break;
                }
                mode = 121;
                break;
            }
            case 125:
                // Remembers where to return after an error and starts the 90-step timeout.
                returnState = mode;
                mode = 125;
                countdown = 90;
                break;
            case 130: {
                mode = 130;
                inputValue = 0;
                break;
            }
            case 200:
                // Room start: stops waiting for seat lists, frees all hall images, stops the music
                // and drops player data before connection.start().
                suspendHall();
                loadImages((short) 200);
                mode = 200;
                playMusic(false);
                choices = null;
                selected = null;
                items = null;
                connection.start();
                break;
            case 300:
                mode = 300;
                // Final state of the network exit started by destroyGame(true).
                destroyGame(false);
                break;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Loads a numbered sprite set into images, and returns early when it is already the current
     * set. Sets 125, 111, 205 and 118 replace only a few slots and rely on the rest from the set
     * before. They still change loadedImageSet, so the next full-set screen reloads everything. An
     * IOException stops the set part way and is printed.
     */
    private void loadImages(short i) {
        if (i == loadedImageSet) {
            return;
        }
        loadedImageSet = i;
        try {
            switch (i) {
                case 0: {
                    // 启动画面
                    images[1] = Image.createImage("/logo1.png");
                    images[2] = Image.createImage("/lc.png");
                    images[3] = Image.createImage("/load.png");
                    images[4] = Image.createImage("/lc2.png");
                    images[5] = Image.createImage("/logo2.png");
                    images[13] = Image.createImage("/board.png");

                    System.out.println("logo图片载入...");
                    break;
                }
                case 5: {
                    // 连接画面
                    images[0] = Image.createImage("/hallfonts.png");
                    images[1] = Image.createImage("/arrows.png");
                    images[2] = Image.createImage("/softkeymenus.png");
                    images[3] = Image.createImage("/bg.png");
                    images[4] = Image.createImage("/tiao.png");
                    images[5] = Image.createImage("/title.png");
                    images[6] = Image.createImage("/wenzi.png");
                    images[7] = Image.createImage("/yellzone.png");
                    images[8] = Image.createImage("/yun.png");
                    images[9] = Image.createImage("/ld.png");
                    images[10] = Image.createImage("/xuanzhuan.png");
                    images[11] = Image.createImage("/loading.png");
                    images[12] = Image.createImage("/diaopai.png");
                    images[13] = Image.createImage("/board.png");
                    images[14] = Image.createImage("/link.png");
                    break;
                }
                case 8: {
                    // 主菜单
                    images[0] = Image.createImage("/hallfonts.png");
                    images[1] = Image.createImage("/arrows.png");
                    images[2] = Image.createImage("/softkeymenus.png");
                    images[3] = Image.createImage("/bg.png");
                    images[4] = Image.createImage("/tiao.png");
                    images[5] = Image.createImage("/title.png");
                    images[6] = Image.createImage("/wenzi.png");
                    images[7] = Image.createImage("/yellzone.png");
                    images[8] = Image.createImage("/yun.png");
                    images[9] = Image.createImage("/zhu.png");
                    images[10] = Image.createImage("/xuanzhuan.png");
                    images[11] = Image.createImage("/loading.png");
                    images[12] = Image.createImage("/diaopai.png");
                    images[13] = Image.createImage("/board.png");
                    // Slot 14 is dropped in this set.
                    images[14] = null;
                    break;
                }
                case 35: {
                    // 大厅画面
                    images[0] = Image.createImage("/hallfonts.png");
                    images[1] = Image.createImage("/arrows.png");
                    images[2] = Image.createImage("/softkeymenus.png");
                    images[3] = Image.createImage("/popmenusbar.png");
                    images[4] = Image.createImage("/heads.png");
                    images[5] = Image.createImage("/jiantou.png");
                    images[6] = Image.createImage("/wenzi2.png");
                    images[7] = Image.createImage("/scroll.png");
                    images[8] = Image.createImage("/arrow.png");
                    images[9] = Image.createImage("/wenzi5.png");
                    images[10] = Image.createImage("/aznowcharsnumber.png");
                    images[11] = Image.createImage("/dayuan.png");
                    images[12] = Image.createImage("/diaopai.png");
                    images[13] = Image.createImage("/board.png");

                    break;
                }
                case 107: {
                    // 选择位子画面
                    images[0] = Image.createImage("/hallfonts.png");
                    images[1] = Image.createImage("/arrows.png");
                    images[2] = Image.createImage("/softkeymenus.png");
                    images[3] = Image.createImage("/popmenusbar.png");
                    images[4] = Image.createImage("/heads.png");
                    images[5] = Image.createImage("/aztable.png");
                    images[6] = Image.createImage("/cnchair.png");
                    images[7] = Image.createImage("/cntable.png");
                    images[8] = Image.createImage("/shuzi.png");
                    images[9] = Image.createImage("/aznowcharsnumber.png");
                    images[10] = Image.createImage("/azchars.png");
                    images[11] = Image.createImage("/tiao2.png");
                    images[12] = Image.createImage("/tvs.png");
                    images[13] = Image.createImage("/board.png");
                    break;
                }
                case 109: {
                    // 游戏准备画面
                    images[0] = Image.createImage("/hallfonts.png");
                    images[1] = Image.createImage("/arrows.png");
                    images[2] = Image.createImage("/softkeymenus.png");
                    images[3] = Image.createImage("/popmenusbar.png");
                    images[4] = Image.createImage("/heads.png");
                    images[5] = Image.createImage("/zuo.png");
                    images[6] = Image.createImage("/roomwait_btn.png");
                    images[7] = Image.createImage("/wenzi6.png");
                    images[8] = Image.createImage("/kuai.png");
                    images[9] = Image.createImage("/aznowcharsnumber.png");
                    images[10] = null;
                    images[11] = Image.createImage("/tiao2.png");
                    images[12] = null;
                    images[13] = Image.createImage("/board.png");
                    break;
                }
                case 120: {
                    // 登录提示画面
                    images[8] = Image.createImage("/laba.png");
                    images[9] = Image.createImage("/wenzi5.png");
                    images[10] = Image.createImage("/xuanzhuan.png");
                    images[11] = Image.createImage("/loading.png");
                    images[12] = Image.createImage("/diaopai.png");
                    images[13] = Image.createImage("/board.png");
                    break;
                }
                case 125: {
                    // 请稍候画面
                    images[14] = Image.createImage("/xiaoxi.png");

                    break;

                }

                case 111: {
                    // 聊天记录
                    images[10] = Image.createImage("/bian.png");

                    images[12] = Image.createImage("/top.png");
                    break;
                }

                case 200: {
                    // 释放内存
                    for (int j = 0; j < images.length; j++) {
                        // Every image is dropped before the room starts.
                        images[j] = null;
                    }
                    break;
                }
                case 205: {
                    // 提示框
                    images[14] = Image.createImage("/newpai.png");

                    break;

                }
                case 118: {
                    images[11] = Image.createImage("/hlv.png");
                    images[12] = Image.createImage("/scroll2.png");
                    break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called when a game scene ends. It restores the canvas, the music, the idle timer and the
     * inherited active flag, then handles the exit code.
     */
    public final void onGameExit(final byte code) {
        startTime = System.currentTimeMillis();
        display.setCurrent(this);
        playMusic(true);
        super.active = true;
        switch (code) {
            case 1:
                // 网络错误, 走退出流程
                dialogMessage = "网络通信发生异常，游戏无法继续，任意键退出游戏";
                resultCode = "EXITERR";
                onStep(205);
                break;
            case 0:
                // Normal end: back to seat selection when a room is known (dispatch(30),
                // pendingArg 107), otherwise to the mode menu.
                if (sessionArgs != null) {
                    loadImages((short) 107);
                    onStep(125);
                    pendingArg = 107;
                    dispatch(30, "");
                } else {
                    loadImages((short) 35);
                    onStep(100);
                }
                break;
            case 2:
                // 站起并关闭: 退出程序
                exitGame();
                break;
        }
    }

    public final String sendRequest(final String s) {
        return query(s);
    }

    // 在轮询中等待座位列表: 选桌画面为32, 桌上为35
    private void requestSeatList() {
        sendCommand(lastProtocol == 32 ? 32 : 35, "");
    }

    // 游戏开始前停止等待座位列表, 轮询照常
    private void suspendHall() {
        resetPending();
    }

    public final void onRoomBegin() {
        // Room start switches to mode 200.
        onStep(200);
    }

    public final void onRoomResume() {
        // Forwarded only while the room runs.
        if (mode == 200) {
            connection.resumeUpdates();
        }
    }

    public final void onRoomSuspend() {
        if (mode == 200) {
            connection.suspendUpdates();
        }
    }

    public final void onDestroy() {
        // If connected, starts the network exit and holds the caller for 2 seconds so the loop
        // thread can process it; otherwise hands straight to the MIDlet.
        if (DataFlag.connected) {
            onStep(125);
            pendingArg = 300;
            dispatch(34, "");
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        } else {
            midlet.exitGame();
        }
    }

    private void exitGame() {
        System.out.println("进入游戏退出处理。。。");
        // Exits with the network step first.
        destroyGame(true);
    }

    private void destroyGame(final boolean hasNetworkOperation) {
        // User info is flushed on both paths. With a network step the app waits on mode 125 and
        // ends via pendingArg 300, whose onStep calls this method again without the network step.
        UserInfoStore.flushUserInfo();
        if (hasNetworkOperation) {
            onStep(125);
            pendingArg = 300;
            dispatch(34, "");
            System.out.println("等待退出!");
        } else {
            // Local exit: disconnects and asks the MIDlet to destroy itself.
            DataFlag.disconnect();
            try {
                midlet.destroyApp(false);
            } catch (MIDletStateChangeException ex) {
                ex.printStackTrace();
            }
        }
    }

    private boolean enterGameType(String s) {
        boolean entered = true;

        // CQ and CN match exactly, while SM matches any code ending in "SM". Known types install a
        // new scene built with this view and display; other types open the download screen and
        // return false.
        if (s.equals("CQ")) {
            setScene(new MorraCanvas(this, display));
        } else if (s.equals("CN")) {
            // 吹牛
            setScene(new DiceGameCanvas(this, display));
        } else if (s.endsWith("SM")) {
            setScene(new ArrowGameCanvas(this, display));
        } else {
            // 下载/帮助
            onStep(98);
            entered = false;
        }
        return entered;
    }

    /**
     * Starts or stops the looping music player. Any exception is swallowed, so sound never breaks
     * a screen change.
     */
    private void playMusic(boolean isPlay) {
        try {
            // 开始播放
            if (isPlay) {
                if (audio != null) {
                    if (!UserInfoStore.loadUserInfo().musicOn) {
                        audio.stop();
                    } else {
                        // Starts only when not already playing. realize and prefetch run first,
                        // and a loop count of -1 repeats without end.
                        if (audio.getState() != Player.STARTED) {
                            audio.realize();
                            audio.prefetch();
                            audio.setLoopCount(-1);
                            audio.start();
                        }
                    }
                }
            } else {
                if (audio != null) {
                    audio.stop();
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Returns the points for a game code from names[index + 1], where index is the code's position
     * in GAME_TYPES, or 0 when it is absent. Example: "SM" gives names[2]. Returns null while
     * names is null.
     */
    private String lookupGamePoints(String gameType) {
        String result = null;
        int gameTypeIndex = 0;
        if (names != null) {
            for (int i = 0; i < GAME_TYPES.length; i++) {
                if (GAME_TYPES[i].equals(gameType)) {
                    gameTypeIndex = i;
                    break;
                }
            }
            result = names[gameTypeIndex + 1];
        }
        return result;
    }

    /*
     * 渲染带边框字体
     */
    private static void drawOutlinedText(final String s, final int x, final int y, final Graphics g, final int style,
                                         final int outlineColor, final int textColor) {
        // Draws the text eight times around the point one pixel below (x, y) in the outline
        // colour, then once there in the text colour, which gives a one-pixel outline.
        g.setColor(outlineColor);
        g.drawString(s, x, y, style);
        g.drawString(s, x, y + 2, style);
        g.drawString(s, x - 1, y, style);
        g.drawString(s, x - 1, y + 2, style);
        g.drawString(s, x - 1, y + 1, style);
        g.drawString(s, x + 1, y, style);
        g.drawString(s, x + 1, y + 2, style);
        g.drawString(s, x + 1, y + 1, style);
        g.setColor(textColor);
        g.drawString(s, x, y + 1, style);
    }

    /**
     * Draws frame frameNumber (1-based) of a sprite strip through a clip the size of one frame,
     * then resets the clip to the 240x320 screen.
     */
    private static void drawClippedFrame(final Graphics g, final Image image, final int x, final int y,
                                         final int clipWidth, final int clipHeight, final int frameNumber, final int transform) {
        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();
        int frameOffset = frameNumber - 1;
        g.setClip(x, y, clipWidth, clipHeight);
        Image transformed = image;
        // A nonzero transform, such as 2 for a mirror, builds a new transformed image on each
        // call. The mirror applies to the whole strip, so in a multi-frame strip the index counts
        // from the other end.
        if (transform != 0) {
            transformed = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(),
                    transform);
        }
        // A strip wider than the clip, or exactly one frame wide with frame 1, is treated as
        // horizontal and shifted left by (frame - 1) clip widths. Example: a 28 px strip with a 7
        // px clip draws frame 3 at x - 14.
        if (imgWidth > clipWidth | (imgWidth == clipWidth && frameNumber == 1)) {// 横向排列的帧
            if (frameNumber <= imgWidth / clipWidth && frameNumber > 0) {
                g.drawImage(transformed, x - clipWidth * frameOffset, y, 20);
            } else {
                // 判断图片序号合法性
                System.out.println("图片序号出错!");
            }
        } else if (imgHeight > clipHeight) {// 纵向排列的帧
            // Otherwise a taller strip is treated as vertical and shifted up. An index out of
            // range prints a message and draws nothing.
            if (frameNumber <= imgHeight / clipHeight && frameNumber > 0) {
                g.drawImage(transformed, x, y - clipHeight * frameOffset, 20);
            } else {
                // 判断图片序号合法性
                System.out.println("图片序号出错!");
            }
        }

        g.setClip(0, 0, 240, 320);
    }

    /**
     * Returns 0 when input passes the rule, otherwise the rule number. Rule 1 is 4..20 characters
     * of letters, digits and '_'. Rule 2 is non-empty text without space, '|', '/' or '&'. Rule 3
     * is non-empty text without space and at most 8 units, where characters above 128 count 2.
     * Example: "ab" plus two Chinese characters counts 6 and passes.
     */
    private static int validateInput(String input, int validationType) {
        int valideResult = 0;
        switch (validationType) {
            case 1: { // 密码
                if ((input.length() < 4 || input.length() >= 21)) {
                    return 1;
                }
                for (int i = input.length(); --i >= 0; ) {
                    char ch;
                    if (!(((ch = input.charAt(i)) >= 'a' && ch <= 'z') | (ch >= 'A' && ch <= 'Z')
                            | (ch >= '0' && ch <= '9') | ch == '_')) {
                        return 1;
                    }
                }
                break;
            }
            case 2: {
                if (input.length() <= 0) {
                    return 2;
                }
                for (int i = input.length(); --i >= 0; ) {
                    char ch;
                    if ((ch = input.charAt(i)) == ' ' || ch == '|' || ch == '/' || ch == '&') {
                        return 2;
                    }
                }
                break;
            }
            case 3: {
                if ((input.indexOf(" ") != -1) || (input.length() <= 0)) {
                    return 3;
                }
                int byteLen = 0;
                char ch;
                for (int i = input.length(); --i >= 0; ) {

                    // Character 128 itself counts as one unit.
                    if ((ch = input.charAt(i)) > 128) {
                        byteLen += 2;
                        continue;
                    }
                    byteLen++;
                }
                if (byteLen <= 8)
                    break;
                return 3;
            }
            default: {
                break;
            }
        }
        return valideResult;
    }

    /**
     * Sends text as an SMS to number. The send runs on its own thread, so the caller returns at
     * once. A failure puts the code "SMSERR" into ChatSource, which checkNetworkResult maps to an
     * SMS error prompt when it takes the error.
     */
    private void sendSms(final String number, final String text) {
        new Thread() {
            private final String address = number;
            private final String payload = text;

            public void run() {
                final String type = "text";
                String url = "sms://" + address;
                try {
                    MessageConnection connection;
                    TextMessage message = (TextMessage) (connection = (MessageConnection) Connector
                            .open(url)).newMessage(type);
                    message.setPayloadText(payload);
                    connection.send(message);
                    connection.close();
                } catch (Exception ex) {
                    ChatSource.getInstance().errorMessage = "SMS通信错误！";
                    ChatSource.getInstance().errorCode = "SMSERR";
                }
            }
        }.start();
    }

    /**
     * Sets the loop delay in milliseconds, which run uses from the next frame.
     */
    public final void setFrameDelay(final int value) {
        frameDelay = value;
    }
}
