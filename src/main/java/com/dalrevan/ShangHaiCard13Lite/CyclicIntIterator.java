package com.dalrevan.ShangHaiCard13Lite;

class CyclicIntIterator {
  int position = -1;
  int limit;
  int startIndex;
  int lastValue = -1;
  int[] values;
  int count = 0;

  /**
   * Refills a shuffled start..end batch once the previous batch is used up. If a new batch starts
   * with the previous batch's last value, that value is skipped, so it never repeats across the
   * boundary, unless the batch holds only that value.
   */
  public int next() {
    if (position < 0) {
    	count  = ArrayUtils.fillShuffled(values, startIndex, limit); /* 隨機填入數值並取得數量 */

      position = 0;
      /* First off, check if the first value is the same as the last. */
      if (count > 1 && values[0] == lastValue) { /* check first value against last value. */
        ++position;
        lastValue = -1;
      }
    }
    int value = values[position];
    ++position;
    if (position == count) {
      /* 判斷此值是是不是最後一個 */
      lastValue = values[position - 1];
      position = -1;
    }

    return value;
  }

  /**
   * Call before next(). values holds end - start + 1 entries.
   */
  void setRange(int start, int end) {
    limit = end + 1;
    startIndex = start;
    values = new int[limit - startIndex];

  }
}
