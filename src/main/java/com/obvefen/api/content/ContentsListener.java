package com.obvefen.api.content;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.content.data.Content;
import com.obvefen.core.base.BaseManager;

import java.util.List;

/**
 * Callbacks from ContentsManager, posted through the manager's handler rather than run on the
 * calling thread.
 */
public interface ContentsListener extends BaseManager.CallbackFromManager {

  /**
   * @param contents list of contents fetched.
   * @param placement placement the contents were fetched for.
   */
  void onContentsFetched(List<Content> contents, String placement);
  void onSingleContentFetched(Content content);
  void onFailure(ObveFenError error);


}
