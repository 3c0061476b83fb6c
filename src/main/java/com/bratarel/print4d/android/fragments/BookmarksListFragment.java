/*
 * Shows the persisted bookmarks in a vertical list, or an empty-state view when there are none,
 * and lets the user switch into an edit mode where bookmarks can be selected and deleted. The edit
 * toggle is an action view in the app bar. Tapping it flips the adapter's edit mode, clears
 * selections and animates an edit bar in or out. The delete button in that bar asks the bookmark
 * manager to remove the selected bookmarks, or all of them when nothing is selected, and its
 * callback removes the reported id from the adapter. The views and adapter are created in
 * onViewCreated, but tvAction and menu are set only when the options menu is built, so code that
 * touches the menu checks tvAction first.
 */
package com.bratarel.print4d.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.adapter.BookmarkAdapter;
import com.bratarel.print4d.android.data.Bookmark;
import com.bratarel.print4d.android.util.AnimationUtil;
import com.bratarel.print4d.android.webservices.RequestCallback;
import com.bratarel.print4d.android.webservices.manager.ManagerProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BookmarksListFragment extends Fragment {

    public static final String TAG = BookmarksListFragment.class.getSimpleName();

    private View noBookmarksView;

    private RecyclerView     listView;
    private BookmarkAdapter  adapter;
    private View             flEditBar;
    private TextView         tvAction;
    private TextView         tvDelete;
    private Menu             menu;


    @Override public void onCreate( @Nullable Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Without this the fragment never receives onCreateOptionsMenu, so the edit action view
        // would not exist.
        setHasOptionsMenu( true );
    }

    // <editor-fold description="Appbar menu setup>"
    @Override public void onCreateOptionsMenu( @NonNull Menu menu, @NonNull MenuInflater inflater ) {
        inflater.inflate( R.menu.fragment_bookmark_list, menu );
        // Kept so showBookmarks and showNoBookmarks can later show or hide the mg_edit group.
        this.menu = menu;
        setupActionView( menu.findItem( R.id.mi_edit ) );
    }

    private void setupActionView( MenuItem menuItem ) {
        // Inflated with attachToRoot false, so the action view is attached only through
        // setActionView below.
        View actionView = LayoutInflater.from( getContext() ).inflate( R.layout.menu_item_bookmark_list_action, (ViewGroup) getView(), false );
        menuItem.setActionView( actionView );
        tvAction = actionView.findViewById( R.id.tv_action );
        actionView.setOnClickListener( new View.OnClickListener() {
            @Override public void onClick( final View v ) {
                // The adapter is created in onViewCreated, so taps before that are ignored.
                if( adapter == null ) {
                    return;
                }
                toggleEditMode( !adapter.isEditMode() );
                // The view stays disabled for BookmarkAdapter.ANIM_DURATION milliseconds, so a
                // second tap cannot start another toggle while the edit-mode animation is still
                // running.
                v.setEnabled( false );
                v.postDelayed( new Runnable() {
                    @Override public void run() {
                        v.setEnabled( true );
                    }
                }, BookmarkAdapter.ANIM_DURATION );
            }
        } );
        // The edit group is shown only when bookmarks are persisted; with none there is nothing to
        // edit.
        if( ManagerProvider.getBookmarkManager().hasPersistedBookmarks() ){
            tvAction.setText( R.string.menu_bookmark_list_edit );
            menu.setGroupVisible( R.id.mg_edit, true );
        }
        else {
            menu.setGroupVisible( R.id.mg_edit, false );
        }
    }
    // </editor-fold>

    // <editor-fold description="UI setup">
    @Override public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        return inflater.inflate( R.layout.bookmarks_list_layout, container, false );
    }

    @Override public void onViewCreated( View view, @Nullable Bundle savedInstanceState ) {
        super.onViewCreated( view, savedInstanceState );
        setupListView( view );
        setupEditBar( view );
        showContent();
    }

    private void setupListView( View view ) {
        noBookmarksView = view.findViewById( R.id.no_bookmarks_layout );
        listView = view.findViewById( R.id.list_view );
        listView.setLayoutManager( new LinearLayoutManager( getContext(), RecyclerView.VERTICAL, false ) );
        // Starts empty because showContent fills it straight after setup; the second argument
        // comes from the R.bool.optional_push resource.
        adapter = new BookmarkAdapter( new ArrayList<Bookmark>(), getResources().getBoolean( R.bool.optional_push ) );
        listView.setAdapter( adapter );
        // The host activity must implement OnBookmarkClickListener; otherwise the cast fails and
        // is rethrown with a message naming the activity.
        try {
            adapter.setBookmarkClickListener( (BookmarkAdapter.OnBookmarkClickListener) getActivity() );
        } catch( ClassCastException e ) {
            throw new ClassCastException( getActivity().toString() + " must implement OnBookmarkClickListener" );
        }
        adapter.setPushSettingClickListener( new BookmarkAdapter.OnPushSettingClickListener() {
            @Override public void onBookmarkPushClick( final int position, final Bookmark item ) {
                // The push flag is flipped on the item before the update request is sent. The row
                // is redrawn in the callback without looking at success, and only while the
                // fragment still has a view.
                item.setPushEnabled( !item.isPushEnabled() );
                ManagerProvider.getBookmarkManager().updateBookmark( item, new RequestCallback<Bookmark>() {
                    @Override public void onResponse( boolean success, Bookmark responseObject ) {
                        if( getView() != null ) {
                            adapter.notifyItemChanged( position );
                        }
                    }
                } );
            }
        } );
        adapter.setBookmarkSelectionListener( new BookmarkAdapter.OnBookmarkSelectionListener() {
            @Override public void onBookmarkSelected( Set<String> selectedIds ) {
                // With an empty selection the button reads as "delete all", which matches the
                // fallback in deleteBookmarks.
                tvDelete.setText( selectedIds.size() == 0 ? R.string.bookmark_list_delete_all : R.string.bookmark_list_delete );
            }
        } );
    }

    private void setupEditBar( View view ) {
        flEditBar = view.findViewById( R.id.fl_edit_bar );
        // Hidden at first; setEditBarVisible expands it when edit mode starts.
        flEditBar.setVisibility( View.GONE );
        tvDelete = view.findViewById( R.id.tv_delete );
        tvDelete.setOnClickListener( new View.OnClickListener() {
            @Override public void onClick( View v ) {
                deleteBookmarks();
            }
        } );
    }

    private void showContent() {
        if( ManagerProvider.getBookmarkManager().hasPersistedBookmarks() ) {
            showBookmarks( ManagerProvider.getBookmarkManager().getPersistedBookmarks() );
        }
        else {
            showNoBookmarks();
        }
    }
    // </editor-fold>

    /**
     * Deletes a list of bookmarks. Selections are used if there are any otherwise all are deleted
     */
    private void deleteBookmarks() {
        // For example, selections {a, b} delete just those two, while no selection deletes every
        // id the adapter holds.
        final Set<String> toDelete = adapter.getSelections().size() > 0 ? adapter.getSelections() : adapter.getAllBookmarkIds();
        ManagerProvider.getBookmarkManager().deleteBookmarks( toDelete, new RequestCallback<String>() {
            @Override public void onResponse( boolean success, String responseObject ) {
                // The callback's responseObject is used as the id of the bookmark to remove from
                // the list.
                removeBookmarkOnUi( responseObject );
            }
        } );
    }

    public void removeBookmarkOnUi( String bookmarkId ) {
        // Returns when the fragment is detached, so a late callback does not touch the UI.
        if( getActivity() == null ) {
            return;
        }
        // removeBookmark reports whether any entries remain; once the last one is gone, the empty
        // state is shown.
        final boolean stillEntries = adapter.removeBookmark( bookmarkId );
        if( !stillEntries ) {
            showNoBookmarks();
        }
    }

    public void showBookmarks( List<Bookmark> bookmarks ) {
        adapter.setData( bookmarks );
        // Reloading always leaves edit mode and hides the edit bar, so a half-finished edit does
        // not carry over to new data.
        adapter.setEditMode( false );
        listView.setVisibility( View.VISIBLE );
        noBookmarksView.setVisibility( View.GONE );
        flEditBar.setVisibility( View.GONE );
        // tvAction is null until the options menu has been created, and menu is assigned at the
        // same time, so this check also guards menu.
        if(tvAction != null) {
            menu.setGroupVisible( R.id.mg_edit, true );
            tvAction.setText( R.string.menu_bookmark_list_edit );
        }
    }

    public void showNoBookmarks() {
        noBookmarksView.setVisibility( View.VISIBLE );
        listView.setVisibility( View.GONE );
        flEditBar.setVisibility( View.GONE );
        if( tvAction != null ) {
            menu.setGroupVisible( R.id.mg_edit, false );
        }

    }

    public void setEditBarVisible( boolean visible ) {
        if( visible ) {
            // Expanding and collapsing both use the platform's short animation time.
            AnimationUtil.expand( flEditBar, getResources().getInteger( android.R.integer.config_shortAnimTime ), null );
        }
        else {
            AnimationUtil.collapse( flEditBar, getResources().getInteger( android.R.integer.config_shortAnimTime ), null );
        }
    }

    /**
     * Needs tvAction, so it must run after the options menu is built. Selections are cleared both
     * when entering and when leaving edit mode, so an old selection never reaches a new edit
     * session.
     */
    private void toggleEditMode( boolean toEditMode ) {
        tvAction.setText( toEditMode ? R.string.menu_bookmark_list_done : R.string.menu_bookmark_list_edit );
        adapter.clearSelections();
        adapter.setEditMode( toEditMode );
        setEditBarVisible( toEditMode );
    }

    /**
     * Returns true when the back press was used up by leaving edit mode, which tells the caller
     * not to handle it further.
     */
    public boolean handleBackPress() {
        if( adapter != null && adapter.isEditMode() ) {
            toggleEditMode( false );
            return true;
        }
        return false;
    }


}
