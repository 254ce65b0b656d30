/*
 * Feeds an AdapterView with rows of contact entries, each showing name, number, photo and a
 * checkbox ticked from a parallel list of flags. On the first inflation of a row, a holder of its
 * four views is stored as the view's tag. Later calls with a reused view read that holder back
 * instead of looking the views up again. The two lists are indexed by position and must be the
 * same length, since getView reads checked.get(i) for every row it shows.
 */
package com.dorneza.prioritycontacts.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import com.dorneza.prioritycontacts.R;
import com.dorneza.prioritycontacts.schedule.ScheduleEntry;

import java.util.ArrayList;

public class ContactListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ScheduleEntry> contacts;
    private ArrayList<Boolean> checked;

    public ContactListAdapter(Context context, ArrayList<ScheduleEntry> contacts, ArrayList<Boolean> checked) {
        this.context = context;
        this.contacts = contacts;
        this.checked = checked;
    }

    public void updateContacts(ArrayList<ScheduleEntry> contacts, ArrayList<Boolean> checked) {
        // A call with either list null is ignored, and the previous data stays on screen.
        if (contacts != null && checked != null) {
            this.contacts = contacts;
            this.checked = checked;
            notifyDataSetChanged();
        }
    }

    public void updateChecked(ArrayList<Boolean> checked) {
        this.checked = checked;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null entry list counts as empty instead of throwing.
        return contacts != null ? contacts.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return contacts.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are just positions, so an entry's id changes when it moves.
        return i;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup parent) {
        ContactListViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.single_contact_list_sample, parent, false);
            holder = new ContactListViewHolder(convertView);
            // The tag keeps the holder with the row view so a reused view can find its children
            // directly.
            convertView.setTag(holder);
        } else {
            holder = (ContactListViewHolder) convertView.getTag();
        }
        holder.nameView.setText(contacts.get(i).getName());
        holder.numberView.setText(contacts.get(i).getNumber());
        // The tick is set on every call so a reused row never keeps another entry's state.
        holder.checkBox.setChecked(checked.get(i));
        // A non-null photo uri is loaded as the picture Uri. Otherwise the default person icon is
        // set, which also clears any picture left on a recycled row.
        if (contacts.get(i).getPhotoUri() != null) {
            Glide.with(context).load(Uri.parse(contacts.get(i).getPhotoUri()))
                    .apply(RequestOptions.circleCropTransform())
                    .into(holder.pictureView);
        } else {
            holder.pictureView.setImageResource(R.drawable.ic_person);
        }
        return convertView;
    }

    /**
     * Holds the child views of one row, looked up once when the row is inflated.
     */
    class ContactListViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView numberView;
        CheckBox checkBox;
        ImageView pictureView;

        ContactListViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.contact_name_id);
            numberView = itemView.findViewById(R.id.contact_number_id);
            checkBox = itemView.findViewById(R.id.check_box);
            pictureView = itemView.findViewById(R.id.profile_pic);
        }
    }
}
