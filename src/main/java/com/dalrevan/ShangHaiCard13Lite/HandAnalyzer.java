/*
 * Sorts a hand of card codes into candidate groups; each code splits into suit code/13 and rank
 * code%13 through tables built in the constructor. analyzeWith fills nine output rows with indices
 * into the cards array: pairs, triples, fours, flushes, straights, two pairs, full houses,
 * straight flushes and singles, in rows 0 to 8. It returns one flag bit per kind found, or an
 * early code for thirteen distinct ranks or a single suit. The remaining members work on separate
 * per-instance state: mask drives buildPositions and computeScore, computeScore fills score from
 * the static bonusScores table, and drawTiles paints two images at drawX.
 */
package com.dalrevan.ShangHaiCard13Lite;

import com.melrovo.BitmapWrapper;
import com.melrovo.ScreenRenderer;

class HandAnalyzer {
  int distinctCount;
  int bonusCount;
  int winFlags;
  int score;
  final int[] pointTiles;
  int[] chosen;
  int[] rankOf;
  int[] suitOf;
  int[] counts;
  int handCount;
  /**
   * Shared by all instances and created by the first constructor call.
   */
  static int[] bonusScores = null;
  /**
   * Holds each of 0 through 8 exactly once.
   */
  public static final int[] priorityOrder = { 
	  8, 0, 5, 1, 4, 3, 6, 2, 7 
  };
  
  int slotC;
  int slotB;
  int slotA;
  int drawX;
  int drawY;
  /**
   * Bits 0-9 mark chosen positions, while bits 0x200, 0x400 and 0x800 change how computeScore
   * counts.
   */
  int mask;

  /**
   * bonusScores is filled once with multiples of 26, so index 5 holds 130. The suit and rank
   * tables are per instance, rebuilt by every constructor, and cover codes 0-99; for example, 27
   * is suit 2, rank 1.
   */
  HandAnalyzer() {
    pointTiles = new int[] { 0x06, 0x07, 0x11, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e };
    chosen = new int[10];

    int i;
    if (bonusScores == null) {
      bonusScores = new int[17];
      for (i = 0; i < 17; ++i)
        bonusScores[i] = i * 26;
    }

    if (suitOf == null) {
      suitOf = new int[100];
      rankOf = new int[100];
      for (i = 0; i < 100; ++i) {
        suitOf[i] = i / 13;
        rankOf[i] = i % 13;
      }
    }
  }

  /**
   * Same as analyzeWith with wildMode and uselessCount both 0.
   */
  int analyze(int[] cards, int options, int numCards, int[][] outHands, int[] outCounts, int maxSize, int[] rankCounts, int forceMode) {
    return analyzeWith(cards, options, numCards, outHands, outCounts, maxSize, rankCounts, forceMode, 0, 0);
  }

