/*
 * Runs one client-side round of a networked arrow game on a 240x320 GameCanvas. The player walks
 * around thirty border slots laying arrows, the layout goes to the server, then the player dodges
 * the arrows other players laid, and a win or loss animation and a score table follow. Each tick
 * of nextFrame reads keys in handleInput, applies queued server lines in processMessages, paints
 * through paintScreen and flushes the buffer. screenState picks the waiting, game or help screen
 * and gameState picks the phase inside the game screen; input handlers, message handlers and paint
 * methods all move both. Outgoing requests run on short threads chosen by nextAction, and sprite
 * sets are loaded and dropped per phase, so start must run before the first frame and resetBoard
 * reloads gameplay sprites for each new round.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All round state lives in public fields shared by the frame loop, the request threads and the
 * LCDUI command callback; the class is driven from outside through start, addLines and nextFrame,
 * and leaves through leaveRoom.
 */
public final class ArrowGameCanvas extends GameCanvas implements
		CommandListener, GameCommands {
	/**
	 * Shown top-right on the help screen; releaseImages nulls it and loadImages sets it again.
	 */
	public String version = "0.5.0";

	public Command okCommand;

	public Command cancelCommand;

	public Form chatForm;

	public TextField chatField;

	/**
	 * Latest getKeyStates mask, read at the top of handleInput; the GameCanvas bits used are LEFT
	 * 4, UP 2, RIGHT 0x20 and DOWN 0x40, and paintDodge also compares whole masks such as 34,
	 * which is UP plus RIGHT.
	 */
	public int keyStates;

	/**
	 * Last key from keyPressed after translateKey; a handler sets it back to 0 once it acts, so
	 * one press triggers one action even though many frames pass before the next key.
	 */
	public int keyCode;

	/**
	 * Together with rightLimit, topLimit and bottomLimit, the field edges (30, 180, 47, 227 after
	 * initPoints) at which a flying arrow counts as gone; paintFlight and paintShots compare
	 * positions against them.
	 */
	public short leftLimit;

	public short rightLimit;

	public short topLimit;

	public short bottomLimit;

	/**
	 * Together with panMaxX, panMinY and panMaxY, the dodging area; handleInput checks the bound
	 * before each 5-pixel step, so panX 35 may still step to 30 and the player can pass each bound
	 * by up to 5 pixels.
	 */
	public short panMinX;

	public short panMaxX;

	public short panMinY;

	public short panMaxY;

	/**
	 * Slot pixel positions indexed by selectedPoint 1 to 30: slots 1 to 8 form the top row at y
	 * 17, 8 to 16 the right column at x 210, 16 to 23 the bottom row at y 257 and 23 to 30 the
	 * left column at x 0, so corners 1, 8, 16 and 23 belong to two sides; selectedPoint never
	 * reaches entry 0.
	 */
	public short[][] slotPositions;

	/**
	 * keyLeft, keyRight, keyUp and keyDown hold the device codes set in the constructor (-3, -4,
	 * -1, -2); translateKey passes them through unchanged.
	 */
	public byte keyLeft;

	public byte keyRight;

	public byte keyUp;

	public byte keyDown;

	/**
	 * Top edge of the field (47); used as the start or end y of the marker lines recorded for laid
	 * arrows.
	 */
	public short rowBase;

	/**
	 * Height of the bottom soft-key bar; most bottom-of-screen positions are computed as 320 minus
	 * it.
	 */
	public byte bottomBarHeight;

	/**
	 * Extra vertical offset for the chat-log and hint layout; initPoints sets it to 0.
	 */
	public byte topOffset;

	public Image popMenuBar;

	public Image popMenuIcons;

	public Image softKeyIcons;

	public Image topImage;

	public Image borderImage;

	public Image arrowImage;

	public Image topImageClip;

	public Image borderClip;

	/**
	 * ditiaoImage and ditiaoMirror form the bottom strip drawn by paintOverlay, and the image's
	 * height also fixes the lower end of several shot lines in paintFlight, so it must be loaded
	 * before any arrow flies.
	 */
	public Image ditiaoImage;

	public Image ditiaoMirror;

	/**
	 * Back-buffer graphics taken once in start; every paint goes here and nextFrame's
	 * flushGraphics shows it.
	 */
	public Graphics screenGraphics;

	public Font font;

	/**
	 * Set on the first paintFrame from the chosen font; initPoints divides by it, so initPoints
	 * must run only after it is known.
	 */
	public short fontHeight;

	/**
	 * Lines produced by wrapChat for the help page and the chat log; chatScroll is the first line
	 * shown.
	 */
	public Vector chatLines;

	public short chatWidth;

	public short chatScroll;

	/**
	 * Lines per page, 162 divided by fontHeight, so a font 18 pixels high gives 9 lines.
	 */
	public byte chatLinesPerPage;

	public String guideText = "";

	public Display display;

	/**
	 * Owner that receives polling switches, the frame delay, requests and the exit notice;
	 * leaveRoom and startNetworkRequest do nothing when it is null.
	 */
	public PacketListener client;

	/**
	 * Highlighted entry of the two-item soft menu: 0 opens help, 1 quits; up and down wrap between
	 * them.
	 */
	public byte menuSelection;

	/**
	 * Menu y, latched from the first drawMenu call after resetSelection sets it to 0.
	 */
	public short menuTop;

	public boolean softMenuOpen;

	/**
	 * First shot of the current batch while dodging; on the score table the same field counts
	 * frames and moves the game on after 150.
	 */
	public short firstShotIndex = 1;

	/**
	 * Frames left in the layout timer (600 from SM-BEGIN) or in the dodge warm-up (39 from
	 * SM-SETTLED); the screen shows it divided by 10.
	 */
	public short countdown = 1;

	public byte dotsFrame;

	/**
	 * Frames spent on the waiting screen, wrapping at 2500; above 1500 a quit is requested, and in
	 * subState 6 above 500 the room is left.
	 */
	public short stateTimer;

	/**
	 * Chat text after StringUtil.encode, read by the chat request thread.
	 */
	public String talkText = "";

	/**
	 * Ring of the last five chat messages in slots 1 to 5; slot 0 stays unused.
	 */
	public String[] savedChat;

	/**
	 * Number of filled ring slots, at most 5; 0 makes the chat log show its empty notice.
	 */
	public byte savedCount;

	/**
	 * Ring slot written last.
	 */
	public byte savedIndex;

	/**
	 * Chat message scrolling in the bottom box; null or empty means none is showing.
	 */
	public String lastChat = "";

	public String marqueeText = "";

	/**
	 * Count of finished passes of lastChat; at 2 the next paintMarquee resets it and may take a
	 * new message, so each message scrolls twice.
	 */
	public byte chatMarqueeState;

	public short chatMarqueeX;

	public short marqueeX;

	/**
	 * True while paintMarquee may take a new message; it turns false once one is taken and stays
	 * false until two passes end.
	 */
	public boolean chatMarqueeFirst = true;

	public Image bloodImage;

	public Image bloodstainImage;

	public Image charsBzzImage;

	public Image charsMoveImage;

	public Image charsMoveMirror;

	public Image drumImage;

	public Image drumMirror;

	public Image jhxeImage;

	public Image sleeveImage;

	public Image sleeveMirror;

	public Image winImage;

	public Image wlgsImage;

	public Image attackArrowImage;

	/**
	 * bg2Image and bg2Mirror are drawn bottom-left-anchored at x 0 and 120, the two halves of the
	 * strip above the soft-key bar in paintFrame.
	 */
	public Image bg2Image;

	public Image bg2Mirror;

	public Image charsDuobiImage;

	public Image smmfImage;

	public Image charsTouzhiImage;

	public Image touzhiMirror;

	public Image duobiMirror;

	/**
	 * zhuziImage with its 180, 90 and 270 degree rotations lets one strip serve all eight flight
	 * directions of an arrow.
	 */
	public Image zhuziImage;

	public Image zhuziRot90;

	public Image zhuziRot180;

	public Image zhuziRot270;

	/**
	 * Frame counter shared by the win and loss animations; the win ends after frame 25 and the
	 * loss after 23, and resetBoard clears it.
	 */
	public byte winFrame;

	/**
	 * Number of banner tiles drawn less one, cycling 0 to 3.
	 */
	public byte bannerFrame;

	public short bannerX;

	public short bannerY;

	/**
	 * Step of the five-frame drum scene in paintWinAnim.
	 */
	public byte fireFrame;

	/**
	 * Index 0 to 23 into bloodFrames, bloodAlpha and bloodstainFrames, which each hold 24 entries.
	 */
	public byte bloodFrame;

	/**
	 * While aiming, true during the player's throw; while dodging, true during the other shooters'
	 * throw, before their arrows start to move.
	 */
	public boolean shotActive;

	/**
	 * True when no key is held during the dodge (set in nextFrame); a movement step clears it and
	 * paintDodge then draws the walking frames.
	 */
	public boolean standingStill;

	/**
	 * Set by each movement step and consumed by one paint of the still pose.
	 */
	public boolean moveDone;

	/**
	 * Throw frames indexed by row and attackFrame: row 0 for vertical shots (directions 1, 3), row
	 * 1 for leftward ones (2, 6, 7) drawn from charsTouzhiImage, row 2 for rightward ones (4, 5,
	 * 8) drawn from its mirror.
	 */
	public byte[][] attackFrames;

	public byte attackFrame;

	/**
	 * Walk step 0 to 3 of paintMove; step 3 ends the move.
	 */
	public byte moveFrame;

	/**
	 * Together with aimFramesLeft, aimFramesUp and aimFramesRight, attackArrowImage frames for the
	 * three aim markers: one row per facing value 0, 1, 2 and one column per marker.
	 */
	public byte[][] aimFramesDown;

	public byte[][] aimFramesLeft;

	public byte[][] aimFramesUp;

	public byte[][] aimFramesRight;

	/**
	 * With lastY, the walker's pixel position: paintTargetSprite copies the slot into it and
	 * paintMove steps it toward the next slot.
	 */
	public short lastX;

	public short lastY;

	/**
	 * charsMoveImage frames: row by heading (0 rightward, 1 vertical, 2 leftward on the mirror),
	 * column by moveFrame, and column 3 doubles as the standing frame.
	 */
	public byte[][] spriteTable;

	/**
	 * With swayY and swayDepth, pixel offsets of -2, 0 or +2 that make the aim markers wobble;
	 * paintSprites steps them.
	 */
	public byte swayX;

	public byte swayY;

	public byte swayDepth;

	/**
	 * Animation phase: 1 to 4 for the aim wobble, 0 to 2 for the dodge walk cycle; 0 restarts
	 * either cycle.
	 */
	public byte swayPhase;

	/**
	 * Aim spread: 0 straight, 1 and 2 the two diagonals; picks the row of the aim frame tables and
	 * becomes shotData field 3.
	 */
	public byte facing;

	public byte[] bloodFrames;

	public byte[] bloodAlpha;

	public byte[] bloodstainFrames;

	/**
	 * Slot the player stands on, 1 to 30.
	 */
	public byte selectedPoint = 1;

	/**
	 * Shot direction for the slot: 1 down, 2 left, 3 up, 4 right on the sides, and on the corners
	 * 5 down-right (slot 1), 6 down-left (slot 8), 7 up-left (slot 16), 8 up-right (slot 23).
	 */
	public byte selectedDir = 5;

	/**
	 * Heading of the current step: 1 right, 2 down, 3 left, 4 up; 0 after resetBoard.
	 */
	public byte moveDir;

	/**
	 * Phase in the game screen: 0 walking, 1 aiming, 2 walk step, 3 arrow flying, 4 dodging, 5
	 * win, 6 loss, 7 after the result is sent, 8 score table, 9 help, 10 chat log.
	 */
	public byte gameState;

	/**
	 * Screen: 1 game, 11 waiting, 16 help; 12, set on the network-error exit, paints nothing.
	 */
	public byte screenState = 11;

	/**
	 * Which waiting text is shown: 1 after start, 2 after the layout is sent, 3 after the win or
	 * loss is reported, 4 after continue, 5 after a quit request, 6 after the timeout, 7 after a
	 * NOTLOG reply.
	 */
	public byte subState = 1;

	/**
	 * With shotY, the player's own arrow while it flies, starting at the slot position.
	 */
	public short shotX;

	public short shotY;

	/**
	 * Arrows laid this round; the last used row of shotData, shotFrom and shotTo, whose rows start
	 * at 1.
	 */
	public byte shotCount;

	/**
	 * With shotTo, endpoints of the red lines that mark laid arrows, filled by paintFlight when an
	 * arrow leaves the field; 51 rows, row 0 unused.
	 */
	public short[][] shotFrom;

	public short[][] shotTo;

	/**
	 * With panY, the dodging player's position, set to 110, 149 by SM-SETTLED.
	 */
	public short panX;

	public short panY;

	/**
	 * Dodge frames: row 0 for vertical moves, row 1 leftward, row 2 rightward on the mirror,
	 * column by swayPhase.
	 */
	public byte[][] dodgeFrames;

	/**
	 * Request for startNetworkRequest: 1 send layout, 2 send win or loss, 3 next round, 4 quit, 5
	 * chat.
	 */
	public byte nextAction;

	/**
	 * Incoming lines queued by addLines and emptied by processMessages every frame.
	 */
	public Vector messages;

	/**
	 * Player ids from SM-BEGIN in slots 0 upward; slot 51 holds the player's own index as text.
	 */
	public String[] playerNames;

	/**
	 * Nicknames in the same order as playerNames.
	 */
	public String[] displayNames;

	/**
	 * Comma-separated SM-PARA fields; their count sets lastPlayerIndex.
	 */
	public String[] paramTexts;

	/**
	 * Slot 0 carries several values in turn: the arrow allowance from SM-ARROW, the "1" or "0"
	 * result sent by request 2, and the first score from SM-RES; the table shows the rest by
	 * player index.
	 */
	public String[] scores;

	/**
	 * Shot strings in rows from 1: field 0 direction, 1 x, 2 y, 3 facing, 4 slot; row 0 is scratch
	 * for message parsing. The player's own shots and incoming shots both fill rows from 1.
	 */
	public String[][] shotData;

	/**
	 * Numeric copy of shotData made on SM-SETTLED; fields 1 and 2 then move each frame as the
	 * arrow flies.
	 */
	public short[][] shotState;

	/**
	 * Last shot of the current batch; batches hold up to ten shots.
	 */
	public byte maxShot;

	/**
	 * Player count less one, from SM-PARA.
	 */
	public byte lastPlayerIndex;

	/**
	 * Shots received from others this round.
	 */
	public byte totalShots;

	/**
	 * Pixels per frame for incoming arrows.
	 */
	public byte moveStep = 5;

	/**
	 * Pixels per frame for the player's own arrow.
	 */
	public byte moveSpeed = 30;

	/**
	 * True while the score table is up.
	 */
	public boolean showingAll;

	/**
	 * True once every shot in the batch has left the field.
	 */
	public boolean allHit;

	/**
	 * Per incoming shot, set when it leaves the field; slot 0 is set by the layout-sending thread,
	 * and paintGame's timer sends the layout only while it is false.
	 */
	public boolean[] hitFlags;

	/**
	 * Makes the next paintFrame load the font and run initPoints.
	 */
	public boolean fontInit;

	/**
	 * Makes SM-BEGIN parse the player lists only once.
	 */
	public boolean firstRound;

	/**
	 * Gate for nextFrame and addLines; false before start, after leaving and while suspended.
	 */
	public boolean networkReady;

	/**
	 * False after SM-END starts a quit; later SM-BEGIN, SM-RES and SM-SETTLED lines are then
	 * dropped.
	 */
	public boolean canAct;

	/**
	 * Which score page is shown: players 0 to 4, or 5 onward.
	 */
	public boolean firstPage;

	/**
	 * Where help returns: true to the score table, false to walking.
	 */
	public boolean helpFromResults;

	/**
	 * Whether the hint in marqueeText scrolls.
	 */
	public boolean marqueeOn;

	/**
	 * Nicknames of players whose shots arrived, joined with commas; cleared on SM-BEGIN.
	 */
	public String shooterNames = "";

	public ArrowGameCanvas(PacketListener client, Display display) {
		// GameCanvas(false) keeps keyPressed events for game keys too, so every press reaches
		// keyPressed; full-screen mode gives the whole area the hard-coded 240x320 layout uses.
		super(false);
		this.setFullScreenMode(true);
		this.display = display;
		this.client = client;
		this.keyUp = -1;
		this.keyDown = -2;
		this.keyLeft = -3;
		this.keyRight = -4;
	}

	/**
	 * Screen layout constants for a 240x320 display; called once from paintFrame after fontHeight
	 * is set.
	 */
	private void initPoints() {
		this.bottomBarHeight = 33;
		this.topOffset = 0;
		this.rowBase = 47;
		this.bannerX = 40;
		this.bannerY = 42;
		// 162 pixels of text per page, e.g. 9 lines with an 18-pixel font.
		this.chatLinesPerPage = (byte) (162 / this.fontHeight);
		this.chatWidth = 210;
		this.panMinX = 35;
		this.panMaxX = 178;
		this.panMinY = 47;
		this.panMaxY = 227;
		this.leftLimit = 30;
		this.rightLimit = 180;
		this.topLimit = 47;
		this.bottomLimit = 227;
		// Board slots, clockwise around the field starting at the top left.
		this.slotPositions = new short[][] { { 0, 0 }, { 0, 17 }, { 30, 17 },
				{ 60, 17 }, { 90, 17 }, { 120, 17 }, { 150, 17 }, { 180, 17 },
				{ 210, 17 }, { 210, 47 }, { 210, 77 }, { 210, 107 },
				{ 210, 137 }, { 210, 167 }, { 210, 197 }, { 210, 227 },
				{ 210, 257 }, { 180, 257 }, { 150, 257 }, { 120, 257 },
				{ 90, 257 }, { 60, 257 }, { 30, 257 }, { 0, 257 },
				{ 0, 227 }, { 0, 197 }, { 0, 167 }, { 0, 137 }, { 0, 107 },
				{ 0, 77 }, { 0, 47 } };
	}

	private void paintScreen(Graphics graphics) {
		// Screens other than 1, 11 and 16 paint nothing, so the buffer keeps the last frame.
		switch (this.screenState) {
		case 1:
			this.paintGame(graphics);
			this.paintMarquee(graphics);
			return;
		case 11:
			this.paintWaiting(graphics);
			this.paintMarquee(graphics);
			break;
		case 16:
			this.paintHelp(graphics);
			this.paintMarquee(graphics);
			return;
		default:
			break;
		}
	}

	/**
	 * Paints the game screen and also runs round timers that advance only here: the layout
	 * countdown, the hint scroll and the score-table timer.
	 */
	private void paintGame(Graphics graphics) {
		this.paintFrame(graphics);
		// Red lines of already laid arrows go under the sprites during walking, aiming and walk
		// steps.
		if (this.gameState == 0 || this.gameState == 1
				|| this.gameState == 2) {
			graphics.setColor(255, 0, 0);
			for (byte idx = 1; idx <= this.shotCount; idx++) {
				graphics.drawLine(this.shotFrom[idx][0],
						this.shotFrom[idx][1], this.shotTo[idx][0],
						this.shotTo[idx][1]);
			}
		}
		switch (this.gameState) {
		case 0:
			this.paintTargetSprite(graphics, 1);
			break;
		case 1:
			this.paintTargetSprite(graphics, 1);
			this.paintSprites(graphics);
			break;
		case 2:
			this.paintMove(graphics);
			break;
		case 3:
			this.paintAiming(graphics);
			break;
		case 4:
			this.paintDodge(graphics);
			break;
		case 5:
			this.paintWinAnim(graphics);
			break;
		case 6:
			this.paintLoseAnim(graphics);
			break;
		case 10:
			this.paintChat(graphics);
			break;
		default:
			break;
		}
		// The layout timer runs while walking, aiming, stepping and flying, and also while help or
		// the chat log is open, so opening them does not pause it.
		if (this.gameState >= 0 && this.gameState <= 3 || this.gameState == 9
				|| this.gameState == 10) {
			// Clamped so a negative value still counts as expired.
			if (this.countdown < 0) {
				this.countdown = 0;
			}
			// Expiry sends whatever is laid, once only: the send thread sets hitFlags[0], and
			// screenState 11 keeps paintGame from running meanwhile.
			if (this.countdown == 0 && !this.hitFlags[0]) {
				// Layout time is over: send the shots placed so far.
				this.shotActive = true;
				this.shotX = 0;
				this.shotY = 0;
				this.subState = 2;
				this.stateTimer = 0;
				this.screenState = 11;
				this.attackFrame = 2;
				this.client.setPolling(true);
				this.nextAction = 1;
				this.startNetworkRequest();
				this.display.setCurrent(this);
				// As when every arrow is laid: the dodge starts standing (swayPhase 0).
				this.standingStill = true;
			} else {
				if (this.countdown == 300) {
					this.client.setPolling(true);
				}
				if (this.countdown == 200) {
					this.client.setPolling(false);
				}
				// The line shows the remaining arrows, then countdown/10: allowance "20" in
				// scores[0], 3 laid and countdown 457 give 17 and 45.
				this.countdown--;
				if (this.gameState != 9 && this.gameState != 10) {
					graphics.setColor(37, 152, 87);
					graphics.drawString(new StringBuffer(String.valueOf(Integer
							.parseInt(this.scores[0])
							- this.shotCount)).append("支箭布局:").append(
							Integer.toString(this.countdown / 10)).toString(),
							120, 243, 33);
				}
			}
		}
		// The hint moves 5 pixels per frame; the modulus 189 plus the text width lets it enter at
		// the clip's right edge (x 209) and leave fully past x 30. With a 100-pixel text marqueeX
		// runs 5 to 285, then 290 mod 289 gives 1, which is snapped to 0.
		if (this.marqueeOn) {
			this.marqueeX = (short) ((this.marqueeX += 5) % (189 + this.font
					.stringWidth(this.marqueeText)));
			if (this.marqueeX < 5) {
				this.marqueeX = 0;
			}
			graphics.setClip(30, this.topOffset + 21 + 22 + 35, 179,
					this.fontHeight);
			graphics.setColor(37, 152, 87);
			graphics.drawString(this.marqueeText, 239 - this.marqueeX - 25,
					this.topOffset + 21 + this.fontHeight + 22 + 35, 36);
			graphics.setClip(0, 0, 240, 320);
		}
		this.paintOverlay(graphics);
		// Score table, rows 16 pixels apart from bannerY plus 74, nicknames left-anchored at x 50
		// and scores right-anchored at 190.
		if (this.showingAll && this.gameState == 8) {
			graphics.setColor(37, 152, 87);
			graphics.drawString("游戏战况", 119, this.bannerY + 12 + 25, 17);
			graphics.drawString("昵称", 60, this.bannerY + 30 + 25, 17);
			graphics.drawString("得分", 180, this.bannerY + 30 + 25, 17);
			if (this.firstPage) {
				// With more than five players the first page lists players 0 to 4 and draws arrow
				// frame 3 below them; the second page lists 5 onward with frame 2 above.
				if (this.lastPlayerIndex + 1 > 5) {
					drawFrameClippedY(graphics, this.arrowImage, 3, 7, 115,
							255);
					for (byte idx = 0; idx <= 4; idx++) {
						graphics.drawString(this.displayNames[idx], 50,
								this.bannerY + 48 + idx * 16 + 26, 20);
						graphics.drawString(this.scores[idx], 190,
								this.bannerY + 48 + idx * 16 + 26, 24);
					}
				} else {
					for (byte idx = 0; idx <= this.lastPlayerIndex; idx++) {
						graphics.drawString(this.displayNames[idx], 50,
								this.bannerY + 48 + idx * 16 + 26, 20);
						graphics.drawString(this.scores[idx], 190,
								this.bannerY + 48 + idx * 16 + 26, 24);
					}
				}
			} else {
				drawFrameClippedY(graphics, this.arrowImage, 2, 7, 115, 70);
				for (byte idx = 5; idx <= this.lastPlayerIndex; idx++) {
					graphics.drawString(this.displayNames[idx], 50,
							this.bannerY + 48 + (idx - 5) * 16 + 26, 20);
					graphics.drawString(this.scores[idx], 190, this.bannerY
							+ 48 + (idx - 5) * 16 + 26, 24);
				}
			}
		}
		// On the score table firstShotIndex counts frames from 1; after 150 the round continues
		// exactly as with the continue key: resetBoard, canAct back on and request 3.
		if (this.showingAll && (this.gameState == 8 || this.gameState == 9)) {
			this.firstShotIndex = (short) (++this.firstShotIndex % 200);
			if (this.firstShotIndex > 150) {
				this.stateTimer = 0;
				this.canAct = true;
				this.subState = 4;
				this.screenState = 11;
				this.resetBoard();
				this.nextAction = 3;
				this.startNetworkRequest();
			}
		}
	}

	/**
	 * Draws the aim markers for the slot. The phase steps the sway offsets from zero: phase 1
	 * gives swayX 2, swayY -2, swayDepth -2, phase 2 returns to 0, phase 3 gives -2, 2, 2, phase 4
	 * returns to 0.
	 */
	private void paintSprites(Graphics graphics) {
		if (this.swayPhase == 0) {
			this.swayPhase = 1;
		} else if (this.swayPhase == 1) {
			this.swayX += 2;
			this.swayY -= 2;
			this.swayDepth -= 2;
			this.swayPhase = 2;
		} else if (this.swayPhase == 2) {
			this.swayX -= 2;
			this.swayY += 2;
			this.swayDepth += 2;
			this.swayPhase = 3;
		} else if (this.swayPhase == 3) {
			this.swayX -= 2;
			this.swayY += 2;
			this.swayDepth += 2;
			this.swayPhase = 4;
		} else if (this.swayPhase == 4) {
			this.swayX += 2;
			this.swayY -= 2;
			this.swayDepth -= 2;
			this.swayPhase = 1;
		}
		// Marker positions are offsets from the slot's top-left, first shifted 21 pixels up and
		// left.
		int slotX = this.slotPositions[this.selectedPoint][0];
		int slotY = this.slotPositions[this.selectedPoint][1];
		if (this.selectedDir == 1) {
			// The side marker toward the nearby corner is left out on the slots next to corners: 2
			// and 7 on the top row, 9 and 15 on the right, 22 and 17 on the bottom, 30 and 24 on
			// the left.
			if (this.selectedPoint != 2) {
				drawFrameClippedY(graphics, this.attackArrowImage,
						this.aimFramesDown[this.facing][0], 15, slotX - 21 + 6
								- 3 + this.swayX + 4, slotY - 21 + 46
								+ this.swayDepth + 5);
			}
			drawFrameClippedY(graphics, this.attackArrowImage,
					this.aimFramesDown[this.facing][1], 15, slotX - 21 + 25 - 3
							+ 4, slotY - 21 + 46 + this.swayDepth + 5);
			if (this.selectedPoint != 7) {
				drawFrameClippedY(graphics, this.attackArrowImage,
						this.aimFramesDown[this.facing][2], 15, slotX - 21 + 46
								- 3 + this.swayY + 4, slotY - 21 + 46
								+ this.swayDepth + 5);
			}
		} else if (this.selectedDir == 2) {
			if (this.selectedPoint != 9) {
				drawFrameClippedY(graphics, this.attackArrowImage,
						this.aimFramesLeft[this.facing][0], 15, slotX - 21 + 4
								+ this.swayDepth, slotY - 21 + 6 + 3
								+ this.swayY);
			}
			drawFrameClippedY(graphics, this.attackArrowImage,
					this.aimFramesLeft[this.facing][1], 15, slotX - 21 + 2
							+ this.swayY, slotY - 21 + 24 + 3);
			if (this.selectedPoint != 15) {
				drawFrameClippedY(graphics, this.attackArrowImage,
						this.aimFramesLeft[this.facing][2], 15, slotX - 21 + 6
								+ this.swayDepth, slotY - 21 + 46 + 3
								+ this.swayX);
			}
		} else if (this.selectedDir == 3) {
			if (this.selectedPoint != 22) {
				drawFrameClippedY(graphics, this.attackArrowImage,
						this.aimFramesUp[this.facing][0], 15, slotX - 21 + 6
								- 3 + this.swayY + 4, slotY - 21 + 6
								+ this.swayDepth);
			}
			drawFrameClippedY(graphics, this.attackArrowImage,
					this.aimFramesUp[this.facing][1], 15, slotX - 21 + 25 - 3
							+ 4, slotY - 21 + 4 + this.swayDepth);
			if (this.selectedPoint != 17) {
				drawFrameClippedY(graphics, this.attackArrowImage,
						this.aimFramesUp[this.facing][2], 15, slotX - 21 + 47
								- 3 + this.swayX + 4, slotY - 21 + 6
								+ this.swayDepth);
			}
		} else if (this.selectedDir == 4) {
			if (this.selectedPoint != 30) {
				drawFrameClippedY(graphics, this.attackArrowImage,
						this.aimFramesRight[this.facing][0], 15, slotX - 21 + 47
								+ this.swayDepth, slotY - 21 + 6 + this.swayX);
			}
			drawFrameClippedY(graphics, this.attackArrowImage,
					this.aimFramesRight[this.facing][1], 15, slotX - 21 + 46
							+ this.swayDepth, slotY - 21 + 24);
			if (this.selectedPoint != 24) {
				drawFrameClippedY(graphics, this.attackArrowImage,
						this.aimFramesRight[this.facing][2], 15, slotX - 21 + 46
								+ this.swayDepth, slotY - 21 + 46 + this.swayY);
			}
		} else if (this.selectedDir == 5) {
			// Corner directions draw one fixed marker frame.
			drawFrameClippedY(graphics, this.attackArrowImage, 15, 15, slotX
					- 21 + 46 + this.swayDepth, slotY - 21 + 46 + this.swayY);
		} else if (this.selectedDir == 6) {
			drawFrameClippedY(graphics, this.attackArrowImage, 13, 15, slotX
					- 21 + 6 + this.swayDepth, slotY - 21 + 46 + this.swayX);
		} else if (this.selectedDir == 7) {
			drawFrameClippedY(graphics, this.attackArrowImage, 8, 15, slotX
					- 21 + 6 + this.swayY, slotY - 21 + 6 + this.swayDepth);
		} else if (this.selectedDir == 8) {
			drawFrameClippedY(graphics, this.attackArrowImage, 10, 15, slotX
					- 21 + 47 + this.swayX, slotY - 21 + 6 + this.swayY);
		}
	}

	/**
	 * Draws the player standing on the slot and copies the slot into lastX and lastY so the next
	 * walk step starts there; corners and the left column use fixed rows, the right column uses
	 * the mirror 2 pixels further left, and the top and bottom rows use row variant, which every
	 * shown caller passes as 1.
	 */
	private void paintTargetSprite(Graphics graphics, int variant) {
		if (this.selectedPoint == 1) {
			drawFrameClippedY(graphics, this.charsMoveImage,
					this.spriteTable[0][3], 31,
					this.slotPositions[this.selectedPoint][0],
					this.slotPositions[this.selectedPoint][1]);
		} else if (this.selectedPoint == 8) {
			drawFrameClippedY(graphics, this.charsMoveMirror,
					this.spriteTable[2][3], 31,
					this.slotPositions[this.selectedPoint][0],
					this.slotPositions[this.selectedPoint][1]);
		} else if (this.selectedPoint == 16) {
			drawFrameClippedY(graphics, this.charsMoveMirror,
					this.spriteTable[2][3], 31,
					this.slotPositions[this.selectedPoint][0],
					this.slotPositions[this.selectedPoint][1]);
		} else if (this.selectedPoint == 23) {
			drawFrameClippedY(graphics, this.charsMoveImage,
					this.spriteTable[0][3], 31,
					this.slotPositions[this.selectedPoint][0],
					this.slotPositions[this.selectedPoint][1]);
		} else if (this.selectedPoint >= 2 && this.selectedPoint <= 7) {
			drawFrameClippedY(graphics, this.charsMoveImage,
					this.spriteTable[variant][3], 31,
					this.slotPositions[this.selectedPoint][0],
					this.slotPositions[this.selectedPoint][1]);
		} else if (this.selectedPoint >= 9 && this.selectedPoint <= 15) {
			drawFrameClippedY(graphics, this.charsMoveMirror,
					this.spriteTable[2][3], 31,
					this.slotPositions[this.selectedPoint][0] - 2,
					this.slotPositions[this.selectedPoint][1]);
		} else if (this.selectedPoint >= 17 && this.selectedPoint <= 22) {
			drawFrameClippedY(graphics, this.charsMoveImage,
					this.spriteTable[variant][3], 31,
					this.slotPositions[this.selectedPoint][0],
					this.slotPositions[this.selectedPoint][1]);
		} else if (this.selectedPoint >= 24 && this.selectedPoint <= 30) {
			drawFrameClippedY(graphics, this.charsMoveImage,
					this.spriteTable[0][3], 31,
					this.slotPositions[this.selectedPoint][0],
					this.slotPositions[this.selectedPoint][1]);
		}
		this.lastX = this.slotPositions[this.selectedPoint][0];
		this.lastY = this.slotPositions[this.selectedPoint][1];
	}

	/**
	 * Moves the walker 7 pixels on steps 0 to 2 and 9 on step 3, so one walk covers 7*3+9 = 30
	 * pixels, the slot spacing, and then returns to walking state 0. The position changes before
	 * drawing.
	 */
	private void paintMove(Graphics graphics) {
		if (this.moveFrame == 3) {
			this.gameState = 0;
			if (this.moveDir == 1) {
				this.lastX += 9;
			} else if (this.moveDir == 3) {
				this.lastX -= 9;
			} else if (this.moveDir == 2) {
				this.lastY += 9;
			} else if (this.moveDir == 4) {
				this.lastY -= 9;
			}
		} else if (this.moveDir == 1) {
			this.lastX += 7;
		} else if (this.moveDir == 3) {
			this.lastX -= 7;
		} else if (this.moveDir == 2) {
			this.lastY += 7;
		} else if (this.moveDir == 4) {
			this.lastY -= 7;
		}
		// Horizontal walking bobs 4 pixels up on even steps; vertical walking uses row 1 without a
		// bob.
		if (this.moveDir % 2 == 1) {
			if (this.moveDir == 1) {
				drawFrameClippedY(graphics, this.charsMoveImage,
						this.spriteTable[0][this.moveFrame], 31, this.lastX,
						this.moveFrame % 2 == 0 ? this.lastY - 4 : this.lastY);
			} else {
				drawFrameClippedY(graphics, this.charsMoveMirror,
						this.spriteTable[2][this.moveFrame], 31, this.lastX,
						this.moveFrame % 2 == 0 ? this.lastY - 4 : this.lastY);
			}
		} else {
			drawFrameClippedY(graphics, this.charsMoveImage,
					this.spriteTable[1][this.moveFrame], 31, this.lastX,
					this.lastY);
		}
		// Wraps to 0 after step 3, ready for the next walk.
		this.moveFrame = (byte) (++this.moveFrame % 4);
	}

	/**
	 * Draws the batch firstShotIndex to maxShot. While shotActive it shows each shooter's throw at
	 * the shot's slot and no arrow; afterwards it shows the shooter standing and moves each arrow
	 * moveStep pixels along its direction and facing, setting hitFlags when it crosses a field
	 * edge.
	 */
	private void paintShots(Graphics graphics) {
		for (int shot = this.firstShotIndex; shot <= this.maxShot; shot++) {
			if (this.shotActive) {
				if (this.attackFrame != 5) {
					if (this.shotState[shot][0] == 1
							|| this.shotState[shot][0] == 3) {
						drawFrameClippedY(graphics, this.charsTouzhiImage,
								this.attackFrames[0][this.attackFrame], 36,
								Integer.parseInt(this.shotData[shot][1]),
								Integer.parseInt(this.shotData[shot][2]));
					} else if (this.shotState[shot][0] == 2
							|| this.shotState[shot][0] == 6
							|| this.shotState[shot][0] == 7) {
						drawFrameClippedY(graphics, this.charsTouzhiImage,
								this.attackFrames[1][this.attackFrame], 36,
								Integer.parseInt(this.shotData[shot][1]),
								Integer.parseInt(this.shotData[shot][2]));
					} else if (this.shotState[shot][0] == 4
							|| this.shotState[shot][0] == 5
							|| this.shotState[shot][0] == 8) {
						drawFrameClippedY(graphics, this.touzhiMirror,
								this.attackFrames[2][this.attackFrame], 36,
								Integer.parseInt(this.shotData[shot][1]),
								Integer.parseInt(this.shotData[shot][2]));
					}
				}
			} else {
				if (this.shotState[shot][0] == 1
						|| this.shotState[shot][0] == 3) {
					drawFrameClippedY(graphics, this.charsMoveImage, 3, 31,
							Integer.parseInt(this.shotData[shot][1]),
							Integer.parseInt(this.shotData[shot][2]));
				} else if (this.shotState[shot][0] == 2
						|| this.shotState[shot][0] == 6
						|| this.shotState[shot][0] == 7) {
					drawFrameClippedY(graphics, this.charsMoveMirror, 5, 31,
							Integer.parseInt(this.shotData[shot][1]),
							Integer.parseInt(this.shotData[shot][2]));
				} else if (this.shotState[shot][0] == 4
						|| this.shotState[shot][0] == 5
						|| this.shotState[shot][0] == 8) {
					drawFrameClippedY(graphics, this.charsMoveImage, 0, 31,
							Integer.parseInt(this.shotData[shot][1]),
							Integer.parseInt(this.shotData[shot][2]));
				}
				// Each case moves the arrow inside the draw call (the compound assignment writes
				// shotState before the value is passed) and tests one coordinate against one
				// limit; direction 5 from slot 1 at x 0 reaches rightLimit 180 after 36 steps of
				// 5.
				if (this.shotState[shot][0] == 5) {
					drawFrameClipped(graphics, this.zhuziRot270, 0, 30,
							this.shotState[shot][1] += this.moveStep,
							this.shotState[shot][2] += this.moveStep);
					if (this.shotState[shot][1] >= this.rightLimit) {
						this.hitFlags[shot] = true;
					}
				} else if (this.shotState[shot][0] == 6) {
					drawFrameClippedY(graphics, this.zhuziImage, 1, 30,
							this.shotState[shot][1] -= this.moveStep,
							this.shotState[shot][2] += this.moveStep);
					if (this.shotState[shot][1] <= this.leftLimit) {
						this.hitFlags[shot] = true;
					}
				} else if (this.shotState[shot][0] == 7) {
					drawFrameClipped(graphics, this.zhuziRot90, 1, 30,
							this.shotState[shot][1] -= this.moveStep,
							this.shotState[shot][2] -= this.moveStep);
					if (this.shotState[shot][1] <= this.leftLimit) {
						this.hitFlags[shot] = true;
					}
				} else if (this.shotState[shot][0] == 8) {
					drawFrameClippedY(graphics, this.zhuziRot180, 0, 30,
							this.shotState[shot][1] += this.moveStep,
							this.shotState[shot][2] -= this.moveStep);
					if (this.shotState[shot][1] >= this.rightLimit) {
						this.hitFlags[shot] = true;
					}
				} else if (this.shotState[shot][0] == 1) {
					if (this.shotState[shot][3] == 0) {
						drawFrameClippedY(graphics, this.zhuziImage, 0, 30,
								this.shotState[shot][1],
								this.shotState[shot][2] += this.moveStep);
						if (this.shotState[shot][2] >= this.bottomLimit) {
							this.hitFlags[shot] = true;
						}
					} else if (this.shotState[shot][3] == 1) {
						drawFrameClippedY(graphics, this.zhuziImage, 1, 30,
								this.shotState[shot][1] -= this.moveStep,
								this.shotState[shot][2] += this.moveStep);
						if (this.shotState[shot][1] <= this.leftLimit) {
							this.hitFlags[shot] = true;
						}
					} else if (this.shotState[shot][3] == 2) {
						drawFrameClipped(graphics, this.zhuziRot270, 0, 30,
								this.shotState[shot][1] += this.moveStep,
								this.shotState[shot][2] += this.moveStep);
						if (this.shotState[shot][1] >= this.rightLimit) {
							this.hitFlags[shot] = true;
						}
					}
				} else if (this.shotState[shot][0] == 2) {
					if (this.shotState[shot][3] == 0) {
						drawFrameClipped(graphics, this.zhuziRot90, 0, 30,
								this.shotState[shot][1] -= this.moveStep,
								this.shotState[shot][2]);
						if (this.shotState[shot][1] <= this.leftLimit) {
							this.hitFlags[shot] = true;
						}
					} else if (this.shotState[shot][3] == 1) {
						drawFrameClipped(graphics, this.zhuziRot90, 1, 30,
								this.shotState[shot][1] -= this.moveStep,
								this.shotState[shot][2] -= this.moveStep);
						if (this.shotState[shot][2] <= this.topLimit) {
							this.hitFlags[shot] = true;
						}
					} else if (this.shotState[shot][3] == 2) {
						drawFrameClippedY(graphics, this.zhuziImage, 1, 30,
								this.shotState[shot][1] -= this.moveStep,
								this.shotState[shot][2] += this.moveStep);
						if (this.shotState[shot][2] >= this.bottomLimit) {
							this.hitFlags[shot] = true;
						}
					}
				} else if (this.shotState[shot][0] == 3) {
					if (this.shotState[shot][3] == 0) {
						drawFrameClippedY(graphics, this.zhuziRot180, 1, 30,
								this.shotState[shot][1],
								this.shotState[shot][2] -= this.moveStep);
						if (this.shotState[shot][2] <= this.topLimit) {
							this.hitFlags[shot] = true;
						}
					} else if (this.shotState[shot][3] == 1) {
						drawFrameClipped(graphics, this.zhuziRot90, 1, 30,
								this.shotState[shot][1] -= this.moveStep,
								this.shotState[shot][2] -= this.moveStep);
						if (this.shotState[shot][1] <= this.leftLimit) {
							this.hitFlags[shot] = true;
						}
					} else if (this.shotState[shot][3] == 2) {
						drawFrameClippedY(graphics, this.zhuziRot180, 0, 30,
								this.shotState[shot][1] += this.moveStep,
								this.shotState[shot][2] -= this.moveStep);
						if (this.shotState[shot][1] >= this.rightLimit) {
							this.hitFlags[shot] = true;
						}
					}
				} else if (this.shotState[shot][0] == 4) {
					if (this.shotState[shot][3] == 0) {
						drawFrameClipped(graphics, this.zhuziRot270, 1, 30,
								this.shotState[shot][1] += this.moveStep,
								this.shotState[shot][2]);
						if (this.shotState[shot][1] >= this.rightLimit) {
							this.hitFlags[shot] = true;
						}
					} else if (this.shotState[shot][3] == 1) {
						drawFrameClippedY(graphics, this.zhuziRot180, 0, 30,
								this.shotState[shot][1] += this.moveStep,
								this.shotState[shot][2] -= this.moveStep);
						if (this.shotState[shot][2] <= this.topLimit) {
							this.hitFlags[shot] = true;
						}
					} else if (this.shotState[shot][3] == 2) {
						drawFrameClipped(graphics, this.zhuziRot270, 0, 30,
								this.shotState[shot][1] += this.moveStep,
								this.shotState[shot][2] += this.moveStep);
						if (this.shotState[shot][2] >= this.bottomLimit) {
							this.hitFlags[shot] = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Advances the dodge: checks whether the batch is through, moves to the next batch or to the
	 * win setup, steps the throw animation and draws the arrows. The scan leaves allHit true only
	 * if every hitFlags entry of the batch is set; an empty range leaves it unchanged.
	 */
	private void paintSettling(Graphics graphics) {
		if (this.maxShot <= this.totalShots) {
			for (int shot = this.firstShotIndex; shot <= this.maxShot; shot++) {
				if (!this.hitFlags[shot]) {
					this.allHit = false;
					break;
				}
				this.allHit = true;
			}
			if (this.allHit) {
				// The last batch finished, so the player survived. Gameplay sprites are dropped
				// and collected before the win and loss images load, so the two sets are not held
				// at once.
				if (this.maxShot == this.totalShots) {
					// Every shot has flown past: the player survived.
					this.client.setPolling(true);
					try {
						this.charsMoveImage = null;
						this.charsMoveMirror = null;
						this.charsDuobiImage = null;
						this.duobiMirror = null;
						this.charsTouzhiImage = null;
						this.touzhiMirror = null;
						this.zhuziImage = null;
						this.zhuziRot180 = null;
						this.zhuziRot90 = null;
						this.zhuziRot270 = null;
						this.attackArrowImage = null;
						this.sleeveImage = null;
						System.gc();
						this.winImage = Image.createImage("/gamesm/win.png");
						this.wlgsImage = Image.createImage("/gamesm/wlgs.png");
						this.bloodImage = Image
								.createImage("/gamesm/blood.png");
						this.bloodstainImage = Image
								.createImage("/gamesm/bloodstain.png");
						this.drumImage = Image.createImage("/gamesm/drum.png");
						this.drumMirror = Image.createImage(this.drumImage,
								0, 0, this.drumImage.getWidth(),
								this.drumImage.getHeight(), 2);
						this.jhxeImage = Image.createImage("/gamesm/jhxe.png");
						this.sleeveImage = Image
								.createImage("/gamesm/sleeve.png");
						this.sleeveMirror = Image.createImage(
								this.sleeveImage, 0, 0, this.sleeveImage
										.getWidth(), this.sleeveImage
										.getHeight(), 2);
						// Each table has 24 entries, one per bloodFrame; an entry of -1 draws the
						// strip one frame width right of its clip, so nothing shows.
						this.bloodFrames = new byte[] { 0, 1, 2, 1, 2, 3, 3,
								3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
								4, 4 };
						this.bloodAlpha = new byte[] { -1, -1, -1, -1, -1,
								-1, -1, -1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0,
								1, 0, 1, 0, 1 };
						this.bloodstainFrames = new byte[] { -1, -1, -1, -1,
								-1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
								1, 1, 1, 1, 1 };
					} catch (IOException exception) {
						exception.printStackTrace();
					}
					this.gameState = 5;
					return;
				}
				// Move on to the next batch of up to ten shots.
				if (this.totalShots > 10) {
					// With 25 shots the first batch 1 to 10 comes from SM-SETTLED; then 25-10 = 15
					// is not below 10, giving 11 to 20; then 25-20 = 5, giving 21 to 25; the next
					// check finds maxShot equal to totalShots and wins. With 20 shots the modulo
					// branch gives 11 to 20.
					if (this.totalShots % 10 == 0) {
						this.firstShotIndex += 10;
						this.maxShot += 10;
					} else if (this.totalShots - this.maxShot < 10) {
						this.firstShotIndex += 10;
						this.maxShot += this.totalShots - this.maxShot;
					} else {
						this.maxShot += 10;
						this.firstShotIndex += 10;
					}
				} else {
					this.maxShot = this.totalShots;
				}
				// A new batch replays the throw before its arrows move.
				this.allHit = false;
				this.shotActive = true;
			}
			// attackFrame reaching 5 ends the throw, so the arrows start moving in the paintShots
			// call just below.
			this.attackFrame = (byte) (++this.attackFrame % 6);
			if (this.attackFrame == 5) {
				this.shotActive = false;
				this.attackFrame = 2;
			}
			this.paintShots(graphics);
			return;
		}
		// maxShot above totalShots takes the same win setup without the batch scan.
		this.client.setPolling(true);
		try {
			this.charsMoveImage = null;
			this.charsMoveMirror = null;
			this.charsDuobiImage = null;
			this.duobiMirror = null;
			this.charsTouzhiImage = null;
			this.touzhiMirror = null;
			this.zhuziImage = null;
			this.zhuziRot180 = null;
			this.zhuziRot90 = null;
			this.zhuziRot270 = null;
			this.attackArrowImage = null;
			this.sleeveImage = null;
			System.gc();
			this.winImage = Image.createImage("/gamesm/win.png");
			this.wlgsImage = Image.createImage("/gamesm/wlgs.png");
			this.bloodImage = Image.createImage("/gamesm/blood.png");
			this.bloodstainImage = Image.createImage("/gamesm/bloodstain.png");
			this.drumImage = Image.createImage("/gamesm/drum.png");
			this.drumMirror = Image.createImage(this.drumImage, 0, 0,
					this.drumImage.getWidth(), this.drumImage.getHeight(), 2);
			this.jhxeImage = Image.createImage("/gamesm/jhxe.png");
			this.sleeveImage = Image.createImage("/gamesm/sleeve.png");
			this.sleeveMirror = Image.createImage(this.sleeveImage, 0, 0,
					this.sleeveImage.getWidth(), this.sleeveImage.getHeight(),
					2);
			this.bloodFrames = new byte[] { 0, 1, 2, 1, 2, 3, 3, 3, 4, 4, 4,
					4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 };
			this.bloodAlpha = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, 0,
					1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1 };
			this.bloodstainFrames = new byte[] { -1, -1, -1, -1, -1, 0, 1, 1,
					1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
		} catch (IOException exception) {
			exception.printStackTrace();
		}
		this.gameState = 5;
	}

	private void paintFlight(Graphics graphics) {
		if (this.selectedDir == 5) {
			drawFrameClipped(graphics, this.zhuziRot270, 0, 30,
					this.shotX += this.moveSpeed, this.shotY += this.moveSpeed);
			if (this.shotX >= this.rightLimit) {
				this.gameState = 0;
				this.shotFrom[this.shotCount][0] = 35;
				this.shotFrom[this.shotCount][1] = this.rowBase;
				this.shotTo[this.shotCount][0] = 205;
				this.shotTo[this.shotCount][1] = (short) (210 + this.rowBase - 30);
				drawFrameClippedY(graphics, this.sleeveImage, 4, 34,
						this.shotX + 11, this.shotY + 11);
			}
		} else if (this.selectedDir == 6) {
			drawFrameClippedY(graphics, this.zhuziImage, 1, 30,
					this.shotX -= this.moveSpeed, this.shotY += this.moveSpeed);
			if (this.shotX <= this.leftLimit) {
				this.gameState = 0;
				this.shotFrom[this.shotCount][0] = 205;
				this.shotFrom[this.shotCount][1] = this.rowBase;
				this.shotTo[this.shotCount][0] = 35;
				this.shotTo[this.shotCount][1] = (short) (210 + (this.rowBase - 30));
				drawFrameClippedY(graphics, this.sleeveImage, 4, 34,
						this.shotX - 11, this.shotY + 11);
			}
		} else if (this.selectedDir == 7) {
			drawFrameClipped(graphics, this.zhuziRot90, 1, 30,
					this.shotX -= this.moveSpeed, this.shotY -= this.moveSpeed);
			if (this.shotX <= this.leftLimit) {
				this.gameState = 0;
				this.shotFrom[this.shotCount][0] = 205;
				this.shotFrom[this.shotCount][1] = (short) (320 - this.ditiaoImage
						.getHeight() - 30);
				this.shotTo[this.shotCount][0] = 35;
				this.shotTo[this.shotCount][1] = (short) (this.rowBase + 30);
				drawFrameClippedY(graphics, this.sleeveImage, 4, 34,
						this.shotX - 11, this.shotY - 11);
			}
		} else if (this.selectedDir == 8) {
			drawFrameClippedY(graphics, this.zhuziRot180, 0, 30,
					this.shotX += this.moveSpeed, this.shotY -= this.moveSpeed);
			if (this.shotX >= this.rightLimit) {
				this.gameState = 0;
				this.shotFrom[this.shotCount][0] = 35;
				this.shotFrom[this.shotCount][1] = (short) (320 - this.ditiaoImage
						.getHeight() - 30);
				this.shotTo[this.shotCount][0] = 205;
				this.shotTo[this.shotCount][1] = (short) (this.rowBase + 30);
				drawFrameClippedY(graphics, this.sleeveImage, 4, 34,
						this.shotX + 11, this.shotY - 11);
			}
		} else if (this.selectedDir == 1) {
			// For straight directions facing selects the straight path or one of the diagonals,
			// each with its own edge test and line endpoints computed from the slot.
			if (this.facing == 0) {
				drawFrameClippedY(graphics, this.zhuziImage, 0, 30,
						this.shotX, this.shotY += this.moveSpeed);
				if (this.shotY >= this.bottomLimit) {
					this.gameState = 0;
					this.shotFrom[this.shotCount][0] = (short) (this.slotPositions[this.selectedPoint][0] + 15);
					this.shotFrom[this.shotCount][1] = this.rowBase;
					this.shotTo[this.shotCount][0] = (short) (this.slotPositions[this.selectedPoint][0] + 15);
					this.shotTo[this.shotCount][1] = (short) (320 - this.ditiaoImage
							.getHeight() - 30);
					drawFrameClippedY(graphics, this.sleeveImage, 4, 34,
							this.shotX, this.shotY + 11);
				}
			} else if (this.facing == 1) {
				drawFrameClippedY(graphics, this.zhuziImage, 1, 30,
						this.shotX -= this.moveSpeed,
						this.shotY += this.moveSpeed);
				if (this.shotX <= this.leftLimit) {
					this.gameState = 0;
					this.shotFrom[this.shotCount][0] = (short) (this.slotPositions[this.selectedPoint][0] + 15);
					this.shotFrom[this.shotCount][1] = this.rowBase;
					this.shotTo[this.shotCount][0] = 35;
					this.shotTo[this.shotCount][1] = (short) (this.slotPositions[this.selectedPoint][0] + 15 + 17 + this.topOffset);
					drawFrameClippedY(graphics, this.sleeveImage, 4, 34,
							this.shotX - 11, this.shotY + 11);
				}
			} else if (this.facing == 2) {
				drawFrameClipped(graphics, this.zhuziRot270, 0, 30,
						this.shotX += this.moveSpeed,
						this.shotY += this.moveSpeed);
				if (this.shotX >= this.rightLimit) {
					this.gameState = 0;
					this.shotFrom[this.shotCount][0] = (short) (this.slotPositions[this.selectedPoint][0] + 15);
					this.shotFrom[this.shotCount][1] = this.rowBase;
					this.shotTo[this.shotCount][0] = 205;
					this.shotTo[this.shotCount][1] = (short) (240 - (this.slotPositions[this.selectedPoint][0] + 15) + this.topOffset + 17);
					drawFrameClippedY(graphics, this.sleeveImage, 4, 34,
							this.shotX + 11, this.shotY + 11);
				}
			}
		} else if (this.selectedDir == 2) {
			if (this.facing == 0) {
				drawFrameClipped(graphics, this.zhuziRot90, 0, 30,
						this.shotX -= this.moveSpeed, this.shotY);
				if (this.shotX <= this.leftLimit) {
					this.gameState = 0;
					this.shotFrom[this.shotCount][0] = (short) (this.slotPositions[this.selectedPoint][0] - 5);
					this.shotFrom[this.shotCount][1] = (short) (this.slotPositions[this.selectedPoint][1] + 15);
					this.shotTo[this.shotCount][0] = 35;
					this.shotTo[this.shotCount][1] = (short) (this.slotPositions[this.selectedPoint][1] + 15);
					drawFrameClippedY(graphics, this.sleeveImage, 4, 34,
							this.shotX - 11, this.shotY);
				}
			} else if (this.facing == 1) {
				drawFrameClipped(graphics, this.zhuziRot90, 1, 30,
						this.shotX -= this.moveSpeed,
						this.shotY -= this.moveSpeed);
				if (this.shotY <= this.topLimit) {
					this.gameState = 0;
					this.shotFrom[this.shotCount][0] = 205;
					this.shotFrom[this.shotCount][1] = (short) (this.slotPositions[this.selectedPoint][1] + 15);
					// Slot 15 gets the fixed end point 35, rowBase+15; other slots end on the top
					// edge at rowBase, with x derived from the slot's y.
					if (this.selectedPoint != 15) {
						this.shotTo[this.shotCount][0] = (short) (240 - (this.slotPositions[this.selectedPoint][1] + 15) + this.topOffset + 17);
						this.shotTo[this.shotCount][1] = this.rowBase;
					} else {
						this.shotTo[this.shotCount][0] = 35;
						this.shotTo[this.shotCount][1] = (short) (this.rowBase + 15);
					}
					drawFrameClippedY(graphics, this.sleeveImage, 4, 34,
							this.shotX - 11, this.shotY - 11);
				}
			} else if (this.facing == 2) {
				drawFrameClippedY(graphics, this.zhuziImage, 1, 30,
						this.shotX -= this.moveSpeed,
						this.shotY += this.moveSpeed);
				if (this.shotY >= this.bottomLimit) {
					this.gameState = 0;
					this.shotFrom[this.shotCount][0] = 205;
					this.shotFrom[this.shotCount][1] = (short) (this.slotPositions[this.selectedPoint][1] + 15);
					// Slot 9 likewise gets a fixed end point at x 35; other slots end at y 290
					// minus bottomBarHeight, which is 257 with the bar at 33.
					if (this.selectedPoint != 9) {
						this.shotTo[this.shotCount][0] = (short) (240 - (285 - this.bottomBarHeight - this.slotPositions[this.selectedPoint][1] + 15));
						this.shotTo[this.shotCount][1] = (short) (290 - this.bottomBarHeight);
					} else {
						this.shotTo[this.shotCount][0] = 35;
						this.shotTo[this.shotCount][1] = (short) (290 - this.bottomBarHeight - 15);
					}
					drawFrameClippedY(graphics, this.sleeveImage, 4, 34,
							this.shotX - 11, this.shotY + 11);
				}
			}
		} else if (this.selectedDir == 3) {
			if (this.facing == 0) {
				drawFrameClippedY(graphics, this.zhuziRot180, 1, 30,
						this.shotX, this.shotY -= this.moveSpeed);
				if (this.shotY <= this.topLimit) {
					this.gameState = 0;
					this.shotFrom[this.shotCount][0] = (short) (this.slotPositions[this.selectedPoint][0] + 15);
					this.shotFrom[this.shotCount][1] = this.slotPositions[this.selectedPoint][1];
					this.shotTo[this.shotCount][0] = (short) (this.slotPositions[this.selectedPoint][0] + 15);
					this.shotTo[this.shotCount][1] = this.rowBase;
					drawFrameClippedY(graphics, this.sleeveImage, 4, 34,
							this.shotX, this.shotY);
				}
			} else if (this.facing == 1) {
				drawFrameClipped(graphics, this.zhuziRot90, 1, 30,
						this.shotX -= this.moveSpeed,
						this.shotY -= this.moveSpeed);
				if (this.shotX <= this.leftLimit) {
					this.gameState = 0;
					this.shotFrom[this.shotCount][0] = (short) (this.slotPositions[this.selectedPoint][0] + 15);
					this.shotFrom[this.shotCount][1] = this.slotPositions[this.selectedPoint][1];
					this.shotTo[this.shotCount][0] = 35;
					// For slot 20 at x 90 this gives 320-105-30-4 = 181.
					this.shotTo[this.shotCount][1] = (short) (320 - (this.slotPositions[this.selectedPoint][0] + 15) - 30 - 4);
					drawFrameClippedY(graphics, this.sleeveImage, 4, 34,
							this.shotX - 11, this.shotY - 11);
				}
			} else if (this.facing == 2) {
				drawFrameClippedY(graphics, this.zhuziRot180, 0, 30,
						this.shotX += this.moveSpeed,
						this.shotY -= this.moveSpeed);
				if (this.shotX >= this.rightLimit) {
					this.gameState = 0;
					this.shotFrom[this.shotCount][0] = (short) (this.slotPositions[this.selectedPoint][0] + 15 + 4);
					this.shotFrom[this.shotCount][1] = this.slotPositions[this.selectedPoint][1];
					this.shotTo[this.shotCount][0] = 205;
					this.shotTo[this.shotCount][1] = (short) (290 - this.bottomBarHeight - (240 - (this.slotPositions[this.selectedPoint][0] + 15) - 30));
					drawFrameClippedY(graphics, this.sleeveImage, 4, 34,
							this.shotX + 11, this.shotY - 11);
				}
			}
		} else if (this.selectedDir == 4) {
			if (this.facing == 0) {
				drawFrameClipped(graphics, this.zhuziRot270, 1, 30,
						this.shotX += this.moveSpeed, this.shotY);
				if (this.shotX >= this.rightLimit) {
					this.gameState = 0;
					// Lines of rightward shots start 35 pixels right of the slot.
					this.shotFrom[this.shotCount][0] = (short) (this.slotPositions[this.selectedPoint][0] + 35);
					this.shotFrom[this.shotCount][1] = (short) (this.slotPositions[this.selectedPoint][1] + 15);
					this.shotTo[this.shotCount][0] = 205;
					this.shotTo[this.shotCount][1] = (short) (this.slotPositions[this.selectedPoint][1] + 15);
					drawFrameClippedY(graphics, this.sleeveImage, 4, 34,
							this.shotX + 11, this.shotY);
				}
			} else if (this.facing == 1) {
				drawFrameClippedY(graphics, this.zhuziRot180, 0, 30,
						this.shotX += this.moveSpeed,
						this.shotY -= this.moveSpeed);
				if (this.shotY <= this.topLimit) {
					this.gameState = 0;
					this.shotFrom[this.shotCount][0] = (short) (this.slotPositions[this.selectedPoint][0] + 35);
					this.shotFrom[this.shotCount][1] = (short) (this.slotPositions[this.selectedPoint][1] + 15);
					if (this.selectedPoint != 24) {
						this.shotTo[this.shotCount][0] = (short) (this.slotPositions[this.selectedPoint][1] + 15 - 35 + 19 - this.topOffset);
						this.shotTo[this.shotCount][1] = this.rowBase;
					} else {
						this.shotTo[this.shotCount][0] = 205;
						this.shotTo[this.shotCount][1] = (short) (this.rowBase + 15);
					}
					drawFrameClippedY(graphics, this.sleeveImage, 4, 34,
							this.shotX + 11, this.shotY - 11);
				}
			} else if (this.facing == 2) {
				drawFrameClipped(graphics, this.zhuziRot270, 0, 30,
						this.shotX += this.moveSpeed,
						this.shotY += this.moveSpeed);
				if (this.shotY >= this.bottomLimit) {
					this.gameState = 0;
					this.shotFrom[this.shotCount][0] = (short) (this.slotPositions[this.selectedPoint][0] + 35);
					this.shotFrom[this.shotCount][1] = (short) (this.slotPositions[this.selectedPoint][1] + 15);
					if (this.selectedPoint != 30) {
						this.shotTo[this.shotCount][0] = (short) (280 - this.slotPositions[this.selectedPoint][1] + 15 - 35 + 12);
						this.shotTo[this.shotCount][1] = (short) (290 - this.bottomBarHeight);
					} else {
						this.shotTo[this.shotCount][0] = 205;
						this.shotTo[this.shotCount][1] = (short) (290 - this.bottomBarHeight - 15);
					}
					drawFrameClippedY(graphics, this.sleeveImage, 4, 34,
							this.shotX + 11, this.shotY + 11);
				}
			}
		}
		// All allowed arrows placed: send the layout.
		if (this.shotCount == Integer.parseInt(this.scores[0])
				&& this.gameState == 0) {
			this.shotActive = true;
			this.attackFrame = 2;
			this.shotX = 0;
			this.shotY = 0;
			this.subState = 2;
			this.stateTimer = 0;
			this.screenState = 11;
			this.client.setPolling(true);
			this.nextAction = 1;
			this.startNetworkRequest();
			// Resets firstShotIndex to 1 so the dodge batches start with the first incoming shot.
			this.firstShotIndex = 1;
			this.standingStill = true;
		}
	}

	/**
	 * Runs the throw for the shot just laid: while shotActive it shows throw frames by direction
	 * group and starts the flight once attackFrame passes 2; when attackFrame wraps to 5 the next
	 * call turns it into 2 with shotActive off, and the standing sprite stays while paintFlight
	 * finishes.
	 */
	private void paintAiming(Graphics graphics) {
		if (this.attackFrame == 5) {
			this.attackFrame = 2;
			this.shotActive = false;
		}
		if (this.shotActive) {
			if (this.selectedDir == 1 || this.selectedDir == 3) {
				drawFrameClippedY(graphics, this.charsTouzhiImage,
						this.attackFrames[0][this.attackFrame], 36,
						this.slotPositions[this.selectedPoint][0],
						this.slotPositions[this.selectedPoint][1]);
			} else if (this.selectedDir == 2 || this.selectedDir == 6
					|| this.selectedDir == 7) {
				drawFrameClippedY(graphics, this.charsTouzhiImage,
						this.attackFrames[1][this.attackFrame], 36,
						this.slotPositions[this.selectedPoint][0],
						this.slotPositions[this.selectedPoint][1]);
			} else if (this.selectedDir == 4 || this.selectedDir == 5
					|| this.selectedDir == 8) {
				drawFrameClippedY(graphics, this.touzhiMirror,
						this.attackFrames[2][this.attackFrame], 36,
						this.slotPositions[this.selectedPoint][0],
						this.slotPositions[this.selectedPoint][1]);
			}
			if (this.attackFrame > 2) {
				this.paintFlight(graphics);
			}
			this.attackFrame = (byte) (++this.attackFrame % 6);
			return;
		}
		this.paintTargetSprite(graphics, 1);
		this.paintFlight(graphics);
	}

	/**
	 * Dodge phase. During the warm-up (countdown 1 or more) it prints the countdown; afterwards it
	 * runs paintSettling and then tests every shot of the batch with DelimitedText.overlaps
	 * against the player's position using 10 by 6 boxes, and a true result swaps in the loss
	 * images and sets state 6.
	 */
	private void paintDodge(Graphics graphics) {
		if (this.countdown < 1) {
			this.paintSettling(graphics);
			for (int shot = this.firstShotIndex; shot <= this.maxShot; shot++) {
				if (DelimitedText.overlaps(this.shotState[shot][1],
						this.shotState[shot][2], 10, 6, this.panX, this.panY,
						10, 6)) {
					// The player was hit.
					try {
						this.charsMoveImage = null;
						this.charsMoveMirror = null;
						this.charsDuobiImage = null;
						this.duobiMirror = null;
						this.charsTouzhiImage = null;
						this.touzhiMirror = null;
						this.zhuziImage = null;
						this.zhuziRot180 = null;
						this.zhuziRot90 = null;
						this.zhuziRot270 = null;
						this.attackArrowImage = null;
						this.sleeveImage = null;
						System.gc();
						this.charsBzzImage = Image
								.createImage("/gamesm/charsbzz.png");
						this.winImage = Image.createImage("/gamesm/win.png");
						this.wlgsImage = Image.createImage("/gamesm/wlgs.png");
						this.bloodImage = Image
								.createImage("/gamesm/blood.png");
						this.bloodstainImage = Image
								.createImage("/gamesm/bloodstain.png");
						this.drumImage = Image.createImage("/gamesm/drum.png");
						this.drumMirror = Image.createImage(this.drumImage,
								0, 0, this.drumImage.getWidth(),
								this.drumImage.getHeight(), 2);
						this.jhxeImage = Image.createImage("/gamesm/jhxe.png");
						this.sleeveImage = Image
								.createImage("/gamesm/sleeve.png");
						this.sleeveMirror = Image.createImage(
								this.sleeveImage, 0, 0, this.sleeveImage
										.getWidth(), this.sleeveImage
										.getHeight(), 2);
						this.bloodFrames = new byte[] { 0, 1, 2, 1, 2, 3, 3,
								3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
								4, 4 };
						this.bloodAlpha = new byte[] { -1, -1, -1, -1, -1,
								-1, -1, -1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0,
								1, 0, 1, 0, 1 };
						this.bloodstainFrames = new byte[] { -1, -1, -1, -1,
								-1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
								1, 1, 1, 1, 1 };
					} catch (IOException exception) {
						exception.printStackTrace();
					}
					this.gameState = 6;
					this.client.setPolling(true);
					return;
				}
			}
		} else {
			graphics.setColor(37, 152, 87);
			// Post-decrement: the warm-up draws 39 frames, showing 39/10 = 3 first, and ends when
			// countdown reaches 0.
			graphics.drawString(new StringBuffer("准备躲避:").append(
					Integer.toString(this.countdown-- / 10)).toString(), 120,
					243, 33);
			// The hint stops with one warm-up frame left.
			if (this.countdown == 1) {
				this.marqueeOn = false;
			}
		}
		// Pose: standingStill shows a still frame (frame 2 once right after a step, then 3) and
		// restarts the walk cycle; otherwise keyStates 34 (UP+RIGHT) or 96 (RIGHT+DOWN) use the
		// mirrored right frames, 6 (UP+LEFT) or 68 (LEFT+DOWN) the left frames, and a single key
		// falls back to moveDir.
		if (this.gameState == 4) {
			if (this.standingStill) {
				if (this.moveDone) {
					drawFrameClippedY(graphics, this.charsDuobiImage, 2, 27,
							this.panX, this.panY);
					this.moveDone = false;
					return;
				}
				drawFrameClippedY(graphics, this.charsDuobiImage, 3, 27,
						this.panX, this.panY);
				this.swayPhase = 0;
				return;
			}
			if (this.keyStates == 34 || this.keyStates == 96) {
				drawFrameClippedY(graphics, this.duobiMirror,
						this.dodgeFrames[2][this.swayPhase], 27, this.panX,
						this.panY);
			} else if (this.keyStates == 6 || this.keyStates == 68) {
				drawFrameClippedY(graphics, this.charsDuobiImage,
						this.dodgeFrames[1][this.swayPhase], 27, this.panX,
						this.panY);
			} else if (this.moveDir % 2 == 0) {
				drawFrameClippedY(graphics, this.charsDuobiImage,
						this.dodgeFrames[0][this.swayPhase], 27, this.panX,
						this.panY);
			} else if (this.moveDir == 3) {
				drawFrameClippedY(graphics, this.charsDuobiImage,
						this.dodgeFrames[1][this.swayPhase], 27, this.panX,
						this.panY);
			} else {
				drawFrameClippedY(graphics, this.duobiMirror,
						this.dodgeFrames[2][this.swayPhase], 27, this.panX,
						this.panY);
			}
			// The walk cycle runs 0, 1, 2, 1, 2 and on, so phase 0 only opens it.
			if (this.swayPhase == 0) {
				this.swayPhase = 1;
				return;
			}
			if (this.swayPhase == 1) {
				this.swayPhase = 2;
				return;
			}
			if (this.swayPhase == 2) {
				this.swayPhase = 1;
			}
		}
	}

	/**
	 * Win animation: a banner grows one 40-pixel tile per frame up to four, and a five-step drum
	 * and sleeve scene repeats. After frame 25 the images are dropped, scores[0] becomes "1",
	 * request 2 reports it and the waiting screen shows subState 3 with gameState 7.
	 */
	private void paintWinAnim(Graphics graphics) {
		this.winFrame = (byte) (++this.winFrame % 120);
		if (this.winFrame > 25) {
			this.client.setPolling(true);
			this.winImage = null;
			this.wlgsImage = null;
			this.bloodImage = null;
			this.bloodstainImage = null;
			this.drumImage = null;
			this.drumMirror = null;
			this.jhxeImage = null;
			this.sleeveImage = null;
			this.bloodFrames = null;
			this.bloodAlpha = null;
			this.bloodstainFrames = null;
			System.gc();
			// The request thread reads scores[0] after this assignment, so it sends "1".
			this.scores[0] = "1";
			this.nextAction = 2;
			this.startNetworkRequest();
			this.stateTimer = 0;
			this.screenState = 11;
			this.subState = 3;
			this.gameState = 7;
			return;
		}
		// bannerFrame 0 draws one tile at bannerX; 3 draws four, the last at bannerX+120.
		for (byte frame = 0; frame <= this.bannerFrame; frame++) {
			drawFrameClippedY(graphics, this.wlgsImage, frame, 40,
					this.bannerX + frame * 40, this.bannerY);
		}
		this.bannerFrame = (byte) (++this.bannerFrame % 4);
		graphics.setColor(0, 49, 49);
		graphics.fillArc(113, this.bannerY + 83, 16, 9, 0, 360);
		if (this.fireFrame == 0) {
			drawFrameClippedY(graphics, this.drumImage, 0, 25,
					this.bannerX + 10, this.bannerY + 57);
			drawFrameClippedY(graphics, this.drumMirror, 0, 25, 167,
					this.bannerY + 57);
			drawFrameClippedY(graphics, this.winImage, 0, 23, 110,
					this.bannerY + 50);
			graphics.fillArc(this.bannerX + 15, this.bannerY + 57 + 29, 18, 8,
					0, 360);
			graphics.fillArc(170, this.bannerY + 57 + 29, 18, 8, 0, 360);
		} else if (this.fireFrame == 1) {
			graphics.fillArc(this.bannerX + 15, this.bannerY + 57 + 29, 18, 8,
					0, 360);
			graphics.fillArc(170, this.bannerY + 57 + 29, 18, 8, 0, 360);
			drawFrameClippedY(graphics, this.drumImage, 0, 25,
					this.bannerX + 10, this.bannerY + 57);
			drawFrameClippedY(graphics, this.drumMirror, 0, 25, 167,
					this.bannerY + 57);
			drawFrameClippedY(graphics, this.winImage, 1, 23, 110,
					this.bannerY + 50);
			drawFrameClippedY(graphics, this.sleeveImage, 0, 34, 132,
					this.bannerY + 71);
			drawFrameClippedY(graphics, this.sleeveMirror, 4, 34, 77,
					this.bannerY + 71);
		} else if (this.fireFrame == 2) {
			graphics.fillArc(this.bannerX + 13, this.bannerY + 57 + 29, 20, 8,
					0, 360);
			graphics.fillArc(172, this.bannerY + 57 + 29, 20, 8, 0, 360);
			drawFrameClippedY(graphics, this.drumImage, 0, 25,
					this.bannerX + 8, this.bannerY + 57);
			drawFrameClippedY(graphics, this.drumMirror, 0, 25, 169,
					this.bannerY + 57);
			drawFrameClippedY(graphics, this.winImage, 2, 23, 110,
					this.bannerY + 50);
			drawFrameClippedY(graphics, this.sleeveImage, 4, 34, 156,
					this.bannerY + 55);
			drawFrameClippedY(graphics, this.sleeveMirror, 0, 34, 53,
					this.bannerY + 55);
			drawFrameClippedY(graphics, this.sleeveImage, 1, 34, 133,
					this.bannerY + 64);
			drawFrameClippedY(graphics, this.sleeveMirror, 3, 34, 76,
					this.bannerY + 64);
		} else if (this.fireFrame == 3) {
			graphics.fillArc(this.bannerX + 15, this.bannerY + 57 + 29, 18, 8,
					0, 360);
			graphics.fillArc(170, this.bannerY + 57 + 29, 18, 8, 0, 360);
			drawFrameClippedY(graphics, this.drumImage, 0, 25,
					this.bannerX + 10, this.bannerY + 57);
			drawFrameClippedY(graphics, this.drumMirror, 0, 25, 167,
					this.bannerY + 57);
			drawFrameClippedY(graphics, this.winImage, 2, 23, 110,
					this.bannerY + 50);
			drawFrameClippedY(graphics, this.sleeveImage, 2, 34, 133,
					this.bannerY + 66);
			drawFrameClippedY(graphics, this.sleeveMirror, 2, 34, 76,
					this.bannerY + 66);
		} else if (this.fireFrame == 4) {
			graphics.fillArc(this.bannerX + 15, this.bannerY + 57 + 29, 18, 8,
					0, 360);
			graphics.fillArc(170, this.bannerY + 57 + 29, 18, 8, 0, 360);
			drawFrameClippedY(graphics, this.drumImage, 0, 25,
					this.bannerX + 10, this.bannerY + 57);
			drawFrameClippedY(graphics, this.drumMirror, 0, 25, 167,
					this.bannerY + 57);
			drawFrameClippedY(graphics, this.winImage, 2, 23, 110,
					this.bannerY + 50);
			drawFrameClippedY(graphics, this.sleeveImage, 3, 34, 129,
					this.bannerY + 67);
			drawFrameClippedY(graphics, this.sleeveMirror, 1, 34, 80,
					this.bannerY + 67);
		}
		this.fireFrame = (byte) (++this.fireFrame % 5);
	}

	/**
	 * Loss animation over jhxeImage, stepping the three blood tables each frame. After frame 23
	 * the images are dropped, scores[0] becomes "0" and request 2 reports the loss, as in
	 * paintWinAnim.
	 */
	private void paintLoseAnim(Graphics graphics) {
		this.winFrame = (byte) (++this.winFrame % 120);
		if (this.winFrame > 23) {
			this.client.setPolling(true);
			this.winImage = null;
			this.wlgsImage = null;
			this.bloodImage = null;
			this.bloodstainImage = null;
			this.drumImage = null;
			this.drumMirror = null;
			this.jhxeImage = null;
			this.sleeveImage = null;
			this.charsBzzImage = null;
			System.gc();
			this.scores[0] = "0";
			this.nextAction = 2;
			this.startNetworkRequest();
			this.stateTimer = 0;
			this.screenState = 11;
			this.subState = 3;
			this.gameState = 7;
			return;
		}
		drawFrameClippedY(graphics, this.jhxeImage, 0, 160, this.bannerX,
				this.bannerY);
		// bloodFrames picks the charsBzzImage frame for the step, bloodAlpha the blood frame and
		// bloodstainFrames the stain frame; -1 hides a layer.
		drawFrameClippedY(graphics, this.charsBzzImage,
				this.bloodFrames[this.bloodFrame], 31, 104, this.bannerY + 70);
		drawFrameClippedY(graphics, this.bloodImage,
				this.bloodAlpha[this.bloodFrame], 15, 117, this.bannerY + 80);
		drawFrameClippedY(graphics, this.bloodstainImage,
				this.bloodstainFrames[this.bloodFrame], 40, 140,
				this.bannerY + 90);
		// Wraps after 24 steps, the tables' length.
		this.bloodFrame = (byte) (++this.bloodFrame % 24);
	}

	/**
	 * Bottom chat ticker: takes a message from ChatSource when idle, saves it in the ring and
	 * scrolls it twice through a 144-pixel box at the bottom, 10 pixels per frame.
	 */
	private void paintMarquee(Graphics graphics) {
		if (this.chatMarqueeState == 2) {
			this.chatMarqueeState = 0;
			this.chatMarqueeX = 0;
			this.chatMarqueeFirst = true;
		}
		if (this.chatMarqueeState == 0 && this.chatMarqueeFirst) {
			this.lastChat = ChatSource.getInstance().takeChat();
			if (this.lastChat != null && this.lastChat.length() > 0) {
				// Keep the last five chat messages in a ring.
				this.savedIndex++;
				// The sixth message sets savedIndex back to 1 and savedCount to 5, overwriting the
				// oldest; until then savedCount follows savedIndex.
				if (this.savedIndex > 5) {
					this.savedIndex = 1;
					this.savedCount = 5;
				} else if (this.savedCount != 5) {
					this.savedCount = this.savedIndex;
				}
				this.savedChat[this.savedIndex] = new StringBuffer(String
						.valueOf(this.savedIndex)).append("、").append(
						this.lastChat).append("。\uffe5").toString();
			}
			if (this.lastChat != null && this.lastChat.length() > 0) {
				this.chatMarqueeFirst = false;
			}
		}
		// A pass ends when the offset wraps below 10, counted in chatMarqueeState.
		if (this.lastChat != null && this.lastChat.length() > 0
				&& !this.chatMarqueeFirst && this.chatMarqueeState < 2) {
			this.chatMarqueeX = (short) ((this.chatMarqueeX += 10) % (189 + this.font
					.stringWidth(this.lastChat)));
			if (this.chatMarqueeX < 10) {
				this.chatMarqueeX = 0;
				this.chatMarqueeState++;
			}
			// The clip keeps the text inside the box; the text's left edge is 234 minus
			// chatMarqueeX.
			graphics.setClip(48, 295, 144, 20);
			graphics.setColor(255, 192, 0);
			graphics.fillRect(48, 295, 144, 20);
			graphics.setColor(8146200);
			graphics.fillRect(49, 296, 142, 18);
			graphics.setColor(255, 255, 255);
			graphics.drawString(this.lastChat, 239 - this.chatMarqueeX - 25
					+ 5 + 15, 314, 36);
			graphics.setClip(0, 0, 240, 320);
		}
	}

	/**
	 * Help page: background, then the chatLines page at chatScroll, centred. left = (240-210+6)>>1
	 * = 18; with 9 lines of 18 pixels top = ((320-162-10)>>1)+3 = 77.
	 */
	private void paintHelp(Graphics graphics) {
		this.paintBackground(graphics);
		graphics.setColor(186, 84, 0);
		int pageHeight = this.fontHeight * this.chatLinesPerPage;
		int left = 240 - this.chatWidth + 6 >> 1;
		int top = (320 - pageHeight - 10 >> 1) + 3;
		for (int line = 0; line < this.chatLinesPerPage
				&& line + this.chatScroll < this.chatLines.size(); line++) {
			graphics.drawString((String) this.chatLines
					.elementAt(this.chatScroll + line), left, top
					+ this.fontHeight * line, 20);
		}
		drawFrameClippedY(graphics, this.arrowImage, 3, 7, 118,
				320 - (this.bottomBarHeight + 15));
		graphics.setColor(16777215);
		graphics.drawString("游戏帮助", 5, 5, 20);
		graphics.setColor(16777215);
		graphics.drawString(this.version, 237, 0, 24);
	}

	/**
	 * Chat log panel: a rounded box under the header, the page of chatLines, 11-pixel border tiles
	 * along the top and both sides, and the title. It needs topImage and borderImage, which the
	 * KEY_NUM0 handler loads before entering state 10.
	 */
	private void paintChat(Graphics graphics) {
		graphics.setColor(127, 132, 70);
		graphics.fillRoundRect(5, this.topOffset + this.fontHeight + 27, 230,
				320 - this.bottomBarHeight
						- (this.topOffset + this.fontHeight + 27), 5, 5);
		graphics.setColor(0, 0, 0);
		graphics.drawRoundRect(5, this.topOffset + this.fontHeight + 27, 230,
				320 - this.bottomBarHeight
						- (this.topOffset + this.fontHeight + 27), 5, 5);
		graphics.setColor(255, 255, 255);
		int left = 240 - this.chatWidth + 6 >> 1;
		int top = this.topOffset + this.fontHeight + 30;
		for (int line = 0; line < this.chatLinesPerPage
				&& line + this.chatScroll < this.chatLines.size(); line++) {
			graphics.drawString((String) this.chatLines
					.elementAt(this.chatScroll + line), left, top
					+ this.fontHeight * line, 20);
		}
		// The left edge uses borderClip, the mirrored corner cut from borderImage.
		drawFrameClippedY(graphics, this.borderClip, 1, 11, 0, this.topOffset
				+ this.fontHeight + 22);
		for (int pos = 0; pos < 217; pos += 11) {
			drawFrameClippedY(graphics, this.borderImage, 0, 11, 11 + pos,
					this.topOffset + this.fontHeight + 22);
		}
		for (int pos = this.topOffset + this.fontHeight + 22; pos < 320 - this.bottomBarHeight; pos += 11) {
			drawFrameClippedY(graphics, this.borderClip, 0, 11, 0, 10 + pos);
		}
		for (int pos = this.topOffset + this.fontHeight + 22; pos < 320 - this.bottomBarHeight; pos += 11) {
			drawFrameClippedY(graphics, this.borderImage, 2, 11, 230, 11 + pos);
		}
		drawFrameClippedY(graphics, this.borderImage, 1, 11, 230,
				this.topOffset + this.fontHeight + 22);
		graphics.drawImage(this.topImageClip, 119, this.topOffset
				+ this.fontHeight + 28 + 3, 40);
		graphics.drawImage(this.topImage, 119, this.topOffset
				+ this.fontHeight + 28 + 3, 36);
		drawOutlinedText("聊天记录", 120, this.topOffset + this.fontHeight + 27,
				graphics, 33, 16777215, 5908232);
		drawFrameClippedY(graphics, this.arrowImage, 3, 7, 222,
				320 - (this.bottomBarHeight + 10));
	}

	/**
	 * Left empty; pausing has no effect here.
	 */
	public final void pause() {
	}

	/**
	 * Drops images, tables and round data for leaving the room. Only start, through loadImages,
	 * rebuilds all of them, while resetBoard rebuilds just the gameplay sprites and per-round
	 * arrays. Both callers clear networkReady right after, which stops nextFrame.
	 */
	private void releaseImages() {
		this.ditiaoImage = null;
		this.ditiaoMirror = null;
		this.bloodImage = null;
		this.topImage = null;
		this.borderImage = null;
		this.bloodstainImage = null;
		this.charsBzzImage = null;
		this.charsMoveImage = null;
		this.charsMoveMirror = null;
		this.drumImage = null;
		this.drumMirror = null;
		this.jhxeImage = null;
		this.sleeveImage = null;
		this.sleeveMirror = null;
		this.topImageClip = null;
		this.borderClip = null;
		this.winImage = null;
		this.wlgsImage = null;
		this.attackArrowImage = null;
		this.bg2Image = null;
		this.savedCount = 0;
		this.savedIndex = 0;
		this.bg2Mirror = null;
		this.smmfImage = null;
		this.charsDuobiImage = null;
		this.duobiMirror = null;
		this.charsTouzhiImage = null;
		this.touzhiMirror = null;
		this.zhuziImage = null;
		this.zhuziRot180 = null;
		this.zhuziRot90 = null;
		this.zhuziRot270 = null;
		this.popMenuIcons = null;
		this.softKeyIcons = null;
		this.popMenuBar = null;
		this.arrowImage = null;
		this.version = null;
		this.talkText = null;
		this.savedChat = null;
		this.lastChat = null;
		this.marqueeText = null;
		this.guideText = null;
		this.slotPositions = null;
		this.attackFrames = null;
		this.aimFramesLeft = null;
		this.aimFramesUp = null;
		this.aimFramesRight = null;
		this.spriteTable = null;
		this.bloodFrames = null;
		this.bloodAlpha = null;
		this.bloodstainFrames = null;
		this.shotFrom = null;
		this.shotTo = null;
		this.dodgeFrames = null;
		this.font = null;
		this.playerNames = null;
		this.displayNames = null;
		this.paramTexts = null;
		this.shotData = null;
		this.scores = null;
		this.hitFlags = null;
		this.shotState = null;
		this.chatLines = null;
		this.screenGraphics = null;
		this.messages = null;
		this.okCommand = null;
		this.cancelCommand = null;
		this.chatForm = null;
		this.chatField = null;
		System.gc();
	}

	/**
	 * Loads every image of the shared and gameplay sets, then the fixed frame tables and buffers.
	 * The transform numbers passed to Image.createImage are the Sprite constants: 2 mirror, 3
	 * rotate 180, 5 rotate 90, 6 rotate 270. An IOException skips the images after the failing
	 * one, but the tables below are still built.
	 */
	private void loadImages() {
		try {
			this.ditiaoImage = Image.createImage("/ditiao.png");
			this.ditiaoMirror = Image.createImage(this.ditiaoImage, 0, 0,
					this.ditiaoImage.getWidth(), this.ditiaoImage.getHeight(),
					2);
			this.bg2Image = Image.createImage("/gamesm/bg2.png");
			this.bg2Mirror = Image.createImage(this.bg2Image, 0, 0,
					this.bg2Image.getWidth(), this.bg2Image.getHeight(), 2);
			this.smmfImage = Image.createImage("/gamesm/smmf.png");
			this.popMenuIcons = Image.createImage("/gamesm/gamepopmenus.png");
			this.softKeyIcons = Image.createImage("/gamesm/softkeymenus.png");
			this.popMenuBar = Image.createImage("/popmenusbar.png");
			this.arrowImage = Image.createImage("/arrows.png");
			this.sleeveImage = Image.createImage("/gamesm/sleeve.png");
			this.charsMoveImage = Image.createImage("/gamesm/charsmove.png");
			this.charsMoveMirror = Image.createImage(this.charsMoveImage, 0,
					0, this.charsMoveImage.getWidth(), this.charsMoveImage
							.getHeight(), 2);
			this.charsDuobiImage = Image.createImage("/gamesm/charsduobi.png");
			this.duobiMirror = Image.createImage(this.charsDuobiImage, 0, 0,
					this.charsDuobiImage.getWidth(), this.charsDuobiImage
							.getHeight(), 2);
			this.charsTouzhiImage = Image
					.createImage("/gamesm/charstouzhi.png");
			this.touzhiMirror = Image.createImage(this.charsTouzhiImage, 0, 0,
					this.charsTouzhiImage.getWidth(), this.charsTouzhiImage
							.getHeight(), 2);
			this.zhuziImage = Image.createImage("/gamesm/zhuzi.png");
			this.zhuziRot180 = Image.createImage(this.zhuziImage, 0, 0,
					this.zhuziImage.getWidth(), this.zhuziImage.getHeight(), 3);
			this.zhuziRot90 = Image.createImage(this.zhuziImage, 0, 0,
					this.zhuziImage.getWidth(), this.zhuziImage.getHeight(), 5);
			this.zhuziRot270 = Image.createImage(this.zhuziImage, 0, 0,
					this.zhuziImage.getWidth(), this.zhuziImage.getHeight(), 6);
			this.attackArrowImage = Image
					.createImage("/gamesm/attackarrow.png");
		} catch (IOException exception) {
			exception.printStackTrace();
		}
		this.version = "0.5.0";
		this.chatLines = new Vector();
		this.messages = new Vector();
		this.guideText = "《十面埋伏游戏指南》\uffe5      第1步:布局，通过操控小人来布置自己的竹箭，可以布横线、竖线与斜线，【确定】键为确定操作。要在60秒内以最快的速度射箭，每人最多射出（100÷总人数）的竹箭支数。\uffe5      第2步：逃命，可以使用【↑】【↓】【←】【→】来移动, 同时游戏更支持45度移动）控制选择焦点上下左右移动。\uffe5      点数获得规则：输的一方各扣5分，获得胜利的一方获得所有输的一方的点数或者是平分输的一方的点数。\uffe5      玩家使用右软键可以进行聊天，数字键0可以打开和关闭聊天记录窗口。";
		this.attackFrames = new byte[][] { { 0, 0, 0, 1, 2 },
				{ 0, 0, 3, 4, 2 }, { 0, 0, 1, 0, 2 } };
		this.aimFramesDown = new byte[][] { { 5, 14, 7 }, { 13, 6, 7 },
				{ 5, 6, 15 } };
		this.aimFramesLeft = new byte[][] { { 0, 11, 5 }, { 8, 3, 5 },
				{ 0, 3, 13 } };
		this.aimFramesUp = new byte[][] { { 0, 9, 2 }, { 8, 1, 2 },
				{ 0, 1, 10 } };
		this.aimFramesRight = new byte[][] { { 2, 12, 7 }, { 10, 4, 7 },
				{ 2, 4, 15 } };
		this.spriteTable = new byte[][] { { 1, 0, 2, 0 }, { 4, 3, 5, 3 },
				{ 4, 5, 3, 5 } };
		this.savedChat = new String[6];
		// shotFrom and shotTo hold 50 laid arrows in rows 1 to 50; shotData, hitFlags and
		// shotState hold 100 shots; playerNames and displayNames have 52 slots, the last for the
		// own index.
		this.shotFrom = new short[51][2];
		this.shotTo = new short[51][2];
		this.dodgeFrames = new byte[][] { { 2, 0, 1 }, { 2, 4, 5 },
				{ 3, 1, 0 } };
		this.playerNames = new String[52];
		this.displayNames = new String[52];
		this.paramTexts = new String[12];
		this.shotData = new String[101][5];
		this.scores = new String[12];
		this.hitFlags = new boolean[101];
		this.shotState = new short[101][5];
	}

	/**
	 * Splits a server reply on '|' and queues each part for processMessages; while networkReady is
	 * false, or after releaseImages nulled the queue, the text is dropped.
	 */
	public final void addLines(String text) {
		if (this.networkReady && this.messages != null) {
			DelimitedText parts = new DelimitedText(text, "|");
			int count = parts.count();
			for (int i = 0; i < count; i++) {
				this.messages.addElement(parts.next());
			}
			return;
		}
	}

	/**
	 * Must run before frames do anything: it takes the back buffer, loads images, sets waiting
	 * subState 1 and only then opens the gate with networkReady; fontInit makes the first paint
	 * build the layout.
	 */
	public final void start() {
		this.screenGraphics = super.getGraphics();
		this.client.setPolling(true);
		this.loadImages();
		this.client.setFrameDelay(100);
		this.stateTimer = 0;
		this.subState = 1;
		this.screenState = 11;
		this.networkReady = true;
		this.fontInit = true;
		this.firstRound = true;
		this.canAct = true;
		this.display.setCurrent(this);
	}

	/**
	 * Handles every queued line by its prefix and then empties the queue, so each line acts once.
	 * Each substring offset skips the prefix plus one separator: "SM-BEGIN" has 8 characters, so
	 * its body starts at 9.
	 */
	private void processMessages() {
		if (this.messages != null) {
			for (byte index = 0; index < this.messages.size(); index++) {
				if (this.messages.elementAt(index).toString().startsWith(
						"SM-BEGIN")) {
					new StringBuffer("1---被动--SM-BEGIN-------").append(
							this.messages.elementAt(index).toString())
							.toString();
					this.shooterNames = "";
					// A player who has quit still gets the timer value but drops the rest of the
					// queue.
					if (!this.canAct) {
						this.countdown = 600;
						this.messages.removeAllElements();
						return;
					}
					this.marqueeOn = true;
					this.marqueeText = "利用你的谋略,快速布箭将其他玩家射死,按确定键射箭!";
					this.screenState = 1;
					this.countdown = 600;
					this.display.setCurrent(this);
					this.client.setPolling(false);
					if (this.firstRound) {
						this.countdown = 600;
						for (byte idx = 0; idx <= 51; idx++) {
							this.playerNames[idx] = "";
						}
						for (byte idx = 0; idx <= 51; idx++) {
							this.displayNames[idx] = "";
						}
						// Player records come as groups of five space-separated fields.
						this.playerNames[0] = this.messages.elementAt(index)
								.toString().substring(9);
						DelimitedText nameParts = new DelimitedText(
								this.playerNames[0], " ");
						byte nameCount = (byte) nameParts.count();
						for (byte idx = 0; idx < nameCount; idx++) {
							this.playerNames[idx] = nameParts.next();
						}
						// Keeps every fifth token from 0, the id field: tokens "a A x y z b B x y
						// z" leave playerNames[0] "a" and [1] "b"; at most 11 players fit since
						// sources run 0 to 50.
						byte target = 0;
						byte source = 0;
						while (source < 51) {
							this.playerNames[target] = this.playerNames[source];
							source += 5;
							target++;
						}
						// Finds the player's own id from UserInfoStore and stores its index as
						// text in slot 51; with no match slot 51 keeps the empty string set above.
						for (byte idx = 0; idx <= 51; idx++) {
							if (UserInfoStore.loadUserInfo().yoNumber
									.equals(this.playerNames[idx])) {
								this.playerNames[51] = Integer.toString(idx);
								break;
							}
						}
						this.displayNames[0] = this.messages.elementAt(index)
								.toString().substring(9);
						DelimitedText displayParts = new DelimitedText(
								this.displayNames[0], " ");
						byte displayCount = (byte) displayParts.count();
						for (byte idx = 0; idx < displayCount; idx++) {
							this.displayNames[idx] = displayParts.next();
						}
						// Same compaction from token 1, the nickname field.
						byte displayTarget = 0;
						byte displaySource = 1;
						while (displaySource < this.displayNames.length) {
							this.displayNames[displayTarget] = this.displayNames[displaySource];
							displaySource += 5;
							displayTarget++;
						}
						this.firstRound = false;
					}
				} else if (this.messages.elementAt(index).toString()
						.startsWith("SM-MISS")) {
					new StringBuffer("1--被动---SM-MISS-------").append(
							this.messages.elementAt(index).toString())
							.toString();
					// The body is a player index; the matching nickname gets a suffix for the
					// score table.
					this.playerNames[0] = this.messages.elementAt(index)
							.toString().substring(8);
					for (byte idx = 0; idx <= this.lastPlayerIndex; idx++) {
						if (this.playerNames[0].equals(Integer.toString(idx))) {
							this.displayNames[idx] = new StringBuffer(String
									.valueOf(this.displayNames[idx])).append(
									"(逃跑)").toString();
						}
					}
				} else if (this.messages.elementAt(index).toString()
						.startsWith("SM-END")) {
					this.client.setPolling(true);
					new StringBuffer("1--被动---SM-END-------").append(
							this.messages.elementAt(index).toString())
							.toString();
					// The first SM-END while playing starts the quit request and switches canAct
					// off, which drops later round messages.
					if (this.canAct) {
						this.stateTimer = 0;
						this.screenState = 11;
						this.subState = 5;
						this.canAct = false;
						this.nextAction = 4;
						this.startNetworkRequest();
					}
				} else if (this.messages.elementAt(index).toString()
						.startsWith("SM-HIM")) {
					new StringBuffer("1---被动--SM-HIM-------").append(
							this.messages.elementAt(index).toString())
							.toString();
					// Character 7 is the shooter's one-digit index; its nickname is added to
					// shooterNames.
					this.shotData[0][0] = this.messages.elementAt(index)
							.toString().substring(7, 8);
					for (byte idx = 0; idx <= this.lastPlayerIndex; idx++) {
						if (Integer.parseInt(this.shotData[0][0]) == idx) {
							this.shooterNames = new StringBuffer(String
									.valueOf(this.shooterNames)).append(
									this.displayNames[idx]).append(",")
									.toString();
						}
					}
					// Skip the player's own shots.
					if (this.shotData[0][0].startsWith(this.playerNames[51])) {
						continue;
					}
					// The body after character 9 holds shots separated by '*', five
					// space-separated fields each, in the same layout request 1 sends.
					this.shotData[0][0] = this.messages.elementAt(index)
							.toString().substring(9);
					DelimitedText shotParts = new DelimitedText(
							this.shotData[0][0], "*");
					// Stored shots are capped at the free rows out of 100: with totalShots 98 and
					// five incoming shots only two are kept.
					int shotRoom = this.shotData.length - 1 - this.totalShots;
					if (shotRoom < 0) {
						shotRoom = 0;
					}
					byte shotCountReceived = (byte) Math.max(0, Math.min(
							shotParts.count(), shotRoom));
					this.totalShots += shotCountReceived;
					for (byte shot = (byte) (this.totalShots
							- shotCountReceived + 1); shot <= this.totalShots; shot++) {
						this.shotData[shot][0] = shotParts.next();
					}
					for (byte shot = (byte) (this.totalShots
							- shotCountReceived + 1); shot <= this.totalShots; shot++) {
						DelimitedText fieldParts = new DelimitedText(
								this.shotData[shot][0], " ");
						for (byte field = 0; field < 5; field++) {
							this.shotData[shot][field] = fieldParts.next();
						}
						// x and y are replaced by the pixel position of the slot in field 4; a
						// slot outside the table keeps the sent values.
						int slot = Integer.parseInt(this.shotData[shot][4]);
						if (slot < 0 || slot >= this.slotPositions.length) {
							continue;
						}
						this.shotData[shot][1] = new StringBuffer(String
								.valueOf(this.slotPositions[Integer
										.parseInt(this.shotData[shot][4])][0]))
								.toString();
						this.shotData[shot][2] = new StringBuffer(String
								.valueOf(this.slotPositions[Integer
										.parseInt(this.shotData[shot][4])][1]))
								.toString();
					}
				} else if (this.messages.elementAt(index).toString()
						.startsWith("SM-PARA")) {
					new StringBuffer("1---被动--SM-PARA-------").append(
							this.messages.elementAt(index).toString())
							.toString();
					this.paramTexts[0] = this.messages.elementAt(index)
							.toString().substring(8);
					DelimitedText paramParts = new DelimitedText(
							this.paramTexts[0], ",");
					byte paramCount = (byte) paramParts.count();
					// lastPlayerIndex follows the number of fields: five fields give 4.
					this.lastPlayerIndex = (byte) (paramCount - 1);
					for (byte idx = 0; idx < paramCount; idx++) {
						this.paramTexts[idx] = paramParts.next();
					}
				} else if (this.messages.elementAt(index).toString()
						.startsWith("SM-ARROW")) {
					new StringBuffer("1----被动-SM-ARROW-------").append(
							this.messages.elementAt(index).toString())
							.toString();
					// The arrow allowance shown during layout and compared with shotCount in
					// paintFlight.
					this.scores[0] = this.messages.elementAt(index).toString()
							.substring(9);
				} else if (this.messages.elementAt(index).toString()
						.startsWith("SM-RES")) {
					this.client.setPolling(true);
					new StringBuffer("1---被动--SM-RES-------").append(
							this.messages.elementAt(index).toString())
							.toString();
					// Scores replace the slot-0 value and the score table opens; firstShotIndex 1
					// starts its 150-frame timer in paintGame.
					if (this.canAct) {
						this.marqueeOn = false;
						this.scores[0] = this.messages.elementAt(index)
								.toString().substring(7);
						DelimitedText scoreParts = new DelimitedText(
								this.scores[0], ",");
						byte scoreCount = (byte) scoreParts.count();
						for (byte idx = 0; idx < scoreCount; idx++) {
							this.scores[idx] = scoreParts.next();
						}
						this.firstPage = true;
						this.gameState = 8;
						this.screenState = 1;
						this.firstShotIndex = 1;
						this.showingAll = true;
						continue;
					}
					this.messages.removeAllElements();
					return;
				} else if (this.messages.elementAt(index).toString()
						.startsWith("SM-SETTLED")) {
					this.client.setPolling(true);
					new StringBuffer(String.valueOf(this.totalShots)).append(
							"1--被动---SM-SETTLED-------").append(
							this.messages.elementAt(index).toString())
							.toString();
					// Starts the dodge: the player is centred at 110,149, the first batch holds up
					// to ten shots, and every field is parsed into shotState. With no incoming
					// shots the win is reported at once; otherwise a warm-up starts with the throw
					// animation.
					if (this.canAct) {
						this.panX = 110;
						this.panY = 149;
						if (this.totalShots > 10) {
							this.maxShot = 10;
						} else {
							this.maxShot = this.totalShots;
						}
						for (byte shot = 1; shot <= this.totalShots; shot++) {
							for (byte field = 0; field < 5; field++) {
								this.shotState[shot][field] = (short) Integer
										.parseInt(this.shotData[shot][field]);
							}
						}
						if (this.totalShots == 0) {
							this.client.setPolling(true);
							this.stateTimer = 0;
							this.screenState = 11;
							this.scores[0] = "1";
							this.nextAction = 2;
							this.startNetworkRequest();
							this.subState = 3;
						} else {
							this.firstShotIndex = 1;
							// 39 frames of warm-up, shown by paintDodge as 3, 2, 1 and 0.
							this.countdown = 39;
							this.attackFrame = 2;
							this.gameState = 4;
							this.screenState = 1;
							this.allHit = false;
							this.shotActive = true;
							this.client.setPolling(false);
						}
						this.display.setCurrent(this);
						continue;
					}
					this.messages.removeAllElements();
					return;
				} else if (this.messages.elementAt(index).toString().equals(
						"OK")) {
					continue;
				}
			}
			this.messages.removeAllElements();
			return;
		}
	}

	// Request threads leave too: never while the hall's thread is in a frame (nextFrame), whose images this frees.
	public final synchronized void leaveRoom(int reason) {
		// resetBoard runs before releaseImages, which then drops the sprites resetBoard reloaded;
		// networkReady goes false before the owner hears of the exit through onGameExit.
		if (this.client != null) {
			this.client.setPolling(true);
			this.screenState = 11;
			this.resetBoard();
			this.releaseImages();
			this.networkReady = false;
			this.subState = 1;
			this.client.onGameExit((byte) reason);
		}
	}

	/**
	 * Sends the request chosen by nextAction on its own thread so the frame loop never waits for
	 * sendRequest; the soft menu is closed first. A reply starting with NOTLOG switches the
	 * waiting screen to subState 7, from which any key exits.
	 */
	private void startNetworkRequest() {
		if (this.client == null) {
			return;
		}
		this.client.setPolling(true);
		this.resetSelection();
		switch (this.nextAction) {
		case 1:
			// Before sending, the layout thread also restarts the hint from the right with the
			// dodge text.
			new Thread() {
				public final void run() {
					ArrowGameCanvas.this.marqueeX = 0;
					ArrowGameCanvas.this.marqueeOn = true;
					ArrowGameCanvas.this.marqueeText = "高度戒备,准备躲闪其它玩家射的箭,方向键(支持45度)控制玩家移动!";
					// Payload: shots joined by '*' and fields by spaces, e.g. "5 0 17 0 1*1 60 17
					// 0 3" for a corner shot from slot 1 and a straight one from slot 3.
					StringBuffer buffer = new StringBuffer("");
					for (byte shot = 1; shot <= ArrowGameCanvas.this.shotCount; shot++) {
						for (byte field = 0; field < 5; field++) {
							buffer = buffer
									.append(ArrowGameCanvas.this.shotData[shot][field]);
							if (field < 4) {
								buffer.append(" ");
							}
						}
						if (shot < ArrowGameCanvas.this.shotCount) {
							buffer.append("*");
						}
					}
					// Marks the layout as sent before the request, so paintGame's expiry cannot
					// send it again.
					ArrowGameCanvas.this.hitFlags[0] = true;
					buffer.toString();
					String reply = ArrowGameCanvas.this.client
							.sendRequest(new StringBuffer("c=SM-ME+")
									.append((Object) buffer).toString());
					// A reply starting with SM-OK needs nothing more; other replies leave the
					// screen as it is.
					if (reply.startsWith("SM-OK")) {
						new StringBuffer("---主动--SM-ME--OK-----").append(
								(Object) buffer).toString();
						return;
					}
					if (reply.startsWith("NOTLOG")) {
						new StringBuffer("---主动--SM-ME--NOTLOG-----").append(
								reply).toString();
						ArrowGameCanvas.this.stateTimer = 0;
						ArrowGameCanvas.this.screenState = 11;
						ArrowGameCanvas.this.subState = 7;
						return;
					}
					new StringBuffer("---主动--SM-ME--ERR-----").append(reply)
							.toString();
				}
			}.start();
			return;
		case 2:
			new Thread() {
				public final void run() {
					String reply = ArrowGameCanvas.this.client
							.sendRequest(new StringBuffer("c=SM-WINLOSE+")
									.append(ArrowGameCanvas.this.scores[0])
									.toString());
					if (reply.startsWith("SM-OK")) {
						new StringBuffer("---主动--SM-WINLOSE---OK----").append(
								ArrowGameCanvas.this.scores[0]).toString();
						return;
					}
					if (reply.startsWith("NOTLOG")) {
						new StringBuffer("---主动--SM-ME--NOTLOG-----").append(
								reply).toString();
						ArrowGameCanvas.this.stateTimer = 0;
						ArrowGameCanvas.this.screenState = 11;
						ArrowGameCanvas.this.subState = 7;
						return;
					}
					new StringBuffer("---主动--SM-WINLOSE---ERR----").append(
							reply).toString();
				}
			}.start();
			return;
		case 3:
			new Thread() {
				public final void run() {
					String reply = ArrowGameCanvas.this.client
							.sendRequest("c=SM-NEXT");
					if (reply.startsWith("SM_OK")) {
						return;
					}
					if (reply.startsWith("NOTLOG")) {
						new StringBuffer("---主动--SM-ME--NOTLOG-----").append(
								reply).toString();
						ArrowGameCanvas.this.stateTimer = 0;
						ArrowGameCanvas.this.screenState = 11;
						ArrowGameCanvas.this.subState = 7;
						return;
					}
					new StringBuffer("--主动---SM-NEXT--ERR-----").append(reply)
							.toString();
				}
			}.start();
			return;
		case 4:
			new Thread() {
				public final void run() {
					// Quit leaves the room on success and on any reply other than NOTLOG.
					String reply = ArrowGameCanvas.this.client
							.sendRequest("c=SM-QUIT");
					if (reply.startsWith("SM-OK")) {
						new StringBuffer(String.valueOf(reply)).append(
								"--主动---QUIT---OK----").toString();
						ArrowGameCanvas.this.leaveRoom(0);
						return;
					}
					if (reply.startsWith("NOTLOG")) {
						ArrowGameCanvas.this.stateTimer = 0;
						ArrowGameCanvas.this.screenState = 11;
						ArrowGameCanvas.this.subState = 7;
						return;
					}
					new StringBuffer("--主动---SM-QUIT---ERR----").append(reply)
							.toString();
					ArrowGameCanvas.this.leaveRoom(0);
				}
			}.start();
			return;
		case 5:
			new Thread() {
				public final void run() {
					String reply = ArrowGameCanvas.this.client
							.sendRequest(new StringBuffer("c=TALKTABLE ")
									.append(ArrowGameCanvas.this.talkText)
									.toString());
					if (reply.startsWith("OK")) {
						new StringBuffer(String.valueOf(reply)).append(
								"--主动---TALKTABLE---OK----").toString();
						return;
					}
					if (reply.startsWith("NOTLOG")) {
						new StringBuffer("---主动--TALKTABLE--NOTLOG-----")
								.append(reply).toString();
						ArrowGameCanvas.this.stateTimer = 0;
						ArrowGameCanvas.this.screenState = 11;
						ArrowGameCanvas.this.subState = 7;
						return;
					}
					new StringBuffer("--主动---SM-TALKTABLE---ERR----").append(
							reply).toString();
				}
			}.start();
			break;
		default:
			break;
		}
	}

	/**
	 * Waiting screen: the text for subState over the game frame and overlay, animated dots and the
	 * overall timeout; polling is switched on every frame.
	 */
	private void paintWaiting(Graphics graphics) {
		this.paintFrame(graphics);
		this.paintOverlay(graphics);
		this.client.setPolling(true);
		if (this.subState == 1) {
			drawOutlinedText("等候游戏开始", 120, 160, graphics, 33, 12593,
					16777215);
		} else if (this.subState == 2) {
			drawOutlinedText("等候玩家布局", 120, 160, graphics, 33, 12593,
					16777215);
			// Same scroll as the hint in paintGame, so the hint keeps moving while layouts are
			// awaited.
			if (this.marqueeOn) {
				this.marqueeX = (short) ((this.marqueeX += 5) % (189 + this.font
						.stringWidth(this.marqueeText)));
				if (this.marqueeX < 5) {
					this.marqueeX = 0;
				}
				graphics.setClip(30, this.topOffset + 21 + 22 + 35, 179,
						this.fontHeight);
				graphics.setColor(37, 152, 87);
				graphics.drawString(this.marqueeText, 239 - this.marqueeX - 25,
						this.topOffset + 21 + this.fontHeight + 22 + 35, 36);
				graphics.setClip(0, 0, 240, 320);
			}
		} else if (this.subState == 3) {
			drawOutlinedText("等候游戏战况", 120, 160, graphics, 33, 12593,
					16777215);
		} else if (this.subState == 4) {
			drawOutlinedText("等候继续游戏", 120, 160, graphics, 33, 12593,
					16777215);
		} else if (this.subState == 5) {
			drawOutlinedText("等候游戏退出", 120, 160, graphics, 33, 12593,
					16777215);
		} else if (this.subState == 6) {
			drawOutlinedText("游戏超时退出", 120, 160, graphics, 33, 12593,
					16777215);
			// After a timeout the room is left 500 frames later, whatever the quit request
			// returned.
			if (this.stateTimer > 500) {
				this.leaveRoom(0);
				return; // the images are released
			}
		} else if (this.subState == 7) {
			// subState 7 shows wrapped text instead of the centred line, and the dots are hidden.
			DelimitedText.drawText("提示: 网络连接超时,任意键退出游戏!", graphics, 35,
					70, 170, 50, 0, 0, false, 12593, this.font);
		}
		graphics.setColor(0, 49, 49);
		// dotsFrame cycles 0 to 6; at 0 the default single dot stays.
		String dots = ".";
		this.dotsFrame = (byte) (++this.dotsFrame % 7);
		if (this.dotsFrame == 1) {
			dots = ".";
		} else if (this.dotsFrame == 2) {
			dots = "..";
		} else if (this.dotsFrame == 3) {
			dots = "...";
		} else if (this.dotsFrame == 4) {
			dots = "....";
		} else if (this.dotsFrame == 5) {
			dots = ".....";
		} else if (this.dotsFrame == 6) {
			dots = "......";
		}
		graphics.setColor(37, 152, 87);
		if (this.subState != 7) {
			drawOutlinedText(dots, 120, 155, graphics, 17, 12593, 16777215);
		}
		// Give up after waiting too long.
		if (this.stateTimer > 1500) {
			// stateTimer restarts at 0, so subState 6 counts its own 500 frames; the timeout fires
			// on the frame where the counter passes 1500.
			this.stateTimer = 0;
			this.screenState = 11;
			this.subState = 6;
			this.nextAction = 4;
			this.startNetworkRequest();
		}
		drawFrameClipped(graphics, this.softKeyIcons, 6, 18, 194,
				320 - (this.bottomBarHeight - 7));
		// Wraps at 2500, keeping the count well inside a short.
		this.stateTimer = (short) (++this.stateTimer % 2500);
	}

	/**
	 * Bottom bar and soft-key labels. The bar image and its mirror are anchored bottom-right at x
	 * 240 and 120, one per half. The right label depends on the phase: aiming with time left,
	 * score table, or the default, and none during dodge and the animations.
	 */
	private void paintOverlay(Graphics graphics) {
		graphics.drawImage(this.ditiaoImage, 240, 320, 40);
		graphics.drawImage(this.ditiaoMirror, 120, 320, 40);
		if (this.softMenuOpen) {
			drawFrameClipped(graphics, this.softKeyIcons, 2, 18, 8,
					320 - (this.bottomBarHeight - 7));
			drawFrameClipped(graphics, this.softKeyIcons, 3, 18, 194,
					320 - (this.bottomBarHeight - 7));
		} else if (this.gameState != 9 && this.gameState != 10) {
			drawFrameClipped(graphics, this.softKeyIcons, 1, 18, 8,
					320 - (this.bottomBarHeight - 7));
			if (this.gameState == 1 & this.countdown != 0) {
				drawFrameClipped(graphics, this.softKeyIcons, 3, 18, 194,
						320 - (this.bottomBarHeight - 7));
			} else if (this.gameState == 8 && this.screenState != 11) {
				drawFrameClipped(graphics, this.softKeyIcons, 4, 18, 194,
						320 - (this.bottomBarHeight - 7));
			} else if (this.gameState != 4 && this.gameState != 5
					&& this.gameState != 6) {
				drawFrameClipped(graphics, this.softKeyIcons, 6, 18, 194,
						320 - (this.bottomBarHeight - 7));
			}
		} else {
			// In state 10 the chat log has already been painted by paintGame, so only help (state
			// 9) is drawn here.
			if (this.screenState == 1 && this.gameState != 10) {
				this.paintHelp(graphics);
			}
			if (this.gameState == 9 && this.screenState != 11) {
				drawFrameClipped(graphics, this.softKeyIcons, 0, 18, 192,
						320 - (this.bottomBarHeight - 7));
			}
		}
		// The menu is drawn last so it covers everything else.
		if (this.softMenuOpen) {
			int top = 320 - this.bottomBarHeight - 16 - 16;
			this.drawMenu(graphics, 0, top, 2, new byte[] { 0, 1 });
		}
	}

	/**
	 * Layered rectangles in four colours form the page frame, then a rounded content panel and the
	 * bottom bar.
	 */
	private void paintBackground(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(161, 34, 0);
		graphics.fillRect(1, 1, 238, 320 - this.bottomBarHeight);
		graphics.setColor(125, 0, 0);
		graphics.fillRect(2, 2, 236, 320 - (this.bottomBarHeight + 2));
		graphics.setColor(235, 97, 0);
		graphics.fillRect(3, 3, 234, 320 - (this.bottomBarHeight + 5));
		graphics.setColor(255, 239, 250);
		graphics.fillRoundRect(5, 25, 230, 320 - (this.bottomBarHeight + 30),
				10, 10);
		graphics.setColor(255, 160, 160);
		graphics.drawRoundRect(5, 25, 230, 320 - (this.bottomBarHeight + 30),
				10, 10);
		graphics.setColor(161, 34, 0);
		graphics.fillRect(1, 320 - (this.bottomBarHeight - 2), 238,
				this.bottomBarHeight - 3);
		graphics.setColor(255, 138, 56);
		graphics.fillRect(2, 320 - (this.bottomBarHeight - 3), 236,
				this.bottomBarHeight - 5);
		graphics.setColor(235, 97, 0);
		graphics.fillRect(2, 320 - (this.bottomBarHeight - 4), 236,
				this.bottomBarHeight - 6);
	}

	/**
	 * Dispatches keys by screen and phase. An open soft menu takes all keys in states 0, 2 and 8;
	 * each branch that acts on keyCode clears it.
	 */
	private void handleInput() {
		this.keyStates = getKeyStates();
		switch (this.screenState) {
		case 1:
			if (this.softMenuOpen
					&& (this.gameState == 0 || this.gameState == 2 || this.gameState == 8)) {
				// 50 and 56 are KEY_NUM2 and KEY_NUM8, so the number pad moves the selection too.
				if (this.keyCode == this.keyUp || this.keyCode == 50) {
					this.keyCode = 0;
					if (this.menuSelection == 0) {
						this.menuSelection = 1;
					} else {
						this.menuSelection--;
					}
				} else if (this.keyCode == this.keyDown || this.keyCode == 56) {
					this.keyCode = 0;
					if (this.menuSelection == 1) {
						this.menuSelection = 0;
					} else {
						this.menuSelection++;
					}
				}
				if (this.keyCode == -5 || this.keyCode == -6) {
					this.keyCode = 0;
					this.softMenuOpen = false;
					if (this.menuSelection == 0) {
						// Help remembers whether it was opened from walking or from the score
						// table.
						if (this.gameState == 0) {
							this.helpFromResults = false;
						} else if (this.gameState == 8) {
							this.helpFromResults = true;
						}
						this.gameState = 9;
						this.chatScroll = 0;
						this.chatLines.removeAllElements();
						this.wrapChat(this.guideText);
						return;
					}
					if (this.menuSelection == 1) {
						this.stateTimer = 0;
						this.screenState = 11;
						this.subState = 5;
						this.nextAction = 4;
						this.startNetworkRequest();
						return;
					}
					return;
				}
				if (this.keyCode == -6) {
					this.keyCode = 0;
					this.softMenuOpen = false;
					return;
				}
				// -7 closes the menu without choosing.
				if (this.keyCode == -7) {
					this.keyCode = 0;
					this.softMenuOpen = false;
					return;
				}
				return;
			}
			switch (this.gameState) {
			case 0:
				// Walking: one direction per frame, horizontal first. Each move sets moveDir for
				// paintMove, enters state 2 and chooses selectedDir for the slot being entered;
				// entering a corner gives its diagonal, e.g. left from slot 2 enters slot 1 with
				// direction 5.
				if ((this.keyStates & 4) != 0) {
					if (this.selectedPoint > 1 && this.selectedPoint <= 8) {
						this.moveDir = 3;
						this.gameState = 2;
						if (this.selectedPoint != 2) {
							this.selectedDir = 1;
						} else {
							this.selectedDir = 5;
						}
						this.selectedPoint--;
					} else if (this.selectedPoint >= 16
							&& this.selectedPoint < 23) {
						this.moveDir = 3;
						this.gameState = 2;
						if (this.selectedPoint != 22) {
							this.selectedDir = 3;
						} else {
							this.selectedDir = 8;
						}
						this.selectedPoint++;
					}
				} else if ((this.keyStates & 0x20) != 0) {
					if (this.selectedPoint >= 1 && this.selectedPoint < 8) {
						this.moveDir = 1;
						this.gameState = 2;
						if (this.selectedPoint != 7) {
							this.selectedDir = 1;
						} else {
							this.selectedDir = 6;
						}
						this.selectedPoint++;
					} else if (this.selectedPoint > 16
							&& this.selectedPoint <= 23) {
						this.moveDir = 1;
						this.gameState = 2;
						if (this.selectedPoint != 17) {
							this.selectedDir = 3;
						} else {
							this.selectedDir = 7;
						}
						this.selectedPoint--;
					}
				} else if ((this.keyStates & 2) != 0) {
					if (this.selectedPoint > 8 && this.selectedPoint <= 16) {
						this.moveDir = 4;
						this.gameState = 2;
						if (this.selectedPoint != 9) {
							this.selectedDir = 2;
						} else {
							this.selectedDir = 6;
						}
						this.selectedPoint--;
					} else if (this.selectedPoint >= 23
							&& this.selectedPoint < 30) {
						this.moveDir = 4;
						this.gameState = 2;
						this.selectedDir = 4;
						this.selectedPoint++;
					} else if (this.selectedPoint == 30) {
						this.moveDir = 4;
						this.gameState = 2;
						this.selectedDir = 5;
						this.selectedPoint = 1;
					}
				} else if ((this.keyStates & 0x40) != 0) {
					if (this.selectedPoint == 1) {
						this.moveDir = 2;
						this.gameState = 2;
						this.selectedDir = 4;
						this.selectedPoint = 30;
					} else if (this.selectedPoint >= 8
							&& this.selectedPoint < 16) {
						this.moveDir = 2;
						this.gameState = 2;
						if (this.selectedPoint != 15) {
							this.selectedDir = 2;
						} else {
							this.selectedDir = 7;
						}
						this.selectedPoint++;
					} else if (this.selectedPoint > 23
							&& this.selectedPoint <= 30) {
						this.moveDir = 2;
						this.gameState = 2;
						if (this.selectedPoint != 24) {
							this.selectedDir = 4;
						} else {
							this.selectedDir = 8;
						}
						this.selectedPoint--;
					}
				}
				// Fire (-5 or KEY_NUM5) starts aiming with the straight facing.
				if (this.keyCode == -5 || this.keyCode == 53) {
					this.marqueeOn = false;
					this.keyCode = 0;
					this.gameState = 1;
					this.swayPhase = 0;
					this.swayX = 0;
					this.swayY = 0;
					this.facing = 0;
				} else if (this.keyCode == -6) {
					this.keyCode = 0;
					this.softMenuOpen = true;
				} else if (this.keyCode == -7) {
					this.keyCode = 0;
					// Chat input form with TextField constraints 0 (ANY) and at most 15
					// characters; okCommand is of type OK and cancelCommand of type BACK, both
					// handled in commandAction.
					this.chatForm = new Form("输入聊天信息");
					this.chatField = new TextField("请输入聊天信息(长度在15个汉字以内)",
							null, 15, 0);
					this.okCommand = new Command("确定", 4, 4);
					this.cancelCommand = new Command("取消", 2, 5);
					this.chatForm.append(this.chatField);
					this.chatForm.addCommand(this.okCommand);
					this.chatForm.addCommand(this.cancelCommand);
					this.chatForm.setCommandListener(this);
					this.display.setCurrent(this.chatForm);
				} else if (this.keyCode == 48) {
					this.keyCode = 0;
					try {
						this.topImage = Image.createImage("/top.png");
						this.topImageClip = Image.createImage(this.topImage,
								0, 0, 52, 30, 2);
						this.borderImage = Image.createImage("/bian.png");
						this.borderClip = Image.createImage(this.borderImage,
								0, 0, 32, 11, 2);
					} catch (IOException exception) {
						exception.printStackTrace();
					}
					this.gameState = 10;
					this.chatScroll = 0;
					this.chatLines.removeAllElements();
					if (this.savedCount < 1) {
						this.wrapChat("您当前没有保存的聊天信息!\uffe5");
					} else {
						StringBuffer chatBuff = new StringBuffer("");
						if (this.savedChat != null) {
							for (int idx = 1; idx <= this.savedCount; idx++) {
								chatBuff.append(this.savedChat[idx]);
							}
							this.wrapChat(chatBuff.toString());
						}
					}
					this.marqueeOn = false;
				}
				return;
			case 1:
				// Aiming: on the top and bottom rows left and right turn the spread between
				// straight and diagonal, on the columns up and down do. A diagonal is refused on
				// slots 2, 22, 7, 17, 9, 30, 15 and 24 next to the corners, e.g. facing 0 at slot
				// 2 stays 0 on left.
				if ((this.keyCode == 52 || this.keyCode == this.keyLeft)
						&& (this.selectedPoint > 1 && this.selectedPoint < 8 || this.selectedPoint > 16
								&& this.selectedPoint < 23)) {
					this.keyCode = 0;
					if (this.facing == 0) {
						if (this.selectedPoint != 2
								&& this.selectedPoint != 22) {
							this.facing = 1;
						}
					} else if (this.facing == 2) {
						this.facing = 0;
					}
				} else if ((this.keyCode == 54 || this.keyCode == this.keyRight)
						&& (this.selectedPoint > 1 && this.selectedPoint < 8 || this.selectedPoint > 16
								&& this.selectedPoint < 23)) {
					this.keyCode = 0;
					if (this.facing == 0) {
						if (this.selectedPoint != 7
								&& this.selectedPoint != 17) {
							this.facing = 2;
						}
					} else if (this.facing == 1) {
						this.facing = 0;
					}
				} else if ((this.keyCode == 50 || this.keyCode == this.keyUp)
						&& (this.selectedPoint > 8 && this.selectedPoint < 16 || this.selectedPoint > 23
								&& this.selectedPoint <= 30)) {
					this.keyCode = 0;
					if (this.facing == 0) {
						if (this.selectedPoint != 9
								&& this.selectedPoint != 30) {
							this.facing = 1;
						}
					} else if (this.facing == 2) {
						this.facing = 0;
					}
				} else if ((this.keyCode == 56 || this.keyCode == this.keyDown)
						&& (this.selectedPoint > 8 && this.selectedPoint < 16 || this.selectedPoint > 23
								&& this.selectedPoint <= 30)) {
					this.keyCode = 0;
					if (this.facing == 0) {
						if (this.selectedPoint != 15
								&& this.selectedPoint != 24) {
							this.facing = 2;
						}
					} else if (this.facing == 1) {
						this.facing = 0;
					}
				}
				// Firing records the shot in the next shotData row as direction, x, y, facing,
				// slot, and starts the throw in state 3.
				if (this.keyCode == -5 || this.keyCode == 53) {
					this.keyCode = 0;
					if (this.selectedDir == 5) {
						this.shotX = this.slotPositions[this.selectedPoint][0];
						this.shotY = this.slotPositions[this.selectedPoint][1];
					} else if (this.selectedDir == 1) {
						this.shotX = this.slotPositions[this.selectedPoint][0];
						this.shotY = this.slotPositions[this.selectedPoint][1];
					} else if (this.selectedDir == 6) {
						this.shotX = this.slotPositions[this.selectedPoint][0];
						this.shotY = this.slotPositions[this.selectedPoint][1];
					} else if (this.selectedDir == 2) {
						if (this.selectedPoint == 15 && this.facing == 1) {
							this.shotX = this.slotPositions[this.selectedPoint][0];
							this.shotY = (short) (this.slotPositions[this.selectedPoint][1] + 11);
						}
						if (this.selectedPoint == 9 && this.facing == 2) {
							this.shotX = this.slotPositions[this.selectedPoint][0];
							this.shotY = this.slotPositions[this.selectedPoint][1];
						} else {
							this.shotX = this.slotPositions[this.selectedPoint][0];
							this.shotY = this.slotPositions[this.selectedPoint][1];
						}
					} else if (this.selectedDir == 7) {
						this.shotX = this.slotPositions[this.selectedPoint][0];
						this.shotY = this.slotPositions[this.selectedPoint][1];
					} else if (this.selectedDir == 3) {
						this.shotX = this.slotPositions[this.selectedPoint][0];
						this.shotY = this.slotPositions[this.selectedPoint][1];
					} else if (this.selectedDir == 8) {
						this.shotX = this.slotPositions[this.selectedPoint][0];
						this.shotY = this.slotPositions[this.selectedPoint][1];
					} else if (this.selectedDir == 4) {
						this.shotX = this.slotPositions[this.selectedPoint][0];
						this.shotY = this.slotPositions[this.selectedPoint][1];
					}
					this.shotActive = true;
					this.moveFrame = 0;
					this.gameState = 3;
					this.swayPhase = 0;
					this.swayX = 0;
					this.swayY = 0;
					this.swayDepth = 0;
					this.shotCount++;
					// Record the shot: direction, x, y, facing, slot.
					this.shotData[this.shotCount][0] = Integer
							.toString(this.selectedDir);
					this.shotData[this.shotCount][1] = Integer
							.toString(this.shotX);
					this.shotData[this.shotCount][2] = Integer
							.toString(this.shotY);
					this.shotData[this.shotCount][3] = Integer
							.toString(this.facing);
					this.shotData[this.shotCount][4] = Integer
							.toString(this.selectedPoint);
				} else if (this.keyCode == -7) {
					this.keyCode = 0;
					this.gameState = 0;
					this.swayPhase = 0;
					this.swayX = 0;
					this.swayY = 0;
					this.swayDepth = 0;
					this.shotActive = false;
				}
				return;
			case 2:
				if (this.keyCode != 0) {
					this.keyCode = 0;
				}
				return;
			case 3:
				if (this.keyCode != 0) {
					this.keyCode = 0;
				}
				return;
			case 4:
				// Dodging: horizontal and vertical are checked separately, so a diagonal press
				// moves 5 pixels on both axes in one frame.
				if ((this.keyStates & 4) != 0) {
					if (this.panX >= this.panMinX) {
						this.panX -= 5;
						this.moveDir = 3;
						this.moveDone = true;
						this.standingStill = false;
					}
				} else if ((this.keyStates & 0x20) != 0
						&& this.panX <= this.panMaxX) {
					this.panX += 5;
					this.moveDir = 1;
					this.moveDone = true;
					this.standingStill = false;
				}
				if ((this.keyStates & 2) != 0) {
					if (this.panY >= this.panMinY) {
						this.panY -= 5;
						this.moveDir = 4;
						this.moveDone = true;
						this.standingStill = false;
					}
				} else if ((this.keyStates & 0x40) != 0
						&& this.panY <= this.panMaxY) {
					this.panY += 5;
					this.moveDir = 2;
					this.moveDone = true;
					this.standingStill = false;
				}
				if (this.keyCode != 0) {
					this.keyCode = 0;
				}
				return;
			case 5:
				if (this.keyCode != 0) {
					this.keyCode = 0;
				}
				return;
			case 6:
				if (this.keyCode != 0) {
					this.keyCode = 0;
				}
				return;
			case 7:
				if (this.keyCode != 0) {
					this.keyCode = 0;
				}
				return;
			case 8:
				// Down shows the second page only with more than five players; up returns to the
				// first.
				if ((this.keyStates & 0x40) != 0) {
					if (this.lastPlayerIndex + 1 > 5) {
						this.firstPage = false;
					}
				} else if ((this.keyStates & 2) != 0 && !this.firstPage) {
					this.firstPage = true;
				}
				// Continue: resets the board and asks for the next round with request 3.
				if (this.keyCode == -7) {
					this.keyCode = 0;
					this.resetBoard();
					this.subState = 4;
					this.stateTimer = 0;
					this.canAct = true;
					this.screenState = 11;
					this.nextAction = 3;
					this.startNetworkRequest();
				} else if (this.keyCode == -6) {
					this.keyCode = 0;
					this.softMenuOpen = true;
				}
				return;
			case 9:
				// Scrolling is clamped between the first and the last line of chatLines.
				if ((this.keyStates & 2) != 0) {
					this.chatScroll--;
					if (this.chatScroll < 0) {
						this.chatScroll = 0;
					}
				} else if ((this.keyStates & 0x40) != 0) {
					this.chatScroll++;
					if (this.chatScroll >= this.chatLines.size()) {
						this.chatScroll = (short) (this.chatLines.size() - 1);
					}
				}
				if (this.keyCode == -7) {
					this.keyCode = 0;
					if (this.helpFromResults) {
						this.gameState = 8;
					} else {
						this.gameState = 0;
					}
				}
				return;
			case 10:
				if ((this.keyStates & 2) != 0) {
					this.chatScroll--;
					if (this.chatScroll < 0) {
						this.chatScroll = 0;
					}
				} else if ((this.keyStates & 0x40) != 0) {
					this.chatScroll++;
					if (this.chatScroll >= this.chatLines.size()) {
						this.chatScroll = (short) (this.chatLines.size() - 1);
					}
				}
				// KEY_NUM0 closes the log, frees its panel images and resumes walking.
				if (this.keyCode == 48) {
					this.keyCode = 0;
					this.topImage = null;
					this.topImageClip = null;
					this.borderImage = null;
					this.borderClip = null;
					System.gc();
					this.marqueeOn = true;
					this.gameState = 0;
				}
				return;
			default:
				return;
			}
		case 11:
			// After a NOTLOG reply any pressed or held key exits with reason 1; screen 12 then
			// paints nothing.
			if (this.subState == 7) {
				if (this.keyStates == 0 && this.keyCode == 0) {
					break;
				}
				this.keyCode = 0;
				this.client.setPolling(true);
				this.screenState = 12;
				this.resetBoard();
				this.releaseImages();
				this.networkReady = false;
				this.client.onGameExit((byte) 1);
				return;
			}
			// On the other waiting screens -7 opens the chat form and -6 is swallowed.
			if (this.keyCode == -7) {
				this.keyCode = 0;
				this.chatForm = new Form("输入聊天信息");
				this.chatField = new TextField("请输入聊天信息(长度在15个汉字以内)", null,
						15, 0);
				this.okCommand = new Command("确定", 4, 4);
				this.cancelCommand = new Command("取消", 2, 5);
				this.chatForm.append(this.chatField);
				this.chatForm.addCommand(this.okCommand);
				this.chatForm.addCommand(this.cancelCommand);
				this.chatForm.setCommandListener(this);
				this.display.setCurrent(this.chatForm);
				return;
			}
			if (this.keyCode == -6) {
				this.keyCode = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws text with a one-pixel outline: eight copies offset by one pixel in outlineColor, then
	 * the text itself in textColor on top.
	 */
	private static void drawOutlinedText(String text, int x, int y,
			Graphics graphics, int anchor, int outlineColor, int textColor) {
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
	 * Starts a fresh round: clears selection, counters and flags, reloads the gameplay sprites
	 * that the win and loss setup dropped, and replaces the per-round arrays. The old arrays are
	 * nulled and collected before new ones are allocated. shotFrom and shotTo are kept, since only
	 * rows up to shotCount, now 0, are drawn.
	 */
	private void resetBoard() {
		this.selectedDir = 5;
		this.gameState = 0;
		this.shotCount = 0;
		this.selectedPoint = 1;
		this.moveDir = 0;
		this.swayX = 0;
		this.swayY = 0;
		this.swayDepth = 0;
		this.swayPhase = 0;
		this.facing = 0;
		this.totalShots = 0;
		this.maxShot = 0;
		this.winFrame = 0;
		this.keyStates = 0;
		this.keyCode = 0;
		this.lastPlayerIndex = 0;
		this.stateTimer = 0;
		this.marqueeX = 0;
		this.helpFromResults = false;
		this.showingAll = false;
		this.resetSelection();
		this.shotActive = false;
		this.allHit = false;
		try {
			this.charsMoveImage = Image.createImage("/gamesm/charsmove.png");
			this.charsMoveMirror = Image.createImage(this.charsMoveImage, 0,
					0, this.charsMoveImage.getWidth(), this.charsMoveImage
							.getHeight(), 2);
			this.charsDuobiImage = Image.createImage("/gamesm/charsduobi.png");
			this.duobiMirror = Image.createImage(this.charsDuobiImage, 0, 0,
					this.charsDuobiImage.getWidth(), this.charsDuobiImage
							.getHeight(), 2);
			this.charsTouzhiImage = Image
					.createImage("/gamesm/charstouzhi.png");
			this.touzhiMirror = Image.createImage(this.charsTouzhiImage, 0, 0,
					this.charsTouzhiImage.getWidth(), this.charsTouzhiImage
							.getHeight(), 2);
			this.zhuziImage = Image.createImage("/gamesm/zhuzi.png");
			this.zhuziRot180 = Image.createImage(this.zhuziImage, 0, 0,
					this.zhuziImage.getWidth(), this.zhuziImage.getHeight(), 3);
			this.zhuziRot90 = Image.createImage(this.zhuziImage, 0, 0,
					this.zhuziImage.getWidth(), this.zhuziImage.getHeight(), 5);
			this.zhuziRot270 = Image.createImage(this.zhuziImage, 0, 0,
					this.zhuziImage.getWidth(), this.zhuziImage.getHeight(), 6);
			this.sleeveImage = Image.createImage("/gamesm/sleeve.png");
			this.attackArrowImage = Image
					.createImage("/gamesm/attackarrow.png");
		} catch (IOException exception) {
			exception.printStackTrace();
		}
		this.paramTexts = null;
		this.shotData = null;
		this.scores = null;
		this.hitFlags = null;
		this.shotState = null;
		System.gc();
		this.paramTexts = new String[12];
		this.shotData = new String[101][5];
		this.scores = new String[12];
		this.hitFlags = new boolean[101];
		this.shotState = new short[101][5];
	}

	/**
	 * Only records the key; handleInput acts on it in the next frame.
	 */
	public final void keyPressed(int key) {
		this.keyCode = this.translateKey(key);
	}

	/**
	 * Soft keys, fire, arrows and digits 0, 2, 4, 5, 6 and 8 pass unchanged; any other key becomes
	 * its getGameAction value, and no game action value equals a code handleInput tests, so such
	 * keys are only cleared.
	 */
	private int translateKey(int key) {
		if (key == -6) {
			return key;
		}
		if (key == -7) {
			return key;
		}
		if (key == -5) {
			return key;
		}
		if (key == 53) {
			return key;
		}
		if (key == 48) {
			return key;
		}
		if (key == 50) {
			return key;
		}
		if (key == 56) {
			return key;
		}
		if (key == 52) {
			return key;
		}
		if (key == 54) {
			return key;
		}
		if (key == this.keyUp) {
			return key;
		}
		if (key == this.keyDown) {
			return key;
		}
		if (key == this.keyLeft) {
			return key;
		}
		if (key == this.keyRight) {
			return key;
		}
		return this.getGameAction(key);
	}

	/**
	 * Draws the popup: every item bar in frame 1, spaced 25 pixels from menuTop, then the
	 * highlighted bar (frame 0) and the selected icon (frame selection plus 5) over the selected
	 * row. Only the length of items is read.
	 */
	private void drawMenu(Graphics graphics, int left, int top,
			int selectionLeft, byte[] items) {
		if (this.menuTop == 0) {
			this.menuTop = (short) top;
		}
		for (byte item = 0; item < items.length; item++) {
			drawFrameClippedY(graphics, this.popMenuBar, 1, 94, left,
					this.menuTop + item * 25 - 22 + 4);
			drawFrameClipped(graphics, this.popMenuIcons, item, 19, left + 7,
					this.menuTop + item * 25 - 22 + 3 + 4);
		}
		drawFrameClippedY(graphics, this.popMenuBar, 0, 94, left, this.menuTop
				+ this.menuSelection * 25 - 22 + 4);
		drawFrameClipped(graphics, this.popMenuIcons, this.menuSelection + 5,
				19, selectionLeft + 7, this.menuTop + this.menuSelection * 25
						- 22 + 3 + 4);
	}

	/**
	 * Closes the soft menu, selects the first item and unlatches menuTop so the next drawMenu sets
	 * it again.
	 */
	private void resetSelection() {
		this.menuSelection = 0;
		this.menuTop = 0;
		this.softMenuOpen = false;
	}

	/**
	 * Clears the screen, draws the strip halves and the centre picture, which is left out on the
	 * score table. On the first call it picks the system plain large font (Font.getFont(0, 0, 8))
	 * and builds the layout, because initPoints needs the font height.
	 */
	private void paintFrame(Graphics graphics) {
		if (this.fontInit) {
			this.font = Font.getFont(0, 0, 8);
			graphics.setFont(this.font);
			this.fontHeight = (short) this.font.getHeight();
			this.fontInit = false;
			this.initPoints();
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(this.bg2Mirror, 0, 320 - (this.bottomBarHeight - 1),
				36);
		graphics.drawImage(this.bg2Image, 120,
				320 - (this.bottomBarHeight - 1), 36);
		if (this.gameState != 8) {
			graphics.drawImage(this.smmfImage, 83, 123, 20);
		}
	}

	/** Draws one frame of a vertical sprite strip. */
	private static void drawFrameClipped(Graphics graphics, Image image,
			int frame, int frameHeight, int x, int y) {
		graphics.setClip(x, y, image.getWidth(), frameHeight);
		// Shifting the strip up by frame times frameHeight puts the wanted frame in the clip:
		// frame 2 of 30-pixel frames draws the image 60 pixels higher.
		graphics.drawImage(image, x, y - frame * frameHeight, 20);
		// Resets the clip to the whole 240x320 screen, which later drawing expects.
		graphics.setClip(0, 0, 240, 320);
	}

	/** Draws one frame of a horizontal sprite strip. */
	private static void drawFrameClippedY(Graphics graphics, Image image,
			int frame, int frameWidth, int x, int y) {
		graphics.setClip(x, y, frameWidth, image.getHeight());
		// Frame 3 of 31-pixel frames draws the strip 93 pixels to the left; a negative frame puts
		// it right of the clip and shows nothing.
		graphics.drawImage(image, x - frame * frameWidth, y, 20);
		graphics.setClip(0, 0, 240, 320);
	}

	private void wrapChat(String text) {
		int length = text.length();
		int end;
		for (int start = 0; start < length; start = end) {
			for (end = start; end < length && text.charAt(end) != '~'; end++) {
				if (this.font.stringWidth(text.substring(start, end)) > this.chatWidth) {
					// Backing up one character keeps the line within chatWidth.
					end--;
					this.chatLines.addElement(text.substring(start, end));
					break;
				}
				// '\uffe5' marks a forced line break.
				if (text.charAt(end) == '\uffe5') {
					this.chatLines.addElement(text.substring(start, end));
					// start moves past the marker; the loop's end++ then resumes at the new start.
					start = text.indexOf("\uffe5", end) + 1;
				}
			}
			if (end == length || text.charAt(end) == '~') {
				// The text after the last break is a line too.
				if (end > start) {
					this.chatLines.addElement(text.substring(start, end));
				}
				end++;
			}
		}
	}

	public final String getGameCode() {
		return "SM";
	}

	public final String getGameName() {
		return "十面埋伏";
	}

	public final String getGuide() {
		return "《十面埋伏游戏指南》\n      第1步:布局，通过操控小人来布置自己的竹箭，可以布横线、竖线与斜线，【确定】键为确定操作。要在60秒内以最快的速度射箭，每人最多射出（100÷总人数）的竹箭支数。\n      第2步：逃命，可以使用【↑】【↓】【←】【→】来移动, 同时游戏更支持45度移动）控制选择焦点上下左右移动。\n      点数获得规则：输的一方各扣5分，获得胜利的一方获得所有输的一方的点数或者是平分输的一方的点数。\n      玩家使用右软键可以进行聊天，数字键O可以打开和关闭聊天记录窗口。";
	}

	/**
	 * Reopens the gate; lines that arrived while suspended were dropped by addLines.
	 */
	public final void resumeUpdates() {
		this.networkReady = true;
	}

	/**
	 * Stops nextFrame work and makes addLines drop incoming lines.
	 */
	public final void suspendUpdates() {
		this.networkReady = false;
	}

	/**
	 * An empty entry keeps the form open and appends a notice; otherwise the text is encoded,
	 * request 5 sends it and the canvas returns. Cancel returns without sending.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.okCommand) {
			if (this.chatField.getString().length() < 1) {
				this.chatForm.append("不能发空信息!");
			} else {
				this.talkText = this.chatField.getString();
				this.talkText = StringUtil.encode(this.talkText);
				this.nextAction = 5;
				this.startNetworkRequest();
				this.display.setCurrent(this);
			}
		}
		if (command == this.cancelCommand) {
			this.display.setCurrent(this);
		}
	}

	public final synchronized void nextFrame() {
		// Order: input, then standingStill when no key is held in the dodge, then messages, then
		// paint and flush, so a state change from input or messages shows in the same frame.
		if (this.networkReady) {
			this.handleInput();
			if (this.gameState == 4 && this.keyStates == 0) {
				this.standingStill = true;
			}
			this.processMessages();
			this.paintScreen(this.screenGraphics);
			this.flushGraphics();
		}
	}
}
