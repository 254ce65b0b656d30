/*
 * Shows contact entries as cards in a RecyclerView. In the host activity's selection mode each
 * card shows a checkbox; otherwise it shows call and message icon buttons. Taps on a card go
 * through its view holder to a ContactClickListener. Removals delete from the database helper
 * first, then update the in-memory list and offer an undo Snackbar. The entry list and the checked
 * list are parallel, so checked.get(i) is the selection state of contacts.get(i). The context must
 * be the MainActivity, because the adapter reads its selection and search state and calls back
 * into it.
 */
package com.dorneza.prioritycontacts.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import com.dorneza.prioritycontacts.MainActivity;
import com.dorneza.prioritycontacts.R;
import com.dorneza.prioritycontacts.database.PriorityContactDbHelper;
import com.dorneza.prioritycontacts.schedule.ScheduleEntry;

import java.util.ArrayList;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {
    private ArrayList<ScheduleEntry> contacts;
    private Context context;
    private MainActivity activity;
    private ContactClickListener listener;
    private PriorityContactDbHelper store;
    /**
     * Selection flags, parallel to contacts. They are read only while the activity is in selection
     * mode, so a shorter list throws when a row is bound in that mode.
     */
    private ArrayList<Boolean> checked;

    /**
     * Indexed by an entry's getRingMode(), so that value must be 0 to 3 or binding throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[] callIcons = {
            R.drawable.call_default,
            R.drawable.call_sound,
            R.drawable.call_vibration,
            R.drawable.call_silent
    };
    /**
     * Indexed by an entry's getMessageMode(), with the same 0 to 3 range as callIcons.
     */
    private int[] messageIcons = {
            R.drawable.msg_default,
            R.drawable.msg_sound,
            R.drawable.msg_vibration,
            R.drawable.msg_silent
    };

    //Initialize the necessary data to display items
    public ContactAdapter(ArrayList<ScheduleEntry> contacts, ArrayList<Boolean> checked, Context context, PriorityContactDbHelper store) {
        this.contacts = contacts;
        this.context = context;
        // The cast throws ClassCastException unless the context is a MainActivity.
        this.activity = (MainActivity) context;
        this.store = store;
        this.checked = checked;
    }

    //Remove a single contact, offering an undo action
    public void removeContact(int pos) {
        // The entry is kept in a final local so the undo action can still re-insert it after it
        // leaves the list.
        final ScheduleEntry contact = contacts.get(pos);
        // When the database delete reports failure, nothing changes in the list or the UI.
        if (store.deleteContact(contact.getId())) {
            contacts.remove(pos);
            // Removing the same index from checked keeps the two lists aligned. For example,
            // deleting position 2 of five shifts entries 3 and 4 and their flags down together.
            checked.remove(pos);
            notifyItemRemoved(pos);
            // While a search is active, the activity is also handed the removed entry through its
            // own removeContact.
            if(activity.isSearchActive()) {
                activity.removeContact(contact);
            }
            Snackbar snackbar = Snackbar.make(activity.getDrawerLayout(), contact.getName() + " " + context.getString(R.string.is_removed), Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.undo_text, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Undo re-inserts the entry in the store and has the activity reload, rather
                    // than restoring the entry's old list position.
                    store.insertContact(contact);
                    activity.refreshContacts();
                }
            });
            snackbar.show();
            // The empty state is refreshed only when this removal leaves the list empty.
            if(contacts.size() == 0) {
                activity.updateEmptyState();
            }
        }
    }

    //Remove a list of contacts, offering an undo action
    public void removeContacts(ArrayList<ScheduleEntry> selectedContacts) {
        final ArrayList<ScheduleEntry> removed = new ArrayList<>();
        //Remove the given contacts from the database
        for (ScheduleEntry contact : selectedContacts) {
            // Each entry is deleted on its own, and only the ones the store reports as deleted are
            // kept for the count and the undo.
            boolean isRemoved = store.deleteContact(contact.getId());
            if (isRemoved) removed.add(contact);
        }
        // With no successful deletes there is no refresh and no snackbar. For example, three
        // selected and two deleted gives a message starting with 2.
        if (removed.size() > 0) {
            // Here the activity reloads the list instead of this adapter removing items one by
            // one.
            activity.refreshContacts();
            Snackbar snackbar = Snackbar.make(activity.getDrawerLayout(), removed.size() + " " + context.getString(R.string.contacts_are_removed), Snackbar.LENGTH_LONG);
            snackbar.setAction(context.getString(R.string.undo_text), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Undo re-inserts only the entries that were actually removed, in one store
                    // call, and then reloads.
                    store.insertContacts(removed);
                    activity.refreshContacts();
                    Log.d("ContactAdapter", "onClick: " + contacts.size());
                }
            });
            snackbar.show();
        }
    }

    //GETTER
    public ArrayList<ScheduleEntry> getContacts() {
        return contacts;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public long getItemId(int position) {
        // The item id is the entry's hashCode, so entries with equal hashes share an id.
        return contacts.get(position).hashCode();
    }

    @Override
    public ContactAdapter.ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Inflate view from layout
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.single_card_layout, parent, false);
        // The holder keeps the listener that is current when it is created. setListener must
        // therefore run before rows are created, or clicks on those rows won't reach the new
        // listener.
        return new ContactViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, final int position) {
        Log.d("Constraints", "onBindViewHolder: " + position);
        //Get contact from contacts according to adapter position
        ScheduleEntry contact = contacts.get(position);

        //Update textviews to display contact info
        holder.nameView.setText(contact.getName());
        holder.numberView.setText(contact.getNumber());
        // Visibility is changed only when it differs from the wanted state, because a recycled
        // holder may arrive in either state.
        if (activity.isSelectionMode()) {
            if (holder.checkBox.getVisibility() != View.VISIBLE) {
                //Toggle buttons and checkbox
                holder.phoneButton.setVisibility(View.GONE);
                holder.messageButton.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.VISIBLE);
            }
            //Check the selected checkbox
            holder.checkBox.setChecked(checked.get(position));
        } else {
            if (holder.phoneButton.getVisibility() != View.VISIBLE) {
                //Toggle buttons and checkbox
                holder.checkBox.setVisibility(View.GONE);
                holder.phoneButton.setVisibility(View.VISIBLE);
                holder.messageButton.setVisibility(View.VISIBLE);
                //Uncheck the unselected checkbox
                holder.checkBox.setChecked(false);
            }
        }
        //Load profile pic
        if(contact.getPhotoUri() != null) {
            Glide.with(context).load(Uri.parse(contact.getPhotoUri()))
                    .apply(RequestOptions.circleCropTransform())
                    .into(holder.picView);
        } else {
            holder.picView.setImageResource(R.drawable.ic_person);
        }
        //Load icon for calls
        int callIcon = callIcons[contact.getRingMode()];
        holder.phoneButton.setImageResource(callIcon);
        //Load icon for msg
        int messageIcon = messageIcons[contact.getMessageMode()];
        holder.messageButton.setImageResource(messageIcon);
    }

    //Set a listener for item actions
    public void setListener(ContactClickListener listener) {
        this.listener = listener;
    }

    /**
     * Only the entries are replaced and checked is kept, so in selection mode the existing flags
     * must still match the new list in length.
     */
    public void setContacts(ArrayList<ScheduleEntry> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    /**
     * Replaces both parallel lists together, then rebinds every row.
     */
    public void setContactsAndChecked(ArrayList<ScheduleEntry> contacts, ArrayList<Boolean> checked) {
        this.contacts = contacts;
        this.checked = checked;
        notifyDataSetChanged();
    }

    public void setChecked(ArrayList<Boolean> checked) {
        this.checked = checked;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    //A View Holder to display each item
    class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView nameView;
        TextView numberView;
        ImageView phoneButton;
        ImageView messageButton;
        ImageView picView;
        ConstraintLayout cardLayout;
        CheckBox checkBox;
        ContactClickListener listener;

        //Captures the views from single_card_layout to display items into the UI
        ContactViewHolder(View itemView, ContactClickListener listener) {
            super(itemView);
            nameView = itemView.findViewById(R.id.contact_name);
            numberView = itemView.findViewById(R.id.contact_number);
            phoneButton = itemView.findViewById(R.id.phone_btn);
            messageButton = itemView.findViewById(R.id.message_btn);
            picView = itemView.findViewById(R.id.contact_pic);
            cardLayout = itemView.findViewById(R.id.card_main_layout);
            checkBox = itemView.findViewById(R.id.contact_checkbox);
            this.listener = listener;

            //Set onClick for Buttons
            phoneButton.setOnClickListener(this);
            messageButton.setOnClickListener(this);
            checkBox.setOnClickListener(this);
            cardLayout.setOnClickListener(this);

            //Set onLongClick for card
            cardLayout.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            //Dispatch clicks on the buttons, the checkbox and the card
            if (v.getId() == phoneButton.getId() && listener != null && !activity.isSelectionMode()) {
                // A click without a valid item position is dropped.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                listener.onActionSelected(context.getString(R.string.phone_view_text), position);
            } else if (v.getId() == messageButton.getId() && listener != null && !activity.isSelectionMode()) {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                listener.onActionSelected(context.getString(R.string.message_view_text), position);
            } else if (v.getId() == checkBox.getId() && listener != null) {
                if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                    // The entry is read at the holder's current position, not its bind-time
                    // position, so it follows any shifts since binding.
                    listener.onContactChecked(checkBox, contacts.get(getAdapterPosition()));
                }
            } else if (v.getId() == cardLayout.getId() && listener != null && activity.isSelectionMode()) {
                if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                    checkBox.performClick();
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press. Without a listener or a valid position it
            // returns false.
            if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onContactLongPress(getAdapterPosition());
                return true;
            }
            return false;
        }
    }

    /**
     * Row callbacks: action taps with a type string and a position, long presses with a position,
     * and checkbox taps with the checkbox view and its entry.
     */
    public interface ContactClickListener {
        void onActionSelected(String type, int position);

        void onContactLongPress(int position);

        void onContactChecked(View v, ScheduleEntry contact);
    }
}
