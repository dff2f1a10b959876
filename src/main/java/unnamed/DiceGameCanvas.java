/*
 * Runs the client side of a networked multi-player dice-bidding game on a fixed 240x320 MIDP
 * canvas. A thread started by the constructor ticks every frameDelay milliseconds: it handles the
 * latest key, applies one queued server packet, polls chat and repaints. Server text enters
 * through addLines, waits in packets and is decoded by processPacket, which moves a byte state
 * machine through setState; setState frees the old state's images and helpers in releaseState and
 * loads the new state's. Player actions leave through sendRequest, each on its own thread, and for
 * game requests a reply whose first field is not CN-OK raises the alert state. States 0 to 7 form
 * a round, while 9 to 14 are overlays entered by assigning state directly, so the round's
 * resources survive and previousState leads back. Nothing runs until start() leaves state -1, and
 * exitGame returns to -1 and hands control back to the listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DiceGameCanvas extends Canvas implements Runnable, GameCommands {
    private static boolean debugEnabled = false;
    /**
     * Set while the menu, or a screen opened from it, is showing; processPacket returns early
     * while it is true, so server packets pile up in packets until the player is back in the game.
     */
    private static boolean menuOpen = false;
    /**
     * Minimum milliseconds between frames in the run loop; 50 gives about 20 frames a second, and
     * exitGame raises it to 100 while the canvas sits idle.
     */
    private long frameDelay = 50L;
    /**
     * System face, plain style, small size (Font constants 0, 0 and 8); every string on the canvas
     * is measured and drawn with this font.
     */
    public static final Font smallFont = Font.getFont(0, 0, 8);
    /**
     * Width of one sample character in the small font; the score table columns and the nickname
     * clip width are sized in multiples of it.
     */
    public static int chineseCharWidth = smallFont.charWidth('\u5b57');
    /**
     * Row height for all text layout: chat lines, help lines, profile fields, message boxes and
     * the reveal grid.
     */
    public static int lineHeight = smallFont.getHeight();
    public final int KEY_POUND = 128;
    public final int KEY_STAR = 256;
    /**
     * Help text shown from the menu; wrapText treats each '~' as a forced line break.
     */
    public static String guideText = "\u5439\u725b\u6e38\u620f\u6307\u5357~~\u64cd\u4f5c\uff1a~\u6bcf\u4eba5\u4e2a\u9ab0\u5b50\uff0c\u3010\u2190\u3011\u3010\u2192\u3011\u7528\u6765\u9009\u62e9\u9ab0\u5b50\u9762\u6570\uff1b\u3010\u2191\u3011\u3010\u2193\u3011\u7528\u6765\u9009\u62e9\u9ab0\u5b50\u4e2a\u6570\uff0c\u9ab0\u6570\uff1d\u9ab0\u5b50\u4e2a\u6570*\u9ab0\u5b50\u9762\u6570\uff0c\u7136\u540e\u901a\u8fc7\u81ea\u5df1\u7684\u5224\u65ad\u9009\u62e9\u76f8\u4fe1\u6216\u8005\u4e0d\u76f8\u4fe1\uff0c\u76f8\u4fe1\u7684\u8bdd\u6e38\u620f\u7ee7\u7eed\u89c4\u5219\u4e00\u6837\uff0c\u4e0d\u76f8\u4fe1\u7684\u8bdd\u6e38\u620f\u7ed3\u675f\uff0c\u5c55\u793a\u7ed3\u679c\u3002\uff08\u5f53\u63b7\u51fa\u7684\u9ab0\u5b50\u9762\u6570\u662f1\u65f6\uff0c1\u5373\u4e3a\u738b\u724c\uff0c\u53ef\u5206\u522b\u5145\u5f53\u4efb\u4f55\u9ab0\u6570\uff0c\u7136\u800c\u5f531\u88ab\u5f53\u6210\u9ab0\u6570\u53eb\u51fa\u65f6\uff0c\u5219\u5931\u53bb\u738b\u724c\u7684\u4f5c\u7528\u3002\u6bcf\u5bb6\u6240\u558a\u51fa\u7684\u9ab0\u6570\u603b\u548c\u5fc5\u987b\u5927\u4e8e\u4e0a\u5bb6\uff0c\u82e5\u6000\u7591\u5bf9\u65b9\u5439\u725b\uff0c\u53ef\u558a\u5f00\u724c\u3002\uff09~\u8f93\u8d62\u89c4\u5219\uff1a~\u81ea\u5df1\u4e0d\u76f8\u4fe1\u522b\u4eba\u5f00\u76d8\uff0c\u522b\u4eba\u5439\u7834\u5219\u81ea\u5df1\u8d62\uff0c\u53cd\u4e4b\u5219\u8f93\u3002\u522b\u4eba\u4e0d\u76f8\u4fe1\u81ea\u5df1\u5f00\u76d8\uff0c\u81ea\u5df1\u5439\u7834\u5219\u81ea\u5df1\u8f93\uff0c\u53cd\u4e4b\u5219\u8d62\u3002~\u70b9\u6570\u83b7\u5f97\u89c4\u5219\uff1a~\u73a9\u5bb6\u8d62\u5f97\u70b9\u6570=\u9ab0\u6570\u00d71=\u80a1\u5b50\u4e2a\u6570\u00d7\u80a1\u5b50\u9762\u6570\u00d71\u3002\u73a9\u5bb6\u8f93\u7684\u70b9\u6570\uff1d\u524d\u4e00\u73a9\u5bb6\u53eb\u7684\u80a1\u6570\u3002\u73a9\u5bb6\u4e0d\u8f93\u4e0d\u8d62\u8005\u7684\u70b9\u6570\u4e0d\u53d8\uff0c\u82e5\u4e0d\u662f\u81ea\u5df1\u5f00\u76d8\u6216\u81ea\u5df1\u53eb\u522b\u4eba\u5f00\u76d8\uff0c\u5219\u4e0d\u8f93\u4e0d\u8d62\u3002~\u73a9\u5bb6\u4f7f\u7528\u53f3\u8f6f\u952e\u53ef\u4ee5\u8fdb\u884c\u804a\u5929\uff0c\u6570\u5b57\u952e0\u53ef\u4ee5\u6253\u5f00\u6216\u5173\u95ed\u804a\u5929\u8bb0\u5f55\u67e5\u770b\u804a\u5929\u4fe1\u606f\u3002";
    /**
     * Scrolling hints for drawTicker: index 0 when the local player has the turn right after the
     * roll, 2 on later calls, 1 while the choice panel is idle in mode 0.
     */
    public static String[] tickerTexts = {"\u8bf7\u9009\u62e9\u70b9\u6570\u548c\u4e2a\u6570\uff0c\u65b9\u5411\u952e\u4e0a\u4e0b\u5de6\u53f3\u63a7\u5236\u65b9\u5411,\u4e2d\u95f4\u952e\u786e\u5b9a,1\u4e0d\u9009\u53ef\u505a\u767d\u642d",
            "\u7b49\u5f85\u5176\u4ed6\u4eba\u64cd\u4f5c\uff0c\u725b\u5934\u8df3\u52a8\u7684\u4eba\u6b63\u5728\u64cd\u4f5c",
            "\u65b9\u5411\u952e\u4e0a\u4e0b\u5de6\u53f3\u63a7\u5236\u65b9\u5411,\u4e2d\u95f4\u952e\u786e\u5b9a,\u70b9\u6570\u548c\u5fc5\u987b\u5927\u4e8e\u4e0a\u5bb6"};
    /**
     * Latest chat text taken from ChatSource by update; null when the last poll returned nothing.
     */
    public String message = null;
    /**
     * True while bubbleMessages holds text for drawBubble; update polls for new chat only while
     * this is false.
     */
    public boolean messageShowing = false;
    /**
     * Chat bubble rectangle, drawn inside the softkey bar between the two label slots, spanning x
     * 48 to 192 and y 295 to 315.
     */
    private short bubbleWidth = 144;
    private short bubbleHeight = 20;
    private short bubbleX = 48;
    private short bubbleY = 295;
    /**
     * Text offset relative to bubbleX; it drops by 3 each frame and restarts at bubbleWidth once
     * the text has left the bubble's left edge.
     */
    private int bubbleTextX = 48;
    /**
     * Completed scroll passes of the front bubble message.
     */
    private int bubbleLoops;
    private Vector bubbleMessages;
    /**
     * Frames since the last chat poll; update polls once this exceeds 10, so every 11th frame.
     */
    private byte messagePollCounter;
    public Vector helpLines = new Vector();
    /**
     * Index of the first help line shown.
     */
    private int helpScroll;
    /**
     * Help lines that fit in 260 pixels; with a 20-pixel line height this is 13.
     */
    private byte helpVisibleLines = (byte) (260 / lineHeight);
    private int helpTextWidth = 210;
    private Image titleMirror;
    private Image titleImage;
    private Image borderMirror;
    private Image borderImage;
    /**
     * Counts of 11-pixel border tiles along the chat box's top edge and sides, computed by
     * initChatBox.
     */
    private int chatColumns;
    private int chatRows;
    /**
     * Chat box geometry: left edge, bottom edge, width and height; the box extends upward from
     * chatBottom.
     */
    private int chatX;
    private int chatBottom;
    private int chatWidth;
    private int chatHeight;
    /**
     * The last five chat messages, oldest first; addChatMessage rewraps them into chatLines after
     * each change.
     */
    private Vector chatHistory;
    /**
     * Whether paint overlays the chat box; key '0' toggles it in most game states and resetRound
     * hides it.
     */
    private boolean chatVisible;
    /**
     * Index of the first chatLines entry shown in the box.
     */
    private int chatScroll;
    private PacketListener listener;
    private static Display display;
    private boolean running = false;
    /**
     * Current screen code: -1 idle, 0 to 7 the round screens, 9 to 14 overlays; previousState
     * holds the screen an overlay returns to.
     */
    private static byte state;
    private static byte previousState;
    /**
     * Most recent mapped key, or 100 when no key is pending; handleInput consumes it once per
     * frame and setState clears it.
     */
    private static int lastKey = 100;
    /**
     * While false, keyPressed discards keys; releaseState turns it back on when leaving state 0.
     */
    private boolean inputEnabled = true;
    /**
     * Server lines queued by addLines and consumed from the front, one per frame, by
     * processPacket.
     */
    public Vector packets;
    /**
     * 240x33 bar built once in the constructor and drawn along the bottom edge by drawSoftkeys.
     */
    public static Image softkeyBar;
    /**
     * Table border pieces from buildFrameImages: 0 bottom, 1 left, 2 top, 3 right.
     */
    public static Image[] frameImages;
    public static Image boardImage;
    public static Image avatarFrame;
    public static Image softkeyImage;
    /**
     * Image strips shared by the static draw helpers; setState loads the ones a state needs and
     * releaseState sets them back to null.
     */
    public static Image diceImage;
    public static Image winRateImage;
    public static Image digitImage;
    public static Image headsImage;
    public static Image timerImage;
    public static Image timerDigits;
    public static Image bullHeadImage;
    public static Image pointImage;
    /**
     * Frame counter for the blinking point icon in drawMyDice, cycling from 0 to 6.
     */
    public int pointBlink;
    /**
     * Turn timer in frames, 16 per displayed second; -1 hides it. startCountdown sets it to 969.
     */
    public int countdown;
    /**
     * Face cursor from 0 to 5 in the call screen; the called face is selectedFace + 1.
     */
    public int selectedFace;
    /**
     * Standing call as {count, face}; a new call must have a larger count times face product.
     */
    public int[] lastCall;
    /**
     * The local player's call under construction, {count, face}.
     */
    public int[] myCall;
    /**
     * {matching dice, called face} for the result screens; CN-SHOW fills in the count.
     */
    public int[] resultCount;
    /**
     * While true, CN-SHOW counts dice showing 1 toward any called face; a call of face 1 clears it
     * until resetRound.
     */
    public boolean onesWild;
    /**
     * Animation counter from 0 to 11 for the turn marker; each of its four frames lasts three
     * paints.
     */
    public int bullFrame;
    /**
     * Marker position per seat: 0 bottom, 1 left, 2 top, 3 right.
     */
    public int[] bullX = new int[]{108, 35, 108, 181};
    public int[] bullY = new int[]{208, 111, 59, 111};
    /**
     * Seat the marker slides from; -1 once it has arrived, after which drawBull animates it in
     * place.
     */
    public int previousSeat = -1;
    /**
     * Set when the standing call is the highest possible, count playerCount times 5 and face 6 or
     * more; the choice panel is then held in mode 2.
     */
    private boolean maxCall = false;
    /**
     * Player index shown at each table side, or -1 when that side is empty; assignSeats fills them
     * relative to myIndex.
     */
    public int topPlayer;
    public int bottomPlayer;
    public int rightPlayer;
    public int leftPlayer;
    /**
     * Index of the local player in players, found in CN-BEGIN by matching the stored user number.
     */
    private static int myIndex = 0;
    private static int playerCount = 0;
    /**
     * Seat of the player whose turn it is; -1 until the first CN-TURN after a CN-BEGIN.
     */
    private static int currentSeat = -1;
    /**
     * Index of the player whose turn it is, from the latest CN-TURN.
     */
    private static int turnPlayer = -1;
    private static PlayerData[] players;
    /**
     * Set by start so the next CN-BEGIN allocates a fresh players array.
     */
    private static boolean needPlayerInit;
    /**
     * Set when a quit request goes out; it blocks input outside the alert and makes CN-WINLOSE
     * packets ignored.
     */
    private static boolean quitting;
    /**
     * Faces drawn under the table for the local player; 7 is the placeholder until the roll
     * animation copies the hand in, and state 7 restores it.
     */
    private byte[] myDice = new byte[]{7, 7, 7, 7, 7};
    private WaitingScreen waitingScreen;
    private DiceRenderer diceRenderer;
    private SceneRenderer resultAnimation;
    private CallPanel choicePanel;
    private DiceAnimation diceAnimation;
    private MenuList menu;
    private ChatForm chatForm;
    /**
     * While false the run loop skips input, packets and painting but keeps pacing its frames.
     */
    private static boolean updatesEnabled = true;
    /**
     * Frames spent with a request outstanding; at 1800 the run loop ends the game.
     */
    public int idleTicks = 0;
    public boolean busy;
    /**
     * Wrapped display lines built from chatHistory.
     */
    private Vector chatLines = new Vector();
    /**
     * Ticker text x; setState resets it to 40 and drawTicker scrolls it left.
     */
    public int tickerX = 40;
    public int tickerY = 176;
    /**
     * Player shown on the profile screen; the arrow keys never leave it on myIndex.
     */
    private int profileIndex = 0;
    /**
     * -1 or 1 highlights the left or right profile arrow after a key press; keyReleased returns it
     * to 0.
     */
    private int profileArrow = 0;
    public String[] profileLabels = new String[]{"\u7528\u6237\u540d", "\u6635\u79f0", "\u6027\u522b", "\u80dc\u7387", "\u70b9\u6570"};
    private boolean soundOn;
    /**
     * Text waiting for request 20, which clears it after the call returns.
     */
    private StringBuffer chatBuffer = new StringBuffer();
    /**
     * Texts for the alert box (state 13) and the notice box (state 14).
     */
    private static String alertText = "";
    private static String noticeText = "";
    /**
     * Left edge that centers a table six character widths plus a 16-pixel gap wide; with a
     * 12-pixel character, (240 - 72 - 16) >> 1 = 76.
     */
    public int scoreX = 240 - chineseCharWidth * 6 - 16 >> 1;
    public int scoreY = 85;
    /**
     * Nickname column width, four character widths; longer names scroll inside it.
     */
    public int nameClipWidth = chineseCharWidth << 2;
    /**
     * Marker position while it slides between seats.
     */
    private int[] bullPos = new int[2];
    private boolean bullMoving = false;
    /**
     * Set after a rejected call so drawCalling shows a warning until the next key press.
     */
    private boolean callTooSmall = false;
    /**
     * Chooses ticker 0 over ticker 2 in drawCalling; drawRolling sets it when the local player has
     * the turn right after the roll.
     */
    public boolean firstCall = false;
    private int resultTicks = 0;
    private int revealTicks = 0;
    private int revealX = 0;
    private int revealY = 0;

    /**
     * Sets up the canvas in idle state -1, builds the shared images and starts the frame thread
     * last, so the loop first runs with every image in place. Nothing is drawn or processed until
     * start() moves to state 6.
     */
    public DiceGameCanvas(PacketListener listener, Display display) {
        setFullScreenMode(true);
        this.listener = listener;
        DiceGameCanvas.display = display;
        // resetRound allocates lastCall, myCall and resultCount, which the draw code reads from
        // the first frame onward.
        resetRound();
        previousState = -1;
        state = -1;
        updatesEnabled = true;
        packets = new Vector();
        if (menu == null) {
            menu = new MenuList(this);
        }
        softkeyBar = Image.createImage(240, 33);
        Graphics graphics = softkeyBar.getGraphics();
        Image image = loadImage("ditiao");
        // The loaded image is drawn mirrored (transform 2) at x 0 and unchanged at x 120, so both
        // halves of the 240-pixel bar come from one image.
        graphics.drawImage(Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), 2), 0, 0, 20);
        graphics.drawImage(image, 120, 0, 20);
        softkeyImage = loadImage("gamecn/softkey");
        headsImage = loadImage("heads");
        pointImage = loadImage("gamecn/point");
        digitImage = loadImage("gamecn/shuzibai");
        timerImage = loadImage("gamecn/time0");
        timerDigits = loadImage("gamecn/time1");
        titleImage = loadImage("top");
        // Mirrored copy of the 52x30 region, used for the left half of the chat box title.
        titleMirror = Image.createImage(titleImage, 0, 0, 52, 30, 2);
        borderImage = loadImage("bian");
        // Mirrored copy of a 32x11 region, used for the chat box's left edge and top-left corner.
        borderMirror = Image.createImage(borderImage, 0, 0, 32, 11, 2);
        buildFrameImages();
        chatScroll = 0;
        // Chat box is full width, six text lines plus 22 pixels of frame tall, and ends at y 287,
        // where the softkey bar begins.
        initChatBox(240, lineHeight * 6 + 22, 0, 287);
        startLoop();
    }

    /**
     * Forwards the flag to listener.setPolling and does nothing without a listener; exitGame
     * passes true.
     */
    public final void notifyHost(boolean flag) {
        if (listener != null) {
            listener.setPolling(flag);
        }
    }

    /**
     * Tile counts round up: for a 240-pixel width, (240 - 22) / 11 is 19 remainder 9, so 20
     * columns. A new empty history is also started.
     */
    private void initChatBox(int chatWidth, int chatHeight, int chatX, int chatBottom) {
        this.chatWidth = chatWidth;
        this.chatHeight = chatHeight;
        chatColumns = (this.chatWidth - 22) / 11 + ((this.chatWidth - 22) % 11 == 0 ? 0 : 1);
        chatRows = (this.chatHeight - 11) / 11 + ((this.chatHeight - 11) % 11 == 0 ? 0 : 1);
        this.chatX = chatX;
        this.chatBottom = chatBottom;
        chatHistory = new Vector();
    }

    /**
     * Keeps at most five messages by dropping the oldest, joins them with '~' so each starts on
     * its own line, and rewraps them at chatWidth - 20, the width of drawChatBox's text clip.
     */
    private void addChatMessage(String text) {
        if (chatHistory.size() >= 5) {
            chatHistory.removeElementAt(0);
        }
        chatHistory.addElement(text);
        StringBuffer buffer = new StringBuffer();
        for (int index = 0; index < chatHistory.size() - 1; index++) {
            buffer.append(new StringBuffer().append(chatHistory.elementAt(index)).append("~").toString());
        }
        buffer.append(chatHistory.elementAt(chatHistory.size() - 1));
        chatLines = wrapText(buffer.toString(), chatWidth - 20);
    }

    /**
     * Draws the box, its tiled border, a two-part title and up to six lines from chatScroll. Every
     * border tile is drawn under an 11x11 clip so that only the wanted slice of the image shows.
     */
    private void drawChatBox(Graphics graphics) {
        graphics.setColor(8356934);
        graphics.fillRect(chatX, chatBottom - chatHeight, chatWidth, chatHeight);
        graphics.setColor(7256);
        graphics.drawLine(chatX, chatBottom, chatX + chatWidth, chatBottom);
        int left = chatX;
        int rowY = chatBottom - 11;
        for (int row = 0; row < chatRows; row++) {
            graphics.setClip(left, rowY - row * 11, 11, 11);
            graphics.drawImage(borderMirror, left, rowY - row * 11, 20);
        }
        int right = chatX + chatWidth - 11;
        for (int row = 0; row < chatRows; row++) {
            graphics.setClip(right, rowY - row * 11, 11, 11);
            // Right-edge tiles draw the image 21 pixels further left, so a different 11-pixel
            // slice shows through the clip.
            graphics.drawImage(borderImage, right - 21, rowY - row * 11, 20);
        }
        int top = chatBottom - chatHeight;
        graphics.setClip(chatX, top, 11, 11);
        graphics.drawImage(borderMirror, chatX - 11, top, 20);
        int start = chatX + 11;
        for (int column = 0; column < chatColumns; column++) {
            graphics.setClip(start + column * 11, top, 11, 11);
            graphics.drawImage(borderImage, start + column * 11, top, 20);
        }
        int corner = chatX + chatWidth - 11;
        graphics.setClip(corner, top, 11, 11);
        graphics.drawImage(borderImage, corner - 10, top, 20);
        // The title halves meet at the center: the mirror is anchored bottom-right (40) and the
        // original bottom-left (36), each under its own 52x30 clip.
        int center = chatX + (chatWidth >> 1);
        top += 9;
        graphics.setClip(center - 52, top - 30, 52, 30);
        graphics.drawImage(titleMirror, center, top, 40);
        graphics.setClip(center, top - 30, 52, 30);
        graphics.drawImage(titleImage, center, top, 36);
        graphics.setClip(0, 0, 240, 320);
        drawOutlinedString("\u804a\u5929\u8bb0\u5f55", center, top - 18, graphics, 17, 5908232, 16777215);
        int textX = chatX + 10;
        top += 6;
        graphics.setClip(textX, top, chatWidth - 20, chatHeight - 14);
        // At most six lines are drawn, starting at chatScroll.
        for (int line = 0; line < 6 && chatScroll + line < chatLines.size(); line++) {
            graphics.drawString((String) chatLines.elementAt(line + chatScroll), textX, top + lineHeight * line, 20);
        }
    }

    /**
     * Marks a request as outstanding and restarts the timeout count that run checks each frame.
     */
    public final void beginRequest() {
        busy = true;
        idleTicks = 0;
    }

    /**
     * Clears the outstanding flag, so the run loop stops counting toward the timeout.
     */
    public final void endRequest() {
        busy = false;
    }

    /**
     * The run loop resumes input, packet handling and painting at its next frame.
     */
    public final void resumeUpdates() {
        updatesEnabled = true;
    }

    /**
     * The run loop keeps pacing frames but skips input, packet handling and painting until
     * resumeUpdates.
     */
    public final void suspendUpdates() {
        updatesEnabled = false;
    }

    /**
     * Returns per-round fields to their start values. lastCall starts at 1 x 1, so any valid call
     * beats it; myCall's face 7 lies outside 1 to 6, so FIRE on the call screen is rejected until
     * LEFT or RIGHT sets a real face. countdown -1 hides the timer.
     */
    private void resetRound() {
        busy = false;
        menuOpen = false;
        quitting = false;
        maxCall = false;
        onesWild = true;
        chatVisible = false;
        topPlayer = -1;
        bottomPlayer = -1;
        rightPlayer = -1;
        leftPlayer = -1;
        lastCall = new int[2];
        resultCount = new int[2];
        lastCall[0] = 1;
        lastCall[1] = 1;
        myCall = new int[2];
        myCall[0] = 2;
        myCall[1] = 7;
        selectedFace = 0;
        countdown = -1;
        bullFrame = 0;
    }

    /**
     * Returns guide text without '~' markers, unlike guideText, which drawHelp shows after
     * wrapText splits it on them.
     */
    public final String getGuide() {
        return "\u5439\u725b\u6e38\u620f\u6307\u5357\u64cd\u4f5c\uff1a\u6bcf\u4eba5\u4e2a\u9ab0\u5b50\uff0c\u3010\u2190\u3011\u3010\u2192\u3011\u7528\u6765\u9009\u62e9\u9ab0\u5b50\u9762\u6570\uff1b\u3010\u2191\u3011\u3010\u2193\u3011\u7528\u6765\u9009\u62e9\u9ab0\u5b50\u4e2a\u6570\uff0c\u9ab0\u6570\uff1d\u9ab0\u5b50\u4e2a\u6570*\u9ab0\u5b50\u9762\u6570\uff0c\u7136\u540e\u901a\u8fc7\u81ea\u5df1\u7684\u5224\u65ad\u9009\u62e9\u76f8\u4fe1\u6216\u8005\u4e0d\u76f8\u4fe1\uff0c\u76f8\u4fe1\u7684\u8bdd\u6e38\u620f\u7ee7\u7eed\u89c4\u5219\u4e00\u6837\uff0c\u4e0d\u76f8\u4fe1\u7684\u8bdd\u6e38\u620f\u7ed3\u675f\uff0c\u5c55\u793a\u7ed3\u679c\u3002\uff08\u5f53\u63b7\u51fa\u7684\u9ab0\u5b50\u9762\u6570\u662f1\u65f6\uff0c1\u5373\u4e3a\u738b\u724c\uff0c\u53ef\u5206\u522b\u5145\u5f53\u4efb\u4f55\u9ab0\u6570\uff0c\u7136\u800c\u5f531\u88ab\u5f53\u6210\u9ab0\u6570\u53eb\u51fa\u65f6\uff0c\u5219\u5931\u53bb\u738b\u724c\u7684\u4f5c\u7528\u3002\u6bcf\u5bb6\u6240\u558a\u51fa\u7684\u9ab0\u6570\u603b\u548c\u5fc5\u987b\u5927\u4e8e\u4e0a\u5bb6\uff0c\u82e5\u6000\u7591\u5bf9\u65b9\u5439\u725b\uff0c\u53ef\u558a\u5f00\u724c\u3002\uff09\u8f93\u8d62\u89c4\u5219\uff1a\u81ea\u5df1\u4e0d\u76f8\u4fe1\u522b\u4eba\u5f00\u76d8\uff0c\u522b\u4eba\u5439\u7834\u5219\u81ea\u5df1\u8d62\uff0c\u53cd\u4e4b\u5219\u8f93\u3002\u522b\u4eba\u4e0d\u76f8\u4fe1\u81ea\u5df1\u5f00\u76d8\uff0c\u81ea\u5df1\u5439\u7834\u5219\u81ea\u5df1\u8f93\uff0c\u53cd\u4e4b\u5219\u8d62\u3002\u70b9\u6570\u83b7\u5f97\u89c4\u5219\uff1a\u73a9\u5bb6\u8d62\u5f97\u70b9\u6570=\u9ab0\u6570\u00d71=\u80a1\u5b50\u4e2a\u6570\u00d7\u80a1\u5b50\u9762\u6570\u00d71\u3002\u73a9\u5bb6\u8f93\u7684\u70b9\u6570\uff1d\u524d\u4e00\u73a9\u5bb6\u53eb\u7684\u80a1\u6570\u3002\u73a9\u5bb6\u4e0d\u8f93\u4e0d\u8d62\u8005\u7684\u70b9\u6570\u4e0d\u53d8\uff0c\u82e5\u4e0d\u662f\u81ea\u5df1\u5f00\u76d8\u6216\u81ea\u5df1\u53eb\u522b\u4eba\u5f00\u76d8\uff0c\u5219\u4e0d\u8f93\u4e0d\u8d62\u3002\u73a9\u5bb6\u4f7f\u7528\u53f3\u8f6f\u952e\u53ef\u4ee5\u8fdb\u884c\u804a\u5929\uff0c\u6570\u5b57\u952e0\u53ef\u4ee5\u6253\u5f00\u6216\u5173\u95ed\u804a\u5929\u8bb0\u5f55\u67e5\u770b\u804a\u5929\u4fe1\u606f\u3002";
    }

    /**
     * Layout coordinates throughout this class assume this fixed 240x320 size rather than getWidth
     * and getHeight.
     */
    public final int screenWidth() {
        return 240;
    }

    public final int screenHeight() {
        return 320;
    }

    public final void drawBoard(Graphics graphics) {
        drawFrame(graphics);
    }

    /**
     * Loads /name.png from the resources. On failure it logs and returns a blank 1x1 image so
     * callers can keep drawing; null comes back only if even that creation fails.
     */
    public final Image loadImage(String name) {
        try {
            return Image.createImage(new StringBuffer("/").append(name).append(".png").toString());
        } catch (Exception loadError) {
            log(new StringBuffer("ERR IMAGE    :").append(name).toString());
            try {
                return Image.createImage(1, 1);
            } catch (Exception fallbackError) {
                return null;
            }
        }
    }

    /**
     * Stores only the latest key; handleInput reads it at the next frame, so a second press within
     * one frame replaces the first.
     */
    public final void keyPressed(int keyCode) {
        if (inputEnabled) {
            lastKey = mapKey(keyCode);
        }
    }

    public final void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    /**
     * Clears the profile arrow highlight, so the highlight shows only while the key is held.
     */
    public final void keyReleased(int keyCode) {
        profileArrow = 0;
    }

    /**
     * Clears menu and chat, parks the loop in state -1 with a slower 100 ms frame, turns host
     * polling back on and reports the code to the listener: 0 after a confirmed quit, 1 after a
     * timeout or a confirmed alert.
     */
    public final void exitGame(byte code) {
        if (menu != null) {
            menu.clear();
        }
        if (chatHistory != null) {
            chatHistory.removeAllElements();
        }
        if (chatLines != null) {
            chatLines.removeAllElements();
        }
        state = -1;
        frameDelay = 100L;
        notifyHost(true);
        listener.onGameExit(code);
    }

    /**
     * Each call fetches the record through UserInfoStore.loadUserInfo.
     */
    private static GameRecord userInfo() {
        return UserInfoStore.loadUserInfo();
    }

    /**
     * Draws the screen for the current state, with the chat box over any of them when visible.
     * Only states 0 to 7 show the chat bubble; state 11 draws just the timer, soft keys and menu,
     * and other codes draw nothing.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(smallFont);
        switch (state) {
            case 0:
                drawRolling(graphics);
                drawBubble(graphics);
                break;
            case 1:
                drawCalling(graphics);
                drawBubble(graphics);
                break;
            case 2:
                drawChoosing(graphics);
                drawBubble(graphics);
                break;
            case 3:
                drawWin(graphics);
                drawBubble(graphics);
                break;
            case 4:
                drawLose(graphics);
                drawBubble(graphics);
                break;
            case 5:
                drawTie(graphics);
                drawBubble(graphics);
                break;
            case 6:
                // The waiting screen object is created by setState(6).
                waitingScreen.paint(graphics);
                drawSoftkeys(graphics, 5, 1);
                drawBubble(graphics);
                break;
            case 7:
                drawContinue(graphics);
                drawBubble(graphics);
                break;
            case 9:
                drawHelp(graphics);
                break;
            case 10:
                drawSettings(graphics);
                break;
            case 11:
                drawCountdown(graphics);
                drawSoftkeys(graphics, -1, 3);
                // The timer keeps counting while the menu is open, because drawCountdown runs here
                // too.
                menu.paint(graphics);
                break;
            case 12:
                drawProfile(graphics);
                break;
            case 13:
                drawBoard(graphics);
                drawPlayers(graphics);
                drawAlert(graphics);
                break;
            case 14:
                drawMessageBox(graphics, noticeText);
                break;
            default:
                break;
        }
        if (chatVisible) {
            drawChatBox(graphics);
        }
    }

    /**
     * Scrolls the hint 4 pixels left per frame within a 174-pixel clip from x 33; once its right
     * end passes x 33 it restarts at x 207, the clip's right edge.
     */
    private void drawTicker(Graphics graphics, int index) {
        graphics.setClip(33, tickerY, 174, 20);
        drawOutlinedString(tickerTexts[index], tickerX, tickerY, graphics, 20, 0, 16777215);
        tickerX -= 4;
        if (smallFont.stringWidth(tickerTexts[index]) + tickerX < 33) {
            tickerX = 207;
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the text at the eight one-pixel neighbours in outlineColor, then once at (x, y) in
     * textColor, giving a one-pixel outline.
     */
    public final void drawOutlinedString(String text, int x, int y, Graphics graphics, int anchor, int outlineColor,
            int textColor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Builds the four border pieces and the 170x217 table image once; the strip and corner images
     * are needed only while building. If anything in the try block throws, the remaining pieces
     * stay null and only a log line records it.
     */
    private void buildFrameImages() {
        frameImages = new Image[4];
        avatarFrame = loadImage("gamecn/yuan");
        Image strip = loadImage("gamecn/tiao");
        try {
            Image corner = loadImage("gamecn/jiao");
            frameImages[0] = Image.createImage(240, strip.getHeight());
            Graphics bottomGraphics = frameImages[0].getGraphics();
            // Bottom piece: the strip centered at x 120, with corner regions turned (transform 3
            // is a half turn) into both lower corners.
            bottomGraphics.drawImage(strip, 120, 0, 17);
            bottomGraphics.drawRegion(corner, 0, 0, 23, 23, 3, 0, frameImages[0].getHeight(), 36);
            bottomGraphics.drawRegion(corner, 0, 0, 23, 23, 5, frameImages[0].getWidth(), frameImages[0].getHeight(), 40);
            bottomGraphics.drawRegion(corner, 23, 0, 23, 23, 6, 0, frameImages[0].getHeight() - 23, 36);
            bottomGraphics.drawRegion(corner, 23, 0, 23, 23, 5, frameImages[0].getWidth(), frameImages[0].getHeight() - 23,
                    40);
            // Side pieces are the strip turned a quarter turn each way, transforms 5 and 6.
            frameImages[1] = Image.createImage(strip, 0, 0, frameImages[0].getWidth(), frameImages[0].getHeight(), 5);
            frameImages[2] = Image.createImage(240, strip.getHeight());
            Graphics topGraphics = frameImages[2].getGraphics();
            topGraphics.drawRegion(strip, 0, 0, frameImages[2].getWidth(), frameImages[2].getHeight(), 3,
                    frameImages[2].getWidth() >> 1, 0, 17);
            topGraphics.drawRegion(corner, 0, 0, 23, 23, 2, 0, 0, 20);
            topGraphics.drawRegion(corner, 0, 0, 23, 23, 0, frameImages[2].getWidth(), 0, 24);
            topGraphics.drawRegion(corner, 23, 0, 23, 23, 6, 0, 23, 20);
            topGraphics.drawRegion(corner, 23, 0, 23, 23, 5, frameImages[2].getWidth(), 23, 24);
            frameImages[3] = Image.createImage(strip, 0, 0, frameImages[0].getWidth(), frameImages[0].getHeight(), 6);
        } catch (Exception e) {
            e.printStackTrace();
            log("error");
        }
        // Table image: dark outer band, inner field inset 9 pixels, background picture at (44,
        // 68), then the outer and inner outlines.
        boardImage = Image.createImage(170, 217);
        Graphics boardGraphics = boardImage.getGraphics();
        boardGraphics.setColor(944925);
        boardGraphics.fillRect(0, 0, 170, 217);
        boardGraphics.setColor(39236);
        boardGraphics.fillRect(9, 9, 152, 199);
        boardGraphics.drawImage(loadImage("gamecn/bg"), 44, 68, 20);
        boardGraphics.setColor(16773376);
        boardGraphics.drawLine(0, 0, 169, 0);
        boardGraphics.drawLine(169, 0, 169, 216);
        boardGraphics.drawLine(0, 216, 169, 216);
        boardGraphics.drawLine(0, 0, 0, 216);
        boardGraphics.drawLine(9, 9, 160, 9);
        boardGraphics.drawLine(160, 9, 160, 207);
        boardGraphics.drawLine(9, 207, 160, 207);
        boardGraphics.drawLine(9, 9, 9, 207);
        System.gc();
    }

    /**
     * Places the table at (35, 35) and the four border pieces around it; the bottom piece is
     * anchored on y 287 so it sits just above the softkey bar.
     */
    private static void drawFrame(Graphics graphics) {
        graphics.drawImage(boardImage, 35, 35, 20);
        graphics.drawImage(frameImages[1], 0, 143, 6);
        graphics.drawImage(frameImages[3], 205, 143, 6);
        graphics.drawImage(frameImages[2], 120, 0, 17);
        graphics.drawImage(frameImages[0], 120, 287, 33);
    }

    /**
     * Shows one other player's picture, two arrows and five labeled fields; the arrow on the side
     * of the last key press turns white.
     */
    private void drawProfile(Graphics graphics) {
        drawPanel(graphics, 0, 0, 240, 320);
        // Centers five text lines plus 24 pixels for the picture row: with lineHeight 20, (320 -
        // 100 - 24) >> 1 = 98.
        int top = 320 - profileLabels.length * lineHeight - 24 >> 1;
        drawHead(graphics, players[profileIndex].head, 30, top);
        if (profileArrow < 0) {
            graphics.setColor(16777215);
            graphics.fillTriangle(22, top + 12, 26, top + 8, 26, top + 16);
        } else {
            graphics.setColor(0);
            graphics.fillTriangle(22, top + 12, 26, top + 8, 26, top + 16);
        }
        if (profileArrow > 0) {
            graphics.setColor(16777215);
            graphics.fillTriangle(62, top + 12, 58, top + 8, 58, top + 16);
        } else {
            graphics.setColor(0);
            graphics.fillTriangle(62, top + 12, 58, top + 8, 58, top + 16);
        }
        top += 25;
        graphics.setColor(125, 0, 0);
        graphics.drawString(new StringBuffer(String.valueOf(profileLabels[0])).append("\uff1a")
                .append(players[profileIndex].userName).toString(), 15, top, 20);
        graphics.drawString(new StringBuffer(String.valueOf(profileLabels[1])).append("\uff1a")
                .append(players[profileIndex].nickName).toString(), 15, top + lineHeight, 20);
        graphics.drawString(new StringBuffer(String.valueOf(profileLabels[2])).append("\uff1a")
                .append(players[profileIndex].gender).toString(), 15, top + 2 * lineHeight, 20);
        graphics.drawString(new StringBuffer(String.valueOf(profileLabels[3])).append("\uff1a")
                .append(players[profileIndex].rate).append("%").toString(), 15, top + 3 * lineHeight, 20);
        graphics.drawString(new StringBuffer(String.valueOf(profileLabels[4])).append("\uff1a")
                .append(players[profileIndex].points).toString(), 15, top + 4 * lineHeight, 20);
        graphics.drawString("\u8fd4\u56de", 233, 315, 40);
    }

    /**
     * Bottom panel with the sound setting and two softkey captions; key -6 toggles the setting in
     * handleSettingsKeys.
     */
    private void drawSettings(Graphics graphics) {
        drawPanel(graphics, 0, 236, 240, 84);
        graphics.setColor(125, 0, 0);
        graphics.drawString(new StringBuffer("\u97f3\u6548\uff1a").append(soundOn ? "\u5f00" : "\u5173").toString(), 120,
                236 + lineHeight, 17);
        graphics.drawString("\u4fee\u6539", 7, 315, 36);
        graphics.drawString("\u8fd4\u56de", 233, 315, 40);
    }

    /**
     * Rounded panel: orange fill, three nested outlines, then a light inner area inset 7 pixels.
     */
    private static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(235, 97, 0);
        graphics.fillRoundRect(x, y, width, height, 10, 10);
        graphics.setColor(0, 0, 0);
        graphics.drawRoundRect(x, y, width, height, 10, 10);
        graphics.setColor(161, 34, 0);
        graphics.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 10, 10);
        graphics.setColor(125, 0, 0);
        graphics.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 10, 10);
        graphics.setColor(255, 239, 250);
        graphics.fillRoundRect(x + 7, y + 7, width - 14, height - 14, 10, 10);
        graphics.setColor(255, 160, 160);
        graphics.drawRoundRect(x + 7, y + 7, width - 14, height - 14, 10, 10);
    }

    /**
     * Lists helpVisibleLines lines from helpScroll starting at y 30, plus small arrow marks near y
     * 303 to 311 when more text lies above (helpScroll > 0) or below.
     */
    private void drawHelp(Graphics graphics) {
        drawPanel(graphics, 0, 0, 240, 320);
        graphics.setColor(125, 0, 0);
        // Centers the 210-pixel text column: (240 - 210) >> 1 = 15.
        int textX = 240 - helpTextWidth >> 1;
        graphics.drawString("\u6e38\u620f\u5e2e\u52a9", 120, 10, 17);
        for (int line = 0; line < helpVisibleLines && line + helpScroll < helpLines.size(); line++) {
            graphics.drawString((String) helpLines.elementAt(helpScroll + line), textX, 30 + lineHeight * line, 20);
        }
        graphics.drawString("\u8fd4\u56de", 233, 315, 40);
        if (helpScroll > 0) {
            for (int step = 0; step < 4; step++) {
                graphics.drawLine(120 - step, 303 + step, 120 + step, 303 + step);
            }
        }
        if (helpVisibleLines + helpScroll < helpLines.size()) {
            for (int step = 0; step < 4; step++) {
                graphics.drawLine(120 - step, 311 - step, 120 + step, 311 - step);
            }
        }
    }

    /**
     * Frame loop: yields until more than frameDelay ms have passed since the last frame, does one
     * frame's work, then sleeps for the rest of the slot minus 10 ms. With a 50 ms delay and 12 ms
     * of work it sleeps 28 ms.
     */
    public final void run() {
        long lastFrame = 0L;
        while (running) {
            Thread.yield();
            long now;
            if ((now = System.currentTimeMillis()) - lastFrame > frameDelay) {
                // State -1 (before start and after exitGame) suspends input, packets and
                // painting, while the thread itself keeps looping.
                if (updatesEnabled && state != -1) {
                    handleInput();
                    update();
                    repaint();
                    serviceRepaints();
                    // A request outstanding for 1800 frames, 90 seconds at 50 ms each, ends the
                    // game with code 1.
                    if (busy) {
                        idleTicks++;
                        if (idleTicks >= 1800) {
                            endRequest();
                            exitGame((byte) 1);
                        }
                    }
                }
                // sleepFor ignores zero or negative times, so a frame that overran its slot does
                // not sleep at all.
                sleepFor(frameDelay - (System.currentTimeMillis() - now) - 10L);
                lastFrame = System.currentTimeMillis();
            }
        }
    }

    /**
     * This private method runs only from the constructor, so each canvas has one frame thread.
     */
    private void startLoop() {
        running = true;
        new Thread(this).start();
    }

    /**
     * The frame thread leaves its loop at the next check and ends; startLoop runs only from the
     * constructor.
     */
    public final void pause() {
        running = false;
    }

    private static void sleepFor(long millis) {
        if (millis > 0L) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Splits on every separator and keeps empty fields: "a||b" on '|' gives {"a", "", "b"}, a
     * trailing separator gives a trailing empty field, and "" gives {""}. Each part is copied into
     * a new String.
     */
    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int length = text.length();
        int start = 0;
        for (int index = 0; index < length; index++) {
            if (text.charAt(index) == separator) {
                parts.addElement(text.substring(start, index));
                start = index + 1;
            }
        }
        parts.addElement(text.substring(start, length));
        String[] result = new String[parts.size()];
        for (int index = 0; index < result.length; index++) {
            result[index] = new String((String) parts.elementAt(index));
        }
        return result;
    }

    public final String getGameCode() {
        return "CN";
    }

    /**
     * Splits a block of server text on '|' and queues each non-empty part for processPacket;
     * nothing is decoded here.
     */
    public final void addLines(String data) {
        String[] parts = split(data, '|');
        for (int index = 0; index < parts.length; index++) {
            log(new StringBuffer("\u88ab\u52a8\u534f\u8bae data[").append(index).append("]=").append(parts[index]).toString());
            if (!parts[index].equals("")) {
                packets.addElement(parts[index]);
            }
        }
    }

    public final String getGameName() {
        return "\u5439\u725b";
    }

    /**
     * Handles at most the front packet per frame and then removes it, so a burst of packets is
     * applied over several frames. Fields are separated by single spaces and unrecognized types
     * are dropped. While menuOpen is set the queue is left untouched.
     */
    private void processPacket() {
        if (menuOpen) {
            return;
        }
        if (packets.size() == 0) {
            return;
        }
        log(new StringBuffer("(String)dlreStr.elementAt(0)=").append((String) packets.elementAt(0)).toString());
        String[] packet;
        // CN-BEGIN carries five fields per player after the type, of which the first four are
        // read: user name, nickname, head index, gender flag. So 11, 16 or 21 fields mean 2, 3 or
        // 4 players.
        if ((packet = split((String) packets.elementAt(0), ' '))[0].equals("CN-BEGIN")) {
            if (packet.length >= 21) {
                setPlayerCount(4);
            } else if (packet.length >= 16) {
                setPlayerCount(3);
            } else if (packet.length >= 11) {
                setPlayerCount(2);
            }
            String userName = userInfo().yoNumber;
            for (int player = 0; player < playerCount; player++) {
                int base = player * 5;
                // The local player is the one whose user name equals the stored yoNumber; the
                // profile screen then starts on the first other player.
                if (packet[base + 1].equals(userName)) {
                    myIndex = player;
                    if (myIndex == 0) {
                        profileIndex = 1;
                    } else {
                        profileIndex = 0;
                    }
                }
                players[player].userName = packet[base + 1];
                players[player].nickName = packet[base + 2];
                players[player].head = Integer.parseInt(packet[base + 3]);
                // Gender flag "1" maps to one label and any other value to the other.
                players[player].gender = packet[base + 4].equals("1") ? "\u5973" : "\u7537";
            }
            // Seats are assigned once names are known; resetting currentSeat to -1 tells the next
            // CN-TURN to record the seat without changing screens.
            assignSeats();
            currentSeat = -1;
            previousSeat = -1;
            turnPlayer = -1;
        } else if (packet[0].equals("CN-PARA")) {
            String[] values = split(packet[1], ',');
            for (int player = 0; player < playerCount; player++) {
                int base = 3 * player;
                players[player].points = values[base];
                players[player].rate = calcWinRate(Integer.parseInt(values[base + 1]),
                        Integer.parseInt(values[base + 2]));
            }
        } else if (packet[0].equals("CN-DICE")) {
            for (int index = 0; index < 5; index++) {
                players[myIndex].hand[index] = (byte) Integer.parseInt(packet[index + 1]);
            }
            sortDice(players[myIndex].hand);
            setState((byte) 0);
        } else if (packet[0].equals("CN-TURN")) {
            turnPlayer = Integer.parseInt(packet[1]);
            log(new StringBuffer("playerGameTURN=").append(currentSeat).toString());
            if (currentSeat != -1) {
                updateSeat(turnPlayer);
                if (myIndex == turnPlayer) {
                    if (lastCall[0] >= playerCount * 5 && lastCall[1] >= 6) {
                        setState((byte) 2);
                        choicePanel.mode = 2;
                        maxCall = true;
                    } else {
                        setState((byte) 1);
                        firstCall = false;
                    }
                } else {
                    setState((byte) 2);
                }
            } else {
                updateSeat(turnPlayer);
            }
        } else if (packet[0].equals("CN-HIM")) {
            if (myIndex != Integer.parseInt(packet[1])) {
                lastCall[0] = Integer.parseInt(packet[2]);
                lastCall[1] = Integer.parseInt(packet[3]);
                myCall[0] = lastCall[0];
                myCall[1] = lastCall[1];
                resultCount[1] = lastCall[1];
                if (lastCall[1] == 1) {
                    onesWild = false;
                }
                // With 3 players the maximum is count 15 at face 6 or more; nothing can beat it,
                // so only mode 2 is offered.
                if (lastCall[0] >= playerCount * 5 && lastCall[1] >= 6) {
                    choicePanel.mode = 2;
                    maxCall = true;
                } else {
                    choicePanel.mode = 1;
                }
                startCountdown();
            }
        } else if (packet[0].equals("CN-WINLOSE")) {
            String[] values;
            if (!quitting && (values = split(packet[1], ',')).length == playerCount * 2) {
                for (int player = 0; player < playerCount; player++) {
                    players[player].result = (byte) Integer.parseInt(values[player * 2]);
                    players[player].message = values[player * 2 + 1];
                    switch (players[player].result) {
                        case 0:
                            if (myIndex == player) {
                                setState((byte) 5);
                            }
                            break;
                        case 1:
                            if (myIndex == player) {
                                setState((byte) 4);
                            }
                            if (players[player].message.indexOf("-") == -1) {
                                players[player].message = new StringBuffer("-").append(players[player].message)
                                        .toString();
                            }
                            break;
                        case 2:
                            if (myIndex == player) {
                                setState((byte) 3);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } else if (packet[0].equals("CN-SHOW")) {
            String[] values = split(packet[1], ',');
            resultCount[0] = 0;
            log(new StringBuffer(String.valueOf(onesWild)).append("diceCount[0]").append(resultCount[0])
                    .append("diceCount[1]=").append(resultCount[1]).toString());
            for (int player = 0; player < playerCount; player++) {
                for (int index = 0; index < 5; index++) {
                    players[player].hand[index] = (byte) Integer.parseInt(values[player * 5 + index]);
                    if (players[player].hand[index] == resultCount[1]) {
                        resultCount[0]++;
                    }
                    if (onesWild && players[player].hand[index] == 1) {
                        resultCount[0]++;
                    }
                    log(new StringBuffer(String.valueOf(onesWild)).append("diceCount[0]=").append(resultCount[0])
                            .toString());
                }
                sortDice(players[player].hand);
            }
        } else if (packet[0].equals("CN-RES")) {
            log(new StringBuffer("data[1]=").append(packet[1]).toString());
        } else if (packet[0].equals("CN-MISS")) {
            sendRequest((byte) 15);
        } else if (packet[0].equals("CN-END")) {
            // end of game needs no handling here
        }
        packets.removeElementAt(0);
    }

    /**
     * Percentage of wins among wins plus losses, truncated: 3 and 1 give 75. No losses returns 99
     * before the wins check, so 0 and 0 also give 99; the result never exceeds 99, which fits
     * drawNumber's two digit cells.
     */
    private static int calcWinRate(int wins, int losses) {
        if (losses == 0) {
            return 99;
        }
        if (wins == 0) {
            return 0;
        }
        return wins * 100 / (wins + losses);
    }

    private void sendRequest(final byte request) {
        // The request runs on its own thread, so the frame loop keeps drawing while the listener
        // call is outstanding. The thread keeps its own code, which a second request cannot
        // replace. Codes: 12 sends myCall with CN-OUT, 13 CN-PASS, 14 CN-CALL, 15 CN-QUIT, 16
        // CN-NEXT, 20 chat text. A reply counts as accepted only when its first '|' field is CN-OK.
        new Thread() {
            public final void run() {
                switch (request) {
                    case 12:
                        {
                            // beginRequest and endRequest bracket each game request so the run
                            // loop can time it out.
                            beginRequest();
                            String response;
                            // Count then face, joined by '+': myCall {4, 5} sends c=CN-OUT+4+5.
                            String[] reply = split(response = listener
                                    .sendRequest(new StringBuffer("c=CN-OUT+").append(myCall[0]).append("+")
                                    .append(myCall[1]).toString()), '|');
                            log(new StringBuffer("out=").append(response).toString());
                            if (!reply[0].equals("CN-OK")) {
                                showAlert(new StringBuffer("\u9519\u8befout=").append(response).toString());
                            }
                            endRequest();
                            break;
                        }
                    case 13:
                        {
                            beginRequest();
                            String response;
                            String[] reply = split(response = listener.sendRequest("c=CN-PASS"), '|');
                            log(new StringBuffer("pass=").append(response).toString());
                            if (!reply[0].equals("CN-OK")) {
                                showAlert(new StringBuffer("\u7f51\u7edc\u9519\u8befpass=").append(response).toString());
                            }
                            endRequest();
                            break;
                        }
                    case 14:
                        {
                            beginRequest();
                            String response;
                            String[] reply = split(response = listener.sendRequest("c=CN-CALL"), '|');
                            log(new StringBuffer("call=").append(response).toString());
                            if (!reply[0].equals("CN-OK")) {
                                showAlert(new StringBuffer("\u7f51\u7edc\u9519\u8befcall=").append(response).toString());
                            }
                            endRequest();
                            break;
                        }
                    case 15:
                        {
                            beginRequest();
                            // quitting is set before the call so CN-WINLOSE packets and most keys
                            // are ignored while the quit is outstanding.
                            quitting = true;
                            String response;
                            String[] reply = split(response = listener.sendRequest("c=CN-QUIT"), '|');
                            log(new StringBuffer("quit=").append(response).toString());
                            // Only a CN-OK reply exits with code 0; any other reply shows the
                            // alert, whose FIRE key exits with code 1.
                            if (reply[0].equals("CN-OK")) {
                                exitGame((byte) 0);
                            } else {
                                showAlert(new StringBuffer("\u7f51\u7edc\u8d85\u65f6quit=").append(response).toString());
                            }
                            endRequest();
                            break;
                        }
                    case 16:
                        {
                            beginRequest();
                            String response;
                            String[] reply = split(response = listener.sendRequest("c=CN-NEXT"), '|');
                            log(new StringBuffer("next=").append(response).toString());
                            if (!reply[0].equals("CN-OK")) {
                                showAlert(new StringBuffer("\u7f51\u7edc\u9519\u8befnext=").append(response).toString());
                            }
                            endRequest();
                            break;
                        }
                    case 20:
                        {
                            String response;
                            // Chat sends are not bracketed by beginRequest, so they never count
                            // toward the timeout; the buffer is cleared whatever the reply.
                            if ((response = listener
                                    .sendRequest(new StringBuffer("c=TALKTABLE+")
                                    .append(StringUtil.encode(chatBuffer.toString())).toString()))
                                    .equals("OK|")) {
                                log(new StringBuffer("TALKTABLE:").append(response).toString());
                            }
                            chatBuffer.delete(0, chatBuffer.length());
                            break;
                        }
                    default:
                        break;
                }
            }
        }.start();
    }

    /**
     * Appends to chatBuffer and sends it on a request thread, which clears the buffer once the
     * call returns.
     */
    public final void sendChat(String text) {
        chatBuffer.append(text);
        sendRequest((byte) 20);
    }

    /**
     * Returns the display to the canvas and drops the reference to the chat form created by
     * openChat.
     */
    public final void showCanvas() {
        display.setCurrent(this);
        chatForm = null;
    }

    /**
     * Enters state 13 by direct assignment, so releaseState does not run and the current state's
     * resources stay loaded. Request threads call this when a game reply is not CN-OK.
     */
    private static void showAlert(String alertText) {
        DiceGameCanvas.alertText = alertText;
        previousState = state;
        state = 13;
    }

    /**
     * Message box plus an extra outlined line below its center; handleAlertKeys ends the game on
     * FIRE.
     */
    private void drawAlert(Graphics graphics) {
        drawMessageBox(graphics, alertText);
        drawOutlinedString("\u6309\u786e\u5b9a\u952e\u9000\u51fa\u6e38\u620f", 120, (320 - lineHeight - 30 >> 1) + 40, graphics,
                17, 0, 16777215);
    }

    /**
     * Assigns the state directly like showAlert and remembers the old one; state 14 has no key
     * handler, so the notice stays until another state replaces it.
     */
    private static void showNotice(String noticeText, byte newState) {
        DiceGameCanvas.noticeText = noticeText;
        previousState = state;
        state = newState;
    }

    /**
     * Sizes a one-line box to the text plus 36 pixels and centers it, clamping x to 0 for text
     * wider than the screen; y centers it in the space above the bottom 30 pixels. A 100-pixel
     * text gives width 136 at x 52.
     */
    private static void drawMessageBox(Graphics graphics, String text) {
        int width = smallFont.stringWidth(text) + 16 + 20;
        int height = lineHeight + 16 + 10;
        int x;
        if ((x = 240 - width >> 1) < 0) {
            x = 0;
        }
        int y = 320 - height - 30 >> 1;
        graphics.setColor(7798784);
        graphics.fillRoundRect(x, y, width, height, 10, 10);
        graphics.setColor(15623680);
        graphics.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 10, 10);
        graphics.setColor(16772863);
        graphics.fillRoundRect(x + 6, y + 6, width - 12, height - 12, 10, 10);
        graphics.setColor(8192000);
        graphics.drawString(text, x + 18, y + 13, 20);
    }

    // Maps the player whose turn it is to a seat on screen: 0 bottom, 1 left, 2 top, 3 right.
    private void updateSeat(int player) {
        // previousSeat keeps the old seat so drawBull can slide from it; a player not seated in
        // the current layout leaves currentSeat unchanged.
        previousSeat = currentSeat;
        if (playerCount == 2) {
            if (player == bottomPlayer) {
                currentSeat = 0;
                return;
            }
            if (player == topPlayer) {
                currentSeat = 2;
                return;
            }
        } else if (playerCount == 3) {
            if (player == bottomPlayer) {
                currentSeat = 0;
                return;
            }
            if (player == leftPlayer) {
                currentSeat = 1;
                return;
            }
            if (player == rightPlayer) {
                currentSeat = 3;
                return;
            }
        } else if (playerCount == 4) {
            if (player == bottomPlayer) {
                currentSeat = 0;
                return;
            }
            if (player == leftPlayer) {
                currentSeat = 1;
                return;
            }
            if (player == topPlayer) {
                currentSeat = 2;
                return;
            }
            if (player == rightPlayer) {
                currentSeat = 3;
            }
        }
    }

    /**
     * Prepares a new game: discards queued packets ahead of the first CN-BEGIN, restores the 50 ms
     * frame, resets the round, arranges a fresh players array and shows the waiting screen. Must
     * run before the frame loop does any work, since the constructor leaves state -1.
     */
    public final void start() {
        // Drops packets until one begins with CN-BEGIN; if none does, the queue ends empty.
        for (int size = packets.size(); size > 0
                && !split((String) packets.elementAt(0), ' ')[0].equals("CN-BEGIN"); size = packets.size()) {
            packets.removeElementAt(0);
        }
        frameDelay = 50L;
        resetRound();
        if (menu == null) {
            menu = new MenuList(this);
        }
        needPlayerInit = true;
        quitting = false;
        setState((byte) 6);
        display.setCurrent(this);
    }

    /**
     * Codes -6 and -7, digits 0 to 9 (48 to 57), '*' (42) and '#' (35) keep their raw codes; every
     * other key becomes a game action such as UP 1, LEFT 2, RIGHT 5, DOWN 6 or FIRE 8. None of
     * these equals 100, the no-key value.
     */
    private int mapKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case 35:
            case 42:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                return keyCode;
            default:
                return getGameAction(keyCode);
        }
    }

    /**
     * Prints only while debugEnabled is true.
     */
    public static void log(String text) {
        if (debugEnabled) {
            System.out.println(text);
        }
    }

    /**
     * Two-column result table, nickname and per-player message, with one row every 20 pixels below
     * the header row.
     */
    private void drawScores(Graphics graphics) {
        drawOutlinedString("\u6635\u79f0", scoreX, scoreY, graphics, 20, 0, 16777215);
        drawOutlinedString("\u8f93\u8d62", scoreX + (chineseCharWidth << 2) + 16, scoreY, graphics, 20, 0, 16777215);
        graphics.setColor(16777215);
        int offsetY = 0;
        for (int player = 0; player < playerCount; player++) {
            offsetY += 20;
            int nameWidth;
            if ((nameWidth = smallFont.stringWidth(players[player].nickName)) > nameClipWidth) {
                // long nicknames scroll inside their column
                graphics.setClip(scoreX, scoreY + offsetY, nameClipWidth, lineHeight);
                // The offset grows 2 pixels a frame and wraps to 0 once it reaches the name's full
                // width.
                players[player].nameOffset += 2;
                drawOutlinedString(players[player].nickName, scoreX - players[player].nameOffset, scoreY + offsetY,
                        graphics, 20, 0, 16777215);
                if (players[player].nameOffset >= nameWidth) {
                    players[player].nameOffset = 0;
                }
                graphics.setClip(0, 0, 240, 320);
            } else {
                drawOutlinedString(players[player].nickName, scoreX, scoreY + offsetY, graphics, 20, 0, 16777215);
            }
            drawOutlinedString(players[player].message, scoreX + (chineseCharWidth << 2) + 16, scoreY + offsetY,
                    graphics, 20, 0, 16777215);
        }
    }

    /**
     * Draws win-rate badges, nicknames and pictures for each occupied side. Left and right are
     * drawn only when both are set, so two-player tables show just top and bottom, and
     * three-player tables leave the top empty because assignSeats never fills it.
     */
    private void drawPlayers(Graphics graphics) {
        if (topPlayer >= 0) {
            // Each badge is pieced together from winRateImage slices under small clips; the
            // drawing offset selects the slice.
            graphics.setClip(93, 0, 26, 13);
            graphics.drawImage(winRateImage, 93, 0, 20);
            graphics.setClip(133, 0, 13, 13);
            graphics.drawImage(winRateImage, 107, 0, 20);
            drawNumber(graphics, players[topPlayer].rate, 119, 2);
            graphics.setColor(16777215);
            graphics.drawString(players[topPlayer].nickName, 120, 14, 17);
            graphics.drawImage(avatarFrame, 120, 35, 17);
            drawHead(graphics, players[topPlayer].head, 108, 35);
        }
        if (bottomPlayer >= 0) {
            graphics.setClip(93, 274, 26, 13);
            graphics.drawImage(winRateImage, 93, 274, 20);
            graphics.setClip(133, 274, 13, 13);
            graphics.drawImage(winRateImage, 107, 274, 20);
            drawNumber(graphics, players[bottomPlayer].rate, 119, 276);
            graphics.setColor(16777215);
            graphics.drawString(players[bottomPlayer].nickName, 120, 274, 33);
            graphics.drawImage(avatarFrame, 120, 252, 33);
            drawHead(graphics, players[bottomPlayer].head, 108, 228);
        }
        if (leftPlayer >= 0 && rightPlayer >= 0) {
            graphics.setClip(0, 114, 13, 13);
            graphics.drawImage(winRateImage, 0, 114, 20);
            graphics.setClip(227, 114, 13, 13);
            graphics.drawImage(winRateImage, 227, 114, 20);
            graphics.setClip(0, 127, 13, 13);
            graphics.drawImage(winRateImage, -13, 127, 20);
            graphics.setClip(227, 127, 13, 13);
            graphics.drawImage(winRateImage, 214, 127, 20);
            drawNumber(graphics, players[leftPlayer].rate, 0, 142);
            drawVerticalName(graphics, players[leftPlayer].nickName, 15, 20);
            graphics.drawImage(avatarFrame, 35, 143, 6);
            drawHead(graphics, players[leftPlayer].head, 35, 131);
            drawNumber(graphics, players[rightPlayer].rate, 227, 142);
            drawVerticalName(graphics, players[rightPlayer].nickName, 225, 24);
            graphics.drawImage(avatarFrame, 205, 143, 10);
            drawHead(graphics, players[rightPlayer].head, 181, 131);
            graphics.setClip(0, 153, 13, 13);
            graphics.drawImage(winRateImage, -26, 153, 20);
            graphics.setClip(227, 153, 13, 13);
            graphics.drawImage(winRateImage, 201, 153, 20);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    // Draws the bull head marker, sliding it from the previous seat to the current one.
    private void drawBull(Graphics graphics, int seat) {
        if (previousSeat != -1) {
            if (!bullMoving) {
                bullPos[0] = bullX[previousSeat];
                bullPos[1] = bullY[previousSeat];
                bullMoving = true;
            }
            // The non-short-circuit & steps both axes every frame; with && the y step would wait
            // until x arrived. From seat 1 (35, 111) to seat 0 (108, 208) x goes 50, 65, 80, 95,
            // 108 while y needs seven steps.
            if (stepToward(bullPos, 0, bullX[seat], 15) & stepToward(bullPos, 1, bullY[seat], 15)) {
                previousSeat = -1;
                bullMoving = false;
            }
            drawBullFrame(graphics, bullPos[0], bullPos[1], 1);
            return;
        }
        // In place the marker cycles frames 0 to 3, each held for three paints.
        if (bullFrame >= 12) {
            bullFrame = 0;
        }
        drawBullFrame(graphics, bullX[seat], bullY[seat], bullFrame / 3);
        bullFrame++;
    }

    /**
     * Moves values[index] by step toward target and snaps to it when one more step would reach or
     * pass it; returns true once the value equals the target.
     */
    private static boolean stepToward(int[] values, int index, int target, int step) {
        if (values[index] == target) {
            return true;
        }
        if (values[index] < target) {
            if (values[index] + step >= target) {
                values[index] = target;
                return true;
            }
            values[index] += step;
        } else {
            if (values[index] - step <= target) {
                values[index] = target;
                return true;
            }
            values[index] -= step;
        }
        return false;
    }

    /**
     * Frames select 24x20 slices of the strip at offsets 0, 24 or 48; frames 1 and 2 share the
     * middle slice but sit 9 and 7 pixels higher, so the marker bobs.
     */
    private static void drawBullFrame(Graphics graphics, int x, int y, int frame) {
        switch (frame) {
            case 0:
                graphics.setClip(x, y, 24, 20);
                graphics.drawImage(bullHeadImage, x, y, 20);
                break;
            case 1:
                graphics.setClip(x, y - 9, 24, 20);
                graphics.drawImage(bullHeadImage, x - 24, y - 9, 20);
                break;
            case 2:
                graphics.setClip(x, y - 7, 24, 20);
                graphics.drawImage(bullHeadImage, x - 24, y - 7, 20);
                break;
            case 3:
                graphics.setClip(x, y, 24, 20);
                graphics.drawImage(bullHeadImage, x - 48, y, 20);
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Stacks the name one character per line, each lineHeight - 1 below the last, starting at (295
     * - lineHeight x length) / 2 so the column is centered in the top 295 pixels.
     */
    private static void drawVerticalName(Graphics graphics, String name, int x, int anchor) {
        int length = name.length();
        int y = 295 - lineHeight * length >> 1;
        graphics.setColor(16777215);
        for (int index = 0; index < length; index++) {
            graphics.drawString(name.substring(index, index + 1), x, y, anchor);
            y += lineHeight - 1;
        }
    }

    /**
     * Draws 0 to 99 from a strip of 7-pixel digit cells, digit n at offset 7n. A single digit is
     * shifted 3 pixels right: 75 draws cells 7 and 5, while 5 draws cell 5 at x + 3.
     */
    private static void drawNumber(Graphics graphics, int value, int x, int y) {
        int tens = value / 10;
        int ones = value % 10;
        if (tens > 0) {
            graphics.setClip(x, y, 7, 10);
            graphics.drawImage(digitImage, x - tens * 7, y, 20);
            x += 7;
        } else {
            x += 3;
        }
        graphics.setClip(x, y, 7, 10);
        graphics.drawImage(digitImage, x - ones * 7, y, 20);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Pictures sit side by side in 24-pixel cells; head n shows by drawing the strip 24n pixels
     * left under a 24x24 clip.
     */
    private static void drawHead(Graphics graphics, int head, int x, int y) {
        graphics.setClip(x, y, 24, 24);
        graphics.drawImage(headsImage, x - head * 24, y, 20);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the five faces 12 pixels apart from x 135, the points string, and a blinking icon:
     * pointBlink 0 to 2 shows one 8-pixel cell, 3 to 5 the next, and 6 draws nothing and restarts,
     * a seven-frame cycle.
     */
    private void drawMyDice(Graphics graphics) {
        int x = 135;
        for (int index = 0; index < 5; index++) {
            drawDie(graphics, x, 230, myDice[index]);
            x += 12;
        }
        if (players != null) {
            // players stays null until the first CN-BEGIN.
            drawPoints(graphics, players[myIndex].points, 45, 232, 240, 12);
        }
        if (pointBlink < 3) {
            graphics.setClip(45, 230, 8, 8);
            graphics.drawImage(pointImage, 45, 230, 20);
        } else if (pointBlink < 6) {
            graphics.setClip(45, 230, 8, 8);
            graphics.drawImage(pointImage, 37, 230, 20);
        } else {
            pointBlink = -1;
        }
        pointBlink++;
        graphics.setClip(0, 0, 240, 320);
    }

    private void setMyDice(byte[] dice) {
        for (int index = 0; index < 5; index++) {
            myDice[index] = dice[index];
        }
    }

    /**
     * Draws a number string after an 8-pixel gap for the icon: digits through drawNumber, 7 pixels
     * apart, and '.' as a 3x3 dot. Only digits and '.' are accepted; any other character makes
     * Integer.parseInt throw.
     */
    private void drawPoints(Graphics graphics, String points, int x, int y, int clipWidth, int clipHeight) {
        int length = points.length();
        x += 8;
        for (int index = 0; index < length; index++) {
            String character;
            if ((character = points.substring(index, index + 1)).equals(".")) {
                graphics.setClip(x, y, clipWidth, clipHeight);
                graphics.setColor(0);
                x += 3;
                graphics.fillRect(x, y + 7, 3, 3);
                graphics.setColor(16777215);
                graphics.fillRect(x + 1, y + 8, 1, 1);
            } else {
                drawNumber(graphics, Integer.parseInt(character), x, y);
                x += 7;
            }
        }
    }

    /**
     * Faces sit in 12-pixel cells, face f at offset 12(f - 1); face 0 uses offset 60, the same
     * cell as face 6, and the placeholder 7 uses offset 72.
     */
    private static void drawDie(Graphics graphics, int x, int y, int face) {
        if (face == 0) {
            graphics.setClip(x, y, 12, 12);
            graphics.drawImage(diceImage, x - 60, y, 20);
        } else {
            graphics.setClip(x, y, 12, 12);
            graphics.drawImage(diceImage, x - (face - 1) * 12, y, 20);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the bar along the bottom edge, then the label cells: label n is row n of softkeyImage,
     * 19 pixels tall, clipped into the left slot at x 4 or the right slot at x 197. A negative
     * index leaves that slot empty.
     */
    private static void drawSoftkeys(Graphics graphics, int leftKey, int rightKey) {
        graphics.drawImage(softkeyBar, 0, 320, 36);
        if (leftKey >= 0) {
            graphics.setClip(4, 294, 39, 19);
            graphics.drawImage(softkeyImage, 4, 294 - 19 * leftKey, 20);
        }
        if (rightKey >= 0) {
            graphics.setClip(197, 294, 39, 19);
            graphics.drawImage(softkeyImage, 197, 294 - 19 * rightKey, 20);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Shows the timer as minutes and seconds with seconds = countdown >> 4. Digit d is cell d + 1
     * of the 7-pixel timerDigits strip; x 96 always shows the 0 digit and x 112 shows cell 0. At
     * 969, seconds = 60 gives minute cells 0 and 1 and second cells 0 and 0. Reaching 0 fires
     * onCountdownExpired once, then the value drops to -1 and the timer disappears.
     */
    private void drawCountdown(Graphics graphics) {
        if (countdown < 0) {
            return;
        }
        int seconds = countdown >> 4;
        graphics.drawImage(timerImage, 93, 202, 36);
        graphics.setClip(96, 193, 7, 6);
        graphics.drawImage(timerDigits, 89, 199, 36);
        graphics.setClip(104, 193, 7, 6);
        graphics.drawImage(timerDigits, 104 - 7 * (seconds / 60 + 1), 199, 36);
        graphics.setClip(112, 193, 7, 6);
        graphics.drawImage(timerDigits, 112, 199, 36);
        graphics.setClip(120, 193, 7, 6);
        graphics.drawImage(timerDigits, 120 - 7 * (seconds / 10 % 6 + 1), 199, 36);
        graphics.setClip(128, 193, 7, 6);
        graphics.drawImage(timerDigits, 128 - 7 * (seconds % 10 + 1), 199, 36);
        if (countdown == 0) {
            onCountdownExpired();
        }
        countdown--;
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * 969 >> 4 = 60, so the timer starts at one minute.
     */
    private void startCountdown() {
        countdown = 969;
    }

    /**
     * Sends a quit request when the timer runs out, except on the three result screens.
     */
    private void onCountdownExpired() {
        switch (state) {
            case 3:
            case 4:
            case 5:
                return;
            default:
                sendRequest((byte) 15);
                return;
        }
    }

    /**
     * Scrolls the front queued message 3 pixels a frame inside the bubble's clip; when its right
     * end passes the left edge it restarts from the right.
     */
    private void drawBubble(Graphics graphics) {
        if (messageShowing) {
            int textWidth = smallFont.stringWidth((String) bubbleMessages.elementAt(0));
            graphics.setColor(8146200);
            graphics.fillRect(bubbleX, bubbleY, bubbleWidth, bubbleHeight);
            graphics.setColor(16760832);
            graphics.drawRect(bubbleX, bubbleY, bubbleWidth, bubbleHeight);
            graphics.setClip(bubbleX, bubbleY, bubbleWidth, bubbleHeight);
            graphics.setColor(16777214);
            graphics.drawString((String) bubbleMessages.elementAt(0), bubbleX + bubbleTextX,
                    bubbleY + (bubbleHeight - lineHeight >> 1), 20);
            if (textWidth + bubbleTextX > 0) {
                bubbleTextX -= 3;
            } else {
                // each message scrolls past twice before it is dropped
                bubbleTextX = bubbleWidth;
                bubbleLoops++;
                if (bubbleLoops >= 2) {
                    bubbleLoops = 0;
                    bubbleMessages.removeElementAt(0);
                    if (bubbleMessages.size() <= 0) {
                        messageShowing = false;
                    }
                }
            }
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Switches the display to a new ChatForm; showCanvas brings the canvas back.
     */
    private void openChat() {
        chatForm = new ChatForm(this);
        display.setCurrent(chatForm);
    }

    /**
     * Keys while the chat box is shown: DOWN and UP scroll one line and wrap, DOWN past the last
     * line returning to 0 and UP above 0 jumping to the last line; -7 opens the chat form and '0'
     * closes the box.
     */
    private void handleChatKeys() {
        if (lastKey == 6) {
            chatScroll++;
            if (chatScroll >= chatLines.size()) {
                chatScroll = 0;
                return;
            }
        } else if (lastKey == 1) {
            chatScroll--;
            if (chatScroll < 0) {
                chatScroll = Math.max(chatLines.size() - 1, 0);
                return;
            }
        } else {
            if (lastKey == -7) {
                openChat();
                return;
            }
            if (lastKey == 48) {
                chatVisible = !chatVisible;
                chatScroll = 0;
            }
        }
    }

    /**
     * During the roll, -6 opens the menu, -7 opens the chat form and '0' toggles the chat box.
     * Opening the menu saves the current state in previousState so the menu's back key restores
     * it.
     */
    private void handleRollingKeys() {
        if (chatVisible) {
            handleChatKeys();
            return;
        }
        if (lastKey == -6) {
            // Item codes {2, 0, 3, 1}; other states pass three items, and state 7 starts with 1
            // instead of 2.
            byte[] items = new byte[4];
            items[0] = 2;
            items[2] = 3;
            items[3] = 1;
            menu.setItems(items);
            previousState = state;
            state = 11;
            menuOpen = true;
            return;
        }
        if (lastKey == -7) {
            openChat();
            return;
        }
        if (lastKey == 48) {
            chatVisible = !chatVisible;
            chatScroll = 0;
        }
    }

    /**
     * While waiting, -6 sends a quit directly instead of opening the menu.
     */
    private void handleWaitingKeys() {
        if (chatVisible) {
            handleChatKeys();
            return;
        }
        if (lastKey == -6) {
            sendRequest((byte) 15);
            return;
        }
        if (lastKey == -7) {
            openChat();
            return;
        }
        if (lastKey == 48) {
            chatVisible = !chatVisible;
            chatScroll = 0;
        }
    }

    /**
     * Builds the call: UP and DOWN change the count within 2 to playerCount x 5, wrapping at both
     * ends, and LEFT and RIGHT move the face cursor between 0 and 5, clamped. FIRE accepts only a
     * call whose product beats the standing call's.
     */
    private void handleCallKeys() {
        // handleInput calls this only with a real key, so any press clears the warning left by a
        // rejected call.
        if (lastKey != 100) {
            callTooSmall = false;
        }
        if (chatVisible) {
            handleChatKeys();
            return;
        }
        switch (lastKey) {
            case -7:
                openChat();
                return;
            case -6:
                {
                    byte[] items = new byte[3];
                    items[0] = 2;
                    items[2] = 3;
                    menu.setItems(items);
                    previousState = state;
                    state = 11;
                    menuOpen = true;
                    return;
                }
            case 1:
                // UP lowers the count; below 2 it wraps to the top, 10 with two players.
                myCall[0]--;
                if (myCall[0] < 2) {
                    myCall[0] = playerCount * 5;
                    return;
                }
                break;
            case 2:
                if (selectedFace < 6) {
                    selectedFace--;
                    if (selectedFace < 0) {
                        selectedFace = 0;
                    }
                } else {
                    selectedFace = 5;
                }
                myCall[1] = selectedFace + 1;
                return;
            case 5:
                if (selectedFace < 6) {
                    selectedFace++;
                    if (selectedFace > 5) {
                        selectedFace = 5;
                    }
                } else {
                    selectedFace = 0;
                }
                myCall[1] = selectedFace + 1;
                return;
            case 6:
                // DOWN raises the count and wraps past playerCount x 5 back to 2.
                myCall[0]++;
                if (myCall[0] > playerCount * 5) {
                    myCall[0] = 2;
                }
                break;
            case 8:
                // After a standing call of 3 x 4 = 12, calling 2 x 6 = 12 is rejected and 4 x 4 =
                // 16 accepted. The face 7 from resetRound fails the range check.
                if (myCall[0] >= 2 && myCall[1] > 0 && myCall[1] < 7 && myCall[0] * myCall[1] > lastCall[0] * lastCall[1]) {
                    sendRequest((byte) 12);
                    log(new StringBuffer("mydice[1]=").append(myCall[1]).toString());
                    // Calling face 1 ends the rule that ones count toward any face; resultCount[1]
                    // records the face for the reveal.
                    if (myCall[1] == 1) {
                        onesWild = false;
                    }
                    resultCount[1] = myCall[1];
                    selectedFace = 0;
                    setState((byte) 2);
                    return;
                }
                callTooSmall = true;
                return;
            case 48:
                chatVisible = !chatVisible;
                chatScroll = 0;
                return;
            default:
                break;
        }
    }

    /**
     * Keys in state 2: LEFT and RIGHT move between the panel's two options, FIRE sends the chosen
     * one, -6 opens the menu, -7 the chat form and '0' the chat box.
     */
    private void handleChoiceKeys() {
        if (chatVisible) {
            handleChatKeys();
            return;
        }
        switch (lastKey) {
            case -7:
                openChat();
                return;
            case -6:
                {
                    byte[] items = new byte[3];
                    items[0] = 2;
                    items[2] = 3;
                    menu.setItems(items);
                    previousState = state;
                    state = 11;
                    menuOpen = true;
                    return;
                }
            case 2:
                // Selection 0 means no choice is open. LEFT moves from option 2 to option 1 and
                // RIGHT from 1 to 2; maxCall pins the selection to 2.
                if (choicePanel.mode == 2) {
                    if (maxCall) {
                        choicePanel.mode = 2;
                        return;
                    }
                    choicePanel.stopRolling();
                    return;
                }
                break;
            case 5:
                if (choicePanel.mode == 1) {
                    if (maxCall) {
                        choicePanel.mode = 2;
                        return;
                    }
                    choicePanel.startRolling();
                    return;
                }
                break;
            case 8:
                // Mode 1 sends CN-PASS and restarts the timer; mode 2 sends CN-CALL. Either drops
                // the panel to mode 0, so a second FIRE sends nothing.
                if (choicePanel.mode == 1) {
                    sendRequest((byte) 13);
                    choicePanel.mode = 0;
                    startCountdown();
                    return;
                }
                if (choicePanel.mode == 2) {
                    sendRequest((byte) 14);
                    choicePanel.mode = 0;
                    maxCall = false;
                }
                break;
            case 48:
                chatVisible = !chatVisible;
                chatScroll = 0;
                return;
            default:
                break;
        }
    }

    /**
     * Per-frame logic after input: one packet, then, only while no bubble message is showing, a
     * chat poll every 11th frame; a polled message goes both to the bubble queue and to the chat
     * history.
     */
    private void update() {
        processPacket();
        if (!messageShowing) {
            messagePollCounter++;
            if (messagePollCounter > 10) {
                messagePollCounter = 0;
                message = ChatSource.getInstance().takeChat();
                if (message != null) {
                    if (bubbleMessages == null) {
                        bubbleMessages = new Vector();
                    }
                    log(new StringBuffer("message:").append(message).toString());
                    bubbleMessages.addElement(message);
                    addChatMessage(message);
                    messageShowing = true;
                }
            }
        }
    }

    /**
     * Keys on a result screen: -6 opens the menu, -7 the chat form, '0' toggles the chat box; the
     * other two result screens use the same layout.
     */
    private void handleWinKeys() {
        if (chatVisible) {
            handleChatKeys();
            return;
        }
        if (lastKey == -6) {
            byte[] items = new byte[3];
            items[0] = 2;
            items[2] = 3;
            menu.setItems(items);
            previousState = state;
            state = 11;
            menuOpen = true;
            return;
        }
        if (lastKey == -7) {
            openChat();
            return;
        }
        if (lastKey == 48) {
            chatVisible = !chatVisible;
            chatScroll = 0;
        }
    }

    /**
     * Same key layout as handleWinKeys.
     */
    private void handleLoseKeys() {
        if (chatVisible) {
            handleChatKeys();
            return;
        }
        if (lastKey == -6) {
            byte[] items = new byte[3];
            items[0] = 2;
            items[2] = 3;
            menu.setItems(items);
            previousState = state;
            state = 11;
            menuOpen = true;
            return;
        }
        if (lastKey == -7) {
            openChat();
            return;
        }
        if (lastKey == 48) {
            chatVisible = !chatVisible;
            chatScroll = 0;
        }
    }

    /**
     * Same key layout as handleWinKeys.
     */
    private void handleTieKeys() {
        if (chatVisible) {
            handleChatKeys();
            return;
        }
        if (lastKey == -6) {
            byte[] items = new byte[3];
            items[0] = 2;
            items[2] = 3;
            menu.setItems(items);
            previousState = state;
            state = 11;
            menuOpen = true;
            return;
        }
        if (lastKey == -7) {
            openChat();
            return;
        }
        if (lastKey == 48) {
            chatVisible = !chatVisible;
            chatScroll = 0;
        }
    }

    /**
     * -7 requests the next round and returns to the waiting screen with round values reset; -6
     * opens the menu with its own item list. Other keys, '0' included, do nothing here.
     */
    private void handleContinueKeys() {
        if (lastKey == -7) {
            sendRequest((byte) 16);
            resetRound();
            setState((byte) 6);
            maxCall = false;
            return;
        }
        if (lastKey == -6) {
            byte[] items = new byte[3];
            items[0] = 1;
            items[2] = 3;
            menu.setItems(items);
            previousState = state;
            state = 11;
            menuOpen = true;
        }
    }

    /**
     * Dispatches the pending key to the handler for the current state, then clears it so each
     * press is handled once. States 14 and -1 have no handler.
     */
    private void handleInput() {
        // Once a quit is under way, input is ignored, except on the alert a failed quit leaves.
        if (quitting && state != 13) {
            return;
        }
        if (lastKey == 100) {
            return;
        }
        switch (state) {
            case 0:
                handleRollingKeys();
                break;
            case 1:
                handleCallKeys();
                break;
            case 2:
                handleChoiceKeys();
                break;
            case 3:
                handleWinKeys();
                break;
            case 4:
                handleLoseKeys();
                break;
            case 5:
                handleTieKeys();
                break;
            case 6:
                handleWaitingKeys();
                break;
            case 7:
                handleContinueKeys();
                break;
            case 9:
                handleHelpKeys();
                break;
            case 10:
                handleSettingsKeys();
                break;
            case 11:
                handleMenuKeys();
                break;
            case 12:
                handleProfileKeys();
                break;
            case 13:
                handleAlertKeys();
                break;
            default:
                break;
        }
        lastKey = 100;
    }

    /**
     * Only FIRE reacts, ending the game with code 1.
     */
    private void handleAlertKeys() {
        if (lastKey == 8) {
            exitGame((byte) 1);
        }
    }

    /**
     * -7 closes the menu back to previousState; UP and DOWN call selectNext and selectPrevious;
     * FIRE acts on getSelected(): 0 help, 1 and 2 send a quit and show a notice, 3 profile, 4
     * settings. These screens are entered by direct assignment, leaving previousState at the game
     * state, so their back keys skip the menu and return to the game.
     */
    private void handleMenuKeys() {
        switch (lastKey) {
            case -7:
                menu.clear();
                state = previousState;
                menuOpen = false;
                return;
            case 1:
                menu.selectNext();
                return;
            case 6:
                menu.selectPrevious();
                break;
            case 8:
                switch (menu.getSelected()) {
                    case 0:
                        // Help lines are rebuilt from guideText each time, because handleHelpKeys
                        // discards them on exit.
                        helpLines = wrapText(guideText, helpTextWidth);
                        state = 9;
                        break;
                    case 1:
                        sendRequest((byte) 15);
                        showNotice("\u8bf7\u7a0d\u5019...", (byte) 14);
                        break;
                    case 2:
                        sendRequest((byte) 15);
                        showNotice("\u8bf7\u7a0d\u5019...", (byte) 14);
                        break;
                    case 3:
                        state = 12;
                        break;
                    case 4:
                        state = 10;
                        break;
                    default:
                        break;
                }
                menu.clear();
                return;
            default:
                break;
        }
    }

    /**
     * LEFT and RIGHT step through players, wrapping at both ends, and skip myIndex: with three
     * players and myIndex 1, RIGHT from 0 lands on 2. -7 resets the choice to the first other
     * player and returns.
     */
    private void handleProfileKeys() {
        switch (lastKey) {
            case -7:
                profileIndex = myIndex == 0 ? 1 : 0;
                state = previousState;
                menuOpen = false;
                return;
            case 2:
                profileIndex--;
                if (profileIndex < 0) {
                    profileIndex = players.length - 1;
                }
                if (profileIndex == myIndex) {
                    profileIndex--;
                    if (profileIndex < 0) {
                        profileIndex = players.length - 1;
                    }
                }
                profileArrow = -1;
                return;
            case 5:
                profileIndex++;
                if (profileIndex >= players.length) {
                    profileIndex = 0;
                }
                if (profileIndex == myIndex) {
                    profileIndex++;
                    if (profileIndex >= players.length) {
                        profileIndex = 0;
                    }
                }
                profileArrow = 1;
                break;
            default:
                break;
        }
    }

    /**
     * -6 toggles sound and writes the new value to the record returned by userInfo(); -7 returns
     * to previousState.
     */
    private void handleSettingsKeys() {
        if (lastKey == -6) {
            soundOn = !soundOn;
            userInfo().soundOn = soundOn;
            return;
        }
        if (lastKey == -7) {
            state = previousState;
            menuOpen = false;
        }
    }

    /**
     * -7 returns and discards the wrapped lines; UP scrolls back, stopping at 0; DOWN scrolls
     * forward, stopping at size - helpVisibleLines, 17 for 30 lines with 13 visible.
     */
    private void handleHelpKeys() {
        switch (lastKey) {
            case -7:
                state = previousState;
                menuOpen = false;
                helpLines.removeAllElements();
                helpLines = null;
                return;
            case 1:
                helpScroll--;
                if (helpScroll < 0) {
                    helpScroll = 0;
                    return;
                }
                break;
            case 6:
                helpScroll++;
                if (helpScroll >= helpLines.size() - helpVisibleLines) {
                    helpScroll = helpLines.size() - helpVisibleLines;
                }
                break;
            default:
                break;
        }
    }

    // Splits text into lines no wider than maxWidth; '~' forces a line break.
    public final Vector wrapText(String text, int maxWidth) {
        Vector lines = new Vector();
        int length = text.length();
        int end;
        for (int start = 0; start < length; start = end) {
            // Extends the line one character at a time until the prefix is wider than maxWidth,
            // then backs off one character; a '~' ends the line early and is skipped, so "a~~b"
            // yields "a", "" and "b".
            for (end = start; end < length && text.charAt(end) != '~'; end++) {
                if (smallFont.stringWidth(text.substring(start, end)) > maxWidth) {
                    end--;
                    break;
                }
            }
            lines.addElement(text.substring(start, end));
            if (end < length && text.charAt(end) == '~') {
                end++;
            }
        }
        return lines;
    }

    /**
     * Plays the roll animation over the table; when playAnimation reports it finished, the hand is
     * shown under the table and the state moves to 1 if CN-TURN named the local player, otherwise
     * to 2.
     */
    private void drawRolling(Graphics graphics) {
        drawBoard(graphics);
        drawMyDice(graphics);
        drawPlayers(graphics);
        if (diceAnimation.playAnimation(graphics, players[myIndex].hand)) {
            setMyDice(players[myIndex].hand);
            if (myIndex == turnPlayer) {
                setState((byte) 1);
                firstCall = true;
            } else {
                setState((byte) 2);
            }
        }
        drawSoftkeys(graphics, 0, 1);
    }

    /**
     * Call screen: the standing call, the call being built with its face cursor, the timer, the
     * too-small warning, a ticker hint and the turn marker.
     */
    private void drawCalling(Graphics graphics) {
        drawBoard(graphics);
        drawMyDice(graphics);
        drawPlayers(graphics);
        drawSoftkeys(graphics, 0, 1);
        diceRenderer.drawDie(graphics, lastCall[0], lastCall[1]);
        diceRenderer.drawRoll(graphics, selectedFace, myCall[0], myCall[1]);
        drawCountdown(graphics);
        if (callTooSmall) {
            graphics.setColor(16777215);
            graphics.drawString("\u603b\u70b9\u6570\u592a\u5c0f", 120, 170, 65);
        }
        if (firstCall) {
            drawTicker(graphics, 0);
        } else {
            drawTicker(graphics, 2);
        }
        drawBull(graphics, currentSeat);
    }

    /**
     * Choice screen: the panel, the standing call once a choice is open, a maximum-call label, the
     * timer, an idle hint in mode 0 and the turn marker.
     */
    private void drawChoosing(Graphics graphics) {
        drawBoard(graphics);
        drawMyDice(graphics);
        drawPlayers(graphics);
        drawSoftkeys(graphics, 0, 1);
        choicePanel.paint(graphics);
        if (choicePanel.mode > 0) {
            diceRenderer.drawDie(graphics, lastCall[0], lastCall[1]);
        }
        if (maxCall) {
            graphics.setColor(16777215);
            graphics.drawString("\u603b\u70b9\u6570\u6700\u5927", 120, 67, 65);
        }
        drawCountdown(graphics);
        if (choicePanel.mode == 0) {
            drawTicker(graphics, 1);
        }
        drawBull(graphics, currentSeat);
    }

    /**
     * The reveal runs for playerCount x 5 + 30 frames, 40 with two players; then resultTicks 1 to
     * 85 plays the animation, 86 to 105 shows the score table, and the next frame moves to state
     * 7.
     */
    private void drawWin(Graphics graphics) {
        drawBoard(graphics);
        // drawReveal increments revealTicks, so this branch ends on its own.
        if (revealTicks < playerCount * 5 + 30) {
            drawReveal(graphics);
            drawOutlinedString(new StringBuffer("\u7ed3\u679c\u4e3a").append(resultCount[0]).append("\u4e2a")
                    .append(resultCount[1]).toString(), 120, 48, graphics, 17, 0, 16777215);
        } else {
            resultTicks++;
            if (resultTicks > 105) {
                setState((byte) 7);
                resultTicks = 0;
            } else if (resultTicks > 85) {
                drawScores(graphics);
            } else if (resultTicks > 0) {
                resultAnimation.paint(graphics);
            }
        }
        drawSoftkeys(graphics, 0, 1);
    }

    /**
     * Same sequence as drawWin with shorter phases: bomb animation for ticks 1 to 60, scores for
     * 61 to 90, then state 7.
     */
    private void drawLose(Graphics graphics) {
        drawBoard(graphics);
        if (revealTicks < playerCount * 5 + 30) {
            drawReveal(graphics);
            drawOutlinedString(new StringBuffer("\u7ed3\u679c\u4e3a").append(resultCount[0]).append("\u4e2a")
                    .append(resultCount[1]).toString(), 120, 48, graphics, 17, 0, 16777215);
        } else {
            resultTicks++;
            if (resultTicks > 90) {
                setState((byte) 7);
                resultTicks = 0;
            } else if (resultTicks > 60) {
                drawScores(graphics);
            } else if (resultTicks > 0) {
                resultAnimation.paintBomb(graphics);
            }
        }
        drawSoftkeys(graphics, 0, 1);
    }

    /**
     * Same sequence with a text line for ticks 1 to 25 and scores for 26 to 55, then state 7.
     */
    private void drawTie(Graphics graphics) {
        drawBoard(graphics);
        if (revealTicks < playerCount * 5 + 30) {
            drawReveal(graphics);
            drawOutlinedString(new StringBuffer("\u7ed3\u679c\u4e3a").append(resultCount[0]).append("\u4e2a")
                    .append(resultCount[1]).toString(), 120, 48, graphics, 17, 0, 16777215);
        } else {
            resultTicks++;
            if (resultTicks > 55) {
                setState((byte) 7);
                resultTicks = 0;
            } else if (resultTicks > 25) {
                drawScores(graphics);
            } else if (resultTicks > 0) {
                drawOutlinedString("\u672c\u5c40\u7ed3\u675f", 120, 160, graphics, 65, 0, 16777215);
            }
        }
        drawSoftkeys(graphics, 0, 1);
    }

    /**
     * Restarts the reveal at grid origin (80, 75).
     */
    private void resetReveal() {
        revealTicks = 0;
        revealX = 80;
        revealY = 75;
    }

    // Reveals every player's dice one die per frame.
    private void drawReveal(Graphics graphics) {
        revealTicks++;
        int row = 0;
        // Die i goes to row i / 5 and column i % 5, 17 pixels apart, so die 7 is player 1's third
        // die at x 80 + 34 = 114. Rows are lineHeight + 15 apart, with the dice one lineHeight
        // under each name.
        for (int die = 0; die < revealTicks && die < playerCount * 5; die++) {
            row = die / 5;
            int column = die % 5;
            drawDie(graphics, revealX + column * 17, revealY + row * (lineHeight + 10 + 5) + lineHeight,
                    players[row].hand[column]);
        }
        // Names are drawn only for rows reached so far, so each name appears with its row's first
        // die.
        for (int player = 0; player <= row; player++) {
            drawOutlinedString(players[player].nickName, revealX, revealY + player * (lineHeight + 10 + 5), graphics, 20,
                    0, 16777215);
        }
    }

    /**
     * Asks whether to continue, with softkey labels 0 and 4; handleContinueKeys handles the
     * answer.
     */
    private void drawContinue(Graphics graphics) {
        drawBoard(graphics);
        graphics.setColor(16777215);
        drawOutlinedString("\u662f\u5426\u7ee7\u7eed", 120, 160, graphics, 65, 0, 16777215);
        drawSoftkeys(graphics, 0, 4);
    }

    private static void setPlayerCount(int playerCount) {
        // The player array is allocated only when start has set needPlayerInit. Later CN-BEGIN
        // packets in the same game reuse it and only reset each entry.
        if (needPlayerInit) {
            DiceGameCanvas.playerCount = playerCount;
            players = new PlayerData[DiceGameCanvas.playerCount];
            for (int player = 0; player < DiceGameCanvas.playerCount; player++) {
                players[player] = new PlayerData();
            }
            for (int player = 0; player < DiceGameCanvas.playerCount; player++) {
                players[player].reset();
            }
            needPlayerInit = false;
            return;
        }
        DiceGameCanvas.playerCount = playerCount;
        for (int player = 0; player < DiceGameCanvas.playerCount; player++) {
            players[player].reset();
        }
    }

    // Places the other players around the table relative to the local player.
    private void assignSeats() {
        bottomPlayer = myIndex;
        // Walks the other players in turn order after the local one; index % playerCount wraps
        // past the end. With four players and myIndex 2, player 3 goes left, 0 top and 1 right.
        for (int index = myIndex + 1; index < playerCount + myIndex; index++) {
            int offset = index - myIndex;
            if (playerCount == 2) {
                if (offset == 1) {
                    topPlayer = index % playerCount;
                }
            } else if (playerCount == 3) {
                if (offset == 1) {
                    leftPlayer = index % playerCount;
                } else if (offset == 2) {
                    rightPlayer = index % playerCount;
                }
            } else if (playerCount == 4) {
                if (offset == 1) {
                    leftPlayer = index % playerCount;
                } else if (offset == 2) {
                    topPlayer = index % playerCount;
                } else if (offset == 3) {
                    rightPlayer = index % playerCount;
                }
            }
        }
    }

    /**
     * Ascending bubble sort in place; each pass shortens the scanned range by one, since the
     * largest remaining value has settled at its end. {5, 1, 3} becomes {1, 3, 5}.
     */
    private static void sortDice(byte[] dice) {
        int pass = 0;
        for (int outer = 0; outer < dice.length - 1; outer++) {
            for (int index = 0; index < dice.length - 1 - pass; index++) {
                if (dice[index] > dice[index + 1]) {
                    byte swap = dice[index];
                    dice[index] = dice[index + 1];
                    dice[index + 1] = swap;
                }
            }
            pass++;
        }
    }

    /**
     * Every change between states 0 to 7 goes through here: the old state's resources are
     * released, the pending key dropped, the ticker restarted, and the new state's images and
     * helpers created before state changes. Re-entering the same state releases and rebuilds its
     * helpers, so a second CN-TURN into state 2 gives a fresh panel and timer.
     */
    private void setState(byte newState) {
        releaseState(state);
        lastKey = 100;
        tickerX = 40;
        switch (newState) {
            case 0:
                diceImage = loadImage("gamecn/xdice");
                winRateImage = loadImage("gamecn/shenglv");
                diceAnimation = new DiceAnimation(this);
                break;
            case 1:
                {
                    diceRenderer = new DiceRenderer(this);
                    diceImage = loadImage("gamecn/xdice");
                    winRateImage = loadImage("gamecn/shenglv");
                    loadImage("gamecn/shuzi");
                    loadImage("gamecn/kuang");
                    bullHeadImage = loadImage("gamecn/niutou");
                    // The call and choice screens start a fresh timer on entry.
                    startCountdown();
                    break;
                }
            case 2:
                diceRenderer = new DiceRenderer(this);
                choicePanel = new CallPanel(this);
                diceImage = loadImage("gamecn/xdice");
                winRateImage = loadImage("gamecn/shenglv");
                bullHeadImage = loadImage("gamecn/niutou");
                startCountdown();
                break;
            case 3:
            case 4:
                resultTicks = 0;
                diceImage = loadImage("gamecn/xdice");
                resultAnimation = new SceneRenderer(this);
                winRateImage = loadImage("gamecn/shenglv");
                resetReveal();
                break;
            case 5:
                resultTicks = 0;
                diceImage = loadImage("gamecn/xdice");
                winRateImage = loadImage("gamecn/shenglv");
                resetReveal();
                break;
            case 6:
                // Player data is reset for the next round; players is still null before the first
                // CN-BEGIN.
                if (players != null) {
                    for (int player = 0; player < playerCount; player++) {
                        players[player].reset();
                    }
                }
                waitingScreen = new WaitingScreen(this);
                diceImage = loadImage("gamecn/xdice");
                break;
            case 7:
                // Placeholder 7 hides the last hand under the table until the next roll.
                for (int index = 0; index < 5; index++) {
                    myDice[index] = 7;
                }
                diceImage = loadImage("gamecn/xdice");
                break;
            default:
                break;
        }
        state = newState;
    }

    /**
     * Drops references to the old state's images and helpers, then requests garbage collection;
     * images the next state also uses are loaded again by setState.
     */
    private void releaseState(byte oldState) {
        switch (oldState) {
            case 0:
                diceImage = null;
                winRateImage = null;
                diceAnimation = null;
                // Key capture is switched back on when leaving state 0, in case
                // setInputEnabled(false) was called during the roll.
                inputEnabled = true;
                break;
            case 1:
                diceRenderer = null;
                diceImage = null;
                winRateImage = null;
                bullHeadImage = null;
                break;
            case 2:
                diceRenderer = null;
                choicePanel = null;
                diceImage = null;
                winRateImage = null;
                bullHeadImage = null;
                break;
            case 3:
            case 4:
                resultAnimation = null;
                winRateImage = null;
                break;
            case 5:
                winRateImage = null;
                break;
            case 6:
                waitingScreen = null;
                // falls through: the dice image is released as well
            case 7:
                diceImage = null;
                break;
            default:
                break;
        }
        System.gc();
    }

    public final void nextFrame() {}
}
