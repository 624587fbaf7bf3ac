/*
 * Splash screen that rotates through current articles or goes straight to the main screen.
 * onCreate sets the layout, gets the AppHelper, then calls setupSplashPager, which queries
 * articles whose date range includes the current time. If any are found, the pager is sized to 80%
 * of the screen height, touch input is swallowed, a Timer advances a page every 1500 ms, and the
 * close button opens the main screen. With no results it opens the main screen at once.
 * openMainScreen picks the target activity by comparing build-variant strings with "Anycall", then
 * finishes this activity, and onDestroy cancels the timer.
 */
package com.sm3.utba.uiV1;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import app.helper.AppHelper;

import com.google.android.material.tabs.TabLayout;
import com.sm3.utba.MDApplication;
import com.sm3.utba.anycall.R;
import com.sm3.utba.view.dbakery.DBakeryMain;
import com.sm3.utba.view.mhMobile.MHMobileMain;
import com.sm3.utba.view.sample.SampleAppMainMenu;
import com.sm3.utba.view.yictf.YICTFMain;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreenActivity extends AppCompatActivity {
    private ViewPager splashPager;
    private AppHelper dataManager;
    /**
     * Number of splash pages; PageRotateTask uses it to wrap back to the first page.
     */
    private int pageCount;
    /**
     * Created only when articles were found, so it stays null on the direct-to-main path.
     */
    private Timer timer;


    private void setupSplashPager(){
        splashPager = findViewById(R.id.SplashMainVP);
        TabLayout indicator = findViewById(R.id.SplashMainTabL);
        ImageView bgImage = findViewById(R.id.SplashMainImgBg);
        bgImage.setImageResource(R.drawable.ic_main_bg);
        // The same instant is passed as both bounds of the date query.
        long time = System.currentTimeMillis();

        String[][] articles = dataManager.getLocalDatabase().getArticlesInDateRange(getResources().getString(R.string.companyID), time, time, 5);
        // A null result or a null first row both skip the pager and go straight to the main
        // screen.
        if(articles != null && articles[0] != null) {
            pageCount = articles.length;
            int[] screenInfo = dataManager.getScreenSize();
            // Integer percentage of the height in pixels: a 1920 px screen gives 1920 * 80 / 100 =
            // 1536 px.
            int currentPageHeight = screenInfo[1] * 80 / 100;

            SplashPagerAdapter adapter = new SplashPagerAdapter(this, articles, dataManager);
            splashPager.setAdapter(adapter);
            splashPager.getLayoutParams().height = currentPageHeight;
            // Returning true consumes every touch, so the user cannot swipe and only the timer
            // changes pages.
            splashPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            indicator.setupWithViewPager(splashPager, true);


            timer = new Timer();
            // The first run happens with no delay, then one runs every 1500 ms on the Timer's own
            // background thread.
            timer.scheduleAtFixedRate(new PageRotateTask(), 0, 1500);
            findViewById(R.id.SplashMainImgClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openMainScreen();
                }
            });
        }else{
            openMainScreen();
        }
    }

    private class PageRotateTask extends TimerTask {
        @Override
        public void run() {
            // Timer tasks run off the main thread, so the page change is posted to the UI thread,
            // where ViewPager must be changed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Steps forward and wraps: with pageCount 3 the pages go 0, 1, 2, 0.
                    if(splashPager.getCurrentItem() < pageCount - 1){
                        splashPager.setCurrentItem(splashPager.getCurrentItem() + 1);
                    }else{
                        splashPager.setCurrentItem(0);
                    }
                }
            });
        }
    }

    private void openMainScreen(){
        Intent mainIntent;
        // Checks run in order and the first variant string equal to "Anycall" wins; if none match,
        // Home opens with item type 6.
        if("Anycall".equals(getResources().getString(R.string.utbaSampleBuildVariant))){
            mainIntent = new Intent(this, SampleAppMainMenu.class);
        } else if("Anycall".equals(getResources().getString(R.string.utbaYICTFBuildVariant))){
            mainIntent = new Intent(this, YICTFMain.class);
        }else if("Anycall".equals(getResources().getString(R.string.utbaDBakeryBuildVariant))){
            mainIntent = new Intent(this, DBakeryMain.class);
        }else if("Anycall".equals(getResources().getString(R.string.utbaMHMobileBuildVariant))) {
            mainIntent = new Intent(this, MHMobileMain.class);
        } else{
            mainIntent = new Intent(this, Home.class);
            mainIntent.putExtra(getResources().getString(R.string.intentExtraItemType), 6);
        }
        startActivity(mainIntent);
        // Finishing removes the splash from the back stack, so back from the main screen does not
        // return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds the layout.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_screen);
        // Assigned before setupSplashPager, which queries the database and screen size through it.
        dataManager = MDApplication.getDatabaseFor(this);
        setupSplashPager();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further page rotations after the activity is gone; the null check
        // covers the case where no timer was started.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

}
