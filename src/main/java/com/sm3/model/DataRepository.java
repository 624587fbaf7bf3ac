/*
 * Keeps the app's local SQLite data behind one SQLiteOpenHelper and turns every query result into
 * String rows. Fixed column-name arrays serve twice: create builds each table from them, and
 * insert and update pair the i-th column with the i-th value, so each caller's value array must
 * follow that array's order. Most reads go through vector, which copies every cursor row into a
 * String[] and yields null instead of an empty result; rows, row, column, value, count and groupBy
 * reshape that output. Display queries are built from shared fragments such as ARTICLE_ROW,
 * PRODUCT_ROW and BASKET_ROW, whose column order is the index layout callers read. Because
 * onCreate creates nothing, createTables has to run on a new database before other queries.
 */
package com.sm3.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * Local SQLite store of the synced server data (AppSync writes it), the basket, orders, buyers
 * and favourites. Every value is kept as text; dates are ms since epoch. Rows are returned as
 * String arrays in the column order each reader indexes.
 */
public class DataRepository {
    /**
     * Each array fixes both the table's column order and the meaning of the values passed to the
     * matching insert method; create makes _id an INTEGER PRIMARY KEY and every other column TEXT.
     * Update methods drop _id (and sometimes more) with without, so an update array starts at the
     * next column.
     */
    private static final String[] COMPANY = {"_id", "name", "title", "about", "logo_url", "banner_url", "logo_local", "banner_local", "created", "expires", "modified"};
    private static final String[] CATEGORY = {"_id", "name", "parent_id", "priority", "created", "modified"};
    private static final String[] TAGS = {"_id", "name", "image", "created", "modified"};
    /**
     * updateArticle drops _id and favourite from these 19 columns, so an update array holds the
     * other 17 values in this order and a favourite flag set on the device survives a re-sync.
     */
    private static final String[] ARTICLE = {"_id", "f1", "f2", "title", "promo", "hidden", "favourite", "logo_url", "banner_url", "logo_local", "banner_local", "body", "lat", "lng", "created", "modified", "expires", "display_date", "layout"};
    /**
     * Of these 26 columns, updateProduct also drops _id and favourite, leaving 24 values per
     * update. currency_id and promoParam are already listed here, so tables made by createTables
     * have them without the onUpgrade steps.
     */
    private static final String[] PRODUCT = {"_id", "f1", "name", "promo_percent", "product_status_id", "favourite", "logo_url", "banner_url", "logo_local", "banner_local", "body", "lat", "lng", "f11", "created", "modified", "layout", "price", "f16", "promo_type_id", "currency_id", "promo_price", "promoParam", "promo_date", "f22", "f23"};
    private static final String[] CONTACT = {"_id", "f1", "name", "hidden", "f11", "logo_url", "banner_url", "logo_local", "banner_local", "body", "lat", "lng", "created", "modified"};
    private static final String[] APP_SETTING = {"_id", "f1", "f2", "title", "promo", "hidden", "logo_url", "banner_url", "logo_local", "banner_local", "body", "lat", "lng", "created", "modified", "expires", "display_date", "layout"};
    private static final String[] FEATURE = {"_id", "f1", "f2", "title", "promo", "hidden", "logo_url", "banner_url", "logo_local", "banner_local", "body", "lat", "lng", "created", "modified", "expires", "display_date", "layout", "f16", "f17"};
    private static final String[] ATTACH = {"_id", "parent_id", "title", "image_url", "image_local", "thumb_url", "thumb_local", "extra", "priority", "created", "modified"};
    private static final String[] FILTER_GROUP = {"_id", "f1", "name", "type", "created", "modified"};
    private static final String[] CURRENCY = {"_id", "f1", "name", "symbol", "created", "modified"};
    private static final String[] PRODUCT_STATUS = {"_id", "name", "created", "modified"};
    private static final String[] PROMO_TYPE = {"_id", "f1", "f2", "created", "modified"};
    /**
     * No _id here: createOrderTable prepends one, so SQLite assigns the local id while
     * server_order_id links an order to its basket lines through tbl_order_basket.order_id.
     */
    private static final String[] ORDER = {"server_order_id", "company_id", "total", "status_text", "order_status_id", "points", "created", "updated", "order_date", "buyer_name", "buyer_phone", "buyer_address", "lat", "lng", "client_note", "remark"};
    /**
     * ORDER minus server_order_id, company_id and created, so updateOrder never changes an order's
     * identity, company or creation time.
     */
    private static final String[] ORDER_UPDATE = {"total", "status_text", "order_status_id", "points", "updated", "order_date", "buyer_name", "buyer_phone", "buyer_address", "lat", "lng", "client_note", "remark"};
    /**
     * Server lines list price before promo, cart lines promo before price; each caller must follow
     * its own array. Neither carries _id, and BASKET_CART has no status, so a cart insert takes
     * the table's default status 0 (open cart).
     */
    private static final String[] BASKET_SERVER = {"order_id", "product_id", "price", "promo", "quantity", "comment", "order_date", "upload_date", "status", "buyer_id", "currency_id"};
    private static final String[] BASKET_CART = {"product_id", "promo", "price", "quantity", "currency_id"};
    /**
     * Insert order for insertCustomer; BUYER_ROW reads these back in a different order, with
     * address before lat and lng.
     */
    private static final String[] BUYER = {"name", "phone", "dob", "lat", "lng", "address", "status"};

    /** Display date: "dd/MM" within the current year, "dd/MM/YYYY" otherwise. */
    private static String dateText(String column) {
        // The stored value is ms as text; SQLite converts it to a number for the division,
        // 'unixepoch' reads the whole seconds and 'localtime' shifts to device time. The
        // expression is inlined three times, so column must be a plain column reference.
        String t = column + " / 1000, 'unixepoch', 'localtime'";
        return "CASE WHEN strftime('%Y', " + t + ") = strftime('%Y', 'now', 'localtime') THEN strftime('%d/%m', " + t + ") ELSE strftime('%d/%m/%Y', " + t + ") END";
    }

