/*
 * Shows bookmarks as rows with an icon, title, creation date, an optional push toggle and a
 * selection checkbox. Selection is kept as a set of asset ids; in edit mode, row taps and checkbox
 * changes toggle ids in that set and report the whole set to the selection listener, while outside
 * edit mode a tap goes to the click listener. Each bind stores the row position as a tag on the
 * row and on its push area, and the shared click handlers read it back to find the bookmark, so
 * rows must be rebound whenever positions shift. setData and setEditMode rebind every row.
 */
package com.bratarel.print4d.android.adapter;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.customviews.ImageViewWithTint;
import com.bratarel.print4d.android.data.Bookmark;
import com.bratarel.print4d.android.util.AnimationUtil;
import com.bratarel.print4d.android.util.PicassoWrapper;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.ItemViewHolder> {

    /**
     * Read once when the class loads, so the resources from Print4DManager.getRes() must be
     * available by then; it sets the checkbox slide duration.
     */
    public static final long ANIM_DURATION = Print4DManager.getRes().getInteger(android.R.integer.config_shortAnimTime);


    private List<Bookmark> data;
    private boolean editMode;
    /**
     * Holds asset ids, not positions, so removals do not shift it; getSelections hands out this
     * same set, not a copy.
     */
    private Set<String> selections;
    private OnBookmarkSelectionListener bookmarkSelectionListener;
    private OnBookmarkClickListener bookmarkClickListener;
    private OnPushSettingClickListener pushSettingClickListener;
    /**
     * When false, the push area is hidden on every row whatever the edit mode.
     */
    private boolean optionalPush;

    public BookmarkAdapter(List<Bookmark> data, boolean optionalPush){
        this.data       = data;
        this.editMode   = false;
        this.optionalPush = optionalPush;
        // The size is only a capacity hint; the set starts empty.
        selections      = new HashSet<>(data.size());
    }

    public void setPushSettingClickListener(OnPushSettingClickListener pushSettingClickListener) {
        this.pushSettingClickListener = pushSettingClickListener;
    }

    /**
     * Drops all selections as well, since ids chosen in the old list may not exist in the new one.
     */
    public void setData(List<Bookmark> data){
        this.data = data;
        selections = new HashSet<>(data.size());
        notifyDataSetChanged();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_list_row, parent, false);
        // One listener instance serves every row and finds its row through the view tag.
        v.setOnClickListener(clickListener);
        BookmarkViewHolder vh = new BookmarkViewHolder(v);
        vh.pushSettingLayout.setOnClickListener(pushClickListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder viewHolder, int position) {
        // Must be set on every bind because a recycled view can show a different position each
        // time.
        viewHolder.itemView.setTag(position);
        onBindBookmarkViewHolder((BookmarkViewHolder) viewHolder, position);
    }

    private void onBindBookmarkViewHolder(BookmarkViewHolder viewHolder, int position) {
        Bookmark b = data.get(position);
        viewHolder.populate(position, b, selections.contains(b.getAssetId()));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (int)v.getTag();
            Bookmark b = data.get(pos);
            // Toggles the id. For example, with selections {"a"}, tapping row "a" leaves {} and
            // the rebind unchecks its box.
            if(isEditMode()){
                if(selections.contains(b.getAssetId())){
                    selections.remove(b.getAssetId());
                }
                else{
                    selections.add(b.getAssetId());
                }
                // When populate then calls setChecked with a changed value, the checkbox listener
                // adds or removes the same id again, which leaves the set unchanged.
                notifyItemChanged(pos);
                if(bookmarkSelectionListener != null){
                    bookmarkSelectionListener.onBookmarkSelected(selections);
                }
            }
            else{
                if(bookmarkClickListener != null){
                    bookmarkClickListener.onBookmarkClick(b, pos);
                }
            }
        }
    };

    private View.OnClickListener pushClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(pushSettingClickListener == null){
                return;
            }

            // The tag on the push area is set in populate.
            int pos = (int)v.getTag();
            Bookmark b = data.get(pos);
            pushSettingClickListener.onBookmarkPushClick(pos, b);
        }
    };

    public void setBookmarkClickListener(OnBookmarkClickListener bookmarkClickListener){
        this.bookmarkClickListener = bookmarkClickListener;
    }

    public void setBookmarkSelectionListener(OnBookmarkSelectionListener bookmarkSelectionListener){
        this.bookmarkSelectionListener = bookmarkSelectionListener;
    }

    public Set<String> getSelections(){
        return selections;
    }

    /**
     * Linear scan returning the first match, or -1 for a null or unknown id.
     */
    private int getIndexOf(String assetId){
        if(assetId == null){
            return -1;
        }

        for(int i=0; i<data.size(); i++){
            if(assetId.equals(data.get(i).getAssetId())){
                return i;
            }
        }

        return -1;
    }

    /**
     * removes a bookmark from the list and from the selections
     * @return whether bookmarks are left in the list
     */
    public boolean removeBookmark(String assetId) {
        // Example: with data [a, b, c], removing b gives pos 1; the list is then size 2, so the
        // range (1, 1) rebinds c at its new position 1.
        int pos = this.getIndexOf(assetId);
        if(pos < 0)
            return false;

        notifyItemRemoved(pos);
        data.remove(pos);
        // The rows below move up one place, so their position tags are bound again.
        notifyItemRangeChanged(pos, data.size() - pos);
        // The listener gets the updated set even when the removed id was not selected.
        selections.remove(assetId);

        if(bookmarkSelectionListener != null){
            bookmarkSelectionListener.onBookmarkSelected(selections);
        }

        // Also false when the id was not found, not only when the list became empty.
        return this.data.size() > 0;
    }

    /**
     * Base holder type, used as the adapter's generic type.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class BookmarkViewHolder extends BookmarkAdapter.ItemViewHolder {

        private ImageView mIcon;
        private CheckBox mCheckView;
        private TextView mTitle;
        private TextView mDate;
        private ImageViewWithTint pushSettingView;
        private View pushSettingLayout;
        private ViewGroup.MarginLayoutParams layoutParams;

        BookmarkViewHolder(View v) {
            super(v);
            // Kept so that populate can adjust the top margin on each bind.
            layoutParams = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
            mIcon = (ImageView) v.findViewById(R.id.bPreviewImg);
            mCheckView = (CheckBox) v.findViewById(R.id.checkbox);
            // The checkbox toggles the selection directly, reading the position from the row tag
            // set in onBindViewHolder.
            mCheckView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int position = (int)itemView.getTag();
                    Bookmark b = data.get(position);
                    if(isChecked) {
                        selections.add(b.getAssetId());
                    } else {
                        selections.remove(b.getAssetId());
                    }
                    if(bookmarkSelectionListener != null ){
                        bookmarkSelectionListener.onBookmarkSelected(selections);
                    }
                }
            });
            mTitle = (TextView) v.findViewById(R.id.title);
            mDate = (TextView) v.findViewById(R.id.date);
            pushSettingView = (ImageViewWithTint) v.findViewById(R.id.pushSetting);
            pushSettingLayout = v.findViewById(R.id.push_clickable_area);
            // Only the initial state; populate sets the visibility again on every bind.
            pushSettingLayout.setVisibility(optionalPush ? View.VISIBLE : View.GONE);
        }

        private void populate(int position, Bookmark b, boolean isChecked) {


            // Only the first row gets a top margin, equal to its bottom margin. For example, with
            // a bottom margin of 8, row 0 gets a top margin of 8 and every other row gets 0, so
            // all gaps are one bottom margin.
            layoutParams.topMargin = (position == 0 ? layoutParams.bottomMargin : 0);
            pushSettingLayout.setTag(position);

            PicassoWrapper.with(mIcon.getContext()).load(b.getIconPath()).placeholder(R.mipmap.ic_launcher).into(mIcon);

            // The creation date is used as milliseconds since the epoch.
            mDate.setText(DateFormat.format("E, dd.MM.yyyy kk:mm", new Date(b.getCreationDate())));
            mTitle.setText(b.getTitle());

            // Enabled push uses the tint color, and disabled uses gray.
            pushSettingView.setColorTint(ContextCompat.getColorStateList(itemView.getContext(), b.isPushEnabled() ? R.color.tint_color : R.color.gray_d2));
            pushSettingView.setSelected(b.isPushEnabled());

            // Animates only when the checkbox visibility does not match the mode, so a rebind in
            // the same mode does not replay the slide.
            if (isEditMode() && mCheckView.getVisibility() != View.VISIBLE) {
                AnimationUtil.inFromLeft(mCheckView, ANIM_DURATION, null);
            } else if (!isEditMode() && mCheckView.getVisibility() == View.VISIBLE){
                AnimationUtil.outToLeft(mCheckView, ANIM_DURATION, null);
            }

            // The push area shows only outside edit mode and only when push is optional.
            if (!isEditMode() && optionalPush) {
                pushSettingLayout.setVisibility(View.VISIBLE);
            } else {
                pushSettingLayout.setVisibility(View.GONE);
            }
            mCheckView.setChecked(isChecked);
        }
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * A full rebind makes each row slide its checkbox and switch its push area.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    /**
     * Only empties the set, with no rebind or listener call, so visible checkboxes change at their
     * next bind.
     */
    public void clearSelections(){
        selections.clear();
    }

    /**
     * Builds a new set on each call, and duplicate ids collapse into one.
     */
    public Set<String> getAllBookmarkIds(){
        Set<String> allIds = new HashSet<>();
        for(Bookmark b : data){
            allIds.add(b.getAssetId());
        }
        return allIds;
    }

    public interface OnBookmarkSelectionListener{

        public void onBookmarkSelected(Set<String> selectedIds);
    }

    public interface OnBookmarkClickListener{

        public void onBookmarkClick(Bookmark bookmark, int pos);
    }


    public interface OnPushSettingClickListener {
        public void onBookmarkPushClick(int position, Bookmark bookmark);
    }

}
