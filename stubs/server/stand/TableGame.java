// Stand-in game server (not the real one): the interface of a game session at one table.
package stand;

/** A game session at one table of the stand-in server. */
public interface TableGame {
    /** The table starts: the seats in seat order (bots and the user), and the user's queue of push lines. */
    void start(Seat[] seats, Seat user, java.util.List<String> out);

    /** One of the user's game requests: the command word (e.g. "CQ-BET") and the text after it (e.g. "10"); returns the direct reply (e.g. "CQ-OK|"). */
    String request(String word, String rest);

    /**
     * Called at every poll of the user, before the queue is sent: bots act and timers run here.
     * Not called at the poll whose reply carries BEGIN and start's lines; the first tick is at the next poll.
     */
    void tick();

    /** True once the session is over (the user quit); the hall then breaks the table up. */
    boolean over();
}
