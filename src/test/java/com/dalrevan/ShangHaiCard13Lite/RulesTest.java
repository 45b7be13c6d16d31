/*
 * Checks the round's rules by calling the started game's parts directly while its loop is held
 * with play state 1. The rules covered are hand kinds, wildcard grouping, the talk range, hand
 * sorting, computer arranging, row comparison, scoring, stage change and special-hand
 * announcements. The helpers c(), rows() and checkSpecials() build the cards and rows. rows()
 * writes straight into the static CardSprite.seatRows and the view's rowKinds, and compareRows()
 * and score() read them from there.
 */
package com.dalrevan.ShangHaiCard13Lite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules a round rests on, run on the parts the started app holds. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class RulesTest {
	/**
	 * Suit numbers used as the second argument of c().
	 */
	static final int S = 0, H = 1, D = 2, C = 3;
	Driver app = new Driver();
	GameView v;

	/** Card code: suit * 13 + rank, with rank 0 the ace and 12 the king. */
	static int c(int rank, int suit) {
		// For example, c(14, S) and c(1, S) both give 0, the ace of spades, c(2, H) gives 13 + 1 =
		// 14, and c(13, C) gives 39 + 12 = 51.
		return suit * 13 + (rank == 14 ? 0 : rank - 1);
	}

	@Before
	public void start() throws Exception {
		ConnectScreen.totalTime = ConnectScreen.maxTime;
		app.title();
		v = app.view();
		// The loop is held so that no frame changes the view between the direct calls.
		v.setPlayState(1);
	}

	@After
	public void stop() {
		v.setPlayState(2);
		app.stop();
	}

	int kind(int... cards) {
		return v.kindOf(cards, cards.length);
	}

	@Test
	public void analyzeFindsEachGroup() {
		// Kinds by number: 0 singles, 1 pair, 2 two pairs, 3 three of a kind, 4 straight, 5 flush,
		// 6 full house, 7 four of a kind, 8 straight flush.
		assertEquals(0, kind(c(13, S), c(2, H), c(9, D), c(5, C), c(11, S)));
		assertEquals(1, kind(c(3, S), c(9, H), c(3, H), c(13, S), c(5, D)));
		assertEquals(2, kind(c(9, H), c(4, D), c(9, C), c(4, S), c(13, S)));
		assertEquals(3, kind(c(7, S), c(2, H), c(7, H), c(7, D), c(12, C)));
		assertEquals(4, kind(c(13, S), c(9, S), c(12, C), c(10, H), c(11, D)));
		assertEquals("the ace ends a straight", 4, kind(c(10, S), c(11, H), c(12, C), c(13, D), c(14, H)));
		assertEquals("the ace starts a straight", 4, kind(c(14, S), c(2, H), c(3, C), c(4, D), c(5, H)));
		assertEquals(5, kind(c(14, H), c(4, H), c(9, H), c(11, H), c(6, H)));
		assertEquals(6, kind(c(8, C), c(3, D), c(8, S), c(3, S), c(8, H)));
		assertEquals(7, kind(c(5, S), c(5, H), c(13, D), c(5, D), c(5, C)));
		assertEquals(8, kind(c(7, C), c(5, C), c(6, C), c(3, C), c(4, C)));
		assertEquals("three cards hold a pair at most and three", 3, kind(c(12, S), c(12, H), c(12, D)));
		int[] distinct = new int[13];
		int[] oneSuit = new int[13];
		for (int r = 0; r < 13; r++) {
			// distinct holds the 13 ranks in rotating suits; for example r = 5 gives 5 + 13 = 18,
			// the six of hearts. oneSuit holds all 13 hearts, codes 13 to 25.
			distinct[r] = r + (r % 4) * 13;
			oneSuit[r] = 13 + r;
		}
		int[] counts = new int[9];
		// analyze returns 0x200 for thirteen distinct ranks and 0x400 for thirteen cards of one
		// suit.
		assertEquals(0x200, GameView.solver.analyze(distinct, 5, 13, v.groups, counts, 20, new int[13], 0));
		assertEquals(0x400, GameView.solver.analyze(oneSuit, 5, 13, v.groups, counts, 20, new int[13], 0));
	}

	@Test
	public void theWildcardIsFoundWhereverItLies() {
		int[] counts = new int[9];
		int[][] groups = new int[9][20];
		GameView.solver.analyzeWith(new int[] {c(5, H), c(9, D), 2, c(11, S)}, 1, 4, groups, counts, 20, new int[13], 0, 1, 8);
		assertEquals(1, counts[8]);
		// groups[8][0] is 2, the index of the wildcard in the input array.
		assertEquals("the single is the wildcard's place", 2, groups[8][0]);
		// 15, 2, 28 and 41 are c(3, H), c(3, S), c(3, D) and c(3, C), the four threes, so one four
		// of a kind is counted and flag bit 0x80 is set.
		int flags = GameView.solver.analyzeWith(new int[] {15, 2, 28, 41, c(9, H)}, 5, 5, groups, counts, 20, new int[13], 0, 1, 0);
		assertEquals("a four of the wildcard's rank", 1, counts[2]);
		assertEquals(0x80, flags & 0x80);
	}

	@Test
	public void aOneLineTalkRangeGivesItsLineAgain() {
		CyclicIntIterator talk = new CyclicIntIterator();
		// A range from 3 to 3 has one line, and next() keeps returning it.
		talk.setRange(3, 3);
		assertEquals(3, talk.next());
		assertEquals(3, talk.next());
	}

	int[] sorted(int... cards) {
		// The cards go in row 0 of a three-row array, and sortHand(data, 0, n) sorts that row in
		// place. The clone keeps the caller's array unchanged.
		int[][] data = new int[3][];
		data[0] = cards.clone();
		GameHelper.sortHand(data, 0, cards.length);
		return data[0];
	}

	@Test
	public void sortHandLaysOutEachKind() {
		// Groups come first, larger groups before smaller ones and lower pairs before higher ones,
		// followed by the remaining cards in rising rank. The ace sorts as high.
		assertArrayEquals("singles by rank", new int[] {c(2, H), c(5, C), c(9, D), c(11, S), c(13, S)},
				sorted(c(13, S), c(2, H), c(9, D), c(5, C), c(11, S)));
		assertArrayEquals("the pair, then the rest by rank", new int[] {c(3, S), c(3, H), c(5, D), c(9, H), c(13, S)},
				sorted(c(3, S), c(9, H), c(3, H), c(13, S), c(5, D)));
		assertArrayEquals("the lower pair first", new int[] {c(4, D), c(4, S), c(9, H), c(9, C), c(13, S)},
				sorted(c(9, H), c(4, D), c(9, C), c(4, S), c(13, S)));
		assertArrayEquals(new int[] {c(7, S), c(7, H), c(7, D), c(2, H), c(12, C)},
				sorted(c(7, S), c(2, H), c(7, H), c(7, D), c(12, C)));
		assertArrayEquals(new int[] {c(9, S), c(10, H), c(11, D), c(12, C), c(13, S)},
				sorted(c(13, S), c(9, S), c(12, C), c(10, H), c(11, D)));
		assertArrayEquals("a flush puts its ace last", new int[] {c(4, H), c(6, H), c(9, H), c(11, H), c(14, H)},
				sorted(c(14, H), c(4, H), c(9, H), c(11, H), c(6, H)));
		assertArrayEquals(new int[] {c(8, C), c(8, S), c(8, H), c(3, D), c(3, S)},
				sorted(c(8, C), c(3, D), c(8, S), c(3, S), c(8, H)));
		assertArrayEquals(new int[] {c(5, S), c(5, H), c(5, D), c(5, C), c(13, D)},
				sorted(c(5, S), c(5, H), c(13, D), c(5, D), c(5, C)));
		assertArrayEquals(new int[] {c(3, C), c(4, C), c(5, C), c(6, C), c(7, C)},
				sorted(c(7, C), c(5, C), c(6, C), c(3, C), c(4, C)));
		assertArrayEquals(new int[] {c(12, S), c(12, D), c(3, H)}, sorted(c(12, S), c(3, H), c(12, D)));
	}

	@Test
	public void aComputerSeatPutsItsStrongestGroupAtTheBottom() {
		int[] hand = {c(5, S), c(5, H), c(5, D), c(5, C), c(9, S), c(9, H), c(9, D), c(2, C), c(3, H), c(7, S),
				c(11, D), c(12, C), c(13, H)};
		// The hand has four fives, three nines and six singles.
		System.arraycopy(hand, 0, v.hands[1], 0, 13);
		v.arrangeSeat(1);
		// Row 2 (bottom) takes the four of a kind, row 1 (middle) a pair of nines, and row 0 (top)
		// the three highest singles J, Q, K.
		assertEquals("a four in 13 cards", 7, v.kindOf(v.rowCards(1, 2), 5));
		assertEquals(1, v.kindOf(v.rowCards(1, 1), 5));
		assertArrayEquals(new int[] {c(11, D), c(12, C), c(13, H)}, java.util.Arrays.copyOf(CardSprite.seatRows[1][0], 3));
	}

	void rows(int seat, int[] top, int[] middle, int[] bottom) {
		int[][] all = {top, middle, bottom};
		for (int r = 0; r < 3; r++) {
			System.arraycopy(all[r], 0, CardSprite.seatRows[seat][r], 0, all[r].length);
			// Each row's kind is stored in rowKinds next to its cards, because compareRows() and
			// score() read both.
			v.rowKinds[seat][r] = v.kindOf(all[r], all[r].length);
		}
	}

	@Test
	public void rowsCompareByKindThenRanksAndScoresMoveBetweenSeats() {
		int[] weakTop = {c(2, S), c(5, H), c(9, D)};
		int[] weakMid = {c(2, H), c(4, D), c(6, C), c(8, S), c(10, H)};
		for (int s = 1; s < 4; s++) {
			// Seats 1 to 3 get single-card top and middle rows and a pair of threes at the bottom.
			// The pair's suits are s and (s + 1) % 4, so they differ from seat to seat.
			rows(s, weakTop, weakMid, new int[] {c(3, s), c(3, (s + 1) % 4), c(7, S), c(9, H), c(12, C)});
		}
		// Seat 0 has a pair of aces at the top, a pair of kings in the middle and a straight from
		// 6 to 10 at the bottom.
		rows(0, new int[] {c(14, S), c(14, H), c(9, C)}, new int[] {c(13, S), c(13, H), c(4, C), c(6, S), c(8, H)},
				new int[] {c(6, H), c(7, H), c(8, H), c(9, C), c(10, S)});
		// compareRows(seatA, seatB, row) is positive when seatA's row wins.
		assertTrue("a pair beats singles", v.compareRows(0, 1, 0) > 0);
		assertTrue("a straight beats a pair", v.compareRows(0, 2, 2) > 0);
		assertEquals("equal ranks tie whatever the suits", 0, v.compareRows(1, 2, 2));
		// Seat 2's middle row becomes a pair of queens, which loses to seat 0's kings.
		rows(2, weakTop, new int[] {c(12, S), c(12, H), c(14, C), c(6, D), c(8, C)}, weakMid);
		assertTrue("the higher pair wins a tie of kind", v.compareRows(0, 2, 1) > 0);
		rows(3, weakTop, new int[] {c(14, D), c(14, C), c(2, C), c(3, S), c(5, D)}, weakMid);
		assertTrue("the ace is high", v.compareRows(3, 0, 1) > 0);

		// Seat 0's hand is rebuilt in row order, top, middle and bottom.
		int[][] mine = {{c(14, S), c(14, H), c(9, C)}, {c(13, S), c(13, H), c(4, C), c(6, S), c(8, H)},
				{c(6, H), c(7, H), c(8, H), c(9, C), c(10, S)}};
		for (int r = 0, k = 0; r < 3; r++) {
			for (int card : mine[r]) {
				v.hands[0][k++] = card;
			}
		}
		GameView.bids = new int[4];
		// One below lengthTable[3], the stage's round count, makes this round the stage's last.
		// pair.first is the stake, 2, and pair.second is the target, 6.
		GameView.bonusFlagA = GameDataLoader.lengthTable[3] - 1;
		GameView.bonusFlagB = 0;
		v.pair.first = 2;
		v.pair.second = 6;
		v.special[0] = 3;
		v.score();
		// Seat 0 wins 8 of 9 rows (seat 3's aces take one) and gets 3 units from each seat.
		assertEquals((8 - 1 + 9) * 2, v.delta[0]);
		assertEquals(0, v.delta[0] + v.delta[1] + v.delta[2] + v.delta[3]);
		assertEquals(v.delta[0], GameView.bids[0]);
		// Bits 1 and 4 are the pair and straight kinds that seat 0 won with.
		assertTrue("the winning kinds are marked", (GameView.solver.mask & (1 << 1 | 1 << 4)) == (1 << 1 | 1 << 4));
		assertFalse("the stage's last round ends it", GameView.dealing);
		v.nextStage();
		// 32 points reach the target of 6, so the stage number in bonusFlagB rises to 1.
		assertEquals("the target was reached, so the next stage opens", 1, GameView.bonusFlagB);
		assertEquals(1, GameView.cardIds[0]);
		assertEquals(GameDataLoader.stageTableA[1], v.pair.first);
		assertEquals(0, GameView.bids[0]);
		assertTrue(GameView.dealing);
	}

	/** Gives seat 0 the rows and seats 1 to 3 hands with no special hand, then checks the seats. */
	void checkSpecials(int[] top, int[] middle, int[] bottom) {
		for (int s = 1; s < 4; s++) {
			for (int r = 0; r < 13; r++) {
				// Ranks ace to king in rotating suits give 13 distinct ranks and no special hand.
				v.hands[s][r] = c(r + 1, (r + s) % 4);
			}
		}
		rows(0, top, middle, bottom);
		// State 6 with checkSeat -1 restarts the seats' check, and updateSeats() runs it to a
		// different state: 11 when a special hand is announced, otherwise 7.
		GameView.state = 6;
		v.checkSeat = -1;
		while (GameView.state == 6) {
			v.updateSeats();
		}
	}

	@Test
	public void specialHandsAreAnnouncedWithTheirBonus() {
		int[] mid = {c(2, H), c(4, D), c(6, C), c(8, S), c(10, H)};
		int[] low = {c(3, S), c(5, H), c(9, D), c(11, C), c(13, S)};
		checkSpecials(new int[] {c(7, S), c(7, H), c(7, D)}, mid, low);
		// Three sevens at the top give state 11, a bonus of 3 and the notice for a three of a kind
		// in the top row.
		assertEquals(11, GameView.state);
		assertEquals(3, v.activeB);
		assertEquals(3, v.special[0]);
		assertEquals("頭墩三條", v.textBox.text.toString());
		// Shown for its frames, then the seats' check goes on to the showdown.
		v.setPlayState(2);
		assertTrue(app.until(() -> GameView.state == 7, 40));
		v.setPlayState(1);
		app.frames(1);
		checkSpecials(new int[] {c(2, S), c(5, S), c(9, S)}, new int[] {c(8, C), c(3, D), c(8, S), c(3, S), c(8, H)}, low);
		assertEquals("中墩葫蘆", v.textBox.text.toString());
		assertEquals(4, v.special[0]);
		checkSpecials(new int[] {c(2, S), c(5, S), c(9, S)}, mid, new int[] {c(5, S), c(5, H), c(13, D), c(5, D), c(5, C)});
		assertEquals("尾墩鐵支", v.textBox.text.toString());
		checkSpecials(new int[] {c(2, S), c(5, S), c(9, S)}, mid, new int[] {c(7, C), c(5, C), c(6, C), c(3, C), c(4, C)});
		assertEquals("尾墩同花順", v.textBox.text.toString());
		assertEquals(7, v.special[0]);
		checkSpecials(new int[] {c(2, S), c(5, S), c(9, S)}, mid, new int[] {c(8, C), c(3, D), c(8, S), c(3, S), c(8, H)});
		// A full house in the bottom row goes straight to the showdown and is not counted as
		// special.
		assertEquals("a full house at the bottom is no special hand", 7, GameView.state);
		assertEquals(0, v.special[0]);
	}
}
