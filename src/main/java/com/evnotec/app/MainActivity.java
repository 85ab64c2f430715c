/*
 * Hosts the app's screens in one fragment container, with a four-tab bottom bar and a left drawer
 * holding account, settings and feedback entries. bindFragments creates every screen once. The
 * goto helpers show a screen by replacing the container and pushing a back-stack entry, and also
 * set whether the bottom bar and toolbar are visible. Navigation requests come from tab selection,
 * drawer clicks and EventBus GoToEvent posts. CommonEvent posts handle BLE connection loss, login
 * refresh, a database file chooser and a device-name dialog. The back key asks to exit on a tab
 * screen, hands off to the visible screen's goBack, or pops the back stack.
 */
package com.evnotec.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.evnotec.Base.BaseActivity;
import com.evnotec.bean.Account;
import com.evnotec.bean.Datas;
import com.evnotec.bean.Profile;
import com.evnotec.library.bean.Database;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.library.help.Common;
import com.evnotec.library.help.FileLogger;
import com.evnotec.library.utils.EvnotecLog;
import com.evnotec.library.utils.PreferenceCache;
import com.evnotec.utils.LocationDisabledEvent;
import com.evnotec.utils.OnChangeLanguageEvent;
import com.evnotec.utils.OnChangeModeEvent;
import com.evnotec.widget.ClearEditText;
import com.evnotec.widget.MyFileChooserDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.jaeger.library.StatusBarUtil;
import com.nineoldandroids.view.ViewHelper;

import java.io.File;
import java.io.Serializable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also serves as the file-chooser listener, so the database picker opened from the CommonEvent
 * handler reports its result to onFileSelection.
 */
public class MainActivity extends BaseActivity implements MyFileChooserDialog.FileSelectionListener {

    /**
     * Tab bar whose item indices 0 to 3 are dash, news, skateboard and tutorial. The same indices
     * are retitled in onChangeLanguageEvent and selected in the GoToEvent handler.
     */
    private BottomNavigationViewEx bottomNavigation;
    /**
     * Assigned in bindFragments; every goto helper starts a transaction on it.
     */
    private FragmentManager fragmentManager;
    private Toolbar toolbar;
    private TextView signUpText;
    private TextView settingsText;
    private TextView feedbackText;
    private TextView locationText;
    /**
     * Its lock mode is changed by tab selection, drawer clicks, the firmware and manual helpers,
     * and DRAG_LAYOUT events, so whichever ran last decides whether the drawer can be swiped open.
     */
    private DrawerLayout drawerLayout;
    private ImageView avatarView;

    /**
     * 需要管理的 Fragment
     */
    private BatteryInfoFragment batteryFragment;
    /**
     * Shown under the dash tab instead of a dashboard whenever the app reports no connection.
     */
    private SearchFragment connectFragment;
    private NewsFragment newsFragment;
    private SkateboardFragment skateboardFragment;
    private TutorialFragment tutorialFragment;
    /**
     * Either the day or the night dashboard is chosen each time the dash tab is selected, from the
     * "IsDayMode" preference.
     */
    private DashboardDayFragment dayDashboardFragment;
    private DashboardNightFragment nightDashboardFragment;

    /**
     * Reused for every device type; gotoFirmwareFragment gives it a fresh "type" argument before
     * each display.
     */
    private SingleFirmwareUpgradeFragment singleFirmwareFragment;
    private FirmwareListFragment firmwareListFragment;
    private FirmwareUpgradeFragment firmwareAllFragment;
    private QuickGuideFragment quickGuideFragment;
    /**
     * Receives the manual name under the "Data" key in gotoManualFragment.
     */
    private ManualPdfFragment manualFragment;
    private ManualListFragment manualListFragment;
    private FaqFragment faqFragment;
    private MonitorFragment monitorFragment;

    private AboutFragment aboutFragment;
    private FeedbackFragment feedbackFragment;
    private SettingsFragment settingsFragment;
    private LanguageFragment languageFragment;
    private UnitSettingFragment unitFragment;
    private InfomationFragment informationFragment;

    private LoginFragment loginFragment;
    private SignUpFragment signUpFragment;
    private ForgetPasswordFragment forgetPasswordFragment;
    private ProfileFragment profileFragment;
    /**
     * Receives a Profile under "Data" from gotoDataFragment; any other Serializable payload goes
     * to webViewFragment instead.
     */
    private EditFragment editProfileFragment;
    private NewsDetailFragment webViewFragment;
    private LightFragment lightSettingFragment;
    private LightSettingFragment tailLightFragment;

    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the looper of that thread; onChangeModeEvent uses it to delay recreate.
     */
    private Handler handler = new Handler();

