/*
 * Shows a list of categories loaded from the local database and opens the chosen one. onCreate
 * reads the helper, the padding and optional company info, and onCreateView builds the
 * RecyclerView. onViewCreated shows a wait dialog and starts LoadCategoriesTask, which fills items
 * (and companyInfo if absent) on a background thread according to viewType. Its onPostExecute
 * dismisses the dialog, attaches the adapter and loads the banner, so the adapter is only created
 * after the rows are loaded. The fragment serves as the adapter's data source and click listener,
 * and a tap routes through openItem to an article list, a product list or the ProductOrder screen.
 */
package com.sm3.utba.uiV1

import android.app.Dialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ClickableViewHolder
import app.adapter.DataSource
import app.adapter.ItemEventListener
import app.adapter.SelectableAdapter
import app.font.FontIconCodec
import app.helper.AppHelper
import app.helper.ImageLoadTask
import com.sm3.model.ImageRequest
import com.sm3.utba.MDApplication
import com.sm3.utba.ResourceIds
import com.sm3.utba.anycall.R

class CategoryListFragment : Fragment(), DataSource, ItemEventListener {

    private var fileController: AppHelper? = null

    private var waitDialog: Dialog? = null
    private var loadTask: LoadCategoriesTask? = null
    private lateinit var mainRecyclerView: RecyclerView
    private var adapter: SelectableAdapter? = null

    /**
     * Company row taken from the arguments or, when absent, read from the database in
     * LoadCategoriesTask; entries 3 and 5 feed the banner request.
     */
    private var companyInfo: Array<String>? = null
    /**
     * Rows loaded for the current viewType; column 0 is passed on as tag, search text or item
     * type, and column 1 is the shown label and name.
     */
    private var items: Array<Array<String>>? = null

    private var padding = 0
    private var contentViewId = R.id.MainFramContentContent
    /**
     * Chooses which query loads the rows and what a tap opens; callers such as HomeRefreshRunnable
     * set it before the fragment is shown.
     */
    var viewType = TYPES.firstType

    /**
     * Exposes the private type constants through the shared TYPES instance so outside code can set
     * viewType; the values equal the TYPE_ constants that openItem compares against directly.
     */
    class ViewTypes{
        val firstType get() = TYPE_FIRST
        val secondType get() = TYPE_SECOND
        val thirdType get() = TYPE_THIRD
        val fourthType get() = TYPE_FOURTH
    }

    /**
     * The first call creates the dialog through the helper with the first wait label, the theme
     * flag and the wait screen type; later calls call show() on that same dialog.
     */
    private fun showWaitDialog() {
        if (waitDialog==null){
            waitDialog = fileController!!.showWaitDialog(requireActivity(), resources.getStringArray(R.array.PleaseWaitLabels)[0],
                resources.getBoolean(R.bool.isWaitScreenCustomThemeNeed),
                resources.getInteger(R.integer.waitScreenType))
        }else{
            waitDialog!!.show()
        }
    }

    /**
     * Expects showWaitDialog to have run first, since waitDialog is dereferenced without a null
     * check.
     */
    private fun dismissWaitDialog(){
        if (waitDialog!!.isShowing) {
            waitDialog!!.dismiss()
        }
    }

    /**
     * Called only after the rows are loaded; this fragment is passed as both the DataSource and
     * the ItemEventListener.
     */
    private fun initAdapter(){
        adapter = SelectableAdapter(this, this)
        mainRecyclerView.adapter = adapter
    }

    /**
     * Runs in onCreate, so fileController and padding are set before setupViews and the view
     * holders use them.
     */
    private fun initFields(){
        fileController = MDApplication.getDatabaseFor(requireActivity())
        padding = resources.getDimension(R.dimen.Padding_10).toInt()
        val args = arguments
        if (args != null) {
            // Arguments are optional; without them companyInfo stays null until the task loads it.
            companyInfo = args.getStringArray(resources.getString(R.string.intentExtraCompanyInfo))
        }
    }

