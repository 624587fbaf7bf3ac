/*
 * Runs AppSync against an ApiServer serving the files under stubs/server/data on port 8089. setUp
 * starts the server before the helper is built, and tearDown stops it after every test, so each
 * test sees a fresh server. The tests cover a full sync and an incremental re-sync, renewing a
 * login token after the server expires it, uploading an order, and how HTTP errors come back to
 * the caller.
 */
package com.sm3.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import app.helper.AppHelper;
import com.sm3.utba.anycall.R;
import stubs.server.ApiServer;

import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** AppSync against the stand-in API server on the port the config asset names (8089). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerSyncTest {
    private static final String[] COMPANY_KEY = {"company_id"};
    private static final String[] COMPANY_ID = {"1"};
    private static final String[] ORDER = {"1", "Ann", "09250000001", "1990-01-01", "Road 1", "0.0, 0.0", ""};
    private static final String[][] BASKET = {{"1", "2", "0", "3500", "", "0"}};

    private ApiServer server;
    private Context context;
    private AppHelper helper;
    private AppSync sync;

    @Before
    public void setUp() throws Exception {
        // Port 8089 must match the API address the app's config gives, because the helper builds
        // its URLs from that config.
        server = ApiServer.start(8089, Path.of("stubs/server/data"));
        context = RuntimeEnvironment.getApplication();
        // As MDApplication.getDatabaseFor builds it.
        helper = new AppHelper(context, "com.sm3.utba.anycall", context.getString(R.string.databaseName),
                context.getResources().getInteger(R.integer.databaseVersion), context.getString(R.string.companyID));
        // The sync object shares the helper's database and login token with the helper, which the
        // tests read back through the helper.
        sync = helper.getDataHelper();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fullSyncFillsEveryTableAndTheNextSyncFetchesOnlyNewer() {
        // "1" is the company id passed to the server for every table.
        sync.syncAll("1");
        DataRepository db = helper.getLocalDatabase();
        String[] tables = {"tbl_company", "tbl_app_setting", "tbl_article", "tbl_category", "tbl_tags", "tbl_contact", "tbl_product", "tbl_feature"};
        int[] counts = new int[tables.length];
        for (int i = 0; i < tables.length; i++) counts[i] = db.countRows(tables[i]);
        // The counts follow the order of the tables array above.
        assertArrayEquals(new int[]{1, 2, 2, 3, 3, 2, 3, 2}, counts);

        // Product 1 is older than the newest product, product 3 is the newest.
        db.deleteRowById("tbl_product", 1);
        ContentValues stale = new ContentValues();
        stale.put("name", "stale");
        // Product 3 is renamed locally so the second sync can show whether it was fetched again.
        db.getWritableDb().update("tbl_product", stale, "_id = ?", new String[]{"3"});
        sync.syncAll("1");
        // Product 1 stays deleted because it is older than the newest stored product. Product 3
        // gets its server name back, so the row at the newest stored time is fetched again.
        assertNull(db.findRowById("tbl_product", 1));
        assertEquals("Tea gift box", DatabaseUtils.stringForQuery(db.getWritableDb(), "SELECT name FROM tbl_product WHERE _id = 3", null));
    }

    @Test
    public void anExpiredTokenIsRenewedAfterA401() throws Exception {
        String url = helper.getApiUrl() + "open/";
        // The first call logs in, so a token exists before the server expires it.
        sync.buildUrl(url, "tags", COMPANY_KEY, COMPANY_ID);
        String first = helper.getApiLoginToken(context);
        server.expireTokens();
        // buildUrl returns the response body on success. Here it succeeds even though the stored
        // token was expired, after renewing it.
        String body = sync.buildUrl(url, "tags", COMPANY_KEY, COMPANY_ID);
        assertEquals(3, new JSONObject(body).getInt("total"));
        // The renewed token is stored, so the helper now returns a value different from the first
        // one.
        assertNotEquals(first, helper.getApiLoginToken(context));
    }

    @Test
    public void anOrderIsStoredOnTheServer() throws Exception {
        // uploadBasket returns a result array on success and null when the server answers with an
        // error.
        String[] result = sync.uploadBasket(helper.getApiUrl() + "open/orders", BASKET, ORDER);
        assertEquals("7", result[3]);
        JSONArray orders = new JSONArray(server.ordersJson());
        JSONObject stored = orders.getJSONObject(orders.length() - 1);
        // The id the call returns is the id the server stored for the last order it received.
        assertEquals(result[0], stored.getString("id"));
        assertEquals("Ann", stored.getString("name"));
    }

    @Test
    public void serverErrorsReachTheCaller() {
        String url = helper.getApiUrl() + "open/products/";
        // On failure buildUrl returns the HTTP status code as a string instead of a body: 404 for
        // an unknown product and 500 for a forced failure.
        assertEquals("404", sync.buildUrl(url, "99", COMPANY_KEY, COMPANY_ID));
        server.fail("open/products/1", 500);
        assertEquals("500", sync.buildUrl(url, "1", COMPANY_KEY, COMPANY_ID));
        server.fail("open/orders", 500);
        assertNull(sync.uploadBasket(helper.getApiUrl() + "open/orders", BASKET, ORDER));
    }
}