    /**
     * Launches this activity as a new start from any context; no extras are set.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, MainActivity.class));
    }

    //绑定除tab栏以外的界面
    @Override
    public void initView(Bundle savedInstanceState, View view) {
        // The activity itself is the click listener for these three views; onWidgetClick tells
        // them apart by view id.
        view.findViewById(R.id.tv_settings).setOnClickListener(this);
        view.findViewById(R.id.tv_feedback).setOnClickListener(this);
        view.findViewById(R.id.layout_top).setOnClickListener(this);

        toolbar = view.findViewById(R.id.top_title);
        signUpText = view.findViewById(R.id.tv_sign_up);
        settingsText = view.findViewById(R.id.tv_settings);
        feedbackText = view.findViewById(R.id.tv_feedback);
        locationText = view.findViewById(R.id.tv_location);
        avatarView = view.findViewById(R.id.iv_people);
        drawerLayout = view.findViewById(R.id.drawerLayout);
        // Makes the status bar translucent over the drawer layout, using 240 as the bar's alpha on
        // the 0 to 255 scale.
        StatusBarUtil.setTranslucentForImageViewInFragment(this, 240, drawerLayout);

        //主Frame容纳的Fragment
        bindFragments();

        // bindFragments must already have run: a tab selection goes through selectMenuItem into
        // gotoFragment, which needs fragmentManager and the fragment fields.
        bottomNavigation = findViewById(R.id.navigation);
        // Turning off animation and both shifting modes keeps the four tabs at fixed positions
        // with their labels shown, without the shifting effect.
        bottomNavigation.enableAnimation(false);
        bottomNavigation.enableItemShiftingMode(false);
        bottomNavigation.enableShiftingMode(false);
        // Icons and labels share one color state list, so a selected tab's icon and text change
        // color together.
        bottomNavigation.setItemIconTintList(Common.getColorStateList(this));
        bottomNavigation.setItemTextColor(Common.getColorStateList(this));
        //BottomNavigation监听事件生效
        bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);
        // 左侧Drawer
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.close);
        // The toggle listens to drawer events, and syncState aligns its indicator with the
        // drawer's current open or closed state.
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        // A transparent scrim leaves the content undimmed while the drawer slides; drawerListener
        // scales and moves the content instead.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        drawerLayout.addDrawerListener(drawerListener);
    }

    /**
     * Uses the bottom bar and drawer that initView sets up, so it depends on initView having run
     * first.
     */
    @Override
    public void doBusiness() {
        //登陆后刷新界面
        refreshUserInfo();
        //默认选择第三个fragment(Skateboard)
        bottomNavigation.setCurrentItem(2);
        // Runs after the skateboard tab is selected, so it overrides the closed lock that
        // selectMenuItem applies for that tab; at startup the drawer can therefore be swiped open.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Each drawer entry closes the drawer and locks it closed before opening a page without the
     * bottom bar, so the drawer cannot be swiped over that page.
     */
    @Override
    public void onWidgetClick(View view) {
        switch (view.getId()) {
            case R.id.layout_top:
                drawerLayout.closeDrawer(GravityCompat.START);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                // The empty default and the null check both count as logged out. The login page
                // then also hides the toolbar, while the profile page keeps it.
                String account = PreferenceCache.getString(this, "Account", "");
                if (account == null || account.equals("")) {
                    //到登陆界面
                    gotoFragment(loginFragment, false, false);
                } else {
                    //到用户信息Fragment
                    gotoFragment(profileFragment, false, true);
                }
                break;

            case R.id.tv_settings:
                drawerLayout.closeDrawer(GravityCompat.START);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                gotoFragment(settingsFragment, false, true);
                break;

            case R.id.tv_feedback:
                drawerLayout.closeDrawer(GravityCompat.START);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                gotoFragment(feedbackFragment, false, true);
                break;
        }
    }

    /**
     * Returns true so the bar marks the item as selected, or false for an unknown id so the
     * selection stays unchanged. Only the news tab leaves the drawer unlocked.
     */
    private boolean selectMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.navigation_dash:
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                // Defaults to true, so the day dashboard is used until a mode has been saved.
                boolean isDayMode = PreferenceCache.getBoolean(this, "IsDayMode", true);
                if (app.isConnected()) {
                    // Connected devices whose controller name equals this fixed model string get a
                    // notice instead of a dashboard. The break still returns true, so the dash tab
                    // is marked selected while the previous screen stays in the container.
                    if (Datas.getInstance().currentInformation.getCONTROLLER().equals("evnotec X1 Skate")) {
                        showMessageDialog(getString(R.string.please_note), getString(R.string.not_support_dash), getString(R.string.ok), this::dismissDashDialog);
                        break;
                    }

                    //需要导航到Dash界面
                    if (isDayMode) {
                        gotoFragment(dayDashboardFragment, true, true);
                    } else {
                        gotoFragment(nightDashboardFragment, true, true);
                    }
                } else {
                    // With no connection, the dash tab shows the device search screen regardless
                    // of day or night mode.
                    gotoFragment(connectFragment, true, true);
                }
                break;

            case R.id.navigation_news:
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                gotoFragment(newsFragment, true, true);
                break;

            case R.id.navigation_skateboard:
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                gotoFragment(skateboardFragment, true, true);
                break;

            case R.id.navigation_tutorial:
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                gotoFragment(tutorialFragment, true, true);
                break;

            default:
                return false;
        }
        return true;
    }

    /**
     * Dialog button callback; only closes the dialog opened by showMessageDialog.
     */
    private void dismissDashDialog(MaterialDialog dialog, DialogAction which) {
        closeDialog();
    }

    /**
     * Every call pushes a back-stack entry named after the fragment's simple class name, so
     * switching tabs repeatedly stacks entries that the back key pops one at a time. Any exception
     * from the transaction is only written to FileLogger, and the bar visibility changes made
     * before it stay in place.
     */
    private void gotoFragment(Fragment fragment, boolean showNav, boolean showTopTitle) {
        try {
            if (showNav) {
                bottomNavigation.setVisibility(View.VISIBLE);
                // The bar gets a white background every time it is shown, whatever color it had
                // before.
                bottomNavigation.setBackgroundColor(Color.WHITE);
            } else {
                bottomNavigation.setVisibility(View.GONE);
            }
            if (showTopTitle) {
                toolbar.setVisibility(View.VISIBLE);
            } else {
                toolbar.setVisibility(View.GONE);
            }
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frame_main, fragment);
            fragmentTransaction.isAddToBackStackAllowed();
            fragmentTransaction.addToBackStack(fragment.getClass().getSimpleName());
            fragmentTransaction.commit();
        } catch (Exception e) {
            FileLogger.write("MainActivity gotoFragment->" + e.toString());
        }
    }

    /**
     * Same steps as gotoFragment, but first stores the byte under "type" in a new Bundle on the
     * shared firmware fragment. It also locks the drawer closed after committing. An exception
     * from setArguments or the commit is logged and the screen is not shown.
     */
    private void gotoFirmwareFragment(byte type, boolean showNav, boolean showTopTitle) {
        try {
            if (showNav) {
                bottomNavigation.setVisibility(View.VISIBLE);
                bottomNavigation.setBackgroundColor(Color.WHITE);
            } else {
                bottomNavigation.setVisibility(View.GONE);
            }
            if (showTopTitle) {
                toolbar.setVisibility(View.VISIBLE);
            } else {
                toolbar.setVisibility(View.GONE);
            }

            Bundle bundle = new Bundle();
            bundle.putByte("type", type);
            singleFirmwareFragment.setArguments(bundle);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frame_main, singleFirmwareFragment);
            fragmentTransaction.isAddToBackStackAllowed();
            fragmentTransaction.addToBackStack(singleFirmwareFragment.getClass().getSimpleName());
            fragmentTransaction.commit();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } catch (Exception e) {
            FileLogger.write("MainActivity gotoFirmwareFragment->" + e.toString());
        }
    }

    /**
     * Passes the manual name under "Data" to the shared manual fragment, then locks the drawer
     * closed as gotoFirmwareFragment does.
     */
    private void gotoManualFragment(String manualName, boolean showNav, boolean showTopTitle) {
        try {
            if (showNav) {
                bottomNavigation.setVisibility(View.VISIBLE);
                bottomNavigation.setBackgroundColor(Color.WHITE);
            } else {
                bottomNavigation.setVisibility(View.GONE);
            }
            if (showTopTitle) {
                toolbar.setVisibility(View.VISIBLE);
            } else {
                toolbar.setVisibility(View.GONE);
            }

            Bundle bundle = new Bundle();
            bundle.putString("Data", manualName);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            manualFragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.frame_main, manualFragment);
            fragmentTransaction.isAddToBackStackAllowed();
            fragmentTransaction.addToBackStack(manualFragment.getClass().getSimpleName());
            fragmentTransaction.commit();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } catch (Exception e) {
            FileLogger.write("MainActivity gotoManualFragment->" + e.toString());
        }
    }

    /**
     * Picks the destination by the payload's runtime type: a Profile goes to the edit screen, and
     * anything else goes to the web view screen, null included because instanceof is false for
     * null.
     */
    private void gotoDataFragment(Serializable data, boolean showNav, boolean showTopTitle) {
        try {
            if (showNav) {
                bottomNavigation.setVisibility(View.VISIBLE);
                bottomNavigation.setBackgroundColor(Color.WHITE);
            } else {
                bottomNavigation.setVisibility(View.GONE);
            }
            if (showTopTitle) {
                toolbar.setVisibility(View.VISIBLE);
            } else {
                toolbar.setVisibility(View.GONE);
            }

            Bundle bundle = new Bundle();
            bundle.putSerializable("Data", data);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (data instanceof Profile) {
                editProfileFragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.frame_main, editProfileFragment);
                fragmentTransaction.isAddToBackStackAllowed();
                fragmentTransaction.addToBackStack(editProfileFragment.getClass().getSimpleName());
            } else {
                webViewFragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.frame_main, webViewFragment);
                fragmentTransaction.isAddToBackStackAllowed();
                fragmentTransaction.addToBackStack(webViewFragment.getClass().getSimpleName());
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            FileLogger.write("MainActivity gotoManualFragment->" + e.toString());
        }
    }

    /**
     * Creates one instance of each screen per activity instance. Each later visit reuses that
     * object, so state held in a fragment carries across visits until the activity is recreated.
     */
    private void bindFragments() {
        //绑定所有界面
        fragmentManager = getSupportFragmentManager();
        batteryFragment = BatteryInfoFragment.newInstance();
        connectFragment = SearchFragment.newInstance();
        newsFragment = NewsFragment.newInstance();
        skateboardFragment = SkateboardFragment.newInstance();
        tutorialFragment = TutorialFragment.newInstance();
        dayDashboardFragment = DashboardDayFragment.newInstance();
        nightDashboardFragment = DashboardNightFragment.newInstance();

        singleFirmwareFragment = SingleFirmwareUpgradeFragment.newInstance();
        firmwareListFragment = FirmwareListFragment.newInstance();
        firmwareAllFragment = FirmwareUpgradeFragment.newInstance();
        quickGuideFragment = QuickGuideFragment.newInstance();
        manualFragment = ManualPdfFragment.newInstance();
        manualListFragment = ManualListFragment.newInstance();
        faqFragment = FaqFragment.newInstance();
        monitorFragment = MonitorFragment.newInstance();

        aboutFragment = AboutFragment.newInstance();
        feedbackFragment = FeedbackFragment.newInstance();
        languageFragment = LanguageFragment.newInstance();
        settingsFragment = SettingsFragment.newInstance();
        unitFragment = UnitSettingFragment.newInstance();
        informationFragment = InfomationFragment.newInstance();

        loginFragment = LoginFragment.newInstance();
        signUpFragment = SignUpFragment.newInstance();
        forgetPasswordFragment = ForgetPasswordFragment.newInstance();
        profileFragment = ProfileFragment.newInstance();
        editProfileFragment = EditFragment.newInstance();
        webViewFragment = NewsDetailFragment.newInstance();

        lightSettingFragment = LightFragment.newInstance();
        tailLightFragment = LightSettingFragment.newInstance();
    }

    /**
     * Reads the cached "Account" object and shows either the logged-in drawer header or the
     * sign-up placeholder. Any exception, for example a cast failure on an unexpected stored type,
     * falls back to the same placeholder look.
     */
    private void refreshUserInfo() {
        try {
            Account.DataBean user = (Account.DataBean) PreferenceCache.getObject(this, "Account");
            if (user == null) {
                //没有登陆
                locationText.setVisibility(View.GONE);
                signUpText.setText(R.string.sign_up2);
                Glide.with(this).load(R.mipmap.img_placeholder)
                        .apply(new RequestOptions().placeholder(R.mipmap.img_placeholder).fitCenter()).into(avatarView);
            } else {
                // The address is shown after a fixed marker string at the start of the location
                // label.
                String location = "{ion-ios-location}" + user.getAddress();
                locationText.setText(location);
                locationText.setVisibility(View.VISIBLE);
                signUpText.setText(user.getUsername());
                //加载图像
                String url = "https://www.acme.example" + user.getHeaderimg();
                // The avatar URL is a fixed host followed by the user's header image path.
                // dontAnimate stops Glide from running a transition when the placeholder is
                // replaced.
                Glide.with(this).load(url)
                        .apply(new RequestOptions().placeholder(R.mipmap.img_placeholder).dontAnimate()).into(avatarView);
            }
        } catch (Exception e) {
            e.printStackTrace();
            locationText.setVisibility(View.GONE);
            signUpText.setText(R.string.sign_up2);
            Glide.with(this).load(R.mipmap.img_placeholder)
                    .apply(new RequestOptions().placeholder(R.mipmap.img_placeholder).fitCenter()).into(avatarView);
        }
    }

    /**
     * Re-reads every label through getString after a language change. The menu items are addressed
     * by the same fixed indices 0 to 3 that the GoToEvent handler selects.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeLanguageEvent(OnChangeLanguageEvent event) {
        EvnotecLog.debug("ChangeLanguage");
        //更改bottomNavigation栏文字
        bottomNavigation.getMenu().getItem(0).setTitle(getString(R.string.menu_dash));
        bottomNavigation.getMenu().getItem(0).setTitleCondensed(getString(R.string.menu_dash));
        bottomNavigation.getMenu().getItem(1).setTitle(getString(R.string.menu_news));
        bottomNavigation.getMenu().getItem(1).setTitleCondensed(getString(R.string.menu_news));
        bottomNavigation.getMenu().getItem(2).setTitle(getString(R.string.menu_skateboard));
        bottomNavigation.getMenu().getItem(2).setTitleCondensed(getString(R.string.menu_skateboard));
        bottomNavigation.getMenu().getItem(3).setTitle(getString(R.string.menu_tutorial));
        bottomNavigation.getMenu().getItem(3).setTitleCondensed(getString(R.string.menu_tutorial));

        //更改左侧三个菜单栏文字
        signUpText.setText(R.string.sign_up2);
        settingsText.setText(R.string.settings);
        feedbackText.setText(R.string.feedback);
    }

    /**
     * The disconnect request is posted and the connection flag cleared before the delayed
     * recreate. The rebuilt activity therefore starts disconnected, and its dash tab picks a
     * dashboard from the newly saved mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeModeEvent(OnChangeModeEvent event) {
        EvnotecLog.debug("ChangeMode");
        eventBus.post(BaseEvent.CommonEvent.S_BLE_DISCONNECTED);
        app.setIsConnected(false);
        //更改dash此模式
        handler.postDelayed(this::recreate, 1000);
    }

    /**
     * Offers a two-button dialog: one button opens location settings and the other just closes the
     * dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGpsEvent(LocationDisabledEvent event) {
        showMessageDialog(getString(R.string.location_not_attainable), getString(R.string.location_not_attainable_tips), getString(R.string.goto_setting), getString(R.string.cancel), this::openLocationSettings, this::cancelLocationDialog);
    }

    /**
     * Uses request code 110, which onActivityResult matches to close the dialog when the user
     * comes back from settings.
     */
    private void openLocationSettings(MaterialDialog dialog, DialogAction which) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        try {
            startActivityForResult(intent, 110);
        } catch (ActivityNotFoundException ex) {
            // `ACTION_LOCATION_SOURCE_SETTINGS` is unsupported on this device. Open the main settings screen.
            intent.setAction(Settings.ACTION_SETTINGS);
            // If neither settings screen can be opened, the stack trace is printed and the dialog
            // stays open.
            try {
                startActivityForResult(intent, 110);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void cancelLocationDialog(MaterialDialog dialog, DialogAction which) {
        closeDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Closes the location dialog on return from settings whatever the result code, because
        // settings screens return no useful result.
        if (requestCode == 110) {
            closeDialog(true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //事件管理
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BaseEvent.GoToEvent event) {
        // The four tab events only select a bar index, which routes through selectMenuItem. All
        // other events navigate directly. Several branches remove the event from the sticky store
        // so it is not delivered again when a subscriber registers later.
        if (event.equals(BaseEvent.GoToEvent.GOTO_SKATEBOARD)) {
            bottomNavigation.setCurrentItem(2);
        }
        // News
        else if (event.equals(BaseEvent.GoToEvent.GOTO_NEWS)) {
            bottomNavigation.setCurrentItem(1);
        }
        // Tutorial
        else if (event.equals(BaseEvent.GoToEvent.GOTO_TUTORIAL)) {
            bottomNavigation.setCurrentItem(3);
        }
        // Dash
        else if (event.equals(BaseEvent.GoToEvent.GOTO_DASHBOARD)) {
            bottomNavigation.setCurrentItem(0);
        }
        // Firmware界面
        else if (event.equals(BaseEvent.GoToEvent.GOTO_FIRMWARE_ALL) || event.equals(BaseEvent.GoToEvent.GOTO_FIRMWARE_LIST) || event.equals(BaseEvent.GoToEvent.GOTO_FIRMWARE)) {
            if (event.equals(BaseEvent.GoToEvent.GOTO_FIRMWARE_ALL)) {
                gotoFragment(firmwareAllFragment, false, true);
            } else if (event.equals(BaseEvent.GoToEvent.GOTO_FIRMWARE_LIST)) {
                gotoFragment(firmwareListFragment, false, true);
            } else {
                // The payload must be a Byte; any other boxed type makes this cast throw before
                // gotoFirmwareFragment is reached.
                byte deviceId = (byte) event.getObject();
                gotoFirmwareFragment(deviceId, false, true);
            }
        }
        // Manual界面
        else if (event.equals(BaseEvent.GoToEvent.GOTO_QUICK_GUIDE)) {
            gotoFragment(quickGuideFragment, false, true);
        } else if (event.equals(BaseEvent.GoToEvent.GOTO_MANUAL_LIST)) {
            gotoFragment(manualListFragment, false, true);
        } else if (event.equals(BaseEvent.GoToEvent.GOTO_MANUAL)) {
            // The payload must be a String naming the manual to open.
            String manualName = (String)event.getObject();
            gotoManualFragment(manualName, false, true);
        }
        // FAQ界面
        else if (event.equals(BaseEvent.GoToEvent.GOTO_FAQ)) {
            gotoFragment(faqFragment, false, true);
        }
        // About界面
        else if (event.equals(BaseEvent.GoToEvent.GOTO_ABOUT)) {
            gotoFragment(aboutFragment, false, true);
        }
        else if (event.equals(BaseEvent.GoToEvent.GOTO_MONITOR)) {
            gotoFragment(monitorFragment, false, true);
        }
        // Feedback界面
        else if (event.equals(BaseEvent.GoToEvent.GOTO_FEEDBACK)) {
            gotoFragment(feedbackFragment, false, true);
        }
        // Language界面
        else if (event.equals(BaseEvent.GoToEvent.GOTO_LANGUAGE)) {
            gotoFragment(languageFragment, false, true);
        }
        // Settings界面
        else if (event.equals(BaseEvent.GoToEvent.GOTO_SETTINGS)) {
            gotoFragment(settingsFragment, false, true);
        }
        // 单位设置界面
        else if (event.equals(BaseEvent.GoToEvent.GOTO_UNIT)) {
            gotoFragment(unitFragment, false, true);
        }
        // 个人信息界面
        else if (event.equals(BaseEvent.GoToEvent.GOTO_INFOMATION)) {
            gotoFragment(informationFragment, false, true);
        }
        // 登录界面之后
        else if (event.equals(BaseEvent.GoToEvent.GOTO_PROFILE)) {
            gotoFragment(profileFragment, false, true);
            // Removing the sticky copy keeps a recreated activity from jumping to the profile page
            // again when it re-registers.
            eventBus.removeStickyEvent(event);
        }
        // EditFragment
        else if (event.equals(BaseEvent.GoToEvent.GOTO_EDIT)) {
            Serializable object = (Serializable)event.getObject();
            gotoDataFragment(object, false, true);
            eventBus.removeStickyEvent(event);
        }
        // 抽屉的打开关闭
        else if (event.equals(BaseEvent.GoToEvent.DRAG_LAYOUT)) {
            // 0 locks the drawer closed, 1 unlocks it, and any other value opens it without
            // changing the lock mode. The payload must be an Integer for this cast to succeed.
            int lockMode = (int) event.getObject();
            if (lockMode == 0) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else if (lockMode == 1) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            eventBus.removeStickyEvent(event);
        } else if (event.equals(BaseEvent.GoToEvent.GOTO_LOGIN)) {
            gotoFragment(loginFragment, false, false);
            eventBus.removeStickyEvent(event);
        } else if (event.equals(BaseEvent.GoToEvent.GOTO_SIGNUP)) {
            gotoFragment(signUpFragment, false, false);
            eventBus.removeStickyEvent(event);
        } else if (event.equals(BaseEvent.GoToEvent.GOTO_FORGET)) {
            gotoFragment(forgetPasswordFragment, false, false);
            eventBus.removeStickyEvent(event);
        } else if (event.equals(BaseEvent.GoToEvent.GOTO_WEBVIEW)) {
            // Hides both bars. A Profile payload here would still open the edit screen, because
            // gotoDataFragment chooses by type.
            Serializable object = (Serializable)event.getObject();
            gotoDataFragment(object, false, false);
        } else if (event.equals(BaseEvent.GoToEvent.GOTO_BATTERY)) {
            gotoFragment(batteryFragment, false, true);
        } else if (event.equals(BaseEvent.GoToEvent.GOTO_LIGHT_SETTING)) {
            gotoFragment(lightSettingFragment, false, true);
        } else if (event.equals(BaseEvent.GoToEvent.GOTO_TAIL_LIGHT)) {
            gotoFragment(tailLightFragment, false, true);
        }
    }

    /**
     * Handles connection loss and failure, login refresh, and two dialogs. The file chooser starts
     * in a fixed folder under external storage, lists only ".db3" files, and reports the chosen
     * file to onFileSelection.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BaseEvent.CommonEvent event) {
        if (event.equals(BaseEvent.CommonEvent.A_BLE_DISCONNECTED)) {
            EvnotecLog.warn("BLE Disconnected");
            app.setIsConnected(false);
            eventBus.removeStickyEvent(event);
        } else if (event.equals(BaseEvent.CommonEvent.A_BLE_FAIL)) {
            EvnotecLog.warn("BLE Fail");
            app.setIsConnected(false);
            eventBus.removeStickyEvent(event);
        } else if (event.equals(BaseEvent.CommonEvent.A_LOGIN_UPDATE)) {
            //用户登陆的时候，应该更新用户信息
            refreshUserInfo();
        } else if (event.equals(BaseEvent.CommonEvent.A_SHOW_FILE_DIALOG)) {
            //使用FileChooser来选择文件
            new MyFileChooserDialog.Builder(this)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/acme/Database")
                    .mimeType("*/*")
                    .extensionsFilter(".db3")
                    .tag("optional-identifier")
                    .show(this);
        } else if (event.equals(BaseEvent.CommonEvent.A_SHOW_EDIT_DIALOG)) {
            // The payload is the current name, which prefills the edit field.
            String name = (String)event.getObject();
            showEditDialog(name);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * super.onKeyDown still runs for every key. onBackPressed below only closes the drawer, so the
     * back key does not finish the activity through the default back handling; leaving goes
     * through exitConfirmed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Any tab-level screen counts as the root, so back there asks for confirmation before
            // the app exits.
            if (newsFragment.isVisible() || skateboardFragment.isVisible() || tutorialFragment.isVisible() || connectFragment.isVisible() || dayDashboardFragment.isVisible() || nightDashboardFragment.isVisible()) {
                //退出应用
                EvnotecLog.warn("退出应用");
                showMessageDialog(getString(R.string.please_confirm), getString(R.string.exit_tips), getString(R.string.ok), getString(R.string.cancel), this::exitConfirmed, this::exitCancelled);
            } else if (monitorFragment.isVisible()) {
                monitorFragment.goBack();
            } else if (singleFirmwareFragment.isVisible()) {
                singleFirmwareFragment.goBack();
            } else if (singleFirmwareFragment.isVisible()) {
                singleFirmwareFragment.goBack();
            } else if (editProfileFragment.isVisible()) {
                editProfileFragment.goBack();
            } else if (profileFragment.isVisible()) {
                profileFragment.goBack();
            } else if (informationFragment.isVisible()) {
                informationFragment.goBack();
            } else if (quickGuideFragment.isVisible()) {
                quickGuideFragment.goBack();
            } else if (faqFragment.isVisible()) {
                faqFragment.goBack();
            } else if (firmwareAllFragment.isVisible()) {
                firmwareAllFragment.goBack();
            } else if (manualListFragment.isVisible()) {
                manualListFragment.goBack();
            }else if (firmwareListFragment.isVisible()) {
                firmwareListFragment.goBack();
            } else if (batteryFragment.isVisible()) {
                batteryFragment.goBack();
            } else if (lightSettingFragment.isVisible()) {
                lightSettingFragment.goBack();
            } else if (tailLightFragment.isVisible()){
                tailLightFragment.goBack();
            } else {
                //按了回退键
                EvnotecLog.warn("按了返回键");
                // Screens not listed above just pop the latest back-stack entry pushed by the goto
                // helpers.
                fragmentManager.popBackStack();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Closes the confirmation dialog first, then starts the delayed shutdown.
     */
    private void exitConfirmed(MaterialDialog dialog, DialogAction which) {
        closeDialog();
        exitApp();
    }

    private void exitCancelled(MaterialDialog dialog, DialogAction which) {
        closeDialog();
    }

    /**
     * Closes an open left drawer and does nothing otherwise.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_main;
    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    /**
     * Posts a disconnect only while connected, then waits 200 ms before stopping services, leaving
     * the disconnect time to be handled before the process exits.
     */
    private void exitApp() {
        if (app.isConnected()) {
            eventBus.post(BaseEvent.CommonEvent.S_BLE_DISCONNECTED);
        }
        new Handler().postDelayed(this::stopServices, 200);
    }

    /**
     * Stops the app's server through Common first, then exits the whole app through the AppUtils
     * utility.
     */
    private void stopServices() {
        Common.stopServer(this);
        com.blankj.utilcode.util.AppUtils.exitApp();
    }

    /**
     * An incoming intent whose boolean extra "exit" is true runs the same shutdown without the
     * confirmation dialog.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.getBooleanExtra("exit", false)) {
            exitApp();
        }
    }

    /**
     * Initialized when the activity is constructed, so it is already non-null when initView
     * registers it.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = item -> selectMenuItem(item);

    // 显示Edit Dialog
    private void showEditDialog(String data) {
        // The dialog cannot be cancelled by back or an outside touch, so only its own cancel and
        // submit buttons close it.
        MaterialDialog dialog = new MaterialDialog.Builder(this).customView(R.layout.layout_edittext, true).cancelable(false)
                .canceledOnTouchOutside(false).build();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_round_white);
        }
        dialog.show();

        // The field is prefilled with the current name and the cursor is placed at its end.
        final ClearEditText editText = (ClearEditText) dialog.findViewById(R.id.edit);
        final TextView tipsText = (TextView) dialog.findViewById(R.id.tv_tips);
        final TextView cancelButton = (TextView) dialog.findViewById(R.id.btn_cancel);
        final TextView submitButton = (TextView) dialog.findViewById(R.id.btn_done);
        editText.setText(data);
        editText.setSelection(editText.length());

        editText.addTextChangedListener(new TextWatcher() {

            // maxLength 11 matches submitName, which accepts only names of 1 to 11 characters.
            private int currentLength = 0;
            int selectionEnd = 0;
            int maxLength = 11;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int lengthBefore, int lengthAfter) {
                // Overwritten at the end of this method with the field's real length, and
                // afterTextChanged reads that value.
                currentLength = lengthBefore + lengthAfter;
                if (editText.getText() != null) {
                    String value = editText.getText().toString();
                    // When the filter changes the text, setText calls this watcher again with the
                    // filtered value. After each change the cursor is moved to the end, even if
                    // the user typed in the middle.
                    String res = Common.stringFilter(value);
                    if (!value.equals(res)) {
                        editText.setText(res);
                    }
                    editText.setSelection(editText.length());
                }
                currentLength = editText.length();
                // An empty field disables submit, so a blank name cannot be sent from this button.
                if (currentLength == 0) {
                    submitButton.setEnabled(false);
                } else {
                    submitButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // If there are more than 11 characters, everything from index 11 up to the cursor
                // is deleted; the cursor is at the end, so 13 characters become 11. The nested
                // watcher calls see 11 characters and clear the tip. The limit message is set
                // after they return, so it stays shown.
                if (currentLength > maxLength) {
                    selectionEnd = editText.getSelectionEnd();
                    s.delete(maxLength, selectionEnd);
                    editText.setText(s.toString());
                    tipsText.setText(R.string.max_char);
                } else {
                    tipsText.setText("");
                }
            }
        });

        //取消按钮
        cancelButton.setOnClickListener(view -> dismissDialog(dialog, view));
        //提交按钮
        submitButton.setOnClickListener(view -> submitName(editText, dialog, view));
    }

    /**
     * Static, so the button lambda holds only the dialog and not the activity.
     */
    private static void dismissDialog(MaterialDialog dialog, View view) {
        dialog.dismiss();
    }

    private static void submitName(ClearEditText editText, MaterialDialog dialog, View view) {
        // Checks the length again, since the text can change after the watcher ran. Empty text or
        // 12 or more characters shows a toast and leaves the dialog open.
        if (editText.getText() == null || editText.getText().length() <= 0 || editText.getText().length() >= 12) {
            com.blankj.utilcode.util.ToastUtils.showShort(R.string.error_incorrect_name);
            return;
        }
        String name = editText.getText().toString();
        dialog.dismiss();
        // A_SHOW_DIALOG is posted first. The name is then stored on the shared S_SET_BLE_NAME
        // constant before it is posted, because subscribers read the payload from that constant.
        EventBus.getDefault().post(BaseEvent.CommonEvent.A_SHOW_DIALOG);
        BaseEvent.CommonEvent.S_SET_BLE_NAME.setObject(name);
        EventBus.getDefault().post(BaseEvent.CommonEvent.S_SET_BLE_NAME);
    }

    /**
     * 此用于导入数据库
     *
     * @param dialog 浏览
     * @param file   文件
     */
    @Override
    public void onFileSelection(@NonNull MyFileChooserDialog dialog, @NonNull File file) {
        // Only saves the chosen file's folder and name under the "Database" preference; opening
        // the database is left to whatever code reads that preference.
        EvnotecLog.debug("打开：" + com.blankj.utilcode.util.FileUtils.getFileName(file));
        PreferenceCache.putObject(this, "Database", new Database(com.blankj.utilcode.util.FileUtils.getDirName(file), com.blankj.utilcode.util.FileUtils.getFileName(file)));
    }

    @Override
    public void onFileChooserDismissed(@NonNull MyFileChooserDialog dialog) {

    }

    //用于导航drawer的样式效果
    private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        // Acts only on the drawer tagged "LEFT". With scale = 1 - slideOffset, a closed drawer
        // (offset 0) sits at scale 0.7 and alpha 0.7 and the content is unchanged. At offset 0.5
        // the drawer is at 0.85 scale and 0.9 alpha, and the content is shifted half the drawer
        // width at 0.9 scale. Fully open, the drawer is at scale 1 and the content is shifted its
        // full width at 0.8 scale.
        @Override
        public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            if (drawerView.getTag().toString().equals("LEFT")) {
                // Child 0 of the drawer layout is the main content, which moves and shrinks beside
                // the drawer.
                View mContentView = drawerLayout.getChildAt(0);
                float scale = 1 - slideOffset;
                float rightScale = 0.8f + scale * 0.2f;
                ViewHelper.setScaleX(drawerView, 1 - 0.3f * scale);
                ViewHelper.setScaleY(drawerView, 1 - 0.3f * scale);
                ViewHelper.setAlpha(drawerView, 0.7f + 0.4f * (1 - scale));
                ViewHelper.setTranslationX(mContentView, drawerView.getMeasuredWidth() * (1 - scale));
                // The pivot is the content's left edge at mid-height, so shrinking keeps it
                // against the drawer's edge and vertically centred.
                ViewHelper.setPivotX(mContentView, 0);
                ViewHelper.setPivotY(mContentView, mContentView.getMeasuredHeight() / 2);
                mContentView.invalidate();
                ViewHelper.setScaleX(mContentView, rightScale);
                ViewHelper.setScaleY(mContentView, rightScale);
            }
        }

        @Override
        public void onDrawerOpened(@NonNull View drawerView) {

        }

        @Override
        public void onDrawerClosed(@NonNull View drawerView) {
        }

        @Override
        public void onDrawerStateChanged(int newState) {

        }
    };
}
