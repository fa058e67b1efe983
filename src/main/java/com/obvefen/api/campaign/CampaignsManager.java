/*
 * Keeps the campaigns feed for the app. fetchFeedMessages and executeMessageAction hand their work
 * to a CampaignsController, which reports back through onFeedMessagesFetched or onFailure. A
 * fetched list replaces the cached one and records the user through updateUserID, and
 * getFeedMessages empties the cache when userIsChanged. Both callbacks post to the inherited
 * handler, so the CampaignsListener is told on that handler's thread.
 */
package com.obvefen.api.campaign;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.campaign.data.FeedMessage;
import com.obvefen.core.base.BaseManager;
import com.obvefen.core.campaign.CampaignsController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CampaignsManager extends BaseManager implements CampaignsController.FromCampaignController {
  private static final String TAG = "ObveFen.Campaigns";

  private static CampaignsManager instance = null;

  //Developer is allowed to interact with dataClasses - they will be deleted on a user change
  private List<FeedMessage> _latestFeedMessages = new ArrayList<FeedMessage>();
  private final CampaignsController _campaignsController = new CampaignsController(this);

  private CampaignsManager()
  {
    super();
  }

  /**
   * Created on the first call; every later call returns that same manager.
   */
  public static CampaignsManager getInstance() {
    if (instance == null) {
      instance = new CampaignsManager();
    }

    return instance;
  }

  /**
   * Fetches the campaigns feed in the session's locale.
   */
  public ObveFenError fetchFeedMessages()
  {
    return _campaignsController.fetchFeedMessages(null);
  }

  /**
   * Runs the action of the fetched message with this id.
   */
  public ObveFenError executeMessageAction(String messageId, int requestCode)
  {
    return _campaignsController.executeMessageAction(messageId, requestCode);
  }

  /**
   * The latest feed messages fetched; dropped once the user changes.
   */
  public List<FeedMessage> getFeedMessages() {
    if (userIsChanged()) {
      _latestFeedMessages.clear();
    }

    // The view wraps the cached list. A later clear on a user change empties views already handed
    // out, while a fetch swaps in a new list and leaves old views on the old one.
    return Collections.unmodifiableList(_latestFeedMessages);
  }

  @Override
  public void onFeedMessagesFetched(final List<FeedMessage> feedMessages) {
    _latestFeedMessages = feedMessages;
    // Recording the user here lets a later getFeedMessages tell whether the cache belongs to
    // another user.
    updateUserID();

    handler.post(new Runnable() {
      @Override
      public void run() {
        // The listener is read when the post runs, not when the result arrived.
        if(_developerListener != null && _developerListener.get() != null)
        {
          ((CampaignsListener)_developerListener.get()).onFeedMessagesFetched(Collections.unmodifiableList(_latestFeedMessages));
        }
      }
    });
  }

  @Override
  public void onFailure(final ObveFenError error) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if(_developerListener != null && _developerListener.get() != null)
        {
          ((CampaignsListener)_developerListener.get()).onFailure(error);
        }
      }
    });
  }
}
