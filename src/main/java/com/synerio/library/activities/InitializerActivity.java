/*
 * Launch screen that starts the client session. onCreate schedules a reminder notification and
 * handles notification extras, then either offers an offline start or sends an init request
 * through DataService. processInitResponse copies the server's answer into App and into
 * ClientUtils storage. When a token is present, it opens the activity class named by
 * R.string.init_class and finishes itself. The request is tagged with the class name so that
 * onStop can cancel it and onStart can send it again, and an error or a missing token swaps the
 * progress bar for a retry button that runs initializeClient again.
 */
package com.synerio.library.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.synerio.library.R;
import com.synerio.library.app.App;
import com.synerio.library.data.model.User;
import com.synerio.library.data.services.BaseService;
import com.synerio.library.data.services.DataService;
import com.synerio.library.utils.ClientUtils;
import com.synerio.library.utils.MapUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class InitializerActivity extends BaseActivity{

    private RequestQueue mRequestQueue = null;
    /**
     * The latest init request, null until the first initializeClient; onStart checks it for
     * cancellation.
     */
    private Request<?> mInitRequest = null;
    /**
     * These three views switch between the loading state and the retry state through
     * connectionAnimation and connectionErrorAnimation.
     */
    private Button mConnectAgainButton = null;
    private TextView mConnectLabel = null;
    private ProgressBar mConnectProgressView = null;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initializer);

        // A reminder is scheduled on every creation of this screen, before anything else runs.
        unvisitedNotification();

        if (getIntent().getExtras() != null) {
            Log.d("CANDELA","Extras found!");

            // Only extras with a non-empty notification entry count as an opened notification;
            // through the defaults, missing keys read as empty strings.
            if (!TextUtils.isEmpty(getIntent().getExtras().getString("notification", ""))) {
                String promo_id = getIntent().getExtras().getString("promo_id", "");
                Map<String, String> data = new HashMap<>();
                data.put("title", getIntent().getExtras().getString("title", ""));
                data.put("msg", getIntent().getExtras().getString("msg", ""));
                data.put("promo_id", promo_id);

                Log.d("CANDELA", "PromoID=" + promo_id);

                // An empty promo id is not stored, so any value stored earlier is kept.
                if (!TextUtils.isEmpty(promo_id)) {
                    ClientUtils.store("promo_id", promo_id);
                }

                // Sends the collected title, msg and promo_id to DataService; any key missing from
                // the extras goes out as an empty string.
                DataService.getInstance().notificationReaded(data);
            }
            else
                Log.d("CANDELA","Notif *NOT* found");
        }

        String m1 = "+5355512345";

        // Drops the leading plus sign so the rest can be parsed as a number.
        m1 = m1.substring(1);

        // Derives a four-digit code from the product of the number's two halves
        int digits = (int)Math.round(m1.length() * 0.5);
        // digits is half the length rounded: a 10-character string gives 5 and an 11-character one
        // gives round(5.5) = 6, so m1Base1 takes the longer tail and m1Base2 takes the rest.
        String m1Base1 = m1.substring(m1.length()-digits, m1.length());
        String m1Base2 = m1.substring(0, m1.length()-digits);

        Float m1Base1Float = new Float(m1Base1);
        Float m1Base2Float = new Float(m1Base2);

        // The product is computed in float, which holds about seven significant digits, so only
        // the leading digits of a large product are exact; longValue drops the fraction.
        String codeBase = ""+new Float(m1Base1Float * m1Base2Float).longValue();

        // The product must have at least four digits, otherwise substring throws
        // StringIndexOutOfBoundsException.
        String code = codeBase.substring(0,4);

        Log.d("CANDELA","m1: "+m1Base1+" m2: "+m1Base2+" base: "+codeBase);
        Log.d("CANDELA","COFF: "+code);

        // The queue must exist before onStop, which cancels requests on it. It is the one the
        // server calls go through.
        mRequestQueue = BaseService.getQueue();

        // The retry button sends the whole init request again.
        mConnectAgainButton = (Button) findViewById(R.id.initializer_try_again_button);
        mConnectAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initializeClient();
            }
        });

        mConnectLabel = (TextView) findViewById(R.id.initializer_no_connection_label);
        mConnectProgressView = (ProgressBar) findViewById(R.id.initializer_loading_progress);

        Log.d("CANDELA","onCreate.Notification Extras: "+getIntent().getExtras());
        // Extras on the launching intent are shown here; extras on later intents arrive through
        // onNewIntent.
        if ( getIntent().getExtras() != null ) {
            showNotification(getIntent().getExtras());
        }

        // Sets Spanish as the JVM default locale for the rest of the process, which affects later
        // default-locale formatting.
        Locale.setDefault(new Locale("es",""));

        // The offline start is offered only when there is no connection and ClientUtils allows it;
        // in every other case the init request is sent.
        if ( !ClientUtils.isConnected() && ClientUtils.isAllowedOffline() ) {
            showInfoDialog(
                    getString(R.string.not_connected_title),
                    getString(R.string.not_connected_msg_but_allowed),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Offline mode rebuilds the session from the name, mobile and SMS
                            // values that processInitResponse stored on an earlier online start;
                            // like_required is forced off.
                            getBaseApplication().setOffline(Boolean.TRUE);
                            getBaseApplication().setMyMobile(ClientUtils.storeString("mobile"));
                            getBaseApplication().setMySMS(ClientUtils.storeInt("saldo_sms"));
                            getBaseApplication().setMyName(ClientUtils.storeString("name"));
                            getBaseApplication().setLikeRequired(false);
                            startAppWithAnimation();
                        } // onClick
                    } // View.OnClickListener
            );
        } // if ( !ClientUtils.isConnected() && ClientUtils.isAllowedOffline() )
        else {
            initializeClient();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Shows the toast only; the init flow is not started again for the new intent.
        super.onNewIntent(intent);
        Log.d("CANDELA","onNewIntent.Notification Extras: "+intent.getExtras());
        if ( intent.getExtras() != null ) {
            showNotification(intent.getExtras());
        }
    }

    private void showNotification(Bundle extras) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view becomes the toast's own content.
        View layout1 = inflater.inflate(R.layout.notification, null);

        String title = extras.getString("title");
        // A missing or empty title falls back to the title_notif string.
        if ( title == null || title.length() == 0 )
             title = getString(R.string.title_notif);

        String msg = extras.getString("message");
        if ( msg == null || msg.length() == 0 )
            msg = "";

        TextView title_text = (TextView)layout1.findViewById(R.id.title);
        title_text.setText(title);

        TextView text = (TextView) layout1.findViewById(R.id.message);
        text.setText(msg);

        // The toast appears only when there is message text, so a title on its own shows nothing.
        if ( !TextUtils.isEmpty(msg)) {
            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout1);
            toast.show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("CANDELA","InitializerActivity.onStart");
        // A start that onStop cancelled before its answer asks the server again.
        if (mInitRequest != null && mInitRequest.isCanceled())
            initializeClient();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels every request tagged with this class name, the tag that initializeClient puts on
        // the init request; Volley then delivers neither success nor error for it.
        mRequestQueue.cancelAll(getClass().getName());
    }

    private void connectionAnimation(){
        Log.d("CANDELA","connectionAnimation");
        mConnectLabel.setVisibility(View.INVISIBLE);
        mConnectAgainButton.setVisibility(View.INVISIBLE);
        mConnectProgressView.setVisibility(View.VISIBLE);
    }

    private void connectionErrorAnimation(){
        Log.d("CANDELA","connectionErrorAnimation");
        mConnectLabel.setVisibility(View.VISIBLE);
        mConnectAgainButton.setVisibility(View.VISIBLE);
        mConnectProgressView.setVisibility(View.INVISIBLE);
    }

    private void processInitResponse(Map<String,Object> response){
        String token = null;
        String error = null;
        String msg = null;
        // Title for an info message, unless the response supplies its own.
        String title = getString(R.string.atencion);

        App app = getBaseApplication();

        // Name and mobile are also stored through ClientUtils so that the offline path in onCreate
        // can read them back.
        if ( response.containsKey("name") ) {
            app.setMyName(response.get("name").toString());
            ClientUtils.store("name", app.getMyName());
        }
        if ( response.containsKey("mobile") ) {
            app.setMyMobile(response.get("mobile").toString());
            ClientUtils.store("mobile", app.getMyMobile());
        }

        if ( response.containsKey("like_required") ) {
            // Values are parsed as float from their text, so both 1 and 1.0 work; like_required is
            // true only when the integer part is 1, so 1.0 gives true while 0.9 or 2 give false.
            app.setLikeRequired(1 == Float.valueOf(response.get("like_required").toString()).intValue());
        }

        if ( response.containsKey("saldo_sms") ) {
            app.setMySMS(Float.valueOf(response.get("saldo_sms").toString()).intValue());
            // Stored as text; the offline path reads it back with storeInt.
            ClientUtils.store("saldo_sms", ""+app.getMySMS());
        }

        if ( response.containsKey("send_balance") ) {
            // The send-balance country is kept only in App and is not stored through ClientUtils.
            app.setSendBalanceCountry(response.get("send_balance").toString());
        }
        if ( response.containsKey("token"))
            token = response.get("token").toString();

        if ( response.containsKey("user") ) {
            // The user entry must be a map; each field is read from it through MapUtils.
            Map map = (Map)response.get("user");
            Log.d("CANDELA","Found user: "+map);

            User user = new User();
            user.Sms = MapUtils.getInt("sms", map);
            user.Email = MapUtils.getString("email", map);
            user.Name = MapUtils.getString("name", map);
            user.Surname = MapUtils.getString("surname", map);
            user.Mobile = MapUtils.getString("mobile", map);
            user.Address = MapUtils.getString("address", map);
            user.Longitude = MapUtils.getDouble("longitude", map);
            user.Latitude = MapUtils.getDouble("latitude", map);

            App.getApp().setUser(user);
        } else
            Log.d("CANDELA","User NOT found!");

        if ( response.containsKey("error"))
            error = response.get("error").toString();

        if ( response.containsKey("msg"))
            msg = response.get("msg").toString();

        if ( response.containsKey("title"))
            title = response.get("title").toString();

        Log.d("CANDELA","Token user: "+(token != null ? "present" : "null")+" with app: "+app);

        // A token marks success: it is stored and push notifications are requested, then the next
        // screen opens, after any server message has been dismissed.
        if (token != null) {
            ClientUtils.store("recargadobleacuba_identifier_for_vendor", token);
            ClientUtils.requestPushNotifications();
            if ( msg != null ) {
                showInfoDialog(title, msg,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startAppWithAnimation();
                            }
                        });
            } else
                startAppWithAnimation();
        }
        else {
            // Without a token the retry state is shown, preceded by an error dialog when the
            // server sent one.
            if (error != null)
                showErrorDialog(error);
            connectionErrorAnimation();
        } // if token != null
    }
    private void initializeClient(){
        // Hides the retry UI and shows progress before the request is sent.
        connectionAnimation();
        // The request is kept so onStart can tell whether onStop cancelled it, and it carries the
        // tag that onStop cancels; a failure only switches to the retry state, with no dialog.
        mInitRequest = DataService.getInstance().initClient(new DataService.MapListener() {
            @Override
            public void onSuccess(Map<String,Object> item) {
                processInitResponse(item);
            }
        }, new DataService.ErrorListener() {
            @Override
            public void onError(DataService.DataServiceException error) {
                connectionErrorAnimation();
            }
        }).setTag(getClass().getName());
    } // initializeClient

    private void startAppWithAnimation(){
        Intent startActivityIntent;
        Class<?> clazz = null;
        try {
            // The target activity is looked up by the class name in R.string.init_class; any
            // failure leaves clazz null.
            clazz = Class.forName(getString(R.string.init_class));
        }catch(Exception ex){
            Log.e("CANDELA","Error startAppWithAnimation: "+ex.getMessage());
        }
        if ( clazz != null ){
            startActivityIntent = new Intent(this, clazz);
            startActivity(startActivityIntent);
            // Finishing removes this screen from the back stack; the transition override follows
            // startActivity and finish so it applies to this switch.
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.no_anim);
        } else {
            Log.e("CANDELA","Initializer Class <"+getString(R.string.init_class)+"> NOT FOUND");
            // With no target class the screen falls back to the retry state.
            connectionErrorAnimation();
        }
    } // startAppWithAnimation

    private void unvisitedNotification() {
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);

        // 30240 minutes is 21 days (30240 / 60 / 24) from now.
        cal.add(Calendar.MINUTE, 30240);

        Date unvisitedDate = cal.getTime();
        // Scheduled with id 0 on every call.
        ClientUtils.createNotification(0,
                getString(R.string.dale), getString(R.string.app_name),
                getString(R.string.notif_unvisited), unvisitedDate);
    } // unvisitedNotification
}
