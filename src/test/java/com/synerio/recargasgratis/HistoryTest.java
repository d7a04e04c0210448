/*
 * Checks the top-up history tab: its list of past top-ups, the three filter buttons,
 * pull-to-refresh and how a failed list is reported. Each test opens the tab, waits for the POST
 * /recharges request to be served, then reads each visible row as number, name and value joined by
 * bars. Top-ups are made straight through DataService, four video reports to fill the bar and then
 * a recharge, so the server's list changes and a refresh shows it.
 */
package com.synerio.recargasgratis;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.synerio.library.data.model.Order;
import com.synerio.library.data.services.DataService;
import com.synerio.recargasgratis.activities.MainActivity;
import com.synerio.recargasgratis.fragments.HistoryFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** A phone tall enough to show three top-ups at once. */
@Config(qualifiers = "w360dp-h800dp")
public class HistoryTest extends ServerTest {

    @Test
    public void listsTopUpsFiltersAndRefreshes() throws Exception {
        MainActivity main = startApp().get();
        View screen = openHistory(main);
        // The first load counts as done only once the request was served and the progress dialog
        // has closed.
        waitFor(() -> servedCount("POST /recharges") == 1 && dialog(main, "progressDialog") == null);
        View empty = screen.findViewById(R.id.table_view_empty);
        ListView list = screen.findViewById(R.id.table_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(0, list.getChildCount());
        // A filter that is not selected stays readable: its text stands out from the bar's colour.
        TextView done = screen.findViewById(R.id.tipo_1);
        int bar = ((ColorDrawable) screen.findViewById(R.id.tipo_recarga).getBackground()).getColor();
        // Luminance runs from 0 to 1, so white text at 1.0 on a bar at 0.3 passes with a gap of
        // 0.7, while two mid greys fail.
        assertTrue(Math.abs(Color.luminance(done.getCurrentTextColor()) - Color.luminance(bar)) > 0.5);

        topUp("Ana", "+5355512345", 1); // Cubacel 10 CUC
        topUp("Eva", "+5355512347", 4); // Nauta 10 CUC for 20 hours
        pullToRefresh(screen);
        // Rows come newest first, and the stored mobile is shown in international form with
        // spaces.
        assertEquals(asList("+53 5 5512347|Eva|20 h.", "+53 5 5512345|Ana|10CUC"), rows(list));
        assertEquals(View.INVISIBLE, empty.getVisibility());
        // No failed top-up yet: the filter shows none, and the empty view stays hidden.
        click(screen.findViewById(R.id.tipo_2));
        assertEquals(0, list.getChildCount());
        // The empty view follows the whole list rather than the filtered one, so it stays hidden
        // though this filter shows no row.
        assertEquals(View.INVISIBLE, empty.getVisibility());

        // The product code picks the top-up kind, as the trailing comments note for each call.
        topUp("Luis", "+5355512340", 3); // Nauta 5 CUC for 10 hours, refused by the carrier
        pullToRefresh(screen);
        // The failed filter stays selected across the refresh, so only the refused top-up shows.
        assertEquals(asList("+53 5 5512340|Luis|10 h."), rows(list));
        click(screen.findViewById(R.id.tipo_1));
        assertEquals(asList("+53 5 5512347|Eva|20 h.", "+53 5 5512345|Ana|10CUC"), rows(list));
        click(screen.findViewById(R.id.tipo_0));
        // tipo_0 shows every top-up, failed or not, still newest first.
        assertEquals(asList("+53 5 5512340|Luis|10 h.", "+53 5 5512347|Eva|20 h.", "+53 5 5512345|Ana|10CUC"), rows(list));
    }

    @Test
    public void refusedListShowsServerTextLostServerGenericText() throws Exception {
        MainActivity main = startApp().get();
        answerEveryCall("{\"error\":\"Sesión caducada\"}");
        openHistory(main);
        // An answer with an error field has its text shown as given.
        assertEquals("Sesión caducada", dialogText(main, "errorDialog"));
        clickDialog(main, "errorDialog", R.id.button_aceptar);
        stopAnswering();
        openHistory(main);
        // With no answer at all, the generic string resource is shown instead.
        assertEquals(main.getString(R.string.en_estos_momentos), dialogText(main, "errorDialog"));
    }

    @Test
    public void listAnsweredAfterLeavingTheAppIsDropped() {
        ActivityController<MainActivity> controller = startApp();
        answeredAfter(() -> {
            click(controller.get().findViewById(R.id.tab_1));
            // The activity is destroyed before the list arrives.
            controller.pause().stop().destroy();
        });
        // The request was sent once, and its late answer is dropped.
        assertEquals(1, servedCount("POST /recharges"));
    }

    private View openHistory(MainActivity main) {
        click(main.findViewById(R.id.tab_1));
        // Both the fragment swap and its view come later, so both are waited for.
        waitFor(() -> content(main) instanceof HistoryFragment && content(main).getView() != null);
        return content(main).getView();
    }

    /** Brings the bar to 100% and sends a top-up, through the app's DataService. */
    private static void topUp(String name, String mobile, int product) {
        DataService data = DataService.getInstance();
        for (int i = 0; i < 4; i++) {
            // A one-slot array lets the lambda set a flag that the wait can read.
            boolean[] answered = {false};
            // Any error callback fails the test at once.
            data.videoVisited(true, false, item -> answered[0] = true, e -> fail(e.getMessage()));
            waitFor(() -> answered[0]);
        }
        Order order = new Order();
        order.setName(name);
        order.setMobile(mobile);
        order.setTop_up_value(product);
        boolean[] sent = {false};
        // sent turns true only when the answer holds a success key; any other answer leaves the
        // wait going.
        data.requestRecharge(order, item -> sent[0] = item.containsKey("success"), e -> fail(e.getMessage()));
        waitFor(() -> sent[0]);
    }

    /** Pulls the list down (its refresh listener) and waits for the reload. */
    private void pullToRefresh(View screen) throws Exception {
        SwipeRefreshLayout pull = screen.findViewById(R.id.pull2refresh);
        // The count before the pull, e.g. 1, so the wait below looks for 2.
        int loads = servedCount("POST /recharges");
        pull.setRefreshing(true);
        // setRefreshing alone does not call the listener, so the private mListener is read by
        // reflection and its onRefresh called as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // The spinner stopping shows the fragment turned it off once the reload ended.
        waitFor(() -> servedCount("POST /recharges") == loads + 1 && !pull.isRefreshing());
    }

    private static List<String> rows(ListView list) {
        // The condition already holds, so this call counts only for what waitFor does before its
        // first check.
        waitFor(() -> true);
        List<String> rows = new ArrayList<>();
        // getChildCount counts only rows that are laid out, and the tall screen from @Config lets
        // all three lay out.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.recarga_number) + "|" + text(row, R.id.recarga_name) + "|" + text(row, R.id.recarga_value));
        }
        return rows;
    }
}
