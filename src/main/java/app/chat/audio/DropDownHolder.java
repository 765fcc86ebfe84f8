/*
 * Shows a chat message card with an optional image and a drop-down summary. Tapping the summary or
 * the picker opens a dialog with option checkboxes, a search box, a strip of chips for the current
 * choices, and Done and Cancel buttons. bind must run before the dialog opens, because it loads
 * the options, the select mode, the min and max limits, the hint and the submitted label into
 * fields that the dialog, the filter and the inner adapter read. Choices build up in the shared
 * selectedValues list: the adapter's click handlers edit it and then call a SelectionListener,
 * which redraws the chips. Done checks the minimum and sends the joined labels with JSON metadata
 * through the card listener.
 */
package app.chat.audio;

import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.ui.customviews.FlowLayout;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.articles.ChatUtils;
import app.articles.DialogUtils;
import app.articles.ThemeUtils;
import app.chat.adapter.MessageAdapter;
import listeners.CardListener;
import listeners.MessageActionListener;
import models.Chat;
import models.ChatMessage;
import models.MessageContent;
import images.ImageLoader;
import json.JsonUtils;
import ui.UiUtils;
import sdk.ColorRes;
import sdk.DrawableRes;
import sdk.LayoutRes;
import sdk.StringRes;
import sdk.ViewIds;

/**
 * Fields set in bind are overwritten on every bind, so an opened dialog always works with the
 * values of the message bound last.
 */
public class DropDownHolder extends MessageViewHolder {

    private final LinearLayout container;
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView summaryView;
    private final LinearLayout dropdownView;
    private final ImageView arrowView;
    private final RelativeLayout pickerView;
    private final CardListener callback;
    private final MessageActionListener actionListener;
    /**
     * Option maps read by their "label" key, and by "selected" in bind; bind replaces the list,
     * and the filter and adapter read it.
     */
    private ArrayList<Hashtable> options = new ArrayList<>();
    /**
     * Labels checked in the open dialog, shared by the row handlers, the chip strip and Done. It
     * is cleared when the dialog opens, after Done sends, and on Cancel.
     */
    private ArrayList<String> selectedValues = new ArrayList<>();
    /**
     * A new adapter is built each time the dialog opens; refreshAdapter and the single-select
     * handlers dereference it, so they only work after showSelectionDialog has run.
     */
    OptionAdapter adapter = null;
    boolean multiSelect = true;
    /**
     * Zero means no upper limit; any other value refuses further checks once that many labels are
     * selected.
     */
    int maxSelection = 0;
    /**
     * Checked only when Done is pressed with at least one value selected.
     */
    int minSelection = 0;
    /**
     * Label of an option marked "selected" in a submitted message; the chip listener appends it to
     * the values when it is missing, and the handlers set it to null once it is deselected or
     * replaced.
     */
    String customValue = null;
    /**
     * When non-empty, this replaces the Done button's text.
     */
    private String hintText;

