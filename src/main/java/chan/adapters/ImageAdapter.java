/*
 * Lists thread thumbnails for one page of a board; each row shows the post number and a thumbnail
 * fetched by the shared image loader. The constructor starts a background thread that reads that
 * page's posts from the thread database. It then switches to the UI thread to hide the progress
 * bar and add the posts, so the adapter starts out empty. The context must be an Activity, because
 * it is cast to one both to find the progress bar and to reach the UI thread.
 */
package chan.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import chan.database.ThreadDatabase;
import chan.reader.BoardUtils;
import chan.reader.R;
import chan.reader.objects.Post;

import java.io.IOException;
import java.util.List;

public class ImageAdapter extends ArrayAdapter<Post> {
    /**
     * This is null until the background load assigns it, so getPosts and clearSelection see null
     * before then.
     */
    private List<Post> posts;
    private final ImageLoader imageLoader;
    private final ThreadDatabase store;
    
    class ViewHolder {
        ImageView thumb;
        TextView title;
    }
    
    public ImageAdapter(final Context ctx, final Integer page, final String board) throws IOException {
        super(ctx, R.layout.post);
        
        final ProgressBar progressBar = (ProgressBar) ((Activity) ctx).findViewById(R.id.images_progress);
        
        this.store = new ThreadDatabase(ctx);
        this.imageLoader = ImageLoader.getInstance();
        // The loader is the process-wide singleton, and this configures it with a disk cache
        // capped at 512 files.
        this.imageLoader.init(BoardUtils.imageLoaderBuilder(getContext()).diskCacheFileCount(512).build());
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                posts = store.getThreadsOnPage(board, page);
                ((Activity) ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        for (Post p : posts) {
                            // add runs on the UI thread because ArrayAdapter notifies the list of
                            // each change by default.
                            add(p);
                        }
                    }
                });
            }
        }).start();
    }
    
    public List<Post> getPosts() {
        return posts;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup vg) {
        Post post = getItem(position);

        View rowView = convertView;
        if (rowView == null || !(rowView instanceof LinearLayout)) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            rowView = vi.inflate(R.layout.image, null);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) rowView
                    .findViewById(R.id.title);

            viewHolder.thumb = (ImageView) rowView
                    .findViewById(R.id.thumb);
            rowView.setTag(viewHolder);
        }

        final ViewHolder v = (ViewHolder) rowView.getTag();
        v.title.setText(post.postId.toString());
        // The thumb field holds a path, which is appended to the site's fixed host to form the
        // image address.
        this.imageLoader.displayImage("http://iichan.hk" + post.thumb, v.thumb);
        
        // An unselected post clears the highlight a recycled row may still have.
        if (post.selected) 
            rowView.setBackgroundResource(R.drawable.selected_item);
        else
            rowView.setBackgroundResource(0);
        return rowView;
    }
    
    public void clearSelection() {
        // This resets the flags that getView reads, so each row's highlight changes the next time
        // the row is redrawn.
        for (Post post : posts) {
            post.selected = false;
        }
    }
}
