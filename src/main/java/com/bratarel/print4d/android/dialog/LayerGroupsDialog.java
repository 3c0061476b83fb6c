/*
 * Dialog that lists layer groups as rows, each with an SVG icon and a title, and marks one row as
 * selected. newInstance puts the groups and selected index into the fragment arguments, onCreate
 * reads them back, and onCreateView builds one row per group. A tap on a row calls the registered
 * listener with the dialog and the group; the dialog does not dismiss itself.
 */
package com.bratarel.print4d.android.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.customviews.SvgImageView;
import com.bratarel.print4d.android.data.LayerGroup;

import java.util.LinkedList;
import java.util.List;

public class LayerGroupsDialog extends BaseDialog
{

  public static final String TAG = "LayerGroupsDialog";

  private static final String ARG_LAYER_GROUPS = TAG + ".ARG_LAYER_GROUPS";
  private static final String ARG_SELECTION_INDEX = TAG + ".ARG_SELECTION_INDEX";

  private List<LayerGroup> layerGroups;
  private int selectionIndex;
  private OnLayerGroupSelectedListener onLayerGroupSelectedListener;

  /**
   * Keeping both values in the arguments lets the system rebuild the dialog with the same groups
   * and selection after recreation.
   */
  public static LayerGroupsDialog newInstance(int selectionIndex, LinkedList<LayerGroup> layerGroups) {
    LayerGroupsDialog fragment = new LayerGroupsDialog();
    Bundle args = new Bundle();
    args.putSerializable(ARG_LAYER_GROUPS, layerGroups);
    args.putInt(ARG_SELECTION_INDEX, selectionIndex);
    fragment.setArguments(args);
    return fragment;
  }

  public LayerGroupsDialog() { /* EMPTY */ }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      layerGroups = (List<LayerGroup>) getArguments().getSerializable(ARG_LAYER_GROUPS);
      // Defaults to -1 when the key is absent, which matches no row, so nothing is shown selected.
      selectionIndex = getArguments().getInt(ARG_SELECTION_INDEX, -1);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View rootView = inflater.inflate(R.layout.dialog_layer_groups, container, false);
    // Keeps the dialog at least three quarters of the screen width, e.g. 810 px on a display 1080
    // px wide.
    rootView.setMinimumWidth(Math.round(getResources().getDisplayMetrics().widthPixels * 0.75f));

    attachLayerGroupViews(rootView);

    return rootView;
  }

  private void attachLayerGroupViews(View rootView) {
    ViewGroup container = rootView.findViewById(R.id.dialog_layers_content);
    // layerGroups is only set in onCreate when arguments exist, so the dialog must come from
    // newInstance. A selectionIndex outside 0 to size minus 1 selects no row.
    for (int i = 0; i < layerGroups.size(); i++) {
      View view = getLayerGroupView(layerGroups.get(i));
      view.setSelected(i == selectionIndex);
      container.addView(view);
    }
  }

  private View getLayerGroupView(final LayerGroup layerGroup) {
    View layerGroupView = LayoutInflater.from(getContext()).inflate(
        R.layout.view_layer_group,
        (ViewGroup) getView(),
        false);

    SvgImageView iconView = layerGroupView.findViewById(R.id.icon_view);
    iconView.setSvgByAssetName(layerGroup.getIconName());

    TextView nameView = layerGroupView.findViewById(R.id.name_view);
    nameView.setText(layerGroup.getTitle());

    // The listener field is read at click time, so one set after the rows are built still receives
    // taps; while none is set, taps do nothing.
    layerGroupView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (onLayerGroupSelectedListener != null) {
          onLayerGroupSelectedListener.onLayerGroupSelected(LayerGroupsDialog.this, layerGroup);
        }
      }
    });

    return layerGroupView;
  }

  public void setOnLayerGroupSelectedListener(
      OnLayerGroupSelectedListener onLayerGroupSelectedListener) {
    this.onLayerGroupSelectedListener = onLayerGroupSelectedListener;
  }

  public interface OnLayerGroupSelectedListener {

    void onLayerGroupSelected(LayerGroupsDialog dialog, LayerGroup layerGroup);
  }
}
