/**
 * Walks a position through a byte script in which each pair is a direction code followed by a
 * repeat count, and also keeps speed, origin, timing, flip, parent and target state for its
 * callers. setScript must be called before advance; it resets the script position to the first
 * pair. Each call to advance applies the current pair once and moves on to the next pair when the
 * count runs out.
 */
public final class Walker {
	
	private int x;
	
	private int y;
	
	private int originX;
	
	private int originY;
	
	private int speed;
	
	private int frameDelay;
	
	private Listener parent;
	
	private Listener target;
	
	/**
	 * Set by setTarget and cleared by clearTarget, even when the target passed is null, so
	 * hasTarget reports whether a target was set rather than whether one exists.
	 */
	private boolean targetSet;
	
	private boolean active = true;
	
	private byte[] script;
	
	private int scriptIndex;
	
	/**
	 * How many times the current pair has been applied so far; it is 0 after setScript, so the
	 * first advance makes it 1.
	 */
	private int scriptStep;
	
	private int pauseTicks;
	
	private int stepCount;
	
	private boolean flipped;
	
	private int tick;
	
	public Walker(int x, int y, int speed) {
		this.x = x;
		this.y = y;
		this.speed = speed;
	}
	
	public final Walker self() {
		return this;
	}
	
	public final void setTarget(Listener target) {
		this.target = target;
		targetSet = true;
	}
	
	public final void clearTarget() {
		target = null;
		targetSet = false;
	}
	
	public final Listener getTarget() {
		return target;
	}
	
	public final boolean hasTarget() {
		return targetSet;
	}
	
	public final int getTick() {
		return tick;
	}
	
	public final void setTick(int tick) {
		this.tick = tick;
	}
	
	public final boolean isFlipped() {
		return flipped;
	}
	
	public final void setFlipped(boolean flipped) {
		this.flipped = flipped;
	}
	
	public final int getStepCount() {
		return stepCount;
	}
	
	public final void setStepCount(int stepCount) {
		this.stepCount = stepCount;
	}
	
	public final int getPauseTicks() {
		return pauseTicks;
	}
	
	public final void setPauseTicks(int pauseTicks) {
		this.pauseTicks = pauseTicks;
	}
	
	public final void advance(byte[][] frames) {
		// With script {1,3,2,1}, calls 1 to 3 each add 1 to x. The fourth call makes scriptStep 4,
		// which is more than 3, so it resets to 1, moves to index 2 and adds 1 to y.
		scriptStep++;
		if (scriptStep > script[scriptIndex + 1]) {
			scriptStep = 1;
			scriptIndex += 2;
		}
		// After the last pair, the script starts again at the first pair.
		if (scriptIndex >= script.length)
			scriptIndex = 0;
		// Code 0 decreases y, 2 increases y, 1 increases x and 3 decreases x. Any other code moves
		// nothing but still uses up its count.
		switch (script[scriptIndex]) {
			case 0:
				y--;
				break;
			case 2:
				y++;
				break;
			case 1:
				x++;
				break;
			case 3:
				x--;
				break;
		}
	}
	
	public final int getScriptIndex() {
		return scriptIndex;
	}
	
	public final int getScriptStep() {
		return scriptStep;
	}
	
	public final byte[] getScript() {
		return script;
	}
	
	public final void setScript(byte[] script) {
		this.script = script;
		scriptIndex = 0;
		scriptStep = 0;
	}
	
	public final boolean isActive() {
		return active;
	}
	
	public final void setActive(boolean active) {
		this.active = active;
	}
	
	public final int getFrameDelay() {
		return frameDelay;
	}
	
	public final void setFrameDelay(int frameDelay) {
		this.frameDelay = frameDelay;
	}
	
	public final int getOriginY() {
		return originY;
	}
	
	public final void setOriginY(int originY) {
		this.originY = originY;
	}
	
	public final int getOriginX() {
		return originX;
	}
	
	public final void setOriginX(int originX) {
		this.originX = originX;
	}
	
	public final int getSpeed() {
		return speed;
	}
	
	public final void setSpeed(int speed) {
		this.speed = speed;
	}
	
	public final int getX() {
		return x;
	}
	
	public final void setX(int x) {
		this.x = x;
	}
	
	public final int getY() {
		return y;
	}
	
	public final void setY(int y) {
		this.y = y;
	}
	
	public final void setParent(Listener parent) {
		this.parent = parent;
	}
	
	public final Listener getParent() {
		return parent;
	}
	
}
