/*
 * Holds one map unit, a fighter or a standing figure. It carries its pixel position and tile, side
 * and status bits packed into state, money, combat counters and ammo, plus a sprite animation
 * player. The animation tables and the camera offset are static and shared by every unit, so
 * setAnimationData must run before any draw or frameReached, and draw adds whatever offset
 * setCamera last set. spawn resets a unit and clears its animation; setAnimation then picks one,
 * and each draw paints the current frame and moves it on.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit {

	public short x, y, tileCol, tileRow, kills, deaths, neutralKills;
	public int colOffset, rowOffset, state, aiState, spriteId, shotTimer, dyingTimer, turnTimer, burstCount, idleTime, hitFlash, searchDelay, money, health, armor;
	public byte facing, weapon, ownedWeapons, targetIndex = -1, zone = -1;
	public boolean shotFired, canMove, knockedBack;
	public byte[] ammo = new byte[4];
	private boolean spawned;
	private int anim = -1;
	private short frame;
	private short tick;
	private boolean advance;
	private static int cameraX;
	private static int cameraY;
	private static short[][][] animations;
	private static short[][] animationInfo;
	private static short[][][] frames;
	private static short[][] modules;

	public static final void setAnimationData(short[][][] animations, short[][] animationInfo, short[][][] frames, short[][] frameInfo, short[][] modules) {
		Unit.animations = animations;
		Unit.animationInfo = animationInfo;
		Unit.frames = frames;
		Unit.modules = modules;
	}

	public static final void setCamera(int x, int y) {
		cameraX = x;
		cameraY = y;
	}

	public final void setFlag(int mask) {
		state |= mask;
	}

	public final void clearFlag(int mask) {
		state &= ~mask;
	}

	/**
	 * Bits 0x3000 hold the side: 0 is police and 0x1000 brigand. isSameTeam compares both bits, so
	 * states 0x1000 and 0x1200 match (xor 0x200, masked to 0), while a neutral 0x2000 matches
	 * neither side.
	 */
	public final boolean isBrigand() {
		return (state & 0x3000) == 0x1000;
	}

	public final boolean isPolice() {
		return (state & 0x3000) == 0;
	}

	/**
	 * Bit 0x20000 takes a unit out of play even when spawned. isTargetable also needs 0x10000
	 * clear, so a unit with only 0x10000 set is still active but cannot be targeted.
	 */
	public final boolean isActive() {
		return spawned && (state & 0x20000) == 0;
	}

	// neutral figures stand still, are passed over by the fighters and are hit by any shot
	public final boolean isNeutral() {
		return (state & 0x2000) != 0;
	}

	public final boolean isTargetable() {
		return isActive() && (state & 0x10000) == 0;
	}

	public final boolean isSameTeam(int otherState) {
		return ((state ^ otherState) & 0x3000) == 0;
	}

	public final void addMoney(int amount) {
		money += amount;
	}

	/**
	 * state |= flags keeps bits already set, so earlier side or status bits survive a respawn
	 * unless cleared first. anim -1 makes draw paint nothing until setAnimation is called.
	 */
	public final void spawn(int x, int y, byte facing, boolean active, int flags) {
		setPosition(x, y);
		this.facing = facing;
		spawned = active;
		state |= flags;
		health = 100;
		hitFlash = 0;
		targetIndex = zone = -1;
		anim = -1;
	}

	public final void setPosition(int x, int y) {
		this.x = (short) x;
		this.y = (short) y;
	}

	/**
	 * Calling again with the running animation keeps its frame and tick, so it can be set every
	 * update without restarting; only advance changes.
	 */
	public final void setAnimation(int anim, boolean advance) {
		if(this.anim != anim) {
			this.anim = anim;
			frame = tick = 0;
		}
		this.advance = advance;
	}

	public final void setAnimationState(int anim, short frame, short tick) {
		this.anim = anim;
		this.frame = frame;
		this.tick = tick;
		advance = true;
	}

	/**
	 * True on the last frame, index animationInfo[anim][0]-1. animationEnded also needs the tick
	 * at that frame's duration minus one: a 4-frame animation whose last frame lasts 3 ticks ends
	 * at frame 3, tick 2.
	 */
	public final boolean frameReached(int anim) {
		return this.anim == anim && frame == animationInfo[anim][0] - 1;
	}

	public final boolean animationEnded(int anim) {
		return frameReached(anim) && tick >= animations[anim][frame][4] - 1;
	}

	public final short getFrame(int anim) {
		return frame;
	}

	public final short getFrameTick(int anim) {
		return tick;
	}

	// draws the current frame's modules at the unit's place, then moves the animation on
	public final void draw(Graphics g) {
		// A frame entry holds x and y offset, frame index, flip bits and tick duration. Each frame
		// item holds image, module, its own flip and an x, y offset, and a module holds source x,
		// y, width and height.
		if(anim < 0) return;
		short[] f = animations[anim][frame];
		short[][] items = frames[f[2]];
		for(int i = 0; i < items.length; i++) {
			short[] m = modules[items[i][2]];
			int flip = f[3] ^ items[i][3];
			// Under a flip, the item's offset is mirrored about the frame origin: offset 4 with
			// width 10 becomes -14, so the module covers -14 to -4.
			int ix = (f[3] & 1) != 0 ? -items[i][4] - m[2] : items[i][4];
			int iy = (f[3] & 2) != 0 ? -items[i][5] - m[3] : items[i][5];
			// The xor of frame and item flips maps to MIDP Sprite transforms: bit 1 alone to
			// TRANS_MIRROR (2), bit 2 alone to TRANS_MIRROR_ROT180 (1), and both to TRANS_ROT180
			// (3).
			g.drawRegion(GameCanvas.images[items[i][1]], m[0], m[1], m[2], m[3], flip == 1 ? 2 : flip == 2 ? 1 : flip, x + cameraX + f[0] + ix, y + cameraY + f[1] + iy, Graphics.TOP | Graphics.LEFT);
		}
		// Past the last frame, a looping animation (animationInfo[anim][1] nonzero) restarts at
		// frame 0. Otherwise tick is held at the duration, so animationEnded stays true.
		if(advance && ++tick >= f[4]) {
			if(frame + 1 < animationInfo[anim][0]) {
				frame++;
				tick = 0;
			} else if(animationInfo[anim][1] != 0) {
				frame = tick = 0;
			} else {
				tick = f[4];
			}
		}
	}
}
