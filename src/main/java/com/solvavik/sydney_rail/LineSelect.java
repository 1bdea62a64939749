/*
 * Lets the user pick one line from the database's list of all lines and returns it to the calling
 * activity. onCreate loads the line names once into lines. The adapter draws each name with a
 * background colour from lineColourPicker. The click listener puts the chosen name in the result
 * under selectedLineKey, sets RESULT_OK and finishes.
 */
package com.solvavik.sydney_rail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class LineSelect extends BaseActivity {
	public static final String selectedLineKey="selectedLine";
	List<String> lines;
	public static final int LINE_SELECT_REQUEST_CODE = 231;
	
	public class LineClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			Intent data=new Intent();
			Bundle dataBundle=new Bundle();
			// pos indexes lines directly because the adapter shows lines in the same order and
			// adds no header rows.
			dataBundle.putString(selectedLineKey, lines.get(pos));
			
			data.putExtras(dataBundle);
			setResult(RESULT_OK, data);
			
			LineSelect.this.finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.line_select);
    	
			lines = dbHelper.getAllLine();
			
			ListView linesList = (ListView)findViewById(R.id.line_select_list);
			
			linesList.setOnItemClickListener(new LineClickListener());
			linesList.setAdapter(new LinesListAdapter());
    }
	
	public class LinesListAdapter extends BaseAdapter {

		public int getCount() {
			return lines.size();
		}

		public Object getItem(int position) {
			return lines.get(position);
		}

		/**
		 * Row ids are not used; every row reports 0.
		 */
		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
		
			LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewHolder holder;
			
	        // A recycled row already carries its ViewHolder as a tag, so findViewById runs only
	        // when a new row is inflated.
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.line_select_list_elem, null);
	            
	            holder = new ViewHolder();
	            holder.lineName = (TextView) convertView.findViewById(R.id.station_search_result_line);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
			
	        holder.lineName.setText(lines.get(position));
	        
	        // lineColourPicker returns a colour resource id, which getColor turns into the colour
	        // value.
	        holder.lineName.setBackgroundColor(getResources().getColor(lineColourPicker(lines.get(position))));
			return convertView;
		}
	}
	
	public static class ViewHolder {
        public TextView lineName;
    }
}
