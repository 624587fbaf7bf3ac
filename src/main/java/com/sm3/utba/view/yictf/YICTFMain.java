/*
 * Shows a menu screen with a product tile and a news/promotion tile, each opening Home with item
 * type 11 or 6. initView gets the AppHelper, shows a wait dialog and starts a background load
 * whose first pass seeds default tables and then chains a second pass that syncs company data,
 * hiding the dialog after the first. While that runs, tiles are sized from the screen height,
 * their labels get text and, on older Android, a helper typeface, and click listeners are bound.
 * Views are fetched through a lazily filled id-to-view cache, and the Back key asks for exit
 * confirmation.
 */
package com.sm3.utba.view.yictf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.font.FontIconCodec;
import app.helper.AppHelper;

import com.sm3.utba.MDApplication;
import com.sm3.utba.ResourceIds;
import com.sm3.utba.anycall.R;
import com.sm3.utba.uiV1.Home;

import java.util.HashMap;

/**
 * Main menu screen with a product tile and a news/promotion tile.
 */
public final class YICTFMain extends AppCompatActivity {

    /**
     * Passed to the first task run; doInBackground seeds default tables for this id, and
     * onPostExecute chains the next pass only when it sees this id.
     */
    private final int initialLoadId = 1;
    /**
     * Sync pass; since it is not initialLoadId, it does not chain further.
     */
    private final int nextLoadId = 2;

    private AppHelper mdFileController;
    private Dialog pDialog;

