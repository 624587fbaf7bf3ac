/*
 * Runs the app's main screen: a toolbar, a navigation drawer with an expandable menu, and one
 * content frame whose fragment is swapped between article, product, category, contact and detail
 * views. onCreate shows a wait dialog and starts PreloadTask. That task loads company info and
 * menu settings in the background, then on the main thread fills the drawer header, builds
 * NavExpandableAdapter and opens the default article list. Drawer clicks, search submissions and
 * the back key all end in either openContent, which retargets the list already shown, or
 * replaceFragment, which pushes a new fragment. openContent reads the shared fields searchQuery,
 * searchReset, contentType and companyInfo.
 */
package com.sm3.utba.view

import android.app.Dialog
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Message
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.font.FontIconCodec
import app.helper.AppHelper
import app.helper.ImageLoadTask
import com.sm3.model.ImageRequest
import com.sm3.utba.MDApplication
import com.sm3.utba.ResourceIds
import com.sm3.utba.anycall.R
import com.sm3.utba.uiV1.ArticleDetailFragment2
import com.sm3.utba.uiV1.ArticleListFragment
import com.sm3.utba.uiV1.CategoryListFragment
import com.sm3.utba.uiV1.ContactListFragment
import com.sm3.utba.uiV1.ProductListFragment
import com.sm3.utba.uiV1.ProductOrder

class DemoHome : AppCompatActivity() {
	private lateinit var pDialog: Dialog
	/**
	 * Written by PreloadTask on its background thread and null until then. Index 1 serves as the
	 * company title, indexes 3 and 5 feed the header image request, and the whole array goes into
	 * every fragment's arguments.
	 */
	private var companyInfo: Array<String?>? = null

	/**
	 * Inflated in setupNavigation, added as the list header in setupNavAdapter and filled by
	 * updateNavHeader, so those calls must run in that order.
	 */
	private lateinit var customNavHeaderV: View
	private lateinit var mdFileController: AppHelper
	/**
	 * Assigned only in onCreateOptionsMenu; every method that toggles the search item's visibility
	 * needs that call to have happened first.
	 */
	private lateinit var actionBarMenu: Menu
	private lateinit var myExpandableAdapter: NavExpandableAdapter


	/**
	 * Caps how many children a drawer group shows. The child at exactly this index becomes the
	 * "More Category" row, which openNavCategory turns into a full category list.
	 */
	private var maxSubMenuCount = 0

	private var padding = 0
	private var imageWidth = 0
	private var imageHeight = 0

	/**
	 * Passed to openContent as the list type when a search is submitted; article selections set it
	 * to 7 and promo selections to 8.
	 */
	private var contentType = 0
	/**
	 * Set when the search view closes or back clears a query, so that openContent refreshes an
	 * article list even when its type and tag are unchanged; reset only when the search item is
	 * selected again.
	 */
	private var searchReset = false
	/**
	 * Sent to PreloadTask as params[0] and echoed back as the message's what.
	 */
	private var initialPage = 1

	private var menuNames = arrayOf<String?>()
	/**
	 * Indexed [group][child]; each row holds the category id at index 0 and its label at index 1,
	 * and a null group entry means that group has no children.
	 */
	private var navChildren = arrayOf<Array<Array<String?>?>?>()
	private var searchQuery = ""


