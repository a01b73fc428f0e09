/*
 * Runs a sequence of consent screens inside one Activity. show() builds the disclosures from the
 * texts that Utils.getDisclaimer returns, and showCurrent then renders the current one and wires
 * its buttons. Agreeing, or refusing a refusable item, moves a shared iterator forward, while
 * refusing a non-refusable item hands off to the application's decline handler. The last
 * disclosure is shown with the caller's own agree listener; without that listener the app is
 * started directly through RunAppTask. The static flags and the isAccessibilityAccepted and
 * isAdminAccepted checks let other code read the recorded choices.
 */
package com.cyvifen.android.netsvpn;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.utils.Utils;

import con.netspark.mobile.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import logging.AppLogger;
import ui.Layouts;

public class DisclosureManager {

    /**
     * Weak reference to the most recently constructed manager, so the static onDisagree handler
     * can reach it without this class holding the Activity alive.
     */
    private static WeakReference instanceRef;
    /**
     * When false, isAccessibilityAccepted and isAdminAccepted report acceptance without reading
     * preferences.
     */
    public static boolean disclaimersEnabled = true;
    public static boolean disclaimersSkipped = false;


    private final int layoutId;
    public final boolean hasLayout;
    private final Activity activity;
    private final View.OnClickListener agreeListener;
    private final Intent intent;
    /**
     * currentDisclosure is always the element last returned by this iterator, so hasNext() being
     * false means the current item is the last one.
     */
    private Iterator disclosureIterator;
    private DisclosureObject currentDisclosure;
    public ArrayList disclosures;
    Resources resources;

    public DisclosureManager(Activity activity, View.OnClickListener agreeListener, Intent intent) {
        this.activity = activity;
        this.agreeListener = agreeListener;
        this.intent = intent;
        instanceRef = new WeakReference(this);
        resources = activity.getResources();

        // getIdentifier returns 0 when the resource is absent, so hasLayout chooses between this
        // layout and the view built by Layouts.LayoutResolver.
        layoutId = getResourceId("layout", "disclaimer_layout");
        hasLayout = (layoutId > 0);
    }

    /**
     * Rebuilds the list on every call and adds each disclosure only when its text is non-null; the
     * order accessibility, admin, privacy is the order of display. With no texts at all,
     * currentDisclosure keeps its earlier value, which is null on the first call.
     */
    private void buildDisclosures() {
                disclosures = new ArrayList<>();
        String accessibilityDisclaimer = Utils.getDisclaimer(activity, "accessibilityDisclaimer");
        if (accessibilityDisclaimer != null)
                disclosures.add(new DisclosureObject("Accessibility", R.string.disclaimer_acc_title, accessibilityDisclaimer, true) {
            @Override
            public void onAccept() {
                        // Stores the flag both in InstallationFlow's cache and under the
                        // preference key that isAccessibilityAccepted reads, so both sources
                        // agree.
                        InstallationFlow.accessibilityAccepted = accepted;
                        PrefsStore.getInstance().putBoolean("setAccessibility", accepted);
                    }
                });

        String adminDisclaimer = Utils.getDisclaimer(activity, "adminDisclaimer");
        if (adminDisclaimer != null)
                disclosures.add(new DisclosureObject("Admin", R.string.disclaimer_admin_title, adminDisclaimer, true) {
            @Override
            public void onAccept() {
                        InstallationFlow.adminAccepted = accepted;
                        PrefsStore.getInstance().putBoolean("setAdmin", accepted);
                    }
                });

        String privacyDisclaimer = Utils.getDisclaimer(activity, "privacyDisclaimer");
        if (privacyDisclaimer != null)
                disclosures.add(new DisclosureObject("userAgree", R.string.disclaimer_privacy_title, privacyDisclaimer, false) {
            @Override
            public void onAccept() {
                        CyviFenApplication.instance.onUserAgreed();
                        NsVpnClient.runApp(activity, intent); // run the app
                    }
                });

        // The iterator is taken only after all adds, because changing the ArrayList afterwards
        // would make the next advance throw.
        disclosureIterator = disclosures.iterator();

        // get the first disclosure
        if (disclosureIterator.hasNext()) {
                currentDisclosure = (DisclosureObject) disclosureIterator.next();
        }
    }

