/*
 * Shows a single hint image for a set number of draw calls, with all state in static fields. init
 * sets the image, position and count and clears flags, and each draw spends one count until it
 * reaches 0. Flag bit 1 pauses drawing without spending the count.
 */
package com.dalrevan.ShangHaiCard13Lite;

import com.melrovo.BitmapWrapper;
import com.melrovo.ScreenRenderer;
import java.util.Random;

class Hint {

    static int imageId;
    static int posX;
    static int posY;
    static int posX2;
    static int count;
    static int flags;


    static void init(int _imageId, int _x1, int _y1, int _count) {
        imageId = _imageId;

        posX=posX2 = _x1;
        posY = _y1;

        count = _count;

        flags = 0;
    }

    static void draw(ScreenRenderer canvas, ImageBank resources) {
        if ((flags & 1) != 0) {
            ;
        } else if (count > 0) {

            --count;
            BitmapWrapper img = resources.getImage(imageId);

            // Image 50 is drawn whole with a jitter: nextInt() % 2 is -1 to 1, so x shifts by 0 to
            // 2 and y by -20 to -18.
            if (imageId == 50) {
                Random rand = new Random();
                int jitterX = 1;
                int jitterY = 1;
                jitterX = rand.nextInt() % 2 + jitterX;
                jitterY = rand.nextInt() % 2 + jitterY - 20;

                canvas.drawImage(img, jitterX + posX, jitterY + posY);

                return;
            }

            int drawX = posX;
            int drawY = posY;
            // Other images are drawn as two 192x30 strips, the second 30 pixels lower and at
            // posX2.
            canvas.drawRegion(img, 0, 0, 192, 30, drawX+0, drawY+0);
            canvas.drawRegion(img, 0, 30, 192, 30, posX2+0, drawY+0+30);
        }
    }
}
