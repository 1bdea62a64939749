/*
 * Shows a station list that the user narrows by typed text or by a line picked in LineSelect, and
 * returns the picked station's name and lines to the caller. onCreate fills allStations from the
 * database; in a destination search it uses only the lines in the static field lines, which a
 * station pick stores, and it leaves out the start station. The adapter reads stations, which is
 * either the same list as allStations or a filtered copy made by the text watcher. A line result
 * in onActivityResult replaces allStations and resets the list.
 */
package com.solvavik.sydney_rail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvavik.sydney_rail.data_types.Station;
import com.solvavik.sydney_rail.data_types.StationComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Activity for searching for a specific station
 */
public class SelectStation extends BaseActivity {

    /**
     * Bundle key for the station name in the returned result; onCreate also reads the start
     * station's name from the launching Intent under this key.
     */
    public static final String stationNameKey = "stationName";
    public static final String stationLinesKey = "stationLine";
    public static final int START_STATION_SEARCH = 100;
    public static final int DESTINATION_STATION_SEARCH = 101;
    /**
     * Shared by every instance: a station pick sets it, a non-destination search clears it, and a
     * destination search limits its stations to these lines.
     */
    public static List<String> lines;
    List<Station> allStations;
    /**
     * Displayed rows; the same object as allStations until text is typed, then a filtered list.
     */
    List<Station> stations;
    StationsListAdapter stationsListAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.station_search);
        // The caller must put the request code in the "requestCode" extra, since it is not read
        // from the result request.
        Intent intent = getIntent();

        //If searching for destination, restrict to lines of start station.
        if (intent.getIntExtra("requestCode", 0) == DESTINATION_STATION_SEARCH) {
            if (lines != null) {
                String startingStationName = intent.getStringExtra(stationNameKey);
                allStations = new ArrayList<Station>();
                for (String line : lines) {
                    // Merging by name keeps a station that is on two start lines as one row
                    // listing both lines.
                    addStationsToAllStations(dbHelper.getAllStationsForLine(line));
                }
                // If no name matches, exclude stays null and nothing is removed.
                Station exclude = null;
                for (Station station : allStations) {
                    if (station.getName().equals(startingStationName)) {
                        exclude = station;
                        break;
                    }
                }
                allStations.remove(exclude);
            } else {
                // No start station has been picked since the last start search, so every station
                // is offered.
                allStations = dbHelper.getAllStations();
            }
        } else {
            lines = null;
            allStations = dbHelper.getAllStations();
        }

        // After sorting, stations aliases allStations; filtering later builds a new list and
        // leaves this one whole.
        Collections.sort(allStations, new StationComparator());
        stations = allStations;
        stationsListAdapter = new StationsListAdapter();
        ListView stationsView = (ListView) findViewById(R.id.station_search_list);
        stationsView.setAdapter(stationsListAdapter);
        stationsView.setOnItemClickListener(new StationClickListener());
        EditText stationSearch = (EditText) findViewById(R.id.station_search_edit);
        stationSearch.addTextChangedListener(new StationOnEditListener());
        TextView line = (TextView) findViewById(R.id.line);
        line.setOnClickListener(new FilterClickListener());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            Bundle dataBundle = data.getExtras();
            if (dataBundle != null) {
                int originalRequestCode = getIntent().getIntExtra("requestCode", 0);
                // A cancelled pick leaves the line label and the list unchanged.
                if (resultCode == RESULT_OK) {
                    String stationLine = dataBundle.getString(LineSelect.selectedLineKey);
                    TextView line = (TextView) findViewById(R.id.line);
                    line.setText(stationLine);
                    // lineColourPicker gives a resource id, used here as the background.
                    line.setBackgroundResource(lineColourPicker(stationLine));
                    if (originalRequestCode == DESTINATION_STATION_SEARCH) {
                        // In a destination search, a line that is not one of the start station's
                        // lines leaves allStations as it was. The list is still re-sorted and
                        // reset. With no start lines stored, every line is allowed. As in
                        // onCreate, the start station is left out of the line's stations.
                        if (lines == null || lines.contains(stationLine)) {
                            allStations = dbHelper.getAllStationsForLine(stationLine);
                            for (Station station : allStations) {
                                if (station.getName().equals(getIntent().getStringExtra(stationNameKey))) {
                                    // The break straight after remove ends the loop before the
                                    // for-each iterator runs again, which would throw
                                    // ConcurrentModificationException.
                                    allStations.remove(station);
                                    break;
                                }
                            }
                        }

                    } else {
                        // A start search takes every station on the chosen line, with no
                        // exclusion.
                        allStations = dbHelper.getAllStationsForLine(stationLine);
                    }
                    // Text already in the search box is not applied to the new list until it
                    // changes again.
                    Collections.sort(allStations, new StationComparator());
                    stations = allStations;
                    stationsListAdapter = new StationsListAdapter();
                    ListView stationsView = (ListView) findViewById(R.id.station_search_list);
                    stationsView.setAdapter(stationsListAdapter);
                }
            }
        }
    }

    /**
     * Adds a list of stations to <code>allStations</code>
     *
     * @param stations The <code>List</code> of <code>Stations</code> to be added to <code>allStations</code>
     */
    private void addStationsToAllStations(List<Station> stations) {
        // Each new station is compared by name against the whole list. For example, "Central" from
        // line A is added with [A]; "Central" from line B then finds it and its lines become [A,
        // B].
        for (Station newStation : stations) {
            Station existingStation = null;
            for (Station station : allStations) {
                if (newStation.getName().equals(station.getName())) {
                    // With no break, the last match wins if names repeat in allStations.
                    existingStation = station;
                }
            }
            if (existingStation == null) {
                allStations.add(newStation);
            } else {
                existingStation.getLines().addAll(newStation.getLines());
            }
        }
    }

    /**
     * The Line button was clicked.
     * Opens another activity that allows the user to pick a line that the selected station must be on.
     */
    public class FilterClickListener implements View.OnClickListener {

        /**
         * {@inheritDoc}
         */
        public void onClick(View v) {
            Intent i = new Intent(SelectStation.this, LineSelect.class);
            // onActivityResult does not check this request code; any RESULT_OK result with extras
            // is read as a line pick.
            startActivityForResult(i, LineSelect.LINE_SELECT_REQUEST_CODE);
        }

    }

    /**
     * A <code>Station</code> in the list was clicked.
     * <p/>
     * A <code>Bundle</code> with the station's name and lines is added to the <code>Intent</code> and the activity is closed.
     * Closing the activity returns the result to the calling activity.
     */
    public class StationClickListener implements AdapterView.OnItemClickListener {

        /**
         * {@inheritDoc}
         */
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            Intent data = new Intent();
            Bundle dataBundle = new Bundle();
            // pos indexes stations, the filtered list the adapter shows, not allStations.
            dataBundle.putString(stationNameKey, stations.get(pos).getName());
            // putStringArrayList needs an ArrayList, so the lines are wrapped in one.
            dataBundle.putStringArrayList(stationLinesKey, new ArrayList<String>(stations.get(pos).getLines()));
            // The lines are kept for the next destination search, which limits its stations to
            // them.
            lines = stations.get(pos).getLines();
            data.putExtras(dataBundle);
            setResult(RESULT_OK, data);
            finish();
        }

    }

    /**
     * Filters Stations based on the <code>EditText</code> text when the text changes
     */
    public class StationOnEditListener implements TextWatcher {

        /**
         * {@inheritDoc}
         */
        public void afterTextChanged(Editable s) {

            // A new list is built on each change, so deleting text brings back every station in
            // allStations.
            stations = new ArrayList<Station>();
            EditText editBox = (EditText) findViewById(R.id.station_search_edit);
            String searchString = editBox.getEditableText().toString();

            for (Station station : allStations) {
                // Underscores count as spaces and case is ignored, so "St_James" matches "st j";
                // empty text matches every station.
                if (station.getName().replace("_", " ").toLowerCase().contains(searchString.toLowerCase())) {
                    stations.add(station);
                }
            }
            // getCount and getView read the stations field, so notifying is enough to show the new
            // list.
            stationsListAdapter.notifyDataSetChanged();
        }

        /**
         * {@inheritDoc}
         */
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * {@inheritDoc}
         */
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    }

    /**
     * Contains views from the <code>station_search_result</code> layout for a Station.
     * Only to be used from <code>getView()</code> for <code>ListAdapter</code>
     */
    public static class ViewHolder {
        public TextView stationName;
        public TextView lineName;
        public LinearLayout linesList;
    }

    /**
     * <code>ListAdapter</code> for the <code>ListView</code> displaying all Stations.
     */
    public class StationsListAdapter extends BaseAdapter {

        /**
         * {@inheritDoc}
         */
        public int getCount() {
            return stations.size();
        }

        /**
         * {@inheritDoc}
         */
        public Object getItem(int position) {
            return stations.get(position);
        }

        /**
         * {@inheritDoc}
         */
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        /**
         * {@inheritDoc}
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // New rows are inflated once and their views cached in the tag; recycled rows reuse
            // the cached holder.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.station_search_result, null);
                holder = new ViewHolder();
                holder.stationName = (TextView) convertView.findViewById(R.id.station_search_result_station);
                holder.lineName = (TextView) convertView.findViewById(R.id.station_search_result_line);
                holder.linesList = (LinearLayout) convertView.findViewById(R.id.station_search_result_line_list);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Station station = stations.get(position);

            holder.stationName.setText(station.getDisplayableName());

            // A recycled row still holds the line labels of its previous station, so they are
            // removed before new ones are added.
            holder.linesList.removeAllViewsInLayout();
            for (String line : station.getLines()) {
                TextView lineItem = new TextView(getApplicationContext());
                lineItem.setText(line);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lineItem.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                // Padding values are in pixels, unlike the text size, which is in dip.
                lineItem.setPadding(70, 0, 5, 0);
                lineItem.setTypeface(null, Typeface.BOLD);
                // Each line label takes its colour from the resource that lineColourPicker returns
                // for that line.
                lineItem.setBackgroundColor(getResources().getColor(lineColourPicker(line)));
                lineItem.setTextColor(getResources().getColor(android.R.color.white));
                holder.linesList.addView(lineItem, params);
            }


            return convertView;
        }

    }
}
