/*
 * Shows a launch screen that prepares the local database, then either goes straight to the app's
 * main screen or runs a licence check that may ask for a QR code scan. onCreate gets the shared
 * helper, creates any missing tables or columns, and then either opens the next screen or calls
 * checkLicense. The scan path goes from a dialog to startScanning and, if needed, the camera
 * permission request. The result comes back in onActivityResult, which calls validateScannedData
 * and stores the login data before opening the next screen. Every exit path ends by finishing this
 * activity, so it never stays on the back stack.
 */
package com.sm3.utba

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.helper.AppHelper
import com.sm3.utba.anycall.R
import com.sm3.utba.setting.ExpiredActivity
import com.sm3.utba.setting.UpdateActivity
import com.sm3.utba.uiV1.Home
import com.sm3.utba.view.anycall.AnycallMain
import com.sm3.utba.view.dbakery.DBakeryMain
import com.sm3.utba.view.eco.EcoMain
import com.sm3.utba.view.mhMobile.MHMobileMain
import com.sm3.utba.view.sample.SampleAppMainMenu
import com.sm3.utba.view.yictf.YICTFMain
import scan.qr.core.QrScanner
import scan.qr.core.ScanFormat

class UTBAMainActivity : AppCompatActivity() {


    /**
     * The request code passed to requestPermissions; onRequestPermissionsResult reacts only when
     * it gets this value back.
     */
    private val cameraRequestCode = 1
    /**
     * Created lazily by startScanning through initScanner, so it exists only once a scan has been
     * asked for.
     */
    private lateinit var zxingScanner: QrScanner
    /**
     * Assigned first thing in onCreate; every other method reads it, so none of them may run
     * before that.
     */
    private lateinit var mdFileController: AppHelper

    private fun checkLicense() {
        // If isFirstTimeLogin is false, the login dialog is shown, the same as when no expiry time
        // has been set.
        if (mdFileController.isFirstTimeLogin()) {
            if (!mdFileController.isExpTimeSet()) {
                showTrialLoginDialog()
            } else if (mdFileController.isApiTokenExpired()) {
                showTrialExpiredDialog()
            } else {
                // This activity finishes right after starting the next screen, so Back does not
                // return here.
                openNextScreen()
                finish()
            }
        } else {
            showTrialLoginDialog()
        }
    }

