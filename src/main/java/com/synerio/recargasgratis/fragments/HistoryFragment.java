/*
 * Shows the user's recharge history in a swipe-menu list, with pull-to-refresh and a three-way
 * segmented filter. onStart and pull-to-refresh call loadData, whose success callback replaces the
 * full list and calls filterData. filterData rebuilds the shown list from the full list according
 * to the selected segment, then tells the adapter to redraw. The anonymous adapter reads the shown
 * list on every call and fills recycled rows. The fields mAllRecargas, mRecargas and mTipoSelected
 * are the state that the callbacks, the filter and the adapter share.
 */
package com.synerio.recargasgratis.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.baoyz.swipemenulistview.SwipeMenuAdapter;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.synerio.library.data.model.Recarga;
import com.synerio.library.data.services.DataService;
import com.synerio.library.fragments.BaseFragment;
import com.synerio.library.utils.FontManager;
import com.synerio.library.utils.FormatUtils;
import com.synerio.library.utils.JSONUtils;
import com.synerio.recargasgratis.R;
import com.synerio.recargasgratis.activities.MainActivity;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HistoryFragment extends BaseFragment {
    @Bind(R.id.pull2refresh) protected SwipeRefreshLayout mPull2Refresh;
    @Bind(R.id.table_view) protected SwipeMenuListView mTableView;
    @Bind(R.id.table_view_empty) protected View mTableViewEmpty;
    @Bind(R.id.tipo_recarga) protected SegmentedGroup mTipoRecarga;

    /**
     * Filtered list the adapter reads; filterData replaces the whole object rather than editing
     * it, which works because the adapter reads this field on every call.
     */
    protected List<Recarga> mRecargas = new ArrayList<>();
    /**
     * Full result of the last successful load and the only source filterData draws from.
     */
    protected List<Recarga> mAllRecargas = new ArrayList<>();
    /**
     * Filter mode: 0 shows everything, 1 shows rows whose result parses to 1, and 2 shows rows
     * whose result is null or parses to 0.
     */
    private Integer mTipoSelected = 0;

    public HistoryFragment() {}

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("CANDELA", getClass().getName() + ".onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("CANDELA", getClass().getName() + ".onCreateView");

        View view = inflater.inflate(R.layout.fragment_history, null);
        // Must run before the @Bind fields below are used; until then they are null.
        ButterKnife.bind(this, view);

        ((MainActivity)getBaseActivity()).setElevation(0);

        mPull2Refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passes false so no blocking dialog appears; the pull spinner already shows
                // progress.
                loadData(false);
            }
        });

        // SwipeMenuListView wraps this adapter in a SwipeMenuAdapter, which is why filterData
        // unwraps it before notifying.
        mTableView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mRecargas.size();
            }

            @Override
            public Object getItem(int position) {
                return mRecargas.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View rowView = convertView;

                // Rows are recycled, so every view below is set on each call, including the empty
                // and hidden cases, to clear values left by a previous row.
                if (rowView == null) {
                    LayoutInflater inflater = (LayoutInflater)getBaseActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(R.layout.cell_recarga, parent, false);
                }

                TextView date = (TextView) rowView.findViewById(R.id.recarga_date);
                TextView price = (TextView) rowView.findViewById(R.id.recarga_price);
                TextView number = (TextView)rowView.findViewById(R.id.recarga_number);
                TextView name = (TextView)rowView.findViewById(R.id.recarga_name);
                TextView cupon = (TextView)rowView.findViewById(R.id.recarga_cupon);
                CardView resultBg = (CardView)rowView.findViewById(R.id.cantidad);
                TextView promotion = (TextView)rowView.findViewById(R.id.recarga_promocion);
                TextView value = (TextView) rowView.findViewById(R.id.recarga_value);

                value.setTypeface(FontManager.getInstance().getFont("fonts/MuseoSans-500.otf"));

                Recarga recarga = mRecargas.get(position);
                SimpleDateFormat formatoFecha = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                date.setText(formatoFecha.format(recarga.getCreation_date()));
                // The price is fixed at zero, formatted with two decimals in the default locale:
                // "0.00€", or "0,00€" where the decimal mark is a comma.
                price.setText(String.format(Locale.getDefault(), "%.02f", 0f) + "€");
                number.setText(FormatUtils.formatPhoneInternational(recarga.getNumber(), getString(R.string.country)));

                name.setText(recarga.getName());

                // A coupon is shown only when it is not the JSON null marker, not null and not
                // empty; otherwise the text is cleared.
                if (!JSONUtils.isNull(recarga.getCupon()) && recarga.getCupon() != null && recarga.getCupon().length() > 0) {
                    cupon.setText(recarga.getCupon());
                } else {
                    cupon.setText("");
                }

                // The result is a string parsed as an integer: "1" picks the green colour, while
                // null or any other number picks the default colour. A non-numeric string makes
                // Integer.valueOf throw.
                if (recarga.getResult() != null && 1 == Integer.valueOf(recarga.getResult())) {
                    resultBg.setCardBackgroundColor(getResources().getColor(R.color.recargadobleacuba_verde));
                } else {
                    resultBg.setCardBackgroundColor(getResources().getColor(R.color.recargadobleacuba));
                }

                // Both branches hide the promotion and differ only in the value text. A normal
                // recharge shows the truncated value plus currency, so 20.7 with "€" gives "20€".
                // A Nauta recharge divides the integer value by the hours, so 10 and 4 give 2.5,
                // which is cut to "2 h.".
                if (!recarga.isNauta()) {
                    promotion.setText("");
                    promotion.setVisibility(View.GONE);
                    value.setText(recarga.getValue().intValue() + recarga.getCurrency());
                } else {
                    promotion.setText("");
                    promotion.setVisibility(View.GONE);
                    value.setText((int)(recarga.getValue().intValue() / recarga.getHoras().floatValue()) + " h.");
                }

                // Only the last row swaps the normal separator for separator2; both are set each
                // time because rows are recycled.
                if (position == mRecargas.size() - 1) {
                    rowView.findViewById(R.id.separator).setVisibility(View.GONE);
                    rowView.findViewById(R.id.separator2).setVisibility(View.VISIBLE);
                } else {
                    rowView.findViewById(R.id.separator).setVisibility(View.VISIBLE);
                    rowView.findViewById(R.id.separator2).setVisibility(View.GONE);
                }

                return rowView;
            }
        });

        mTipoRecarga.setTintColor(Color.WHITE, getResources().getColor(R.color.recargadobleacuba));
        mTipoRecarga.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == R.id.tipo_2) {
                    mTipoSelected = 2;
                } else if (checkedId == R.id.tipo_1) {
                    mTipoSelected = 1;
                } else if (checkedId == R.id.tipo_0) {
                    mTipoSelected = 0;
                }
                Log.d("CANDELA", "NEw selected: " + mTipoSelected);
                filterData();
            }
        });
        // Selects "all" at start. If this changes the checked button, the listener sets
        // mTipoSelected to 0 and filters the still-empty full list.
        mTipoRecarga.check(R.id.tipo_0);

        navigateUp(false);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen reloads the history with the blocking
        // dialog.
        loadData(true);
    }

    /**
     * Example: results "1", null and "0" give one row in mode 1, two in mode 2 and three in mode
     * 0. The list is notified through getWrappedAdapter because getAdapter returns the swipe
     * wrapper.
     */
    private void filterData() {
        Log.d("CANDELA", "Selected: " + mTipoSelected);

        mRecargas = new ArrayList<>();
        for (Recarga r : mAllRecargas) {
            if (mTipoSelected == 2) {
                if (r.getResult() == null || Integer.valueOf(r.getResult()) == 0) {
                    mRecargas.add(r);
                }
            } else if (mTipoSelected == 1) {
                if (r.getResult() != null && 1 == Integer.valueOf(r.getResult())) {
                    mRecargas.add(r);
                }
            } else {
                mRecargas.add(r);
            }
        }

        mTableView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        // The empty view depends on the full list, not the filtered one, so a filter that matches
        // nothing shows a blank list without it.
        if (mAllRecargas.size() == 0) {
            mTableViewEmpty.setVisibility(View.VISIBLE);
        } else {
            mTableViewEmpty.setVisibility(View.INVISIBLE);
        }

        ((BaseAdapter)((SwipeMenuAdapter)mTableView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
    }


    //
    //  Download data
    //

    private void loadData(boolean hud) {
        // True only from onStart; pull-to-refresh passes false and relies on the spinner.
        if (hud) {
            showProgressDialog(getString(R.string.loading_data));
        }

        DataService.getInstance().loadRecharges(
                new DataService.ListListener<Recarga>() {
                    @Override
                    public void onSuccess(List<Recarga> items) {
                        // Both callbacks stop the dialog and the pull spinner whichever one
                        // started, so each call is harmless when nothing is showing. An answer
                        // that comes after the user left the screen is dropped.
                        hideProgressDialog();
                        if (!isAdded())
                            return;
                        mPull2Refresh.setRefreshing(false);
                        // A new list holding the returned items replaces the old one; the shown
                        // list is then rebuilt from it by filterData.
                        mAllRecargas = new ArrayList<>();
                        mAllRecargas.addAll(items);
                        filterData();
                    }
                },
                new DataService.ErrorListener() {
                    @Override
                    public void onError(DataService.DataServiceException error) {
                        hideProgressDialog();
                        if (!isAdded())
                            return;
                        mPull2Refresh.setRefreshing(false);
                        // Business errors show the service's own message; any other failure shows
                        // the generic string resource.
                        showErrorDialog(error.isBusinessError() ? error.getMessage() : getString(R.string.en_estos_momentos));
                    }
                }
        );
    }
}
