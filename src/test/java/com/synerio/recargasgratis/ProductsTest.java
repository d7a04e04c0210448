/*
 * Tests the products screen, ProductsFragment, opened for a name and a Cuban mobile: choosing an
 * operator and a product, confirming, and the server's answer to the top-up. It also covers the
 * error texts and how operators and products are ordered. open shows the screen and waits until
 * the first operator's products are laid out, and texts reads one text view from every shown row.
 * fillBar calls the app's DataService until the bar is full; until then the server refuses the
 * top-up. Dialogs are found by tag through the ServerTest helpers, and served lines ending in " ->
 * {json}" show what reached the server and what it answered.
 */
package com.synerio.recargasgratis;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.synerio.library.data.services.DataService;
import com.synerio.recargasgratis.activities.MainActivity;
import com.synerio.recargasgratis.fragments.MoPubCreditsFragment;
import com.synerio.recargasgratis.fragments.ProductsFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** A phone tall enough to show the header, the operators and the products at once. */
@Config(qualifiers = "w360dp-h800dp")
public class ProductsTest extends ServerTest {

    @Test
    public void chooseConfirmAndSendTopUps() {
        MainActivity main = startApp().get();
        View screen = open(main, "+5355512345");
        RecyclerView operators = screen.findViewById(R.id.table_view_operators);
        RecyclerView products = screen.findViewById(R.id.table_view);
        View continuar = screen.findViewById(R.id.continuar);
        // The first operator is preselected with its products; the other is veiled.
        assertEquals(asList("Cubacel", "Nauta"), texts(operators, R.id.name));
        // The veiled view covers operators that are not selected, so only the second row shows it.
        assertEquals(View.GONE, operators.getChildAt(0).findViewById(R.id.veiled).getVisibility());
        assertEquals(View.VISIBLE, operators.getChildAt(1).findViewById(R.id.veiled).getVisibility());
        assertEquals(asList("10 CUC", "20 CUC"), texts(products, R.id.value));
        // Continuar stays disabled until a product is picked.
        assertFalse(continuar.isEnabled());

        click(operators.getChildAt(1));
        // Choosing Nauta reloads the list with its own products, which show the wifi image.
        waitFor(() -> texts(products, R.id.value).equals(asList("5 CUC", "10 CUC")));
        ImageView image = products.getChildAt(0).findViewById(R.id.image);
        assertEquals(R.drawable.wifi, shadowOf(image.getDrawable()).getCreatedFromResId());
        click(products.getChildAt(0).findViewById(R.id.container));
        assertTrue(continuar.isEnabled());
        click(continuar);
        String question = dialogText(main, "questionDialog");
        // The confirmation names the value and the mobile in its +53 form: "+5355512345" is shown
        // as "+53 5 5512345".
        assertTrue(question, question.contains("5 CUC") && question.contains("+53 5 5512345"));
        clickDialog(main, "questionDialog", R.id.button_aceptar);
        // A mistake: the bar is not full yet. The server refuses and nothing is sent.
        assertEquals("Aún no completaste la barra. Mira más videos para llegar al 100%.",
                dialogText(main, "errorDialog"));
        assertEquals(0, servedCount("POST /recharge "));
        clickDialog(main, "errorDialog", R.id.button_aceptar);

        // After the bar is filled the same operator and product are still selected, so clicking
        // continuar again goes straight to the confirmation.
        fillBar();
        click(continuar);
        clickDialog(main, "questionDialog", R.id.button_aceptar);
        waitForServed("POST /recharge ");
        // The served line records the top_up_value sent for the chosen product and the server's
        // success answer.
        assertTrue(served().contains("top_up_value=3 -> {\"success\":true"));
        assertEquals(main.getString(R.string.recarga_realizada), dialogText(main, "questionDialog"));
        clickDialog(main, "questionDialog", R.id.button_cancelar); // Luego
        // Either answer to the success question leaves the credits screen, MoPubCreditsFragment,
        // in front with an empty back stack, so no products screen is kept to go back to.
        assertTrue(content(main) instanceof MoPubCreditsFragment);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());

