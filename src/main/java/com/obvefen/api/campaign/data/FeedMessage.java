package com.obvefen.api.campaign.data;

import com.obvefen.api.message.data.Progress;

import org.json.JSONObject;

import java.util.List;

/**
 * One tile of the campaigns feed: what it shows, what tapping it does, and the user's progress.
 */
public interface FeedMessage {

    enum MessageActionType {
        DEEP_LINK, FULL_SCREEN, EXTERNAL_LINK, OPEN_APP, UNKNOWN
    }

    /**
     * @deprecated the same as getMessageID.
     */
    @Deprecated
    String getID();

    String getMessageID();

    String getCampaignID();

    String getType();

    String getName();

    String getAction();

    String getAction1();

    String getHeader();

    String getSubHeader();

    String getDescription();

    String getIconURL();

    String getImageURL();

    String getVideoURL();

    int getPoints();

    MessageActionType getActionType();

    String getActionURL();

    String getStartTime();

    String getEndTime();

    List<String> getTrackingURLs();

    Progress getProgress();

    String getIcon();

    String getImage();

    JSONObject getPayloads();

    /** Tells the server the user tapped the message. */
    void notifyTapped();

    /** Tells the server the user saw the message. */
    void notifySeen();

    /** Tells the server the message was shown. */
    void notifyPresented();
}
