/*
 * Builds one row per terms item, choosing the layout by content type: "text" items show title and
 * body in a text view that collapses to a resource-defined line count and expands with a more/less
 * button or a tap on the text, and any other item shows a button that opens the item's content as
 * a URI. Every row has an agree checkbox whose changes are written back into the item, and the
 * hosting activity's agree button is enabled once all items are checked and disabled as soon as
 * one is unchecked. Expansion state lives in a per-position flag array sized from the list at
 * construction.
 */
package com.valvivia.android.radar.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.activity.TermsConditions;
import com.valvivia.android.radar.activity.TermsConditionsForSNS;
import com.valvivia.android.radar.customview.CustomTextView;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.util.Utils;
import com.valvivia.android.radar.vo.TermsVo;

import java.util.ArrayList;

public class TermsListAdapter extends ArrayAdapter<TermsVo> implements CompoundButton.OnCheckedChangeListener {
    /**
     * The list handed to the superclass, read directly here so checkbox changes update the same
     * item objects.
     */
    private ArrayList<TermsVo> mItems = null;
    /**
     * Either "normal" or "sns"; it decides which activity class the context is cast to and which
     * collapsed line limit applies.
     */
    private String mTermType = "";
    private Context mContext = null;
    private LayoutInflater mInflater;
    /**
     * Per-position expanded flags; they outlive row views because getView builds a fresh view each
     * time.
     */
    private boolean[] mMoreChecked;

