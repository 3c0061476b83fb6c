/*
 * Shows the contact details of a list of layers as swipeable pages. newInstance keeps only the
 * contact-typed layers and stores them in the argument bundle. onCreateView reads them back,
 * preferring saved state after recreation, and gives them to a ViewPager whose adapter creates one
 * DetailsFragment per layer, with a circle indicator following the current page. Each
 * DetailsFragment reads its own layer from its arguments, fills the name, position, address and
 * communication labels while hiding empty ones, and turns taps into dial, mail, map, browser or
 * add-to-address-book actions. Adding a contact needs the write-contacts permission; the
 * permission request and its callbacks lead back into addContact once it is granted.
 */
package com.bratarel.print4d.android.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.activity.DisplayActivity;
import com.bratarel.print4d.android.activity.PermissionActivity;
import com.bratarel.print4d.android.data.ContactLayerInfo;
import com.bratarel.print4d.android.data.LayerInfo;
import com.bratarel.print4d.android.util.PicassoWrapper;
import com.bratarel.print4d.android.util.Print4DConstants;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact fragment
 * <p>
 * This fragment displays the different contacts of the passed layers.
 * If there was more than one detail page, the data is slidable.
 * <p>
 */
public class ContactFragment extends Fragment {

    /**
     * Serves as the log tag and as the prefix of the bundle key, so the layers are stored under
     * "ContactFragment.ARG_LAYERS".
     */
    public static final String TAG = "ContactFragment";


    /*****************************************************
     * FIELDS
     *****************************************************/

    private static final String ARG_LAYERS = TAG + ".ARG_LAYERS";


    /**
     * Layers shown by the pager. It is set in onCreateView before the adapter is created, because
     * the adapter reads it for its count and pages. It stays null if the bundle holds no list, and
     * getCount then returns zero.
     */
    private ArrayList<ContactLayerInfo> contactLayers;


    /*****************************************************
     * INIT
     *****************************************************/

    /**
     * Create a new instance of ContactFragment, initialized
     * to display the contacts of the passed layers.
     */
    public static ContactFragment newInstance(List<LayerInfo> layers) {
        // Layers that are not contact layers are logged with a new ClassCastException as the stack
        // trace and then dropped, not thrown. For example, three layers with one non-contact layer
        // give two pages. An empty input gives a pager with no pages. The layers list itself must
        // not be null, since the loop iterates it directly.
        ArrayList<ContactLayerInfo> contactList = new ArrayList<>();
        for (LayerInfo layer : layers) {
            if (layer instanceof ContactLayerInfo) {
                contactList.add((ContactLayerInfo) layer);
            } else {
                Log.e(TAG, "Layer should have contact type!", new ClassCastException());
            }
        }

        ContactFragment fragment = new ContactFragment();
        Bundle args = new Bundle();
        // The concrete ArrayList is stored because putSerializable needs a Serializable value,
        // which the List interface does not guarantee.
        args.putSerializable(ARG_LAYERS, contactList);
        fragment.setArguments(args);
        return fragment;
    }





    /*****************************************************
     * METHODS
     *****************************************************/

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key as the arguments, so onCreateView can read the list from either bundle
        // in the same way.
        outState.putSerializable(ARG_LAYERS, contactLayers);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved state takes priority over the arguments. Without saved state, the fragment must
        // have been built by newInstance, or getArguments returns null here.
        if (savedInstanceState != null) {
            contactLayers = (ArrayList<ContactLayerInfo>)
                    savedInstanceState.getSerializable(ARG_LAYERS);
        } else {
            contactLayers = (ArrayList<ContactLayerInfo>)
                    getArguments().getSerializable(ARG_LAYERS);
        }

        View view = inflater.inflate(R.layout.contact_layout, container, false);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
        // Uses the child fragment manager because the pages are fragments nested inside this one.
        viewPager.setAdapter(new ContactsAdapter(getChildFragmentManager()));

        //Init circle page indicator
        CirclePageIndicator circlePageIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        // Bound after the adapter is set, so the indicator can take the page count from the pager.
        circlePageIndicator.setViewPager(viewPager);

