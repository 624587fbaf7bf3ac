/*
 * Hosts two tabs, each showing a child fragment in a shared frame. The mode set with setTabMode
 * before the view is created picks the pair: the order form and order list, or the contact list
 * and profile. onCreate fetches the AppHelper, onCreateView labels the two tab headers and builds
 * tabFragments, and onViewCreated underlines the first header and shows its fragment. A header
 * click moves the underline, and through showTabFragment and selectedTabId swaps the child
 * fragment only when a different tab is chosen. The back image sends an event to the listener
 * given to the constructor.
 */
package com.sm3.utba.view.anycall;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.callback.OnItemEventListener;
import app.font.FontIconCodec;
import app.helper.AppHelper;

import com.sm3.utba.MDApplication;
import com.sm3.utba.ResourceIds;
import com.sm3.utba.anycall.R;
import com.sm3.utba.uiV2.ContactListFragment;
import com.sm3.utba.uiV2.ProfileFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

@SuppressLint({"ValidFragment"})
public final class CustomTabFragment extends Fragment {
    private AppHelper fileController;
    // Also handed to the order fragments built in addItemTabs, so their events reach the same
    // listener as the back button.
    private final OnItemEventListener onFragmentItemClick;
    // View id of the header whose fragment is shown; onViewCreated sets it to the first header.
    private int selectedTabId;
    private HashMap viewCache;
    // 11 shows the cart and order tabs; any other mode shows the shop and profile tabs
    private int tabMode;
    // Index 0 belongs to the first header and index 1 to the second. It is rebuilt in each
    // onCreateView, and showTabFragment and onViewCreated index it directly, so it needs both
    // entries once the view exists.
    private final List<Fragment> tabFragments;

    public CustomTabFragment(OnItemEventListener onFragmentItemClick2) {
        this.onFragmentItemClick = onFragmentItemClick2;
        this.tabFragments = new ArrayList();
        // Default mode when setTabMode is not called before the view is created.
        this.tabMode = 11;
    }

    // This uses the child fragment manager, since the frame is in this fragment's view. When
    // removeExisting is set and the frame already holds a fragment, that fragment is also passed to
    // the transaction before the new one.
    private final void replaceTabFragment(Fragment fragment, boolean removeExisting) {
        FragmentActivity activity = getActivity();
        Objects.requireNonNull(activity);
        // Looked up in the child manager by the frame id, so this finds whichever tab fragment is
        // currently shown.
        Fragment existingFragment = getChildFragmentManager().findFragmentById(R.id.CustomTabFragmentFlData);
        FragmentTransaction beginTransaction;
        if (removeExisting && existingFragment != null) {
            FragmentActivity activity2 = getActivity();
            Objects.requireNonNull(activity2);
            beginTransaction = getChildFragmentManager().beginTransaction();
            beginTransaction.remove(existingFragment);
        } else {
            FragmentActivity activity2 = getActivity();
            Objects.requireNonNull(activity2);
            beginTransaction = getChildFragmentManager().beginTransaction();
        }
        beginTransaction.replace(R.id.CustomTabFragmentFlData, fragment);
        beginTransaction.commit();
    }

    // Both fragments get the same Bundle, holding the company info array from this fragment's
    // arguments, or null when there are no arguments.
    private final void addCompanyTabs() {
        String[] companyInfo;
        Bundle arguments = getArguments();
        if (arguments != null) {
            companyInfo = arguments.getStringArray(getResources().getString(R.string.intentExtraCompanyInfo));
        } else {
            companyInfo = null;
        }
        Fragment contactInfoFragment = (Fragment) new ContactListFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArray(getResources().getString(R.string.intentExtraCompanyInfo), companyInfo);
        contactInfoFragment.setArguments(bundle);
        Fragment companyMapFragment = (Fragment) new ProfileFragment();
        companyMapFragment.setArguments(bundle);
        this.tabFragments.add(contactInfoFragment);
        this.tabFragments.add(companyMapFragment);
    }

