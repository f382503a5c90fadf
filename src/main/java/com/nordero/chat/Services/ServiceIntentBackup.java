/*
 * Performs one backup to Google Drive on the IntentService worker thread. It returns early when
 * there is no connection, or when Wi-Fi is required and absent, and these two early returns
 * schedule nothing further. Otherwise it connects the drive if needed and runs drive.backup() in a
 * promise chain. Every outcome is published as a string on the static pubSubDriveBackup, and the
 * outcomes after reaching the drive schedule the next backup through
 * ServiceDriveBackup.backupAlarmManager.
 */
package com.nordero.chat.Services;

import android.app.IntentService;
import android.content.Intent;

import com.nordero.chat.Misc.GoogleDrive;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableReject;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.PubSub.PubSub;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsDevice;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.google.android.gms.drive.DriveId;

public class ServiceIntentBackup extends IntentService
{
    private static final String TAG = "ServiceIntentBackup";

    /**
     * Static, so subscribers receive the strings published here: "no connection", "no wifi",
     * "error", "ok", "File not saved" or an exception message.
     */
    public static PubSub pubSubDriveBackup = new PubSub();


    public ServiceIntentBackup()
    {
        super(ServiceIntentBackup.class.getName());
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;

        UtilsDebug.logD("GoogleDrive", "processing backup in ServiceIntentBackup");

        // a connection is needed for the backup
        if (!UtilsDevice.isConnected(this.getApplicationContext()))
        {
            pubSubDriveBackup.publish("no connection");

            return;
        }

        // check if the backup needs a wifi only connection
        int backupWifi = UtilsLocalStorage.getLocalStorageInt(this.getApplicationContext(), "backup", "backupWifi", GoogleDrive.BACKUP_OVER_WIFI_ONLY);
        // A stored BACKUP_OVER_WIFI_ONLY requires Wi-Fi, and so does nothing stored.
        if (backupWifi == GoogleDrive.BACKUP_OVER_WIFI_ONLY && !UtilsDevice.isConnectedWifi(this.getApplicationContext()))
        {
            pubSubDriveBackup.publish("no wifi");

            return;
        }

        // create drive
        final GoogleDrive drive = GoogleDrive.getInstance(this.getApplicationContext());

        // we propably have changed context so let's set the new one
        drive.updateContext(this.getApplicationContext());

        // connect first if the drive is not connected yet
        if (!drive.isDriveConnected())
        {
            // On this branch the backup is started only by the connect listener set below, whose
            // onFailure marks the drive for reconnection and reschedules instead.
            GoogleDrive.connect();
        }
        else
        {
            this.startBackup(drive);
        }

        drive.setOnConnectListener(new GoogleDrive.OnConnectListener()
        {
            @Override public void onSuccess(String accountName)
            {
                startBackup(drive);
            }


            @Override public void onFailure()
            {
                UtilsDebug.logD("GoogleDrive", "Google Drive is not connected! reconnect when ExampleChat opens");

                // remember to reconnect later
                UtilsLocalStorage.setLocalStorageBoolean(getApplicationContext(), "backup", "reconnect", true);

                // schedule the next backup
                ServiceDriveBackup.backupAlarmManager(getApplicationContext());

                pubSubDriveBackup.publish("error");
            }
        });
    }


    private void startBackup(final GoogleDrive drive)
    {
        new Promise().then(new PromiseRunnableThen()
        {
            @Override public Object run(Object[] arg) throws Exception
            {
                return drive.backup();
            }
        }).then(new PromiseRunnableThen()
        {
            @Override public Object run(Object[] arg) throws Exception
            {
                DriveId driveId = (DriveId)arg[0];
                String message = driveId != null ? "ok" : "File not saved";

                if (driveId != null)
                {
                    // lastBackup must be written before the reschedule below, because
                    // backupAlarmManager computes the next date from it; a null DriveId leaves it
                    // unchanged.
                    UtilsLocalStorage.setLocalStorageLong(getApplicationContext(), "backup", "lastBackup", System.currentTimeMillis());
                }

                // schedule the next backup
                ServiceDriveBackup.backupAlarmManager(getApplicationContext());

                pubSubDriveBackup.publish(message);

                return null;
            }
        }).onReject(new PromiseRunnableReject()
        {
            @Override public void run(Exception ex)
            {
                // Failures reschedule from the unchanged lastBackup; for a daily period whose last
                // success was two days ago, the computed time is already past, so the alarm fires
                // at once.
                ServiceDriveBackup.backupAlarmManager(getApplicationContext());

                // String.valueOf turns a null exception message into the text "null" rather than
                // publishing null.
                pubSubDriveBackup.publish(String.valueOf(ex.getMessage()));
            }
        }).fulfill(null);
    }
}