        return view;
    }

    /**The fragment adapter for the ViewPager */
    public class ContactsAdapter extends FragmentPagerAdapter {
        /**
         * Inner, non-static adapter, so it reads the outer fragment's contactLayers directly.
         */
        public ContactsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages instead of throwing.
            return  contactLayers != null ? contactLayers.size() : 0;
        }

        @Override
        public Fragment getItem(int position) {
            // The pager passes positions from 0 to getCount minus one, so the get call stays in
            // range.
            return DetailsFragment.newInstance(contactLayers.get(position));
        }
    }

    /**
     * Details fragment. For every contact layer a page gets created in viewpager.
     */
    public static class DetailsFragment extends Fragment {

        // Variables
        private ContactLayerInfo data;
        /**
         * Filled by the communication loop in onCreateView, where only the first detail of each
         * type is kept. Read later by showContactActions and the website tap listener. Each stays
         * null when the layer has no detail of that type.
         */
        private String websiteUrl = null, phoneNumber = null, mobileNumber = null, emailAddress = null;

        /**
         * Kept as a field so that onDestroyView can reset its background.
         */
        private ScrollView bgScroll;


        /**
         * The layer is passed in the argument bundle under the key "data", which onCreateView
         * reads back. A null contact leaves the fragment with no arguments at all.
         */
        public static DetailsFragment newInstance(ContactLayerInfo contact) {
            final DetailsFragment fragment = new DetailsFragment();
            if (contact != null) {
                Bundle args = new Bundle();
                args.putSerializable("data", contact);
                fragment.setArguments(args);
            }
            return fragment;
        }

        @Override
        public void onDestroyView() {
            // onCreateView reads data again from the arguments, so clearing it here loses nothing
            // when the view is rebuilt.
            data = null;
            if (bgScroll != null) {
                bgScroll.setBackgroundColor(Color.TRANSPARENT);
            }
            super.onDestroyView();
        }

        /**
         * Builds the dialog items in a fixed order: the add-to-address-book label, then phone,
         * mobile and e-mail where each is set, then cancel. For example, a phone number and an
         * e-mail give four items: add, phone, e-mail, cancel.
         */
        private void showContactActions() {
            List<String> items = new ArrayList<>();

            items.add(0, getString(R.string.contact_button_add_to_addressbook));

            if (phoneNumber != null) {
                items.add(phoneNumber);
            }

            if (mobileNumber != null) {
                items.add(mobileNumber);
            }

            if (emailAddress != null) {
                items.add(emailAddress);
            }

            items.add(getString(R.string.action_cancel));

            final CharSequence[] contactsCS = new CharSequence[items.size()];
            items.toArray(contactsCS);

            // Picks the action from the text of the tapped item, not its index, because positions
            // shift depending on which details exist. The order of the checks matters. The add
            // label is compared ignoring case and comes first, then the phone pattern, then the
            // e-mail pattern. Cancel, and a number the phone pattern rejects, match no branch, so
            // the tap only closes the dialog.
            final Dialog.OnClickListener dialogListener = new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Guards against an index outside the item array before it is read.
                    if (contactsCS.length > which) {
                        //Button add address book
                        if (getString(R.string.contact_button_add_to_addressbook).equalsIgnoreCase(contactsCS[which].toString())) {
                            addContact();
                        }
                        // Phone call action
                        else if (isPhoneNrValid(contactsCS[which].toString())) {
                            // ACTION_DIAL only opens the dialer with the number filled in, so no
                            // call-phone permission is needed.
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + contactsCS[which].toString()));
                            startActivity(intent);
                        }
                        // email action
                        else if (isValidEmail(contactsCS[which].toString())) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{contactsCS[which].toString()});
                            // The rfc822 MIME type together with the chooser limits the offered
                            // apps to those that handle mail messages.
                            intent.setType("message/rfc822");
                            startActivity(Intent.createChooser(intent, getString(R.string.choose_email_client)));
                        }
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(contactsCS, dialogListener);
            AlertDialog alertDialog = builder.create();
            // The dialog's list view and its default adapter exist only once the dialog is shown,
            // so the adapter is swapped in onShow.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    AlertDialog alert = (AlertDialog) dialog;
                    ListView listView = alert.getListView();
                    final ListAdapter originalAdapter = listView.getAdapter();

                    // Wrapper that passes every call to the dialog's original adapter, except
                    // getView, which restyles each row. Observers are registered on the original
                    // adapter, so data changes still reach the list.
                    ListAdapter adapter = new ListAdapter() {
                        @Override
                        public int getCount() {
                            return originalAdapter.getCount();
                        }

                        @Override
                        public Object getItem(int i) {
                            return originalAdapter.getItem(i);
                        }

                        @Override
                        public long getItemId(int i) {
                            return originalAdapter.getItemId(i);
                        }

                        @Override
                        public int getItemViewType(int i) {
                            return originalAdapter.getItemViewType(i);
                        }

                        @Override
                        public View getView(int i, View view, ViewGroup viewGroup) {
                            View adapterView = originalAdapter.getView(i, view, viewGroup);
                            // The cast assumes each default dialog row is a TextView.
                            TextView textView = (TextView) adapterView;
                            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.tint_color));
                            // getDimension already returns pixels, so the size is set in pixel
                            // units to avoid scaling it a second time.
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_18));
                            textView.setGravity(Gravity.CENTER);
                            return adapterView;
                        }

                        @Override
                        public int getViewTypeCount() {
                            return originalAdapter.getViewTypeCount();
                        }

                        @Override
                        public boolean hasStableIds() {
                            return originalAdapter.hasStableIds();
                        }

                        @Override
                        public boolean isEmpty() {
                            return originalAdapter.isEmpty();
                        }

                        @Override
                        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
                            originalAdapter.registerDataSetObserver(dataSetObserver);
                        }

                        @Override
                        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
                            originalAdapter.unregisterDataSetObserver(dataSetObserver);
                        }

                        @Override
                        public boolean areAllItemsEnabled() {
                            return originalAdapter.areAllItemsEnabled();
                        }

                        @Override
                        public boolean isEnabled(int i) {
                            return originalAdapter.isEnabled(i);
                        }
                    };

                    listView.setAdapter(adapter);
                }
            });
            alertDialog.show();
        }

        /**
         * Print4DManager.addContact returns null on success, or an error message that is added to
         * the failure toast. Without the permission, the fragment's own requestPermissions is
         * used, so the answer arrives in this fragment's onRequestPermissionsResult.
         */
        private void addContact() {
            if (PermissionActivity.hasWriteContactsPermission(getContext())) {
                String errorString = Print4DManager.addContact(data);
                if (errorString == null) {
                    Toast.makeText(getActivity(), getString(R.string.contact_added_text), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.contact_not_added_text) + ": " + errorString, Toast.LENGTH_LONG).show();
                }
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS}, PermissionActivity.REQUEST_CODE_WRITE_CONTACTS_PERMISSION);
            }
        }

        /**
         * Checks the permission state again instead of reading grantResults. If it is still
         * missing, PermissionActivity is started for a result, and that result comes back through
         * onActivityResult.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            switch (requestCode) {
                case PermissionActivity.REQUEST_CODE_WRITE_CONTACTS_PERMISSION:
                    if (PermissionActivity.hasWriteContactsPermission(getContext())) {
                        addContact();
                    } else {
                        PermissionActivity.startInstance(this, Manifest.permission.WRITE_CONTACTS, DisplayActivity.REQUEST_CODE_PERMISSION_ACTIVITY);
                    }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
        }

        /**
         * The parameter named data hides the field of the same name inside this method. addContact
         * still reads the field.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                case DisplayActivity.REQUEST_CODE_PERMISSION_ACTIVITY:
                    // Retries only if the permission is now held; otherwise nothing happens.
                    if (PermissionActivity.hasWriteContactsPermission(getContext())) {
                        addContact();
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }

        private boolean isValidEmail(String target) {
            // Null counts as invalid. Otherwise the whole string must match the platform's e-mail
            // pattern.
            return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }

        private boolean isPhoneNrValid(String target) {
            if (target == null) {
                return false;
            }
            // Slashes are removed only for this check, so "0171/123456" is tested as "0171123456".
            // The dial URI is built from the unchanged item text.
            target = target.replace("/", "");
            return Patterns.PHONE.matcher(target.trim()).matches();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Retrieve data
            data = (ContactLayerInfo) getArguments().getSerializable("data");
            // Returns no view when there is no parent container or no layer, so the page stays
            // blank.
            if (container == null || data == null) {
                return null;
            }

            // Create layout
            final View pageRoot = inflater.inflate(R.layout.contact_detail_layout, container, false);

            // Get views
            bgScroll = (ScrollView) pageRoot.findViewById(R.id.bgScroll);
            ImageView userIcon = (ImageView) pageRoot.findViewById(R.id.userIcon);
            TextView firstLastName = (TextView) pageRoot.findViewById(R.id.firstLastName);
            TextView posCompanyLabel = (TextView) pageRoot.findViewById(R.id.posCompanyLabel);
            TextView phoneNrLabel = (TextView) pageRoot.findViewById(R.id.phoneNrLabel);
            TextView mobileNrLabel = (TextView) pageRoot.findViewById(R.id.mobileNrLabel);
            TextView emailLabel = (TextView) pageRoot.findViewById(R.id.emailLabel);
            TextView streetNr = (TextView) pageRoot.findViewById(R.id.streetNr);
            TextView postCity = (TextView) pageRoot.findViewById(R.id.postCity);
            TextView websiteLabel = (TextView) pageRoot.findViewById(R.id.websiteLabel);

            RelativeLayout nameLayout = (RelativeLayout) pageRoot.findViewById(R.id.nameLayout);
            final RelativeLayout addressLayout = (RelativeLayout) pageRoot.findViewById(R.id.addressLayout);
            final RelativeLayout websiteLayout = (RelativeLayout) pageRoot.findViewById(R.id.websiteLayout);

            ImageView webIcon = (ImageView) pageRoot.findViewById(R.id.webIcon);
            // Both icons are tinted with the app tint color so they match the styled dialog rows.
            webIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.tint_color));
            ImageView placeholderIcon = (ImageView) pageRoot.findViewById(R.id.userIconPlaceholder);
            placeholderIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.tint_color));


            // Returns true for every event so that the ACTION_DOWN is consumed. Returning false on
            // DOWN would stop the following UP from arriving. The action dialog opens only on UP.
            nameLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        showContactActions();
                    }
                    return true;
                }
            });

            addressLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // The maps query is parsed as a URI and opened with ACTION_VIEW. A null or
                        // empty query makes the tap do nothing.
                        String address = data.getMapsQuery();
                        if (address != null && address.length() > 0) {
                            Uri gmmIntentUri = Uri.parse(address);
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            startActivity(mapIntent);
                        }
                    }
                    return true;
                }
            });

            websiteLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        String url = websiteUrl;
                        if (url != null && url.length() > 0) {
                            if (!url.startsWith("http")) {
                                url = "http://" + url;
                            }
                            Uri websiteUri = Uri.parse(url);
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, websiteUri);
                            startActivity(browserIntent);
                        }
                    }
                    return true;
                }
            });

            // Set first and last name where it is available
            StringBuffer name = new StringBuffer("");
            // Builds "Last, First", so "Doe" and "Jane" give "Doe, Jane". A first name alone
            // appears without the comma.
            if (data.getLastName() != null && data.getLastName().length() > 0) {
                name.append(data.getLastName());
            }
            if (data.getFirstName() != null && data.getFirstName().length() > 0) {
                if (name.length() > 0) {
                    name.append(", ");
                }
                name.append(data.getFirstName());
            }
            // The trimmed check hides the label when the joined parts contain only spaces.
            if (name.toString().trim().length() > 0) {
                firstLastName.setText(name.toString());
                firstLastName.setVisibility(View.VISIBLE);
            } else {
                firstLastName.setVisibility(View.GONE);
            }

            //Position company
            StringBuffer posCompany = new StringBuffer("");
            // Same join rule as the name: "Position, Company", with the comma only when both parts
            // are present.
            if (data.getPosition() != null && data.getPosition().length() > 0) {
                posCompany.append(data.getPosition());
            }
            if (data.getCompany() != null && data.getCompany().length() > 0) {
                if (posCompany.length() > 0) {
                    posCompany.append(", ");
                }
                posCompany.append(data.getCompany());
            }
            if (posCompany.toString().trim().length() > 0) {
                posCompanyLabel.setText(posCompany.toString());
                posCompanyLabel.setVisibility(View.VISIBLE);
            } else {
                posCompanyLabel.setVisibility(View.GONE);
            }

            //Address section
            boolean showAddressSection = false;
            // The street checks length without trimming, so a street made only of spaces is still
            // shown and still reveals the address section.
            if ( data.getStreet() != null && data.getStreet().length() > 0) {
                streetNr.setVisibility(View.VISIBLE);
                streetNr.setText(data.getStreet());
                showAddressSection = true;
            } else {
                streetNr.setVisibility(View.GONE);
            }

            StringBuffer postCityText = new StringBuffer("");
            // Joined as "PostCode, City", so "12345" and "Town" give "12345, Town".
            if (data.getPostCode() != null && data.getPostCode().length() > 0) {
                postCityText.append(data.getPostCode());
            }
            if (data.getCity() != null && data.getCity().length() > 0) {
                if (postCityText.length() > 0) {
                    postCityText.append(", ");
                }
                postCityText.append(data.getCity());
            }
            if (postCityText.toString().trim().length() > 0) {
                postCity.setVisibility(View.VISIBLE);
                postCity.setText(postCityText.toString());
                showAddressSection = true;
            } else {
                postCity.setVisibility(View.GONE);
            }

            // The address block is shown when at least one of its two lines is visible, and its
            // tap opens the map.
            if (showAddressSection) {
                addressLayout.setVisibility(View.VISIBLE);
            } else {
                addressLayout.setVisibility(View.GONE);
            }
            //end address section



            //Communication section: the first non-empty detail of each type wins
            if (data.getContacts() != null) {
                // Empty details are skipped. For each of the four handled types, only the first
                // non-empty detail is kept, so phone entries "111" then "222" leave phoneNumber as
                // "111". Other types have no case and are ignored.
                if (data.getContacts().size() > 0) {

                    for (int i = 0; i < data.getContacts().size(); i++) {
                        int type = data.getContacts().get(i).getType();
                        String detail = data.getContacts().get(i).getDetail();

                        if (detail == null || detail.length() == 0) {
                            continue;
                        }

                        switch (type) {
                            case Print4DConstants.CONTACT_TYPE_PHONE:
                                if (phoneNumber == null) {
                                    phoneNumber = detail;
                                }
                                break;
                            case Print4DConstants.CONTACT_TYPE_MOBILE:
                                if (mobileNumber == null) {
                                    mobileNumber = detail;
                                }
                                break;
                            case Print4DConstants.CONTACT_TYPE_EMAIL:
                                if (emailAddress == null) {
                                    emailAddress = detail;
                                }
                                break;
                            case Print4DConstants.CONTACT_TYPE_INTERNET:
                                if (websiteUrl == null) {
                                    websiteUrl = detail;
                                }
                                break;
                        }
                    }
                }
            }


            // The website block, and with it the tap target, is shown only when the trimmed URL is
            // not empty.
            if (websiteUrl != null && websiteUrl.trim().length() > 0) {
                websiteLabel.setText(websiteUrl);
                websiteLayout.setVisibility(View.VISIBLE);
                // The web icon is made visible only here, together with its block.
                webIcon.setVisibility(View.VISIBLE);
            } else {
                websiteLayout.setVisibility(View.GONE);
            }

            // Phone, mobile and e-mail labels follow the same rule: shown with the detail text
            // when it is non-blank after trimming, otherwise hidden.
            if (phoneNumber != null && phoneNumber.trim().length() > 0) {
                phoneNrLabel.setText(phoneNumber);
                phoneNrLabel.setVisibility(View.VISIBLE);
            } else {
                phoneNrLabel.setVisibility(View.GONE);
            }

            if (mobileNumber != null && mobileNumber.trim().length() > 0) {
                mobileNrLabel.setText(mobileNumber);
                mobileNrLabel.setVisibility(View.VISIBLE);
            } else {
                mobileNrLabel.setVisibility(View.GONE);
            }

            if (emailAddress != null && emailAddress.trim().length() > 0) {
                emailLabel.setText(emailAddress);
                emailLabel.setVisibility(View.VISIBLE);
            } else {
                emailLabel.setVisibility(View.GONE);
            }
            // End communication section





            // User icon if URL is available
            String imgUrl = data.getPreviewUrl();
            // The preview image is loaded through the Picasso wrapper into the icon view. Without
            // a URL, the icon is hidden.
            if (imgUrl != null && imgUrl.length() > 0) {
                userIcon.setVisibility(View.VISIBLE);
                PicassoWrapper.with(getContext()).load(imgUrl).into(userIcon);
            } else {
                userIcon.setVisibility(View.GONE);
            }

            return pageRoot;
        }
    }
}
