/*
 * Shows a two-pane tag browser: a vertical list of category rows from the local database on the
 * left, and on the right a three-column grid of that category's tag rows, led by a "Show All"
 * cell. The fragment is the data source and click listener for the grid, while the inner
 * CategoryListAdapter plays both roles for the left list. Tapping a category refetches tagsByItem
 * and redraws the grid, and tapping a grid cell opens ProductTagFilterList with the chosen rows.
 * onCreate must run first, because view creation and both holder classes size their views from the
 * widths it computes.
 */
package com.sm3.utba.uiV2

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapter.ClickableViewHolder
import app.adapter.DataSource
import app.adapter.ItemEventListener
import app.adapter.SelectableAdapter
import app.font.FontIconCodec
import app.helper.AppHelper
import app.helper.ImageLoadTask
import app.webview.GridSpacingItemDecoration
import com.sm3.model.ImageRequest
import com.sm3.utba.MDApplication
import com.sm3.utba.ResourceIds
import com.sm3.utba.anycall.R

/**
 * Grid callbacks reach this class because loadCategories builds the grid adapter as
 * SelectableAdapter(this, this).
 */
class TagFeatureListFragment : Fragment(), DataSource, ItemEventListener {

    private lateinit var categoryAdapter: CategoryListAdapter
    private lateinit var rcVAdapter: SelectableAdapter
    private lateinit var categoryRcVAdapter: SelectableAdapter
    /**
     * Assigned in onCreate, and every later method reads through it for the database, typeface,
     * sizes and drawables.
     */
    private lateinit var mdFileController: AppHelper

    private var queryPrefix: String = ""
    /**
     * Category rows. Column 0 builds the fallback icon name, column 1 is the label, and column 2
     * is the key passed to getTagRows.
     */
    private var tagsByCategory: Array<Array<String?>>? = null
    /**
     * Tag rows for the selected category. Column 3 is the image name, 4 goes to ImageRequest and 5
     * is the label; grid index n maps to row n - 1.
     */
    private var tagsByItem: Array<Array<String?>>? = null
    private var padding = 0
    private var screenWidth = 0
    private var itemWidth = 0
    /**
     * Read only when loadCategories runs, so later clicks change the category adapter's own index,
     * not this field.
     */
    private var selectedPosition = 0 //Default selected category

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mdFileController = MDApplication.getDatabaseFor(requireActivity())
        padding = resources.getDimension(R.dimen.Padding_10).toInt()
        screenWidth = mdFileController.getScreenSize()[0]
        // The left list takes one quarter of the width inside both paddings; for example, width
        // 1080 and padding 30 give (1080 - 60) / 4 = 255.
        itemWidth = (screenWidth - padding * 2) / 4
        // Falls back to "[sub" when the key is absent, but requireArguments throws if the fragment
        // was created without arguments.
        queryPrefix = requireArguments().getString(
            resources.getString(R.string.intentExtraQueryProductPrefix),
            "[sub"
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.parallel_rcview_swiperefresh, container, false)
        val searchText: TextView = view.findViewById(R.id.ParallelListLblSearch)
        val searchIcon: TextView = view.findViewById(R.id.ParallelListLblSearchIcon)

        searchText.text = FontIconCodec.shiftCharsUp("Search here!")
        searchText.typeface = mdFileController.zawgyiTypeface
        searchIcon.typeface = mdFileController.zawgyiTypeface

