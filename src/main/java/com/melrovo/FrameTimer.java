/*
 * Keeps frame timing in shared static fields. tick marks a tick when more than interval ms have
 * passed since the last one, and setRate derives that interval. setHold and updateHold time a hold
 * against the now stored by the latest tick.
 */
package com.melrovo;

public class FrameTimer {
	public static boolean ticked = false;
	
	static boolean holding = false;
	public static long now = 0;
	public static long lastTick = 0;
	
	static long interval = 1;
	
	static long holdDuration = 0;
	static long holdBase = 0;
	static long holdTime = 0;
	
	public static int tickCount = 0;
	
	public void reset() {
		lastTick = now = 0;
		ticked = false;
		ticked = false;
		holding = false;
		now = 0;
		lastTick = 0;
		interval = 1;
		holdDuration = holdBase = holdTime = 0;
		tickCount = 0;
	}
	
	public void setHold(int duration) {
		if (duration == 0) {
			holding = false;
			holdBase = holdTime = now;
			holdDuration = duration;
		} else {
			holding = true;
			holdBase = holdTime = now;
			holdDuration = duration;
		}
	}
	
	public void setRate(long rate) {
		// Rate 0 gives 1000 ms and rate 9 gives 1000 / 10 = 100 ms; rate must not be -1, since
		// that makes the divisor zero.
		interval = 1000 / (1 + rate);
	}
	
	public void tick() {
		now = System.currentTimeMillis();
		// The comparison is strict, so with interval 100 a tick needs at least 101 ms since
		// lastTick; only reset clears ticked.
		if (now - lastTick > interval) {
			++tickCount;
			lastTick = now;
			ticked = true;
		}
	}
	
	/**
	 * Returns true while the hold has lasted less than holdDuration ms, timed against the now of the
	 * last tick.
	 */
	public boolean updateHold() {
		if (holdDuration == 0) {
			holding = false;
		} else if (!holding) {
			holdDuration = 0;
		} else {
			if (holdTime - holdBase >= holdDuration) {
				holding = false;
				holdDuration = 0;
				holdBase = holdTime = 0;
				return false;
			} else {
				holdTime = now;
				return true;
			}
		}
		return false;
	}
	
	public long getNow() {
		return now;
	}
}
