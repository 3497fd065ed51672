package com.tordabex.litemess.Views.Adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordabex.litemess.ActivityContact;
import com.tordabex.litemess.Controllers.Services.LITEContactService;
import com.tordabex.litemess.Controllers.Utils.GlobalUtils;
import com.tordabex.litemess.Models.LITEContact;
import com.tordabex.litemess.R;
import com.tordabex.litemess.Views.CustomViews.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Keeps three lists: every contact, the contacts left after the presence filter, and the shown
 * list after the text filter, in that order.
 */
public class ContactAdapter extends BaseAdapter {

    public static final int SHOW_ALL = 0, SHOW_ONLINE = 1, SHOW_OFFLINE = 2, SHOW_FAVORITE = 3;
    Context mContext;
    ArrayList<LITEContact> lstContacts;
    ArrayList<LITEContact> lstAllContacts;
    ArrayList<LITEContact> lstContactsByPresence;
    LayoutInflater inflater;
    boolean isMultiSelectMode = false;
    ArrayList<Integer> lstSelected;

    /**
     * Copies the caller's list, so later changes to that list do not reach this adapter. The
     * context must be an Activity, or the cast to get the inflater fails.
     */
    public ContactAdapter(Context context, ArrayList<LITEContact> lstContacts) {
        this.mContext = context;
        this.lstAllContacts = new ArrayList<LITEContact>();
        this.lstAllContacts.addAll(lstContacts);
        this.lstContactsByPresence = new ArrayList<LITEContact>();
        this.lstContactsByPresence.addAll(lstContacts);
        this.lstContacts = new ArrayList<LITEContact>();
        this.lstContacts.addAll(lstContactsByPresence);
        lstSelected = new ArrayList<Integer>();
        isMultiSelectMode = false;
        inflater = ((Activity) mContext).getLayoutInflater();
        this.sortContactsByAlphabet();
    }

