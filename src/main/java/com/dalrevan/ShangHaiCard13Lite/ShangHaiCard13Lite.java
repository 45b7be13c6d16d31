/*
 * Hosts the game as a full-screen, landscape Android activity. onCreate configures the window and
 * audio, builds a GameView, places it inside the layout's game_layout container and starts the ad
 * controller there. After that, touches, key presses and the resume, pause and destroy callbacks
 * are passed on to the GameView. A static instance field gives other code access to the running
 * activity between onCreate and onDestroy.
 */
package com.dalrevan.ShangHaiCard13Lite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class ShangHaiCard13Lite extends Activity {
    private static String label = "NabisWar";
    private GameView gameView;
    private RelativeLayout gameLayout = null;
    public static AudioManager audioManager;               //音頻管理器

    public ConnectScreen gameState;

    public AdController ads = new AdController();

    public static ShangHaiCard13Lite instance = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("init activity");

        //置全消息窗口
        Window myWindow = this.getWindow();
        // The title feature must be requested before setContentView further down, or Android
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);                        //去掉信息欄
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);    //保持螢幕常亮
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);            //設置為橫屏
        instance = this;

        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);                    //音频管理器
        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);                                            //設置音頻管理器的音頻流
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);                //獲取當前（音樂）音量

        //初始化GameView物件
        gameView = new GameView(this);
        gameState = GameView.gameTimer;
        gameView.setMode(currentVolume);

        ConnectScreen.serverResponse = "";         //和服务器的的通信信息置空

        setContentView(R.layout.main);

        gameLayout = (RelativeLayout) this.findViewById(R.id.game_layout);

        // The view is added to the layout in code, and the ad controller is given the same
        // container afterwards.
        gameLayout.addView(gameView);
        ads.init(this, gameLayout);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, including the first one right after onCreate.
        gameView.initGame();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The activity always reports the touch as handled, whatever the game view does with it.
        gameView.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onPause() {
        gameView.setPlayState(0);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        gameView.stopGame();

        if (ads != null) {
            ads.release();
        }
        // This ends the whole app process once the game and ads have been shut down.
        android.os.Process.killProcess(android.os.Process.myPid());
        instance = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Default key handling, such as Back, runs only when the game view does not consume the
        // key.
        return gameView.handleKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Intentionally saves nothing and skips the superclass call.
    }

    /**
     * Code that holds this activity, for example through instance, can use this to start other
     * activities.
     */
    public void launchIntent(Intent intent) {
        startActivity(intent);
    }
}
