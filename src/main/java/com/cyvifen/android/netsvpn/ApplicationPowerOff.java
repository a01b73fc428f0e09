package com.cyvifen.android.netsvpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.utils.Utils;

import con.netspark.mobile.R;

import logging.AppLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ApplicationPowerOff extends HiddenActivity {

    static PackageManager packageManager;
    static final Map excludedComponents = new HashMap<ComponentType, Set<ComponentName>>();

    private void exitApp() {
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private static boolean setComponentState(String name, Context c, int state, String compName) {
        String stateName = getStateName(state);
        ComponentName cn = new ComponentName(c, name);
        String logTitle = "try to " + stateName + " "+ name + "(" + compName + "): " + cn;
        try {
            AppLogger.info("ApplicationPowerOff", logTitle);
            packageManager.setComponentEnabledSetting(cn, state, PackageManager.DONT_KILL_APP);
            return true;
        } catch (Throwable e) {
            AppLogger.info("ApplicationPowerOff", "Error in " + logTitle + ": " + e);
            e.printStackTrace();
            return false;
        }
    }

    private static String getStateName(int state) {
        switch (state) {
            case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
                return "DEFAULT";
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                return "DISABLED";
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
                return "DISABLED_USER";
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
                return "DISABLED_UNTIL_USED";
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                return "ENABLED";
            default:
                return "noAction";
        }
    }

    private static String getPrefKey(ComponentType typeComp) throws Exception {
        switch (typeComp) {
            case ACTIVITIES:
                return "GET_ALL_ACTIVITIES";
            case SERVICES:
                return "GET_ALL_SERVICES";
            case RECEIVERS:
                return "GET_ALL_RECEIVERS";
            default:
                throw new Exception("My Exception: invalid typeComp");
        }
    }

    private static ComponentInfo[] getComponents(ComponentType typeComp, PackageManager pm) throws Exception {
        switch (typeComp) {
            case ACTIVITIES:
                return pm.getPackageInfo(CyviFenApplication.getAppPackageName(), PackageManager.GET_ACTIVITIES).activities;
            case SERVICES:
                return pm.getPackageInfo(CyviFenApplication.getAppPackageName(), PackageManager.GET_SERVICES).services;
            case RECEIVERS:
                return pm.getPackageInfo(CyviFenApplication.getAppPackageName(), PackageManager.GET_RECEIVERS).receivers;
            default:
                throw new Exception("My Exception: invalid typeComp");
        }
    }

    private static boolean isExcluded(ComponentType typeComp, ComponentInfo ci) {
        if (!excludedComponents.containsKey(typeComp)) return false;
        Set<ComponentName> setComp = (Set<ComponentName>) excludedComponents.get(typeComp);
        return setComp != null && setComp.size() >= 1 && setComp.contains(ci.name);
    }


    static void setAllComponentsState(int state, Context context, boolean isRestore, ComponentType... components) {
        if (packageManager == null) packageManager =
                context.getPackageManager();

        ComponentType[] typesComponents = components != null ? components : ComponentType.values();
        for (ComponentType cType : typesComponents) {

            try {
                String prefKey = getPrefKey(cType);
                String compName = prefKey.split("_")[2].toLowerCase();
                if (packageManager == null) packageManager = context.getPackageManager();

                if (!isRestore) {
                    try {
                        Set<String> componentNames = new HashSet<String>();
                        for (ComponentInfo componentInfo : getComponents(cType, packageManager)) {
                            if (isExcluded(cType, componentInfo))
                                continue;

                            if(setComponentState(componentInfo.name, context, state, compName)) {
                                componentNames.add(componentInfo.name);
                            }
                        }
                        boolean committed =
                                PrefsStore.getInstance().commitStringSet(prefKey, componentNames);
                        AppLogger.info("ApplicationPowerOff", "Commit Set of " + compName + "(" + (committed ? "success" : "fail") +"):\n"+ componentNames);
                    } catch (Throwable e) {
                        AppLogger.info("ApplicationPowerOff", "Error in getPackageInfo GET_SERVICES: " + e);
                        e.printStackTrace();
                    }
                } else {
                    Set<String> stringSet = PrefsStore.getStringSet(prefKey, null);
                    try {
                        if (stringSet == null) {
                            AppLogger.info("ApplicationPowerOff", "try to enabled all " + compName + ",but Set is null");
                            continue;
                        }
                        else {
                            AppLogger.info("ApplicationPowerOff", "try to enabled all " + compName + ":\n"+ stringSet);
                        }

                        for (String nameComp : stringSet) {
                            setComponentState(nameComp, context, state, compName);
                        }
                    } catch (Throwable e) {
                        AppLogger.info("ApplicationPowerOff", "Error in enableSettingAllServices by Set: " + e);
                        e.printStackTrace();
                    }
                }

            } catch(Throwable e) {
                AppLogger.info("ApplicationPowerOff", "Error in enableSettingAllServices: " + e);
                e.printStackTrace();
            }
        }
    }


    public void cancelClick(View view) {
        AppLogger.info("ApplicationPowerOff", "cancelClick");
        exitApp();
    }

    public void okClick(View view) {
        AppLogger.info("ApplicationPowerOff", "okClick");
        CyviFenApplication.messagingEnabled = (CyviFenApplication.appVersionCode <= 19999);
        try {
            PackageManager pm = getPackageManager();
            // a null array restores all component types
            setAllComponentsState(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, this, true, (ComponentType[]) null);

            Intent mStartActivity = pm.getLaunchIntentForPackage(getBaseContext().getPackageName());
            if (mStartActivity != null) {
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mStartActivity.setAction("re-runAppBySelf");
                Utils.startActivitySimple(this, mStartActivity);
            }

        } catch (Throwable e) {
            AppLogger.info("ApplicationPowerOff", "Error on okClick: " + e);
            e.printStackTrace();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        exitApp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
        }catch (Exception ignored) { }
        AppLogger.info("ApplicationPowerOff", "onCreate");
        setContentView(R.layout.activity_application_power_off);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLogger.info("ApplicationPowerOff", "onDestroy");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppLogger.info("ApplicationPowerOff", "onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.info("ApplicationPowerOff", "onResume");
    }


    public enum ComponentType {ACTIVITIES, SERVICES, RECEIVERS }
}