        // A second top-up, a Cubacel one, ends with "Dale": back to the first tab and the store.
        fillBar();
        // A second mobile gets a fresh products screen where Cubacel, the first operator, is
        // already chosen, so its second row, 20 CUC, is picked directly.
        View second = open(main, "+5355512346");
        click(((RecyclerView) second.findViewById(R.id.table_view)).getChildAt(1).findViewById(R.id.container));
        click(second.findViewById(R.id.continuar));
        assertTrue(dialogText(main, "questionDialog").contains("20 CUC"));
        clickDialog(main, "questionDialog", R.id.button_aceptar);
        // Waiting for the count to reach 2 makes sure the checked line belongs to the second
        // top-up, not the first one found again.
        waitFor(() -> servedCount("POST /recharge ") == 2);
        assertTrue(served().contains("top_up_value=2 -> {\"success\":true"));
        assertEquals(main.getString(R.string.recarga_realizada), dialogText(main, "questionDialog"));
        clickDialog(main, "questionDialog", R.id.button_aceptar); // Dale
        // Dale opens market_url as an ACTION_VIEW intent.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(main.getString(R.string.market_url)), store.getData());
        assertTrue(content(main) instanceof MoPubCreditsFragment);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void productsRefusedShowServerTextUnreachableShowsGenericText() {
        MainActivity main = startApp().get();
        main.showFragment(ProductsFragment.newInstance("Ana", "+34600111222"));
        // A refused number shows the server's own message in the error dialog.
        assertEquals("El número +34600111222 no es un móvil cubano.", dialogText(main, "errorDialog"));
        clickDialog(main, "errorDialog", R.id.button_aceptar);
        // Back removes the refused products screen before the next one is opened.
        main.onBackPressed();

        // With no server answering, the products call fails and the app shows its generic
        // no_products text instead.
        stopAnswering();
        main.showFragment(ProductsFragment.newInstance("Ana", "+5355512345"));
        assertEquals(main.getString(R.string.no_products), dialogText(main, "errorDialog"));
    }

    @Test
    public void operatorsSortedAndProductsGroupedByOperator() throws Exception {
        MainActivity main = startApp().get();
        // Every later call gets this list of four products, two per operator, in mixed order.
        answerEveryCall("[" + product(1, "5 CUC", "nauta", "Nauta") + "," + product(2, "30 CUC", "cubacel", "Cubacel Movil")
                + "," + product(3, "10 CUC", "nauta", "Nauta") + "," + product(4, "20 CUC", "cubacel", "Cubacel Movil") + "]");
        View screen = open(main, "+5355512345");
        RecyclerView operators = screen.findViewById(R.id.table_view_operators);
        RecyclerView products = screen.findViewById(R.id.table_view);
        // Sorted by name, unlike the answer (and unlike a HashMap's order of these two names).
        assertEquals(asList("Cubacel Movil", "Nauta"), texts(operators, R.id.name));
        // Within an operator the products keep the order of the answer, 30 CUC before 20 CUC,
        // rather than being sorted by value.
        assertEquals(asList("30 CUC", "20 CUC"), texts(products, R.id.value));
        click(operators.getChildAt(1));
        waitFor(() -> texts(products, R.id.value).equals(asList("5 CUC", "10 CUC")));
    }

    private static String product(int id, String value, String operator, String operatorName) {
        // Builds one product object with the fields the screen reads. Here operator and
        // operator_name always go together, so either one keeps the two operators apart.
        return "{\"id\":" + id + ",\"name\":\"Recarga\",\"value\":\"" + value + "\",\"received\":\"x\",\"operator\":\""
                + operator + "\",\"operator_name\":\"" + operatorName + "\"}";
    }

    /** Shows the products for Ana and that mobile, and waits for the products of the first operator. */
    private View open(MainActivity main, String mobile) {
        main.showFragment(ProductsFragment.newInstance("Ana", mobile));
        // The fragment's view exists only after the transaction runs, so the wait covers both the
        // swap and the creation of the view.
        waitFor(() -> content(main) instanceof ProductsFragment && content(main).getView() != null);
        View screen = content(main).getView();
        RecyclerView products = screen.findViewById(R.id.table_view);
        // The list is visible and has rows only once the products answer has arrived, so returning
        // earlier would leave nothing to click.
        waitFor(() -> products.getVisibility() == View.VISIBLE && products.getChildCount() > 0);
        return screen;
    }

    /** Brings the bar to 100% through the app's DataService, one answered video at a time. */
    private static void fillBar() {
        for (int i = 0; i < 4; i++) {
            // A one-element array lets the callback lambda set a flag the wait can read, and the
            // failure callback ends the test with the error's message. Each call waits for its
            // answer, so the four visits reach the server one after another.
            boolean[] answered = {false};
            DataService.getInstance().videoVisited(true, false, item -> answered[0] = true, e -> fail(e.getMessage()));
            waitFor(() -> answered[0]);
        }
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Only rows the RecyclerView has laid out are counted, which is why the screen is set tall
        // enough to show every row.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i), id));
        }
        return texts;
    }
}
