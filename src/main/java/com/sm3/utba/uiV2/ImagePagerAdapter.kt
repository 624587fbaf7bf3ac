package com.sm3.utba.uiV2

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import app.callback.OnItemEventListener
import app.helper.AppHelper
import app.helper.ImageLoadTask
import com.sm3.model.ImageRequest
import com.sm3.utba.anycall.R

/**
 * Adapter class for ViewPager to display images in a banner layout
 */

class ImagePagerAdapter
/**
 * constructor
 *
 * @param mdFileController database file controller
 * @param activity activity
 * @param layoutType layout type
 * @param clickListener click event listener
 */
(private val mdFileController: AppHelper, private val activity: Activity, private val layoutType: Int,
        /**
         * get click event listener
         *
         * @return click event listener
         */
        val clickListener: OnItemEventListener?, // click event listener
        /**
         * check if icons should be use or not
         */
        private val isUseIcons: Boolean, private val isInfinite: Boolean // infinite scrolling
) : PagerAdapter() {

    // Banner rows are read at indexes 1 to 4, so each entry needs at least five strings.
    private val imageInfos: ArrayList<Array<String>>
    private val iconIds: ArrayList<Int>


    init {
        this.imageInfos = ArrayList()
        this.iconIds = ArrayList()
    }

    /**
     * load banner image
     *
     * @param container container view
     * @param position  holder position
     */
    private fun bindBannerImage(container: ViewGroup, position: Int) {
        // get image view
        val imgView = container.findViewById<View>(R.id.ImageLableImgV) as ImageView
        // set image resource
        imgView.setImageResource(R.drawable.ic_default_banner)
        imgView.adjustViewBounds = true
        imgView.scaleType = ImageView.ScaleType.CENTER_CROP
        imgView.visibility = View.VISIBLE

        // image size
        val imageSize = mdFileController.calculateLayoutSize(layoutType)
        imgView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        imgView.layoutParams.height = imageSize[1]
        (imgView.layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER
        // group position
        val groupPosition = position % imageInfos.size
        // image request
        val request = ImageRequest(activity, imgView, imageInfos[groupPosition][3], imageInfos[groupPosition][2],
                imageInfos[groupPosition][4], imageInfos[groupPosition][1], "android.widget.LinearLayout", layoutType, R.drawable.ic_default_banner)
        // load image as async
        ImageLoadTask(activity, mdFileController).execute(request)
        // The listener receives the wrapped index and its row, not the pager position.
        imgView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                clickListener?.onItemEvent(groupPosition, imageInfos[groupPosition])
            }
        })
    }

    /**
     * load icon image
     *
     * @param container container view
     * @param position  holder position
     */
    private fun bindIconImage(container: ViewGroup, position: Int) {
        // get image view
        val imgView = container.findViewById<View>(R.id.ImageLableImgV) as ImageView
        // set image resource
        imgView.setImageResource(iconIds[position % iconIds.size])
        imgView.adjustViewBounds = true
        imgView.visibility = View.VISIBLE

        val imageSize = mdFileController.calculateLayoutSize(layoutType)
        // Layout type 14 keeps the computed width and the default scale type. Every other type
        // fills the width and crops.
        if(layoutType == 14) {
            imgView.layoutParams.width = imageSize[0]
        } else {
            imgView.scaleType = ImageView.ScaleType.CENTER_CROP
            imgView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        imgView.layoutParams.height = imageSize[1]
        (imgView.layoutParams as LinearLayout.LayoutParams).gravity = Gravity. CENTER
    }

    /**
     * add image info
     *
     * @param imgInfo image info
     */
    fun addImageInfo(imgInfo: Array<String>) {
        imageInfos.add(imgInfo)
    }

    /**
     * add icon
     *
     * @param iconID icon id
     */
    fun addIcon(iconID: Int) {
        iconIds.add(iconID)
    }

    // obj is the group returned by instantiateItem.
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        // Infinite mode reports 150 pages unless the list is empty. Pages wrap through the modulo
        // in the bind methods.
        if (isInfinite) {
            return if ((if (isUseIcons) iconIds.size else imageInfos.size) == 0) 0 else 150
        }
        return if (isUseIcons) iconIds.size else imageInfos.size
    }

    // The inflated group is both added to the container and returned as the page key, which
    // isViewFromObject and destroyItem rely on.
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = activity.layoutInflater
        val group = inflater.inflate(R.layout.image_label_verticle, container, false) as ViewGroup

        (group.findViewById<View>(R.id.ImageLableLblImg) as TextView).visibility = View.GONE // img title
        val lblText = group.findViewById<View>(R.id.ImageLableLblText) as TextView
        lblText.visibility = View.GONE // title text

        // Layout type 14 drops the item holder's padding so the image sits flush.
        if (layoutType == 14) {
            (group.findViewById<View>(R.id.ImageLabelLlItemHolder) as LinearLayout).setPadding(0, 0, 0, 0)
        }

        if (isUseIcons) {
            bindIconImage(group, position)
        } else {
            bindBannerImage(group, position)
        }

        container.addView(group)
        return group
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

}
