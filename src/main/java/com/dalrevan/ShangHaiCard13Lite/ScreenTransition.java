/*
 * Draws full-screen transitions that either cover the screen with colour 0 or uncover it: growing
 * or shrinking squares on a tile grid, sprite-frame tiles, sliding shutter segments, closing or
 * opening horizontal bands, and ragged left-to-right wipes. A caller first calls attach to set the
 * shared static canvas and image bank, then setMode to build per-mode state. After that, each
 * frame it calls update, which advances timers and returns true when done, and paint, which draws
 * and for grid modes can itself end the effect. Grid, sprite and wipe modes that end covered
 * switch to mode 11, which paints the whole screen, and those that end uncovered switch to mode
 * 10, which paints nothing.
 */
package com.dalrevan.ShangHaiCard13Lite;

import com.melrovo.BitmapWrapper;
import com.melrovo.ScreenRenderer;
import java.lang.reflect.Array;
import java.util.Random;

/**
 * Screen transition effects (shutters, wipes, tile fades) drawn over the canvas.
 */
class ScreenTransition {
   public static ScreenRenderer canvas;
   public static ImageBank images;
   public final int variantB = 2;
   public final int variantA = 1;
   public final int variantC = 2;
   public final int variantD = 4;
   int rows;
   int columns;
   /**
    * Per-cell fill amount indexed by row then column, starting at 0; modes 1 and 2 cap it at
    * tileSize, while modes 3 and 4 let it grow past tileSize.
    */
   int[][] cellValues;
   int[] offsets;
   /**
    * Dual use: in grid modes it holds the number of active cells in each row, starting at 1; in
    * modes 14 and 15 it holds a random 0 to 19 pixel jitter for each screen line.
    */
   int[] colLengths;
   int mode;
   /**
    * Dual use: the number of rows filling in modes 1 and 2, the sprite frame index in modes 12 and
    * 13, and the wipe edge x in modes 14 and 15.
    */
   int counter;
   int tileSize = 32;
   /**
    * Amount added per update; modes 14 and 15 set it to 24.
    */
   int fillStep = 8;
   /**
    * Bit 1 draws a border line along each band edge, bit 2 marks the shutter or band as finished,
    * and bit 4 holds the offset still.
    */
   int flags;
   int color;
   int borderColor;
   int widthLimit;
   int heightLimit;
   /**
    * Step of the shutter and band state machine that draw reads; 0 means nothing is drawn.
    */
   public int phase;
   public int originX;
   public int originY;
   public int width;
   public int travel;
   public int maxOffset;
   public int cellSize;
   public int speed;
   public int step;
   /**
    * Current shutter or band extent, which draw moves by speed toward maxOffset or zero.
    */
   public int offset;
   static Random random = new Random();

