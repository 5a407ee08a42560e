package com.privonor.android.sdk.profile;

import static com.privonor.android.sdk.SdkTestSupport.layout;
import static com.privonor.android.sdk.SdkTestSupport.map;
import static com.privonor.android.sdk.SdkTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.privonor.android.sdk.R;
import com.privonor.android.sdk.SdkTestSupport;
import com.privonor.stubs.StandInServer;

import java.lang.reflect.Field;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private StandInServer server;
    private TimeZone timeZone;

    @Before
    public void setUp() throws Exception {
        timeZone = TimeZone.getDefault();
        // UTC makes the stored 10:30Z times display as 10:30 AM whatever the machine's zone is;
        // the earlier default is saved first so tearDown can put it back.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        server = startServer(0);
    }

    private static StandInServer startServer(int port) throws Exception {
        // The tests expect pages of two, so five operations form pages 0, 1 and 2 with 2, 2 and 1
        // items; this is where the awaited counts 2, 4 and 5 come from.
        StandInServer server = SdkTestSupport.startServer(2, port);
        for (int i = 1; i <= 5; i++) {
            // Only T1 is op_refund, so row 0 reads Refund and row 1 Purchase; balance is 100 times
            // i, giving 100 Gold for T1. The date pattern holds only while i stays below 10.
            server.addOperation(map("transaction_id", "T" + i, "date", "2026-12-0" + i + "T10:30:00Z",
                    "description", i == 1 ? "op_refund" : "op_purchase", "items", "Sword x" + i,
                    "balance", 100 * i, "amount", 4.99, "currency", "USD"));
        }
        return server;
    }

    @After
    public void tearDown() {
        server.close();
        TimeZone.setDefault(timeZone);
    }

    private static RecyclerView open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra(ProfileActivity.EXTRA_ACCESS_TOKEN, SdkTestSupport.TOKEN);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        return activity.findViewById(R.id.recyclerView);
    }

    private static RecyclerView openHistory() throws Exception {
        final RecyclerView list = open();
        // A count of 2 means page 0 has arrived; callers assert on rows only after this.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        return list;
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void firstLoadShowsTheFirstPageWithUtils() throws Exception {
        RecyclerView list = openHistory();
        // text() reads laid-out child views, so the list must be laid out before any row is read.
        layout(list, 800);

        assertEquals("T1", text(list, 0, R.id.tvTransactionId));
        // The narrow no-break space is swapped for a plain space so the check holds whether or not
        // the date formatter puts one before AM.
        assertEquals("Dec 1, 2026, 10:30 AM", text(list, 0, R.id.tvDate).replace('\u202f', ' '));
        assertEquals("Refund", text(list, 0, R.id.tvDescription));
        assertEquals("Sword x1", text(list, 0, R.id.tvPurchase));
        assertEquals("100 Gold", text(list, 0, R.id.tvBalance));
        assertEquals("$4.99", text(list, 0, R.id.tvPrice));
        assertEquals("Purchase", text(list, 1, R.id.tvDescription));
    }

    @Test
    public void scrollingToTheEndAndRefreshingLoadTheNextPages() throws Exception {
        final RecyclerView list = openHistory();
        // The small height keeps the list scrollable, so scrollBy(0, 1000) reaches its end and
        // page 1 is loaded.
        layout(list, 60);

        list.scrollBy(0, 1000);
        waitUntil(() -> list.getAdapter().getItemCount() == 4);

        // A refresh after page 1 brings page 2 (one item, total 5) rather than reloading page 0.
        refresh(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 5);
    }

    @Test
    public void failedLoadsStopTheIndicatorAndKeepTheListAndItsPage() throws Exception {
        // With no server listening, the first load fails; the indicator must still be off
        // afterwards.
        server.close();
        final RecyclerView list = open();
        settle();
        assertFalse(((SwipeRefreshLayout) list.getParent()).isRefreshing());

        // Restarting on the same port keeps the address the screen already uses.
        server = startServer(server.getPort());
        refresh(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        server.close();

        // A failed refresh must keep both rows and not advance the page: the next good refresh
        // brings 4 rows with T3 at row 2, which is page 1.
        refresh(list);
        settle();
        assertFalse(((SwipeRefreshLayout) list.getParent()).isRefreshing());
        assertEquals(2, list.getAdapter().getItemCount());

        server = startServer(server.getPort());
        refresh(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 4);
        layout(list, 800);
        assertEquals("T3", text(list, 2, R.id.tvTransactionId));
    }

    private static void settle() throws Exception {
        // Waits a fixed 500 ms for checks that expect nothing to change, where there is no
        // condition to await.
        long end = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Pull-to-refresh: calls the listener that the screen gave its SwipeRefreshLayout.
     */
    private static void refresh(RecyclerView list) throws Exception {
        // The listener is private to SwipeRefreshLayout, so it is read by reflection; this depends
        // on the support library keeping the field name mListener.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) field.get(list.getParent())).onRefresh();
    }
}
