/*
 * Callback for campaign feed fetches; CampaignsManager posts either the fetched messages or the
 * failure to it through its handler.
 */
package com.obvefen.api.campaign;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.campaign.data.FeedMessage;
import com.obvefen.core.base.BaseManager;

import java.util.List;

public interface CampaignsListener extends BaseManager.CallbackFromManager {

  void onFeedMessagesFetched(List<FeedMessage> feedMessages);
  void onFailure(ObveFenError error);
}