   /**
    * Resets the shutter defaults, then builds state for the new mode. Modes 5 to 8, 14 and 15
    * return early, while modes 12, 13 and every unlisted mode fall through to build the tile grid
    * that update and paint index.
    */
   void setMode(final int newMode) {
      this.mode = newMode;
      this.counter = 1;
      this.reset();
      switch (this.mode) {
         case 5:
            // Phase 3 leads into the opening shutter and phase 1 (mode 6) into the closing one;
            // the step is a third of the tileSize.
            this.configure(0, 0, ScreenRenderer.logicalWidth, ScreenRenderer.logicalHeight, this.tileSize, 3, 6, this.tileSize / 3, 0);
            return;
         case 6:
            this.configure(0, 0, ScreenRenderer.logicalWidth, ScreenRenderer.logicalHeight, this.tileSize, 1, 6, this.tileSize / 3, 0);
            return;
         case 7:
            // Both bands start at half the height plus 3, so they overlap; phase 7 loads that
            // travel into offset and phase 8 shrinks it by 24 per frame, which opens the screen.
            // Flag 1 adds edge lines.
            this.setParams(0, 0, ScreenRenderer.logicalWidth, (ScreenRenderer.logicalHeight >> 1) + 3, 7, 24, 0, 0, 0, 1, 16777215, ScreenRenderer.logicalWidth, ScreenRenderer.logicalHeight);
            return;
         case 8:
            // Phase 6 grows both bands by 24 per frame from the current offset up to half the
            // height plus 3; phase 9 then keeps drawing them closed.
            this.setParams(0, 0, ScreenRenderer.logicalWidth, ScreenRenderer.logicalHeight, 6, 24, 0, (ScreenRenderer.logicalHeight >> 1) + 3, 0, 1, 16777215, ScreenRenderer.logicalWidth, ScreenRenderer.logicalHeight);
            return;
         case 9:
         default:
            break;
         case 12:
         case 13:
            // Mode 12 counts sprite frames down from 4 and mode 13 counts up from 0; both still
            // need the grid for cell positions.
            if (this.mode == 12) {
               this.counter = 4;
            } else {
               this.counter = 0;
            }

            break;
         case 14:
         case 15:
            this.counter = 0;
            this.colLengths = new int[ScreenRenderer.logicalHeight];

            for(int line = 0; line < ScreenRenderer.logicalHeight; ++line) {
               // Masking the sign bit keeps the remainder in 0 to 19.
               this.colLengths[line] = (random.nextInt() & Integer.MAX_VALUE) % 20;
            }

            this.fillStep = 24;
            return;
      }

      // Rounding up means a partial cell at the right edge is still covered; a width of 240 with
      // tileSize 32 gives 8 columns.
      this.columns = ScreenRenderer.logicalWidth / this.tileSize;
      if (ScreenRenderer.logicalWidth % this.tileSize > 0) {
         ++this.columns;
      }

      this.rows = ScreenRenderer.logicalHeight / this.tileSize;
      if (ScreenRenderer.logicalHeight % this.tileSize > 0) {
         ++this.rows;
      }

      // Square arrays of the larger dimension let offsets serve as both the column x and the row
      // y.
      int gridSize;
      if (this.columns > this.rows) {
         gridSize = this.columns;
      } else {
         gridSize = this.rows;
      }

      this.colLengths = new int[gridSize];
      this.cellValues = (int[][])Array.newInstance(Integer.TYPE, new int[]{gridSize, gridSize});
      this.offsets = new int[gridSize];

      for(int index = 0; index < gridSize; ++index) {
         // Each row starts with one active cell, so modes 1 and 2 begin filling at the left edge.
         this.colLengths[index] = 1;
         this.offsets[index] = this.tileSize * index;

         for(int inner = 0; inner < gridSize; ++inner) {
            this.cellValues[index][inner] = 0;
         }
      }

   }

   void configure(final int x, final int y, final int areaWidth, final int areaHeight, final int segmentSize, final int startPhase, final int moveSpeed, final int segmentStep, final int fillColor) {
      this.flags = 0;
      int clampedStep = segmentStep;
      if (segmentStep > segmentSize) {
         clampedStep = segmentSize;
      }

      // This is the number of segments across minus one, times segmentSize minus step; a width of
      // 240, segmentSize 32 and step 10 give 6 × 22 = 132.
      this.maxOffset = areaWidth / segmentSize - 1;
      this.maxOffset *= segmentSize - clampedStep;
      this.cellSize = segmentSize;
      this.setParams(x, y, areaWidth, areaHeight, startPhase, moveSpeed, clampedStep, this.maxOffset, fillColor, 0, 0, 0, 0);
   }

   void setParams(final int newOriginX, final int newOriginY, final int newWidth, final int newTravel, final int newPhase, final int newSpeed, final int newStep, final int newMaxOffset, final int newColor, final int newFlags, final int newBorderColor, final int newWidthLimit, final int newHeightLimit) {
      this.color = newColor;
      this.phase = newPhase;
      this.maxOffset = newMaxOffset;
      this.width = newWidth;
      this.travel = newTravel;
      this.speed = newSpeed;
      this.originX = newOriginX;
      this.originY = newOriginY;
      this.step = newStep;
      this.flags = newFlags;
      this.borderColor = newBorderColor;
      this.widthLimit = newWidthLimit;
      this.heightLimit = newHeightLimit;
   }

