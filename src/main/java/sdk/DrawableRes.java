/*
 * Copies each SDK drawable's resource id from R into a public int constant, so one class holds
 * every icon, avatar and background id the screens refer to.
 */
package sdk;

/** Resource ids of the SDK's drawables, each the R field of the same name. */
public final class DrawableRes {

    /**
     * acceptedIcon, cancelledIcon and scheduledIcon share names with the status codes that
     * Attachment.getStatusCode lists (1 accepted, 2 cancelled, 3 scheduled); this class makes no
     * mapping between them.
     */
    public static final int acceptedIcon = R.drawable.acceptedIcon;
    /**
     * The Dark and Light ids here and below are separate resources; this class does not choose
     * between them, the caller does.
     */
    public static final int articleIconDark = R.drawable.articleIconDark;
    public static final int articleIconLight = R.drawable.articleIconLight;
    public static final int audio_bubble_background = R.drawable.audio_bubble_background;
    public static final int bot_avatar = R.drawable.bot_avatar;
    public static final int cancelIcon = R.drawable.cancelIcon;
    public static final int cancelledIcon = R.drawable.cancelledIcon;
    public static final int dialog_background = R.drawable.dialog_background;
    public static final int dislikeIcon = R.drawable.dislikeIcon;
    public static final int downloadIcon = R.drawable.downloadIcon;
    public static final int fileIcon = R.drawable.fileIcon;
    public static final int gifIcon = R.drawable.gifIcon;
    /**
     * Renaming or removing a drawable resource breaks the matching R reference here, so the
     * constant must change with it.
     */
    public static final int ic_audio_download = R.drawable.ic_audio_download;
    public static final int ic_audio_pause = R.drawable.ic_audio_pause;
    public static final int ic_audio_play = R.drawable.ic_audio_play;
    public static final int ic_back = R.drawable.ic_back;
    public static final int ic_back_dark = R.drawable.ic_back_dark;
    public static final int ic_back_light = R.drawable.ic_back_light;
    public static final int ic_camera = R.drawable.ic_camera;
    public static final int ic_file = R.drawable.ic_file;
    public static final int ic_screenshot = R.drawable.ic_screenshot;
    /**
     * ic_send and ic_send_disabled are two ids for the send button; any switch between them
     * happens outside this class.
     */
    public static final int ic_send = R.drawable.ic_send;
    public static final int ic_send_disabled = R.drawable.ic_send_disabled;
    public static final int ic_transfer_cancel = R.drawable.ic_transfer_cancel;
    public static final int ic_upload_retry = R.drawable.ic_upload_retry;
    public static final int imageIcon = R.drawable.imageIcon;
    public static final int likeIcon = R.drawable.likeIcon;
    public static final int listIconDark = R.drawable.listIconDark;
    public static final int listIconLight = R.drawable.listIconLight;
    public static final int openFileIcon = R.drawable.openFileIcon;
    /**
     * operator_avatar and system_avatar each have a _dark partner, while bot_avatar has none.
     */
    public static final int operator_avatar = R.drawable.operator_avatar;
    public static final int operator_avatar_dark = R.drawable.operator_avatar_dark;
    public static final int playButton = R.drawable.playButton;
    public static final int playIcon = R.drawable.playIcon;
    public static final int ratingStar = R.drawable.ratingStar;
    public static final int retryIcon = R.drawable.retryIcon;
    public static final int scheduledIcon = R.drawable.scheduledIcon;
    public static final int sliderThumb = R.drawable.sliderThumb;
    public static final int stopIcon = R.drawable.stopIcon;
    public static final int system_avatar = R.drawable.system_avatar;
    public static final int system_avatar_dark = R.drawable.system_avatar_dark;
    public static final int uploadIcon = R.drawable.uploadIcon;
    /**
     * Like every entry here, the value is only as stable as the resource build that assigns the R
     * ids.
     */
    public static final int videoIcon = R.drawable.videoIcon;
}
