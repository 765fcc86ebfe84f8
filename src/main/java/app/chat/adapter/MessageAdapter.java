/*
 * Renders chat messages from a database cursor as bubble rows, each with a body that depends on
 * the message type. getItemViewType reads a row's TYPE, SENDER and MSGMETA columns and puts a
 * bubble style into the hundreds digit. onCreateViewHolder splits that number back into a bubble
 * layout and a content layout with a matching holder. onBindViewHolder compares the row with its
 * neighbours to set avatar, time, footer and spacing, then calls that holder's bind. The cursor is
 * shared state: every read moves it, so each method positions it before reading.
 */
package app.chat.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Hashtable;

import app.articles.ChatUtils;
import app.articles.ClickHandlerRegistry;
import app.articles.SpanUtils;
import app.articles.ThemeUtils;

import app.chat.audio.ActionButtonViewHolder;
import app.chat.audio.ActionFieldHolder;
import app.chat.audio.ActionsMessageHolder;
import app.chat.audio.ActionsViewHolder;
import app.chat.audio.ArticleViewHolder;
import app.chat.audio.AudioMessageViewHolder;
import app.chat.audio.AudioViewHolder;
import app.chat.audio.AttachmentMessageHolder;
import app.chat.audio.CardViewHolder;
import app.chat.audio.CarouselViewHolder;
import app.chat.audio.DeletedViewHolder;
import app.chat.audio.DetailedMessageHolder;
import app.chat.audio.DropDownHolder;
import app.chat.audio.DropDownMessageHolder;
import app.chat.audio.EmailInputHolder;
import app.chat.audio.EmojiViewHolder;
import app.chat.audio.FileMessageHolder;
import app.chat.audio.GalleryViewHolder;
import app.chat.audio.LabelViewHolder;
import app.chat.audio.LocationFieldHolder;
import app.chat.audio.MessageViewHolder;
import app.chat.audio.TextMessageViewHolder;
import app.chat.audio.OptionsCardHolder;
import app.chat.audio.PickerFieldHolder;
import app.chat.audio.PlaylistViewHolder;
import app.chat.audio.RangeSliderFieldHolder;
import app.chat.audio.RatingFieldHolder;
import app.chat.audio.ReactionFeedbackHolder;
import app.chat.audio.RecallViewHolder;
import app.chat.audio.StatusMessageHolder;
import app.chat.audio.StickerViewHolder;
import app.chat.audio.TypingViewHolder;

import formatting.MessageFormatter;
import ui.UiUtils;
import json.JsonUtils;
import models.Chat;
import models.ChatMessage;

import listeners.CardListener;
import listeners.MessageActionListener;

