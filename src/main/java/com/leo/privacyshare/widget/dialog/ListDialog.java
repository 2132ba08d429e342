/*
 * Shows a titled list built from a copy of the given strings and reports the index of the tapped
 * row to an optional OnItemSelectedListener, then dismisses the dialog. The inner adapter shares
 * the dialog's items list and recycles rows through a ViewHolder kept in each row's tag. With more
 * than five items, the constructor caps the list's height at five measured rows so the remaining
 * rows scroll.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.leo.privacyshare.App;
import com.leo.privacyshare.R;

import java.util.ArrayList;
import java.util.List;

public class ListDialog extends BaseDialog {

	public static final String TAG = ListDialog.class.getSimpleName();

	private List<String> items = new ArrayList<String>();

	private Context context;

	private TextView titleView;
	private ListView listView;
	private ItemAdapter adapter;
	
	private OnItemSelectedListener itemListener;

	public ListDialog(Context context, List<String> items) {
		super(context, R.style.AppDefaultDialog);
		this.context = context.getApplicationContext();
		// addAll copies the caller's elements, so later changes to the caller's list do not show
		// up here. A null list throws.
		this.items.clear();
		this.items.addAll(items);
        View view = LayoutInflater.from(this.context).inflate(R.layout.dialog_list, null);
        titleView = (TextView) view.findViewById(R.id.base_dialog_title);
        listView = (ListView) view.findViewById(R.id.dialog_list);
    	adapter = new ItemAdapter(this.items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The dialog is dismissed whether or not a listener is set.
				if(itemListener != null){
					itemListener.onItemSelected(position);
				}
				dismiss();
			}
		});
        
        setContentView(view);
        setCanceledOnTouchOutside(true);
        
        // Runs after setContentView and takes the first row's height as the height of every row.
        int count = adapter.getCount();
        if(count > 5){
        	// Builds a throwaway first row only to measure it; its label is filled from
        	// items.get(0).
        	View item = adapter.getView(0, null, listView);
        	// Passing 0 for both measure specs means MeasureSpec.UNSPECIFIED, so the row reports
        	// its natural height.
        	item.measure(0, 0);
        	// The list is made five rows tall. For example, eight items with a 48-pixel row give a
        	// 240-pixel list that scrolls to reach the other three rows.
        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, item.getMeasuredHeight() * 5);
        	listView.setLayoutParams(params);
        }
	}
	
	public final void setOnItemListener(OnItemSelectedListener listener) {
        this.itemListener = listener;
    }
	
    public final void setTitleText(String text) {
        titleView.setText(text);
    }
    
    private final class ItemAdapter extends BaseAdapter{

    	private List<String> items;
    	private LayoutInflater inflater = null;
    	
    	private ItemAdapter(List<String> items) {
			this.items = items;
			this.inflater = LayoutInflater.from(App.getInstance());
		}
    	
		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * This field is shared across calls, and each getView call overwrites it before use.
		 */
		ViewHolder holder = null;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row carries its holder in its tag, so findViewById runs only once per row
			// view.
			if (convertView != null) {
				holder = (ViewHolder)convertView.getTag();
			}else{
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.std_dialog_item, null);
				holder.label = (TextView)convertView.findViewById(R.id.item_title);
				convertView.setTag(holder);
			}
			holder.label.setText(items.get(position));
			return convertView;
		}
    }
    
    final class ViewHolder{
    	public TextView label;
    }
    
    public interface OnItemSelectedListener{
    	void onItemSelected(int which);
    }
}
