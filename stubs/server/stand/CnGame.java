// Stand-in game server (not the real one): the CN (dice bluffing) session at one table, bots playing the other seats.
package stand;

import java.util.List;
import java.util.Random;

/**
 * Dice bluffing as the CN lines have it. Five dice per seat; bids go round in seat order, each seat
 * starting a round in turn; the user answers every other seat's bid with CN-PASS or CN-CALL; a bot raises or
 * opens by its own dice; the round ends when someone opens. The user is kicked with CN-MISS after idling
 * {@link #kickPolls} polls on the result (no CN-NEXT).
 */
public final class CnGame implements TableGame {
    /** Polls the user may stay on a finished round without CN-NEXT before CN-MISS. */
    public static volatile int kickPolls = 30;

    static final Random RANDOM = new Random(3);

    Seat[] seats;
    int me, n;
    List<String> out;
    int[][] hands;
    int[] wins, losses;
    int starter;
    // the round
    int lastCount, lastFace, bidder, turn;
    boolean onesWild;
    /** The user must answer the last bid (CN-PASS or CN-CALL) before anyone else moves. */
    boolean answer;
    boolean roundOver, nextAsked, kicked, over;
    /** Polls left before the bots may act: the client's roll must finish first. */
    int hold;
    int idle;

    public void start(Seat[] seats, Seat user, List<String> out) {
        this.seats = seats;
        this.out = out;
        n = seats.length;
        for (int i = 0; i < n; i++) {
            if (seats[i] == user) {
                me = i;
            }
        }
        wins = new int[n];
        losses = new int[n];
        deal();
    }

    /** A new round: CN-BEGIN, CN-PARA, the user's CN-DICE and the first CN-TURN (a marker only). */
    void deal() {
        hands = new int[n][5];
        for (int[] h : hands) {
            for (int k = 0; k < 5; k++) {
                h[k] = 1 + RANDOM.nextInt(6);
            }
        }
        lastCount = 0;
        lastFace = 0;
        bidder = -1;
        onesWild = true;
        answer = false;
        roundOver = false;
        nextAsked = false;
        turn = starter;
        starter = (starter + 1) % n;
        StringBuilder b = new StringBuilder("CN-BEGIN");
        for (Seat s : seats) {
            b.append(' ').append(word(s.name)).append(' ').append(word(s.nick)).append(' ').append(s.head).append(' ')
                .append("1".equals(s.gender) ? "1" : "0").append(' ').append(word(s.region));
        }
        out.add(b.toString());
        out.add(para());
        b = new StringBuilder("CN-DICE");
        for (int d : hands[me]) {
            b.append(' ').append(d);
        }
        out.add(b.toString());
        out.add("CN-TURN " + turn);
        hold = 2;
    }

    String para() {
        StringBuilder b = new StringBuilder("CN-PARA ");
        for (int i = 0; i < n; i++) {
            b.append(i > 0 ? "," : "").append(seats[i].points).append(',').append(wins[i]).append(',').append(losses[i]);
        }
        return b.toString();
    }

    public String request(String word, String rest) {
        switch (word) {
        case "CN-OUT": {
            String[] a = rest.split("\\+");
            int c, f;
            try {
                c = Integer.parseInt(a[0]);
                f = Integer.parseInt(a[1]);
            } catch (RuntimeException e) {
                return "CN-ERR|bad bid|";
            }
            if (roundOver || answer || turn != me || !valid(c, f)) {
                return "CN-ERR|not your bid|";
            }
            bid(me, c, f);
            return "CN-OK|";
        }
        case "CN-PASS":
            if (roundOver || !answer || isMax()) {
                return "CN-ERR|nothing to believe|";
            }
            answer = false;
            if (turn == me) {
                out.add("CN-TURN " + me);
            }
            return "CN-OK|";
        case "CN-CALL":
            if (roundOver || !answer) {
                return "CN-ERR|nothing to open|";
            }
            open(me);
            return "CN-OK|";
        case "CN-NEXT":
            if (!roundOver) {
                return "CN-ERR|round not over|";
            }
            nextAsked = true; // also after CN-MISS, where the client's CN-QUIT follows
            return "CN-OK|";
        case "CN-QUIT":
            over = true;
            return "CN-OK|";
        default:
            return "CN-ERR|unknown|";
        }
    }

