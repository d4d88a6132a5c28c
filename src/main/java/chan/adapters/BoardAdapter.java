/*
 * Shows a fixed array of boards in a list, one cell per board, with the board's name and its icon
 * drawn above the name. getView reuses recycled cells through a ViewHolder tag. Each icon resource
 * is loaded once and kept in a cache keyed by resource id that all cells share.
 */
package chan.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import chan.reader.R;
import chan.reader.objects.Board;

public class BoardAdapter extends BaseAdapter {
    private final Context context;
    private final LruCache<Integer, Drawable> iconCache;
    private final Board[] boards;
    
    @Override
    public Object getItem(int position) {
        return getBoard(position);
    }
    
    public BoardAdapter(Context context, Board[] boards) {
        this.context = context;
        // LruCache is given no sizeOf override, so each entry counts as one and this limit is a
        // number of drawables, not bytes.
        this.iconCache = new LruCache<Integer, Drawable>(2097152);
        this.boards = boards;
    }

    @Override
    public int getCount() {
        return boards.length;
    }

    public Board getBoard(int position) {
        return boards[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int p, View cv, ViewGroup vg) {        

        Board board = getBoard(p);
        View boardView = cv;
        // Fresh cells get their ViewHolder tag here, and the cast below reads it back whenever the
        // cell is reused.
        if (boardView == null || !(boardView instanceof LinearLayout)) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            boardView = inflater.inflate(R.layout.board_cell, null);
            ViewHolder v = new ViewHolder();
            v.nameView = (TextView) boardView.findViewById(R.id.name);
            boardView.setTag(v);
        }
        final ViewHolder v = (ViewHolder) boardView.getTag();
        
        v.nameView.setText(board.name);
        // Icon resource ids key the cache, so boards with the same icon share one drawable, and a
        // miss loads it from resources once.
        Drawable icon = iconCache.get(board.icon);
        if (icon == null) {
            icon = this.context.getResources().getDrawable(board.icon);
            iconCache.put(board.icon, icon);
        }
        v.nameView.setCompoundDrawablesWithIntrinsicBounds(null, icon,  null, null);
        
        return boardView;
    }
    static class ViewHolder {
        TextView nameView;
    }
}
