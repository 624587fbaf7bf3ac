/*
 * Shows one product that arrives as a string array in an intent extra, marks it read, and then
 * loads its attachment rows from the local database in a runnable posted to the main looper. That
 * runnable fills the shared `rows`, `showLastItem`, `galleryCount` and `maxQuantity` fields,
 * builds the image pager with a repeating auto-slide timer, renders the price and any promotion,
 * and attaches a `SelectableAdapter`. The activity is that adapter's `DataSource`, so `getCount2`
 * and `bindViewHolder` read `rows`, `selectedTab` and `showLastItem` to pick which attachment rows
 * the list shows. Basket, buy-now and cart actions write to the local database and refresh the
 * cart badge. `onCreate` must assign `productInfo` before `initViews` runs, and `initViews` must
 * create the views before `loadProductData` posts its work.
 */
package com.sm3.utba.uiV2

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.adapter.ClickableViewHolder
import app.adapter.DataSource
import app.adapter.ItemEventListener
import app.adapter.SelectableAdapter
import app.callback.OnItemEventListener
import app.font.FontIconCodec
import app.helper.AppHelper
import app.helper.ImageLoadTask
import app.webview.FullscreenChromeClient
import app.webview.IntentWebViewClient
import app.webview.ZoomOutPageTransformer
import com.sm3.model.ImageRequest
import com.sm3.utba.MDApplication
import com.sm3.utba.ResourceIds
import com.sm3.utba.anycall.R
import com.zoho.livechat.android.ZohoLiveChat
import java.util.Timer
import java.util.TimerTask
import kotlin.math.ceil

/**
 * Activity that acts as its own list data source and item listener. Most product fields are read
 * by fixed index from `productInfo`, such as 0 for the id, 14 for the favourite flag and 16 for
 * the price.
 */
class ProductDetailV2 : AppCompatActivity(), DataSource, ItemEventListener {

    private lateinit var controller: AppHelper
    private lateinit var productInfo: Array<String>
    private lateinit var listAdapter: SelectableAdapter
    /**
     * Basket row for this product, or null when it is not in the basket. Index 0 is the key passed
     * to `updateBasketQuantity` and index 2 is the quantity as a string.
     */
    private var basketItem: Array<String>? = null
    /**
     * Per-promotion purchase limit. 0 means no limit, because `addToBasket` only checks it when
     * the value is at least 1.
     */
    private var maxQuantity: Int = 0
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0
    private var dialogWidth: Int = 0
    /**
     * Number of images added to the gallery adapter. `updatePageLabel` uses it as the modulus and
     * `loadProductData` uses it to choose between the pager and the fallback image.
     */
    private var galleryCount: Int = 0
    /**
     * Page the auto-slide timer shows next. `onPageSelected` also writes it, so a manual swipe
     * moves the slide sequence too.
     */
    private var currentPage: Int = 0
    private var primaryColor: Int = 0
    private var favouriteColor: Int = 0
    private var blackColor: Int = 0
    private var favouriteLabel: String = ""
    private var unfavouriteLabel: String = ""
    private var progressDialog: Dialog? = null
    private var maxCountDialog: Dialog? = null
    /**
     * List mode: 1 shows the description rows and 3 shows the single feature row. Both `getCount2`
     * and `bindViewHolder` branch on it.
     */
    private var selectedTab: Int = 1
    private var rows: Array<Array<String?>?>? = null
    private var dataRunnable: Runnable? = null
    private var padding: Int = 0
    /**
     * True when the last attachment row's column 3 equals `noValue`. That row is then kept out of
     * the description list and shown alone in the feature tab.
     */
    private var showLastItem: Boolean = false
    /**
     * True when `productInfo[10]` is "0". It moves HTML into the second WebView and changes which
     * side of the image gets padding.
     */
    private var reversedLayout: Boolean = false
    private lateinit var totalOrderLabel: TextView
    private lateinit var galleryAdapter: ImagePagerAdapter
    private var timer: Timer? = null

    /**
     * Delay in milliseconds between automatic gallery page changes.
     */
    private val slideIntervalMs = 5000L
    /**
     * Handler bound to the main looper, so the data runnable touches views on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The theme is switched before `super.onCreate` and `setContentView` so the inflated layout
     * picks it up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if ("Anycall" == getResources().getString(R.string.utbaAnycallBuildVariant)) {
            setTheme(R.style.AppTheme_NoActionBarDarkStatus)
        }

        super.onCreate(savedInstanceState)

        // The controller is fetched first because every later step reads the database, screen
        // sizes or typefaces through it.
        controller = MDApplication.getDatabaseFor(this)

        setContentView(R.layout.product_detail_banner_gallery)

        // `productInfo` is only assigned inside this branch, and `initViews` reads it
        // unconditionally.
        if (getIntent().getExtras() != null) {
            val extras = getIntent().getExtras()

            productInfo = extras!!.getStringArray(getResources().getString(R.string.intentExtraArticleInfo))!!
            // For example, `productInfo[10]` of "0" makes `reversedLayout` true, and "1" makes it
            // false.
            reversedLayout = productInfo[10]!!.toInt() == 0
            // Marks this product as read (status 1) in `tbl_product`, keyed by the integer id at
            // index 0.
            controller.getLocalDatabase().updateReadStatus("tbl_product", productInfo[0]!!.toInt(), 1)
        }

        initViews()
    }

    /**
     * Sentinel passed as the filter to `getProductAttachments` and compared with attachment column
     * 3 to detect the feature row.
     */
    private val noValue: Int = -10

