package com.bratarel.print4d.android.dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Base of the app's dialogs. Subclasses supply their content in onCreateView; dismiss() is the
 * one of DialogFragment.
 */
public abstract class BaseDialog extends DialogFragment
{

  /**
   * Shows the dialog tagged with the simple name of its class.
   */
  public void show(FragmentManager fragmentManager) {
    show(fragmentManager, getClass().getSimpleName());
  }
}