import sdk.ColorRes;
import sdk.LayoutRes;
import sdk.ViewIds;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Every method here moves this cursor before reading, because each read depends on its current
     * position. A null cursor means no rows.
     */
    private Cursor cursor;
    /**
     * Decides which neighbour row counts as previous and which counts as next in onBindViewHolder.
     */
    private boolean reversed;
    /**
     * Passed unchanged to every holder's bind call.
     */
    private Chat participants;
    /**
     * Only read and written through getMetadata and setMetadata; getItemViewType parses each row's
     * own metadata into a separate local of the same name.
     */
    private Hashtable<String, String> metadata = null;
    private CardListener listener;
    /**
     * When null, taps, long taps and avatar taps on rows do nothing.
     */
    private MessageActionListener messageActions;
    /**
     * Adapter position whose time is forced visible, or -1 for none; only toggleSelection changes
     * it.
     */
    private int selectedPosition = -1;

    /**
     * The cursor may be null here; getItemCount then reports zero until swapCursor supplies one.
     */
    public MessageAdapter(Cursor cursor, Chat participants, boolean reversed, MessageActionListener listener) {

        this.cursor = cursor;
        this.participants = participants;
        this.reversed = reversed;
        this.messageActions = listener;

        // Register handlers for links

        ClickHandlerRegistry.getInstance().setContactHandler((textview, url) -> handleContactLink(textview, url));
        // Both lambdas call static methods, so the registry keeps no reference to this adapter;
        // building another adapter just sets the same handlers again.
        ClickHandlerRegistry.getInstance().setWebHandler((textview, url) -> handleWebLink(textview, url));
    }

    public static int getLinkColor(Context context, boolean outgoing) {

        return outgoing ? ThemeUtils.getColor(context, ColorRes.link_outgoing) : ThemeUtils.getColor(context, ColorRes.link_incoming);
    }

    /**
     * Adds the divider only to outgoing text and changes the builder in place. It returns the same
     * builder so callers can chain the call; incoming text comes back untouched.
     */
    public static SpannableStringBuilder appendFooter(Context context, boolean outgoing, SpannableStringBuilder builder) {

        if (outgoing) {

            // Add a thin, divider-like line

            SpanUtils.appendStyled(context, builder, ThemeUtils.getColor(context, ColorRes.link_outgoing), ThemeUtils.getColor(context, ColorRes.divider_primary), ThemeUtils.getColor(context, ColorRes.divider_secondary), false);
            SpanUtils.append(builder, "__________");
        }

        return builder;
    }

    /**
     * Removes a mailto: or tel: marker and opens what remains, always returning true. Example:
     * "tel:5551234" becomes "5551234". A link with neither prefix is opened as it is.
     */
    private static boolean handleContactLink(TextView textview, String url) {

        if (url.startsWith("mailto:")) {

            url = url.replace("mailto:", "");
        }
        else if (url.startsWith("tel:")) {

            url = url.replace("tel:", "");
        }

        // A link that was only the prefix, such as "tel:", ends up empty and is not opened.
        if (!url.isEmpty()) {

            ChatUtils.openUrl(url);
        }

        return true;
    }


    /**
     * Fills a message text view in three steps. It decodes and formats the text and appends the
     * outgoing divider. It then turns web addresses, email addresses and phone numbers into links,
     * coloured for the message direction.
     */
    public static void setMessageText(TextView textview, String text, boolean outgoing) {

        int linkColor = getLinkColor(textview.getContext(), outgoing);


        SpannableStringBuilder builder = new SpannableStringBuilder(MessageFormatter.getInstance().toSpannable(ChatUtils.decodeText(text)));

        appendFooter(textview.getContext(), outgoing, builder);

        // The text must be set before Linkify runs, because Linkify scans the text the view
        // already holds.
        textview.setText(builder);

        // Handle Links

        Linkify.addLinks(textview, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        textview.setLinkTextColor(linkColor);
        textview.setIncludeFontPadding(false);
    }

    /**
     * Tapping the selected row again clears the selection. Example: with 4 selected, tapping 4
     * gives -1; tapping 7 gives 7, and both 7 and 4 are passed to notifyItemChanged. With NO_POSITION the
     * selection becomes -1 and nothing is passed on.
     */
    private void toggleSelection(int adapterPosition) {

        // The old value is kept so its row can be redrawn without the forced time.
        int prevPos = selectedPosition;

        selectedPosition = adapterPosition;

        if (prevPos == adapterPosition) {

            selectedPosition = -1;
        }

        if (adapterPosition != RecyclerView.NO_POSITION) {

            // Redraws the row, so onBindViewHolder compares it with the new selectedPosition and
            // shows or hides its time.
            notifyItemChanged(adapterPosition);

            // With nothing selected before, there is no old row to redraw. A second tap on the
            // same row makes both calls refresh that one row.
            if (prevPos != -1) {

                notifyItemChanged(prevPos);
            }
        }
    }

    /**
     * Replaces the data source and redraws every row, since the reversed flag changes which
     * neighbour counts as previous for every row.
     */
    public void swapCursor(Cursor cursor, Chat participants, boolean reversed) {

        this.cursor = cursor;
        this.participants = participants;
        this.reversed = reversed;

        notifyDataSetChanged();
    }

    /**
     * Returns the message type plus 200 for type 1 and for "$" senders without an operation user,
     * plus 100 for all other messages. Rows of type 5 use view type 3.
     */
    @Override
    public int getItemViewType(int position) {

        // onBindViewHolder calls this method after it has placed the cursor on this row; moving to
        // the same position keeps its later cursor.isFirst() checks correct.
        cursor.moveToPosition(position);

        int viewType = cursor.getInt(cursor.getColumnIndex("TYPE"));


        // Type 5 rows skip the sender and metadata reads entirely.
        if (viewType != 5) {

            String sender = cursor.getString(cursor.getColumnIndex("SENDER"));

            String meta = cursor.getString(cursor.getColumnIndex("MSGMETA"));

            Hashtable<String, String> metadata = null;

            try {

                // Null or empty metadata is not parsed and stays null.
                if (!TextUtils.isEmpty(meta)) {

                    metadata = (Hashtable<String, String>) JsonUtils.parse(meta);
                }
            } catch (Exception consumed) {

                // A parse failure is logged, and the row is treated as having no metadata.
                ChatUtils.logException(consumed);
            }

            // Examples: type 2 from sender "$bot" whose metadata lacks operation_user gives 202.
            // The same sender with operation_user gives 102. Type 1 from any sender gives 201. A
            // null sender reaches the 200 range only when the type is 1.
            if (viewType == 1 || (sender != null && sender.startsWith("$") && (metadata == null || !metadata.containsKey("operation_user")))) {

                viewType += 200;
            } else {

                viewType += 100;
            }
        } else {

            // Type 5 is shown with view type 3
            viewType = 3;
        }

        return viewType;
    }


    /**
     * Time visibility follows a fixed order: typing rows never show it and the selected row always
     * does. A row whose previous row has the same sender hides it. A 2xx row with no previous row
     * shows the preview instead, and any other row shows the time. The first rule that matches
     * wins, so selection overrides grouping. Rows of type 5 never count as same-sender neighbours
     * in any of the checks below.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ChatMessage previous = null;
        ChatMessage next = null;

        // Example at position 5: reversed reads row 6 as next and row 4 as previous, and
        // unreversed reads row 4 as next and row 6 as previous. A neighbour outside the list stays
        // null.
        if (reversed) {

            // Get the next message if any
            if (position != getItemCount() - 1) {

                cursor.moveToPosition(position + 1);
                next = new ChatMessage(cursor);
            }

            // Get the previous message if any
            if (position != 0) {

                cursor.moveToPosition(position - 1);
                previous = new ChatMessage(cursor);
            }
        } else {

            // Get the previous message if any
            if (position != 0) {

                cursor.moveToPosition(position - 1);
                next = new ChatMessage(cursor);
            }

            // Get the next message if any
            if (position != getItemCount() - 1) {

                cursor.moveToPosition(position + 1);
                previous = new ChatMessage(cursor);
            }
        }

        // The cursor must return to this row last. ChatMessage reads the current row here, and the
        // bind calls below pass cursor.isFirst() for this row.
        cursor.moveToPosition(position);
        // Final because the avatar and long-press listeners below capture it.
        final ChatMessage message = new ChatMessage(cursor);

        // Label holders only bind their text

        if (holder instanceof LabelViewHolder) {

            ((LabelViewHolder) holder).bindText(message);

            // Label rows skip all of the avatar, time, footer, margin and click settings below.
            return;
        } else {

            ((MessageViewHolder) holder).setAvatarVisibility(ViewGroup.GONE);

            // The avatar starts GONE and changes only when avatars are enabled and the holder has
            // a slot for one.
            if (ChatUtils.shouldShowAvatars() && ((MessageViewHolder) holder).hasAvatarSlot()) {

                // The avatar is hidden but keeps its space (INVISIBLE) when the next row has the
                // same sender, is not type 5 and its sender has no "$" prefix. It shows anyway if
                // that next row's content has a title. Any other next row, or none, makes it
                // visible.
                if (next != null && ChatUtils.toNonNullString(next.getSender()).equals(message.getSender()) && !next.getSender().startsWith("$") && next.getType() != 5) {

                    // Don't show avatar if no title in article

                    if (next.getContent() != null) {

                        if (next.getContent().getTitle() == null) {

                            // Hide the avatar

                            ((MessageViewHolder) holder).setAvatarVisibility(ViewGroup.INVISIBLE);
                        } else {

                            // Show the avatar

                            ((MessageViewHolder) holder).setAvatarVisibility(ViewGroup.VISIBLE);
                        }
                    } else // Hide the avatar
                    {
                        ((MessageViewHolder) holder).setAvatarVisibility(ViewGroup.INVISIBLE);
                    }
                } else {

                    // Show the avatar

                    ((MessageViewHolder) holder).setAvatarVisibility(ViewGroup.VISIBLE);
                }
            }

            ((MessageViewHolder) holder).setPreviewVisibility(ViewGroup.GONE);

            // Never show the time on a typing indicator
            if (holder instanceof TypingViewHolder) {

                ((MessageViewHolder) holder).setTimeVisibility(ViewGroup.GONE);
            } else if (selectedPosition == position) {

                // Selected
                ((MessageViewHolder) holder).setTimeVisibility(ViewGroup.VISIBLE);
            } else if (previous != null && ChatUtils.toNonNullString(previous.getSender()).equals(message.getSender()) && previous.getType() != 5) {

                // Previous is from same sender
                ((MessageViewHolder) holder).setTimeVisibility(ViewGroup.GONE);
            } else if (previous == null && getItemViewType(position) / 100 == 2) {

                // Last row of a 2xx view type shows the preview instead of the time
                ((MessageViewHolder) holder).setPreviewVisibility(ViewGroup.VISIBLE);
                ((MessageViewHolder) holder).setTimeVisibility(ViewGroup.GONE);
            } else {

                // Previous was from a different sender so show the display
                ((MessageViewHolder) holder).setTimeVisibility(ViewGroup.VISIBLE);
            }

            // Don't show the footer if the next message is from the same sender...

            if (next != null && ChatUtils.toNonNullString(next.getSender()).equals(message.getSender()) && next.getType() != 5) {

                // Don't show footer if displaying article without title

                if (next.getContent() != null) {

                    // With a same-sender next row, only a titled content on that next row keeps
                    // the footer. The check on this row's own title below can still turn it back
                    // on.
                    if (next.getContent().getTitle() == null) {

                        // Don't show the footer

                        ((MessageViewHolder) holder).setFooterVisibility(ViewGroup.GONE);
                    } else {

                        // Show the footer

                        ((MessageViewHolder) holder).setFooterVisibility(ViewGroup.VISIBLE);
                    }
                } else {

                    // Hide the footer

                    ((MessageViewHolder) holder).setFooterVisibility(ViewGroup.GONE);
                }
            } else {

                // Else show the footer

                ((MessageViewHolder) holder).setFooterVisibility(ViewGroup.VISIBLE);
            }

            // Always show the footer when this message's article has a title

            if (message.getContent() != null) {

                // This must stay after the neighbour-based footer check, or that check would hide
                // the footer again.
                if (message.getContent().getTitle() != null) {

                    ((MessageViewHolder) holder).setFooterVisibility(ViewGroup.VISIBLE);
                }
            }

            ((MessageViewHolder) holder).getContentView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Uses the holder's adapter position at the moment of the tap, not the bound
                    // position, so the toggle matches the row even after rows above it change.
                    if (messageActions != null) {

                        toggleSelection(holder.getAdapterPosition());
                    }
                }
            });

            // Avatar clicks

            if (((MessageViewHolder) holder).getAvatarView() != null) {

                ((MessageViewHolder) holder).getAvatarView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (messageActions != null) {

                            // Unlike the tap handler, this passes the message and position
                            // captured when the row was bound.
                            messageActions.onMessageClick(message, position);
                        }
                    }
                });
            }

            // Rows are spaced 16dp by default. They get 4dp when they follow the same sender's
            // previous row (not type 5), or when the row is type 32 or 33.
            int bottomMargin = UiUtils.dpToPx(16.0F);

            if (previous != null && ChatUtils.toNonNullString(previous.getSender()).equals(message.getSender()) && previous.getType() != 5) {

                bottomMargin = UiUtils.dpToPx(4.0F);
            }

            // Types 32 and 33 always get the tight spacing, whatever the previous row is.
            if (message.getType() == 32 || message.getType() == 33) {

                bottomMargin = UiUtils.dpToPx(4.0F);
            }

            ((MessageViewHolder) holder).setBottomMargin(bottomMargin);

            ((MessageViewHolder) holder).getContentView().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    if (messageActions != null) {

                        messageActions.onMessageLongClick(message, position);
                    }

                    // Returning true consumes the long press even when there is no action
                    // listener.
                    return true;
                }
            });

            // Bind to text messages

            if (message.getType() == 1 || message.getType() == 2) {

                ((TextMessageViewHolder) holder).setExpanded(!SpanUtils.isEmpty(message.getMessage()) || message.getSender().startsWith("$") ? false : true);

                ((TextMessageViewHolder) holder).bind(participants, message, cursor.isFirst());
            } else if (message.getType() == 3 || message.getType() == 38) {

                ((AttachmentMessageHolder) holder).bind(participants, message, cursor.isFirst());
            } else if (message.getType() == 4) {

                ((FileMessageHolder) holder).bind(participants, message, cursor.isFirst());
            } else if (message.getType() == 7) {

                ((AudioMessageViewHolder) holder).bind(participants, message, cursor.isFirst());
            } else if (message.getType() == 24) {

                ((LocationFieldHolder) holder).bind(participants, message, cursor.isFirst());
            } else if (message.getType() == 23) {

                ((TypingViewHolder) holder).bind(participants, message, cursor.isFirst());
            } else if (message.getType() == 25) {

                ((StatusMessageHolder) holder).bind(participants, message, cursor.isFirst());
            } else if (message.getType() == 26) {

                ((ActionFieldHolder) holder).bind(participants, message, cursor.isFirst());
            } else if (message.getType() == 31) {

                ((ActionButtonViewHolder) holder).bind(participants, message, cursor.isFirst());
            } else if (message.getType() == 9 || message.getType() == 13) {

                ((OptionsCardHolder) holder).bind(participants, message, cursor.isFirst());
            } else if (message.getType() == 11) {

                ((StickerViewHolder) holder).bind(participants, message, cursor.isFirst());
            } else if (message.getType() == 12) {

                ((ReactionFeedbackHolder) holder).bind(participants, message, cursor.isFirst());
            } else if (message.getType() == 14 || message.getType() == 16) {

                ((AudioViewHolder) holder).bind(participants, message, cursor.isFirst());
            } else if (message.getType() == 17 || message.getType() == 18) {

                ((PickerFieldHolder) holder).bind(participants, message, cursor.isFirst());
            } else if (message.getType() == 20 || message.getType() == 21) {

                ((RangeSliderFieldHolder) holder).bind(participants, message, cursor.isFirst());
            } else if (message.getType() == 15) {

                ((RatingFieldHolder) holder).bind(participants, message, cursor.isFirst());
            } else if (message.getType() == 19) {

                ((DetailedMessageHolder) holder).bind(participants, message, cursor.isFirst());
            } else if (message.getType() == 10) {

                ((EmojiViewHolder) holder).bind(participants, message, cursor.isFirst());
            } else if (message.getType() == 8 || message.getType() == 39) {

                ((DeletedViewHolder) holder).bind(participants, message, cursor.isFirst());
            } else if (message.getType() == 22) {

                ((RecallViewHolder) holder).bind(participants, message, cursor.isFirst());
            } else if (message.getType() == 27) {

                ((CarouselViewHolder) holder).bind(participants, message, cursor.isFirst());
            } else if (message.getType() == 28) {

                ((GalleryViewHolder) holder).bind(participants, message, cursor.isFirst());
            } else if (message.getType() == 30) {

                ((PlaylistViewHolder) holder).bind(participants, message, cursor.isFirst());
            } else if (message.getType() == 29) {

                ((EmailInputHolder) holder).bind(participants, message, cursor.isFirst());
            } else if (message.getType() == 32) {

                ((ActionsViewHolder) holder).bind(participants, message, cursor.isFirst());
            } else if (message.getType() == 33) {

                ((ActionsMessageHolder) holder).bind(participants, message, cursor.isFirst());
            } else if (message.getType() == 34) {

                ((DropDownHolder) holder).bind(participants, message, cursor.isFirst(), true);
            } else if (message.getType() == 35) {

                ((DropDownMessageHolder) holder).bind(participants, message, cursor.isFirst());
            } else if (message.getType() == 36) {

                ((CardViewHolder) holder).bind(participants, message, cursor.isFirst());
            } else if (message.getType() == 37) {

                ((ArticleViewHolder) holder).bind(participants, message, cursor.isFirst());
            }
        }
    }

    /**
     * Opens the link with the text view's context and always returns true.
     */
    private static boolean handleWebLink(TextView textview, String url) {

        ChatUtils.openUrl(textview.getContext(), url);

        return true;
    }

    /**
     * This creates a view and its parent/child view wrappers depending on the view type.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RecyclerView.ViewHolder holder = null;
        View view = null;

        // View type 3 is the label row used for type 5 messages; it gets no bubble and no content
        // frame.
        if (viewType == 3) {

            view = inflater.inflate(LayoutRes.message_label, parent, false);
            holder = new LabelViewHolder(view);

        } else {

            // The hundreds digit selects the row layout, the rest is the message type

            int offset = (viewType / 100);

            // Offset 1 gets the primary row layout and bubble colour, and every other offset gets
            // the secondary ones. Each holder below is also told whether the offset is 1.
            if (offset == 1) {

                view = inflater.inflate(LayoutRes.message_row_primary, parent, false);

                RelativeLayout layout = view.findViewById(ViewIds.message_container);
                layout.setBackground(ThemeUtils.createBackground(0, ThemeUtils.getColor(view.getContext(), ColorRes.bubble_primary), UiUtils.dpToPx(12.0F), 0, 0));
            } else {

                view = inflater.inflate(LayoutRes.message_row_secondary, parent, false);

                RelativeLayout layout = view.findViewById(ViewIds.message_container);
                layout.setBackground(ThemeUtils.createBackground(0, ThemeUtils.getColor(view.getContext(), ColorRes.bubble_secondary), UiUtils.dpToPx(12.0F), 0, 0));
            }

            // Example: 237 gives offset 2 and type 37, so an ArticleViewHolder in a secondary
            // bubble. Types 1 and 2, and any type without its own branch, fall to the plain text
            // layout. Each branch must create the class that onBindViewHolder casts to for the
            // same type, or binding throws a ClassCastException.
            int type = viewType % 100;
            // The same container that was just given its background; the type's content layout is
            // added inside it.
            RelativeLayout frame = view.findViewById(ViewIds.message_container);

            if (type == 3 || type == 38) {

                frame.addView(inflater.inflate(LayoutRes.message_attachment, parent, false));
                holder = new AttachmentMessageHolder(view, (offset == 1), messageActions);
            } else if (type == 4) {

                frame.addView(inflater.inflate(LayoutRes.message_file, parent, false));
                holder = new FileMessageHolder(view, (offset == 1), messageActions);
            } else if (type == 7) {

                frame.addView(inflater.inflate(LayoutRes.message_audio, parent, false));
                holder = new AudioMessageViewHolder(view, (offset == 1), messageActions);
            } else if (type == 24) {

                frame.addView(inflater.inflate(LayoutRes.message_location_field, parent, false));
                holder = new LocationFieldHolder(view, (offset == 1));
            } else if (type == 23) {

                // Typing rows choose between two layouts by theme type; 0 selects the default one.
                if (ThemeUtils.getThemeType(frame.getContext()) == 0) {

                    frame.addView(inflater.inflate(LayoutRes.message_typing_default, parent, false));
                } else {

                    frame.addView(inflater.inflate(LayoutRes.message_typing_alternate, parent, false));
                }

                holder = new TypingViewHolder(view, (offset == 1));
            } else if (type == 25) {

                frame.addView(inflater.inflate(LayoutRes.message_status, parent, false));
                holder = new StatusMessageHolder(view, (offset == 1));
            } else if (type == 26) {

                frame.addView(inflater.inflate(LayoutRes.message_action, parent, false));
                holder = new ActionFieldHolder(view, (offset == 1), messageActions);
            } else if (type == 31) {

                frame.addView(inflater.inflate(LayoutRes.message_button, parent, false));
                holder = new ActionButtonViewHolder(view, (offset == 1), messageActions);
            } else if (type == 9 || type == 13) {

                frame.addView(inflater.inflate(LayoutRes.message_options_card, parent, false));
                // Holders for type pairs that share a layout, such as 9 and 13, also receive the
                // type itself.
                holder = new OptionsCardHolder(view, (offset == 1), listener, type, messageActions);
            } else if (type == 11) {

                frame.addView(inflater.inflate(LayoutRes.message_sticker, parent, false));
                holder = new StickerViewHolder(view, (offset == 1), listener, messageActions);
            } else if (type == 12) {

                frame.addView(inflater.inflate(LayoutRes.message_reaction_feedback, parent, false));
                holder = new ReactionFeedbackHolder(view, (offset == 1), listener, messageActions);
            } else if (type == 14 || type == 16) {

                frame.addView(inflater.inflate(LayoutRes.message_audio_view, parent, false));
                holder = new AudioViewHolder(view, (offset == 1), listener, type, messageActions);
            } else if (type == 17 || type == 18) {

                frame.addView(inflater.inflate(LayoutRes.message_picker_field, parent, false));
                holder = new PickerFieldHolder(view, (offset == 1), listener, type, messageActions);
            } else if (type == 15) {

                frame.addView(inflater.inflate(LayoutRes.message_rating_field, parent, false));
                holder = new RatingFieldHolder(view, (offset == 1), listener, messageActions);
            } else if (type == 19) {

                frame.addView(inflater.inflate(LayoutRes.message_detailed, parent, false));
                holder = new DetailedMessageHolder(view, (offset == 1), listener, type, messageActions);
            } else if (type == 20 || type == 21) {

                frame.addView(inflater.inflate(LayoutRes.message_range_slider_field, parent, false));
                holder = new RangeSliderFieldHolder(view, (offset == 1), listener, type, messageActions);
            } else if (type == 10) {

                frame.addView(inflater.inflate(LayoutRes.message_emoji, parent, false));
                holder = new EmojiViewHolder(view, (offset == 1), messageActions);
            } else if (type == 8 || type == 39) {

                frame.addView(inflater.inflate(LayoutRes.message_deleted, parent, false));
                holder = new DeletedViewHolder(view, (offset == 1), messageActions);
            } else if (type == 22) {

                frame.addView(inflater.inflate(LayoutRes.message_recall, parent, false));
                holder = new RecallViewHolder(view, (offset == 1), messageActions);
            } else if (type == 27) {

                frame.addView(inflater.inflate(LayoutRes.message_carousel, parent, false));
                // This holder and the others given this adapter get a direct reference to it.
                holder = new CarouselViewHolder(view, (offset == 1), listener, this, messageActions);
            } else if (type == 28) {

                frame.addView(inflater.inflate(LayoutRes.message_gallery, parent, false));
                holder = new GalleryViewHolder(view, (offset == 1), listener, this, messageActions);
            } else if (type == 29) {

                frame.addView(inflater.inflate(LayoutRes.message_email_input, parent, false));
                holder = new EmailInputHolder(view, (offset == 1), listener, this, messageActions);
            } else if (type == 30) {

                frame.addView(inflater.inflate(LayoutRes.message_playlist, parent, false));
                holder = new PlaylistViewHolder(view, (offset == 1), listener, this, messageActions);
            } else if (type == 32) {

                frame.addView(inflater.inflate(LayoutRes.message_actions, parent, false));
                holder = new ActionsViewHolder(view, (offset == 1), messageActions);
            } else if (type == 33) {

                frame.addView(inflater.inflate(LayoutRes.message_actions_list, parent, false));
                holder = new ActionsMessageHolder(view, (offset == 1), messageActions);
            } else if (type == 34) {

                frame.addView(inflater.inflate(LayoutRes.message_drop_down, parent, false));
                holder = new DropDownHolder(view, (offset == 1), listener, this, messageActions);
            } else if (type == 35) {

                frame.addView(inflater.inflate(LayoutRes.message_drop_down_message, parent, false));
                holder = new DropDownMessageHolder(view, (offset == 1), listener, messageActions);
            } else if (type == 36) {

                frame.addView(inflater.inflate(LayoutRes.message_card, parent, false));
                holder = new CardViewHolder(view, (offset == 1), listener, this, messageActions);
            } else if (type == 37) {

                frame.addView(inflater.inflate(LayoutRes.message_article, parent, false));
                holder = new ArticleViewHolder(view, (offset == 1), listener, messageActions);
            } else {

                frame.addView(inflater.inflate(LayoutRes.message_text, parent, false));
                holder = new TextMessageViewHolder(view, (offset == 1), messageActions);
            }

            // Every message holder gets the card listener

            ((MessageViewHolder) holder).setListener(listener);
        }

        // Never null here: the label branch and the final text branch leave no view type without a
        // holder.
        return holder;
    }

    /**
     * Releases resources held by media holders.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {

        // Only the first matching class is handled. EmailInputHolder attaches its watcher here,
        // while onViewDetachedFromWindow detaches it.
        if (holder instanceof CarouselViewHolder) {

            ((CarouselViewHolder) holder).release();
        } else if (holder instanceof GalleryViewHolder) {

            ((GalleryViewHolder) holder).release();
        } else if (holder instanceof PlaylistViewHolder) {

            ((PlaylistViewHolder) holder).release();
        } else if (holder instanceof EmailInputHolder) {

            ((EmailInputHolder) holder).attachWatcher();
        } else if (holder instanceof CardViewHolder) {

            ((CardViewHolder) holder).release();
        }
    }

    /**
     * Paired with onViewAttachedToWindow: when a row leaves the window, the same holder classes
     * are paused here and the email watcher is detached.
     */
    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {

        // Pause carousels and other running holders

        if (holder instanceof CarouselViewHolder) {

            ((CarouselViewHolder) holder).pause();
        } else if (holder instanceof GalleryViewHolder) {

            ((GalleryViewHolder) holder).pause();
        } else if (holder instanceof PlaylistViewHolder) {

            ((PlaylistViewHolder) holder).pause();
        } else if (holder instanceof EmailInputHolder) {

            ((EmailInputHolder) holder).detachWatcher();
        } else if (holder instanceof CardViewHolder) {

            ((CardViewHolder) holder).pause();
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {

        super.onViewRecycled(holder);

        // Stops the typing animation and restores deleted-row state before the holder is reused
        // for another row.
        if (holder instanceof TypingViewHolder) {

            ((TypingViewHolder) holder).stopAnimation();
        } else if (holder instanceof DeletedViewHolder) {

            ((DeletedViewHolder) holder).restoreState();
        }
    }

    @Override
    public int getItemCount() {

        // A null cursor counts as no rows, so nothing is typed or bound before swapCursor supplies
        // one.
        return cursor == null ? 0 : cursor.getCount();
    }

    public Hashtable<String, String> getMetadata() {
        return metadata;
    }

    public void setMetadata(Hashtable<String, String> metadata) {
        this.metadata = metadata;
    }

    /**
     * Holders created before this call were handed the earlier listener value; only holders
     * created afterwards receive this one.
     */
    public void setListener(CardListener listener) {

        this.listener = listener;
    }
}
