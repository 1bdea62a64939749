package com.solvavik.sydney_rail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvavik.util.Constants;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;

/**
 * Activity for application details (e.g. version) and actions (e.g. clear data).
 */
public class Settings extends BaseActivity {
    private SettingsListArrayAdapter settingsListAdapter;
    /**
     * This array and summaries are parallel and must keep the same order and length.
     * SettingsClickListener compares these entries by identity, so they must stay string literals
     * matching the literals there.
     */
    String[] settings = new String[]{
            "About",
            "Clear Data",
            "Version",
            "Email Me",
            "Move Database to SD",
    };
    String[] summaries = new String[]{
            "Shows Information about this program",
            "Clears selected lines, directions, stations, etc",
            "Program and Data version details",
            "Opens email app, ready to send an email to the developer",
            "Moves Database to SD Card",
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);
        settingsListAdapter = new SettingsListArrayAdapter();
        ListView listView = (ListView) findViewById(R.id.settings_list);
        listView.setAdapter(settingsListAdapter);
        listView.setOnItemClickListener(new SettingsClickListener());
    }

    /**
     * Opens <code>AlertDialog</code> displaying the contents of the <code>about</code> file in the <code>raw</code> resources folder.
     */
    public void showAbout() {
        try {
            new AlertDialog.Builder(Settings.this)
                    .setMessage(readAboutToString())
                    .setTitle("About")
                    .setPositiveButton("Close", null)
                    .show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens <code>AlertDialog</code> displaying the contents of the <code>version</code> file in the <code>raw</code> resources folder.
     */
    public void showVersion() {
        try {
            new AlertDialog.Builder(Settings.this)
                    .setMessage(readVersionToString())
                    .setTitle("Version")
                    .setPositiveButton("Close", null)
                    .show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts an activity for sending an email, defaulting to the developer's email.
     */
    public void sendEmail() {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "SydneyRail App Comment");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    /**
     * Displays an <code>AlertDialog</code> confirming if the user's settings will be erased.
     */
    public void clearData() {
        new AlertDialog.Builder(Settings.this)
                .setMessage("Confirm Clear Data\nThis will erase user settings")
                .setTitle("Clear Data")
                .setPositiveButton("Clear", new ClearDataConfirmListener())
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Displays an <code>AlertDialog</code> confirming if the user's database should be moved to the SD card.
     */
    public void moveToSD() {
        new AlertDialog.Builder(Settings.this)
                .setMessage("Confirm Move data to SD.\nThis operation cannot be reversed currently (without re-installation).\nThis is an experimental feature, while it seems to work in our testing, we're not sure how well.\nPlease report all problems to us (Sending an email too would be extra helpful.\nThanks.")
                .setTitle("Move to SD")
                .setPositiveButton("Move to SD", new MoveToSDConfirmListener())
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Switches the database to external storage, saves that choice and extracts the database there.
     */
    public void doDbMoveToSD() {
        Log.d("com.appdev.sydney_rail", "db move");
        //Close database & reopen using new location
        useExternal = true;
        SharedPreferences settings = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(Constants.USE_EXTERNAL, useExternal);
        editor.commit();

        // onPostExecute runs later on the UI thread, so the completion flag cannot be set true
        // before the next line sets it false.
        new ExtractDatabase().execute((Object[]) null);
        extractDatabaseComplete = false;
        // The loading layout stays until onExtractDatabaseComplete reopens the database and
        // finishes this activity.
        setContentView(R.layout.loading);
        TextView text = (TextView) findViewById(R.id.loading);
        text.setText("Moving Database");
    }

    /**
     * Called when {@link ExtractDatabase} completes.
     * Opens the database then finishes {@link Settings}, saying so when the move failed and the
     * database stayed in the phone's memory.
     */
    public void onExtractDatabaseComplete() {
        extractDatabaseComplete = true;
        dbHelper.openDataBase(useExternal);
        if (!useExternal) {
            Toast.makeText(getApplicationContext(), "The Database could not be moved to the SD card", Toast.LENGTH_LONG).show();
        }
        finish();
    }

    /**
     * Reads the <code>about</code> file in the <code>raw</code> resources folder into a <code>String</code>.
     *
     * @return Contents of the <code>about</code> file.
     * @throws IOException If the <code>about</code> file cannot be loaded.
     */
    private String readAboutToString() throws IOException {
        // The buffer is sized from a separate stream, and the file is read with one read call.
        // Removing "\r" makes CRLF line endings show as single breaks.
        byte[] buffer = new byte[getResources().openRawResource(R.raw.about).available()];
        InputStream file = getResources().openRawResource(R.raw.about);
        file.read(buffer);
        return new String(buffer).replace("\r", "");
    }

    /**
     * Reads the <code>version</code> file in the <code>raw</code> resources folder into a <code>String</code>.
     *
     * @return Contents of the <code>version</code> file.
     * @throws IOException If the <code>version</code> file cannot be loaded.
     */
    private String readVersionToString() throws IOException {
        // Same pattern as readAboutToString, applied to the version resource.
        byte[] buffer = new byte[getResources().openRawResource(R.raw.version).available()];
        InputStream file = getResources().openRawResource(R.raw.version);
        file.read(buffer);
        return new String(buffer).replace("\r", "");
    }


    /**
     * Contains views from the <code>settings_item</code> layout for displaying settings.
     * Only to be used from <code>getView()</code> for <code>ListAdapter</code>
     */
    public static class ViewHolder {
        public TextView title;
        public TextView summary;

    }

    /**
     * <code>ListAdapter</code> for settings.
     */
    public class SettingsListArrayAdapter extends BaseAdapter {

        /**
         * {@inheritDoc}
         */
        public int getCount() {
            return settings.length;
        }

        /**
         * {@inheritDoc}
         */
        public Object getItem(int position) {
            return settings[position];
        }

        /**
         * {@inheritDoc}
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * {@inheritDoc}
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.settings_item, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.settings_title);
                holder.summary = (TextView) convertView.findViewById(R.id.settings_summary);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.title.setText(settings[position]);
            holder.summary.setText(summaries[position]);
            return convertView;
        }

    }

    /**
     * <code>OnClickListener</code> for selecting a Setting.
     */
    public class SettingsClickListener implements AdapterView.OnItemClickListener {

        /**
         * {@inheritDoc}
         */
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            String mode = settings[position];
            // Identity comparison works only because mode and these literals are the same interned
            // constants.
            if (mode == "About") {
                showAbout();
            } else if (mode == "Clear Data") {
                clearData();
            } else if (mode == "Version") {
                showVersion();
            } else if (mode == "Email Me") {
                sendEmail();
            } else if (mode == "Move Database to SD") {
                moveToSD();
            }

        }

    }

    /**
     * <code>OnClickListerner</code> for the Confirm button in the <code>AlertDialog</code> asking for confirmation that settings will be deleted.
     */
    public class ClearDataConfirmListener implements DialogInterface.OnClickListener {

        /**
         * Sets all user settings to default, and removes them from system.
         */
        public void onClick(DialogInterface dialog, int which) {
            // The in-memory fields are cleared first. Each file is then overwritten with a
            // serialized null, so a later read gets null rather than old data. An exception stops
            // the remaining files from being cleared.
            selectedDirectionTT = null;
            selectedLineTT = null;
            journeys = null;
            try {
                FileOutputStream fos = getApplicationContext().openFileOutput(Constants.JOURNEYS, MODE_PRIVATE);
                ObjectOutputStream out = new ObjectOutputStream(fos);
                out.writeObject(null);
                out.close();

                fos = getApplicationContext().openFileOutput(Constants.SELECTED_DEST_STATION, MODE_PRIVATE);
                out = new ObjectOutputStream(fos);
                out.writeObject(null);
                out.close();

                fos = getApplicationContext().openFileOutput(Constants.SELECTED_START_STATION, MODE_PRIVATE);
                out = new ObjectOutputStream(fos);
                out.writeObject(null);
                out.close();

                fos = getApplicationContext().openFileOutput(Constants.JOURNEYS_HISTORY, MODE_PRIVATE);
                out = new ObjectOutputStream(fos);
                out.writeObject(null);
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * <code>OnClickListerner</code> for the Confirm button in the <code>AlertDialog</code> asking for confirmation that the database will be moved to the SD card.
     */
    public class MoveToSDConfirmListener implements DialogInterface.OnClickListener {

        /**
         * Move the database in the <code>Context</code> to the SD card
         */
        public void onClick(DialogInterface dialog, int which) {
            // The database is removed from its current location while useExternal still has its
            // old value. doDbMoveToSD then switches the flag.
            dbHelper.removeDatabase(useExternal);

            doDbMoveToSD();
        }

    }


    /**
     * Builds the database at the location given by useExternal on a background thread, then hands
     * off to onExtractDatabaseComplete.
     */
    public class ExtractDatabase extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            SharedPreferences preferences = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
            try {
                // The helper is closed after creation so onExtractDatabaseComplete can reopen it.
                dbHelper.createDataBase(useExternal);
                dbHelper.close();
            } catch (IOException | Error e1) {
                // createDataBase throws an Error when the copy to a new file fails.
                e1.printStackTrace();
                // The card can't take the database: it goes back to the phone's memory, which
                // the move emptied, and the setting with it.
                useExternal = false;
                preferences.edit().putBoolean(Constants.USE_EXTERNAL, useExternal).commit();
                try {
                    dbHelper.createDataBase(useExternal);
                    dbHelper.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            onExtractDatabaseComplete();
        }
    }
}
