/*
 * Lists the opening posts of threads, each shown either as a full post view or as a banned
 * placeholder. The placeholder is used when banned-post filtering is on and the post's number is
 * banned. setPosts replaces the list and refreshes the set of banned numbers from the thread
 * database. banPost and unbanPost write the change to the database and update that set at once.
 * The filter setting is read only once, in the constructor.
 */
package chan.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import chan.database.ThreadDatabase;
import chan.reader.ReaderSettings;
import chan.reader.objects.Post;
import chan.reader.views.BannedPostView;
import chan.reader.views.OpPostView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class PostListAdapter extends BaseAdapter {
    private final Context context;
    private boolean filterBanned = true;
    private final List<Post> posts = new ArrayList<>();
    /**
     * Holds post numbers only, without the board, and lasts across setPosts calls until it grows
     * past 50 entries.
     */
    private final Set<Integer> bannedIds = new TreeSet<>();
    private final ThreadDatabase store;
    private final ImageLoader imageLoader;
    private Set<Integer> pendingIds = new HashSet<>();
            
    public PostListAdapter(Context context) {
        this.context = context;
        this.filterBanned = new ReaderSettings(context).isFilterBanned();
        this.store = new ThreadDatabase(context);
        this.imageLoader = ImageLoader.getInstance();
    }
    
    private void replacePosts(List<Post> posts, boolean append) {
        if (!append)
            clearPosts();
        for (Post p : posts)
            addPost(p);
    }
    
    public void setPosts(List<Post> posts) {
        replacePosts(posts, false);
        // Once the set holds 51 or more numbers, it is emptied and rebuilt only from the new
        // posts, so bans from earlier lists are dropped from it.
        if (this.bannedIds.size() > 50) 
            this.bannedIds.clear();
        for (Post p : posts)
            if (store.isBanned(p.board, p.postId))
                this.bannedIds.add(p.postId);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final Post post = getPost(position);
        
        int viewType = getItemViewType(position);
        View postView = convertView;
        // A recycled view of the other type is replaced, so a row that switches between banned and
        // normal gets the right class.
        switch (viewType) {
            case 0:
                if (postView == null || !(postView instanceof OpPostView))
                    postView = new OpPostView(context);
                break;
            case 1:
                if (postView == null || !(postView instanceof BannedPostView))
                    postView = new BannedPostView(context);
                break;
        }
            
        switch (viewType) {
            case 0:
                ((OpPostView) postView).setPost(post);
                break;
                
            case 1:
                ((BannedPostView) postView).setPost(post);
                break;
        }

        return postView;
    }
    
    @Override
    public int getViewTypeCount() {
        // This must cover the two values getItemViewType returns, 0 and 1, so that ListView can
        // recycle views by type.
        return 2;
    }
    
    @Override
    public int getItemViewType(int position) {
        Post p = getPost(position);
        // With filtering on and post 123 in bannedIds, this returns 1, the banned view; with
        // filtering off, every post returns 0.
        return this.filterBanned && this.bannedIds.contains(p.postId) ? 1 : 0;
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
    
    private void addPost(Post post) {
        posts.add(post);
    }
    
    public void banPost(int position) {
        Post p = getPost(position);
        store.banThread(p.board, p.postId);
        this.bannedIds.add(p.postId);
        notifyDataSetChanged();
    }
    
    public void unbanPost(int position) {
        Post p = getPost(position);
        store.unbanThread(p.board, p.postId);
        this.bannedIds.remove(p.postId);
        notifyDataSetChanged();
    }
}
