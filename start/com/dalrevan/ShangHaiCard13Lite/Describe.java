/*
 * Puts the game screen into text for the start command. It reads GameView's statics and the view's
 * fields; the private gameView and DialogBox.lines are read by reflection through Start.field. A
 * header gives the state name, frame and playState. It is followed by details for the current
 * state: title and memory, hand and rows, seats and round, or result. Then come the message panel,
 * the talk lines, the trial clock and offer, music and ads, and any open dialog.
 */
package com.dalrevan.ShangHaiCard13Lite;

import android.app.AlertDialog;
import android.app.Dialog;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Puts what the game screen shows into words, for the start command. */
class Describe {
	/**
	 * Indexed by GameView.state. State 10 shows "-", and states past the end show their number.
	 */
	static final String[] STATES = {"loading", "splash", "title", "help", "dealing", "arranging",
			"seats arrange", "showdown", "scores", "round result", "-", "special hand", "stage talk"};
	static final String[] SUITS = {"S", "H", "D", "C"};
	static final String[] RANKS = {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};

	static String card(int code) {
		// 99 marks an empty place. Otherwise code % 13 gives the rank and code / 13 the suit, so
		// 14 gives "2H" and 51 gives "KC".
		return code == 99 ? "__" : RANKS[code % 13] + SUITS[code / 13];
	}

	static String rows(GameView v, int seat) {
		StringBuilder b = new StringBuilder();
		for (int r = 0; r < 3; r++) {
			b.append(" [");
			for (int p = 0; p < GameView.ROW_SIZE[r]; p++) {
				b.append(p > 0 ? " " : "").append(card(CardSprite.seatRows[seat][r][p]));
			}
			b.append("]");
			// Kind names are added from state 6 on, but not in the round result (9).
			if (GameView.state >= 6 && GameView.state != 9) {
				b.append(v.kindNames[v.rowKinds[seat][r]]);
			}
		}
		return b.toString();
	}

	/**
	 * Printed in the header but never set in this class.
	 */
	static int playState;