    private fun setupViews(view:View){
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.isSmoothScrollbarEnabled = true
        mainRecyclerView = view.findViewById(R.id.ContentRecyclerViewRcV)
        mainRecyclerView.layoutManager = layoutManager
        mainRecyclerView.itemAnimator = DefaultItemAnimator()
        var color = 0
        color = if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            ContextCompat.getColor(requireActivity(), R.color.color_list_bg)
        }else {
            resources.getColor(R.color.color_list_bg)
        }
        mainRecyclerView.setBackgroundColor(color)
        val sizes: IntArray = fileController!!.getScreenSize()
        // Forces the root view's width to the first value returned by getScreenSize.
        view.layoutParams.width = (sizes[0])
    }

    private fun openItem(selected: Int){
        var fragment:Fragment
        fragment = Fragment()
        when (viewType) {
            // The first two types both open an ArticleListFragment with the row's tag and name and
            // differ only in listType, 13 versus 14.
            TYPE_FIRST -> {
                fragment = ArticleListFragment()
                fragment.selectedTag = items!![selected][0]
                fragment.selectedTagName = items!![selected][1]
                fragment.listType = 13
            }
            TYPE_SECOND -> {
                fragment = ArticleListFragment()
                fragment.selectedTag = items!![selected][0]
                fragment.selectedTagName = items!![selected][1]
                fragment.listType = 14
            }
            TYPE_THIRD -> {
                fragment = ProductListFragment()
                val args = Bundle()
                // Passes companyInfo on so the product list works with the same company row.
                args.putStringArray(resources.getString(R.string.intentExtraCompanyInfo ), companyInfo)
                fragment.setArguments(args)
                fragment.searchText = items!![selected][0]
                fragment.resetSearch(items!![selected][1])
                fragment.filterType = 13
            }
            else -> {
                // The fourth type starts ProductOrder with the row's column 0 as item type instead
                // of swapping fragments.
                val intent = Intent(activity, ProductOrder::class.java)
                intent.putExtra(resources.getString(R.string.intentExtraIsUseSingleIcon), true)
                intent.putExtra(resources.getString(R.string.intentExtraItemType), items!![selected][0])
                activity!!.startActivity(intent)
            }
        }

        // The fragment transaction runs only for the other types, because the fourth type has
        // already started an activity.
        if (viewType!=TYPES.fourthType) {

            val fm = requireActivity().supportFragmentManager
            val transaction = fm.beginTransaction()
            transaction.replace(contentViewId, fragment)
            // Pushed on the back stack so Back returns to this list.
            transaction.addToBackStack("Category List")
            // The title of this page, for the host to show again when Back returns to it
            transaction.setBreadCrumbTitle((requireActivity() as AppCompatActivity).supportActionBar!!.title)
            transaction.commit()

        }
    }

    private fun loadBanner(){
        // Without company info, or with an empty entry 3, the default banner drawable is applied
        // and no download starts.
        if(companyInfo==null){
            fileController!!.setBannerSize(view!!.findViewById<ImageView>(ResourceIds.mainImgBanner) , R.drawable.ic_default_banner, true)
            return
        }
        if(companyInfo!![3].isEmpty()) {
            fileController!!.setBannerSize(view!!.findViewById<ImageView>(ResourceIds.mainImgBanner) , R.drawable.ic_default_banner, true)
            return
        }
        // Otherwise ImageLoadTask requests the image named by entry 3, with the helper's local
        // image path for tbl_company, entry 5 and the default drawable as further request values.
        val downloadTask = ImageLoadTask(activity, fileController!!)
        downloadTask.execute(ImageRequest(
            activity, view?.findViewById<ImageView>(ResourceIds.mainImgBanner), "tbl_company", companyInfo!![3],
            fileController!!.getLocalImagePath("tbl_company"), companyInfo!![5], "android.widget.LinearLayout", 5, R.drawable.ic_default_banner
        ))
    }

    /* Selectable Interface */

    override fun bindViewHolder(viewHolder: ClickableViewHolder?, position: Int) {
        val holder = viewHolder as CategoryViewHolder
        holder.labelView.text = FontIconCodec.shiftCharsUp(items!![position][1])

        // Only the last row gets a bottom margin
        val end = (getCount2() - 1)
        holder.itemLayoutParams!!.bottomMargin = if (position == end) padding else 0
    }

    override fun onItemEvent(position: Int, itemViewType: Int, viewHolder: ClickableViewHolder, selectable: SelectableAdapter) {
        // Every tap, whatever its view type, goes to openItem with the adapter position.
        openItem(position)
    }

    override fun onItemLongEvent(position: Int, itemViewType: Int, viewHolder: ClickableViewHolder, selectable: SelectableAdapter): Boolean {
        // Long presses are not consumed.
        return false
    }

    override fun createViewHolder(parent: ViewGroup?, viewType: Int): ClickableViewHolder {
        val view = layoutInflater.inflate(R.layout.list_item_view, parent, false)
        return CategoryViewHolder(view)
    }

    override fun getItemViewType(position: Int): Int {
        // Each position reports its own view type; createViewHolder ignores that value and always
        // inflates the same row layout.
        return position
    }

    override fun getCount2(): Int {
        // Returns 0 before the task has loaded any rows.
        return if(items!=null) return items!!.size else return 0
    }

    /* Classes */

    private inner class CategoryViewHolder(view: View): ClickableViewHolder(view){

        /**
         * Inner class so it can read fileController and padding; the bottom margin is left to
         * bindViewHolder, which knows the row's position.
         */
        val container: ConstraintLayout
        val labelView: TextView
        val itemLayoutParams: RecyclerView.LayoutParams

        init {
            container = view.findViewById(R.id.ListItemCLMain)
            labelView = view.findViewById(R.id.ListItemLblText)
            itemLayoutParams = container.layoutParams as RecyclerView.LayoutParams
            view.findViewById<TextView>(R.id.ListItemLblIndicator).visibility = View.GONE
            // Below API 26 the label uses the helper's zawgyiTypeface.
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O) {
                labelView.typeface = fileController!!.zawgyiTypeface
            }
            var color = 0
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                color = ContextCompat.getColor(requireActivity(), R.color.color_article_item)
            }else {
                color = resources.getColor(R.color.color_article_item)
            }
            container.setBackgroundColor(color)

            itemLayoutParams!!.leftMargin = padding
            itemLayoutParams!!.topMargin = padding
            itemLayoutParams!!.rightMargin = padding
        }

    }

    /* Tasks */

    private inner class LoadCategoriesTask : AsyncTask<Int?, Message?, Message>() {

        /**
         * Runs off the main thread and writes companyInfo and items directly; the returned Message
         * is empty and only marks completion.
         */
        override fun doInBackground(vararg integers: Int?): Message {
            // The company id comes from a string resource; a non-numeric value throws
            // NumberFormatException here.
            val companyId = resources.getString(R.string.companyID).toInt()
            if (companyInfo==null){
                companyInfo = fileController!!.localDatabase.getCompanyInfoById(companyId)
            }
            val localDatabase = fileController!!.localDatabase
            items = when (viewType) {
                TYPES.firstType -> {
                    localDatabase.getArticleCategories(companyId, false)
                }
                TYPES.secondType -> {
                    localDatabase.getArticleCategories(companyId, true)
                }
                TYPES.thirdType -> {
                    localDatabase.getProductCategories(companyId)
                }
                else -> {
                    // For the fourth type the menu belongs to the stored customer, using its
                    // column 0 as id, or id 0 when no customer is stored.
                    val mainCategory = localDatabase.getCustomer()
                    var id = 0
                    if(mainCategory != null){
                        id = mainCategory[0].toInt()
                    }
                    localDatabase.getOrderMenuItems(id)
                }
            }
            return Message()
        }

        override fun onPostExecute(message: Message?) {
            super.onPostExecute(message)
            // Back on the main thread, the dialog is closed before the adapter and banner use the
            // loaded rows.
            dismissWaitDialog()
            initAdapter()
            loadBanner()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initFields()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.activity_mdsocial_main, container, false)
        setupViews(view)
        return view
    }

    override fun onDestroyView() {
        // cancel(false) lets a running query finish but keeps onPostExecute from running, so
        // initAdapter and loadBanner never touch a destroyed view.
        loadTask?.cancel(false)
        loadTask = null
        waitDialog?.dismiss()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Loading starts only once the view exists, because onPostExecute needs mainRecyclerView
        // and the banner view.
        showWaitDialog()
        loadTask = LoadCategoriesTask()
        loadTask!!.execute(1)
    }

    companion object {
        /**
         * Shared instance through which callers read the type values.
         */
        val TYPES = ViewTypes()

        private const val TYPE_FIRST = 1
        private const val TYPE_SECOND = 2
        private const val TYPE_THIRD = 3
        private const val TYPE_FOURTH = 4
    }
}