  /**
   * Written entries are indices into cards, with -1 marking empty slots. outHands needs nine rows
   * of at least maxSize, outCounts nine slots and rankCounts 13; rankCounts is cleared and left
   * holding the count of each rank. Group sizes per row are 2, 3, 5 (a four plus a spare), 5, 5,
   * 4, 5 and 5, with singles taking one slot each. Each row's count is capped at maxSize divided
   * by its group size. When wildMode bit 1 is set, singles, full houses, fours and pairs keep only
   * groups holding code 2 (rank 2, suit 0).
   */
  int analyzeWith(int[] cards, int options, int numCards, int[][] outHands,
                    int[] outCounts, int maxSize, int[] rankCounts, int forceMode, int wildMode, int uselessCount) {
	  /* 分析手牌 */  
    int i, j, k, l, u;
    int end;
    int card;
    int[] stepper = new int[5];
    int[][] groups = new int[13][4];
    int[] sets = new int[3];
    int[] suitCounts = new int[4];
    int[][] bySuit = new int[4][13];
    boolean skipThirteenCheck;
    boolean expandFours;
    int level;
    boolean canFlush;
    int distinct;
    int setSize;
    int limit;
    int flags;

    // options bit 16 skips the thirteen-card check, bit 32 turns off expanding fours, and the low
    // four bits set the level.
    skipThirteenCheck = (options & 16) != 0;
    expandFours = (options & 32) == 0;
    level = options & 15;

    /* reset output buffers */
    for (i = 0; i < 9; ++i) {
      outCounts[i] = 0;
      for (j = 0; j < maxSize; ++j) {
        // Only the first maxSize slots of each row are reset. Later code relies on -1 here, for
        // example the flag checks that read slot 0 of rows 3 and 4.
        outHands[i][j] = -1;
      }
    }
    outCounts[8] = 0;
    /* 清單 */
    if (level < 2 || uselessCount == 8) {
      k = 0;
      for (i = 0; i < numCards; ++i) {
        if ((wildMode & 1) != 0) {
          if (rankOf[cards[i]] == 2 && suitOf[cards[i]] == 0) {
            outHands[8][k] = i;
            ++k;
          }
        } else {
          outHands[8][i] = i;
          ++k;
        }
      }
      outCounts[8] = k;
    }
    /* 歸零 */
    for (i = 0; i < 13; ++i) {
      rankCounts[i] = 0;
      if (i < 5) stepper[i] = 0;
      if (i < 4) suitCounts[i] = 0;
      if (i < 3) sets[i] = 0;
      for (j = 0; j < 4; ++j) groups[i][j] = 0;
    }
    /* 按點數及花色分類卡 */
    for (i = 0; i < numCards; ++i) {
      /* 統計各點數及各花色張數 */
      j = rankOf[cards[i]];
      // groups[r] lists the indices of rank r and bySuit[s] those of suit s, in the order the
      // cards appear.
      u = suitOf[cards[i]];
      groups[j][rankCounts[j]] = i;       
      rankCounts[j]++;
      bySuit[u][suitCounts[u]] = i;
      suitCounts[u]++;
    }
    /* 十三張點數各不相同或全同花 */
    if (!skipThirteenCheck) {
      // k counts ranks held exactly once. A suit with 13 cards forces k to -1, so a hand all of
      // one suit returns 0x400 even though its ranks are also all distinct.
      for (i = k = 0; i < 13; ++i) {
        if (rankCounts[i] == 1) k++;
      }
      for (i = 0; i < 4; ++i) {
        if (suitCounts[i] == 13) {
          k = -1;
          break;
        }
      }
      if (k == 0x0d) return 0x200;
      if (k < 0) return 0x400;
    }
    k = 0;
    distinct = 0;
    canFlush = false;
    // One pass over ranks sets canFlush if any suit has five or more cards, lists each rank held
    // once into row 8 in rank order, counts the distinct ranks, and sets sets[0..2] to the number
    // of ranks with at least 2, 3 and 4 copies.
    for (i = 0; i < 13; ++i) {
      /* 同花偵測 */
      if (i < 4 && suitCounts[i] >= 5) {
        canFlush = true;
      }
      /* 單張 */
      if (rankCounts[i] == 1 && uselessCount != 8) {
        // In wild mode only the rank 2, suit 0 card can be a single.
        if ((wildMode & 1) != 0) {
          if (i == 2) {
            for (j = 0; j < rankCounts[i]; ++j) {
              card = cards[groups[i][j]];
              if (rankOf[card] == 2 && suitOf[card] == 0) {
                outHands[8][k] = groups[i][0];
                k++;
              }
            }
          }
        } else {
          outHands[8][k] = groups[i][0];
          k++;
        }
      }
      /* 點數種類 */
      if (rankCounts[i] > 0) {
        distinct++;
      }

      /* 對子、三條、四條 */
      if (rankCounts[i] >= 2) sets[0]++;
      if (rankCounts[i] >= 3) sets[1]++;
      if (rankCounts[i] >= 4) sets[2]++;
    }
    if (uselessCount != 8) outCounts[8] = k;
    
    /* 求對 */
    setSize = 0;
    // limit decides which set sizes are searched: level 2 searches only pairs, level 3 adds
    // triples and level 4 adds fours. At level 5 and up, limit is 4, which also enables the flush
    // pass.
    if (level < 5) {
      limit = level - 1;
    } else {
      limit = 4;
    }
    for (i = 0; i < limit; ++i) {
      for (j = 0; j < numCards; ++j) {
        // Each j anchors groups with later cards of its rank. After a group fills, l returns to 1
        // and the next match starts a new group at j again, so four cards of one rank at indices
        // 0-3 yield the pairs (0,1), (0,2), (0,3), (1,2), (1,3) and (2,3).
        l = 1;
        for (u = j + 1; u < numCards; ++u) {
          switch (i) {
            case 0: /* 對子 */
            case 1: /* 三條 */
            case 2: /* 四條 */
              if (sets[i] == 0) break;
              /* 每組張數 */
              setSize = i + 2;
              if (rankOf[cards[j]] == rankOf[cards[u]]) {
                if (l == 1) outHands[i][outCounts[i] * setSize] = j;
                outHands[i][outCounts[i] * setSize + l] = u;
                ++l;
                if (l == setSize) { /* 是否湊滿一組 */
                  /* 增加找到幾對. */
                  outCounts[i]++;
                  // Setting j and u to numCards ends both loops once the row holds maxSize/setSize
                  // groups.
                  if (outCounts[i] == maxSize / setSize) {
                    j = numCards;
                    u = numCards;
                  } else l = 1; /* 重製要找幾張. */
                }
              }
              break;
            default:
              break;
          }
        }
        /* fixup last */
        if (l < setSize) outHands[i][outCounts[i] * setSize] = -1;
      }
    }
    /* 同花 */
    if (limit > 0x03) {
      /* - 顏色照順序 */
      k = 0;
      // Flushes are built only when forceMode is 0 or less. For each start j in a suit with l
      // cards, the loop takes five consecutive entries and wraps past the end, so with six cards
      // j=4 gives positions 4, 5, 0, 1, 2. With exactly five cards only one flush is taken, since
      // every rotation is the same set.
      for (i = 0; i < 4 && forceMode <= 0 && canFlush; ++i) {
        if (suitCounts[i] < 5) continue;
        l = suitCounts[i];
        for (j = 0; j < l; ++j) {
          outHands[3][k] = bySuit[i][j];
          ++k;
          u = j + 1;
          if (u >= l) u -= l;
          for (end = u + 4; u < end; ++u) {
            if (u >= l) {
              outHands[3][k] = bySuit[i][u - l];
            } else outHands[3][k] = bySuit[i][u];
            ++k;
          }
          /* (# of elements / 5 hands/group) */
          outCounts[3] = k / 5;
          // Once k reaches maxSize, the loop stops for all suits.
          if (k >= maxSize) {
            i = 4;
            break;
          } else if (l == 5) break;
        }
      }
    }
    // Straights need forceMode exactly 0, at least five distinct ranks and level 5 or more.
    if (forceMode == 0 && distinct >= 5 && level > 4) {
      /* 順子 */
      k = 0;
      for (i = 0; i < 10; ++i) {
        if(rankCounts[i] > 0) {
          j = 1;
          for (u = i + 1; u < i + 5; ++u) {
            // rankOf[u] wraps ranks past 12, so start rank 9 checks 9, 10, 11, 12 and 0.
            if (rankCounts[rankOf[u]] == 0) break;
            ++j;
          }

          if (j == 5) {
            if (outCounts[4] < maxSize / 5) {
              // j becomes the number of distinct card choices, which is the product of the five
              // rank counts capped at maxSize/5; counts 1, 2, 1, 1, 2 give 4.
              for (j = 1, u = i; u < i + 5; ++u) {
                j *= rankCounts[rankOf[u]];
              }

              if (j >= maxSize / 5) j = maxSize / 5;

              if (outCounts[4] < maxSize / 5) {
                /* 步長歸零 */
                for (u = 0; u < 5; ++u) {
                  stepper[u] = 0;
                }
                for (u = 0; u < j; ++u) {
                  /* 產生順子組合 */
                  for (l = i; l < i + 5; ++l) {
                    outHands[4][k] = groups[rankOf[l]][stepper[l - i]];
                    ++k;
                    if (k >= maxSize) {
                      // Filling maxSize ends the straight scan by pushing i and u past their
                      // limits.
                      i = 10;
                      u = j;
                      break;
                    }
                  }
                  /* 設定步長。 */
                  for (l = i; l < i + 5; ++l) {
                    // stepper counts through the copies of each rank: it advances the first rank
                    // that has two or more copies and carries to the next rank when it wraps. For
                    // counts 1, 2, 1, 1, 2 it goes from all zeros to (0,1,0,0,0), then
                    // (0,0,0,0,1), then (0,1,0,0,1).
                    if (rankCounts[rankOf[l]] >= 2) {
                      ++stepper[l - i];
                      if (stepper[l - i] != rankCounts[rankOf[l]]) break;
                      stepper[l - i] = 0;
                      if (l == i + 5 - 1) break;
                    }
                  }
                }
                outCounts[4] = k / 5;
                // continue keeps scanning later start ranks; reaching the break below means the
                // straight row is full.
                continue;
              }
              outCounts[4] = maxSize / 5;
            }
            break;
          }
        }
      }

      /* - 限制最大組數.  */
      if (outCounts[4] >= maxSize / 5) {
        outCounts[4] = maxSize / 5;
      }

      /* - 偵測同花順. */
      l = 0;
      outCounts[7] = 0;
      // Each straight whose five cards share one suit is copied into row 7.
      for (i = 0; i < outCounts[4]; ++i) {
        j = i * 5;
        k = cards[outHands[4][j]];
        boolean sameSuit = true;
        for (u = 1; u < 5; ++u) {
          if (suitOf[k] != suitOf[cards[outHands[4][j + u]]]) {
            sameSuit = false;
            break;
          }
        }
        if (sameSuit) {
          for (u = 0; u < 5; ++u) {
            outHands[7][l] = outHands[4][j + u];
            ++l;
          }
          outCounts[7]++;
        }
      }
    }

    if (level > 0x03) {
      /* - 取兩對. */
      if (outCounts[0] > 1) { /* 找到的對子大於1 */
        for (i = 0; i < outCounts[0]; ++i) {
          for (j = i + 1; j < outCounts[0]; ++j) {
            l = 0;
            for (k = 0; k < 2; ++k) {
              for (u = 0; u < 2; ++u) {
                // Pair i joins a later pair j only if no card code repeats between them. The slots
                // hold pair i followed by pair j, up to maxSize>>2 groups.
                if (cards[outHands[0][i * 2 + k]] == cards[outHands[0][j * 2 + u]]) {
                  l = -1;
                  break;
                }
              }
              if (l < 0) break;
            }
            if (l == 0) {
              for (k = 0; k < 4; ++k) {
                if (k < 2) { /* 第一對加到前面去; */
                  outHands[5][outCounts[5] * 4 + k] = outHands[0][i * 2 + k];
                  outHands[5][outCounts[5] * 4 + 2 + k] = outHands[0][j * 2 + k];
                }
              }
              outCounts[5]++;
              if (outCounts[5] >= maxSize >> 2) {
                i = outCounts[0];
                break;
              }
            }
          }
        }
      }

      /* - 取葫蘆. */
      if (level > 0x04 && outCounts[1] > 0 && outCounts[0] > 0) {
        for (i = 0; i < outCounts[1]; ++i) {
          for (j = 0; j < outCounts[0]; ++j) {
            l = 0;
            for (k = 0; k < 3; ++k) {
              for (u = 0; u < 2; ++u) {
                // A full house joins a triple and a pair with no card code in common, with the
                // triple in the first three slots and the pair in the last two.
                if (cards[outHands[1][i * 3 + k]] == cards[outHands[0][j * 2 + u]]) {
                  l = -1;
                  break;
                }
              }
              if (l < 0) break;
            }
            if (l == 0) {
              for (k = 0; k < 3; ++k) {
                outHands[6][outCounts[6] * 5 + k] = outHands[1][i * 3 + k];
                if (k < 2)  /* 對子是放到後面 */
                  outHands[6][outCounts[6] * 5 + 3 + k] = outHands[0][j * 2 + k];
              }
              // In wild mode a full house is kept only if it holds the rank 2, suit 0 card.
              // Otherwise the next one overwrites it.
              if ((wildMode & 1) != 0) {
            	/* 只保留含鬼牌的組合. */
                for (k = outCounts[6] * 5, u = k;
                		k < u + 5; ++k) {
                  if (rankOf[cards[outHands[6][k]]] == 2 && suitOf[cards[outHands[6][k]]] == 0) {
                    /* 判斷鬼牌排葫蘆 */
                    outCounts[6]++;
                    break;
                  }
                }
              } else {
                outCounts[6]++;
              }
              if (outCounts[6] >= maxSize / 5) {
                i = outCounts[1];
                break;
              }
            }
          }
        }
      }
    }

    /* 取四條 */
    if (outCounts[2] > 0 && expandFours) {
      if (level > 3) {
    	  /* Expand 4-sets, pulling in spare cards. */
        int[] spareCards = new int[13];
        int[] fours = new int[150];
        int fourCount, spareCount;
        fourCount = outCounts[2];
        // The fours are copied out so row 2 can be rewritten as five-card groups: each four is
        // combined with every card of another rank while k+5 stays within maxSize. In wild mode a
        // group is kept only if it holds code 2; otherwise k steps back and the next write
        // overwrites it.
        System.arraycopy(outHands[2], 0, fours, 0, outCounts[2] * 4);
        k = 0;
        outCounts[2] = 0;
        for (i = 0; i < fourCount; ++i) {
          spareCount = 0;
          j = i << 2;
          for (u = 0; u < numCards; ++u) {
            if (rankOf[cards[fours[j]]] != rankOf[cards[u]]) {
              spareCards[spareCount] = u;
              ++spareCount;
            }
          }
          for (u = 0; u < spareCount && k + 5 <= maxSize; ++u) {
            for (l = 0; l < 4; ++l) {
              outHands[2][k] = fours[j + l];
              ++k;
            }
            outHands[2][k] = spareCards[u];
            ++k;           
            if ((wildMode & 1) != 0) {
              k -= 5;
              // Card value 2 is rank 2 of suit 0, the same card tested by rank and suit elsewhere.
              // It may be the spare card or any card of the four.
              if (cards[spareCards[u]] == 0x02 || cards[fours[j]] == 0x02 || cards[fours[j + 1]] == 0x02
                  || cards[fours[j + 2]] == 0x02 || cards[fours[j + 3]] == 0x02) {
                /* 檢查是否玩家增加鬼牌. */
                outCounts[2]++;
                k += 5;
              }
            } else {
              outCounts[2]++;
            }
          }
        }
        // 0x81 marks fours plus the base bit 1. If wild mode discarded every group, only bit 1
        // remains.
        if (outCounts[2] > 0) {
          flags = 0x81;  /* 四條 four of a kind. */
        } else {
          flags = 1;
        }
      } else flags = 1;
    } else if (level > 3 && outCounts[2] > 0) {
      // With expandFours off, the plain four-card groups stay in row 2 and still set 0x80.
      flags = 0x81; /* 4 of a kind. */
    } else flags = 1;

    // The other kinds add 0x40 for a full house, 0x02 for pairs, 0x04 for two pairs and 0x08 for
    // triples.
    if (outCounts[6] > 0) flags = flags | 0x40;
    if (outCounts[0] > 0) {
      /* 處理有鬼牌時對的刪除    */
      if ((wildMode & 1) != 0) {
        int pairsKept = 0;
        int pos = 0;
        // In wild mode, pairs are copied out and only those holding rank 2, suit 0 are written
        // back, packed from slot 0. If none remain, bit 0x02 is not set.
        int[] pairCopy = new int[outCounts[0] * 2];
        System.arraycopy(outHands[0], 0, pairCopy, 0, outCounts[0] * 2);
        /* 只保留含鬼牌的對子 */
        for (k = 0; k < outCounts[0]; ++k) {
          j = k * 2;
          for (i = 0; i < 2; ++i) { /* # cards per pair) */
            u = cards[pairCopy[j + i]];
            if (rankOf[u] == 0x02 && suitOf[u] == 0) {
              for (l = 0; l < 2; ++l) { /* # cards per pair) */
                outHands[0][pos] = pairCopy[j + l];
                ++pos;
              }
              ++pairsKept;
              break;
            }
          }
        }
        outCounts[0] = pairsKept;
      }
      if (outCounts[0] > 0) flags = flags | 0x02;
    }
    if (outCounts[5] > 0) flags = flags | 0x04;
    if (outCounts[1] > 0) flags = flags | 0x08;
    // 0x20 and 0x10 need at least one group when row 7 is empty, but more than one when a straight
    // flush was found. A hand whose only straight and only flush are the same five cards therefore
    // sets 0x100 but neither 0x10 nor 0x20.
    if (forceMode == 0 && level > 4) {
      if (outCounts[7] > 0) flags = flags | 0x100;
      if (outHands[3][0] >= 0) {
        if (outCounts[7] == 0) {
          flags = flags | 0x20;
        } else if (outCounts[3] > 1) {
          flags = flags | 0x20;
        }
      }
      if (outHands[4][0] >= 0) {
        if (outCounts[7] == 0) {
          if (outCounts[4] > 0) {
            flags = flags | 0x10;
          }
        } else if (outCounts[4] > 1) {
          flags = flags | 0x10;
        }
      }
    }
    /* 順子未成立則清除組數 */
    if ((flags & 0x10) == 0) outCounts[4] = 0;

    /* 同花未成立則清除組數 */
    if ((flags & 0x20) == 0) outCounts[3] = 0;
    // Bit 1 is set on every path that reaches here, so a result of 1 alone means no group kind was
    // flagged.
    return flags;
  }
  
