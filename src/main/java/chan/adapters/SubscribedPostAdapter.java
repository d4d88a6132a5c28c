/*
 * Lists the threads the user has subscribed to; each row shows the thread number, the start of its
 * text and its board. A row's unsubscribe button deletes the subscription from the thread database
 * and removes the row. Tapping the row opens the thread in ThreadActivity. setItems replaces the
 * whole list.
 */
package chan.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import chan.database.ThreadDatabase;
import chan.reader.R;
import chan.reader.activities.ThreadActivity;
import chan.reader.objects.Post;

import java.util.List;

public class SubscribedPostAdapter extends ArrayAdapter<Post> {
    private final ThreadDatabase store;
    
    public SubscribedPostAdapter(Context context) {
        super(context, R.layout.subscribed_post);
        this.store = new ThreadDatabase(context);
    }
    
    private void replaceItems(List<Post> items, boolean append) {
        if (!append)
            clear();
        for (Post p : items)
            add(p);
    }
    
    public void setItems(List<Post> items) {
        replaceItems(items, false);
    }

    @Override
    public View getView(int p, View cv, ViewGroup vg) {
        final Post post = getItem(p);
        
        View rowView = cv;
        if (rowView == null || !(rowView instanceof LinearLayout)) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.subscribed_post, null);
        }
        
        // Views are looked up and listeners are set on every call, so a recycled row always acts
        // on the post it now shows.
        TextView title = (TextView) rowView.findViewById(R.id.title);
        TextView board = (TextView) rowView.findViewById(R.id.board);
        // HTML is turned into plain text first so that tags don't count toward the 20-character
        // cut. A 32-character text keeps its first 20 characters, and "..." is appended whatever
        // the length.
        String text = Html.fromHtml(post.text).toString().trim();
        if (text.length() > 20) 
            text = text.substring(0, 20);
        
        title.setText(post.postId + " " + text + "...");
        board.setText("/" + post.board + "/");
        
        ((ImageButton) rowView.findViewById(R.id.unsubscribe)).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View vv) {
                    store.removeSubscription(post.board, post.postId);
                    // remove also refreshes the list, since ArrayAdapter notifies on each change
                    // by default.
                    SubscribedPostAdapter.this.remove(post);
                     Toast.makeText(
                             SubscribedPostAdapter.this.getContext(), 
                             "Подписка на тред #" + post.postId + " удалена", 
                             Toast.LENGTH_SHORT
                     ).show(); 
                }
            }
        );
        
        rowView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View vv) {
                    // The address is built from the board and the thread number as
                    // host/board/res/number.html, and it is passed to ThreadActivity together with
                    // the board.
                    String url = "http://iichan.hk/" + post.board + "/res/" + post.postId + ".html";
                    
                    Intent intent = new Intent();
                    intent.putExtra("BOARD_PREFIX", post.board);
                    intent.putExtra("THREAD_URL", url);
                    
                    Context context = SubscribedPostAdapter.this.getContext();
                    intent.setClass(context, ThreadActivity.class);
                    context.startActivity(intent);
                }
            }
        );
        
        return rowView;
    }
}
