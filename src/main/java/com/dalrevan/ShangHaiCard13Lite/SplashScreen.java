/*
 * Runs the startup screen as a state machine held in static fields and advanced once per draw.
 * Each draw paints backdrop 6 and the centered logo 1, then image 2 over them at the current
 * alpha. Phase 10 fades image 2 out by 30 per call, phase 20 holds for 30 calls, phase 30 fades it
 * back in and sets doneFlags bit 1, phase 35 holds for 30 more, and phase 100 idles. A second part
 * steps frameIndex through frameDelays while counter matches, setting doneFlags bit 2 after the
 * last entry.
 */
package com.dalrevan.ShangHaiCard13Lite;

import com.melrovo.BitmapWrapper;
import com.melrovo.ScreenRenderer;

class SplashScreen {

    static int phase;
    static int alpha;
    static int timer;
    static int blinkTimer;
    static int frameIndex;
    static int fadeStep=5;
    static int blinkStep=5;
    static int blinkLimit = 50 + 8;
    static int counter = 0;
    static int counterLimit = 100;
    static int[] frameDelays = {9, 16, 12, 16, 16, 8, 8, 8};
    public static CardRecord background = new CardRecord();
    static Scratch animation = new Scratch();
    public static int doneFlags = 0;

    /**
     * Restarts only the fade; counter, frameIndex and blinkTimer keep their values.
     */
    public static void reset() {
        timer = 0;

        phase = 0;
        doneFlags=0;

        alpha = 255;

    }
    public static void draw(ScreenRenderer canvas, ImageBank images) {
        BitmapWrapper backdrop = images.getImage(6);
        canvas.drawImage(backdrop, 0, 0);

        switch (phase) {
            case 0:
                phase = 10;
                alpha = 255;
                break;
            case 10:
                // From 255 this takes 9 calls: alpha is 15 after eight, then -15, which is clamped
                // to 0.
                alpha -= 1 * 30;

                if (alpha <= 0) {
                    phase = 20;
                    alpha = 0;
                    timer = 30;
                }
                break;
            case 20:
                --timer;

                if (timer <= 0) {
                    phase = 30;
                }
                break;
            case 30:
                // Likewise 9 calls from 0: 270 is clamped to 255.
                alpha += 1 * 30;

                if (alpha >= 255) {
                    phase = 35;
                    alpha = 255;
                    timer = 30;
                    doneFlags |= 1;
                }
                break;
            case 35:
                --timer;

                if (timer <= 0) {
                    phase = 100;
                }
            default:
                break;
        }

        BitmapWrapper logo = images.getImage(1);
        canvas.drawImage(logo, (ScreenRenderer.canvasWidth - logo.getWidth()) / 2, (ScreenRenderer.canvasHeight - logo.getHeight()) / 2);
        canvas.setAlpha(alpha);
        backdrop = images.getImage(2);
        canvas.drawImage(backdrop, 0, 0);
        canvas.setAlpha(255);
        if((doneFlags & 2)== 0){
            // frameIndex advances only on a call where counter equals the current delay, such as
            // counter 9 at index 0. A different positive counter drops back to index 0, and with
            // counter 0 the index falls back once blinkTimer runs out.
            if(counter == frameDelays[frameIndex]){
                counter = 0;
                frameIndex++;
                blinkTimer = 30;
                if(frameIndex == frameDelays.length){
                    doneFlags |= 2;
                    frameIndex=0;
                }
            }else if(counter > 0){
                frameIndex=0;
            } else {
                if(blinkTimer>0)
                blinkTimer--;
                if(blinkTimer==0){
                    frameIndex=0;
                }
            }
        }
    }
}
