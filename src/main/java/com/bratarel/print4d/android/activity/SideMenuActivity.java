package com.bratarel.print4d.android.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bratarel.print4d.android.R;

/**
 * A base activity for activities with a side menu
 */

public abstract class SideMenuActivity extends BaseActivity {

    public static final String TAG = "SideMenuActivity";

    /**
     * Assigned in onCreate before any subclass layout is added. setContentView below depends on
     * it.
     */
    private DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls super directly, because this class's setContentView puts layouts into the drawer,
        // which does not exist yet. Subclasses must call super.onCreate before their own
        // setContentView.
        super.setContentView(R.layout.activity_side_menu);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        initSideMenuItems();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_side_menu, menu);

        // tint the icon of the side menu item
        MenuItem menuItem = menu.findItem(R.id.side_menu);

        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.fav_button_states);
        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.tint_color) );

        menuItem.setIcon(drawable);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.side_menu) {
            toggleSideMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initSideMenuItems() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuClick(v);
            }
        };

        ViewGroup content = (ViewGroup)findViewById(R.id.side_menu_content);
        View lastVisibleView = null;
        // Untagged children get the listener too. Clicking one makes valueOf(null) throw, which
        // onMenuClick catches and logs.
        for( int i=0; i<content.getChildCount(); i++ ){
            View child = content.getChildAt(i);
            child.setOnClickListener(onClickListener);
            // A tag must be a String equal to a SideMenuItem name. Any other string makes valueOf
            // throw IllegalArgumentException, which is not caught during onCreate.
            String tag = (String) child.getTag();
            if( tag == null ){
                // we don't have a tag -> maybe a generic element
                lastVisibleView = child;
                continue;
            }

            SideMenuItem item = SideMenuItem.valueOf(tag);
            switch(item) {
                case START:
                    // hide start button if it has no value
                    // overwrite the tag with the value
                    CharSequence menuItemValue = getString(R.string.menu_item_value_start);
                    if( TextUtils.isEmpty(menuItemValue) ){
                        if( lastVisibleView != null ) {
                            lastVisibleView.setVisibility(View.GONE);
                        }
                        child.setVisibility(View.GONE);
                    } else {
                        // The value is stored on the enum constant, which is shared by every
                        // activity in the process.
                        item.setTag(menuItemValue);
                    }
                    break;
                case BASKET:
                    // hide basket button if it has no value
                    // overwrite the tag with the value
                    menuItemValue = getString(R.string.menu_item_value_kart);
                    if( TextUtils.isEmpty(menuItemValue) ){
                        if( lastVisibleView != null ) {
                            lastVisibleView.setVisibility(View.GONE);
                        }
                        child.setVisibility(View.GONE);
                    } else {
                        item.setTag(menuItemValue);
                    }
                    break;
                case VIDEO:
                    // hide video button if it has no value
                    // overwrite the tag with the value
                    menuItemValue = getString(R.string.menu_item_video);
                    if( TextUtils.isEmpty(menuItemValue) ){
                        if( lastVisibleView != null ) {
                            lastVisibleView.setVisibility(View.GONE);
                        }
                        child.setVisibility(View.GONE);
                    } else {
                        item.setTag(menuItemValue);
                    }
                    break;
                case SCANNER:
                    // hide scanner button if scanner is not available
                    if( !getResources().getBoolean(R.bool.menu_item_scanner_available)){
                        if( lastVisibleView != null ) {
                            lastVisibleView.setVisibility(View.GONE);
                        }
                        child.setVisibility(View.GONE);
                    }
                    break;
                default:break;
            }
        }

        // initiate search feature
        setupSearchFeature(content);
    }

    private void onMenuClick(View v) {
        try {
            // The constant carries the tag set in initSideMenuItems or by the search field.
            SideMenuItem item = SideMenuItem.valueOf((String) v.getTag());

            // close menu only if we do not search
            if (item != SideMenuItem.SEARCH) {
                drawer.closeDrawer(Gravity.END);
            }
            onSideMenuItemClick(item);
        } catch(Exception e){
            Log.e(TAG,e.getClass().getSimpleName(),e);
        }
    }

    private void setupSearchFeature(View content) {
        EditText editText = (EditText)content.findViewById(R.id.et_search);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Identifier of the action. This will be either the identifier you supplied,
                // or EditorInfo.IME_NULL if being called due to the enter key being pressed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    SideMenuItem item = SideMenuItem.SEARCH;
                    // change tag to search request
                    item.setTag(v.getText().toString());
                    v.setText(null);
                    drawer.closeDrawer(Gravity.END);
                    onSideMenuItemClick(item);
                }
                // Returning false leaves the default handling of the action in place.
                return false;
            }
        });
    }

    @Override
    public final void onBackPressed() {
        if( handleBackPress() ) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * should be overwritten by sub classes that want to handle back press event
     * @return true if press was handled, false if not (normal behaviour)
     */
    @SuppressWarnings("WeakerAccess")
    protected boolean handleBackPress(){
        if( drawer.isDrawerOpen(Gravity.END)){
            drawer.closeDrawer(Gravity.END);
            return true;
        }
        return false;
    }

    protected void toggleSideMenu() {
        if( drawer.isDrawerOpen(Gravity.END)){
            drawer.closeDrawer(Gravity.END);
            // Only this method calls onSideMenuToggle. Closing through onMenuClick, the search
            // field or handleBackPress does not notify.
            onSideMenuToggle(false);
        } else {
            drawer.openDrawer(Gravity.END);
            onSideMenuToggle(true);
        }
    }

//--------------------------------------------------------------------------------------------------
// ABSTRACT METHODS
//--------------------------------------------------------------------------------------------------

    protected abstract void onSideMenuItemClick(SideMenuItem item);

    /**
     * called when the side menu is opened (if true) or closed (if false)
     * @param opened
     */
    protected void onSideMenuToggle(boolean opened) { // do nothing
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inserting the activity's layout into this activity's drawerLayout
        drawer.addView(getLayoutInflater().inflate(layoutResID, null), 0);
    }

//--------------------------------------------------------------------------------------------------
// HELPER
//--------------------------------------------------------------------------------------------------

    /**
     * The ids define which action should be performed on click and thus are linked in SideMenuActivity or it's subclass to a specific action.
     * The Tags hold an additional value for the item. Only START, BASKET, VIDEO and SEARCH so far are used
     */
    public enum SideMenuItem {
        SEARCH,         // tag search query
        HOME,
        VIDEO,
        SCANNER,
        BOOKMARKS,
        INFO,

        START,
        BASKET,

        ;

        /**
         * Enum constants are single instances, so tag and text persist and are shared across
         * activities until overwritten.
         */
        private Object tag;
        private CharSequence text;

        public Object getTag(){
            return tag;
        }

        public void setTag(Object tag){
            this.tag = tag;
        }

        public CharSequence getText() {
            return text;
        }

        public void setText(CharSequence text) {
            this.text = text;
        }
    }
}