	/**
	 * Runs once from onCreate; all database work happens in doInBackground, and all view work
	 * waits for onPostExecute on the main thread.
	 */
	private inner class PreloadTask : AsyncTask<Int, Message, Message>() {
		override fun doInBackground(vararg params: Int?): Message {

			val serverCompanyID = resources.getString(R.string.companyID)
			// Default tables are seeded before the company id is set and the company row is read,
			// so the lookups below find data on a first launch.
			mdFileController.seedDefaultTables()
			mdFileController.getDataHelper().setCompanyId(serverCompanyID)
			companyInfo = mdFileController.localDatabase.getCompanyInfoById(serverCompanyID.toInt())

			if (params[0] == initialPage)
				companyInfo = mdFileController.localDatabase.getCompanyInfoById(serverCompanyID.toInt())

			val message = Message()

			buildResponse(message, serverCompanyID.toInt())
			message.what = params[0]!!
			return message
		}

		/**
		 * Takes the current company id from column 0 of the current company row, or 0 when there
		 * is none, and asks getSettings for three lists: group names, child rows and an int array.
		 * The first two go straight into fields; the int array travels to the UI thread inside the
		 * message bundle.
		 */
		private fun buildResponse(message: Message, companyID: Int): Message {
			val currentCompanyInfo = mdFileController.localDatabase.currentCompanyInfo
			var curCompanyId = 0
			if (currentCompanyInfo != null) curCompanyId = currentCompanyInfo[0]!!.toInt()

			val list = mdFileController.getSettings("Anycall", companyID, curCompanyId)

			menuNames = list[0] as Array<String?>
			navChildren = list[1] as Array<Array<Array<String?>?>?>

			val photoCts = list[2] as Array<Int>
			val getArticleThumbs = Bundle()
			getArticleThumbs.putIntArray(resources.getString(R.string.intentExtraArticlePhotoCount), photoCts.toIntArray())

			message.data = getArticleThumbs
			return message
		}

		/**
		 * Hides the dialog and fills the header before building the adapter, so the header view is
		 * complete when it is attached. The first list is opened with isNewFragment true, which
		 * replaces the frame without a back stack entry, so back on this list never pops it.
		 */
		override fun onPostExecute(message: Message) {
			super.onPostExecute(message)

			hideProgress()
			val extra = message.data
			updateNavHeader()

			if (extra != null) {
				val photoCts = extra.getIntArray(resources.getString(R.string.intentExtraArticlePhotoCount))
				// The third list from getSettings becomes the adapter's group ids.
				// onNavItemSelected matches those against the R.id.icon* values, so the array must
				// line up with menuNames.
				setupNavAdapter(menuNames, photoCts!!.toTypedArray())
			}

			contentType = 7
			val view = ArticleListFragment()
			val view2 = resources.getString(R.string.app_name)

			openContent(view, view2, true, 12, null, false)
		}
	}


	/**
	 * Keeps no per-item objects: getChild and getGroup return null, and the click listeners in
	 * setupNavigation read what they need from tags set on each row view instead.
	 */
	private inner class NavExpandableAdapter(private val groupItem: Array<String?>, private val groupItemIds: Array<Int>, private val childItem: Array<Array<Array<String?>?>?>) : BaseExpandableListAdapter() {

		override fun getChild(groupPosition: Int, childPosition: Int): Any? {
			return null
		}

		override fun getChildId(groupPosition: Int, childPosition: Int): Long {
			return 0
		}

		/**
		 * Styling such as hiding the indicator and setting padding is applied only when a row is
		 * freshly inflated; recycled rows keep it, and only text and tag are rebound.
		 */
		override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
			var listItemView = convertView
			if (listItemView == null) {

				listItemView = layoutInflater.inflate(R.layout.list_item_view, parent, false)
				listItemView.findViewById<TextView>(R.id.ListItemLblIndicator).visibility = View.GONE
				listItemView.findViewById<TextView>(R.id.ListItemLblText).maxLines = 2
				listItemView.setPadding(padding * 3, padding / 2, padding / 2, padding / 2)
			}

			val itemV = listItemView!!.findViewById<TextView>(R.id.ListItemLblText)
			var txtValue: String

			// With maxSubMenuCount 5 and a group of 8 rows, positions 0 to 4 show their labels and
			// position 5 shows "More Category", while the tag still carries row 5.
			if (childPosition == maxSubMenuCount)
				txtValue = "More Category"
			else
				txtValue = FontIconCodec.shiftCharsUp(childItem[groupPosition]!![childPosition]!![1])

			itemV.text = txtValue
			listItemView.setTag(R.id.id_nav_child_info, childItem[groupPosition]!![childPosition]!!)
			return listItemView
		}

		/**
		 * Shows one extra slot for the "More Category" row when a group is over the cap. For
		 * example, with a cap of 5, a group of 8 rows gives 6, a group of 3 gives 3, and a null
		 * group gives 0.
		 */
		override fun getChildrenCount(groupPosition: Int): Int {
			val ct = childItem[groupPosition]
			return if (null == ct) 0
			else if (ct.size > maxSubMenuCount)
				maxSubMenuCount + 1
			else
				ct.size
		}

		override fun getGroup(groupPosition: Int): Any? {
			return null
		}

		override fun getGroupCount(): Int {
			return groupItem.size
		}

