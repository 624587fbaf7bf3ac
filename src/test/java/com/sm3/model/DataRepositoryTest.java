/*
 * Tests DataRepository on a Robolectric SQLite database named test.db. The tests cover table
 * creation, schema upgrades, basket lines, favourites, orders, customers and sync times. setUp
 * gives each test a fresh repository. Every test except the upgrade test calls createTables first,
 * because the repository is neither open nor holds any tables until then. Products come from a
 * helper that fills a fixed 26-field row and varies only the id, name and price. The basket and
 * favourite tests then find those rows by product id.
 */
package com.sm3.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataRepositoryTest {
    private DataRepository repo;

    @Before
    public void setUp() {
        // Each test gets its own repository object, so nothing a test opens or writes is shared
        // through this field.
        repo = new DataRepository(RuntimeEnvironment.getApplication(), "test.db", 5);
    }

    private void insertProduct(String id, String name, String price) {
        // The name goes third and the price eighteenth in the 26 fields. The basket test reads the
        // name back from the joined basket row and expects the price to appear multiplied by the
        // quantity.
        repo.insertProduct(new String[]{id, "", name, "10", "1", "0", "", "", "", "", "", "0", "0", "", "1", "2", "0", price,
                "", "0", "3", "", "", "0", "0", ""});
    }

    @Test
    public void createTablesMakesEverySchemaTable() {
        // Building the repository does not open the database; only createTables does, as the next
        // two assertions show.
        assertFalse(repo.isOpen());
        repo.createTables();
        assertTrue(repo.isOpen());
        // These are the 28 tables createTables is expected to make; each is checked by name, so a
        // renamed table fails with its name as the message.
        String[] tables = {"tbl_company", "tbl_category", "tbl_cat_tag", "tbl_tags", "tbl_article", "tbl_article_tag",
                "tbl_article_filter_tag", "tbl_article_attach", "tbl_product", "tbl_product_tag", "tbl_product_filter_tag",
                "tbl_product_attach", "tbl_contact", "tbl_contact_attach", "tbl_app_setting", "tbl_app_setting_attach",
                "tbl_app_setting_tag", "tbl_feature", "tbl_feature_attach", "tbl_feature_tag_filter_group", "tbl_filter_group",
                "tbl_product_filter_group", "tbl_currency", "tbl_productStatus", "tbl_promoType", "tbl_order",
                "tbl_order_basket", "tbl_buyer"};
        for (String table : tables) {
            assertTrue(table, repo.isTableExists(table));
        }
    }

    @Test
    public void eachUpgradeStepAddsOnlyItsColumnToAnOldTable() {
        // This opens the database without createTables. The two tables below are therefore built
        // by hand in a pre-upgrade shape, with none of the later columns.
        SQLiteDatabase db = repo.getWritableDb();
        db.execSQL("CREATE TABLE tbl_product (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE tbl_order (_id INTEGER PRIMARY KEY, server_order_id TEXT)");
        // Going from version 1 to 3 adds currency_id to tbl_product but neither the version-4
        // order column nor the version-5 promoParam column. So each step runs only when the target
        // version reaches it.
        repo.getDbHelper().onUpgrade(db, 1, 3);
        assertTrue(repo.isColumnExists("tbl_product", "currency_id"));
        assertFalse(repo.isColumnExists("tbl_product", "promoParam"));
        assertFalse(repo.isColumnExists("tbl_order", "order_status_id"));
        // Starting from version 1 again reruns the version-3 step on a table that already has
        // currency_id. The test expects this to finish without an error and then add
        // order_status_id.
        repo.getDbHelper().onUpgrade(db, 1, 4);
        assertTrue(repo.isColumnExists("tbl_order", "order_status_id"));
        repo.getDbHelper().onUpgrade(db, 1, 5);
        assertTrue(repo.isColumnExists("tbl_product", "promoParam"));
    }

    @Test
    public void basketLinesAreAddedCountedOrderedAndDeleted() {
        repo.createTables();
        insertProduct("7", "Tea", "100");
        insertProduct("8", "Rice", "50");
        // insertOrderBasket returns the new row id, which later calls take either as a string or
        // cast to int.
        long tea = repo.insertOrderBasket(new String[]{"7", "10", "100", "1", "3"}, false);
        long rice = repo.insertOrderBasket(new String[]{"8", "0", "50", "1", "3"}, false);
        repo.updateBasketQuantity("tbl_order_basket", "" + tea, "2");
        // With status 0 and no id, both open lines are counted. With the rice row id, only that
        // line is counted.
        assertEquals(2, repo.countBasketItems(0, null));
        assertEquals(1, repo.countBasketItems(0, "" + rice));
        // The line is looked up by product id and returned as row id, product id and the quantity
        // that was just set to 2.
        assertArrayEquals(new String[]{"" + tea, "7", "2"}, repo.getBasketItem("7"));

        String[] teaRow = repo.getBasketRow((int) tea);
        // Tea's basket row is joined with its product name. The expected 200 is quantity 2 times
        // price 100, and 20 is quantity 2 times the 10 passed second when the line was inserted.
        assertEquals("Tea", teaRow[2]);
        assertEquals("2", teaRow[3]);
        assertEquals("200", teaRow[7]);
        assertEquals("20", teaRow[8]);

        repo.updateBasketItem("" + rice, new String[]{"no salt", "4"});
        // Saving the rice line into order 55 takes it out of the open count. getBasketItems with
        // status 1 and order 55 then returns it with its note, and getBasketItem no longer finds
        // product 8.
        repo.saveOrderItem(new String[]{"55", "1000", "2000", "1", "1", "no salt", "4"}, (int) rice);
        assertEquals(1, repo.countBasketItems(0, null));
        String[][] ordered = repo.getBasketItems(1, "55");
        assertEquals(1, ordered.length);
        assertEquals("no salt", ordered[0][6]);
        assertNull(repo.getBasketItem("8"));

        repo.deleteRowById("tbl_order_basket", (int) tea);
        // Once the last open line is deleted, the lookup returns null rather than an empty array.
        assertNull(repo.getBasketItems(0, null));
    }

    @Test
    public void favouritesAreListedWithTheirTableName() {
        repo.createTables();
        insertProduct("7", "Tea", "100");
        insertProduct("8", "Rice", "50");
        // Only product 8 is marked with favourite flag 1, so only its row is listed.
        repo.setProductFavourite(1, "8");
        Vector<String[]> rows = repo.queryTable("1", "tbl_product");
        assertEquals(1, rows.size());
        assertEquals("8", rows.get(0)[0]);
        // Each listed row carries the source table name as its last element, after the table's
        // columns.
        assertEquals("tbl_product", rows.get(0)[rows.get(0).length - 1]);
        assertEquals(1, repo.countRows("1", "tbl_product"));
        assertEquals(0, repo.countRows("1", "tbl_article"));
        repo.setProductFavourite(0, "8");
        // Clearing the flag leaves no match, and queryTable returns null instead of an empty
        // Vector.
        assertNull(repo.queryTable("1", "tbl_product"));
    }

    @Test
    public void ordersAreFoundUpdatedAndListedNewestFirst() {
        repo.createTables();
        repo.insertOrder(new String[]{"55", "1", "300", "New", "1", "0", "1000", "1000", "1000", "Ann", "0911", "Road 1", "0", "0", "", ""});
        repo.insertOrder(new String[]{"56", "1", "100", "New", "1", "0", "2000", "3000", "2000", "Bob", "0922", "Road 2", "0", "0", "", ""});
        // The order is found by the server id 55, and the local row's second field is expected to
        // be 1000.
        String[] local = repo.findOrderRow("tbl_order", "55");
        assertEquals("1000", local[1]);
        // The update is addressed by the local row id from findOrderRow, not by the server id. It
        // writes 5000 into the time field that getOrderTimestamp reads.
        repo.updateOrder(new String[]{"300", "Sent", "2", "5", "5000", "1000", "Ann", "0911", "Road 3", "0", "0", "call first", ""}, local[0]);
        repo.updateOrderStatus("56", new String[]{"6", "Cancelled", "4000"});

        // 5000 is the largest time written; the status update on order 56 wrote only 4000.
        assertEquals(5000L, repo.getOrderTimestamp("1"));
        Vector<String[]> orders = repo.getOrders(null, null);
        // Order 55, updated at 5000, comes before order 56 at 4000. The second row carries the
        // status id 6 from updateOrderStatus.
        assertEquals("55", orders.get(0)[0]);
        assertEquals("6", orders.get(1)[5]);
        String[] record = repo.getOrderRecord("55");
        assertEquals("Road 3", record[3]);
        assertEquals("call first", record[5]);
        assertEquals("Sent", record[7]);
    }

    @Test
    public void onlyTheSelectedBuyerIsTheCustomer() {
        repo.createTables();
        long ann = repo.insertCustomer(new String[]{"Ann", "0911", "1990-01-01", "0", "0", "Road 1", "1"});
        long bob = repo.insertCustomer(new String[]{"Bob", "0922", "1991-02-02", "0", "0", "Road 2", "1"});
        // The first argument is a SQL where clause. It clears the flag on every buyer except the
        // first, even though both were inserted with 1.
        repo.updateCustomerStatus("_id != " + ann, 0);
        String[] customer = repo.getCustomer();
        assertEquals("" + ann, customer[0]);
        assertEquals("Road 1", customer[4]);
        // findCustomer matches phone and birth date with status 0, so it finds the second buyer,
        // whose flag was just cleared.
        assertEquals("" + bob, repo.findCustomer("0922", "1991-02-02", 0)[0]);
    }

    @Test
    public void lastSyncTimeIsTheNewestModifiedTime() {
        repo.createTables();
        // An empty table gives 0 rather than failing.
        assertEquals(0L, repo.getLastSyncTime("tbl_tags"));
        repo.insertTagRow(new String[]{"1", "a", "", "10", "900"});
        repo.insertTagRow(new String[]{"2", "b", "", "10", "1200"});
        // The newest modified time of the two rows, 1200, is returned.
        assertEquals(1200L, repo.getLastSyncTime("tbl_tags"));
    }
}