    public static DisclosureManager getInstance() {
        return (DisclosureManager) instanceRef.get();
    }

    public static boolean isAccessibilityAccepted() {
        // With disclaimers disabled, acceptance is assumed. Otherwise the preference is read once
        // and cached in InstallationFlow.accessibilityAccepted.
        if (!disclaimersEnabled) return true;

        if (InstallationFlow.accessibilityAccepted == null) {
            InstallationFlow.accessibilityAccepted = PrefsStore.getBoolean("setAccessibility", false);
        }
        return InstallationFlow.accessibilityAccepted;
    }

    public static boolean isAdminAccepted() {
        if (!disclaimersEnabled) return true;

        if (InstallationFlow.adminAccepted == null) {
            InstallationFlow.adminAccepted = PrefsStore.getBoolean("setAdmin", false);
        }
        return InstallationFlow.adminAccepted;
    }

    private boolean isLastDisclosure() {
        return !disclosureIterator.hasNext();
    }

    /**
     * Example with three disclosures: agreeing on accessibility marks it accepted and moves to
     * admin, which still has privacy after it, so admin is shown with onAgree again. Agreeing
     * there moves to privacy, the last item, which is shown with the caller's listener.
     */
    private void onAgree(View view) {
        setCurrentAccepted(true);
        advanceDisclosure();
        showCurrent(false);
    }

    /**
     * Static, so it reaches the manager through getInstance; a refusable item is marked refused
     * and skipped by calling showCurrent(true).
     */
    private static void onDisagree(View view) {
        if (DisclosureManager.getInstance().isCurrentRefusable()) {
                DisclosureManager.getInstance().showCurrent(true);
        } else {
                CyviFenApplication.instance.onDisclaimerDeclined();
        }
    }

    /**
     * recreate rebuilds the Activity so that strings and resources are reloaded under the new
     * configuration.
     */
    private void onLanguageSwitch(Activity activity, View view) {
        switchLanguageToHebrew(activity);
        activity.recreate();
    }

    /**
     * Any failure here, such as findViewById returning null, is logged instead of thrown.
     */
    private static void applyLayoutDirection(Activity activity, int viewId, int layoutDirection) {
        View view = null;
        try {
                view = activity.findViewById(viewId);
                view.setLayoutDirection(layoutDirection);
            } catch (Exception e){
                AppLogger.logError("DisclosureManager", "switchLanguageToHebrew got error(" + view + ","
                                                     + layoutDirection + "): " + e);
            }
    }

    private void advanceDisclosure() {
        if (disclosureIterator.hasNext()) {
                currentDisclosure = (DisclosureObject) disclosureIterator.next();
        }
    }

    /**
     * Toggles the locale: a Hebrew one ("iw" or "he") becomes en_US with left-to-right layout, and
     * anything else becomes iw_IL with right-to-left.
     */
    private void switchLanguageToHebrew(Activity activity) {
        Locale currentLocale = activity.getResources().getConfiguration().locale;
        Locale newLocal;
        int layoutDirection;

        if (currentLocale.getLanguage().equals("iw") || currentLocale.getLanguage().equals("he")) {
            newLocal = new Locale("en", "US");
            layoutDirection = View.LAYOUT_DIRECTION_LTR;
        } else {
            //set Hebrew
            newLocal = new Locale("iw", "IL");
            layoutDirection = View.LAYOUT_DIRECTION_RTL;
        }

        AppLogger.logInfo("DisclosureManager", "switchLanguageToHebrew - currentLocale: " +
                currentLocale + ", newLocal: " + newLocal);
        Configuration config = new Configuration();
        config.setLocale(newLocal);

        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());