   /**
    * Advances the phase state machine once and then renders the resulting phase, so each call is
    * one frame; phases below 5 are the segmented shutter and need a nonzero cellSize.
    */
   void draw(final ScreenRenderer renderer) {
      int segmentCount = 0;
      if (this.phase < 5) {
         if (this.phase == 0) {
            return;
         }

         if (this.cellSize == 0) {
            return;
         }

         // With width 240 and cellSize 32 this gives 8 segments; for phases 5 and up the count
         // stays 0.
         segmentCount = this.width / this.cellSize + 1;
      }

      // advance the animation phase
      switch (this.phase) {
         // Phases 1, 3, 7, 10 and 12 are one-call setups: they set offset and advance, and the new
         // phase is rendered in this same call.
         case 1:
         case 3:
            this.offset = 0;
            ++this.phase;
            break;
         case 2:
            // Bit 4 pauses movement while the frame is still drawn. When offset passes maxOffset
            // it is clamped, and setFinished raises bit 2, which update polls for modes 5 to 8.
            if ((this.flags & 4) == 0) {
               this.offset += this.speed;
               if (this.offset > this.maxOffset) {
                  this.offset = this.maxOffset;
                  this.phase = 15;
                  this.setFinished();
               }
            }
            break;
         case 4:
            if ((this.flags & 4) == 0) {
               this.offset += this.speed;
               if (this.offset > this.maxOffset) {
                  this.offset = this.maxOffset;
                  this.phase = 0;
                  this.setFinished();
               }
            }
            break;
         case 6:
            if ((this.flags & 4) == 0) {
               this.offset += this.speed;
               if (this.offset > this.maxOffset) {
                  this.offset = this.maxOffset;
                  this.phase = 9;
                  this.setFinished();
               }
            }
            break;
         case 7:
         case 10:
         case 12:
            this.offset = this.travel;
            ++this.phase;
            break;
         case 8:
         case 13:
            if ((this.flags & 4) == 0) {
               // Closing phases count offset down to zero and then go to phase 0, which draws
               // nothing further.
               this.offset -= this.speed;
               if (this.offset < 0) {
                  this.offset = 0;
                  this.phase = 0;
                  this.setFinished();
               }
            }
            break;
         case 9:
         case 14:
         default:
            break;
         case 11:
            if ((this.flags & 4) == 0) {
               this.offset += this.speed;
               if (this.offset > this.maxOffset) {
                  this.offset = this.maxOffset;
                  this.phase = 14;
                  this.setFinished();
               }
            }
      }

      // render the current phase
      switch (this.phase) {
         case 2:
         case 15:
            for(int segment = 0; segment < segmentCount; ++segment) {
               int segmentX = segment * this.cellSize;
               // Each later segment is narrower by step, which staggers the sweep; with cellSize
               // 32, step 10 and offset 20, segments 0, 1 and 2 are 30, 20 and 10 pixels wide.
               int segmentWidth = this.cellSize / 3 - this.step * segment + this.offset;
               if (segmentWidth >= this.cellSize) {
                  segmentWidth = this.cellSize;
               }

               renderer.fillRectClipped(this.originX + segmentX, this.originY, segmentWidth, this.travel, this.color);
            }
            break;
         case 4:
            for(int segment = 0; segment < segmentCount; ++segment) {
               // Each segment's left edge slides right by offset while its width shrinks by the
               // same amount, floored at 0; at maxOffset 132 with step 10, all 8 segments are 0
               // wide.
               int segmentX = segment * this.cellSize - this.step * segment + this.offset;
               int segmentWidth = this.cellSize + this.step * segment - this.offset;
               if (segmentWidth <= 0) {
                  segmentWidth = 0;
               }

               renderer.fillRectClipped(this.originX + segmentX, this.originY, segmentWidth, this.travel, this.color);
            }
            break;
         case 5:
         case 7:
         case 10:
         default:
            break;
         case 6:
         case 8:
         case 9:
            renderer.fillRectClipped(this.originX, this.originY, this.width, this.offset, this.color);
            if ((this.flags & 1) != 0) {
               renderer.strokeRectColor(this.originX, this.originY + this.offset - 3, this.width + this.originX, this.originY + this.offset - 3, this.borderColor);
            }

            renderer.fillRectClipped(this.originX, this.heightLimit - this.offset, this.width, this.offset, this.color);
            if ((this.flags & 1) != 0) {
               renderer.strokeRectColor(this.originX, this.heightLimit - this.offset + 3, this.width, this.heightLimit - this.offset + 3, this.borderColor);
            }
            break;
         case 11:
         case 13:
         case 14:
            // Subtraction binds before the shift, so the band of height offset is centred on
            // heightLimit / 2.
            renderer.fillRectClipped(this.originX, this.heightLimit - this.offset >> 1, this.width, this.offset, this.color);
      }

   }

