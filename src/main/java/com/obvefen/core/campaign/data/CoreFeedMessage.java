/*
 * Builds a FeedMessage from one tile of the campaigns reply, a Gson-decoded map, by removing known
 * keys into fields and into nested template, action, event metadata, message, progress and
 * behavior objects. Parsing mostly uses remove, so the caller's map and its nested maps lose those
 * keys; what remains at the top level, including template and progress, which are read with get,
 * is kept as the read-only extras. Getters reach the template through fallbacks that return empty
 * objects, so a tile without template or message yields nulls and zero instead of exceptions. The
 * notify methods report click, seen and present events to ObveFen with a payload built from the
 * action's event metadata.
 */
package com.obvefen.core.campaign.data;

import android.util.Log;

import com.obvefen.api.ObveFen;
import com.obvefen.api.campaign.data.FeedMessage;
import com.obvefen.api.message.data.Behavior;
import com.obvefen.api.message.data.Progress;
import com.obvefen.core.Util;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CoreFeedMessage implements FeedMessage {

    private final static String TAG = "ObveFen.FeedMessage";

    /* Direct from JSON from web service. */
    ITemplate template;
    private final String campaign_id;
    private final String group_id;
    private final String creative_id;
    private final String start_date;
    private final String end_date;
    private final String opt_in_starts_at;
    private final String opt_in_ends_at;
    /**
     * Read-only view of the tile map after the known keys were removed; null for instances made by
     * the private constructor.
     */
    private Map extras;
    private Progress progress;

    private static class IBehavior implements Behavior {

        private String behavior_id;
        private String event_name;
        private String name;
        private int progress, goal;

        private IBehavior(Map raw) {
            // Each field is removed from the behavior map; missing progress or goal count as 0.
            this.behavior_id = Util.makeID(raw.remove("behavior_id"));
            this.event_name = (String) raw.remove("event_name");
            this.name = (String) raw.remove("name");
            this.progress = Util.intValue(raw.remove("progress"), 0);
            this.goal = Util.intValue( raw.remove("goal"), 0);
        }

        public static IBehavior make(Map raw) {
            return raw == null ? null: new IBehavior(raw);
        }

        @Override
        public String getBehaviorID() {
            return this.behavior_id;
        }

        @Override
        public String getEventName() {
            return this.event_name;
        }

        @Override
        public String getBehaviorName() {
            return name;
        }

        @Override
        public double getProgressPercentage() {
            // Computed by Util from the raw progress and goal counts.
            return Util.getProgressPercentage(this.progress, this.goal);
        }

        @Override
        public int getProgressCount() {
            return this.progress;
        }

        @Override
        public int getGoalCount() {
            return this.goal;
        }
    }
    private static class IProgress implements Progress {
        private boolean opted_in;
        /**
         * Kept as the raw string; getState converts it on each call.
         */
        private String state;
        private List<Behavior> behaviors = new LinkedList<>();

        private IProgress(Map raw) {
            // Passes true as the default, so an omitted opted_in reads as opted in.
            this.opted_in = Util.booleanValue(raw.remove("opted_in"), true);
            this.state = (String)raw.remove("state");

            // Missing behaviors leave an empty list; a null element in the list becomes a null
            // entry.
            generateBehaviors((List)raw.remove("behaviors"));

        }

        private void generateBehaviors(List raw) {
            if (raw != null) {
                for (Object t : raw) {
                    this.behaviors.add(IBehavior.make((Map) t));
                }
            }

        }

        public static IProgress make (Map raw) {
            return raw == null ? null : new IProgress(raw);
        }

        @Override
        public boolean isOptedIn() {
            return this.opted_in;
        }

        @Override
        public Progress.STATE getState() {
            // Maps the server's state string; null or any unlisted value gives UNKNOWN.
            if (this.state != null) {
                switch(this.state) {
                    case "completed":
                        return Progress.STATE.COMPLETED;
                    case "in_progress":
                        return Progress.STATE.IN_PROGRESS;
                    case "opted_in":
                        return Progress.STATE.OPTED_IN;
                    case "opted_out":
                        return Progress.STATE.OPTED_OUT;
                    case "qualified":
                        return Progress.STATE.QUALIFIED;
                    case "not_qualified":
                        return Progress.STATE.NOT_QUALIFIED;
                    default:
                        return Progress.STATE.UNKNOWN;
                }
            } else {
                return Progress.STATE.UNKNOWN;
            }
        }

        @Override
        public List<Behavior> getBehaviors() {
            // Returns the internal list itself, not a copy.
            return this.behaviors;
        }
    }
    static class ITemplate {

        final String type;
        final IMessage message;
        private final IAction action;
        Map<String, Object> data;

        private ITemplate(Map raw) {
            this.type = (String)raw.remove("type");
            // message and action are read with get, so they stay in the template map, while their
            // own fields are removed from the nested maps.
            message = IMessage.make((Map)raw.get("message"));
            action = IAction.make((Map)raw.get("action"));
            data = (Map) raw.remove("data");
        }

        public IAction getAction() {
            // A missing action is replaced by a fresh empty IAction on each call, with null url
            // and type, so getters can dereference it directly.
            return action != null ? action : new IAction();
        }

        public IMessage getMessage() {
            // Same fallback for the message: an empty IMessage has null strings and 0 points.
            return message != null ? message : new IMessage();
        }

        public static ITemplate make(Map raw) {
            return raw == null ? null: new ITemplate(raw);
        }

        static class IAction {

            String url;
            String type;
            List<String> tracking_urls;
            IEventMetaData event_meta_data;

            private IAction(Map raw) {
                this.type = (String)raw.remove("type");
                this.url = (String)raw.remove("url");
                // Unchecked cast; getTrackingURLs returns this list as is.
                this.tracking_urls = (List<String>)raw.remove("tracking_urls");
                this.event_meta_data = IEventMetaData.make((Map)raw.get("event_meta_data"));
            }

            public IAction() {
                this.url = null;
                this.type = null;
                this.tracking_urls = new LinkedList<>();
                // The empty action carries empty metadata, so getPayloads still builds a JSON
                // object.
                this.event_meta_data = new IEventMetaData();
            }

            public IEventMetaData getEventMetaData() {
                return this.event_meta_data != null ? this.event_meta_data : new IEventMetaData();
            }

            public static IAction make(Map raw) {
                return raw == null ? null: new IAction(raw);
            }

            static class IEventMetaData {

                String ad_stat_id;
                String ad_unit_id;

                public IEventMetaData(Map raw) {
                    this.ad_unit_id = Util.makeID(raw.remove("ad_unit_id"));
                    this.ad_stat_id = Util.makeID(raw.remove("ad_stat_id"));
                }

                public IEventMetaData() {
                    this.ad_stat_id = null;
                    this.ad_unit_id = null;
                }

                /**
                 * String.valueOf turns a null ID into the text "null", so empty metadata produces
                 * {"ad_unit_id":"null","ad_stat_id":"null"}; if put throws, the error is logged
                 * and null is returned.
                 */
                public JSONObject toJson () {
                    JSONObject json = null;
                    try {
                        JSONObject built = new JSONObject();
                        built.put("ad_unit_id", String.valueOf(this.ad_unit_id));
                        built.put("ad_stat_id", String.valueOf(this.ad_stat_id));
                        json = built;
                    } catch (Exception e) {
                        Log.e(TAG, "issue", e);
                    }
                    return json;
                }

                public static IEventMetaData make(Map raw) {
                    return raw == null ? null: new IEventMetaData(raw);
                }
            }
        }

        static class IMessage {
            final String video_url;
            final String image_url;
            final String icon_url;
            final String description;
            final String subheader;
            final String header;
            final int points;

            private IMessage(Map raw) {
                this.header = (String) raw.remove("header");
                this.subheader = (String)raw.remove("subheader");
                this.description = (String)raw.remove("description");
                this.icon_url = (String)raw.remove("icon_url");
                this.image_url = (String)raw.remove("image_url");
                this.video_url = (String)raw.remove("video_url");
                // Missing points count as 0.
                this.points = Util.intValue(raw.remove("points"), 0);
            }

            public IMessage() {
                this.video_url = null;
                this.image_url = null;
                this.icon_url = null;
                this.description = null;
                this.subheader = null;
                this.header = null;
                this.points = 0;
            }


            public static IMessage make(Map raw) {
                return raw == null ? null: new IMessage(raw);
            }
        }

    }

    protected CoreFeedMessage(Map raw) {

        // IDs go through Util.makeID; dates and opt-in times are kept as the server's strings.
        this.campaign_id =  Util.makeID(raw.remove("campaign_id"));
        this.group_id =  Util.makeID(raw.remove("group_id"));
        this.creative_id = Util.makeID(raw.remove("creative_id"));
        this.start_date = (String)raw.remove("start_date");
        this.end_date = (String) raw.remove("end_date");
        this.opt_in_starts_at = (String) raw.remove("opt_in_starts_at");
        this.opt_in_ends_at = (String) raw.remove("opt_in_ends_at");
        // template and progress use get, so those maps remain visible in extras after parsing.
        this.template = ITemplate.make((Map)raw.get("template"));
        this.progress = IProgress.make((Map) raw.get("progress"));
        // Wraps the same map, so extras reflects it as it stands after all the removals above.
        this.extras = Collections.unmodifiableMap(raw);
    }

    /**
     * Leaves every field null, extras included.
     */
    private CoreFeedMessage() {
        this.opt_in_starts_at = null;
        this.opt_in_ends_at = null;
        this.end_date = null;
        this.start_date = null;
        this.creative_id = null;
        this.group_id = null;
        this.campaign_id = null;
        this.template = null;
        this.progress = null;
    }

    /**
     * Returns the same creative ID as getMessageID.
     */
    @Override
    @Deprecated
    public String getID() {
        return creative_id;
    }

    @Override
    public String getMessageID() { return creative_id; }

    @Override
    public String getCampaignID() {
        return this.campaign_id;
    }


    @Override
    public String getType() {
        return template != null ? template.type : null;
    }

    /**
     * Name, action and action1 are not filled from the JSON; each of these three returns null.
     */
    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getAction() {
        return null;
    }

    @Override
    public String getAction1() {
        return null;
    }

    /**
     * Header through video URL read the message via getMessage(), so a template without a message
     * gives null.
     */
    @Override
    public String getHeader() {
        return this.template != null ? this.template.getMessage().header : null;
    }

    @Override
    public String getSubHeader() {
        return this.template != null ? this.template.getMessage().subheader : null;
    }

    @Override
    public String getDescription() {
        return this.template != null ? this.template.getMessage().description : null;
    }

    @Override
    public String getIconURL() {
        return this.template != null ? this.template.getMessage().icon_url : null;
    }

    @Override
    public String getImageURL() {
        return this.template != null ? this.template.getMessage().image_url : null;
    }

    @Override
    public String getVideoURL() {
        return this.template != null ? this.template.getMessage().video_url : null;
    }

    @Override
    public int getPoints() {
        return this.template != null ? this.template.getMessage().points : 0;
    }

    @Override
    public MessageActionType getActionType() {
        // A missing template or action type maps to UNKNOWN.
        return convertStringToActionType(this.template != null ? this.template.getAction().type : null);
    }

    @Override
    public String getActionURL() {
        return this.template != null ? this.template.getAction().url : null;
    }

    @Override
    public String getStartTime() {
        return start_date;
    }

    @Override
    public String getEndTime() {
        return end_date;
    }



    protected MessageActionType convertStringToActionType(String actionStr) {
        MessageActionType type;

        // Example: "open_ad" maps to FULL_SCREEN, the only type CampaignsController acts on; any
        // unlisted string maps to UNKNOWN.
        if (actionStr != null) {
            switch (actionStr) {
                case "deep_link":
                    type = MessageActionType.DEEP_LINK;
                    break;
                case "open_ad":
                    type = MessageActionType.FULL_SCREEN;
                    break;
                case "external_link":
                    type = MessageActionType.EXTERNAL_LINK;
                    break;
                default:
                    type = MessageActionType.UNKNOWN;
                    break;
            }
        } else {
            type = MessageActionType.UNKNOWN;
        }
        return type;
    }

    @Override
    public List<String> getTrackingURLs() {
        // Null without a template; with a template but no action, the fallback IAction's empty
        // list.
        return template != null ? template.getAction().tracking_urls : null;
    }

    /**
     * Returns the progress of the FeedMessage.
     */
    @Override
    public Progress getProgress() {
        return this.progress;
    }

    @Override
    public String getIcon() {
        // Unlike getIconURL, reads message directly, but also returns null when the message is
        // missing.
        return template != null && template.message != null ? template.message.icon_url : null;
    }
    @Override
    public String getImage() {
        return this.template != null && this.template.message != null ? this.template.message.image_url : null;
    }
    public Map<String, Object> getData() {
        // The template's data map as parsed, not copied; null when absent.
        return this.template != null ? this.template.data : null;
    }

    @Override
    public JSONObject getPayloads() {
        JSONObject payloads = null;
        // Null only without a template or when toJson fails; otherwise built from the action's
        // event metadata, which is empty if the action has none.
        if (template != null) {
            final ITemplate.IAction action = template.getAction();
            if (action != null) {
                ITemplate.IAction.IEventMetaData eventMetaData = action.getEventMetaData();
                payloads = eventMetaData.toJson();

            }
        }

        return payloads;
    }

    @Override
    public void notifyTapped() {
        // Logs one click with the payload; notifySeen and notifyPresented do the same for seen and
        // present.
        ObveFen.getInstance().logAction("click", 1, getPayloads());
    }

    @Override
    public void notifySeen() {
        ObveFen.getInstance().logAction("seen", 1, getPayloads());
    }

    @Override
    public void notifyPresented() {
        ObveFen.getInstance().logAction("present", 1, getPayloads());
    }

    public static FeedMessage make(Map raw) {
        // Null input gives null; otherwise the constructor consumes the map.
        return raw == null ? null : new CoreFeedMessage(raw);
    }
}
