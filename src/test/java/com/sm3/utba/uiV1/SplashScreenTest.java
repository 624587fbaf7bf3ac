/*
 * Robolectric tests of SplashScreenActivity, built directly with Robolectric. When article
 * attachments exist, it pages through the current ones and its close button starts Home with item
 * type 6. When none exist, it starts Home and finishes straight away.
 */
package com.sm3.utba.uiV1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.sm3.utba.anycall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SplashScreenActivity (nothing in the tree starts it, so it is started directly): current articles, then Home. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest extends ScreenTestBase {

    @Test
    public void theCurrentArticlesTurnThenCloseOpensHomesTagPage() {
        // A second attachment of the first article, without an image: still one page, with its picture.
        db.insertArticleAttach(new String[]{"10", "1", "", "", "", "", "", "", "0", "0", "0"});
        // setup() runs the activity through create, start and resume, so the pager is filled
        // before it is read.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ViewPager pager = splash.findViewById(R.id.SplashMainVP);
        // Two pages, even after the extra attachment above.
        assertEquals(2, pager.getAdapter().getCount());
        for (int i = 0; i < pager.getChildCount(); i++) {
            Drawable shown = ((ImageView) pager.getChildAt(i).findViewById(R.id.ImageLableImgV)).getDrawable();
            // Each page's image is either empty or a drawable other than ic_main_bg.
            assertTrue(shown == null || shadowOf(shown).getCreatedFromResId() != R.drawable.ic_main_bg);
        }
        // The pager moves to page 1 by itself; the test only waits for that.
        waitFor(() -> pager.getCurrentItem() == 1);

        splash.findViewById(R.id.SplashMainImgClose).performClick();
        Intent home = nextStarted(splash);
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertEquals(6, home.getIntExtra(key(R.string.intentExtraItemType), 0));
        // The splash finishes itself after starting Home.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutCurrentArticlesHomeOpensAtOnce() {
        // With no attachment rows left, nothing is paged and Home is started during setup().
        db.getWritableDb().execSQL("DELETE FROM tbl_article_attach");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        assertEquals(Home.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