		/**
		 * Returns the value from the id array, which onNavItemSelected and openNavCategory compare
		 * against the menu icon ids; stable ids hold because that array never changes for the
		 * adapter's lifetime.
		 */
		override fun getGroupId(groupPosition: Int): Long {
			return groupItemIds[groupPosition].toLong()
		}

		/**
		 * The arrow reflects isExpanded and is hidden for childless groups. Its click listener is
		 * set again on every bind because it captures that bind's isExpanded value to decide
		 * between collapsing and expanding.
		 */
		override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
			var listItemView = convertView
			if (listItemView == null) {
				listItemView = layoutInflater.inflate(R.layout.list_item_view, parent, false)
				listItemView.findViewById<TextView>(R.id.ListItemLblText).setLines(1)
				listItemView.setPadding(padding / 2, padding / 2, padding / 2, padding / 2)
			}

			val indicator = listItemView!!.findViewById<TextView>(R.id.ListItemLblIndicator)
			val indSymb = if (isExpanded)
				resources.getString(R.string.groupUpArrowIcon)
			else
				resources.getString(R.string.groupDwnArrowIcon)


			indicator.text = FontIconCodec.shiftCharsUp(indSymb)

			val txtLabel = listItemView.findViewById<TextView>(R.id.ListItemLblText)
			val groupName = FontIconCodec.shiftCharsUp(groupItem[groupPosition])
			txtLabel.text = groupName


			if (getChildrenCount(groupPosition) > 0)
				listItemView.findViewById<TextView>(R.id.ListItemLblIndicator).visibility = View.VISIBLE
			else
				listItemView.findViewById<TextView>(R.id.ListItemLblIndicator).visibility = View.GONE

			listItemView.findViewById<TextView>(R.id.ListItemLblIndicator).setOnClickListener(object : View.OnClickListener {
				override fun onClick(v: View) {
					if (isExpanded)
						findViewById<ExpandableListView>(ResourceIds.navExpandableList).collapseGroup(groupPosition)
					else
						findViewById<ExpandableListView>(ResourceIds.navExpandableList).expandGroup(groupPosition)

				}
			})

			// onGroupClick reads these two tags, so the row view carries the group's id and raw
			// name.
			listItemView.setTag(R.id.id_nav_group_id, groupItemIds[groupPosition])
			listItemView.setTag(R.id.id_nav_group_name, groupItem[groupPosition])

