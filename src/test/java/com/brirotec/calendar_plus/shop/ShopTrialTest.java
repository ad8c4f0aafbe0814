/*
 * Robolectric tests of the shop screen and of PurchaseHelper's trial rules. shop() lays the list
 * out tall enough that every row exists. row() maps an item's name string to its list child
 * through the purchase_skus order. The first test taps try, buy and try-all and checks the toasts,
 * PurchaseHelper state and the settings rows a trial unlocks. The second sets trial starts
 * directly to test the seven-day window, a start in the future, the all-items trial and a bought
 * flag. Trial state lives in PurchaseHelper keyed by name string, so the shop, the settings screen
 * and direct calls all see the same trials.
 */
package com.brirotec.calendar_plus.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.Robo;
import com.brirotec.calendar_plus.activities.setting.PurchasingActivity;
import com.brirotec.calendar_plus.activities.setting.SettingsActivity;
import com.brirotec.calendar_plus.utils.iap.PurchaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The shop: items, their 7-day trials, and buying through billing that answers "unpaid". */
@RunWith(RobolectricTestRunner.class)
public class ShopTrialTest {

    /**
     * Milliseconds in one day: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private Context ctx;

    @Before
    public void setUp() {
        Robo.inlineTasks();
        ctx = Robo.app();
    }

    /** The shop's list, laid out so that every row is there. */
    private ListView shop() {
        PurchasingActivity shop = Robo.start(PurchasingActivity.class, new Intent());
        // The list carries no id and is reached as the first child of the content frame.
        ListView list = (ListView) ((ViewGroup) shop.findViewById(android.R.id.content)).getChildAt(0);
        // The exact 480 × 5000 measure lets the ListView build rows well past a normal screen, so
        // every item's row is a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 5000);
        return list;
    }

    /** The row of an item: the header comes first, then the items in purchase_skus order. */
    private View row(ListView list, int sku) {
        List<String> skus = Arrays.asList(ctx.getResources().getStringArray(R.array.purchase_skus));
        // Example: an item at index 2 of purchase_skus is child 3, one past the header. A name
        // missing from the array gives indexOf -1 and so the header itself.
        return list.getChildAt(1 + skus.indexOf(ctx.getString(sku)));
    }

    private String toast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        // Returns null when no toast has been shown since the last reset.
        return text == null ? null : text.toString();
    }

    @Test
    public void tryOpensTheItemAndBuyStaysUnpaid() throws InterruptedException {
        ListView list = shop();
        List<String> texts = Robo.texts(list);
        // A row's title can span lines, so the text is matched with its newline. "All items" is
        // not listed as a row.
        assertTrue(texts.toString(), texts.contains("Import\n+ Export"));
        assertFalse(texts.contains("All items"));

        View importExport = row(list, R.string.purchase_item_import_export);
        importExport.findViewById(R.id.try_button).performClick();
        // A trial started by this tap shows its full 7 days.
        assertEquals("Trial time left: 7 d 0 h 0 min", toast());
        assertTrue(PurchaseHelper.isActive(ctx, R.string.purchase_item_import_export));
        assertFalse(PurchaseHelper.isActive(ctx, R.string.purchase_item_languages));
        // A later tap: the shop reads the real clock, which must have moved on.
        Thread.sleep(2);
        importExport.findViewById(R.id.try_button).performClick();
        // Only 2 ms have passed, so 6 d 23 h 59 min 59.998 s remain. The toast shows the minutes
        // cut off rather than rounded up to 7 d.
        assertEquals("Trial time left: 6 d 23 h 59 min", toast());

        // The trial opens the feature across the app.
        SettingsActivity settings = Robo.start(SettingsActivity.class, new Intent());
        assertTrue(settings.findViewById(R.id.setting_import).isEnabled());
        assertTrue(settings.findViewById(R.id.setting_export).isEnabled());
        // The import/export trial leaves other items closed, such as languages.
        assertFalse(settings.findViewById(R.id.setting_languages).isEnabled());

        // Billing answers after the tap has returned, and nothing is bought.
        ShadowToast.reset();
        row(list, R.string.purchase_item_languages).findViewById(R.id.buy_button).performClick();
        // Nothing shows during the click itself. The billing reply arrives only once the looper is
        // idled.
        assertNull(toast());
        Robo.idle();
        assertEquals("Billing not supported by your phone.", toast());
        // isConfirmed takes the item's name string, whereas isActive takes its resource id.
        assertFalse(PurchaseHelper.isConfirmed(ctx.getString(R.string.purchase_item_languages)));
        assertFalse(PurchaseHelper.isActive(ctx, R.string.purchase_item_languages));

        // Try-all opens every item.
        list.findViewById(R.id.try_all_button).performClick();
        for (int item : new int[]{R.string.purchase_item_languages, R.string.purchase_item_widgets,
                R.string.purchase_item_drug_and_drop, R.string.purchase_item_reminders}) {
            assertTrue(PurchaseHelper.isActive(ctx, item));
        }
    }

    @Test
    public void trialLastsSevenDaysAndStartsOnce() {
        String widgets = ctx.getString(R.string.purchase_item_widgets);
        // Six days into a trial the item is open, while eight days in it is closed. This places
        // the limit between them.
        long started = System.currentTimeMillis() - 6 * DAY;
        PurchaseHelper.setTryStart(widgets, started);
        assertTrue(PurchaseHelper.isActive(ctx, R.string.purchase_item_widgets));

        started = System.currentTimeMillis() - 8 * DAY;
        PurchaseHelper.setTryStart(widgets, started);
        assertFalse(PurchaseHelper.isActive(ctx, R.string.purchase_item_widgets));
        // An ended trial is not started again.
        row(shop(), R.string.purchase_item_widgets).findViewById(R.id.try_button).performClick();
        assertEquals("The free trial has ended", toast());
        assertEquals(started, PurchaseHelper.getTryStart(widgets));
        assertFalse(PurchaseHelper.isActive(ctx, R.string.purchase_item_widgets));

        // A start in the future opens nothing.
        PurchaseHelper.setTryStart(widgets, System.currentTimeMillis() + DAY);
        assertFalse(PurchaseHelper.isActive(ctx, R.string.purchase_item_widgets));

        // The all-items trial opens each item; a bought item is open without a trial.
        PurchaseHelper.setTryStart(ctx.getString(R.string.purchase_item_all_items), System.currentTimeMillis() - DAY);
        assertTrue(PurchaseHelper.isActive(ctx, R.string.purchase_item_widgets));
        // Once the all-items trial is eight days old, an item with no trial of its own, such as
        // attendee, is closed.
        PurchaseHelper.setTryStart(ctx.getString(R.string.purchase_item_all_items), System.currentTimeMillis() - 8 * DAY);
        assertFalse(PurchaseHelper.isActive(ctx, R.string.purchase_item_attendee));
        // The "purchased_" flag opens the item with no trial running.
        Robo.app().getSettings().putBoolean("purchased_" + ctx.getString(R.string.purchase_item_attendee), true);
        assertTrue(PurchaseHelper.isActive(ctx, R.string.purchase_item_attendee));
    }
}
