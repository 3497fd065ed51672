/*
 * Backs the home screen list with one row per conversation. addMessage replaces a partner's
 * existing row and puts the newest message on top. getView draws each row with name, content,
 * time, avatar and favorite icon, and uses bold when that partner has unseen messages. Selection
 * is a list of row positions: toggleSelection turns multi-select mode on with the first selected
 * row and off when the last one is unselected, and tells the context, cast to ActivityHome, each
 * time. deleteListSelected removes the selected rows together with their stored history.
 */
package com.tordabex.litemess.Views.Adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordabex.litemess.ActivityHome;
import com.tordabex.litemess.Controllers.Services.LITEContactService;
import com.tordabex.litemess.Controllers.Services.LITEHistoryService;
import com.tordabex.litemess.Controllers.Utils.DateTimeUtils;
import com.tordabex.litemess.Controllers.Utils.GlobalUtils;
import com.tordabex.litemess.Controllers.Utils.StringUtils;
import com.tordabex.litemess.Models.LITEContact;
import com.tordabex.litemess.Models.LITEMessage;
import com.tordabex.litemess.R;
import com.tordabex.litemess.Views.CustomViews.CircleImageView;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;

public class HomeMessageAdapter extends BaseAdapter {

    Context mContext;
    ArrayList<LITEMessage> lstMessage;
    LayoutInflater inflater;
    boolean isMultiSelectMode = false;
    ArrayList<Integer> lstSelected;

    public HomeMessageAdapter(Context context, ArrayList<LITEMessage> lstMessage) {
        this.mContext = context;
        this.lstSelected = new ArrayList<Integer>();
        this.isMultiSelectMode = false;
        this.lstMessage = new ArrayList<LITEMessage>();
        // Copies the given messages into a list the adapter owns, so later adds and removes here
        // leave the caller's list unchanged.
        this.lstMessage.addAll(lstMessage);
        inflater = ((Activity) mContext).getLayoutInflater();
    }

    /**
     * Add new home message item via new incoming messages
     *
     * @param m new message
     */
    public void addMessage(LITEMessage m) {
        // remove old before add new in top
        for (LITEMessage _m : lstMessage) {
            // Matching is by exact partner id string. At most one existing row is removed per
            // call.
            if (m.getPartnerId().equals(_m.getPartnerId())) {
                lstMessage.remove(_m);
                // The break is needed: going on with a for-each loop after removing from the list
                // can throw ConcurrentModificationException on the next step.
                break;
            }
        }
        // Example: rows [A, B, C] and a new message from B become [B', A, C].
        lstMessage.add(0, m);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return lstMessage.size();
    }

    @Override
    public LITEMessage getItem(int i) {
        return lstMessage.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it changes whenever rows above it are added or removed.
        return i;
    }