    /**
     * Article display row: [0] _id [1] f1 [2] f2 [3] title [4] promo [5] logo_url [6] logo_local
     * [7] banner_url [8] banner_local [9] body [10] layout [11] display date text [12] lat [13]
     * lng [14] favourite [15] read_flag. Local names follow their urls here, unlike the table's
     * column order.
     */
    private static final String ARTICLE_ROW = "a._id, a.f1, a.f2, a.title, a.promo, a.logo_url, a.logo_local, a.banner_url, a.banner_local, a.body, a.layout, "
            + dateText("a.display_date") + ", a.lat, a.lng, a.favourite, a.read_flag";
    /** What the price readers take to calculatePromoValue: the promotion type's code and its config {"code": ...}, the currency's rate. */
    private static final String PROMO_CODE_AND_CONFIG = "IFNULL(pt.f2, ''), CASE WHEN pt.f2 IS NULL THEN '' ELSE '{\"code\":\"' || pt.f2 || '\"}' END";
    /**
     * Reads tbl_currency.symbol; when the product has no matching currency row it falls back to
     * '1', so multiplying by it leaves an amount unchanged.
     */
    private static final String CURRENCY_RATE = "IFNULL(c.symbol, '1')";
    /**
     * LEFT JOINs keep products that have no promotion type or currency. The aliases pt and c are
     * the ones PROMO_CODE_AND_CONFIG and CURRENCY_RATE refer to, so those fragments only work
     * after this FROM.
     */
    private static final String PRODUCTS = " FROM tbl_product p LEFT JOIN tbl_promoType pt ON pt._id = p.promo_type_id LEFT JOIN tbl_currency c ON c._id = p.currency_id";
    /**
     * Product display row: positions 0 to 15 follow ARTICLE_ROW's layout with name at [2],
     * promo_percent at [3] and f11 at [4], [11] being the modified date text; then [16] price [17]
     * currency_id [18] promotion code [19] its config [20] promoParam [21] currency rate [22]
     * product_status_id.
     */
    private static final String PRODUCT_ROW = "p._id, p.f1, p.name, p.promo_percent, p.f11, p.logo_url, p.logo_local, p.banner_url, p.banner_local, p.body, p.layout, "
            + dateText("p.modified") + ", p.lat, p.lng, p.favourite, p.read_flag, p.price, p.currency_id, " + PROMO_CODE_AND_CONFIG + ", p.promoParam, " + CURRENCY_RATE + ", p.product_status_id";
    /**
     * Contact row: [0] _id [1] f1 [2] name [3] logo_url [4] logo_local [5] banner_url [6]
     * banner_local [7] body [8] f11 [9] modified date text [10] lat [11] lng.
     */
    private static final String CONTACT_ROW = "_id, f1, name, logo_url, logo_local, banner_url, banner_local, body, f11, " + dateText("modified") + ", lat, lng";
    /**
     * Attachment row: [0] _id [1] parent_id [2] title [3] priority [4] image_url [5] image_local
     * [6] thumb_url [7] thumb_local [8] extra. getProductAttachments appends a body row of the
     * same nine-column shape.
     */
    private static final String ATTACH_ROW = "_id, parent_id, title, priority, image_url, image_local, thumb_url, thumb_local, extra";
    /**
     * Discount [8] is picked by the first matching case: promo of 0 or less gives 0; a line whose
     * order_id matches a stored order gives (price - promo) * qty; a promotion type with the code
     * named in the query gives promo * rate * qty; otherwise promo is a percent, so price 200, qty
     * 3, promo 10 gives line price 600 and discount 600 * 10 / 100 = 60. The fragment ends with
     * its FROM, so callers append only a WHERE.
     */
    private static final String BASKET_ROW = "b._id, b.product_id, p.name, b.quantity, b.price, b.promo, IFNULL(b.comment, ''), b.price * b.quantity, "
            + "CASE WHEN CAST(b.promo AS REAL) <= 0 THEN 0 WHEN EXISTS (SELECT 1 FROM tbl_order o WHERE o.server_order_id = b.order_id) THEN (b.price - b.promo) * b.quantity "
            + "WHEN pt.f2 = 'xz' THEN b.promo * " + CURRENCY_RATE + " * b.quantity ELSE b.price * b.quantity * b.promo / 100 END, b.product_id, b.promo_count, p.promoParam, p.product_status_id, p.promo_price, b.price, IFNULL(NULLIF(p.promo_type_id, ''), '0') "
            + "FROM tbl_order_basket b LEFT JOIN tbl_product p ON p._id = b.product_id LEFT JOIN tbl_promoType pt ON pt._id = p.promo_type_id LEFT JOIN tbl_currency c ON c._id = p.currency_id";
    /**
     * Column order differs from BUYER: [0] _id [1] name [2] phone [3] dob [4] address [5] lat [6]
     * lng.
     */
    private static final String BUYER_ROW = "SELECT _id, name, phone, dob, address, lat, lng FROM tbl_buyer";
    /**
     * Formats the updated ms as local day/month/year and 24-hour time.
     */
    private static final String ORDER_TIME = "strftime('%d/%m/%Y %H:%M', updated / 1000, 'unixepoch', 'localtime')";

    /**
     * Opens the file lazily; nothing touches the database until the first db() or getWritableDb
     * call.
     */
    private final DbHelper dbHelper;

    public DataRepository(Context context, String dbName, int dbVersion) {
        dbHelper = new DbHelper(context, dbName, dbVersion);
    }