    /**
     * Each table is created only when isTableExists reports it missing, so running this on every
     * launch leaves existing tables and their data alone.
     */
    private fun ensureDatabaseSchema() {
        if (!mdFileController.getLocalDatabase().isTableExists("tbl_company")) {
            mdFileController.getLocalDatabase().createCompanyTable()
        }
        if (!mdFileController.getLocalDatabase().isTableExists("tbl_category")) {
            mdFileController.getLocalDatabase().createCategoryTable()
        }
        if (!mdFileController.getLocalDatabase().isTableExists("tbl_cat_tag")) {
            mdFileController.getLocalDatabase().createCategoryTagTable()
        }
        if (!mdFileController.getLocalDatabase().isTableExists("tbl_contact")) {
            mdFileController.getLocalDatabase().createContactTable()
        }
        if (!mdFileController.getLocalDatabase().isTableExists("tbl_contact_attach")) {
            mdFileController.getLocalDatabase().createContactAttachTable()
        }
        if (!mdFileController.getLocalDatabase().isTableExists("tbl_article")) {
            mdFileController.getLocalDatabase().createArticleTable()
        }
        if (!mdFileController.getLocalDatabase().isTableExists("tbl_article_tag")) {
            // The same create method builds two tables; only the name passed in differs.
            mdFileController.getLocalDatabase().createArticleTagTable("tbl_article_tag")
        }
        if (!mdFileController.getLocalDatabase().isTableExists("tbl_article_filter_tag")) {
            mdFileController.getLocalDatabase().createArticleTagTable("tbl_article_filter_tag")
        }
        if (!mdFileController.getLocalDatabase().isTableExists("tbl_article_attach")) {
            mdFileController.getLocalDatabase().createArticleAttachTable()
        }
        if (!mdFileController.getLocalDatabase().isTableExists("tbl_tags")) {
            mdFileController.getLocalDatabase().createTagsTable()
        }
        if (!mdFileController.getLocalDatabase().isTableExists("tbl_product")) {
            mdFileController.getLocalDatabase().createProductTable()
        }
        if (!mdFileController.getLocalDatabase().isTableExists("tbl_product_tag")) {
            mdFileController.getLocalDatabase().createProductTagTable("tbl_product_tag")
        }
        if (!mdFileController.getLocalDatabase().isTableExists("tbl_product_filter_tag")) {
            mdFileController.getLocalDatabase().createProductTagTable("tbl_product_filter_tag")
        }
        if (!mdFileController.getLocalDatabase().isTableExists("tbl_product_attach")) {
            mdFileController.getLocalDatabase().createProductAttachTable()
        }
        if (!mdFileController.getLocalDatabase().isTableExists("tbl_buyer")) {
            mdFileController.getLocalDatabase().createBuyerTable()
        }
        if (!mdFileController.getLocalDatabase().isTableExists("tbl_currency")) {
            mdFileController.getLocalDatabase().createCurrencyTable()
        }
        if (!mdFileController.getLocalDatabase().isTableExists("tbl_productStatus")) {
            mdFileController.getLocalDatabase().createProductStatusTable()
        }
        if (!mdFileController.getLocalDatabase().isTableExists("tbl_promoType")) {
            mdFileController.getLocalDatabase().createPromoTypeTable()
        }
        // Tables from an older schema lack newer columns; run the matching upgrade step
        if (!mdFileController.getLocalDatabase().isTableExists("tbl_order")) {
            // A freshly created tbl_order needs no upgrade, so the column check runs only for a
            // table that already existed.
            mdFileController.getLocalDatabase().createOrderTable()
        } else if (!mdFileController.getLocalDatabase().isColumnExists("tbl_order", "order_status_id")) {
            mdFileController.getLocalDatabase().getDbHelper().onUpgrade(mdFileController.getLocalDatabase().getWritableDb(), 1, 4)
        }
        // tbl_product is created earlier in this method when it is missing, so this column check
        // always runs against a table that exists.
        if (!mdFileController.getLocalDatabase().isColumnExists("tbl_product", "currency_id")) {
            mdFileController.getLocalDatabase().getDbHelper().onUpgrade(mdFileController.getLocalDatabase().getWritableDb(), 1, 3)
        }
        if (!mdFileController.getLocalDatabase().isColumnExists("tbl_product", "promoParam")) {
            mdFileController.getLocalDatabase().getDbHelper().onUpgrade(mdFileController.getLocalDatabase().getWritableDb(), 1, 5)
        }
        if (!mdFileController.getLocalDatabase().isTableExists("tbl_order_basket")) {
            mdFileController.getLocalDatabase().createOrderBasketTable()
        }
        if (!mdFileController.getLocalDatabase().isTableExists("tbl_filter_group")) {
            mdFileController.getLocalDatabase().createFilterGroupTable()
        }
        if (!mdFileController.getLocalDatabase().isTableExists("tbl_product_filter_group")) {
            mdFileController.getLocalDatabase().createProductFilterGroupTable()
        }
        if (!mdFileController.getLocalDatabase().isTableExists("tbl_app_setting")) {
            mdFileController.getLocalDatabase().createAppSettingTable()
        }
        if (!mdFileController.getLocalDatabase().isTableExists("tbl_app_setting_attach")) {
            mdFileController.getLocalDatabase().createAppSettingAttachTable()
        }
        if (!mdFileController.getLocalDatabase().isTableExists("tbl_app_setting_tag")) {
            mdFileController.getLocalDatabase().createAppSettingTagTable()
        }
        if (!mdFileController.getLocalDatabase().isTableExists("tbl_feature")) {
            mdFileController.getLocalDatabase().createFeatureTable()
        }
        if (!mdFileController.getLocalDatabase().isTableExists("tbl_feature_attach")) {
            mdFileController.getLocalDatabase().createFeatureAttachTable()
        }
        if (!mdFileController.getLocalDatabase().isTableExists("tbl_feature_tag_filter_group")) {
            mdFileController.getLocalDatabase().createFeatureTagFilterGroupTable()
        }
    }