    /**
     * Filter contact by keyword search
     * convert ToLowerCase for better filtering
     *
     * @param filterText Keyword search text
     */
    public void filterContact(String filterText) {
        if (filterText == null) {
            filterText = "";
        }
        // Both sides are lowercased, so matching ignores case: "an" matches "Anna".
        filterText = filterText.toLowerCase();
        // The selected contacts are kept by what they are, and selected again below at their new
        // positions where they are still shown.
        ArrayList<LITEContact> selected = new ArrayList<LITEContact>();
        for (int pos : lstSelected) {
            selected.add(lstContacts.get(pos));
        }
        lstContacts.clear();
        // An empty or null filter shows every contact that passed the presence filter.
        if (filterText.length() == 0) {
            lstContacts.addAll(lstContactsByPresence);
        } else {
            for (LITEContact c : lstContactsByPresence) {
                // A contact with a null display name throws here.
                if (c.getDisplayName().toLowerCase().contains(filterText)) {
                    lstContacts.add(c);
                }
            }
        }
        this.sortContactsByAlphabet();
        lstSelected.clear();
        for (LITEContact c : selected) {
            int pos = lstContacts.indexOf(c);
            if (pos > -1) {
                lstSelected.add(pos);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Filter the contact by presence
     * Online, {@link ContactAdapter.SHOW_ONLINE}
     * Offline, {@link ContactAdapter.SHOW_OFFLINE}
     * both Online and Offline, {@link ContactAdapter.SHOW_ALL}
     * Favorite, {@link ContactAdapter.SHOW_FAVORITE}
     *
     * @param presenceType <code>ContactAdapter.SHOW_ONLINE</code>
     * @param filterText   Filter by keyword search
     */
    public void filterContactByPresence(int presenceType, String filterText) {
        // Always rebuilt from the full list, so a new presence filter never narrows an earlier
        // result.
        lstContactsByPresence = new ArrayList<LITEContact>();
        switch (presenceType) {
            case SHOW_ONLINE:
                for (LITEContact contact : lstAllContacts) {
                    if (contact.isOnline()) {
                        lstContactsByPresence.add(contact);
                    }
                }
                break;
            case SHOW_OFFLINE:
                for (LITEContact contact : lstAllContacts) {
                    if (!contact.isOnline()) {
                        lstContactsByPresence.add(contact);
                    }
                }
                break;
            case SHOW_ALL:
                lstContactsByPresence.addAll(lstAllContacts);
                break;
            case SHOW_FAVORITE:
                for (LITEContact contact : lstAllContacts) {
                    if (contact.isFavorite()) {
                        lstContactsByPresence.add(contact);
                    }
                }
                break;
            // An unknown presence type leaves the presence list empty, so nothing is shown.
            default:
                break;
        }
        // Reapplies the text filter so both filters hold on the new presence set.
        filterContact(filterText);
    }

    /**
     * Sort current contact list by alphabet
     */
    public void sortContactsByAlphabet() {
        if (lstContacts != null && lstContacts.size() > 0) {
            Collections.sort(lstContacts, new Comparator<LITEContact>() {
                @Override
                public int compare(LITEContact c1, LITEContact c2) {
                    // Plain String compareTo is case-sensitive: "Zoe" sorts before "adam".
                    return c1.getDisplayName().compareTo(c2.getDisplayName());
                }
            });
        }
    }

    @Override
    public int getCount() {
        return lstContacts.size();
    }

    @Override
    public LITEContact getItem(int i) {
        return lstContacts.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so it changes whenever filtering or sorting reorders the list.
        return i;
    }

    /**
     * Toggle select item at position in list
     *
     * @param position Index of item in list wanna toggle select
     */
    public void toggleSelection(int position) {
        // indexOf finds the list slot holding this position value, which is a different thing from
        // the position itself.
        int pos = lstSelected.indexOf(position);
        // The index is an int, so remove takes out the element at that slot, not the value.
        if (pos > -1)
            lstSelected.remove(pos);
        else
            lstSelected.add(position);
        notifyDataSetChanged();
        // Turns multi-select on with the first selection and off with the last deselection,
        // telling the host activity only when the mode changes.
        if (getSelectedList().size() > 0) {
            if (!isMultiSelectMode) {
                isMultiSelectMode = true;
                ((ActivityContact) mContext).toggleMultiSelectMode(isMultiSelectMode);
            }
        } else {
            if (isMultiSelectMode) {
                isMultiSelectMode = false;
                ((ActivityContact) mContext).toggleMultiSelectMode(isMultiSelectMode);
            }
        }
    }

    /**
     * Turn multi-select mode on or off, clearing the selection when off
     */
    public void toggleMultiSelectMode(boolean _isMultiSelectMode) {
        // Turning the mode on keeps any current selection; only turning it off clears it.
        isMultiSelectMode = _isMultiSelectMode;
        if (!isMultiSelectMode) {
            lstSelected.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Get current status {@link isMultiSelectMode}
     */
    public boolean isMultiSelectMode() {
        return isMultiSelectMode;
    }

    /**
     * Get selected contact positions
     */
    public ArrayList<Integer> getSelectedList() {
        // Returns the live list, so callers that change it change the selection too. The entries
        // are positions in the shown list; filtering moves them with their contacts.
        return lstSelected;
    }

    /**
     * Check all contacts which are marked is all favorite
     */
    public boolean isAllContactIsFavorite() {
        // With no selection this returns true.
        for (int pos : lstSelected) {
            if (!getItem(pos)
                    .isFavorite()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mark or Remove Favorite list of selected contacts
     *
     * @param isFavorite
     */
    public void markFavoriteListSelected(boolean isFavorite) {
        for (int pos : lstSelected) {
            LITEContact c = getItem(pos);
            setFavorite(c, isFavorite);
        }
        notifyDataSetChanged();
    }

    /**
     * Mark or Remove Favorite for a contact
     *
     * @param c          LITEContact want to set favorite status
     * @param isFavorite true for set favorite, false for unset
     */
    public void setFavorite(LITEContact c, boolean isFavorite) {
        // Any failure, from the service or otherwise, is swallowed and the contact's favorite flag
        // is left as it was.
        try {
            if (isFavorite) {
                // Adding is skipped for a contact that is already a favorite; removing is always
                // sent.
                if (!c.isFavorite()) {
                    LITEContactService.getInstance().addContactToFavorite(c.getId());
                }
            } else {
                LITEContactService.getInstance().removeContactFromFavorite(c.getId());
            }
            // The local flag changes only after the service call has returned.
            c.setFavorite(isFavorite);
        } catch (Exception e) {

        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LITEContact c = getItem(position);
        ContactViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.contact_item, parent, false);
            holder = new ContactViewHolder();
            holder.ivAvatar = (CircleImageView) convertView.findViewById(R.id.contactitem_ivAvatar);
            holder.tvContactName = (TextView) convertView.findViewById(R.id.contactitem_tvName);
            holder.ivFavorite = (ImageView) convertView.findViewById(R.id.contactitem_ivFavorite);
            holder.ivPresence = (ImageView) convertView.findViewById(R.id.contactitem_ivStatus);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }
        // selected color
        if (getSelectedList().contains(position)) {
            // Every branch sets the background, so a recycled row never keeps its old highlight.
            convertView.setBackgroundColor(Color.parseColor("#9cf9f6"));
        } else {
            convertView.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        // avatar
        String facebookID = GlobalUtils.getFacebookIdOnly(c.getId()).replace("-", "");
        // The avatar URL is built from the contact id with dashes removed.
        String avatarUrl = "https://graph.facebook.com/" + facebookID + "/picture?type=large&width=100&height=100";
        loadAvatar(avatarUrl, holder.ivAvatar);
        // presence icon
        if (c.isOnline()) {
            holder.ivPresence.setImageResource(R.drawable.ic_online);
        } else {
            holder.ivPresence.setImageResource(R.drawable.ic_offline);
        }
        if (c.isFavorite()) {
            holder.ivFavorite.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the row gives up the space when the contact is not a
            // favorite.
            holder.ivFavorite.setVisibility(View.GONE);
        }
        // contact name
        holder.tvContactName.setText(c.getDisplayName());
        return convertView;
    }

    /**
     * Load facebook avatar from url with Picasso
     *
     * @param url
     * @param ivAvatar
     */
    private void loadAvatar(String url, ImageView ivAvatar) {
        Picasso.with(mContext)
                .load(url)
                .placeholder(R.drawable.ic_launcher)
                .error(R.drawable.ic_launcher)
                .into(ivAvatar);
    }

    /**
     * Change contact status via mark flag online or offline
     *
     * @param c LITEContact want to change flag isOnline
     */
    public void changeContactStatus(LITEContact c) {
        // indexOf uses equals, which LITEContact does not override, so only this same object is
        // found.
        int pos = lstAllContacts.indexOf(c);
        int pos2 = lstContacts.indexOf(c);
        if (pos > -1) {
            // When the argument is the stored object this sets its flag to its own value; the real
            // effect is the observer notification in setOnline.
            lstAllContacts.get(pos).setOnline(c.isOnline());
        }
        if (pos2 > -1) {
            lstContacts.get(pos2).setOnline(c.isOnline());
        }
        notifyDataSetChanged();
    }

    public class ContactViewHolder {
        TextView tvContactName;
        ImageView ivFavorite, ivPresence;
        CircleImageView ivAvatar;
    }

    /**
     * Not used by getView.
     */
    public class ContactHeaderViewHolder {
        TextView tvHeader;
    }
}