    public void tick() {
        if (over || kicked) {
            return;
        }
        if (roundOver) {
            if (nextAsked) {
                deal();
            } else if (++idle >= kickPolls) {
                kicked = true;
                out.add("CN-MISS");
            }
            return;
        }
        if (hold > 0 && --hold > 0) {
            return;
        }
        if (answer || turn == me) {
            return; // the user's move
        }
        int q = turn;
        int[] raise = bidder >= 0 && callsBid(q) ? null : best(q);
        if (raise == null) {
            open(q);
            return;
        }
        out.add("CN-TURN " + q);
        out.add("CN-HIM " + q + " " + raise[0] + " " + raise[1]);
        bid(q, raise[0], raise[1]);
        answer = true;
    }

    public boolean over() {
        return over;
    }

    // ---- rules ----

    /** 2 <= count <= 5n, face 1..6, and count x face above the last bid's. */
    boolean valid(int c, int f) {
        return c >= 2 && c <= 5 * n && f >= 1 && f <= 6 && c * f > lastCount * lastFace;
    }

    boolean isMax() {
        return lastCount >= 5 * n && lastFace == 6;
    }

    void bid(int seat, int c, int f) {
        lastCount = c;
        lastFace = f;
        bidder = seat;
        if (f == 1) {
            onesWild = false; // a bid on face 1 ends the wild ones for the round
        }
        turn = (seat + 1) % n;
    }

    /** Dice showing the face, plus the ones while ones are wild and the face is not 1. */
    static int count(int[][] hands, int face, boolean onesWild) {
        int c = 0;
        for (int[] h : hands) {
            for (int d : h) {
                if (d == face || onesWild && face != 1 && d == 1) {
                    c++;
                }
            }
        }
        return c;
    }

    /** The seat opens the last bid: a bluff (too few) loses to the opener, else the bidder wins. */
    void open(int opener) {
        int amount = lastCount * lastFace;
        boolean bluff = count(hands, lastFace, onesWild) < lastCount;
        int winner = bluff ? opener : bidder, loser = bluff ? bidder : opener;
        seats[winner].points += amount;
        long lost = Math.min(amount, seats[loser].points);
        seats[loser].points -= lost;
        wins[winner]++;
        losses[loser]++;
        StringBuilder show = new StringBuilder("CN-SHOW ");
        StringBuilder result = new StringBuilder("CN-WINLOSE ");
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < 5; k++) {
                show.append(i + k > 0 ? "," : "").append(hands[i][k]);
            }
            result.append(i > 0 ? "," : "").append(i == winner ? "2," + amount : i == loser ? "1," + lost : "0,0");
        }
        out.add(show.toString());
        out.add(result.toString());
        roundOver = true;
        answer = false;
        idle = 0;
    }

    /** What the seat expects of a face: its own dice of that face (with wild ones) and a share of the others'. */
    double expect(int seat, int face) {
        int own = count(new int[][] { hands[seat] }, face, onesWild);
        return own + 5 * (n - 1) * (onesWild && face != 1 ? 1 / 3.0 : 1 / 6.0);
    }

    /** A bot opens a maximum bid, a bid beyond what it expects by more than one die, or when it has no fair raise. */
    boolean callsBid(int q) {
        if (isMax() || lastCount > expect(q, lastFace) + 1) {
            return true;
        }
        int[] r = best(q);
        return r == null || expect(q, r[1]) - r[0] < -1;
    }

    /** The smallest raise on the face the seat trusts most: {count, face}, or null when none is left. */
    int[] best(int q) {
        int[] r = null;
        double margin = 0;
        for (int f = 1; f <= 6; f++) {
            int c = Math.max(2, lastCount * lastFace / f + 1);
            if (c <= 5 * n && (r == null || expect(q, f) - c >= margin)) {
                r = new int[] { c, f };
                margin = expect(q, f) - c;
            }
        }
        return r;
    }

    /** A word of a CN line: never empty, no space or '|'. */
    static String word(String s) {
        String w = s == null ? "" : s.replaceAll("[\\s|]", "_");
        return w.length() == 0 ? "-" : w;
    }
}