    private fun validateScannedData(scanData: String, companyID: String): Boolean {
        // Decryption is delegated to the helper's cipher, which signals failure by returning null.
        val deCipher = mdFileController.getCipher()
        // The key is the library package name followed by the company ID, reversed
        val key = StringBuffer("com.sm3.datalibrary$companyID").reverse().toString()
        val decryptedData = deCipher.decrypt(key, scanData)
        if (decryptedData == null) {
            return false
        }

        val dec_t = decryptedData.trim()
        // The input is split on the literal pipe character; for example "42|abc|xyz" gives the
        // fields "42", "abc" and "xyz".
        val splitData = dec_t.split("\\|".toRegex())
        // Fewer than three fields is rejected before any field is read by index.
        if (splitData.size < 3) {
            return false
        }

        // The first field must parse as an integer equal to the numeric company ID; a field that
        // is not a number gives null and fails the check.
        if (splitData[0].toIntOrNull() != companyID.toInt()) {
            return false
        }

        // The fields are saved in the order third, second. With "42|abc|xyz" this stores "xyz" and
        // then "abc", together with the flag 1.
        mdFileController.saveLoginInfo(1, splitData[2], splitData[1])
        // The login data is stored before the expiry check, so a scan that decrypts correctly but
        // has already expired is still saved and is then reported as invalid.
        return !mdFileController.isApiTokenExpired()
    }

    private fun initScanner() {
        zxingScanner = QrScanner(this)
        zxingScanner.setLogo(R.mipmap.ic_default_logo)
        // The colours are ARGB hex strings: an opaque black frame and a black mask at alpha 0x7f,
        // which is about half opacity.
        zxingScanner.setFrameColor("#ff000000")
        zxingScanner.setMaskColor("#7f000000")
        zxingScanner.setPrompt("Place QR image inside the above area to scan")
        zxingScanner.setBeepEnabled(false)
    }

    private fun showTrialExpiredDialog() {
        // The dialog can't be cancelled, so the user must pick either a new scan or Exit.
        AlertDialog.Builder(this)
            .setMessage(resources.getString(R.string.trialExpiredAlert))
            .setPositiveButton(resources.getString(R.string.btnExpandText)) { dialog, _ ->
                startScanning()
                // The scan is started before the dialog is dismissed. The result returns to this
                // activity through onActivityResult.
                dialog.dismiss()
            }
            .setNegativeButton(resources.getString(R.string.btnExitText)) { dialog, _ ->
                dialog.dismiss()
                this.finish()
            }
            .setCancelable(false)
            .show()
    }

