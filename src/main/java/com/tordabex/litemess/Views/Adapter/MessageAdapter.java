/*
 * Shows one conversation as chat bubbles, grouping consecutive messages from the same sender into
 * runs. For each row, getView uses isFirstMessage and isLastMessage, which compare the sender with
 * the neighbouring rows. The first row of a run gets the opening bubble background and, for
 * incoming messages, the sender's avatar; only the last row of a run shows the time. Outgoing rows
 * are right-aligned with black text and no avatar, incoming ones left-aligned with white text. The
 * adapter keeps the caller's list itself, so addMessage, addAll and deleteMessage change that list
 * too.
 */
package com.tordabex.litemess.Views.Adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordabex.litemess.Controllers.Services.LITEHistoryService;
import com.tordabex.litemess.Controllers.Utils.DateTimeUtils;
import com.tordabex.litemess.Controllers.Utils.GlobalUtils;
import com.tordabex.litemess.Models.LITEMessage;
import com.tordabex.litemess.R;
import com.tordabex.litemess.Views.CustomViews.CircleImageView;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater inflater;
    private ArrayList<LITEMessage> lstMessage;

    // view holder for smooth scrolling
    public class ChatItemViewHolder {
        LinearLayout mainLayout, contentLayout;
        TextView tvTime;
        EmojiconTextView tvContent;
        CircleImageView ivAvatar;
    }

    public MessageAdapter(Context context, ArrayList<LITEMessage> arrayList) {
        // The list is stored by reference, not copied, and getListItems returns that same object.
        lstMessage = arrayList;
        mContext = context;
        inflater = ((Activity) mContext).getLayoutInflater();
    }

    public ArrayList<LITEMessage> getListItems() {
        return lstMessage;
    }

    /**
     * Add a new message
     *
     * @param m new message
     */
    public void addMessage(LITEMessage m) {
        // Appending can end the previous last row's run, which changes its time and bubble, so the
        // whole list is redrawn.
        lstMessage.add(m);
        notifyDataSetChanged();
    }

    /**
     * Add all to top of message list, for loadmore history message
     *
     * @param messages
     */
    public void addAll(ArrayList<LITEMessage> messages) {
        // History is inserted at index 0 in the given order, so the batch must already be oldest
        // first. Every existing position shifts up by messages.size().
        lstMessage.addAll(0, messages);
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
        // The id is the position, so it changes when older history is prepended.
        return i;
    }

    /**
     * Delete message item from view and db
     *
     * @param message
     */
    public void deleteMessage(LITEMessage message) {
        // Removal uses LITEMessage.equals, which is identity unless overridden. The database
        // delete runs even when the message was not in the list.
        lstMessage.remove(message);
        LITEHistoryService.getInstance(null, null).deleteMessage(message);
        notifyDataSetChanged();
    }


    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LITEMessage message = getItem(i);
        // Only Status.Outgoing counts as outgoing. Every other status is drawn as incoming.
        boolean isOutgoing = (message.getStatus() == LITEMessage.Status.Outgoing);
        ChatItemViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.chat_item, viewGroup, false);

            holder = new ChatItemViewHolder();
            holder.mainLayout = (LinearLayout) view.findViewById(R.id.chatitem_mainLayout);
            holder.contentLayout = (LinearLayout) view.findViewById(R.id.chatitem_contentLayout);
            holder.tvContent = (EmojiconTextView) view.findViewById(R.id.chatitem_tvContent);
            holder.tvTime = (TextView) view.findViewById(R.id.chatitem_tvTime);
            holder.ivAvatar = (CircleImageView) view.findViewById(R.id.chatitem_ivAvatar);
            view.setTag(holder);
        } else {
            holder = (ChatItemViewHolder) view.getTag();
        }
        // Each branch sets avatar visibility, gravity, text and link colours and the background,
        // so a recycled row from the other direction is fully overwritten.
        if (isOutgoing) {
            holder.ivAvatar.setVisibility(View.GONE);
            holder.mainLayout.setGravity(Gravity.RIGHT);
            holder.tvContent.setTextColor(Color.BLACK);
            // Example: senders A, A, B give first-of-run true, false, true for rows 0, 1, 2.
            if (isFirstMessage(i)) {
                holder.contentLayout.setBackgroundResource(R.drawable.chat_item_outgoing_selector);
            } else {
                holder.contentLayout.setBackgroundResource(R.drawable.chat_item_outgoing_last_selector);
            }
            holder.tvContent.setLinkTextColor(Color.BLUE);
        } else {
            holder.tvContent.setTextColor(Color.WHITE);
            holder.mainLayout.setGravity(Gravity.LEFT);
            holder.tvContent.setLinkTextColor(Color.WHITE);
            if (isFirstMessage(i)) {
                holder.ivAvatar.setVisibility(View.VISIBLE);
                holder.contentLayout.setBackgroundResource(R.drawable.chat_item_incoming_selector);
                // The avatar is fetched only for the first incoming row of a run. Later rows hide
                // the view and skip the load.
                String facebookID = GlobalUtils.getFacebookIdOnly(message.getSender()).replace("-", "");
                String avatarUrl = "https://graph.facebook.com/" + facebookID + "/picture?type=large&width=100&height=100";
                loadAvatar(avatarUrl, holder.ivAvatar);
            } else {
                holder.contentLayout.setBackgroundResource(R.drawable.chat_item_incoming_last_selector);
                holder.ivAvatar.setVisibility(View.GONE);
            }
        }
        // Example: senders A, A, B give last-of-run false, true, true, so the time shows under the
        // second A and under B.
        if (isLastMessage(i)) {
            holder.tvTime.setVisibility(View.VISIBLE);
            String time = DateTimeUtils.getChatTimeInString(message.getTimeStamp(), mContext);
            holder.tvTime.setText(time);
            if (isOutgoing) {
                holder.tvTime.setTextColor(Color.BLACK);
            } else {
                holder.tvTime.setTextColor(Color.WHITE);
            }
        } else {
            holder.tvTime.setVisibility(View.GONE);
        }
        holder.tvContent.setText(message.getContent());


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

    /**
     * Check if a message is the first of a run from the same sender
     *
     * @param i position of requested message
     * @return a boolean value
     */
    private boolean isFirstMessage(int i) {
        try {
            // Row 0 has no row before it, so it always opens a run.
            if (i == 0) {
                return true;
            }
            LITEMessage msg = getItem(i);
            LITEMessage preMsg = getItem(i - 1);
            if (preMsg != null) {
                // Senders are compared with equals. An exception here, such as from a null sender,
                // falls through to the final return false.
                return !msg.getSender().equals(preMsg.getSender());
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Check if a message is the last of a run from the same sender
     *
     * @param i position of requested message
     * @return a boolean value
     */
    private boolean isLastMessage(int i) {
        try {
            // The final row always closes a run, so the newest message always shows its time.
            if (i == getCount() - 1) {
                return true;
            }
            LITEMessage msg = getItem(i);
            LITEMessage nextMsg = getItem(i + 1);
            if (nextMsg != null) {
                // This mirrors isFirstMessage but looks at the next row instead of the previous
                // one.
                return !msg.getSender().equals(nextMsg.getSender());
            }
        } catch (Exception e) {

        }
        return false;
    }

}
