/*
 * Binds a list of chat messages to rows of one layout that holds three alternative bubbles: a
 * right-side one for the user's own messages, a highlighted one for identity codes 9 and 12, and a
 * left-side one for everyone else. For each row, getView reuses or inflates the view and passes
 * the message text through TextAssetUtils. It then parses the text as HTML with imageGetter, so
 * inline img tags become pictures read from the Emotion asset folder. The adapter keeps the list
 * it was given rather than a copy, so changes to that list show up once the list view is told to
 * refresh.
 */
package com.obbelix.pellemex.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.model.ChatMessage;
import com.obbelix.pellemex.util.AppConfig;
import com.obbelix.pellemex.util.TextAssetUtils;

import java.io.IOException;
import java.util.List;

/**
 * 聊天Adapter
 *
 */
public class ChatMessageAdapter extends BaseAdapter {
    private String tag = getClass().getSimpleName();

    private List<ChatMessage> chatMessages;
    private Context context;

    /**
     * Html.fromHtml calls this for each img tag. The src value is used as a file name under the
     * Emotion asset folder, and the drawable is sized to a 20 dp square, e.g. density 2.0 gives 40
     * by 40 pixels. If the asset cannot be opened, the stack trace is printed and null is
     * returned.
     */
    Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            Drawable d = null;
            try {
                d = Drawable.createFromStream(context.getAssets().open(
                        "Emotion/" + source), source);
                d.setBounds(0, 0, (int) (20 * AppConfig.getInstance().getDensity()), (int) (20 * AppConfig.getInstance().getDensity()));
            } catch (IOException e) {
                e.printStackTrace();
            }

            return d;
        }
    };

    public ChatMessageAdapter(Context context, List<ChatMessage> chatMessages) {
        super();
        this.chatMessages = chatMessages;
        this.context = context;

    }

    @Override
    public int getCount() {
        return chatMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return chatMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated with parent for its layout parameters but is not attached to it.
        // Its looked-up child views are stored as the tag, so a recycled convertView skips the
        // findViewById calls.
        ViewHolder holder = null;
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_live_chat, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ChatMessage chatMessage = chatMessages.get(position);
        String msg = chatMessage.getMsg();

        msg = TextAssetUtils.replaceNewlines(msg);
        msg = TextAssetUtils.replaceEmojiTags(msg);
        // Each branch sets the visibility of all three bubble layouts, because a recycled row may
        // still show the layout chosen for a different message.
        if (chatMessage.isBeSelf()) {//自己发的信息

            holder.leftLayout.setVisibility(View.GONE);
            holder.teacherLayout.setVisibility(View.GONE);
            holder.rightLayout.setVisibility(View.VISIBLE);
            holder.nameRightView.setText(chatMessage.getName());
            holder.msgRightView.setText((Html.fromHtml(msg,
                    imageGetter, null)));

        } else {
            // Identity 9 gets the teacher label and 12 gets the admin label. Both use the same
            // highlighted bubble, and any other value falls through to the left bubble.
            if (chatMessage.getIdentity() == 9 || chatMessage.getIdentity() == 12) {//老师或管理员
                if (chatMessage.getIdentity() == 9) {
                    holder.identityTeacherView.setText(context.getString(R.string.str_identy_teacher));
                } else {
                    holder.identityTeacherView.setText(context.getString(R.string.str_identy_admin));
                }
                holder.teacherLayout.setVisibility(View.VISIBLE);
                holder.leftLayout.setVisibility(View.GONE);
                holder.rightLayout.setVisibility(View.GONE);
                holder.nameTeacherView.setText(chatMessage.getName());
                holder.msgTeacherView.setText((Html.fromHtml(msg,
                        imageGetter, null)));

            } else {
                holder.leftLayout.setVisibility(View.VISIBLE);
                holder.teacherLayout.setVisibility(View.GONE);
                holder.rightLayout.setVisibility(View.GONE);
                holder.nameLeftView.setText(chatMessage.getName());
                holder.msgLeftView.setText((Html.fromHtml(msg,
                        imageGetter, null)));
            }

        }

        return convertView;
    }

    /**
     * Caches the views of the three bubbles for one inflated row; each one is looked up by id in
     * item_live_chat.
     */
    public static class ViewHolder {
        private TextView nameLeftView;
        private TextView msgLeftView;

        private TextView nameRightView;
        private TextView msgRightView;

        private TextView nameTeacherView;
        private TextView msgTeacherView;
        private TextView identityTeacherView;

        private LinearLayout leftLayout;
        private LinearLayout rightLayout;
        private LinearLayout teacherLayout;

        public ViewHolder(View convertView) {
            nameLeftView = convertView.findViewById(R.id.chat_name_left);
            msgLeftView = convertView.findViewById(R.id.chat_msg_left);

            nameRightView = convertView.findViewById(R.id.chat_name_right);
            msgRightView = convertView.findViewById(R.id.chat_msg_right);

            nameTeacherView = convertView.findViewById(R.id.chat_name_teacher);
            msgTeacherView = convertView.findViewById(R.id.chat_msg_teacher);
            identityTeacherView = convertView.findViewById(R.id.chat_identy_teacher);

            leftLayout = convertView.findViewById(R.id.chat_left);
            rightLayout = convertView.findViewById(R.id.chat_right);
            teacherLayout = convertView.findViewById(R.id.chat_teacher);
        }
    }
}
