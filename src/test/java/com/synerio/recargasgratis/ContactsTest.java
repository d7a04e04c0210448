package com.synerio.recargasgratis;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.synerio.recargasgratis.activities.MainActivity;
import com.synerio.recargasgratis.fragments.ContactsFragment;
import com.synerio.recargasgratis.fragments.ProductsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends ServerTest {
    private static final List<String> MOBILES = Arrays.asList(
            "Ana +53 5 1234567", "Bea +53 5 2345678", "Carlos +53 5 5555555");

    /** The phone's contacts: Cuban mobiles in several forms, a duplicate, a Spanish mobile and a Cuban landline. */
    public static class FakeContacts extends ContentProvider {
        private static final String[][] ROWS = {{"Ana", "+53 5 1234567"}, {"Ana casa", "5 123 4567"},
                {"Bea", "52345678"}, {"Carlos", "+5355555555"}, {"Juan", "+34 612 345 678"}, {"Pepe", "7 832 3456"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < ROWS.length; i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    row[c] = projection[c].equals(Phone.NUMBER) ? ROWS[i][1] : projection[c].equals(Phone.DISPLAY_NAME) ? ROWS[i][0] : i;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The main screen past the credits tab's first run, showing the contacts screen. */
    private MainActivity openContacts() {
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        MainActivity main = startApp().get();
        clickDialog(main, "infoDialog", R.id.button_aceptar);
        clickDialog(main, "infoDialog", R.id.button_aceptar);
        main.showFragment(ContactsFragment.newInstance());
        waitFor(() -> content(main) instanceof ContactsFragment);
        return main;
    }

    /** The rows shown, as "name phone", once the list holds that many. */
    private static List<String> rows(MainActivity main, int count) {
        RecyclerView list = content(main).getView().findViewById(R.id.table_view);
        waitFor(() -> list.getAdapter().getItemCount() == count + 1 && list.getChildCount() == count + 1);
        List<String> rows = new ArrayList<>();
        for (int p = 1; p <= count; p++) {
            View row = list.findViewHolderForAdapterPosition(p).itemView;
            rows.add(text(row, R.id.name) + " " + text(row, R.id.phone));
        }
        return rows;
    }

    private static View row(MainActivity main, int position) {
        RecyclerView list = content(main).getView().findViewById(R.id.table_view);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.bg);
    }

    @Test
    public void contactsListValidMobilesAndLeadToProducts() {
        MainActivity main = openContacts();
        assertTrue(dialogText(main, "infoDialog").contains("+535"));
        clickDialog(main, "infoDialog", R.id.button_aceptar);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS), Arrays.asList(asked.requestedPermissions));
        assertEquals(0, rows(main, 0).size());

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MOBILES, rows(main, 3));

        // A row holding a number that is not a Cuban mobile (only reachable by setting the row's item).
        RecyclerView list = content(main).getView().findViewById(R.id.table_view);
        Map<String, String> foreign = new HashMap<>();
        foreign.put("name", "Juan");
        foreign.put("phone", "+34 612 34 56 78");
        ((ContactsFragment.ContactsAdapter.ViewHolderContact) list.findViewHolderForAdapterPosition(3)).mItem = foreign;
        click(row(main, 3));
        assertEquals(main.getString(R.string.celular_invalido4), dialogText(main, "errorDialog"));
        assertTrue(content(main) instanceof ContactsFragment);

        click(row(main, 2));
        waitFor(() -> content(main) instanceof ProductsFragment);
        waitForServed("POST /products");
        assertTrue(served().contains("name=Bea") && served().contains("mobile=+5352345678"));
        // Back from the products: the same rows, not twice.
        waitFor(() -> dialog(main, "progressDialog") == null);
        main.onBackPressed();
        waitFor(() -> content(main) instanceof ContactsFragment);
        assertEquals(MOBILES, rows(main, 3));
    }

    @Test
    public void noticeOnlyOnceAndGrantedContactsLoadWithoutAsking() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = openContacts();
        clickDialog(main, "infoDialog", R.id.button_aceptar);
        assertEquals(MOBILES, rows(main, 3));
        assertNull(shadowOf(main).getLastRequestedPermission());
        // Back on the credits tab and again to contacts: no notice, the same list.
        main.onBackPressed();
        main.showFragment(ContactsFragment.newInstance());
        waitFor(() -> content(main) instanceof ContactsFragment);
        assertEquals(MOBILES, rows(main, 3));
        assertNull(dialog(main, "infoDialog"));
    }
}