        // Only layout managers and spacing are set here; the adapters are attached later, by
        // loadCategories.
        setupRecyclerViews(view)
        return view
    }

    private fun setupRecyclerViews(view: View) {
        val layoutManager1 = LinearLayoutManager(activity)
        layoutManager1.isSmoothScrollbarEnabled = true
        val rcViewL = view.findViewById<RecyclerView>(R.id.ParallelListRcVRecyclerVL)
        rcViewL.layoutManager = layoutManager1
        rcViewL.itemAnimator = DefaultItemAnimator()
        val paramsL = rcViewL.layoutParams
        // Fixes the left column to itemWidth, the same width ListItemHolder forces on its rows.
        paramsL.width = itemWidth
        // Three columns match the span count given to GridSpacingItemDecoration and the division
        // by 3 in CategoryViewHolder.
        val layoutManager2 = GridLayoutManager(activity, 3)
        layoutManager2.isSmoothScrollbarEnabled = true
        val rcViewR = view.findViewById<RecyclerView>(R.id.ParallelListRcVRecyclerV)
        rcViewR.layoutManager = layoutManager2
        rcViewR.itemAnimator = DefaultItemAnimator()
        rcViewR.addItemDecoration(
            GridSpacingItemDecoration(
                3, padding, true
            )
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Pulling to refresh syncs off the main thread, then stops the spinner and reloads the
        // categories on the main looper.
        requireView().findViewById<SwipeRefreshLayout>(ResourceIds.ParallelListRcVSwipeRL)
            .setOnRefreshListener {
                // Read on the main thread, then captured by the worker thread below.
                val companyId = resources.getString(R.string.companyID)
                val handler = Handler(Looper.getMainLooper())
                Thread(Runnable {
                    mdFileController.getDataHelper().syncAll(companyId)
                    // A zero delay simply queues the block on the main looper after the sync
                    // returns.
                    handler.postDelayed(Runnable {
                        // The fragment's view may be gone by the time the sync finishes.
                        val swipe = this@TagFeatureListFragment.view
                            ?.findViewById<SwipeRefreshLayout>(ResourceIds.ParallelListRcVSwipeRL) ?: return@Runnable
                        swipe.isRefreshing = false
                        // Rebuilds both adapters from the synced data, which also resets the
                        // highlight to selectedPosition.
                        loadCategories()
                    }, 0)
                }).start()
            }
        // Started through the activity with request code 11, so the result goes to the activity's
        // onActivityResult.
        requireView().findViewById<RelativeLayout>(ResourceIds.ParallelListSearchHolder).setOnClickListener {
            val intent = Intent(requireActivity(), ProductSearchList::class.java)
            requireActivity()
                .startActivityForResult(
                    intent,
                    11
                )
        }
        // First load; it runs on a later main-loop pass, after the view has been attached.
        loadCategories()
    }

    /**
     * Queues one runnable on the main looper that reads the category and tag rows, then attaches
     * new adapters to both lists.
     */
    private fun loadCategories() {
        //Note: Create anonymous class of Runnable
        val mInitTask: Runnable = object : Runnable {
            override fun run() {
                // Queried synchronously on the main thread inside the runnable.
                tagsByCategory = mdFileController.localDatabase.getCategoryRows(
                    resources.getString(
                        R.string.companyID
                    ), "", false, ""
                )
                // The right grid starts with the items of the selected category row, keyed by its
                // column 2.
                if (null != tagsByCategory) {
                    // Throws if selectedPosition is outside the category rows or that row's column
                    // 2 is null.
                    tagsByItem = mdFileController.localDatabase.getTagRows(
                        tagsByCategory!![getSelectedPosition()][2]!!, queryPrefix, 1, 0
                    )
                }

                //Init Adapter
                rcVAdapter = SelectableAdapter(this@TagFeatureListFragment, this@TagFeatureListFragment)
                val rcV = requireView().findViewById<RecyclerView>(ResourceIds.ParallelListRcVRecyclerV)
                rcV.adapter = rcVAdapter

                //Category Adapter
                categoryAdapter = CategoryListAdapter()
                // Seeded with selectedPosition so the highlighted row matches the tags just loaded
                // for the grid.
                categoryAdapter.setSelectedIndex(getSelectedPosition())
                categoryRcVAdapter = categoryAdapter.createAdapter()
                val rcVL = requireView().findViewById<RecyclerView>(ResourceIds.ParallelListRcVRecyclerVL)
                rcVL.adapter = categoryRcVAdapter
            }
        }
        val mHandler = Handler(Looper.getMainLooper())
        mHandler.removeCallbacks(mInitTask)
        mHandler.postDelayed(mInitTask, 0)
    }

    private inner class CategoryListAdapter : DataSource, ItemEventListener {

        private var selectedIndex = 0

        /**
         * Moves the highlight, then reloads the grid's tag rows for the tapped category
         * synchronously and redraws the grid.
         */
        override fun onItemEvent(
            index: Int,
            column: Int,
            holder: ClickableViewHolder,
            adapter: SelectableAdapter
        ) {
            selectedIndex = index
            // Redraws the whole list so the old row loses its highlight and the new one gains it.
            categoryRcVAdapter.notifyDataSetChanged()

            //Load Right!
            tagsByItem = mdFileController.localDatabase.getTagRows(
                tagsByCategory!![index][2]!!, queryPrefix, 1, 0
            )
            rcVAdapter.notifyDataSetChanged()
        }

        override fun onItemLongEvent(
            index: Int,
            column: Int,
            holder: ClickableViewHolder,
            adapter: SelectableAdapter
        ): Boolean {
            return false
        }

        override fun getCount2(): Int {
            // Zero until the first load, so the list stays empty rather than failing.
            return tagsByCategory?.size ?: 0
        }

        override fun getItemViewType(position: Int): Int {
            return position
        }

        override fun createViewHolder(parent: ViewGroup, viewType: Int): ClickableViewHolder {
            val listItem = layoutInflater.inflate(R.layout.image_label_verticle, parent, false)
            return ListItemHolder(listItem)
        }

        /**
         * Both branches set the text color and the background, because a reused holder would
         * otherwise keep a stale highlight.
         */
        override fun bindViewHolder(holder: ClickableViewHolder, index: Int) {
            val itemHolder = holder as ListItemHolder
            itemHolder.getLabelText().text = tagsByCategory!![index][1]

            //Highlight selected
            if (index == selectedIndex) {
                itemHolder.getLabelText().setTextColor(itemHolder.getSelectedColor())
                itemHolder.getItemView().background = itemHolder.getSelectedBackground()
            } else {
                itemHolder.getLabelText().setTextColor(itemHolder.getTextColor())
                itemHolder.getItemView().setBackgroundColor(itemHolder.getShadowColor())
            }
        }

        fun createAdapter(): SelectableAdapter {
            return SelectableAdapter(this, this)
        }

        fun getSelectedIndex(): Int {
            return selectedIndex
        }

        fun setSelectedIndex(selectedIndex: Int) {
            this.selectedIndex = selectedIndex
        }

        /**
         * Resolves the colors and drawable once per holder instead of on every bind.
         */
        private inner class ListItemHolder(view: View) : ClickableViewHolder(view) {
            private val itemRoot: View = view
            private val labelText: TextView = view.findViewById(R.id.ImageLableLblText)
            private val selectedBackground: Drawable
            private val shadowColor: Int
            private val selectedColor: Int
            private val textColor: Int

            @Suppress("DEPRECATION")
            fun getSelectedBackground(): Drawable {
                return selectedBackground
            }

            fun getLabelText(): TextView {
                return labelText
            }

            fun getShadowColor(): Int {
                return shadowColor
            }

            fun getTextColor(): Int {
                return textColor
            }

            fun getSelectedColor(): Int {
                return selectedColor
            }

            fun getItemView(): View {
                return itemRoot
            }

            init {
                val icon: TextView = view.findViewById(R.id.ImageLableLblImg)
                icon.visibility = View.GONE

                //Forced to 100% width
                val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                view.layoutParams = params
                view.setPadding(padding, padding, padding, padding)

                labelText.typeface = mdFileController.zawgyiTypeface
                // The !! throws at holder creation if the drawable cannot be resolved.
                selectedBackground = ContextCompat.getDrawable(requireActivity(), R.drawable.white_rectangle_left_vselected_line)!!
                shadowColor = ContextCompat.getColor(
                    requireActivity(), R.color.color_dropshadow
                )
                selectedColor = ContextCompat.getColor(
                    requireActivity(), R.color.colorPrimary
                )
                textColor = ContextCompat.getColor(requireActivity(), R.color.color_black)

                //Adjust Width
                val lyHolder = view.findViewById<LinearLayout>(R.id.ImageLabelLlItemHolder)
                // Clears horizontal padding and pins the inner layout to itemWidth, so the label
                // fills the left column.
                lyHolder.setPadding(0, lyHolder.paddingTop, 0, lyHolder.paddingBottom)
                lyHolder.layoutParams.width = itemWidth
                view.requestLayout()
            }
        }
    }

    /**
     * Opens ProductTagFilterList for the tapped grid cell. Position 0, the "Show All" cell, sends
     * a null tag row and a count of -1, while position 3 sends tagsByItem[2] and 2.
     */
    @Suppress("DEPRECATION")
    override fun onItemEvent(
        position: Int,
        column: Int,
        holder: ClickableViewHolder,
        adapter: SelectableAdapter
    ) {
        val intent = Intent(activity, ProductTagFilterList::class.java)
        intent.putExtra(
            resources.getString(R.string.intentExtraSelectedPosition),
            categoryAdapter.getSelectedIndex()
        )
        // Sends the whole selected category row, taken from the category adapter's current index.
        intent.putExtra(
            resources.getString(R.string.intentExtraItemPrefix),
            tagsByCategory!![categoryAdapter.getSelectedIndex()]
        )
        intent.putExtra(
            resources.getString(R.string.intentExtraTagsByItem),
            if (position == 0) null else tagsByItem!![position - 1]
        )
        intent.putExtra(
            resources.getString(R.string.intentExtraArticleCount),
            position - 1
        )
        intent.putExtra(
            resources.getString(R.string.intentExtraQueryProductPrefix),
            queryPrefix
        )
        // Forwards this fragment's own custom category argument, which is null when it was not
        // supplied.
        intent.putExtra(
            resources.getString(R.string.intentExtraCustomCategoryID),
            requireArguments().getString(resources.getString(R.string.intentExtraCustomCategoryID))
        )
        //Change page!
        requireActivity().startActivityForResult(
            intent,
            11
        )
    }

    override fun onItemLongEvent(
        position: Int,
        column: Int,
        holder: ClickableViewHolder,
        adapter: SelectableAdapter
    ): Boolean {
        return false
    }

    override fun getCount2(): Int {
        // One extra cell for "Show All"; for example, 5 tag rows give 6 cells.
        return if (null != tagsByItem) tagsByItem!!.size + 1 else 0
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun createViewHolder(parent: ViewGroup, viewType: Int): ClickableViewHolder {
        val view = layoutInflater.inflate(R.layout.category_icon, parent, false)
        return CategoryViewHolder(view)
    }

    override fun bindViewHolder(
        holder: ClickableViewHolder,
        index: Int
    ) {
        // Cell 0 is the fixed "Show All" entry, and every other cell reads tag row index - 1.
        val viewHolder = holder as CategoryViewHolder
        if (index == 0) {
            viewHolder.getLabelView().text = FontIconCodec.shiftCharsUp("Show All")
            viewHolder.getIconView().setImageResource(R.drawable.ic_main_logo)
        } else {
            viewHolder.getLabelView().text =
                tagsByItem!![index - 1][5] //First row is "Show All"
            //Note: [2] is category and [3] is imgName
            var loadIconId = mdFileController.getDrawableId(
                "ic_cat_" + tagsByCategory!![categoryAdapter.getSelectedIndex()][0]
            )
            if (loadIconId == 0) {
                loadIconId = R.drawable.ic_load_fail
            }
            // Only rows with an image name start an ImageLoadTask, which also receives the
            // fallback id; rows without one show the fallback at once.
            if (!tagsByItem!![index - 1][3].isNullOrEmpty()) {
                val task = ImageLoadTask(activity, mdFileController)
                @Suppress("DEPRECATION")
                task.execute(
                    ImageRequest(activity, viewHolder.getIconView(),
                        "tbl_app_setting",
                        tagsByItem!![index - 1][3],
                        mdFileController.getLocalImagePath("tbl_app_setting"),
                        tagsByItem!![index - 1][4],
                        "android.support.constraint.ConstraintLayout",
                        12, loadIconId
                    )
                )
                viewHolder.getIconView().visibility = View.VISIBLE
            } else {
                viewHolder.getIconView().setImageResource(loadIconId)
            }
        }
    }

    /**
     * Sizes each grid cell as a square, split 55/45 between the image and the label.
     */
    private inner class CategoryViewHolder(itemView: View) : ClickableViewHolder(itemView) {
        private val imageHolder: RelativeLayout =
            itemView.findViewById(R.id.CategoryRlImgHolder)
        private val textHolder: RelativeLayout =
            itemView.findViewById(R.id.CategoryRlTextHolder)
        private val iconView: ImageView = itemView.findViewById(R.id.CategoryIconImgV)

        fun getIconView(): ImageView {
            return iconView
        }

        fun getLabelView(): TextView {
            return labelView
        }

        /**
         * Declared after its getter, but property initializers run in order before the init block,
         * so it is set when init reads it.
         */
        private val labelView: TextView = itemView.findViewById(R.id.CategoryIconLblText)
        /**
         * Index 0 is used as the icon width and index 1 as the height.
         */
        private val iconSize = mdFileController.calculateLayoutSize(
            12
        )

        init {
            labelView.typeface = mdFileController.zawgyiTypeface
            iconView.adjustViewBounds = true
            iconView.layoutParams.width = iconSize[0]
            iconView.layoutParams.height = iconSize[1]
            val paramsIcon = iconView.layoutParams
            val relParams = paramsIcon as RelativeLayout.LayoutParams
            // Clears bottom alignment: removeRule exists from API 17, and below that addRule with
            // 0 removes the rule.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                @Suppress("DEPRECATION")
                relParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            } else {
                relParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0)
            }
            relParams.bottomMargin = 0
            //Adjust width height
            val holderWidth = (screenWidth - itemWidth - padding * 2) / 3
            val holderHeight = holderWidth
            itemView.layoutParams.width = holderWidth
            itemView.layoutParams.height = holderHeight

            //55% holderwidth
            val divideHeight = holderHeight * 55 / 100
            imageHolder.layoutParams.height = divideHeight
            textHolder.layoutParams.height = holderHeight - divideHeight
            itemView.requestLayout()
        }
    }

    fun onTagsChanged(selectedTags: Array<String>) {
    }

    fun getSelectedPosition(): Int {
        return selectedPosition
    }

    /**
     * Takes effect only on the next loadCategories; the category adapter already attached is not
     * changed.
     */
    fun setSelectedPosition(selectedPosition: Int) {
        this.selectedPosition = selectedPosition
    }
}
