/*
 * Binds a Playlist to a RecyclerView: the row count and each row's text come from the playlist,
 * and the rows only hand a position to the two listeners. The listeners are attached once per
 * holder in onCreateViewHolder and read the holder's adapter position when they fire, so a
 * recycled row reports the track it shows now. setPlaylist swaps the data and redraws every row.
 */
package com.brameto.laguayutingtingoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track of the playlist, with its title and description; the current track is marked.
 * A tap plays the row's track and a long press opens the row's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder>
{
   public interface OnTrackClickListener
   {
      void playTrackAt(int index);
   }

   public interface OnContextMenuListener
   {
      void onCreateContextMenu(ContextMenu menu, int index);
   }

   static final class TrackHolder extends RecyclerView.ViewHolder
   {
      final TextView title;
      final TextView description;

      TrackHolder(final View row)
      {
         super(row);
         title = (TextView)row.findViewById(R.id.row_title);
         description = (TextView)row.findViewById(R.id.row_description);
      }
   }

   private final LayoutInflater inflater;
   private final OnTrackClickListener clickListener;
   private final OnContextMenuListener menuListener;
   /**
    * May be null; getItemCount then reports 0, so no row is bound.
    */
   Playlist playlist;

   public AudioListAdapter(final Context context, final OnTrackClickListener clickListener,
      final OnContextMenuListener menuListener, final Playlist playlist)
   {
      this.inflater = LayoutInflater.from(context);
      this.clickListener = clickListener;
      this.menuListener = menuListener;
      this.playlist = playlist;
   }

   public void setPlaylist(final Playlist playlist)
   {
      this.playlist = playlist;
      // Every row is rebound, since the row count and the marked current row can both change with
      // a new playlist.
      notifyDataSetChanged();
   }

   @Override
   public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
   {
      final TrackHolder holder = new TrackHolder(inflater.inflate(R.layout.audio_list_row, parent, false));

      holder.itemView.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(final View view)
         {
            // NO_POSITION while the row is being removed or the data changed before the next
            // layout; such a tap is dropped.
            final int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION)
            {
               clickListener.playTrackAt(position);
            }
         }
      });
      holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
      {
         @Override
         public void onCreateContextMenu(final ContextMenu menu, final View view,
            final ContextMenu.ContextMenuInfo menuInfo)
         {
            // Here the position is passed as is, so the listener can get NO_POSITION (-1) and has
            // to handle it.
            menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
         }
      });
      return holder;
   }

   @Override
   public void onBindViewHolder(final TrackHolder holder, final int position)
   {
      final AudioItem item = playlist.getItem(position);
      // With the current index in range exactly one row matches; an index outside 0..size-1 marks
      // none.
      final boolean current = position == playlist.getCurrentIndex();

      holder.title.setText(item.title);
      // Both branches set the style, so a recycled row that was current loses its bold title.
      holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
      holder.description.setText(item.description);
      holder.itemView.setActivated(current);
      // ARGB colour with alpha 0x33, that is 51 of 255 or about 20% opaque; 0 makes a recycled row
      // transparent again.
      holder.itemView.setBackgroundColor(current ? 0x331565C0 : 0);
   }

   @Override
   public int getItemCount()
   {
      return playlist == null ? 0 : playlist.size();
   }
}
