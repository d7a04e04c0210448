/*
 * Lists the device contacts whose numbers qualify as mobile numbers and passes a chosen name and
 * number on to the products screen. onCreateView binds the views and adapter and shows a notice on
 * the first run. checkPermissions then either requests READ_CONTACTS or calls loadAllContacts,
 * which fills mContacts from the contacts provider and refreshes the adapter. The adapter puts a
 * header at position 0 and maps each later position p to mContacts entry p-1. A tapped row and a
 * number returned by NewContactActivity both end in loadProducts, which asks MainActivity to show
 * ProductsFragment.
 */
package com.synerio.recargasgratis.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.synerio.library.fragments.BaseFragment;
import com.synerio.library.utils.ClientUtils;
import com.synerio.library.utils.FormatUtils;
import com.synerio.recargasgratis.R;
import com.synerio.recargasgratis.activities.MainActivity;
import com.synerio.recargasgratis.activities.NewContactActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsFragment extends BaseFragment {
    @Bind(R.id.table_view)
    protected RecyclerView mTableView;
    /**
     * One map per list row, with keys "name" and "phone" (the number in international format).
     * loadAllContacts fills it and the adapter reads it directly.
     */
    private List<Map<String, String>> mContacts = new ArrayList<Map<String, String>>();

    /**
     * Request codes that tell apart the NewContactActivity result in onActivityResult and the
     * permission answer in onRequestPermissionsResult.
     */
    private static final int NEW_CONTACT = 302;
    private static final int PERMISSIONS_CODE = 303;

    public static ContactsFragment newInstance() {
        return new ContactsFragment();
    }

    public ContactsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("CANDELA", this.getClass().getName() + ".onCreate");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("CANDELA", this.getClass().getName() + ".onOptionsItemSelected: " + item.getItemId());
        boolean result = true;

        // Only the keyboard item is handled here. It opens NewContactActivity for a result under
        // NEW_CONTACT. Any other item goes to the superclass, and its answer is returned.
        switch(item.getItemId()) {
            case R.id.keyboard:
                Intent intent = new Intent(getBaseActivity(), NewContactActivity.class);
                startActivityForResult(intent, NEW_CONTACT);

                // Slide animated
                getBaseActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d("CANDELA", this.getClass().getName() + ".onCreateOptionsMenu");
        inflater.inflate(R.menu.navigation_contact, menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("CANDELA", this.getClass().getName() + ".onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode);
        Log.d("CANDELA", "data: " + data + ", " + (data != null ? data.getExtras() : "no data"));

        // The extras are only logged, one line per key with its value and type; a null extra logs
        // empty strings.
        if (data != null && data.getExtras() != null) {
            for (String key: data.getExtras().keySet()) {
                Object extra = data.getExtras().get(key);
                Log.d("CANDELA", String.format("%s %s (%s)", key,
                        extra != null ? extra.toString() : "", extra != null ? extra.getClass().getName() : ""));
            }
        }
        // An OK result for NEW_CONTACT takes the name from "nombre" and the number from "mobile"
        // and opens the products screen. OK results for other request codes are ignored, and a
        // non-OK result only logs a warning.
        if (resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                case NEW_CONTACT:
                    String nombre = data.getStringExtra("nombre");
                    String celular = data.getStringExtra("mobile");
                    loadProducts(nombre, celular);
                    break;
                default:
                    break;
            }
        } else {
            Log.w("CANDELA", "Warning: activity result not ok (" + resultCode + ") for request code " + requestCode);
        }
    }

    /**
     * The host activity is cast to MainActivity, so a different host would throw
     * ClassCastException here.
     */
    private void loadProducts(String nombre, String celular) {
        Log.d("CANDELA", "Products for: " + nombre + "," + celular);
        // Go to products
        ((MainActivity)getBaseActivity()).showFragment(ProductsFragment.newInstance(nombre, celular));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("CANDELA", this.getClass().getName() + ".onCreateView");
        View root = inflater.inflate(R.layout.fragment_contacts, null);
        // Binding must come before any use of mTableView, which stays null until ButterKnife fills
        // it.
        ButterKnife.bind(this, root);

        mTableView.setLayoutManager(new LinearLayoutManager(getBaseActivity()));

        // The adapter reads mContacts directly, so later loads only need notifyDataSetChanged to
        // show new rows.
        ContactsAdapter adapter = new ContactsAdapter();
        mTableView.setAdapter(adapter);

        // Show the contacts info only the first time
        boolean skipContacts = ClientUtils.storeBoolean("skip_contacts");
        // The flag is read before it is written, so only the first run shows the notice. It
        // replaces "[PREFIX]" in the contacts text with the prefix string. On that run the
        // permission check waits until the dialog's click listener fires; every later run checks
        // at once.
        if (!skipContacts) {
            ClientUtils.store("skip_contacts", "true");

            // Display info about contacts
            String msg = TextUtils.replace(getString(R.string.contacts), new String[]{"[PREFIX]"},
                    new String[]{getString(R.string.prefix)}).toString();
            showInfoDialog(getString(R.string.atencion), msg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Check contacts permission
                    checkPermissions();
                }
            });
        } else {
            // Check contacts permission
            checkPermissions();
        }

        navigateUp(true);

        // Without this, onCreateOptionsMenu would not be called and the keyboard item would not
        // appear.
        setHasOptionsMenu(true);

        return root;
    }

    /**
     * On API levels above 21, READ_CONTACTS is checked at runtime. If it is missing it is
     * requested, and loading continues in onRequestPermissionsResult; otherwise contacts load
     * right away. At 21 and below, loading runs with no check. An exception from loading is logged
     * and not rethrown.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT > 21) {
            // Check if we have permission
            if (ContextCompat.checkSelfPermission(getBaseActivity(),
                    Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                String permissions[] = new String[]{Manifest.permission.READ_CONTACTS};
                requestPermissions(permissions, PERMISSIONS_CODE);
                // The callback method gets the result of the request.
            } else {
                // Permission has already been granted
                try {
                    loadAllContacts();
                } catch (Exception ex) {
                    Log.w("CANDELA", ex.getMessage(), ex);
                }
            }
        } else {
            try {
                loadAllContacts();
            } catch (Exception ex) {
                Log.w("CANDELA", ex.getMessage(), ex);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.d("CANDELA", this.getClass().getName() + ".onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each returned permission is paired with the grant result at the same index. Contacts
        // load only when READ_CONTACTS is granted, so a denial leaves the list as it is. Other
        // request codes are ignored.
        switch (requestCode) {
            case PERMISSIONS_CODE: {
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int result = grantResults[i];

                    if (permission.equals(Manifest.permission.READ_CONTACTS)) {
                        if (result == PackageManager.PERMISSION_GRANTED) {
                            // Permission was granted
                            try {
                                loadAllContacts();
                            } catch (Exception ex) {
                                Log.w("CANDELA", ex.getMessage(), ex);
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Keeps only numbers that match the mobile prefix and the min/max length resources, one row
     * per distinct E.164 number. mContacts is loaded anew, as the view is made again on coming
     * back. Integer.valueOf throws NumberFormatException if the length resources aren't numeric.
     */
    private void loadAllContacts() {
        Log.d("CANDELA", "Loading contacts...");
        // Cleared first so a reload does not append to rows from an earlier call.
        mContacts.clear();

        // Map of phone numbers
        Map<String, String> numbers = new HashMap<>();

        // Start time used only for the elapsed-time log after the cursor is read.
        long startnow = android.os.SystemClock.uptimeMillis();

        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone._ID
        };
        // The column name alone serves as the selection, so SQL keeps the rows where it is
        // nonzero.
        String select = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER;

        // Sorting by display name ascending sets the list order. It also decides which name is
        // kept when two contacts share a number: the one that sorts first.
        Cursor phones = getBaseActivity().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, select, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");

        // If the cursor is empty, it is already past the last row after moveToFirst, so the loop
        // body never runs.
        phones.moveToFirst();

        for (; !phones.isAfterLast(); phones.moveToNext()) {
            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            int phoneContactID = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
            int contactID = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));

            // Each raw number is converted to E.164 using the country resource. It is kept only if
            // it matches the mobile prefix and the min/max length range and is not yet in numbers.
            // So a number saved under both "Ana" and "Beto" yields one row, named "Ana".
            Log.d("con ", "name " + name + "  PhoeContactID " + phoneContactID + "  ContactID " + contactID);
            // Look for phone number
            String phone = FormatUtils.formatPhoneE164(phoneNumber, getString(R.string.country));
            // Check valid mobile
            if (FormatUtils.matchesMobile(phone,
                    getString(R.string.prefix),
                    Integer.valueOf(getString(R.string.min_length)),
                    Integer.valueOf(getString(R.string.max_length)))
                    && !numbers.containsKey(phone)) {
                // Store as found
                numbers.put(phone, name);

                // Store contact
                Map<String, String> c = new HashMap<>();
                c.put("name", name);
                // The row stores the number reformatted for display; onClick converts it back to
                // E.164 before using it.
                c.put("phone", FormatUtils.formatPhoneInternational(phone, getString(R.string.country)));

                mContacts.add(c);
            }
        }

        // The cursor is closed only after the loop finishes; the adapter refresh afterwards makes
        // the new rows appear.
        phones.close();

        long endnow = android.os.SystemClock.uptimeMillis();

        Log.d("END", "TimeForContacts " + (endnow - startnow) + " ms");

        // Refresh
        mTableView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Row 0 is a header and rows 1 to n show mContacts entries 0 to n-1. For example, three
     * contacts give four rows, and position 3 binds entry 2, the last one.
     */
    public class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public static final int HEADER = 0;
        public static final int ITEM = 1;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == HEADER) {
                View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.contacts_header, viewGroup, false);
                holder = new ViewHolderHeader(v);
            } else if (viewType == ITEM) {
                View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.contacts_list_item, viewGroup, false);
                holder = new ViewHolderContact(v);
            } else {
                // Only HEADER and ITEM are produced by getItemViewType, so any other type is
                // rejected.
                throw new RuntimeException("Could not inflate layout");
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The header holder is a ViewHolderHeader, so binding position 0 only logs and sets
            // nothing.
            if (viewHolder instanceof ViewHolderContact) {
                ViewHolderContact holder = (ViewHolderContact) viewHolder;

                // A position past the end of the list binds no data and leaves mItem null.
                if ((position-1) < mContacts.size()) {
                    holder.mItem = mContacts.get(position-1);
                    Log.i("CANDELA", "onBindViewHolder, item: " + holder.mItem);

                    // Name and phone are shown as stored. The initials are the first two
                    // characters of the name upper-cased, so "maria" gives "MA", while an empty or
                    // one-letter name is used whole.
                    holder.mName.setText(holder.mItem.get("name"));
                    holder.mPhone.setText(holder.mItem.get("phone"));

                    // Check initials
                    holder.mInitials.setText(holder.mItem.get("name").length() > 1
                            ? holder.mItem.get("name").substring(0, 2).toUpperCase() : holder.mItem.get("name").toUpperCase());

                    // Check last
                    if ((position-1) == mContacts.size()-1) {
                        // The last contact, at position equal to the list size, shows separator2
                        // instead of separator. Both visibilities are set in each branch because
                        // holders are recycled between positions.
                        holder.mSeparator.setVisibility(View.GONE);
                        holder.mSeparator2.setVisibility(View.VISIBLE);
                    } else {
                        holder.mSeparator.setVisibility(View.VISIBLE);
                        holder.mSeparator2.setVisibility(View.GONE);
                    }
                } else {
                    // Empty
                    holder.mItem = null;
                }
            } else {
                Log.e("CANDELA", "no instance of viewholder found");
            }
        }

        @Override
        public int getItemCount() {
            // The extra one is the header row at position 0.
            return mContacts.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            Log.i("CANDELA", "getItemViewType position: " + position);
            // Only position 0 is the header; every other position is a contact row.
            return position == 0 ? HEADER : ITEM;
        }


        /**
         * Holds the header view. The header row has no data to bind.
         */
        public class ViewHolderHeader extends RecyclerView.ViewHolder {
            public ViewHolderHeader(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }
        }

        public class ViewHolderContact extends RecyclerView.ViewHolder implements View.OnClickListener {
            /**
             * Set by onBindViewHolder for the current position and read by onClick.
             */
            public Map<String, String> mItem;
            @Bind(R.id.separator)
            protected View mSeparator;
            @Bind(R.id.separator2)
            protected View mSeparator2;
            @Bind(R.id.bg)
            protected View mBg;
            @Bind(R.id.name)
            protected TextView mName;
            @Bind(R.id.phone)
            protected TextView mPhone;
            @Bind(R.id.initials)
            protected TextView mInitials;

            public ViewHolderContact(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
                // Only the bg view takes clicks, and the holder itself handles them.
                mBg.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                Log.d("CANDELA", "onClick " + mItem);
                // User clicked contact

                String nombre = mItem.get("name");
                // The stored phone is in international format, so it is converted back to E.164
                // with the same country resource before use.
                String celular = FormatUtils.formatPhoneE164(mItem.get("phone"), getString(R.string.country));
                Log.d("CANDELA", "Products for " + nombre + "," + celular);

                // The number is checked again against the prefix and length range. A number that
                // fails shows the celular_invalido4 error instead of opening products.
                if (FormatUtils.matchesMobile(celular, getString(R.string.prefix),
                        Integer.valueOf(getString(R.string.min_length)),
                        Integer.valueOf(getString(R.string.max_length)))) {
                    loadProducts(nombre, celular);
                } else {
                    // Show error
                    showErrorDialog(getString(R.string.celular_invalido4));
                }
            }
        }
    }
}