    public TermsListAdapter(Context context, int resource, ArrayList<TermsVo> objects) {
        super(context, resource, objects);
        mContext = context;

        // A resource id of 0 selects the normal terms screen; any other value selects the SNS
        // variant.
        if (resource == 0) {
            mTermType = "normal";
        } else {
            mTermType = "sns";
        }
        mItems = objects;
        mMoreChecked = new boolean[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            mMoreChecked[i] = false;
        }
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int aPosition, View aConvertView, ViewGroup aParent) {
        View v = null;
        final TermsVo vo = mItems.get(aPosition);
        if ("text".equals(vo.getContent_type())) {
            // Inflated with no parent and without reusing the convert view, so every call returns
            // a new row with no listeners attached yet.
            v = mInflater.inflate(R.layout.terms_row_for_text, null);
            final CustomTextView txtTerms = (CustomTextView) v.findViewById(R.id.txtTerms);
            txtTerms.setText(vo.getTitle() + "\n" + vo.getContent() + "\n");

            final ImageButton btnMore = (ImageButton) v.findViewById(R.id.btnMore);
            CheckBox chkAgree = (CheckBox) v.findViewById(R.id.chkAgree);
            // The position tag lets the single shared checked-change listener find which item a
            // checkbox belongs to.
            chkAgree.setTag(aPosition);
            // The saved state is set before the listener is attached, so restoring it does not
            // call onCheckedChanged.
            chkAgree.setChecked(vo.isChecked);
            chkAgree.setOnCheckedChangeListener(TermsListAdapter.this);

            // An expanded row allows up to 10000 lines and becomes focusable; a collapsed row is
            // cut to getMaxLines and is not focusable.
            if (mMoreChecked[aPosition]) {
                btnMore.setImageResource(R.drawable.btn_less);
                txtTerms.setMaxLines(10000);
                txtTerms.setFocusable(true);
            } else {
                btnMore.setImageResource(R.drawable.btn_more);
                txtTerms.setMaxLines(getMaxLines());
                txtTerms.setFocusable(false);
            }

            chkAgree.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                }
            });

            btnMore.setTag(aPosition);

            btnMore.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tag holds the same position as aPosition.
                    int position = (Integer) btnMore.getTag();

                    if (!mMoreChecked[position]) {
                        mMoreChecked[position] = true;
                        btnMore.setImageResource(R.drawable.btn_less);
                        txtTerms.setMaxLines(10000);
                    } else {
                        mMoreChecked[position] = false;
                        btnMore.setImageResource(R.drawable.btn_more);
                        txtTerms.setMaxLines(getMaxLines());
                    }

                    // Redrawing the list rebuilds the row, which also applies the focusability
                    // chosen by the expanded flag.
                    TermsListAdapter.this.notifyDataSetChanged();
                }
            });

            // Tapping the text toggles expansion exactly as the more button does.
            txtTerms.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int position = (Integer) btnMore.getTag();

                    if (!mMoreChecked[position]) {
                        mMoreChecked[position] = true;
                        btnMore.setImageResource(R.drawable.btn_less);
                        txtTerms.setMaxLines(10000);
                    } else {
                        mMoreChecked[position] = false;
                        btnMore.setImageResource(R.drawable.btn_more);
                        txtTerms.setMaxLines(getMaxLines());
                    }

                    TermsListAdapter.this.notifyDataSetChanged();
                }
            });

            // CustomTextView reports the laid-out line count; if the text fits the collapsed limit
            // (for example 3 lines against a limit of 5) the button is hidden, and INVISIBLE keeps
            // its space in the layout.
            txtTerms.setOnSizeChangedListener(new CustomTextView.OnSizeChangedListener() {
                @Override
                public void setBtnMoreVisibility(int lineCount) {
                    if (lineCount <= getMaxLines()) {
                        btnMore.setVisibility(View.INVISIBLE);
                    } else {
                        btnMore.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            v = mInflater.inflate(R.layout.terms_row_for_link, null);
            Button btnTerms = (Button) v.findViewById(R.id.btnTerms);
            btnTerms.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Empty content does nothing; otherwise the trimmed content is parsed as a URI
                    // and handed to Utils.actionIntentDialog, and any exception is only printed.
                    if (!"".equals(vo.getContent())) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(vo.getContent().trim()));
                            Utils.actionIntentDialog(mContext, intent, mContext
                                    .getString(R.string.IDS_GRC_BUTTON_CONNECT));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            CheckBox chkAgree = (CheckBox) v.findViewById(R.id.chkAgree);
            chkAgree.setTag(aPosition);
            chkAgree.setChecked(vo.isChecked);
            chkAgree.setOnCheckedChangeListener(this);
            chkAgree.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                }
            });
        }

        return v;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int position = (Integer) buttonView.getTag();
        if (isChecked) {
            mItems.get(position).isChecked = true;

            // The flag ends true only when every item is checked; for items [true, false, true]
            // the loop stops at the second item with false.
            boolean isAllChecked = false;
            for (TermsVo vo : mItems) {
                if (!vo.isChecked) {
                    isAllChecked = false;
                    break;
                } else {
                    isAllChecked = vo.isChecked;
                }
            }

            // The context must be the activity matching mTermType, or the cast throws.
            if (isAllChecked) {
                if (mTermType.equals("normal")) {
                    ((TermsConditions) getContext()).setEnabledAgreeButton(true);
                } else {
                    ((TermsConditionsForSNS) getContext()).setEnabledAgreeButton(true);
                }
            }
        } else {
            // A single unchecked item disables the agree button at once without scanning the rest.
            mItems.get(position).isChecked = false;
            if (mTermType.equals("normal")) {
                ((TermsConditions) getContext()).setEnabledAgreeButton(false);
            } else {
                ((TermsConditionsForSNS) getContext()).setEnabledAgreeButton(false);
            }
        }
    }

    /**
     * The SNS screen always uses its own limit; the normal screen uses the Korean-labelled limit
     * when the MCC/MNC starts with "450" or the nation code equals "450", and the default limit
     * otherwise.
     */
    private int getMaxLines() {
        int intMaxLines;
        if ("sns".equals(mTermType)) {
            intMaxLines = getContext().getResources().getInteger(R.integer.terms_and_conditions_for_sns_max_lines);
        } else {
            if (DeviceInfo.sMccMnc.startsWith("450") || "450".equals(DeviceInfo.sNation)) {
                intMaxLines = getContext().getResources().getInteger(R.integer.terms_and_conditions_max_lines_of_korean);
            } else {
                intMaxLines = getContext().getResources().getInteger(R.integer.terms_and_conditions_max_lines);
            }
        }

        return intMaxLines;
    }
}