   /**
    * Stores the shared static canvas and image bank that paint uses, and leaves the instance in
    * mode 10 so paint draws nothing until setMode is called.
    */
   void attach(final ScreenRenderer renderer, final ImageBank bank) {
      canvas = renderer;
      images = bank;
      this.mode = 11;
      this.mode = 10;
   }

   /**
    * Advances timing for the current mode and returns true when the effect is done; modes 1 to 4
    * never return true here because paint detects their end.
    */
   boolean update() {
      boolean finished = false;
      switch (this.mode) {
         case 1:
         case 2:
            for(int row = 0; row < this.counter; ++row) {
               for(int col = 0; col < this.colLengths[row]; ++col) {
                  this.cellValues[row][col] += this.fillStep;
                  if (this.cellValues[row][col] > this.tileSize) {
                     this.cellValues[row][col] = this.tileSize;
                  }
               }

               // When the newest cell in a row reaches half a tile, the row gains a cell, and a
               // row's first extension also starts the next row, giving a diagonal wave; with
               // fillStep 8 and tileSize 32 this happens every second update.
               if (this.cellValues[row][this.colLengths[row] - 1] >= this.tileSize / 2 && this.colLengths[row] < this.columns) {
                  if (this.colLengths[row] == 1) {
                     ++this.counter;
                     if (this.counter >= this.rows) {
                        this.counter = this.rows;
                     }
                  }

                  ++this.colLengths[row];
               }
            }
            break;
         case 3:
         case 4:
            for(int row = 0; row < this.rows; ++row) {
               for(int col = 0; col < this.columns; ++col) {
                  this.cellValues[row][col] += this.fillStep;
               }
            }
            break;
         case 5:
         case 6:
         case 7:
         case 8:
            // Shutter and band modes end once draw has set the finished flag.
            if (this.isFinished()) {
               this.release();
               finished = true;
            }
            break;
         case 9:
         default:
            break;
         case 10:
         case 11:
            finished = true;
            break;
         case 12:
            // Counting from 4 down past 0 takes five updates, after which mode 10 leaves the
            // screen uncovered; mode 13 mirrors this from 0 up past 4 and ends in mode 11.
            --this.counter;
            if (this.counter < 0) {
               this.release();
               this.mode = 10;
               finished = true;
            }
            break;
         case 13:
            ++this.counter;
            if (this.counter > 4) {
               this.release();
               this.mode = 11;
               finished = true;
            }
            break;
         case 14:
            // The edge moves fillStep per update plus 3 per paint, and the wipe ends 30 pixels
            // past the right edge, beyond the 19-pixel jitter.
            this.counter += this.fillStep;
            if (this.counter > ScreenRenderer.logicalWidth + 30) {
               this.release();
               this.mode = 10;
               finished = true;
            }
            break;
         case 15:
            this.counter += this.fillStep;
            if (this.counter > ScreenRenderer.logicalWidth + 30) {
               this.release();
               this.mode = 11;
               finished = true;
            }
      }

      return finished;
   }

