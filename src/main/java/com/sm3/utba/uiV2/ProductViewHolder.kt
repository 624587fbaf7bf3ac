/*
 * Builds and styles a product card holder, doing all its setup once in the constructor. It looks
 * up the card views, sizes the image from calculateLayoutSize(11), picks a background according to
 * a build-variant string, and sets typefaces, paddings, text sizes and colours for each API level.
 * The viewType then chooses between two layouts. Type 5 keeps the card height equal to the sum of
 * its children through a global-layout listener that is tied to attach and detach. Every other
 * type stacks the price below the title and the discount price below the price. Callers then fill
 * in content through the public view fields.
 */
package com.sm3.utba.uiV2

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.helper.AppHelper
import app.adapter.ClickableViewHolder
import com.sm3.utba.anycall.R

class ProductViewHolder
/**
 * constructor
 *
 * @param rootView  - item view
 * @param mdFileController  - database file controller
 * @param viewType    - view type
 */
(private val rootView: View, private val context: Context, private val mdFileController: AppHelper, private val viewType: Int) : ClickableViewHolder(rootView) {
    private val mainLayout: LinearLayout = rootView.findViewById(R.id.ProductListV2LlMain)
    val imageView: ImageView = rootView.findViewById(R.id.ProductListItemV2ImgV)
    val titleLabel: TextView = rootView.findViewById(R.id.ProductListItemV2LblTitle)
    val favLabel: TextView = rootView.findViewById(R.id.ProductListItemV2LblFav)
    val priceLabel: TextView
    val discountPriceLabel: TextView

    // Computed once in init with layout type 11. Index 0 is used as the image width and index 1 as
    // the height, and the private setter stops outside code from reassigning it.
    var imageSize: IntArray
        private set
    private val padding5: Int // padding
    // All three text labels are set to baseSize - 1, which is 15 dip.
    val baseSize = 16f
    val currencySuffix = " Ks"

    init {
        this.priceLabel = rootView.findViewById(R.id.ProductListItemV2LblPrice)
        this.discountPriceLabel = rootView.findViewById(R.id.ProductListItemV2LblDiscountPrice)

        this.imageSize = mdFileController.calculateLayoutSize(11)
        this.padding5 = context.resources.getDimension(R.dimen.Padding_5).toInt()

        val params = mainLayout.layoutParams as RecyclerView.LayoutParams
        val drawable: Int

        // This compares the eco-variant string, not the anycall one used by ProductOrderList. When
        // it equals "Anycall" the card gets the 4dp rounded background; otherwise it gets the
        // drop-shadow one.
        if ("Anycall" == context.resources.getString(R.string.utbaEcoBuildVariant)) {
            drawable = R.drawable.white_rounded_corner_4dp
        } else {
            drawable = R.drawable.white_rounded_corner_dropshadow
        }

        val background: Drawable?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            background = ContextCompat.getDrawable(context, drawable)
        } else {
            background = context.resources.getDrawable(drawable)
        }
        mainLayout.background = background

        titleLabel.typeface = mdFileController.zawgyiTypeface
        favLabel.typeface = mdFileController.zawgyiTypeface

        priceLabel.setTypeface(mdFileController.zawgyiTypeface, Typeface.BOLD)
        discountPriceLabel.typeface = mdFileController.zawgyiTypeface

        // The start padding is double the end padding: with padding5 = 10 that is 20 px left and
        // 10 px right. Only the discount label gets bottom padding.
        priceLabel.setPadding(padding5 * 2, 0, padding5, 0)
        discountPriceLabel.setPadding(padding5 * 2, 0, padding5, padding5)

        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseSize - 1)
        priceLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseSize - 1)
        discountPriceLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseSize - 1)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            priceLabel.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
            discountPriceLabel.setTextColor(ContextCompat.getColor(context, R.color.color_comment_gray))
        } else {
            priceLabel.setTextColor(context.resources.getColor(R.color.colorPrimary))
            discountPriceLabel.setTextColor(context.resources.getColor(R.color.color_comment_gray))
        }

        // The default logo stays visible until a caller loads the real image into imageView.
        imageView.setImageResource(R.mipmap.ic_default_logo)
        imageView.adjustViewBounds = true
        imageView.layoutParams.width = imageSize[0]
        imageView.layoutParams.height = imageSize[1]
        (imageView.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.CENTER_HORIZONTAL)

        // View type 5 sizes the card from its children. With title 60, padding5 10, image 300 and
        // each price 40, the height is 60 + 20 + 300 + 40 + 40 = 460 px. The listener is registered
        // while the card is attached, so the height is recomputed on each layout pass.
        if (viewType == 5) {
            titleLabel.setPadding(padding5 * 2, padding5 * 2, padding5 * 2, 0)

            // The listener is kept in a single val so that the same instance that was added on
            // attach can be removed on detach. A new instance would never be removed, and
            // listeners would pile up on each reattach.
            val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val height = titleLabel.height + padding5 * 2 + imageView.height + priceLabel.height + discountPriceLabel.height
                    mainLayout.layoutParams.height = height
                }
            }
            mainLayout.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    v.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    v.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
                }
            })
        } else {
            // Other view types use equal top and bottom title padding, and the height comes from
            // the layout instead of being recomputed.
            titleLabel.setPadding(padding5 * 2, padding5, padding5 * 2, padding5)

            // These fresh WRAP_CONTENT params replace the labels' inflated ones, so any margins or
            // rules the XML gave the price labels are dropped and only the BELOW rules remain.
            val paramsTitle = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val paramsDiscountPrice = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            paramsTitle.addRule(RelativeLayout.BELOW, titleLabel.id)
            paramsDiscountPrice.addRule(RelativeLayout.BELOW, priceLabel.id)

            priceLabel.layoutParams = paramsTitle
            discountPriceLabel.layoutParams = paramsDiscountPrice
        }
    }
}
