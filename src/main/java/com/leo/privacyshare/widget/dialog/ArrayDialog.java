/*
 * Shows a list of strings in a dialog and reports the index of the tapped row. The constructor
 * copies the given array into a list that the dialog owns, and the inner adapter holds that same
 * list by reference. setItems refills the list in place and calls notifyDataSetChanged so the
 * ListView redraws. A tap passes the position to the optional OnItemSelectedListener and then
 * dismisses the dialog. Rows are recycled through a ViewHolder kept in each row view's tag.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.leo.privacyshare.App;
import com.leo.privacyshare.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for displaying array items.
 *
 */
public final class ArrayDialog extends BaseDialog {

    private Context context;

    private ListView listView;

    private StringAdapter adapter;
    private List<String> items;
    
    private OnItemSelectedListener itemListener;

    public ArrayDialog(Context context, String[] items){
        super(context, R.style.AppDefaultDialog);
        this.context = context.getApplicationContext();
        // The array is copied element by element, so later changes to the caller's array do not
        // reach the list. A null array throws when it is iterated.
        this.items = new ArrayList<String>();
		for (String item : items) {
			this.items.add(item);
		}
        
        View view = LayoutInflater.from(this.context).inflate(R.layout.dialog_async, null);
        listView = (ListView) view.findViewById(R.id.dialog_list);
    	adapter = new StringAdapter(this.items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The listener is optional, and the dialog is dismissed whether or not one is set.
				if(itemListener != null){
					itemListener.onItemSelected(position);
				}
				dismiss();
			}
		});
        
        setContentView(view);
        setCanceledOnTouchOutside(true);
    }
    
    public final void setItems(String[] items){
    	// The list is cleared and refilled rather than replaced because the adapter holds a
    	// reference to this same list object. A new list would leave the adapter showing the old
    	// rows.
    	this.items.clear();
    	for (String item : items) {
			this.items.add(item);
		}
    	adapter.notifyDataSetChanged();
    }
	
	public final void setOnItemListener(OnItemSelectedListener listener) {
        this.itemListener = listener;
    }
    
    private final class StringAdapter extends BaseAdapter{

    	private List<String> items;
    	private LayoutInflater inflater = null;
    	
    	private StringAdapter(List<String> items) {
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
			// A recycled row already carries its holder in its tag, so the label lookup runs only
			// once per row view.
			if (convertView != null) {
				holder = (ViewHolder)convertView.getTag();
			}else{
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.dialog_select_item, null);
				holder.label = (TextView)convertView.findViewById(R.id.item_label);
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
