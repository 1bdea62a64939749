/*
 * Downloads the trackwork page, turns its HTML into text lines and parses the proposed section
 * into TrackworkLine entries, each holding dated TrackworkDetail items. A successful parse is
 * shown in the list and written to a private file through Java serialization. When the download or
 * parse fails, a dialog says old data will be shown, and pressing Close reads the saved file back
 * into the list. TrackworkLoader does the work, restarted on each resume and cancelled on pause,
 * while screen updates happen in onTrackworkDataFetched on the main thread.
 */
package com.solvavik.sydney_rail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvavik.sydney_rail.data_types.TrackworkDetail;
import com.solvavik.sydney_rail.data_types.TrackworkLine;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Trackwork extends BaseActivity {
	/**
	 * Backs TrackworkListAdapter; holds parsed data, the file contents, or an empty list while
	 * nothing is loaded.
	 */
	List<TrackworkLine>		trackwork;
	AsyncTask				trackworkLoader;
	TrackworkListAdapter	trackworkListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		trackworkLoader = new TrackworkLoader();
		setContentView(R.layout.loading);
		trackworkLoader.execute((Object[]) null);
	}

	@Override
	public void onPause() {
		if (trackworkLoader != null)
			trackworkLoader.cancel(true);
		super.onPause();
	}

	@SuppressWarnings("unchecked")
	private boolean loadSavedTrackwork() {
		// Try-with-resources closes both streams on every exit path.
		try (FileInputStream fis = getApplicationContext().openFileInput(
					"com.devuser.sydney_rail.trackwork");
				ObjectInputStream in = new ObjectInputStream(fis)) {
			trackwork = (List<TrackworkLine>) in.readObject();
			// Returns true only when a non-null list was read; a missing file, read error or
			// unknown class is logged and gives false.
			if (trackwork != null)
				return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		return false;
	}

	public void saveTrackwork() {
		FileOutputStream fos;
		try {
			// MODE_PRIVATE replaces the previous file, so only the latest successful download is
			// kept.
			fos = getApplicationContext().openFileOutput(
					"com.devuser.sydney_rail.trackwork", Context.MODE_PRIVATE);
			ObjectOutputStream out = new ObjectOutputStream(fos);
			// Needs the list and its elements to be serializable; otherwise writeObject throws an
			// IOException that is logged below.
			out.writeObject(trackwork);
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public class TrackworkLoader extends AsyncTask {
		List<TrackworkLine> trackworkLines;

		@Override
		protected Object doInBackground(Object... params) {
			HttpClient httpclient = new DefaultHttpClient();

			HttpPost httppost = new HttpPost(
					"http://www.cityrail.info/service_updates/trackwork/?period=1&lineId=");

			// Each failure is logged, but only the catch-all resets the list;
			// ClientProtocolException, a subclass of IOException, has to be caught ahead of the
			// IOException clause.
			try {
				HttpResponse response = httpclient.execute(httppost);

				String responseBody = EntityUtils.toString(response
						.getEntity());
				// Html.fromHtml strips the markup, and splitting the resulting text on newlines
				// gives the lines parsed below.
				Spanned spanned = Html.fromHtml(responseBody);
				String[] split = spanned.toString().split("\n");
				for (int k = 0; k < split.length; k++) {
					Log.d("com.devuser.sydney_rail", split[k]);
				}

				// Skip ahead to the proposed trackwork section
				int i = 0;
				for (i = 0; i < split.length; i++) {
					String line = split[i];
					if (line.contains("Proposed (next 6 months)")) {
						break;
					}
				}
				// Steps past the marker line; if the marker is missing, i is already split.length,
				// so the while loop never runs and an empty list is returned.
				i++;

				trackworkLines = new ArrayList<TrackworkLine>();
				while (i < split.length) {
					String line = split[i].trim();

					if (line.contains("Subscribe to our free")) {
						break;
					}

					if (line.length() > 5) {
						// Lines of five characters or fewer are ignored; a short line naming
						// "Services" or "Line" starts a new entry named by the text before "
						// Services" or " Line", so "Western Line" gives "Western".
						if ((line.contains("Services") || line.contains("Line"))
								&& (line.length() < 50)) {
							if (line.contains(" Services")) {
								trackworkLines.add(new TrackworkLine(line
										.split(" Services")[0]));
							} else if (line.contains(" Line")) {
								trackworkLines.add(new TrackworkLine(line
										.split(" Line")[0]));
							}
						} else if (line.contains(" to ") && !line.contains(",")
								&& !line.contains("From ")
								&& !line.contains(" replace ")
								&& !line.contains(" most ")
								&& !line.contains("Most ")
								&& !line.contains(";")
								&& !line.contains(" buses ")
								&& !line.contains(" operate ")
								&& !line.contains(" at ")
								&& !line.contains(" now ")
								&& !line.contains(" depart ")) {

							// A line with " to " and none of the listed words is a date range: "A
							// to B" gives start "A" and end "B" for a new detail on the latest
							// entry.
							String[] dates = line.split(" to ");
							// If no header has been seen, get(-1) throws and the catch-all below
							// sets the result to null.
							TrackworkLine trackWork = trackworkLines
									.get(trackworkLines.size() - 1);
							trackWork.details.add(new TrackworkDetail(dates[0],
									dates[1]));
						} else if (!line.contains("more details")) {
							// Other text, except lines with "more details", is appended with a
							// newline to the latest detail of the latest entry; trim in the
							// adapter drops the final newline.
							TrackworkLine trackWork = trackworkLines
									.get(trackworkLines.size() - 1);
							TrackworkDetail trackWorkDetail = trackWork.details
									.get(trackWork.details.size() - 1);
							trackWorkDetail.details += line + "\n";
						}
					}

					i++;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				trackworkLines = null;
			}

			// This is null if the request fails before the list is created, which
			// onTrackworkDataFetched treats as offline. After a parse error it is null too, so
			// a part of the page does not replace the saved list.
			return trackworkLines;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			onTrackworkDataFetched((List<TrackworkLine>) result);
		}
	}

	public void onTrackworkDataFetched(List<TrackworkLine> trackworkLines) {
		// The list is reset to empty first so the adapter has data to count before any result is
		// applied.
		setContentView(R.layout.trackwork);
		trackwork = new ArrayList<TrackworkLine>();

		ListView trackworkList = (ListView) findViewById(R.id.trackwork_list);
		trackworkListAdapter = new TrackworkListAdapter();
		trackworkList.setAdapter(trackworkListAdapter);

		if (trackworkLines != null) {
			trackwork = trackworkLines;
			trackworkListAdapter.notifyDataSetChanged();
			// An empty result is saved too, replacing the older file.
			saveTrackwork();

			if (trackwork.size() == 0) {
				TextView trackworkEmptyText = (TextView) findViewById(R.id.trackwork_header);
				trackworkEmptyText.setText("No Trackwork Found");
			}
		} else {
			// On failure the list stays empty until Close is pressed.
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog
					.setMessage("No Trackwork data was loaded. Please check your internet connection.\n\n"
							+ " Old Trackwork data will be displayed, this data may be out of date.");
			alertDialog.setTitle("Internet Connectivity");
			alertDialog.setButton("Close", new CloseClickListener());
			alertDialog.show();
		}

		// The service status button closes this screen through ServiceStatusClickListener.
		setButton(R.id.trackwork_service_status_button,
				new ServiceStatusClickListener(), true);
	}

	public class CloseClickListener implements
			DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface dialog, int which) {
			// If opening or reading the file fails, trackwork keeps the empty list set in
			// onTrackworkDataFetched and the list stays blank.
			loadSavedTrackwork();
			trackworkListAdapter.notifyDataSetChanged();
		}
	}

	public class TrackworkListAdapter extends BaseAdapter {
		public TrackworkListAdapter() {
		}

		public int getCount() {
			return trackwork.size();
		}

		public Object getItem(int position) {
			return trackwork.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TrackworkViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.trackwork_entry, null);
				holder = new TrackworkViewHolder();
				holder.line = (TextView) convertView.findViewById(R.id.trackwork_entry_line);
				holder.details = (LinearLayout) convertView.findViewById(R.id.trackwork_details_list);
				convertView.setTag(holder);
			} else {
				holder = (TrackworkViewHolder) convertView.getTag();
			}

			TrackworkLine trackworkLine = trackwork.get(position);
			holder.line.setText(trackworkLine.line);
			holder.line.setBackgroundResource(lineColourPicker(trackworkLine.line));

			// Recycled rows still hold the previous entry's details, so they are cleared before
			// rebuilding.
			holder.details.removeAllViews();
			for (TrackworkDetail detail : trackworkLine.details) {
				View newDetail = mInflater.inflate(R.layout.detail_entry, null);
				DetailsViewHolder newDetailHolder = new DetailsViewHolder();
				newDetailHolder.date = (TextView) newDetail
						.findViewById(R.id.trackwork_entry_date);
				newDetailHolder.detail = (TextView) newDetail
						.findViewById(R.id.trackwork_entry_details);
				newDetail.setTag(newDetailHolder);

				// The pattern gives abbreviated weekday, two-digit day, abbreviated month and
				// 24-hour time for both ends of the range.
				SimpleDateFormat sdf = new SimpleDateFormat("EEE dd MMM HH:mm");
				newDetailHolder.date.setText(sdf.format(detail.startDate.getTime()) + " to "
						+ sdf.format(detail.endDate.getTime()));
				newDetailHolder.detail.setText(detail.details.trim());

				holder.details.addView(newDetail);
			}

			return convertView;
		}
	}

	public static class TrackworkViewHolder {
		public TextView			line;
		public LinearLayout		details;
	}
	
	public class DetailsViewHolder{
		public TextView date;
		public TextView detail;
	}

	private class ServiceStatusClickListener implements View.OnClickListener {
		public void onClick(View v) {
			finish();
		}
	}
}
