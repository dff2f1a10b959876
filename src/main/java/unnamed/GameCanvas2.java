/*
 * Keeps a game client's session state and runs numbered server requests through a StringUtil
 * store. dispatch with a code of zero or more queues a (code, payload) pair. dispatch with a
 * negative code takes one pair and runs handleCommand on a new thread, guarded by the static busy
 * flag. Successful requests update fields and set dirty. A Timer polls the store every six
 * seconds, and handleReply parses each '|'-separated reply. It handles room begin/end, notices and
 * chat itself, and passes lines carrying the current scene's game code to that scene. Subclasses
 * react through onRoomEnd, onRoomBegin and onStep.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public abstract class GameCanvas2 extends Canvas {
  public String nickname;
  /**
   * Static, so shared by every instance. It is true while a worker thread is running
   * handleCommand, which keeps dispatch to one worker at a time.
   */
  public static boolean busy = false;
  /**
   * Flat queue that alternates an Integer command code with its payload, so entries are always
   * taken two at a time.
   */
  public Vector pendingCommands;
  public StringUtil store = new StringUtil();
  public String[][] gameList;
  public String[][] roomList;
  public String[][] tableList;
  public String[] sessionArgs;
  public String[] currentTable;
  public String exchangeGame;
  public boolean loggedIn;
  public int lastProtocol;
  public int resultCmd;
  public String[][] board;
  public int counter;
  public String loginTip;
  public Timer timer;
  public GameCommands connection;
  public GameRecord user;
  public Image background;
  public GameRecord selected;
  public GameRecord[] choices;
  public GameRecord[] items;
  public GameRecord[] roomPlayers;
  public String[] names;
  public int mode;
  public int pendingArg;
  public int delay;
  /**
   * Set by handleCommand when a request succeeds; nothing in this class clears it.
   */
  public boolean dirty;
  public Player audio;
  public byte maxPlayers;
  public byte minPlayers;
  public String[] exchangeResult;
  public String[] exchangeRate;
  /**
   * pendingCmd and awaitingReply are set by sendCommand and reset by resetPending. While
   * awaitingReply is true, the timer copies pendingCmd into resultCmd, and handleReply uses
   * resultCmd to choose how to parse.
   */
  private int pendingCmd;
  private boolean awaitingReply;
  /**
   * When false, the timer still runs but skips store.poll, so handleReply is not called.
   */
  public boolean active;
  public long startTime;
  public Vector chatLog;
  
  public GameCanvas2()
  {
    this.user = UserInfoStore.loadUserInfo();

    this.audio = null;

    this.names = null;

    this.dirty = false;

    this.loggedIn = false;

    this.background = null;

    busy = false;

    this.pendingCmd = -1;

    this.awaitingReply = false;

    this.active = true;

    this.gameList = null;

    this.pendingCommands = new Vector(2);

    this.chatLog = new Vector(5);

    // The timer is created here but schedules nothing until startTimer is called.
    this.timer = new Timer();
    this.startTime = System.currentTimeMillis();
  }

  /**
   * Pauses the previous scene before replacing it. The new scene must be non-null, since its game
   * code is read here and handleReply later uses it to route lines.
   */
  public final void setScene(GameCommands scene)
  {
    if (this.connection != null) {
      this.connection.pause();
    }
    this.connection = scene;
    this.store.nameText = this.connection.getGameCode();
  }

  public final void startTimer() {
    System.out.println("\u5b9a\u65f6\u542f\u52a8!!");
    // First run after 1000 ms, then every 6000 ms.
    this.timer.schedule(new TimerTask() {
      public final void run()
      {
        String str = null;
        try {
          // Only poll while the counter is outside the 10..1000 range
          if ((ChatSource.getInstance().getPollCounter() >= 10L) && (ChatSource.getInstance().getPollCounter() <= 1000L))
            return;

          if (awaitingReply)
            resultCmd = pendingCmd;
          else {
            resultCmd = -1;
          }

          if (active) {
            str = store.poll();
          }
          // The poll counter is reset after each polling attempt, so the range check above is
          // measured from this point.
          ChatSource.getInstance().resetPollCounter();
        } catch (Exception e) {
        }
        // Each stage has its own catch, so a failing poll or reply still lets the Timer run again;
        // an exception escaping a TimerTask would end the Timer's thread.
        try {
          if (str != null)
            handleReply(str);
        }
        catch (Exception ignored)
        {
        }
      }
    }
    , 1000L, 6000L);
  }

  /**
   * Example: dispatch(28, null) queues a room-list request, and a later dispatch(-1, null) runs it
   * on a worker. Each draining call starts at most one pair and does nothing while busy is true or
   * fewer than two entries are queued.
   */
  public final void dispatch(final int command, Object data)
  {
    if (command < 0) {
      if (this.pendingCommands.size() > 1)
      {
        if (busy) {
          return;
        }

        final int i = ((Integer)this.pendingCommands.elementAt(0)).intValue();
        final Object payload = this.pendingCommands.elementAt(1);

        // Removing index 0 twice drops the code and then its payload, which has moved to index 0.
        this.pendingCommands.removeElementAt(0);
        this.pendingCommands.removeElementAt(0);

        this.lastProtocol = i;
        // busy is set before the worker starts, so the next drain cannot start a second one.
        GameCanvas2.busy = true;
        new Thread()
        {
          public final void run()
          {
            try {
              handleCommand(i, payload);

              lastProtocol = i;
            } finally {
              GameCanvas2.busy = false;
            }
          }
        }
        .start();
      }
    }
    else {
      this.pendingCommands.addElement(new Integer(command));
      this.pendingCommands.addElement(data);
    }
  }

  /**
   * Runs on the worker thread. Most cases set dirty only when the store call returns a non-null or
   * true result. Codes not listed fall through with no effect.
   */
  private void handleCommand(int command, Object data)
  {
    switch (command) {
    case 0:
      // After logout, and likewise after exitRoom in case 34, the room list, table list, session
      // arguments and current seat are cleared.
      if (this.store.logout()) {
        this.roomList = null;
        this.tableList = null;
        this.sessionArgs = null;
        this.currentTable = null;
        this.user.roomId = null;
        this.user.tableNo = null;

        this.dirty = true;
      }

      break;
    case 2:
      // Returns once gameList is parsed, so loggedIn is set only when the reply has more than four
      // '|' fields.
      String token = this.user.token;
      String reply;
      if ((reply = this.store.autoLogin(token)) != null) {
        String[] parts = StringUtil.split(reply, '|');
        // parts[1] is read before the length check, so a reply with fewer than two fields throws
        // here.
        this.loginTip = parts[1];

        if ((parts.length > 4) && 
          ((this.gameList = StringUtil.parseTable(parts)) != null)) {
          this.loggedIn = true;
          return;
        }
      }

      break;
    case 5:
      // A payload that is not a GameRecord sets a ChatSource error message and returns without
      // touching the stored user.
      if ((data instanceof GameRecord))
      {
        GameRecord record = (GameRecord)data;
        String[] result = this.store.register(record);

        String userId = null;

        if (result != null) {
          userId = result[0];
          this.nickname = result[1];
        }

        // Registration counts as successful only when the reply gives an id in its first element.
        // The record's fields are then written through UserInfoStore.loadUserInfo().
        if (userId != null) {
          UserInfoStore.loadUserInfo().yoNumber = userId;
          UserInfoStore.loadUserInfo().nickname = record.nickname;
          UserInfoStore.loadUserInfo().password = record.password;
          UserInfoStore.loadUserInfo().gender = record.gender;
          UserInfoStore.loadUserInfo().headIndex = record.headIndex;

          this.dirty = true;
        }
      } else {
        ChatSource.getInstance().errorMessage = "\u547d\u4ee4REG\u53c2\u6570\u9519\u8bef\uff0c\u53c2\u6570\u7c7b\u578b\u5e94\u4e3aUser\u5bf9\u8c61";
        return;
      }

      break;
    case 18:
      if ((data instanceof GameRecord)) {
        if (this.store.editUser((GameRecord)data)) {
          this.user = ((GameRecord)data);
          this.dirty = true;
        }
      } else {
        ChatSource.getInstance().errorMessage = "\u547d\u4ee4EDIT\u53c2\u6570\u9519\u8bef\uff0c\u53c2\u6570\u7c7b\u578b\u5e94\u4e3aUser\u5bf9\u8c61";
        return;
      }

      break;
    case 22:
      this.nickname = this.store.login(this.user.yoNumber, this.user.password);
      // Success is judged by the nickname differing from the literal "ERROR".
      if (!this.nickname.equals("ERROR"))
        this.dirty = true;

      break;
    case 26:
      if ((this.gameList = this.store.getGameList()) != null) {
        this.dirty = true;
      }

      break;
    case 28:
      if ((this.roomList = this.store.getRoomList()) != null) {
        this.dirty = true;
      }

      break;
    case 30:
      // sessionArgs must hold at least four entries. Index 3 feeds maxPlayers and index 2 feeds minPlayers, and the
      // byte cast wraps values outside -128..127.
      if ((this.tableList = this.store.enterRoom(this.sessionArgs[0])) != null) {
        this.user.roomId = this.sessionArgs[0];

        this.maxPlayers = (byte)Integer.parseInt(this.sessionArgs[3]);
        this.minPlayers = (byte)Integer.parseInt(this.sessionArgs[2]);
        this.dirty = true;
      }

      break;
    case 32:
      this.roomPlayers = this.store.getPlayers(this.sessionArgs[0]);
      if (this.roomPlayers != null) {
        this.dirty = true;
      }

      break;
    case 33:
      // A phone lookup hit becomes a one-element choices array, so the result shows up in the same
      // place as a nickname search (case 59).
      this.selected = this.store.findByPhone((String)data);
      if (this.selected != null) {
        this.dirty = true;
        this.choices = new GameRecord[] { this.selected };
      }

      break;
    case 34:
      if (this.store.exitRoom()) {
        this.roomList = null;
        this.tableList = null;
        this.sessionArgs = null;
        this.currentTable = null;
        this.user.roomId = null;
        this.user.tableNo = null;

        this.dirty = true;
      }

      break;
    case 35:
      // Runs only when both a table and a room are set; the non-short-circuit | still evaluates
      // both tests.
      if ((this.user.tableNo == null) | (this.user.roomId == null))
        break;
      GameRecord[] item = this.store.getTablePlayers(this.user.roomId, this.user.tableNo);
      if (item != null) {
        this.dirty = true;
        this.items = new GameRecord[item.length];
        System.arraycopy(item, 0, this.items, 0, item.length);
      }

      break;
    case 36:
      if (this.store.queryStatus() != null) {
        this.dirty = true;
      }

      break;
    case 38:
      if (this.store.startGame()) {
        this.dirty = true;
      }

      break;
    case 42:
      // Seats the user at user.tableNo in the room named by sessionArgs[0], and only then records
      // that room.
      if (this.store.sitDown(this.sessionArgs[0], this.user.tableNo)) {
        this.dirty = true;
        this.user.roomId = this.sessionArgs[0];
      } else {
        System.out.println("\u5750\u4e0b\u53d1\u751f\u9519\u8bef!");
      }

      break;
    case 43:
      String[] seat = this.store.quickSeat();
      if (seat != null) {
        this.user.roomId = seat[0];
        this.user.tableNo = seat[1];

        // Same index order as case 30: index 2 goes to minPlayers and index 3 to maxPlayers.
        this.minPlayers = (byte)Integer.parseInt(seat[2]);
        this.maxPlayers = (byte)Integer.parseInt(seat[3]);
        this.dirty = true;
      }
      break;
    case 44:
      if ((seat = this.store.joinTable(this.sessionArgs[0])) != null) {
        this.user.roomId = seat[0];
        this.user.tableNo = seat[1];
        this.dirty = true;
      }

      break;
    case 46:
      if (this.store.leaveSeat()) {
        this.dirty = true;
      }

      break;
    case 47:
      // The payload must contain a space. It is split at the first space, so "1 Bob" gives flag
      // "1" and name "Bob". Without a space, indexOf returns -1 and substring throws.
      String pair = (String)data;
      int i = pair.indexOf(' ');
      String flag = pair.substring(0, i);
      String newName = pair.substring(i + 1);

      if (this.store.sendPair(flag, newName)) {
        this.dirty = true;
      }

      break;
    case 48:
      if (this.store.sendHallSpeaker((String)data)) {
        this.dirty = true;
      }

      break;
    case 53:
      if (this.store.sendGameSpeaker((String)data)) {
        this.dirty = true;
      }

      break;
    case 58:
      if (this.store.sendRoomSpeaker((String)data)) {
        this.dirty = true;
      }

      break;
    case 59:
      this.choices = null;

      this.choices = this.store.findByNickname((String)data);
      if (this.choices != null) {
        this.dirty = true;
      }

      break;
    case 60:
      if ((this.background = this.store.fetchImage()) != null) {
        this.dirty = true;
      }

      break;
    case 62:
      if ((this.audio = this.store.loadSound((String)data)) != null) {
        this.dirty = true;
      }

      break;
    case 65:
      if ((this.selected = this.store.getUserInfo((String)data)) != null) {
        this.dirty = true;
      }

      break;
    case 70:
      this.board = this.store.getTopList(10);
      if (this.board != null) {
        this.dirty = true;
      }

      break;
    case 75:
      if ((this.names = this.store.getGamePoints((String)data)) != null) {
        this.dirty = true;
      }

      break;
    case 80:
      // The result is cleared first (also in cases 85 and 90), so a failed request leaves null
      // rather than the previous answer.
      this.exchangeResult = null;
      if ((this.exchangeResult = this.store.pointsToScore(this.exchangeGame, (String)data)) != null) {
        this.dirty = true;
      }
      break;
    case 85:
      this.exchangeResult = null;
      if ((this.exchangeResult = this.store.scoreToPoints(this.exchangeGame, (String)data)) != null) {
        this.dirty = true;
      }
      break;
    case 90:
      this.exchangeRate = null;
      if ((this.exchangeRate = this.store.getExchangeRate((String)data)) != null) {
        this.dirty = true;
      }

      break;
    case 95:
      // Cases 95, 99 and 100 never set dirty.
      this.background = this.store.downloadImage((String)data);
      break;
    case 99:
      this.store.send((String)data);
      break;
    case 100:
      this.store.query((String)data);
      break;
    case 110:
      String text = (String)data;
      if (this.store.sendTableTalk(text)) {
        this.dirty = true;
      }
      break;
    default:
      break;
    }
  }

  public final String query(String text)
  {
    return this.store.query(text);
  }

  /**
   * Before sending, copies the current room (code 32) or the room and seat (code 35) into the
   * store. It then records the code and sets awaitingReply, so the next poll's reply is parsed for
   * that code.
   */
  public final void sendCommand(int command, String text)
  {
    this.store.clearPending();

    switch (command) {
    case 32:
      this.store.roomId = this.user.roomId;
      break;
    case 35:
      this.store.roomId = this.user.roomId;
      this.store.seatId = this.user.tableNo;
      break;
    default:
      break;
    }

    this.pendingCmd = command;
    this.awaitingReply = true;

    this.store.sendCommand(command, text);
  }

  public final void resetPending()
  {
    this.awaitingReply = false;
    this.pendingCmd = -1;
    this.store.clearPending();
  }

  /**
   * Unlike resetPending, this keeps pendingCmd and does not clear the store's pending request.
   */
  public final void abortRequest()
  {
    this.store.abort();
    this.awaitingReply = false;
  }

  public final void beginRequest()
  {
    this.store.begin();
    this.awaitingReply = true;
  }

  public final void setPolling(boolean value)
  {
    this.active = value;
  }

  /**
   * While a reply is awaited, the line is split at the first "OK|". For codes 32 and 35, the part
   * before it, with "OK|" added back, is parsed into roomPlayers or items, and only the rest is
   * scanned for events. onStep runs whatever the code was.
   */
  public final void handleReply(String line)
  {
    String body = line;

    if (this.awaitingReply) {
      String[] head = StringUtil.splitLimited(line, "OK|", 2);

      switch (this.resultCmd) {
      case 32:
        this.lastProtocol = this.resultCmd;
        this.roomPlayers = StringUtil.parseItems(head[0] + "OK|");
        body = head[1];
        break;
      case 35:
        this.lastProtocol = this.resultCmd;
        this.items = StringUtil.parseItems(head[0] + "OK|");
        body = head[1];
      }

      onStep(this.pendingArg);
    }

    String[] lines = StringUtil.split(body, '|');
    int i;
    // Needs at least three fields with "OK" in the second to last one. Only the fields before that
    // are handled: for "A|B|OK|x", i = 2 and A and B are processed.
    if (((i = lines.length - 2) > 0) && 
      (lines[i].indexOf("OK") != -1)) {
      StringBuffer collected = null;
      for (int j = 0; j < i; j++) {
        String[] words;
        int k = (words = StringUtil.split(lines[j], ' ')).length;

        // Tests run in this order, so a line that matches an earlier test, such as one containing
        // both HEAR and the game code, is handled only by the first branch it matches.
        if (words[0].startsWith("END")) {
          this.roomList = null;
          this.tableList = null;
          this.sessionArgs = null;
          this.currentTable = null;

          onRoomEnd();
        } else if (words[0].startsWith("BEGIN")) {
          onRoomBegin();
        } else if (words[0].indexOf("NOTICE") != -1) {
          // The split on spaces broke up the notice text, so words 1 onward are joined again with
          // single spaces.
          if (k > 2) {
            StringBuffer joined = new StringBuffer(words[1]);
            for (int m = 2; m < k; m++) {
              joined.append(" " + words[m]);
            }

            words[1] = joined.toString();
          }

          ChatSource.getInstance().showMessage("\u7cfb\u7edf\u4fe1\u606f:" + words[1]);

          System.out.println("NOTICE is used!");
        } else if (words[0].indexOf("HEAR") != -1) {
          // For HEAR, words[1] picks the kind of message, words[3] is the sender and words 4
          // onward are rejoined as the text. Only kind "2" is added to chatLog, which drops its
          // oldest entry once it holds 20 lines.
          if (k > 5) {
            StringBuffer joined = new StringBuffer(words[4]);
            for (int n = 5; n < k; n++) {
              joined.append(" " + words[n]);
            }

            words[4] = joined.toString();
          }
          if (words[1].equals("0")) {
            ChatSource.getInstance().showMessage(words[3] + "(\u5587\u53ed\u4fe1\u606f):" + StringUtil.unescape(words[4]));
          }
          else if (words[1].equals("1")) {
            ChatSource.getInstance().showMessage(words[3] + "(\u6084\u6084\u8bdd):" + StringUtil.unescape(words[4]));
          }
          else if (words[1].equals("2")) {
            ChatSource.getInstance().showMessage(words[3] + ":" + StringUtil.unescape(words[4]));
            if (this.chatLog.size() > 19) {
              this.chatLog.removeElementAt(0);
            }
            this.chatLog.addElement(words[3] + ":" + StringUtil.unescape(words[4]));
          }
        } else if (words[0].indexOf(this.connection.getGameCode()) != -1)
        {
          // Lines for the current scene are gathered with a trailing '|' and handed over in one
          // addLines call after the loop.
          if (collected == null) {
            collected = new StringBuffer(50);

            collected.append(lines[j] + "|");
          } else {
            collected.append(lines[j] + "|");
          }
        }
      }

      // The collected lines reach the scene in a single addLines call, each ending with '|', and
      // only when at least one line matched.
      if (collected != null) {
        this.connection.addLines(collected.toString());
      }
    }
  }

  public abstract void onRoomEnd();

  public abstract void onRoomBegin();

  public abstract void onStep(int step);
}