    private final void initView() {
        // Fetched first because showProgress, the task, tile sizing, typefaces and Back handling
        // all use it.
        this.mdFileController = MDApplication.Companion.getDatabaseFor(this);

        this.showProgress();
        (new YICTFMain.LoadMenuTask())
                .execute(new Integer[]{initialLoadId});

        // Runs on the main thread while the load task works in the background.
        this.layoutTiles();
        applyTypefacesAndLabels();

        this.findCachedView(ResourceIds.YICTFMainProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                YICTFMain.this.startHomeActivity(11);
            }
        });

        this.findCachedView(ResourceIds.YICTFMainNewsPromo).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                YICTFMain.this.startHomeActivity(6);
            }
        });
    }

    /** Sizes the tiles relative to the screen height (tiles 12%, date bar 15%). */
    private void layoutTiles() {
        int[] screen = this.mdFileController.getScreenSize();
        // Integer maths on the screen height: with 1920 px, tiles are 12 * 1920 / 100 = 230 px and
        // the date bar 15 * 1920 / 100 = 288 px.
        int productHeightPx = 12 * screen[1] / 100;
        int dateHeightPx = 15 * screen[1] / 100;
        int borderWidthPx = (int) this.getResources().getDimension(R.dimen.Padding_10);
        // The icon label is the tile height minus the padding dimension, e.g. 230 minus that
        // padding.
        int labelHeightPx = productHeightPx - borderWidthPx;

        this.findCachedView(ResourceIds.YICTFMainProduct).getLayoutParams().height = productHeightPx;
        this.findCachedView(ResourceIds.YICTFMainNewsPromo).getLayoutParams().height = productHeightPx;
        ((RelativeLayout) this.findCachedView(ResourceIds.YICTFMainRlDate)).getLayoutParams().height = dateHeightPx;

        // Width 0 with weight 1 makes the label take the row's leftover width; one params object
        // is given to both tiles' labels.
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, labelHeightPx);
        labelParams.weight = 1.0F;
        ((TextView) this.findCachedView(ResourceIds.YICTFMainProduct).findViewById(R.id.YICTFLblIcon))
                .setLayoutParams(labelParams);
        ((TextView) this.findCachedView(ResourceIds.YICTFMainNewsPromo).findViewById(R.id.YICTFLblIcon))
                .setLayoutParams(labelParams);
    }

    /** Sets the custom typeface before Android 8.0 and fills in the tile labels. */
    private void applyTypefacesAndLabels() {
        // Both tiles use the same child ids, so each label is found inside its own tile rather
        // than through the activity.
        TextView pdL = (TextView) this.findCachedView(ResourceIds.YICTFMainProduct).findViewById(R.id.YICTFLblLeft);
        TextView pdR = (TextView) this.findCachedView(ResourceIds.YICTFMainProduct).findViewById(R.id.YICTFLblRight);
        TextView promoL = (TextView) this.findCachedView(ResourceIds.YICTFMainNewsPromo).findViewById(R.id.YICTFLblLeft);
        TextView promoR = (TextView) this.findCachedView(ResourceIds.YICTFMainNewsPromo).findViewById(R.id.YICTFLblRight);

        // Below API 26 the helper's typeface is set on the four tile labels and the day, time and
        // place labels; on 26 and above the typefaces from the layout are kept.
        if (Build.VERSION.SDK_INT < 26) {
            pdL.setTypeface(this.mdFileController.getZawgyiTypeface());
            pdR.setTypeface(this.mdFileController.getZawgyiTypeface());
            promoL.setTypeface(this.mdFileController.getZawgyiTypeface());
            promoR.setTypeface(this.mdFileController.getZawgyiTypeface());
            ((TextView) this.findCachedView(ResourceIds.YICTFMainLblDay)).setTypeface(
                    this.mdFileController.getZawgyiTypeface());
            ((TextView) this.findCachedView(ResourceIds.YICTFMainLblTime)).setTypeface(
                    this.mdFileController.getZawgyiTypeface());
            ((TextView) this.findCachedView(ResourceIds.YICTFMainLblPlace)).setTypeface(
                    this.mdFileController.getZawgyiTypeface());
        }

        // Every label string goes through FontIconCodec.shiftCharsUp before it is shown.
        pdL.setText(FontIconCodec.shiftCharsUp("Exhibitors"));
        pdR.setText(FontIconCodec.shiftCharsUp(
                "\u103b\u1015\u1001\u1014\u1039\u1038\u1019\u103a\u102c\u1038"));
        promoL.setText(FontIconCodec.shiftCharsUp("Promotions"));
        promoR.setText(FontIconCodec.shiftCharsUp(
                "\u1015\u101b\u102d\u102f\u1019\u102d\u102f\u1038\u101b\u103d\u1004\u1039\u1038\u1021\u1005\u102e\u1021\u1005\u1025\u1039"));
    }

    /**
     * Only the item type is sent, and Home is started without asking for a result.
     */
    private final void startHomeActivity(int itemType) {
        Intent intent = new Intent(this, Home.class);
        intent.putExtra(this.getResources().getString(R.string.intentExtraItemType), itemType);
        this.startActivity(intent);
    }

    /**
     * Creates the dialog on the first call and reshows the same one later; nothing happens while
     * the activity is finishing.
     */
    private final void showProgress() {
        if (!this.isFinishing()) {
            if (this.pDialog == null) {
                AppHelper helper = this.mdFileController;

                String message = this.getResources().getStringArray(R.array.PleaseWaitLabels)[0];
                this.pDialog = helper.showWaitDialog(this, message,
                        this.getResources().getBoolean(R.bool.isWaitScreenCustomThemeNeed),
                        this.getResources().getInteger(R.integer.waitScreenType));
            } else {
                Dialog dialog = this.pDialog;
                dialog.show();
            }

        }
    }

    /**
     * Dismisses only when the dialog is showing.
     */
    private final void hideProgress() {
        if (!this.isFinishing()) {
            Dialog dialog = this.pDialog;

            if (dialog.isShowing()) {
                dialog = this.pDialog;

                dialog.dismiss();
            }

        }
    }

    /**
     * Stores each id's first findViewById result; a stored null is looked up again next time.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }

        View view = this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.yictf_main_menu);
        this.initView();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes Back so the screen does not close by default; other keys go to
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.mdFileController.showExitConfirmation(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Loads data in the background; the first pass starts a second one when done.
     */
    private final class LoadMenuTask extends AsyncTask<Integer, Message, Message> {

        /**
         * Runs on a worker thread; the pass id travels back to onPostExecute in msg.what.
         */
        @Override
        protected Message doInBackground(Integer... params) {
            String companyId = YICTFMain.this.getResources().getString(R.string.companyID);
            Message msg = new Message();
            msg.what = params[0];
            // The initial id seeds the default tables. Any other id syncs the company data.
            if (!(params[0] != null && params[0] == initialLoadId)) {
                YICTFMain.this.mdFileController.getDataHelper()
                        .syncAll(companyId);
            } else {
                YICTFMain.this.mdFileController.seedDefaultTables();
            }

            return msg;
        }

        @Override
        protected void onPostExecute(Message result) {
            super.onPostExecute(result);
            // Hides the dialog after pass 1; pass 2 is started without reshowing it.
            YICTFMain.this.hideProgress();
            if (result.what == YICTFMain.this.initialLoadId) {
                (new YICTFMain.LoadMenuTask())
                        .execute(new Integer[]{YICTFMain.this.nextLoadId});
            }
        }
    }

    /**
     * Created on first use by findCachedView.
     */
    private HashMap<Integer, View> viewCache;
}