    /**
     * Sets up the layout in a fixed order. The detail views are built first because they create
     * `totalOrderLabel`, which `updateOrderCount` needs. Data loading comes last because its
     * runnable fills views created here.
     */
    private fun initViews() {
        padding = getResources().getDimension(R.dimen.Padding_10).toInt()
        // Reads any existing basket row now so the first add-to-basket click increments it instead
        // of inserting a duplicate.
        basketItem = controller.getLocalDatabase().getBasketItem(productInfo[0]!!)

        favouriteLabel = getResources().getString(R.string.favouriteIcon)
        unfavouriteLabel = getResources().getString(R.string.unfavouriteIcon)

        val screenSize: IntArray = controller.getScreenSize()
        screenWidth = screenSize!!.get(0)
        screenHeight = screenSize!!.get(1)
        // Dialog width is the screen width minus the `Dimen_60` dimension. The max-count dialog
        // uses it.
        dialogWidth = screenSize!!.get(0) - getResources().getDimension(R.dimen.Dimen_60).toInt()

        // Index 1 of the size pair for layout type 10 becomes the gallery holder height.
        val itemSizes: IntArray = controller.calculateLayoutSize(10)

        val heightPx: Int = itemSizes!!.get(1)!!.toInt()
        val ratioLayout = findViewById<RelativeLayout>(ResourceIds.ProductDetailRlGalleryHolder)
        ratioLayout!!.getLayoutParams().height = heightPx

        setupDetailViews()
        setupRecyclerView()
        setupClickListeners()

        val pager = findViewById<ViewPager>(ResourceIds.ProductDetailVP)
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Keeps `currentPage` in step with the visible page so the counter label and the next
            // timer tick follow user swipes.
            override fun onPageSelected(position: Int) {
                currentPage = position
                updatePageLabel()
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        pager.setPageTransformer(false, ZoomOutPageTransformer())

        updateOrderCount()
        loadProductData()
    }

    /**
     * Only the layout manager and animator are set here. The adapter is attached later in the data
     * runnable, once `rows` exists.
     */
    private fun setupRecyclerView() {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.isSmoothScrollbarEnabled = true

        val recyclerView = findViewById<RecyclerView>(ResourceIds.ProductDetailRcV)
        recyclerView.setLayoutManager(layoutManager)

        recyclerView.setItemAnimator(DefaultItemAnimator())
    }

    /**
     * Builds a fresh pager adapter and fills it with five-element image descriptors: row id, two
     * product columns, table name and local folder. The main product image goes first, then each
     * attachment that has an image in column 4. With a main image and two such attachments,
     * `galleryCount` ends at 3.
     */
    private fun populateGallery() {
        val controllerRef = controller

        galleryAdapter = ImagePagerAdapter(
            controllerRef, this, 10, ExtraDataCallback(), false, true
        )

        // Main product image first
        if (!productInfo!!.get(7).isNullOrEmpty()) {
            galleryCount = 1
            val imgInfo = arrayOfNulls<String>(5)
            imgInfo[0] = productInfo!!.get(0)!!
            imgInfo[1] = productInfo!!.get(8)!!
            imgInfo[2] = productInfo!!.get(7)!!
            imgInfo[3] = "tbl_product"
            imgInfo[4] = controllerRef!!.getLocalImagePath("tbl_product")
            // `requireNoNulls` turns the array into `Array<String>` and throws if any slot is
            // still null.
            galleryAdapter!!.addImageInfo(imgInfo.requireNoNulls())
        }

        // Product attachment images
        if (rows != null) {
            // Null rows are skipped, and rows whose column 4 is empty add no page.
            for (row in rows!!) {
                if (row == null) continue
                if (!row!!.get(4).isNullOrEmpty()) {
                    galleryCount++
                    val imgInfo = arrayOfNulls<String>(5)
                    imgInfo[0] = row!!.get(0)!!
                    imgInfo[1] = row!!.get(5)!!
                    imgInfo[2] = row!!.get(4)!!
                    imgInfo[3] = "tbl_product_attach"
                    // Attachment images live in a per-row subfolder. It is the table's image path,
                    // then column 1, then "/".
                    imgInfo[4] = controllerRef!!.getLocalImagePath("tbl_product_attach") + row!!.get(1) + "/"
                    galleryAdapter!!.addImageInfo(imgInfo.requireNoNulls())
                }
            }
        }
    }

    /**
     * On API levels below 26, every text label gets the controller's Zawgyi typeface. After that,
     * the colours, favourite state, tab clicks, bottom icons and a one-time bottom-bar sizing pass
     * are configured.
     */
    private fun setupDetailViews() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            findViewById<TextView>(ResourceIds.ProductDetailLblTitle).setTypeface(controller.getZawgyiTypeface())
            findViewById<TextView>(ResourceIds.ProductDetailLblFav).setTypeface(controller.getZawgyiTypeface())
            findViewById<TextView>(ResourceIds.ProductDetailLblPage).setTypeface(controller.getZawgyiTypeface())
            findViewById<TextView>(ResourceIds.ProductDetailLblName).setTypeface(controller.getZawgyiTypeface())
            findViewById<TextView>(ResourceIds.ProductDetailLblPrice).setTypeface(controller.getZawgyiTypeface())
            findViewById<TextView>(ResourceIds.ProductDetailLblDiscount).setTypeface(controller.getZawgyiTypeface())
            findViewById<TextView>(ResourceIds.ProductDetailLblDescription).setTypeface(controller.getZawgyiTypeface())
            findViewById<TextView>(ResourceIds.ProductDetailLblFeature).setTypeface(controller.getZawgyiTypeface())
            findViewById<TextView>(ResourceIds.ProductDetailLblStatus).setTypeface(controller.getZawgyiTypeface())
            findViewById<TextView>(ResourceIds.ProductDetailLblCart).setTypeface(controller.getZawgyiTypeface())
            findViewById<TextView>(ResourceIds.ProductDetailLblBuyNow).setTypeface(controller.getZawgyiTypeface())
        }

