/*
 * Shows a two-by-two image menu whose taps open Home with a numeric item type and a prefix, and
 * loads data in the background on first display. onCreate gets the AppHelper from the application,
 * builds the content view through SettingViewBuilder, then initView makes the placeholder visible,
 * fills it with the grid, shows a wait dialog and starts the first load pass. That pass seeds
 * default tables; when it finishes, the dialog is hidden and a second pass syncs the company data.
 * Views are fetched through a lazily filled id-to-view cache, and Back asks for exit confirmation.
 */
package com.sm3.utba.view.mhMobile;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.helper.AppHelper;

import com.sm3.utba.MDApplication;
import com.sm3.utba.ResourceIds;
import com.sm3.utba.anycall.R;
import com.sm3.utba.setting.SettingViewBuilder;
import com.sm3.utba.uiV1.Home;

import java.util.HashMap;

/**
 * Main grid menu screen (products, promotions, shops, reviews).
 */
public final class MHMobileMain extends AppCompatActivity {

    /**
     * Used as the task's message "what". Pass 1 seeds the default tables and pass 2 syncs
     * the company data. Only pass 1 chains into pass 2.
     */
    private final int initialLoadId = 1;
    /**
     * Sent only by onPostExecute after pass 1; because it differs from initialLoadId, that pass
     * syncs and does not chain again, so at most two passes run.
     */
    private final int nextLoadId = 2;

    /**
     * Assigned in onCreate before initView; the grid, dialog, Back handling and load task all read
     * it, so it must be set first.
     */
    private AppHelper mdFileController;
    private Dialog pDialog;

    /**
     * The grid must exist before the dialog opens, and showProgress must run before the task so
     * hideProgress later finds pDialog set.
     */
    private final void initView() {
        RelativeLayout replaceV = (RelativeLayout) this.findCachedView(ResourceIds.DBakeryMainRlReplaceV);
        replaceV.setVisibility(0);
        this.buildMenuGrid();
        this.showProgress();
        (new MHMobileMain.LoadMenuTask())
                .execute(new Integer[]{initialLoadId});
    }

