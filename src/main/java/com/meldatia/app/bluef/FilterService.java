/*
 * Draws a full-screen tinted overlay window and a small draggable floating widget above other
 * apps, and keeps the service in the foreground with a custom ongoing notification. onStartCommand
 * builds or re-lays out both windows through setupFilter, which sizes them with getScreenSize and
 * positions the widget with placeIcon. The configuration-change receiver and
 * onConfigurationChanged repeat that layout after rotation. Views, layout params, color and
 * preferences sit in static fields, so the static refresh methods act on whatever the running
 * service set up. Widget touches reach a gesture detector first; its callbacks run handleAction
 * and set isTapped, so the following ACTION_UP restores the widget instead of saving a drag
 * position.
 */
package com.meldatia.app.bluef;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.ToggleButton;

import com.jakewharton.notificationcompat2.NotificationCompat2;

public class FilterService extends Service {
	
	private static final String BCAST_CONFIGCHANGED = Intent.ACTION_CONFIGURATION_CHANGED;
	
	/**
	 * Assigned in setupFilter; the static helpers getScreenSize, refreshDisplay and placeIcon need
	 * it set first.
	 */
	private static WindowManager windowManager; 
	private static ImageView icon;
	private static ImageView background;
	public static final String FILTER_SERVICE = "com.meldatia.app.bluef.service.FILTER_SERVICE";
	
	/**
	 * Layout of the floating widget only. placeIcon replaces it with a new object each time, so
	 * every updateViewLayout call for the icon passes it after placeIcon has run.
	 */
	private static WindowManager.LayoutParams params;
	
	Context context = this;
	
	/**
	 * ARGB color from the FILTER_COLOR preference, used either as a solid background or as an
	 * SRC_IN tint.
	 */
	private static int filter_color;
	static Notification mNotification = null;
    
	private GestureDetector mGestureDetector;
	private static SharedPreferences sharedPreferences;
	/**
	 * Read from FILTER_ON in setupFilter; it also picks the toggle state drawn in the
	 * notification.
	 */
	private boolean show_filter;
	/**
	 * Set by placeIcon from width < height; chooses the key prefix under which drag positions are
	 * saved and read.
	 */
	private static boolean isPortrait;
	
