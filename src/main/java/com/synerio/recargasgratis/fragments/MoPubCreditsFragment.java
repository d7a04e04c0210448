/*
 * Shows a percentage bar that the user raises by watching MoPub interstitial ads, and leads on to
 * ContactsFragment once it reaches 100. Each onStart builds a fresh interstitial and starts
 * loading it. It also fetches the current progress from DataService, or shows a welcome dialog on
 * the first run. Tapping the video card first asks DataService.requestVideo and then shows the ad.
 * The ad callbacks save "shown" and "clicked" flags through ClientUtils, and the next onResume
 * reads them back, reports the view with videoVisited, applies the returned progress and loads the
 * next ad. onDestroyView releases the SDK and the interstitial.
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
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.victor.loading.rotate.RotateLoading;

import java.util.Locale;
import java.util.Map;

public class MoPubCreditsFragment extends BaseFragment {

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

    /**
     * Set by onInterstitialClicked and sent to videoVisited as whether the ad was visited.
     * requestNewInterstitial resets it, so onResume reloads it from the store.
     */
    private Boolean mIntertitialVisited = Boolean.FALSE;
    /**
     * Set by onInterstitialShown. When processInitValues finds it true, one videoVisited report is
     * sent.
     */
    private Boolean mProcessIntertitial = Boolean.FALSE;
    /**
     * Percentage shown in the bar. updateProgress caps it at 100, and videoVisited responses
     * without a progress value keep it.
     */
    private float mProgress = 0f;
    /**
     * Replaced on every onStart and set to null in onDestroyView.
     */
    private MoPubInterstitial mInterstitial;

    public static MoPubCreditsFragment newInstance() {
        return new MoPubCreditsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("CANDELA", this.getClass().getName()+".onCreate");
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("CANDELA", this.getClass().getName()+".onCreateView");
        View view = inflater.inflate(R.layout.fragment_credits, null);

        // Must run before any bound field is used; the setup calls just below would fail on null
        // fields otherwise.
        ButterKnife.bind(this, view);

        ((MainActivity)getBaseActivity()).setElevation(5);

        mProgressBar.setProgress(0);
        mProgressBar.setMax(100);

        // Two decimals in the device locale, so 0 shows as "0.00%", or "0,00%" where the locale
        // uses a decimal comma.
        mProgressTextView.setText(String.format(Locale.getDefault(), "%.02f", mProgress ) + "%");

        navigateUp(false);

        return view;
    }

    @Override
    public void onStart(){
        super.onStart();

        // The ad is set up before the progress request, so the video card starts grey with its
        // spinner while both are pending.
        setupAds();

        Log.d("CANDELA", this.getClass().getName()+".onStart.");

        boolean skipHelp = ClientUtils.storeBoolean("skip_help");

        // On the first run the flag is stored as "true" before the dialog opens, so the welcome
        // dialog appears once. That start skips the progress request, and the bar stays at its
        // current value.
        if (!skipHelp) {
            ClientUtils.store("skip_help","true");
            showInfoDialog(getString(R.string.bienvenido_title), getString(R.string.bienvenido_desc), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity)getBaseActivity()).help();
                }
            });
        } else {

            // While this spinner runs, onVideoPressed ignores taps on the video card.
            mLoading.start();
            DataService.getInstance().requestProgress(new DataService.MapListener() {
                @Override
                public void onSuccess(Map<String, Object> received) {
                    mLoading.stop();
                    // Starts at 0, so an error reply, a missing key or an unparsable value all set
                    // the bar back to 0 rather than keeping the old value.
                    float progress = 0;

                    if (received.containsKey("error"))
                        showErrorDialog(received.get("error").toString());
                    else {
                        if (received.containsKey("progress")) {
                            try {
                                // The value is parsed from its text form, so the string "42.5" or
                                // a numeric 42.5 both give 42.5. Text that is not a number throws,
                                // is logged, and leaves 0.
                                progress = Float.valueOf(received.get("progress").toString());
                            } catch (Exception ex) {
                                Log.w("CANDELA", ex.getMessage(), ex);
                            }
                        } else
                            Log.d("CANDELA", "No progress received");
                    }
                    updateProgress(progress);

                }
            }, new DataService.ErrorListener() {
                @Override
                public void onError(DataService.DataServiceException error) {
                    mLoading.stop();
                    Log.e("CANDELA", "Error getting progress!");
                    // A failed request also shows 0%, the same as an empty reply.
                    updateProgress(0);
                }
            });
        }
    }

    @Override
    public void onResume(){

        super.onResume();

        Log.d("CANDELA", this.getClass().getName()+".onResume.");

        // Runs after onStart on every return to the foreground. By then onStart has already
        // cleared the in-memory ad flags, so only the stored copies say whether an ad was seen.
        processInitValues();
    }

    // Restores the ad state saved before leaving the app and reports a shown ad
    private void processInitValues(){
        mIntertitialVisited = ClientUtils.storeBoolean("sms.mIntertitialVisited");
        mProcessIntertitial = ClientUtils.storeBoolean("sms.mProcessIntertitial");

        Log.d("CANDELA", "Restoring process ad: "+mProcessIntertitial+", Visited: "+mIntertitialVisited);

        if (mProcessIntertitial) {

            // The stored flags are cleared before the report is sent, so resuming again does not
            // report the same ad twice.
            ClientUtils.store("sms.mIntertitialVisited", "false");
            ClientUtils.store("sms.mProcessIntertitial", "false");

            mismensajes_share_vi_completed();
        }
    }

    private void setupAds() {
        Log.d("CANDELA", "setupAds");
        // The interstitial of the previous start is released before it is replaced.
        if (mInterstitial != null)
            mInterstitial.destroy();
        // A new interstitial is never ready, so the requestNewInterstitial call at the end of this
        // method always starts a load.
        mInterstitial = new MoPubInterstitial(getActivity(), getString(R.string.mopub_ad_unit_id));
        mInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                Log.d("CANDELA", "New Ad loaded");
                // The impression is reported as soon as an ad has loaded, before it is shown.
                DataService.getInstance().impression();
                // Load callbacks can arrive after the fragment is detached, when getResources
                // would throw. The views are only touched while it is added.
                if (isAdded()) {
                    mLoadingAd.stop();
                    // Green marks the card as ready to play; requestNewInterstitial turned it
                    // grey.
                    mImageBg.setCardBackgroundColor(getResources().getColor(R.color.recargadobleacuba_verde));
                }
            }
            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                Log.e("CANDELA","Failed to load ad: "+errorCode);
                if (isAdded())
                    mLoadingAd.stop();
            }
            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {
                Log.d("CANDELA","Ad shown");

                // Saved to the store as well, because the onStart that runs when the app returns
                // calls requestNewInterstitial, which resets this field.
                mProcessIntertitial = Boolean.TRUE;
                ClientUtils.store("sms.mProcessIntertitial","true");
            }
            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {
                Log.d("CANDELA","Ad clicked");

                mIntertitialVisited = Boolean.TRUE;
                ClientUtils.store("sms.mIntertitialVisited","true");
            }
            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                Log.d("CANDELA","Ad dismissed");
            }
        });

        requestNewInterstitial();
    }
    private void requestNewInterstitial() {
        // A ready ad is neither reloaded nor allowed to reset the flags. Only an interstitial that
        // has not loaded yet triggers a request.
        if (!mInterstitial.isReady()) {
            Log.d("CANDELA", "Requestin Ad... " + MoPub.isSdkInitialized());
            mIntertitialVisited = Boolean.FALSE;
            mProcessIntertitial = Boolean.FALSE;

            // The SDK is initialized only once; until then, the load waits for the initialization
            // callback instead of running right away.
            if (!MoPub.isSdkInitialized()) {
                SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(getString(R.string.mopub_ad_unit_id)).withLogLevel(MoPubLog.LogLevel.DEBUG).build();

                MoPub.initializeSdk(getActivity(), sdkConfiguration, new SdkInitializationListener() {
                    @Override
                    public void onInitializationFinished() {
                        Log.d("CANDELA", "MoPub initialized!");
                        // onDestroyView may have released the interstitial meanwhile.
                        if (mInterstitial != null)
                            mInterstitial.load();
                    }

                });
            } else {
                mInterstitial.load();
            }

            // Grey card and running spinner last until onInterstitialLoaded or
            // onInterstitialFailed stops the spinner.
            mImageBg.setCardBackgroundColor(getResources().getColor(R.color.recargadobleacuba_grey));
            mLoadingAd.start();
        }
    }

    private void mismensajes_share_vi_completed(){
        Log.d("CANDELA", "mismensajes_share_vi_completed");

        showProgressDialog(getString(R.string.sending_data));
        // The first argument is always true; the second tells the server whether the ad was
        // clicked.
        DataService.getInstance().videoVisited(true, mIntertitialVisited, new DataService.MapListener() {
            @Override
            public void onSuccess(Map<String, Object> received) {
                hideProgressDialog();
                // An answer that comes after the user left the screen is dropped.
                if (!isAdded())
                    return;

                // The next ad is requested whether the report succeeds or fails, so the card can
                // be used again.
                requestNewInterstitial();

                // Unlike onStart, a reply without a usable progress value keeps the current
                // percentage instead of dropping to 0.
                float progress = mProgress;

                if (received.containsKey("progress")) {
                    try {
                        progress = Float.valueOf(received.get("progress").toString());
                    } catch (Exception ex) {
                        Log.w("CANDELA",ex.getMessage(),ex);
                    }
                } else
                    Log.d("CANDELA", "No progress received");

                // Final copy so the dialog's click listener can capture it.
                final float p = progress;

                if (received.containsKey("msg")){

                    // With a "msg" key, the bar only moves once the dialog's listener runs;
                    // "title" is optional and defaults to the enhorabuena string.
                    showInfoDialog(received.containsKey("title")?received.get("title").toString():getString(R.string.enhorabuena), received.get("msg").toString(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateProgress(p);
                        }
                    });
                } else {
                    updateProgress(p);
                }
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

    private void updateProgress(float progress) {
        if (isAdded()) {

            Log.d("CANDELA", "Current progress is " + mProgress);

            // Values above 100 are cut down, so 130 becomes 100 and the completed state below is
            // reached.
            mProgress = Math.min(progress, 100);
            // The bar takes whole numbers, so 99.9 fills the bar to 99 while the text reads
            // 99.90%.
            mProgressBar.setProgressWithAnim((int) mProgress);
            mProgressTextView.setText(String.format(Locale.getDefault(), "%.02f", mProgress ) + "%");

            // Only an exact 100 counts, which after the cap means any value of 100 or more. A
            // reply of 99.99 still shows the "completa" text and hides the button.
            if (mProgress == 100) {
                mProgressDesc.setText(getString(R.string.completado));
                mProgressButton.setVisibility(View.VISIBLE);
                // The card turns green here too; the next load request turns it grey again.
                mImageBg.setCardBackgroundColor(getResources().getColor(R.color.recargadobleacuba_verde));
            } else {
                mProgressDesc.setText(getString(R.string.completa));
                mProgressButton.setVisibility(View.GONE);
            }
        }
    }

    @OnClick(R.id.progress_button)
    protected void onCompletedPressed(View v) {
        ((MainActivity)getBaseActivity()).showFragment(ContactsFragment.newInstance());
    }

    @OnClick(R.id.button_video)
    protected void onVideoPressed(View v) {
        // Taps are ignored while the progress request from onStart is still running.
        if (!mLoading.isStart()) {
            // An ad that has not loaded only gets the "video not available" dialog, and
            // DataService is not called.
            if (mInterstitial.isReady()) {
                videoAvailable();
            } else
                showInfoDialog(getString(R.string.video_no_disponible_title), getString(R.string.video_no_disponible_desc));
        }
    }

    private void shareFb(){
    }
    /**
     * Asks the server before showing anything. An "error" key shows the error and no ad. A "msg"
     * key shows a dialog whose listener plays the ad, and any other reply plays it straight away.
     */
    private void videoAvailable(){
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
                else if (received.containsKey("msg")) {
                    showInfoDialog(getString(R.string.tenemos_video), received.get("msg").toString(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mInterstitial.show();
                        }
                    });
                } else
                    mInterstitial.show();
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

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // The SDK is notified and the interstitial destroyed with the view. Setting the field to
        // null lets the initialization callback in requestNewInterstitial skip the load if it
        // fires later.
        MoPub.onDestroy(getActivity());
        if (mInterstitial != null)
            mInterstitial.destroy();
        mInterstitial = null;
    }
}