  void clear() {
    // Score, chosen and distinctCount keep their values.
    mask = handCount = bonusCount = 0;
  }

  /**
   * Draws image 143 at (drawX-72, logicalWidth/2-60) and, when idx is 0, image 145 80 px above it.
   * A selected image fades and grows with zoomStep: alpha drops by 0x50 per step and scale rises
   * by 0.2, so step 2 gives alpha 95 at 1.4x. Alpha is set back to 0xff after each scaled draw.
   */
  void drawTiles(ScreenRenderer canvas, ImageBank img, LayoutBounds bounds, boolean selected3, boolean selected13, int idx, int zoomStep) {
    BitmapWrapper idx12;
    BitmapWrapper idx13;
    idx12 = img.getImage( 143 );  
    if (selected3) {
      canvas.setAlpha(0xff - (zoomStep * 0x50));
      canvas.drawImageScaled(idx12, drawX - 72, (ScreenRenderer.logicalWidth >> 1) - 60, 1.0f + (zoomStep * 0.2f), 1.0f + (zoomStep * 0.2f));
      canvas.setAlpha(0xff);
    } else {
      canvas.drawImage(idx12, drawX - 72, (ScreenRenderer.logicalWidth >> 1) - 60);
    }
    if (0 == idx) { 
      idx13 = img.getImage( 145 );
      if (selected13) {
        canvas.setAlpha(0xff - (zoomStep * 0x50));
        canvas.drawImageScaled(idx13, drawX - 72, (ScreenRenderer.logicalWidth >> 1) - 60 - 80, 1.0f + (zoomStep * 0.2f), 1.0f + (zoomStep * 0.2f));
        canvas.setAlpha(0xff);
      } else {
        canvas.drawImage(idx13, drawX - 72, (ScreenRenderer.logicalWidth >> 1) - 60 - 80);
      }
    }
  }