    public DropDownHolder(View itemView, boolean incoming, CardListener callback, MessageAdapter adapter, MessageActionListener listener) {
        super(itemView, incoming);
        this.actionListener = listener;
        this.callback = callback;
        container = itemView.findViewById(ViewIds.message_content_layout);
        // Starts at the maximum card width; bind resets it for each message according to what the
        // card shows.
        container.setLayoutParams(new RelativeLayout.LayoutParams(getMaxWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        iconView = itemView.findViewById(ViewIds.message_image);
        titleView = itemView.findViewById(ViewIds.message_text);
        titleView.setTypeface(UiUtils.getRegularFont());
        enableLinks(titleView);
        summaryView = itemView.findViewById(ViewIds.dropdown_summary_text);
        // sets summary background color
        summaryView.setBackground(ThemeUtils.createBackground(0, ThemeUtils.getColor(summaryView.getContext(), ColorRes.summary_background_color), UiUtils.dpToPx(4), 0, 0));

        summaryView.setTypeface(UiUtils.getRegularFont());

        dropdownView = itemView.findViewById(ViewIds.dropdown_summary_layout);
        pickerView = itemView.findViewById(ViewIds.dropdown_picker_layout);
        arrowView = itemView.findViewById(ViewIds.dropdown_arrow_icon);
        // SRC_ATOP keeps the icon's shape and alpha and replaces its color with the tint.
        arrowView.setColorFilter(ThemeUtils.getColor(arrowView.getContext(), ColorRes.arrow_icon_color), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Builds and shows a new dialog on each call; customVal seeds the selection. The view's
     * context must be an AppCompatActivity, or the cast below throws.
     */
    private void showSelectionDialog(String customVal, View v) {
        // Drops choices left over from an earlier dialog, so rows and chips start unchecked.
        selectedValues.clear();
        AlertDialog.Builder builder = DialogUtils.createBuilder(v.getContext());
        AppCompatActivity activity = (AppCompatActivity) v.getContext();
        View dialogView = activity.getLayoutInflater().inflate(LayoutRes.dialog_dropdown_options, null);
        builder.setView(dialogView);
        View hintLayout;
        FlowLayout selectedFlow;
        TextView doneBtn, cancelBtn;
        EditText searchText;
        RelativeLayout searchLayout;
        TextView noResults;
        RecyclerView optionsList;
        hintLayout = dialogView.findViewById(ViewIds.dropdown_dialog_hint_layout);
        selectedFlow = dialogView.findViewById(ViewIds.dropdown_dialog_selected_flow);
        doneBtn = dialogView.findViewById(ViewIds.dropdown_dialog_done_button);
        // Null or empty hint text keeps the button's layout text.
        if(hintText != null && hintText.length() > 0) {
            doneBtn.setText(hintText);
        }
        doneBtn.setTypeface(UiUtils.getMediumTypeface());
        // Done starts in the tertiary color and turns to the accent color once the strip holds at
        // least one chip.
        doneBtn.setTextColor(ThemeUtils.getColor(
                doneBtn.getContext(),
                android.R.attr.textColorTertiary
        ));

        cancelBtn = dialogView.findViewById(ViewIds.dropdown_dialog_cancel_button);
        cancelBtn.setTypeface(UiUtils.getMediumTypeface());
        cancelBtn.setTextColor(ThemeUtils.getColor(
                cancelBtn.getContext(),
                android.R.attr.textColorTertiary
        ));

        // Buttons get 10dp of vertical padding and 12dp of horizontal padding.
        int dpV = UiUtils.dpToPx(10);
        int dpH = UiUtils.dpToPx(12);
        cancelBtn.setPadding(dpH, dpV, dpH, dpV);
        doneBtn.setPadding(dpH, dpV, dpH, dpV);

        ChatUtils.applyRipple(cancelBtn);
        ChatUtils.applyRipple(doneBtn);


        searchText = dialogView.findViewById(ViewIds.dropdown_dialog_search_text);
        searchText.setTypeface(UiUtils.getRegularFont());
        searchLayout = dialogView.findViewById(ViewIds.dropdown_dialog_search_layout);

        searchLayout.getBackground().setColorFilter(ThemeUtils.getColor(searchLayout.getContext(), ColorRes.input_background_color), PorterDuff.Mode.SRC_ATOP);

        noResults = dialogView.findViewById(ViewIds.dropdown_dialog_no_results_text);
        // Hidden until a search query matches no option.
        noResults.setVisibility(View.GONE);

        optionsList = dialogView.findViewById(ViewIds.dropdown_dialog_options_list);

        AlertDialog dialog = builder.create();
        // getWindow can return null, so every window call is guarded.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(DrawableRes.dialog_background);
        }
        // selectedValues was just cleared, so the contains test always passes; the submitted label
        // starts out checked and gets a chip on the first row bind.
        if (customVal != null && customVal.length() > 0 && !selectedValues.contains(customVal)) {
            selectedValues.add(customVal);
        }

        // The listener receives itself as an argument, so chip close handlers and the custom-value
        // branch can run the redraw again after editing values.
        adapter = new OptionAdapter(options, new SelectionListener() {
            @Override
            public void onSelectionChanged(ArrayList<String> values, SelectionListener listener) {
               // Reads customValue once, so a close handler that clears it during this call does
               // not change the branch taken.
               String curentCustom = customValue;
                // Each call rebuilds the strip from scratch: chips removed, hint shown, strip
                // hidden and Done greyed, then chips are re-added for what remains.
                selectedFlow.removeAllViews();
                hintLayout.setVisibility(View.VISIBLE);
                selectedFlow.setVisibility(View.GONE);
                doneBtn.setTextColor(ThemeUtils.getColor(
                        doneBtn.getContext(),
                        android.R.attr.textColorTertiary
                ));
               // Example: customValue "Red" and values ["Blue"] give ["Blue","Red"] here, then the
               // re-entry finds "Red" present and draws both chips. When called from the adapter,
               // values is selectedValues itself, so this also selects "Red" for Done.
               if (curentCustom != null && curentCustom.length() > 0 && !values.contains(curentCustom)) {
                   values.add(curentCustom);
                   doneBtn.setTextColor(ThemeUtils.getColor(
                           doneBtn.getContext(),
                           ColorRes.accent_color
                   ));
                   LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
                   // Inflated without a parent, so the card's layout params are set explicitly
                   // below.
                   View view = inflater.inflate(LayoutRes.item_selected_option_chip, null);
                   selectedFlow.setVisibility(View.VISIBLE);
                   LinearLayout card = view.findViewById(ViewIds.selected_chip_layout);

                   FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                   card.setLayoutParams(layoutparams);
                   // Chip background: input color, 20dp corner radius, and a 1.5dp stroke in the
                   // chip stroke color.
                   card.setBackground(ThemeUtils.createBackground(0, ThemeUtils.getColor(card.getContext(), ColorRes.input_background_color), UiUtils.dpToPx(20), UiUtils.dpToPx(1.5f), ThemeUtils.getColor(card.getContext(), ColorRes.chip_stroke_color)));

                   ImageView close = view.findViewById(ViewIds.selected_chip_close_icon);
                   close.setColorFilter(ThemeUtils.getColor(close.getContext(), ColorRes.chip_close_icon_color));

                   TextView label = view.findViewById(ViewIds.selected_chip_text);
                   label.setTextColor(ThemeUtils.getColor(
                           label.getContext(),
                           android.R.attr.textColorPrimary
                   ));
                   label.setTypeface(UiUtils.getRegularFont());

                   label.setText(curentCustom);

                   // INVISIBLE hides the hint but keeps its space in the layout.
                   hintLayout.setVisibility(View.INVISIBLE);
                   selectedFlow.addView(view);
                   close.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View view) {
                           // This handler toggles the label in values and clears customValue when
                           // the list empties; it does not redraw the strip itself.
                           refreshAdapter();
                           if (!values.contains(ChatUtils.asText(label.getText()))) {
                               values.add(ChatUtils.asText(label.getText()));
                           } else {
                               values.remove(ChatUtils.asText(label.getText()));
                           }
                           if(values.isEmpty()) {
                               customValue = null;
                           }
                       }
                   });
                   // Re-enters with the custom value now in the list so the strip is redrawn with
                   // it; that call draws every chip, so this one stops here.
                   listener.onSelectionChanged(values, listener);
                   return;
               }
                // One chip per value, in list order. On an empty list the loop does not run, so
                // the hint stays visible and Done stays grey.
                for (int i =0 ; i<values.size(); i++) {
                    // Set inside the loop, so the accent color appears only when a chip is
                    // actually drawn.
                    doneBtn.setTextColor(ThemeUtils.getColor(
                            doneBtn.getContext(),
                            ColorRes.accent_color
                    ));
                    LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
                    View view = inflater.inflate(LayoutRes.item_selected_option_chip, null);
                    selectedFlow.setVisibility(View.VISIBLE);
                    LinearLayout card = view.findViewById(ViewIds.selected_chip_layout);

                    FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    card.setLayoutParams(layoutparams);
                    card.setBackground(ThemeUtils.createBackground(0, ThemeUtils.getColor(card.getContext(), ColorRes.input_background_color), UiUtils.dpToPx(20), UiUtils.dpToPx(1.5f), ThemeUtils.getColor(card.getContext(), ColorRes.chip_stroke_color)));

                    ImageView close = view.findViewById(ViewIds.selected_chip_close_icon);
                    close.setColorFilter(ThemeUtils.getColor(close.getContext(), ColorRes.chip_close_icon_color));

                    TextView label = view.findViewById(ViewIds.selected_chip_text);
                    label.setTextColor(ThemeUtils.getColor(
                            label.getContext(),
                            android.R.attr.textColorPrimary
                    ));
                    label.setTypeface(UiUtils.getRegularFont());

                    label.setText(values.get(i));

                    hintLayout.setVisibility(View.INVISIBLE);
                    selectedFlow.addView(view);
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // notifyDataSetChanged only schedules a rebind, so the rows pick up
                            // the removal made on the next lines.
                            refreshAdapter();
                            // A label shown as a chip is normally still in values, so a close
                            // removes it; the add branch runs only if it was already taken out
                            // elsewhere.
                            if (!values.contains(ChatUtils.asText(label.getText()))) {
                                values.add(ChatUtils.asText(label.getText()));
                            } else {
                                values.remove(ChatUtils.asText(label.getText()));
                            }
                            // Once nothing is left, or its own chip is closed, the submitted value is
                            // forgotten too, so it is not re-added as a chip on the next redraw.
                            if(values.isEmpty() || ChatUtils.asText(label.getText()).equalsIgnoreCase(customValue)) {
                                customValue = null;
                            }
                            // Redraws the strip from the edited list, so the closed chip
                            // disappears.
                            listener.onSelectionChanged(values, listener);
                        }
                    });
                }
            }
        });
        optionsList.setAdapter(adapter);
        // Item changes do not resize the list view, so the RecyclerView can skip re-measuring
        // itself.
        optionsList.setHasFixedSize(true);
        optionsList.setLayoutManager(new LinearLayoutManager(v.getContext()));
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence strQuery, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence strQuery, int start, int before, int count) {
                // The trim only decides whether to filter. The untrimmed text is what gets
                // matched, so " red" matches only labels containing a space before "red".
                if (strQuery.toString().trim().length() > 0) {
                    ArrayList<Hashtable> filteredOptions = filterOptions(strQuery, options);
                    // An empty filter result shows the no-results text above an empty list.
                    if (filteredOptions.size() == 0) {

                        noResults.setVisibility(View.VISIBLE);

                    } else {
                        noResults.setVisibility(View.GONE);
                    }
                    adapter.updateItems(filterOptions(strQuery, options));
                } else {
                    noResults.setVisibility(View.GONE);
                    // A cleared or whitespace-only query restores the full option list.
                    adapter.updateItems(options);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing selected, Done does nothing and the dialog stays open.
                if( selectedValues.size() > 0) {
                    // Example: with minSelection 3 and two labels selected, a toast appears and
                    // the dialog stays open.
                    if(selectedValues.size() < minSelection) {
                        Toast.makeText(itemView.getContext(), "Min selection is required", Toast.LENGTH_SHORT).show();
                    } else {
                        dialog.dismiss();
                        // Example: ["Red","Blue"] sends the text "Red, Blue" with meta type
                        // "drop-down" and a JSON array of the labels as the value.
                        Hashtable meta = new Hashtable();
                        meta.put("type", "drop-down");
                        meta.put("value", JsonUtils.toJson(selectedValues));
                        callback.handleSendFailure(TextUtils.join(", ", selectedValues), meta);
                        // Cleared only after the callback, which has already received the joined
                        // text and the JSON built from the list.
                        selectedValues.clear();
                    }
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Discards the choices without sending anything.
                selectedValues.clear();
                dialog.dismiss();
            }
        });
        dialog.show();
        // Sized after show(); the window is 50dp smaller than the screen in both width and height.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(UiUtils.getScreenWidth() - UiUtils.dpToPx(50), UiUtils.getScreenHeight() - UiUtils.dpToPx(50));
        }
    }


    /**
     * Returns the options whose "label" contains the query as a case-insensitive substring, in
     * their original order. Pattern.quote makes regex characters literal, so "a.b" matches only
     * "a.b". Every option must have a "label" key, because a missing one makes get return null and
     * toString throw.
     */
    public ArrayList<Hashtable> filterOptions(CharSequence strQuery, ArrayList<Hashtable> optionsList) {
        Hashtable keyValPair = new Hashtable();
        ArrayList<Hashtable> result = new ArrayList<Hashtable>();
        for (int i = 0; i < optionsList.size(); i++) {
            keyValPair = optionsList.get(i);
            Matcher matcher = Pattern.compile(Pattern.quote(strQuery.toString()), Pattern.CASE_INSENSITIVE).matcher(keyValPair.get("label").toString());
            if (matcher.find()) {
                result.add(keyValPair);
            }
        }
        return result;
    }

    /**
     * Fills the card for one message. isSubmitted only decides whether an option marked "selected"
     * becomes customValue.
     */
    public void bind(Chat chat, ChatMessage message,  boolean isEditable, boolean isSubmitted) {
        super.bind(chat, message, isEditable);
        MessageAdapter.setMessageText(titleView, message.getMessage(), true);
        // Keeps the title 28dp narrower than the card's maximum width.
        titleView.setMaxWidth(getMaxWidth() - UiUtils.dpToPx(28));
        MessageContent content = message.getContent();
        // wrap the content width when there is neither an image nor a dropdown
        boolean isMinimal = true;
        // The image shows only when content, its file and the file's URL are all non-null.
        if (content != null && content.getFile() != null && content.getFile().getUrl() != null) {
            isMinimal = false;
            iconView.setVisibility(View.VISIBLE);
            ImageLoader.load(iconView, content.getFile().getUrl(), 12);
        } else {
            iconView.setVisibility(View.GONE);
        }
        // Set even when the image is hidden.
        iconView.setOnClickListener(v -> actionListener.openBotCardImage(message));

        // The drop-down appears only for editable messages that have drop-down content; otherwise
        // the option fields keep the values of an earlier bind.
        if (isEditable && content != null && content.getDropdown() != null) {
            isMinimal = false;
            dropdownView.setVisibility(View.VISIBLE);

            summaryView.setText(content.getDropdown().getSummary());

            options = content.getDropdown().getOptions();
            // Reset before the scan, so a label from an earlier message does not carry over.
            customValue = null;
            // If several options are marked selected, the last wins: with A and C marked,
            // customValue becomes C's label.
            for (int i = 0; i<options.size(); i++) {
                Hashtable option = options.get(i);
                if(option.containsKey("selected") && isSubmitted && ChatUtils.isTrue(option.get("selected"))) {
                    customValue = ChatUtils.asText(option.get("label"));
                }
            }
            multiSelect = content.getDropdown().isMultiSelect();
            maxSelection = content.getDropdown().getMaxSelection();
            minSelection = content.getDropdown().getMinSelection();
            hintText = content.getDropdown().getHint();
            // Copied into a local, so each tap opens the dialog with this bind's submitted label,
            // even after the dialog has cleared customValue.
            String curentCustom = customValue;
            View.OnClickListener openPicker = v -> showSelectionDialog(curentCustom, v);
            dropdownView.setOnClickListener(openPicker);
            pickerView.setOnClickListener(openPicker);
        } else {
            dropdownView.setVisibility(View.GONE);
        }

        // Minimal means neither the image nor the drop-down is shown; such a card wraps its
        // content instead of taking the full width.
        if (isMinimal) {
            container.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            container.setLayoutParams(new RelativeLayout.LayoutParams(getMaxWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * The listener is passed to itself so that an implementation can call itself again after
     * changing the list.
     */
    interface SelectionListener {
        void onSelectionChanged(ArrayList<String> values, SelectionListener listener);
    }

    /**
     * Requires adapter to have been built by showSelectionDialog.
     */
    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Items are either the full option list or a filtered subset. Checked state lives in the outer
     * selectedValues and is keyed by label, so it survives filtering, and options that share a
     * label share one state.
     */
    class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder> {

        ArrayList<Hashtable> items;
        SelectionListener selectionListener;
        String query;

        OptionAdapter(ArrayList<Hashtable> items, SelectionListener selectionListener) {
            this.items = items;
            this.selectionListener = selectionListener;
            this.query = query;
        }

        /**
         * Swaps the list reference without copying it and redraws every row.
         */
        public void updateItems(ArrayList<Hashtable> items) {
            this.items = items;
            notifyDataSetChanged();
        }


        @Override
        public int getItemCount() {
            // A null list counts as empty.
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        @Override
        public void onBindViewHolder(OptionViewHolder holder, int position) {
            Hashtable option = items.get(position);
            holder.labelView.setText(ChatUtils.asText(option.get("label")));

            if (!selectedValues.contains(ChatUtils.asText(option.get("label")))) {
                holder.checkBox.setChecked(false);
            } else {
                holder.checkBox.setChecked(true);
                selectionListener.onSelectionChanged(selectedValues, selectionListener);
            }

            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Multi-select toggles this label alone; single-select below keeps at most one
                    // label.
                    if (multiSelect) {
                        if (!selectedValues.contains(ChatUtils.asText(option.get("label")))) {
                            // for the max selection
                            if(maxSelection == 0 || selectedValues.size() != maxSelection) {
                                holder.checkBox.setChecked(true);
                                selectedValues.add(ChatUtils.asText(option.get("label"))); // add new selected value.
                            } else {
                                // Example: with maxSelection 2 and ["A","B"] selected, tapping C
                                // shows this toast and leaves C unchecked.
                                Toast.makeText(holder.itemLayout.getContext(), StringRes.max_selection_reached, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            holder.checkBox.setChecked(false);
                            selectedValues.remove(ChatUtils.asText(option.get("label"))); // removing the selected value.
                            // The match ignores case, so "red" clears a submitted "Red".
                            if(customValue != null && customValue.equalsIgnoreCase(ChatUtils.asText(option.get("label")))) {
                                customValue = null;
                            }
                        }
                    } else {
                        // Any single-select row tap drops the submitted label, so the strip will
                        // not add it back beside the new choice.
                        customValue = null;
                        if (!selectedValues.contains(ChatUtils.asText(option.get("label")))) {
                            selectedValues.clear();
                            selectedValues.add(ChatUtils.asText(option.get("label"))); // add new selected value.
                            holder.checkBox.setChecked(true);
                        } else {
                            selectedValues.clear();  // removing the selected value.
                            holder.checkBox.setChecked(false);
                        }
                        // A full rebind unchecks the row that was checked before.
                        adapter.notifyDataSetChanged();
                    }
                    // Runs after every tap, including a refused one, so the strip always matches
                    // selectedValues.
                    selectionListener.onSelectionChanged(selectedValues, selectionListener);
                }
            });

            // A checkbox toggles itself before this handler runs, so each branch sets the checked
            // state explicitly instead of trusting the toggle.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (multiSelect) {
                        if (!selectedValues.contains(ChatUtils.asText(option.get("label")))) {
                            // for the max selection
                            if(maxSelection == 0 || selectedValues.size() != maxSelection) {
                                holder.checkBox.setChecked(true);
                                selectedValues.add(ChatUtils.asText(option.get("label"))); // add new selected value.
                            } else {
                                Toast.makeText(holder.itemLayout.getContext(), StringRes.max_selection_reached, Toast.LENGTH_SHORT).show();
                                // Undoes the checkbox's own toggle when the maximum refuses the
                                // selection.
                                holder.checkBox.setChecked(false);
                            }
                        } else {
                            holder.checkBox.setChecked(false);
                            selectedValues.remove(ChatUtils.asText(option.get("label"))); // removing the selected value.
                            if(customValue != null && customValue.equalsIgnoreCase(ChatUtils.asText(option.get("label")))) {
                                customValue = null;
                            }
                        }
                    } else {
                        if (!selectedValues.contains(ChatUtils.asText(option.get("label")))) {
                            // The new choice replaces the submitted value, as on a row click.
                            customValue = null;
                            selectedValues.clear();
                            selectedValues.add(ChatUtils.asText(option.get("label"))); // add new selected value.
                            holder.checkBox.setChecked(true);
                        } else {
                            selectedValues.clear();  // removing the selected value.
                            holder.checkBox.setChecked(false);
                            // Deselecting clears customValue only when the deselected label
                            // matches it.
                            if(customValue != null && customValue.equalsIgnoreCase(ChatUtils.asText(option.get("label")))) {
                                customValue = null;
                            }
                        }
                        // Rebinds every row so that only the chosen row stays checked.
                        adapter.notifyDataSetChanged();
                    }
                    selectionListener.onSelectionChanged(selectedValues, selectionListener);
                }
            });

        }

        @Override
        public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing the parent with attachToRoot false gives the row its layout params without
            // adding it yet; the RecyclerView attaches it later.
            return new OptionViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_dropdown_option, parent, false));
        }

        /**
         * Holds each option row's layout, checkbox and label, and sets the label's font and color
         * once when the row is created.
         */
        public class OptionViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout itemLayout;
            AppCompatCheckBox checkBox;
            TextView labelView;

            public OptionViewHolder(View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(ViewIds.dropdown_option_layout);
                checkBox = itemView.findViewById(ViewIds.dropdown_option_checkbox);
                labelView = itemView.findViewById(ViewIds.dropdown_option_text);
                labelView.setTypeface(UiUtils.getRegularFont());
                labelView.setTextColor(ThemeUtils.getColor(
                        labelView.getContext(),
                        ColorRes.option_text_color

                ));

            }
        }
    }


}
