/*
 * Holds one game object's or session's state as plain fields behind getters and setters, with no
 * logic of its own. Four sprite slots hold Listener objects, and scalar fields track score, lives,
 * coins, health, level, speed, bonus, position, selection indices and status flags. Two Vectors
 * are created once per instance and handed out by reference, so every caller shares and mutates
 * the same lists. No setter checks ranges or nulls, and no call order is required beyond setting a
 * value before reading it.
 */
import java.util.Vector;

public final class GameData {
    private Listener idleSprite;
    private Listener walkSprite;
    private Listener jumpSprite;
    private Listener hitSprite;

    /**
     * Allocated with the object and never replaced, so the reference from getEntries stays valid
     * for the object's whole life.
     */
    private Vector entries = new Vector();

    private int score;
    private int lives;
    private int coins;
    private int health;
    private boolean paused;
    private boolean muted;
    private int level;

    private Vector items = new Vector();
    private int speed;
    private int bonus;

    /**
     * Starts at -1 rather than 0, so code reading it before any setSelectedIndex call sees -1, not
     * a valid-looking first index.
     */
    private int selectedIndex = -1;
    /**
     * Starts at -1 for the same reason as selectedIndex. The setter stores any int unchecked.
     */
    private int hoverIndex = -1;
    private boolean flipped;
    private boolean active;
    private int delay;

    private boolean dead;
    private boolean won;
    private boolean locked;

    private int x;
    private int y;

    // ======== Accessors ========

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    /**
     * Sets both coordinates together, so a reader never sees a new x paired with an old y through
     * this method.
     */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setHealth(int health) {
        this.health = health;
    }

    public final int getHealth() {
        return health;
    }

    /**
     * Returns this same instance, not a copy, so changes made through the result are changes to
     * this object.
     */
    public final GameData getSelf() {
        return this;
    }

    public final boolean isWon() {
        return won;
    }

    public final void setWon(boolean won) {
        this.won = won;
    }

    public final boolean isFlipped() {
        return flipped;
    }

    public final void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final void setSelectedIndex(int idx) {
        this.selectedIndex = idx;
    }

    public final int getHoverIndex() {
        return hoverIndex;
    }

    public final void setHoverIndex(int idx) {
        this.hoverIndex = idx;
    }

    public final boolean isDead() {
        return dead;
    }

    public final void setDead(boolean dead) {
        this.dead = dead;
    }

    public final boolean isLocked() {
        return locked;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final int getLevel() {
        return level;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final boolean isMuted() {
        return muted;
    }

    public final void setMuted(boolean muted) {
        this.muted = muted;
    }

    public final int getDelay() {
        return delay;
    }

    public final void setDelay(int delay) {
        this.delay = delay;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final int getLives() {
        return lives;
    }

    public final void setLives(int lives) {
        this.lives = lives;
    }

    /**
     * Returns the live Vector itself, so callers add and remove elements directly. The class keeps
     * no separate count or copy.
     */
    public final Vector getEntries() {
        return entries;
    }

    public final void setIdleSprite(Listener s) {
        this.idleSprite = s;
    }

    public final Listener getIdleSprite() {
        return idleSprite;
    }

    public final void setWalkSprite(Listener s) {
        this.walkSprite = s;
    }

    public final Listener getWalkSprite() {
        return walkSprite;
    }

    public final void setJumpSprite(Listener s) {
        this.jumpSprite = s;
    }

    public final Listener getJumpSprite() {
        return jumpSprite;
    }

    public final void setHitSprite(Listener s) {
        this.hitSprite = s;
    }

    public final Listener getHitSprite() {
        return hitSprite;
    }

    public final boolean isPaused() {
        return paused;
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    public final int getScore() {
        return score;
    }

    public final void setScore(int score) {
        this.score = score;
    }

    /**
     * Same as getEntries: the shared items Vector is returned by reference and is never
     * reallocated.
     */
    public final Vector getItems() {
        return items;
    }

    public final int getCoins() {
        return coins;
    }

    public final void setCoins(int coins) {
        this.coins = coins;
    }

    public final int getSpeed() {
        return speed;
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    public final int getBonus() {
        return bonus;
    }

    public final void setBonus(int bonus) {
        this.bonus = bonus;
    }
}