  /**
   * Lists the set bits among mask's low ten in ascending order into chosen, with -1 after the
   * last; mask 0b1001 gives 0, 3 and then -1s.
   */
  void buildPositions() {
	  /* 依 mask 的位元列出選取的位置 */
	  int i = 0; 
	  int u = 0;
	  for (i = 0; i < 10; ++i) {
	    chosen[i] = -1;
	  }
    for (i = 0; i < 10; ++i) {
      if (((mask >> i) & 0x01) != 0) {
        chosen[u] = i;
        ++u;
      }
    }
  }

  /**
   * counts must be assigned, with at least eight entries, before this runs. distinctCount is how
   * many of counts[0..7] are positive. bonusCount starts at 0 if bit 0x800 is set, else at 1. Then
   * either bit 0x200 or 0x400 sets it to exactly 1; otherwise each set bit among the low ten adds
   * one.
   */
  void computeScore() {
    int i = 0; 
    int value = 0;
    
    for (i = 7; i >= 0; --i) {
      if (counts[i] > 0) ++value;
    }
    distinctCount = value;
    if ((mask & 0x800) != 0) bonusCount = 0; else bonusCount = 1;
    if (mask > 0) {
      if ((mask & 0x600) != 0) {
        bonusCount = 1;
      } else {
        for (i = 0; i < 10; ++i) {
          if (((mask >> i) & 0x01) != 0) {
            ++bonusCount;
          }
        }
      }
    }
    value = 0;
    if ((mask & 0x600) != 0) {
      value = 12;
    } //加12分
    // Score is 16 + 26 x bonusCount, plus 12 when 0x200 or 0x400 is set. Mask 5 gives bonusCount
    // 1+2 = 3 and a score of 16+78 = 94; mask 0x200 gives 16+26+12 = 54.
    score = 16 + bonusScores[bonusCount] + value;
  }  
}
