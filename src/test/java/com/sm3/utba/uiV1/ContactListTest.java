/*
 * Checks the uiV1 contact list that Home opens for item type 9: the order of its rows, the
 * optional parts each contact shows, and the intent a tap starts. Rows are read through the
 * RecyclerView's view holders by adapter position, and the tap's intent is taken from the Home
 * shadow through nextStarted.
 */
package com.sm3.utba.uiV1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.sm3.model.UTBAIntentInfo;
import com.sm3.utba.anycall.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** uiV1 ContactListFragment: contacts with logo, description and attachments; a tap opens the detail. */
@RunWith(RobolectricTestRunner.class)
public class ContactListTest extends ScreenTestBase {

    @Test
    public void contactsShowLogoDescriptionAndAttachmentsAndOpenTheirDetail() {
        Home home = home(new Intent().putExtra(key(R.string.intentExtraItemType), 9));
        assertEquals(Arrays.asList("Delivery desk", "Main shop"), titles(home, R.id.ArticleTitleLblTitle));
        RecyclerView list = home.findViewById(R.id.ContentRecyclerViewRcV);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so both
        // rows must already be bound once their titles are read.
        View desk = list.findViewHolderForAdapterPosition(0).itemView;
        View shop = list.findViewHolderForAdapterPosition(1).itemView;

        assertEquals(View.VISIBLE, desk.findViewById(R.id.ArticleTitleImgLogo).getVisibility());
        // The description is checked inside the HTML data last loaded into the WebView, not in a
        // TextView.
        assertTrue(shadowOf((WebView) desk.findViewById(R.id.ArticleTitleWebVBdText)).getLastLoadDataWithBaseURL().data.contains("Desk"));
        assertEquals(1, ((ViewGroup) desk.findViewById(R.id.MainListItemLlThumbnail)).getChildCount());
        // Main shop has no description and no attachments, so both views are GONE rather than left
        // blank.
        assertEquals(View.GONE, shop.findViewById(R.id.ArticleTitleWebVBdText).getVisibility());
        assertEquals(View.GONE, shop.findViewById(R.id.MainListItemLlThumbnail).getVisibility());

        tapRow(list, 1);
        Intent detail = nextStarted(home);
        // Contacts open as item type 3, and their rows travel in the secondary arrays, where
        // column 2 holds the name.
        assertEquals(3, detail.getIntExtra(key(R.string.intentExtraItemType), 0));
        assertEquals(1, detail.getIntExtra(key(R.string.intentExtraSelectedPosition), -1));
        assertEquals("Main shop", ((UTBAIntentInfo) detail.getParcelableExtra(key(R.string.intentExtraUTBAInfo))).getSecondaryArrays()[1][2]);
    }
}
