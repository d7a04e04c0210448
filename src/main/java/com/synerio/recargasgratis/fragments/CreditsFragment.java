/*
 * Shows the user's progress toward a reward as a bar and a percentage, and lets the user raise it
 * by watching an interstitial ad. onStart builds the ad, then either shows the welcome help once
 * or fetches the stored progress from DataService and draws it through updateProgress. Tapping the
 * card asks the server for a video and then shows the loaded ad, and the ad listener writes to
 * ClientUtils storage that the ad was clicked or closed. onResume reads those stored flags and,
 * after a close, reports the viewing to the server, draws the returned progress and requests the
 * next ad.
 */
package com.synerio.recargasgratis.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.synerio.library.data.services.DataService;
import com.synerio.library.fragments.BaseFragment;
import com.synerio.library.utils.ClientUtils;
import com.synerio.recargasgratis.R;
import com.synerio.recargasgratis.activities.MainActivity;
import com.daasuu.ahp.AnimateHorizontalProgressBar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.victor.loading.rotate.RotateLoading;

import java.util.Locale;
import java.util.Map;

public class CreditsFragment extends BaseFragment {

    /**
     * Last progress drawn, already capped at 100. It is the fallback when a report answer has no
     * usable progress.
     */
    private float mProgress = 0.0f;
    private InterstitialAd mInterstitialAd;
    /**
     * Becomes true when the user leaves the app from the ad, and is sent to the server with the
     * viewing report.
     */
    private Boolean mIntertitialVisited = Boolean.FALSE;
    /**
     * Becomes true when the ad is closed. The ad listener writes both flags to ClientUtils
     * storage, and onResume reloads them from there, so the stored copies decide what gets
     * reported.
     */
    private Boolean mProcessIntertitial = Boolean.FALSE;

    @Bind(R.id.progress_bar_2)
    protected AnimateHorizontalProgressBar mProgressBar;

    @Bind(R.id.progreso)
    protected TextView mProgressTextView;

    @Bind(R.id.progress_desc)
    protected TextView mProgressDesc;

    @Bind(R.id.progress_button)
    protected Button mProgressButton;

    @Bind(R.id.button_video)
    protected CardView mImageBg;

    @Bind(R.id.button_video_image)
    protected ImageView mImage;

    @Bind(R.id.loading)
    protected RotateLoading mLoading;

    @Bind(R.id.loading_ad)
    protected RotateLoading mLoadingAd;