    /** Tables are created by createTables; the steps of onUpgrade add the columns of later versions. */
    public static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context, String name, int version) {
            // A null cursor factory makes queries return the platform's default cursors.
            super(context, name, null, version);
        }

        /**
         * Deliberately empty: a new database has no tables until createTables runs, which is what
         * isOpen detects.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        /** Applies only the step named by newVersion, because callers run each step on its own from version 1. */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any other newVersion, including 2, runs no statement. Each ALTER assumes the table
            // lacks the column; on a table that already has it SQLite rejects the statement and
            // execSQL throws.
            if (newVersion == 3) {
                db.execSQL("ALTER TABLE tbl_product ADD COLUMN currency_id TEXT");
            } else if (newVersion == 4) {
                db.execSQL("ALTER TABLE tbl_order ADD COLUMN order_status_id TEXT");
            } else if (newVersion == 5) {
                db.execSQL("ALTER TABLE tbl_product ADD COLUMN promoParam TEXT");
            }
        }
    }

    public SQLiteOpenHelper getDbHelper() {
        return dbHelper;
    }

    /**
     * Returns the same open database instance that db() uses, so a transaction started by a caller
     * on it also covers this class's writes.
     */
    public SQLiteDatabase getWritableDb() {
        return dbHelper.getWritableDatabase();
    }

    private SQLiteDatabase db() {
        return dbHelper.getWritableDatabase();
    }

    // ---- query helpers ----

    private String[][] rows(String sql, String... args) {
        // Null when the query returns no row, never an empty array.
        Vector<String[]> v = vector(sql, args);
        return v == null ? null : v.toArray(new String[0][]);
    }

    /**
     * Every column is read with getString, so numbers come back as text and SQL NULL as a null
     * element. try-with-resources closes the cursor even if reading throws. An empty result
     * becomes null, so callers test for null rather than isEmpty.
     */
    private Vector<String[]> vector(String sql, String... args) {
        Vector<String[]> result = new Vector<>();
        try (Cursor c = db().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                String[] r = new String[c.getColumnCount()];
                for (int i = 0; i < r.length; i++) {
                    r[i] = c.getString(i);
                }
                result.add(r);
            }
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * Only the first row is returned but every row is still read, so queries that can match many
     * rows should carry their own LIMIT.
     */
    private String[] row(String sql, String... args) {
        Vector<String[]> v = vector(sql, args);
        return v == null ? null : v.get(0);
    }

    private String[] column(String sql, String... args) {
        Vector<String[]> v = vector(sql, args);
        // Keeps only the first column of each row, e.g. the ids of a SELECT p._id query.
        if (v == null) return null;
        String[] result = new String[v.size()];
        for (int i = 0; i < result.length; i++) result[i] = v.get(i)[0];
        return result;
    }

    private String value(String sql, String... args) {
        String[] r = row(sql, args);
        return r == null ? null : r[0];
    }

    /**
     * An aggregate like COUNT(*) always yields one row, so the 0 fallback only applies to queries
     * that return none; a non-integer first column throws NumberFormatException.
     */
    private int count(String sql, String... args) {
        String v = value(sql, args);
        return v == null ? 0 : Integer.parseInt(v);
    }

    /** Rows grouped by their first column. */
    private HashMap<String, Vector<String[]>> group(String sql, String... args) {
        return groupBy(0, sql, args);
    }

    /** Rows grouped by column key. */
    private HashMap<String, Vector<String[]>> groupBy(int key, String sql, String... args) {
        // Rows keep query order within each group; a null key value files its rows under the null
        // key. Null when the query returns no row.
        Vector<String[]> v = vector(sql, args);
        if (v == null) return null;
        HashMap<String, Vector<String[]>> map = new HashMap<>();
        for (String[] r : v) {
            Vector<String[]> list = map.get(r[key]);
            if (list == null) map.put(r[key], list = new Vector<>());
            list.add(r);
        }
        return map;
    }

    /** "(?,?,?)" for a comma-separated id list. */
    private static String marks(String[] ids) {
        // Three ids give "(?,?,?)"; an empty array gives "()", which SQLite accepts as a list that
        // matches nothing.
        StringBuilder b = new StringBuilder("(");
        for (int i = 0; i < ids.length; i++) b.append(i == 0 ? "?" : ",?");
        return b.append(")").toString();
    }

    private static String[] ids(String csv) {
        // Null gives an empty array, but "" gives one empty element, so marks makes "(?)" and the
        // query binds "". Spaces are trimmed: "3, 5" gives 3 and 5; String.split drops trailing
        // empty parts, so "3,5," also gives two ids.
        String[] parts = csv == null ? new String[0] : csv.split(",");
        for (int i = 0; i < parts.length; i++) parts[i] = parts[i].trim();
        return parts;
    }

    private static String[] join(String[] a, String... b) {
        // Keeps a's elements first, which lets callers order bind arguments the way their ? marks
        // appear in the SQL.
        String[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** 0 = newest change first, 1 = by name, otherwise by id. */
    private static String orderBy(int orderType, String nameColumn, String prefix) {
        // prefix is the table alias with its dot, or "" for an unaliased table; nameColumn is
        // passed whole because it differs per table.
        return orderType == 0 ? " ORDER BY " + prefix + "modified DESC" : orderType == 1 ? " ORDER BY " + nameColumn : " ORDER BY " + prefix + "_id";
    }

    /**
     * Pairs the i-th column with the i-th value and stops at the shorter array: surplus values are
     * ignored and unlisted columns take their default or NULL. Returns the new row id, or -1 when
     * SQLiteDatabase.insert fails; tables whose list lacks _id get one assigned by SQLite.
     */
    private long insert(String table, String[] columns, String[] values) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < columns.length && i < values.length; i++) cv.put(columns[i], values[i]);
        return db().insert(table, null, cv);
    }

    /**
     * Same pairing rule as insert; a null where updates every row of the table, which
     * markCompanySelected relies on.
     */
    private void update(String table, String[] columns, String[] values, String where, String... args) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < columns.length && i < values.length; i++) cv.put(columns[i], values[i]);
        db().update(table, cv, where, args);
    }

    /**
     * Removes every occurrence of each dropped name and keeps the rest in order, so values for the
     * result still follow the original array.
     */
    private static String[] without(String[] columns, String... dropped) {
        ArrayList<String> list = new ArrayList<>(Arrays.asList(columns));
        list.removeAll(Arrays.asList(dropped));
        return list.toArray(new String[0]);
    }

    // ---- schema ----

    private void create(String table, String[] columns, String extra) {
        // IF NOT EXISTS lets createTables run again without error. extra is appended after the
        // last column, so it must begin with ", " or be empty.
        StringBuilder b = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (");
        for (int i = 0; i < columns.length; i++) {
            b.append(i == 0 ? "" : ", ").append(columns[i]).append(columns[i].equals("_id") ? " INTEGER PRIMARY KEY" : " TEXT");
        }
        db().execSQL(b.append(extra).append(")").toString());
    }

    /** True once the database holds its tables. */
    public boolean isOpen() {
        // Only checks tbl_company, so it reports true even if a later create step never ran.
        return isTableExists("tbl_company");
    }

    /**
     * The create calls have no foreign keys between them, so their order does not matter.
     */
    public void createTables() {
        createCompanyTable();
        createCategoryTable();
        createCategoryTagTable();
        createTagsTable();
        createArticleTable();
        createArticleTagTable("tbl_article_tag");
        createArticleTagTable("tbl_article_filter_tag");
        createArticleAttachTable();
        createProductTable();
        createProductTagTable("tbl_product_tag");
        createProductTagTable("tbl_product_filter_tag");
        createProductAttachTable();
        createContactTable();
        createContactAttachTable();
        createAppSettingTable();
        createAppSettingAttachTable();
        createAppSettingTagTable();
        createFeatureTable();
        createFeatureAttachTable();
        createFeatureTagFilterGroupTable();
        createFilterGroupTable();
        createProductFilterGroupTable();
        createCurrencyTable();
        createProductStatusTable();
        createPromoTypeTable();
        createOrderTable();
        createOrderBasketTable();
        createBuyerTable();
    }

    public boolean isTableExists(String table) {
        return count("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", table) > 0;
    }

    public boolean isColumnExists(String table, String column) {
        try (Cursor c = db().rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                if (column.equals(c.getString(c.getColumnIndexOrThrow("name")))) return true;
            }
        }
        return false;
    }

    public void createCompanyTable() {
        // sync_time, last_sync and selected are not in COMPANY, so insertCompany never sets them;
        // selected starts as '0' until markCompanySelected.
        create("tbl_company", COMPANY, ", sync_time TEXT, last_sync TEXT, selected TEXT DEFAULT '0'");
    }

    public void createCategoryTable() {
        create("tbl_category", CATEGORY, "");
    }

    public void createCategoryTagTable() {
        create("tbl_cat_tag", new String[]{"category_id", "tag_id"}, "");
    }

    public void createTagsTable() {
        create("tbl_tags", TAGS, "");
    }

    public void createArticleTable() {
        // read_flag starts at '0', so every inserted article counts as unread for getNewArticles
        // and getPendingNotificationCount until updateReadStatus changes it.
        create("tbl_article", ARTICLE, ", read_flag TEXT DEFAULT '0'");
    }

    public void createArticleTagTable(String table) {
        create(table, new String[]{"article_id", "tag_id"}, "");
    }

    public void createArticleAttachTable() {
        create("tbl_article_attach", ATTACH, "");
    }

    public void createProductTable() {
        // Same unread default as articles.
        create("tbl_product", PRODUCT, ", read_flag TEXT DEFAULT '0'");
    }

    public void createProductTagTable(String table) {
        create(table, new String[]{"product_id", "tag_id"}, "");
    }

    public void createProductAttachTable() {
        create("tbl_product_attach", ATTACH, "");
    }

    public void createContactTable() {
        create("tbl_contact", CONTACT, "");
    }

    public void createContactAttachTable() {
        create("tbl_contact_attach", ATTACH, "");
    }

    public void createAppSettingTable() {
        create("tbl_app_setting", APP_SETTING, "");
    }

    public void createAppSettingAttachTable() {
        create("tbl_app_setting_attach", ATTACH, "");
    }

    public void createAppSettingTagTable() {
        create("tbl_app_setting_tag", new String[]{"app_setting_id", "tag_id"}, "");
    }

    public void createFeatureTable() {
        create("tbl_feature", FEATURE, "");
    }

    public void createFeatureAttachTable() {
        create("tbl_feature_attach", ATTACH, "");
    }

    public void createFeatureTagFilterGroupTable() {
        create("tbl_feature_tag_filter_group", new String[]{"feature_id", "group_id", "type"}, "");
    }

    public void createFilterGroupTable() {
        // _id is added as a plain INTEGER after the other columns, not as the primary key, so one
        // _id can exist under several types; insertFilterGroup names its columns, so the changed
        // position does not matter.
        create("tbl_filter_group", without(FILTER_GROUP, "_id"), ", _id INTEGER");
    }

    public void createProductFilterGroupTable() {
        create("tbl_product_filter_group", new String[]{"product_id", "group_id", "type"}, "");
    }

    public void createCurrencyTable() {
        create("tbl_currency", CURRENCY, "");
    }

    public void createProductStatusTable() {
        create("tbl_productStatus", PRODUCT_STATUS, "");
    }

    public void createPromoTypeTable() {
        create("tbl_promoType", PROMO_TYPE, "");
    }

    public void createOrderTable() {
        create("tbl_order", join(new String[]{"_id"}, ORDER), "");
    }

    public void createOrderBasketTable() {
        // status is taken out of the TEXT columns and re-added as INTEGER DEFAULT 0, so cart
        // inserts start as open lines; promo_count starts at '0'.
        create("tbl_order_basket", join(new String[]{"_id"}, without(BASKET_SERVER, "status")),
                ", status INTEGER DEFAULT 0, promo_count TEXT DEFAULT '0'");
    }

    public void createBuyerTable() {
        create("tbl_buyer", join(new String[]{"_id"}, BUYER), "");
    }

    // ---- generic ----

    public int countRows(String table) {
        return count("SELECT COUNT(*) FROM " + table);
    }

    /** Favourite rows of the company in tbl_article or tbl_product. */
    public int countRows(String companyId, String table) {
        // Counts rows whose favourite is the text '1', so the table must have a favourite column,
        // as tbl_article and tbl_product do.
        return count("SELECT COUNT(*) FROM " + table + " WHERE favourite = '1'");
    }

    public boolean hasRows(String table, String where) {
        // where is raw SQL with no bind arguments, so callers must quote text values themselves.
        return row("SELECT 1 FROM " + table + " WHERE " + where) != null;
    }

    /** A null where deletes every row. */
    public void deleteWhere(String table, String where) {
        // Both table and where go into SQLiteDatabase.delete as given, with no arguments to bind.
        db().delete(table, where, null);
    }

    public void deleteRowById(String table, int id) {
        db().delete(table, "_id = ?", new String[]{"" + id});
    }

    /** {_id, local image 1, local image 2, modified} or null. */
    public String[] findRowById(String table, int id) {
        // The table must have logo_local, banner_local and modified columns, as the company,
        // article, product and contact tables do.
        return row("SELECT _id, logo_local, banner_local, modified FROM " + table + " WHERE _id = ?", "" + id);
    }

    /** Newest modified time of the table, 0 when it is empty. */
    public long getLastSyncTime(String table) {
        // MAX over an empty table still returns one row holding NULL, so value gives null and the
        // method returns 0.
        String v = value("SELECT MAX(CAST(modified AS INTEGER)) FROM " + table);
        return v == null ? 0L : Long.parseLong(v);
    }

    public void updateSyncTime(String table, int id, long ms) {
        update(table, new String[]{"sync_time"}, new String[]{"" + ms}, "_id = ?", "" + id);
    }

    public void updateLastSync(String companyId) {
        update("tbl_company", new String[]{"last_sync"}, new String[]{"" + System.currentTimeMillis()}, "_id = ?", companyId);
    }

    /** {company id, last sync ms} of the company synced last, or null. */
    public String[] getLastSyncDetail() {
        // Casts last_sync so that stamps order numerically rather than as text.
        return row("SELECT _id, last_sync FROM tbl_company WHERE last_sync IS NOT NULL ORDER BY CAST(last_sync AS INTEGER) DESC LIMIT 1");
    }

    public void markCompanySelected(String companyId) {
        // Clears every company first and then marks one, so at most one row has selected = '1',
        // the one getCurrentCompanyInfo reads; there is no transaction around the two steps.
        update("tbl_company", new String[]{"selected"}, new String[]{"0"}, null);
        update("tbl_company", new String[]{"selected"}, new String[]{"1"}, "_id = ?", companyId);
    }

    public int countCompanyRows(String companyId) {
        // _id is the primary key, so this is 0 or 1.
        return count("SELECT COUNT(*) FROM tbl_company WHERE _id = ?", companyId);
    }

    // ---- company ----

    public void insertCompany(String[] values) {
        insert("tbl_company", COMPANY, values);
    }

    public void updateCompany(String[] values, int id) {
        // values start at name, the column after _id in COMPANY, and may carry all ten remaining
        // columns.
        update("tbl_company", without(COMPANY, "_id"), values, "_id = ?", "" + id);
    }

    /**
     * Column order differs from COMPANY: urls before local names, and title, about and expires
     * last.
     */
    private static final String COMPANY_ROW = "SELECT _id, name, logo_url, banner_url, logo_local, banner_local, created, modified, title, about, expires FROM tbl_company";

    /** [0] id [1] name [2]/[3] logo/banner url [4]/[5] logo/banner local [8] title [9] about [10] expiry ms. */
    public String[] getCompanyInfoById(int id) {
        return row(COMPANY_ROW + " WHERE _id = ?", "" + id);
    }

    public String[] getCurrentCompanyInfo() {
        // Null when no company has been marked selected.
        return row(COMPANY_ROW + " WHERE selected = '1'");
    }

    // ---- categories, tags, settings ----

    public void insertCategory(String[] values) {
        insert("tbl_category", CATEGORY, values);
    }

    public void updateCategory(String[] values, int id) {
        update("tbl_category", without(CATEGORY, "_id"), values, "_id = ?", "" + id);
    }

    public void insertCategoryTag(String[] values) {
        insert("tbl_cat_tag", new String[]{"category_id", "tag_id"}, values);
    }

    public void insertTagRow(String[] values) {
        insert("tbl_tags", TAGS, values);
    }

    public void updateTag(String[] values, int id) {
        update("tbl_tags", without(TAGS, "_id"), values, "_id = ?", "" + id);
    }

    /** Product-tag links, plain and filter tags alike. */
    private static final String PRODUCT_TAGS = "(SELECT product_id, tag_id FROM tbl_product_tag UNION SELECT product_id, tag_id FROM tbl_product_filter_tag)";

    /** Categories: [0] id [1] name [2] comma-separated ids of the products carrying the category's tags. */
    public String[][] getCategoryRows(String companyId, String filter, boolean promo, String tags) {
        // Inner joins leave out categories with no tag links or no tagged products. priority is
        // text, so the ORDER BY compares it as text.
        return rows("SELECT c._id, c.name, group_concat(DISTINCT pt.product_id) FROM tbl_category c JOIN tbl_cat_tag t ON t.category_id = c._id JOIN "
                + PRODUCT_TAGS + " pt ON pt.tag_id = t.tag_id GROUP BY c._id ORDER BY c.priority");
    }

    /** Tags of the product ids whose name starts with prefix: [0] id [1] name [2] those of the product ids it tags [3] image [4] key [5] label; none is an empty array. */
    public String[][] getTagRows(String idsCsv, String namePrefix, int a, int b) {
        String[] ids = ids(idsCsv);
        // The product ids are bound first and the prefix last, matching the order of their ?
        // marks; an empty prefix becomes "%" and matches every tag name.
        Vector<String[]> v = vector("SELECT t._id, t.name, group_concat(pt.product_id), t.image, t._id, t.name FROM tbl_tags t "
                + "JOIN " + PRODUCT_TAGS + " pt ON pt.tag_id = t._id WHERE pt.product_id IN " + marks(ids)
                + " AND t.name LIKE ? GROUP BY t._id ORDER BY t.name", join(ids, namePrefix + "%"));
        // Unlike most readers, returns an empty array instead of null when nothing matches.
        return v == null ? new String[0][] : v.toArray(new String[0][]);
    }

    /** Categories of the given ids (or all) as getCategoryRows gives them, [3]/[4] image url/local (none kept). */
    public String[][] getCategories(String companyId, String containedIds, boolean withTags, String filter) {
        String[] ids = ids(filter);
        // A null or "" filter adds no WHERE and binds nothing; "3,7" gives WHERE c._id IN (?,?)
        // bound to 3 and 7.
        String where = ids.length > 0 && !ids[0].isEmpty() ? " WHERE c._id IN " + marks(ids) : "";
        return rows("SELECT c._id, c.name, group_concat(DISTINCT pt.product_id), NULL, NULL FROM tbl_category c JOIN tbl_cat_tag t ON t.category_id = c._id JOIN "
                + PRODUCT_TAGS + " pt ON pt.tag_id = t.tag_id" + where + " GROUP BY c._id ORDER BY c.priority", where.isEmpty() ? new String[0] : ids);
    }

    /** Main product categories (no parent) for the menu. */
    public String[][] getProductCategories(int graphicId) {
        // A NULL, '' or '0' parent_id all count as top level.
        return rows("SELECT _id, name FROM tbl_category WHERE IFNULL(parent_id, '0') IN ('', '0') ORDER BY priority");
    }

    /** Article tags of promotion articles (promo) or of plain articles, for the menu. */
    public String[][] getArticleCategories(int graphicId, boolean promo) {
        // promo is text; a value that does not start with a number casts to 0 and so counts as a
        // plain article.
        return rows("SELECT DISTINCT t._id, t.name FROM tbl_tags t JOIN tbl_article_tag at ON at.tag_id = t._id JOIN tbl_article a ON a._id = at.article_id WHERE "
                + (promo ? "CAST(a.promo AS INTEGER) > 0" : "CAST(a.promo AS INTEGER) <= 0") + " ORDER BY t.name");
    }

    public String[][] getSubCategories(int id) {
        return rows("SELECT _id, name FROM tbl_category WHERE parent_id = ? ORDER BY priority", "" + id);
    }

    /** The first main category, [0] = id. */
    public String[] getCurrentSelection() {
        // Same top-level rule and order as getProductCategories, cut to the first row.
        return row("SELECT _id, name FROM tbl_category WHERE IFNULL(parent_id, '0') IN ('', '0') ORDER BY priority LIMIT 1");
    }

    public String getCustomCategoryId(String companyId, String name, int type) {
        // Name match is exact; with several matches the first row read is used.
        return value("SELECT _id FROM tbl_category WHERE name = ?", name);
    }

    /** Body of the app setting titled key. */
    public String getSettingValue(String key) {
        // Null when no setting has that title.
        return value("SELECT body FROM tbl_app_setting WHERE title = ?", key);
    }

    // ---- articles ----

    public void insertArticle(String[] values) {
        insert("tbl_article", ARTICLE, values);
    }

    public void updateArticle(String[] values, int id) {
        update("tbl_article", without(ARTICLE, "_id", "favourite"), values, "_id = ?", "" + id);
    }

    public void insertArticleTag(String[] values, String table) {
        insert(table, new String[]{"article_id", "tag_id"}, values);
    }

    public void insertArticleAttach(String[] values) {
        insert("tbl_article_attach", ATTACH, values);
    }

    private String[][] attachFiles(String table, String parentId) {
        // Table name is concatenated, so only the fixed attachment table names passed by the
        // callers below are used.
        return rows("SELECT _id, image_local, thumb_local FROM " + table + " WHERE parent_id = ?", parentId);
    }

    /** {_id, local image, local thumbnail} per attachment. */
    public String[][] getArticleAttachments(String articleId) {
        return attachFiles("tbl_article_attach", articleId);
    }

    private Vector<String[]> articles(String where, int orderType, String... args) {
        // where must start with a space, as each caller's does; orderType 2 sorts by _id.
        return vector("SELECT " + ARTICLE_ROW + " FROM tbl_article a" + where + orderBy(orderType, "a.title", "a."), args);
    }

    private static String promoClause(boolean promo) {
        // An empty or non-numeric promo casts to 0, so such articles land on the non-promotion
        // side.
        return promo ? "CAST(a.promo AS INTEGER) > 0" : "CAST(a.promo AS INTEGER) <= 0";
    }

    public Vector<String[]> getCompanyArticles(String companyId, String variant, int orderType) {
        return articles("", orderType);
    }

    public Vector<String[]> getFilteredArticles(String tag, String companyId, boolean promo, int orderType) {
        // The tag id is the only bind argument; the promotion condition is inlined.
        return articles(" JOIN tbl_article_tag t ON t.article_id = a._id WHERE t.tag_id = ? AND " + promoClause(promo), orderType, tag);
    }

    public Vector<String[]> getPromotionArticles(String companyId, int orderType) {
        return articles(" WHERE " + promoClause(true), orderType);
    }

    /** Articles carrying any of the tags named in the comma-separated filter (an item's tag names). */
    public Vector<String[]> getArticlesByCollection(String companyId, String filter, int orderType) {
        String[] names = ids(filter);
        // Matches on tag names, not ids: "Sale, New" binds Sale and New into the IN list.
        return articles(" WHERE a._id IN (SELECT t.article_id FROM tbl_article_tag t JOIN tbl_tags g ON g._id = t.tag_id WHERE g.name IN " + marks(names) + ")", orderType, names);
    }

    /** Articles linked in tagTable to any of the tags, all (or promotion only). */
    public Vector<String[]> getFilteredItems(String companyId, String variant, String tagsCsv, boolean all, String tagTable, int orderType) {
        String[] ids = ids(tagsCsv);
        // all = true leaves out the promotion condition, so every linked article is returned.
        return articles(" WHERE a._id IN (SELECT article_id FROM " + tagTable + " WHERE tag_id IN " + marks(ids) + ")"
                + (all ? "" : " AND " + promoClause(true)), orderType, ids);
    }

    public Vector<String[]> getArticlesByFilter(String tag, String companyId, boolean promo, String tagsCsv, String tagTable, int orderType) {
        String[] ids = ids(tagsCsv);
        // The single tag is bound before the tag ids, matching the order of the ? marks in the
        // SQL.
        return articles(" JOIN tbl_article_tag t ON t.article_id = a._id WHERE t.tag_id = ? AND " + promoClause(promo)
                + " AND a._id IN (SELECT article_id FROM " + tagTable + " WHERE tag_id IN " + marks(ids) + ")", orderType, join(new String[]{tag}, ids));
    }

    public Vector<String[]> getPromoTags(String companyId, String tagsCsv, boolean promo, String tagTable, int orderType) {
        String[] ids = ids(tagsCsv);
        return articles(" WHERE " + promoClause(promo) + " AND a._id IN (SELECT article_id FROM " + tagTable + " WHERE tag_id IN " + marks(ids) + ")", orderType, ids);
    }

    public Vector<String[]> searchArticles(String companyId, String text) {
        // SQLite LIKE ignores ASCII case, and a % or _ inside text also acts as a wildcard.
        // orderType 0 lists newest changes first.
        return articles(" WHERE a.title LIKE ? OR a.body LIKE ?", 0, "%" + text + "%", "%" + text + "%");
    }

    public Vector<String[]> getArticleById(String id) {
        // orderType 2 only sets ORDER BY _id; at most one row matches the id.
        return articles(" WHERE a._id = ?", 2, id);
    }

    /**
     * Articles (or promotions) changed since the last notification check, newest first: [0] id [1] title [2] promo %
     * [3] logo url [4] its local name [5] modified ms [6] table name.
     */
    public String[][] getNewArticles(String companyId, int since) {
        // Bind arguments are strings, but CAST(... AS INTEGER) gives the left side integer
        // affinity, so since is compared as a number. The constant last column tells callers which
        // table to pass to updateReadStatus.
        return rows("SELECT _id, title, promo, logo_url, logo_local, modified, 'tbl_article' FROM tbl_article WHERE CAST(promo AS INTEGER) <= 0 AND read_flag = '0' AND CAST(modified AS INTEGER) > ? ORDER BY CAST(modified AS INTEGER) DESC", "" + since);
    }

    public String[][] getNewDiscounts(String companyId, int since) {
        // Same as getNewArticles but for articles whose promo is above 0.
        return rows("SELECT _id, title, promo, logo_url, logo_local, modified, 'tbl_article' FROM tbl_article WHERE CAST(promo AS INTEGER) > 0 AND read_flag = '0' AND CAST(modified AS INTEGER) > ? ORDER BY CAST(modified AS INTEGER) DESC", "" + since);
    }

    public int getPendingNotificationCount(String companyId) {
        // Counts unread articles of both kinds, promotions included.
        return count("SELECT COUNT(*) FROM tbl_article WHERE read_flag = '0'");
    }

    /** Articles shown between from and to, one row each: [0] article id [1] title [2] an attachment's image url (one with an image, if any) [3] its local name. */
    public String[][] getArticlesInDateRange(String companyId, long from, long to, int limit) {
        // An article counts when display_date is at or before to and it either never expires
        // (expires 0 or less) or expires at or after from. The inner join drops articles with no
        // attachment; SQLite takes t.image_local from the row that gave MAX(t.image_url), so [2]
        // and [3] belong together, and NULL urls lose to any url.
        return rows("SELECT a._id, a.title, MAX(t.image_url), t.image_local FROM tbl_article a JOIN tbl_article_attach t ON t.parent_id = a._id "
                + "WHERE CAST(a.display_date AS INTEGER) <= ? AND (CAST(a.expires AS INTEGER) <= 0 OR CAST(a.expires AS INTEGER) >= ?) GROUP BY a._id LIMIT ?", "" + to, "" + from, "" + limit);
    }

    /**
     * Each row pairs one of an article's plain tags with one of its filter tags; the fragment ends
     * in WHERE so callers append a condition.
     */
    private static final String ARTICLE_FILTER_TAGS = "SELECT DISTINCT f._id, tg.name, f.name FROM tbl_article a JOIN tbl_article_tag t ON t.article_id = a._id JOIN tbl_tags tg ON tg._id = t.tag_id "
            + "JOIN tbl_article_filter_tag ft ON ft.article_id = a._id JOIN tbl_tags f ON f._id = ft.tag_id WHERE ";

    /** Filter tags of all articles (or of promotions only), per tag name: [0] filter tag id [1] tag name [2] filter tag name. */
    public HashMap<String, Vector<String[]>> getAllTagMap(String companyId, boolean promo) {
        // Without promo the condition is the always-true 1, so every article's pairs are grouped
        // under the plain tag name at [1].
        return groupBy(1, ARTICLE_FILTER_TAGS + (promo ? promoClause(true) : "1"));
    }

    public HashMap<String, Vector<String[]>> getTagMap(String companyId, boolean promo, String tag) {
        // Limits the pairs to articles with one plain tag, bound last.
        return groupBy(1, ARTICLE_FILTER_TAGS + promoClause(promo) + " AND t.tag_id = ?", tag);
    }

    /** Attachment display rows of an article. */
    public String[][] getArticleDetailRows(String articleId) {
        return rows("SELECT " + ATTACH_ROW + " FROM tbl_article_attach WHERE parent_id = ? ORDER BY CAST(priority AS INTEGER)", articleId);
    }

    /** Favourite rows of the table; the last element of each row is the table name. */
    public Vector<String[]> queryTable(String companyId, String table) {
        // Any table name other than tbl_article returns product rows; the table name is added as
        // the last column of each row.
        return table.equals("tbl_article")
                ? vector("SELECT " + ARTICLE_ROW + ", 'tbl_article' FROM tbl_article a WHERE a.favourite = '1'")
                : vector("SELECT " + PRODUCT_ROW + ", 'tbl_product'" + PRODUCTS + " WHERE p.favourite = '1'");
    }

    public void setArticleFavourite(int state, String id) {
        update("tbl_article", new String[]{"favourite"}, new String[]{"" + state}, "_id = ?", id);
    }

    public void updateReadStatus(String table, int id, int flag) {
        // The flag is stored as text, so flag 0 gives '0', the value the unread queries match.
        update(table, new String[]{"read_flag"}, new String[]{"" + flag}, "_id = ?", "" + id);
    }

    // ---- products ----

    public void insertProduct(String[] values) {
        insert("tbl_product", PRODUCT, values);
    }

    public void updateProduct(String[] values, int id) {
        // values hold the 24 columns left after _id and favourite, in PRODUCT order.
        update("tbl_product", without(PRODUCT, "_id", "favourite"), values, "_id = ?", "" + id);
    }

    public void insertProductTag(String[] values, String table) {
        insert(table, new String[]{"product_id", "tag_id"}, values);
    }

    public void insertProductAttach(String[] values) {
        insert("tbl_product_attach", ATTACH, values);
    }

    public String[][] getProductAttachments(String productId) {
        return attachFiles("tbl_product_attach", productId);
    }

    /** Attachment display rows, then the description row whose [3] is noValue when the product has one. */
    public String[][] getProductAttachments(String productId, int noValue) {
        // The body row reuses ATTACH_ROW's shape: [0] and [1] the product id, [2] the body in the
        // title slot, [3] noValue in the priority slot, the rest empty. It is appended after the
        // attachments; null only when there are no attachments and no body.
        Vector<String[]> v = vector("SELECT " + ATTACH_ROW + " FROM tbl_product_attach WHERE parent_id = ? ORDER BY CAST(priority AS INTEGER)", productId);
        String body = value("SELECT body FROM tbl_product WHERE _id = ? AND IFNULL(body, '') != ''", productId);
        if (body != null) {
            if (v == null) v = new Vector<>();
            v.add(new String[]{productId, productId, body, "" + noValue, "", "", "", "", ""});
        }
        return v == null ? null : v.toArray(new String[0][]);
    }

    public String[][] getProductDetails(String productId) {
        // -10 marks the description row for callers that read [3].
        return getProductAttachments(productId, -10);
    }

    public void insertFilterGroup(String[] values) {
        // values follow FILTER_GROUP, so values[0] is the id and values[3] the type; the old (_id,
        // type) row is deleted first because _id is not a key in this table and a re-sync would
        // otherwise add a duplicate.
        db().delete("tbl_filter_group", "_id = ? AND type = ?", new String[]{values[0], values[3]});
        insert("tbl_filter_group", FILTER_GROUP, values);
    }

    public void updateFilterGroup(String[] values, String id, int type) {
        // values are {name, modified}.
        update("tbl_filter_group", new String[]{"name", "modified"}, values, "_id = ? AND type = ?", id, "" + type);
    }

    public boolean hasFilterGroup(String id, int type) {
        return row("SELECT 1 FROM tbl_filter_group WHERE _id = ? AND type = ?", id, "" + type) != null;
    }

    /** Deletes the group and its product links. */
    public void deleteProductFilterGroup(String id, int type) {
        // Removes the group and its product links by the same (id, type) pair, since ids repeat
        // across types.
        db().delete("tbl_filter_group", "_id = ? AND type = ?", new String[]{id, "" + type});
        db().delete("tbl_product_filter_group", "group_id = ? AND type = ?", new String[]{id, "" + type});
    }

    public void deleteProductFilterGroups(String productId, int type) {
        db().delete("tbl_product_filter_group", "product_id = ? AND type = ?", new String[]{productId, "" + type});
    }

    public void insertProductFilterGroup(String[] values) {
        insert("tbl_product_filter_group", new String[]{"product_id", "group_id", "type"}, values);
    }

    public void deleteFeatureFilterGroups(String featureId, int type) {
        db().delete("tbl_feature_tag_filter_group", "feature_id = ? AND type = ?", new String[]{featureId, "" + type});
    }

    public void insertFeatureFilterGroup(String[] values) {
        insert("tbl_feature_tag_filter_group", new String[]{"feature_id", "group_id", "type"}, values);
    }

    public void insertCurrency(String[] values) {
        insert("tbl_currency", CURRENCY, values);
    }

    public void updateCurrency(String[] values, String id) {
        // values are {name, symbol, modified}.
        update("tbl_currency", new String[]{"name", "symbol", "modified"}, values, "_id = ?", id);
    }

    public String getCurrencyId(String productId) {
        return value("SELECT currency_id FROM tbl_product WHERE _id = ?", productId);
    }

    public String getCurrencyName(String id) {
        // Returns the symbol column, the same column CURRENCY_RATE reads.
        return value("SELECT symbol FROM tbl_currency WHERE _id = ?", id);
    }

    public void insertProductStatus(String[] values) {
        insert("tbl_productStatus", PRODUCT_STATUS, values);
    }

    public void updateProductStatus(String[] values, String id) {
        update("tbl_productStatus", new String[]{"name", "modified"}, values, "_id = ?", id);
    }

    public void insertPromoType(String[] values) {
        insert("tbl_promoType", PROMO_TYPE, values);
    }

    public void updatePromoType(String[] values, String id) {
        update("tbl_promoType", new String[]{"f1", "f2", "modified"}, values, "_id = ?", id);
    }

    private Vector<String[]> products(String where, int orderType, String... args) {
        // where must begin with a space or be empty; orderType follows orderBy.
        return vector("SELECT " + PRODUCT_ROW + PRODUCTS + where + orderBy(orderType, "p.name", "p."), args);
    }

    /** Product display rows of the ids. */
    public Vector<String[]> getProductsByIds(String idsCsv, int orderType) {
        String[] ids = ids(idsCsv);
        // An empty id list gives IN () and so null.
        return products(" WHERE p._id IN " + marks(ids), orderType, ids);
    }

    public Vector<String[]> getProductList(String idsCsv, String companyId) {
        return getProductsByIds(idsCsv, 0);
    }

    public Vector<String[]> getProductsByCompany(String companyId, String tag) {
        return products(" WHERE p._id IN (SELECT product_id FROM tbl_product_tag WHERE tag_id = ?)", 0, tag);
    }

    /** Ids of the products carrying a tag of the category. */
    private static final String IN_CATEGORY = "(SELECT pt.product_id FROM " + PRODUCT_TAGS + " pt JOIN tbl_cat_tag c ON c.tag_id = pt.tag_id WHERE c.category_id = ?)";

    public Vector<String[]> queryProductsByOrder(String categoryId, String companyId, int orderType) {
        return products(" WHERE p._id IN " + IN_CATEGORY, orderType, categoryId);
    }

    public Vector<String[]> queryAllProductsByOrder(String companyId, int orderType) {
        return products("", orderType);
    }

    public Vector<String[]> queryFilteredProducts(String categoryId, String companyId, String tagsCsv, String tagTable, int orderType) {
        String[] ids = ids(tagsCsv);
        // The category id is bound first, then the tag ids, in the order of the ? marks.
        return products(" WHERE p._id IN " + IN_CATEGORY + " AND p._id IN (SELECT product_id FROM " + tagTable + " WHERE tag_id IN " + marks(ids) + ")",
                orderType, join(new String[]{categoryId}, ids));
    }

    public Vector<String[]> queryAllProductsByTags(String companyId, String tagsCsv, boolean all, String tagTable, int orderType) {
        String[] ids = ids(tagsCsv);
        return products(" WHERE p._id IN (SELECT product_id FROM " + tagTable + " WHERE tag_id IN " + marks(ids) + ")", orderType, ids);
    }

    public Vector<String[]> getProductById(String id, String companyId) {
        return products(" WHERE p._id = ?", 2, id);
    }

    /** Product rows as an array: promotion products (promo) or the others. */
    public String[][] getProductsByType(int companyId, boolean promo) {
        // The promo_percent text is cast, so an empty value counts as 0 and lands with the
        // non-promotion products.
        Vector<String[]> v = products(" WHERE CAST(p.promo_percent AS INTEGER) " + (promo ? "> 0" : "<= 0"), 0);
        return v == null ? null : v.toArray(new String[0][]);
    }

    public String[][] getPromotionItems(int companyId) {
        Vector<String[]> v = articles(" WHERE " + promoClause(true), 0);
        return v == null ? null : v.toArray(new String[0][]);
    }

    /** Ids of the products in the categories of the comma-separated filter ("" = all), at most limit (0 = all). */
    public String[] getProductIds(String companyId, String filter, int orderType, int limit) {
        // An empty filter selects every product; limit is concatenated into the SQL only when
        // above 0.
        String[] ids = ids(filter);
        String where = ids.length > 0 && !ids[0].isEmpty() ? " WHERE p._id IN (SELECT pt.product_id FROM " + PRODUCT_TAGS + " pt JOIN tbl_cat_tag c ON c.tag_id = pt.tag_id WHERE c.category_id IN " + marks(ids) + ")" : "";
        return column("SELECT p._id FROM tbl_product p" + where + orderBy(orderType, "p.name", "p.") + (limit > 0 ? " LIMIT " + limit : ""),
                where.isEmpty() ? new String[0] : ids);
    }

    public String[] getCompanyProductIds(String companyId, int orderType) {
        return getProductIds(companyId, "", orderType, 0);
    }

    public String[] getPromotionProductIds(String companyId, int orderType) {
        // Same promotion rule as getProductsByType, but returns ids only.
        return column("SELECT p._id FROM tbl_product p WHERE CAST(p.promo_percent AS INTEGER) > 0" + orderBy(orderType, "p.name", "p."));
    }

    public String[] searchProductIds(int companyId, String text) {
        return column("SELECT _id FROM tbl_product WHERE name LIKE ? OR body LIKE ?", "%" + text + "%", "%" + text + "%");
    }

    /** Products in a series (with filter tags), by id: [0] id [1] f1 [2] ids of the products sharing its filter tags [3] logo url [4] name [5] price [6] promo % [7] promotion code [8] its config [9] favourite [10] promoParam [11] currency rate (as a product row's [18]-[21]). */
    public HashMap<String, String[]> getProductInfoMap() {
        // Self-join on filter tags: s covers every product sharing any filter tag with p, p itself
        // included, so [2] always contains p's own id. Products without filter tags drop out of
        // the inner join; the map is keyed by product id.
        Vector<String[]> v = vector("SELECT p._id, p.f1, group_concat(DISTINCT s.product_id), p.logo_url, p.name, p.price, p.promo_percent, " + PROMO_CODE_AND_CONFIG + ", p.favourite, p.promoParam, " + CURRENCY_RATE
                + PRODUCTS + " JOIN tbl_product_filter_tag t ON t.product_id = p._id JOIN tbl_product_filter_tag s ON s.tag_id = t.tag_id GROUP BY p._id");
        if (v == null) return null;
        HashMap<String, String[]> map = new HashMap<>();
        for (String[] r : v) map.put(r[0], r);
        return map;
    }

    /**
     * Joins on both group id and type, because a group id is only unique together with its type.
     */
    private static final String FILTER_GROUP_ROWS = "SELECT g.name, group_concat(pg.product_id), g._id, g.name, g.type FROM tbl_filter_group g JOIN tbl_product_filter_group pg ON pg.group_id = g._id AND pg.type = g.type";

    /** Filter groups of the products (of the type, if given), per group name: [0] group name [1] its product ids [2] group id [3] name [4] type. */
    public HashMap<String, Vector<String[]>> getFilterGroups(String companyId, String idsCsv, String type) {
        String[] ids = ids(idsCsv);
        // The type is bound after the product ids when given. Rows are keyed by group name, so
        // groups with the same name under different ids share one list.
        return group(FILTER_GROUP_ROWS + " WHERE pg.product_id IN " + marks(ids) + (type == null ? "" : " AND g.type = ?") + " GROUP BY g._id, g.type", type == null ? ids : join(ids, type));
    }

    /** Filter tags of the products whose name matches one of the patterns, per tag name: [0] name [1] product ids [2] id [3] label. */
    public HashMap<String, Vector<String[]>> getFilterMap(String companyId, String idsCsv, String[] likePatterns) {
        String[] ids = ids(idsCsv);
        StringBuilder likes = new StringBuilder();
        // Builds "t.name LIKE ? OR t.name LIKE ?" for two patterns; the SQL wraps it in
        // parentheses so the OR stays inside the AND with the product ids.
        for (int i = 0; i < likePatterns.length; i++) likes.append(i == 0 ? "t.name LIKE ?" : " OR t.name LIKE ?");
        return group("SELECT t.name, group_concat(pt.product_id), t._id, t.name FROM tbl_tags t JOIN tbl_product_filter_tag pt ON pt.tag_id = t._id WHERE pt.product_id IN "
                + marks(ids) + " AND (" + likes + ") GROUP BY t._id", join(ids, likePatterns));
    }

    /**
     * Pairs each plain tag of a product with each of its filter tags; DISTINCT drops repeats
     * across products.
     */
    private static final String PRODUCT_FILTER_TAGS = "SELECT DISTINCT f._id, tg.name, f.name FROM tbl_product_tag t JOIN tbl_tags tg ON tg._id = t.tag_id "
            + "JOIN tbl_product_filter_tag ft ON ft.product_id = t.product_id JOIN tbl_tags f ON f._id = ft.tag_id";

    /** Filter tags of the category's products, per tag name: [0] filter tag id [1] tag name [2] filter tag name. */
    public HashMap<String, Vector<String[]>> getFilterTags(String companyId, String categoryId) {
        // groupBy(1) keys each list by the plain tag name.
        return groupBy(1, PRODUCT_FILTER_TAGS + " WHERE t.product_id IN " + IN_CATEGORY, categoryId);
    }

    /** Filter tags of all products, as getFilterTags. */
    public HashMap<String, Vector<String[]>> getFilterTagMap(String companyId) {
        return groupBy(1, PRODUCT_FILTER_TAGS);
    }

    public String getProductTagName(String productId, String companyId) {
        // Comma-joined plain tag names; the aggregate returns NULL when the product has none, so
        // the result is null.
        return value("SELECT group_concat(t.name) FROM tbl_tags t JOIN tbl_product_tag pt ON pt.tag_id = t._id WHERE pt.product_id = ?", productId);
    }

    public void setProductFavourite(int state, String id) {
        update("tbl_product", new String[]{"favourite"}, new String[]{"" + state}, "_id = ?", id);
    }

    /** Drops the open basket lines. */
    public void clearCart(String companyId) {
        // Only status 0 lines are removed; ordered lines stay for the order views.
        db().delete("tbl_order_basket", "status = 0", null);
    }

    // ---- contacts, app settings, features ----

    public void insertContact(String[] values) {
        insert("tbl_contact", CONTACT, values);
    }

    public void updateContact(String[] values, int id) {
        // values start at f1, the column after _id in CONTACT.
        update("tbl_contact", without(CONTACT, "_id"), values, "_id = ?", "" + id);
    }

    public void insertContactAttach(String[] values) {
        insert("tbl_contact_attach", ATTACH, values);
    }

    public String[][] getContactAttachments(String contactId) {
        return attachFiles("tbl_contact_attach", contactId);
    }

    public Vector<String[]> loadContacts(int companyId) {
        // Sorted by name rather than by orderBy.
        return vector("SELECT " + CONTACT_ROW + " FROM tbl_contact ORDER BY name");
    }

    /** Attachment display rows of a contact. */
    public String[][] loadAttachments(String contactId) {
        return rows("SELECT " + ATTACH_ROW + " FROM tbl_contact_attach WHERE parent_id = ? ORDER BY CAST(priority AS INTEGER)", contactId);
    }

    public void insertAppSetting(String[] values) {
        insert("tbl_app_setting", APP_SETTING, values);
    }

    public void updateAppSetting(String[] values, String id) {
        // Drops _id and created, so a re-sync keeps a setting's creation time.
        update("tbl_app_setting", without(APP_SETTING, "_id", "created"), values, "_id = ?", id);
    }

    public void insertAppSettingAttach(String[] values) {
        insert("tbl_app_setting_attach", ATTACH, values);
    }

    public String[][] getAppSettingAttachments(String id) {
        return attachFiles("tbl_app_setting_attach", id);
    }

    public void insertAppSettingTag(String[] values) {
        insert("tbl_app_setting_tag", new String[]{"app_setting_id", "tag_id"}, values);
    }

    public void insertFeature(String[] values) {
        insert("tbl_feature", FEATURE, values);
    }

    public void updateFeature(String[] values, String id) {
        // Same rule as updateAppSetting: _id and created stay as first inserted.
        update("tbl_feature", without(FEATURE, "_id", "created"), values, "_id = ?", id);
    }

    public void insertFeatureAttach(String[] values) {
        insert("tbl_feature_attach", ATTACH, values);
    }

    public String[][] getFeatureAttachments(String id) {
        return attachFiles("tbl_feature_attach", id);
    }

    /** [0] id [1] banner url [2] banner local [3]/[4] action fields [5] body [6] title (category name). */
    public String[][] getFeatures(String companyId) {
        // display_date is cast so the newest comes first numerically.
        return rows("SELECT _id, banner_url, banner_local, f16, f17, body, title FROM tbl_feature ORDER BY CAST(display_date AS INTEGER) DESC");
    }

    // ---- buyers ----

    /** {name, phone, dob, lat, lng, address, status}; returns the new _id. */
    public long insertCustomer(String[] values) {
        return insert("tbl_buyer", BUYER, values);
    }

    /** {name, phone, address, dob, lat, lng}. */
    public void updateCustomer(String[] values, String id) {
        // The column order differs from BUYER: address comes before dob.
        update("tbl_buyer", new String[]{"name", "phone", "address", "dob", "lat", "lng"}, values, "_id = ?", id);
    }

    public void updateCustomerStatus(String where, int status) {
        // where is raw SQL with no bind arguments; null sets the status of every buyer.
        update("tbl_buyer", new String[]{"status"}, new String[]{"" + status}, where);
    }

    /** Buyer rows: [0] _id [1] name [2] phone [3] dob [4] address [5] lat [6] lng. */
    public String[] findCustomer(String phone, String dob, int status) {
        // Matches phone and dob exactly; the first row read is returned when several match.
        return row(BUYER_ROW + " WHERE phone = ? AND dob = ?", phone, dob);
    }

    /** The selected buyer (status 1). */
    public String[] getCustomer() {
        // If several buyers have status 1, the most recently inserted wins.
        return row(BUYER_ROW + " WHERE status = '1' ORDER BY _id DESC LIMIT 1");
    }

    public String[] getCustomerRow(String id) {
        return row(BUYER_ROW + " WHERE _id = ?", id);
    }

    // ---- orders and basket ----

    /** {local _id, updated ms} of the order with that server id, or null. */
    public String[] findOrderRow(String table, String serverOrderId) {
        // Table name is concatenated and must have server_order_id and updated columns.
        return row("SELECT _id, updated FROM " + table + " WHERE server_order_id = ?", serverOrderId);
    }

    public void insertOrder(String[] values) {
        insert("tbl_order", ORDER, values);
    }

    public void updateOrder(String[] values, String localId) {
        // localId is the _id returned by findOrderRow; values follow ORDER_UPDATE.
        update("tbl_order", ORDER_UPDATE, values, "_id = ?", localId);
    }

    /** Newest update time of the company's orders, 0 when there is none. */
    public long getOrderTimestamp(String companyId) {
        // Same empty-table rule as getLastSyncTime: MAX gives NULL and the method returns 0.
        String v = value("SELECT MAX(CAST(updated AS INTEGER)) FROM tbl_order WHERE company_id = ?", companyId);
        return v == null ? 0L : Long.parseLong(v);
    }

    /** Server line (fromServer) or cart line {productId, promo%, price, qty, currencyId}; returns the new _id. */
    public long insertOrderBasket(String[] values, boolean fromServer) {
        // Chooses the column array by source, so values must follow BASKET_SERVER or BASKET_CART
        // accordingly.
        return insert("tbl_order_basket", fromServer ? BASKET_SERVER : BASKET_CART, values);
    }

    public void updateBasketQuantity(String table, String basketId, String quantity) {
        update(table, new String[]{"quantity"}, new String[]{quantity}, "_id = ?", basketId);
    }

    /** {comment, qty}. */
    public void updateBasketItem(String basketId, String[] values) {
        update("tbl_order_basket", new String[]{"comment", "quantity"}, values, "_id = ?", basketId);
    }

    /** {price, promo%, promoParam, promoTypeId, statusId[, currencyId]}: the basket line's and its product's current terms. */
    public void updateBasketItem(String basketId, String productId, String[] values, String currencyId) {
        // update stops at the shorter array, so the basket line takes only values[0] and values[1]
        // as price and promo, while the product takes up to six values; currency_id changes only
        // when values has a sixth element.
        update("tbl_order_basket", new String[]{"price", "promo"}, values, "_id = ?", basketId);
        update("tbl_product", new String[]{"price", "promo_percent", "promoParam", "promo_type_id", "product_status_id", "currency_id"}, values, "_id = ?", productId);
    }

    /** {comment, promo count}. */
    public void updatePromoCount(String basketId, String[] values) {
        update("tbl_order_basket", new String[]{"comment", "promo_count"}, values, "_id = ?", basketId);
    }

    /** {orderId, orderDate, uploadDate, status, buyerId, comment, qty}: the cart line becomes an ordered line. */
    public void saveOrderItem(String[] values, int basketId) {
        // Writing status 1 moves the line out of the open cart, so clearCart and status-0 counts
        // no longer see it.
        update("tbl_order_basket", new String[]{"order_id", "order_date", "upload_date", "status", "buyer_id", "comment", "quantity"}, values, "_id = ?", "" + basketId);
    }

    /** Basket lines with the status (0 = open cart), or only line basketId when given. */
    public int countBasketItems(int status, String basketId) {
        // Status is bound as text; the INTEGER column's affinity converts it back to a number for
        // the comparison.
        return basketId == null ? count("SELECT COUNT(*) FROM tbl_order_basket WHERE status = ?", "" + status)
                : count("SELECT COUNT(*) FROM tbl_order_basket WHERE status = ? AND _id = ?", "" + status, basketId);
    }

    /** Open cart line of the product: [0] _id [1] product id [2] quantity. */
    public String[] getBasketItem(String productId) {
        // The first open line of the product; null when it is not in the cart.
        return row("SELECT _id, product_id, quantity FROM tbl_order_basket WHERE product_id = ? AND status = 0", productId);
    }

    /**
     * Basket display row: [0] _id [1] product id [2] name [3] qty [4] price [5] promo % [6] comment [7] line price
     * [8] discount [9] product id [10] max qty [11] promoParam [12] product status [13] promo price [14] price [15] promotion type id ("0" for none).
     */
    public String[] getBasketRow(int basketId) {
        return row("SELECT " + BASKET_ROW + " WHERE b._id = ?", "" + basketId);
    }

    /** Ordered lines of the order (flag 1) or the open cart (flag 0). */
    public String[][] getBasketItems(int flag, String orderId) {
        // flag 1 with an order id lists that order's lines; any other call lists every line whose
        // status equals flag, so flag 1 with a null id gives all ordered lines.
        return flag == 1 && orderId != null ? rows("SELECT " + BASKET_ROW + " WHERE b.status = 1 AND b.order_id = ? ORDER BY b._id", orderId)
                : rows("SELECT " + BASKET_ROW + " WHERE b.status = ? ORDER BY b._id", "" + flag);
    }

    /** [0] _id [1] buyer label [2] phone [3] address [4] updated text [5] client note [6] status id [7] status text. */
    public String[] getOrderRecord(String orderId) {
        return row("SELECT _id, buyer_name, buyer_phone, buyer_address, " + ORDER_TIME + ", client_note, order_status_id, status_text FROM tbl_order WHERE server_order_id = ?", orderId);
    }

    /** [0] server order id [1] buyer label [2] phone [3] address [4] updated text [5] status id [6] status text, newest first. */
    public Vector<String[]> getOrders(String id, String tagsByItem) {
        // Sorted by the numeric update time, newest first.
        return vector("SELECT server_order_id, buyer_name, buyer_phone, buyer_address, " + ORDER_TIME + ", order_status_id, status_text FROM tbl_order ORDER BY CAST(updated AS INTEGER) DESC");
    }

    /** My Order menu children, the buyer's sent orders: [0] server order id [1] label. */
    public String[][] getOrderMenuItems(int buyerId) {
        // Lines with no stored order fall back to the order id as their label; order ids are cast
        // so they sort numerically.
        return rows("SELECT DISTINCT b.order_id, IFNULL(o.buyer_name, b.order_id) FROM tbl_order_basket b LEFT JOIN tbl_order o ON o.server_order_id = b.order_id "
                + "WHERE b.status = 1 AND b.buyer_id = ? ORDER BY CAST(b.order_id AS INTEGER) DESC", "" + buyerId);
    }

    /** {order_status_id, status text, updated ms}. */
    public void updateOrderStatus(String orderId, String[] values) {
        // Matches by server order id, not the local _id used by updateOrder.
        update("tbl_order", new String[]{"order_status_id", "status_text", "updated"}, values, "server_order_id = ?", orderId);
    }
}
