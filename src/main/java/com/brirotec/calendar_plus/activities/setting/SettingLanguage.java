/*
 * Lists the languages the app offers and switches the stored default_locale when a row is tapped.
 * getData pairs two resource arrays by index, names for display and values for storage, and marks
 * the row whose value matches the stored locale. LangAdapter binds those rows. On a tap it stores
 * the new value, calls CalendarApp.updateLocale, rebuilds the list from getData so the mark moves,
 * and asks whether to restart.
 */
package com.brirotec.calendar_plus.activities.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.primary.BaseActivity;
import com.brirotec.calendar_plus.activities.primary.WeekActivity;

import java.util.ArrayList;

public class SettingLanguage extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.settings_language);
        ListView list = (ListView) this.findViewById(R.id.list);
        list.setAdapter(new LangAdapter(this, this.getData()));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        this.getActionBar().setTitle(R.string.setting_language);
        return true;
    }

    /**
     * Builds a new list on each call, so the selection is always read from Settings and never from
     * earlier adapter state.
     */
    public ArrayList<LanguageChoise> getData() {
        ArrayList<LanguageChoise> data = new ArrayList<LanguageChoise>();
        String selectedValues = CalendarApp.getInstance().getSettings().getString("default_locale", "");
        String[] names = this.getResources().getStringArray(R.array.setting_language_names);
        String[] values = this.getResources().getStringArray(R.array.setting_language_values);
        LanguageChoise lang = null;
        // Walks the names array and reads values at the same index, so values needs at least as
        // many entries as names.
        for (int i = 0; i < names.length; i++) {
            lang = new LanguageChoise();
            lang.title = names[i];
            lang.value = values[i];
            // The match ignores case, so a stored value of a different case still marks its row.
            lang.isSelected = lang.value.equalsIgnoreCase(selectedValues);
            data.add(lang);
        }
        return data;
    }

    private class LanguageChoise {
        String title;
        String value;
        boolean isSelected;
    }

    private class LangAdapter extends BaseAdapter {
        private ArrayList<LanguageChoise> mData;
        private final int LAYOUT = R.layout.checkbox_row;
        private LayoutInflater inflater;

       /**
        * A null list is replaced with an empty one, so getCount and getItem see a list from the
        * start.
        */
       private LangAdapter(Context context, ArrayList<LanguageChoise> data) {
            if (data == null) {
                this.mData = new ArrayList<LanguageChoise>();
            } else {
                this.mData = data;
            }
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are reused through the ViewHolder tag, so the text, the selected state and
            // the click listener are set again on every bind for the item now shown.
            final LanguageChoise item = this.getItem(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(LAYOUT, parent, false);
                convertView.setTag(holder);
                holder.text = (TextView) convertView.findViewById(R.id.text);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.text.setText(item.title);
            holder.text.setSelected(item.isSelected);
            holder.text.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    LangAdapter.this.select(item);
                }
            });
            return convertView;
        }

        private void select(LanguageChoise item) {
            String current = CalendarApp.getInstance().getSettings().getString("default_locale", "");
            // Tapping the row that is already selected does nothing, and no dialog appears.
            if (!current.equalsIgnoreCase(item.value)) {
                CalendarApp.getInstance().getSettings().setString("default_locale", item.value);
                // The locale is applied straight after the new value is stored and before the list
                // is rebuilt.
                CalendarApp.getInstance().updateLocale(null);
                // Reloads the rows from Settings so the mark moves to the new choice.
                this.set(SettingLanguage.this.getData());
                new AlertDialog.Builder(SettingLanguage.this)
                        .setTitle(R.string.setting_language_dialog_reboot_title)
                        .setMessage(R.string.setting_language_dialog_reboot_text)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK starts the week screen as a new task and then ends the
                                // process with System.exit, while Cancel only closes the dialog
                                // and keeps the change.
                                Intent intent = new Intent(SettingLanguage.this, WeekActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                SettingLanguage.this.startActivity(intent);
                                System.exit(0);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        }

        public void set(ArrayList<LanguageChoise> data) {
            this.mData = data;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return mData == null ? 0 : mData.size();
        }

        @Override
        public LanguageChoise getItem(int position) {
            return mData == null ? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        private class ViewHolder {
            TextView text;
        }
    }
}
