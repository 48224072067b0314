package com.veldavik.mobile.pplibrary.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.ChatActivity;

import java.util.List;

/**
 * Chat transcript rows: the parker's own messages on the right, support's on the left, each with
 * its time.
 */
public class ChatAdapter extends ArrayAdapter<ChatActivity.ChatMessage>
{
    public ChatAdapter(Context context, List<ChatActivity.ChatMessage> messages)
    {
        super(context, R.layout.chat_message_item, messages);
    }

    public void clearAll()
    {
        clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public View getView(int position, View itemView, @NonNull ViewGroup parent)
    {
        if( itemView == null )
        {
            itemView = LayoutInflater.from(getContext()).inflate(R.layout.chat_message_item, parent, false);
        }

        ChatActivity.ChatMessage message = getItem(position);

        ((TextView) itemView.findViewById(R.id.chatMessageText)).setText(message.getMessage());
        ((TextView) itemView.findViewById(R.id.chatMessageDate)).setText(message.getDate());

        // The row is a vertical LinearLayout, so its gravity moves the bubble left or right.
        ((LinearLayout) itemView).setGravity(message.getIsMe() ? Gravity.END : Gravity.START);

        return itemView;
    }
}
