/*
 * Schedules the next automatic backup: it reads the stored backup period and the time of the last
 * backup, works out the next run time, and sets a wake-up alarm that starts ServiceIntentBackup.
 * The service calls backupAlarmManager on each start with an intent, and ServiceIntentBackup calls
 * the same method again after the attempts that reach the drive, so each of those backups
 * schedules the one after it.
 */
package com.nordero.chat.Services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.nordero.chat.Misc.GoogleDrive;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsLocalStorage;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class ServiceDriveBackup extends Service
{
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent == null) 
            return START_NOT_STICKY;
        
        backupAlarmManager(getApplicationContext());
        
        return START_NOT_STICKY;
    }
    
    @Nullable @Override public IBinder onBind(Intent intent)
    {
        return null;
    }
    
    
    public static void backupAlarmManager(Context context)
    {
        int backupPeriod = UtilsLocalStorage.getLocalStorageInt(context, "backup", "backupPeriod", GoogleDrive.BACKUP_OFF);
        
        // exit if backup is turned off or if it is on manual only
        if (backupPeriod == GoogleDrive.BACKUP_OFF || backupPeriod == GoogleDrive.BACKUP_WHEN_PRESSED)
            return;
        
        Calendar calNow = Calendar.getInstance();
        // With no backup ever recorded, the default 0 puts the base far in the past, so the delay
        // computed below goes negative, is clamped to zero, and the alarm fires right away.
        long lastBackup = UtilsLocalStorage.getLocalStorageLong(context, "backup", "lastBackup", 0);
        
        Calendar calNext = Calendar.getInstance();
        Calendar calBackup = Calendar.getInstance();
        calBackup.setTimeInMillis(lastBackup);
        
        calNext.setTimeInMillis(lastBackup);
        
        if (backupPeriod == GoogleDrive.BACKUP_DAILY)
        {
            // next backup one day after the last one
            calNext.add(Calendar.DATE, 1);
        }
        else if (backupPeriod == GoogleDrive.BACKUP_WEEKLY)
        {
            // next backup one week after the last one
            calNext.add(Calendar.DATE, 7);
        }
        else if (backupPeriod == GoogleDrive.BACKUP_MONTHLY)
        {
            // next backup one month after the last one
            calNext.add(Calendar.MONTH, 1);
        }
        
        // Periodic backups run at 02:00:00 local time on the target day; for example, a daily
        // period with the last backup at 14:10 gives 02:00 of the next day, 11 hours 50 minutes
        // after that backup.
        calNext.set(Calendar.HOUR_OF_DAY, 2);
        calNext.set(Calendar.MINUTE, 0);
        calNext.set(Calendar.SECOND, 0);
        
        if (backupPeriod == GoogleDrive.BACKUP_IN_30)
        {
            calNext.set(Calendar.HOUR_OF_DAY, calNow.get(Calendar.HOUR_OF_DAY));
            calNext.set(Calendar.MINUTE, calNow.get(Calendar.MINUTE));
            // Keeps the day held in calNext but takes the current time of day plus 30 seconds, and
            // the lenient Calendar rolls a seconds value of 60 or more into the next minute; if
            // that day is earlier than today, the result is in the past and the delay is clamped
            // to zero.
            calNext.set(Calendar.SECOND, calNow.get(Calendar.SECOND) + 30);
        }
        
        // setup intent to be called in x hours from now ( current time )
        long milliSecondsUntilBackup = calNext.getTimeInMillis() - calNow.getTimeInMillis();
        if (milliSecondsUntilBackup < 0)
        {
            milliSecondsUntilBackup = 0;
        }
        
        UtilsDebug.logD("GoogleDrive", "hours until backup - " + TimeUnit.MILLISECONDS.toHours(milliSecondsUntilBackup));
        // calNow is moved only to log the run date; the alarm below reads the clock again.
        calNow.setTimeInMillis(calNow.getTimeInMillis() + milliSecondsUntilBackup);
        UtilsDebug.logD("GoogleDrive", "Date to run next backup - " + calNow.getTime().toString());
        
        Intent intent = new Intent(context, ServiceIntentBackup.class);
        // AlarmManager replaces an earlier alarm set with an equal PendingIntent, so rescheduling
        // keeps one pending backup alarm rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getService(context, 577881, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        alarmManager.set(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + milliSecondsUntilBackup), pendingIntent);
    }
}