   /**
    * Draws the current mode onto the static canvas set by attach; for grid modes 1 to 4 it also
    * detects completion, releases the arrays and switches to mode 10 or 11.
    */
   void paint() {
      if (this.mode == 14) {
         this.counter += 3;
         // Everything right of the edge stays filled, with a fresh random overhang of up to 19
         // pixels to its left on each line, so the screen is revealed left to right behind a
         // ragged edge that changes every frame.
         canvas.fillRectColor(this.counter, 0, ScreenRenderer.logicalWidth, ScreenRenderer.logicalHeight, 0);

         for(int line = 0; line < ScreenRenderer.logicalHeight; ++line) {
            this.colLengths[line] = (random.nextInt() & Integer.MAX_VALUE) % 20;
            canvas.fillRectColor(this.counter - this.colLengths[line], line, ScreenRenderer.logicalWidth, line + 1, 0);
         }

      } else if (this.mode == 15) {
         this.counter += 3;
         // Everything left of the edge is filled, plus a random overhang to its right, covering
         // the screen from left to right.
         canvas.fillRectColor(0, 0, this.counter, ScreenRenderer.logicalHeight, 0);

         for(int line = 0; line < ScreenRenderer.logicalHeight; ++line) {
            this.colLengths[line] = (random.nextInt() & Integer.MAX_VALUE) % 20;
            canvas.fillRectColor(this.counter, line, this.counter + this.colLengths[line], line + 1, 0);
         }

      } else if (this.mode != 12 && this.mode != 13) {
         if (this.mode >= 5 && this.mode <= 8) {
            this.draw(canvas);
         } else {
            if (this.mode == 11) {
               canvas.fillRectColor(0, 0, ScreenRenderer.logicalWidth, ScreenRenderer.logicalHeight, 0);
               return;
            }

            // After release the arrays are null, so grid drawing stops once an effect has ended.
            if (this.colLengths == null) {
               return;
            }

            if (this.mode == 10) {
               return;
            }

            for(int row = 0; row < this.rows; ++row) {
               int rowY = this.offsets[row];

               for(int col = 0; col < this.columns; ++col) {
                  int colX = this.offsets[col];
                  int size = 0;
                  // Modes 2 and 4 draw squares that grow with the cell value, covering the screen;
                  // modes 1 and 3 draw tileSize minus it, so the squares shrink and uncover.
                  if (this.mode == 2 || this.mode == 4) {
                     size = this.cellValues[row][col];
                  } else if (this.mode == 1 || this.mode == 3) {
                     size = this.tileSize - this.cellValues[row][col];
                  }

                  // The shift applies to the difference, which centres the square in its cell;
                  // tileSize 32 and size 12 give an inset of 10.
                  int inset = this.tileSize - size >> 1;
                  canvas.fillRectColor(colX + inset, rowY + inset, colX + inset + size, inset + rowY + size, 0);
               }
            }

            // The bottom-right cell fills last in the staggered modes and keeps pace with the rest
            // in modes 3 and 4, so it marks completion.
            if (this.cellValues[this.rows - 1][this.columns - 1] >= this.tileSize) {
               if (this.mode != 2 && this.mode != 4) {
                  this.mode = 10;
               } else {
                  this.mode = 11;
               }

               this.release();
               return;
            }
         }
      } else {
         // Modes 12 and 13 stamp the frame of image 2 chosen by counter on every grid cell.
         BitmapWrapper image = images.getImage(2);

         for(int col = this.columns - 1; col >= 0; --col) {
            for(int row = this.rows - 1; row >= 0; --row) {
               // The cells are 32 pixels, which matches the default tileSize.
               canvas.drawFrame(image, this.counter, 32, 32, this.offsets[col], this.offsets[row]);
            }
         }

      }
   }

   /**
    * Drops the grid arrays; paint's null check on colLengths then skips grid drawing until setMode
    * allocates them again.
    */
   void release() {
      this.cellValues = null;
      this.colLengths = null;
      this.offsets = null;
   }

   /**
    * Restores the shutter defaults; offset, flags and color are left as they are, and modes 5 to 8
    * set flags and color through configure or setParams.
    */
   void reset() {
      this.originX = 0;
      this.originY = 0;
      this.cellSize = 22;
      this.step = 2;
      this.speed = 2;
      this.phase = 0;
   }

   void setFinished() {
      this.flags |= 2;
   }

   boolean isFinished() {
      return (this.flags & 2) != 0;
   }
}
