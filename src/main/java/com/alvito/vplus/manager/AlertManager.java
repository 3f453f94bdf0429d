package com.alvito.vplus.manager;

import android.app.Activity;
import android.content.ContextWrapper;

import com.alvito.vplus.data.Alert;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.ini4j.Ini;
import org.ini4j.Profile;

/**
 * This class controls the display of Alert messages to the user
 */
public class AlertManager {
    private static WeakReference<AlertManager> weakAlertManager = null;
    private final Activity activity;
    private final List<Alert> alertList = new LinkedList<>();
    private List<String> ignoredAlert = new LinkedList<>();
    private Ini alertIni;

    /**
     * Opens alert.ini in the app's files directory, creating it on first run. On an IOException
     * alertIni stays null; Java assertions are off unless enabled, so the assert does not stop
     * that.
     */
    private AlertManager(Activity activity) {
        this.activity = activity;
        try {
            ContextWrapper cx = new ContextWrapper(activity);
            File file = new File(cx.getFilesDir() + "/alert.ini");
            if (!file.exists()) {
                file.createNewFile();
            }
            alertIni = new Ini(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        assert alertIni != null;
    }

    /**
     * Adds an Alert message to be displayed to the user on queue
     *
     * @param alert
     *          the alert to be shown
     * @return false if the Alert is marked as ignored, true otherwise
     */
    public boolean add(Alert alert) {
        assert alertIni != null;
        // Only ignoreable alerts check the IgnoredAlerts section. A missing section or key counts
        // as not ignored, and "true" matches in any case.
        if(alert.ignoreable){
            Profile.Section ignoredAlertSection = alertIni.get("IgnoredAlerts");
            if(ignoredAlertSection != null){
                String ignored = ignoredAlertSection.get(alert.alert_code, "false");
                if(ignored.equalsIgnoreCase("true")){
                    return false;
                }
            }
        }
        // Keeps at most one queued alert per code; a duplicate is dropped but the call still
        // returns true.
        if (!has(alert.alert_code)) {
            alertList.add(alert);
        }
        return true;
    }

    /**
     * Returns true if an alert of the given kind is currently being shown to the user
     *
     * @param serious
     *          false is the non sticky Alert to be checked, or true if the Sticky Alert
     * @return true if this Alert is currently being shown, or false otherwise
     */
    public boolean has(boolean serious) {
        for(Alert alert : alertList){
            if(alert.serious == serious)return true;
        }
        return false;
    }

    /**
     * Returns true if the alert with specified alert_code is currently being shown to the user
     *
     * @param alert_code
     *          the code of the alert to be checked if it is being displayed
     * @return true if this Alert is currently being shown, or false otherwise
     */
    public boolean has(String alert_code) {
        for(Alert alert : alertList){
            if(alert.alert_code.equals(alert_code))return true;
        }
        return false;
    }

    /**
     * Gets the Alert currently being shown to the user
     *
     * @param serious Sticky or Nonsticky Alert types
     *
     * @return currently shown Alert if any, null otherwise
     */
    public Alert get(boolean serious) {
        // Alerts keep insertion order, so this returns the oldest queued alert of that kind.
        for(Alert alert : alertList){
            if(alert.serious == serious)return alert;
        }
        return null;
    }

    /**
     * Removes every alert with this code, not only the first.
     */
    public void remove(String alert_code) {
        Iterator<Alert> iterator = alertList.iterator();
        while (iterator.hasNext()) {
            if(iterator.next().alert_code.equals(alert_code)) iterator.remove();
        }
    }

    /**
     * Drops only autoClearable alerts; the rest stay until removed by code.
     */
    public void clear() {
        Iterator<Alert> iterator = alertList.iterator();
        while (iterator.hasNext()) {
            if(iterator.next().autoClearable) iterator.remove();
        }
    }

    /**
     * Returns the AlertManager held by an internally maintained WeakReference, creating a new one if needed
     *
     * @param activity
     *          the calling activity
     * @return an AlertManager instance for this activity
     */
    public static AlertManager get(Activity activity) {
        // A cached instance keeps the activity it was first built with; activities passed later
        // are ignored until the instance is collected and rebuilt.
        AlertManager alertManager;
        if (weakAlertManager != null && (alertManager = weakAlertManager.get()) != null)
            return alertManager;
        else {
            alertManager = new AlertManager(activity);
            weakAlertManager = new WeakReference<>(alertManager);
            return alertManager;
        }
    }
}
