// Stand-in game server (not the real one): the CQ session, rock-paper-scissors with bets against a bot.
package stand;

import java.util.List;
import java.util.Random;

/**
 * Two seats, the user and a bot. Each round: CQ-BEGIN (with CQ-SCORE, CQ-PARA and CQ-YOUBET in the same
 * reply), a bet both agree on, a hand each, the verdict; the next round after the user's CQ-CONT. The first
 * seated player proposes the first bet, then the proposer alternates. The bot stakes at most half its score:
 * it accepts a bet up to that, counters a larger one with that (CQ-YOUBET), proposes at random up to that
 * and the user's score, and picks its hand at random. Winner +bet, loser -bet. The bot acts at the next poll.
 */
public final class CqGame implements TableGame {
    /** The bot's hand: 0, 1 or 2; -1 picks at random. */
    public static volatile int botHand = -1;
    /**
     * The bot leaves once this many rounds were decided, when the user continues (CQ-MISS); 0: before the
     * first round, with no line (the table breaks up and the user waits alone); -1: never. A bot with no
     * points left leaves too.
     */
    public static volatile int leaveAfter = -1;
    /** Points the user must keep out of a bet: a bet above the user's score minus this answers CQ-NOT. */
    public static volatile long reserve = 0;
    /** The bot's score for the sessions that start from now on; 0: the bot's own. */
    public static volatile long botPoints = 0;

    enum State { WAIT, BET, COUNTER, AGREED, PLAY, OUT, RESULT, NEXT }

    final Random random = new Random();
    Seat[] seats;
    int me, bot;
    List<String> out;
    State state = State.WAIT;
    int rounds, bet, hand;
    final int[] wins = new int[2], losses = new int[2];
    boolean over;

    public void start(Seat[] seats, Seat user, List<String> out) {
        this.seats = seats;
        this.out = out;
        me = seats[0] == user ? 0 : 1;
        bot = 1 - me;
        if (botPoints > 0) {
            seats[bot].points = botPoints;
        }
    }

    public String request(String word, String rest) {
        switch (word) {
        case "CQ-BET": {
            int n = Integer.parseInt(rest.trim());
            if (state != State.BET || n <= 0 || n > seats[bot].points) {
                return "CQ-ERR|";
            }
            if (n > seats[me].points - reserve) {
                return "CQ-NOT|";
            }
            bet = n;
            state = n > stake() ? State.COUNTER : State.AGREED;
            return "CQ-OK|";
        }
        case "CQ-OUT": {
            int c = Integer.parseInt(rest.trim());
            if (state != State.PLAY || c < 0 || c > 2) {
                return "CQ-ERR|";
            }
            hand = c;
            state = State.OUT;
            return "CQ-OK|";
        }
        case "CQ-CONT":
            if (state != State.RESULT) {
                return "CQ-ERR|";
            }
            state = State.NEXT;
            return "CQ-OK|";
        case "CQ-QUIT":
            over = true;
            return "CQ-OK|";
        default:
            return "CQ-ERR|";
        }
    }

    public void tick() {
        if (state == State.WAIT && leaveAfter == 0) {
            over = true; // the bot left before the start: nothing to tell
        } else if (state == State.NEXT && (rounds == leaveAfter || seats[bot].points <= 0)) {
            out.add("CQ-MISS");
            out.add(score());
            out.add(para());
            over = true;
        } else if (state == State.WAIT || state == State.NEXT) {
            begin();
        } else if (state == State.COUNTER) {
            out.add("CQ-YOUBET " + stake());
            state = State.BET;
        } else if (state == State.AGREED) {
            out.add("CQ-BETDONE");
            state = State.PLAY;
        } else if (state == State.OUT) {
            int b = botHand >= 0 ? botHand : random.nextInt(3);
            out.add("CQ-HIM " + b);
            int verdict = judge(hand, b);
            if (verdict == 2) {
                out.add("CQ-DEUCE");
                state = State.PLAY;
                return;
            }
            int winner = verdict == 0 ? me : bot;
            seats[winner].points += bet;
            seats[1 - winner].points -= bet;
            wins[winner]++;
            losses[1 - winner]++;
            rounds++;
            out.add(verdict == 0 ? "CQ-YOUWIN" : "CQ-YOULOSE");
            out.add(score());
            out.add(para());
            state = State.RESULT;
        }
    }

    public boolean over() {
        return over;
    }

    /** The round's opening group; seat (rounds % 2) proposes: 0 to the user, the bot's amount otherwise. */
    void begin() {
        StringBuilder b = new StringBuilder("CQ-BEGIN");
        for (Seat s : seats) {
            b.append(' ').append(word(s.name)).append(' ').append(word(s.nick)).append(' ').append(s.head).append(' ')
                .append("1".equals(s.gender) ? "1" : "0").append(' ').append(word(s.region));
        }
        out.add(b.toString());
        out.add(score());
        out.add(para());
        long most = Math.min(stake(), seats[me].points);
        out.add("CQ-YOUBET " + (rounds % 2 == me || most < 1 ? 0 : 1 + random.nextInt((int) Math.min(most, 1000))));
        state = State.BET;
    }

    /** The most the bot stakes: half its score, at least 1. */
    long stake() {
        return Math.max(1, seats[bot].points / 2);
    }

    /** Client's judgeRound from the first hand's side: 0 win, 1 loss, 2 tie; 0 beats 1, 1 beats 2, 2 beats 0. */
    static int judge(int mine, int his) {
        return mine == his ? 2 : (mine + 1) % 3 == his ? 0 : 1;
    }

    String score() {
        return "CQ-SCORE " + seats[0].points + "," + seats[1].points;
    }

    String para() {
        return "CQ-PARA " + wins[0] + "," + losses[0] + ",0,0," + wins[1] + "," + losses[1] + ",0,0";
    }

    /** One word of CQ-BEGIN: never empty, no space, ',' or '|'. */
    static String word(String s) {
        return s == null || s.isEmpty() ? "-" : s.replaceAll("[\\s,|]", "_");
    }
}
