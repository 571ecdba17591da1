/*
 * Shows the app's preference screen and wires its items to the notification settings shortcut, a
 * vendor auto-start screen, a confirmed exit and a pause action. Between onResume and onPause the
 * activity listens for preference changes, refreshing list summaries and, for widget display keys,
 * the service display. Resuming writes HALF_SCREEN true and refreshes FilterService. Pausing
 * writes it false, relaunches MainActivity with START_MODE INTERNAL and finishes, unless a click
 * has set ignorePause to leave for system settings.
 */
package com.meldatia.app.bluef;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.widget.Toast;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		try
		{
			// The title is the app name plus versionName; if the lookup fails, the default title
			// is kept.
			String title = getString(R.string.app_name) + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			setTitle(title);
		}
		catch (Exception e)
		{
		}

		getPreferenceScreen().findPreference("HIDE_NOTIFICATIONS").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				// open directly to app if running O.S. API 26 or greater
	            Intent intent = new Intent();
		        // Above N_MR1 (API 25) this uses the public action with EXTRA_APP_PACKAGE.
		        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
		        {
		            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
		        }
		        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		        {
		            // API 21 to 25 use the string action, without a public constant.
		            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
		        
			        // for Lollipop, must pass app package AND uid
	                intent.putExtra("app_package", context.getPackageName());
	                intent.putExtra("app_uid", context.getApplicationInfo().uid);
		        }
		        else
		        {
		            // Below API 21 there is no per-app notification screen, so this opens app
		            // details and a toast tells the user what to tap.
		            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		            intent.addCategory(Intent.CATEGORY_DEFAULT);
		            intent.setData(Uri.parse("package:" + context.getPackageName()));
		            Toast.makeText(context, R.string.click_notification, Toast.LENGTH_SHORT).show();
		        }
		        // Keeps onPause, which fires as the settings screen comes forward, from turning
		        // the display off, relaunching MainActivity and finishing; onResume clears it.
		        ignorePause = true;
		        context.startActivity(intent);
				return false;
			}
		}
		);
		
		Preference prefXiaomi = getPreferenceScreen().findPreference("XIAOMI_AUTO_START");

		if (android.os.Build.MANUFACTURER.equalsIgnoreCase("xiaomi"))
		{
			prefXiaomi.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					try
					{
						Intent intent = new Intent();
						// ignorePause is not set here, so leaving for this screen goes through
						// onPause's full path; a missing component throws and shows the toast.
						intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
						startActivity(intent);
					}
					catch (Exception e)
					{
						Toast.makeText(context, R.string.unable_to_open_mi, Toast.LENGTH_SHORT).show();
					}
					return false;
				}
			}
			);
		}
		else
		    getPreferenceScreen().removePreference(prefXiaomi); //remove item on non Mi devices

		
		Preference exit = getPreferenceScreen().findPreference("CLEAR_AND_EXIT");
		exit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				new android.app.AlertDialog.Builder(context).setIcon(R.drawable.exit).setTitle(String.format(getString(R.string.confirm_exit), getString(R.string.app_name))).setMessage(R.string.exit_message).setPositiveButton(R.string.exit,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// commit writes EXIT_APP synchronously, because System.exit ends the
							// process right after and an asynchronous write could be lost.
							sharedPreferences.edit().putBoolean("EXIT_APP", true).commit();
							context.stopService(new Intent(context, FilterService.class));
							finish();
							System.exit(0);
						}
					}
				).setNegativeButton(android.R.string.cancel, null).show();
				return true;
			}
		});
		
		final Preference pause = getPreferenceScreen().findPreference("PAUSE_FILTER");
		pause.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				finish();
				Common.pauseApp(context, sharedPreferences);
				return true;
			}
		});

		// A null key refreshes every list summary.
		updateSummaries(null);

		// Assigned here, before onResume first uses it.
		sharedPreferences = getPreferenceScreen().getSharedPreferences();
	}

	@Override
	public void onBackPressed()
	{
		// Back relaunches MainActivity in INTERNAL mode rather than only closing.
		autoStart("INTERNAL");
		finish();
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		//refresh display on widget display change
		if ("WIDGET_SIZE|TRANSPARENT_WIDGET|DIAGONAL_PREVIEW".contains(key))
		    FilterService.refreshDisplay();
		
		updateSummaries(key);
	}
	
	
	/**
	 * A null key updates every entry in list_keys; otherwise only a matching one, and other keys
	 * change nothing.
	 */
	void updateSummaries(String selected_key)
	{
		// update summary to reflect selected list value
		for (String k : list_keys)
		    if (selected_key == null || k.equals(selected_key))
		        showListSummary(k);
	}
	
	void showListSummary(String key)
	{
	    ListPreference lp = (ListPreference)getPreferenceScreen().findPreference(key);
        // The summary shows the readable entry label for the stored value.
        lp.setSummary(lp.getEntry());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		ignorePause = false;

		// Registered only while resumed and removed in onPause.
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		
		//turn on display if turned off
		sharedPreferences.edit().putBoolean("HALF_SCREEN", true).commit();
		// Called after commit so the service reads the new value.
		FilterService.refreshDisplay();
	}

	@Override
	protected void onPause()
	{
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		
		if (!ignorePause)
		{
			//turn off display if on
			sharedPreferences.edit().putBoolean("HALF_SCREEN", false).commit();
			FilterService.refreshDisplay();
			autoStart("INTERNAL");
			finish();
		}
		super.onPause();
	}

	private void autoStart(String mode)
	{
		Intent i = new Intent(context, MainActivity.class);
		// SINGLE_TOP reuses a MainActivity already on top, which receives the intent through
		// onNewIntent.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("START_MODE", mode);
		context.startActivity(i);
	}

	boolean settings_changed = false;
	Context context = this;
	/**
	 * ListPreference keys whose summary mirrors the chosen entry.
	 */
	String[] list_keys = new String[] {"WIDGET_SIZE", "WIDGET_CLICK", "WIDGET_LONG_CLICK", "WIDGET_DOUBLE_CLICK"};
	private SharedPreferences sharedPreferences;
	protected boolean ignorePause = false;
}