    /**
     * Delete item from view list
     *
     * @param position
     */
    public void deleteItem(int position) {
        // Only the in-memory row is removed. Stored history is left alone, unlike in
        // deleteListSelected.
        lstMessage.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Toggle select item at position in list
     *
     * @param position Index of item in list wanna toggle select
     */
    public void toggleSelection(int position) {
        // indexOf searches for the position as a boxed value and returns an int index, so
        // remove(int) removes by index rather than by value.
        int pos = lstSelected.indexOf(position);
        if (pos > -1) {
            lstSelected.remove(pos);
        } else {
            lstSelected.add(position);
        }
        notifyDataSetChanged();
        // The activity is told only on transitions: once when the selection goes from empty to
        // non-empty, and once when it becomes empty again.
        if (getSelectedList().size() > 0) {
            if (!isMultiSelectMode) {
                isMultiSelectMode = true;
                ((ActivityHome) mContext).toggleMultiSelectMode(isMultiSelectMode);
            }
        } else {
            if (isMultiSelectMode) {
                isMultiSelectMode = false;
                ((ActivityHome) mContext).toggleMultiSelectMode(isMultiSelectMode);
            }
        }
    }

    /**
     * Turn multi-select mode on or off, clearing the selection when off
     */
    public void toggleMultiSelectMode(boolean _isMultiSelectMode) {
        isMultiSelectMode = _isMultiSelectMode;
        // Turning the mode on keeps the selection and does not redraw. Turning it off clears the
        // selection and redraws so highlighted rows go back to white. The activity is not called
        // back here.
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
     * Get selected message list
     */
    public ArrayList<Integer> getSelectedList() {
        // Callers get the adapter's own list, not a copy, so changes they make alter which rows
        // are highlighted.
        return lstSelected;
    }

    /**
     * Delete all messages that are selected in home list message
     */
    public void deleteListSelected() {
        // remove from the highest position down so earlier removals don't shift later ones
        ArrayList<Integer> positions = new ArrayList<Integer>(lstSelected);
        // Example: selected [1, 3] is handled as 3, then 1. In the order 1, 3, the second removal
        // would hit the row that used to be at 4.
        Collections.sort(positions, Collections.reverseOrder());
        for (int pos : positions) {
            // Each conversation's stored messages are deleted through the history service before
            // its row is removed.
            String id = getItem(pos).getPartnerId();
            LITEHistoryService.getInstance(mContext, null).deleteMessagesByFriendId(id);
            // pos is an int here, so remove(int) drops by index. This method neither clears
            // lstSelected nor calls notifyDataSetChanged.
            lstMessage.remove(pos);
        }
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LITEMessage message = getItem(i);
        MessageViewHolder holder;
        // A row is inflated only when no recycled view is given. The holder caches the child views
        // in the tag so reused rows skip findViewById.
        if (view == null) {
            view = inflater.inflate(R.layout.home_message_item, viewGroup, false);
            holder = new MessageViewHolder();
            holder.tvSenderName = (TextView) view.findViewById(R.id.homemessageitem_tvName);
            holder.tvContent = (EmojiconTextView) view.findViewById(R.id.homemessageitem_tvContent);
            holder.tvTime = (TextView) view.findViewById(R.id.homemessageitem_tvTime);
            holder.ivAvatar = (CircleImageView) view.findViewById(R.id.homemessageitem_ivAvatar);
            holder.ivFavorite = (ImageView) view.findViewById(R.id.homemessageitem_ivFavorite);
            view.setTag(holder);
        } else {
            holder = (MessageViewHolder) view.getTag();
        }

        // selected color
        if (getSelectedList().contains(i)) {
            view.setBackgroundColor(Color.parseColor("#9cf9f6"));
        } else {
            view.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        // The partner id passed through getIdWithoutResource is the key for the contact lookup,
        // the unseen count and the avatar.
        String senderId = GlobalUtils.getIdWithoutResource(message.getPartnerId());
        String senderName = message.getSenderDisplayName();

        holder.ivFavorite.setVisibility(View.GONE);
        LITEContact c = null;
        try {
            // Any exception from the contact service is treated as an unknown contact, so the row
            // still draws without a favorite icon.
            c = LITEContactService.getInstance().getContactByID(senderId);
        } catch (Exception e) {
            c = null;
        }
        if (c != null && c.isFavorite()) {
            holder.ivFavorite.setVisibility(View.VISIBLE);
        } else {
            holder.ivFavorite.setVisibility(View.GONE);
        }

        if (StringUtils.isNullOrEmpty(senderName)) {
            // Name fallback order: the message's own sender name, then the contact's display name,
            // then the facebook_user string resource.
            senderName = (c != null ? c.getDisplayName() : mContext.getString(R.string.facebook_user));
        }

        // The history service is queried on every bind, once for each row that is drawn.
        int unseenMessages = LITEHistoryService.getInstance(null, null).getNumberUnseenMessageByFriendId(senderId);

        // if messages are unseen then show it as bold
        if (unseenMessages > 0) {
            holder.tvSenderName.setTypeface(null, Typeface.BOLD);
        } else {
            holder.tvSenderName.setTypeface(null, Typeface.NORMAL);
        }

        // set text color as black
        holder.tvSenderName.setTextColor(Color.BLACK);

        String time = DateTimeUtils.getChatTimeInString(message.getTimeStamp(), mContext);

        holder.tvSenderName.setText(senderName);
        holder.tvContent.setText(message.getContent());
        holder.tvTime.setText(time);

        // The Graph picture URL uses the id with dashes removed. Picasso shows ic_launcher while
        // loading and on failure.
        String facebookID = GlobalUtils.getFacebookIdOnly(senderId).replace("-", "");
        String avatarUrl = "https://graph.facebook.com/" + facebookID + "/picture?type=large&width=100&height=100";
        loadAvatar(avatarUrl, holder.ivAvatar);

        return view;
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

    public class MessageViewHolder {
        TextView tvSenderName, tvTime;
        EmojiconTextView tvContent;
        CircleImageView ivAvatar;
        ImageView ivFavorite;
    }
}
