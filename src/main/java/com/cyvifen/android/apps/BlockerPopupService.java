/*
 * Draws a full-screen block page as a window overlay on top of other apps. onStartCommand puts
 * each request into BlockQueue and uses resolveBlockDecision to choose whether to rebuild the
 * shown page, show the queue top, or leave the request waiting. It then sets the static block
 * type, package, cause and URL fields and maps the numeric type to a BlockState. Only after those
 * are set does it rebuild the view tree through wrapMainLayout, buildInnerMainPage and the locate
 * and create helpers, because every builder reads them. Static callbacks such as dismissPage share
 * the same static views and state: they drop queued pages, launch the next queued page or remove
 * the window, and reset the detector state. Temporary allowances, password checks and the
 * filter-screen timers also work through these shared statics.
 */
package com.cyvifen.android.apps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.cyvifen.android.MyClassesHelper.MyService;
import com.cyvifen.android.MyClassesHelper.ServiceHelper;
import com.cyvifen.android.accessibility.AccessibilityMonitor;
import com.cyvifen.android.netsvpn.AdminActivity;
import com.cyvifen.android.netsvpn.DeviceInfo;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NsVpnClient;
import com.cyvifen.android.netsvpn.Remove;
import com.cyvifen.android.netsvpn.WebSite;
import com.cyvifen.android.network.NetworkChecker;
import com.cyvifen.android.screens.KeyguardOverlay;
import com.cyvifen.android.utils.Utils;

import blockpage.BlockPage;
import blockpage.BlockQueue;
import config.AppConfig;
import config.PrefKeys;
import logging.AppLogger;
import app.manufacturer.ManufacturerFeaturesManager;
import media.MediaBlocker;
import app.protection.OverlayPermission;
import ui.StringResources;
import screenfilter.ScreenFilterManager;
import server.HashUtil;
import server.ServerRequest;
import wifi.WifiStateHandler;

import con.netspark.mobile.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifImageView;

/**
 * Shows the block screen
 */
@SuppressLint("DiscouragedApi")
public class BlockerPopupService extends MyService {

    private static final String TAG = "BlockerPopupService";

    /**
     * Set in onCreate. Kept static so static callbacks such as dismissPage and handleMessage can
     * add and remove the overlay without a service reference.
     */
    private static WindowManager windowManager;
    /**
     * Recorded when a loader-only page is built. onWebSitePageFinished measures from it to keep
     * the loader visible for at least 2000 ms.
     */
    private static long lastShownTime;
    /**
     * Comes from the "BlockedPackage" extra, with null replaced by "". Read for the icon, the
     * support text, the temporary allowance granted by allowTemporarily, and the package stop in
     * onFilterCloseClick.
     */
    private static String blockedPackage = "";
    /**
     * Numeric type of the page now shown. onStartCommand maps it to blockState, and many builders
     * also branch on it directly (6, 7, 12 and 13 among them).
     */
    private static int blockType;
    /**
     * Extras of the shown page, each defaulted to "" when absent. Cause values "untrusted",
     * "from_another_user" and "adb" change texts, sizes and margins. blockUrl is passed to the
     * WebSite activity.
     */
    private static String blockCause = "", blockUrl = "";
    /**
     * Recreated on every onStartCommand with handleMessage as its callback, so messages go to the
     * most recent service start.
     */
    private static Handler handler;
    public static BlockState blockState = BlockState.REGULAR;
    /**
     * Root view added to the window. It is reused across builds: wrapMainLayout clears its
     * children instead of creating a new one, so its window attachment can survive an in-place
     * rebuild.
     */
    private static RelativeLayout mainLayout = null;
    /**
     * Vertical content container filled by buildInnerMainPage and placed inside a fresh ScrollView
     * on each build.
     */
    private static LinearLayout innerLayout = null;
    /**
     * Field of the last password layout built by createPasswordLayout. onPasswordSubmit reads it,
     * and handleMessage sets its hint for wrong or empty passwords.
     */
    private static EditText passwordInput = null;
    /**
     * Page now on screen. It is compared with the queue top to decide whether a new launch is
     * needed, and its window params are reused by message 254.
     */
    public static BlockPage currentBlocker = null;
    /**
     * Next generated view id. It only grows, is never reset and is static, so ids from later
     * builds keep counting upward from 100000.
     */
    public static int viewIdCounter = 100000;
    /**
     * Cached result of the server lookup in buildInnerMainPage. Once it is non-empty, later builds
     * show it without another request.
     */
    private static String adminEmail = "";
    /**
     * Reset to false at the start of every buildInnerMainPage. While true it hides the options
     * page and the additional content, and selects the admin-removal texts, sizes and margins.
     */
    private static boolean adminRemovalPending = false;
    /**
     * sessionCount counts service starts within the current elapsed-realtime minute. lastMinute is
     * that minute. onStartCommand resets both once the count reaches sessionLimit or the minute
     * advances.
     */
    public static long sessionCount = 0, lastMinute = 0;
    /**
     * Code shown by addPasswordCodeView and checked by verifyCode. Each call to generateCode
     * replaces it, so a page rebuild invalidates the code shown earlier.
     */
    private static String passwordCode = "";
    /**
     * Timer that closes the filter-screen page after its blockDuration. It is cancelled when
     * rescheduled, when the disable panel opens and on message 255.
     */
    Timer screenTimer;
    /**
     * In 'loaderOnly' mode the page related to the blocked URL is loaded,
     * if it does not load in time, a close button is shown.
     */
    private boolean loaderOnly = false, bottomPage = false, compactLayout = false, screenshotEnabled = false;

    /**
     * Maps a package name to a TimedAllowance. The map is a raw type, so values are cast back on
     * read, and access goes through the synchronized static methods below.
     */
    public static HashMap temporaryAllowances = new HashMap<>();
    /**
     * Starts as the top background color in prepareInnerMainLayout and is replaced in
     * createFooterLayout for bottom pages and type 12. createSupportDataLayout reads it, so it
     * must run after buildInnerMainPage.
     */
    private int backgroundColor;
    /**
     * Id of the secondary text of the current body. addCloseButton uses it as the horizontal
     * anchor in compact (Chromebook) layouts.
     */
    public int bodyViewId = 0;
    /**
     * Number of starts within one minute after which a non-media page also shows the password
     * field and code.
     */
    private final int sessionLimit = 4;

    public BlockerPopupService() {
        // On Android 14 and later the inherited foregroundServiceType is set to system-exempted.
        // It matches the type passed to startForeground at the end of onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED;
    }