    public static CreditsFragment newInstance() {
        return new CreditsFragment();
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
        View view = inflater.inflate(R.layout.fragment_credits, null);
        ButterKnife.bind(this, view);
        ((MainActivity) getBaseActivity()).setElevation(5.0f);
        // The bar starts empty on a 0–100 scale. The text shows mProgress, which is 0.0 on a fresh
        // instance, formatted with two decimals in the device locale.
        mProgressBar.setProgress(0);
        mProgressBar.setMax(100);
        mProgressTextView.setText(String.format(Locale.getDefault(), "%.02f", mProgress) + "%");

        navigateUp(false);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The ad is rebuilt on every start, which replaces any earlier instance together with its
        // listener.
        setupAds();

        Log.d("CANDELA", getClass().getName() + ".onStart.");
        // Show help if first time
        boolean skipHelp = ClientUtils.storeBoolean("skip_help");
        // On the first run the flag is stored before the dialog opens, so the help appears only
        // once, and no progress is fetched on that pass. The dialog's click callback opens the
        // activity's help.
        if (!skipHelp) {
            ClientUtils.store("skip_help", "true");
            showInfoDialog(getString(R.string.bienvenido_title), getString(R.string.bienvenido_desc), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getBaseActivity()).help();
                }
            });
        } else {
            // The spinner marks a progress request in flight, and onVideoPressed ignores taps
            // while it runs.
            mLoading.start();
            DataService.getInstance().requestProgress(new DataService.MapListener() {
                @Override
                public void onSuccess(Map<String, Object> received) {
                    mLoading.stop();
                    float current = 0.0f;

                    // An error answer shows its text and leaves current at 0. A progress value
                    // that fails to parse, such as "abc", also leaves it at 0. In both cases the
                    // bar is then redrawn at 0.
                    if (received.containsKey("error"))
                        showErrorDialog(received.get("error").toString());
                    else if (received.containsKey("progress")) {
                        try {
                            current = Float.valueOf(received.get("progress").toString());
                        } catch (Exception ex) {
                            Log.w("CANDELA", ex.getMessage(), ex);
                        }
                    } else
                        Log.d("CANDELA", "No progress received");

                    updateProgress(current);
                }
            }, new DataService.ErrorListener() {
                @Override
                public void onError(DataService.DataServiceException error) {
                    mLoading.stop();
                    Log.e("CANDELA", "Error getting progress!");
                    // A failed request resets the display to 0 instead of keeping the previous
                    // value.
                    updateProgress(0.0f);
                }
            });

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("CANDELA", getClass().getName() + ".onResume.");
        // Runs on every resume, which is where a finished ad is noticed after the user comes back
        // from it.
        processInitValues();
    }

    private void processInitValues()
    {
        mIntertitialVisited = ClientUtils.storeBoolean("sms.mIntertitialVisited");
        mProcessIntertitial = ClientUtils.storeBoolean("sms.mProcessIntertitial");
        Log.d("CANDELA", "Restoring process ad: " + mProcessIntertitial + ", Visited: " + mIntertitialVisited);

        // Both stored flags are cleared before reporting, so a later resume does not report the
        // same viewing again. The visited value read above is still what gets sent.
        if (mProcessIntertitial) {
            ClientUtils.store("sms.mIntertitialVisited", "false");
            ClientUtils.store("sms.mProcessIntertitial", "false");
            mismensajes_share_vi_completed();
        }
    }

    private void setupAds() {
        Log.d("CANDELA", "setupAds");
        // The listener callbacks can fire after the fragment is detached, so the view work inside
        // them is guarded by isAdded.
        mInterstitialAd = new InterstitialAd(getBaseActivity());
        mInterstitialAd.setAdUnitId(getString(R.string.admob_adunit_id));

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e("CANDELA", "Failed to load ad: " + errorCode);
                // Check if we are attached
                if (isAdded()) {
                    mLoadingAd.stop();
                }
            }

            @Override
            public void onAdLoaded() {
                Log.d("CANDELA", "New Ad loaded");
                // The impression is reported on every load, even when the fragment is no longer
                // attached.
                DataService.getInstance().impression();

                if (isAdded()) {
                    mLoadingAd.stop();
                    // A green card signals that an ad is ready. requestNewInterstitial turns the
                    // card grey while the next ad loads.
                    mImageBg.setCardBackgroundColor(getResources().getColor(R.color.recargadobleacuba_verde));
                }
            }

            @Override
            public void onAdLeftApplication() {
                Log.d("CANDELA", "Ad clicked");
                // Written to storage as well as memory, because onResume reads the value back from
                // storage.
                mIntertitialVisited = Boolean.TRUE;
                ClientUtils.store("sms.mIntertitialVisited", "true");
            }

            @Override
            public void onAdClosed() {
                Log.d("CANDELA", "Ad closed");
                // onResume acts on this stored copy, so this flag is what triggers the viewing
                // report.
                mProcessIntertitial = Boolean.TRUE;
                ClientUtils.store("sms.mProcessIntertitial", "true");
            }
        });

        requestNewInterstitial();
    }

    private void requestNewInterstitial() {
        // Skips the request when an ad is already loaded or loading, so the calls made after every
        // server answer never discard a ready ad.
        if (!mInterstitialAd.isLoaded() && !mInterstitialAd.isLoading()) {
            Log.d("CANDELA", "Requestin Ad...");
            // The flags are reset only in memory here; processInitValues clears the stored copies.
            mIntertitialVisited = Boolean.FALSE;
            mProcessIntertitial = Boolean.FALSE;

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("9941027EBD90216D6DC1DC8817BCED73")
                    .addTestDevice("4160A0358CFA769DE0D383E24ECD1984")
                    .build();

            mInterstitialAd.loadAd(adRequest);
            // The card stays grey and the loader spins until the listener stops the loader and, on
            // success, turns the card green.
            mImageBg.setCardBackgroundColor(getResources().getColor(R.color.recargadobleacuba_grey));
            mLoadingAd.start();
        }
    }

    private void mismensajes_share_vi_completed() {
        Log.d("CANDELA", "mismensajes_share_vi_completed");

        showProgressDialog(getString(R.string.sending_data));
        // Reports the viewing together with the visited flag. On either answer the progress dialog
        // closes and, if the fragment is still attached, the next ad is requested.
        DataService.getInstance().videoVisited(true, mIntertitialVisited, new DataService.MapListener() {
            @Override
            public void onSuccess(Map<String, Object> received) {
                hideProgressDialog();
                // An answer that comes after the user left the screen is dropped.
                if (!isAdded())
                    return;
                requestNewInterstitial();

                // Starts from the current value, so a missing or unparseable progress leaves the
                // bar where it was; for example, 40.0 stays 40.0.
                float p = mProgress;

                if (received.containsKey("progress")) {
                    try {
                        p = Float.valueOf(received.get("progress").toString());
                    } catch (Exception ex) {
                        Log.w("CANDELA", ex.getMessage(), ex);
                    }
                }
                else
                    Log.d("CANDELA", "No progress received");


                final float finalProgress = p;

                // When a message is present, the bar updates only from the dialog's click
                // callback. The title falls back to a fixed string when the answer has none.
                if (received.containsKey("msg"))
                {
                    String  title = getString(R.string.enhorabuena);
                    if (received.containsKey("title"))
                        title = received.get("title").toString();

                    showInfoDialog(title, received.get("msg").toString(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateProgress(finalProgress);
                        }
                    });
                }
                else
                    updateProgress(p);
            }
        }, new DataService.ErrorListener() {
            @Override
            public void onError(DataService.DataServiceException error) {
                hideProgressDialog();
                if (!isAdded())
                    return;
                requestNewInterstitial();
            }
        });
    }

    /**
     * Does nothing when the fragment is detached. Values above 100 are capped, so 120 becomes 100.
     * The bar takes the truncated int, so 37.5 shows 37 on the bar and 37.50% in the text, with
     * the decimal separator set by the locale.
     */
    private void updateProgress(float progress) {
        // Check if we have not been disconnected meanwhile
        if (isAdded()) {
            Log.d("CANDELA", "Current progress is " + mProgress);
            mProgress = Math.min(progress, 100);

            mProgressBar.setProgressWithAnim((int) mProgress);
            mProgressTextView.setText(String.format(Locale.getDefault(), "%.02f", mProgress) + "%");

            // An exact comparison works because the cap yields exactly 100.0 for any value at or
            // above it. Below that, for example at 99.99, the button stays hidden and the card
            // keeps its color.
            if (mProgress == 100.0f) {
                mProgressDesc.setText(getString(R.string.completado));
                mProgressButton.setVisibility(View.VISIBLE);
                mImageBg.setCardBackgroundColor(getResources().getColor(R.color.recargadobleacuba_verde));
            } else {
                mProgressDesc.setText(getString(R.string.completa));
                mProgressButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The button is visible only at full progress, and tapping it opens the contacts screen.
     */
    @OnClick(R.id.progress_button)
    protected void onCompletedPressed(View v) {
        ((MainActivity) getBaseActivity()).showFragment(ContactsFragment.newInstance());
    }

    @OnClick(R.id.button_video)
    protected void onVideoPressed(View v) {
        // Taps are ignored while progress is being fetched or an ad is loading. A loaded ad goes
        // through the server check first; otherwise the user is told that no video is available.
        if (mLoading.isStart() || mInterstitialAd.isLoading())
            return;

        if (mInterstitialAd.isLoaded() ) {
            videoAvailable();
        } else {
            showInfoDialog(getString(R.string.video_no_disponible_title), getString(R.string.video_no_disponible_desc));
        }
    }

    private void shareFb() {
    }

    /**
     * Asks the server whether a video may be shown. An error answer shows the error and no ad. A
     * message answer is shown first, and the ad appears from that dialog's click callback. Any
     * other answer shows the ad at once, and a failed request shows a fixed error message.
     */
    private void videoAvailable() {
        showProgressDialog(getString(R.string.loading_data));
        DataService.getInstance().requestVideo(true, new DataService.MapListener() {
            @Override
            public void onSuccess(Map<String, Object> received) {
                hideProgressDialog();
                // An answer that comes after the user left the screen is dropped.
                if (!isAdded())
                    return;

                if (received.containsKey("error"))
                    showErrorDialog(received.get("error").toString());
                else if (received.containsKey("msg"))
                {
                    showInfoDialog(getString(R.string.tenemos_video), received.get("msg").toString(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mInterstitialAd.show();
                        }
                    });
                }
                else
                    mInterstitialAd.show();
            }
        }, new DataService.ErrorListener() {
            @Override
            public void onError(DataService.DataServiceException error) {
                hideProgressDialog();
                if (!isAdded())
                    return;
                showErrorDialog(getString(R.string.en_estos_momentos));
            }
        });

    }
}