	static String screen(ShangHaiCard13Lite activity) throws Exception {
		GameView v = (GameView) Start.field(activity, ShangHaiCard13Lite.class, "gameView");
		StringBuilder b = new StringBuilder();
		int state = GameView.state;
		b.append("  screen: ").append(state < STATES.length ? STATES[state] : "" + state)
				.append(v.transition ? " (screen transition)" : "")
				.append(", frame ").append(GameView.frameCount).append(", play state ").append(playState).append('\n');
		switch (state) {
			case 2:
			case 3:
				b.append("  title: ").append(GameDataLoader.titleText).append(" | ")
						.append(GameDataLoader.labels[0]).append(v.titleCursor == 0 ? " <" : "").append(" | ")
						.append(GameDataLoader.labels[1]).append(v.titleCursor == 1 ? " <" : "").append(" | ")
						.append(GameDataLoader.footerText).append('\n');
				b.append("  game in memory: stage ").append(GameView.bonusFlagB + 1).append(", rounds played ").append(GameView.bonusFlagA)
						.append(", scores ").append(java.util.Arrays.toString(GameView.bids)).append('\n');
				break;
			case 5:
				StringBuilder hand = new StringBuilder();
				for (int i = 0; i < 13; i++) {
					// A negative rowOf marks a card still in the hand. ">" marks the cursor when
					// the focus is on the hand.
					if (v.rowOf[i] < 0) {
						hand.append(i == v.handCursor && v.focus == 0 ? " >" : " ").append(i).append(':').append(card(v.hands[0][i]));
					}
				}
				b.append("  hand:").append(hand).append('\n');
				b.append("  rows:").append(rows(v, 0)).append("  target row ").append(CardSlots.selectedSlot)
						.append(", focus ").append(new String[] {"hand", "rows", "done button"}[v.focus]).append('\n');
				if (v.textBox.state == 1 || v.textBox.state == 2) {
					b.append("  notice: ").append(v.textBox.text).append('\n');
				}
				break;
			// Case 4 has no break and falls through to the seat list, so the deal shows its card
			// count and the seats.
			case 4:
				int moving = 0;
				for (int i = 0; i < 52; i++) {
					moving += v.sprites[i].isAtTarget() ? 0 : 1;
				}
				b.append("  dealing: ").append(52 - moving).append(" of 52 cards in place\n");
			case 6:
			case 7:
			case 8:
			case 11:
				for (int s = 0; s < 4; s++) {
					// During the deal every seat is face down. From state 6 seat 0 is shown, and
					// all seats from 7 on.
					boolean up = state != 4 && (s == 0 || state >= 7);
					b.append("  seat ").append(s).append(s == 0 ? " (you)" : "").append(": score ").append(GameView.bids[s])
							.append(up ? rows(v, s) : " cards face down").append('\n');
				}
				if (state == 11) {
					b.append("  special hand: ").append(v.textBox.text).append(", bonus ").append(v.activeB).append('\n');
				}
				if (state == 8) {
					b.append("  this round:");
					for (int s = 0; s < 4; s++) {
						b.append(' ').append(v.delta[s] >= 0 ? "+" : "").append(v.delta[s]);
					}
					b.append(", your winning kinds mask ").append(Integer.toHexString(GameView.solver.mask)).append('\n');
				}
				break;
			case 9:
				b.append("  result: stage ").append(GameView.bonusFlagB + 1).append(", round ").append(GameView.bonusFlagA)
						.append(" of ").append(GameDataLoader.lengthTable[3]).append(GameView.dealing ? "" : ", stage over")
						.append(", scores");
				for (int s = 0; s < 4; s++) {
					b.append(' ').append(GameView.bids[s]);
				}
				b.append(", target ").append(v.pair.second).append('\n');
				break;
		}
		if (state == 3 || state == 12) {
			CardTextRenderer t = v.textRenderer;
			// Shows the text only while the HIDDEN bit (0x1000000) is clear. The slice runs from
			// markIndex to resumeIndex, both capped at the text's length, so a resumeIndex past
			// the end cannot throw.
			if ((t.flags & 0x1000000) == 0 && t.text != null) {
				int end = Math.min(t.resumeIndex, t.text.length());
				b.append("  message panel: \"").append(t.text.substring(Math.min(t.markIndex, end), end)).append("\"")
						.append((t.flags & 0x4000000) != 0 ? " (page waits)" : "").append((t.flags & 0x10000000) != 0 ? " (end)" : "")
						.append((t.flags & 0x4000) != 0 ? ", speakers shown" : "").append('\n');
			}
		}
		for (int i = 0; i < 3; i++) {
			// A talk box with no lines is skipped; otherwise its first line is shown.
			Object lines = Start.field(v.talk[i], DialogBox.class, "lines");
			if (lines != null) {
				b.append("  ").append(GameDataLoader.labelTable[2][i]).append(" says: ").append(((String[]) lines)[0]).append('\n');
			}
		}
		int t = ConnectScreen.totalTime;
		b.append("  trial: ").append(ConnectScreen.running ? "running" : "stopped").append(", time left ")
				.append(t / 900).append(':').append(String.format("%02d", (t / 15) % 60));
		if (v.gameTimer.step == 1) {
			// Cursor 0 marks the first option, "download the full version", and 1 marks cancel.
			b.append(", OFFER SHOWN: ").append(v.gameTimer.cursor == 0 ? "> 下載完整版 / 取消" : "下載完整版 / > 取消");
		} else if (v.gameTimer.step > 1) {
			b.append(", offer step ").append(v.gameTimer.step).append(v.gameTimer.isBusy() ? " (waiting)" : "");
		}
		b.append('\n');
		b.append("  music: ").append(Start.musicPlaying() ? "playing track " + GameView.sound.lastPlayedId : "stopped")
				.append(", banner ").append(Start.bannerState()).append(", interstitials shown ").append(Start.interstitials()).append('\n');
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			// An AlertDialog is reported as the exit dialog and any other dialog as the loading
			// dialog.
			b.append("  dialog open: ").append(d instanceof AlertDialog ? "exit dialog" : "loading dialog").append('\n');
		}
		return b.toString();
	}
}
