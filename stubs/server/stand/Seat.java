// Stand-in game server (not the real one): one seat of a game session, a bot or the user.
package stand;

/** One seat of a table session of the stand-in server. */
public final class Seat {
    /** Account number (yoNumber): the user name the games compare. */
    public String name;
    public String nick;
    /** Head index 0..29. */
    public int head;
    /** "0" male, "1" female. */
    public String gender;
    public String region;
    /**
     * The points the game plays with: the total score for CQ, that game's points for CN and SM.
     * The hall copies them back to the account when the session ends.
     */
    public long points;
    public boolean bot;
}