    /**
     * Fills innerLayout in a fixed order: body, then footer, then inside the footer either the
     * options row, the VPN-lost texts or the bottom-page body, and finally the countdown or
     * password content. Exceptions are logged, so a partly built page can still be shown.
     */
    private synchronized void buildInnerMainPage() {
        adminRemovalPending = false;
        // The local mainLayout shadows the static root. It is innerLayout returned after clearing,
        // not the window view.
        LinearLayout mainLayout = prepareInnerMainLayout();
        try {
            // MAIN BODY
            locateBody(mainLayout);

            // add footer
            ViewGroup footer = createFooterLayout(mainLayout);

            // OPTIONS
            boolean shouldHaveOptionsPage = !loaderOnly && !adminRemovalPending && blockState != BlockState.PERMANENT && blockState != BlockState.KEYGUARD && blockState != BlockState.FILTER_SCREEN;

            // Screenshot-on-close reporting applies only to type-0 pages that name a package and
            // have the preference enabled. The close and options handlers check this flag before
            // sending BLOCK_PAGE_CLOSED.
            this.screenshotEnabled = blockType == 0 && blockedPackage.length() > 0 && AppConfig.isEnabled(PrefKeys.SCREENSHOT_ON_CLOSE);

            // Bottom pages draw their own options button inside locateBottomPageBody, so the
            // separate options row is added only for full pages.
            if (shouldHaveOptionsPage && !bottomPage)
                footer.addView(createOptionsLayout());

            // Type 12 counts as a bottom page, yet it gets the three VPN texts here instead of the
            // bottom-page body.
            if (blockType == 12)
                footer.addView(createVpnLosesConnectionLayout());
            else if (bottomPage) {
                try {
                    // An exception while building the bottom body is swallowed, and the footer is
                    // then left without it.
                    footer.addView(locateBottomPageBody(shouldHaveOptionsPage));
                } catch (Exception e) {
                    // ignore
                }
            }

            // Filter-screen pages close themselves after the intent's blockDuration seconds
            // through scheduleScreenCheck.
            if (blockState == BlockState.FILTER_SCREEN)
                scheduleScreenCheck();

            // ADDITIONAL CONTENT (countdown, password)
            if (!loaderOnly && !adminRemovalPending && !bottomPage) {
                // Reached only for full pages that are not loaders. Since onStartCommand makes
                // every type except 5, 6, 7 and 8 a bottom page, this covers those four types.
                LinearLayout additionalContainer = createAdditionalContainer();
                footer.addView(additionalContainer);

                // PERMANENT comes from types 10 and 6. Both show a countdown that dismisses the
                // page when it ends.
                if (blockState == BlockState.PERMANENT) {
                    //-------------------- Screen will be removed --------------
                    final String defaultColor = StringResources.getTextColor();

                    TextView label = createTextView(getResources().getString(R.string.block_screen_disappears), 15, Gravity.CENTER);
                    label.setTextColor(Color.parseColor(defaultColor));
                    additionalContainer.addView(label);

                    final TextView counter = new TextView(this);
                    counter.setId(R.id.block_page__counter_widget);
                    counter.setTextColor(Color.parseColor(defaultColor));
                    counter.setTextSize(20);
                    counter.setGravity(Gravity.CENTER);
                    additionalContainer.addView(counter);

                    // Type 6 waits for the accessibility monitor's block time. Every other
                    // permanent page waits 3 * 60 * 1000 = 180000 ms.
                    final int blockPageWaitTime = blockType == 6 ? AccessibilityMonitor.getInstance().getBlockTime() : 3 * 60 * 1000;
                    new CountDownTimer(blockPageWaitTime, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Example: 125000 ms left gives 125 % 60 = 5 seconds and 2 minutes,
                            // shown as "2:05". Minutes are taken modulo 60, so waits of an hour or
                            // more wrap around.
                            long seconds = (millisUntilFinished / 1000) % 60,
                                    minutes = (millisUntilFinished / (1000 * 60)) % 60;
                            counter.setText(String.format("%d:%02d", minutes, seconds));
                        }

                        @Override
                        public void onFinish() {
                            // Flags are reset without releasing the accessibility threshold.
                            // dismissPage is given type 6, so queued type-6 pages are dropped and
                            // the window goes only if the queue is then empty.
                            resetFlags(false);
                            dismissPage(6, null);
                        }
                    }.start();

                    // Type 6 is unlocked by password. The other permanent pages instead show the
                    // address returned by the server in a background thread.
                    if (blockType == 6)
                        additionalContainer.addView(createPasswordLayout());
                    else {
                        new Thread() {
                            String fetchEmail() {
                                // The server reply is used as the address to display. An empty
                                // reply shows nothing and leaves the cache empty, so the next
                                // build asks again.
                                return HashUtil.getInstance().send(new ServerRequest(1, "send_alert_about_attempt_to_uninstall_the_admin", ""));
                            }

                            @Override
                            public void run() {
                                try {
                                    if (Utils.isEmpty(adminEmail))
                                        adminEmail = fetchEmail();

                                    if (!Utils.isEmpty(adminEmail)) {
                                        TextView emailText = new TextView(BlockerPopupService.this);
                                        emailText.setText(String.format(getResources().getString(R.string.block_screen_email_text), adminEmail));
                                        emailText.setTextColor(Color.GREEN);
                                        emailText.setTextSize(15);
                                        emailText.setGravity(Gravity.CENTER);

                                        // The view is created on the worker thread but added on
                                        // the main looper, because the container belongs to the UI
                                        // thread.
                                        new Handler(Looper.getMainLooper()).post(() -> additionalContainer.addView(emailText));
                                    }
                                } catch (Throwable tt) {
                                    // ignore
                                }
                            }
                        }.start();
                    }

                    // Every permanent page also shows a freshly generated code under its content.
                    addPasswordCodeView(additionalContainer);
                } else if (blockState == BlockState.DEVELOPER_MODE_ENABLED || (blockState != BlockState.MEDIA && sessionCount == sessionLimit)) {
                    // Developer-mode pages always get the password field. Other non-media pages
                    // get it on the start that brings sessionCount to sessionLimit, which is the
                    // fourth start within one elapsed minute, since the count is raised before the
                    // build.
                    additionalContainer.addView(createPasswordLayout());
                    addPasswordCodeView(additionalContainer);
                }
            }
        } catch (Throwable tt) {
            AppLogger.log(TAG, "CreateInnerMainPageLayout " + tt);
        }
    }

    /**
     * Runs when the media password row accepts a password. It grants the same one-minute allowance
     * as the main password field.
     */
    private static void onPasswordAccepted(int blockType) {
        allowTemporarily(blockType);
    }

    public static String generateCode() {
        // A fixed fallback code is stored first, so passwordCode holds a value even if
        // SecureRandom throws.
        passwordCode = "884433";
        try {
            SecureRandom random = new SecureRandom();
            // Gives a value from 0 to 999999 without zero padding. Example: 4521 is shown and
            // hashed as "4521", not "004521".
            passwordCode = String.valueOf(random.nextInt(1000000));
        } catch (Exception tt) {
            //do nothing, this is not a real issue
        }
        return passwordCode;
    }


    /**
     * Reveals the hidden media password row and moves focus to its field so typing can start at
     * once.
     */
    private static void showPasswordField(LinearLayout passwordFeed, EditText passwordInput, View v) {
        try {
            passwordFeed.setVisibility(View.VISIBLE);
            passwordInput.requestFocus();
        } catch (Throwable tt) {
            AppLogger.log(TAG, "on BlockerPopupService onClick: got error " + tt);
        }
    }

    private void checkPassword(String password, int blockType) {
        // Remove.checkPassword returns -1 for a wrong password, 0 for an empty one and 1 for a
        // match. The first two send the matching string id to the handler, and handleMessage shows
        // it as a red hint.
        try {
            switch (Remove.checkPassword(password)) {
                case -1:
                    sendMessageToHandler(R.string.block_page_pass_wrong);
                    break;
                case 0:
                    sendMessageToHandler(R.string.block_page_pass_reenter);
                    break;
                case 1:
                    allowTemporarily(blockType);
                    break;
                default:
                    break;
            }
        } catch (Throwable tt) {
            // ignore
        }
    }

    /**
     * The page is dismissed before the web page opens, so the activity is not covered by the
     * overlay. The app config is then set inactive.
     */
    private void onOptionsButtonClick(int blockType, View view) {
        try {
            dismissPage(blockType, null);

            if (screenshotEnabled)
                ManufacturerFeaturesManager.sendEvents(Collections.singletonList(AppsKeys.BLOCK_PAGE_CLOSED));

            openWebSite(false, blockType);
            AppConfig.setActive(false);
        } catch (Throwable t) {
            //do nothing
        }
    }

    /**
     * Resets the flags with the threshold released, dismisses the page, clears the session count
     * and grants blockedPackage 60 seconds. In developer mode it then opens the developer
     * settings.
     */
    public static void allowTemporarily(int blockType) {
        try {
            resetFlags(true);
            dismissPage(blockType, null);
            sessionCount = 0;
            // 60 * 1000 = 60000 ms from now. This allowance has no use limit, so only time ends
            // it; an empty package name is ignored by putTemporaryAllowance.
            allowPackageTemporarily(blockedPackage, 60 * 1000);

            if (blockState == BlockState.DEVELOPER_MODE_ENABLED)
                Utils.startActivitySimple(CyviFenApplication.instance, new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable ignored) {
        }
    }

    private static void openSupportPage(View v) {
        int blockType = getBlockType();
        dismissPage(blockType, null);
        // "iw" is the language code Java reports for Hebrew, so Hebrew locales get the Hebrew
        // support page and all others the English one.
        String url = Locale.getDefault().getLanguage().equals("iw")
                ? "https://www.support-he.example/unauthorized-apps"
                : "https://www.support-en.example/unauthorized-apps";
        Utils.startActivitySimple(CyviFenApplication.instance, new Intent().setAction(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(Uri.parse(url)));
    }

    /**
     * An unknown package gives false. An expired entry is removed and gives false. A live entry
     * counts one use through tryUse and returns its result.
     */
    public static synchronized boolean isTemporarilyAllowed(String packageName) {
        try {
            if (temporaryAllowances.size() > 0) {
                TimedAllowance entry = (TimedAllowance) temporaryAllowances.get(packageName);
                if (entry != null) {
                    if (entry.isExpired()) {
                        temporaryAllowances.remove(packageName);
                        return false;
                    } else
                        return entry.tryUse();
                }
            }
        } catch (Exception ignored) {

        }
        return false;
    }

    private static void onCloseClicked(int blockType, Button closeButton, TextView mainText, View view) {
        // Used by the close button shown when the loader page fails. It hides the button and
        // clears the secondary text, and any remaining queued page may replace the content.
        dismissPage(blockType, null);
        closeButton.setVisibility(View.INVISIBLE);
        if (mainText != null)
            mainText.setText("");
    }

    /**
     * @return true if the page was removed
     */
    public static synchronized boolean dismissPage(int blockType, String packageName) {
        // Returns true only when the overlay was detached. It stays false when another queued page
        // takes over the window or when removal failed for another reason.
        boolean result = false;

        try {
            // Drops the matching queued pages first. If the queue still has a top page,
            // isNeededToContinueRemoval launches it and the window is kept for it.
            processRemovalRequest(blockType, packageName);
            if (!isNeededToContinueRemoval())
                return result;
        } catch (Throwable tt) {
            return result;
        }

        try {
            // After the before-installation and high-level-expired pages, the client activity is
            // opened so the user lands in the app.
            if ((blockState == BlockState.NATIV_BEFORE_INSTALATION || blockState == BlockState.HIGH_LEVEL_EXPIRED)) {
                final Context appContext = CyviFenApplication.instance.getApplicationContext();
                Intent intent = new Intent(appContext, NsVpnClient.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Utils.startActivitySimple(appContext, intent);
            }
        } catch (Throwable ignore) {
        }

        try {
            windowManager.removeView(mainLayout);
            result = true;
        } catch (Throwable ignored) {
            // a view that is not attached to the window manager counts as removed
            try {
                String message;
                // A view that was never attached or is already detached throws with this message,
                // and that case counts as already removed.
                if ((message = ignored.getMessage()) != null && message.endsWith("not attached to window manager"))
                    result = true;
            } catch (Throwable tt) {
                return false;
            }
        }

        try {
            // Detector state is reset even when removal failed. The visible flag is cleared, the
            // block count is decremented, the last check time is zeroed so the next check is not
            // delayed, and the detector thread is interrupted to wake it.
            AppsDetector.setBlockPageVisible(false);
            AppsDetector.instance.setBlockCount(AppsDetector.instance.getBlockCount() - 1);
            ForegroundAppDetector.setActive(false);
            AppsDetector.lastCheckTime = 0;
            BlockerPopup.setLastBlockTime(SystemClock.elapsedRealtime());
            AppsDetector.detectorThread.interrupt();
        } catch (Throwable t) {
            // ignore
        }

        return result;
    }

    /**
     * Turns the hidden close button into the way out when the loader page fails. With no internet
     * the secondary text is replaced by a fixed message.
     */
    private static void showFailureCloseButton(boolean noInternet, Button closeButton, int blockType) {
        TextView mainText = null;

        try {
            mainText = mainLayout.findViewById(R.id.block_page_secondary_text);
            if (noInternet)
                mainText.setText("No internet connection");
        } catch (Throwable tt) {
            //ignore
        }
        try {
            closeButton.setVisibility(View.VISIBLE);
            final TextView finalMainText = mainText;
            // On click it calls onCloseClicked with the same block type. White text is applied
            // only when the failure was not a missing connection.
            styleButton(closeButton, R.string.button_close, v -> onCloseClicked(blockType, closeButton, finalMainText, v), null, 15);
            if (!noInternet)
                closeButton.setTextColor(Color.WHITE);

            closeButton.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes the pending block pages of the given block type (and of the given package, when the type requires it)
     */
    public static void processRemovalRequest(int blockType, String packageName) {
        try {
            // A block type of -1 empties the whole queue. onStartCommand uses this when it fails.
            if (blockType == -1) {
                BlockQueue.getInstance().clear();
            } else {
                BlockPage.Kind type = (BlockPage.Kind) BlockPage.Kind.byTypeId().get(blockType);
                // Matching per package applies only when the kind is known, marked per-package and
                // a package name is given. Otherwise every queued page with this type id is
                // removed.
                boolean needTocheckPackage = type != null && !Utils.isEmpty(packageName) ? type.isPerPackage() : false;
                Iterator iterator = BlockQueue.getInstance().iterator();
                BlockPage blocker;
                while (iterator.hasNext()) {
                    blocker = (BlockPage) iterator.next();
                    if (blocker.getKind().getTypeId() == blockType) {
                        if (needTocheckPackage) {
                            String appPackage = blocker.getIntent().getStringExtra("BlockedPackage"),
                                    appPath = blocker.getIntent().getStringExtra("ExtraBlockedPath");
                            // A page matches on either its blocked package or its blocked file
                            // path, so media pages can be removed by path.
                            if (packageName.equals(appPackage) || packageName.equals(appPath))
                                iterator.remove();
                        } else
                            iterator.remove();
                    }
                }
            }
        } catch (Throwable tt) {
            AppLogger.log(TAG, "on BlockerPopupService processRemovalRequest: got error " + tt);
        }
    }

    private String getMainText() {
        // The first matching case wins: the state checks for permanent, keyguard and the others
        // come before the cause checks. Anything unmatched keeps the generic app block text.
        String mainText = getResources().getString(R.string.app_block_text);
        if (blockState == BlockState.PERMANENT) {
            mainText = blockType == 6 ?
                    getResources().getString(R.string.block_text_accessibility_overload) :
                    Utils.getFormattedString(R.string.cancel_admin_main_txt, CyviFenApplication.AppInfo.getAppName());
        } else if (blockState == BlockState.KEYGUARD)
            mainText = getResources().getString(R.string.block_cause_force_reboot);
        else if (blockState == BlockState.DEVELOPER_MODE_ENABLED)
            mainText = getResources().getString(R.string.block_cause_adb);
        else if (blockState == BlockState.NATIV_BEFORE_INSTALATION)
            mainText = getResources().getString(R.string.block_cause_before_installation);
        else if (blockState == BlockState.HIGH_LEVEL_EXPIRED)
            mainText = Utils.getFormattedString(R.string.block_cause_high_level_expired, CyviFenApplication.AppInfo.getAppName());
        else if (blockCause.equals("untrusted"))
            mainText = Utils.getFormattedString(R.string.block_cause_untrusted, CyviFenApplication.AppInfo.getAppName());
        else if (blockCause.equals("from_another_user")) {
            CharSequence appName;
            try {
                // If the label lookup fails, "-" is shown. The format string receives the same
                // name three times.
                appName = Utils.getPackageManager().getApplicationLabel(Utils.getPackageInfo(blockedPackage).applicationInfo);
            } catch (Throwable tt) {
                AppLogger.log(TAG, "On 'CreateInnerMainPageLayout' " + tt);
                appName = "-";
            }
            mainText = String.format(getResources().getString(R.string.block_cause_from_another_user), appName, appName, appName);
        } else if (blockState == BlockState.ACCESS_POINT_MODE)
            mainText = getResources().getString(R.string.block_cause_access_point);
        else if (blockState == BlockState.MEDIA) {
            mainText = getResources().getString(R.string.block_cause_media_title);
            // The media title is formatted with the app name only for non-Hebrew languages. The
            // Hebrew string is used as it is.
            if (!DeviceInfo.isHebrewLanguage())
                mainText = String.format(mainText, CyviFenApplication.AppInfo.getAppName());
        }

        return mainText;
    }

    /**
     * Resets the accessibility overload state and the admin permanent block flags
     */
    private static void resetFlags(boolean releaseAllowance) {
        try {
            // Only type 6 touches the accessibility monitor. A release re-applies its current
            // threshold, and in both cases the overload count is zeroed before the permanent block
            // is cleared.
            if (blockType == 6) {
                if (releaseAllowance)
                    AccessibilityMonitor.setThreshold(AccessibilityMonitor.getInstance().getThreshold());
                AccessibilityMonitor.setOverloadCount(0);
            }
            AdminActivity.PermanentBlock.setPermanentBlock(false, false, false, false, null);
        } catch (Throwable tt) {
            AppLogger.log(TAG, "on BlockerPopupService resetFlags: got error " + tt);
        }
    }

    public static void setBlockState(BlockState state) {
        blockState = state;
    }

    /**
     * On Android 8 and later every page uses TYPE_APPLICATION_OVERLAY, and forKeyguard has no
     * effect. Earlier versions pick a system overlay for keyguard pages and a system alert
     * otherwise. This constructor makes the window full size.
     */
    public static WindowManager.LayoutParams createWindowLayoutParams(boolean forKeyguard, int flags, int format, boolean notFocusable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // notFocusable set to true adds FLAG_NOT_FOCUSABLE. onStartCommand passes false, so the
            // page can take focus and the password fields receive key input.
            if (notFocusable)
                flags = flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

            // Only on this branch is notFocusable honoured.
            return new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, flags, format);
        }

        int layoutParamsType = forKeyguard ? WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        return new WindowManager.LayoutParams(layoutParamsType, flags, format);
    }

    public int resolveBlockDecision(BlockPage candidate) {
        // Another answer than 2 is possible only while the detector runs and a current page exists
        // that is still queued, or that is undismissed and of the candidate's type. Example:
        // current page dismissed but still queued, candidate without priority gives 0.
        if (AppsDetector.isRunning() && getCurrentBlocker() != null && (BlockQueue.getInstance().contains(getCurrentBlocker()) || !getCurrentBlocker().isDismissed() && getCurrentBlocker().getBlockType() == candidate.getBlockType())) {
            return getCurrentBlocker() != null && !getCurrentBlocker().isDismissed() ? 1
                    : candidate.hasPriorityOver(currentBlocker) ? 2
                    : 0;
        }
        return 2;
    }

    public static void setBlockType(int type) {
        blockType = type;
    }

    /**
     * Returns false when the queue still has a top page, launching that page unless it is already
     * the current one. Returns true when the queue is empty or an error occurs, which lets
     * dismissPage remove the window.
     */
    public static boolean isNeededToContinueRemoval() {
        try {
            if (BlockQueue.getInstance().size() > 0) {
                BlockPage top = BlockQueue.getInstance().getTop();
                if (top != null) {
                    if (top != getCurrentBlocker())
                        launchBlockerService(top.getIntent());

                    return false;
                }
            }
        } catch (Throwable tt) {
            AppLogger.log(TAG, "on BlockerPopupService isNeededToContinueRemoval: got error " + tt);
        }

        return true;
    }

    private static void styleButton(Button button, int textId, View.OnClickListener listener, String color, int textSize) {
        // Text size is in dp. Clearing the transformation method keeps the text in its own case. A
        // null color keeps the default text color.
        button.setBackgroundResource(R.drawable.my_button);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        button.setTransformationMethod(null);
        if (color != null)
            button.setTextColor(Color.parseColor(color));

        button.setText(textId);

        if (listener != null)
            button.setOnClickListener(listener);
    }

    public static void setCurrentBlocker(BlockPage blocker) {
        currentBlocker = blocker;
    }

    private static void onReportMistakeClick(boolean useServer, Intent blockIntent, Button btn, View view) {
        try {
            // The screenshot id defaults to -1 when the intent has none. A second report with the
            // last flag set follows when the secondary report switch is on.
            ScreenFilterManager.getInstance().reportMistake(useServer, getCurrentBlocker().getId(), blockIntent.getIntExtra("screenshot_id", -1), false);

            if (ScreenFilterManager.secondaryReportEnabled)
                ScreenFilterManager.getInstance().reportMistake(useServer, getCurrentBlocker().getId(), blockIntent.getIntExtra("screenshot_id", -1), true);

            // The button is hidden after a report, so one page sends at most one pair of reports.
            btn.setVisibility(View.GONE);
        } catch (Throwable e) {
            AppLogger.log(TAG, "addReportMistakeButton got error: " + e);
        }
    }

    /**
     * Adjust the text of the blocker popup according to the block type
     */
    private void setMessageText(TextView secondaryText) {
        // The text is chosen in order: loader, then accessibility overload (type 6), then filter
        // screen, then media, then the cause-based texts.
        String secondaryMessage;
        if (loaderOnly)
            secondaryMessage = getResources().getString(R.string.loading_block_page_small_text);
        else if (blockType == 6)
            secondaryMessage = String.format(getResources().getString(R.string.block_text2_accessibility_overload), CyviFenApplication.AppInfo.getAppName());
        else if (blockState == BlockState.FILTER_SCREEN) {
            Intent blockScreenIntent = getCurrentBlocker().getIntent();
            // The block duration is in seconds and defaults to 3 when the intent lacks it.
            double duration = blockScreenIntent.getDoubleExtra("blockDuration", 3);
            Bundle debugData;
            if (NsVpnClient.isDebugEnabled() && (debugData = blockScreenIntent.getBundleExtra("debug_data")) != null) {
                final StringBuilder sb = new StringBuilder("**DEBUG MODE**");
                debugData.putDouble("blockDuration", duration);
                debugData.putLong("now", SystemClock.uptimeMillis());
                // Debug output follows the key order given in the bundle's "order" array. A key
                // whose value cannot be read only loses its value, not the rest of the list.
                for (String key : debugData.getStringArray("order")) {
                    try {
                        sb.append("\n");
                        sb.append(key);
                        sb.append(": ");
                        sb.append(debugData.get(key));
                    } catch (Exception ignore) {
                    }
                }
                secondaryMessage = sb.toString();

                //improve readability
                secondaryText.setTextIsSelectable(true);
                secondaryText.setTextSize(12);
                secondaryText.setPadding(0, 0, 0, 0);
            } else {
                secondaryMessage = getResources().getString(R.string.filter_screen_block_page);
                // The existing format arguments are collected and the rounded duration is appended
                // as the last one. Example: 2.6 seconds becomes 3.
                ArrayList args = Utils.getFormatArgs(secondaryMessage);
                args.add(Math.round(duration));
                secondaryMessage = String.format(secondaryMessage, args.toArray());
            }
        } else if (blockState == BlockState.MEDIA) {
            if (blockType == 7)
                secondaryMessage = getResources().getString(R.string.block_cause_media_wait_text);
            else
                secondaryMessage = getResources().getString(R.string.block_cause_media_block_text);

            // Only Hebrew formats the app name in and applies the text direction. Other languages
            // show the media string unformatted.
            if (DeviceInfo.isHebrewLanguage())
                secondaryMessage = Utils.applyTextDirection(String.format(secondaryMessage, CyviFenApplication.AppInfo.getAppName()));
        } else {
            if (blockCause.equals("untrusted"))
                secondaryMessage = getResources().getString(R.string.block_untrusted_link);
            else if (adminRemovalPending)
                secondaryMessage = getResources().getString(R.string.block_cause_force_reboot_after_remove_admin_subtext);
            else
                secondaryMessage = getResources().getString(BlockerPopup.getCauseTexts(blockCause)[0]);
        }
        secondaryText.setText(secondaryMessage);
    }

    /**
     * Disables screen filtering for the selected period and closes the page
     */
    private static void applyFiltrationDisable(RadioGroup disableOptions, LinkedHashMap options) {
        try {
            // The chosen radio id picks a Pair whose second value is minutes: 10, 60 or 24 * 60 =
            // 1440. That value goes to ScreenFilterManager.disableFor.
            ScreenFilterManager.disableFor((Integer) ((Pair) options.get(disableOptions.getCheckedRadioButtonId())).second);
            int repeatCount = 0;
            // The page has gone once it has left the queue, even while a next page keeps the window.
            while (!dismissPage(blockType, null) && BlockQueue.getInstance().contains(getCurrentBlocker()) && repeatCount < 1000) {
                // retry the removal, up to 1000 times
                SystemClock.sleep(100);
                // At most 1000 tries at 100 ms each, about 100 seconds, all slept on the thread
                // that runs this method.
                ++repeatCount;
            }
        } catch (Exception e) {
            AppLogger.log(TAG, "createDisableOptionsPanel - button listener get error: " + e);
        }
    }

    /**
     * Closes the filter screen page after its block duration
     */
    private void scheduleScreenCheck() {
        // Reads the duration each time it is scheduled. Example: 2.5 seconds gives (int)(1000 *
        // 2.5) = 2500 ms.
        try {
            Intent blockScreenIntent = getCurrentBlocker().getIntent();
            double duration = blockScreenIntent.getDoubleExtra("blockDuration", 3);

            int millis = (int) (1000 * duration);
            // Cancels any earlier timer so only one close is pending per page.
            if (screenTimer != null)
                screenTimer.cancel();

            screenTimer = new Timer("checkScreenTimer");
            screenTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    int repeatCount = 0;
                    // Runs on the timer's own thread. It retries the removal until it succeeds or
                    // the page has left the queue, then reports the check as finished for the
                    // current page id.
                    while (!dismissPage(blockType, null) && BlockQueue.getInstance().contains(getCurrentBlocker()) && repeatCount < 1000) {
                        // retry the removal, up to 1000 times
                        SystemClock.sleep(100);
                        ++repeatCount;
                    }
                    ScreenFilterManager.getInstance().onCheckFinished(getCurrentBlocker().getId());
                    screenTimer = null;
                }
            }, millis);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Touching the field wipes it and restores the normal text color after a red error hint.
     */
    private static void clearPasswordText(View view) {
        try {
            TextView passwordInput = (EditText) view;
            passwordInput.setText("");
            passwordInput.setTextColor(Color.parseColor(StringResources.getTextColor()));
        } catch (Throwable e) {
            // ignore
        }
    }

    private void onPasswordSubmit(int blockType, View view) {
        try {
            // Uses the static field, which holds the field of the most recent password layout.
            checkPassword(String.valueOf(passwordInput.getText()), blockType);
            passwordInput.setText("");
        } catch (Throwable tt) {
            // ignore
        }
    }

    private void showDisablePanel(LinearLayout disableOptionsPanel, Button disableButton, ConstraintLayout mainlayout, View view) {
        try {
            // Stops the automatic close so the page stays while the user picks an option.
            if (screenTimer != null)
                screenTimer.cancel();

            ConstraintSet cs = new ConstraintSet();
            int id = disableOptionsPanel.getId();
            // The panel is stretched between the parent's start and end with 100 px margins, and
            // its top is tied to the top of the disable button, so it appears over the button.
            cs.connect(id, ConstraintSet.START, 0, ConstraintSet.START, 100);
            cs.connect(id, ConstraintSet.END, 0, ConstraintSet.END, 100);
            cs.connect(id, ConstraintSet.TOP, disableButton.getId(), ConstraintSet.TOP, 100);
            cs.constrainWidth(id, 0);
            cs.constrainHeight(id, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            cs.applyTo(mainlayout);

            disableOptionsPanel.setVisibility(View.VISIBLE);
            disableOptionsPanel.requestFocus();

            // The share button is hidden so it does not overlap the opened panel.
            Button shareButton = mainlayout.findViewById(R.id.screen_filtration_share_button_id);
            if (shareButton != null)
                shareButton.setVisibility(View.GONE);

        } catch (Exception e) {
            AppLogger.log(TAG, "disableFiltrationTemporary - button listener got error: " + e);
        }
    }

    private void onDefaultCloseClick(int blockType, View view) {
        dismissPage(blockType, null);
        // BLOCK_PAGE_CLOSED is sent only when screenshot-on-close applies to this page.
        if (screenshotEnabled)
            ManufacturerFeaturesManager.sendEvents(Collections.singletonList(AppsKeys.BLOCK_PAGE_CLOSED));

        // With a lock-screen permanent block active, closing also clears the permanent block
        // flags.
        if (AdminActivity.PermanentBlock.isActiveWithLockScreen())
            resetFlags(false);
    }

    private static void onFilterCloseClick(int blockType, View view) {
        // The blocked app is sent to the background and stopped first. The 600 ms wait lets that
        // take effect before the page is removed and filtering resumes.
        try {
            CyviFenApplication.instance.goToHomeScreen();
            ManufacturerFeaturesManager.getInstance().refreshState();
            ManufacturerFeaturesManager.stopPackageIfManagerActive(blockedPackage);
            SystemClock.sleep(600); // wait until the changes take effect
            dismissPage(blockType, null);
            ScreenFilterManager.getInstance().resume();
        } catch (Exception e) {
            AppLogger.log(TAG, "getListenerForCloseButton(FILTER_SCREEN) got error: " + e);
        }
    }

    private static void onDeveloperCloseClick(int blockType, View view) {
        try {
            // Dismisses first, then returns to the home screen.
            dismissPage(blockType, null);

            CyviFenApplication.instance.goToHomeScreen();
        } catch (Throwable tt) {
            AppLogger.log(TAG, "On 'onClick' " + tt);
        }
    }

    /**
     * Unlike the other close handlers this one does not dismiss the page. It turns the hotspot off
     * and returns to the home screen.
     */
    private static void onAccessPointCloseClick(View view) {
        try {
            WifiStateHandler.setHotspotEnabled(false);

            CyviFenApplication.instance.goToHomeScreen();
        } catch (Throwable tt) {
            AppLogger.log(TAG, "On 'onClick' " + tt);
        }
    }

    private static void checkPasswordInput(EditText passwordInput, TextView mainText, Runnable onPasswordOk, View view1) {
        try {
            // Uses the same result codes as checkPassword but shows fixed English messages in the
            // panel's own text view instead of a hint.
            switch (Remove.checkPassword(passwordInput.getText().toString())) {
                case -1:
                    mainText.setText("Sorry! Wrong password. Please retype.");
                    mainText.setVisibility(View.VISIBLE);
                    break;
                case 0:
                    mainText.setText("Password is empty. Please retype.");
                    mainText.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    onPasswordOk.run();
                    break;
                default:
                    break;
            }
        } catch (Exception ee) {
            // ignore
        }
    }

    private static boolean onPasswordKey(View.OnClickListener passwordAcceptedListener, View view, int keyCode, KeyEvent event) {
        // Only the key-down of Enter is consumed and runs the accept listener with a null view.
        // All other keys pass through.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            passwordAcceptedListener.onClick(null);
            return true;
        }

        return false;
    }

    public static void launchBlockerService(Intent blockIntent) {
        try {
            //if has reboot demand, show the overlay instead of showing the fullscreen
            if (AdminActivity.PermanentBlock.isActiveWithRebootDemand()
                    && CyviFenApplication.instance.getApplicationContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O
                    && KeyguardOverlay.isSupported())
                KeyguardOverlay.showOverlay();
            else
                ServiceHelper.startService(blockIntent == null ? new Intent(CyviFenApplication.instance, BlockerPopupService.class) : blockIntent);
        } catch (Exception ignored) {
        }
    }

    private static boolean copyTextOnTouch(View v, MotionEvent event) {
        TextView tv = (TextView) v;
        // Copies on every touch event passed in, including moves and releases.
        Utils.copyToClipboard(CyviFenApplication.instance, tv.getText());

        // return false in order to make the event continue its normal process
        return false;
    }

    public static synchronized void allowPackageTemporarily(String packageName, final long expTime) {
        // isAllowed is always true here, so only the expiry time ends the allowance, since the use
        // limit is Integer.MAX_VALUE.
        putTemporaryAllowance(packageName, new TimedAllowance(expTime) {
            @Override
            public boolean isAllowed() {
                return true;
            }
        });
    }

    private static boolean copySupportTextOnTouch(View v, MotionEvent event) {
        TextView tv = (TextView) v;
        // Same copy-on-touch behaviour as copyTextOnTouch, used for the hardware id text.
        Utils.copyToClipboard(CyviFenApplication.instance, tv.getText());

        // return false in order to make the event continue its normal process
        return false;
    }

    public static synchronized void putTemporaryAllowance(String packageName, TimedAllowance allowance) {
        try {
            // Empty names are skipped and a null name is caught. An existing entry for the package
            // is replaced.
            if (packageName.length() > 0)
                temporaryAllowances.put(packageName, allowance);
        } catch (Exception ignored) {
        }
    }

    private static void onMediaActionClick(int blockType, View view) {
        // The false flag is passed to the media blocker together with the blocked package and the
        // type captured when the button was built.
        MediaBlocker.handleMediaAction(blockedPackage, blockType, false);
    }

    public void sendMessageToHandler(int msg) {
        try {
            // The message code is a string resource id. handleMessage switches on those ids to
            // show the hint.
            handler.sendEmptyMessage(msg);
        } catch (Exception ignored) {
        }
    }

    public void Next(View view) {
        // Dismisses the pages of the block type now stored, not one captured when a view was
        // built.
        dismissPage(getBlockType(), null);
    }

    int nextViewId() {
        // Post-increment, so the first id handed out is 100000.
        return viewIdCounter++;
    }

    /**
     * 255 closes the page and 254 re-shows it, each only when arg1 equals the current page id. The
     * two password ids set the red hint. Returns false in every case, and errors are ignored.
     */
    private boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case 255: // close the page
                    // After a close, filtering resumes and the pending auto-close timer is
                    // cancelled.
                    if (getCurrentBlocker().getId() == msg.arg1) {
                        dismissPage(getCurrentBlocker().getBlockType(), null);
                        ScreenFilterManager.getInstance().resume();
                        if (screenTimer != null)
                            screenTimer.cancel();
                    }
                    break;
                case R.string.block_page_pass_reenter:
                case R.string.block_page_pass_wrong:
                    passwordInput.setHint(msg.what);
                    passwordInput.setHintTextColor(Color.RED);
                    break;
                case 254: // show the page again
                    // Re-adds a page that was hidden but not rebuilt, using the window params
                    // saved in onStartCommand, and starts a new auto-close countdown.
                    if (getCurrentBlocker().getId() == msg.arg1)
                        if (mainLayout != null && !mainLayout.isShown()) {
                            windowManager.addView(BlockerPopupService.mainLayout, getCurrentBlocker().getWindowParams());
                            AppsDetector.setBlockPageVisible(true);

                            scheduleScreenCheck();
                        }
            }
        } catch (Throwable t) {
            // ignore
        }
        return false;
    }

    private synchronized void wrapMainLayout(int blockType) {
        // A loader page opens the web page itself. After a 500 ms pause it records the start time
        // that onWebSitePageFinished measures from.
        if (loaderOnly) {
            AppLogger.log(TAG, "loaderOnly - WrapMainLayout called");
            SystemClock.sleep(500);
            lastShownTime = SystemClock.elapsedRealtime();
            openWebSite(true, blockType);

            boolean hasInternet = NetworkChecker.isConnected();
            // Online the failure close button appears after 10 s (10000 ms), offline after 2 s.
            // Unless the page finished first, onShowingPageFail then shows the button.
            final int secondsToWaitForError = hasInternet ? 10 : 2;
            final boolean noInternet = !hasInternet;
            final Timer failTimer = new Timer();
            failTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onShowingPageFail(noInternet, blockType);
                    failTimer.cancel();
                }
            }, secondsToWaitForError * 1000);
        }

        if (mainLayout == null) {
            mainLayout = new RelativeLayout(this);
            mainLayout.setId(R.id.blocker_main_layout);
        } else {
            try {
                // The previous build's ScrollView still holds innerLayout. Removing it frees
                // innerLayout for the new ScrollView, since addView throws for a child that
                // already has a parent.
                ScrollView mainLayoutScrollView = (ScrollView) mainLayout.getChildAt(0);
                mainLayoutScrollView.removeAllViews();
            } catch (Throwable t) {
                AppLogger.log(TAG, "On 'WrapMainLayout' " + t);
            }

            mainLayout.removeAllViews();
        }

        // Lets the page lay out right-to-left when its text contains RTL characters.
        mainLayout.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        buildInnerMainPage();

        ScrollView scrollable = new ScrollView(this);
        scrollable.setId(R.id.blocker_scroll_view);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        scrollable.setLayoutParams(params);
        scrollable.setFillViewport(true);
        scrollable.addView(innerLayout);

        // Type 12 shows only the scrollable content, without the support strip at the bottom.
        if (BlockerPopupService.blockType == 12)
            mainLayout.addView(scrollable);
        else {
            View supportTextLayout = createSupportDataLayout();

            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The scroll area ends above the support strip, which is pinned to the bottom. This
            // relies on createSupportDataLayout giving the strip a fixed id.
            rlParams.addRule(RelativeLayout.ABOVE, supportTextLayout.getId());
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            mainLayout.addView(scrollable, rlParams);

            rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            mainLayout.addView(supportTextLayout, rlParams);
        }
    }

    /**
     * Vertical container at the bottom of the footer for the countdown, password field, code and
     * server address.
     */
    private LinearLayout createAdditionalContainer() {
        LinearLayout ll = new LinearLayout(this);
        ll.setId(R.id.blocker_additional_container);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.BOTTOM;
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(param);

        return ll;
    }

    private void addSupportText(ConstraintLayout supportDataLayout) {
        TextView packageTextView = new TextView(this);
        // The package name is hidden for permanent pages (unless the accessibility monitor is
        // overloaded), keyguard and media pages. Other pages show it in grey.
        packageTextView.setText(blockState == BlockState.PERMANENT && !AccessibilityMonitor.isOverloaded() || blockState == BlockState.KEYGUARD || blockState == BlockState.MEDIA ? "" : blockedPackage);
        packageTextView.setTextIsSelectable(true);
        packageTextView.setOnTouchListener((v, event) -> copyTextOnTouch(v, event));
        packageTextView.setTextColor(Color.parseColor("#919191"));
        packageTextView.setTextSize(12);

        // The id must be assigned before the ConstraintSet below refers to it.
        addViewToMainLayout(packageTextView, supportDataLayout);

        ConstraintSet cs = new ConstraintSet();
        cs.connect(packageTextView.getId(), ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT);
        cs.constrainWidth(packageTextView.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        cs.constrainHeight(packageTextView.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        cs.applyTo(supportDataLayout);
    }

    /**
     * Builds the body and adds it to the inner layout with weight 3. Full pages stack icon, main
     * text and secondary text. Loader and bottom pages start from a drawable image.
     */
    private void locateBody(LinearLayout mainLayout) {
        ConstraintLayout cl = new ConstraintLayout(this);
        cl.setId(R.id.blocker_body);
        cl.setPadding(20, 20, 20, 20);
        ConstraintSet constraintSet = new ConstraintSet();
        ImageView imgView;
        TextView mainText, dataText, thirdText;

        // Bottom pages keep only the image here, with their texts placed in locateBottomPageBody.
        // Loader pages add texts and either the admin texts or the spinner.
        if (loaderOnly || bottomPage) {
            try {
                imgView = locateImage(constraintSet, 0, cl);

                if (bottomPage || blockType == 12)
                    cl.setBackgroundResource(R.drawable.top_page);
                else {
                    mainText = locateMainText(constraintSet, imgView.getId(), cl);
                    dataText = locateSecondaryText(constraintSet, mainText.getId(), cl);
                    // Recorded so a compact close button can align horizontally with this text.
                    bodyViewId = dataText.getId();

                    View viewToLinkClose;
                    if (adminRemovalPending) {
                        thirdText = locateThirdText(constraintSet, dataText.getId(), cl);
                        viewToLinkClose = locateSupportText(constraintSet, thirdText.getId(), cl);

                        // A close button is offered under the support text only while the
                        // lock-screen permanent block is active.
                        if (AdminActivity.PermanentBlock.isActiveWithLockScreen())
                            addCloseButton(cl, -1, viewToLinkClose.getId());
                    } else {
                        viewToLinkClose = locateLoader(constraintSet, dataText.getId(), cl);
                    }

                    // Loader pages get a light background and the rest a white one.
                    cl.setBackgroundColor(loaderOnly ? Color.parseColor("#e5e9f2") : Color.WHITE);
                }
            } catch (Exception e) {
                AppLogger.log(TAG, "locateBody got error when try to locate loader: " + e);
            }
        } else {
            imgView = addIconView(constraintSet, cl);
            if (blockType != 12) {
                mainText = locateMainText(constraintSet, imgView.getId(), cl);
                locateSecondaryText(constraintSet, mainText.getId(), cl);
            } else {
                cl.setBackgroundColor(Color.BLUE);
            }
        }

        mainLayout.addView(cl);

        // The set is applied after cl has been added to its parent.
        constraintSet.applyTo(cl);
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mParams.weight = 3;
        cl.setLayoutParams(mParams);
    }

    /**
     * Stacks main text, secondary text and, for loader pages, the spinner, then the close button
     * below the lowest of them. Filter-screen pages also get the disable panel and share button.
     * The options button sits next to the close button when asked for.
     */
    private ConstraintLayout locateBottomPageBody(boolean haveOptionButton) {
        ConstraintLayout cl = new ConstraintLayout(this);
        cl.setId(R.id.blocker_bottom_page_body);
        cl.setBackgroundResource(R.drawable.loading_layout);
        cl.setPadding(20, 20, 20, 20);
        ConstraintSet constraintSet = new ConstraintSet();
        TextView mainText, dataText;

        View loader = null;

        mainText = locateMainText(constraintSet, 0, cl);
        dataText = locateSecondaryText(constraintSet, mainText.getId(), cl);
        bodyViewId = dataText.getId();

        int linkCloseToId = -1;
        if (loaderOnly) {
            try {
                loader = locateLoader(constraintSet, dataText.getId(), cl);
                if (loader != null)
                    linkCloseToId = loader.getId();
            } catch (Exception e) {
                // ignore
            }
        }

        // Without a spinner the close button goes below the secondary text.
        if (linkCloseToId == -1)
            linkCloseToId = dataText.getId();

        // Passing a fresh id when an options button follows makes addCloseButton use the 50 px
        // branch for its horizontal link.
        View closeButton = addCloseButton(cl, haveOptionButton ? nextViewId() : -1, linkCloseToId);

        if (blockState == BlockState.FILTER_SCREEN) {
            try {
                // Must precede addReportMistakeButton, because the share button is placed below
                // the disable-panel button's id.
                disableFiltrationTemporary(cl, closeButton.getId(), constraintSet);
            } catch (Exception e) {
                AppLogger.log(TAG, "locateBottomPageBody - disableFiltrationTemporary got error: " + e);
            }
            try {
                addReportMistakeButton(cl, constraintSet);
            } catch (Exception e) {
                AppLogger.log(TAG, "locateBottomPageBody - addReportMistakeButton - got error: " + e);
            }
        }

        // The options button shares the close button's vertical anchor and has no horizontal link
        // of its own.
        if (haveOptionButton)
            locateOptionsButton(cl, -1, linkCloseToId);

        constraintSet.applyTo(cl);
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mParams.weight = 3;
        cl.setLayoutParams(mParams);

        return cl;
    }

    private ConstraintLayout createOptionsLayout() {
        ConstraintLayout cl = new ConstraintLayout(this);
        cl.setPadding(20, 20, 20, 20);

        // Media pages replace the close and options pair with the media buttons.
        if (blockState == BlockState.MEDIA) return locateMediaButtons(cl);

        int linkMainTextId = nextViewId();
        ConstraintSet constraintSet = new ConstraintSet();
        // A vertical guideline at 50% splits the row. The close button ends at it and the options
        // button starts at it.
        constraintSet.create(linkMainTextId, ConstraintSet.VERTICAL_GUIDELINE);
        constraintSet.setGuidelinePercent(linkMainTextId, .5f);

        addTopCloseButton(cl, linkMainTextId);
        locateOptionsButton(cl, linkMainTextId, -1);

        constraintSet.applyTo(cl);

        return cl;
    }

    /**
     * Width 0 lets the constraints set the width. With midLinkId at 0 or above the horizontal
     * margin is 50. Otherwise compact layouts link to bodyViewId with margin -1, and other bottom
     * pages link to the parent with margin 100.
     */
    private Button addCloseButton(ConstraintLayout mainLayout, int midLinkId, int linkBottomId) {
        Button closeButton = createButton(getCurrentBlocker().getCloseTextRes(), getCloseButtonListener());
        closeButton.setId(R.id.blocker_close_button);

        addViewToMainLayout(closeButton, mainLayout);

        int closeButtonMargin;
        ConstraintSet cs = new ConstraintSet();
        cs.connect(closeButton.getId(), ConstraintSet.LEFT, 0, ConstraintSet.LEFT);
        int midLinkMargin;
        if (midLinkId >= 0) {
            midLinkMargin = 50;
        } else {
            midLinkId = compactLayout ? bodyViewId : 0;
            midLinkMargin = !compactLayout && bottomPage ? 100 : -1;
        }

        // The left edge moves to midLinkId only on bottom pages or Chromebooks. Otherwise the
        // earlier link to the parent's left stays in force.
        if (bottomPage || DeviceInfo.isChromeBook())
            cs.connect(closeButton.getId(), ConstraintSet.LEFT, midLinkId, ConstraintSet.LEFT, midLinkMargin);
        cs.connect(closeButton.getId(), ConstraintSet.RIGHT, midLinkId, ConstraintSet.RIGHT, midLinkMargin);

        if (linkBottomId >= 0) {
            // The gap above the button is 20 for untrusted links, 5 on compact layouts and 100
            // otherwise.
            closeButtonMargin = blockCause.equals("untrusted") ? 20 : compactLayout ? 5 : 100;
            cs.connect(closeButton.getId(), ConstraintSet.TOP, linkBottomId, ConstraintSet.BOTTOM, closeButtonMargin);
        }

        cs.constrainWidth(closeButton.getId(), 0);
        cs.constrainHeight(closeButton.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        cs.applyTo(mainLayout);

        return closeButton;
    }

    private void addReportMistakeButton(ConstraintLayout mainLayout, ConstraintSet constraintSet) {
        // shown when there is debug data or sharing is enabled, and at least 10 minutes passed since the last report
        Intent blockIntent = getCurrentBlocker().getIntent();
        // The server share path is allowed only when sharing is enabled and no debug bundle
        // exists. The last report must be more than 600000 ms (10 minutes) old.
        boolean haveDebugBundle = NsVpnClient.isDebugEnabled() && blockIntent.getBundleExtra("debug_data") != null,
                shareEnabled = AppConfig.isEnabled(PrefKeys.SCREENSHOT_SHARE),
                needToShowBtn = haveDebugBundle || shareEnabled,
                allowServerShare = shareEnabled && !haveDebugBundle,
                atLeast10Minutes = SystemClock.elapsedRealtime() - ScreenFilterManager.getInstance().getLastReportTime() > 600_000;

        if (!needToShowBtn || !atLeast10Minutes) return;

        Button shareButton = new Button(this);
        shareButton.setId(R.id.screen_filtration_share_button_id);
        shareButton.setBackgroundColor(Color.TRANSPARENT);
        shareButton.setTextColor(Color.parseColor(StringResources.getTextColor()));
        shareButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        shareButton.setTransformationMethod(null);
        shareButton.setText(Html.fromHtml(getString(R.string.screenshot_share_via_server_button_text)));
        shareButton.setId(R.id.screen_filtration_share_button_id);
        addViewToMainLayout(shareButton, mainLayout);
        int buttonId = shareButton.getId();

        constraintSet.connect(buttonId, ConstraintSet.START, 0, ConstraintSet.START, 100);
        constraintSet.connect(buttonId, ConstraintSet.END, 0, ConstraintSet.END, 100);
        // Placed 10 px below the disable-panel button, so that button must already be in the
        // layout.
        constraintSet.connect(buttonId, ConstraintSet.TOP, R.id.screen_filtration_show_disable_panel_button_id, ConstraintSet.BOTTOM, 10);

        constraintSet.constrainWidth(buttonId, 0);
        constraintSet.constrainHeight(buttonId, ConstraintSet.WRAP_CONTENT);

        shareButton.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(view -> onReportMistakeClick(allowServerShare, blockIntent, shareButton, view));
    }

    /**
     * Adds a close button linked horizontally to the given view id
     */
    private void addTopCloseButton(ConstraintLayout mainLayout, int midLinkId) {
        addCloseButton(mainLayout, midLinkId, -1);
    }

    /**
     * Bottom strip: the hardware id prefix on the left and, on the right, either the fixed version
     * label for type 12 or the package name.
     */
    private ConstraintLayout createSupportDataLayout() {
        ConstraintLayout layout = new ConstraintLayout(this);
        layout.setId(R.id.support_data);
        layout.setPadding(20, 20, 20, 20);

        addVersionText(layout);
        if (blockType == 12)
            addVersionLabel(layout);
        else
            addSupportText(layout);

        // Uses backgroundColor as left by the latest inner build, so it matches the footer on
        // bottom pages.
        layout.setBackgroundColor(backgroundColor);

        return layout;
    }

    /**
     * Bottom pages and type 12 get the loading background, and backgroundColor is switched to the
     * matching color for the support strip.
     */
    private LinearLayout createFooterLayout(LinearLayout mainLayout) {
        LinearLayout ll = new LinearLayout(this);
        ll.setId(R.id.blocker_footer_layout);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.BOTTOM;

        if (bottomPage || blockType == 12) {
            backgroundColor = getResources().getColor(R.color.loading_layout_background);
            ll.setBackgroundResource(R.drawable.loading_layout);
        }

        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(param);
        ll.setPadding(20, 20, 20, 20);

        mainLayout.addView(ll);

        return ll;
    }

    private void addViewToMainLayout(View view, ConstraintLayout layout) {
        try {
            // Views that already carry a resource id keep it. Others get a generated id so
            // ConstraintSet calls can refer to them.
            if (view.getId() == View.NO_ID)
                view.setId(nextViewId());

            layout.addView(view);
        } catch (Throwable t) {
            AppLogger.log(TAG, "On 'addViewToMainLayout' " + t);
        }
    }

    private void addVersionText(ConstraintLayout supportDataLayout) {
        TextView versionTextView = new TextView(this);
        // Selectable, and copied to the clipboard on touch so it can be pasted into a support
        // request.
        versionTextView.setText(DeviceInfo.getHardwareIdPrefix());
        versionTextView.setTextIsSelectable(true);
        versionTextView.setOnTouchListener((v, event) -> copySupportTextOnTouch(v, event));
        versionTextView.setTextColor(Color.parseColor("#919191"));
        versionTextView.setTextSize(12);

        addViewToMainLayout(versionTextView, supportDataLayout);

        ConstraintSet cs = new ConstraintSet();
        cs.connect(versionTextView.getId(), ConstraintSet.LEFT, 0, ConstraintSet.LEFT);
        cs.constrainWidth(versionTextView.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        cs.constrainHeight(versionTextView.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        cs.applyTo(supportDataLayout);
    }

    public static boolean verifyCode(String userCode) {
        // The code, a fixed string and the hardware id are hashed together. Only the first four
        // characters of the hash are compared, so the user must enter exactly those four.
        return (Utils.hash(passwordCode + "SALT_PLACEHOLDER" + DeviceInfo.getHardwareId())).substring(0, 4).equals(userCode);
    }

    private ImageView addIconView(ConstraintSet constraintSet, ConstraintLayout mainLayout) {
        // Type 12 shows a drawable resolved by name. Every other type shows the blocked app's icon
        // from getIcon.
        ImageView imgView = blockType == 12 ? new ImageView(this) : getIcon();


        if (blockType == 12) {
            int imgResource = getResources().getIdentifier("vpn_loses_connection", "drawable", getPackageName());
            imgView.setImageResource(imgResource);
        }

        addViewToMainLayout(imgView, mainLayout);

        constraintSet.constrainHeight(imgView.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSet.constrainWidth(imgView.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSet.connect(imgView.getId(), ConstraintSet.LEFT, 0, ConstraintSet.LEFT);
        constraintSet.connect(imgView.getId(), ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT);
        // The icon is centered horizontally 100 px below the top of the body.
        constraintSet.connect(imgView.getId(), ConstraintSet.TOP, 0, ConstraintSet.TOP, 100);

        return imgView;
    }

    private Button createButton(int btnTextId, View.OnClickListener listener) {
        Button btn = new Button(this);

        // White text whose size comes from the current page.
        styleButton(btn, btnTextId, listener, "#ffffff", getCurrentBlocker().getButtonTextSize());

        return btn;
    }

    private ImageView locateImage(ConstraintSet constraintSet, int midLinkId, ConstraintLayout mainLayout) throws Exception {
        ImageView imgView;
        int iconId;

        imgView = new ImageView(this);
        // Type 12 uses the VPN-lost image, loader pages the loading image and the rest the block
        // image. getIdentifier returns 0 when the name is missing, which throws below.
        if (blockType == 12)
            iconId = getResources().getIdentifier("vpn_loses_connection", "drawable", getPackageName());
        else
            iconId = getResources().getIdentifier(loaderOnly ? "loadingimage" : "blockimg", "drawable", getPackageName());

        if (iconId > 0)
            imgView.setImageResource(iconId);
        else throw new Exception("BlockerPopupService-locateImage: image drawable not exist");

        addViewToMainLayout(imgView, mainLayout);

        constraintSet.constrainHeight(imgView.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSet.constrainWidth(imgView.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSet.connect(imgView.getId(), ConstraintSet.LEFT, 0, ConstraintSet.LEFT);
        constraintSet.connect(imgView.getId(), ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT);

        // The top margin is 50 for type 12 and bottom pages, 5 on Chromebooks and 200 otherwise.
        int margin = blockType == 12 || bottomPage ?
                50 :
                DeviceInfo.isChromeBook() ? 5 : 200;
        constraintSet.connect(imgView.getId(), ConstraintSet.TOP, midLinkId, ConstraintSet.TOP, margin);

        return imgView;
    }

    private LinearLayout createDisableOptionsPanel() {
        LinearLayout mainLayout = createVerticalLayout();
        // The insertion order of the LinkedHashMap fixes the radio order: 10, 60, then 24 * 60 =
        // 1440 minutes.
        final LinkedHashMap options = new LinkedHashMap(3);
        options.put(R.id.screen_filtration_disable_10_id, new Pair(R.string.screen_filtration_disable_10, 10));
        options.put(R.id.screen_filtration_disable_60_id, new Pair(R.string.screen_filtration_disable_60, 60));
        options.put(R.id.screen_filtration_disable_24_id, new Pair(R.string.screen_filtration_disable_24, 24 * 60));
        RadioGroup disableOptions = getDisableOptionsGroup(options);
        Button clickButton = createWeightedButton(R.string.screen_filtration_disable_button);
        // Disabling requires the password. A match runs applyFiltrationDisable with the selected
        // option.
        Runnable onPasswordOk = () -> applyFiltrationDisable(disableOptions, options);

        TextView mainTextView = new TextView(this);
        mainTextView.setTextSize(15);
        mainTextView.setGravity(Gravity.CENTER);
        mainTextView.setVisibility(View.GONE);

        LinearLayout passwordFeed = new LinearLayout(this);
        passwordFeed.setVisibility(View.GONE);
        EditText passwordInput = createPasswordEditText(onPasswordOk, clickButton, mainTextView, 20, Gravity.CENTER_HORIZONTAL, LinearLayout.LayoutParams.MATCH_PARENT, 0, 0, 15, 55);
        // The row is shown inside the panel at once. The panel itself stays hidden until
        // showDisablePanel.
        passwordFeed.setVisibility(View.VISIBLE);
        passwordInput.requestFocus();

        //create arrangement of the views
        mainLayout.addView(disableOptions);
        mainLayout.addView(mainTextView);
        mainLayout.addView(passwordFeed);
        passwordFeed.setOrientation(LinearLayout.HORIZONTAL);
        // In RTL the button comes first, so it ends up on the trailing side for the reader.
        if (DeviceInfo.isRtl()) {
            passwordFeed.addView(clickButton);
            passwordFeed.addView(passwordInput);
        } else {
            passwordFeed.addView(passwordInput);
            passwordFeed.addView(clickButton);
        }

        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mParams.gravity = Gravity.CENTER;
        mParams.setMargins(0, 10, 0, 50);
        passwordFeed.setLayoutParams(mParams);

        return mainLayout;
    }

    /**
     * Plays the loading GIF under midLinkId, stretched with 100 px side margins. The set is
     * applied here and again by the caller.
     */
    private View locateLoader(ConstraintSet constraintSet, int midLinkId, ConstraintLayout mainLayout) throws Exception {
        View loader;
        int iconId;

        loader = new GifImageView(this);
        iconId = getResources().getIdentifier("loading", "drawable", getPackageName());

        if (iconId > 0)
            ((GifImageView) loader).setImageResource(iconId);
        else
            throw new Exception("BlockerPopupService-locateLoader: loading drawable not exist");

        addViewToMainLayout(loader, mainLayout);

        final int i = loader.getId();
        constraintSet.connect(i, ConstraintSet.START, 0, ConstraintSet.START, 100);
        constraintSet.connect(i, ConstraintSet.END, 0, ConstraintSet.END, 100);
        // Tied to the top of the anchor, not its bottom: 150 px down, or 5 px on compact layouts.
        constraintSet.connect(i, ConstraintSet.TOP, midLinkId, ConstraintSet.TOP, compactLayout ? 5 : 150);
        constraintSet.constrainWidth(i, 0);
        constraintSet.constrainHeight(i, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSet.applyTo(mainLayout);

        return loader;
    }

    /**
     * Builds the main password field and send button. The field is published to the static
     * passwordInput so the handler can set hints on it.
     */
    private LinearLayout createPasswordLayout() {
        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mParams.gravity = Gravity.BOTTOM;
        layout.setLayoutParams(mParams);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(10, 10, 10, 10);

        try {
            // the password feed of the whole block page screen
            final EditText passwordInput = new EditText(this);
            passwordInput.setId(R.id.block_page__password_input);
            passwordInput.setHint(R.string.block_page_pass_hint);
            passwordInput.setHintTextColor(Color.parseColor("#919191"));
            passwordInput.setTextSize(20);
            passwordInput.setGravity(Gravity.CENTER);
            passwordInput.setTextColor(Color.parseColor(StringResources.getTextColor()));
            passwordInput.setOnClickListener(v -> clearPasswordText(v));

            BlockerPopupService.passwordInput = passwordInput;
            layout.addView(passwordInput);

            // the button for the password feed on the whole block page screen
            int blockType = getBlockType();
            View buttonView = createButton(R.string.button_send, view -> onPasswordSubmit(blockType, view));

            buttonView.setId(R.id.block_page__password_button);
            mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mParams.gravity = Gravity.CENTER_HORIZONTAL;
            buttonView.setLayoutParams(mParams);
            layout.addView(buttonView);

        } catch (Throwable t) {
            AppLogger.log(TAG, "on BlockerPopupService createPasswordLayout: got error " + t);
        }
        return layout;
    }

    private TextView locateMainText(ConstraintSet cs, int midLinkId, ConstraintLayout mainLayout) {
        TextView mainText = new TextView(this);
        mainText.setId(R.id.block_page_main_text);

        String textString = getMainText();
        SpannableString messageText = new SpannableString(textString);
        // Every cause except "untrusted" makes the main text bold across its whole length.
        if (!blockCause.equals("untrusted"))
            messageText.setSpan(new StyleSpan(Typeface.BOLD), 0, messageText.length(), 0);
        mainText.setText(messageText);
        mainText.setTextColor(Color.parseColor(bottomPage ? "#000000" : StringResources.getTextColor()));
        getCurrentBlocker().applyTextStyle(mainText);

        // Size 20 for untrusted links, 25 for admin, bottom and loader pages, and 30 otherwise.
        if (blockCause.equals("untrusted") || adminRemovalPending || bottomPage || loaderOnly)
            mainText.setTextSize(blockCause.equals("untrusted") ? 20 : 25);
        else
            mainText.setTextSize(30);
        mainText.setGravity(getCurrentBlocker().getTextGravity());
        addViewToMainLayout(mainText, mainLayout);

        cs.constrainHeight(mainText.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        cs.constrainWidth(mainText.getId(), getCurrentBlocker().getTextWidth());
        cs.connect(mainText.getId(), ConstraintSet.LEFT, 0, ConstraintSet.LEFT);
        cs.connect(mainText.getId(), ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT);

        // Untrusted pages pin the text to the parent top. Other pages place it 50 px (5 compact)
        // below the anchor, or from its top on bottom pages.
        if (blockCause.equals("untrusted"))
            cs.connect(mainText.getId(), ConstraintSet.TOP, 0, ConstraintSet.TOP);
        else
            cs.connect(mainText.getId(), ConstraintSet.TOP, midLinkId, bottomPage ? ConstraintSet.TOP : ConstraintSet.BOTTOM, compactLayout ? 5 : 50);

        return mainText;
    }

    private void addPasswordCodeView(LinearLayout buttonsLayout) {
        // A new code is generated on every build, replacing the value verifyCode checks.
        generateCode();
        TextView passwordCodeView = new TextView(this);
        passwordCodeView.setId(R.id.block_page_password_code);
        passwordCodeView.setText(getResources().getString(R.string.block_page_code) + ": " + passwordCode);
        passwordCodeView.setTextColor(Color.GREEN);
        passwordCodeView.setTextSize(12);
        passwordCodeView.setGravity(Gravity.CENTER);

        buttonsLayout.addView(passwordCodeView);
    }

    /**
     * Media row: the path label and blocked path, a remove or cancel button, and an
     * open-with-password button that reveals a hidden password row.
     */
    private ConstraintLayout locateMediaButtons(ConstraintLayout mainLayout) {
        LinearLayout buttonsLayout = new LinearLayout(this);
        buttonsLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams buttonsLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        buttonsLayoutParam.gravity = Gravity.CENTER;

        buttonsLayout.setLayoutParams(buttonsLayoutParam);

        try {
            // movie path label
            String blockedPath = getCurrentBlocker().getIntent().getStringExtra("ExtraBlockedPath");

            TextView moviePathLabel = new TextView(this);
            moviePathLabel.setText(getResources().getString(R.string.block_cause_media_movie_path));
            moviePathLabel.setTextColor(Color.parseColor(StringResources.getTextColor()));
            moviePathLabel.setTextSize(15);
            moviePathLabel.setGravity(Gravity.START);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 50, 50, 0);
            moviePathLabel.setLayoutParams(layoutParams);

            buttonsLayout.addView(moviePathLabel);

            // movie path
            TextView moviePath = new TextView(this);
            moviePath.setText(blockedPath);
            moviePath.setTextColor(Color.parseColor(StringResources.getTextColor()));
            moviePath.setTextSize(15);
            moviePath.setGravity(Gravity.START);
            moviePath.setSingleLine(false);

            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 50, 50);
            moviePath.setLayoutParams(layoutParams);

            buttonsLayout.addView(moviePath);

        } catch (Throwable t) {
            AppLogger.log(TAG, "on BlockerPopupService locateMediaButtons: got error " + t);
        }

        // Type 7 uses the wait texts, cancel and open. Other media types (8) use delete and open.
        int mediaCauseButtonText = blockType == 7 ?
                R.string.block_cause_media_wait_button_cancel_movie :
                R.string.block_cause_media_block_button_delete_movie;
        // Captured by the listeners below, which keep the type from build time.
        int blockType = getBlockType();

        // remove media button
        Button removeMediaButton = createButton(mediaCauseButtonText, v -> onMediaActionClick(blockType, v));

        // -------------------media button parameters-----------
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // This params object is reused by the open-with-password button, so both buttons share
        // these margins.
        layoutParams.setMargins(50, 50, 50, 0);
        removeMediaButton.setLayoutParams(layoutParams);

        buttonsLayout.addView(removeMediaButton);

        int mediaCauseButtonText2 = blockType == 7 ?
                R.string.block_cause_media_wait_button_open_with_password :
                R.string.block_cause_media_block_button_open_with_password;

        //-------------------------password option-------------
        final LinearLayout passwordFeed = new LinearLayout(this);
        passwordFeed.setVisibility(View.GONE);
        Button allowButton = createButton(R.string.block_cause_media_block_passwod_feed_button, null);

        TextView mainTextView = new TextView(this);
        mainTextView.setTextSize(15);
        mainTextView.setTextColor(Color.WHITE);
        mainTextView.setGravity(Gravity.CENTER);
        mainTextView.setVisibility(View.GONE);

        // A correct password gives the same 60-second allowance as the main password field.
        Runnable onPasswordOk = () -> onPasswordAccepted(blockType);
        EditText passwordInput = createPasswordEditText(onPasswordOk,
                allowButton,
                mainTextView,
                20,
                Gravity.CENTER_HORIZONTAL,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0, 0, 50, 0);

        //--------------unblock with password button------
        Button openWithPasswordButton = createButton(mediaCauseButtonText2, v -> showPasswordField(passwordFeed, passwordInput, v));

        openWithPasswordButton.setLayoutParams(layoutParams);
        buttonsLayout.addView(openWithPasswordButton);

        //-------------- password layout views --------

        buttonsLayout.addView(mainTextView);
        buttonsLayout.addView(passwordFeed);

        passwordFeed.setOrientation(LinearLayout.HORIZONTAL);
        // Weight 0.3 pairs with the field's 0.7, giving the field 70% of the row.
        allowButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.3f));

        if (DeviceInfo.isRtl()) {
            passwordFeed.addView(allowButton);
            passwordFeed.addView(passwordInput);
        } else {
            passwordFeed.addView(passwordInput);
            passwordFeed.addView(allowButton);
        }

        LinearLayout.LayoutParams feedLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        feedLayoutParam.gravity = Gravity.CENTER;
        feedLayoutParam.setMargins(50, 50, 50, 50);
        passwordFeed.setLayoutParams(feedLayoutParam);

        addViewToMainLayout(buttonsLayout, mainLayout);

        return mainLayout;
    }

    private TextView createTextView(String mainText, int textSize, int gravity) {
        TextView secondaryTextView = new TextView(this);
        secondaryTextView.setText(mainText);
        secondaryTextView.setTextSize(textSize);
        secondaryTextView.setGravity(gravity);
        return secondaryTextView;
    }

    private void locateOptionsButton(ConstraintLayout layout, int midLinkId, int linkBottomId) {
        int blockType = getBlockType();
        View btnView = createButton(R.string.button_options, view -> onOptionsButtonClick(blockType, view));
        addViewToMainLayout(btnView, layout);

        ConstraintSet cs = new ConstraintSet();
        cs.connect(btnView.getId(), ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT);
        // Starts 50 px after midLinkId's left edge and stretches to the parent's right. Passing -1
        // gives no valid anchor there.
        cs.connect(btnView.getId(), ConstraintSet.LEFT, midLinkId, ConstraintSet.LEFT, 50);

        if (linkBottomId >= 0)
            cs.connect(btnView.getId(), ConstraintSet.TOP, linkBottomId, ConstraintSet.BOTTOM, blockCause.equals("untrusted") ? 20 : 100);

        cs.constrainWidth(btnView.getId(), 0);
        cs.constrainHeight(btnView.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        cs.applyTo(layout);
    }


    /**
     * Adds the option to disable the screen filtering temporarily
     */
    private void disableFiltrationTemporary(ConstraintLayout mainLayout, int midLinkId, ConstraintSet constraintSet) {
        // The panel starts hidden. The transparent button added beside it reveals it through
        // showDisablePanel.
        try {
            LinearLayout panel = createDisableOptionsPanel();
            panel.setId(R.id.screen_filtration_disable_panel_id);
            panel.setVisibility(View.GONE);

            // add listener for the disable button
            Button showDisableOptionsButton = createDisableFiltrationButton(constraintSet, midLinkId);
            showDisableOptionsButton.setOnClickListener(view -> showDisablePanel(panel, showDisableOptionsButton, mainLayout, view));

            // add the button and the options (for disable)
            mainLayout.addView(showDisableOptionsButton);
            mainLayout.addView(panel);
        } catch (Exception e) {
            AppLogger.log(TAG, "disableFiltrationTemporary got error: " + Log.getStackTraceString(e));
        }
    }

    private TextView locateSecondaryText(ConstraintSet constraintSet, int midLinkId, ConstraintLayout mainLayout) {
        TextView secondaryText = new TextView(this);
        secondaryText.setId(R.id.block_page_secondary_text);
        getCurrentBlocker().applyTextStyle(secondaryText);
        secondaryText.setTextColor(Color.parseColor((bottomPage ? "#000000" : StringResources.getTextColor())));
        // Untrusted pages show the secondary text in blue and make it open the support page.
        if (blockCause.equals("untrusted")) {
            secondaryText.setTextColor(Color.BLUE);
            secondaryText.setOnClickListener(view -> openSupportPage(view));
        }
        // Size 18 for admin, loader and filter-screen (type 13) pages, and 20 otherwise.
        secondaryText.setTextSize(adminRemovalPending || loaderOnly || getCurrentBlocker().getBlockType() == 13 ? 18 : 20);
        setMessageText(secondaryText);
        secondaryText.setGravity(getCurrentBlocker().getTextGravity());
        addViewToMainLayout(secondaryText, mainLayout);

        int i = secondaryText.getId();
        constraintSet.constrainHeight(i, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSet.constrainWidth(i, getCurrentBlocker().getTextWidth());
        constraintSet.connect(i, ConstraintSet.LEFT, 0, ConstraintSet.LEFT);
        constraintSet.connect(i, ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT);

        if (blockCause.equals("untrusted"))
            constraintSet.connect(i, ConstraintSet.TOP, midLinkId, ConstraintSet.BOTTOM);
        else {
            // The gap is 20 for admin removal, 120 for non-compact bottom pages and 50 otherwise.
            // Bottom pages measure from the anchor's top.
            int margin = adminRemovalPending ? 20 : bottomPage && !compactLayout ? 120 : 50;
            constraintSet.connect(i, ConstraintSet.TOP, midLinkId, bottomPage ? ConstraintSet.TOP : ConstraintSet.BOTTOM, margin);
        }

        return secondaryText;
    }

    public static int getBlockType() {
        return blockType;
    }

    private TextView locateSupportText(ConstraintSet constraintSet, int midLinkId, ConstraintLayout mainLayout) {
        TextView supportText = new TextView(this);
        supportText.setId(R.id.block_page_support_text);
        // The trailing newline adds an empty line below the text.
        supportText.setText(getResources().getString(R.string.block_screen_support_email_canopy) + "\n");
        supportText.setTextColor(Color.parseColor(StringResources.getTextColor()));
        supportText.setTextSize(15);
        supportText.setGravity(Gravity.CENTER_HORIZONTAL);
        addViewToMainLayout(supportText, mainLayout);

        int i = supportText.getId();
        constraintSet.constrainHeight(i, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSet.constrainWidth(i, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSet.connect(i, ConstraintSet.LEFT, 0, ConstraintSet.LEFT);
        constraintSet.connect(i, ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT);
        constraintSet.connect(i, ConstraintSet.TOP, midLinkId, ConstraintSet.BOTTOM, 20);

        return supportText;
    }

    public static BlockPage getCurrentBlocker() {
        return currentBlocker;
    }

    private TextView locateThirdText(ConstraintSet constraintSet, int midLinkId, ConstraintLayout mainLayout) {
        TextView thirdText = new TextView(this);
        thirdText.setId(R.id.block_page_third_text);

        // The reboot instruction is left empty while the lock-screen permanent block is active.
        String text = AdminActivity.PermanentBlock.isActiveWithLockScreen() ? "" : getResources().getString(R.string.block_cause_force_reboot_after_remove_admin_2);
        final SpannableString mainText = new SpannableString(text);
        mainText.setSpan(new StyleSpan(Typeface.BOLD), 0, mainText.length(), 0);
        thirdText.setText(mainText);

        thirdText.setTextColor(Color.parseColor(StringResources.getTextColor()));
        thirdText.setTextSize(25);
        thirdText.setGravity(Gravity.CENTER_HORIZONTAL);
        addViewToMainLayout(thirdText, mainLayout);

        int i = thirdText.getId();
        constraintSet.constrainHeight(i, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSet.constrainWidth(i, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSet.connect(i, ConstraintSet.LEFT, 0, ConstraintSet.LEFT, 50);
        constraintSet.connect(i, ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT, 50);
        // Placed 200 px below the secondary text and inset 50 px on each side.
        constraintSet.connect(i, ConstraintSet.TOP, midLinkId, ConstraintSet.BOTTOM, 200);

        return thirdText;
    }

    private LinearLayout createVerticalLayout() {
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        param.gravity = Gravity.CENTER;
        mainLayout.setLayoutParams(param);
        return mainLayout;
    }

    /**
     * order 1 is the bold black title (size 20), 2 the subtext with the app name, 3 the second
     * subtext. Each is tied top-to-top to the previous one with margins 50, 200 and 150.
     */
    private TextView locateVpnText(ConstraintLayout vpnLosesConnectionLayout, int linkTargetTopId, int order) {
        TextView vpnText = new TextView(this);

        String txt = order == 1 ? getResources().getString(R.string.block_cause_vpn_loses_connection) :
                order == 2 ? String.format(getResources().getString(R.string.block_cause_vpn_loses_connection_subtext), CyviFenApplication.AppInfo.getAppName()) :
                        getResources().getString(R.string.block_cause_vpn_loses_connection_subtext_2);

        final SpannableString mainText = new SpannableString(txt);
        if (order == 1)
            mainText.setSpan(new StyleSpan(Typeface.BOLD), 0, mainText.length(), 0);

        vpnText.setText(mainText);
        vpnText.setTextIsSelectable(true);
        vpnText.setTextColor(Color.parseColor(order == 1 ? "#000000" : StringResources.getTextColor()));
        vpnText.setTextSize(order == 1 ? 20 : 18);

        addViewToMainLayout(vpnText, vpnLosesConnectionLayout);

        ConstraintSet cs = new ConstraintSet();
        vpnText.setGravity(Gravity.CENTER_HORIZONTAL);
        cs.connect(vpnText.getId(), ConstraintSet.LEFT, 0, ConstraintSet.LEFT);
        cs.connect(vpnText.getId(), ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT);

        int margin = order == 1 ? 50 : order == 2 ? 200 : 150;
        cs.connect(vpnText.getId(), ConstraintSet.TOP, linkTargetTopId, ConstraintSet.TOP, margin);
        cs.constrainWidth(vpnText.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        cs.constrainHeight(vpnText.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        cs.applyTo(vpnLosesConnectionLayout);

        return vpnText;
    }

    private Button createWeightedButton(int btnTextId) {
        Button btn = createButton(btnTextId, null);

        // Weight 0.3 pairs with the 0.7 of the password field in the same row.
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT, 0.3f);
        mParams.rightMargin = 0;
        btn.setLayoutParams(mParams);

        return btn;
    }

    private void addVersionLabel(ConstraintLayout supportDataLayout) {
        TextView versionLabelView = new TextView(this);
        // A fixed label shown in place of the package name on type-12 pages.
        versionLabelView.setText("41.41");
        versionLabelView.setTextIsSelectable(true);
        versionLabelView.setTextColor(Color.parseColor("#919191"));
        versionLabelView.setTextSize(12);

        addViewToMainLayout(versionLabelView, supportDataLayout);

        ConstraintSet cs = new ConstraintSet();
        cs.connect(versionLabelView.getId(), ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT);
        cs.constrainWidth(versionLabelView.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        cs.constrainHeight(versionLabelView.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        cs.applyTo(supportDataLayout);
    }

    private RadioGroup getDisableOptionsGroup(LinkedHashMap options) {
        RadioGroup disableOptions = null;
        try {
            disableOptions = new RadioGroup(this);

            // A single state (enabled) with one color tints every radio circle.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_enabled}, // enabled
            };
            int[] colors = new int[]{
                    getResources().getColor(R.color.button_bkg_color_flavors)
            };
            ColorStateList colorList = new ColorStateList(states, colors);
            Iterator<Map.Entry> opt = options.entrySet().iterator();
            Map.Entry entry;
            RadioButton radioButton;
            while (opt.hasNext()) {
                entry = opt.next();
                radioButton = new RadioButton(this);
                radioButton.setId((Integer) entry.getKey());
                radioButton.setText((Integer) ((Pair) entry.getValue()).first);
                radioButton.setButtonTintList(colorList);
                // The 10-minute option starts checked, so the group has a selection even if the
                // user picks none.
                if ((Integer) entry.getKey() == R.id.screen_filtration_disable_10_id)
                    radioButton.setChecked(true);
                disableOptions.addView(radioButton);
            }
        } catch (Exception ee) {
            AppLogger.log(TAG, "getDisableOptionsGroup got error: " + ee);
        }
        return disableOptions;
    }

    private ConstraintLayout createVpnLosesConnectionLayout() {
        ConstraintLayout layout = new ConstraintLayout(this);
        layout.setPadding(20, 20, 20, 20);

        TextView mainText;

        // Each text is chained to the previous one's id, starting from the parent (0).
        mainText = locateVpnText(layout, 0, 1);
        mainText = locateVpnText(layout, mainText.getId(), 2);
        locateVpnText(layout, mainText.getId(), 3);

        return layout;
    }

    public static Handler getHandler() {
        return handler;
    }

    private static void onShowingPageFail(boolean noInternet, int blockType) {
        try {
            // The failure close button appears once: if it is already visible, later calls stop
            // here.
            Button closeButton = mainLayout.findViewById(R.id.blocker_close_button);
            if (closeButton.isShown()) // already shown by an earlier call
                return;

            AppLogger.log(TAG, "onShowingPageFail called - internetError: " + noInternet);
            // Called from timer threads, so showing the button is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                showFailureCloseButton(noInternet, closeButton, blockType);
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the blocked app's icon, or an empty image when there is no package, the page is
     * permanent or keyguard, or no icon exists. Loaded icons are cached per package.
     */
    private ImageView getIcon() {
        ImageView imgView = new ImageView(this);
        try {
            String packageName = blockedPackage;
            if (!Utils.isEmpty(packageName) && blockState != BlockState.PERMANENT && blockState != BlockState.KEYGUARD) {
                Drawable icon = (Drawable) DrawableCache.getInstance().get(packageName);
                if (icon == null) {
                    icon = Utils.getAppIcon(packageName);
                    DrawableCache.getInstance().put(packageName, icon);
                }
                if (icon == null)
                    return imgView;

                int iconHeight = icon.getIntrinsicHeight();
                // scale down large icons
                if (iconHeight > 210) {
                    try {
                        Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
                        double height = iconHeight;
                        double scale = 192.0 / height;
                        icon = new BitmapDrawable(getResources(),
                                Bitmap.createScaledBitmap(bitmap, (int) (icon.getIntrinsicWidth() * scale),
                                        (int) (scale * height), true));
                    } catch (Throwable t) {
                        AppLogger.logDebug("DynamicScreens", "addIcoToLayout - resize got error: " + t);
                    }
                }
                imgView = new ImageView(this);
                imgView.setImageDrawable(icon);
                return imgView;
            }
            return imgView;
        } catch (Throwable t) {
            AppLogger.log(TAG, "On 'getIcon' " + t);
            return imgView;
        }
    }

    public static void onWebSitePageFinished(boolean pageShowed, int blockType) {
        AppLogger.log(TAG, "onWebSitePageFinished called - pageShowed: " + pageShowed + ",blockType: " + blockType);
        // A negative type is treated as 11.
        if (blockType < 0)
            blockType = 11;

        if (pageShowed) {
            // keep the loader visible for at least 2 seconds
            long remaining = 2000L - (SystemClock.elapsedRealtime() - lastShownTime);
            if (remaining > 0L)
                SystemClock.sleep(remaining);

            dismissPage(blockType, null);
        } else {
            // A failed load shows the close button with the no-connection text.
            onShowingPageFail(true, blockType);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Obtained once per service instance and stored in the static field.
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            int blockType = intent.getIntExtra("BlockType", -1);
            // With no type in the intent: a lock-screen permanent block gives 2, a reboot demand
            // gives 9, any other permanent block gives 10, and no permanent block gives 0.
            if (blockType == -1)
                if (AdminActivity.PermanentBlock.isActive())
                    if (AdminActivity.PermanentBlock.isActiveWithLockScreen())
                        blockType = 2;
                    else if (AdminActivity.PermanentBlock.isActiveWithRebootDemand())
                        blockType = 9;
                    else
                        blockType = 10;
                else blockType = 0;

            // Chromebooks use the compact margins throughout the layout code.
            compactLayout = DeviceInfo.isChromeBook();

            // The request is queued first and the top of the queue becomes the candidate, so a
            // higher-priority page already waiting can win over this intent.
            BlockQueue.getInstance().enqueue(intent, blockType);
            BlockPage candidate = BlockQueue.getInstance().getTop();
            int decision = resolveBlockDecision(candidate);

            // Decision 1 means the current page is still shown and not dismissed: a request of its
            // type rebuilds it in place with the new intent, and any other request is handled as
            // decision 2. Decision 2 means the queue top becomes the current page. Decision 0
            // leaves the new request queued and shows nothing.
            boolean rebuildCurrentBlock = decision == 1 && getCurrentBlocker().getBlockType() == blockType, showPendingBlock = decision != 0;
            if (!showPendingBlock)
                return START_REDELIVER_INTENT;

            if (rebuildCurrentBlock) {
                // The rebuilt page keeps its identity and window params. The new extras are read
                // from this intent below.
                getCurrentBlocker().updateIntent(intent);
            } else {
                setCurrentBlocker(candidate);
                // From here on the type and extras come from the page actually being shown, not
                // necessarily from the intent that started the service.
                intent = candidate.getIntent();
                blockType = candidate.getBlockType();
            }

            try {
                setBlockType(blockType);
                // Absent extras are turned into empty strings so the equals checks and length
                // tests elsewhere do not meet null.
                blockedPackage = intent.getStringExtra("BlockedPackage");
                try {
                    if (blockedPackage == null)
                        blockedPackage = "";
                    blockCause = intent.getStringExtra("BlockCause");
                    if (blockCause == null)
                        blockCause = "";
                    blockUrl = intent.getStringExtra("BlockUrl");
                    if (blockUrl == null)
                        blockUrl = "";

                    this.loaderOnly = intent.getBooleanExtra("loaderOnly", false);
                    // Only types 5, 6, 7 and 8 are full pages. Every other type, 12 and 13
                    // included, gets the bottom-page layout.
                    this.bottomPage = !(BlockerPopupService.blockType == 6 ||
                            BlockerPopupService.blockType == 7 ||
                            BlockerPopupService.blockType == 8 ||
                            BlockerPopupService.blockType == 5);
                } catch (Throwable ignored) {
                }
            } catch (Throwable ignored) {
            }

            // Type 2 becomes developer mode only with cause "adb". Other type-2 pages and unlisted
            // types fall to REGULAR.
            if (BlockerPopupService.blockType == 3)
                BlockerPopupService.setBlockState(BlockState.NATIV_BEFORE_INSTALATION);
            else if (BlockerPopupService.blockType == 4)
                BlockerPopupService.setBlockState(BlockState.HIGH_LEVEL_EXPIRED);
            else if (BlockerPopupService.blockType == 9 || BlockerPopupService.blockType == 12)
                BlockerPopupService.setBlockState(BlockState.KEYGUARD);
            else if (BlockerPopupService.blockType == 10 || BlockerPopupService.blockType == 6)
                BlockerPopupService.setBlockState(BlockState.PERMANENT);
            else if (BlockerPopupService.blockType == 2 && blockCause.equals("adb"))
                BlockerPopupService.setBlockState(BlockState.DEVELOPER_MODE_ENABLED);
            else if (BlockerPopupService.blockType == 5)
                BlockerPopupService.setBlockState(BlockState.ACCESS_POINT_MODE);
            else if (BlockerPopupService.blockType == 7 || BlockerPopupService.blockType == 8)
                BlockerPopupService.setBlockState(BlockState.MEDIA);
            else if (BlockerPopupService.blockType == 13)
                BlockerPopupService.setBlockState(BlockState.FILTER_SCREEN);
            else
                BlockerPopupService.setBlockState(BlockState.REGULAR);

            // Counted before the build, so the build on the start that reaches sessionLimit
            // already shows the password field.
            sessionCount++;
            // A fresh handler is bound to the looper of the thread running onStartCommand.
            handler = new Handler(this::handleMessage);
            wrapMainLayout(blockType);

            // The new views went into the already attached root, so there is no need to detach and
            // add it again.
            if (rebuildCurrentBlock)
                return START_REDELIVER_INTENT;

            try {
                // addView throws for a view that is already attached, so the root is detached
                // first. A failure here only means it was not attached.
                windowManager.removeView(mainLayout);
            } catch (Throwable ignored) {
                // Not really an issue
            }

            // Opaque, laid out over the whole screen including overscan, and left focusable so the
            // password fields can take input.
            final WindowManager.LayoutParams params = createWindowLayoutParams(BlockerPopupService.blockState == BlockState.KEYGUARD,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.OPAQUE, false);

            windowManager.addView(BlockerPopupService.mainLayout, params);
            AppsDetector.setBlockPageVisible(true);
            // Saved so message 254 can re-add the page with the same window settings.
            currentBlocker.setWindowParams(params);

            // Example: elapsedRealtime 3725000 ms is minute 62. A start in a later minute than
            // lastMinute, or the start that reaches the limit, resets the count.
            int currMinute = (int) (SystemClock.elapsedRealtime() / 60000);
            if (sessionCount == sessionLimit || lastMinute < currMinute) {
                lastMinute = currMinute;
                sessionCount = 0;
            }
        } catch (Throwable t) {
            // Any failure clears the whole queue and tries to remove the window.
            dismissPage(-1, null);
            AppLogger.log(TAG, "On 'onStartCommand' (has permission? " + OverlayPermission.isOverlayGranted() + "): " + t);
        } finally {
            // Runs on every path, the early returns included, so the service always enters the
            // foreground after a start.
            ServiceHelper.startForeground(this, intent, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
            AppLogger.logInfo(TAG, "BlockerPopupService type=" + blockType + ", url=" + blockUrl + ", pkg=" + blockedPackage + ", cause=" + blockCause);
            BlockerPopup.setLastBlockTime(SystemClock.elapsedRealtime());
        }

        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Captures the block type when the button is built. Filter, developer and access-point pages
     * get their own handlers, and all other states use the default close.
     */
    private View.OnClickListener getCloseButtonListener() {
        int blockType = getBlockType();
        View.OnClickListener listener = view -> onDefaultCloseClick(blockType, view);
        switch (blockState) {
            case FILTER_SCREEN:
                listener = view -> onFilterCloseClick(blockType, view);
                break;
            case DEVELOPER_MODE_ENABLED:
                listener = view -> onDeveloperCloseClick(blockType, view);
                break;
            case ACCESS_POINT_MODE:
                listener = BlockerPopupService::onAccessPointCloseClick;
                break;
            default:
                break;
        }
        return listener;
    }

    private void openWebSite(boolean withLoader, int blockType) {
        String url = blockUrl;
        Intent intent = WebSite.newIntentSimple(getApplicationContext(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (url != null && url.length() > 0) {
            // The extra key is the string form of WebSite.class followed by ".url", so the reader
            // must build the key the same way.
            intent.putExtra(WebSite.class + ".url", url);
        }
        if (withLoader)
            intent.putExtra("WITH_LOADRE", true).putExtra("BlockType", blockType);

        Utils.startActivitySimple(getApplicationContext(), intent);
    }

    /**
     * margins must hold four values: left, top, right, bottom. The field masks input as a
     * password. Both the accept button and the Enter key run checkPasswordInput.
     */
    private EditText createPasswordEditText(
            Runnable onPasswordOk,
            Button allowButton,
            TextView mainText,
            int textSize,
            int gravity,
            int width,
            int... margins
    ) {
        EditText passwordInput = LayoutInflater.from(this).inflate(R.layout.my_edit_text, null).findViewById(R.id.my_edit_text_id);
        passwordInput.setHintTextColor(Color.GRAY);
        passwordInput.setHint(R.string.blocker_service_pass_feed_text);
        passwordInput.setTextColor(Color.parseColor(StringResources.getTextColor()));

        passwordInput.setTextSize(textSize);
        passwordInput.setGravity(gravity);
        passwordInput.setMinimumWidth(200);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        LinearLayout.LayoutParams passwordInputParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.7f);
        passwordInputParam.setMargins(margins[0], margins[1], margins[2], margins[3]);
        passwordInput.setLayoutParams(passwordInputParam);

        View.OnClickListener passwordAcceptedListener = v -> checkPasswordInput(passwordInput, mainText, onPasswordOk, v);
        allowButton.setOnClickListener(passwordAcceptedListener);

        // check password on enter key is pressed.
        passwordInput.setOnKeyListener((view, keyCode, event) -> onPasswordKey(passwordAcceptedListener, view, keyCode, event));

        return passwordInput;
    }

    private LinearLayout prepareInnerMainLayout() {
        // Reused across builds, and its old children are removed so the new page replaces them.
        if (innerLayout == null) {
            innerLayout = new LinearLayout(this);
            innerLayout.setId(R.id.blocker_inner_main_layout);
        } else {
            innerLayout.removeAllViews();
        }

        try {
            int bkColor = getResources().getColor(R.color.background_color_top);
            innerLayout.setBackgroundColor(bkColor);
            // Also resets backgroundColor to the top color; createFooterLayout may change it later
            // in the same build.
            backgroundColor = bkColor;

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            innerLayout.setLayoutParams(param);
            innerLayout.setOrientation(LinearLayout.VERTICAL);
        } catch (Throwable t) {
            AppLogger.log(TAG, "On 'prepareInnerMainLayout' " + t);
        }

        return innerLayout;
    }

    /**
     * Only sets the constraints and looks of the button. The caller adds it to the layout and
     * attaches the click listener.
     */
    private Button createDisableFiltrationButton(ConstraintSet constraintSet, int midLinkId) {
        Button showDisableOptionsButton = new Button(this);
        showDisableOptionsButton.setId(R.id.screen_filtration_show_disable_panel_button_id);
        showDisableOptionsButton.setBackgroundColor(Color.TRANSPARENT);
        showDisableOptionsButton.setTextColor(Color.parseColor(StringResources.getTextColor()));
        showDisableOptionsButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getCurrentBlocker().getButtonTextSize());
        showDisableOptionsButton.setTransformationMethod(null);
        showDisableOptionsButton.setText(R.string.screen_filtration_enable_diabling);

        int buttonId = showDisableOptionsButton.getId();
        constraintSet.connect(buttonId, ConstraintSet.START, 0, ConstraintSet.START, 100);
        constraintSet.connect(buttonId, ConstraintSet.END, 0, ConstraintSet.END, 100);
        constraintSet.connect(buttonId, ConstraintSet.TOP, midLinkId, ConstraintSet.BOTTOM, 10);
        constraintSet.constrainWidth(buttonId, 0);
        constraintSet.constrainHeight(buttonId, ConstraintLayout.LayoutParams.WRAP_CONTENT);

        return showDisableOptionsButton;
    }

    /**
     * Set from the block type in onStartCommand: 3 before installation, 4 high level expired, 9
     * and 12 keyguard, 10 and 6 permanent, 2 with "adb" developer mode, 5 access point, 7 and 8
     * media, 13 filter screen.
     */
    public enum BlockState {
        REGULAR,
        PERMANENT,
        KEYGUARD,
        DEVELOPER_MODE_ENABLED,
        NATIV_BEFORE_INSTALATION,
        HIGH_LEVEL_EXPIRED,
        ACCESS_POINT_MODE,
        MEDIA,
        FILTER_SCREEN
    }

    /**
     * Package-to-icon cache shared by every build. Before an insert, a map holding more than 100
     * entries is emptied, so it never holds more than 101.
     */
    public static class DrawableCache extends HashMap {
        private static DrawableCache instance;

        public static HashMap getInstance() {
            return instance == null ? (instance = new DrawableCache()) : instance;
        }

        public Drawable putDrawable(String key, Drawable value) {
            if (size() > 100)
                clear();

            return (Drawable) super.put(key, value);
        }

        @Override
        public Object put(Object key, Object value) {
            // Every put goes through putDrawable, so the size cap also applies to generic puts. A
            // non-Drawable value throws ClassCastException.
            return putDrawable((String) key, (Drawable) value);
        }
    }

    /**
     * Allowance with an absolute end time fixed at construction and an optional cap on uses.
     * Subclasses decide through isAllowed whether it applies at all.
     */
    public static abstract class TimedAllowance {
        private final long expiresAt;
        private final int maxUses;
        private int useCount = 0;

        protected abstract boolean isAllowed();

        protected TimedAllowance(long expirationDuration) {
            this(expirationDuration, Integer.MAX_VALUE);
        }

        TimedAllowance(long expirationDuration, int maxUses) {
            // Example: created at elapsed time 1000000 ms with 60000 ms gives expiresAt 1060000.
            // After that isExpired returns true.
            this.expiresAt = SystemClock.elapsedRealtime() + expirationDuration;
            this.maxUses = maxUses;
        }

        final boolean tryUse() {
            // A use is counted only when the allowance is granted, so refused calls do not use up
            // the cap.
            boolean allow = isAllowed() && !isExpired();
            if (allow) useCount++;
            return allow;
        }

        boolean isExpired() {
            // Expired once the clock passes expiresAt or the uses reach maxUses.
            return this.expiresAt < SystemClock.elapsedRealtime() || this.useCount >= this.maxUses;
        }
    }

    public static class PageStyle {
        public final int textRes;
        public final int maxLines;
        public final int width;
        public final int textSize;
        public final int[] padding;

        /**
         * Defaults: the close text, one line, wrap-content width, size 25 and 20 px padding on
         * every side.
         */
        public PageStyle() {
            this.textRes = R.string.button_close;
            this.maxLines = 1;
            this.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            this.textSize = 25;
            this.padding = new int[]{20, 20, 20, 20};
        }

        public static void applyPadding(View v, int... padding) {
            boolean isRtlDirection = DeviceInfo.isHebrewLanguage();
            // padding is read as left, top, right, bottom. For Hebrew the left and right values
            // are swapped.
            v.setPadding(padding[isRtlDirection ? 2 : 0], padding[1], padding[isRtlDirection ? 0 : 2], padding[3]);
        }

        public PageStyle(int textRes, int maxLines, int width, int textSize, int[] padding) {
            this.textRes = textRes;
            this.maxLines = maxLines;
            this.width = width;
            this.textSize = textSize;
            this.padding = padding;
        }
    }
}