			return listItemView
		}

		override fun hasStableIds(): Boolean {
			return true
		}

		override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
			return true
		}
	}


	/**
	 * Needs a fragment already in the frame. The outgoing action bar title is saved as the entry's
	 * bread crumb, and popFragment restores it when this entry is popped. The new title is set
	 * right away even though the commit runs later.
	 */
	private fun replaceFragment(newFragment: androidx.fragment.app.Fragment, title: String) {
		val transaction = supportFragmentManager.beginTransaction()

		// Detach the current fragment and put the new one in its place
		val currenFrag = supportFragmentManager.findFragmentById(R.id.MainFramContentContent)
		transaction.detach(currenFrag!!)
		transaction.replace(R.id.MainFramContentContent, newFragment)

		// and add the transaction to the back stack so the user can navigate back
		transaction.addToBackStack("DemoHome")
		// The title of the page left, for popFragment to show again
		transaction.setBreadCrumbTitle(supportActionBar!!.title)

		// Commit the transaction
		transaction.commit()
		supportActionBar!!.title = FontIconCodec.shiftCharsUp(title)
	}


	/**
	 * In new-fragment mode, only an ArticleListFragment is accepted; it is replaced in without a
	 * back stack entry. Otherwise, the fragment already shown is retargeted and redrawn. If the
	 * shown fragment is not a list, one level is popped, and when isSkipped is set the method
	 * calls itself on whatever is revealed until it reaches a list.
	 */
	private fun openContent(openedFragment: androidx.fragment.app.Fragment?, menuLabel: String, isNewFragment: Boolean, selectedMenuId: Int, catId: String?, isSkipped: Boolean) {
		if (isFinishing) return

		if (isNewFragment) {
			openedFragment as ArticleListFragment
			openedFragment.listType = selectedMenuId
			openedFragment.selectedTagName = menuLabel

			val menuArgs = Bundle()
			menuArgs.putStringArray(resources.getString(R.string.intentExtraCompanyInfo), companyInfo)
			openedFragment.arguments = menuArgs

			val transaction = supportFragmentManager.beginTransaction()
			transaction.replace(R.id.MainFramContentContent, openedFragment)
			transaction.commit()

		} else {
			var updateFragment = false

			var artView = supportFragmentManager.findFragmentById(R.id.MainFramContentContent)

			when {
				artView is ArticleListFragment -> {
					artView = supportFragmentManager.findFragmentById(R.id.MainFramContentContent) as ArticleListFragment
					val curListType = artView.listType

					// unchanged list without a pending search keeps the shown fragment as it is
					if (curListType != selectedMenuId || artView.selectedTag != catId || searchQuery.isNotEmpty() || searchReset) {
						artView.listType = selectedMenuId
						artView.searchFilter = searchQuery
						artView.selectedTagName = menuLabel
						artView.selectedTag = catId
						updateFragment = true
					}

				}
				artView is ProductListFragment -> {
					artView = supportFragmentManager.findFragmentById(R.id.MainFramContentContent) as ProductListFragment
					val productList = artView

					val curFilter = productList.filterType
					// -1 (back to the nearest list) keeps the revealed list as it is.
					if (selectedMenuId != -1 && (curFilter != selectedMenuId || (productList.filterType == 13 && productList.searchText != catId))) {
						productList.filterType = selectedMenuId
						productList.resetSearch(menuLabel)
						productList.searchText = catId
						productList.selectedTag = searchQuery

						updateFragment = true
					}
				}
				else -> {
					val currenFrag = supportFragmentManager.findFragmentById(R.id.MainFramContentContent)
					// popFragment commits synchronously, so lastView below is the fragment now on
					// top, not the one just popped.
					popFragment(currenFrag!!)

					val lastView = supportFragmentManager.findFragmentById(R.id.MainFramContentContent)
					if (lastView is ArticleListFragment) {
						if (selectedMenuId != -1 && lastView.listType != selectedMenuId) {
							lastView.listType = selectedMenuId
							lastView.selectedTag = catId
						}

						val transaction = supportFragmentManager.beginTransaction()
						transaction.detach(lastView)
						transaction.attach(lastView)
						transaction.commit()
					} else if (isSkipped)
						// The recursion pops the next level each time and stops at an article
						// list, a product list or an exception from popFragment's lookup when the
						// back stack is empty.
						openContent(openedFragment, menuLabel, isNewFragment, selectedMenuId, catId, isSkipped)
				}
			}

			if (updateFragment) {
				val transaction = supportFragmentManager.beginTransaction()
				// Detach and attach go in one transaction, so the fragment rebuilds its view with the
				// new settings.
				transaction.detach(artView!!)
				transaction.attach(artView)
				transaction.commit()
			}
		}

		// An empty label is what the back key passes after popping; the title then falls back to
		// the revealed article list's tag name.
		if (menuLabel.isNotEmpty())
			supportActionBar!!.title = FontIconCodec.shiftCharsUp(menuLabel)
		else {
			val lstView = supportFragmentManager.findFragmentById(R.id.MainFramContentContent)
			if (lstView is ArticleListFragment)
				supportActionBar!!.title = FontIconCodec.shiftCharsUp(lstView.selectedTagName)
		}
	}


	private fun setupActionBar() {
		val actionBar = supportActionBar!!
		actionBar.setDisplayHomeAsUpEnabled(true)
		// The up button shows a menu icon; onOptionsItemSelected treats android.R.id.home as "open
		// the drawer".
		actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_grey)
		actionBar.title = resources.getString(R.string.app_name)
	}


	private fun setupNavigation() {
		// Nav header
		customNavHeaderV = layoutInflater.inflate(R.layout.nav_header, null, false)

		// Menu item click listeners
		findViewById<ExpandableListView>(ResourceIds.navExpandableList).setOnGroupClickListener(object : ExpandableListView.OnGroupClickListener {
			// Returning false lets the list still expand or collapse the group after the selection
			// is handled.
			override fun onGroupClick(parent: ExpandableListView, clickedView: View,
									  groupPosition: Int, id: Long): Boolean {

				val groupId = clickedView.getTag(R.id.id_nav_group_id) as Int
				val groupLbl = clickedView.getTag(R.id.id_nav_group_name) as String
				onNavItemSelected(groupId, groupLbl)
				return false
			}
		})

		findViewById<ExpandableListView>(ResourceIds.navExpandableList).setOnChildClickListener(object : ExpandableListView.OnChildClickListener {
			// Returning true consumes the click; the group id comes from the adapter because child
			// rows are not tagged with it.
			override fun onChildClick(parent: ExpandableListView, clickedView: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {
				val catInfo = clickedView.getTag(R.id.id_nav_child_info) as Array<String?>?
				openNavCategory(childPosition, catInfo, myExpandableAdapter.getGroupId(groupPosition).toInt())
				return true
			}
		})
	}

	/**
	 * Indexes below maxSubMenuCount are real categories: the matching list already shown is
	 * retargeted to type or filter 13 (14 for promos) with the category id, or else a new list is
	 * pushed. The "More Category" index opens a CategoryListFragment whose view type follows the
	 * menu id, left at 0 for any other id.
	 */
	private fun openNavCategory(subMenuIndex: Int, catInfo: Array<String?>?, menuId: Int) {
		findViewById<androidx.drawerlayout.widget.DrawerLayout>(ResourceIds.navDrawerLayout).closeDrawers()

		val companyArgs = Bundle()
		companyArgs.putStringArray(resources.getString(R.string.intentExtraCompanyInfo), companyInfo)

		val fragment: androidx.fragment.app.Fragment
		val fragTag: String


		if (subMenuIndex < maxSubMenuCount) {
			val searchMI = actionBarMenu.findItem(R.id.main_menu_search)
			if (!searchMI.isVisible)
				actionBarMenu.findItem(R.id.main_menu_search).isVisible = true

			// An unknown menu id with a normal child index opens nothing; the drawer has already
			// been closed.
			when (menuId) {
				R.id.iconArticle -> {
					contentType = 7
					val articleFragment = supportFragmentManager.findFragmentById(R.id.MainFramContentContent)
					if (articleFragment is ArticleListFragment) {
						openContent(null, catInfo!![1]!!, false, 13, catInfo[0], false)

						return
					} else {
						fragment = ArticleListFragment()
						(fragment as ArticleListFragment).listType = 13
						fragment.selectedTagName = catInfo!![1]!!
						fragment.selectedTag = catInfo[0]
						fragment.arguments = companyArgs
						fragTag = catInfo[1]!!
					}
				}
				R.id.iconProduct -> {
					val prlView = supportFragmentManager.findFragmentById(R.id.MainFramContentContent)
					if (prlView is ProductListFragment) {
						openContent(null, catInfo!![1]!!, false, 13, catInfo[0], false)
						return
					} else {
						fragment = ProductListFragment()
						(fragment as ProductListFragment).arguments = companyArgs
						fragment.filterType = 13
						fragment.searchText = catInfo!![0]
						fragment.resetSearch(catInfo[1]!!)
						fragTag = catInfo[1]!!
					}
				}
				R.id.iconPromo -> {
					contentType = 8
					val articleView = supportFragmentManager.findFragmentById(R.id.MainFramContentContent)
					if (articleView is ArticleListFragment) {
						openContent(null, catInfo!![1]!!, false, 14, catInfo[0], false)
						return
					} else {
						fragment = ArticleListFragment()
						(fragment as ArticleListFragment).listType = 14
						fragment.selectedTagName = catInfo!![1]!!
						fragment.selectedTag = catInfo[0]
						fragment.arguments = companyArgs
						fragTag = catInfo[1]!!
					}
				}
				else -> return
			}
		} else {
			fragment = CategoryListFragment()
			(fragment as CategoryListFragment).arguments = companyArgs

			var viewType = 0

			when (menuId) {
				R.id.iconArticle -> viewType = CategoryListFragment.TYPES.firstType
				R.id.iconProduct -> viewType = CategoryListFragment.TYPES.thirdType
				R.id.iconPromo -> viewType = CategoryListFragment.TYPES.secondType
			}
			fragment.viewType = viewType

			fragTag = "Category"
		}

		replaceFragment(fragment, fragTag)

	}


	/**
	 * Cart starts ProductOrder with request code 1. Order, About and Contact each push a fragment
	 * carrying companyInfo, and About and Contact also hide the search item. Article, Product and
	 * Promo retarget the shown list to type or filter 12, 12 or 14, or push a new one, and show
	 * the search item again. Unmatched ids only close the drawer.
	 */
	private fun onNavItemSelected(menuId: Int, menuLabel: String) {
		findViewById<androidx.drawerlayout.widget.DrawerLayout>(ResourceIds.navDrawerLayout).closeDrawers()
		val bundle: Bundle

		when (menuId) {
			R.id.iconCart -> {
				val order = Intent(this, ProductOrder::class.java)
				order.putExtra(resources.getString(R.string.intentExtraIsUseSingleIcon), false)
				startActivityForResult(order, 1)
			}
			R.id.iconOrder -> {
				val categoryFragment = CategoryListFragment()
				bundle = Bundle()
				bundle.putStringArray(resources.getString(R.string.intentExtraCompanyInfo), companyInfo)
				categoryFragment.arguments = bundle
				categoryFragment.viewType = CategoryListFragment.TYPES.fourthType
				replaceFragment(categoryFragment, menuLabel)
			}
			R.id.iconAbout -> {
				val fragmentAbout = ArticleDetailFragment2()
				bundle = Bundle()
				bundle.putStringArray(resources.getString(R.string.intentExtraCompanyInfo), companyInfo)
				fragmentAbout.arguments = bundle
				// The About page is titled with the company name from index 1 of companyInfo, not
				// with the menu label.
				replaceFragment(fragmentAbout, companyInfo!![1]!!)

				val mi = actionBarMenu.findItem(R.id.main_menu_search)
				mi.isVisible = false
			}
			R.id.iconContact -> {
				val fragmentContact = ContactListFragment()
				bundle = Bundle()
				bundle.putStringArray(resources.getString(R.string.intentExtraCompanyInfo), companyInfo)
				fragmentContact.arguments = bundle
				replaceFragment(fragmentContact, menuLabel)

				val mi = actionBarMenu.findItem(R.id.main_menu_search)
				mi.isVisible = false
			}
			R.id.iconArticle -> {
				contentType = 7
				val articleFragmentF = supportFragmentManager.findFragmentById(R.id.MainFramContentContent)
				if (articleFragmentF is ArticleListFragment) {
					openContent(null, menuLabel, false, 12, null, false)

				} else {
					val fragment = ArticleListFragment()
					bundle = Bundle()
					bundle.putStringArray(resources.getString(R.string.intentExtraCompanyInfo), companyInfo)
					fragment.listType = 12
					fragment.selectedTagName = menuLabel
					fragment.arguments = bundle
					replaceFragment(fragment, menuLabel)
				}

				val searchMI = actionBarMenu.findItem(R.id.main_menu_search)
				if (!searchMI.isVisible) actionBarMenu.findItem(R.id.main_menu_search).isVisible = true
			}
			R.id.iconProduct -> {

				val prlView = supportFragmentManager.findFragmentById(R.id.MainFramContentContent)
				if (prlView is ProductListFragment) {
					openContent(prlView, menuLabel, false, 12, null, false)

				} else {
					val productFragment = ProductListFragment()
					bundle = Bundle()
					bundle.putStringArray(resources.getString(R.string.intentExtraCompanyInfo), companyInfo)
					productFragment.arguments = bundle
					productFragment.filterType = 12
					productFragment.resetSearch(menuLabel)
					replaceFragment(productFragment, menuLabel)
				}

				val searchMI = actionBarMenu.findItem(R.id.main_menu_search)
				if (!searchMI.isVisible) actionBarMenu.findItem(R.id.main_menu_search).isVisible = true
			}
			R.id.iconPromo -> {
				contentType = 8
				val articleFragmentF = supportFragmentManager.findFragmentById(R.id.MainFramContentContent)
				if (articleFragmentF is ArticleListFragment) {
					openContent(null, menuLabel, false, 14, null, false)

				} else {
					val fragment = ArticleListFragment()
					bundle = Bundle()
					bundle.putStringArray(resources.getString(R.string.intentExtraCompanyInfo), companyInfo)
					fragment.listType = 14
					fragment.selectedTagName = menuLabel
					fragment.arguments = bundle
					replaceFragment(fragment, menuLabel)
				}

				val searchMI = actionBarMenu.findItem(R.id.main_menu_search)
				if (!searchMI.isVisible) actionBarMenu.findItem(R.id.main_menu_search).isVisible = true
			}
		}
	}

	/**
	 * Reads the top entry's bread crumb before popping, because afterwards that entry is gone; it
	 * needs at least one back stack entry.
	 */
	private fun popFragment(fragNow: androidx.fragment.app.Fragment) {
		// Pops at once, so the caller's next findFragmentById already sees the fragment
		// underneath, shown with the title it had.
		val title = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1).breadCrumbTitle
		supportFragmentManager.popBackStackImmediate()
		supportActionBar!!.title = title
	}


	private fun updateNavHeader() {
		// Nothing is drawn until PreloadTask has stored the company row.
		if (companyInfo == null) return

		val lblTitle = customNavHeaderV.findViewById<TextView>(R.id.NavigationHeaderLblTitle)
		lblTitle.text = FontIconCodec.shiftCharsUp(companyInfo!![1])

		val imageView = customNavHeaderV.findViewById<ImageView>(R.id.NavigationHeaderImgV)
		// With a 1080-pixel-wide screen, onCreate's sizes make this 918 by 504 (918 × 55 / 100
		// truncated); the image then loads asynchronously through ImageLoadTask.
		val imgReq = ImageRequest(this@DemoHome, imageView, "tbl_company", companyInfo!![3], mdFileController.getLocalImagePath("tbl_company"), companyInfo!![5], "android.support.constraint.ConstraintLayout", 6)
		imgReq.setSizes(arrayOf(imageWidth, imageHeight).toIntArray())

		val loadTask = ImageLoadTask(this@DemoHome, mdFileController)


		loadTask.execute(imgReq)
	}


	private fun setupNavAdapter(menuNames: Array<String?>, menuIds: Array<Int>) {


		// Children come from the navChildren field, so buildResponse must have filled it first;
		// the header is added before setAdapter.
		myExpandableAdapter = NavExpandableAdapter(menuNames, menuIds, navChildren)

		findViewById<ExpandableListView>(ResourceIds.navExpandableList).addHeaderView(customNavHeaderV)
		findViewById<ExpandableListView>(ResourceIds.navExpandableList).setAdapter(myExpandableAdapter)
	}


	private fun setupDrawerListener() {

		findViewById<androidx.drawerlayout.widget.DrawerLayout>(ResourceIds.navDrawerLayout).addDrawerListener(object : androidx.drawerlayout.widget.DrawerLayout.DrawerListener {
			override fun onDrawerStateChanged(p0: Int) {

			}

			override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

			}

			override fun onDrawerOpened(drawerView: View) {

			}

			// Collapses every expanded group so the drawer reopens with all groups folded.
			override fun onDrawerClosed(drawerView: View) {
				for (i in 0 until myExpandableAdapter.groupCount) {
					if (findViewById<ExpandableListView>(ResourceIds.navExpandableList).isGroupExpanded(i))
						findViewById<ExpandableListView>(ResourceIds.navExpandableList).collapseGroup(i)
				}
			}
		})
	}


	private fun showProgressDialog() {
		if (isFinishing) return

		// The first call builds the dialog through showWaitDialog; later calls show that same
		// instance again.
		if (!::pDialog.isInitialized)
			pDialog = mdFileController.showWaitDialog(this, resources.getStringArray(R.array.PleaseWaitLabels)[0], resources.getBoolean(R.bool.isWaitScreenCustomThemeNeed), resources.getInteger(R.integer.waitScreenType))
		else
			pDialog.show()
	}

	private fun hideProgress() {
		if (isFinishing) return

		// Relies on showProgressDialog having built pDialog first, as onCreate ensures before
		// PreloadTask can finish.
		if (pDialog.isShowing) pDialog.dismiss()
	}


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The controller is fetched first because the screen-size math below and every later
		// helper call go through it.
		mdFileController = MDApplication.getDatabaseFor(this)

		padding = resources.getDimension(R.dimen.Padding_10).toInt()
		maxSubMenuCount = resources.getInteger(R.integer.sideBarMaxSubMenuShowCount)
		// For example, a width of 1000 gives 850 by 467.
		imageWidth = mdFileController.getScreenSize()[0] * 85 / 100
		imageHeight = imageWidth * 55 / 100

		setContentView(R.layout.main)

		// The support action bar must be installed before setupActionBar, which dereferences it,
		// and setupNavigation must inflate the header before PreloadTask's onPostExecute fills it.
		val toolbar = findViewById<View>(ResourceIds.mainToolbarFrame).findViewById<Toolbar>(R.id.MainFramContentToolBar)
		setSupportActionBar(toolbar)

		setupActionBar()
		setupDrawerListener()
		setupNavigation()

		showProgressDialog()
		PreloadTask().execute(initialPage)
	}


	override fun onCreateOptionsMenu(menu: Menu?): Boolean {

		menuInflater.inflate(R.menu.menu_main, menu)
		actionBarMenu = menu!!

		val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
		val searchItem = menu.findItem(R.id.main_menu_search)
		val searchView = searchItem.actionView as SearchView
		searchView.isSubmitButtonEnabled = true

		searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))

		searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
			// A repeat of the current query is ignored. Otherwise the query is stored for
			// openContent, which applies it to the shown list using contentType as the list type.
			override fun onQueryTextSubmit(query: String): Boolean {
				if (query == searchQuery) return false

				searchQuery = query
				openContent(null, "Search Data", false, contentType, null, false)
				searchView.clearFocus()
				return false
			}

			override fun onQueryTextChange(newText: String): Boolean {
				return false
			}
		})

		searchView.setOnCloseListener(object : SearchView.OnCloseListener {
			// Returning true takes over the close handling; the flag makes the next openContent
			// refresh the article list even with unchanged settings.
			override fun onClose(): Boolean {
				searchReset = true
				searchView.clearFocus()
				return true
			}
		})

		return true
	}

	/**
	 * Always consumes back. An open drawer is closed first. A category article list (type 13) pops
	 * when more than one entry is stacked, otherwise it resets in place to 12. A type-12 list asks
	 * to exit unless a search is active, in which case the search is cleared. A product list pops
	 * unless filtered by category. Any other fragment unwinds through openContent with isSkipped
	 * until a list appears.
	 */
	override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
		val curView = supportFragmentManager.findFragmentById(R.id.MainFramContentContent)

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (findViewById<androidx.drawerlayout.widget.DrawerLayout>(ResourceIds.navDrawerLayout).isDrawerOpen(Gravity.START))
				findViewById<androidx.drawerlayout.widget.DrawerLayout>(ResourceIds.navDrawerLayout).closeDrawer(Gravity.LEFT)
			else {
				var closeApp = false
				when (curView) {
					is ArticleListFragment -> {
						if (curView.listType == 13) {
							val backCount = supportFragmentManager.backStackEntryCount
							if (backCount > 1) popFragment(curView) else openContent(curView, resources.getString(R.string.app_name), false, 12, curView.selectedTag, false)

							supportActionBar!!.title = FontIconCodec.shiftCharsUp(resources.getString(R.string.app_name))

							return true
						}

						if (curView.listType == 12) {
							if (searchQuery.isEmpty()) {
								mdFileController.showExitConfirmation(this)
								return true
							}
							searchQuery = ""
							searchReset = true
						}

						openContent(curView, resources.getString(R.string.app_name), false, 12, curView.selectedTag, false)
					}
					is ProductListFragment -> {
						val productList = curView
						if (productList.filterType != 13) {
							popFragment(curView)
							return true
						}

						openContent(curView, "Product", false, 12, productList.searchText, false)
					}
					else -> closeApp = true
				}


				if (closeApp) {
					if (curView != null) {
						val mi = actionBarMenu.findItem(R.id.main_menu_search)
						if (!mi.isVisible) actionBarMenu.findItem(R.id.main_menu_search).isVisible = true
						// The -1 type makes openContent pop without retargeting the revealed list,
						// and the empty label leaves the title to that list.
						openContent(null, "", false, -1, null, true)
					} else {
						mdFileController.showExitConfirmation(this)

					}
				}
			}
			return true

		} else {
			return super.onKeyDown(keyCode, event)
		}
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			android.R.id.home -> {
				// open nav drawer on selecting action bar app icon/title
				if (!findViewById<androidx.drawerlayout.widget.DrawerLayout>(ResourceIds.navDrawerLayout).isDrawerOpen(Gravity.START)) {
					findViewById<androidx.drawerlayout.widget.DrawerLayout>(ResourceIds.navDrawerLayout).openDrawer(Gravity.START)
				}
				return true
			}
			R.id.main_menu_search -> {
				// Selecting the search item clears the reset flag and empties the query text
				// before the default handling runs.
				searchReset = false
				val actionView = item.actionView as SearchView
				actionView.setQuery("", false)
				return super.onOptionsItemSelected(item)
			}
			else -> return super.onOptionsItemSelected(item)
		}
	}


}
