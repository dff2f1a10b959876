// Stand-in game server (not the real one): the hall's state and requests, kept in memory for one user.
package stand;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Accounts, rooms, tables, bots and the user's queue of push lines. Every request goes through
 * {@link #handle(String)}, which holds the hall's one lock.
 */
final class Hall {
    static final String[] CODES = { "CQ", "SM", "CN" };
    static final String[] NAMES = { "猜拳", "十面埋伏", "吹牛" };
    static final String[] DESCRIPTIONS = { "石头剪刀布,两人压分对决", "布下竹箭,躲开别人的箭", "摇骰子吹牛,开还是相信" };
    /** Exchange: 1 score = RATE points (CQ plays with the score itself); FEE percent of the result. */
    static final long[] RATE = { 1, 10, 20 };
    static final long[] FEE = { 0, 5, 2 };

    /** Rooms: id, game, tables, min, max, min points, max points, bots seated per table from 0 ("p": playing). */
    static final String[][] ROOMS = {
        { "Fist1", "CQ", "8", "2", "2", "1", "1", "0 2p 2p 1" },
        { "Fist2", "CQ", "8", "2", "2", "100", "50000", "0 2p 1" },
        { "FistNew", "CQ", "6", "2", "2", "1", "1000", "0 2p" },
        { "FistVIP", "CQ", "6", "2", "2", "100000", "100000", "0 2p 2p" },
        { "Arrow1", "SM", "6", "2", "10", "1", "1", "0 10p 4p 10 1" },
        { "Arrow2", "SM", "6", "2", "10", "1000", "100000", "0 6p 1" },
        { "ArrowNew", "SM", "6", "2", "10", "1", "5000", "0 3p" },
        { "ArrowVIP", "SM", "6", "2", "10", "500000", "500000", "0 5p" },
        { "Dice1", "CN", "8", "2", "4", "1", "1", "0 4p 3p 4 1" },
        { "Dice2", "CN", "8", "2", "4", "1000", "100000", "0 2p 4 1" },
        { "DiceNew", "CN", "6", "2", "4", "1", "5000", "0 3p" },
        { "DiceVIP", "CN", "6", "2", "4", "500000", "500000", "0 4p" },
    };
    static final String[] BOT_FIRST = { "小", "阿", "老", "大" };
    static final String[] BOT_LAST = { "明", "红", "刚", "丽", "强", "军", "芳", "伟", "燕", "杰", "玲", "波", "华", "静",
        "磊", "霞", "涛", "敏", "勇", "娟", "鹏", "婷", "飞", "琳", "超" };
    static final String[] REGIONS = { "北京", "上海", "广州", "深圳", "成都", "杭州", "武汉", "西安", "南京", "重庆" };

    /** A new account's score and points of SM and CN. */
    static final long NEW_SCORE = 5000, NEW_POINTS = 20000;

    /** The game session of a table; null until the game exists (then game requests answer "<code>-OK|"). */
    static TableGame newGame(String code) {
        switch (code) {
        case "CQ": return new CqGame();
        case "CN": return new CnGame();
        case "SM": return new SmGame();
        default:
            return null;
        }
    }

    static final class Account {
        String yo, pwd, nick, gender, birthday, region, phone, accountId;
        int head;
        long score, pointsSM, pointsCN;
        boolean bot;
        Room room; // the room the user entered, or the room a bot sits in
        Table table; // null when not seated
    }

    static final class Room {
        String id, game;
        int min, max;
        long minPoints, maxPoints;
        Table[] tables;
    }

    static final class Table {
        Room room;
        int no;
        final List<Account> seats = new ArrayList<Account>();
        boolean playing;
        // the user's table session
        boolean loaded; // the client asked for this table (TABLE) since the user sat
        boolean begin; // BEGIN goes out on the next poll
        TableGame game;
        Seat[] seatOf;
    }

    int port;
    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    final List<Account> freeBots = new ArrayList<Account>();
    final Random random = new Random(7);
    int nextYo = 10001;
    Account user;
    final List<String> out = new ArrayList<String>();

    Hall() {
        Account t = newAccount("10000", "测试", "123456");
        t.head = 1;
        int n = 0;
        for (String first : BOT_FIRST) {
            for (String last : BOT_LAST) {
                n++;
                Account b = newAccount(String.valueOf(20000 + n), first + last, null);
                b.bot = true;
                b.head = random.nextInt(30);
                b.gender = String.valueOf(random.nextInt(2));
                b.birthday = (1970 + random.nextInt(36)) + "-" + two(1 + random.nextInt(12)) + "-" + two(1 + random.nextInt(28));
                b.region = REGIONS[random.nextInt(REGIONS.length)];
                b.phone = "138" + String.format("%08d", n);
                b.score = 1000 + random.nextInt(20000);
                b.pointsSM = 1000 + random.nextInt(50000);
                b.pointsCN = 1000 + random.nextInt(50000);
                freeBots.add(b);
            }
        }
        for (String[] d : ROOMS) {
            Room r = new Room();
            r.id = d[0];
            r.game = d[1];
            r.tables = new Table[Integer.parseInt(d[2])];
            r.min = Integer.parseInt(d[3]);
            r.max = Integer.parseInt(d[4]);
            r.minPoints = Long.parseLong(d[5]);
            r.maxPoints = Long.parseLong(d[6]);
            String[] layout = d[7].split(" ");
            for (int i = 0; i < r.tables.length; i++) {
                Table tb = new Table();
                tb.room = r;
                tb.no = i;
                r.tables[i] = tb;
                if (i < layout.length) {
                    tb.playing = layout[i].endsWith("p");
                    int bots = Integer.parseInt(layout[i].replace("p", ""));
                    for (int k = 0; k < bots; k++) {
                        addBot(tb);
                    }
                }
            }
            rooms.put(r.id, r);
        }
    }

    static String two(int i) {
        return i < 10 ? "0" + i : String.valueOf(i);
    }

    Account newAccount(String yo, String nick, String pwd) {
        Account a = new Account();
        a.yo = yo;
        a.accountId = "u" + yo;
        a.nick = nick;
        a.pwd = pwd;
        a.gender = "0";
        a.birthday = "2000-01-01";
        a.region = "中国";
        a.score = NEW_SCORE;
        a.pointsSM = NEW_POINTS;
        a.pointsCN = NEW_POINTS;
        accounts.put(yo, a);
        return a;
    }

    // ---- requests ----

    /** The server ends the user's session: END on the next poll (the client quits). */
    synchronized void end() {
        out.add("END");
    }

    synchronized String handle(String body) {
        if (!body.startsWith("c=")) {
            return "ERR|unknown|";
        }
        String s = body.substring(2);
        int cut = s.length();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '+' || s.charAt(i) == ' ') {
                cut = i;
                break;
            }
        }
        String word = s.substring(0, cut);
        String rest = cut < s.length() ? s.substring(cut + 1) : "";
        if (word.length() > 3 && word.charAt(2) == '-' && code(word.substring(0, 2)) >= 0) {
            return gameRequest(word, rest);
        }
        String[] raw = rest.length() == 0 ? new String[0] : rest.split("\\+", -1);
        String[] a = new String[raw.length];
        for (int i = 0; i < raw.length; i++) {
            a[i] = decode(raw[i]);
        }
        try {
            return hallRequest(word, a, raw, rest);
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            return "ERR|bad arguments|";
        }
    }

    String hallRequest(String word, String[] a, String[] raw, String rest) {
        switch (word) {
        case "HELLO":
        case "GAMES":
            return games();
        case "LOG":
            System.out.println("[stand] client log: " + (a.length > 0 ? a[0] : ""));
            return "OK|";
        case "REG":
            return register(a[0], a[1], a[2], a[3]);
        case "LOGIN":
            return login(a[0], a[1]);
        case "LOGOUT":
            if (user != null) {
                leave();
                user.room = null;
                user = null;
                out.clear();
            }
            return "OK|";
        case "INFO": {
            Account x = accounts.get(a[0]);
            return x == null ? "NOT|no such account|" : "OK|" + record(x) + "|";
        }
        case "ROOMS":
            return rooms(a[0]);
        case "PLAYERS": {
            Room r = rooms.get(a[0]);
            return r == null ? "NOT|no such room|" : "OK|" + roomRecords(r);
        }
        case "TABLE":
            return table(a[0], Integer.parseInt(a[1]));
        case "FIND":
            return find(a[0], a[1], a.length > 2 ? Integer.parseInt(a[2]) : 0);
        case "RATE": {
            int g = code(a[0]);
            return g < 1 ? "NOT|no exchange for " + a[0] + "|" : "OK|" + CODES[g] + "|" + RATE[g] + "|" + FEE[g] + "|";
        }
        case "POLL":
            return poll(a);
        default:
            break;
        }
        if (!USER_WORDS.contains(word)) {
            return "ERR|unknown|";
        }
        if (user == null) {
            return "NOTLOG|not logged in|";
        }
        switch (word) {
        case "POINTS": {
            StringBuilder b = new StringBuilder("OK|").append(user.score).append('|');
            for (String c : a[0].split(",")) {
                b.append(points(user, c)).append('|');
            }
            return b.toString();
        }
        case "ENTER":
            return enter(a[0]);
        case "SIT":
            return sit(a[0], Integer.parseInt(a[1]));
        case "QUICK":
            return quick(a[0]);
        case "JOIN":
            return join(a[0]);
        case "START":
            return start();
        case "STAND":
            if (user.table != null && user.table.playing) {
                return "STANDNOT|游戏开始中|";
            }
            leave();
            return "OK|";
        case "SPEAKER":
            if (!a[0].equals("hall") && !a[0].equals("game") && !a[0].equals("room")) {
                return "ERR|bad arguments|";
            }
            out.add("HEAR 0 " + user.yo + " " + user.nick + " " + raw[1]);
            return "OK|";
        case "TALKTABLE":
            out.add("HEAR 2 " + user.yo + " " + user.nick + " " + rest);
            return "OK|";
        case "EDIT":
            return edit(a);
        case "P2S":
        case "S2P":
            return exchange(word.equals("P2S"), a[0], Long.parseLong(a[1]));
        default:
            return "ERR|unknown|";
        }
    }

    /** The requests that need a logged-in user. */
    static final java.util.Set<String> USER_WORDS = new java.util.HashSet<String>(java.util.Arrays.asList(
        "POINTS", "ENTER", "SIT", "QUICK", "JOIN", "START", "STAND", "SPEAKER", "TALKTABLE", "EDIT", "P2S", "S2P"));

    String games() {
        int total = 0;
        StringBuilder rows = new StringBuilder();
        for (int g = 0; g < CODES.length; g++) {
            int online = online(CODES[g], null);
            total += online;
            String version = g == 0 ? HallServer.cqVersion : "10";
            String url = g == 0 ? "http://127.0.0.1:" + port + "/dl/hall.jad" : "NULL";
            String notice = g == 0 ? NAMES[0] + "游戏包有新版本" + version + ",请下载升级。" : "";
            rows.append(CODES[g]).append('^').append(NAMES[g]).append('^').append(version).append('^').append(url)
                .append('^').append(online).append('^').append(DESCRIPTIONS[g]).append('&').append(notice).append('|');
        }
        rows.append("DZ^斗地主^1^http://127.0.0.1:").append(port).append("/dl/ddz.jad^0^三人斗地主,需另行下载安装&|");
        return "OK|欢迎光临游戏大厅,当前在线" + total + "人|" + rows;
    }

    String register(String nick, String pwd, String gender, String head) {
        nick = clean(nick);
        if (nick.length() == 0 || byNick(nick) != null) {
            return "EXIST|注册名已存在|";
        }
        Account a = newAccount(String.valueOf(nextYo++), nick, pwd);
        a.gender = "1".equals(gender) ? "1" : "0";
        a.head = head(head);
        switchUser(a);
        return "OK|" + a.yo + "|" + a.nick + "|";
    }

    String login(String yo, String pwd) {
        Account a = accounts.get(yo);
        if (a == null || a.bot || !pwd.equals(a.pwd)) {
            return "FAIL|用户名或密码错误|";
        }
        switchUser(a);
        return "OK|" + a.nick + "|";
    }

    void switchUser(Account a) {
        if (user != null) {
            leave();
            user.room = null;
        }
        user = a;
        out.clear();
    }

    String rooms(String game) {
        StringBuilder b = new StringBuilder("OK|");
        for (Room r : rooms.values()) {
            if (r.game.equals(game)) {
                b.append(r.id).append('^').append(r.tables.length).append('^').append(r.min).append('^').append(r.max)
                    .append('^').append(online(null, r)).append('^').append(r.minPoints).append('^').append(r.maxPoints)
                    .append('|');
            }
        }
        return b.length() == 3 ? "NOT|no rooms for " + game + "|" : b.toString();
    }

    String enter(String id) {
        Room r = rooms.get(id);
        String refusal = refusal(r);
        if (refusal != null) {
            return refusal;
        }
        if (freeTable(r, true) == null && user.table == null) {
            return "FULL|房间已满|";
        }
        user.room = r;
        StringBuilder b = new StringBuilder("OK|");
        for (Table t : r.tables) {
            b.append(t.no).append('^').append(t.seats.size()).append('^').append(t.playing ? "1" : "0").append('|');
        }
        return b.toString();
    }

    String sit(String id, int no) {
        Room r = rooms.get(id);
        if (r == null || no < 0 || no >= r.tables.length) {
            return "NOT|no such table|";
        }
        String refusal = refusal(r);
        if (refusal != null) {
            return refusal;
        }
        Table t = r.tables[no];
        if (user.table != t && (t.playing || t.seats.size() >= r.max)) {
            return "FULL|桌子已满|";
        }
        seat(t);
        return "OK|";
    }

    String quick(String game) {
        boolean admitted = false;
        for (Room r : rooms.values()) {
            if (r.game.equals(game) && refusal(r) == null) {
                admitted = true;
                Table t = freeTable(r, false);
                if (t != null) {
                    seat(t);
                    return "OK|" + r.id + "|" + t.no + "|" + r.min + "|" + r.max + "|";
                }
            }
        }
        return admitted ? "FULL|房间已满|" : "LOW|游戏积分太低|";
    }

    String join(String id) {
        Room r = rooms.get(id);
        String refusal = refusal(r);
        if (refusal != null) {
            return refusal;
        }
        Table t = freeTable(r, false);
        if (t == null) {
            return "FULL|房间已满|";
        }
        seat(t);
        return "OK|" + r.id + "|" + t.no + "|";
    }

    String table(String id, int no) {
        Room r = rooms.get(id);
        if (r == null || no < 0 || no >= r.tables.length) {
            return "NOT|no such table|";
        }
        Table t = r.tables[no];
        if (user != null && user.table == t) {
            t.loaded = true;
        }
        return "OK|" + tableRecords(t);
    }

    String start() {
        Table t = user.table;
        if (t == null || t.playing) {
            return "RUNERR|其他玩家未准备好|";
        }
        int n = t.seats.size();
        if (n < t.room.min || n >= t.room.max) {
            return "RUNERR|其他玩家未准备好|";
        }
        t.playing = true;
        t.begin = true;
        return "OK|";
    }

    String find(String how, String text, int page) {
        List<Account> found = new ArrayList<Account>();
        for (Account a : accounts.values()) {
            if (how.equals("phone") ? text.equals(a.phone) : how.equals("nick") && a.nick.contains(text)) {
                found.add(a);
            }
        }
        StringBuilder b = new StringBuilder("OK|");
        int from = how.equals("phone") ? 0 : page * 5;
        int to = how.equals("phone") ? Math.min(1, found.size()) : Math.min(from + 5, found.size());
        for (int i = Math.max(from, 0); i < to; i++) {
            b.append(record(found.get(i))).append('|');
        }
        return b.length() == 3 ? "NOT|查找不到|" : b.toString();
    }

    String edit(String[] a) {
        String nick = clean(a[0]);
        Account other = byNick(nick);
        if (nick.length() == 0 || (other != null && other != user)) {
            return "EXIST|注册名已存在|";
        }
        user.nick = nick;
        if (a[1].length() > 0 && !a[1].equals("null")) {
            user.pwd = a[1];
        }
        user.head = head(a[2]);
        user.gender = "1".equals(a[3]) ? "1" : "0";
        user.birthday = clean(a[4]);
        user.region = clean(a[5]);
        return "OK|";
    }

    /** n is in thousands of the paid side: P2S pays n*1000 points for score, S2P n*1000 score for points. */
    String exchange(boolean toScore, String game, long n) {
        int g = code(game);
        if (g < 1) {
            return "NOT|no exchange for " + game + "|";
        }
        long paid = n * 1000;
        long have = toScore ? points(user, game) : user.score;
        if (n <= 0 || paid > have) {
            return "LOW|余额不足|";
        }
        long gross = toScore ? paid / RATE[g] : paid * RATE[g];
        long fee = gross * FEE[g] / 100;
        if (toScore) {
            setPoints(user, game, have - paid);
            user.score += gross - fee;
        } else {
            user.score -= paid;
            setPoints(user, game, points(user, game) + gross - fee);
        }
        return "OK|" + game + "|" + n + "|" + fee + "|" + user.score + "|" + points(user, game) + "|";
    }

    String poll(String[] a) {
        step();
        StringBuilder b = new StringBuilder();
        if (a.length >= 2 && a[0].equals("32")) {
            Room r = rooms.get(a[1]);
            b.append(r == null ? "" : roomRecords(r)).append("OK|");
        } else if (a.length >= 3 && a[0].equals("35")) {
            Room r = rooms.get(a[1]);
            int no = Integer.parseInt(a[2]);
            b.append(r == null || no < 0 || no >= r.tables.length ? "" : tableRecords(r.tables[no])).append("OK|");
        }
        for (String line : out) {
            b.append(line).append('|');
        }
        out.clear();
        return b.append("OK|").toString();
    }

    /** The poll's work at the user's table: bots arrive one per poll, the table starts, the game ticks. */
    void step() {
        Table t = user == null ? null : user.table;
        if (t == null) {
            return;
        }
        Room r = t.room;
        if (t.loaded && !t.playing) {
            int want = r.min == r.max ? r.max : r.min;
            if (t.seats.size() < want) {
                addBot(t);
            } else if (r.min == r.max || t.seats.get(0) != user) {
                t.playing = true; // full (CQ), or a bot is the host: the table starts by itself
                t.begin = true;
            }
        }
        if (t.begin) {
            t.begin = false;
            out.add("BEGIN");
            t.seatOf = new Seat[t.seats.size()];
            Seat me = null;
            for (int i = 0; i < t.seatOf.length; i++) {
                Account x = t.seats.get(i);
                Seat s = new Seat();
                s.name = x.yo;
                s.nick = x.nick;
                s.head = x.head;
                s.gender = x.gender;
                s.region = x.region;
                s.points = points(x, r.game);
                s.bot = x.bot;
                t.seatOf[i] = s;
                if (x == user) {
                    me = s;
                }
            }
            t.game = newGame(r.game);
            if (t.game != null) {
                t.game.start(t.seatOf, me, out);
            }
        } else if (t.game != null) {
            t.game.tick();
            if (t.game.over()) {
                endSession(t);
            }
        }
    }

    String gameRequest(String word, String rest) {
        String code = word.substring(0, 2);
        Table t = user == null ? null : user.table;
        if (t == null || !t.playing || !t.room.game.equals(code)) {
            return code + "-OK|";
        }
        if (t.game == null) {
            if (word.equals(code + "-QUIT") && t.seatOf != null) {
                endSession(t); // no game session yet: its QUIT still ends the table session
            }
            return code + "-OK|";
        }
        String reply = t.game.request(word, rest);
        if (t.game.over()) {
            endSession(t);
        }
        return reply;
    }

    /** The session ends: the seats' points go back to the accounts, the table breaks up. */
    void endSession(Table t) {
        if (t.seatOf != null) {
            for (int i = 0; i < t.seatOf.length && i < t.seats.size(); i++) {
                setPoints(t.seats.get(i), t.room.game, t.seatOf[i].points);
            }
        }
        breakUp(t);
    }

    // ---- seats ----

    void seat(Table t) {
        if (user.table == t) {
            return;
        }
        leave();
        t.seats.add(user);
        user.table = t;
        user.room = t.room;
        t.loaded = false;
    }

    /** The user leaves the table: a running session ends, the table breaks up and its bots leave. */
    void leave() {
        Table t = user.table;
        if (t != null) {
            if (t.playing && t.seatOf != null) {
                endSession(t);
            } else {
                breakUp(t);
            }
        }
    }

    void breakUp(Table t) {
        for (Account x : t.seats) {
            x.table = null;
            if (x.bot) {
                x.room = null;
                freeBots.add(x);
            }
        }
        t.seats.clear();
        t.playing = false;
        t.loaded = false;
        t.begin = false;
        t.game = null;
        t.seatOf = null;
    }

    boolean addBot(Table t) {
        if (freeBots.isEmpty() || t.seats.size() >= t.room.max) {
            return false;
        }
        Account b = freeBots.remove(random.nextInt(freeBots.size()));
        Room r = t.room;
        long p = points(b, r.game);
        if (p < r.minPoints || (r.minPoints != r.maxPoints && p > r.maxPoints)) {
            setPoints(b, r.game, r.minPoints + random.nextInt(1000));
        }
        t.seats.add(b);
        b.table = t;
        b.room = r;
        return true;
    }

    /**
     * A table the user may sit at: one where bots wait (when waiting is true, or in a min = max room, where it
     * then starts at once), else an empty one; null when none.
     */
    Table freeTable(Room r, boolean waiting) {
        if (waiting || r.min == r.max) {
            for (Table t : r.tables) {
                if (!t.playing && t.seats.size() > 0 && t.seats.size() < r.max) {
                    return t;
                }
            }
        }
        for (Table t : r.tables) {
            if (!t.playing && t.seats.isEmpty()) {
                return t;
            }
        }
        return null;
    }

    /** Null when the room exists and the user's points of its game are inside its range (min only when min = max). */
    String refusal(Room r) {
        if (r == null) {
            return "NOT|no such room|";
        }
        long p = points(user, r.game);
        if (p < r.minPoints) {
            return "LOWROOM|用户积分太低|";
        }
        if (r.minPoints != r.maxPoints && p > r.maxPoints) {
            return "HIGHROOM|用户积分太高|";
        }
        return null;
    }

    // ---- records ----

    String record(Account a) {
        Table t = a.table;
        Room r = t != null ? t.room : a.room;
        String[] c = { a.yo, a.nick, String.valueOf(a.head), a.gender, a.birthday, a.region, String.valueOf(a.score),
            r == null ? "大厅" : NAMES[code(r.game)], t == null ? "-1" : String.valueOf(t.no),
            t != null && t.playing ? "1" : "0", a.accountId };
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < c.length; i++) {
            // keep "OK" and the game codes out of records: the client scans poll text for them
            String v = c[i].replace("OK", "Ok").replace("CQ", "Cq").replace("CN", "Cn").replace("SM", "Sm");
            b.append(i > 0 ? "^" : "").append(v.length() == 0 ? "-" : v);
        }
        return b.toString();
    }

    String roomRecords(Room r) {
        StringBuilder b = new StringBuilder();
        for (Table t : r.tables) {
            b.append(tableRecords(t));
        }
        return b.toString();
    }

    String tableRecords(Table t) {
        StringBuilder b = new StringBuilder();
        for (Account a : t.seats) {
            b.append(record(a)).append('|');
        }
        return b.toString();
    }

    /** Seated in the game's rooms (game != null) or in the room, plus the user when in it but not seated. */
    int online(String game, Room room) {
        int n = 0;
        for (Room r : rooms.values()) {
            if (r == room || r.game.equals(game)) {
                for (Table t : r.tables) {
                    n += t.seats.size();
                }
                if (user != null && user.room == r && user.table == null) {
                    n++;
                }
            }
        }
        return n;
    }

    // ---- helpers ----

    static int code(String c) {
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i].equals(c)) {
                return i;
            }
        }
        return -1;
    }

    static long points(Account a, String game) {
        return game.equals("SM") ? a.pointsSM : game.equals("CN") ? a.pointsCN : a.score;
    }

    static void setPoints(Account a, String game, long p) {
        if (game.equals("SM")) {
            a.pointsSM = p;
        } else if (game.equals("CN")) {
            a.pointsCN = p;
        } else {
            a.score = p;
        }
    }

    Account byNick(String nick) {
        for (Account a : accounts.values()) {
            if (a.nick.equals(nick)) {
                return a;
            }
        }
        return null;
    }

    static int head(String s) {
        try {
            return Math.max(0, Math.min(29, Integer.parseInt(s)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Stored text: no '|', '^' or white space (they separate fields and words). */
    static String clean(String s) {
        return s.replaceAll("[|^\\s]", "_");
    }

    /** %XX-encoded UTF-8 (StringUtil.encode) back to text; '+' is not a space. */
    static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int v = c == '%' && i + 2 < s.length() ? hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)) : -1;
            if (v >= 0) {
                b.write(v);
                i += 2;
            } else {
                int n = Character.charCount(s.codePointAt(i));
                byte[] u = s.substring(i, i + n).getBytes(StandardCharsets.UTF_8);
                b.write(u, 0, u.length);
                i += n - 1;
            }
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    static int hex(char c) {
        int d = Character.digit(c, 16);
        return d < 0 ? -1000 : d;
    }
}
