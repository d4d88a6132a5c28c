/*
 * Shows a list of posts, each in a PostView, over a list that the caller owns and hands in through
 * setPosts. Each view also receives the whole list alongside its own post.
 */
package chan.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import chan.reader.objects.Post;
import chan.reader.views.PostView;

import java.util.ArrayList;
import java.util.List;

public class PostAdapter extends BaseAdapter {
    private final Context context;
    private List<Post> posts;
    private final ImageLoader imageLoader;
    private boolean enabled = true;
        
    public PostAdapter(Context context) {
        this.context = context;
        this.posts = new ArrayList<>();
        this.imageLoader = ImageLoader.getInstance();
    }
    
    public void setPosts(List<Post> posts) {
        // Clears the old list first, which empties a list the caller passed in earlier, because
        // the list is kept by reference; the same list passed again is kept.
        if (posts != this.posts)
            clearPosts();
        // The caller's list is kept by reference, so later changes to it show here after the next
        // notifyDataSetChanged.
        this.posts = posts;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final Post post = getPost(position);

        PostView postView = (PostView)convertView;
        // Any convertView that is not a PostView is dropped, and a new PostView is built in its
        // place.
        if (postView == null || !(postView instanceof PostView))
            postView = new PostView(context, null);

        // thread is set before setPost, so the full list is already in place when the post is
        // bound.
        postView.thread = posts;
        postView.setPost(post);
        return postView;
    }
        
    @Override
    public Object getItem(int p) {
        return getPost(p);
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    public Post getPost(int p) {
        return posts.get(p);
    }

    @Override
    public long getItemId(int p) {
        return p;
    }
    
    private void clearPosts() {
        posts.clear();
        notifyDataSetChanged();
    }
}