	@Override                                                                                                    
    public IBinder onBind(Intent intent) { 
        return null;                                                                                             
    }                      
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Loaded before any start command, because every static method here reads these
		// preferences.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(BCAST_CONFIGCHANGED);
		// Unregistered in onDestroy.
		this.registerReceiver(mBroadcastReceiver, filter);

	}
    
	/**
	 * Builds or re-lays out both overlay windows, then reapplies color and visibility from
	 * preferences; runs on every non-color start and every configuration change.
	 */
	void setupFilter(){
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// The views are created once per service start; onDestroy removes them. Later calls
		// (rotation, another start) only re-layout the existing views.
		if(background==null){
			background = new ImageView(this);
			background.setScaleType(ImageView.ScaleType.FIT_XY);
	
			// Uses whatever filter_color holds now; the call after FILTER_COLOR is read below
			// applies the stored color.
			refreshPreview();
			
			icon = new ImageView(this);
			placeIcon();
			icon.setVisibility(View.GONE);
			
			// The first attempt lets the overlay extend past the screen decor; if the window
			// manager rejects it, the overlay is added without FLAG_LAYOUT_NO_LIMITS.
			try {
				windowManager.addView(background, getParams(true));
			} catch (Exception e1) {
				windowManager.addView(background, getParams(false));
			} 
		    
			// Uses the params that placeIcon has just built.
			windowManager.addView(icon, params);
		}else{
			try{
				windowManager.updateViewLayout(background, getParams(true));
			} catch (Exception e1){
				windowManager.updateViewLayout(background, getParams(false));
			}
			// placeIcon recomputes size and position from the current screen, so after rotation
			// the widget is clamped to the new bounds.
			placeIcon();
			windowManager.updateViewLayout(icon, params);
		}
		// A new detector and touch listener are installed on each call, and only the latest ones
		// receive events.
		mGestureDetector = new GestureDetector(context,	new MyGestureListener());
	    
		icon.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

        	@Override
            public boolean onTouch(final View v, final MotionEvent event) {
        		// The detector sees every event first, so a double tap or long press sets isTapped
        		// before ACTION_UP is handled.
        		mGestureDetector.onTouchEvent(event);

        		switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Records the start position and raw touch point; ACTION_MOVE offsets from
                    // them.
                    initialX = params.x;
                    initialY = params.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    return true;
                    
                case MotionEvent.ACTION_UP:
                	if(isTapped){
                		isTapped = false;
                		placeIcon();
                        windowManager.updateViewLayout(icon, params);
                	}else{
                		// remember the dragged widget position per orientation
                		String prefix = isPortrait ? "PORT_POS_":"LAND_POS_";
                		// placeIcon reads these values back on the next layout and clamps them to
                		// the screen then.
                		sharedPreferences.edit().putInt(prefix+"X", params.x).commit();
                		sharedPreferences.edit().putInt(prefix+"Y", params.y).commit();
                	}
                    return true;
                    
                case MotionEvent.ACTION_MOVE:
                	// Example: the icon starts at x=500 and the finger moves from rawX 600 to 640,
                	// so x becomes 540. Nothing is clamped during the drag; clamping happens in
                	// the next placeIcon.
                	params.x = initialX + (int) (event.getRawX() - initialTouchX);
                    params.y = initialY + (int) (event.getRawY() - initialTouchY);
                    
                    windowManager.updateViewLayout(icon, params);
                    return true;
        		}
        		// Other actions are not consumed.
        		return false;
            }
        });
		// Default color when none is stored.
		filter_color = sharedPreferences.getInt("FILTER_COLOR", 0x3FE6ECf5);
		refreshPreview();
		boolean show_widget = sharedPreferences.getBoolean("SHOW_WIDGET", true);
		icon.setVisibility(show_widget?View.VISIBLE:View.GONE);
		show_filter = sharedPreferences.getBoolean("FILTER_ON", true);
		
		background.setVisibility(show_filter ? View.VISIBLE:View.GONE);
	}
	
	
	
	
	/**
	 * Cancels the foreground notification id used in onStartCommand, then every notification this
	 * app has posted.
	 */
	protected void cancelNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		notificationManager.cancel(100);
		notificationManager.cancelAll();
	}
	
	/**
	 * Builds a system overlay that takes neither focus nor touches, so input reaches the apps
	 * below. It is anchored at the top left and sized to the full real screen from getScreenSize,
	 * not to FILL_PARENT.
	 */
	WindowManager.LayoutParams getParams(boolean no_limits){
		int window_flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_FULLSCREEN;
		if(no_limits)
			window_flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
	    WindowManager.LayoutParams paramsScreen = new WindowManager.LayoutParams(
	            WindowManager.LayoutParams.FILL_PARENT, 
	            WindowManager.LayoutParams.FILL_PARENT, 
	            WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
	            window_flags,
	            PixelFormat.TRANSLUCENT);
	    
	    int[] size  = getScreenSize();
	    paramsScreen.gravity = Gravity.LEFT|Gravity.TOP;
	    paramsScreen.width = size[0];
	    paramsScreen.height = size[1];
	    paramsScreen.x=0;
	    paramsScreen.y=0;
	    return paramsScreen;
	}

	
	/**
	 * Requires setupFilter to have run since the last onDestroy; before that, windowManager or
	 * icon is null.
	 */
	public static void refreshDisplay(){
		refreshPreview();
		placeIcon();
        windowManager.updateViewLayout(icon, params);
	}
	
	/**
	 * Does nothing until setupFilter has created the background. Half-screen mode needs
	 * ALLOW_HALF_SCREEN true and HALF_SCREEN (default true); the diag or vert drawable is tinted
	 * with SRC_IN, so only its opaque pixels take the filter color. Otherwise the whole view is
	 * painted with filter_color.
	 */
	public static void refreshPreview(){
		if(background!=null){
			if(sharedPreferences.getBoolean("ALLOW_HALF_SCREEN", false) && sharedPreferences.getBoolean("HALF_SCREEN", true)){
				boolean isDiagonal = sharedPreferences.getBoolean("DIAGONAL_PREVIEW", true);
				background.setImageResource(isDiagonal?R.drawable.diag:R.drawable.vert);
				background.setColorFilter(filter_color, PorterDuff.Mode.SRC_IN);
				background.setBackgroundColor(Color.TRANSPARENT);
			}else{
				background.setBackgroundColor(filter_color);
				background.setImageResource(Color.TRANSPARENT);
			}
		}
	}
	
	/**
	 * Starts from DisplayMetrics, which can leave out system bars. Uses getRawWidth/getRawHeight
	 * by reflection on API 14–16 and getRealSize on API 17+; if reflection throws, the metrics
	 * values are kept.
	 */
	public static int[] getScreenSize()
	{
		Display d = windowManager.getDefaultDisplay();
	    DisplayMetrics metrics = new DisplayMetrics();
	    d.getMetrics(metrics);
	    int realWidth;
	    int realHeight;
	    realWidth = metrics.widthPixels;
	    realHeight = metrics.heightPixels;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
	    {
	        try
	        {
	            realWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(d);
	            realHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(d);
	        }
	        catch (Exception e)
	        {
	        }
	    }
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	    {
	        try
	        {
	            Point p = new Point();
	            Display.class.getMethod("getRealSize", Point.class).invoke(d, p);
	            realWidth = p.x;
	            realHeight = p.y;
	        }
	        catch (Exception e)
	        {
	        }
	    }
	    return new int[] {realWidth, realHeight};
	}
	
	/**
	 * Sets the widget image and computes its square side d as min(w,h) divided by 6 for "large", 9
	 * for "medium" and 12 for any other value. Example: 1080x1920 portrait, medium gives d=120 and
	 * a default position of x=960, y=840. Requires icon to exist.
	 */
	static void placeIcon(){
		String widget_size = sharedPreferences.getString("WIDGET_SIZE", "small");
		icon.setImageResource(sharedPreferences.getBoolean("TRANSPARENT_WIDGET", true)?R.drawable.dotted_widget:R.drawable.blue_widget);
		params = new WindowManager.LayoutParams( 
				WindowManager.LayoutParams.WRAP_CONTENT, 
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
	    
	    int[] size  = getScreenSize();
	    int w = size[0];
	    int h = size[1];
	    int prop = widget_size.equals("large") ? 6 : (widget_size.equals("medium")? 9 : 12);
	    int d = Math.min(w,h) / prop;
	    params.gravity = Gravity.LEFT|Gravity.TOP;
	    isPortrait = w < h;
	    if(isPortrait){
	    	params.x = sharedPreferences.getInt("PORT_POS_X", w-d);
	    	params.y = sharedPreferences.getInt("PORT_POS_Y", h/2-d);
	    }else{
	    	params.x = sharedPreferences.getInt("LAND_POS_X", w-d);
	    	params.y = sharedPreferences.getInt("LAND_POS_Y", h/2-d);
	    }
	    // keep the widget inside the screen
	    if(params.y < 0) params.y=0;
	    if(params.y > h-d) params.y = h-d;
	    if(params.x < 0) params.x=0;
	    // Example: a saved PORT_POS_X of 1000 with w=1080 and d=120 is clamped to 960.
	    if(params.x > w-d) params.x = w - d;
	    params.height = params.width = d;
	}

	
	/**
	 * Set by handleAction and cleared on ACTION_UP or after a confirmed single tap.
	 */
	boolean isTapped = false;
	public static void setNotification(Notification noti){
		mNotification = noti;
	}
	
	/**
	 * Tapping the notification body opens MainActivity with START_MODE TOGGLE; the settings image
	 * sends the SETTINGS broadcast that MyBootReceiver handles. The on/off image is a rendered
	 * bitmap for filter_on.
	 */
	Notification createNotification(boolean filter_on){
		Notification noti;
		
		Intent toggle_intent = new Intent(getApplicationContext(), MainActivity.class);
		toggle_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		toggle_intent.putExtra("START_MODE", "TOGGLE");
		PendingIntent pIntentToggle = PendingIntent.getActivity(getApplicationContext(), 0, toggle_intent, 
		    PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent settings_intent = new Intent(getApplicationContext(), MyBootReceiver.class);
		settings_intent.setAction("com.meldatia.app.bluef.SETTINGS");
		PendingIntent pIntentSettings = PendingIntent.getBroadcast(getApplicationContext(), 0, settings_intent, 
		    PendingIntent.FLAG_UPDATE_CURRENT);
		
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
		contentView.setImageViewBitmap(R.id.imgOnOff, getToggleButtonBitmap(context, filter_on));		
		
		contentView.setOnClickPendingIntent(R.id.imgSettings, pIntentSettings);
		
		noti = new NotificationCompat2.Builder(this)
		  .setContent(contentView)
		  .setSmallIcon(R.drawable.small_icon)
		  .setPriority(Notification.PRIORITY_MIN)
		  .setContentIntent(pIntentToggle)
		  .setSound(null)
		  .setVibrate(null)
		  .setDefaults(0)
		  .build(); 
		
		// Marks the notification ongoing, so the user cannot swipe it away.
		noti.flags |= Notification.FLAG_ONGOING_EVENT;
		return noti;
	}
	
	/**
	 * RemoteViews cannot hold a live ToggleButton, so one is built off-screen, measured, laid out
	 * and copied from its drawing cache into a bitmap.
	 */
	public static Bitmap getToggleButtonBitmap(Context context, boolean checked){
		ToggleButton toggle = new ToggleButton(
				new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light));
		toggle.setChecked(checked);
        Common.setToggleButtonBackground(toggle);
		toggle.setDrawingCacheEnabled(true);
	    toggle.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    int width = toggle.getMeasuredWidth();
	    int height = toggle.getMeasuredHeight();
	    Bitmap bmp = Bitmap.createBitmap(width, height, Config.ARGB_8888);
	    Canvas canvas = new Canvas(bmp);
	    toggle.layout(0, 0, width, height);
	    canvas.drawBitmap(toggle.getDrawingCache(), 0, 0, new Paint());
	    return bmp;
	    
	}
	
	
	/**
	 * UPDATE_COLOR only reapplies the stored color. Any other start, also the system's restart
	 * of the sticky service with a null intent, rebuilds the overlay and the notification.
	 * Exceptions are swallowed so that the sticky service keeps running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if(intent != null && intent.getBooleanExtra("UPDATE_COLOR", false)){
				filter_color = sharedPreferences.getInt("FILTER_COLOR", 0x3FE6ECf5);
				refreshPreview();
			}else{
				// Must run before the notification is built, because it sets show_filter.
				setupFilter();
				// Drops the current foreground notification, then posts a new one that reflects
				// the state just read.
				stopForeground(true);
				startForeground(100, createNotification(show_filter));
			}
		} catch (Exception e) {
		}
		
		return START_STICKY;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The receiver registered in onCreate only re-places the widget; this path also resizes
		// the overlay.
		setupFilter();
	}
	
	public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent myIntent) {
			try{
				// Exceptions are ignored, including those raised when the views have not been set
				// up yet.
				if(myIntent.getAction().equals(BCAST_CONFIGCHANGED)){
					placeIcon();
					windowManager.updateViewLayout(icon, params);
				}
			}catch(Exception e){}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the notification, detaches both windows, clears the static views and unregisters
		// the receiver; a failure in any step is ignored.
		cancelNotification();
		try {
			if (icon != null)
				windowManager.removeView(icon);
			if (background != null)
				windowManager.removeView(background);
		} catch (Exception e) {
		} 
		// The next start in this process builds new views for the new service.
		icon = null;
		background = null;
		try{
			unregisterReceiver(mBroadcastReceiver);
		}catch(Exception e){}
		
	}
	
	/**
	 * Maps each gesture to its preference key and default action, and passes the action on to
	 * handleAction.
	 */
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
	    @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
	    	String click_action = sharedPreferences.getString("WIDGET_CLICK", "toggle");
	    	handleAction(click_action);
	    	// This comes after ACTION_UP, so the flag is cleared here for the next drag.
	    	isTapped = false;
	        // Fires only after the double-tap timeout has passed without a second tap.
	        return super.onSingleTapConfirmed(e);
        }
	    
	    @Override
	    public void onLongPress(MotionEvent e) {
	    	String long_click_action = sharedPreferences.getString("WIDGET_LONG_CLICK", "open");
	    	// handleAction sets isTapped, so the ACTION_UP that ends a long press does not save a
	    	// position.
	    	handleAction(long_click_action);
	    	super.onLongPress(e);
	    }
	    
	    @Override
	    public boolean onDoubleTap(MotionEvent e) {
	    	String double_click_action = sharedPreferences.getString("WIDGET_DOUBLE_CLICK", "pause");
	    	handleAction(double_click_action);
	    	return super.onDoubleTap(e);
	    }
	    
	}
	
	/**
	 * Handles "none", "pause" and "exit". Any other value starts MainActivity, with START_MODE
	 * TOGGLE for "toggle" and INTERNAL otherwise, for example for "open".
	 */
	private void handleAction(String action){
		isTapped = true;
		if(action.equals("none")){
    		// nothing to do
    	}else if(action.equals("pause")){
    		Common.pauseApp(context, sharedPreferences);
    	}else if(action.equals("exit")){
    		// commit writes synchronously, so the flag is stored before System.exit ends the
    		// process.
    		sharedPreferences.edit().putBoolean("EXIT_APP", true).commit();
			cancelNotification();
			stopSelf();
			System.exit(0);
    	}else{
    		
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("START_MODE", action.equals("toggle")?"TOGGLE":"INTERNAL");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
    	}
	}
}
