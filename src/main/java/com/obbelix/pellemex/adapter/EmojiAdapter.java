/*
 * Shows one emoji picture per file name in emojis. getView wraps each name in an img tag and
 * parses it with Html.fromHtml. Its callback, imageGetter, opens that name under the Emotion asset
 * folder and scales it to 20 dp.
 */
package com.obbelix.pellemex.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.util.AppConfig;

import java.io.IOException;

/**
 * 聊天表情Adapter
 *
 */
public class EmojiAdapter extends BaseAdapter {
    private String tag = getClass().getSimpleName();
    private String[] emojis;
    private Context context;

    /**
     * Reads Emotion/ followed by source from assets and sizes the drawable to a 20 dp square, e.g.
     * density 1.5 gives 30 pixels. On an IOException it prints the stack trace and returns null.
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

    public EmojiAdapter(Context context, String[] emojis) {
        super();
        this.emojis = emojis;
        this.context = context;

    }

    @Override
    public int getCount() {
        return emojis.length;
    }

    @Override
    public Object getItem(int position) {
        return emojis[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_chat_img, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // The file name becomes the src attribute, which Html.fromHtml passes back to imageGetter
        // as its source argument.
        String emojiSource = "<img src=\"" + emojis[position] + "\"/>";
        holder.emojiView.setText((Html.fromHtml(emojiSource,
                imageGetter, null)));

        return convertView;
    }

    /**
     * Holds the single text view in item_chat_img that displays the parsed picture.
     */
    public static class ViewHolder {

        private TextView emojiView;

        public ViewHolder(View convertView) {
            emojiView = convertView.findViewById(R.id.chat_item_emjoy);
        }
    }
}
