/*
 * Registers the "settings" SharedPreferences file with Android's backup service under the key
 * "backup_key", so those preferences are backed up and restored.
 */
package com.nordero.chat.Misc;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class BackupCloud extends BackupAgentHelper {
    static final String PREFS = "settings";
    static final String PREFS_BACKUP_KEY = "backup_key";
    
    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, PREFS);
        addHelper(PREFS_BACKUP_KEY, helper);
    }
}
