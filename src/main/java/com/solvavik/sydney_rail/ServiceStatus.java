package com.solvavik.sydney_rail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvavik.sydney_rail.data_types.ServiceStatusLine;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Displays an up to date list of Service Status updates.
 * <p/>
 * If no data is loaded, show a message and then attempt to display previously downloaded service status updates.
 */
public class ServiceStatus extends BaseActivity {


    List<ServiceStatusLine> serviceStatus;
    ServiceStatusListAdapter serviceStatusListAdapter;
    AsyncTask serviceStatusLoader;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     *
     * @see BaseActivity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // A new loader is created on every resume because an AsyncTask can execute only once. The
        // loading layout stays until onPostExecute replaces it.
        serviceStatusLoader = new ServiceStatusLoader();
        setContentView(R.layout.loading);
        serviceStatusLoader.execute((Object[]) null);
    }

    /**
     * Cancels the <code>AsyncTask</code> to download the Service Status updates.
     */
    public void onPause() {
        if (serviceStatusLoader != null) {
            // A cancelled AsyncTask does not call onPostExecute, so the list is not built after
            // pausing.
            serviceStatusLoader.cancel(true);
        }
        super.onPause();
    }

    /**
     * Loads the previously saved service status from the Android <code>Context</code>.
     */
    private boolean loadSavedServiceStatus() {
        // This file name must match the one used in saveServiceStatus.
        try (FileInputStream fis = getApplicationContext().openFileInput("com.appdev.sydney_rail.service_status");
            ObjectInputStream in = new ObjectInputStream(fis)) {
            // If reading fails, false is returned and serviceStatus keeps whatever it held before.
            serviceStatus = (List<ServiceStatusLine>) in.readObject();
            if (serviceStatus != null) {
                return true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Saves updated service status.
     * Called after successful download of Service Status.
     */
    public void saveServiceStatus() {
        try {
            FileOutputStream fos = getApplicationContext().openFileOutput("com.appdev.sydney_rail.service_status", MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fos);
            // Every ServiceStatusLine must be serializable for this to succeed. Failures are only
            // logged.
            out.writeObject(serviceStatus);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*
     * Called after the <code>AsyncTask</code> that downloads Service Status updates completes.
     */
    public void onServiceStatusDataFetched(List<ServiceStatusLine> serviceStatusLines) {
        setContentView(R.layout.service_status);

        // The empty list is assigned before the adapter is attached, so getCount never reads a
        // null list.
        serviceStatus = new ArrayList<ServiceStatusLine>();
        ListView serviceStatusList = (ListView) findViewById(R.id.service_status_list);
        serviceStatusListAdapter = new ServiceStatusListAdapter();
        serviceStatusList.setAdapter(serviceStatusListAdapter);
        // The loader passes null when the page could not be fetched or read; then the saved list
        // is offered. A list read from the page is saved, even an empty one.
        if (serviceStatusLines != null) {
            serviceStatus = serviceStatusLines;
            serviceStatusListAdapter.notifyDataSetChanged();
            saveServiceStatus();
            if (serviceStatus.size() == 0) {
                TextView title = (TextView) findViewById(R.id.service_status_header);
                title.setText("No Service Updates Found");
            }
        } else {
            new AlertDialog.Builder(ServiceStatus.this)
                    .setMessage("No Service Status data was loaded. Please check your internet connection.\n\n Old Service Status data will be displayed, this data may be out of date.")
                    .setTitle("Internet Connectivity")
                    .setPositiveButton("Close", new CloseClickListener())
                    .show();
        }
        setButton(R.id.service_status_trackwork_button, new TrackworkClickListener(), true);
    }

    /**
     * <code>OnClickListener</code> for the Track Work updates button
     */
    private class TrackworkClickListener implements View.OnClickListener {

        /**
         * Start the Track Work updates activity
         */
        public void onClick(View v) {
            Intent i = new Intent(ServiceStatus.this, Trackwork.class);
            startActivity(i);
        }

    }

    /**
     * Contains views from the <code>service_status_entry</code> layout for a ServiceStatusLine.
     * Only to be used from <code>getView()</code> for <code>ListAdapter</code>
     */
    public static class StatusViewHolder {
        public TextView line;
        public TextView status;

    }

    /**
     * <code>ListAdapter</code> for the <code>ListView</code> displaying Service Status updates.
     */
    public class ServiceStatusListAdapter extends BaseAdapter {

        /**
         * {@inheritDoc}
         */
        public int getCount() {
            return serviceStatus.size();
        }

        /**
         * {@inheritDoc}
         */
        public Object getItem(int position) {
            return serviceStatus.get(position);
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

            StatusViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.service_status_entry, null);
                holder = new StatusViewHolder();
                holder.line = (TextView) convertView.findViewById(R.id.service_status_entry_line);
                holder.status = (TextView) convertView.findViewById(R.id.service_status_status_list);
                convertView.setTag(holder);
            } else {
                holder = (StatusViewHolder) convertView.getTag();
            }

            ServiceStatusLine serviceStatusLine = serviceStatus.get(position);
            holder.line.setText(serviceStatusLine.line);
            holder.line.setBackgroundResource(lineColourPicker(serviceStatusLine.line));
            holder.status.setText(serviceStatusLine.status);
            // The checks run in order. A status containing both words is treated as "Good".
            // Anything that is neither gets the bad colours.
            if (serviceStatusLine.status.contains("Good")) {
                holder.status.setBackgroundResource(R.color.good_status_bg);
                holder.status.setTextColor(Color.BLACK);
            } else if (serviceStatusLine.status.contains("Minor")) {
                holder.status.setBackgroundResource(R.color.good_status_bg);
                holder.status.setTextColor(Color.RED);
            } else {
                holder.status.setBackgroundResource(R.color.bad_status_bg);
                holder.status.setTextColor(Color.WHITE);
            }
            return convertView;
        }

    }

    /**
     * <code>AsyncTask</code> that downloads and performs basic parsing on Service Status updates.
     */
    public class ServiceStatusLoader extends AsyncTask {

        List<ServiceStatusLine> serviceStatusLines;

        /**
         * {@inheritDoc}
         */
        protected Object doInBackground(Object... params) {
            HttpClient httpclient = new DefaultHttpClient();
            // Prepare an HTTP POST
            HttpPost httppost = new HttpPost("http://cityrail.info/service_updates/service_interruptions/");
            List<ServiceStatusLine> serviceStatusWork = new ArrayList<ServiceStatusLine>();
            try {
                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);
                //start of service info
                String[] split = EntityUtils.toString(response.getEntity()).split("\n");
                int i = 0;
                String curLine = split[i];
                // Running past the end of the page throws. The catch-all below swallows it, and
                // the page counts as not read.
                while (i < split.length && !curLine.contains("<tbody id=\"serviceStatusLines:j_id")) {
                    i++;
                    curLine = split[i];
                }

                //service info

                i++;
                curLine = split[i];
                while (i < split.length && !curLine.contains("</tbody></table>")) {
                    // Each table row must sit on one line. For example, "<tr><td>A &amp;
                    // B</td><td>Good</td></tr>" becomes "A & B" and "Good". Tags turn into tabs,
                    // the outer tabs are trimmed, and repeated tabs are collapsed to one.
                    String processedLine = curLine.replaceAll("<.*?>", "\t").trim().replace("&amp;", "&").replace("  ", " ");
                    while (processedLine.contains("\t\t")) {
                        processedLine = processedLine.replace("\t\t", "\t");
                    }
                    String[] processedSplit = processedLine.split("\t");
                    // A row with fewer than two cells throws, which ends parsing with the rows
                    // found so far.
                    serviceStatusWork.add(new ServiceStatusLine(processedSplit[0], processedSplit[1]));
                    i++;
                    curLine = split[i];
                }
                return serviceStatusWork;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Offline, or the page could not be read.
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Object result) {
            onServiceStatusDataFetched((List<ServiceStatusLine>) result);
        }

    }

    /**
     * <code>OnClickListener</code> for the Close button in the <code>AlertDialog</code>.
     */
    public class CloseClickListener implements DialogInterface.OnClickListener {

        /**
         * Load previous saved data, and notify the adapter that the data has changed.
         */
        public void onClick(DialogInterface dialog, int which) {
            loadSavedServiceStatus();
            // The adapter reads the serviceStatus field, so a successful reload appears after this
            // notify.
            serviceStatusListAdapter.notifyDataSetChanged();
        }

    }
}