    /**
     * Builds the 2x2 icon grid menu, sized relative to the screen width.
     */
    private final void buildMenuGrid() {
        // Parallel to itemIds: the same [row][col] gives a cell's icon and the view id that
        // onMenuItemClicked maps to an item type.
        Integer[][] iconIds = new Integer[][]{
                {R.drawable.ic_main_product, R.drawable.ic_main_promo},
                {R.drawable.ic_main_branch, R.drawable.ic_main_news}
        };
        Integer[][] itemIds = new Integer[][]{
                {R.id.nav_product, R.id.nav_promo},
                {R.id.nav_contact, R.id.nav_article}
        };

        AppHelper helper = this.mdFileController;
        // Integer maths, multiply before divide: a 1080 px wide screen gives 1080 * 35 / 100 = 378
        // px square cells, so two cells fill 756 px, 70% of the width.
        int cellSize = helper.getScreenSize()[0] * 35 / 100;
        int vSpacerWidth = (int) this.getResources().getDimension(R.dimen.Padding_10);

        LinearLayout gridLayout = new LinearLayout(this);
        gridLayout.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        RelativeLayout replaceV = (RelativeLayout) this.findCachedView(ResourceIds.DBakeryMainRlReplaceV);
        // Clearing first keeps a repeated build from stacking a second grid in the placeholder.
        replaceV.removeAllViews();
        replaceV.addView(gridLayout, rlParams);

        for (int row = 0; row < 2; row++) {
            Integer[] rowIcons = iconIds[row];
            LinearLayout rowLayout = new LinearLayout(this);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowLayout.setLayoutParams(rowParams);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);

            for (int col = 0; col < rowIcons.length; col++) {
                ImageView iv = new ImageView(this);
                iv.setAdjustViewBounds(true);
                iv.setImageResource(rowIcons[col]);
                // The id set here is what the click listener passes on, so each cell's id must
                // match a case in onMenuItemClicked.
                iv.setId(itemIds[row][col]);
                iv.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View it) {
                        MHMobileMain.this.onMenuItemClicked(it.getId());
                    }
                });
                rowLayout.addView(iv, new LinearLayout.LayoutParams(cellSize, cellSize));
            }
            gridLayout.addView(rowLayout);
            // True only for row 0, so a single spacer separates the two rows and none follows the
            // last.
            if (row < 1) {
                gridLayout.addView(
                        helper.createSpacerView(cellSize, vSpacerWidth, -1));
            }
        }
    }

    private final void onMenuItemClicked(int viewId) {
        int itemType;
        String prefix;
        // Maps each cell id to an item type and prefix; e.g. the product cell gives 11 and
        // "Mobiles". An unknown id returns without opening anything.
        switch (viewId) {
            case R.id.nav_article:
                itemType = 7;
                prefix = "Review";
                break;
            case R.id.nav_contact:
                itemType = 9;
                prefix = "Shop";
                break;
            case R.id.nav_product:
                itemType = 11;
                prefix = "Mobiles";
                break;
            case R.id.nav_promo:
                itemType = 8;
                prefix = "Promotions";
                break;
            default:
                return;
        }
        // A null tag leaves out the selected-position extra, while the tags extra is added as
        // "345".
        this.openCategory(itemType, prefix, (String) null, "345");
    }

    /**
     * Item type and prefix are always put in the intent; the two optional extras are added only
     * when not null. Home is started for a result with request code 2.
     */
    private final void openCategory(int typeId, String prefix, String tag, String tags) {
        Intent intent = new Intent(this, Home.class);
        intent.putExtra(this.getResources().getString(R.string.intentExtraItemType), typeId);
        intent.putExtra(this.getResources().getString(R.string.intentExtraItemPrefix), prefix);
        if (tag != null) {
            intent.putExtra(this.getResources().getString(R.string.intentExtraSelectedPosition), tag);
        }
        if (tags != null) {
            intent.putExtra(this.getResources().getString(R.string.intentExtraTagsByItem), tags);
        }
        this.startActivityForResult(intent, 2);
    }

    private final void showProgress() {
        // Skips dialog work while the activity is finishing. The dialog is created on the first
        // call and reused by showing it again later.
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
     * Dismisses only a dialog that is currently showing, so calling it twice does nothing the
     * second time.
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
     * The first lookup of an id calls findViewById and stores the result; later lookups return the
     * stored view. A stored null is looked up again on the next call.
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
    public void onBackPressed() {
        // super is not called, so Back does not close the screen directly; the helper's
        // confirmation decides.
        AppHelper helper = this.mdFileController;
        helper.showExitConfirmation(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mdFileController = MDApplication.Companion.getDatabaseFor(this);
        AppHelper helper = this.mdFileController;
        SettingViewBuilder settingViewBuilders = new SettingViewBuilder(this, helper, getResources().getString(R.string.utbaMHMobileBuildVariant));
        // The layout comes from SettingViewBuilder with the value 3 and the build variant string,
        // not from a layout resource.
        this.setContentView(settingViewBuilders.buildView(3));
        this.initView();
    }

    /**
     * Loads data in the background; the first pass starts a second one when done.
     */
    private final class LoadMenuTask extends AsyncTask<Integer, Message, Message> {

        /**
         * Runs on a worker thread; msg.what carries the pass id so onPostExecute knows which pass
         * ended.
         */
        @Override
        protected Message doInBackground(Integer... params) {
            String companyId = MHMobileMain.this.getResources().getString(R.string.companyID);
            Message msg = new Message();
            msg.what = params[0];
            // The initial id seeds the default tables. Any other id syncs the company data.
            if (!(params[0] != null && params[0] == initialLoadId)) {
                MHMobileMain.this.mdFileController.getDataHelper()
                        .syncAll(companyId);
            } else {
                MHMobileMain.this.mdFileController.seedDefaultTables();
            }

            return msg;
        }

        @Override
        protected void onPostExecute(Message result) {
            super.onPostExecute(result);
            // Called after each pass, but showProgress is not called again before pass 2, so the
            // sync runs with no wait dialog.
            MHMobileMain.this.hideProgress();
            if (result.what == MHMobileMain.this.initialLoadId) {
                (new MHMobileMain.LoadMenuTask())
                        .execute(new Integer[]{MHMobileMain.this.nextLoadId});
            }
        }
    }

    /**
     * Created on first use by findCachedView.
     */
    private HashMap<Integer, View> viewCache;
}
