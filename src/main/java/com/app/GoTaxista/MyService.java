/*
 * Runs as a foreground service with a notification the user cannot clear, and while started sends
 * the stored latitude and longitude through DA.networktask every 35 seconds. onStartCommand
 * handles a start action, which posts the notification and reschedules the timer kept in
 * DA.startTimer. It also handles a stop action, which removes the notification and stops the
 * service, while onDestroy cancels that timer.
 */
package com.app.GoTaxista;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class MyService extends Service {

	private static final String LOG_TAG = "MyService.java";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as on a sticky restart, skips both branches and only returns
		// START_STICKY.
		if (intent != null) {
			Log.i(LOG_TAG, intent.getAction());
			if (intent.getAction().equals(Constants.ACTION.STARTFOREGROUND_ACTION)) {
				Intent notificationIntent = new Intent(this, DA.class);
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
				Notification notification = new NotificationCompat.Builder(this)
	    					    .setContentTitle(getText(R.string.app_name))
	    					    .setTicker(getText(R.string.app_name))
	    					    .setContentText("Iniciado")
	    					    .setSmallIcon(R.drawable.stat_sample)
	    					    .setContentIntent(pendingIntent)
	    					    .getNotification();	
				// FLAG_NO_CLEAR keeps the notification from being swiped away while tracking runs.
				notification.flags |= Notification.FLAG_NO_CLEAR;
				startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, notification);

				// Inicia el timer para registro de posicion del carro
				if (DA.startTimer != null) {
					// Cancelling any earlier timer first keeps a repeated start action from
					// running two senders at once.
					DA.startTimer.cancel();
				}
				DA.startTimer = new Timer ("TrackingVehicle");
		    	// First send after 35000 ms, then every 35000 ms; a tick sends nothing while
		    	// DA.networktask is null.
		    	DA.startTimer.scheduleAtFixedRate(new TimerTask(){
		    		public void run(){     									
		    			if (DA.networktask != null){	
		    				DA.networktask.SendDataToNetwork("18|" // Posicion Vehiculo
		    		    			+DA.v_latitud+"|"
		    		    			+DA.v_longitud);
		    			}
		    		}
		    	}, 35000, 35000); 
				
				
			} else if (intent.getAction().equals(Constants.ACTION.STOPFOREGROUND_ACTION)) {
				// Passing true also removes the notification; onDestroy then cancels the timer.
				stopForeground(true);
				stopSelf();
			}
		}
		// This service is started and will stay around until explicitly stopped
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (DA.startTimer != null) {
			DA.startTimer.cancel();
		}
		Log.i(LOG_TAG, "In onDestroy");
	}
}
