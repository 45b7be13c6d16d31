/*
 * Helpers for int arrays: a packer for three colour channels, two shuffles that fill an array with
 * consecutive integers and then permute them, element swaps that use addition and subtraction
 * instead of a temporary, and a quicksort that can carry a second array along with the sorted one.
 * A static counter is also kept here, and increment is the only method that changes it.
 */
package com.dalrevan.ShangHaiCard13Lite;

import java.util.Random;

class ArrayUtils {

	public static int count = 0;

	/**
	 * Each channel should be 0..255, since a larger value spills into the bits of the next
	 * channel; for example, packRgb(255, 128, 0) gives 0xFF8000.
	 */
	public static int packRgb(int r, int g, int b) {
		return ((r << 16) | (g << 8) | b);
	}

	/**
	 * Example: start 3, end 6 writes 5, 4, 3 into a[0..2], shuffles them and returns 3.
	 */
	static int fillShuffled(final int[] a, final int start, final int end) {
		Random rGen = new Random();
		int n = 0;
		// Writes end-1 down to start; returns their count, or 0 when the range is
		// empty.
		for (int i = end - 1; i >= start; i--)
			a[n++] = i;
		for (int i = n - 1; i > 0; i--) {
			// Masking with MAX_VALUE keeps the value non-negative, and "% i" puts j in 0..i-1, so
			// j is always below i and each slot is swapped with an earlier one.
			int j = (rGen.nextInt() & Integer.MAX_VALUE) % i;
			// The guard matters because the arithmetic swap of a slot with itself would leave it
			// zero.
			if (i != j)
				swap(a, i, j);
		}
		return n;
	}

	static void increment() {
		count++;
	}

	static void shuffleIdentity(final int[] a, final int size) {
		Random rGen = new Random();
		for (int i = size - 1; i >= 0; i--)
			a[i] = i;
		for (int i = size - 1; i > 0; i--) {
			int j = (rGen.nextInt() & Integer.MAX_VALUE) % i;
			if (i != j)
				swap(a, i, j);
		}
	}

	/**
	 * Exchanges a[i] and b[i] for each i in start..end-1. Int overflow in the sum wraps around,
	 * and the subtractions still recover both values.
	 */
	static void swapRange(int[] a, int[] b, int start, int end) {
		for (int i = start; i < end; i++) {
			a[i] += b[i];
			b[i] = a[i] - b[i];
			a[i] -= b[i];
		}
	}

	/**
	 * Exchanges a[i] with b[i + delta] for count entries, starting at index start.
	 */
	static void swapRangeOffset(int[] a, int[] b, final int start, final int delta, final int count) {
		for (int i = start; i < start + count; i++) {
			b[i + delta] += a[i];
			a[i] = b[i + delta] - a[i];
			b[i + delta] -= a[i];
		}
	}

	static void swap(int[] a, int i, int j) {
		a[i] += a[j];
		a[j] = a[i] - a[j];
		a[i] -= a[j];
	}

	// Sorts a ascending between both bounds (inclusive), moving b's entries along with a's.
	static void quickSortPaired(int[] a, int[] b, int low, int high) {
		if (low < high) {
			if (high - low == 1) {
				if (a[low] > a[high]) {
					int temp = a[low];
					a[low] = a[high];
					a[high] = temp;
					temp = b[low];
					b[low] = b[high];
					b[high] = temp;
				}
				return;
			}
			// The middle element is parked at low as the pivot, and b is moved the same way so
			// each pair stays aligned.
			int pivot = a[(low + high) / 2];
			a[(low + high) / 2] = a[low];
			a[low] = pivot;
			int pivotPartner = b[(low + high) / 2];
			b[(low + high) / 2] = b[low];
			b[low] = pivotPartner;
			int i = low + 1;
			int u = high;
			while (true) {
				while (i <= u && a[i] <= pivot)
					i++;
				// Needs no lower bound: a[low] holds the pivot, which stops u.
				while (a[u] > pivot)
					u--;
				if (i < u) {
					int temp = a[i];
					a[i] = a[u];
					a[u] = temp;
					temp = b[i];
					b[i] = b[u];
					b[u] = temp;
				}
				if (i >= u)
					break;
			}
			// When the scan stops, u is the last slot holding a value no greater than the pivot,
			// so the pivot goes there and both sides recurse.
			a[low] = a[u];
			a[u] = pivot;
			b[low] = b[u];
			b[u] = pivotPartner;
			quickSortPaired(a, b, low, u - 1);
			quickSortPaired(a, b, u + 1, high);
		}
	}

	static void quickSort(int[] array, int low, int high) {
		// A throwaway partner array of the same length keeps every b index in range.
		quickSortPaired(array, new int[array.length], low, high);
	}
}
