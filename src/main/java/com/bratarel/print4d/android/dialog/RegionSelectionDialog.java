/*
 * Dialog that shows navigation items as a vertical list of titles with a cancel button.
 * newInstance stores the items in the arguments, onCreate restores them, and onViewCreated wires
 * the cancel button and a RecyclerView whose adapter reports a tapped item to the registered
 * listener. Cancel dismisses without a callback, while a tapped item does not dismiss the dialog
 * and leaves that to the listener.
 */
package com.bratarel.print4d.android.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.util.TopNavigationItem;

import java.util.ArrayList;
import java.util.List;

public class RegionSelectionDialog extends BaseDialog
{

  public static final String TAG = "RegionSelectionDialog";

  private static final String ARG_ITEMS = TAG + ".ARG_ITEMS";

  private List<TopNavigationItem> items;
  private OnItemClickListener onItemClickListener;

  public static RegionSelectionDialog newInstance(List<TopNavigationItem> items) {
    RegionSelectionDialog fragment = new RegionSelectionDialog();
    Bundle args = new Bundle();
    // Copies the list into an ArrayList, which is Serializable, since putSerializable cannot take
    // an arbitrary List; later changes to the caller's list do not reach the dialog.
    args.putSerializable(ARG_ITEMS, new ArrayList<>(items));
    fragment.setArguments(args);
    return fragment;
  }

  public RegionSelectionDialog() { /* EMPTY */ }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      items = (List<TopNavigationItem>) getArguments().getSerializable(ARG_ITEMS);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.dialog_region_selection, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    setupCancelButton(view);
    setupRecyclerView(view);
  }

  private void setupRecyclerView(View view) {
    RecyclerView listView = view.findViewById(R.id.list_view);
    listView.setLayoutManager(new LinearLayoutManager(getContext()));
    // Relies on items restored in onCreate, so the dialog must be built with newInstance.
    listView.setAdapter(new ItemAdapter(items));
  }

  private void setupCancelButton(View view) {
    view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
      }
    });
  }

  public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
    this.onItemClickListener = onItemClickListener;
  }

  public interface OnItemClickListener {

    void onItemClick(RegionSelectionDialog dialog, TopNavigationItem item);
  }

  /**
   * Uses a single click listener for all rows; each row's tag holds the position it was last bound
   * to, so the listener maps a tap back to its item.
   */
  private class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {

    private List<TopNavigationItem> navItems;
    private View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Example: a row bound at position 3 has tag 3, so the tap delivers navItems.get(3); a
        // recycled row is rebound with a new tag before reuse.
        int position = (int) view.getTag();
        if (onItemClickListener != null) {
          onItemClickListener.onItemClick(RegionSelectionDialog.this, navItems.get(position));
        }
      }
    };

    public ItemAdapter(List<TopNavigationItem> navItems) {
      this.navItems = navItems;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_region, parent, false);
      view.setOnClickListener(clickListener);
      return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
      // The item_region layout's root must be a TextView, since the whole row is cast and used as
      // the title.
      TextView titleView = (TextView) holder.itemView;
      titleView.setText(navItems.get(position).getTitle());
      holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
      return navItems.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

      public ViewHolder(@NonNull View itemView) {
        super(itemView);
      }
    }
  }
}
