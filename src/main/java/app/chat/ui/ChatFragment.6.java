package app.chat.ui;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import com.zoho.livechat.android.provider.ChatContract.MessageStatus;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.ui.customviews.ZoomableImageView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import compat.ContextDrawables;

import core.TimeUtils;
import core.UiUtils;

import images.ImageLoader;

import listeners.AttachmentListener;
import listeners.CardListener;
import listeners.ChatActionListener;
import listeners.ChatCallback;
import listeners.ChatEventListener;
import listeners.MessageActionListener;

import models.Chat;
import models.ChatAttachment;
import models.ChatMessage;
import models.ChatMessageBuilder;

import sdk.ChatSdk;
import sdk.R;

import app.articles.ChatUtils;
import utils.CustomTypefaceSpan;
import app.articles.DialogUtils;
import app.articles.FileStorage;
import utils.MessageUtils;
import app.articles.ThemeUtils;
import app.articles.UploadTracker;

import widgets.ChatViewHolder;
import widgets.ItemSelectionDialog;

/**
 * Chat screen that sends text, cards and attachments, asks for consent before sending where
 * required, and keeps the action bar title in step with the chat.
 */
public class ChatFragment extends BaseChatFragment implements View.OnClickListener, TextWatcher, MessageActionListener, AttachmentListener, View.OnTouchListener, CardListener, ChatEventListener, ChatActionListener, ChatCallback {
	private boolean isLoading = false;
    private androidx.appcompat.app.a_2 actionBar;
	private Chat chat;
    private ChatViewHolder views;
    private boolean autoScroll =true;

