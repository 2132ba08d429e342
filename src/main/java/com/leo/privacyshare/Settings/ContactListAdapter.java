/*
 * Binds a list of ContactItem to rows of a list grouped by letter. Each row shows the name. The
 * first row of each letter also shows a letter header, and every other row shows a divider. A row
 * gets a check mark when the contact's id in userIds equals the account country held by
 * SettingsStore. getView uses getSectionForPosition and getPositionForSection to decide on
 * headers, so items sharing a letter must sit next to each other or later runs of that letter get
 * no header.
 */
package com.leo.privacyshare.Settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.leo.privacyshare.R;
import com.leo.privacyshare.SettingsStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ContactListAdapter extends BaseAdapter implements SectionIndexer{

    /**
     * Kept by reference from the constructor; getCount, getItem and getView all index straight
     * into it.
     */
    private List<ContactItem> contacts = null;
    /**
     * Keyed by contact name; every name that is shown must have a non-null entry here.
     */
    private Map<String, String> userIds = new HashMap<String,String>();
    private Context context;

    public ContactListAdapter(Context context, List<ContactItem> contacts,Map<String, String> userIds) {
        this.context = context;
        this.contacts = contacts;
        this.userIds = userIds;
    }

    @Override
    public final int getCount() {
        return this.contacts.size();
    }

    @Override
    public final Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The row position doubles as the id, so an id follows the position, not the contact, when
        // the list changes.
        return position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        ContactItem mContent = contacts.get(position);
        ViewHolder holder = null;
        // A null view means there is no recycled row: inflate the row and cache its child views in
        // a ViewHolder tag, otherwise reuse the tagged holder.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_country_select, null);
            holder.nameView = (TextView) view.findViewById(R.id.countryNameItem);
            holder.sectionTitle = (TextView) view.findViewById(R.id.countryNameSection);
            holder.checkIcon = (ImageView) view.findViewById(R.id.checkIcon);
            holder.divider = view.findViewById(R.id.dividerView);

            view.setTag(holder);
        }else{
            holder = (ViewHolder)view.getTag();
        }

        int section = getSectionForPosition(position);
        // Header only on the first row of its letter: for letters A, A, B, sections 65 and 66 map
        // back to rows 0 and 2, which get headers, while row 1 maps to 0 and shows a divider.
        if (position == getPositionForSection(section)) {
            holder.sectionTitle.setVisibility(View.VISIBLE);
            holder.sectionTitle.setText(mContent.getLetter());
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.sectionTitle.setVisibility(View.GONE);
            holder.divider.setVisibility(View.VISIBLE);
        }

        // The same name is then the userIds key for the check mark below; a name with no entry
        // gives null and the comparison cannot run.
        holder.nameView.setText(mContent.getName());

        //set selected item
        if(userIds.get(mContent.getName()).equals(SettingsStore.getInstance().getAccountCountry())){
            holder.nameView.setTextColor(context.getResources().getColor(R.color.GL10));
            holder.checkIcon.setVisibility(View.VISIBLE);
        }else{
            holder.nameView.setTextColor(context.getResources().getColor(R.color.GL04));
            holder.checkIcon.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public final int getSectionForPosition(int position) {
        // The section is the char code of the upper-cased letter's first character, e.g. "B" gives 66. The
        // letter must be non-empty.
        return contacts.get(position).getLetter().toUpperCase().charAt(0);
    }

    @Override
    public final int getPositionForSection(int section) {
        // Linear scan from the top, so each call costs up to getCount() steps and returns the
        // first matching row, or -1 when no letter matches the section.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = contacts.get(i).getLetter();
            char lowerFirst = sortStr.toUpperCase().charAt(0);
            if (lowerFirst == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final Object[] getSections() {
        // No section labels are supplied; only the mapping between positions and sections is used.
        return null;
    }


    static final class ViewHolder {
        TextView sectionTitle;
        TextView nameView;
        ImageView checkIcon;
        View divider;
    }


}
