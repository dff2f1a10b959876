// Stand-in game server (not the real one): the SM session (arrows) at one table, bots in every seat but the user's.
package stand;

import java.util.List;
import java.util.Random;

/**
 * Rounds of the SM game. SM-ARROW, SM-PARA and SM-BEGIN start a round (the first at the poll after BEGIN,
 * so that the client shows its waiting screen meanwhile). After the user's SM-ME each bot lays its arrows (SM-HIM)
 * and SM-SETTLED starts the dodge; after the user's SM-WINLOSE the bots' fates are drawn and SM-RES carries the
 * round's points; the user's SM-NEXT starts the next round. Scores as the game's guide says: each loser loses 5, the
 * winners share the losers' points (nothing changes without winners or without losers).
 */
public final class SmGame implements TableGame {
    /** Arrows each player lays in a round, read at each round's start; 0: 100 / players, at most 50 (the guide). */
    public static volatile int arrows = 0;
    /** Players of a session: bots that join at its start fill it up to this many (at most 10); 0: the table's. */
    public static volatile int players = 0;
    /** Rounds the bots play: after that round they flee (SM-MISS) and the user's SM-NEXT gets SM-END; 0: no end. */
    public static volatile int rounds = 0;

    final Random random = new Random(7);
    Seat[] seats;
    int me;
    List<String> out;
    /** 0 laying (waits for SM-ME), 1 dodging (waits for SM-WINLOSE), 2 scoreboard (waits for SM-NEXT). */
    int phase;
    int round;
    int laid;
    int userArrows;
    boolean over;

    public void start(Seat[] table, Seat user, List<String> out) {
        this.out = out;
        int n = Math.max(table.length, Math.min(players, 10));
        seats = new Seat[n];
        for (int i = 0; i < n; i++) {
            if (i < table.length) {
                seats[i] = table[i];
            } else {
                Seat s = seats[i] = new Seat();
                s.name = String.valueOf(29000 + i);
                s.nick = "箭手" + i;
                s.head = random.nextInt(30);
                s.gender = String.valueOf(random.nextInt(2));
                s.region = Hall.REGIONS[random.nextInt(Hall.REGIONS.length)];
                s.points = 1000 + random.nextInt(20000);
                s.bot = true;
            }
            if (seats[i] == user) {
                me = i;
            }
        }
    }

    /** A new round: the arrows, the points and the players (name nickname head gender region). */
    void begin() {
        round++;
        phase = 0;
        laid = arrows > 0 ? Math.min(arrows, 50) : Math.min(100 / seats.length, 50);
        StringBuilder para = new StringBuilder("SM-PARA ");
        StringBuilder recs = new StringBuilder("SM-BEGIN");
        for (int i = 0; i < seats.length; i++) {
            Seat s = seats[i];
            para.append(i > 0 ? "," : "").append(s.points);
            recs.append(' ').append(s.name).append(' ').append(s.nick).append(' ').append(s.head).append(' ')
                .append(s.gender).append(' ').append(s.region);
        }
        out.add("SM-ARROW " + laid);
        out.add(para.toString());
        out.add(recs.toString());
    }

    public String request(String word, String rest) {
        if (word.equals("SM-ME") && phase == 0) {
            phase = 1;
            userArrows = rest.length() == 0 ? 0 : rest.split("\\*").length;
            for (int i = 0; i < seats.length; i++) {
                if (i != me) {
                    out.add("SM-HIM " + i + " " + layout());
                }
            }
            out.add("SM-SETTLED");
        } else if (word.equals("SM-WINLOSE") && phase == 1) {
            phase = 2;
            settle(rest.equals("1"));
        } else if (word.equals("SM-NEXT") && phase == 2) {
            if (rounds > 0 && round >= rounds) {
                out.add("SM-END");
            } else {
                begin();
            }
        } else if (word.equals("SM-QUIT")) {
            over = true;
        }
        return "SM-OK|";
    }

    /** A bot's arrows: from random edge slots, each with its side's direction and a facing the client allows. */
    String layout() {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < laid; k++) {
            int slot = 1 + random.nextInt(30);
            int side = slot == 1 ? 5 : slot < 8 ? 1 : slot == 8 ? 6 : slot < 16 ? 2 : slot == 16 ? 7 : slot < 23 ? 3
                : slot == 23 ? 8 : 4;
            int x = slot <= 8 ? (slot - 1) * 30 : slot <= 16 ? 210 : slot <= 23 ? 210 - (slot - 16) * 30 : 0;
            int y = slot <= 8 ? 17 : slot <= 16 ? 17 + (slot - 8) * 30 : slot <= 23 ? 257 : 257 - (slot - 23) * 30;
            int facing = side > 4 ? 0 : random.nextInt(3);
            if (facing == 1 && (slot == 2 || slot == 9 || slot == 22 || slot == 30)
                || facing == 2 && (slot == 7 || slot == 15 || slot == 17 || slot == 24)) {
                facing = 0;
            }
            b.append(k > 0 ? "*" : "").append(side).append(' ').append(x).append(' ').append(y).append(' ')
                .append(facing).append(' ').append(slot);
        }
        return b.toString();
    }

    /** The round's results: the user's as reported, each bot hit by the others' arrows by chance; SM-RES. */
    void settle(boolean userSurvived) {
        int n = seats.length;
        boolean[] won = new boolean[n];
        int losers = 0;
        for (int i = 0; i < n; i++) {
            won[i] = i == me ? userSurvived : true;
            for (int k = 0; i != me && k < userArrows + laid * (n - 2); k++) {
                won[i] &= random.nextInt(30) > 0; // each of the others' arrows hits with a chance of 1 in 30
            }
            losers += won[i] ? 0 : 1;
        }
        int winners = n - losers;
        long[] change = new long[n];
        if (winners > 0 && losers > 0) {
            long share = 5L * losers / winners, rest = 5L * losers % winners;
            for (int i = 0; i < n; i++) {
                change[i] = won[i] ? share + (rest-- > 0 ? 1 : 0) : -5;
            }
        }
        StringBuilder res = new StringBuilder("SM-RES ");
        for (int i = 0; i < n; i++) {
            seats[i].points += change[i];
            res.append(i > 0 ? "," : "").append(change[i]);
            if (i != me && rounds > 0 && round >= rounds) {
                out.add("SM-MISS " + i);
            }
        }
        out.add(res.toString());
    }

    public void tick() {
        if (round == 0) {
            begin();
        }
    }

    public boolean over() {
        return over;
    }
}
