/*
 * Copies a company's content from a REST API into the local database reached through AppHelper,
 * and posts orders and logins back to it. syncAll and syncPartial hold a class-wide busy flag,
 * then call fetchTable once per table. fetchTable builds query values, sends an authorised GET
 * through sendRequest, and passes a plain JSON array straight to dispatchSync; for a paged object
 * it passes the data part and walks later pages by recursion. dispatchSync routes by table name to
 * a sync method that inserts, updates or deletes rows and reloads their attachments, tags and
 * filter groups. All requests share the authToken field, which registerDevice, requestToken and
 * sendAuthenticated fill and authenticate renews when it is empty or a request gets a 401. helper
 * is built lazily, so ensureDatabase must run before it is touched.
 */
package com.sm3.model;

import android.content.Context;
import android.content.res.Resources;

import app.helper.AppHelper;
import app.res.ResArrays;
import app.res.ResIds;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLEncoder;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AppSync {
    /**
     * siteId, apiKey and serverUrl are read only by ensureDatabase, which hands them to the
     * AppHelper it builds on first use.
     */
    private int siteId;
    private String apiKey;
    private String serverUrl;
    /**
     * Holds the company id (see setCompanyId). ensureDatabase passes it to AppHelper, authenticate
     * sends it as the domain when registering the device, and syncBuyers puts it into generated
     * order names.
     */
    private String shopDomain;
    /**
     * Null until ensureDatabase runs; almost every method that uses it calls ensureDatabase first.
     */
    private AppHelper helper;
    /**
     * Bearer token for requests. A null or empty value makes authenticate run first in the calls
     * that check it. registerDevice, requestToken, sendAuthenticated and the saved-token branches
     * of syncAll and buildUrl assign it, and clearToken empties it.
     */
    private String authToken;
    private Context context;

    /**
     * Static, so all instances share it and only one syncAll or syncPartial runs at a time in the
     * process. It is set inside a lock on AppSync.class and cleared in a finally block.
     */
    public static volatile boolean isSyncing = false;

    /**
     * Only stores the arguments; no network or database work happens until a sync or request
     * method runs.
     */
    public AppSync(Context context, String serverUrl, String apiKey, int siteId, String shopDomain) {
        this.context = context;
        this.serverUrl = serverUrl;
        this.apiKey = apiKey;
        this.siteId = siteId;
        this.shopDomain = shopDomain;
    }

    /**
     * The company id is held in shopDomain.
     */
    public void setCompanyId(String companyId) {
        // ensureDatabase passes this field to AppHelper only when it first builds the helper.
        // Later changes still reach authenticate and syncBuyers, which read the field at each
        // call.
        this.shopDomain = companyId;
    }

    /**
     * Refreshes articles, categories, tags and products, each from its own last sync time. Unlike
     * syncAll it has no login step, fetches no company info and does not call updateLastSync. A
     * rejected token is handled only by the 401 retry inside sendRequest.
     */
    public void syncPartial(String companyId) {
        // The check and the set happen under one class lock, so two threads cannot both pass. A
        // caller that finds a sync running returns at once instead of waiting.
        synchronized (AppSync.class) {
            if (isSyncing) {
                return;
            }
            isSyncing = true;
        }
        try {
            // Builds helper before its first use below.
            ensureDatabase();
            // Base data URL; each fetch appends its table segment to it.
            String url = helper.getApiUrl() + context.getResources().getString(ResIds.api_data);
            // A stored time of 0 makes buildRequestParams ask for everything, with the default
            // date and incremental flag '0'. A positive time asks only for changes since then.
            long lastSync = helper.getLocalDatabase().getLastSyncTime("tbl_article");
            fetchTable(url + context.getResources().getString(ResIds.api_data_articles), 0, "tbl_article", true, companyId, lastSync, null, null);
            lastSync = helper.getLocalDatabase().getLastSyncTime("tbl_category");
            fetchTable(url + context.getResources().getString(ResIds.api_data_categories), 0, "tbl_category", true, companyId, lastSync, null, null);
            lastSync = helper.getLocalDatabase().getLastSyncTime("tbl_tags");
            fetchTable(url + context.getResources().getString(ResIds.api_data_tags), 0, "tbl_tags", true, companyId, lastSync, null, null);
            lastSync = helper.getLocalDatabase().getLastSyncTime("tbl_product");
            fetchTable(url + context.getResources().getString(ResIds.api_data_products), 0, "tbl_product", true, companyId, lastSync, null, null);
        } finally {
            // Cleared even when a fetch throws, so a failed run does not block later syncs.
            isSyncing = false;
        }
    }

    /**
     * Full refresh. It makes sure a token exists and syncs the company record. It then fetches app
     * settings, articles, categories, tags, contacts, products, app settings again and features,
     * and records the company's last sync. Each table reads its own stored sync time just before
     * its fetch.
     */
    public void syncAll(String companyId) {
        synchronized (AppSync.class) {
            if (isSyncing) {
                return;
            }
            isSyncing = true;
        }
        try {
            ensureDatabase();
            String apiUrl = helper.getApiUrl();
            String[] credentials = helper.getCustomerCredentials(context);
            long lastSync;
            // An expired login re-authenticates. Otherwise the saved token is loaded into
            // authToken, and authentication runs only when none is saved.
            if (helper.isLoginExpired(context)) {
                authenticate(apiUrl, credentials, helper.getLocalDatabase().getCustomer());
            } else {
                String token = helper.getApiLoginToken(context);
                authToken = token;
                if (token == null || token.isEmpty()) {
                    authenticate(apiUrl, credentials, helper.getLocalDatabase().getCustomer());
                }
            }
            String url = apiUrl + context.getResources().getString(ResIds.api_data);
            // Company info goes first. It returns quietly on 404, 500 or a non-object body, so the
            // table fetches still run.
            syncCompanyInfo(url + context.getResources().getString(ResIds.api_data_info), companyId);
            lastSync = helper.getLocalDatabase().getLastSyncTime("tbl_app_setting");
            fetchTable(url + context.getResources().getString(ResIds.api_data_banners), 0, "tbl_app_setting", true, companyId, lastSync, null, null);
            lastSync = helper.getLocalDatabase().getLastSyncTime("tbl_article");
            fetchTable(url + context.getResources().getString(ResIds.api_data_articles), 0, "tbl_article", true, companyId, lastSync, null, null);
            lastSync = helper.getLocalDatabase().getLastSyncTime("tbl_category");
            // Categories are fetched from the 'all/' sub-path here, while syncPartial uses the
            // plain category path.
            fetchTable(url + context.getResources().getString(ResIds.api_data_categories) + "all/", 0, "tbl_category", true, companyId, lastSync, null, null);
            lastSync = helper.getLocalDatabase().getLastSyncTime("tbl_tags");
            fetchTable(url + context.getResources().getString(ResIds.api_data_tags), 0, "tbl_tags", true, companyId, lastSync, null, null);
            lastSync = helper.getLocalDatabase().getLastSyncTime("tbl_contact");
            fetchTable(url + context.getResources().getString(ResIds.api_data_contacts), 0, "tbl_contact", true, companyId, lastSync, null, null);
            lastSync = helper.getLocalDatabase().getLastSyncTime("tbl_product");
            fetchTable(url + context.getResources().getString(ResIds.api_data_products), 0, "tbl_product", true, companyId, lastSync, null, null);
            lastSync = helper.getLocalDatabase().getLastSyncTime("tbl_app_setting");
            fetchTable(url + context.getResources().getString(ResIds.api_data_banners), 0, "tbl_app_setting", true, companyId, lastSync, null, null);
            lastSync = helper.getLocalDatabase().getLastSyncTime("tbl_feature");
            fetchTable(url + context.getResources().getString(ResIds.api_data_features), 0, "tbl_feature", true, companyId, lastSync, null, null);
            // Runs only when every fetch above returned normally; an exception skips it and goes
            // straight to the finally block.
            helper.getLocalDatabase().updateLastSync(companyId);
        } finally {
            isSyncing = false;
        }
    }

    /**
     * Fetches one company record by appending companyId to url. The query values are screen width,
     * screen height and the fixed include list 'setting|about', paired with the company_param
     * keys. A null response from a network failure, or a '500', ends quietly; a JSON object goes
     * to syncCompany.
     */
    public void syncCompanyInfo(String url, String companyId) {
        ensureDatabase();
        // Created here because ensureTable, used by fetchTable, has no case for tbl_company.
        if (!helper.getLocalDatabase().isTableExists("tbl_company")) {
            helper.getLocalDatabase().createCompanyTable();
        }
        int[] screenSize = helper.getScreenSize();
        String[] paramKeys = context.getResources().getStringArray(ResArrays.company_param);
        String[] paramValues = {"" + screenSize[0], "" + screenSize[1], "setting|about"};
        String response = sendRequest(url + companyId, paramKeys, paramValues);
        if (response == null) {
            return;
        }
        // sendRequest reports 404 and 500 as the bare text '404' or '500'.
        if (response.equalsIgnoreCase("404")) {
            // For a stored company, a 404 stamps the start of today as its sync time and stops.
            // With no local row, '404' falls through and detectJsonType reads it as a number,
            // giving 0, so the method still returns without writing.
            if (helper.getLocalDatabase().hasRows("tbl_company", idClause("_id", companyId))) {
                long startOfDay = helper.getStartOfDayMillis();
                // companyId must be numeric: idClause above parsed it with Long.parseLong, and
                // this parse also needs it to fit an int.
                helper.getLocalDatabase().updateSyncTime("tbl_company", Integer.parseInt(companyId), startOfDay);
                return;
            }
        } else if (response.equalsIgnoreCase("500")) {
            return;
        }
        // Only a JSON object is accepted; arrays, numbers and plain text stop here.
        if (detectJsonType(response) != 1) {
            return;
        }
        // lastSync is 0 because syncCompany decides by comparing change times, not by a
        // since-date.
        dispatchSync(response, 0L, "tbl_company");
    }

    /**
     * Fetches one table, or one page of it, and stores it. url gets the query from
     * buildRequestParams plus any extras, and page 0 keeps the first-page value. A null or 404
     * response keeps the old sync time, and a plain array is stored in one go. A paged object is
     * stored and, when fetchAll is true, followed page by page by recursion with the same
     * lastSync. Page position and sync time are saved under the number tableId gives the table.
     */
    private void fetchTable(String url, int page, String tableName, boolean fetchAll, String companyId, long lastSync, String[] extraKeys, String[] extraValues) {
        ensureDatabase();
        // Creates the target table before any row is written. Names without a case in ensureTable
        // are left as they are.
        ensureTable(tableName);
        String[][] params = buildRequestParams(tableName, lastSync, companyId);
        // Guards the two arrays used below, which sendRequest pairs by index.
        if (params[0] == null || params[1] == null) {
            return;
        }
        // Extras are added only when both arrays are given. Keys and values are appended
        // separately, so the two extra arrays must have the same length to stay paired. For
        // example, 9 standard values plus 2 extras give 11 values, matched to the keys at the same
        // indexes.
        if (extraKeys != null && extraValues != null) {
            int keyCount = params[0].length;
            int extraKeyCount = extraKeys.length;
            String[] keys = params[0].clone();
            params[0] = new String[keyCount + extraKeyCount];
            System.arraycopy(keys, 0, params[0], 0, keyCount);
            System.arraycopy(extraKeys, 0, params[0], keyCount, extraKeyCount);
            int valueCount = params[1].length;
            int extraValueCount = extraValues.length;
            String[] values = params[1].clone();
            params[1] = new String[valueCount + extraValueCount];
            System.arraycopy(values, 0, params[1], 0, valueCount);
            System.arraycopy(extraValues, 0, params[1], valueCount, extraValueCount);
        }
        // Slot 3 holds the page number, which buildRequestParams sets to '1'. Page 3 replaces it
        // with '3'; page 0 keeps '1'.
        if (page > 0) {
            params[1][3] = "" + page;
        }
        String response = sendRequest(url, params[0], params[1]);
        // A network failure (null) or a 404 saves the unchanged lastSync, so the next run asks for
        // the same window again.
        if (response == null || response.equalsIgnoreCase("404")) {
            helper.saveDataSyncTime(tableId(tableName), lastSync);
            return;
        }
        // An unpaged array is stored at once and stamped with the current time.
        if (detectJsonType(response) == 2) {
            dispatchSync(response.trim(), lastSync, tableName);
            helper.saveDataSyncTime(tableId(tableName), System.currentTimeMillis());
            return;
        }
        try {
            // Otherwise the body must be a paged object. By position, pageInfo_keys name the data
            // array, the current page, the last page and a fourth value stored with the page info.
            // A missing key leaves its slot null.
            JSONObject jSONObject = new JSONObject(response.trim());
            String[] pageKeys = context.getResources().getStringArray(ResArrays.pageInfo_keys);
            int keyCount = pageKeys.length;
            String[] pageInfo = new String[keyCount];
            for (int i = 0; i < keyCount; i++) {
                if (jSONObject.has(pageKeys[i])) {
                    pageInfo[i] = jSONObject.getString(pageKeys[i]);
                }
            }
            // This page's data is stored before the page numbers are parsed, so rows already
            // written stay even if parsing fails below.
            dispatchSync(pageInfo[0], lastSync, tableName);
            // A missing or non-numeric page value throws here and lands in the catch block below.
            int currentPage = Integer.parseInt(pageInfo[1]);
            int lastPage = Integer.parseInt(pageInfo[2]);
            int id = tableId(tableName);
            // On the last page the page info is reset to zeros and the sync time saved is 0.
            if (currentPage == lastPage) {
                helper.savePageInfo("0", "0", "0", id, false);
                helper.saveDataSyncTime(id, 0L);
            } else {
                // Mid-way, for example page 2 of 5, it saves '2', '5' and the fourth value and
                // stamps now. When fetchAll is set it then requests page 3 with the same
                // arguments. Each page adds one level of recursion, which repeats ensureTable and
                // buildRequestParams.
                helper.savePageInfo("" + currentPage, "" + lastPage, "" + pageInfo[3], id, false);
                helper.saveDataSyncTime(id, System.currentTimeMillis());
                int nextPage = currentPage + 1;
                if (fetchAll && nextPage <= Integer.parseInt(pageInfo[2])) {
                    fetchTable(url, nextPage, tableName, fetchAll, companyId, lastSync, extraKeys, extraValues);
                }
            }
        } catch (Exception ex) {
            // Any failure while reading a paged response ends here and stores the previous
            // lastSync again, so the next run asks for the same changes. That includes a body that
            // is not an object, such as the "500" text from sendRequest, and a missing page number.
            ex.printStackTrace();
            // Resets the page info so no half-finished paging position is kept.
            int id = tableId(tableName);
            helper.savePageInfo("0", "0", "0", id, false);
            helper.saveDataSyncTime(id, lastSync);
        }
    }

    /**
     * Stores the orders returned for tbl_order_basket. Each array element is an order, written to
     * tbl_order through insertOrder or updateOrder, and its nested basket in the last field is
     * replaced through syncOrderBasket. Anything but a JSON array is ignored once the buyer table
     * exists.
     */
    private void syncBuyers(String json) {
        if (!helper.getLocalDatabase().isTableExists("tbl_buyer")) {
            helper.getLocalDatabase().createBuyerTable();
        }
        if (detectJsonType(json) != 2) {
            return;
        }
        // Null for an empty array or for a body that fails to parse at its start.
        String[][] rows = parseRows(json, context.getResources().getStringArray(ResArrays.buyers_keys));
        if (rows == null) {
            return;
        }
        int count = rows.length;
        // All server dates in this method are parsed with the datepattern resource.
        String datePattern = context.getResources().getString(ResIds.datepattern);
        // Stored customer row. Entry 0 becomes the buyer id for basket rows, entry 2 is the phone
        // checked below and entry 4 the address used for session orders.
        String[] sessionInfo = helper.getLocalDatabase().getCustomer();
        String customerPhone = helper.getCustomerPhone();
        // The logged-in customer's own details replace the buyer details sent by the server
        boolean useSession = !customerPhone.isEmpty() && sessionInfo != null && helper.isSameCustomerPhone(sessionInfo[2]);
        for (int i = 0; i < count; i++) {
            // Column 11 is the server's change time; it is compared with column 1 of the local
            // order to decide whether to update.
            long updatedAt = helper.parseDateTime(rows[i][11], datePattern, true);
            String[] coords = splitCsv(rows[i][5]);
            // Looks up the local order by the server order id in column 0.
            String[] localRow = helper.getLocalDatabase().findOrderRow("tbl_order", rows[i][0]);
            String buyerName;
            String buyerAddress;
            String buyerPhone;
            if (useSession) {
                // The name is built from the company and the order id: shopDomain '7' and order
                // '15' give 'Order ID: 7-15'.
                buyerName = "Order ID: " + shopDomain + "-" + rows[i][0];
                buyerAddress = sessionInfo[4];
                buyerPhone = customerPhone;
            } else {
                buyerName = rows[i][1];
                buyerPhone = rows[i][2];
                buyerAddress = rows[i][3];
            }
            // A stored order is rewritten only when the change time differs; an equal time leaves
            // the row as it is.
            if (localRow != null) {
                // Column 1 of the local row must hold a whole number, or Long.parseLong throws.
                long localUpdatedAt = Long.parseLong(localRow[1]);
                if (updatedAt != localUpdatedAt) {
                    helper.getLocalDatabase().updateOrder(new String[]{rows[i][7], rows[i][6], rows[i][13], rows[i][9], "" + updatedAt,
                            "" + helper.parseDateTime(rows[i][12], datePattern, true), buyerName, buyerPhone, buyerAddress,
                            coords[0], coords[1], rows[i][4], rows[i][14]}, localRow[0]);
                }
            } else {
                // New orders also store the creation time from column 10 and the value in column
                // 8, which updates leave out.
                helper.getLocalDatabase().insertOrder(new String[]{rows[i][0], rows[i][8], rows[i][7], rows[i][6], rows[i][13], rows[i][9],
                        "" + helper.parseDateTime(rows[i][10], datePattern, true), "" + updatedAt,
                        "" + helper.parseDateTime(rows[i][12], datePattern, true), buyerName, buyerPhone, buyerAddress,
                        coords[0], coords[1], rows[i][4], rows[i][14]});
            }
            // The basket is replaced for every order, changed or not. Without a stored customer
            // the buyer id is '0'.
            syncOrderBasket(rows[i][0], rows[i][rows[i].length - 1], datePattern, sessionInfo != null ? sessionInfo[0] : "0");
        }
    }

    /**
     * Replaces every basket row of one order: the old rows are deleted, then each parsed row is
     * inserted with the flag '1' and the given buyer id. A null or empty basket array returns
     * before anything is deleted, so the old rows stay.
     */
    private void syncOrderBasket(String orderId, String json, String datePattern, String buyerId) {
        if (!helper.getLocalDatabase().isTableExists("tbl_order_basket")) {
            helper.getLocalDatabase().createOrderBasketTable();
        }
        String[][] rows = parseRows(json, context.getResources().getStringArray(ResArrays.basket_keys));
        if (rows == null) {
            return;
        }
        String orderClause;
        try {
            // The order id is parsed first, so a non-numeric id returns before the delete and
            // leaves existing rows untouched.
            orderClause = idClause("order_id", orderId);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            return;
        }
        helper.getLocalDatabase().deleteWhere("tbl_order_basket", orderClause);
        int count = rows.length;
        for (int i = 0; i < count; i++) {
            // Null entries appear when parseRows stopped at an element it could not read; they are
            // skipped.
            if (rows[i] != null) {
                helper.getLocalDatabase().insertOrderBasket(new String[]{rows[i][0], rows[i][1], rows[i][3], rows[i][4], rows[i][2], rows[i][7],
                        "" + helper.parseDateTime(rows[i][5], datePattern, true), "" + helper.parseDateTime(rows[i][6], datePattern, true),
                        "1", buyerId, rows[i][8]}, true);
            }
        }
    }

    /**
     * Asks the order endpoint for one page of records matching orderNo and returns what
     * parseRecordSets builds: {records, attachments, tags or null}. Unlike fetchTable it stores no
     * records and follows no further pages. It only saves the page position, with the last
     * savePageInfo argument true instead of false. Returns null when the parameters are missing,
     * the body is not a JSON object, or parsing fails.
     */
    public Object[] submitOrder(String url, int page, String tableName, String companyId, String orderNo) {
        ensureDatabase();
        // lastSync 0 asks for all records rather than for changes.
        String[][] params = buildRequestParams(tableName, 0L, companyId);
        Object[] result = null;
        if (params[0] == null || params[1] == null) {
            return result;
        }
        // Same page slot as in fetchTable.
        if (page > 0) {
            params[1][3] = "" + page;
        }
        // Adds the order number as one more key/value pair at the end of both arrays, keeping them
        // paired by index.
        int keyCount = params[0].length;
        String[] keys = params[0].clone();
        params[0] = new String[keyCount + 1];
        System.arraycopy(keys, 0, params[0], 0, keyCount);
        params[0][keyCount] = context.getResources().getString(ResIds.api_data_order_no);
        int valueCount = params[1].length;
        String[] values = params[1].clone();
        params[1] = new String[valueCount + 1];
        System.arraycopy(values, 0, params[1], 0, valueCount);
        params[1][valueCount] = orderNo;
        String response = sendRequest(url, params[0], params[1]);
        // A null body, '404' or '500' is not an object, so each of them returns null here.
        if (detectJsonType(response) != 1) {
            return null;
        }
        try {
            JSONObject jSONObject = new JSONObject(response.trim());
            String[] pageKeys = context.getResources().getStringArray(ResArrays.pageInfo_keys);
            int pageKeyCount = pageKeys.length;
            String[] pageInfo = new String[pageKeyCount];
            for (int i = 0; i < pageKeyCount; i++) {
                if (jSONObject.has(pageKeys[i])) {
                    pageInfo[i] = jSONObject.getString(pageKeys[i]);
                }
            }
            // Missing page values throw and reach the catch, which resets the page info and leaves
            // the result null.
            int currentPage = Integer.parseInt(pageInfo[1]);
            int lastPage = Integer.parseInt(pageInfo[2]);
            int id = tableId(tableName);
            if (currentPage == lastPage) {
                helper.savePageInfo("0", "0", "0", id, true);
            } else {
                helper.savePageInfo("" + currentPage, "" + lastPage, pageInfo[3], id, true);
            }
            // Records are parsed after the page info is saved; pageInfo[0] is the data array.
            result = parseRecordSets(pageInfo[0], tableName);
        } catch (Exception ex) {
            ex.printStackTrace();
            helper.savePageInfo("0", "0", "0", tableId(tableName), true);
        }
        return result;
    }

    /**
     * Fetches an order's basket data through fetchTable, so syncBuyers stores the reply. extraKeys
     * and extraValues are appended to the standard query. With an orderId, the stored order time
     * is sent as lastSync so only later changes are asked for; without one, lastSync 0 asks for
     * everything. The request is a GET built by sendRequest.
     */
    public void submitOrderBasket(String companyId, String[] extraKeys, String[] extraValues, String orderId, String path) {
        ensureDatabase();
        // Authenticates first when no token is held.
        String token = authToken;
        if (token == null || token.isEmpty()) {
            authenticate(helper.getApiUrl(), helper.getCustomerCredentials(context), helper.getLocalDatabase().getCustomer());
        }
        long lastSync = orderId != null ? helper.getLocalDatabase().getOrderTimestamp(orderId) : 0L;
        // The URL is the API base, then the caller's path, then the submitOrder segment.
        fetchTable(helper.getApiUrl() + path + context.getResources().getString(ResIds.api_submitOrder), 0, "tbl_order_basket", true, companyId, lastSync, extraKeys, extraValues);
    }

    /**
     * Calls the login endpoint with the configured API key, user and key, reads each result with
     * the api_login_result keys and returns the first record. Returns null when the request fails
     * or the array is empty. A reply that is not an array gives a one-entry row holding an error
     * message. Every resource lookup here uses the context argument, not the field.
     */
    public String[] fetchProfile(Context context, String key, String user) {
        String[][] records = fetchRecords(context.getResources().getString(ResIds.api_login),
                context.getResources().getStringArray(ResArrays.api_login_params),
                new String[]{context.getResources().getString(ResIds.config_apikey), user, key},
                context.getResources().getStringArray(ResArrays.api_login_result));
        if (records != null) {
            return records[0];
        }
        return null;
    }

    /**
     * Logs in with a user, password and domain. It adds those three to the config JSON from
     * helper.getConfigLine(context, true), posts it to the token endpoint and records the HTTP
     * status through setApiTokenCode. On 200 it sets authToken from the reply and saves it with an
     * empty expiration. Other statuses return without touching authToken; any exception, including
     * a null response, is printed and swallowed.
     */
    public void registerDevice(String apiUrl, String domain, String user, String password) {
        ensureDatabase();
        String tokenUrl = apiUrl + context.getResources().getString(ResIds.api_token);
        try {
            JSONObject jSONObject = new JSONObject(helper.getConfigLine(context, true));
            jSONObject.put(context.getResources().getString(ResIds.login_user), user);
            jSONObject.put(context.getResources().getString(ResIds.login_password), password);
            jSONObject.put(context.getResources().getString(ResIds.login_domain), domain);
            HttpResponse response = sendPostRequest(tokenUrl, jSONObject.toString());
            int statusCode = response.getStatusLine().getStatusCode();
            // The status is saved before it is checked, so a failed login's status is stored too.
            helper.setApiTokenCode(context, statusCode);
            if (statusCode != 200) {
                return;
            }
            String body = readBody(response);
            // Sets the field and the local in one statement; authenticate then sees a non-empty
            // token and skips requestToken.
            String token = authToken = new JSONObject(body.trim()).getString(context.getResources().getString(ResIds.resToken));
            helper.saveApiToken(context, token, "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores features the way syncArticles stores articles: each element is inserted, updated or
     * removed, then its attachments and three kinds of filter group are reloaded. Local rows are
     * looked up only when lastSync is positive, so a full sync treats every element as new. Old
     * attachment rows and files are removed before the keep-or-skip decision, so a skipped or
     * removed feature loses them too. One exception stops the remaining elements.
     */
    private void syncFeatures(String json, long lastSync) {
        ensureDatabase();
        if (detectJsonType(json) != 2) {
            return;
        }
        try {
            JSONArray jSONArray = new JSONArray(json.trim());
            int count = jSONArray.length();
            String[] keys = context.getResources().getStringArray(ResArrays.feature_keys);
            String imagePath = helper.getLocalImagePath("tbl_feature");
            String datePattern = context.getResources().getString(ResIds.datepattern);
            long endOfDay = helper.getEndOfDayMillis();
            for (int i = 0; i < count; i++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                if (jSONObject != null) {
                    String[] fields = extractFields(jSONObject, keys);
                    // A blank value in column 4 is stored as '-10'.
                    if (fields[4].trim().length() < 1) {
                        fields[4] = "-10";
                    }
                    // Column 14 holds 'lat,lng'; an empty value gives '0.0','0.0'.
                    String[] coords = splitCsv(fields[14]);
                    // Column 11 is the expiry time; the checks below act only on a positive value.
                    long expiresAt = helper.parseDateTime(fields[11], datePattern, true);
                    String[] localRow = null;
                    if (lastSync > 0L) {
                        localRow = helper.getLocalDatabase().findRowById("tbl_feature", Integer.parseInt(fields[0]));
                    }
                    removeFeatureAttachments(fields[0]);
                    if (localRow == null) {
                        // && binds before ||, so a new feature is skipped when column 5 is 1, when
                        // its expiry is positive and before the end of today, or when column 15 is
                        // non-empty. Expiry 0 with column 5 '0' and an empty column 15 is
                        // inserted.
                        if (Integer.parseInt(fields[5]) == 1 || (expiresAt > 0L && expiresAt < endOfDay || fields[15].length() > 0)) {
                            continue;
                        }
                        helper.getLocalDatabase().insertFeature(new String[]{fields[0], fields[1], fields[2], fields[3], fields[4], fields[5],
                                fields[6], fields[7], helper.buildImageName(fields[6], 1, fields[0]),
                                helper.buildImageName(fields[7], 5, fields[0]), fields[8], coords[0], coords[1],
                                "" + helper.parseDateTime(fields[9], datePattern, true),
                                "" + helper.parseDateTime(fields[10], datePattern, true), "" + expiresAt,
                                "" + helper.parseDateTime(fields[12], datePattern, true), fields[13], fields[16], fields[17]});
                    } else {
                        // The old image files named in the local row's columns 1 and 2 are deleted
                        // whether the feature is kept or removed; the update below names new
                        // files.
                        helper.deleteFile(imagePath + localRow[1]);
                        helper.deleteFile(imagePath + localRow[2]);
                        // The same three conditions as for new features, but here they delete the
                        // stored row.
                        if (Integer.parseInt(fields[5]) == 1 || expiresAt > 0L && expiresAt < endOfDay || fields[15].length() > 0) {
                            helper.getLocalDatabase().deleteRowById("tbl_feature", Integer.parseInt(fields[0]));
                            continue;
                        }
                        helper.getLocalDatabase().updateFeature(new String[]{fields[1], fields[2], fields[3], fields[4], fields[5], fields[6],
                                fields[7], helper.buildImageName(fields[6], 1, fields[0]),
                                helper.buildImageName(fields[7], 5, fields[0]), fields[8], coords[0], coords[1],
                                "" + helper.parseDateTime(fields[10], datePattern, true), "" + expiresAt,
                                "" + helper.parseDateTime(fields[12], datePattern, true), fields[13], fields[16], fields[17]}, fields[0]);
                    }
                    // The second-last field holds the attachments and the last field the type-3
                    // filter groups; columns 18 and 19 hold types 1 and 2.
                    syncFeatureAttachments(fields[fields.length - 2]);
                    syncFilterGroups(fields[0], fields[fields.length - 1], 3, lastSync);
                    syncFilterGroups(fields[0], fields[18], 1, lastSync);
                    syncFilterGroups(fields[0], fields[19], 2, lastSync);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * POSTs a JSON body with a new client for each call. The bearer header is added only when
     * authToken is non-empty, so the token endpoints can be called before any token exists.
     * Returns null when building or executing the request throws, and callers reach their catch
     * blocks when they read it.
     */
    private HttpResponse sendPostRequest(String url, String body) {
        HttpResponse response;
        try {
            BasicHttpParams params = new BasicHttpParams();
            HttpClient client = new DefaultHttpClient(params);
            HttpPost request = new HttpPost(url);
            String token = authToken;
            if (token != null && !token.isEmpty()) {
                request.setHeader(context.getResources().getString(ResIds.auth_header), context.getResources().getString(ResIds.login_bearer) + " " + authToken);
            }
            request.addHeader("Accept", "application/json");
            request.addHeader("Content-type", "application/json");
            AbstractHttpEntity entity = new StringEntity(body, "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            request.setEntity(entity);
            response = client.execute(request);
        } catch (Exception ex) {
            ex.printStackTrace();
            response = null;
        }
        return response;
    }

    /**
     * Builds a SQL condition such as '_id = 42' from ('_id', '42'). Long.parseLong accepts only an
     * optional sign and digits, so '4a' or ' 42' throws NumberFormatException. Callers either
     * catch it or let it end their own try block.
     */
    private static String idClause(String column, String id) {
        return column + " = " + Long.parseLong(id);
    }

    /**
     * Maps a table name to the number under which its page info and sync time are saved: articles
     * 1, categories 2, contacts 3, tags 4, products 5, order baskets 15. Products keep the
     * starting value 5 through their bare break. Every other name, including tbl_app_setting and
     * tbl_feature, gets 0, so those two share one slot.
     */
    private int tableId(String tableName) {
        int id = 5;
        switch (tableName) {
            case "tbl_order_basket":
                id = 15;
                break;
            case "tbl_category":
                id = 2;
                break;
            case "tbl_article":
                id = 1;
                break;
            case "tbl_product":
                break;
            case "tbl_tags":
                id = 4;
                break;
            case "tbl_contact":
                id = 3;
                break;
            default:
                id = 0;
                break;
        }
        return id;
    }

    /**
     * Sends the body with an HTTP PUT, not a POST. It authenticates first when no token is held,
     * then sets the bearer header with whatever authToken holds. Returns the raw response with its
     * body unread, or null when any step throws.
     */
    public HttpResponse sendAuthenticatedPost(String url, String body) {
        ensureDatabase();
        HttpResponse response;
        try {
            BasicHttpParams params = new BasicHttpParams();
            HttpClient client = new DefaultHttpClient(params);
            HttpPut request = new HttpPut(url);
            String token = authToken;
            if (token == null || token.isEmpty()) {
                authenticate(helper.getApiUrl(), helper.getCustomerCredentials(context), helper.getLocalDatabase().getCustomer());
            }
            request.setHeader(context.getResources().getString(ResIds.auth_header), context.getResources().getString(ResIds.login_bearer) + " " + authToken);
            request.addHeader("Accept", "application/json");
            request.addHeader("Content-type", "application/json");
            AbstractHttpEntity entity = new StringEntity(body, "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            request.setEntity(entity);
            response = client.execute(request);
        } catch (Exception ex) {
            ex.printStackTrace();
            response = null;
        }
        return response;
    }

    /**
     * POSTs the JSON to the API base plus path, authenticating first when no token is held. The
     * reply body is read here: on status 200 with the refreshed-token key present, authToken and
     * the saved token are replaced. The response is returned in every case, but its entity has
     * already been consumed, so callers can use only its status line. A null response, or a body
     * that is not a JSON object, is printed and returned as is.
     */
    public HttpResponse sendAuthenticated(String path, JSONObject jSONObject) {
        ensureDatabase();
        String apiUrl = helper.getApiUrl();
        String token = authToken;
        if (token == null || token.isEmpty()) {
            authenticate(apiUrl, helper.getCustomerCredentials(context), helper.getLocalDatabase().getCustomer());
        }
        HttpResponse response = sendPostRequest(apiUrl + path, jSONObject.toString());
        try {
            int statusCode = response.getStatusLine().getStatusCode();
            String body = readBody(response);
            JSONObject result = new JSONObject(body.trim());
            if (statusCode != 200) {
                return response;
            }
            if (result.has(context.getResources().getString(ResIds.resToken_t))) {
                String newToken = authToken = result.getString(context.getResources().getString(ResIds.resToken_t));
                helper.saveApiToken(context, newToken, "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return response;
    }

    /**
     * An empty value, like null, makes the next call that checks the token authenticate first.
     * Requests sent before that carry an empty bearer value.
     */
    public void clearToken() {
        authToken = "";
    }

    /**
     * Returns 4 only when session info exists and helper.isSameCustomerPhone accepts its entry 2;
     * otherwise returns 3.
     */
    private int resolveAuthType(String[] sessionInfo) {
        if (sessionInfo != null && helper.isSameCustomerPhone(sessionInfo[2])) {
            return 4;
        }
        return 3;
    }

    /**
     * Chooses how to get a token. When the stored customer passes the phone check (type 4), it
     * logs in through registerDevice with the customer's credentials and shopDomain, and stops if
     * authToken is then non-empty. Otherwise, or when no token results, it falls back to
     * requestToken, which uses only the app config.
     */
    private void authenticate(String apiUrl, String[] credentials, String[] sessionInfo) {
        if (resolveAuthType(sessionInfo) == 4) {
            registerDevice(apiUrl, shopDomain, credentials[0], credentials[1]);
            String token = authToken;
            if (token != null && !token.isEmpty()) {
                return;
            }
        }
        requestToken(apiUrl);
    }

    /**
     * Builds helper once, from the constructor values and the current shopDomain.
     */
    private void ensureDatabase() {
        if (helper == null) {
            helper = new AppHelper(context, serverUrl, apiKey, siteId, shopDomain);
        }
    }

    /**
     * Creates the local table for a fetched name when it does not exist yet; the order-basket case
     * also creates tbl_buyer. Names without a case are left alone; tbl_company, for example, is
     * created by syncCompanyInfo itself.
     */
    private void ensureTable(String tableName) {
        if (!helper.getLocalDatabase().isTableExists(tableName)) {
            switch (tableName) {
                case "tbl_order_basket":
                    helper.getLocalDatabase().createOrderBasketTable();
                    if (!helper.getLocalDatabase().isTableExists("tbl_buyer")) {
                        helper.getLocalDatabase().createBuyerTable();
                    }
                    break;
                case "tbl_category":
                    helper.getLocalDatabase().createCategoryTable();
                    break;
                case "tbl_app_setting":
                    helper.getLocalDatabase().createAppSettingTable();
                    break;
                case "tbl_feature":
                    helper.getLocalDatabase().createFeatureTable();
                    break;
                case "tbl_article":
                    helper.getLocalDatabase().createArticleTable();
                    break;
                case "tbl_product":
                    helper.getLocalDatabase().createProductTable();
                    break;
                case "tbl_tags":
                    helper.getLocalDatabase().createTagsTable();
                    break;
                case "tbl_contact":
                    helper.getLocalDatabase().createContactTable();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Gets an app-level token: posts the config JSON from helper.getConfigLine(context, false) to
     * the token endpoint and reads the token and its expiration from the reply. authToken is
     * assigned before the expiration is read, so a reply without the expiration key still sets the
     * in-memory token but saves nothing. A failure before the token is read leaves the previous
     * token in place.
     */
    private void requestToken(String apiUrl) {
        String tokenUrl = apiUrl + context.getResources().getString(ResIds.api_token);
        try {
            String body = readBody(sendPostRequest(tokenUrl, new JSONObject(helper.getConfigLine(context, false)).toString()));
            JSONObject jSONObject = new JSONObject(body.trim());
            authToken = jSONObject.getString(context.getResources().getString(ResIds.resToken));
            String expiration = jSONObject.getString(context.getResources().getString(ResIds.expiration_t));
            helper.saveApiToken(context, authToken, expiration);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * GETs url and turns a JSON array into rows, one per element, read with resultKeys. Returns
     * null for a failed request or an empty array. Returns a single row holding a fixed error
     * message when the body does not start with '[', which covers the '404' and '500' texts from
     * sendRequest.
     */
    private String[][] fetchRecords(String url, String[] paramKeys, String[] paramValues, String[] resultKeys) {
        String response = sendRequest(url, paramKeys, paramValues);
        String[][] records = null;
        if (response == null) {
            return null;
        }
        if (!response.startsWith("[")) {
            return new String[][]{{"Server Error. Please try again later or contact support at (+00)00-00000000"}};
        }
        int start = response.indexOf("[");
        int end = response.lastIndexOf("]");
        // '[]' gives start 0 and end 1, a gap of 1, and returns null without parsing.
        if (end > start && end - start == 1) {
            return null;
        }
        try {
            // Only the text from the first '[' to the last ']' is parsed, so text after the array
            // is dropped.
            JSONArray jSONArray = new JSONArray(response.substring(start, end + 1));
            int count = jSONArray.length();
            if (count < 1) {
                return null;
            }
            // Each row is first sized to resultKeys, then replaced by the same-length array from
            // extractFields. If an element fails to read, the rows not yet replaced keep all-null
            // entries.
            records = (String[][]) Array.newInstance(String.class, count, resultKeys.length);
            for (int i = 0; i < count; i++) {
                records[i] = extractFields(jSONArray.getJSONObject(i), resultKeys);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return records;
    }

    /**
     * Appends the query string to url and GETs it, waiting up to 10 seconds for a pooled
     * connection and 60 seconds each to connect and read, then returns the body text. Keys go in
     * as given and values are URL-encoded: keys {a, b} with values {'x y', '1'} give
     * url?a=x+y&b=1. A 401 triggers authenticate and one retry on the same client; 404 and 500
     * come back as the text '404' or '500'. Returns null when the request throws.
     */
    public String sendRequest(String url, String[] paramKeys, String[] paramValues) {
        // paramValues needs at least as many entries as paramKeys. A null value throws out of this
        // method, because the loop catches only UnsupportedEncodingException.
        int count = paramKeys != null ? paramKeys.length : 0;
        for (int i = 0; i < count; i++) {
            url = url + (i == 0 ? "?" : "&");
            try {
                url = url + paramKeys[i] + "=" + URLEncoder.encode(paramValues[i], "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }
        String body = null;
        try {
            BasicHttpParams params = new BasicHttpParams();
            ConnManagerParams.setTimeout(params, 10000L);
            HttpConnectionParams.setConnectionTimeout(params, 60000);
            HttpConnectionParams.setSoTimeout(params, 60000);
            DefaultHttpClient client = new DefaultHttpClient(params);
            HttpResponse response = sendGetRequest(client, url);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 401) {
                // Reading the 401 body releases the client's single connection for the retry.
                readBody(response);
                authenticate(helper.getApiUrl(), helper.getCustomerCredentials(context), helper.getLocalDatabase().getCustomer());
                // The retry's status is not checked: its body is returned whatever the status, and
                // a second 401 is not retried.
                response = sendGetRequest(client, url);
            } else if (statusCode == 404 || statusCode == 500) {
                // Callers compare against these strings, so the bodies of 404 and 500 replies are
                // not read.
                return "" + statusCode;
            }
            body = readBody(response);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return body;
    }

    /**
     * Executes one GET with the bearer header and a JSON accept header. Returns null if execution
     * throws; sendRequest then fails on the status line and returns null from its catch.
     */
    private HttpResponse sendGetRequest(HttpClient client, String url) {
        try {
            HttpGet request = new HttpGet(url);
            request.setHeader(context.getResources().getString(ResIds.auth_header), context.getResources().getString(ResIds.login_bearer) + " " + authToken);
            request.setHeader("Accept", "application/json");
            return client.execute(request);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Routes a data array to the method that stores it; for tbl_company the data is an object.
     * tbl_order_basket data goes to syncBuyers, which writes orders. syncBuyers and syncCompany
     * take no lastSync, and unknown names are ignored.
     */
    protected void dispatchSync(String json, long lastSync, String tableName) {
        switch (tableName) {
            case "tbl_order_basket":
                syncBuyers(json);
                break;
            case "tbl_category":
                syncCategories(json, lastSync);
                break;
            case "tbl_app_setting":
                syncAppSettings(json, lastSync);
                break;
            case "tbl_feature":
                syncFeatures(json, lastSync);
                break;
            case "tbl_article":
                syncArticles(json, lastSync);
                break;
            case "tbl_product":
                syncProducts(json, lastSync);
                break;
            case "tbl_tags":
                syncTags(json, lastSync);
                break;
            case "tbl_company":
                syncCompany(json);
                break;
            case "tbl_contact":
                syncContacts(json, lastSync);
                break;
            default:
                break;
        }
    }

    /**
     * Reads a JSON array into one row per element, each filled by extractFields with keys. Returns
     * null when the text is null, not an array, or an empty array. If an element is not an object,
     * getJSONObject throws and the loop stops, leaving that row and every later one null, so
     * callers must allow null rows.
     */
    public String[][] parseRows(String json, String[] keys) {
        String[][] rows = null;
        try {
            JSONArray jSONArray = new JSONArray(json.trim());
            int count = jSONArray.length();
            if (count < 1) {
                return null;
            }
            rows = new String[count][];
            for (int i = 0; i < count; i++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                if (jSONObject != null) {
                    rows[i] = extractFields(jSONObject, keys);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rows;
    }

    /**
     * Reads the whole entity into one string. Lines are joined with no separator, so 'a\nb' comes
     * back as 'ab', and the result is trimmed. InputStreamReader uses the platform default charset
     * here. Reading consumes the entity, so a response can be read only once. Returns null on any
     * failure, including a null response.
     */
    public String readBody(HttpResponse response) {
        String text;
        try {
            InputStream stream = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder builder = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                builder.append(line);
            }
            stream.close();
            return builder.toString().trim();
        } catch (Exception ex) {
            ex.printStackTrace();
            text = null;
        }
        return text;
    }

    /**
     * Reads each key of one JSON object into a same-length array, trimmed, with simple HTML block
     * tags turned into line breaks. When a key is missing, getString throws and that slot stays
     * null; the remaining keys are still read.
     */
    public String[] extractFields(JSONObject jSONObject, String[] keys) {
        int count = keys.length;
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            try {
                String value = jSONObject.getString(keys[i]).trim();
                if (value != null) {
                    // A JSON null, read as the text "null", becomes an empty string. Nested JSON
                    // objects and arrays keep their text so they can still be parsed later.
                    if (detectJsonType(value) < 1) {
                        value = jSONObject.isNull(keys[i]) ? "" : value;
                    }
                    // Order matters: '<div><br></div>' must become '<br>' before '<div>' is
                    // removed and '</div>' becomes '<br>', or it would give '<br><br>'.
                    // '<p>Hi</p>' becomes 'Hi<br>', and CRLF becomes LF.
                    value = value.replaceAll("<div><br></div>", "<br>").replaceAll("<div>", "").replaceAll("</div>", "<br>")
                            .replaceAll("<p>", "").replaceAll("</p>", "<br>").replaceAll("<P>", "")
                            .replaceAll("</P>", "<br>").replaceAll("\r\n", "\n");
                }
                result[i] = value;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Pairs keys[i] with values[i] for each index of values, so keys must be at least as long as
     * values. A JSONException stops the loop and returns the pairs added so far.
     */
    public JSONObject toJsonObject(String[] keys, String[] values) {
        int count = values.length;
        JSONObject jSONObject = new JSONObject();
        int i = 0;
        while (i < count) {
            try {
                jSONObject.put(keys[i], values[i]);
            } catch (JSONException ex) {
                ex.printStackTrace();
                break;
            }
            i = i + 1;
        }
        return jSONObject;
    }

    // 1 = JSON object, 2 = JSON array, 0 = anything else
    public int detectJsonType(String text) {
        Object value;
        try {
            // Only the first value is read: leading whitespace is skipped and trailing text
            // ignored. So ' [1]' gives 2, '404' reads as a number and gives 0, and null text also
            // gives 0.
            value = new JSONTokener(text).nextValue();
        } catch (JSONException ex) {
            ex.printStackTrace();
            value = null;
        } catch (Exception ex) {
            return 0;
        }
        if (value instanceof JSONObject) {
            return 1;
        }
        if (value instanceof JSONArray) {
            return 2;
        }
        return 0;
    }

    /**
     * Splits a 'lat,lng' value; empty text gives {'0.0', '0.0'}. The limit -1 keeps trailing empty
     * parts, so '1.5,' gives {'1.5', ''}. Callers read only entries 0 and 1.
     */
    private String[] splitCsv(String value) {
        String[] defaults = {"0.0", "0.0"};
        if (value.isEmpty()) {
            return defaults;
        }
        return value.split(",", -1);
    }

    /**
     * Builds the display row for one record in one of three layouts: articles, contacts, and all
     * other tables, which are read with the product keys. Dates show as "dd/MM" within the current
     * year and "dd/MM/yyyy" otherwise. Slot 0 of the result holds {row, extra} and slot 1 the
     * attachment rows. In the product layout both extra and attachments are null.
     */
    private String[][][] parseRecords(String[] fields, String tableName, String datePattern, String[] attachKeys) {
        String[][][] result = new String[2][][];
        // Compared with each record's year to choose between the short and the full date pattern.
        int currentYear = helper.getYear(System.currentTimeMillis());
        if (!tableName.equals("tbl_article")) {
            if (!tableName.equals("tbl_contact")) {
                // Product layout: blank columns 3 and 18 become '0'; column 12 holds the
                // coordinates and column 9 the date shown.
                if (fields[3].trim().length() < 1) {
                    fields[3] = "0";
                }
                if (fields[18].trim().length() < 1) {
                    fields[18] = "0";
                }
                String[] coords = splitCsv(fields[12]);
                long timestamp = helper.parseDateTime(fields[9], datePattern, true);
                String[][] record = new String[2][];
                record[0] = new String[]{fields[0], fields[1], fields[2], fields[3], fields[11], fields[5],
                        helper.buildImageName(fields[5], 1, fields[0]), fields[6], helper.buildImageName(fields[6], 5, fields[0]),
                        fields[7], fields[10],
                        helper.formatDate(helper.getYear(timestamp) == currentYear ? "dd/MM" : "dd/MM/yyyy", timestamp, false),
                        coords[0], coords[1], "0", "0", fields[13], fields[18]};
                record[1] = null;
                result[0] = record;
                result[1] = null;
            } else {
                // Contact layout: coordinates in column 10, attachments in the last field, date
                // from column 9.
                String[] coords = splitCsv(fields[10]);
                String[][][] attachments = parseAttachments(fields[fields.length - 1], attachKeys);
                // Without attachments, slot 1 of the result is null and the extra entry is {''}.
                if (attachments == null) attachments = new String[][][]{null, {{""}}};
                long timestamp = helper.parseDateTime(fields[9], datePattern, true);
                String[][] record = new String[2][];
                record[0] = new String[]{fields[0], fields[1], fields[2], fields[5], helper.buildImageName(fields[5], 1, fields[0]),
                        fields[6], helper.buildImageName(fields[6], 5, fields[0]), fields[7], fields[11],
                        helper.formatDate(helper.getYear(timestamp) == currentYear ? "dd/MM" : "dd/MM/yyyy", timestamp, false),
                        coords[0], coords[1]};
                // attachments[1][0] is the one-entry array holding the first non-blank attachment
                // title.
                record[1] = attachments[1][0];
                result[0] = record;
                result[1] = attachments[0];
            }
        } else {
            // Article layout: a blank column 4 becomes '0'; coordinates are in column 14,
            // attachments in the second-last field, and the date comes from column 12.
            if (fields[4].trim().length() < 1) {
                fields[4] = "0";
            }
            String[] coords = splitCsv(fields[14]);
            String[][][] attachments = parseAttachments(fields[fields.length - 2], attachKeys);
            if (attachments == null) attachments = new String[][][]{null, {{""}}};
            long timestamp = helper.parseDateTime(fields[12], datePattern, true);
            String[][] record = new String[2][];
            record[0] = new String[]{fields[0], fields[1], fields[2], fields[3], fields[4], fields[6],
                    helper.buildImageName(fields[6], 1, fields[0]), fields[7], helper.buildImageName(fields[7], 5, fields[0]),
                    fields[8], fields[13],
                    helper.formatDate(helper.getYear(timestamp) == currentYear ? "dd/MM" : "dd/MM/yyyy", timestamp, false),
                    coords[0], coords[1], "0"};
            record[1] = attachments[1][0];
            result[0] = record;
            result[1] = attachments[0];
        }
        return result;
    }

    /**
     * Builds the key and value arrays for a data request; the values pair by index with the
     * api_param_keys resource, which must list keys in this order. The values are company id,
     * screen width, screen height, page '1', language, since-date, include list, incremental flag
     * and a final '1'. The since-date is lastSync formatted with datepattern when positive and the
     * api_date_default text otherwise, and the flag is '1' or '0' to match. Order baskets ask for
     * 'baskets'; every other include list starts with the api_ref_id text.
     */
    private String[][] buildRequestParams(String tableName, long lastSync, String companyId) {
        int[] screenSize = helper.getScreenSize();
        String includeFields;
        switch (tableName) {
            case "tbl_order_basket":
                includeFields = "baskets";
                break;
            case "tbl_feature":
                includeFields = context.getResources().getString(ResIds.api_ref_id) + "|tags|filterTags|groups";
                break;
            case "tbl_product":
                includeFields = context.getResources().getString(ResIds.api_ref_id) + "|tags|currency|promotion_type|product_status|filterTags|groups";
                break;
            default:
                includeFields = context.getResources().getString(ResIds.api_ref_id) + "|tags";
                break;
        }
        return new String[][]{
                context.getResources().getStringArray(ResArrays.api_param_keys),
                {companyId, "" + screenSize[0], "" + screenSize[1], "1", context.getResources().getString(ResIds.api_ref_lang),
                        lastSync > 0L ? helper.formatDate(context.getResources().getString(ResIds.datepattern), lastSync, true) : context.getResources().getString(ResIds.api_date_default),
                        includeFields, lastSync > 0L ? "1" : "0", "1"
                }
        };
    }

    /**
     * Deletes every stored attachment of one article: the two image files in columns 1 and 2 under
     * the article's own folder, then the row. Returns quietly when the attach table does not exist
     * yet or no rows are found.
     */
    private void removeArticleAttachments(String recordId) {
        if (!helper.getLocalDatabase().isTableExists("tbl_article_attach")) return;
        String[][] attach = helper.getLocalDatabase().getArticleAttachments(recordId);
        if (attach == null) return;
        int count = attach.length;
        // For record '12', files are looked up under the table's image path plus '12/'.
        String imageDir = helper.getLocalImagePath("tbl_article_attach") + recordId + "/";
        for (int i = 0; i < count; i++) {
            // Null entries are skipped; a blank file name skips only that file deletion, not the
            // row.
            if (attach[i] == null) continue;
            if (attach[i][1] != null && !attach[i][1].isEmpty()) {
                helper.deleteFile(imageDir + attach[i][1]);
            }
            if (attach[i][2] != null && !attach[i][2].isEmpty()) {
                helper.deleteFile(imageDir + attach[i][2]);
            }
            // Column 0 must be numeric, since it is parsed for the delete.
            helper.getLocalDatabase().deleteRowById("tbl_article_attach", Integer.parseInt(attach[i][0]));
        }
    }

    /**
     * The same steps for product attachments, using tbl_product_attach and its folder.
     */
    private void removeProductAttachments(String recordId) {
        if (!helper.getLocalDatabase().isTableExists("tbl_product_attach")) return;
        String[][] attach = helper.getLocalDatabase().getProductAttachments(recordId);
        if (attach == null) return;
        int count = attach.length;
        String imageDir = helper.getLocalImagePath("tbl_product_attach") + recordId + "/";
        for (int i = 0; i < count; i++) {
            if (attach[i] == null) continue;
            if (attach[i][1] != null && !attach[i][1].isEmpty()) {
                helper.deleteFile(imageDir + attach[i][1]);
            }
            if (attach[i][2] != null && !attach[i][2].isEmpty()) {
                helper.deleteFile(imageDir + attach[i][2]);
            }
            helper.getLocalDatabase().deleteRowById("tbl_product_attach", Integer.parseInt(attach[i][0]));
        }
    }

    /**
     * The same steps for app-setting attachments in tbl_app_setting_attach.
     */
    private void removeAppSettingAttachments(String recordId) {
        if (!helper.getLocalDatabase().isTableExists("tbl_app_setting_attach")) return;
        String[][] attach = helper.getLocalDatabase().getAppSettingAttachments(recordId);
        if (attach == null) return;
        int count = attach.length;
        String imageDir = helper.getLocalImagePath("tbl_app_setting_attach") + recordId + "/";
        for (int i = 0; i < count; i++) {
            if (attach[i] == null) continue;
            if (attach[i][1] != null && !attach[i][1].isEmpty()) {
                helper.deleteFile(imageDir + attach[i][1]);
            }
            if (attach[i][2] != null && !attach[i][2].isEmpty()) {
                helper.deleteFile(imageDir + attach[i][2]);
            }
            helper.getLocalDatabase().deleteRowById("tbl_app_setting_attach", Integer.parseInt(attach[i][0]));
        }
    }

    /**
     * The same steps for contact attachments in tbl_contact_attach.
     */
    private void removeContactAttachments(String recordId) {
        if (!helper.getLocalDatabase().isTableExists("tbl_contact_attach")) return;
        String[][] attach = helper.getLocalDatabase().getContactAttachments(recordId);
        if (attach == null) return;
        int count = attach.length;
        String imageDir = helper.getLocalImagePath("tbl_contact_attach") + recordId + "/";
        for (int i = 0; i < count; i++) {
            if (attach[i] == null) continue;
            if (attach[i][1] != null && !attach[i][1].isEmpty()) {
                helper.deleteFile(imageDir + attach[i][1]);
            }
            if (attach[i][2] != null && !attach[i][2].isEmpty()) {
                helper.deleteFile(imageDir + attach[i][2]);
            }
            helper.getLocalDatabase().deleteRowById("tbl_contact_attach", Integer.parseInt(attach[i][0]));
        }
    }

    /**
     * The same steps for feature attachments in tbl_feature_attach, which syncFeatures runs before
     * deciding a feature's fate.
     */
    private void removeFeatureAttachments(String recordId) {
        if (!helper.getLocalDatabase().isTableExists("tbl_feature_attach")) return;
        String[][] attach = helper.getLocalDatabase().getFeatureAttachments(recordId);
        if (attach == null) return;
        int count = attach.length;
        String imageDir = helper.getLocalImagePath("tbl_feature_attach") + recordId + "/";
        for (int i = 0; i < count; i++) {
            if (attach[i] == null) continue;
            if (attach[i][1] != null && !attach[i][1].isEmpty()) {
                helper.deleteFile(imageDir + attach[i][1]);
            }
            if (attach[i][2] != null && !attach[i][2].isEmpty()) {
                helper.deleteFile(imageDir + attach[i][2]);
            }
            helper.getLocalDatabase().deleteRowById("tbl_feature_attach", Integer.parseInt(attach[i][0]));
        }
    }

    /**
     * Stores articles. For each element it builds the row from articles_keys, decides between
     * insert, update, delete or skip, then reloads attachments and tags. Local rows are found only
     * when lastSync is positive, so with lastSync 0 every element takes the insert path. Any
     * exception, such as one from a non-numeric id, stops the rest of the array.
     */
    private void syncArticles(String json, long lastSync) {
        ensureDatabase();
        if (detectJsonType(json) != 2) return;
        try {
            JSONArray array = new JSONArray(json.trim());
            int n = array.length();
            String[] keys = context.getResources().getStringArray(ResArrays.articles_keys);
            String imagePath = helper.getLocalImagePath("tbl_article");
            // Holds the datepattern resource, used for every date parse below.
            String lang = context.getResources().getString(ResIds.datepattern);
            long endOfDay = helper.getEndOfDayMillis();
            for (int i = 0; i < n; i++) {
                JSONObject obj = array.getJSONObject(i);
                if (obj == null) continue;
                String[] fields = extractFields(obj, keys);
                // A blank column 4 is stored as '-10'.
                if (fields[4].trim().length() < 1) {
                    fields[4] = "-10";
                }
                String[] coords = splitCsv(fields[14]);
                long expiresAt = helper.parseDateTime(fields[11], lang, true);
                String[] localRow = null;
                if (lastSync > 0L) {
                    localRow = helper.getLocalDatabase().findRowById("tbl_article", Integer.parseInt(fields[0]));
                }
                // Attachments are removed before the decision, so a skipped or deleted article
                // loses them too.
                removeArticleAttachments(fields[0]);
                if (localRow == null) {
                    // Column 5 equal to 1, a positive expiry before the end of today, or a
                    // non-empty column 15 keeps a new article out of the table.
                    if (Integer.parseInt(fields[5]) == 1) {
                        continue;
                    }
                    if (expiresAt > 0L && expiresAt < endOfDay || fields[15].length() > 0) {
                        continue;
                    }
                    // The insert row has a constant '0' after column 5 that the update row leaves
                    // out.
                    helper.getLocalDatabase().insertArticle(new String[]{fields[0], fields[1], fields[2], fields[3], fields[4], fields[5],
                            "0", fields[6], fields[7], helper.buildImageName(fields[6], 1, fields[0]),
                            helper.buildImageName(fields[7], 5, fields[0]), fields[8], coords[0], coords[1],
                            "" + helper.parseDateTime(fields[9], lang, true),
                            "" + helper.parseDateTime(fields[10], lang, true), "" + expiresAt,
                            "" + helper.parseDateTime(fields[12], lang, true), fields[13]
                    });
                } else {
                    // Old images named by the local row are deleted before the row is updated or
                    // removed.
                    helper.deleteFile(imagePath + localRow[1]);
                    helper.deleteFile(imagePath + localRow[2]);
                    if (Integer.parseInt(fields[5]) == 1 || expiresAt > 0L && expiresAt < endOfDay || fields[15].length() > 0) {
                        helper.getLocalDatabase().deleteRowById("tbl_article", Integer.parseInt(fields[0]));
                        continue;
                    }
                    helper.getLocalDatabase().updateArticle(new String[]{fields[1], fields[2], fields[3], fields[4], fields[5],
                            fields[6], fields[7], helper.buildImageName(fields[6], 1, fields[0]),
                            helper.buildImageName(fields[7], 5, fields[0]), fields[8], coords[0], coords[1],
                            "" + helper.parseDateTime(fields[9], lang, true),
                            "" + helper.parseDateTime(fields[10], lang, true), "" + expiresAt,
                            "" + helper.parseDateTime(fields[12], lang, true), fields[13]
                    }, Integer.parseInt(fields[0]));
                }
                // Attachments come from the second-last field and tags from the last. Both run
                // only for inserted and updated articles, since skips and deletions continue
                // earlier.
                syncArticleAttachments(fields[fields.length - 2]);
                syncArticleTags(fields[0], fields[fields.length - 1]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores tags. A non-empty column 5 marks a deletion: the local row is removed if present.
     * Otherwise an existing row is updated, but only when lastSync is positive; with lastSync 0
     * every tag goes to insertTagRow, even one already stored. A non-numeric id throws and stops
     * the rest.
     */
    private void syncTags(String json, long lastSync) {
        ensureDatabase();
        if (detectJsonType(json) != 2) return;
        try {
            JSONArray array = new JSONArray(json.trim());
            int n = array.length();
            String lang = context.getResources().getString(ResIds.datepattern);
            String[] tagKeys = context.getResources().getStringArray(ResArrays.tags_keys);
            for (int i = 0; i < n; i++) {
                JSONObject obj = array.getJSONObject(i);
                if (obj == null) continue;
                String[] fields = extractFields(obj, tagKeys);
                boolean isDeleted = fields[5].length() > 0;
                if (isDeleted) {
                    boolean hasRow = helper.getLocalDatabase().hasRows("tbl_tags",
                            idClause("_id", fields[0]));
                    if (hasRow) {
                        helper.getLocalDatabase().deleteRowById("tbl_tags", Integer.parseInt(fields[0]));
                    }
                } else {
                    boolean hasRow = lastSync > 0L && helper.getLocalDatabase().hasRows("tbl_tags",
                            idClause("_id", fields[0]));
                    if (hasRow) {
                        helper.getLocalDatabase().updateTag(new String[]{fields[1], fields[2],
                                "" + helper.parseDateTime(fields[3], lang, true),
                                "" + helper.parseDateTime(fields[4], lang, true)
                        }, Integer.parseInt(fields[0]));
                    } else {
                        helper.getLocalDatabase().insertTagRow(new String[]{fields[0], fields[1], fields[2],
                                "" + helper.parseDateTime(fields[3], lang, true),
                                "" + helper.parseDateTime(fields[4], lang, true)
                        });
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores products in the same insert, update or delete pattern as articles, without an expiry
     * check. Column 4 equal to 1, or a non-empty column 14, skips a new product or deletes a
     * stored one. For a kept product, its attachments, tags, currency, promotion type, status and
     * two filter-group lists are reloaded from nested fields.
     */
    private void syncProducts(String json, long lastSync) {
        ensureDatabase();
        if (detectJsonType(json) != 2) return;
        try {
            JSONArray array = new JSONArray(json.trim());
            int n = array.length();
            String[] keys = context.getResources().getStringArray(ResArrays.products_keys);
            String imagePath = helper.getLocalImagePath("tbl_product");
            String lang = context.getResources().getString(ResIds.datepattern);
            for (int i = 0; i < n; i++) {
                JSONObject obj = array.getJSONObject(i);
                if (obj == null) continue;
                String[] fields = extractFields(obj, keys);
                // Defaults for blank columns: column 3 becomes '-10', columns 13, 17 and 18 become
                // '0', and column 21 becomes '1'.
                if (fields[3].trim().length() < 1) {
                    fields[3] = "-10";
                }
                if (fields[13].trim().length() < 1) {
                    fields[13] = "0";
                }
                if (fields[17].trim().length() < 1) {
                    fields[17] = "0";
                }
                if (fields[18].trim().length() < 1) {
                    fields[18] = "0";
                }
                if (fields[21].trim().length() < 1) {
                    fields[21] = "1";
                }
                // Products keep their coordinates in column 12.
                String[] coords = splitCsv(fields[12]);
                String[] localRow = null;
                if (lastSync > 0L) {
                    localRow = helper.getLocalDatabase().findRowById("tbl_product",
                            Integer.parseInt(fields[0]));
                }
                // Attachments are removed before the skip or delete decision, as for articles.
                removeProductAttachments(fields[0]);
                if (localRow == null) {
                    if (Integer.parseInt(fields[4]) == 1 || fields[14].length() > 0) {
                        continue;
                    }
                    helper.getLocalDatabase().insertProduct(new String[]{fields[0], fields[1], fields[2],
                            fields[3], fields[21], "0", fields[5], fields[6],
                            helper.buildImageName(fields[5], 1, fields[0]),
                            helper.buildImageName(fields[6], 5, fields[0]),
                            fields[7], coords[0], coords[1], fields[11],
                            "" + helper.parseDateTime(fields[8], lang, true),
                            "" + helper.parseDateTime(fields[9], lang, true), fields[10], fields[13],
                            fields[16], fields[17], fields[18], fields[19], fields[20],
                            "" + helper.parseDateTime(fields[15], lang, true),
                            "" + helper.parseDateTime(fields[22], lang, true), fields[23]
                    });
                } else {
                    helper.deleteFile(imagePath + localRow[1]);
                    helper.deleteFile(imagePath + localRow[2]);
                    if (Integer.parseInt(fields[4]) == 1 || fields[14].length() > 0) {
                        helper.getLocalDatabase().deleteRowById("tbl_product", Integer.parseInt(fields[0]));
                        continue;
                    }
                    helper.getLocalDatabase().updateProduct(new String[]{fields[1], fields[2], fields[3],
                            fields[21], fields[5], fields[6],
                            helper.buildImageName(fields[5], 1, fields[0]),
                            helper.buildImageName(fields[6], 5, fields[0]),
                            fields[7], coords[0], coords[1], fields[11],
                            "" + helper.parseDateTime(fields[8], lang, true),
                            "" + helper.parseDateTime(fields[9], lang, true),
                            fields[10], fields[13], fields[16], fields[17],
                            fields[18], fields[19], fields[20],
                            "" + helper.parseDateTime(fields[15], lang, true),
                            "" + helper.parseDateTime(fields[22], lang, true), fields[23]
                    }, Integer.parseInt(fields[0]));
                }
                syncProductAttachments(fields[fields.length - 2]);
                syncProductTags(fields[0], fields[fields.length - 1]);
                // Columns 24 to 26 are each read as a single JSON object; columns 27 and 28 hold
                // filter-group arrays of types 1 and 2.
                syncCurrency(fields[24]);
                syncPromoType(fields[25]);
                syncProductStatus(fields[26]);
                syncProductFilterGroups(fields[0], fields[27], 1, lastSync);
                syncProductFilterGroups(fields[0], fields[28], 2, lastSync);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores contacts. Column 3 equal to 1, or a non-empty column 4, skips a new contact or
     * deletes a stored one; there is no expiry check. Local rows are looked up only when lastSync
     * is positive, and old attachments are removed before the decision. Afterwards only the
     * attachments are reloaded, from the last field.
     */
    private void syncContacts(String json, long lastSync) {
        ensureDatabase();
        if (detectJsonType(json) != 2) return;
        try {
            JSONArray array = new JSONArray(json.trim());
            int total = array.length();
            String[] keys = context.getResources().getStringArray(ResArrays.contacts_keys);
            String imagePath = helper.getLocalImagePath("tbl_contact");
            String lang = context.getResources().getString(ResIds.datepattern);
            for (int i = 0; i < total; i++) {
                JSONObject object = array.getJSONObject(i);
                if (object == null) continue;

                String[] parsed = extractFields(object, keys);
                // Contacts keep their coordinates in column 10.
                String[] coords = splitCsv(parsed[10]);

                String[] local = null;
                if (lastSync > 0L) {
                    local = helper.getLocalDatabase().findRowById("tbl_contact", Integer.parseInt(parsed[0]));
                }
                removeContactAttachments(parsed[0]);
                if (local == null) {
                    if (Integer.parseInt(parsed[3]) == 1 || !parsed[4].isEmpty()) {
                        continue;
                    }
                    helper.getLocalDatabase().insertContact(new String[]{
                            parsed[0], parsed[1], parsed[2], parsed[3], parsed[11], parsed[5], parsed[6],
                            helper.buildImageName(parsed[5], 1, parsed[0]),
                            helper.buildImageName(parsed[6], 5, parsed[0]),
                            parsed[7], coords[0], coords[1],
                            "" + helper.parseDateTime(parsed[8], lang, true),
                            "" + helper.parseDateTime(parsed[9], lang, true)
                    });
                } else {
                    helper.deleteFile(imagePath + local[1]);
                    helper.deleteFile(imagePath + local[2]);
                    if (Integer.parseInt(parsed[3]) == 1 || !parsed[4].isEmpty()) {
                        helper.getLocalDatabase().deleteRowById("tbl_contact", Integer.parseInt(parsed[0]));
                        continue;
                    }
                    helper.getLocalDatabase().updateContact(new String[]{parsed[1], parsed[2],
                            parsed[3], parsed[11],
                            parsed[5], parsed[6],
                            helper.buildImageName(parsed[5], 1, parsed[0]),
                            helper.buildImageName(parsed[6], 5, parsed[0]),
                            parsed[7], coords[0], coords[1],
                            "" + helper.parseDateTime(parsed[8], lang, true),
                            "" + helper.parseDateTime(parsed[9], lang, true)
                    }, Integer.parseInt(parsed[0]));
                }
                syncContactAttachments(parsed[parsed.length - 1]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores app settings with the same rules as articles. Column 5 equal to 1, a positive expiry
     * before the end of today, or a non-empty column 15 skips or deletes the record. Kept records
     * reload attachments from the second-last field and tags from the last.
     */
    private void syncAppSettings(String json, long lastSync) {
        ensureDatabase();
        if (detectJsonType(json) != 2) return;
        try {
            JSONArray array = new JSONArray(json.trim());
            int n = array.length();
            String[] keys = context.getResources().getStringArray(ResArrays.app_setting_keys);
            String imagePath = helper.getLocalImagePath("tbl_app_setting");
            String lang = context.getResources().getString(ResIds.datepattern);
            long endOfDay = helper.getEndOfDayMillis();
            for (int i = 0; i < n; i++) {
                JSONObject obj = array.getJSONObject(i);
                if (obj == null) continue;
                String[] fields = extractFields(obj, keys);
                if (fields[4].trim().length() < 1) {
                    fields[4] = "-10";
                }
                String[] coords = splitCsv(fields[14]);
                long expiresAt = helper.parseDateTime(fields[11], lang, true);
                String[] localRow = null;
                if (lastSync > 0L) {
                    localRow = helper.getLocalDatabase().findRowById("tbl_app_setting", Integer.parseInt(fields[0]));
                }
                removeAppSettingAttachments(fields[0]);
                if (localRow == null) {
                    if (Integer.parseInt(fields[5]) == 1) {
                        continue;
                    }
                    if (expiresAt > 0L && expiresAt < endOfDay || fields[15].length() > 0) {
                        continue;
                    }
                    helper.getLocalDatabase().insertAppSetting(new String[]{fields[0], fields[1], fields[2], fields[3], fields[4], fields[5],
                            fields[6], fields[7], helper.buildImageName(fields[6], 1, fields[0]),
                            helper.buildImageName(fields[7], 5, fields[0]), fields[8], coords[0], coords[1],
                            "" + helper.parseDateTime(fields[9], lang, true),
                            "" + helper.parseDateTime(fields[10], lang, true), "" + expiresAt,
                            "" + helper.parseDateTime(fields[12], lang, true), fields[13]});
                } else {
                    helper.deleteFile(imagePath + localRow[1]);
                    helper.deleteFile(imagePath + localRow[2]);
                    if (Integer.parseInt(fields[5]) == 1 || expiresAt > 0L && expiresAt < endOfDay || fields[15].length() > 0) {
                        helper.getLocalDatabase().deleteRowById("tbl_app_setting", Integer.parseInt(fields[0]));
                        continue;
                    }
                    // The update row leaves out column 9, and the id is passed as text rather than
                    // parsed.
                    helper.getLocalDatabase().updateAppSetting(new String[]{fields[1], fields[2], fields[3], fields[4], fields[5],
                            fields[6], fields[7], helper.buildImageName(fields[6], 1, fields[0]),
                            helper.buildImageName(fields[7], 5, fields[0]), fields[8], coords[0], coords[1],
                            "" + helper.parseDateTime(fields[10], lang, true), "" + expiresAt,
                            "" + helper.parseDateTime(fields[12], lang, true), fields[13]}, fields[0]);
                }
                syncAppSettingAttachments(fields[fields.length - 2]);
                syncAppSettingTags(fields[0], fields[fields.length - 1]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces one product's tags, splitting them into plain tags and filter tags, and creates
     * both tables if missing. When json is an array, the product's rows in both tables are deleted
     * and then refilled; anything else leaves them unchanged.
     */
    private void syncProductTags(String productId, String json) {
        ensureDatabase();
        if (!helper.getLocalDatabase().isTableExists("tbl_product_tag")) {
            helper.getLocalDatabase().createProductTagTable("tbl_product_tag");
        }
        if (!helper.getLocalDatabase().isTableExists("tbl_product_filter_tag")) {
            helper.getLocalDatabase().createProductTagTable("tbl_product_filter_tag");
        }
        if (detectJsonType(json) != 2) {
            return;
        }
        // The deletes run before parsing, so a parse failure afterwards leaves the product with no
        // tags.
        helper.getLocalDatabase().deleteWhere("tbl_product_tag", idClause("product_id", productId));
        helper.getLocalDatabase().deleteWhere("tbl_product_filter_tag", idClause("product_id", productId));
        try {
            JSONArray jSONArray = new JSONArray(json.trim());
            String[] keys = {context.getResources().getString(ResIds.key_id), "name"};
            int count = jSONArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                if (jSONObject != null) {
                    String[] fields = extractFields(jSONObject, keys);
                    // Tag names wrapped in brackets are filter tags
                    if (fields[1].startsWith("[") && fields[1].endsWith("]")) {
                        // For example '[Size]' goes to the filter table and 'Size' to the plain
                        // one.
                        helper.getLocalDatabase().insertProductTag(new String[]{productId, fields[0]}, "tbl_product_filter_tag");
                    } else {
                        helper.getLocalDatabase().insertProductTag(new String[]{productId, fields[0]}, "tbl_product_tag");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds one product's links to filter groups of one type, 1 or 2 from syncProducts. Once
     * the array is parsed, all of the product's links of that type are deleted. A group with a
     * non-empty column 5 counts as removed, and deleteProductFilterGroup is called for it when
     * hasFilterGroup finds it. Other groups are updated when lastSync is positive and the group
     * exists, inserted otherwise, and then linked to the product again.
     */
    private void syncProductFilterGroups(String productId, String groupsJson, int groupType, long lastSync) {
        ensureDatabase();
        if (!helper.getLocalDatabase().isTableExists("tbl_filter_group")) {
            helper.getLocalDatabase().createFilterGroupTable();
        }
        if (!helper.getLocalDatabase().isTableExists("tbl_product_filter_group")) {
            helper.getLocalDatabase().createProductFilterGroupTable();
        }
        if (detectJsonType(groupsJson) != 2) {
            return;
        }
        try {
            JSONArray jSONArray = new JSONArray(groupsJson.trim());
            int count = jSONArray.length();
            String datePattern = context.getResources().getString(ResIds.datepattern);
            String[] keys = context.getResources().getStringArray(ResArrays.filter_group_keys);
            helper.getLocalDatabase().deleteProductFilterGroups(productId, groupType);
            for (int i = 0; i < count; i++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                if (jSONObject != null) {
                    String[] fields = extractFields(jSONObject, keys);
                    if (fields[5].length() > 0) {
                        if (helper.getLocalDatabase().hasFilterGroup(fields[0], groupType)) {
                            helper.getLocalDatabase().deleteProductFilterGroup(fields[0], groupType);
                        }
                    } else {
                        if (lastSync > 0L && helper.getLocalDatabase().hasFilterGroup(fields[0], groupType)) {
                            // Only column 2 and the change time from column 4 are rewritten for a
                            // known group.
                            helper.getLocalDatabase().updateFilterGroup(new String[]{fields[2], "" + helper.parseDateTime(fields[4], datePattern, true)}, fields[0], groupType);
                        } else {
                            helper.getLocalDatabase().insertFilterGroup(new String[]{fields[0], fields[1], fields[2], "" + groupType,
                                    "" + helper.parseDateTime(fields[3], datePattern, true), "" + helper.parseDateTime(fields[4], datePattern, true)});
                        }
                        helper.getLocalDatabase().insertProductFilterGroup(new String[]{productId, fields[0], "" + groupType});
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inserts each feature attachment row without deleting any; syncFeatures removes the old ones
     * first with removeFeatureAttachments. Image names come from columns 3 and 4 with a key of
     * columns 0, 1 and 5 joined by '_', for example '12_3_1'.
     */
    private void syncFeatureAttachments(String json) {
        if (!helper.getLocalDatabase().isTableExists("tbl_feature_attach")) {
            helper.getLocalDatabase().createFeatureAttachTable();
        }
        String[][] rows = parseRows(json, context.getResources().getStringArray(ResArrays.feature_attach_keys));
        if (rows == null) {
            return;
        }
        int count = rows.length;
        String datePattern = context.getResources().getString(ResIds.datepattern);
        for (int i = 0; i < count; i++) {
            helper.getLocalDatabase().insertFeatureAttach(new String[]{rows[i][0], rows[i][1], rows[i][2], rows[i][3],
                    helper.buildImageName(rows[i][3], 4, rows[i][0] + "_" + rows[i][1] + "_" + rows[i][5]),
                    rows[i][4],
                    helper.buildImageName(rows[i][4], 2, rows[i][0] + "_" + rows[i][1] + "_" + rows[i][5]),
                    rows[i][8], rows[i][5],
                    "" + helper.parseDateTime(rows[i][6], datePattern, true),
                    "" + helper.parseDateTime(rows[i][7], datePattern, true)});
        }
    }

    /**
     * Rebuilds one feature's links to filter groups of one type, 1, 2 or 3 from syncFeatures.
     * Unlike the product variant it reads no removal flag: every group is updated or inserted and
     * linked again.
     */
    private void syncFilterGroups(String featureId, String groupsJson, int groupType, long lastSync) {
        ensureDatabase();
        if (!helper.getLocalDatabase().isTableExists("tbl_filter_group")) {
            helper.getLocalDatabase().createFilterGroupTable();
        }
        if (!helper.getLocalDatabase().isTableExists("tbl_feature_tag_filter_group")) {
            helper.getLocalDatabase().createFeatureTagFilterGroupTable();
        }
        if (detectJsonType(groupsJson) != 2) {
            return;
        }
        try {
            JSONArray jSONArray = new JSONArray(groupsJson.trim());
            int count = jSONArray.length();
            String datePattern = context.getResources().getString(ResIds.datepattern);
            String[] keys = context.getResources().getStringArray(ResArrays.filter_group_keys);
            helper.getLocalDatabase().deleteFeatureFilterGroups(featureId, groupType);
            for (int i = 0; i < count; i++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                if (jSONObject != null) {
                    String[] fields = extractFields(jSONObject, keys);
                    if (lastSync > 0L && helper.getLocalDatabase().hasFilterGroup(fields[0], groupType)) {
                        helper.getLocalDatabase().updateFilterGroup(new String[]{fields[2], "" + helper.parseDateTime(fields[4], datePattern, true)}, fields[0], groupType);
                    } else {
                        helper.getLocalDatabase().insertFilterGroup(new String[]{fields[0], fields[1], fields[2], "" + groupType,
                                "" + helper.parseDateTime(fields[3], datePattern, true), "" + helper.parseDateTime(fields[4], datePattern, true)});
                    }
                    helper.getLocalDatabase().insertFeatureFilterGroup(new String[]{featureId, fields[0], "" + groupType});
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Product attachments, built the same way as feature attachments; removeProductAttachments
     * clears the old rows beforehand.
     */
    private void syncProductAttachments(String json) {
        if (!helper.getLocalDatabase().isTableExists("tbl_product_attach")) {
            helper.getLocalDatabase().createProductAttachTable();
        }
        String[][] rows = parseRows(json, context.getResources().getStringArray(ResArrays.product_attach_keys));
        if (rows == null) {
            return;
        }
        int count = rows.length;
        String datePattern = context.getResources().getString(ResIds.datepattern);
        for (int i = 0; i < count; i++) {
            helper.getLocalDatabase().insertProductAttach(new String[]{rows[i][0], rows[i][1], rows[i][2], rows[i][3],
                    helper.buildImageName(rows[i][3], 4, rows[i][0] + "_" + rows[i][1] + "_" + rows[i][5]),
                    rows[i][4],
                    helper.buildImageName(rows[i][4], 2, rows[i][0] + "_" + rows[i][1] + "_" + rows[i][5]),
                    rows[i][8], rows[i][5],
                    "" + helper.parseDateTime(rows[i][6], datePattern, true),
                    "" + helper.parseDateTime(rows[i][7], datePattern, true)});
        }
    }

    /**
     * Article attachments, built the same way; removeArticleAttachments clears the old rows
     * beforehand.
     */
    private void syncArticleAttachments(String json) {
        if (!helper.getLocalDatabase().isTableExists("tbl_article_attach")) {
            helper.getLocalDatabase().createArticleAttachTable();
        }
        String[][] rows = parseRows(json, context.getResources().getStringArray(ResArrays.article_attach_keys));
        if (rows == null) {
            return;
        }
        int count = rows.length;
        String datePattern = context.getResources().getString(ResIds.datepattern);
        for (int i = 0; i < count; i++) {
            helper.getLocalDatabase().insertArticleAttach(new String[]{rows[i][0], rows[i][1], rows[i][2], rows[i][3],
                    helper.buildImageName(rows[i][3], 4, rows[i][0] + "_" + rows[i][1] + "_" + rows[i][5]),
                    rows[i][4],
                    helper.buildImageName(rows[i][4], 2, rows[i][0] + "_" + rows[i][1] + "_" + rows[i][5]),
                    rows[i][8], rows[i][5],
                    "" + helper.parseDateTime(rows[i][6], datePattern, true),
                    "" + helper.parseDateTime(rows[i][7], datePattern, true)});
        }
    }

    /**
     * Contact attachments, built the same way; removeContactAttachments clears the old rows
     * beforehand.
     */
    private void syncContactAttachments(String json) {
        if (!helper.getLocalDatabase().isTableExists("tbl_contact_attach")) {
            helper.getLocalDatabase().createContactAttachTable();
        }
        String[][] rows = parseRows(json, context.getResources().getStringArray(ResArrays.contact_attach_keys));
        if (rows == null) {
            return;
        }
        int count = rows.length;
        String datePattern = context.getResources().getString(ResIds.datepattern);
        for (int i = 0; i < count; i++) {
            helper.getLocalDatabase().insertContactAttach(new String[]{rows[i][0], rows[i][1], rows[i][2], rows[i][3],
                    helper.buildImageName(rows[i][3], 4, rows[i][0] + "_" + rows[i][1] + "_" + rows[i][5]),
                    rows[i][4],
                    helper.buildImageName(rows[i][4], 2, rows[i][0] + "_" + rows[i][1] + "_" + rows[i][5]),
                    rows[i][8], rows[i][5],
                    "" + helper.parseDateTime(rows[i][6], datePattern, true),
                    "" + helper.parseDateTime(rows[i][7], datePattern, true)});
        }
    }

    /**
     * App-setting attachments, built the same way; removeAppSettingAttachments clears the old rows
     * beforehand.
     */
    private void syncAppSettingAttachments(String json) {
        if (!helper.getLocalDatabase().isTableExists("tbl_app_setting_attach")) {
            helper.getLocalDatabase().createAppSettingAttachTable();
        }
        String[][] rows = parseRows(json, context.getResources().getStringArray(ResArrays.app_setting_attach_keys));
        if (rows == null) {
            return;
        }
        int count = rows.length;
        String datePattern = context.getResources().getString(ResIds.datepattern);
        for (int i = 0; i < count; i++) {
            helper.getLocalDatabase().insertAppSettingAttach(new String[]{rows[i][0], rows[i][1], rows[i][2], rows[i][3],
                    helper.buildImageName(rows[i][3], 4, rows[i][0] + "_" + rows[i][1] + "_" + rows[i][5]),
                    rows[i][4],
                    helper.buildImageName(rows[i][4], 2, rows[i][0] + "_" + rows[i][1] + "_" + rows[i][5]),
                    rows[i][8], rows[i][5],
                    "" + helper.parseDateTime(rows[i][6], datePattern, true),
                    "" + helper.parseDateTime(rows[i][7], datePattern, true)});
        }
    }

    /**
     * Splits article tags into plain and filter tags as syncProductTags does for products; here
     * each delete runs only when rows exist.
     */
    private void syncArticleTags(String articleId, String json) {
        ensureDatabase();
        if (!helper.getLocalDatabase().isTableExists("tbl_article_tag")) {
            helper.getLocalDatabase().createArticleTagTable("tbl_article_tag");
        }
        if (!helper.getLocalDatabase().isTableExists("tbl_article_filter_tag")) {
            helper.getLocalDatabase().createArticleTagTable("tbl_article_filter_tag");
        }
        if (detectJsonType(json) != 2) {
            return;
        }
        if (helper.getLocalDatabase().hasRows("tbl_article_tag", idClause("article_id", articleId))) {
            helper.getLocalDatabase().deleteWhere("tbl_article_tag", idClause("article_id", articleId));
        }
        if (helper.getLocalDatabase().hasRows("tbl_article_filter_tag", idClause("article_id", articleId))) {
            helper.getLocalDatabase().deleteWhere("tbl_article_filter_tag", idClause("article_id", articleId));
        }
        try {
            JSONArray jSONArray = new JSONArray(json.trim());
            String[] keys = {context.getResources().getString(ResIds.key_id), "name"};
            int count = jSONArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                if (jSONObject != null) {
                    String[] fields = extractFields(jSONObject, keys);
                    // Tag names wrapped in brackets are filter tags
                    if (fields[1].startsWith("[") && fields[1].endsWith("]")) {
                        helper.getLocalDatabase().insertArticleTag(new String[]{articleId, fields[0]}, "tbl_article_filter_tag");
                    } else {
                        helper.getLocalDatabase().insertArticleTag(new String[]{articleId, fields[0]}, "tbl_article_tag");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces a category's tag links with the ids in the array; only the id key is read.
     */
    private void syncCategoryTags(String categoryId, String json) {
        ensureDatabase();
        if (!helper.getLocalDatabase().isTableExists("tbl_cat_tag")) {
            helper.getLocalDatabase().createCategoryTagTable();
        }
        if (detectJsonType(json) != 2) {
            return;
        }
        if (helper.getLocalDatabase().hasRows("tbl_cat_tag", idClause("category_id", categoryId))) {
            helper.getLocalDatabase().deleteWhere("tbl_cat_tag", idClause("category_id", categoryId));
        }
        try {
            JSONArray jSONArray = new JSONArray(json.trim());
            String[] keys = {context.getResources().getString(ResIds.key_id)};
            int count = jSONArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                if (jSONObject != null) {
                    String[] fields = extractFields(jSONObject, keys);
                    helper.getLocalDatabase().insertCategoryTag(new String[]{categoryId, fields[0]});
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces an app setting's tag links; there is no filter-tag split here.
     */
    private void syncAppSettingTags(String bannerId, String json) {
        ensureDatabase();
        if (!helper.getLocalDatabase().isTableExists("tbl_app_setting_tag")) {
            helper.getLocalDatabase().createAppSettingTagTable();
        }
        if (detectJsonType(json) != 2) {
            return;
        }
        helper.getLocalDatabase().deleteWhere("tbl_app_setting_tag", idClause("app_setting_id", bannerId));
        try {
            JSONArray jSONArray = new JSONArray(json.trim());
            String[] keys = {context.getResources().getString(ResIds.key_id), "name"};
            int count = jSONArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                if (jSONObject != null) {
                    String[] fields = extractFields(jSONObject, keys);
                    helper.getLocalDatabase().insertAppSettingTag(new String[]{bannerId, fields[0]});
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores categories. A non-empty column 6 marks a deletion, which removes a stored category
     * and its tag links. Otherwise the category is updated when lastSync is positive and it
     * exists, and inserted otherwise. Its tags are then reloaded from the last field.
     */
    private void syncCategories(String json, long lastSync) {
        ensureDatabase();
        if (detectJsonType(json) != 2) return;
        try {
            JSONArray array = new JSONArray(json.trim());
            int n = array.length();
            String lang = context.getResources().getString(ResIds.datepattern);
            String[] categoryKeys = context.getResources().getStringArray(ResArrays.category_keys);
            for (int i = 0; i < n; i++) {
                JSONObject obj = array.getJSONObject(i);
                if (obj == null) continue;
                String[] fields = extractFields(obj, categoryKeys);
                boolean isDeleted = fields[6].length() > 0;
                if (isDeleted) {
                    boolean hasRow = helper.getLocalDatabase().hasRows("tbl_category",
                            idClause("_id", fields[0]));
                    if (hasRow) {
                        helper.getLocalDatabase().deleteRowById("tbl_category", Integer.parseInt(fields[0]));
                        if (helper.getLocalDatabase().isTableExists("tbl_cat_tag")) {
                            helper.getLocalDatabase().deleteWhere("tbl_cat_tag",
                                    idClause("category_id", fields[0]));
                        }
                    }
                } else {
                    boolean hasRow = lastSync > 0L && helper.getLocalDatabase().hasRows("tbl_category",
                            idClause("_id", fields[0]));
                    if (hasRow) {
                        helper.getLocalDatabase().updateCategory(new String[]{fields[1], fields[2], fields[3],
                                "" + helper.parseDateTime(fields[4], lang, true),
                                "" + helper.parseDateTime(fields[5], lang, true)
                        }, Integer.parseInt(fields[0]));
                    } else {
                        helper.getLocalDatabase().insertCategory(new String[]{fields[0], fields[1], fields[2], fields[3],
                                "" + helper.parseDateTime(fields[4], lang, true), "" + helper.parseDateTime(fields[5], lang, true)
                        });
                    }
                    syncCategoryTags(fields[0], fields[fields.length - 1]);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the single currency object nested in a product. A non-empty column 6 removes it;
     * otherwise it is updated if stored, whatever lastSync is, or inserted. Updates send columns 2
     * and 3 and the change time from column 5; columns 1 and 4 are sent only on insert.
     */
    private void syncCurrency(String json) {
        ensureDatabase();
        if (!helper.getLocalDatabase().isTableExists("tbl_currency")) {
            helper.getLocalDatabase().createCurrencyTable();
        }
        if (detectJsonType(json) != 1) {
            return;
        }
        try {
            JSONObject root = new JSONObject(json);
            String lang = context.getResources().getString(ResIds.datepattern);
            String[] fields = extractFields(root, context.getResources().getStringArray(ResArrays.currency_keys));
            boolean hasRow = helper.getLocalDatabase().hasRows("tbl_currency", idClause("_id", fields[0]));
            if (!fields[6].isEmpty()) {
                if (hasRow) {
                    helper.getLocalDatabase().deleteRowById("tbl_currency", Integer.parseInt(fields[0]));
                }
                return;
            }
            if (hasRow) {
                helper.getLocalDatabase().updateCurrency(new String[]{fields[2], fields[3], "" + helper.parseDateTime(fields[5], lang, true)
                }, fields[0]);
            } else {
                helper.getLocalDatabase().insertCurrency(new String[]{fields[0], fields[1], fields[2], fields[3],
                        "" + helper.parseDateTime(fields[4], lang, true), "" + helper.parseDateTime(fields[5], lang, true)
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores a product status: updated if stored, inserted otherwise. There is no removal flag.
     */
    private void syncProductStatus(String json) {
        ensureDatabase();
        if (!helper.getLocalDatabase().isTableExists("tbl_productStatus")) {
            helper.getLocalDatabase().createProductStatusTable();
        }
        if (detectJsonType(json) != 1) {
            return;
        }
        try {
            JSONObject root = new JSONObject(json);
            String lang = context.getResources().getString(ResIds.datepattern);
            String[] fields = extractFields(root, context.getResources().getStringArray(ResArrays.productStatus_keys));
            if (helper.getLocalDatabase().hasRows("tbl_productStatus", idClause("_id", fields[0]))) {
                helper.getLocalDatabase().updateProductStatus(new String[]{fields[1], "" + helper.parseDateTime(fields[3], lang, true)
                }, fields[0]);
            } else {
                helper.getLocalDatabase().insertProductStatus(new String[]{fields[0], fields[1], "" + helper.parseDateTime(fields[2], lang, true),
                        "" + helper.parseDateTime(fields[3], lang, true)
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores a promotion type: a non-empty column 5 removes it; otherwise it is updated if stored
     * or inserted. Updates send columns 1 and 2 and the change time from column 4.
     */
    private void syncPromoType(String json) {
        ensureDatabase();
        if (!helper.getLocalDatabase().isTableExists("tbl_promoType")) {
            helper.getLocalDatabase().createPromoTypeTable();
        }
        if (detectJsonType(json) != 1) {
            return;
        }
        try {
            JSONObject root = new JSONObject(json);
            String lang = context.getResources().getString(ResIds.datepattern);
            String[] fields = extractFields(root, context.getResources().getStringArray(ResArrays.promoType_keys));
            boolean hasRow = helper.getLocalDatabase().hasRows("tbl_promoType", idClause("_id", fields[0]));
            if (!fields[5].isEmpty()) {
                if (hasRow) {
                    helper.getLocalDatabase().deleteRowById("tbl_promoType", Integer.parseInt(fields[0]));
                }
                return;
            }
            if (hasRow) {
                helper.getLocalDatabase().updatePromoType(new String[]{fields[1], fields[2], "" + helper.parseDateTime(fields[4], lang, true)
                }, fields[0]);
            } else {
                helper.getLocalDatabase().insertPromoType(new String[]{fields[0], fields[1], fields[2], "" +
                        helper.parseDateTime(fields[3], lang, true), "" + helper.parseDateTime(fields[4], lang, true)
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the company record. The second-last field is a settings object, saved whole through
     * saveSettingJson, that supplies two image names. The last field is a contact object supplying
     * two values. If the stored row has the same change time in column 3, nothing is written;
     * otherwise old images are deleted and the row is updated, or inserted when none exists.
     */
    private void syncCompany(String json) {
        ensureDatabase();
        try {
            String[] fields = extractFields(new JSONObject(json.trim()), context.getResources().getStringArray(ResArrays.company_keys));
            String imagePath = helper.getLocalImagePath("tbl_company");
            String lang = context.getResources().getString(ResIds.datepattern);
            if (fields == null) {
                return;
            }
            // Defaults used when the settings field is not a JSON object.
            String[] images = {"", ""};
            String infoJson = fields[fields.length - 2];
            if (detectJsonType(infoJson) == 1) {
                JSONObject infoJsonObj = new JSONObject(infoJson);
                String[] info = extractFields(infoJsonObj, context.getResources().getStringArray(ResArrays.company_info_keys));
                if (info != null) {
                    images = new String[]{info[4], info[5]};
                }
                helper.saveSettingJson(infoJsonObj);
            }
            String contactJson = fields[fields.length - 1];
            String[] contactInfo;
            if (detectJsonType(contactJson) == 1) {
                contactInfo = extractFields(new JSONObject(contactJson), context.getResources().getStringArray(ResArrays.company_contact_keys));
            } else {
                // Two empty values when the contact field is not a JSON object.
                contactInfo = new String[]{"", ""};
            }
            String[] localRow = helper.getLocalDatabase().findRowById("tbl_company", Integer.parseInt(fields[0]));
            long modifiedAt = helper.parseDateTime(fields[4], lang, true);
            long expiresAt = helper.parseDateTime(fields[3], lang, true);
            // Runs before the unchanged check, so an expiry before the end of today resets the
            // network-listener flag on every call.
            if (expiresAt < helper.getEndOfDayMillis()) {
                helper.saveNetworkListenerFlag(context, context.getResources().getString(ResIds.networkRestart), 0);
            }
            if (localRow != null) {
                if (modifiedAt == Long.parseLong(localRow[3])) {
                    return;
                }
                if (localRow[1].trim().length() > 0) {
                    helper.deleteFile(imagePath + localRow[1]);
                }
                if (localRow[2].trim().length() > 0) {
                    helper.deleteFile(imagePath + localRow[2]);
                }
                helper.getLocalDatabase().updateCompany(new String[]{fields[1], contactInfo[0], contactInfo[1], images[0], images[1],
                        helper.buildImageName(images[0], 1, fields[0]), helper.buildImageName(images[1], 5, fields[0]),
                        "" + helper.parseDateTime(fields[2], lang, true), "" + expiresAt, "" + modifiedAt
                }, Integer.parseInt(fields[0]));
            } else {
                helper.getLocalDatabase().insertCompany(new String[]{fields[0], fields[1], contactInfo[0], contactInfo[1], images[0], images[1],
                        helper.buildImageName(images[0], 1, fields[0]), helper.buildImageName(images[1], 5, fields[0]),
                        "" + helper.parseDateTime(fields[2], lang, true), "" + expiresAt, "" + modifiedAt
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reorders attachment rows for display and finds the first non-blank title, in column 2. Each
     * result row holds columns 0, 1, 2, 5 and 3, the image name from column 3, column 4, its image
     * name, then column 8. Slot 0 holds these rows, with null kept for unreadable elements; slot 1
     * holds {{title}}. Returns null when parseRows finds nothing.
     */
    private String[][][] parseAttachments(String json, String[] keys) {
        String[][] rows = parseRows(json, keys);
        if (rows == null) {
            return null;
        }
        int count = rows.length;
        String[][][] result = new String[2][][];
        result[0] = new String[count][];
        String firstTitle = "";
        for (int i = 0; i < count; i++) {
            if (rows[i] != null) {
                if (firstTitle.isEmpty() && rows[i][2] != null && !rows[i][2].trim().isEmpty()) {
                    firstTitle = rows[i][2];
                }
                result[0][i] = new String[]{rows[i][0], rows[i][1], rows[i][2], rows[i][5], rows[i][3],
                        helper.buildImageName(rows[i][3], 4, rows[i][0] + "_" + rows[i][1] + "_" + rows[i][5]), rows[i][4],
                        helper.buildImageName(rows[i][4], 2, rows[i][0] + "_" + rows[i][1] + "_" + rows[i][5]), rows[i][8]};
            }
        }
        result[1] = new String[][]{{firstTitle}};
        return result;
    }

    /**
     * Parses a data array into three Vectors for display without storing anything: records,
     * attachment lists, and the extra entries parseRecords returns for articles and contacts.
     * Tables other than tbl_article and tbl_contact use the product keys. An empty tag Vector is
     * replaced by null, and the method returns null when the text is not an array or no element
     * was read.
     */
    private Object[] parseRecordSets(String json, String tableName) {
        ensureDatabase();
        if (detectJsonType(json) != 2) {
            return null;
        }
        Vector<String[]> records = new Vector<>();
        Vector<String[][]> attachments = new Vector<>();
        Vector<String[]> tags = new Vector<>();
        String dateFormat = context.getResources().getString(ResIds.datepattern);
        String[] fieldKeys;
        Resources resources;
        int attachKeysId;
        if (!tableName.equals("tbl_article")) {
            if (!tableName.equals("tbl_contact")) {
                fieldKeys = context.getResources().getStringArray(ResArrays.products_keys);
                resources = context.getResources();
                attachKeysId = ResArrays.product_attach_keys;
            } else {
                fieldKeys = context.getResources().getStringArray(ResArrays.contacts_keys);
                resources = context.getResources();
                attachKeysId = ResArrays.contact_attach_keys;
            }
        } else {
            fieldKeys = context.getResources().getStringArray(ResArrays.articles_keys);
            resources = context.getResources();
            attachKeysId = ResArrays.article_attach_keys;
        }
        String[] attachKeys = resources.getStringArray(attachKeysId);
        try {
            JSONArray array = new JSONArray(json.trim());
            int count = array.length();
            for (int i = 0; i < count; i++) {
                JSONObject obj = array.getJSONObject(i);
                if (obj != null) {
                    String[][][] parsed = parseRecords(extractFields(obj, fieldKeys), tableName, dateFormat, attachKeys);
                    records.add(parsed[0][0]);
                    if (parsed[0][1] != null) {
                        tags.add(parsed[0][1]);
                    }
                    attachments.add(parsed[1]);
                }
            }
        } catch (Exception ex) {
            // A failure stops the loop but keeps the elements already parsed.
            ex.printStackTrace();
        }
        // Records and attachments are added together, so both are empty exactly when no element
        // was read.
        if (records.size() < 1 && attachments.size() < 1) {
            return null;
        }
        return new Object[]{records, attachments, tags.size() >= 1 ? tags : null};
    }

    /**
     * Reads an upload reply body as one object and returns {id, order time, upload time, points,
     * expiry}, with dates parsed by datepattern. An id or expiry given as JSON null becomes '0' or
     * ''. Any missing key throws and gives null.
     */
    private String[] parseLoginResponse(HttpResponse response) {
        String[] result = null;
        try {
            String body = readBody(response);
            if (detectJsonType(body) != 1) return null;
            JSONObject json = new JSONObject(body.trim());
            String id = json.getString(context.getResources().getString(ResIds.key_id));
            String keyId = id != null && id.equalsIgnoreCase("null") ? "0" : id;
            String dateFormat = context.getResources().getString(ResIds.datepattern);
            String expiry = json.getString(context.getResources().getString(ResIds.loyalty_expire));
            String expiryValue = expiry.equalsIgnoreCase("null") ? "" : expiry;
            result = new String[]{
                    keyId,
                    "" + helper.parseDateTime(json.getString(context.getResources().getString(ResIds.loyalty_orderDate)), dateFormat, true),
                    "" + helper.parseDateTime(json.getString(context.getResources().getString(ResIds.loyalty_uploadDate)), dateFormat, true),
                    json.getString(context.getResources().getString(ResIds.loyalty_points)),
                    expiryValue
            };
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Uploads a basket as one JSON body. The header object comes from order_info_keys and
     * headerValues, with header key 7 forced to '1' and the last header key holding an array of
     * item objects. After a 401 it re-authenticates and retries once. It returns the parsed reply
     * only for status 201, and null otherwise or on any exception, such as a non-numeric last
     * value.
     */
    public String[] uploadBasket(String url, String[][] basketRows, String[] headerValues) {
        ensureDatabase();
        String[] itemKeys = context.getResources().getStringArray(ResArrays.basket_upload_keys);
        String[] itemKeysExtended = new String[itemKeys.length + 1];
        String[] headerKeys = context.getResources().getStringArray(ResArrays.order_info_keys);
        JSONArray items = new JSONArray();
        int rowCount = basketRows.length;
        // The extended key list is the item keys plus the maxQty key at the end.
        System.arraycopy(itemKeys, 0, itemKeysExtended, 0, itemKeys.length);
        itemKeysExtended[itemKeys.length] = context.getResources().getString(ResIds.basket_maxQty);
        try {
            for (int i = 0; i < rowCount; i++) {
                if (basketRows[i] != null) {
                    String[] row;
                    String[] keys;
                    // Rows whose last value is below 1 are sent without that value
                    if (Integer.parseInt(basketRows[i][basketRows[i].length - 1]) < 1) {
                        int length = basketRows[i].length - 1;
                        row = new String[length];
                        System.arraycopy(basketRows[i], 0, row, 0, length);
                        keys = itemKeys;
                    } else {
                        // A row ending in '5' keeps its last value and is sent with the extended
                        // keys, so that value goes under the maxQty key. A row longer than its key
                        // list throws and ends the upload with null.
                        row = basketRows[i];
                        keys = itemKeysExtended;
                    }
                    items.put(toJsonObject(keys, row));
                }
            }
            JSONObject header = toJsonObject(headerKeys, headerValues);
            // Set after toJsonObject, so it replaces any value headerValues gave that key.
            header.put(headerKeys[7], "1");
            // The items array goes under the last header key, replacing any value already there.
            header.put(headerKeys[headerKeys.length - 1], items);
            HttpResponse response = sendPostRequest(url, header.toString());
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 401) {
                // One retry with a fresh token; a second 401 is not retried and fails the 201
                // check.
                authenticate(helper.getApiUrl(), helper.getCustomerCredentials(context), helper.getLocalDatabase().getCustomer());
                response = sendPostRequest(url, header.toString());
                statusCode = response.getStatusLine().getStatusCode();
            }
            if (statusCode != 201) return null;
            return parseLoginResponse(response);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Sends a GET and returns its body text, '404', '500' or null, as sendRequest gives them. When
     * authToken is empty it first gets a token by the same rules as syncAll: re-authenticate on an
     * expired login, otherwise load the saved token and authenticate only if none is saved. The
     * URL is prefix + path plus the query built from the given keys and values.
     */
    public String buildUrl(String prefix, String path, String[] paramKeys, String[] paramVals) {
        ensureDatabase();
        String apiUrl = helper.getApiUrl();
        String[] credentials = helper.getCustomerCredentials(context);
        String token = authToken;
        if (token == null || token.isEmpty()) {
            if (helper.isLoginExpired(context)) {
                authenticate(apiUrl, credentials, helper.getLocalDatabase().getCustomer());
            } else {
                String savedToken = helper.getApiLoginToken(context);
                authToken = savedToken;
                if (savedToken == null || savedToken.isEmpty()) {
                    authenticate(apiUrl, credentials, helper.getLocalDatabase().getCustomer());
                }
            }
        }
        return sendRequest(prefix + path, paramKeys, paramVals);
    }
}
