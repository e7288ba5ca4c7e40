package cz.selnolio.robotBluetoothControl.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cz.selnolio.robotBluetoothControl.R;

import java.util.HashMap;

/**
 * Common base for screens: fullscreen window, default preferences, wait box, icon font and
 * transition animations.
 */
public abstract class BaseActivity extends Activity {

    /**
     * Every preference XML listed here gets its defaults applied on each onCreate.
     */
    protected final static int prefXmls[] = {R.xml.pref_commands, R.xml.pref_connection, R.xml.pref_gui,
            R.xml.pref_heartbeat, R.xml.pref_acc, R.xml.pref_gps, R.xml.pref_gamepad, R.xml.pref_sw_joystick};
    /**
     * Font pro ikony.
     */
    protected static Typeface iconFont = null; // volat jen z GUI threadu
    /**
     * Vyrovnavaci pamet nalezenych komponent podle jejich ID.
     */
    protected final HashMap<Integer, View> viewCache = new HashMap<>();

    /**
     * Zobrazi a roztoci ikonu cekani
     *
     * @param msgId id textu ktery se v boxu zobrazi
     */
    protected void showWaitMsg(int msgId) {
        // Screens without a wait box layout make this a no-op.
        final View waitMsgBox = cachedFindViewById(R.id.waitMsg);
        if (waitMsgBox != null) {
            final View waitIcon = cachedFindViewById(R.id.wait);
            final TextView waitText = (TextView) cachedFindViewById(R.id.waitText);
            Animation startRotateAnimation = AnimationUtils.loadAnimation(this,
                    R.anim.view_rotate);
            Animation showMsgAnimation = AnimationUtils.loadAnimation(this,
                    R.anim.view_show);
            // A negative id selects the generic connecting text.
            if (msgId > -1) {
                waitText.setText(msgId);
            } else {
                waitText.setText(R.string.START_CONNECTING);
            }
            waitIcon.startAnimation(startRotateAnimation);
            waitMsgBox.startAnimation(showMsgAnimation);
            waitMsgBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zobrazi a roztoci ikonu cekani s obecnym textem.
     */
    protected void showWaitMsg() {
        showWaitMsg(-1);
    }

    protected void hideWaitMsg() {
        final View waitMsgBox = cachedFindViewById(R.id.waitMsg);
        if (waitMsgBox != null) {
            Animation hideMsgAnimation = AnimationUtils.loadAnimation(this,
                    R.anim.view_hide);
            hideMsgAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Looked up again through the cache, so it is the same view the animation ran
                    // on.
                    final View waitMsgBox = cachedFindViewById(R.id.waitMsg);
                    final View waitIcon = cachedFindViewById(R.id.wait);
                    // uplne na konci animace se vypne
                    waitIcon.clearAnimation();
                    waitMsgBox.setVisibility(View.GONE);
                }
            });
            waitMsgBox.startAnimation(hideMsgAnimation);
        }
    }

    /**
     * V podtride tady muze byt nejaka akce pri zruseni cekani.
     *
     * @param v box cekani
     */
    public abstract void onCancelWaitMsg(View v);

    protected boolean isWaitMsgActive() {
        final View waitMsgBox = cachedFindViewById(R.id.waitMsg);
        return waitMsgBox != null && waitMsgBox.getVisibility() == View.VISIBLE;
    }

    /**
     * Misses are cached too, so an id absent at first lookup stays null for this activity even if
     * the view appears later.
     */
    protected View cachedFindViewById(int id) {
        if (viewCache.containsKey(id)) {
            return viewCache.get(id);
        }
        View view = findViewById(id);
        viewCache.put(id, view);
        return view;
    }

    /**
     * Otevre detail Pro verze aplikace v obchode.
     *
     * @param view kliknuta komponenta
     */
    public void onClickInstallProVersion(View view) {
        openMarketAppDetail(getString(R.string.proVersionPackage));
    }

    /**
     * Otevre stranku aplikace, pokud je na zarizeni Google Market, jinak obecny
     * web.
     *
     * @param packageName jmeno aplikace
     */
    protected void openMarketAppDetail(String packageName) {
        if (packageName != null) {
            try {
                // Tries the store app first, then the web page, then shows a toast when neither
                // can be opened.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException anfe) {
                try {
                    // kdyz neni aplikace obchodu, zkusi se webova stranka
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://play.google.com/store/apps/details?id="
                                    + packageName)));
                } catch (ActivityNotFoundException anfe1) {
                    Toast.makeText(this, R.string.install_gp_or_browser,
                            Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    protected void openUrlInBrowser(String url) {
        if (url != null) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse(url)));
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(this, R.string.install_browser,
                        Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Subclasses with a side menu return true so the back key closes the menu instead of the
     * screen.
     */
    protected boolean isMenuActive() { // abstraktni pristup ale defaultne false
        return false;
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Applied after every start so all screen changes use the same transition.
        overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_back_in,
                R.anim.activity_back_out);
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses an open wait box and notifies the subclass, without leaving the
        // screen.
        if (isWaitMsgActive()) {
            hideWaitMsg(); // skryti boxu cekani
            onCancelWaitMsg(cachedFindViewById(R.id.waitMsg)); // tady muze byt nejake dodatecny cleanup
            return; // nevola predka
        }
        if (isMenuActive()) {
            return; // nechat to zavrit menu
        }
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_back_in,
                R.anim.activity_back_out);
    }

    /**
     * Nastavi komponente font s ikonami.
     *
     * @param view cast uzivatelskeho rozhrani s ikonou
     */
    protected void setIconFont(View view) {
        if (iconFont == null) {
            // Loaded once and shared across activities; the static field is not synchronized, so
            // it is touched only from the UI thread.
            iconFont = Typeface.createFromAsset(getAssets(),
                    "fonts/rbc_icons.ttf");
        }
        if (view instanceof Button) {
            Button iconComponent = (Button) view;
            iconComponent.setTypeface(iconFont);
        } else if (view instanceof TextView) {
            TextView iconComponent = (TextView) view;
            iconComponent.setTypeface(iconFont);
        }
    }

    /**
     * Nastavi ikony u nekterych komponent.
     */
    protected void setIconFont(int[] viewResources) {
        for (int resource : viewResources) {
            // A missing id yields null, which setIconFont silently skips because null fails both
            // instanceof checks.
            View view = findViewById(resource);
            setIconFont(view);
        }
    }

    /**
     * Zobrazeni a skryti casti layoutu po stranach
     *
     * @param hide             true pro zavreni
     * @param animate          false pro okamzite zavreni
     * @param layout           box ktery se otevira/zavira
     * @param hidePositionPx   pozice, kam se box pri skryti posune
     * @param showPositionPx   pozice, kam se box pri zobrazeni posune
     * @param startShowPointPx pozice, odkud zacina animace zobrazeni
     */
    @SuppressLint("NewApi")
    protected void hrizontalShowOrHideAnimation(final boolean hide,
                                                final boolean animate, final ViewGroup layout, final float hidePositionPx,
                                                final float showPositionPx, final float startShowPointPx) {
        // Does nothing when the panel is already in the requested state.
        if ((hide && layout.getVisibility() == View.GONE)
                || (!hide && layout.getVisibility() == View.VISIBLE))
            return;
        // Posted so the work runs after layout, when the view can be positioned.
        layout.post(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                if (hide) {
                    // Without animation only the hide is immediate; a show with animate false
                    // changes nothing.
                    if (!animate) {
                        layout.setVisibility(View.GONE);
                        return;
                    }
                    ObjectAnimator hideAnim = ObjectAnimator.ofFloat(layout,
                            "translationX", hidePositionPx);
                    hideAnim.setDuration(500);
                    hideAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                    hideAnim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // Visibility changes only after the slide finishes, so the panel stays
                            // visible while moving out.
                            layout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    hideAnim.start();
                } else { // zobrazeni
                    if (animate) {
                        // The panel jumps to the start point before it becomes visible, so it
                        // slides in from there.
                        layout.setX(startShowPointPx);
                        layout.setVisibility(View.VISIBLE);
                        ObjectAnimator showAnim = ObjectAnimator.ofFloat(layout,
                                "translationX", showPositionPx);
                        showAnim.setDuration(500);
                        showAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                        showAnim.start();
                    }
                }
            }
        });
    }

    protected void initDefaultPreference() {
        // The already-set flag is shared by all files, so until it is set every file is read
        // again; later starts read none. Defaults are written only for keys without a value,
        // never over values the user has changed.
        boolean firstStart = !getSharedPreferences(PreferenceManager.KEY_HAS_SET_DEFAULT_VALUES, MODE_PRIVATE)
                .getBoolean(PreferenceManager.KEY_HAS_SET_DEFAULT_VALUES, false);
        for (int xml : prefXmls) {
            PreferenceManager.setDefaultValues(this, xml, firstStart);
        }
    }

    /**
     * Vrati hodnotu zvolene osy joysticku, hodnoty uvnitr mrtve zony vraci jako 0.
     *
     * @param event    pohybova udalost ze ktere se vytazi hodnota
     * @param axis     kterz se zjistuje (klic konstanty MotionEvent.AXIS_*)
     * @param hisPos   index historicke hodnoty, zaporny pro aktualni hodnotu
     * @return hodnota osy nebo 0
     */
    protected static float getCenteredAxis(MotionEvent event, int axis,
                                           int hisPos) {
        // Values within the device's flat zone around center are reported as 0; an axis the device
        // lacks also returns 0.
        final InputDevice.MotionRange range = event.getDevice()
                .getMotionRange(axis, event.getSource());
        if (range != null) {
            final float flat = range.getFlat();
            final float value = hisPos < 0 ? event.getAxisValue(axis)
                    : event.getHistoricalAxisValue(axis, hisPos);
            if (Math.abs(value) > flat) {
                return value;
            }
        }
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        initDefaultPreference();
    }

    protected void initWaitBox() {
        final View waitView = cachedFindViewById(R.id.wait);
        if (waitView != null) {
            setIconFont(waitView);
        }
    }

}