        final int viewId = getResourceId("id", "disclaimer_layout_id");
        final int layoutDirectionFinal = layoutDirection;
        // Applies the direction from a global layout listener, so it runs once the view tree is
        // laid out and not before.
        activity.findViewById(viewId).getViewTreeObserver().addOnGlobalLayoutListener(
           () -> {
                       applyLayoutDirection(activity, viewId, layoutDirectionFinal);
                   }
        );
    }

    public void setCurrentAccepted(boolean accepted) {
        currentDisclosure.accepted = accepted;
    }

    public boolean isCurrentRefusable() {
        return currentDisclosure.refusable;
    }

    public String getCurrentBody() {
        return currentDisclosure.body;
    }

    public int getCurrentTitle() {
        return currentDisclosure.titleResId;
    }

    public int getResourceId(String type, String name) {
        // The package name is fixed, so lookups always search that package's resources whatever
        // the Activity's own package is.
        return resources.getIdentifier(name, type, "con.netspark.mobile");
    }

    public void show() {
        try {
                buildDisclosures();
                showCurrent(false);
            } catch (Exception e) {
                AppLogger.logDebug("DisclosureManager", "ShowDisclosures failed: " + e);
            }
    }

    /**
     * doDisagree matters only when another disclosure follows; on the last item the caller's
     * listener is shown either way. Without an agreeListener no screen is shown, and RunAppTask is
     * run with the stored intent.
     */
    public void showCurrent(boolean doDisagree) {
        if (agreeListener != null) {
                if (isLastDisclosure()) {
                    showDisclaimer(activity, agreeListener);
                }
                else {
                    if (doDisagree) {
                        setCurrentAccepted(false);
                        advanceDisclosure();
                        showCurrent(false);
                    } else {
                        showDisclaimer(activity, view -> onAgree(view));
                    }
                }
            } else {
                try {
                    new NsVpnClient.RunAppTask(activity).execute(intent);
                } catch (Throwable e) {
                    AppLogger.logDebug("DisclosureManager", "MyAsyncTask().execute get error: " + e);
                }
            }
    }

    public void showDisclaimer(Activity activity, View.OnClickListener agreeListener) {
        // The built view receives only the given listener; the disagree and language buttons are
        // wired only in the resource layout.
        if (!hasLayout) {
                // old disclaimer
                activity.setContentView(Layouts.LayoutResolver.buildView(agreeListener, "disclaimer"));
            } else {
                // new disclaimer
                try {
                    // Title and body come from currentDisclosure; a missing view or a null current
                    // item throws inside the try and is only logged.
                    activity.setContentView(layoutId);
                    ((TextView) activity.findViewById(getResourceId("id", "disclaimer_title"))).setText(getCurrentTitle());
                    ((TextView) activity.findViewById(getResourceId("id", "disclaimer_body"))).setText(getCurrentBody());
                    activity.findViewById(getResourceId("id", "btnAgree")).setOnClickListener(agreeListener);
                    activity.findViewById(getResourceId("id", "btnDisagree")).setOnClickListener(view -> onDisagree(view));
                    activity.findViewById(getResourceId("id", "languageSwitcher")).setOnClickListener(view -> onLanguageSwitch(activity, view));
                } catch (Exception e) {
                    AppLogger.logError("DisclosureManager", "showNewDisclaimer got error: " + Log.getStackTraceString(e));
                }
            }
    }

    /**
     * One consent item. Subclasses supply onAccept, and the manager sets accepted as the user
     * answers; key is read only by toString.
     */
    public static abstract class DisclosureObject {
        private final String body;
        protected final int titleResId;
        public boolean accepted = false;
        boolean refusable;
        private final String key;

        public DisclosureObject(String Key, int title, String Body, boolean disclosurePossiblyRefuse) {
                body = Body;
                titleResId = title;
                refusable = disclosurePossiblyRefuse;
                key = Key;
        }

        public abstract void onAccept();

        @Override
        public String toString() {
                return "DisclosureObject{" +
                        "title='" + titleResId + '\'' +
                        ", key='" + key + '\'' +
                        ", accept=" + accepted +
                        ", disclosurePossiblyRefuse=" + refusable +
                        '}';
        }
    }
}