    private fun showTrialLoginDialog() {
        // This dialog is not cancellable and has only one button, so the only way forward is to
        // scan.
        AlertDialog.Builder(this)
            .setMessage(resources.getString(R.string.trialLoginAlert))
            .setPositiveButton(resources.getString(R.string.btnOKText)) { dialog, _ ->
                startScanning()
                dialog.dismiss()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * This method only starts the next activity and does not finish; each caller calls finish
     * itself.
     */
    private fun openNextScreen() {
        val nextPage: Intent

        // The expired check wins over the update check, and the update check wins over the choice
        // of main screen.
        if (mdFileController.isProductOrderExpired()) {
            // Before the expired screen opens, the network listener flag is saved as 1, using the
            // string resource vPswd.
            mdFileController.saveNetworkListenerFlag(this, resources.getString(R.string.vPswd), 1)
            nextPage = Intent(this, ExpiredActivity::class.java)
        } else if (mdFileController.shouldShowOtpError(this, resources.getString(R.string.vPswd))) {
            // The time the update page was shown is recorded, using the same vPswd resource that
            // shouldShowOtpError is given.
            mdFileController.saveUpdatePageShownTime(this, resources.getString(R.string.vPswd))
            nextPage = Intent(this, UpdateActivity::class.java)
            nextPage.putExtra(resources.getString(R.string.intentExtraUTBAInfo), mdFileController.getVersionInfo(
                this))
        } else {
            // The build-variant resources are checked in this fixed order, and the first one whose
            // value equals the literal picks the screen.
            if ("Anycall" == resources.getString(R.string.utbaSampleBuildVariant)) {
                nextPage = Intent(this, SampleAppMainMenu::class.java)
            } else if ("Anycall" == resources.getString(R.string.utbaYICTFBuildVariant)) {
                nextPage = Intent(this, YICTFMain::class.java)
            } else if ("Anycall" == resources.getString(R.string.utbaDBakeryBuildVariant)) {
                nextPage = Intent(this, DBakeryMain::class.java)
            } else if ("Anycall" == resources.getString(R.string.utbaMHMobileBuildVariant)) {
                nextPage = Intent(this, MHMobileMain::class.java)
            } else if ("Anycall" == resources.getString(R.string.utbaAnycallBuildVariant)) {
                nextPage = Intent(this, AnycallMain::class.java)
            } else if ("Anycall" == resources.getString(R.string.utbaEcoBuildVariant)) {
                nextPage = Intent(this, EcoMain::class.java)
            } else {
                // When no variant resource matches, Home opens with item type 6 in the intent
                // extras.
                nextPage = Intent(this, Home::class.java)
                nextPage.putExtra(resources.getString(R.string.intentExtraItemType), 6)
            }
        }

        startActivity(nextPage)
    }

    private fun startScanning() {
        // The isInitialized check lets the scanner be set up on the first scan and reused on any
        // later scan.
        if (!::zxingScanner.isInitialized) {
            initScanner()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permission checks apply only on Android M and later; older versions grant
            // the camera permission at install time.
            if (checkCallingOrSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf("android.permission.CAMERA"), cameraRequestCode)
                // The method returns here without scanning; the scan is started later from
                // onRequestPermissionsResult once the user grants the permission.
                return
            }
        }
        zxingScanner.startScan(ScanFormat.QR_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled result closes the activity without a toast, whatever request it came from.
        if (resultCode == RESULT_CANCELED) {
            finish()
            return
        }

        // A null result means the result could not be read as a scan, which is reported separately
        // from a scan with no contents.
        val scanResult = QrScanner.parseActivityResult(requestCode, resultCode, data)
        if (scanResult != null) {
            val scanData = scanResult.getContents()
            if (scanData == null) {
                Toast.makeText(this, "Scan error!", Toast.LENGTH_SHORT).show()
            } else if (validateScannedData(scanData.trim(), resources.getString(R.string.companyID))) {
                openNextScreen()
            } else {
                Toast.makeText(this, "Invalid data!", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, "Scan information failed! Please contact to distributor.", Toast.LENGTH_SHORT).show()
        }
        // The activity finishes after every branch, including the success branch that has just
        // opened the next screen.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The helper must be ready before ensureDatabaseSchema runs, because that method reaches
        // the database only through it.
        mdFileController = MDApplication.getDatabaseFor(this)

        ensureDatabaseSchema()

        // When the isPublishVersion flag is set, the licence check and the scan are skipped
        // entirely.
        if (resources.getBoolean(R.bool.isPublishVersion)) {
            openNextScreen()
            finish()
        } else {
            checkLicense()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty grant array is ignored without finishing, which leaves the activity open and
        // with no dialog shown.
        if (grantResults.isEmpty()) {
            return
        }

        if (requestCode == cameraRequestCode) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The scanner is already set up here, because startScanning creates it before it
                // asks for the permission.
                zxingScanner.startScan(ScanFormat.QR_CODE)
            } else {
                Toast.makeText(this, "Not allow camera!", Toast.LENGTH_SHORT).show()
                // If the camera is denied, scanning can't go on, so the activity closes.
                finish()
            }
        }
    }
}
