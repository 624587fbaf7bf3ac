/*
 * Checks that the first-run import fills the local tables from the assets bundled with the app. It
 * builds an AppHelper with the same package, database name, version and company id that the
 * application uses. It then seeds the tables and compares each table's row count with the number
 * of rows in the bundled data.
 */
package com.sm3.model;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;
import android.content.Context;

import app.helper.AppHelper;
import com.sm3.utba.anycall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SeedImportTest {
    @Test
    public void firstRunImportFillsTheTablesFromTheBundledAssets() {
        Context context = RuntimeEnvironment.getApplication();
        // As MDApplication.getDatabaseFor builds it.
        AppHelper helper = new AppHelper(context, "com.sm3.utba.anycall", context.getString(R.string.databaseName),
                context.getResources().getInteger(R.integer.databaseVersion), context.getString(R.string.companyID));
        // seedDefaultTables writes into the database that getLocalDatabase returns, so the counts
        // below read what the import wrote.
        helper.seedDefaultTables();
        DataRepository db = helper.getLocalDatabase();
        String[] tables = {"tbl_company", "tbl_tags", "tbl_category", "tbl_article", "tbl_product", "tbl_contact", "tbl_app_setting", "tbl_feature"};
        int[] counts = new int[tables.length];
        for (int i = 0; i < tables.length; i++) counts[i] = db.countRows(tables[i]);
        // The counts follow the order of the tables array above, not the order in which the seed
        // runs.
        assertArrayEquals(new int[]{1, 3, 3, 2, 3, 2, 2, 2}, counts);
    }
}
