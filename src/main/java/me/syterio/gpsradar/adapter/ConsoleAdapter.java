/*
 * Backs a list view with a LinkedList of console text lines, showing one TextView per row from the
 * item_console layout and reusing rows through a ViewHolder tag. Tapping a row shows its full text
 * in a long toast, and any toast still showing from an earlier tap is cancelled first. The first
 * positive measured row height is cached and reported once to a parent SlidingListView.
 */
package me.syterio.gpsradar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedList;

import me.syterio.gpsradar.R;
import me.syterio.gpsradar.ui.SlidingListView;

public class ConsoleAdapter extends BaseAdapter {

    private LinkedList<String> items;

    private LayoutInflater inflater;
    private Context context;
    private int itemHeight = 0;
    private Toast toast;

    public ConsoleAdapter(Context ctx, LinkedList<String> items) {
        context = ctx;
        this.items = items;
        inflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so no rows are shown.
        return null != items ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getSentence(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getSentence(int index) {
        // LinkedList.get walks the list from the nearer end, so each lookup takes time that grows
        // with the distance from that end.
        return null != items ? items.get(index) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_console, parent, false);
            holder = new ViewHolder();
            holder.sentenceView = (TextView)
                    convertView.findViewById(R.id.sentence);
            // Storing the holder on the row view lets later binds of a recycled row skip
            // findViewById.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final String sentence = getSentence(position);
        if (sentence != null) {
            holder.sentenceView.setText(sentence);
            // A new listener is set on every bind, so a recycled row toasts the sentence for its
            // current position and not the one it was first created for.
            holder.sentenceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (toast != null)
                        toast.cancel();
                    toast = Toast.makeText(context, sentence, Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        }

        // A view that has not been laid out measures 0, so the report waits for a bind of an
        // already measured row; after that, itemHeight is nonzero and this block is skipped.
        if (itemHeight == 0) {
            int height = convertView.getMeasuredHeight();
            if (height > 0) {
                itemHeight = height;
                if (parent instanceof SlidingListView) {
                    ((SlidingListView) parent).setItemHeight(height);
                }
            }
        }

        return convertView;
    }

    private static class ViewHolder {
        private TextView sentenceView;
    }
}