	/**
	 * Resends a failed message according to chat status, asking for consent first when needed.
	 */
	@Override
	public void handleSendFailure(final String message,final Hashtable data) {
		if (chat != null ){
			if (views != null && views.getInputView() != null) {
				ChatUtils.hideKeyboard(views.getInputView());
			}
			// Status 2 takes the card path, status 6 the plain path; any other status sends
			// nothing.
			if (chat.getStatus() == 2) {
				sendCardMessage(message,data);
			} else if (chat.getStatus() == 6) {
				if (ChatUtils.shouldShowConsentDialog()) {
					AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
					View view = getActivity().getLayoutInflater().inflate(R.layout.mail_notify, null);
					builder.setView(view);
					builder.setTitle(getLocalizedString(R.string.consent_title));
					TextView textView = view.findViewById(R.id.hint);
					textView.setTypeface(UiUtils.getTypeface());
					// Without LinkMovementMethod the ClickableSpan below never receives taps.
					textView.setMovementMethod(LinkMovementMethod.getInstance());
					String consentText = getLocalizedString(R.string.consent_message);
					String moreText = getLocalizedString(R.string.consent_policy_link);
					final String privacyUrl = ChatUtils.getPrivacyUrl();
					if (TextUtils.isEmpty(privacyUrl)) {
						textView.setText(consentText);
					} else {
						SpannableString ss = new SpannableString(consentText + " " + moreText);
						ClickableSpan clickableSpan = new ClickableSpan() {
							@Override
							public void updateDrawState(TextPaint ds) {
								super.updateDrawState(ds);
								// The span may redraw after the fragment is detached, when
								// getContext() is null; black is used then.
								if (getContext() != null) {
									ds.setColor(ThemeUtils.getAccentColor(getContext()));
								} else {
									ds.setColor(Color.BLACK);
								}
								ds.setUnderlineText(true);
							}

							@Override
							public void onClick(View widget) {
								ChatUtils.openUrl(privacyUrl);
							}
						};

						// The span starts one past consentText to skip the joining space, so only
						// the policy link is clickable. With "Agree?" (6 chars), index 6 is the
						// space and the link runs from 7 to the end.
						ss.setSpan(clickableSpan, consentText.length() + 1, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ThemeUtils.getAccentColor(getActivity()));
						ss.setSpan(foregroundColorSpan, consentText.length() + 1, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

						textView.setText(ss);
					}
					// Cancelling puts the unsent text back into the input; declining only
					// dismisses.
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							setInputText(views.getInputView(), message);
						}
					});

					builder.setPositiveButton(R.string.consent_accept, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							saveConsent();
							sendPlainMessage(message);
							updateViews();

						}
					});
					builder.setNegativeButton(R.string.consent_decline, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					});
					final AlertDialog dialog = builder.create();
					// Dialog buttons can only be looked up once the dialog is shown, so their
					// colour is set here rather than on the builder.
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface arg0) {
							Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
							button.setTextColor(ThemeUtils.getColor(getContext(), R.color.dialog_button_text));
							Button button1 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
							button1.setTextColor(ThemeUtils.getColor(getContext(), R.color.dialog_button_text));
						}
					});

					dialog.show();
				} else {
					sendPlainMessage(message);
					updateViews();
				}
			}
		}
	}

	@Override
	public void confirmDelete() {
		try {
			if (chat != null && chat.getStatus() == 2) {
				// The list is collected once; the dialog shows it and the same list is deleted on
				// confirm.
				final ArrayList deletable = MessageUtils.collectDeletable();
				ItemSelectionDialog dialog = new ItemSelectionDialog(getActivity(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								MessageUtils.deleteMessages(chat.getChatId(), chat.getChid(), deletable);
								updateViews();
								dialogInterface.dismiss();
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								dialogInterface.dismiss();
								break;
							default:
								break;
						}
					}
				});
				dialog.setItems(deletable);
				dialog.show();

			}
		} catch (Exception e) {
			ChatUtils.logError(e);
		}
	}

	/**
	 * Retries a failed message, keeping its data when present; status decides card or plain
	 * resend.
	 */
	@Override
	public void retryFailedMessage(final String message,final Hashtable data) {

		if (chat != null ){
            if (views != null && views.getInputView() != null) {
                ChatUtils.hideKeyboard(views.getInputView());
            }
            if (chat.getStatus() == 2) {
                sendCardMessage(message,data);
			} else if (chat.getStatus() == 6) {
				// With consent disabled the message is resent at once, with its data when present.
				if (!ChatUtils.isConsentEnabled()) {

					if(data!=null){
						sendMessageWithData(message,data);
					}else {
						sendPlainMessage(message);
					}
				}else if(ChatUtils.shouldShowConsentDialog()){
					AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
					View view = getActivity().getLayoutInflater().inflate(R.layout.mail_notify, null);
					builder.setView(view);
					builder.setTitle(getLocalizedString(R.string.consent_title));
					TextView textView =view.findViewById(R.id.hint);
					textView.setTypeface(UiUtils.getTypeface());
					textView.setMovementMethod(LinkMovementMethod.getInstance());
					String consentText=getLocalizedString(R.string.consent_message);
					String moreText=getLocalizedString(R.string.consent_policy_link);
					final String privacyUrl=ChatUtils.getPrivacyUrl();
					if(TextUtils.isEmpty(privacyUrl)){
						textView.setText(consentText);
					}
					else {
						SpannableString ss = new SpannableString(consentText + " " +moreText);
						ClickableSpan clickableSpan = new ClickableSpan() {
							@Override
							public void updateDrawState(TextPaint ds) {
								super.updateDrawState(ds);
								if(getContext()!=null) {
									ds.setColor(ThemeUtils.getAccentColor(getContext()));
								}else {
									ds.setColor(Color.BLACK);
								}
								ds.setUnderlineText(true);
							}

							@Override
							public void onClick(View widget) {
								ChatUtils.openUrl(privacyUrl);
							}
						};

						ss.setSpan(clickableSpan, consentText.length() + 1, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ThemeUtils.getAccentColor(getActivity()));
						ss.setSpan(foregroundColorSpan, consentText.length() + 1, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

						textView.setText(ss);
					}

					builder.setPositiveButton(R.string.consent_accept, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							saveConsent();
							if(data!=null){
								sendMessageWithData(message,data);
							}else {
							sendPlainMessage(message);
							}
							updateViews();

						}
					});
					builder.setNegativeButton(R.string.consent_decline, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					});
					final AlertDialog dialog = builder.create();
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface arg0) {
							Button button =dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
							button.setTextColor(ThemeUtils.getColor(getContext(), R.color.dialog_button_text));
							Button button1 =dialog.getButton(DialogInterface.BUTTON_POSITIVE);
							button1.setTextColor(ThemeUtils.getColor(getContext(), R.color.dialog_button_text));
						}
					});

					dialog.show();
				} else {
					if(data!=null){
						sendMessageWithData(message,data);
					}else {
						sendPlainMessage(message);
					}
					updateViews();
				}
            }
        }
    }

    /**
     * Picks the action bar title from chat status, group, visitor name, topic or branding, in that
     * order.
     */
    public void updateTitle() {
		if (chat != null && (chat.getStatus() == 3 || chat.getStatus() == 4)) {
			ImageLoader imageLoader = ImageLoader.getInstance();
			String displayName = chat.getDisplayName();
			displayName=ChatUtils.formatDisplayText(displayName);
			Spannable spannable = imageLoader.toSpannable(displayName);

			String title = "";
            if (chat.getGroupName() != null && chat.getGroupName().length() > 0) {
                title="#"+chat.getGroupName() + " | " + title;
			}
			// Concatenation keeps only the text of the spannable; a group "sales" and name "Ann"
			// give "#sales | Ann".
			title+=spannable;
            actionBar.H(title);
        } else if (ChatUtils.isProactiveEnabled() && chat != null && (chat.getStatus() == 5 || chat.getStatus() == 1) && (chat.getChid().equals("temp_chid") || chat.getChid().equals("trigger_temp_chid") || chat.getChid().equalsIgnoreCase(UiUtils.getPreferences().getString("proactive_chid", "")) && ChatUtils.isProactiveVisible())) {
				actionBar.G(R.string.title_proactive_chat);
        } else if (chat != null && (chat.getStatus() == 1 || chat.getStatus() == 5) && ((chat.getVisitorName() == null || (chat.getVisitorName() != null && chat.getVisitorName().length() == 0)) && !chat.getChid().equals("temp_chid") && !chat.getChid().equals("trigger_temp_chid"))) {
				actionBar.G(R.string.title_unnamed_visitor);
        } else if (chat != null && ChatUtils.trimText(chat.getTopic()).length()>0) {
			ImageLoader imageLoader = ImageLoader.getInstance();
            String topic = chat.getTopic();
			topic=ChatUtils.formatDisplayText(topic);
			Spannable spannable = imageLoader.toSpannable(topic);
           actionBar.H(spannable);
        }  else {
			if(ChatSdk.Branding.getTitle()!=null){
				actionBar.H(ChatSdk.Branding.getTitle());
			}else {
				actionBar.G(R.string.title_default);
			}
        }
    }

	/**
	 * Shows a full-screen preview overlay; sending from it uploads an image from its stored copy
	 * or any other file from the stream.
	 */
	public void showFilePreview(final String filename, final String type, final InputStream input, Uri contentURI) {
		try {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View overlay = inflater.inflate(R.layout.attachment_preview, null);
			final ZoomableImageView previewImage = (ZoomableImageView) overlay.findViewById(R.id.preview);
			ImageView closeView = (ImageView) overlay.findViewById(R.id.preview_button);
			FrameLayout sendLayout = (FrameLayout) overlay.findViewById(R.id.send_attachment);
			Drawable drawable = ThemeUtils.createBackground(GradientDrawable.OVAL, ThemeUtils.getColor(sendLayout.getContext(), R.color.send_button_background));
			sendLayout.setBackground(drawable);
			ImageView btnSend=(ImageView)overlay.findViewById(R.id.btnSend);
			Drawable btnDrawable= ChatUtils.getDrawable(sendLayout.getContext(), R.drawable.ic_send, Color.WHITE);
			btnSend.setImageDrawable(btnDrawable);
			TextView titleView= (TextView) overlay.findViewById(R.id.fileName);
			Typeface type_Regular =UiUtils.getTypeface();
			CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan(type_Regular);
			SpannableString text = new SpannableString(titleView.getContext().getString(R.string.preview_title));
			text.setSpan(typefaceSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			titleView.setText(text);

			// Taken before anything reads the stream, because the image branch below drains it
			// into a file.
			final long size = input.available();

			// A one-element holder lets the send listener capture a final reference that is
			// assigned inside the branches.
			final File[] file = new File[1];
			if (type.contains("image")) {
				Typeface type_Regular1 =UiUtils.getTypeface();
				CustomTypefaceSpan typefaceSpan1 = new CustomTypefaceSpan(type_Regular1);
				SpannableString text1 = new SpannableString(titleView.getContext().getString(R.string.preview_title_image));
				text1.setSpan(typefaceSpan1, 0, text1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				titleView.setText(text1);
				file[0] = FileStorage.INSTANCE.writeToFile(input, FileStorage.INSTANCE.buildFileName(filename,TimeUtils.now()));
				Drawable drawable1 = Drawable.createFromPath(file[0].getAbsolutePath());
				previewImage.setImageDrawable(drawable1);
			} else {
				Typeface type_Regular1 =UiUtils.getTypeface();
				CustomTypefaceSpan typefaceSpan1 = new CustomTypefaceSpan(type_Regular1);
				SpannableString text1 = new SpannableString(titleView.getContext().getString(R.string.preview_title_file));
				text1.setSpan(typefaceSpan1, 0, text1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				titleView.setText(text1);
				previewImage.setImageDrawable(ContextDrawables.getDrawable(previewImage.getContext(), R.drawable.preview_unknown));
				file[0] = null;
			}
			final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.height = UiUtils.getScreenHeight();
			params.width = UiUtils.getScreenWidth();
			params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
			// Not focusable and not touch-modal, so the overlay takes no key focus and touches
			// outside it reach the windows behind.
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			final WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			windowManager.addView(overlay, params);
			closeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					windowManager.removeViewImmediate(overlay);
				}
			});
			sendLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The overlay is removed before sending, so it is gone even if the send
					// throws.
					windowManager.removeViewImmediate(overlay);
					try {
						if (type.contains("image")) {
							sendImageFile(file[0], filename, type, size);
						} else {
							// Non-image files were never read here, so the still-open stream is
							// handed over; sendAttachment closes it.
							sendAttachment(filename, type, input, size,false);
						}
					} catch (Exception e) {
						ChatUtils.logError(e);
					}
				}
			});
		} catch (Exception e) {
			ChatUtils.logError(e);
		}

	}

	/**
	 * Opens a stored file in another app; shows a toast when no app can handle it.
	 */
	@Override
	public void openFile(File item) {
		if (item != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri data_uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				data_uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".siqfileprovider", item);
			} else {
				data_uri = Uri.fromFile(item);
			}
			String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.getName()));
			if (mimetype == null) {
				mimetype = "*/*";
			} else if (mimetype.startsWith("text/")) {
				mimetype = "text/*";
			}
			intent.setDataAndType(data_uri, mimetype);
			try {
				getActivity().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getActivity(), R.string.no_app_to_open_file, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Stores the stream to a file and sends it according to chat status.
	 */
	public void sendAttachment(String fileName, String fileType, InputStream stream, long fileSize, boolean alternateUpload) {
		try {
			// files above 50 MB are rejected
			if (fileSize <= 50000000L) {
				long now = TimeUtils.now();
				String path = FileStorage.INSTANCE.writeToFilePath(stream, FileStorage.INSTANCE.buildFileName(fileName, now));
				ChatAttachment attachment = new ChatAttachment(fileType, null, null, fileSize, fileName, path, now);
				ContentResolver resolver = ChatSdk.getLiveChatApp().getContext().getContentResolver();
				// With no chat, or status 7 or 6, a placeholder text message goes out and the
				// attachment is saved separately instead of being uploaded here.
				if (chat == null) {
					sendFirstMessage(getLocalizedString(R.string.attachment_message));
					TimeUtils.saveAttachment(attachment);
					updateViews();
				} else if (chat.getStatus() == 7) {
					sendProactiveMessage(getLocalizedString(R.string.attachment_message));
					TimeUtils.saveAttachment(attachment);
					updateViews();
					updateInputState();
				} else if (chat.getStatus() == 6) {
					sendPlainMessage(getLocalizedString(R.string.attachment_message));
					TimeUtils.saveAttachment(attachment);
					updateViews();
				} else {
					// "audio" is checked before "video"; anything else is sent as type 4.
					int messageType = fileType.contains("audio") ? 7 : fileType.contains("video") ? 38 : 4;
					ChatMessage msg = new ChatMessageBuilder(chat.getChatId(), chat.getChid(), messageType, ChatUtils.getSenderId(), now, now, MessageStatus.SENDING.getValue())
							.withLocale(ChatUtils.getLocale())
							.withTempId("" + now)
							.withAttachment(attachment)
							.build();
					// The row is inserted as SENDING before the upload starts, so the list shows
					// it while uploading.
					ChatDatabase.INSTANCE.insertMessage(resolver, msg);
					updateViews();
					updateInputState();
					if (alternateUpload) {
						UploadTracker.getInstance().startAlternateUpload(chat, path, msg, false);
					} else {
						UploadTracker.getInstance().startUpload(chat, path, msg, false);
					}
				}
			} else {
				Toast.makeText(ChatSdk.getLiveChatApp().getContext(), R.string.file_size_exceeded, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			ChatUtils.logError(e);
		} finally {
			// The stream is closed on every path, including oversize and failure, so callers must
			// not reuse it.
			try {
				stream.close();
			} catch (Exception e) {
				ChatUtils.logError(e);
			}
		}
	}

	/**
	 * Stores and delivers a text message, showing the consent dialog first when type 1 is sent and
	 * no consent is stored.
	 */
	public void sendMessage(final Chat targetChat, String message, int messageType, final boolean proactive, final boolean skipQueue, Hashtable data) {
		boolean consentStored = UiUtils.getPreferences().getBoolean("chat_gdpr_consent", false);
		// The message is built once, before any dialog, so accepting stores the same temp id and
		// timestamps. Its type is always 1; messageType only decides whether consent is asked.
		final ChatMessage msg = data != null
				? new ChatMessageBuilder(targetChat.getChatId(), targetChat.getChid(), 1, ChatUtils.getSenderId(),
						TimeUtils.now().longValue(), TimeUtils.now().longValue(),
						MessageStatus.NOTSENT.getValue()).
						withText(message).
						withLocale(ChatUtils.getLocale()).
						withTempId(String.valueOf(TimeUtils.now())).
						withData(data).
						build()
				: new ChatMessageBuilder(targetChat.getChatId(), targetChat.getChid(), 1, ChatUtils.getSenderId(),
						TimeUtils.now().longValue(), TimeUtils.now().longValue(),
						MessageStatus.NOTSENT.getValue()).
						withText(message).
						withLocale(ChatUtils.getLocale()).
						withTempId(String.valueOf(TimeUtils.now())).
						build();
		// The consent flag is read once on entry; it is not rechecked while the dialog is open.
		if (messageType == 1 && !consentStored) {
			AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
			View view = getActivity().getLayoutInflater().inflate(R.layout.mail_notify, null);
			builder.setView(view);
			builder.setTitle(getLocalizedString(R.string.consent_title));
			TextView textView = view.findViewById(R.id.hint);
			textView.setTypeface(UiUtils.getTypeface());
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			String consentText = ChatUtils.getConsentText();
			// Null or empty custom consent text falls back to the bundled message.
			if (consentText == null || consentText.length() <= 0) {
				consentText = getLocalizedString(R.string.consent_message);
			}
			String moreText = getLocalizedString(R.string.consent_policy_link);
			final String privacyUrl = ChatUtils.getPrivacyUrl();
			if (TextUtils.isEmpty(privacyUrl)) {
				textView.setText(consentText);
			} else {
				SpannableString ss = new SpannableString(consentText + " " + moreText);
				ClickableSpan clickableSpan = new ClickableSpan() {
					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						if (getContext() != null) {
							ds.setColor(ThemeUtils.getAccentColor(getContext()));
						} else {
							ds.setColor(Color.BLACK);
						}
						ds.setUnderlineText(true);
					}

					@Override
					public void onClick(View widget) {
						ChatUtils.openUrl(privacyUrl);
					}
				};

				ss.setSpan(clickableSpan, consentText.length() + 1, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ThemeUtils.getAccentColor(getActivity()));
				ss.setSpan(foregroundColorSpan, consentText.length() + 1, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

				textView.setText(ss);
			}
			String customAccept = ChatUtils.getConsentAcceptText();
			String customDecline = ChatUtils.getConsentDeclineText();
			// Custom accept and decline labels fall back to the bundled strings when null or
			// empty.
			String acceptText = customAccept == null || customAccept.length() <= 0 ? getActivity().getString(R.string.consent_accept) : customAccept;
			String declineText = customDecline == null || customDecline.length() <= 0 ? getActivity().getString(R.string.consent_decline) : customDecline;
			builder.l(acceptText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					saveConsent();
					ContentResolver resolver = ChatSdk.getLiveChatApp().getContext().getContentResolver();
					ChatDatabase database = ChatDatabase.INSTANCE;
					database.storeMessage(resolver, msg);
					database.saveChat(resolver, chat);
					// While messages are queued, unless skipQueue is set, the conversation is
					// opened with the text instead of delivering it directly.
					if (!skipQueue && ChatUtils.getQueuedCount() > 0L) {
						openConversation(targetChat.getChid(), targetChat.getChatId(), msg.getMessage());
					} else {
						deliverMessage(targetChat, msg, proactive, false);
					}
					updateViews();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				// Captured when the listener is created so cancel can put the text back into the
				// input.
				final String text = msg.getMessage();

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					setInputText(views.getInputView(), text);
				}
			});
			builder.h(declineText, new DialogInterface.OnClickListener() {
				final String text = msg.getMessage();

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
					setInputText(views.getInputView(), text);
				}
			});
			final AlertDialog dialog = builder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface arg0) {
					Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
					button.setTextColor(ThemeUtils.getColor(getContext(), R.color.dialog_button_text));
					Button button1 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
					button1.setTextColor(ThemeUtils.getColor(getContext(), R.color.dialog_button_text));
				}
			});

			dialog.show();
		} else {
			ContentResolver resolver = ChatSdk.getLiveChatApp().getContext().getContentResolver();
			ChatDatabase.INSTANCE.storeMessage(resolver, msg);
			// Here the list refreshes before delivery; in the dialog path it refreshes after.
			updateViews();
			if (!skipQueue && ChatUtils.getQueuedCount() > 0L) {
				openConversation(targetChat.getChid(), targetChat.getChatId(), msg.getMessage());
			} else {
				deliverMessage(targetChat, msg, proactive, false);
			}
		}
	}

}
