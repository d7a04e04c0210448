/*
 * Shows the recharge catalogue for one name and phone number, and lets the user buy one product.
 * onResume fetches products from DataService, groups them into mOperators by operator_name, and
 * preselects the alphabetically first operator. Two RecyclerViews read this shared state: the
 * horizontal operator list draws from operators() and unveils mCurrentOperator, and the product
 * list draws from products() and unveils mProduct. Taps in either list update that state and
 * redraw through notifyDataSetChanged. The continue button opens a confirmation dialog, and then
 * saveOrder validates the recharge and requests it in sequence.
 */
package com.synerio.recargasgratis.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.synerio.library.data.model.Operator;
import com.synerio.library.data.model.Order;
import com.synerio.library.data.services.DataService;
import com.synerio.library.fragments.BaseFragment;
import com.synerio.library.utils.CustomTypefaceSpan;
import com.synerio.library.utils.FormatUtils;
import com.synerio.library.utils.ViewUtils;
import com.synerio.recargasgratis.R;
import com.synerio.recargasgratis.activities.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductsFragment extends BaseFragment {

    @Bind(R.id.nombre)
    protected TextView mNombreTextView;

    @Bind(R.id.celular)
    protected TextView mCelularTextView;

    @Bind(R.id.line4)
    protected LinearLayout mLine4;

    @Bind(R.id.table_view)
    protected RecyclerView mTableView;

    @Bind(R.id.table_view_operators)
    protected RecyclerView mOperatorsTableView;

    @Bind(R.id.continuar)
    protected Button mContinuarButton;

    private String mNombre;
    private String mCelular;
    /**
     * Products keyed by operator_name, with each list in the order the server returned them. The
     * whole map is replaced on each successful load and is empty until then, so both adapters show
     * no rows.
     */
    private Map<String, List<Map>> mOperators;
    /**
     * Key into mOperators for the operator whose products are shown; null makes products() return
     * an empty list.
     */
    private String mCurrentOperator;

    /**
     * The selected product row, matched by Map equality to decide which row is unveiled. It is
     * null until a product is tapped, and is reset on an operator tap or a reload.
     */
    private Map mProduct;

    /**
     * Starting with an empty map lets operators() and both adapters run safely before the first
     * load.
     */
    public ProductsFragment() {
        super();
        mOperators = new HashMap<>();
    }

    /**
     * The values are kept in plain fields, not fragment arguments, so only onSaveInstanceState and
     * onViewStateRestored carry them across recreation.
     */
    public static ProductsFragment newInstance(String nombre, String celular) {
        ProductsFragment f = new ProductsFragment();
        f.setNombre(nombre);
        f.setCelular(celular);
        return f;
    }

    public void setNombre(String nombre) {
        mNombre = nombre;
    }

    public void setCelular(String celular) {
        mCelular = celular;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("TOPUP", this.getClass().getName()+".onCreate");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d("TOPUP", this.getClass().getName()+".onCreateOptionsMenu");
        inflater.inflate(R.menu.navigation_fake, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("TOPUP", this.getClass().getName()+".onCreateView");

        // The layout is inflated with a null parent and returned for the fragment to attach.
        View view = inflater.inflate(R.layout.fragment_products, null);
        // Binding must come before the next lines, because the view fields stay null until it
        // runs.
        ButterKnife.bind(this, view);

        mOperatorsTableView.setLayoutManager(new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.HORIZONTAL, false));
        mOperatorsTableView.setAdapter(new OperatorAdapter());

        mTableView.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
        mTableView.setAdapter(new ProductAdapter());

        // The product section stays hidden until an operator is chosen, either by the load
        // callback or by a tap on an operator.
        mLine4.setVisibility(View.GONE);
        mTableView.setVisibility(View.GONE);

        navigateUp(true);
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Its count and positions come from operators(), which rebuilds a sorted key list on every
     * call, so rows follow mOperators' current keys.
     */
    public class OperatorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public static final int ITEM = 1;

        public class ViewHolderOperator extends RecyclerView.ViewHolder implements View.OnClickListener {

            /**
             * An Operator built at bind time from the name and its code; null for a position past
             * the list.
             */
            public Operator mItem;

            @Bind(R.id.name)
            protected TextView mName;
            @Bind(R.id.image)
            protected ImageView mImage;
            @Bind(R.id.container)
            protected View mBg;
            @Bind(R.id.veiled)
            protected View mBgVeiled;

            public ViewHolderOperator(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
                // Clears any logo the layout defines until onBindViewHolder sets the operator's
                // own, and the veil starts hidden.
                mImage.setImageDrawable(null);
                mBg.setOnClickListener(this);
                mBgVeiled.setVisibility(View.GONE);
            }

            /**
             * Switching operator drops the product selection, disables continue, redraws both
             * lists so the veils move, and reveals the product section.
             */
            @Override
            public void onClick(View v) {
                Log.d("TOPUP", "onClick "+mItem);
                mCurrentOperator = mItem.getName();
                mProduct = null;
                mOperatorsTableView.getAdapter().notifyDataSetChanged();
                mContinuarButton.setEnabled(false);
                mTableView.getAdapter().notifyDataSetChanged();
                mLine4.setVisibility(View.VISIBLE);
                mTableView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // getItemViewType only returns ITEM, so the exception below is reached only if another
            // view type is introduced.
            switch(viewType) {
                case ITEM:
                    View itemView = LayoutInflater.from(parent.getContext()).
                                                inflate(R.layout.operator_list_item_horizontal, parent, false);
                    return new ViewHolderOperator(itemView);
            }
            throw new RuntimeException("Could not inflate layout");
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            Log.i("TOPUP", "onBindViewHolder, viewType: " + position);
            ViewHolderOperator holder = (ViewHolderOperator)viewHolder;
            // operators() is recomputed here, so a position beyond the current key list is checked
            // rather than indexed.
            if (position < operators().size()) {
                // The code comes from the first product of that operator, lowercased; for example,
                // an "operator" value of "ABC" gives "abc", which is handed to getResourceId to
                // find the logo.
                holder.mItem = new Operator(operators().get(position), operatorCode(operators().get(position)));
                Log.i("TOPUP", "onBindViewHolder, item: " + holder.mItem);
                holder.mName.setText(holder.mItem.getName());
                holder.mImage.setImageDrawable(ActivityCompat.getDrawable(getBaseActivity(), getBaseActivity().getResourceId(holder.mItem.getCode())));
                // Only the current operator is unveiled, compared case-insensitively. When
                // mCurrentOperator is null, equalsIgnoreCase returns false, so every row is
                // veiled.
                holder.mBgVeiled.setVisibility(holder.mItem.getName().equalsIgnoreCase(mCurrentOperator) ? View.GONE : View.VISIBLE);
            } else {
                holder.mItem = null;
            }
        }

        @Override
        public int getItemCount() {
            return operators().size();
        }

        @Override
        public int getItemViewType(int position) {
            Log.i("TOPUP", "getItemViewType position: " + position);
            return ITEM;
        }
    }

    /**
     * Lists the current operator's products. Each product Map must hold value, received and name
     * entries, because bind calls toString on each of them.
     */
    public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public static final int ITEM = 1;

        public class ViewHolderProduct extends RecyclerView.ViewHolder implements View.OnClickListener {

            public Map<String,Object> mItem;

            @Bind(R.id.value)
            protected TextView mValue;
            @Bind(R.id.received)
            protected TextView mReceived;
            @Bind(R.id.image)
            protected ImageView mImage;
            @Bind(R.id.container)
            protected View mBg;
            @Bind(R.id.veiled)
            protected View mBgVeiled;

            public ViewHolderProduct(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
                mBg.setOnClickListener(this);
                mBgVeiled.setVisibility(View.GONE);
            }

            /**
             * Selecting a product keeps the operator as it is, so only the product list is
             * redrawn: the tapped row loses its veil and the previously selected row gets it back.
             */
            @Override
            public void onClick(View v) {
                Log.d("TOPUP", "onClick "+mItem);
                mProduct = mItem;
                mTableView.getAdapter().notifyDataSetChanged();
                mContinuarButton.setEnabled(true);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch(viewType) {
                case ITEM:
                    View itemView = LayoutInflater.from(parent.getContext()).
                            inflate(R.layout.product_list_item_horizontal, parent, false);
                    return new ViewHolderProduct(itemView);
            }
            throw new RuntimeException("Could not inflate layout");
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            Log.i("TOPUP", "onBindViewHolder, viewType: "+position);
            ViewHolderProduct holder = (ViewHolderProduct)viewHolder;
            if ( position < products().size() ) {
                // The holder keeps the very Map from mOperators, and onClick stores that same
                // reference into mProduct.
                holder.mItem = products().get(position);
                Log.i("TOPUP", "onBindViewHolder, item: " + holder.mItem);
                holder.mValue.setText(holder.mItem.get("value").toString());
                holder.mReceived.setText(getString(R.string.reciben)+" "+holder.mItem.get("received").toString());
                // Map equals compares contents, so a different Map with equal entries would also
                // show as selected.
                holder.mBgVeiled.setVisibility(holder.mItem.equals(mProduct) ? View.GONE : View.VISIBLE);

                // A name matching this literal, in any case, gets the wifi icon; every other name
                // gets the mobile icon.
                if ("Nauta".equalsIgnoreCase(holder.mItem.get("name").toString())) {
                    holder.mImage.setImageDrawable(getResources().getDrawable(R.drawable.wifi));
                } else {
                    holder.mImage.setImageDrawable(getResources().getDrawable(R.drawable.movil_android));
                }
            } else {
                holder.mItem = null;
            }
            // Margins are set on every bind because rows are recycled. The last row gets 80dp at
            // the bottom instead of 10dp; with 3 products, position 2 gets 80dp and positions 0
            // and 1 get 10dp. The cast requires the container's parent to be a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.mBg.getLayoutParams();
            params.setMargins(ViewUtils.dp2px(10),
                                ViewUtils.dp2px(1),
                                ViewUtils.dp2px(10),
                                ViewUtils.dp2px(position == (products().size() - 1) ? 80 : 10));
            holder.mBg.setLayoutParams(params);
        }

        @Override
        public int getItemCount() {
            return products().size();
        }

        @Override
        public int getItemViewType(int position) {
            Log.i("TOPUP", "getItemViewType position: "+position);
            return ITEM;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("TOPUP", this.getClass().getName()+".onStart. "+mNombre+","+mCelular);
        // The header is refilled from the fields on each start. onViewStateRestored runs before
        // onStart, so restored values are the ones shown.
        mNombreTextView.setText(mNombre);
        // The phone is formatted for international display, using the country from the app's
        // resources.
        mCelularTextView.setText(FormatUtils.formatPhoneInternational(mCelular, getString(R.string.country)));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("TOPUP", this.getClass().getName()+".onSaveInstanceState. "+mNombre+","+mCelular);
        // These keys must match the ones read in onViewStateRestored.
        outState.putString("nombre", mNombre);
        outState.putString("celular", mCelular);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.d("TOPUP", this.getClass().getName()+".onViewStateRestored. "+mNombre+","+mCelular+". SavedInstance: "+savedInstanceState);
        // With no saved bundle, the values set through newInstance are kept.
        if (savedInstanceState != null) {
            mNombre = savedInstanceState.getString("nombre");
            mCelular = savedInstanceState.getString("celular");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("TOPUP", this.getClass().getName()+".onResume. "+mNombre+","+mCelular);
        // Products are fetched only when both values are non-empty, and again on every resume;
        // otherwise the lists keep whatever they last showed.
        if (!TextUtils.isEmpty(mNombre) && !TextUtils.isEmpty(mCelular)) {
            showProgressDialog(getString(R.string.loading_data));
            DataService.getInstance()
                    .requestProducts(mNombre, mCelular,
                            new DataService.ListListener<Map>() {
                                @Override
                                public void onSuccess(List<Map> items) {
                                    hideProgressDialog();
                                    // A fresh map replaces the old one so stale operators
                                    // disappear. Items that share an operator_name are appended in
                                    // order; for example, items A/x, B/y, A/z give A→[x, z] and
                                    // B→[y].
                                    mOperators = new HashMap<String, List<Map>>();
                                    for (Map<String, Object> obj : items) {
                                        List<Map> products = mOperators.get(obj.get("operator_name").toString());
                                        if (products == null) {
                                            products = new ArrayList<Map>();
                                        }
                                        products.add(obj);
                                        mOperators.put(obj.get("operator_name").toString(), products);
                                    }

                                    Log.d("TOPUP", "Operators: "+mOperators);
                                    // The selection is reset before the branch below, so a reload
                                    // starts with no product chosen and continue disabled.
                                    mCurrentOperator = null;
                                    mProduct = null;
                                    mContinuarButton.setEnabled(false);
                                    mLine4.setVisibility(View.GONE);
                                    mTableView.setVisibility(View.GONE);
                                    if (items.size() == 0) {
                                        showErrorDialog(getString(R.string.sin_products));
                                    } else {
                                        // operators() sorts the keys, so the alphabetically first
                                        // operator is preselected and its products are shown.
                                        mCurrentOperator = operators().get(0);
                                        mTableView.getAdapter().notifyDataSetChanged();
                                        mLine4.setVisibility(View.VISIBLE);
                                        mTableView.setVisibility(View.VISIBLE);
                                    }
                                    // The operator list is redrawn in both branches, which clears
                                    // it when the server returned no items.
                                    mOperatorsTableView.getAdapter().notifyDataSetChanged();
                                }
                            },
                            new DataService.ErrorListener() {
                                @Override
                                public void onError(DataService.DataServiceException error) {
                                    hideProgressDialog();
                                    // Business errors show the server's message; any other failure
                                    // shows a generic localized text.
                                    showErrorDialog(error.isBusinessError() ? error.getMessage() : getString(R.string.no_products));
                                }
                            }
                    );
        }
    }

    /**
     * Returns a new list on each call, sorted by String natural order, so uppercase names sort
     * before lowercase ones.
     */
    public List<String> operators() {
        List<String> operators = new ArrayList<>(mOperators.keySet());
        Collections.sort(operators);
        return operators;
    }

    /**
     * Expects operator to be a key of mOperators with at least one product, and reads the code
     * from the first product.
     */
    public String operatorCode(String operator) {
        return mOperators.get(operator).get(0).get("operator").toString().toLowerCase();
    }

    public List<Map> products() {
        // Returns the list stored in mOperators itself, not a copy.
        return mCurrentOperator == null ? new ArrayList<Map>(): mOperators.get(mCurrentOperator);
    }

    @OnClick(R.id.continuar)
    protected void onContinuarPressed() {
        // The product id is parsed as a Double and then truncated to an int, so "15.7" becomes 15;
        // an id that fails to parse is logged and leaves 0.
        Double val = 0.0;
        try {
            String idS = mProduct.get("id").toString();
            val = Double.valueOf(idS);
        } catch (Exception ex) {
            Log.w("TOPUP", ex.getMessage(), ex);
        }
        final Integer topUpValue = val.intValue();
        Log.d("TOPUP", "Float "+val+" Int: "+topUpValue);
        String msg  = getString(R.string.seguro);
        // Fills the [VALUE] and [NAME] placeholders in the localized template with the product
        // value and the phone text as currently displayed.
        msg = TextUtils.replace(msg, new String[]{"[VALUE]", "[NAME]"}, new String[]{mProduct.get("value").toString(), mCelularTextView.getText().toString()}).toString();
        Spannable ss =  new SpannableStringBuilder(msg);
        // Each span covers the first occurrence of its text in msg, so repeated text elsewhere in
        // the template is left unstyled.
        ss.setSpan (new CustomTypefaceSpan("fonts/MuseoSans-700.otf"), msg.indexOf(mProduct.get("value").toString()), msg.indexOf(mProduct.get("value").toString())+mProduct.get("value").toString().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ss.setSpan (new CustomTypefaceSpan("fonts/MuseoSans-700.otf"), msg.indexOf(mCelularTextView.getText().toString()), msg.indexOf(mCelularTextView.getText().toString())+mCelularTextView.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // Stays 0 when the product has no operator entry or the resource lookup throws; it is
        // passed as the dialog's first argument.
        int id = 0;
        if (mProduct.containsKey("operator")) {
            try {
                id = getBaseActivity().getResourceId(mProduct.get("operator").toString().toLowerCase());
            }  catch (Exception ex) {
                Log.e("TOPUP", "Error", ex);
            }
        }

        // The order is saved only from the dialog's confirming listener, and the second listener
        // is null.
        showQuestionDialog(id, mProduct.get("name")+" "+mProduct.get("value"), ss, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveOrder(topUpValue);
            }
        }, null);
    }

    /**
     * Runs in two steps: validateRecharge first, and requestRecharge only when that returns true.
     * The progress dialog stays up across both calls, and every success, refusal and error path
     * hides it.
     */
    private void saveOrder(final Integer topUpValue) {

        final Order order = new Order();
        order.setName(mNombre);
        order.setMobile(mCelular);
        order.setTop_up_value(topUpValue);
        Log.d("TOPUP", "Top up value: "+topUpValue);

        showProgressDialog(getString(R.string.sending_data));
        DataService.getInstance().validateRecharge(order, new DataService.BooleanListener() {
            @Override
            public void onSuccess(boolean result, String error) {
                if (result) {
                    DataService.getInstance().requestRecharge(order,
                            new DataService.MapListener() {
                                @Override
                                public void onSuccess(Map<String, Object> received) {
                                    hideProgressDialog();
                                    // An error key takes precedence over success; a response with
                                    // neither key shows the generic message.
                                    if (received.containsKey("error")) {
                                        showErrorDialog(received.get("error").toString());
                                    } else {
                                        if (received.containsKey("success")) {
                                            showQuestionDialog(
                                                    getString(R.string.recarga_ok),
                                                    getString(R.string.recarga_realizada),
                                                    getString(R.string.dale),
                                                    getString(R.string.luego),
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            ((MainActivity) getBaseActivity()).onTabReselected(0);
                                                            analytics_event("Rate", new HashMap<String, Object>() {{ put("Referer", "FreeTopUp"); }} );
                                                            try {
                                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                                intent.setData(Uri.parse(getString(R.string.market_url)));
                                                                startActivity(intent);
                                                            } catch (Exception ex) {
                                                                Log.e("TOPUP", "Error", ex);
                                                            }
                                                        }
                                                    },
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            ((MainActivity) getBaseActivity()).onTabReselected(0);
                                                        }
                                                    }
                                            );
                                        } else {
                                            showErrorDialog(getString(R.string.en_estos_momentos));
                                        }
                                    }
                                }
                            },
                            new DataService.ErrorListener() {
                                @Override
                                public void onError(DataService.DataServiceException error) {
                                    hideProgressDialog();
                                    showErrorDialog(getString(R.string.en_estos_momentos));
                                }
                            }
                    );
                } else {
                    hideProgressDialog();
                    // If the refusal carries no error text, the invalid-phone message is shown
                    // instead.
                    if (!TextUtils.isEmpty(error)) {
                        showErrorDialog(error);
                    } else {
                        showErrorDialog(getString(R.string.celular_invalido4));
                    }
                }
            }
        }, new DataService.ErrorListener() {
            @Override
            public void onError(DataService.DataServiceException error) {
                hideProgressDialog();
                showErrorDialog(getString(R.string.en_estos_momentos));
            }
        });
    }

}
