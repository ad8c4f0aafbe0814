/*
 * Main settings menu that opens the other settings screens and handles the default-calendar choice
 * and calendar sync. onCreate only inflates the layout and fetches Settings. onResume reattaches
 * every click handler and refreshes the account label, so purchase-gated rows and that label are
 * recomputed each time the screen returns. Two screens are started for a result with the same
 * request code 0, so onActivityResult tells them apart by their extras. One SyncUtil is created
 * lazily, reused for later syncs and dismissed in onPause.
 */
package com.brirotec.calendar_plus.activities.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.LocalCalendarChooser;
import com.brirotec.calendar_plus.activities.SupportActivity;
import com.brirotec.calendar_plus.activities.primary.BaseActivity;
import com.brirotec.calendar_plus.storage.Settings;
import com.brirotec.calendar_plus.utils.googlecal.SyncUtil;
import com.brirotec.calendar_plus.utils.iap.PurchaseHelper;

public class SettingsActivity extends BaseActivity{

    /**
     * Boolean result extra; when it is true, onActivityResult starts a sync right away.
     */
    public static final String EXTRA_NEW_GOOGLE_ACCOUNT = "new_google_account";
    private Settings mSettings;

    /**
     * Created on the first sync and kept, so later syncs and onPause can dismiss the running one.
     */
    private SyncUtil syncUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_main);
        mSettings = CalendarApp.getInstance().getSettings();
    }

    /**
     * Checks that an action bar exists before setting up navigation and the title; returning true
     * lets the menu be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if(getActionBar() != null) {

            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(R.string.app_actionbar_setings);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A calendar_id extra means the default-calendar chooser answered, and its id and color
        // are stored, with the color falling back to 0 if absent. Otherwise a true new-account
        // flag from the account screen starts a sync.
        if (data != null){
            if (data.hasExtra("calendar_id")){
                long id = data.getLongExtra("calendar_id", -1);
                int color = data.getIntExtra("calendar_color", 0);

                mSettings.setLong("default_calendar_id", id);
                mSettings.setInt("default_calendar_color", color);

            } else if (data.hasExtra(EXTRA_NEW_GOOGLE_ACCOUNT) && data.getBooleanExtra(EXTRA_NEW_GOOGLE_ACCOUNT,false)){
                startSyncGoogleCalendar();
            }
        }
        // super runs for every result, whether or not it was handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Handlers are attached here rather than in onCreate, so the purchase checks below run
        // again each time the screen comes back.
        setUpClicks();

        // A stored gmail_login of any value counts as an account being set, which switches the row
        // text to the change-account label.
        boolean hasGoogleCalendar = mSettings.getString("gmail_login", null) != null;
        ((TextView) findViewById(R.id.setting_google_cal)).setText(hasGoogleCalendar ? R.string.setting_change_google_calendar : R.string.setting_google_calendar);
    }

    @Override
    protected void onPause() {
        // Dismisses the sync helper, if one was ever created, before the activity leaves the
        // foreground.
        if (syncUtil != null){
            syncUtil.dismiss();
        }
        super.onPause();
    }

    private void setUpClicks() {
        findViewById(R.id.setting_today).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the refresh_to_current flag, then closes the settings screen.
                mSettings.putBoolean("refresh_to_current", true);
                finish();
            }
        });
        // The languages row is enabled and wired only when the languages purchase is active.
        if(PurchaseHelper.isActive(this, R.string.purchase_item_languages)){
            findViewById(R.id.setting_languages).setEnabled(true);
            findViewById(R.id.setting_languages).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(SettingsActivity.this, SettingLanguage.class);
                    startActivity(i);
                }
            });
        }else{
            findViewById(R.id.setting_languages).setEnabled(false);
        }

        findViewById(R.id.setting_sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no stored account, sync first opens the account screen for a result; a true
                // EXTRA_NEW_GOOGLE_ACCOUNT from it then starts the sync.
                if(mSettings.getString("gmail_login", null) == null){
                    Intent intent = new Intent(SettingsActivity.this, SettingsGoogleCalActivity.class);
                    startActivityForResult(intent, 0);
                }else {
                    startSyncGoogleCalendar();
                }
            }
        });
        findViewById(R.id.setting_google_cal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always opens the account screen, even when an account is already stored, so the
                // account can be changed.
                Intent intent = new Intent(SettingsActivity.this, SettingsGoogleCalActivity.class);
                startActivityForResult(intent, 0);
            }
        });
        findViewById(R.id.setting_default_cal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes the current default, or -1 when none is saved, to the chooser; the pick
                // comes back through the calendar_id branch of onActivityResult.
                long currentDefault = mSettings.getLong("default_calendar_id", -1);

                Intent intent = new Intent(SettingsActivity.this, LocalCalendarChooser.class);
                intent.putExtra("calendar_id", currentDefault);
                startActivityForResult(intent, 0);
            }
        });
        findViewById(R.id.setting_shown_cal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, ShownCalendarChooser.class);
                startActivity(intent);
            }
        });

        // Import and export share one purchase and are enabled or disabled together.
        if(PurchaseHelper.isActive(this, R.string.purchase_item_import_export)) {
            findViewById(R.id.setting_import).setEnabled(true);
            findViewById(R.id.setting_export).setEnabled(true);
            findViewById(R.id.setting_import).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(SettingsActivity.this, ImportCalendarActivity.class);
                    startActivity(i);
                }
            });

            findViewById(R.id.setting_export).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(SettingsActivity.this, ExportCalendarActivity.class);
                    startActivity(i);
                }
            });
        }else{
            findViewById(R.id.setting_import).setEnabled(false);
            findViewById(R.id.setting_export).setEnabled(false);
        }

        findViewById(R.id.setting_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, SettingView.class);
                startActivity(i);
            }
        });

        findViewById(R.id.setting_alarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, SettingAlarm.class);
                startActivity(i);
            }
        });

        findViewById(R.id.setting_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, SettingEdit.class);
                startActivity(i);
            }
        });

        findViewById(R.id.setting_reminder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, SettingReminder.class);
                startActivity(i);
            }
        });

        findViewById(R.id.setting_shop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shop = new Intent(SettingsActivity.this, PurchasingActivity.class);
                startActivity(shop);
            }
        });

        findViewById(R.id.setting_watsup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The message/rfc822 type with a recipient array and subject targets mail
                    // apps; if no app can take it, startActivity throws ActivityNotFoundException,
                    // which the catch below handles.
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.support_title));
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_email)});
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(emailIntent);
                } catch (Exception e){
                    //on error show toast that you haven't mail application
                    Toast.makeText(SettingsActivity.this, R.string.support_mail_not_found, Toast.LENGTH_LONG).show();
                }
            }
        });

        findViewById(R.id.setting_support).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, SupportActivity.class);
                // SINGLE_TOP reuses a SupportActivity that is already on top of the stack instead
                // of adding another, and NO_ANIMATION skips the transition.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
    }

    /**
     * An existing helper is dismissed and reused rather than replaced, so each activity creates at
     * most one SyncUtil; startSync then runs on it in both cases.
     */
    private void startSyncGoogleCalendar(){
        if(syncUtil != null){
            syncUtil.dismiss();
        }else {
            syncUtil = new SyncUtil(this);
        }
        syncUtil.startSync();
    }
}