        primaryColor = ContextCompat.getColor(this, R.color.colorPrimary)
        favouriteColor = ContextCompat.getColor(this, R.color.color_favourite_v2)
        blackColor = ContextCompat.getColor(this, R.color.color_black)

        val fav = productInfo!!.get(14)!!.toInt()
        updateFavouriteLabel(fav, if (fav == 1) favouriteLabel else unfavouriteLabel)

        // The description tab only reacts when a feature row exists (`showLastItem`) and the tab
        // is not already selected. Without a feature row, the description is the only tab.
        findViewById<TextView>(ResourceIds.ProductDetailLblDescription).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!showLastItem) return
                if (selectedTab == 1) return
                showDescriptionTab()
            }
        })

        findViewById<TextView>(ResourceIds.ProductDetailLblFeature).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (selectedTab == 3) return
                showFeatureTab()
            }
        })

        val cartIconSizes: IntArray = controller.calculateLayoutSize(9)

        setupImageLabel(findViewById(ResourceIds.ProductDetailChatV), "Chat", R.drawable.ic_main_promo, R.drawable.ic_chat_select, cartIconSizes)
        setupImageLabel(findViewById(ResourceIds.ProductDetailCartV), "Cart", R.drawable.ic_main_branch, R.drawable.ic_cart_select, cartIconSizes)

        // The cart badge is the tag label inside the cart image-label view. `updateOrderCount`
        // writes the basket total into it.
        totalOrderLabel = findViewById<View>(ResourceIds.ProductDetailCartV).findViewById<TextView>(R.id.ImageLabelLblTag)

        val mainRealyLprev = findViewById<RelativeLayout>(ResourceIds.ProductDetailRlBottom)
        // The view tag works as a one-shot flag. The global-layout listener fires on every layout
        // pass, and resetting the tag to false makes the resizing run only on the first one.
        mainRealyLprev!!.setTag(true)
        mainRealyLprev!!.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            public override fun onGlobalLayout() {
                val isLayoutChanged = findViewById<View>(ResourceIds.ProductDetailRlBottom).getTag() as Boolean
                if (!isLayoutChanged) return
                findViewById<RelativeLayout>(ResourceIds.ProductDetailRlBottom).setTag(false)

                val layout1Height = findViewById<RelativeLayout>(ResourceIds.ProductDetailRlBottom).getHeight()
                val lp1 = findViewById<View>(ResourceIds.ProductDetailChatV).findViewById<LinearLayout>(R.id.ImageLabelLlItemHolder)
                val lp2 = findViewById<View>(ResourceIds.ProductDetailCartV).findViewById<LinearLayout>(R.id.ImageLabelLlItemHolder)
                // Both icon holders become squares whose side equals the bottom bar's height.
                lp1.getLayoutParams().width = layout1Height
                lp1.getLayoutParams().height = layout1Height
                lp2.getLayoutParams().width = layout1Height
                lp2.getLayoutParams().height = layout1Height
                lp1.requestLayout()
                lp2.requestLayout()

                // The text holder takes the width left after three paddings and two square icons.
                // For example, a 1080 px screen, padding 20 and bar height 150 give 1080 − 60 −
                // 300 = 720.
                val width = controller.getScreenSize()!!.get(0) - (padding * 3) - (layout1Height * 2)
                val params = findViewById<LinearLayout>(ResourceIds.ProductDetailLlBtmRTextHolder)
                params.getLayoutParams().width = width
                findViewById<RelativeLayout>(ResourceIds.ProductDetailRlBottom).getLayoutParams().height = layout1Height + padding
            }
        })
    }

    /**
     * Configures one image-and-label tile. It stores the selected and unselected icon ids as view
     * tags, shows the unselected icon at the given size with `Dimen_3` padding, hides the
     * text-icon slot, and sets the label through `FontIconCodec.shiftCharsUp`.
     */
    private fun setupImageLabel(container: View, text: String, deselectIcon: Int, selectIcon: Int, sizes: IntArray) {
        val imageView = container.findViewById<ImageView>(R.id.ImageLableImgV)
        val label = container.findViewById<TextView>(R.id.ImageLableLblText)
        val padding = getResources().getDimension(R.dimen.Dimen_3).toInt()

        container.findViewById<TextView>(R.id.ImageLableLblImg).setVisibility(View.GONE)

        val tagLabel = container.findViewById<TextView>(R.id.ImageLabelLblTag)
        tagLabel!!.setTypeface(controller.getZawgyiTypeface())

        container.setTag(R.id.id_item_deselect, deselectIcon)
        container.setTag(R.id.id_item_select, selectIcon)

        imageView!!.setAdjustViewBounds(true)
        imageView!!.getLayoutParams().width = sizes[0]!!.toInt()
        imageView!!.getLayoutParams().height = sizes[1]!!.toInt()
        imageView!!.setImageResource(deselectIcon)
        imageView!!.setPadding(padding, padding, padding, padding)
        imageView!!.setVisibility(View.VISIBLE)

        label!!.setTypeface(controller.getZawgyiTypeface())
        label!!.setText(FontIconCodec.shiftCharsUp(text))
    }

    /**
     * Loads product detail and attachment data from the local database
     * in a runnable posted to the main handler, then populates the UI adapters.
     */
    private fun loadProductData() {
        // The wait dialog is shown before the work is posted, and the runnable dismisses it once
        // the data is in place.
        showProgressDialog()
        // Drops a still-pending earlier runnable so a repeated call does not load and populate
        // twice.
        if (dataRunnable != null) {
            mainHandler?.removeCallbacks(dataRunnable!!)
        }
        dataRunnable = object : Runnable {
            override fun run() {
                rows = controller.getLocalDatabase().getProductAttachments(productInfo!!.get(0)!!, noValue)
                if (rows != null) {
                    // Only the last row's column 3 decides `showLastItem`. A value of -10 marks it
                    // as the feature row.
                    val lastItem = rows!!.get(rows!!.size - 1)
                    val itemId = lastItem!!.get(3)!!.toInt()
                    showLastItem = itemId == noValue
                }

                // The gallery is filled after `rows` is assigned because attachment images come
                // from those rows.
                populateGallery()

                val itemPrice = productInfo!!.get(16)!!.toDouble()
                var itemDisplayPrice = itemPrice
                // Without a promotion string, the promotion counts as active and `maxQuantity`
                // stays 0 (no limit). Otherwise element 0 of the parsed result is the active flag
                // and element 1 is the limit.
                val promoInfo = if (productInfo!!.get(20).isNullOrEmpty()) "" else productInfo!!.get(20)
                val promoParam = if (promoInfo.isNotEmpty()) controller.parsePromoParam(promoInfo) else null
                val isPromotionActive = if (promoParam != null) promoParam!!.get(0)!! as Boolean else true
                maxQuantity = if (promoParam != null && isPromotionActive) promoParam!!.get(1)!! as Int else 0

                var promoDiscount: Array<String>? = null
                // A discount is only computed when `productInfo[3]` is neither "0" nor "-10" and
                // the promotion is active. Element 0 of the result is the new price and element 1
                // is the text after the minus sign.
                if (productInfo!!.get(3) != "0" && productInfo!!.get(3) != "-10" && isPromotionActive) {
                    val promoUpdateDate = if (productInfo!!.get(18).isNullOrEmpty()) "" else productInfo!!.get(18)
                    val promoPrice = if (!productInfo!!.get(19).isNullOrEmpty()) productInfo!!.get(19) else ""
                    promoDiscount = controller.calculatePromoValue(promoUpdateDate, promoPrice, itemPrice, productInfo!!.get(3)!!, productInfo!!.get(21)!!)
                }

                if (promoDiscount != null) itemDisplayPrice = promoDiscount!!.get(0)!!.toDouble()

                // With no feature row, the feature tab holder is hidden and the description
                // holder's weight is set to 2 so it fills the space.
                if (!showLastItem) {
                    findViewById<LinearLayout>(ResourceIds.ProductDetaillLlFeatureHolder).visibility = View.GONE
                    (findViewById<LinearLayout>(ResourceIds.ProductDetaillLlDescriptionHolder).layoutParams as LinearLayout.LayoutParams).weight = 2F
                }

                dismissPleaseWait()
                updateStatusView(productInfo!!.get(22)!!.toInt())

                findViewById<TextView>(ResourceIds.ProductDetailLblName).setText(FontIconCodec.shiftCharsUp(productInfo!!.get(2)))
                // When a discount changed the price, the main label shows the discounted amount.
                // The second label shows the original amount followed by " -" and the discount
                // text, and `convertPriceTicker` styles only the original-price span. For example,
                // 10000 discounted to 8000 shows formatted 8000 with " Ks", and the ticker covers
                // the original "… Ks" part.
                if (itemDisplayPrice != itemPrice) {
                    findViewById<TextView>(ResourceIds.ProductDetailLblPrice).setText(FontIconCodec.shiftCharsUp(controller.formatMoney(itemDisplayPrice) + " Ks"))
                    val originalPrice = controller.formatMoney(itemPrice) + " Ks"
                    val priceWithDiscount = originalPrice + " -" + promoDiscount!!.get(1)
                    findViewById<TextView>(ResourceIds.ProductDetailLblDiscount).setText(controller.convertPriceTicker(priceWithDiscount, 0, originalPrice.length))
                } else {
                    findViewById<TextView>(ResourceIds.ProductDetailLblPrice).setText(FontIconCodec.shiftCharsUp(controller.formatMoney(itemPrice) + " Ks"))
                    findViewById<TextView>(ResourceIds.ProductDetailLblDiscount).visibility = View.GONE
                }
                findViewById<TextView>(ResourceIds.ProductDetailLblPrice).setPadding(padding, 0, padding, 0)

                // The adapter is created only now, so its first `getCount2` call already sees the
                // loaded `rows` and `showLastItem`.
                listAdapter = SelectableAdapter(this@ProductDetailV2, this@ProductDetailV2)
                findViewById<RecyclerView>(ResourceIds.ProductDetailRcV).setAdapter(listAdapter)

                // With at least one image, the pager is shown and the slideshow started. Otherwise
                // a failure icon replaces it.
                if (galleryCount > 0) {
                    findViewById<ImageView>(ResourceIds.ProductDetailImgNoGallery).setVisibility(View.GONE)
                    findViewById<ViewPager>(ResourceIds.ProductDetailVP).setVisibility(View.VISIBLE)
                    setupGallery()
                } else {
                    findViewById<ImageView>(ResourceIds.ProductDetailImgNoGallery).setVisibility(View.VISIBLE)
                    findViewById<ViewPager>(ResourceIds.ProductDetailVP).setVisibility(View.GONE)
                    findViewById<ImageView>(ResourceIds.ProductDetailImgNoGallery).setImageResource(R.drawable.ic_load_fail)
                }
            }
        }

        // Posting with zero delay runs the load on the main thread after the current message
        // finishes, so `onCreate` completes and the wait dialog can appear first.
        mainHandler?.removeCallbacks(dataRunnable!!)
        mainHandler?.postDelayed(dataRunnable!!, 0L)
    }

    /**
     * Binds the adapter, resets to page 0 and starts a repeating slideshow when there are two or
     * more images. The guard covers a call made before `populateGallery` has created the adapter.
     */
    private fun setupGallery() {
        if (!::galleryAdapter.isInitialized) return

        currentPage = 0
        val pager = findViewById<ViewPager>(ResourceIds.ProductDetailVP)
        pager.adapter = galleryAdapter
        pager.setCurrentItem(currentPage)
        updatePageLabel()

        if (galleryCount <= 1) return

        // Any earlier timer is cancelled so two slideshows never advance the same pager.
        if (timer != null) {
            timer!!.cancel()
        }
        timer = Timer()
        // This handler is created on the main thread, so the timer's background ticks are
        // forwarded to the UI thread before they touch the pager.
        val handler = Handler()

        timer?.schedule(object : TimerTask() {
            override fun run() {
                handler.post(object : Runnable {
                    override fun run() {
                        // The first tick fires immediately and shows page 0. With 3 images the
                        // ticks show 0, 1, 2, then wrap back to 0 when `currentPage` reaches the
                        // count.
                        if (currentPage >= galleryAdapter.getCount()) {
                            currentPage = 0
                        }
                        findViewById<ViewPager>(ResourceIds.ProductDetailVP).setCurrentItem(currentPage)
                        currentPage++
                    }
                })
            }
        }, 0, slideIntervalMs)
    }

    /**
     * Builds "n/total" with n drawn in the primary colour. For example, `currentPage` 4 with 3
     * images gives 1 + 4 % 3 = 2, so "2/3". It is only reached after `setupGallery`, which runs
     * only when `galleryCount` is positive.
     */
    private fun updatePageLabel() {
        val pageNum = 1 + currentPage % galleryCount
        val label = controller.buildColoredSpan(pageNum.toString() + "/" + galleryCount, 0, pageNum.toString().length, primaryColor)
        findViewById<TextView>(ResourceIds.ProductDetailLblPage).setText(label)
    }

    /**
     * Wires the back, favourite, chat, cart, add-to-cart and buy-now views to their handlers and
     * sets the title text.
     */
    private fun setupClickListeners() {
        findViewById<ImageView>(ResourceIds.ProductDetailImgBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })

        findViewById<TextView>(ResourceIds.ProductDetailLblTitle).setText(FontIconCodec.shiftCharsUp("Detail"))

        findViewById<TextView>(ResourceIds.ProductDetailLblFav).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                toggleFavourite()
            }
        })

        findViewById<View>(ResourceIds.ProductDetailChatV).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openChat()
            }
        })

        findViewById<View>(ResourceIds.ProductDetailCartV).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openCart()
            }
        })

        findViewById<TextView>(ResourceIds.ProductDetailLblCart).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                addToBasket()
            }
        })

        findViewById<TextView>(ResourceIds.ProductDetailLblBuyNow).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                buyNow()
            }
        })
    }

    /**
     * Starts by hiding the add-to-cart/buy-now holder and showing the single status button.
     * Out-of-stock, coming-soon and pre-order statuses keep that button with matching text, and
     * any other status switches back to the two action buttons. Only pre-order attaches a click
     * that adds to the basket.
     */
    private fun updateStatusView(status: Int) {
        findViewById<LinearLayout>(ResourceIds.ProductDetailLlBtmRTextHolder).visibility = View.GONE
        val button = findViewById<TextView>(ResourceIds.ProductDetailLblStatus)
        button.visibility = View.VISIBLE

        if (status == getResources().getInteger(R.integer.PRODUCT_STATUS_OUT_OF_STOCK_ID)) {
            button.setText(FontIconCodec.shiftCharsUp("Out Of Stock"))
            button.setBackground(controller.createRoundedDrawable(0, ContextCompat.getColor(this, R.color.color_list_bg), Color.WHITE, 0, button.getResources().getDimension(R.dimen.Dimen_8).toInt(), null))
        } else if (status == getResources().getInteger(R.integer.PRODUCT_STATUS_COMING_SOON_ID)) {
            button.setText(FontIconCodec.shiftCharsUp("Coming Soon"))
        } else if (status == getResources().getInteger(R.integer.PRODUCT_STATUS_PRE_ORDER_ID)) {
            button.setText(FontIconCodec.shiftCharsUp("Pre-order"))
            findViewById<TextView>(ResourceIds.ProductDetailLblStatus).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    addToBasket()
                }
            })
        } else {
            findViewById<LinearLayout>(ResourceIds.ProductDetailLlBtmRTextHolder).visibility = View.VISIBLE
            button.visibility = View.GONE
        }
    }

    /**
     * For an existing basket row, the quantity goes up by one unless a limit of at least 1 would
     * be exceeded. For example, limit 2 and current quantity 2 give 3 > 2, so the dialog shows and
     * nothing is written. A new product is inserted with quantity "1". The row is then re-read so
     * the next click increments the stored quantity.
     */
    private fun addToBasket() {

        if (basketItem != null) {
            val updatedQuantity = basketItem!!.get(2)!!.toInt() + 1
            if (1 <= maxQuantity && updatedQuantity > maxQuantity) {
                showMaxCountDialog()
                return
            }
            controller.getLocalDatabase().updateBasketQuantity("tbl_order_basket", basketItem!!.get(0)!!, updatedQuantity.toString())
        } else {
            val basketData = arrayOfNulls<String>(5)
            basketData[0] = productInfo!!.get(0)
            basketData[1] = productInfo!!.get(3)
            basketData[2] = productInfo!!.get(16)
            basketData[3] = "1"
            basketData[4] = productInfo!!.get(17)
            controller.getLocalDatabase().insertOrderBasket(basketData, false)
        }

        basketItem = controller.getLocalDatabase().getBasketItem(productInfo!!.get(0)!!)
        updateOrderCount()
    }

    /**
     * Inserts a new basket row with quantity "1" whatever `basketItem` holds, and uses the
     * returned row id. One build variant returns that id to the caller with result code 16 and
     * closes. The others open the order screen with request code 15.
     */
    private fun buyNow() {
        val basketData = arrayOfNulls<String>(5)
        basketData[0] = productInfo!!.get(0)
        basketData[1] = productInfo!!.get(3)
        basketData[2] = productInfo!!.get(16)
        basketData[3] = "1"
        basketData[4] = productInfo!!.get(17)
        val rowId = controller.getLocalDatabase().insertOrderBasket(basketData, false)

        if ("Anycall" == getResources().getString(R.string.utbaAnycallBuildVariant)) {

            setResult(16, getIntent().putExtra(getResources().getString(R.string.intentExtraID), rowId.toInt()))
            finish()
        } else {
            val intent = Intent(this, ProductOrderV2::class.java)
            intent.putExtra(getResources().getString(R.string.intentExtraIsUseSingleIcon), false)
            intent.putExtra(getResources().getString(R.string.intentExtraID), rowId.toInt())
            startActivityForResult(intent, 15)
        }
    }

    /**
     * One build variant simply closes this screen. The others open the order screen with request
     * code 15, whose result refreshes the badge.
     */
    private fun openCart() {
        if ("Anycall" == getResources().getString(R.string.utbaAnycallBuildVariant)) {
            finish()
        } else {
            val intent = Intent(this, ProductOrderV2::class.java)
            intent.putExtra(getResources().getString(R.string.intentExtraIsUseSingleIcon), false)
            startActivityForResult(intent, 15)
        }
    }

    /**
     * After returning from the order screen (request 15), the basket row and the badge are re-read
     * because that screen may have changed the basket.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 15) {
            basketItem = controller.getLocalDatabase().getBasketItem(productInfo!!.get(0)!!)
            updateOrderCount()
        }
    }

    /**
     * The chat window only opens in the build variant whose string matches. In the others the
     * click does nothing.
     */
    private fun openChat() {
        if ("Anycall" == getResources().getString(R.string.utbaAnycallBuildVariant)) {
            ZohoLiveChat.Chat.show()
        }
    }

    /**
     * `notifyDataSetChanged` makes the adapter re-query `getCount2`, which now returns the
     * description row count.
     */
    private fun showDescriptionTab() {
        findViewById<LinearLayout>(ResourceIds.ProductDetailDescriptionUnderline).setVisibility(View.VISIBLE)
        findViewById<LinearLayout>(ResourceIds.ProductDetailFeatureUnderline).setVisibility(View.INVISIBLE)
        selectedTab = 1
        listAdapter!!.notifyDataSetChanged()
    }

    private fun showFeatureTab() {
        findViewById<LinearLayout>(ResourceIds.ProductDetailFeatureUnderline).setVisibility(View.VISIBLE)
        findViewById<LinearLayout>(ResourceIds.ProductDetailDescriptionUnderline).setVisibility(View.INVISIBLE)
        selectedTab = 3
        listAdapter!!.notifyDataSetChanged()
    }

    /**
     * Flips the flag at index 14 between 1 and 0, saves it, and also writes it back into
     * `productInfo` so that `onBackPressed` hands the new state to the caller.
     */
    private fun toggleFavourite() {
        var isFavourite = productInfo!!.get(14)!!.toInt()
        isFavourite = if (isFavourite == 1) 0 else 1
        controller.getLocalDatabase().setProductFavourite(isFavourite, productInfo!!.get(0)!!)
        productInfo[14] = isFavourite.toString()

        updateFavouriteLabel(isFavourite, if (isFavourite == 1) favouriteLabel else unfavouriteLabel)
    }

    /**
     * Sets the icon text through `shiftCharsUp`, coloured with the favourite colour when the state
     * is 1 and black otherwise.
     */
    private fun updateFavouriteLabel(favState: Int, text: String) {
        val fontLabel: CharSequence? = FontIconCodec.shiftCharsUp(text)
        val targetView = findViewById<TextView>(ResourceIds.ProductDetailLblFav)
        targetView!!.setText(fontLabel)

        if (favState == 1) {
            findViewById<TextView>(ResourceIds.ProductDetailLblFav).setTextColor(favouriteColor)
        } else {
            findViewById<TextView>(ResourceIds.ProductDetailLblFav).setTextColor(blackColor)
        }
    }

    /**
     * The dialog is built once, on first use, with a variant-specific image, and is re-shown later
     * only if it is not already visible.
     */
    private fun showMaxCountDialog() {
        if (maxCountDialog == null) {
            val imageRes = if ("Anycall" == getResources().getString(R.string.utbaAnycallBuildVariant))
                R.drawable.anc_exclamation
            else
                R.mipmap.ic_default_logo
            maxCountDialog = controller.showOtpMessageDialog(this, dialogWidth, imageRes, getResources().getString(R.string.promoMaxCountReachText), true)
        }

        if (!maxCountDialog!!.isShowing) {
            maxCountDialog!!.show()
        }
    }

    /**
     * The first call builds the dialog through `showWaitDialog` using the first "please wait"
     * label. Later calls re-show the same instance.
     */
    private fun showProgressDialog() {
        if (progressDialog == null) {
            val labels = getResources().getStringArray(R.array.PleaseWaitLabels)
            progressDialog = controller.showWaitDialog(this, labels!!.get(0), getResources().getBoolean(R.bool.isWaitScreenCustomThemeNeed), getResources().getInteger(R.integer.waitScreenType))
        } else {
            progressDialog!!.show()
        }
    }

    private fun dismissPleaseWait() {
        if (progressDialog!!.isShowing()) {
            progressDialog!!.dismiss()
        }
    }

    /**
     * Counts basket items with arguments 0 and null. The badge shows the count when it is positive
     * and is hidden at zero.
     */
    private fun updateOrderCount() {
        val totalItems = controller.getLocalDatabase().countBasketItems(0, null)
        if (totalItems > 0) {
            totalOrderLabel!!.setText(FontIconCodec.shiftCharsUp(totalItems.toString()))
            totalOrderLabel!!.setVisibility(View.VISIBLE)
        } else {
            totalOrderLabel!!.setVisibility(View.GONE)
        }
    }

    /**
     * Returns the possibly updated `productInfo`, including the favourite flag, in the launching
     * intent with `RESULT_OK`.
     */
    override fun onBackPressed() {
        getIntent().putExtra(getResources().getString(R.string.intentExtraArticleInfo), productInfo)
        setResult(RESULT_OK, getIntent())
        finish()
    }

    /**
     * Each position gets its own view type, so RecyclerView never rebinds a holder from one
     * position at another. The position-specific paddings in `bindViewHolder` rely on that.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onItemEvent(listType: Int, itemType: Int, viewHolder: ClickableViewHolder, selectableAdapter: SelectableAdapter) {
    }

    override fun createViewHolder(parent: ViewGroup, viewType: Int): ClickableViewHolder {
        val itemView = getLayoutInflater().inflate(R.layout.detail_list_item, parent, false)
        return DetailViewHolder(itemView)
    }

    /**
     * For example, with 4 rows and a feature row present, the description tab shows 3 and the
     * feature tab shows 1. Without a feature row, the description tab shows all 4 and the feature
     * tab 0. With null `rows` the count is 0.
     */
    override fun getCount2(): Int {
        if (rows != null) {
            if (selectedTab == 1) {
                return if (showLastItem) rows!!.size - 1 else rows!!.size
            } else {
                return if (showLastItem) 1 else 0
            }
        }
        return 0
    }

    /**
     * In the feature tab, position 0 maps to the last row. Otherwise the position indexes `rows`
     * directly. The HTML comes from column 2 plus the video reference in column 8, the image file
     * name from column 7, and the folder from column 1.
     */
    override fun bindViewHolder(holder: ClickableViewHolder, position: Int) {
        val viewHolder = holder as DetailViewHolder
        val index = if (position == 0 && selectedTab == 3) rows!!.size - 1 else position
        val info = rows!!.get(index)

        if (info != null) {
            val htmlContent = info!!.get(2)!!
            val videoId = controller.extractVideoId(info!!.get(8)!!)
            val html = controller.buildYoutubeHtml(htmlContent, videoId, reversedLayout, info!!.get(8)!!, "Anycall")
            val imagePath = controller.getLocalImagePath("tbl_product_attach") + info!!.get(1) + "/"

            viewHolder.locImage!!.setVisibility(View.GONE)

            // An empty HTML result hides both WebViews, and the row then shows only its image, if
            // any.
            if (html.isEmpty()) {
                viewHolder.webView1!!.setVisibility(View.GONE)
                viewHolder.webView2!!.setVisibility(View.GONE)
            } else {
                val activeWebView: WebView?
                val inactiveWebView: WebView?

                if (reversedLayout) {
                    activeWebView = viewHolder.webView2
                    inactiveWebView = viewHolder.webView1
                } else {
                    activeWebView = viewHolder.webView1
                    inactiveWebView = viewHolder.webView2
                }

                inactiveWebView!!.setVisibility(View.GONE)
                activeWebView!!.setVisibility(View.VISIBLE)
                // The HTML is loaded with an empty base URL, and the MIME type and encoding come
                // from string resources.
                activeWebView.loadDataWithBaseURL("", html, getResources().getString(R.string.htmlMimeType), getResources().getString(R.string.htmlEncoding), "")

                // Initial scale is webView1's X scale, truncated to an integer, times the holder's
                // `itemSize`. For example, scale 1.0 and `itemSize` 270 give 270.
                val currentScale = viewHolder.webView1!!.getScaleX()
                activeWebView.setInitialScale(currentScale!!.toInt() * viewHolder.itemSize)
            }

            if (info!!.get(4).isNullOrEmpty()) {
                viewHolder.imageView!!.setVisibility(View.GONE)
            } else {
                // A cached bitmap from the local folder is shown at once, with the default logo as
                // fallback. `ImageLoadTask` is then run with an `ImageRequest` for the same view,
                // table and columns 4 and 5.
                val scaledDimens = controller.calculateLayoutSize(2)
                val localImagePath = info!!.get(7)!!
                val cachedBitmap = controller.loadBitmapFromFile(imagePath + localImagePath, scaledDimens)

                if (cachedBitmap != null) {
                    viewHolder.imageView!!.setImageBitmap(cachedBitmap)
                } else {
                    viewHolder.imageView!!.setImageResource(R.mipmap.ic_default_logo)
                }

                viewHolder.imageView!!.getLayoutParams().width = scaledDimens!!.get(0)!!.toInt()
                viewHolder.imageView!!.getLayoutParams().height = scaledDimens!!.get(1)!!.toInt()
                viewHolder.imageView!!.setVisibility(View.VISIBLE)

                val loadTask: AsyncTask<ImageRequest, ImageRequest, Void?> = ImageLoadTask(this, controller)
                val imageRequest = ImageRequest(this, viewHolder.imageView, "tbl_product_attach", info!!.get(4), imagePath, info!!.get(5), "android.support.constraint.ConstraintLayout", 4)
                loadTask.execute(*arrayOf(imageRequest))
            }

            // The last row gets bottom padding on its main layout. The image's padding then
            // depends on position, on whether HTML is present, and on `reversedLayout`. When no
            // early return applies, the image gets horizontal padding only. For example, a middle
            // row with no HTML in the normal layout gets top padding.
            if (position != 0) {
                if (position == getCount2() - 1) {
                    viewHolder.mainLayout!!.setPadding(0, 0, 0, padding)
                    if (viewHolder.imageView!!.getVisibility() != View.VISIBLE) return

                    if (html.isEmpty() && !reversedLayout) {
                        viewHolder.imageView!!.setPadding(padding, padding, padding, 0)
                        return
                    }
                } else {
                    if (viewHolder.imageView!!.getVisibility() != View.VISIBLE) return

                    if (html.isEmpty()) {
                        if (reversedLayout) {
                            viewHolder.imageView!!.setPadding(padding, 0, padding, padding)
                        } else {
                            viewHolder.imageView!!.setPadding(padding, padding, padding, 0)
                        }
                        return
                    }
                }
            } else {
                // The first row gets bottom layout padding only when it is also the last, for
                // example when the feature tab shows its single row.
                viewHolder.mainLayout!!.setPadding(0, 0, 0, if (position == getCount2() - 1) padding else 0)
                if (viewHolder.imageView!!.getVisibility() != View.VISIBLE) return

                if (html.isEmpty() && reversedLayout) {
                    viewHolder.imageView!!.setPadding(padding, 0, padding, padding)
                    return
                }
            }
            viewHolder.imageView!!.setPadding(padding, 0, padding, 0)
        }
    }

    override fun onItemLongEvent(listType: Int, itemType: Int, viewHolder: ClickableViewHolder, selectableAdapter: SelectableAdapter): Boolean {
        return false
    }

    /**
     * Inner class, so it can read the activity's `controller`, `padding` and screen size while
     * configuring both WebViews.
     */
    private inner class DetailViewHolder(view: View) : ClickableViewHolder(view) {
        val mainLayout: ConstraintLayout?
        val locImage: ImageView?
        val webView1: WebView?
        val webView2: WebView?
        val imageView: ImageView?
        val itemSize: Int

        init {
            mainLayout = view.findViewById<ConstraintLayout>(R.id.DetailListItemCLMain)!!
            locImage = view.findViewById<ImageView>(R.id.DetailListItemImgLoc)!!
            webView1 = view.findViewById<WebView>(R.id.DetailListItemWebV1)!!
            webView2 = view.findViewById<WebView>(R.id.DetailListItemWebV2)!!
            imageView = view.findViewById<ImageView>(R.id.DetailListItemImgV)!!
            // For example, a scaled density of 2.625 rounds up to 3, giving an `itemSize` of 270.
            itemSize = ceil(controller.getScaledDensity()).toInt() * 90

            // Colour 0 is fully transparent, so the row background shows through the web content.
            webView1!!.setBackgroundColor(0)
            webView1!!.setVerticalScrollBarEnabled(false)
            webView1!!.setVerticalFadingEdgeEnabled(false)
            webView1!!.setHorizontalScrollBarEnabled(false)
            webView1!!.setHorizontalFadingEdgeEnabled(false)

            val params1 = webView1!!.getLayoutParams() as ConstraintLayout.LayoutParams
            params1.setMargins(padding, 0, padding, 0)

            val settings1 = webView1!!.getSettings()
            settings1.setDefaultTextEncodingName("utf-8")
            // JavaScript is enabled because the generated HTML embeds video content. Navigation
            // goes through `IntentWebViewClient` and full-screen video through
            // `FullscreenChromeClient`.
            settings1.setJavaScriptEnabled(true)
            webView1!!.setWebViewClient(IntentWebViewClient(this@ProductDetailV2))
            webView1!!.setWebChromeClient(FullscreenChromeClient(this@ProductDetailV2, screenWidth, screenHeight))
            settings1.setPluginState(WebSettings.PluginState.ON)

            webView2!!.setBackgroundColor(0)
            webView2!!.setVerticalScrollBarEnabled(false)
            webView2!!.setVerticalFadingEdgeEnabled(false)
            webView2!!.setHorizontalScrollBarEnabled(false)
            webView2!!.setHorizontalFadingEdgeEnabled(false)

            val params2 = webView2!!.getLayoutParams() as ConstraintLayout.LayoutParams
            params2.setMargins(padding, 0, padding, 0)

            val settings2 = webView2!!.getSettings()
            settings2.setDefaultTextEncodingName("utf-8")
            settings2.setJavaScriptEnabled(true)
            webView2!!.setWebViewClient(IntentWebViewClient(this@ProductDetailV2))
            webView2!!.setWebChromeClient(FullscreenChromeClient(this@ProductDetailV2, screenWidth, screenHeight))
            settings2.setPluginState(WebSettings.PluginState.ON)
        }
    }

    /**
     * Cancelling the timer stops its background thread from posting page changes to a destroyed
     * activity. Removing the runnable stops a pending load from running.
     */
    override fun onDestroy() {
        if (timer != null) {
            timer!!.cancel()
        }
        if (dataRunnable != null) {
            mainHandler?.removeCallbacks(dataRunnable!!)
        }
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Flags the controller's dialog state each time the activity pauses.
        controller.setDialogNeedsRebuild(true)
    }

    /**
     * No-op listener handed to the gallery adapter, so page events are ignored.
     */
    class ExtraDataCallback : OnItemEventListener {
        override fun onItemEvent(position: Int, extraData: Any) {
        }
    }
}