    private final void addItemTabs() {
        OrderFormFragment orderFormFragment = new OrderFormFragment(this.onFragmentItemClick);
        Bundle bundle = new Bundle();
        bundle.putBoolean(this.getResources().getString(R.string.intentExtraIsUseSingleIcon), false);
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            // The ID is copied as an int and defaults to 0 when the arguments lack it; with no
            // arguments at all, the form gets no ID entry.
            bundle.putInt(this.getResources().getString(R.string.intentExtraID), arguments.getInt(this.getResources().getString(R.string.intentExtraID), 0));
        }
        orderFormFragment.setArguments(bundle);
        OrderListFragment orderListFragment = new OrderListFragment(this.onFragmentItemClick);
        AppHelper appHelper = this.fileController;
        // A non-null result needs at least four entries, since indexes 0, 2 and 3 are read. Entry
        // 2 is prefixed with "09", so "15" becomes "0915". On null, the list gets an empty Bundle.
        String[] orderInfo = appHelper.getLocalDatabase().getCustomer();
        Bundle listBundle = new Bundle();
        if (orderInfo != null) {
            listBundle.putString(getResources().getString(R.string.intentExtraItemType), orderInfo[0]);
            listBundle.putString(getResources().getString(R.string.intentExtraID), "09" + orderInfo[2]);
            listBundle.putString(getResources().getString(R.string.intentExtraTagsByItem), orderInfo[3]);
        }
        orderListFragment.setArguments(listBundle);
        this.tabFragments.add(orderFormFragment);
        this.tabFragments.add(orderListFragment);
    }

    private final void setupTabs(View view) {
        View tabTitleV1 = view.findViewById(R.id.CustomTabFragmentTabV1);
        View tabTitleV2 = view.findViewById(R.id.CustomTabFragmentTabV2);
        // In mode 11 the headers get icon glyphs from resources and their icon views are made
        // visible; otherwise the icon text is empty and the icon view keeps the layout's
        // visibility.
        if (this.tabMode == 11) {
            String string = getResources().getString(R.string.cartIcon);
            setupTabView(tabTitleV1, string, "My Cart");
            String string2 = getResources().getString(R.string.menuIcon);
            setupTabView(tabTitleV2, string2, "My Order");
            View findViewById = tabTitleV1.findViewById(R.id.CustomTabLblIcon);
            ((TextView) findViewById).setVisibility(0);
            View findViewById2 = tabTitleV2.findViewById(R.id.CustomTabLblIcon);
            ((TextView) findViewById2).setVisibility(0);
        } else {
            setupTabView(tabTitleV1, "", "Shops");
            setupTabView(tabTitleV2, "", "My Profile");
        }
        ((ImageView) view.findViewById(R.id.CustomTabFragmentImgBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Reports event 0, 12 to the constructor's listener; this fragment does not
                // navigate by itself.
                CustomTabFragment.this.getOnFragmentItemClick().onItemEvent(0, 12);
            }
        });
    }

    private final void showTabFragment(int tabId) {
        // Re-tapping the shown tab returns here, so no transaction is committed and the child
        // fragment is kept as it is.
        if (tabId == this.selectedTabId) {
            return;
        }
        this.selectedTabId = tabId;
        Fragment fragment;
        if (tabId == R.id.CustomTabFragmentTabV1) {
            fragment = this.tabFragments.get(0);
        } else {
            // The order list is refreshed with the current order data each time it is shown
            if (this.tabMode == 11) {
                AppHelper appHelper = this.fileController;
                String[] orderInfo = appHelper.getLocalDatabase().getCustomer();
                Bundle bundle = new Bundle();
                if (orderInfo != null) {
                    bundle.putString(getResources().getString(R.string.intentExtraItemType), orderInfo[0]);
                    bundle.putString(getResources().getString(R.string.intentExtraID), "09" + orderInfo[2]);
                    bundle.putString(getResources().getString(R.string.intentExtraTagsByItem), orderInfo[3]);
                }
                // Same mapping as in addItemTabs, rebuilt so the list gets the data current when
                // the tab is opened rather than at view creation.
                this.tabFragments.get(1).setArguments(bundle);
            }
            fragment = this.tabFragments.get(1);
        }
        // Passing true removes the frame's current fragment in the same transaction, before the
        // replacement.
        replaceTabFragment(fragment, true);
    }

    private final void updateUnderline(View selectedTitleV) {
        View findViewById = selectedTitleV.findViewById(R.id.CustomTabLlUnderline);
        ((LinearLayout) findViewById).setVisibility(0);
        // The other header is found through the view cache, so this needs the fragment's view to
        // exist. INVISIBLE (4) hides its underline but keeps its height, so the headers don't
        // shift.
        View findViewById2 = selectedTitleV.getId() == R.id.CustomTabFragmentTabV1 ? findCachedView(ResourceIds.CustomTabFragmentTabV2).findViewById(R.id.CustomTabLlUnderline) : findCachedView(ResourceIds.CustomTabFragmentTabV1).findViewById(R.id.CustomTabLlUnderline);
        ((LinearLayout) findViewById2).setVisibility(4);
    }

    private final void setupTabView(View titleV, String iconString, String name) {
        View findViewById = titleV.findViewById(R.id.CustomTabLblIcon);
        View findViewById2 = titleV.findViewById(R.id.CustomTabLblText);
        View findViewById3 = titleV.findViewById(R.id.CustomTabLlUnderline);
        ((LinearLayout) findViewById3).setVisibility(4);
        // Both the icon and the label strings are passed through FontIconCodec.shiftCharsUp and
        // shown in the typeface from the helper's getZawgyiTypeface.
        AppHelper appHelper = this.fileController;
        ((TextView) findViewById).setTypeface(appHelper.getZawgyiTypeface());
        ((TextView) findViewById).setText(FontIconCodec.shiftCharsUp(iconString));
        appHelper = this.fileController;
        ((TextView) findViewById2).setTypeface(appHelper.getZawgyiTypeface());
        ((TextView) findViewById2).setText(FontIconCodec.shiftCharsUp(name));
        titleV.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The underline moves before the fragment swap, even when the tab is already
                // selected.
                CustomTabFragment.this.updateUnderline(view);
                CustomTabFragment.this.showTabFragment(view.getId());
            }
        });
    }

    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    // Remembers lookups under the fragment's current root view by id. While getView() is null it
    // returns null without caching; a failed lookup is stored as null and retried on the next
    // call.
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            View view2 = getView();
            if (view2 == null) {
                return null;
            }
            view = view2.findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    public final OnItemEventListener getOnFragmentItemClick() {
        return this.onFragmentItemClick;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MDApplication.Companion companion = com.sm3.utba.MDApplication.Companion;
        FragmentActivity activity = getActivity();
        Objects.requireNonNull(activity);
        this.fileController = companion.getDatabaseFor(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.custom_tab_fragment, container, false);
        setupTabs(view);
        // Cleared so a recreated view does not append a second pair; otherwise indexes 0 and 1
        // would still point at the fragments built for the first view.
        this.tabFragments.clear();
        if (this.tabMode == 11) {
            addItemTabs();
        } else {
            addCompanyTabs();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cached headers belong to the destroyed view and must not be reused when the view is
        // recreated.
        clearViewCache();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        View findCachedView = findCachedView(ResourceIds.CustomTabFragmentTabV1);
        updateUnderline(findCachedView);
        findCachedView = findCachedView(ResourceIds.CustomTabFragmentTabV1);
        // Recording the first header's id makes a tap on it do nothing in showTabFragment until
        // the other tab has been chosen.
        this.selectedTabId = findCachedView.getId();
        // Passes false, so any fragment already in the frame is left to the replace call instead
        // of being removed explicitly.
        replaceTabFragment((Fragment) this.tabFragments.get(0), false);
    }

    // Takes effect only if called before onCreateView, which reads the mode when labelling the
    // headers and building tabFragments; 11 selects the order tabs.
    public final void setTabMode(int tabMode2) {
        this.tabMode = tabMode2;
    }
}
